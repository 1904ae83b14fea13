/*
 * Writes a fixed 64-bit value as a tagged element: type 4, the 2-byte name, then 8 big-endian
 * bytes.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class LongElement extends Element
{
	protected final long mValue;

	public LongElement(int name, long val)
	{
		super(4, name);
		mValue = val;
	}

	public long getValue()
	{
		return mValue;
	}

	public int getPayloadSize()
	{
		// 3 header bytes (type and name) plus 8 value bytes.
		return (8 + 3);
	}
	
	public String str()
	{
		return new String()+mValue;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
		stream.writeLong(mValue);
	}
}
