/*
 * A mutable record of one audio/video packet, queued by LivePacketQueue and written to the DB.
 */
package com.obnetra.android.database;

public class AVPacket {
	public boolean containsAV;
	public boolean last;
	public boolean sent;
	public int streamId;
	public int refId;
	public int size;
	public int offset;
	public int timestamp_offset;	
}
