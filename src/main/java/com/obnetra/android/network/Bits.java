/*
 * Static big-endian decoders; an offset too near the end throws ArrayIndexOutOfBoundsException.
 */
package com.obnetra.android.network;

/**
 * Big-endian reads from a byte array at an offset.
 */
public class Bits {
	public static int getUnsignedShort(byte[] b, int off) {
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	public static int getInt(byte[] b, int off) {
		return (getUnsignedShort(b, off) << 16) | getUnsignedShort(b, off + 2);
	}

	public static long getLong(byte[] b, int off) {
		// The mask stops a negative low int from sign-extending: low bytes FF FF FF FF add
		// 4294967295, not -1.
		return ((long) getInt(b, off) << 32) | (getInt(b, off + 4) & 0xffffffffL);
	}
}
