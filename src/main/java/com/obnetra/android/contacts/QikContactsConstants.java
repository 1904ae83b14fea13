/*
 * Shared string constants for contacts sync: the account type that AuthUtil queries, a protocol
 * name, default text and a log tag.
 */
package com.obnetra.android.contacts;

public interface QikContactsConstants {

	public static final String QIK_ACCOUNT_TYPE = "com.obnetra.android.account";
	public static final String QIK_PROTOCOL_NAME = "com.obnetra.android.protocol";
    public static final String QIK_DEFAULT_DATA2_VALUE = "Qik video chat";
    public static final String QIK_DEFAULT_DATA3_VALUE = "Communicate visually";

    public static final String TAG = "ContactsSync";

}
