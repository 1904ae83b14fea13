/*
 * Public mutable fields only; lt and lg are stored as strings, not numbers.
 */
package com.obnetra.android.database;

/**
 * One row of the Locations table.
 */
public class Location {
	public int id;
	public int streamId;
	public String lt;
	public String lg;
	public int timestampUTC;
	public String precision;
	public boolean completed;
}
