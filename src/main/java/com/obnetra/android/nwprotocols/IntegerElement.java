/*
 * Writes a mutable 32-bit int as a tagged element: type 3, the 2-byte name, then the value
 * big-endian; setValue lets a packet reuse it, as Packet.updateTs does.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class IntegerElement extends Element
{
	protected int mValue;

	public IntegerElement(int name, int value)
	{
		super(3, name);
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}

	public void setValue(int value)
	{
		mValue = value;
	}

	public String str()
	{
		return new String()+mValue;
	}

	public int getPayloadSize()
	{
		// 1 type + 2 name + 4 value bytes.
		return 7;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
		stream.writeInt(mValue);
	}
}
