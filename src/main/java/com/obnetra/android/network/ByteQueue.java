/*
 * Three indexes split mData: bytes before mStart are consumed, bytes from mStart to mRead are read
 * but not committed, and bytes from mRead to mEnd are unread.
 */
package com.obnetra.android.network;

/**
 * Growing byte buffer read from the front. Reads advance a read position; commitRead drops what
 * was read, and resetRead goes back to the last commit, so a packet that is not yet complete can
 * be read again once more bytes arrive. Reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
public class ByteQueue {
	private byte[] mData;
	private int mStart;
	private int mRead;
	private int mEnd;

	public ByteQueue() {
		this(new byte[256]);
		// The delegated constructor marks the whole array as data, so mEnd is reset to make the
		// new queue empty.
		mEnd = 0;
	}

	public ByteQueue(byte[] data) {
		mData = data;
		mEnd = data.length;
	}

	public int available() {
		return mEnd - mRead;
	}

	public byte readByte() {
		return readBytes(1)[0];
	}

	public byte[] readBytes(int len) {
		if (len < 0 || len > available()) {
			throw new ArrayIndexOutOfBoundsException(len);
		}
		byte[] result = new byte[len];
		System.arraycopy(mData, mRead, result, 0, len);
		mRead += len;
		return result;
	}

	public void resetRead() {
		mRead = mStart;
	}

	public void commitRead() {
		mStart = mRead;
	}

	/**
	 * Moves len bytes from the read position of q to the end of this queue.
	 */
	public void write(ByteQueue q, int len) {
		byte[] bytes = q.readBytes(len);
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len) {
		if (mEnd + len > mData.length) {
			// drop the committed part and grow when that is not room enough
			byte[] data = mData;
			// Example: with capacity 256, mStart 200, mEnd 250 and len 100, the 50 live bytes plus
			// 100 fit, so they shift to index 0 in place; with mStart 0 the array grows to
			// max(512, 350) = 512.
			if (mEnd - mStart + len > mData.length) {
				data = new byte[Math.max(2 * mData.length, mEnd - mStart + len)];
			}
			// arraycopy handles the overlapping in-place shift, and moving mRead and mEnd back by
			// mStart keeps every index on the same byte, so resetRead still works.
			System.arraycopy(mData, mStart, data, 0, mEnd - mStart);
			mData = data;
			mRead -= mStart;
			mEnd -= mStart;
			mStart = 0;
		}
		System.arraycopy(bytes, offset, mData, mEnd, len);
		mEnd += len;
	}
}
