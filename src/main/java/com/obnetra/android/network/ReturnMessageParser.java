/*
 * Decodes server packets from a ByteQueue. parsePacket checks the 12-byte header, waits until the
 * whole packet has arrived, then hands the payload to parsePayload, which reads tagged elements
 * through parseElement until its queue is empty. Nested structures recurse through parseEsd and
 * the map cases, and malformed data surfaces as ArrayIndexOutOfBoundsException, which parsePacket
 * turns into a protocol error.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.ByteElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.EsdElement;
import com.obnetra.android.nwprotocols.FlagElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.LongElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.TimeElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.utilities.QLog;

import java.util.ArrayList;

/**
 * Parser for server return messages.
 */
public class ReturnMessageParser {
	private static final String TAG = "ReturnMessageParser";
	
	private static int checkLength(ByteQueue q, int len) {
		// Rejects negative lengths, possible from the signed 4-byte form, and lengths past the
		// remaining bytes.
		if (len < 0 || len > q.available()) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return len;
	}
	
	private static EsdElement parseEsd(int type, int tag, ByteQueue q, int len) {
		// Nested elements are parsed from a copy of exactly len bytes, so they cannot consume
		// bytes of later elements.
		ByteQueue payloadQ = new ByteQueue();
		payloadQ.write(q, len);
		
		ArrayList<Element> payload = new ArrayList<Element>();
		parsePayload(payload, payloadQ);

		return new EsdElement(type, tag, payload);
	}

	private static Element parseElement(ByteQueue q) {
		// Each element starts with a 3-byte header: an unsigned type byte, then a 2-byte unsigned
		// tag.
		byte[] bytes = q.readBytes(3);
		
		int unsignedType = bytes[0];
		if (unsignedType < 0) {
			unsignedType += 256;
		}
		
		int tag = Bits.getUnsignedShort(bytes, 1);

		int len;
		Element e;
		
		switch (unsignedType) {
			case 0: {
				e = new FlagElement(tag);
				break;
			}
			
			case 1: {
				byte value = q.readByte();
				e = new ByteElement(tag, value);
				break;
			}
			
			case 2: {
				int value = Bits.getUnsignedShort(q.readBytes(2), 0);
				e = new ShortElement(tag, value);
				break;
			}

			case 3: {
				int value = Bits.getInt(q.readBytes(4), 0);
				e = new IntegerElement(tag, value);
				break;
			}

			case 4: {
				long value = Bits.getLong(q.readBytes(8), 0);
				e = new LongElement(tag, value);
				break;
			}

			case 5: {
				byte[] value = q.readBytes(16);
				e = new UuidElement(tag, value);
				break;
			}
			
			// Type 6 and unknown types yield null, which parsePayload rejects by throwing.
			case 6: {
				e = null;
				break;
			}
			
			case 8: {
				long value = Bits.getLong(q.readBytes(8), 0);
				e = new TimeElement(tag, value);
				break;
			}
			
			case 16: {
				len = checkLength(q, Bits.getUnsignedShort(q.readBytes(2), 0));
				// new String without a charset decodes with the platform default charset.
				String value = new String(q.readBytes(len));
				e = new StringElement(tag, value);
				break;
			}

			// Types with the 0x80 bit set (144 = 16 + 128, likewise 145, 146, 147) match their
			// counterparts but use a 4-byte signed length instead of a 2-byte unsigned one.
			case 144: {
				len = checkLength(q, Bits.getInt(q.readBytes(4), 0));
				String value = new String(q.readBytes(len));
				e = new StringElement(tag, value);
				break;
			}

			case 17: {
				len = checkLength(q, Bits.getUnsignedShort(q.readBytes(2), 0));
				byte[] value = q.readBytes(len);
				e = new BlobElement(tag, value);
				break;
			}

			case 145: {
				len = checkLength(q, Bits.getInt(q.readBytes(4), 0));
				byte[] value = q.readBytes(len);
				e = new BlobElement(tag, value);
				break;
			}

			case 18: {
				len = checkLength(q, Bits.getUnsignedShort(q.readBytes(2), 0));
				e = parseEsd(unsignedType, tag, q, len);
				break;
			}

			case 146: {
				len = checkLength(q, Bits.getInt(q.readBytes(4), 0));
				e = parseEsd(unsignedType, tag, q, len);
				break;
			}
			
			// Map length is read but not used; key and value follow directly
			case 19: {
				len = Bits.getUnsignedShort(q.readBytes(2), 0);
				Element key = parseElement(q);
				Element value = parseElement(q);
				e = new MapElement(tag, key, value);
				break;
			}

			case 147: {
				len = Bits.getInt(q.readBytes(4), 0);
				Element key = parseElement(q);
				Element value = parseElement(q);
				e = new MapElement(tag, key, value);
				break;
			}
	
			default: {
				QLog.e(TAG, "Element type unknown (" + unsignedType + ")");
				e = null;
				break;
			}
		}

		return e;
	}

	public static void parsePayload(ArrayList<Element> queue, ByteQueue q) {
    	while (true) {
    		// An empty queue ends the loop normally, so an empty payload gives an empty list.
    		if (q.available() <= 0) {
    			return;
    		} else {
    			Element e = parseElement(q);
    			if (e == null) {
    				throw new ArrayIndexOutOfBoundsException();
    			}
    			
    			queue.add(e);
    		}
    	}
    }
	
	public static ParserResult parsePacket(ByteQueue in) {
    	// The size is unknown until the full header is present, so 12 tells the caller how many
    	// bytes to wait for.
    	if (in.available() < 12) {
    		return new ParserResult(12);
    	}

    	if (in.readByte() != 1) {
    		return new ProtocolErrorParserResult();
    	}

    	// Rewinds so the 12-byte read includes the version byte just checked.
    	in.resetRead();
    	byte[] b = in.readBytes(12);
    	
    	byte type = b[1];
    	int tag = Bits.getUnsignedShort(b, 2);
    	int size = Bits.getInt(b, 4);
    	int custom = Bits.getInt(b, 8);
    	
    	// Do we have complete packet? (header is 12 bytes)
    	size -= 12;
    	// The size field counts the header too, so a value below 12 cannot be valid; size 40 means
    	// a 28-byte payload.
    	if (size < 0) {
    		return new ProtocolErrorParserResult();
    	}
    	if (size == 0) {
    		in.commitRead();
    		return new ParserResult(new Packet(type, tag, custom));
    	}
    	
    	// Rewinds the whole header so the next call restarts at the version byte; mToRead is then
    	// the payload length, such as 28.
    	if (in.available() < size) {
    		in.resetRead();
    		return new ParserResult(size);
    	}

    	// For payload creates a separate queue not to hold the whole message
    	ByteQueue payload = new ByteQueue(in.readBytes(size));
    	
    	in.commitRead();

    	ArrayList<Element> payloadQueue = new ArrayList<Element>();
    	
    	// The bytes are committed before parsing, so a malformed payload is consumed and dropped
    	// rather than retried.
    	try {
    		parsePayload(payloadQueue, payload);
    	} catch (ArrayIndexOutOfBoundsException e) {
    		return new ProtocolErrorParserResult();
    	}
    	finally {
    		in.commitRead();
    	}
    	
    	return new ParserResult(new Packet(type, tag, custom, payloadQueue));

	}

	public static class ProtocolErrorParserResult extends ParserResult {
		public ProtocolErrorParserResult() {
			this.mResult = PROTOCOL_ERROR;
		}
	}
}
