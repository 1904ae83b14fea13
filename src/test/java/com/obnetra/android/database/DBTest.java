/*
 * Exercises the DB singleton on a Robolectric SQLite database: schema creation at version 15,
 * upgrade of a hand-built version 7 file, and the stream, packet, property, message, shortcut,
 * contact and cache operations, checked through DB's own queries and through raw SQL via names.
 * freeSpace registers StatFs figures for the data directory before each test, and drop removes the
 * database after any test that opened one. Each test calls DB.getInstance itself, so
 * anOlderDatabaseIsUpgraded can create its own older file first. The last tests cover
 * LivePacketQueue committing into DB and FrameDb dumping frames to a file.
 */
package com.obnetra.android.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.obnetra.android.QikApp;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.utilities.FrameDb;
import com.obnetra.android.utilities.QSize;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    /**
     * Stays null in framesAreDumpedInOrder, which never opens DB, hence the null check in drop.
     */
    private DB db;

    @Before
    public void freeSpace() {
        // Registers 100000 total, free and available blocks for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    @After
    public void drop() {
        if (db != null) db.dropDatabase();
    }

    /**
     * Collects the first column of every row; try-with-resources closes the cursor even when an
     * assertion fails.
     */
    private List<String> names(String sql) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.getDb().rawQuery(sql, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    /**
     * Only stream, ref id, size and containsAV are set; every other field keeps its default.
     */
    private static AVPacket packet(int streamId, int refId, int size) {
        AVPacket p = new AVPacket();
        p.streamId = streamId;
        p.refId = refId;
        p.size = size;
        p.containsAV = true;
        return p;
    }

    @Test
    public void openingMakesTheSchema() {
        db = DB.getInstance();
        assertEquals(15, db.getDb().getVersion());
        // containsAll rather than equals, because sqlite_master also lists internal tables such as
        // sqlite_sequence, which AUTOINCREMENT creates.
        assertTrue(names("SELECT name FROM sqlite_master WHERE type = 'table'").containsAll(List.of("Streams",
                "Properties", "Share", "ParsedPackets", "Locations", "CellIds", "AVPackets", "Shortcuts", "Trims",
                "RichObjects", "Inbox", "Outbox", "Contacts", "DefaultPhones", "Events")));
        // Views are ordered by name so the whole list can be compared exactly.
        assertEquals(List.of("Privacies", "SentAVPackets", "Titles", "Uploads"),
                names("SELECT name FROM sqlite_master WHERE type = 'view' ORDER BY name"));
        assertEquals(List.of("UUID_SYNC"), names("SELECT name FROM sqlite_master WHERE type = 'trigger'"));
    }

    @Test
    public void anOlderDatabaseIsUpgraded() {
        // Builds at the path "Qik" a version 7 database with only Streams and AVPackets, lacking
        // columns such as chunk_size, for getInstance to upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(QikApp.appContext.getDatabasePath("Qik"), null);
        old.execSQL("CREATE TABLE Streams (Stream_Id INTEGER PRIMARY KEY AUTOINCREMENT, Short_Id INT(2),"
                + " Stream_Uuid VARCHAR, Stream_File VARCHAR, Start_Ref_Id INT(4), Live INT(1), Protocol INT(1),"
                + " Start_Time INT(8), Start_Time_UTC INT(4), Restore_Cycles INT(4), Width INT, Height INT, Angle INT)");
        old.execSQL("CREATE TABLE AVPackets (Stream_Id INTEGER, Ref_Id INT(4), Offset INT(8), Size INT(8),"
                + " Contains_AV INT(1), Last INT(1), Sent INT(1), PRIMARY KEY(Stream_Id, Ref_Id))");
        // AUTOINCREMENT gives this first stream id 1, matching the AVPackets row inserted for
        // stream 1.
        old.execSQL("INSERT INTO Streams (Stream_File, Live, Protocol) VALUES ('/old.3gp', 1, 3)");
        old.execSQL("INSERT INTO AVPackets VALUES (1, 0, 0, 10, 1, 0, 0)");
        old.setVersion(7);
        old.close();

        db = DB.getInstance();
        assertEquals(15, db.getDb().getVersion());
        // The old packet row survives the upgrade: adding ref 1 brings the pending count to 2.
        db.addAVPacket(packet(1, 1, 20));
        assertEquals(2, db.getPendingAVPacketsCount(1));
        // The upgrade fills chunk_size for the existing stream with 32768.
        assertEquals(List.of("32768"), names("SELECT chunk_size FROM Streams"));
        // The old row was inserted with Live set to 1, yet the upgraded stream does not report
        // live.
        assertFalse(db.isStreamLive(1));
        // The upgraded Inbox accepts a location, which reads back as "Paris".
        assertEquals(1, db.addIncomingMessage("u", "ann", "hi", 1, 5, "Paris"));
        assertEquals("Paris", db.getInboxMessages(0)[0].location);
        assertEquals(30, db.getStream("/old.3gp", 0).uploadPercent);
    }

    @Test
    public void streamsAreCapturedUploadedAndFoundByFile() {
        db = DB.getInstance();
        // Short id 1, angle 90 and audio codec 2 are checked below through getPendingStreams and
        // getStream.
        int live = db.onCaptureStart(1, "/v/live.3gp", Stream.PROTOCOL_CLIENT_PARSED, new QSize(320, 240), 90, 1, 2);
        // The upload has no packets yet, so only the capture counts as pending.
        int upload = db.onUploadStart(2, "/v/up.3gp", Stream.PROTOCOL_UPLOAD);
        Stream[] pending = db.getPendingStreams();
        assertEquals(1, pending.length);
        assertEquals(live, pending[0].streamId);
        assertEquals(320, pending[0].width);
        assertEquals(2, pending[0].audioCodec);
        assertEquals(90, db.getStream(live).angle);
        // Only the capture's short id 1 is reported valid, yet generateShortId returns 3, passing
        // over both 1 and the upload's 2.
        assertArrayEquals(new int[] {1}, db.getValidShortIds());
        assertEquals(3, db.generateShortId());

        // Once stopped the capture is neither live nor pending; the upload becomes pending as soon
        // as it has a packet.
        db.onCaptureStop(live);
        assertTrue(db.isStreamLive(live) == false && db.getPendingStreams().length == 0);
        db.addAVPacket(packet(upload, 0, 10));
        assertEquals(upload, db.getPendingStreams()[0].streamId);

        // An unknown file gets a new row whose uploadPercent is -1, and the same file then maps to
        // that id.
        StreamMetadataImpl fresh = db.getStream("/v/new.3gp", 7);
        assertEquals(-1, fresh.uploadPercent);
        assertEquals(fresh.streamId, db.getStreamId("/v/new.3gp"));
        db.setStreamProperty(fresh.streamId, "title", "Sunset", false);
        db.setStreamProperty(fresh.streamId, "privacy", "all", false);
        db.onStreamUuid(fresh.streamId, "uuid-1");
        StreamMetadataImpl found = db.getStream("/v/new.3gp", 7);
        assertEquals(fresh.streamId, found.streamId);
        assertEquals("Sunset", found.title);
        assertEquals("uuid-1", found.streamUuid);
        assertEquals("/v/new.3gp", db.getStreamFile("uuid-1"));
        // The new stream with privacy "all" is not private, while the upload, which has no privacy
        // property, is.
        assertFalse(db.isPrivate(fresh.streamId));
        assertTrue(db.isPrivate(upload));
        db.deleteStreamByFilename("/v/new.3gp");
        assertEquals(-1, db.getStreamId("/v/new.3gp"));
    }

    @Test
    public void packetReportsMarkWhatTheServerHas() throws Exception {
        db = DB.getInstance();
        int s = db.onUploadStart(1, "/v/a.3gp", Stream.PROTOCOL_UPLOAD);
        db.addAVPacket(packet(s, 0, 10));
        db.addAVPacket(packet(s, 1, 20));
        db.addAVPacket(packet(s, 2, 30));
        assertEquals(3, db.getPendingAVPackets(s).length);
        // The report names refs 0 and 2, leaving only ref 1 pending; the uploading figure 66 is 40
        // of 60 bytes received, times 100, divided with truncation.
        db.onAVPacketReport(s, ParsedRLE.fromIntArray(new int[] {0, 2}));
        AVPacket[] left = db.getPendingAVPackets(s);
        assertEquals(1, left.length);
        assertEquals(1, left[0].refId);
        assertEquals(2, db.getReceivedAVPacketsSizeForStream(s));
        assertEquals(60, db.getTotalAVPacketsSizeForStream(s));
        assertEquals(Map.of(s, 66), db.getUploadingStreams());
        // Progress for the file stays -1 until the stream has a uuid.
        assertEquals(-1, db.getFileUploadingProgress("/v/a.3gp"));
        db.onStreamUuid(s, "u");
        assertEquals(20, db.getFileUploadingProgress("/v/a.3gp"));
        db.onAVPacketSend(s, 1);
        // With nothing pending the result is null, not an empty array.
        assertNull(db.getPendingAVPackets(s));

        db.addParsedPacket(s, 0, 0, 100, 40, 1, true);
        db.addParsedPacket(s, 1, 100, 50, 80, 1, false);
        // Reporting ref 1 leaves the key packet pending, and the last sent timestamp is 80, the
        // value given with ref 1.
        db.onParsedPacketReport(s, ParsedRLE.fromIntArray(new int[] {1}));
        ParsedPacket[] parsed = db.getPendingParsedPackets(s);
        assertEquals(1, parsed.length);
        assertTrue(parsed[0].is_key);
        assertEquals(80, db.getLastSentParsedPacketTimestamp(s));
        assertEquals(5, db.getTotalPacketsSize());
        // Clears both AV and parsed packets for the stream.
        db.deleteStreamPackets(s);
        assertEquals(0, db.getAVPacketsCount(s) + db.getParsedPacketsCount(s));
    }

    @Test
    public void propertiesSharingsAndLocationsStayPendingUntilSent() {
        db = DB.getInstance();
        // Pops every update type first so only changes made by this test are seen; after the pop
        // below the monitor reports FAKE.
        for (int type = 0; type < DB.DBMonitor.DB_ITEMS_COUNT; type++) DB.dbMonitor.popUpdate(type);
        db.setStreamLocation(1, "48.85", "2.35", 100, "street");
        assertEquals(DB.DBMonitor.LOCATIONS_UPDATED, DB.dbMonitor.hasDBUpdates(0));
        DB.dbMonitor.popUpdate(DB.DBMonitor.LOCATIONS_UPDATED);
        assertEquals(DB.DBMonitor.FAKE, DB.dbMonitor.hasDBUpdates(0));

        Location location = db.getPendingLocations(1)[0];
        assertEquals("2.35", location.lg);
        // Acknowledging the location id leaves no pending locations, reported as null.
        db.onStreamLocation(location.id, 9);
        assertNull(db.getPendingLocations());

        // A second value for the same name replaces the pending one: one property, holding "Two".
        db.setStreamProperty(1, "title", "One", true);
        db.setStreamProperty(1, "title", "Two", true);
        Property[] properties = db.getPendingProperties(1);
        assertEquals(1, properties.length);
        assertEquals("Two", properties[0].value);
        db.onStreamProperty(1, "title", 10);
        assertNull(db.getPendingProperties());
        assertEquals("Two", db.getTitle(1));

        db.setStreamSharing(1, "twitter", null, "bob", false);
        Sharing sharing = db.getPendingSharings(1)[0];
        assertEquals("bob", sharing.recipients);
        assertNull(sharing.optMessage);
        db.onStreamShare(sharing.shareId, 11);
        assertNull(db.getPendingSharings());

        // Unlike properties, a second cell id does not replace the pending one, which stays
        // "cell-a" until acknowledged.
        db.setStreamCellId(1, "cell-a", "city");
        db.setStreamCellId(1, "cell-b", "city");
        assertEquals("cell-a", db.getPendingCellId(1).data);
        db.onStreamCellId(1, 12);
        assertNull(db.getPendingCellIds());
    }

    @Test
    public void messagesShortcutsContactsAndCache() {
        db = DB.getInstance();
        db.addIncomingMessage("u1", "ann", "Hello", 1, 1000, "");
        db.addIncomingMessage("u2", "bob", "Same time", 1, 1000, "");
        db.addIncomingMessage("u3", "cat", "Later", 1, 2000, "");
        assertEquals(2, db.getUnreadMessagesCount());
        db.markAsRead("u1");
        db.deleteMessageFromInbox("u3");
        assertEquals(0, db.getUnreadMessagesCount());
        assertEquals("ann", db.getInboxMessages(10)[0].sender);

        int s = db.onUploadStart(1, "/v/m.3gp", Stream.PROTOCOL_UPLOAD);
        // With no uuid yet composeMessage returns null; onStreamUuid then writes the uuid into the
        // Outbox row, and the message is titled "Untitled" because no title was set.
        db.addMessageToOutbox(s, null, "Clip", "dan");
        assertNull(db.composeMessage(s, "me"));
        db.onStreamUuid(s, "u9");
        assertEquals(List.of("u9"), names("SELECT Stream_Uuid FROM Outbox"));
        assertEquals("dan", db.getOutboxMessages()[0].recipientName);
        assertEquals("Untitled", db.composeMessage(s, "me").title);
        db.deleteMessageFromOutbox(s);
        assertNull(db.getOutboxMessages());

        db.addShortcut(5, Shortcut.SHORTCUT_SMS, "key5");
        assertEquals(5, db.getShortcut(0, "key5").contactId);
        db.deleteShortcut(0, "key5");
        assertNull(db.getShortcuts());

        db.markContactAs("q1", true);
        assertTrue(db.isContactDeleted("q1"));
        db.markContactAs("q1", false);
        assertFalse(db.isContactDeleted("q1"));
        db.setDefaultPhone(3, "555");
        assertEquals("555", db.getDefaultPhone(3));

        // Writing the same URL twice keeps only the latest bytes.
        db.setRichObject("http://o", new byte[] {1});
        db.setRichObject("http://o", new byte[] {2});
        assertArrayEquals(new byte[] {2}, db.getRichObject("http://o"));
    }

    @Test
    public void theLiveQueueCommitsEveryPacket() throws Exception {
        db = DB.getInstance();
        // Two hundred packets are added, and close commits them all before the count is checked;
        // the first packet, ref 0, is then read back.
        LivePacketQueue queue = new LivePacketQueue(db);
        for (int i = 0; i < 200; i++) queue.add(packet(4, i, 1));
        queue.close();
        assertEquals(200, db.getAVPacketsCount(4));
        assertEquals(0, queue.getAVPacket().refId);
        // add after close must throw IllegalStateException; reaching assertTrue(false) fails the
        // test.
        try {
            queue.add(packet(4, 200, 1));
            assertTrue(false);
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void framesAreDumpedInOrder() throws Exception {
        // Frames are added with the second argument 3 before 0, yet dumpStream writes stream-8.bin
        // with the 0 frame's bytes first.
        FrameDb frames = FrameDb.FrameDbFactory.create(QikApp.appContext);
        frames.addFrame(8, 3, 2, true, true, new byte[] {4, 5});
        frames.addFrame(8, 0, 3, true, false, new byte[] {1, 2, 3});
        frames.dumpStream("8");
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5},
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "stream-8.bin").toPath()));
    }
}
