/*
 * Stores stream chunks as rows in a SQLite table and can write each stream back out as a file on
 * external storage. FrameDbFactory keeps one shared instance and opens a new database only when
 * there is none or the old one was closed. addFrame inserts one chunk per call.
 * dumpStreamsOnSdCard finds every distinct stream id and calls dumpStream for each, which writes
 * that stream's chunks in offset order into one file. close shuts the shared database, and the
 * next create call then opens a fresh one.
 */
package com.obnetra.android.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FrameDb {

    public static class FrameDbFactory {
        private static FrameDb instance;

        public static FrameDb create(Context context) {
            // A closed database leads to a new helper and database, so create works again after
            // close.
            if (instance == null || !instance.db.isOpen()) {
                final SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "frames", null, 1) {

                    @Override
                    public void onCreate(final SQLiteDatabase database) {
                        database.execSQL("CREATE TABLE IF NOT EXISTS frames (" +
                                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "stream_id INTEGER, " +
                                "offset INTEGER, " +
                                "length INTEGER, " +
                                "is_av INT(1), " +
                                "is_last INT(1), " +
                                "chunk BLOB)");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase database, int i, int i1) {

                    }
                };

                instance = new FrameDb(helper.getWritableDatabase());
            }
            return instance;
        }
    }

    private static final String TAG = FrameDb.class.getSimpleName();
    private SQLiteDatabase db;

    public FrameDb(SQLiteDatabase db) {
        this.db = db;
    }

    public void addFrame(int streamId, int offset, int length, boolean isAv, boolean isLast, byte[] chunk) {
        QLog.d(TAG, "Adding chunk: streamId=" + streamId + "; offset=" + offset + "; " +
                "length=" + length + "; isAv=" + isAv + "; isLast=" + isLast);

        final ContentValues values = new ContentValues();
        values.put("stream_id", streamId);
        values.put("offset", offset);
        values.put("length", length);
        // ContentValues holds the booleans, and SQLite stores them as 1 or 0 in the INT(1)
        // columns.
        values.put("is_av", isAv);
        values.put("is_last", isLast);
        values.put("chunk", chunk);

        try {
            // insertOrThrow turns a failed insert into an SQLException, which is logged with the
            // stream id. The frame is then dropped and the caller is not told.
            db.insertOrThrow("frames", null, values);
        } catch(SQLException e) {
            QLog.w(TAG, "Failed to insert data for stream #" + streamId, e);
        }
    }

    public void dumpStreamsOnSdCard() {
        // With distinct set to true each stream_id comes back once, so each stream is written to
        // one file however many chunks it has.
        final Cursor query = db.query(true, "frames", CollectionUtils.array("stream_id"), null, null, null, null, null, null);
        while (query.moveToNext()) {
            dumpStream(query.getString(0));
        }
        query.close();
    }

    public void dumpStream(final String id) {
        FileOutputStream out = null;
        Cursor query = null;
        try {
            // Files are named by stream id, so stream 7 goes to stream-7.bin, and an existing file
            // of that name is overwritten.
            final File file = new File(Environment.getExternalStorageDirectory(), "stream-" + id + ".bin");
            out = new FileOutputStream(file);

            // Ordering by offset puts chunks back in stream order regardless of when they were
            // inserted.
            query = db.query("frames",
                    CollectionUtils.array("offset", "length", "chunk"),
                    "stream_id = ?",
                    CollectionUtils.array(id),
                    null,
                    null,
                    "offset");

            while (query.moveToNext()) {
                final int length = query.getInt(1);
                final byte[] bytes = query.getBlob(2);
                // Only the first length bytes of each blob are written, so length must not exceed
                // the blob size; for example, a 100-byte blob with length 60 adds 60 bytes.
                out.write(bytes, 0, length);
            }

        } catch(IOException e) {
            // A write failure ends this stream's dump, may leave a partial file and is logged; the
            // caller's loop still dumps the other streams.
            QLog.d(TAG, "Failed to write stream #" + id);
        } finally {
            if (query != null) {
                query.close();
            }
            if (out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    // ignore
                }
            }
        }
    }

    public void close() {
        db.close();
    }
}
