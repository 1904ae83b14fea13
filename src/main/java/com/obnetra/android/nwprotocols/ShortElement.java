/*
 * Writes a 16-bit value as a tagged element: type 2, the 2-byte name, then the value.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class ShortElement extends Element
{
	protected int mValue;

	public ShortElement(int name, int value)
	{
		super(2, name);
		mValue = value;
	}

	public int getPayloadSize()
	{
		// 3 header bytes plus 2 value bytes; writeShort keeps only the low 16 bits of mValue.
		return 5;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
		stream.writeShort(mValue);
	}

	public int getValue()
	{
		return mValue;
	}

	public String str()
	{
		return new String()+mValue;
	}
}
