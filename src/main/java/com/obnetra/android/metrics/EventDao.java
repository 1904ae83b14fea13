/*
 * Creates and drops the Events table on a database the caller has opened.
 */
package com.obnetra.android.metrics;

import android.database.sqlite.SQLiteDatabase;

/**
 * The table of metric events kept in the app database.
 */
public class EventDao {
    public static void initTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Events (Event_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " Name VARCHAR, Value VARCHAR, Time_UTC INT(8));");
    }

    public static void dropTable(SQLiteDatabase db) {
        // Without IF EXISTS this throws SQLException when the table is absent.
        db.execSQL("DROP TABLE Events;");
    }
}
