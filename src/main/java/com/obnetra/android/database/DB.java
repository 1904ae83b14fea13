/*
 * Stores capture and upload state for streams in one SQLite database and exposes it as a
 * process-wide singleton. Capture and upload code creates a Streams row and records its media as
 * ParsedPackets and AVPackets rows, each with a Sent flag. It reads pending rows back in batches,
 * and server reports later mark rows sent or completed. Side tables hold per-stream properties,
 * shares, locations and cell data, plus inbox, outbox, shortcuts, contacts, default phones and
 * cached blobs. Most public methods lock the instance, log any RuntimeException, and return null,
 * 0, -1 or false on failure; writes that other components watch also raise a flag in the shared
 * DBMonitor.
 */
package com.obnetra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.metrics.EventDao;
import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.utilities.MemoryUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QSize;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Wraps one open SQLiteDatabase. While db is null, the guarded methods skip their SQL and return
 * their empty value, which is also what callers see after dropDatabase.
 */
public class DB {
  private static final String TAG = "QikDB";
  private static final String LOG_ERROR_MESSAGE = "Error during upgrading";
  
  /*
   * Change the version value and onUpgrade() method to add new table to database
   * e.g. for data base version 3 we should add table to upgrade to version 4
   */
  private static final int LATEST_VERSION_CODE = 15;
  
  /**
   * Set by the constructor and cleared by dropDatabase; methods that test it do nothing when it is
   * null.
   */
  private SQLiteDatabase db = null;
  /**
   * Compiled insert reused by insertStream; it is created on first use and rebound on each call.
   */
  SQLiteStatement insertStreamStmt = null;
  
  /**
   * Cursor reused by getStream(String, long). Each call re-queries it with a new file path and
   * deactivates it afterwards, and only closeCursors closes it.
   */
  private SQLiteCursor streamCursor = null;
  /**
   * Compiled lookup of Stream_Id by Stream_File, reused by getStreamId for every call.
   */
  private SQLiteStatement getStreamId = null;
  
  /**
   * Cursor reused by getStream(int) and rebound to each requested Stream_Id.
   */
  private SQLiteCursor mStreamCursor = null;
  /**
   * Cursor reused by getUploadingStreams; its query takes no arguments, so requery alone refreshes
   * it.
   */
  private SQLiteCursor uploadingCursor = null;
  
  /**
   * volatile so the unlocked fast path in getInstance sees a fully built instance. dropDatabase
   * resets it to null, so the next getInstance reopens the file.
   */
  private static volatile DB instance = null;
  public static final int MAX_RESTORE_CYCLES = 30;

  public SQLiteDatabase getDb() {
    return db;
  }

