/*
 * Reads a nested element as a key/value map: children at even indices are StringElement keys, and
 * the child after each key is its value. Lookups scan the pairs from the front and return a copy
 * of the first matching value of the requested type, or null.
 */
package com.obnetra.android.nwprotocols;

import com.obnetra.android.utilities.QLog;

import java.util.ArrayList;

public class RichObject
{
	private static String TAG = "RICH";

	public RichObject(EsdElement esdElement)
	{
		m_esdElement = esdElement;
	}

	public Long getLongValue(String strKey)
	{
		ArrayList<Element> children = m_esdElement.getElements();
		// A matched key whose value is missing or of another type does not stop the scan; e.g.
		// children "a", 5L, "b", "x" give 5 for "a" and null for "b".
		for (int i = 0; i < children.size(); i = i + 2)
		{
			Element child = children.get(i);
			if (child instanceof StringElement)
			{
				if (strKey.equals(((StringElement) child).getValue()))
				{
					if (i + 1 < children.size())
					{
						child = children.get(i + 1);
						if (child instanceof LongElement)
						{
							return new Long(((LongElement) (child)).getValue());
						}
					}
				}
			}
		}

		return null;
	}

	public String getStringValue(String strKey)
	{
		ArrayList<Element> children = m_esdElement.getElements();
		for (int i = 0; i < children.size(); i = i + 2)
		{
			Element child = children.get(i);
			if (child instanceof StringElement)
			{
				if (strKey.equals(((StringElement) child).getValue()))
				{
					if (i + 1 < children.size())
					{
						child = children.get(i + 1);
						if (child instanceof StringElement)
						{
							return new String(((StringElement) (child)).getValue());
						}
					}
				}
			}
		}

		return null;
	}

	public void log()
	{
		ArrayList<Element> children = m_esdElement.getElements();
		// With an odd number of children the last key is logged alone.
		for (int i = 0; i < children.size(); i = i + 2)
		{
			Element child = children.get(i);
			if (i + 1 < children.size())
			{
				Element value = children.get(i + 1);
				QLog.i(TAG, "{" + child.str() + ":" + value.str() + "}");
			}
			else
				QLog.i(TAG, "{" + child.str() + "}");
		}
	}

	private EsdElement m_esdElement;
}
