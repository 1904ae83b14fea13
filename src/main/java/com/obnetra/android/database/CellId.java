/*
 * Public mutable fields only; nothing is checked or computed here.
 */
package com.obnetra.android.database;

/**
 * One row of the CellIds table.
 */
public class CellId {
	public int streamId;
	public String data;
	public String precision;
	public boolean completed;
}