  /**
   * Double-checked initialization: the fast path returns any existing instance without locking.
   * Inside the lock, a missing instance or one whose db is null is replaced by a freshly opened
   * database. Opening runs the schema upgrade, table creation and live-flag reset, so the first
   * call can be slow. A failed open throws instead of handing out an instance with no connection.
   */
  public static DB getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (DB.class) {
      if ((instance == null) || instance.db == null) {
        instance = openDatabasePrivate(QikApp.appContext);
      }
      if (instance.db == null) {
        throw new RuntimeException("Database failed to initialize for some reason");
      }
      return instance;
    }
  }

  /**
   * Wraps an already opened database without creating tables; openDatabasePrivate calls
   * initDatabase and ensureNoLiveStreams after this.
   */
  public DB(SQLiteDatabase _db) {
    db = _db;
  }

  /**
   * Stores the server uuid for a stream, and the UUID_SYNC trigger copies it into Outbox rows with
   * the same Stream_Id. String.valueOf turns a null uuid into the text "null". Both monitor flags
   * are raised even when db is null.
   */
  public synchronized void onStreamUuid(int streamId, String uuid) {
    try {
      if (db != null) {
        // Stream_Id is an int, so it is concatenated directly, while the text value goes through a
        // bind argument.
        db.execSQL("UPDATE Streams SET Stream_Uuid = ? WHERE Stream_Id = " + streamId,
            new Object[] {String.valueOf(uuid)});
      }
      pushSharingUpdate();
      dbMonitor.pushUpdate(DBMonitor.PROPS_UPDATED);
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Marks one property as delivered: it records the server request reference and sets Completed =
   * 1, which drops the row from getPendingProperties. A name that matches no row changes nothing.
   */
  public synchronized void onStreamProperty(int streamId, String name, int requestRefId) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Properties SET Request_Ref_Id = "
            + requestRefId + ", Completed = 1 WHERE Stream_Id = "
            + streamId + " AND Property_Name = ?;", new Object[] {String.valueOf(name)});
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Same completion step for a Share row, keyed by its own Share_Id rather than by stream.
   */
  public synchronized void onStreamShare(int shareId, int requestRefId) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Share SET Request_Ref_Id = "
            + requestRefId + ", Completed = 1 WHERE Share_Id = "
            + shareId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Same completion step for one Locations row, keyed by Location_Id, so the other pending
   * locations of the stream stay pending.
   */
  public synchronized void onStreamLocation(int locationId, int requestRefId) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Locations SET Request_Ref_Id = "
            + requestRefId + ", Completed = 1 WHERE Location_Id = "
            + locationId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Completion is keyed by Stream_Id because Stream_Id is the CellIds primary key, so there is at
   * most one row per stream.
   */
  public synchronized void onStreamCellId(int streamId, int requestRefId) {
    try {
      if (db != null) {
        db.execSQL("UPDATE CellIds SET Request_Ref_Id = "
            + requestRefId + ", Completed = 1 WHERE Stream_Id = "
            + streamId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Replaces a property. The delete and insert together act as an upsert on the (Stream_Id,
   * Property_Name) primary key. The new row starts with Completed = 0 and no request reference, so
   * it is pending again. A null name or value is stored as the text "null" by String.valueOf.
   */
  public synchronized void setStreamProperty(int streamId, String name, String value,
      boolean sendWhenCompleted) {
    try {
      if (db != null) {
        db.execSQL("DELETE FROM Properties WHERE Stream_Id = " + streamId
            + " AND Property_Name = ?;", new Object[] {String.valueOf(name)});
        // The positional VALUES follow the Properties column order: Stream_Id, Property_Name,
        // Property_Value, Completed, Request_Ref_Id, Send_When_Completed.
        db.execSQL("INSERT INTO Properties VALUES (" + streamId + ",?,?,0,NULL,"
            + (sendWhenCompleted ? 1 : 0) + ");",
            new Object[] {String.valueOf(name), String.valueOf(value)});
        dbMonitor.pushUpdate(DBMonitor.PROPS_UPDATED);
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Adds a new pending share. Share_Id comes from AUTOINCREMENT, so two calls with the same
   * arguments create two separate shares. network goes through String.valueOf, while message and
   * recipients are bound as given.
   */
  public synchronized void setStreamSharing(int streamId, String network, String optMessage,
      String recipients, boolean sendWhenCompleted) {
    try {
      if (db != null) {
        // a null message or recipient list is stored as NULL
        db.execSQL("INSERT INTO Share (Stream_Id, Network, Opt_Message, Recipients, Completed,"
            + " Send_When_Completed) VALUES (" + streamId + ",?,?,?,0,"
            + (sendWhenCompleted ? 1 : 0) + ");",
            new Object[] {String.valueOf(network), optMessage, recipients});
        dbMonitor.pushUpdate(DBMonitor.SHARINGS_UPDATED);
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Appends a pending location; every call adds a row with a new Location_Id, so repeated fixes
   * for one stream accumulate.
   */
  public synchronized void setStreamLocation(int streamId, String lt, String lg, int timestampUTC,
      String precision) {
    try {
      if (db != null) {
        db.execSQL("INSERT INTO Locations (Stream_Id, Lt, Lg, Timestamp_UTC, Precision, Completed)"
            + " VALUES (" + streamId + ",?,?," + timestampUTC + ",?,0);",
            new Object[] {String.valueOf(lt), String.valueOf(lg), String.valueOf(precision)});
        dbMonitor.pushUpdate(DBMonitor.LOCATIONS_UPDATED);
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Inserts the pending cell data for a stream. Because Stream_Id is the CellIds primary key, a
   * second call for the same stream throws a constraint exception inside execSQL, which is logged,
   * and the first row stays.
   */
  public synchronized void setStreamCellId(int streamId, String data, String precision) {
    try {
      if (db != null) {
        db.execSQL("INSERT INTO CellIds (Stream_Id, Data, Precision, Completed) VALUES ("
            + streamId + ",?,?,0);",
            new Object[] {String.valueOf(data), String.valueOf(precision)});
        dbMonitor.pushUpdate(DBMonitor.CELLIDS_UPDATED);
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Loads every uncompleted share of one stream. It returns null, never an empty array, when there
   * are none, when db is null or on error. The array is sized from getCount before iterating, and
   * the instance lock is held throughout.
   */
  public synchronized Sharing[] getPendingSharings(int streamId) {
    Cursor cursor = null;
    try {
      Sharing[] shares = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM Share "
            + "WHERE Stream_Id = " + streamId
            + " AND Completed = 0", null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          shares = new Sharing[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Share_Id");
          int columnIndex1 = cursor.getColumnIndex("Stream_Id");
          int columnIndex2 = cursor.getColumnIndex("Network");
          int columnIndex3 = cursor.getColumnIndex("Opt_Message");
          int columnIndex4 = cursor.getColumnIndex("Recipients");
          int columnIndex5 = cursor.getColumnIndex("Request_Ref_Id");
          int columnIndex6 = cursor.getColumnIndex("Completed");
          int columnIndex7 = cursor.getColumnIndex("Send_When_Completed");
          do {
            Sharing share = new Sharing();
            share.shareId = cursor.getInt(columnIndex0);
            share.streamId = cursor.getInt(columnIndex1);
            share.network = cursor.getString(columnIndex2);
            share.optMessage = cursor.getString(columnIndex3);
            share.recipients = cursor.getString(columnIndex4);
            // Request_Ref_Id stays NULL until onStreamShare records the server reference, and the
            // field is left null in that case.
            if (!(cursor.isNull(columnIndex5))) {
              share.requestRefId = new Integer(
                  cursor.getInt(columnIndex5));
            }
            share.completed = cursor.getInt(columnIndex6) > 0;
            share.sendWhenCompleted = cursor.getInt(columnIndex7) > 0;
            shares[i++] = share;
          } while (cursor.moveToNext());
        }
      }
      return shares;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Same mapping as the per-stream overload, but over the uncompleted shares of every stream.
   */
  public synchronized Sharing[] getPendingSharings() {
    Cursor cursor = null;
    try {
      Sharing[] shares = null;
      if (db != null) {
        cursor = db.rawQuery(
            "SELECT * FROM Share WHERE Completed = 0", null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          shares = new Sharing[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Share_Id");
          int columnIndex1 = cursor.getColumnIndex("Stream_Id");
          int columnIndex2 = cursor.getColumnIndex("Network");
          int columnIndex3 = cursor.getColumnIndex("Opt_Message");
          int columnIndex4 = cursor.getColumnIndex("Recipients");
          int columnIndex5 = cursor.getColumnIndex("Request_Ref_Id");
          int columnIndex6 = cursor.getColumnIndex("Completed");
          int columnIndex7 = cursor.getColumnIndex("Send_When_Completed");
          do {
            Sharing share = new Sharing();
            share.shareId = cursor.getInt(columnIndex0);
            share.streamId = cursor.getInt(columnIndex1);
            share.network = cursor.getString(columnIndex2);
            share.optMessage = cursor.getString(columnIndex3);
            share.recipients = cursor.getString(columnIndex4);
            if (!(cursor.isNull(columnIndex5))) {
              share.requestRefId = new Integer(
                  cursor.getInt(columnIndex5));
            }
            share.completed = cursor.getInt(columnIndex6) > 0;
            share.sendWhenCompleted = cursor.getInt(columnIndex7) > 0;
            shares[i++] = share;
          } while (cursor.moveToNext());
        }
      }
      return shares;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Loads the uncompleted properties of one stream, or null when there are none. Property_Value
   * and Request_Ref_Id are read only when they are not NULL, so the object keeps its defaults
   * otherwise.
   */
  public synchronized Property[] getPendingProperties(int streamId) {
    Cursor cursor = null;
    try {
      Property[] properties = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM Properties "
            + "WHERE Stream_Id = " + streamId
            + " AND Completed = 0", null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          properties = new Property[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Stream_Id");
          int columnIndex1 = cursor.getColumnIndex("Property_Name");
          int columnIndex2 = cursor.getColumnIndex("Property_Value");
          int columnIndex3 = cursor.getColumnIndex("Request_Ref_Id");
          int columnIndex4 = cursor.getColumnIndex("Completed");
          int columnIndex5 = cursor.getColumnIndex("Send_When_Completed");
          do {
            Property property = new Property();
            property.streamId = cursor.getInt(columnIndex0);
            property.name = cursor.getString(columnIndex1);
            if (!(cursor.isNull(columnIndex2))) {
              property.value = cursor.getString(columnIndex2);
            }
            if (!(cursor.isNull(columnIndex3))) {
              property.requestRefId = new Integer(
                  cursor.getInt(columnIndex3));
            }
            property.completed = cursor.getInt(columnIndex4) > 0;
            property.sendWhenCompleted = cursor
                .getInt(columnIndex5) > 0;
            properties[i++] = property;
          } while (cursor.moveToNext());
        }
      }
      return properties;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * All-streams form of getPendingProperties, with the same null-on-empty rule and NULL handling.
   */
  public synchronized Property[] getPendingProperties() {
    Cursor cursor = null;
    try {
      Property[] properties = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM Properties WHERE Completed = 0", null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          properties = new Property[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Stream_Id");
          int columnIndex1 = cursor.getColumnIndex("Property_Name");
          int columnIndex2 = cursor.getColumnIndex("Property_Value");
          int columnIndex3 = cursor.getColumnIndex("Request_Ref_Id");
          int columnIndex4 = cursor.getColumnIndex("Completed");
          int columnIndex5 = cursor.getColumnIndex("Send_When_Completed");
          do {
            Property property = new Property();
            property.streamId = cursor.getInt(columnIndex0);
            property.name = cursor.getString(columnIndex1);
            if (!(cursor.isNull(columnIndex2))) {
              property.value = cursor.getString(columnIndex2);
            }
            if (!(cursor.isNull(columnIndex3))) {
              property.requestRefId = new Integer(cursor.getInt(columnIndex3));
            }
            property.completed = cursor.getInt(columnIndex4) > 0;
            property.sendWhenCompleted = cursor.getInt(columnIndex5) > 0;
            properties[i++] = property;
          } while (cursor.moveToNext());
        }
      }
      return properties;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Returns at most 100 unsent parsed packets of a stream, so a caller drains a long stream by
   * marking each batch sent and calling again. There is no ORDER BY, so rows come in SQLite's
   * default order. It returns null when nothing is pending.
   */
  public synchronized ParsedPacket[] getPendingParsedPackets(int streamId) {
    Cursor cursor = null;
    try {
      ParsedPacket[] result = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM ParsedPackets "
            + "WHERE Sent = 0 "
            + "AND Stream_Id = " + streamId
            + " LIMIT 100", null);
        int count = cursor.getCount();
        // This early return still closes the cursor through the finally block.
        if (count == 0) {
          return null;
        }
        if (cursor.moveToFirst()) {
          result = new ParsedPacket[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Stream_Id");
          int columnIndex1 = cursor.getColumnIndex("Ref_Id");
          int columnIndex2 = cursor.getColumnIndex("Offset");
          int columnIndex3 = cursor.getColumnIndex("Size");
          int columnIndex4 = cursor.getColumnIndex("Timestamp");
          int columnIndex5 = cursor.getColumnIndex("Packet_Type");
          int columnIndex6 = cursor.getColumnIndex("Keyframe");
          int columnIndex7 = cursor.getColumnIndex("Sent");
          do {
            ParsedPacket packet = new ParsedPacket();
            packet.streamId = cursor.getInt(columnIndex0);
            packet.refId = cursor.getInt(columnIndex1);
            packet.media_offset = cursor.getInt(columnIndex2);
            packet.size = cursor.getInt(columnIndex3);
            packet.time_offset = cursor.getInt(columnIndex4);
            packet.type = cursor.getInt(columnIndex5);
            packet.is_key = cursor.getInt(columnIndex6) > 0;
            packet.sent = cursor.getInt(columnIndex7) > 0;
            result[i++] = packet;
          } while (cursor.moveToNext());
        }
      }
      return result;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Rebuilds the Sent flags of one stream from a server report. Every packet is first reset to
   * unsent, then only those matching the report's Ref_Id condition are set back to sent. The reset
   * must come first so that a packet the report omits becomes pending again. A null condition
   * leaves the whole stream unsent, and the two updates do not share a transaction.
   */
  public synchronized void onParsedPacketReport(int streamId, ParsedRLE report) {
    try {
      if (db != null) {
        db.execSQL("UPDATE ParsedPackets SET Sent = 0 "
            + "WHERE Stream_Id = " + streamId + ";");
        // The predicate text is pasted inside parentheses, so any OR in it stays combined with the
        // Stream_Id test.
        String condition = report.getSQLCondition("Ref_Id");
        if (condition != null) {
          db.execSQL("UPDATE ParsedPackets SET Sent = 1 "
              + "WHERE Stream_Id = " + streamId + " AND ("
              + condition + ");");
        }
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Same batch of at most 100 unsent rows as getPendingParsedPackets, but for AV packets; null
   * when nothing is pending.
   */
  public synchronized AVPacket[] getPendingAVPackets(int streamId) {
    Cursor cursor = null;
    try {
      AVPacket[] result = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM AVPackets WHERE Sent = 0 "
            + "AND Stream_Id = " + streamId
            + " LIMIT 100", null);
        int count = cursor.getCount();
        if (count == 0) {
          return null;
        }
        if (cursor.moveToFirst()) {
          result = new AVPacket[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Stream_Id");
          int columnIndex1 = cursor.getColumnIndex("Ref_Id");
          int columnIndex2 = cursor.getColumnIndex("Offset");
          int columnIndex3 = cursor.getColumnIndex("Size");
          int columnIndex4 = cursor.getColumnIndex("Contains_AV");
          int columnIndex5 = cursor.getColumnIndex("Last");
          int columnIndex6 = cursor.getColumnIndex("Sent");
          int columnIndex7 = cursor.getColumnIndex("Timestamp_offset");
          do {
            AVPacket packet = new AVPacket();
            packet.streamId = cursor.getInt(columnIndex0);
            packet.refId = cursor.getInt(columnIndex1);
            packet.offset = cursor.getInt(columnIndex2);
            packet.size = cursor.getInt(columnIndex3);
            packet.containsAV = cursor.getInt(columnIndex4) > 0;
            packet.last = cursor.getInt(columnIndex5) > 0;
            packet.sent = cursor.getInt(columnIndex6) > 0;
            packet.timestamp_offset = cursor.getInt(columnIndex7);
            result[i++] = packet;
          } while (cursor.moveToNext());
        }
      }
      return result;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Same reset-then-mark sequence as onParsedPacketReport, applied to AVPackets.
   */
  public synchronized void onAVPacketReport(int streamId, ParsedRLE report) {
    try {
      if (db != null) {
        db.execSQL("UPDATE AVPackets SET Sent = 0 "
            + "WHERE Stream_Id = " + streamId + ";");
        String condition = report.getSQLCondition("Ref_Id");
        if (condition != null) {
          db.execSQL("UPDATE AVPackets SET Sent = 1 "
              + "WHERE Stream_Id = " + streamId + " AND ("
              + condition + ");");
        }
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Counts one more restore attempt for the stream. The counter starts at 0 on insert and is read
   * into Stream.restoreCycles.
   */
  public synchronized void onRestore(int streamId) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Streams SET Restore_Cycles = Restore_Cycles + 1 WHERE Stream_Id = " +
            streamId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  public void onServerUTC(int utc) {}

  /**
   * Marks a single parsed packet sent; a later report can still reset it to unsent.
   */
  public synchronized void onParsedPacketSend(int streamId, int refId) {
    try {
      if (db != null) {
        db.execSQL("UPDATE ParsedPackets SET Sent = 1 "
            + "WHERE Stream_Id = " + streamId
            + " AND Ref_Id = " + refId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Same for AV packets, but the update is skipped entirely when MemoryUtils reports too little
   * internal memory, so the packet stays pending.
   */
  public synchronized void onAVPacketSend(int streamId, int refId) {
    try {
      if ((db != null) && (MemoryUtils.isEnoughInternalMemory())) {
        db.execSQL("UPDATE AVPackets SET Sent = 1 "
            + "WHERE Stream_Id = " + streamId
            + " AND Ref_Id = " + refId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Creates a non-live Streams row for an existing file and returns its Stream_Id. The id is read
   * back as MAX(Stream_Id); with AUTOINCREMENT the ids only grow, so under the instance lock this
   * is the row just inserted. Width, Height, Angle and the codecs start at 0, and chunk_size at
   * 32768. It returns -1 when db is null or the insert throws.
   */
  public synchronized int onUploadStart(int shortId, String streamFile, int protocol) {
    Cursor cursor = null;
    try {
      QLog.i(TAG, "DB = " + db);
      if (db != null) {
        // Start_Time is stored in milliseconds and Start_Time_UTC in whole seconds: a clock of
        // 1700000123456 ms gives 1700000123456 and 1700000123.
        db.execSQL("INSERT INTO Streams "
            + "(Short_Id, Stream_File, Protocol, Live, Start_Time,"
            + " Start_Time_UTC, Restore_Cycles, Width, Height, Angle, video_codec, audio_codec, chunk_size) "
            + "VALUES ("
            + shortId
            + ",?,"
            + protocol
            + ",0,"
            + System.currentTimeMillis()
            + ","
            + (int) (System.currentTimeMillis() / 1000)
            + ",0,0,0,0" + ", 0, 0, 32768);", new Object[] {String.valueOf(streamFile)});
        // Read after the insert so the max id belongs to the new row. The monitor is notified
        // before the result is returned.
        cursor = db.rawQuery("SELECT MAX(Stream_Id) FROM Streams", null);
        dbMonitor.pushUpdate(DBMonitor.STREAMS_UPDATED);
        if (cursor.moveToFirst()) {
          return cursor.getInt(0);
        }
        return 1;
      }
      return -1;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return -1;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Like onUploadStart, but it creates a live row (Live = 1) carrying the frame size, rotation
   * angle and codec codes. getPendingStreams therefore returns this stream even before any AV
   * packet exists.
   */
  public synchronized int onCaptureStart(int shortId, String streamFile, int protocol, QSize bufferSize, int angle,
                                         int video_codec, int audio_codec) {
    Cursor cursor = null;
    try {
      QLog.i(TAG, "DB = " + db);
      if (db != null) {
        db.execSQL("INSERT INTO Streams (Short_Id, Stream_File, Protocol,"
            + " Live, Start_Time, Start_Time_UTC, Restore_Cycles, Width, Height, Angle, video_codec, audio_codec, chunk_size) "
            + "VALUES ("
            + shortId
            + ",?,"
            + protocol
            + ",1,"
            + System.currentTimeMillis()
            + ","
            + (int) (System.currentTimeMillis() / 1000)
            + ",0," + bufferSize.mWidth + "," + bufferSize.mHeight + "," + angle + ", " + video_codec
            + ", " + audio_codec + ", 32768);", new Object[] {String.valueOf(streamFile)});
        cursor = db.rawQuery("SELECT MAX(Stream_Id) FROM Streams", null);
        dbMonitor.pushUpdate(DBMonitor.STREAMS_UPDATED);
        if (cursor.moveToFirst()) {
          return cursor.getInt(0);
        }
        return 1;
      }
      return -1;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return -1;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Clears Live; the stream then stays pending only while it still has AVPackets rows.
   */
  public synchronized void onCaptureStop(int streamId) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Streams SET Live = 0 WHERE Stream_Id = "
            + streamId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Returns the streams that are live or still own at least one AVPackets row, sent or not. Unlike
   * most readers here, it returns an empty array rather than null when db is open and nothing
   * matches. null means db is null or the query failed.
   */
  public synchronized Stream[] getPendingStreams() {
    Cursor cursor = null;
    try {
      Stream[] streams = null;
      if (db != null) {
        streams = new Stream[0]; // Avoid null.length exception
        cursor = db.rawQuery("SELECT * FROM Streams "
            + "WHERE (Live = 1 OR Stream_Id IN (SELECT DISTINCT "
            + "AVPackets.Stream_Id FROM AVPackets))", null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          streams = new Stream[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Stream_Id");
          int columnIndex1 = cursor.getColumnIndex("Short_Id");
          int columnIndex2 = cursor.getColumnIndex("Stream_Uuid");
          int columnIndex3 = cursor.getColumnIndex("Stream_File");
          int columnIndex4 = cursor.getColumnIndex("Live");
          int columnIndex5 = cursor.getColumnIndex("Protocol");
          int columnIndex6 = cursor.getColumnIndex("Start_Time");
          int columnIndex7 = cursor.getColumnIndex("Start_Time_UTC");
          int columnIndex8 = cursor.getColumnIndex("Restore_Cycles");
          int columnIndex9 = cursor.getColumnIndex("Width");
          int columnIndex10 = cursor.getColumnIndex("Height");
          int columnIndex11 = cursor.getColumnIndex("Angle");
          int columnIndex12 = cursor.getColumnIndex("video_codec");
          int columnIndex13 = cursor.getColumnIndex("audio_codec");
          do {
            Stream stream = new Stream();
            stream.streamId = cursor.getInt(columnIndex0);
            stream.shortId = cursor.getInt(columnIndex1);
            if (!cursor.isNull(columnIndex2)) {
              stream.streamUuid = cursor.getString(columnIndex2);
            }
            stream.streamFile = cursor.getString(columnIndex3);
            if (!cursor.isNull(columnIndex6)) {
              stream.startTime = cursor.getLong(columnIndex6);
            }
            if (!cursor.isNull(columnIndex7)) {
              stream.startTimeUTC = cursor.getInt(columnIndex7);
            }
            stream.live = cursor.getInt(columnIndex4) > 0;
            stream.protocol = cursor.getInt(columnIndex5);
            stream.restoreCycles = cursor.getInt(columnIndex8);
            stream.width = cursor.getInt(columnIndex9);
            stream.height = cursor.getInt(columnIndex10);
            stream.angle = cursor.getInt(columnIndex11);
            stream.videoCodec = cursor.getInt(columnIndex12);
            stream.audioCodec = cursor.getInt(columnIndex13);
            streams[i++] = stream;
          } while (cursor.moveToNext());
        }
      }
      return streams;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Collects the Short_Id of each pending stream in the same order. It is not synchronized itself,
   * but getPendingStreams is. It returns an empty array when nothing is pending and null when db
   * is null or on error.
   */
  public int[] getValidShortIds() {
    try {
      if (db != null) {
        Stream[] pendingStreams = getPendingStreams();
        if (pendingStreams != null) {
          int[] shortIds = new int[pendingStreams.length];
          for (int i = 0; i < pendingStreams.length; i++) {
            shortIds[i] = pendingStreams[i].shortId;
          }
          return shortIds;
        }
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
    return null;
  }

  /**
   * Returns the cached blob stored for a url, or null when absent; url is the RichObjects primary
   * key, so at most one row matches.
   */
  public synchronized byte[] getRichObject(String url) {
    Cursor cursor = null;
    try {
      if (db != null) {
        cursor = db.rawQuery("SELECT richObject FROM RichObjects WHERE url = ?",
            new String[] {String.valueOf(url)});
        if (cursor.moveToFirst()) {
          return cursor.getBlob(0);
        }
      }
      return null;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Reads the single pending CellIds row of a stream. It returns null when the row is missing or
   * already completed.
   */
  public synchronized CellId getPendingCellId(int streamId) {
    Cursor cursor = null;
    try {
      CellId cellId = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM CellIds "
            + "WHERE Completed = 0"
            + " AND Stream_Id = " + streamId, null);
        if (cursor.moveToFirst()) {
          cellId = new CellId();
          int columnIndex0 = cursor.getColumnIndex("Stream_Id");
          int columnIndex1 = cursor.getColumnIndex("Data");
          int columnIndex2 = cursor.getColumnIndex("Precision");
          int columnIndex3 = cursor.getColumnIndex("Completed");
          cellId.streamId = cursor.getInt(columnIndex0);
          cellId.data = cursor.getString(columnIndex1);
          cellId.precision = cursor.getString(columnIndex2);
          cellId.completed = cursor.getInt(columnIndex3) > 0;
        }
      }
      return cellId;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Uncompleted locations of one stream, in the same field mapping as the all-streams overload;
   * null when there are none.
   */
  public synchronized Location[] getPendingLocations(int streamId) {
    Cursor cursor = null;
    try {
      Location[] locations = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM Locations "
            + "WHERE Stream_Id = " + streamId
            + " AND Completed = 0", null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          locations = new Location[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Location_Id");
          int columnIndex1 = cursor.getColumnIndex("Stream_Id");
          int columnIndex2 = cursor.getColumnIndex("Lt");
          int columnIndex3 = cursor.getColumnIndex("Lg");
          int columnIndex4 = cursor.getColumnIndex("Timestamp_UTC");
          int columnIndex5 = cursor.getColumnIndex("Precision");
          int columnIndex6 = cursor.getColumnIndex("Completed");
          do {
            Location location = new Location();
            location.id = cursor.getInt(columnIndex0);
            location.streamId = cursor.getInt(columnIndex1);
            location.lt = cursor.getString(columnIndex2);
            location.lg = cursor.getString(columnIndex3);
            location.timestampUTC = cursor.getInt(columnIndex4);
            location.precision = cursor.getString(columnIndex5);
            location.completed = cursor.getInt(columnIndex6) > 0;
            locations[i++] = location;
          } while (cursor.moveToNext());
        }
      }
      return locations;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * All-streams form of getPendingLocations, with the same null-on-empty rule.
   */
  public synchronized Location[] getPendingLocations() {
    Cursor cursor = null;
    try {
      Location[] locations = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM Locations WHERE Completed = 0", null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          locations = new Location[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Location_Id");
          int columnIndex1 = cursor.getColumnIndex("Stream_Id");
          int columnIndex2 = cursor.getColumnIndex("Lt");
          int columnIndex3 = cursor.getColumnIndex("Lg");
          int columnIndex4 = cursor.getColumnIndex("Timestamp_UTC");
          int columnIndex5 = cursor.getColumnIndex("Precision");
          int columnIndex6 = cursor.getColumnIndex("Completed");
          do {
            Location location = new Location();
            location.id = cursor.getInt(columnIndex0);
            location.streamId = cursor.getInt(columnIndex1);
            location.lt = cursor.getString(columnIndex2);
            location.lg = cursor.getString(columnIndex3);
            location.timestampUTC = cursor.getInt(columnIndex4);
            location.precision = cursor.getString(columnIndex5);
            location.completed = cursor.getInt(columnIndex6) > 0;
            locations[i++] = location;
          } while (cursor.moveToNext());
        }
      }
      return locations;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Uncompleted cell data across all streams; null when there is none. Each stream contributes at
   * most one entry, because of the primary key.
   */
  public synchronized CellId[] getPendingCellIds() {
    Cursor cursor = null;
    try {
      CellId[] cellIds = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM CellIds WHERE Completed = 0", null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          cellIds = new CellId[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Stream_Id");
          int columnIndex1 = cursor.getColumnIndex("Data");
          int columnIndex2 = cursor.getColumnIndex("Precision");
          int columnIndex3 = cursor.getColumnIndex("Completed");
          do {
            CellId cellId = new CellId();
            cellId.streamId = cursor.getInt(columnIndex0);
            cellId.data = cursor.getString(columnIndex1);
            cellId.precision = cursor.getString(columnIndex2);
            cellId.completed = cursor.getInt(columnIndex3) > 0;
            cellIds[i++] = cellId;
          } while (cursor.moveToNext());
        }
      }
      return cellIds;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Returns true only when the row exists with Live = 1. A missing stream, a null db or an error
   * gives false.
   */
  public synchronized boolean isStreamLive(int streamId) {
    Cursor cursor = null;
    try {
      boolean success = false;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM Streams WHERE Stream_Id = "
            + streamId + " AND Live = 1", null);
        success = cursor.getCount() > 0;
      }
      return success;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return false;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Loads one stream through the reusable mStreamCursor. The memory check runs first and shows the
   * no-memory message instead of querying. The first call creates the cursor; later calls rebind
   * it to the new id and re-query. It is deactivated on every exit path, which frees its data
   * while keeping it reusable. The codec columns are not read here, unlike in getPendingStreams.
   */
  public synchronized Stream getStream(int streamId) {
    if (!MemoryUtils.isEnoughInternalMemory()) {
      QikUtil.showNoInternalMemoryMessage();
      return null;
    }
    try {
      if (db == null) {
        return null;
      }
      String[] selectionArgs = new String[] { String.valueOf(streamId) };
      // the cursor is kept between calls and re-queried with the new argument
      if (mStreamCursor == null) {
        mStreamCursor =
            (SQLiteCursor) db.query("Streams", null, "Stream_Id = ?", selectionArgs, null, null,
                null);
      } else {
        // Rebinding and requery keep a single cursor object across calls instead of building a new
        // one each time.
        mStreamCursor.setSelectionArguments(selectionArgs);
        mStreamCursor.requery();
      }
      if (mStreamCursor.moveToFirst()) {
        Stream stream = new Stream();
        try {
          int columnIndex0 = mStreamCursor.getColumnIndex("Stream_Id");
          int columnIndex1 = mStreamCursor.getColumnIndex("Short_Id");
          int columnIndex2 = mStreamCursor.getColumnIndex("Stream_Uuid");
          int columnIndex3 = mStreamCursor.getColumnIndex("Stream_File");
          int columnIndex4 = mStreamCursor.getColumnIndex("Live");
          int columnIndex5 = mStreamCursor.getColumnIndex("Protocol");
          int columnIndex6 = mStreamCursor.getColumnIndex("Start_Time");
          int columnIndex7 = mStreamCursor.getColumnIndex("Start_Time_UTC");
          int columnIndex8 = mStreamCursor.getColumnIndex("Restore_Cycles");
          int columnIndex9 = mStreamCursor.getColumnIndex("Width");
          int columnIndex10 = mStreamCursor.getColumnIndex("Height");
          int columnIndex11 = mStreamCursor.getColumnIndex("Angle");
          stream.streamId = mStreamCursor.getInt(columnIndex0);
          stream.shortId = mStreamCursor.getInt(columnIndex1);
          if (!mStreamCursor.isNull(columnIndex2)) {
            stream.streamUuid = mStreamCursor.getString(columnIndex2);
          }
          stream.streamFile = mStreamCursor.getString(columnIndex3);
          if (!mStreamCursor.isNull(columnIndex6)) {
            stream.startTime = mStreamCursor.getLong(columnIndex6);
          }
          if (!mStreamCursor.isNull(columnIndex7)) {
            stream.startTimeUTC = mStreamCursor.getInt(columnIndex7);
          }
          stream.live = mStreamCursor.getInt(columnIndex4) > 0;
          stream.protocol = mStreamCursor.getInt(columnIndex5);
          stream.restoreCycles = mStreamCursor.getInt(columnIndex8);
          stream.width = mStreamCursor.getInt(columnIndex9);
          stream.height = mStreamCursor.getInt(columnIndex10);
          stream.angle = mStreamCursor.getInt(columnIndex11);
          return stream;
        } finally {
          // The inner finally releases the cursor's data right after reading. The outer finally
          // repeats the deactivate for the not-found and exception paths.
          mStreamCursor.deactivate();
        }
      }
      mStreamCursor.deactivate();
      return null;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    } finally {
      if (mStreamCursor != null) {
        mStreamCursor.deactivate();
      }
    }
  }

  /**
   * Creates every table, the trigger and the views if they are missing, then the event table
   * through EventDao. It runs after the helper's onUpgrade, so a fresh install and an upgraded
   * install both end with the full schema. Existing tables are never altered here. These
   * definitions must match the upgrade steps, because columns added by ALTER go to the end of the
   * row and positional inserts depend on that order.
   */
  private synchronized void initDatabase() {
    try {
      if (db != null) {
        // Stream_Id is the rowid alias with AUTOINCREMENT, so executeInsert returns it and a
        // deleted id is never handed out again.
        db.execSQL("CREATE TABLE IF NOT EXISTS Streams ("
            + "Stream_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " Short_Id INT(2), Stream_Uuid VARCHAR,"
            + " Stream_File VARCHAR, Start_Ref_Id INT(4),"
            + " Live INT(1), Protocol INT(1), Start_Time INT(8),"
            + " Start_Time_UTC INT(4), "
            + "Restore_Cycles INT(4), Width INT, Height INT, Angle INT, video_codec INT, audio_codec INT, chunk_size INT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Properties ("
            + "Stream_Id INTEGER, Property_Name VARCHAR,"
            + " Property_Value VARCHAR, Completed INT(1),"
            + " Request_Ref_Id INT(4), Send_When_Completed INT(1),"
            + " PRIMARY KEY(Stream_Id, Property_Name),"
            + " FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS Share ("
            + "Share_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " Stream_Id INTEGER, Network VARCHAR, Opt_Message VARCHAR,"
            + " Recipients VARCHAR, Completed INT(1), "
            + "Request_Ref_Id INT(4), Send_When_Completed INT(1),"
            + " FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
        // The (Stream_Id, Ref_Id) key makes a repeated packet insert fail instead of creating a
        // duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS ParsedPackets ("
            + "Stream_Id INTEGER, Ref_Id INT(4), Offset INT(8),"
            + " Size INT(8), Timestamp INT(4), Packet_Type INT(1),"
            + " Keyframe INT(1), Sent INT(1), "
            + "PRIMARY KEY(Stream_Id, Ref_Id),"
            + " FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS Locations ("
            + "Location_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " Stream_Id INTEGER, Lt VARCHAR, Lg VARCHAR,"
            + " Timestamp_UTC INT(4), Precision VARCHAR,"
            + " Completed INT(1), Request_Ref_Id INT(4), "
            + "FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));");
        // Stream_Id is the key here, which allows only one cell-data row per stream.
        db.execSQL("CREATE TABLE IF NOT EXISTS CellIds (Stream_Id INTEGER PRIMARY"
            + " KEY, Data VARCHAR, Precision VARCHAR,"
            + " Completed INT(1), Request_Ref_Id INT(4)," + " FOREIGN KEY(Stream_Id) REFERENCES"
            + " Streams(Stream_Id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS AVPackets ("
            + "Stream_Id INTEGER, Ref_Id INT(4), Offset INT(8),"
            + " Size INT(8), Contains_AV INT(1), Last INT(1), Sent INT(1), "
            + "Timestamp_offset INT(4), PRIMARY KEY(Stream_Id, Ref_Id), FOREIGN KEY(Stream_Id) REFERENCES"
            + " Streams(Stream_Id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS Shortcuts ("
            + "Shortcut_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " Contact_Id INT(4), Shortcut_Type INT(2),"
            + " Lookup_Key VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Trims ("
            + "Stream_Id INTEGER PRIMARY KEY, Start_Timestamp INT(4),"
            + " End_Timestamp INT(4), " + "FOREIGN KEY(Stream_Id) REFERENCES"
            + " Streams(Stream_Id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS RichObjects("
            + "url VARCHAR PRIMARY KEY, richObject BLOB);");
        // The REPLACE clause on Time_UTC would replace an older message with the same timestamp.
        // addIncomingMessage uses INSERT OR IGNORE, whose clause takes precedence, so the first
        // stored message wins.
        db.execSQL("CREATE TABLE IF NOT EXISTS Inbox(Message_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " Stream_Uuid VARCHAR, Sender VARCHAR, Title VARCHAR,"
            + " Time_UTC INT(8) UNIQUE ON CONFLICT REPLACE, Unread INT(1), Vod_url VARCHAR,"
            + " LastUpdateTime_UTC INT(8), Location VARCHAR, "
            + " Deleted INT(1));");
        db.execSQL("CREATE TABLE IF NOT EXISTS Outbox(Message_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " Stream_Id INTEGER, Stream_Uuid VARCHAR, Recipient VARCHAR,"
            + " Title VARCHAR, Time_UTC INT(8));");
        db.execSQL("CREATE TABLE IF NOT EXISTS Contacts(QikId VARCHAR PRIMARY KEY," +
                " Deleted INT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS DefaultPhones(contact_id int PRIMARY KEY," +
                " default_phone varchar);");
        // Keeps Outbox.Stream_Uuid equal to Streams.Stream_Uuid whenever an update changes the
        // stream's uuid.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS UUID_SYNC AFTER UPDATE OF Stream_Uuid "
            +  "ON Streams BEGIN UPDATE OUTBOX SET Stream_Uuid=NEW.Stream_Uuid WHERE Stream_Id=NEW.Stream_Id; END");

        // Views read by getStream(String, long) and getUploadingStreams: the title and privacy
        // properties per stream, the bytes still unsent, and the bytes already sent.
        db.execSQL("CREATE VIEW IF NOT EXISTS Titles AS SELECT Stream_Id, Property_Value as Title FROM Properties WHERE Property_Name = 'title'"); 
        db.execSQL("CREATE VIEW IF NOT EXISTS Privacies AS SELECT Stream_Id, Property_Value as Privacy FROM Properties WHERE Property_Name = 'privacy'"); 
        db.execSQL("CREATE VIEW IF NOT EXISTS Uploads AS SELECT Stream_Id, SUM(Size) as Upload FROM AVPackets WHERE Sent = 0 GROUP BY Stream_Id");
        db.execSQL("CREATE VIEW IF NOT EXISTS SentAVPackets AS SELECT Stream_Id, SUM(Size) as Size FROM AVPackets WHERE Sent=1 GROUP BY Stream_Id");
        EventDao.initTable(db);
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Upserts a blob by url: an existing row is updated, otherwise a row is inserted. The check and
   * the write happen in one synchronized call, so two calls on this instance cannot both insert.
   */
  public synchronized void setRichObject(String url,
      byte[] richObjectBlob) {
    Cursor cursor = null;
    try {
      if (db != null) {
        QLog.i(TAG, "DB = " + db);
        ContentValues richObjectValues = new ContentValues();
        richObjectValues.put("url", url);
        richObjectValues.put("richObject", richObjectBlob);
        String[] urlArgs = new String[] {String.valueOf(url)};
        cursor = db.rawQuery("SELECT richObject FROM RichObjects"
            + " WHERE url = ?", urlArgs);

        if (cursor.moveToFirst()) {
          db.update("RichObjects", richObjectValues, "url = ?", urlArgs);
        }
        else {
          db.insert("RichObjects", null, richObjectValues);
        }
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Empties the stream, packet, message, shortcut and cache tables, but leaves Contacts,
   * DefaultPhones and the EventDao table. It is not synchronized. A statement that throws skips
   * the deletes after it, and the exception is logged.
   */
  public void clear() {
    try {
      if (db != null) {
        db.execSQL("DELETE FROM Streams;");
        db.execSQL("DELETE FROM Properties;");
        db.execSQL("DELETE FROM Share;");
        db.execSQL("DELETE FROM ParsedPackets;");
        db.execSQL("DELETE FROM Locations;");
        db.execSQL("DELETE FROM CellIds;");
        db.execSQL("DELETE FROM AVPackets;");
        db.execSQL("DELETE FROM Shortcuts;");
        db.execSQL("DELETE FROM Trims;");
        db.execSQL("DELETE FROM RichObjects;");
        db.execSQL("DELETE FROM Inbox;");
        db.execSQL("DELETE FROM Outbox;");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Drops the tables and views, closes the connection and clears both db and the singleton, so the
   * next getInstance opens the file again. The stored schema version is unchanged, so that reopen
   * runs neither onCreate nor onUpgrade, and initDatabase recreates everything. Dropping Streams
   * also removes the UUID_SYNC trigger, which initDatabase recreates. DefaultPhones is not in the
   * list and keeps its rows.
   */
  public void dropDatabase() {
    try {
      if (db != null) {
        QLog.v(TAG, "Dropping database");
        db.execSQL("DROP TABLE Streams;");
        db.execSQL("DROP TABLE Properties;");
        db.execSQL("DROP TABLE Share;");
        db.execSQL("DROP TABLE ParsedPackets;");
        db.execSQL("DROP TABLE Locations;");
        db.execSQL("DROP TABLE CellIds;");
        db.execSQL("DROP TABLE AVPackets;");
        db.execSQL("DROP TABLE Trims;");
        db.execSQL("DROP TABLE RichObjects;");
        db.execSQL("DROP TABLE Inbox;");
        db.execSQL("DROP TABLE Shortcuts;");
        db.execSQL("DROP TABLE Outbox;");
        db.execSQL("DROP TABLE Contacts;");
        db.execSQL("DROP VIEW Titles;");
        db.execSQL("DROP VIEW Privacies;");
        db.execSQL("DROP VIEW Uploads;");
        db.execSQL("DROP VIEW SentAVPackets;");
        EventDao.dropTable(db);
        db.close();
        db = null;
        instance = null;
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Runs once per open. It clears Live on all rows, so only streams that onCaptureStart marks
   * after this count as live.
   */
  private synchronized void ensureNoLiveStreams() {
    try {
      if (db != null) {
        db.execSQL("UPDATE Streams SET Live = 0;");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Counts the unsent AV packets of a stream without the 100-row batch limit of
   * getPendingAVPackets.
   */
  public synchronized int getPendingAVPacketsCount(int streamId) {
    Cursor cursor = null;
    try {
      int result = 0;
      if (db != null) {
        cursor = db.rawQuery("SELECT COUNT(*) FROM AVPackets WHERE Sent = 0"
            + " AND Stream_Id = " + streamId, null);
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Counts all AV packets of the stream, sent or not. It returns 0 when memory is low, db is null
   * or the query fails, so a 0 does not prove the stream has no packets.
   */
  public synchronized int getAVPacketsCount(int streamId) {
    Cursor cursor = null;
    try {
      if ((db != null) && (MemoryUtils.isEnoughInternalMemory())) {
        cursor = db.rawQuery("SELECT COUNT(*) FROM AVPackets WHERE"
            + " Stream_Id = " + streamId, null);
        if (cursor.moveToFirst()) {
          return cursor.getInt(0);
        }
        throw new SQLException("Packet count failed");
      }
      return 0;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Same total count for parsed packets, but without the memory check.
   */
  public synchronized int getParsedPacketsCount(int streamId) {
    Cursor cursor = null;
    try {
      if (db != null) {
        cursor = db.rawQuery("SELECT COUNT(*) FROM ParsedPackets WHERE"
            + " Stream_Id = " + streamId, null);
        if (cursor.moveToFirst()) {
          return cursor.getInt(0);
        }
        throw new SQLException("Packet count failed");
      }
      return 0;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Lists the Ref_Id of every AV packet of a stream. It returns null when there are none, when
   * memory is low, when db is null or on error.
   */
  public synchronized int[] getAVPacketsRefIds(int streamId) {
    Cursor cursor = null;
    try {
      if ((db != null) && (MemoryUtils.isEnoughInternalMemory())) {
        cursor = db.rawQuery("SELECT Ref_Id FROM AVPackets WHERE"
            + " Stream_Id = " + streamId, null);
        int count = cursor.getCount();
        if (count == 0) {
          return null;
        }
        if (cursor.moveToFirst()) {
          int result[] = new int[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Ref_Id");
          do {
            result[i++] = cursor.getInt(columnIndex0);
          } while (cursor.moveToNext());
          return result;
        }
        return null;
      }
      return null;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Same Ref_Id listing for parsed packets, with the same memory check and null results.
   */
  public synchronized int[] getParsedPacketsRefIds(int streamId) {
    Cursor cursor = null;
    try {
      if ((db != null) && (MemoryUtils.isEnoughInternalMemory())) {
        cursor = db.rawQuery("SELECT Ref_Id FROM ParsedPackets WHERE"
            + " Stream_Id = " + streamId, null);
        int count = cursor.getCount();
        if (count == 0) {
          return null;
        }
        if (cursor.moveToFirst()) {
          int result[] = new int[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Ref_Id");
          do {
            result[i++] = cursor.getInt(columnIndex0);
          } while (cursor.moveToNext());
          return result;
        }
        return null;
      }
      return null;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Inserts positional values in ParsedPackets column order and keeps the packet's own sent flag.
   * A duplicate (Stream_Id, Ref_Id) throws inside execSQL and is only logged.
   */
  public synchronized void addParsedPacket(ParsedPacket packet) {
    try {
      if (db != null) {
        db.execSQL("INSERT INTO ParsedPackets VALUES ("
            + packet.streamId
            + ","
            + packet.refId
            + ","
            + packet.media_offset
            + ","
            + packet.size
            + ","
            + packet.time_offset
            + "," + packet.type + "," + (packet.is_key ? 1 : 0) + "," + (packet.sent ? 1 : 0) + ");");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Overload that always inserts the packet as unsent (Sent = 0).
   */
  public synchronized void addParsedPacket(int streamId, int refId, int mediaOffset,
      int size, int timeOffset, int type, boolean isKey) {
    try {
      if (db != null) {
        db.execSQL("INSERT INTO ParsedPackets VALUES ("
            + streamId
            + ","
            + refId
            + ","
            + mediaOffset
            + ","
            + size
            + ","
            + timeOffset
            + "," + type + "," + (isKey ? 1 : 0) + ",0);");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  public synchronized void deleteStreamParsedPacket(int streamId, int refId) {
    try {
      if (db != null) {
        db.execSQL("DELETE FROM ParsedPackets WHERE"
            + " Stream_Id = " + streamId + " AND" + " Ref_Id = " + refId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Removes every parsed and AV packet of a stream. Afterwards the stream drops out of
   * getPendingStreams unless it is live, while its Streams row stays.
   */
  public synchronized void deleteStreamPackets(int streamId) {
    try {
      if (db != null) {
        db.execSQL("DELETE FROM ParsedPackets WHERE"
            + " Stream_Id = " + streamId + ";");
        db.execSQL("DELETE FROM AVPackets WHERE"
            + " Stream_Id = " + streamId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Inserts an unsent AV packet, and skips it without an error when internal memory is low. The
   * values are positional: Stream_Id, Ref_Id, Offset, Size, Contains_AV, Last, Sent,
   * Timestamp_offset. This order also holds on upgraded databases, because the version 9 step
   * appended Timestamp_offset as the last column.
   */
  public synchronized void addAVPacket(AVPacket packet) {
    try {
      if (db != null) {
        if (MemoryUtils.isEnoughInternalMemory()) {

          QLog.v(TAG, "adding AV packet #" + packet.refId);
          db.execSQL("INSERT INTO AVPackets VALUES ("
              + packet.streamId + ","
              + packet.refId + ","
              + packet.offset + ","
              + packet.size + ","
              + (packet.containsAV ? 1 : 0) + ","
              + (packet.last ? 1 : 0) + ",0,"
              + packet.timestamp_offset + ");");
        }
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Removes one AV packet, unless memory is low, in which case the row stays.
   */
  public synchronized void deleteStreamAVPacket(int streamId, int refId) {
    try {
      if ((db != null) && (MemoryUtils.isEnoughInternalMemory())) {
        db.execSQL("DELETE FROM AVPackets WHERE"
            + " Stream_Id = " + streamId + " AND" + " Ref_Id = " + refId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Adds a shortcut with a new Shortcut_Id and skips it when memory is low. A null lookup key is
   * stored as the text "null" by String.valueOf, which deleteShortcut treats as no key.
   */
  public synchronized void addShortcut(int contactId, int shortcutType, String lookupKey) {
    try {
      if ((db != null) && (MemoryUtils.isEnoughInternalMemory())) {
        db.execSQL("INSERT INTO Shortcuts (Contact_Id,"
            + " Shortcut_Type, Lookup_Key) VALUES (" + contactId + "," + shortcutType + ",?);",
            new Object[] {String.valueOf(lookupKey)});
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Deletes by lookup key when one is present, which removes every row sharing that key; otherwise
   * it deletes by Shortcut_Id. Both null and the string "null" count as no key, matching how
   * addShortcut stores a null key.
   */
  public synchronized void deleteShortcut(int shortcutId, String lookupKey) {
    try {
      if (db != null) {
        if ((lookupKey != null) && (lookupKey.compareTo("null") != 0)) {
          db.execSQL("DELETE FROM Shortcuts WHERE" + " Lookup_Key=?;", new Object[] {lookupKey});
        }
        else {
          db.execSQL("DELETE FROM Shortcuts WHERE" + " Shortcut_Id=" + shortcutId + ";");
        }
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Returns all shortcuts, or null (not an empty array) when the table is empty.
   */
  public synchronized Shortcut[] getShortcuts() {
    Cursor cursor = null;
    try {
      Shortcut[] shortcuts = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM Shortcuts", null);
        int count = cursor.getCount();
        if (count == 0) {
          return null;
        }
        if (cursor.moveToFirst()) {
          shortcuts = new Shortcut[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Shortcut_Id");
          int columnIndex1 = cursor.getColumnIndex("Contact_Id");
          int columnIndex2 = cursor.getColumnIndex("Shortcut_Type");
          int columnIndex3 = cursor.getColumnIndex("Lookup_Key");
          do {
            Shortcut shortcut = new Shortcut();
            shortcut.shortcutId = cursor.getInt(columnIndex0);
            shortcut.contactId = cursor.getInt(columnIndex1);
            shortcut.shortcutType = cursor.getInt(columnIndex2);
            shortcut.lookupKey = cursor.getString(columnIndex3);
            shortcuts[i++] = shortcut;
          } while (cursor.moveToNext());
        }
      }
      return shortcuts;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Finds one shortcut, by lookup key when one is given and otherwise by contact id. It returns
   * the first matching row, or null.
   */
  public synchronized Shortcut getShortcut(int contactId, String lookupKey) {
    Cursor cursor = null;
    try {
      if (db != null) {
        if (lookupKey == null) {
          cursor = db.rawQuery("SELECT * FROM Shortcuts WHERE"
              + " Contact_Id=" + contactId, null);
        }
        else {
          cursor = db.rawQuery("SELECT * FROM Shortcuts WHERE" + " Lookup_Key=?",
              new String[] {lookupKey});
        }
        int count = cursor.getCount();
        if (count == 0) {
          return null;
        }
        if (cursor.moveToFirst()) {
          Shortcut shortcut = new Shortcut();
          int columnIndex0 = cursor.getColumnIndex("Shortcut_Id");
          int columnIndex1 = cursor.getColumnIndex("Contact_Id");
          int columnIndex2 = cursor.getColumnIndex("Shortcut_Type");
          int columnIndex3 = cursor.getColumnIndex("Lookup_Key");
          shortcut.shortcutId = cursor.getInt(columnIndex0);
          shortcut.contactId = cursor.getInt(columnIndex1);
          shortcut.shortcutType = cursor.getInt(columnIndex2);
          shortcut.lookupKey = cursor.getString(columnIndex3);
          return shortcut;
        }
      }
      return null;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  public synchronized void setShortId(int streamId, int shortId) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Streams SET Short_Id = " + shortId + " WHERE Stream_ID = "
            + streamId + ";");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Returns the stored value of a named property, or null when the row is absent or the stored
   * value is NULL.
   */
  public synchronized String getProperty(int streamId, String name) {
    Cursor cursor = null;
    try {
      String result = null;
      if (db != null) {
        cursor = db.rawQuery("SELECT Property_Value FROM Properties WHERE"
            + " Stream_Id = " + streamId + " AND"
            + " Property_Name = ?", new String[] {String.valueOf(name)});
        if (cursor.moveToFirst()) {
          result = cursor.getString(0);
        }
      }
      return result;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Returns the Timestamp of the sent parsed packet with the highest Ref_Id, or 0 when none is
   * sent; only the first row of the descending order is read.
   */
  public synchronized long getLastSentParsedPacketTimestamp(int streamId) {
    Cursor cursor = null;
    try {
      int result = 0;
      if (db != null) {
        cursor =
            db.rawQuery("SELECT Timestamp FROM ParsedPackets WHERE Sent = 1" + " AND Stream_Id = "
                + streamId + " ORDER BY Ref_Id DESC", null);
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * COUNT(Size) gives the number of sent rows with a non-NULL Size: three sent packets of 100, 200
   * and 300 bytes give 3.
   */
  public synchronized int getReceivedParsedPacketsSize() {
    Cursor cursor = null;
    try {
      int result = 0;
      if (db != null) {
        cursor =
            db.rawQuery("SELECT COUNT(Size) FROM ParsedPackets WHERE Sent = 1", null);
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Number of parsed-packet rows with a non-NULL Size, sent or not.
   */
  public synchronized int getTotalParsedPacketsSize() {
    Cursor cursor = null;
    try {
      int result = 0;
      if (db != null) {
        cursor = db.rawQuery("SELECT COUNT(Size) FROM ParsedPackets", null);
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Number of sent AV-packet rows with a non-NULL Size, across all streams.
   */
  public synchronized int getReceivedAVPacketsSize() {
    Cursor cursor = null;
    try {
      int result = 0;
      if (db != null) {
        cursor = db.rawQuery("SELECT COUNT(Size) FROM AVPackets WHERE Sent = 1", null);
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Upserts the contact's deleted flag; INSERT OR REPLACE on the QikId primary key overwrites an
   * earlier mark. There is no db check, and any Throwable is caught and logged.
   */
  public synchronized void markContactAs(String qikId, boolean delete) {
    try{
      db.execSQL("INSERT OR REPLACE INTO Contacts (qikId, Deleted)" +
      		" VALUES (?, " + (delete ? "1" : "0") + ")", new Object[] {String.valueOf(qikId)});
    }catch(Throwable e){
      QLog.e(TAG, "Failed to mark [" + qikId + "] as deleted", e);
    }
  }

  /**
   * Returns true only when a row exists with Deleted = 1; unknown contacts and failures give
   * false.
   */
  public synchronized boolean isContactDeleted(String qikId) {
    Cursor cursor = null;
    boolean deleted = false;
    try{
      cursor = db.rawQuery("SELECT (Deleted) FROM Contacts WHERE qikId=?",
          new String[] {String.valueOf(qikId)});
      if(cursor.moveToFirst()){
        deleted = cursor.getInt(0) == 1; 
      }
    }catch(Throwable e){
      QLog.w(TAG, "Failed to determine if [" + qikId + "] is deleted", e);
    }finally{
      closeCursor(cursor);
    }
    QLog.i(TAG, "[" + qikId + "] is " + (deleted ? "deleted" : "not deleted"));
    return deleted;
  }

  /**
   * Replaces the default phone of a contact. The id is written as a quoted literal, and the
   * column's integer affinity stores it as a number, so the quoted comparison in getDefaultPhone
   * still matches.
   */
  public synchronized void setDefaultPhone(int contactId, String defaultPhone) {
    try{
      db.execSQL("INSERT OR REPLACE INTO DefaultPhones (contact_id, default_phone)" +
          " VALUES ('" + contactId +  "', ?)", new Object[] {defaultPhone});
    }catch(Throwable e){
      QLog.e(TAG, "Failed to set phone [" + defaultPhone + "] as default", e);
    }
  }

  /**
   * Returns the stored default phone, or null when none is set or the query fails.
   */
  public synchronized String getDefaultPhone(int contactId) {
    Cursor cursor = null;
    String defPhone = null;
    try{
      cursor = db.rawQuery("SELECT (default_phone) FROM DefaultPhones WHERE contact_id='" + contactId + "'", null);
      if(cursor.moveToFirst()){
        defPhone = cursor.getString(0); 
      }
    }catch(Throwable e){
      QLog.w(TAG, "Failed to get [" + contactId + "] phone", e);
    }finally{
      closeCursor(cursor);
    }
    return defPhone;
  }

  /**
   * Number of sent AV-packet rows for one stream.
   */
  public synchronized int getReceivedAVPacketsSizeForStream(int streamId) {
    Cursor cursor = null;
    try {
      int result = 0;
      if (db != null) {
        cursor =
            db.rawQuery("SELECT COUNT(Size) FROM AVPackets WHERE Sent = 1" + " AND Stream_Id = "
                + streamId, null);
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Unlike its neighbours, this sums Size as a long: packets of 32768 and 1000 bytes give 33768.
   */
  public synchronized long getTotalAVPacketsSizeForStream(int streamId) {
    Cursor cursor = null;
    try {
      long result = 0;
      if (db != null) {
        cursor = db.rawQuery("SELECT SUM(Size) FROM AVPackets WHERE Stream_Id = " + streamId, null);
        if (cursor.moveToFirst()) {
          result = cursor.getLong(0);
        }
      }
      return result;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Number of AV-packet rows of the stream with a non-NULL Size.
   */
  public synchronized int getTotalAVPacketsCountForStream(int streamId) {
    Cursor cursor = null;
    try {
      int result = 0;
      if (db != null) {
        cursor =
            db.rawQuery("SELECT COUNT(Size) FROM AVPackets WHERE Stream_Id = " + streamId, null);
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Number of AV-packet rows with a non-NULL Size, across all streams.
   */
  public synchronized int getTotalAVPacketsSize() {
    Cursor cursor = null;
    try {
      int result = 0;
      if (db != null) {
        cursor = db.rawQuery("SELECT COUNT(Size) FROM AVPackets", null);
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Adds the two sent-row counts from the parsed and AV tables.
   */
  public int getReceivedPacketsSize() {
    return getReceivedParsedPacketsSize() + getReceivedAVPacketsSize();
  }

  /**
   * Adds the two total row counts from the parsed and AV tables.
   */
  public int getTotalPacketsSize() {
    return getTotalParsedPacketsSize() + getTotalAVPacketsSize();
  }

  public boolean isOpened() {
    return db != null;
  }

  /**
   * Inserts an inbox message and returns MAX(Message_Id). Because INSERT OR IGNORE overrides the
   * column's REPLACE clause, a message whose Time_UTC already exists is dropped, and the returned
   * id is then just the newest existing one. LastUpdateTime_UTC and Deleted start at 0, and the
   * method returns 0 when no row is read.
   */
  public synchronized int addIncomingMessage(String streamUuid, String sender, String title, int unread, long timeUTC, String location) {
    try {
      if (db != null) {
        db.execSQL("INSERT OR IGNORE INTO Inbox (Stream_Uuid, Sender, Title, Time_UTC, Unread, LastUpdateTime_UTC, Location, Deleted )" +
        		" \tVALUES (?,?,?," + timeUTC + "," + unread + ", 0,?,0);",
            new Object[] {String.valueOf(streamUuid), String.valueOf(sender), String.valueOf(title),
                String.valueOf(location)});
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
    // This read runs outside the try, so a failure here reaches the caller instead of being
    // logged.
    Cursor cursor = db.rawQuery("SELECT MAX(Message_Id) FROM " + "Inbox", null);
    if (cursor.moveToFirst()) {
      try{
      return cursor.getInt(0);
      }finally{
        cursor.close();
        cursor = null;
      }
    }
    return 0;
  }

  /**
   * Soft delete: the row stays with Deleted = 1. Readers filter it out, and its Time_UTC still
   * blocks a re-insert of the same message.
   */
  public synchronized void deleteMessageFromInbox(String streamUuid) {
    try{
      if (db != null) {
        db.execSQL("UPDATE Inbox SET Deleted = 1 WHERE Stream_Uuid = ?;",
            new Object[] {String.valueOf(streamUuid)});
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Hard-deletes every outbox row for the stream. The quoted id is compared numerically because of
   * Stream_Id's integer affinity.
   */
  public synchronized void deleteMessageFromOutbox(int streamId) {
    try{
      if (db != null) {
        db.execSQL("DELETE FROM Outbox WHERE Stream_Id = '" +  streamId + "';");
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Returns the smallest Time_UTC in the inbox, deleted rows included. It returns -1 only when db
   * is null or on error.
   */
  public synchronized long getLastMessageDate() {
    Cursor cursor = null;
    try {
      if (db != null) {
        cursor = db.rawQuery("SELECT min(Time_UTC) FROM Inbox", null);
        if (cursor.moveToFirst()) {
          return cursor.getLong(0);
        }
      }
      return -1;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return -1;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Counts unread rows that are not soft-deleted. A row with NULL Deleted fails the <> test and is
   * not counted.
   */
  public synchronized int getUnreadMessagesCount() {
    Cursor cursor = null;
    try {
      if (db != null) {
        cursor = db.rawQuery("SELECT * FROM Inbox where Unread = 1 AND Deleted <> 1", null);
        return cursor.getCount();
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
    finally {
      closeCursor(cursor);
    }
    return 0;
  }

  /**
   * Returns the non-deleted messages newest first; a limit of 0 or below means no LIMIT. The
   * result is an empty array, never null, when nothing matches or on error.
   */
  public synchronized Message[] getInboxMessages(int limit) {
    Cursor cursor = null;
    Message[] result = new Message[0];
    try {
      if (db != null) {
        String limitSQL = "";
        if(limit > 0){
          limitSQL = " LIMIT " + limit;
        }
        cursor = db.rawQuery("SELECT * FROM Inbox WHERE Deleted <> 1 ORDER BY Time_UTC DESC" + limitSQL, null);
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          result = new Message[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Message_Id");
          int columnIndex1 = cursor.getColumnIndex("Stream_Uuid");
          int columnIndex2 = cursor.getColumnIndex("Sender");
          int columnIndex3 = cursor.getColumnIndex("Title");
          int columnIndex4 = cursor.getColumnIndex("Time_UTC");
          int columnIndex5 = cursor.getColumnIndex("Unread");
          int columnIndex6 = cursor.getColumnIndex("Vod_url");
          int columnIndex7 = cursor.getColumnIndex("LastUpdateTime_UTC");
          int columnIndex8 = cursor.getColumnIndex("Location");
          do {
            Message message = new Message();
            message.messageId = cursor.getInt(columnIndex0);
            if (!(cursor.isNull(columnIndex1))) {
              message.streamUuid = cursor.getString(columnIndex1);
            }
            if (!cursor.isNull(columnIndex2)) {
              message.sender = cursor.getString(columnIndex2);
            }
            if (!(cursor.isNull(columnIndex3))) {
              message.title = cursor.getString(columnIndex3);
            }
            if (!(cursor.isNull(columnIndex4))) {
              message.date = cursor.getLong(columnIndex4);
            }
            message.isUnread = cursor.getInt(columnIndex5);
            if (!(cursor.isNull(columnIndex6))) {
              message.vodUrl = cursor.getString(columnIndex6);
            }
            if (!(cursor.isNull(columnIndex7))) {
              message.lastUpdateTime = cursor.getLong(columnIndex7);
            }
            if (!(cursor.isNull(columnIndex8))) {
              message.location = cursor.getString(columnIndex8);
            }
            result[i++] = message;
          } while (cursor.moveToNext());
        }
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      result = new Message[0];
    }
    finally {
      closeCursor(cursor);
    }
    return result;
  }

  /**
   * Joins each outbox entry to its stream to add the file path, so entries whose Streams row is
   * gone are left out. It returns null for an empty result but an empty array on error or when db
   * is null, so callers must handle both.
   */
  public synchronized Message[] getOutboxMessages() {
    Cursor cursor = null;
    Message[] result = new Message[0];
    try {
      if (db != null) {
        cursor = db.rawQuery(
            "SELECT Streams.Stream_Id, Streams.Stream_Uuid, Streams.Stream_File, Outbox.Title, Outbox.Recipient, Outbox.Message_Id, Outbox.Time_UTC"
                + " FROM Outbox"
                + " INNER JOIN Streams ON Streams.Stream_Id = Outbox.Stream_Id" 
                + " ORDER BY Outbox.Time_UTC DESC" , null);
        int count = cursor.getCount();

        if (cursor.moveToFirst()) {
          result = new Message[count];
          int i = 0;
          int columnIndex0 = cursor.getColumnIndex("Message_Id");
          int columnIndex1 = cursor.getColumnIndex("Stream_Id");
          int columnIndex2 = cursor.getColumnIndex("Stream_Uuid");
          int columnIndex3 = cursor.getColumnIndex("Recipient");
          int columnIndex4 = cursor.getColumnIndex("Title");
          int columnIndex5 = cursor.getColumnIndex("Time_UTC");
          int columnIndex6 = cursor.getColumnIndex("Stream_File");
          do {
            Message message = new Message();
            message.messageId = cursor.getInt(columnIndex0);
            if(!cursor.isNull(columnIndex1)){
              message.streamId = cursor.getInt(columnIndex1);
            }
            if(!cursor.isNull(columnIndex6)){
              message.streamFile = cursor.getString(columnIndex6);
            }
            if (!(cursor.isNull(columnIndex2))) {
              message.streamUuid = cursor.getString(columnIndex2);
            }
            if (!(cursor.isNull(columnIndex3))) {
              message.recipientName = cursor.getString(columnIndex3);
            }
            if (!(cursor.isNull(columnIndex4))) {
              message.title = cursor.getString(columnIndex4);
            }
            if (!(cursor.isNull(columnIndex5))) {
              message.date = cursor.getLong(columnIndex5);
            }
            result[i++] = message;
          } while (cursor.moveToNext());
        }
        else {
          result = null;
        }
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      result = new Message[0];
    }
    finally {
      closeCursor(cursor);
    }
    return result;
  }

  /**
   * Clears the unread flag on every inbox row with this uuid, including soft-deleted ones.
   */
  public synchronized void markAsRead(String streamUuid) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Inbox SET Unread = 0 WHERE "
            + "Stream_Uuid = ?;", new Object[] {String.valueOf(streamUuid)});
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Builds a message for sending a stream. The sender is the argument, the uuid comes from
   * Streams, and the title comes from the title property, falling back to the untitled string
   * resource. It returns null when the stream does not exist, has no uuid yet, db is null or a
   * query fails.
   */
  public synchronized Message composeMessage(int streamId, String sender) {
    Message message = new Message();
    message.sender = sender;
    message.title = QikApp.appContext.getString(R.string.untitled);
    Cursor cursor = null;
    try {
      if (db != null) {
        cursor = db.rawQuery("SELECT Stream_Uuid FROM Streams WHERE Stream_Id =" + streamId, null);
        if (cursor.getCount() == 0) {
          return null;
        }
        if (cursor.moveToFirst()) {
          int columnIndex = cursor.getColumnIndex("Stream_Uuid");
          if (cursor.isNull(columnIndex))
            return null;
          message.streamUuid = cursor.getString(columnIndex);
          if(message.streamUuid != null){
            // The first cursor is closed before the variable is reused, so the finally block only
            // has to close the second.
            cursor.close();
            cursor = null;
            cursor = db.rawQuery("SELECT * FROM Properties"
                + " WHERE Stream_Id = " + streamId + " AND"
                + " Property_Name = 'title'", null);
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
              int index = cursor.getColumnIndex("Property_Value");
              if (!(cursor.isNull(index))) {
                message.title = cursor.getString(index);
              }
            }
          }
        }
        else {
          return null;
        }
      }
      else {
        return null;
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
    return message;
  }

  /**
   * Appends an outbox entry stamped with System.currentTimeMillis, so Time_UTC here is in
   * milliseconds. It returns MAX(Message_Id), normally the new row, or -1 when no row is read.
   */
  public synchronized int addMessageToOutbox(int streamId, String streamUuid, String title, String recipient) {
    try {
      if (db != null) {
        db.execSQL("INSERT INTO Outbox (Stream_Id, Stream_Uuid, Recipient, Title, Time_UTC) VALUES"
            + " ( '" + streamId + "'" + ",?,?,?," + System.currentTimeMillis() + ");",
            new Object[] {String.valueOf(streamUuid), String.valueOf(recipient), String.valueOf(title)});
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
    Cursor cursor = db.rawQuery("SELECT MAX(Message_Id) FROM " + "Outbox", null);
    if (cursor.moveToFirst()) {
      try{
      return cursor.getInt(0);
      }finally{
        cursor.close();
        cursor = null;
      }
    }
    return -1;
  }

  /**
   * Sets the video-on-demand url on every inbox row with this uuid; a null url is stored as the
   * text "null".
   */
  public synchronized void updateVodUrlForInbox(String stream_Uuid, String url) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Inbox SET Vod_url = ? WHERE "
            + "Stream_Uuid = ?;", new Object[] {String.valueOf(url), String.valueOf(stream_Uuid)});
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Returns the newest Time_UTC, or 0 for an empty inbox because the NULL aggregate reads as 0.
   * Exceptions are not caught here.
   */
  public synchronized long getLastInboxUpdate() {
    long lastTime = 0;
    if (db != null) {
      Cursor cursor = null;
      try {
        cursor = db.rawQuery("SELECT MAX(Time_UTC) FROM Inbox", null);
        if (cursor.moveToFirst()) {
          lastTime = cursor.getLong(0);
        }
      }
      finally {
        closeCursor(cursor);
      }
    }
    return lastTime;
  }

  /**
   * Stores the update time on every inbox row with this uuid; time is concatenated as a number.
   */
  public synchronized void setMessageUpdateTime(String streamUuid, long time) {
    try {
      if (db != null) {
        db.execSQL("UPDATE Inbox SET LastUpdateTime_UTC = " + time
            + " WHERE Stream_Uuid = ?;", new Object[] {String.valueOf(streamUuid)});
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Derives a short id from the pending streams, and the result depends on their order. Pending
   * ids 3 then 4: 0 becomes 4 at 3, 4 is not above 4, and the final increment gives 5. Ids 4 then
   * 3 give 5, then 6. With no pending streams, the result is 1.
   */
  public synchronized int generateShortId() {
    Stream[] pendingStreams = getPendingStreams();
    int shortId = 0;
    if (pendingStreams != null) {
      for (Stream stream : pendingStreams) {
        if (stream.shortId > shortId)
          shortId = stream.shortId + 1;
      }
    }
    shortId++;
    return shortId;
  }

  /**
   * Registers an existing file as a non-live stream with protocol code 3. Start_Time is the file's
   * modification time, or the current time when lastModified returns 0 for a missing file.
   * Start_Time_UTC is the current time in seconds. executeInsert returns the rowid, which equals
   * Stream_Id. The method has no db check, so it needs an open database.
   */
  public synchronized int insertStream(String filepath) {
    if (insertStreamStmt == null) {
      insertStreamStmt = db
          .compileStatement("INSERT INTO Streams(Short_Id, Stream_File, Protocol, Live, Start_Time, Start_Time_UTC, Restore_Cycles, Width, Height, Angle, video_codec, audio_codec, chunk_size)"
              + "VALUES (?, ?, ?, 0, ?, ?, 0, 0, 0, 0, 0, 0, 32768)");
    }
    final File file = new File(filepath);
    long modTime = file.lastModified();
    // generateShortId runs on this thread under the same reentrant lock, so it can query while
    // this call holds it.
    insertStreamStmt.bindLong(1, generateShortId());
    insertStreamStmt.bindString(2, filepath);
    insertStreamStmt.bindLong(3, 3);
    insertStreamStmt.bindLong(4, (modTime <= 0) ? System.currentTimeMillis() : modTime);
    insertStreamStmt.bindLong(5, (int) (System.currentTimeMillis() / 1000));
    int streamId = (int) insertStreamStmt.executeInsert();
    // Clearing the bindings keeps the shared statement from carrying values into the next call.
    insertStreamStmt.clearBindings();
    return streamId;
  }

  /**
   * Maps each stream that has AV packets to the percentage of its bytes already sent. With packets
   * of 1500 and 500 bytes and the 500 sent, the query gives 500 * 100 / 2000 = 25, by integer
   * division. A stream with nothing sent has no SentAVPackets row, so Percent is NULL and becomes
   * 0.
   */
  public synchronized HashMap<Integer, Integer> getUploadingStreams() {
    HashMap<Integer, Integer> uploadings = new HashMap<>();
    if (uploadingCursor == null) {
      uploadingCursor = (SQLiteCursor) db.rawQuery("SELECT avp_all.Stream_Id AS Stream_Id,"
          + " avp_sent.Size * 100 / SUM(avp_all.Size) AS Percent FROM AVPackets avp_all"
          + " LEFT OUTER JOIN SentAVPackets avp_sent"
          + " ON avp_sent.Stream_Id = avp_all.Stream_Id GROUP BY avp_all.Stream_Id", null);
    } else {
      uploadingCursor.requery();
    }
    if (uploadingCursor.moveToFirst()) {
      int streamIdIndex = uploadingCursor.getColumnIndexOrThrow("Stream_Id");
      int percentIndex = uploadingCursor.getColumnIndexOrThrow("Percent");
      do {
        int streamId = uploadingCursor.getInt(streamIdIndex);
        int percent = uploadingCursor.isNull(percentIndex) ? 0 : uploadingCursor.getInt(percentIndex);
        uploadings.put(streamId, percent);
      } while (uploadingCursor.moveToNext());
    }
    uploadingCursor.deactivate();
    return uploadings;
  }

  /**
   * Returns metadata for a file, creating a Streams row when none exists. The Upload column is the
   * byte total of unsent AV packets from the Uploads view, and it becomes 0 when NULL. A new row
   * gets upload value -1 and the file's modification time. modTime is passed through unchanged,
   * and fileSize comes from File.length, which is 0 for a missing file.
   */
  public synchronized StreamMetadataImpl getStream(String filepath, long modTime) {
    int streamId;
    String streamUuid;
    long startTime;
    long fileSize;
    int uploadPercent;
    String title;
    String privacy;
    File file = new File(filepath);
    fileSize = file.length();
    String[] selectionArgs = new String[] {filepath};
    // Built lazily with the first path as its argument; later calls only rebind and re-query it.
    if (streamCursor == null) { 
      streamCursor = (SQLiteCursor) db.rawQuery("SELECT s.Stream_Id,"
          + " s.Stream_Uuid,"
          + " s.Start_Time,"
          + " t.Title,"
          + " p.Privacy,"
          + " u.Upload"
          + " FROM Streams s"
          + " LEFT OUTER JOIN Titles t"
          + " ON s.Stream_Id = t.Stream_Id"
          + " LEFT OUTER JOIN Privacies p"
          + " ON s.Stream_Id = p.Stream_Id"
          + " LEFT OUTER JOIN Uploads u"
          + " ON s.Stream_Id = u.Stream_Id WHERE s.Stream_File = ?", selectionArgs);
    } else {
      streamCursor.setSelectionArguments(selectionArgs);
      streamCursor.requery();
    }

    // Column indexes are resolved before moveToFirst. getColumnIndexOrThrow throws if the query
    // shape changes, and nothing in this method catches it.
    int streamIdIndex = streamCursor.getColumnIndexOrThrow("Stream_Id");
    int streamUuidIndex = streamCursor.getColumnIndexOrThrow("Stream_Uuid");
    int startTimeIndex = streamCursor.getColumnIndexOrThrow("Start_Time");
    int titleIndex = streamCursor.getColumnIndexOrThrow("Title");
    int privacyIndex = streamCursor.getColumnIndexOrThrow("Privacy");
    int uploadIndex = streamCursor.getColumnIndexOrThrow("Upload");
    if (streamCursor.moveToFirst()) {
      streamId = streamCursor.getInt(streamIdIndex);
      if (streamCursor.isNull(streamUuidIndex)) {
        streamUuid = null;
      } else {
        streamUuid = streamCursor.getString(streamUuidIndex);
      }
      if (streamCursor.isNull(startTimeIndex)) {
        startTime = -1;
      } else {
        startTime = streamCursor.getLong(startTimeIndex);
      }
      if (streamCursor.isNull(titleIndex)) {
        title = null;
      } else {
        title = streamCursor.getString(titleIndex);
      }
      if (streamCursor.isNull(privacyIndex)) {
        privacy = null;
      } else {
        privacy = streamCursor.getString(privacyIndex);
      }
      if (streamCursor.isNull(uploadIndex)) {
        uploadPercent = 0;
      } else {
        uploadPercent = streamCursor.getInt(uploadIndex);
      }
      // -1 marks a stream that is not being uploaded
      if ((streamUuid == null) && (uploadPercent == 0)) {
        uploadPercent = -1;
      }
    } else {
      // insertStream uses its own compiled statement, so it does not disturb streamCursor, which
      // is deactivated below either way.
      streamId = insertStream(filepath);
      streamUuid = null;
      startTime = file.lastModified();
      uploadPercent = -1;
      title = null;
      privacy = null;
    }
    StreamMetadataImpl stream = new StreamMetadataImpl(streamId,
                                                       streamUuid,
                                                       title,
                                                       filepath,
                                                       startTime,
                                                       fileSize,
                                                       modTime,
                                                       uploadPercent,
                                                       privacy);
    streamCursor.deactivate();
    return stream;
  }

  /**
   * Looks up a stream by file path with the reused compiled statement; when several rows share the
   * path, the first one returned is used. simpleQueryForLong throws SQLiteDoneException when there
   * is no row, which leaves -1.
   */
  public synchronized int getStreamId(String filepath) {
    if (getStreamId == null) {
      getStreamId = db.compileStatement("SELECT Stream_Id FROM Streams WHERE Stream_File = ?");
    }
    getStreamId.bindString(1, filepath);
    int streamId = -1;
    try {
      streamId = (int) getStreamId.simpleQueryForLong();
    } catch (SQLiteDoneException e) {
      // no stream is stored for this file
    }
    getStreamId.clearBindings();
    return streamId;
  }

  /**
   * Returns the title property, or the empty string when none is set or the query fails. A stored
   * NULL value comes back as null.
   */
  public synchronized String getTitle(int streamId) {
    Cursor cursor = null;
    String result = "";
    try {
      if (db != null) {
        cursor = db
            .rawQuery(
                "Select Property_Value FROM Properties" + " WHERE Stream_Id = " + streamId +
                    " AND Property_Name = 'title'",
                null);

        if (cursor.moveToFirst()) {
          result = cursor.getString(0);
        }
      }

    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
    finally {
      closeCursor(cursor);
    }
    return result;
  }

  /**
   * A stream counts as public only when its privacy property equals "all". A missing property, any
   * other value, a NULL value (whose equals call throws and is caught) or any failure all give
   * true.
   */
  public synchronized boolean isPrivate(int streamId) {
    Cursor cursor = null;
    try {
      if (db != null) {
        cursor = db.rawQuery("Select Property_Value FROM Properties" + " WHERE Stream_Id = "
            + streamId + " AND Property_Name = 'privacy'", null);
        if (cursor.moveToFirst() && cursor.getString(0).equals("all")) {
          return false;
        }
      }
      return true;
    }
    catch (RuntimeException e) {
      QLog.w("DB", "isPrivate() has thrown an exception", e);
      return true;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Returns the file path of the stream with this uuid, or null; if several rows share the uuid,
   * the first one wins.
   */
  public synchronized String getStreamFile(String streamUuid) {
    Cursor cursor = null;
    try {
      if (db != null) {
        cursor = db
            .rawQuery("Select Stream_File FROM Streams" + " WHERE Stream_Uuid = ?",
                new String[] {String.valueOf(streamUuid)});

        if (cursor.moveToFirst()) {
          return cursor.getString(0);
        }
      }
      return null;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return null;
    }
    finally {
      closeCursor(cursor);
    }
  }

  /**
   * Returns -1 when the file has no stream or its Stream_Uuid is NULL. Otherwise it returns the
   * byte total of the stream's unsent AV packets, which is 0 once all are sent. The first query's
   * Stream_id is held in result only to build the second query.
   */
  public synchronized int getFileUploadingProgress(String streamFile) {
    Cursor cursor = null;
    int result = -1;
    try {
      if (db != null) {
        cursor = db.rawQuery("Select Stream_id, Stream_Uuid FROM Streams" + " WHERE Stream_File = ?",
            new String[] {String.valueOf(streamFile)});
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
          if(cursor.getString(1) == null){
            return -1;
          }
        }
        else {
          return -1;
        }
        
        cursor.close();
        cursor = null;
        
        cursor = db.rawQuery("SELECT SUM(Size) FROM AVPackets WHERE"
            + " Sent = 0 AND Stream_Id = " + result, null);
        // SUM over no rows still yields one row holding NULL, which reads as 0.
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      }
      return result;
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
    finally {
      closeCursor(cursor);
    }
    return result;
  }

  /**
   * Sums the Size of all AV packets of the stream as an int, returning 0 when there are none or on
   * error.
   */
  public synchronized int getStreamSize(int streamId) {
    Cursor cursor = null;
    try {
      if (db != null) {
        cursor = db.rawQuery("SELECT SUM(Size) FROM AVPackets WHERE"
            + " Stream_Id = " + streamId, null);
        if (cursor.moveToFirst()) {
          return cursor.getInt(0);
        }
      }
      return 0;
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
      return 0;
    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Deletes only the Streams rows with that path; packets, properties and other rows keyed by
   * their Stream_Id remain.
   */
  public synchronized void deleteStreamByFilename(String streamFile) {
    try {
      if (db != null) {
        db.execSQL("DELETE FROM Streams WHERE Stream_File = ?",
            new Object[] {String.valueOf(streamFile)});
      }
    } catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  public void closeDatabase() {
  }

  /**
   * Raises the sharing flag without touching the database; onStreamUuid calls it too.
   */
  public void pushSharingUpdate() {
    dbMonitor.pushUpdate(DBMonitor.SHARINGS_UPDATED);
  }

  /**
   * Opens or creates the database file through SQLiteOpenHelper at the current schema version.
   * onCreate is empty because initDatabase creates every table with IF NOT EXISTS right after
   * opening. onUpgrade runs every step above the stored version, in order, each in its own try. A
   * failing step is logged and the later steps still run; an upgrade from 9, for example, runs the
   * steps for 10 through 15.
   */
  private static DB openDatabasePrivate(Context context) {
    SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "Qik", null, LATEST_VERSION_CODE) {
      @Override
      public void onCreate(SQLiteDatabase database) {
      }

      @Override
      public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        QLog.w(TAG, "Upgrading DB from " + oldVersion + " to " + newVersion);
        if (oldVersion < 4) {
          try {
            // Dropping Share lets initDatabase recreate it afterwards with the current columns.
            database.execSQL("DROP TABLE Share;");
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if (oldVersion < 5) {
          try {
            // ALTER TABLE appends the column with NULL in existing rows, so the UPDATE gives every
            // old stream a defined starting value.
            database.execSQL("ALTER TABLE Streams ADD Restore_Cycles INT(4);");
            database.execSQL("UPDATE Streams SET Restore_Cycles = 0;");
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if (oldVersion < 6) {
          try {
            database.execSQL("ALTER TABLE Streams ADD Width INT;");
            database.execSQL("UPDATE Streams SET Width = 0;");
            database.execSQL("ALTER TABLE Streams ADD Height INT;");
            database.execSQL("UPDATE Streams SET Height = 0;");
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if (oldVersion < 7) {
          try {
            database.execSQL("ALTER TABLE Streams ADD Angle INT;");
            database.execSQL("UPDATE Streams SET Angle = 0;");
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if (oldVersion < 8) {
          try {
            // Creates the message tables and the trigger for databases older than 8. Inbox is
            // created without Location here, and the version 10 step adds it.
            database.execSQL("CREATE TABLE IF NOT EXISTS Outbox(Message_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " Stream_Id INTEGER, Stream_Uuid VARCHAR, Recipient VARCHAR,"
                + " Title VARCHAR, Time_UTC INT(8));");
            database.execSQL("CREATE TRIGGER IF NOT EXISTS UUID_SYNC AFTER UPDATE OF Stream_Uuid "
                +  "ON Streams BEGIN UPDATE OUTBOX SET Stream_Uuid=NEW.Stream_Uuid WHERE Stream_Id=NEW.Stream_Id; END");
            database.execSQL("CREATE TABLE IF NOT EXISTS Inbox(Message_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " Stream_Uuid VARCHAR, Sender VARCHAR, Title VARCHAR,"
                + " Time_UTC INT(8) UNIQUE ON CONFLICT REPLACE, Unread INT(1), Vod_url VARCHAR,"
                + " LastUpdateTime_UTC INT(8), Deleted INT(1));");
            EventDao.initTable(database);
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if (oldVersion < 9) {
          try {
            database.execSQL("ALTER TABLE AVPackets ADD Timestamp_offset INT(4);");
            database.execSQL("UPDATE AVPackets SET Timestamp_offset = 0;");
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if (oldVersion < 10) {
          try {
            database.execSQL("ALTER TABLE Inbox ADD Location VARCHAR;");
            database.execSQL("UPDATE Inbox SET Location = '';");
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if (oldVersion < 11) {
          try {
            database.execSQL("CREATE VIEW Titles AS SELECT Stream_Id, Property_Value as Title FROM Properties WHERE Property_Name = 'title'"); 
            database.execSQL("CREATE VIEW Privacies AS SELECT Stream_Id, Property_Value as Privacy FROM Properties WHERE Property_Name = 'privacy'"); 
            database.execSQL("CREATE VIEW Uploads AS SELECT Stream_Id, SUM(Size) as Upload FROM AVPackets WHERE Sent = 0 GROUP BY Stream_Id");
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          } 
        }
        if(oldVersion < 12){
          try{
            database.execSQL("CREATE VIEW IF NOT EXISTS SentAVPackets AS SELECT Stream_Id, SUM(Size) as Size FROM AVPackets WHERE Sent=1 GROUP BY Stream_Id");
          }catch(Exception e){
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if(oldVersion < 13){
          try{
            database.execSQL("CREATE TABLE IF NOT EXISTS Contacts(QikId VARCHAR PRIMARY KEY," +
                           " Deleted INT);");
          }catch(Exception e){
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        if(oldVersion < 14){
          try{
            database.execSQL("CREATE TABLE IF NOT EXISTS DefaultPhones(contact_id int PRIMARY KEY," +
            " default_phone varchar);");
          }catch(Exception e){
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
        // Existing streams get the same defaults that new rows receive: codecs 0 and chunk_size
        // 32768.
        if(oldVersion < 15) {
          try {
            database.execSQL("ALTER TABLE Streams ADD video_codec INT;");
            database.execSQL("ALTER TABLE Streams ADD audio_codec INT;");
            database.execSQL("ALTER TABLE Streams ADD chunk_size INT;");
            database.execSQL("UPDATE Streams SET video_codec = 0, audio_codec = 0, chunk_size = 32768");
          }
          catch (Exception e) {
            QLog.e(TAG, LOG_ERROR_MESSAGE, e);
          }
        }
      }
    };
    // getWritableDatabase triggers onUpgrade first, so the schema steps finish before initDatabase
    // and the Live reset run.
    DB data = new DB(helper.getWritableDatabase());
    data.initDatabase();
    data.ensureNoLiveStreams();
    return data;
  }

  /**
   * Null-safe close shared by every reader's finally block.
   */
  private void closeCursor(Cursor cursor) {
    if (cursor != null) {
      cursor.close();
    }
  }

  /**
   * Closes the three reusable cursors and nulls them, so the next getStream or getUploadingStreams
   * call builds fresh ones. It is not synchronized.
   */
  public void closeCursors() {
    closeCursor(streamCursor);
    streamCursor = null;
    closeCursor(mStreamCursor);
    mStreamCursor = null;
    closeCursor(uploadingCursor);
    uploadingCursor = null;
  }

  /**
   * Alias of getInstance, with the same lazy open and failure behaviour.
   */
  public static DB openDatabase() {
    return getInstance();
  }

  /**
   * Starts a transaction on this thread's connection, and each call must be matched by
   * endTransaction on the same thread. It is not synchronized, so the transaction spans whatever
   * DB calls this thread makes until then.
   */
  public void beginTransaction() {
    try {
      if (db != null) {
        db.beginTransaction();
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Commits when success is true; ending without setTransactionSuccessful rolls the transaction
   * back.
   */
  public void endTransaction(boolean success) {
    try {
      if (db != null) {
        if (success) {
          db.setTransactionSuccessful();
        }
        db.endTransaction();
      }
    }
    catch (RuntimeException e) {
      QLog.e(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Holds one change flag per update kind. Writers set a flag with pushUpdate, and a consumer
   * polls with hasDBUpdates and clears the kind it handled with popUpdate. Flags are not counters,
   * so several pushes of one kind before a pop collapse into one.
   */
  public static class DBMonitor {
    public static final String TAG = "DBMonitor";

    public static final int FAKE = 0;
    public static final int STREAMS_UPDATED = 1;
    public static final int PROPS_UPDATED = 2;
    public static final int LOCATIONS_UPDATED = 3;
    public static final int CELLIDS_UPDATED = 4;
    public static final int AUTHS_UPDATED = 5;
    public static final int SHARINGS_UPDATED = 6;
    public static final int AUTO_SHARINGS_UPDATED = 7;
    public static final int DB_ITEMS_COUNT = 8;

    /**
     * Indexed by the update constants and sized by DB_ITEMS_COUNT, so a new kind needs a constant
     * below that count.
     */
    private int mDBUpdates[] = new int[DB_ITEMS_COUNT];

    public synchronized void pushUpdate(int typeOfUpdate) {
      QLog.v(TAG, "pushUpdate");
      mDBUpdates[typeOfUpdate] = 1;
      // notify wakes one thread waiting on this monitor, if there is one. hasDBUpdates sleeps
      // instead of waiting, so this does not wake it early.
      notify();
    }

    public synchronized void popUpdate(int typeOfUpdate) {
      QLog.v(TAG, "popUpdate");
      mDBUpdates[typeOfUpdate] = 0;
    }

    /**
     * Returns the lowest index whose flag is set, or FAKE (0) when none is set. With a non-zero
     * timeout, it checks, sleeps the full timeout outside the lock so pushUpdate can proceed, then
     * checks once more; an interrupt only cuts the sleep short. It never clears the flag it
     * returns.
     */
    public int hasDBUpdates(int timeoutMs) {
      synchronized (this) {
        for (int x = FAKE; x < DB_ITEMS_COUNT; x++) {
          if (mDBUpdates[x] != FAKE) {
            return x;
          }
        }
      }

      if (timeoutMs != 0) {
        try {
          Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
          QLog.v(TAG, "InterruptedException caught");
        }
        synchronized (this) {
          for (int x = FAKE; x < DB_ITEMS_COUNT; x++) {
            if (mDBUpdates[x] != FAKE) {
              return x;
            }
          }
        }
      }
      return FAKE;
    }
  }

  /**
   * Shared by every DB instance, including one opened after dropDatabase, so pending flags survive
   * a reopen.
   */
  public static DBMonitor dbMonitor = new DBMonitor();
}
