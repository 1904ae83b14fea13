/*
 * Holds a 128-bit identifier as two longs and writes it as type 5, the 2-byte name, then the high
 * and low halves big-endian. It can be built from the two halves, from 16 bytes or from a 32-digit
 * hex string, and toString gives back such a string.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class UuidElement extends Element
{
	protected long mValueMsb;
	protected long mValueLsb;

	public UuidElement(int name, long msb, long lsb)
	{
		super(5, name);
		mValueLsb = lsb;
		mValueMsb = msb;
	}

	/**
	 * Bytes 0-7 form the high half and bytes 8-15 the low half, the first byte most significant;
	 * masking with 0xFFL keeps negative bytes from sign-extending. Fewer than 16 bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public UuidElement(int name, byte[] data)
	{
		super(5, name);
		mValueMsb = ((data[0] & 0xFFL) << 56) | ((data[1] & 0xFFL) << 48) |
			((data[2] & 0xFFL) << 40) | ((data[3] & 0xFFL) << 32) |
			((data[4] & 0xFFL) << 24) | ((data[5] & 0xFFL) << 16) |
			((data[6] & 0xFFL) << 8) | ((data[7] & 0xFFL));

		mValueLsb = ((data[8] & 0xFFL) << 56) | ((data[9] & 0xFFL) << 48) |
			((data[10] & 0xFFL) << 40) | ((data[11] & 0xFFL) << 32) |
			((data[12] & 0xFFL) << 24) | ((data[13] & 0xFFL) << 16) |
			((data[14] & 0xFFL) << 8) | ((data[15] & 0xFFL));
	}

	/**
	 * Expects 32 hex digits without separators, read two at a time; "ff" parses to 255 and is cast
	 * to byte -1, which the masking above turns back into 255. Fewer than 32 characters throws
	 * StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
	 */
	public UuidElement(int name, String data)
	{
		this(name, new byte[] { (byte) Integer.parseInt(data.substring(0, 2), 16),
								(byte) Integer.parseInt(data.substring(2, 4), 16),
								(byte) Integer.parseInt(data.substring(4, 6), 16),
								(byte) Integer.parseInt(data.substring(6, 8), 16),
								(byte) Integer.parseInt(data.substring(8, 10), 16),
								(byte) Integer.parseInt(data.substring(10, 12), 16),
								(byte) Integer.parseInt(data.substring(12, 14), 16),
								(byte) Integer.parseInt(data.substring(14, 16), 16),
								(byte) Integer.parseInt(data.substring(16, 18), 16),
								(byte) Integer.parseInt(data.substring(18, 20), 16),
								(byte) Integer.parseInt(data.substring(20, 22), 16),
								(byte) Integer.parseInt(data.substring(22, 24), 16),
								(byte) Integer.parseInt(data.substring(24, 26), 16),
								(byte) Integer.parseInt(data.substring(26, 28), 16),
								(byte) Integer.parseInt(data.substring(28, 30), 16),
								(byte) Integer.parseInt(data.substring(30, 32), 16) });
	}

	public String toString()
	{
		// Each half splits into two 32-bit parts of 8 hex digits each, giving 32 lowercase digits;
		// e.g. a part of 0xab prints as 000000ab.
		long i1 = mValueMsb >>> 32;
		long i2 = mValueMsb & 0xffffffffL;
		long i3 = mValueLsb >>> 32;
		long i4 = mValueLsb & 0xffffffffL;

		// OR-ing in bit 32 keeps leading zeros; substring(1) drops that extra digit
		return Long.toString(i1 | 0x100000000L, 16).substring(1) +
			Long.toString(i2 | 0x100000000L, 16).substring(1) +
			Long.toString(i3 | 0x100000000L, 16).substring(1) +
			Long.toString(i4 | 0x100000000L, 16).substring(1);
	}

	public int getPayloadSize()
	{
		return 1 + 2 + 8 + 8;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());

		stream.writeLong(mValueMsb);
		stream.writeLong(mValueLsb);
	}

	public long getLsb()
	{
		return mValueLsb;
	}

	public long getMsb()
	{
		return mValueMsb;
	}
}
