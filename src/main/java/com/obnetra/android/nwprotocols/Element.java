/*
 * Abstract wire element that holds an int type and name; subclasses report their byte size and
 * write themselves to a DataOutputStream.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every packet element. Each is written as a type byte, a 2-byte name, then its value.
 */
public abstract class Element
{
	/**
	 * Protected and not final, so a subclass can replace the type after super(), as TimeElement
	 * does.
	 */
	protected int mType;
	protected int mName;

	public Element(int type, int name)
	{
		mType = type;
		mName = name;
	}

	public int getType()
	{
		return mType;
	}

	public int getName()
	{
		return mName;
	}

	/**
	 * Bytes that write puts on the wire, type and name included.
	 */
	public abstract int getPayloadSize();

	public abstract void write(DataOutputStream stream) throws IOException;

	public String str()
	{
		return toString();
	}
}
