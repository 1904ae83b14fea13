/*
 * A plain data holder for a live or recorded stream: its identifiers, codecs, frame size, rotation
 * and timing. protocol holds one of the four PROTOCOL constants.
 */
package com.obnetra.android.database;

public class Stream {
	public int streamId;
	public String streamUuid;
	public int shortId;
	public String streamFile;
	public boolean live;
	public int protocol;
	public int audioCodec;
	public int videoCodec;
	public int width;
	public int height;
	public int angle;
	public long startTime;
	/**
	 * Boxed, so startRefId and startTimeUTC can be null when unknown.
	 */
	public Integer startRefId;
	public Integer startTimeUTC;
	public int restoreCycles;
	
	public static final int PROTOCOL_CLIENT_PARSED = 1;
	public static final int PROTOCOL_SERVER_PARSED = 2;
	public static final int PROTOCOL_UPLOAD = 3;
	public static final int PROTOCOL_CLIENT_PARSED_POSTPONED = 4;
}
