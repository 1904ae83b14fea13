/*
 * Mutable fields only; requestRefId is a boxed Integer and can be null, while shareId and streamId
 * cannot.
 */
package com.obnetra.android.database;

/**
 * One row of the Share table.
 */
public class Sharing {
	public int shareId;
	public int streamId;
	public String network;
	public String optMessage;
	public String recipients;
	public Integer requestRefId;
	public boolean completed;
	public boolean sendWhenCompleted;
}
