/*
 * Holds two distinct int constants, with the values 1 and 2.
 */
package com.obnetra.android.utilities;

public class NotificationConstants {
    public static final int VIDEO_CALL_ID = 1;
    public final static int QIK_MISSED_CALL = 2;
 }
