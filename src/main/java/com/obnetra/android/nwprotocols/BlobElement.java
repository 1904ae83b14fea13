/*
 * Holds a byte range of a caller's buffer (mData from mPos, mDataSize bytes) and writes it as a
 * tagged element: type byte, 2-byte name, a length field, then the bytes. Sizes up to 65535 get
 * type 17 with a 2-byte length, larger ones type 145 with a 4-byte length, chosen by isLong when
 * writing.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

public class BlobElement extends Element
{
	/**
	 * Stored by reference, not copied, so later changes the caller makes to the array show up in
	 * what write emits.
	 */
	protected byte[] mData;
	protected int mDataSize;
	protected int mPos;

	public BlobElement(int name)
	{
		super(17, name);
		mPos = 0;
		mDataSize = 0;
	}

	public BlobElement(int name, byte[] data)
	{
		super((data != null && data.length > 65535) ? 145 : 17, name);
		mPos = 0;
		mData = data;
		mDataSize = (data != null) ? mData.length : 0;
	}

	public BlobElement(int name, byte[] data, int size)
	{
		super((data != null && size > 65535) ? 145 : 17, name);
		mPos = 0;
		mData = data;
		mDataSize = (data != null) ? size : 0;
	}

	public BlobElement(int name, byte[] data, int pos, int size)
	{
		super((data != null && size > 65535) ? 145 : 17, name);
		mPos = 0;
		mData = data;
		mDataSize = (data != null) ? size : 0;
		mPos = pos;
	}

	public boolean isLong()
	{
		if (mData == null)
		{
			return false;
		}

		return (mDataSize > 65535);
	}

	/**
	 * 1 type and 2 name bytes plus a 4-byte length when long or a 2-byte one otherwise; e.g. 70000
	 * data bytes give 7 + 70000 = 70007.
	 */
	public int getPayloadSize()
	{
		if (isLong())
		{
			return 7 + mDataSize;
		}
		else
		{
			return 5 + mDataSize;
		}
	}

	public void write(DataOutputStream stream) throws IOException
	{
		if (isLong())
		{
			stream.write(145);
			stream.writeShort(mName);

			if (mData != null)
			{
				stream.writeInt(mDataSize);
				stream.write(mData, mPos, mDataSize);
			}
		}
		else
		{
			stream.write(17);
			stream.writeShort(mName);
			stream.writeShort(mDataSize);

			if (mData != null)
			{
				stream.write(mData, mPos, mDataSize);
			}
		}
	}

	public byte[] getData()
	{
		return mData;
	}

	public int getDataSize()
	{
		return mDataSize;
	}

	/**
	 * Length 10, pos 4, size 10 clamps to 6; pos 12 gives -2, stored as 0. The type passed to
	 * super stays as it was; write follows the new size through isLong.
	 */
	public void setData(byte[] data, int pos, int size)
	{
		// clamp the size to what the buffer actually holds from pos on
		if (data.length < pos + size)
		{
			size = data.length - pos;

			if (size < 0)
			{
				size = 0;
			}
		}

		mData = data;
		mPos = pos;
		mDataSize = size;
	}
}
