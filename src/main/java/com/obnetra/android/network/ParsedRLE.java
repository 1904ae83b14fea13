/*
 * Converts sets of integers to and from a run-length byte encoding and turns the decoded ranges
 * into an SQL condition. Both factory methods write the encoded bytes with a DataOutputStream and
 * pass them to parse, so every instance holds the bytes it came from plus the half-open ranges
 * decoded from them, which getSQLCondition and toByteArray only read.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Run-length encoded set of integer ranges. The encoding is a leading byte
 * with the number of bytes per value, followed by big endian values that
 * alternate between the length of an included run and the length of a gap.
 */
public class ParsedRLE { 
	private static final String TAG = "ParsedRLE";
	
	private static class Range {
		Range(int start, int len) {
			this.mStart = start;
			this.mLen = len;
		}
		
		int mStart;
		int mLen;
	}
	
	private ArrayList<Range> list = new ArrayList<Range>();
	
	/**
	 * Encoded form returned by toByteArray; an instance from getEmpty keeps just this size byte
	 * and has no ranges.
	 */
	private byte[] byteArray = { 4 };

	private ParsedRLE() {
	}
	
	/**
	 * Creates a RLE representation from an int array:
	 * 		[int-size len1 int-size len2 int-size len3]
	 */
	public static ParsedRLE fromIntArray(int[] items) throws IOException {
		ParsedRLE newRLE;			
		// Items must be strictly ascending, since each gap is the difference of neighbours minus
		// one. Example {3,4,5,8}: writes 0 and 3, then run 3 and gap 8-5-1=2, then the final run
		// 1, which parse decodes to [0,0), [3,6) and [8,9).
		if (items != null && items.length > 0) {
			QLog.v(TAG, "RLE from array: " + items.length);
			for (int i = 0; i < items.length; i++) {
				QLog.v(TAG, "items[" + i + "]=" + items[i]);
			}
			
			ByteArrayOutputStream oBuf = new ByteArrayOutputStream();
			DataOutputStream oDos = new DataOutputStream(oBuf);
			
			// Protocol: number of bytes per value
			oDos.write(new byte[] { 4 });	//byte
			
			//check if the first element is not zero, then need to finish block of zeros
			int len = 1;
			// The encoding always starts with an included run, so a set not starting at 0 needs an
			// empty run and then a gap up to items[0].
			if (items[0] != 0) {
				oDos.writeInt(0);
				oDos.writeInt(items[0]);
			}
			
			for (int i = 1; i < items.length; i++) {
				if (items[i] == items[i - 1] + 1) {
					len++;
				} else {
					oDos.writeInt(len);
					oDos.writeInt(items[i] - items[i - 1] - 1);
					len = 1;
				}
			}
			
			// The loop writes a run only when a gap ends it, so the last run is written here.
			oDos.writeInt(len);
			
			byte[] newBytes = oBuf.toByteArray();
			newRLE = ParsedRLE.parse(newBytes);
		} else {
			newRLE = ParsedRLE.getEmpty();
		}
		
		return newRLE;
	}
	
	/**
	 * Creates and RLE representation of an simple offset int[0, fileSize].
	 */
	public static ParsedRLE fromOffsets(int fileSize) throws IOException {
		QLog.v(TAG, "fileSize: " + fileSize);
		ParsedRLE newRLE;
		// One run of fileSize values, decoded as [0, fileSize); a size of zero or less gives an
		// empty instance.
		if (fileSize > 0) {
	    	ByteArrayOutputStream oBuf = new ByteArrayOutputStream();
	    	DataOutputStream oDos = new DataOutputStream(oBuf);
			oDos.write(new byte[] { 4 });	//byte
	    	oDos.writeInt(fileSize);
	    	byte[] newBytes = oBuf.toByteArray();
	    	newRLE = ParsedRLE.parse(newBytes);
		} else {
	    	newRLE = ParsedRLE.getEmpty();
		}
    	return newRLE;
	}
	
	/**
	 * Decodes the RLE bytes into a list of ranges.
	 */
	public static ParsedRLE parse(byte[] byteArray) {
		ParsedRLE rle = ParsedRLE.getEmpty();
		
		rle.byteArray = byteArray;
		// Input shorter than two bytes leaves the list empty but still stores byteArray, even
		// null.
		if (byteArray != null && byteArray.length > 1) {
			
			//first byte is the length
			int bytesPerInt = byteArray[0];
			// True when the next value is an included run, false for a gap; it flips after every
			// value.
			boolean useHole = true;
			int cumValue = 0; 
			for (int idx = 1; idx < byteArray.length; idx+=bytesPerInt) {
				//Our own unsigned big endian conversion
				int value = 0;
				for (int byteIdx = 0; byteIdx < bytesPerInt; byteIdx++) {
					// Masking with 0xff reads each byte as unsigned before shifting it into the
					// big-endian value.
					int v = byteArray[idx + byteIdx] & 0xff;
					value = (value << 8) + v;
				}
				if (useHole) {
					//included run: add start/length
					rle.list.add(new ParsedRLE.Range(cumValue, value));
				}
				cumValue += value;
				
				useHole = !useHole;
			}
		}
		
		return rle;
	}

	public static ParsedRLE getEmpty() {
		return new ParsedRLE();
	}
	
	public String getSQLCondition(String fieldName) {
		StringBuffer buf = new StringBuffer();		
		
		for (Range r : this.list) {
			if (buf.length() > 0) {
				buf.append(" OR ");
			}
			buf.append('(');
			buf.append(fieldName).append(" >= ").append(Integer.toString(r.mStart));
			buf.append(" AND ");
			buf.append(fieldName).append(" < ").append(Integer.toString(r.mStart + r.mLen));
			buf.append(')');
		}
		
		String result;
		// Returns null, not an empty string, when there are no ranges.
		if (buf.length() == 0) {
			result = null;
		} else {
			QLog.v(TAG, "RLE SQL: " + buf);
			result = buf.toString();
		}
		return result;
	}
	
	public byte[] toByteArray() {
		return byteArray;
	}

}
