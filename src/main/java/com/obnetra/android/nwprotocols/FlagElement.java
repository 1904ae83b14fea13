/*
 * Wire element with type 0 that carries no value.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A name with no value: 3 payload bytes, 1 type and 2 name.
 */
public class FlagElement extends Element
{
	public FlagElement(int name)
	{
		super(0, name);
	}

	public int getPayloadSize()
	{
		// 1 type byte from write(int) plus 2 name bytes from writeShort.
		return 3;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
	}
}
