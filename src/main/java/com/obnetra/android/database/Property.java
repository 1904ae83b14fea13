/*
 * Mutable fields only; requestRefId is a boxed Integer, so unlike streamId it can be null.
 */
package com.obnetra.android.database;

/**
 * One row of the Properties table.
 */
public class Property {
	public int streamId;
	public String name;
	public String value;
	public Integer requestRefId;
	public boolean completed;
	public boolean sendWhenCompleted;
}
