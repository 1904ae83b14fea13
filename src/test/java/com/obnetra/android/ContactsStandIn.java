/*
 * Content provider that maps every uri to the table named by its first path segment in one
 * in-memory SQLite database, so it knows only the tables onCreate makes. Host.install registers it
 * under ContactsContract.AUTHORITY.
 */
package com.obnetra.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host's contacts provider, which Robolectric lacks: each first path segment of a
 * ContactsContract uri (contacts, settings, status_updates) is a table of an in-memory database.
 */
public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path opens a database with no file, so rows last only as long as this provider
        // object.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
        db.execSQL("CREATE TABLE status_updates (status_res_package TEXT, status_label INTEGER, status TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // groupBy and having are always null; a segment with no matching table makes SQLite throw.
        return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns the new rowid, or -1 on failure, and that number becomes the uri's id.
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(0), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
