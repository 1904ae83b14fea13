/*
 * Same name, value and encoding as LongElement; only the type byte changes.
 */
package com.obnetra.android.nwprotocols;

/**
 * A time value, written like a LongElement but with type 8.
 */
public class TimeElement extends LongElement
{
	public TimeElement(int name, long value)
	{
		super(name, value);
		mType = 8;
	}
}
