package com.obnetra.android.nwprotocols;

import com.obnetra.android.utilities.QLog;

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
	 * UTF-8 byte count plus 1 type, 2 name and 2 length bytes, the length being the prefix
	 * writeUTF emits. Returns -1 if encoding fails.
	 */
	public int getPayloadSize()
	{
		int retVal = -1;

		try
		{
			retVal = (mValue.getBytes("UTF-8").length + 5);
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
