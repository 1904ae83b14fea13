/*
 * A plain data holder for a stored message, with two direction constants and public fields that
 * callers fill directly. toString returns a fixed label, not field values.
 */
package com.obnetra.android.database;

public class Message {
	public static final int OUTGOING_MESSAGE = 2;
	public static final int INCOMING_MESSAGE = 1;
	public long date;
	public long lastUpdateTime;

	public int messageId;
	public String streamUuid;
	public String streamFile;
	public String vodUrl;
	public String title;
	public String sender;
	public String recipientPhone;
	public String location;
	public String recipientName;
	public int streamId;
	/**
	 * An int flag rather than a boolean.
	 */
	public int isUnread;

	public Message() {
		
	}
	
	public Message (String streamUuid, String title, String sender) {
		this.streamUuid = streamUuid;
		this.title = title;
		this.sender = sender;
	}
	
	@Override
	public String toString() {
		return "Message";
	}
}
