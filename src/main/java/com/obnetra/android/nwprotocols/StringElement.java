package com.obnetra.android.nwprotocols;

import com.obnetra.android.utilities.QLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringElement extends Element
{
	private String mValue;

	/**
	 * Type 144 for more than 65535 chars, 16 otherwise. Null is stored as "".
	 */
	public StringElement(int name, String value)
	{
		super((value != null && value.length() > 65535) ? 144 : 16,
			name);
		if (value == null)
		{
			value = "";
		}

		mValue = value;
	}

	public boolean isLong()
	{
		return mValue.length() > 65535;
	}

	public String str()
	{
		return "'" + mValue + "'";
	}

	public String getValue()
	{
		return mValue;
	}

	/**
	 * What writeUTF emits (the modified UTF-8 bytes and their 2-byte length) plus 1 type and 2
	 * name bytes. Returns -1 if encoding fails.
	 */
	public int getPayloadSize()
	{
		int retVal = -1;

		try
		{
			ByteArrayOutputStream utf = new ByteArrayOutputStream();
			new DataOutputStream(utf).writeUTF(mValue);
			retVal = (utf.size() + 3);
		}
		catch (Exception e)
		{
			QLog.w("StringElement", "getPayloadSize() has thrown an exception", e);
		}

		return retVal;
	}

	public void write(DataOutputStream stream) throws IOException
	{
		stream.write(getType());
		stream.writeShort(getName());
			
		if (!isLong())
		{
			stream.writeUTF(mValue);
		}// TODO ADD LONG STRING case
	}
}
