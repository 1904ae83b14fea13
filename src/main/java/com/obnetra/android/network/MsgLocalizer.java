/*
 * Maps the two activation error codes it knows to localized strings and passes the server message
 * for any other code through unchanged.
 */
package com.obnetra.android.network;

import android.content.Context;

import com.obnetra.android.R;

/**
 * Turns the error code of a failed activation into the text shown to the user.
 */
public class MsgLocalizer {
	public static final int ERROR_INVALID_USERNAME = 1;
	public static final int ERROR_ALREADY_EXISTS = 2;

	/**
	 * A code the app knows gives its string resource; any other code gives the server's message.
	 */
	public static String GetMessage(Context context, int errorCode, String message) {
		// Example: code 2 returns the srv_smth_exists text whatever message holds; code 0 returns
		// message as given, null included.
		switch (errorCode) {
			case ERROR_INVALID_USERNAME:
				return context.getString(R.string.srv_invalid_username);
			case ERROR_ALREADY_EXISTS:
				return context.getString(R.string.srv_smth_exists);
			default:
				return message;
		}
	}
}
