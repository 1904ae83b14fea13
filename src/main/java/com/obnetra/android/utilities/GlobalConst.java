/*
 * Shared constants: request codes for started activities, a result code, thumbnailer states, an
 * inbox intent action and message codes.
 */
package com.obnetra.android.utilities;

public interface GlobalConst {
	public static final int PICK_CONTACT = 1; // Indicates request for Contact select
    public static final int PICK_FROM_GALLERY = 2; // Indicates request for Gallery select
    public static final int SEND_AFTER_RECORD = 3; // Indicates request for send after record media
	
	/**
	 * Has the same value as PICK_FROM_GALLERY; the two stay apart only because one is a result
	 * code and the other a request code.
	 */
	public static final int RESULT_AUTHENTICATION = 2;
	public static final int THUMBNAILER_IDLE = -1;
	public static final int THUMBNAILER_ACTIVE = -2;
	public static final String INBOX_NOTIFICATION_INTENT="com.obnetra.android.intent.SHOW_INBOX";
	
    public static final String TWITTER = "twitter";
	
	
	/**
	 * The message codes run from 11 to 16, separate from the request codes 1 to 3.
	 */
	public static final int SERVER_NOTIFICATION = 11;
	public static final int INITIALIZATION_DONE = 12;
	public static final int START_PROGRESS = 13;
	public static final int STOP_PROGRESS = 14;
	public static final int POST_SUCCESS = 15;
	public static final int POST_FAILURE = 16;
}
