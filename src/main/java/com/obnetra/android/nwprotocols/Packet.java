/*
 * Builds a protocol message: a 12-byte header (version, application protocol, 2-byte opcode,
 * 4-byte total length, 4-byte reference id) followed by the written elements. write builds the
 * header from the fields on each call. writeData instead sends the cached mPacketHeader, whose
 * opcode and refId bytes are filled only by updateMeta, so updateMeta must run before writeData.
 * updateBlob and updateTs change elements in place, so one packet can be sent again with new data.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class Packet
{
	/**
	 * Cache for writeData: bytes 0-3 and 8-11 come from updateMeta, bytes 4-7 (the length) from
	 * writeData itself.
	 */
	private byte[] mPacketHeader = new byte[12];

	private int mProtocolVersion = 1;
	private int mApplicationProtocol;
	private int mOpcode;
	private int mRefId;
	private ArrayList<Element> mElements;

	public Packet(int applicationProtocol, int opcode, int refId)
	{
		mApplicationProtocol = applicationProtocol;
		mOpcode = opcode;
		mRefId = refId;
		mElements = new ArrayList<Element>();
	}

	public Packet(int applicationProtocol, int opcode, int refId, Element element)
	{
		mApplicationProtocol = applicationProtocol;
		mOpcode = opcode;
		mRefId = refId;
		mElements = new ArrayList<Element>(1);
		mElements.add(element);
	}

	public Packet(int applicationProtocol, int opcode, int refId, ArrayList<Element> elements)
	{
		mApplicationProtocol = applicationProtocol;
		mOpcode = opcode;
		mRefId = refId;
		// The caller's list is stored, not copied, so later changes to it change this packet.
		mElements = elements;
	}

	public Packet(int applicationProtocol, int opcode, int refId, Element... elements)
	{
		mApplicationProtocol = applicationProtocol;
		mOpcode = opcode;
		mRefId = refId;
		mElements = new ArrayList<Element>(elements.length);

		for (Element i : elements)
		{
			mElements.add(i);
		}
	}

	public int getApplicationProtocol()
	{
		return mApplicationProtocol;
	}

	public int getOpcode()
	{
		return mOpcode;
	}

	public int getRefId()
	{
		return mRefId;
	}

	public int getParamCount()
	{
		// Returns 0 when the list is null.
		return (mElements != null) ? mElements.size() : 0;
	}

	public ArrayList<Element> getElements()
	{
		return mElements;
	}

	/**
	 * Returns the first element with that name in list order, or null if none matches.
	 */
	public Element getElement(int name)
	{
		Element retRef = null;
		for (Element i : mElements)
		{
			if (i.getName() == name)
			{
				retRef = i;
				break;
			}
		}

		return retRef;
	}

	public void updateBlob(byte[] data, int startPos, int length, int ts, int opcode)
	{
		// Expects a BlobElement at index 0; any other element there throws ClassCastException.
		BlobElement be = (BlobElement) mElements.get(0);
		be.setData(data, startPos, length);
	}

	public void updateTs(int ts)
	{
		// Expects an IntegerElement at index 1.
		IntegerElement ie = (IntegerElement) mElements.get(1);
		ie.setValue(ts);
	}

	public void updateMeta(int opcode, int refId)
	{
		mOpcode = opcode;
		mRefId = refId;
		mPacketHeader[0] = (byte) 1;
		mPacketHeader[1] = (byte) mApplicationProtocol;
		mPacketHeader[2] = (byte) ((mOpcode & 0xff00) >> 8); // opcode
		mPacketHeader[3] = (byte) (mOpcode & 0xff);

		mPacketHeader[8] = (byte) ((mRefId & 0xff000000) >> 24);
		mPacketHeader[9] = (byte) ((mRefId & 0x00ff0000) >> 16);
		mPacketHeader[10] = (byte) ((mRefId & 0x0000ff00) >> 8);
		mPacketHeader[11] = (byte) ((mRefId & 0x000000ff));

	}

	/**
	 * Changes only the field; the cached header used by writeData keeps the old refId until
	 * updateMeta runs.
	 */
	public void setRefId(int refId)
	{
		mRefId = refId;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		int totalLength = 0;

		for (Element e : mElements)
		{
			totalLength += e.getPayloadSize();
		}

		stream.write(mProtocolVersion);
		stream.write(mApplicationProtocol);
		stream.writeShort(mOpcode);
		// The length counts the header too: a ByteElement (4) and an IntegerElement (7) give 4 + 7
		// + 12 = 23.
		stream.writeInt(totalLength + 12);
		stream.writeInt(mRefId);

		Element e;
		Iterator<Element> iter = mElements.iterator();
		int size = mElements.size();
		for (int i = 0; i < size; i++)
		{
			e = iter.next();
			e.write(stream);
		}
	}

	public void writeData(DataOutputStream stream) throws IOException
	{
		int totalLength = 0;

		for (Element e : mElements)
		{
			totalLength += e.getPayloadSize();
		}
		totalLength += 12;

		// Big-endian split of the length, the same bytes writeInt would emit.
		mPacketHeader[4] = (byte) ((totalLength & 0xff000000) >> 24); // length
		mPacketHeader[5] = (byte) ((totalLength & 0x00ff0000) >> 16);
		mPacketHeader[6] = (byte) ((totalLength & 0x0000ff00) >> 8);
		mPacketHeader[7] = (byte) ((totalLength & 0x000000ff));

		stream.write(mPacketHeader);

		Element e;
		Iterator<Element> iter = mElements.iterator();
		int size = mElements.size();
		for (int i = 0; i < size; i++)
		{
			e = iter.next();
			e.write(stream);
		}	
	}

	public int getLength()
	{
		int totalLength = 0;
		mElements = this.getElements();

		for (Element e : mElements)
		{
			totalLength += e.getPayloadSize();
		}
		totalLength += 12;

		return totalLength;
	}

	/**
	 * The reply keeps this packet's application protocol and refId; only the opcode changes.
	 */
	public Packet createResponse(int opcode)
	{
		return new Packet(mApplicationProtocol, opcode, mRefId);
	}

	public Packet createResponse(int opcode, Element[] elements)
	{
		return new Packet(mApplicationProtocol, opcode, mRefId, elements);
	}

	public Packet createResponse(int opcode, ArrayList<Element> elements)
	{
		return new Packet(mApplicationProtocol, opcode, mRefId, elements);
	}

	public String toString()
	{
		String resp = "Packet, proto version: " + mProtocolVersion + "; app_proto: " + mApplicationProtocol +
			"; opcode: " + mOpcode + "; ref-id: " + mRefId;
		return resp;
	}
}
