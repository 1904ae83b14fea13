/*
 * Public mutable fields with no behavior; offsets, size and type are plain ints.
 */
package com.obnetra.android.database;

/**
 * One row of the ParsedPackets table.
 */
public class ParsedPacket {
	public int streamId;
	public int refId;
	public int media_offset;
	public int size;
	public int time_offset;
	public int type;
	public boolean is_key;
	public boolean sent;
}
