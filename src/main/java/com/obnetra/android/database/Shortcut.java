/*
 * A data holder linking a contact to a shortcut, whose shortcutType is one of the email or SMS
 * constants.
 */
package com.obnetra.android.database;

public class Shortcut {
	
	public static final int SHORTCUT_EMAIL = 0;
	public static final int SHORTCUT_SMS = 1;
	
	public int shortcutId;
	public int contactId;
	public int shortcutType;
	public String lookupKey;
}
