package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 11 payload bytes: 1 type, 2 name, 8 big-endian time value.
 */
public class TimeElement extends Element
{
	protected final long mValue;

	public TimeElement(int name, long value)
	{
		super(8, name);
		mValue = value;
	}

	public long getValue()
	{
		return mValue;
	}

	public int getPayloadSize()
	{
		return 11;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
		stream.writeLong(mValue);
	}
}
