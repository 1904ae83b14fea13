/*
 * Immutable value holder: every field is public and final and is set once by the constructor, so a
 * changed stream needs a new instance.
 */
package com.obnetra.android.database.model;

/**
 * A recorded file as DB.getStream(String, long) finds it. uploadPercent is -1 when the stream is
 * not being uploaded.
 */
public class StreamMetadataImpl {
	public final int streamId;
	public final String streamUuid;
	public final String title;
	public final String filepath;
	public final long startTime;
	public final long fileSize;
	public final long modTime;
	public final int uploadPercent;
	public final String privacy;

	/**
	 * Stores each argument as given, with no checks; any -1 in uploadPercent comes from the
	 * caller.
	 */
	public StreamMetadataImpl(int streamId, String streamUuid, String title, String filepath,
			long startTime, long fileSize, long modTime, int uploadPercent, String privacy) {
		this.streamId = streamId;
		this.streamUuid = streamUuid;
		this.title = title;
		this.filepath = filepath;
		this.startTime = startTime;
		this.fileSize = fileSize;
		this.modTime = modTime;
		this.uploadPercent = uploadPercent;
		this.privacy = privacy;
	}
}
