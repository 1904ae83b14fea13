/*
 * Element that pairs two nested elements; the constructor picks the short or long length form
 * once, and getPayloadSize and write both follow that choice.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A key element and a value element, written as type, name, length, key, then value. The length
 * counts key and value; type 19 carries it in 2 bytes, 147 in 4 when it is over 65535.
 */
public class MapElement extends Element
{
	private Element mKey;
	private Element mValue;

	public MapElement(int name, Element key, Element value)
	{
		// Sizes are read at construction: key 10 and value 20 sum to 30, so the type is 19; a sum
		// of 65536 picks 147.
		super((key.getPayloadSize() + value.getPayloadSize() > 65535) ? 147 : 19, name);
		mKey = key;
		mValue = value;
	}

	public MapElement(int name, String key, String value)
	{
		this(name, new StringElement(0, key), new StringElement(0, value));
	}

	public Element getKey()
	{
		return mKey;
	}

	public Element getValue()
	{
		return mValue;
	}

	public int getPayloadSize()
	{
		// The header is 1 type + 2 name + 2 length = 5 bytes, or 7 with a 4-byte length; the
		// example above totals 35.
		return ((getType() == 19) ? 5 : 7) + mKey.getPayloadSize() + mValue.getPayloadSize();
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
		if (getType() == 19)
			stream.writeShort(mKey.getPayloadSize() + mValue.getPayloadSize());
		else
			stream.writeInt(mKey.getPayloadSize() + mValue.getPayloadSize());
		mKey.write(stream);
		mValue.write(stream);
	}
}
