/*
 * Writes one byte value as a tagged element: type 1, the 2-byte name, then the value.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class ByteElement extends Element
{
	protected int mValue;

	public ByteElement(int name, int value)
	{
		super(1, name);
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}

	public int getPayloadSize()
	{
		// 1 type + 2 name + 1 value byte; writeByte keeps only the low 8 bits of mValue.
		return 4;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
		stream.writeByte(mValue);
	}

	public String str()
	{
		return new String()+mValue;
	}
}
