/*
 * Nests a list of child elements: writes its own type and name, a length field, then each child in
 * list order, so sizes come recursively from the children's getPayloadSize.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EsdElement extends Element
{
	private ArrayList<Element> mElements;

	public EsdElement(int type, int name, ArrayList<Element> elements)
	{
		super(type, name);
		mElements = elements;
	}

	public ArrayList<Element> getElements()
	{
		return mElements;
	}

	/**
	 * E.g. type 18 with children of 4 and 7 bytes: 2 + 3 + 11 = 16.
	 */
	public int getPayloadSize()
	{
		// type 18 carries a 2-byte length field, the other variant a 4-byte one
		int size = (this.getType() == 18) ? 2 : 4;
		size += 3;

		for (Element e : mElements)
		{
			size += e.getPayloadSize();
		}

		return size;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
		// The length field counts only the children, so the header is subtracted: 16 - 5 = 11 in
		// that example.
		if (this.getType() == 18)
			stream.writeShort(getPayloadSize() - 1 - 2 - 2);
		else
			stream.writeInt(getPayloadSize() - 1 - 2 - 4);

		for (Element e : mElements)
		{
			e.write(stream);
		}
	}
}
