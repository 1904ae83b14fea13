/*
 * Checks service-side helpers against Robolectric shadows and a real HTTP server on loopback. The
 * device model, the SMS delivery result and the manifest's receivers are all reached through
 * shadows, so every test controls its input without hardware. Recording profiles are looked up per
 * model, annotated classes are mapped to and from JSON, and the log writes to files as well as a
 * line queue. The HTTP test records every request the server sees, so the headers the client sent
 * can be compared in order.
 */
package com.obnetra.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.StatusUpdates;
import android.telephony.SmsManager;

import com.obnetra.android.ContactsStandIn;
import com.obnetra.android.DeviceDependent;
import com.obnetra.android.Host;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.record.parameters.RecordingParameters;
import com.obnetra.android.record.parameters.RecordingParametersFactory;
import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Recording profiles, JSON mapping, logging, HTTP, SMS and the upgrade receiver. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Context app = QikApp.appContext;

    @Test
    public void recordingProfilesFollowTheDeviceModel() {
        // The profile is picked from the device model set through the shadow; the Nexus One HIGH
        // profile fixes the size, frame rate, bitrate, orientation and a custom camera parameter
        // map.
        ShadowBuild.setModel("Nexus One");
        RecordingParameters high = RecordingParametersFactory.getRecordingParameters(app, RecordingParameters.RecordingQuality.HIGH);
        assertEquals("NEXUS_ONE", high.getDevice());
        assertEquals("800x480", high.getVideoSize().toString());
        assertEquals(24, high.getFramerate());
        // 1638400 bits per second is 1600 * 1024.
        assertEquals(1638400, high.getBitrate());
        assertEquals(90, high.getDisplayOrientation());
        assertEquals(Map.of("focus-mode", "infinity"), high.getCustom());

        ShadowBuild.setModel("HTC Desire HD");
        assertEquals(640, RecordingParametersFactory.getRecordingParameters(app, RecordingParameters.RecordingQuality.MEDIUM).getWidth());
        ShadowBuild.setModel("Nexus S");
        assertEquals(3145728, RecordingParametersFactory.getRecordingParameters(app, RecordingParameters.RecordingQuality.HIGH).getBitrate());

        // A model with no profile of its own gets the DEFAULT one, whose LOW and C3G qualities
        // share the bitrate 409600 (400 * 1024).
        ShadowBuild.setModel("Unknown phone");
        RecordingParameters fallback = RecordingParametersFactory.getRecordingParameters(app, RecordingParameters.RecordingQuality.LOW);
        assertEquals("DEFAULT", fallback.getDevice());
        assertEquals(409600, fallback.getBitrate());
        assertEquals(409600, RecordingParametersFactory.getRecordingParameters(app, RecordingParameters.RecordingQuality.C3G).getBitrate());

        // With no quality stored, the back camera's preferred quality is MEDIUM. While the model
        // is still the unknown phone, DeviceDependent turns it into 320x240 at 10 frames per
        // second and 819200 bits per second.
        DeviceDependent.Parameters medium = DeviceDependent.getInstance().getParameters(
                QikPrefferences.getRecordingQuality(DeviceDependent.CameraType.BACK));
        assertEquals("Video size: 320x240 Frame rate:10", medium.toString());
        assertEquals(819200, medium.getBitrate());
    }

    /**
     * Each annotated field maps to the JSON key given by name, and a required key that is missing
     * makes parsing fail. Nested annotated types and lists of them are mapped as well, as the test
     * below shows.
     */
    @JsonType
    public static class Clip {
        @JsonField(name = "title", required = true) public String title;
        @JsonField(name = "size") public Long size;
        @JsonField(name = "public") public Boolean isPublic;
        @JsonField(name = "owner") public Owner owner;
        @JsonField(name = "tags") public ArrayList<Owner> tags;
    }

    @JsonType
    public static class Owner {
        @JsonField(name = "name") public String name;
        @JsonField(name = "age") public Integer age;
        @JsonField(name = "score") public Double score;
    }

    @Test
    public void jsonMapsAnnotatedFields() throws JSONException {
        // The input uses unquoted keys and single quotes, which the org.json tokenizer accepts. A
        // JSON null leaves the Boolean null, and a key that is missing (score in the second tag)
        // leaves its field null too.
        Clip clip = JsonUtils.parse(Clip.class, "{title: 'Sea', size: 5, public: null,"
                + " owner: {name: 'ann', age: 30}, tags: [{name: 'a', score: 1.5}, {name: 'b'}]}");
        assertEquals("Sea", clip.title);
        assertEquals(Long.valueOf(5), clip.size);
        assertNull(clip.isPublic);
        assertEquals(Integer.valueOf(30), clip.owner.age);
        assertEquals(2, clip.tags.size());
        assertEquals(Double.valueOf(1.5), clip.tags.get(0).score);
        assertNull(clip.tags.get(1).score);

        clip.owner = null;
        // The object is serialised with json and parsed again; the nulled owner comes back null,
        // and the values inside the list survive.
        Clip back = JsonUtils.parse(Clip.class, JsonUtils.json(clip).toString());
        assertEquals("Sea", back.title);
        assertNull(back.owner);
        assertEquals(Double.valueOf(1.5), back.tags.get(0).score);
        // title is required, so input without it must throw JSONException; assertTrue(false) fails
        // the test if no exception is thrown.
        try {
            JsonUtils.parse(Clip.class, "{size: 1}");
            assertTrue(false);
        } catch (JSONException expected) {
        }
    }

    @Test
    public void theLogKeepsAFileAndALineQueue() throws Exception {
        // nln queues each line, and flushLog writes the lines to a file whose name starts with Log
        // under Qik/Logs on external storage.
        QLog.nln("first");
        QLog.nln("second");
        QLog.getInstance().flushLog();
        File logs = new File(Environment.getExternalStorageDirectory(), "Qik/Logs");
        File log = logs.listFiles((dir, name) -> name.startsWith("Log"))[0];
        assertTrue(Files.readString(log.toPath()).contains("second"));
        // popLine returns queued lines in the order they were logged, then null once the queue is
        // empty.
        assertEquals("first", QLog.getInstance().popLine());
        assertEquals("second", QLog.getInstance().popLine());
        assertNull(QLog.getInstance().popLine());

        // w_hoptoad writes the exception's stack trace to a separate file in the same folder,
        // whose name starts with Exception.
        QLog.w_hoptoad("Test", "failed", new IllegalStateException("boom"));
        File trace = logs.listFiles((dir, name) -> name.startsWith("Exception"))[0];
        assertTrue(Files.readString(trace.toPath()).contains("IllegalStateException: boom"));
    }

    @Test
    public void httpRequestsCarryTheDeviceIdAndMapTheStatus() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 takes a free port; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler records the method, device-id header, content type and body of each request.
        // It echoes the body after got and answers 404 for /missing, 302 for /moved and 200
        // otherwise.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Qik-Device-Id")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            String path = exchange.getRequestURI().getPath();
            byte[] reply = ("got " + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/moved") ? 302 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            HttpClient client = new HttpClient();
            HttpClient.Response get = client.get(base + "/clips");
            assertEquals(HttpClient.Status.OK, get.getStatus());
            // The client reads the body line by line and ends each line with a newline, so the
            // empty GET body comes back as got followed by a newline.
            assertEquals("got \n", get.getData());

            // Once a device id is stored, postJson sends it as X-Qik-Device-Id and declares the
            // body as application/json. The GET before it, sent with no id stored, carried no such
            // header.
            QikPrefferences.setDeviceId("dev-1");
            HttpClient.Response post = client.postJson("{\"a\":1}", base + "/clips");
            assertEquals("got {\"a\":1}\n", post.getData());
            // delete sends only the id passed to it, not the stored one, so null sends no header
            // even though dev-1 is stored. A 404 maps to NOT_FOUND, and the 302 from /moved maps
            // to SERVER_ERROR.
            assertEquals(HttpClient.Status.NOT_FOUND, client.delete(base + "/missing", null).getStatus());
            assertEquals(HttpClient.Status.SERVER_ERROR, client.delete(base + "/moved", "dev-2").getStatus());
            assertEquals(List.of("GET null null ", "POST dev-1 application/json {\"a\":1}", "DELETE null null ",
                    "DELETE dev-2 null "), seen);
        } finally {
            // stop(0) shuts the server down at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void anSmsReportsWhetherItWent() {
        // The text goes out through SmsManager.getDefault(), whose shadow keeps the last message
        // and its sent PendingIntent.
        QikSMSManager.SendMessage(app, "5551234", "See my clip");
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals("See my clip", sms.getText());
        Intent report = shadowOf(sms.getSentIntent()).getSavedIntent();

        // Replaying the sent intent as an ordered broadcast with a chosen result code stands for
        // the radio's report; RESULT_OK must give the success toast.
        app.sendOrderedBroadcast(report, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.srv_successfully_shared_by_sms), ShadowToast.getTextOfLatestToast());
        // An error result, here no service, gives the share-error toast.
        app.sendOrderedBroadcast(report, null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.qtn_qik_share_error_by_SMS), ShadowToast.getTextOfLatestToast());

        // The reset ensures the check below sees a toast from this call, not the one left by the
        // failed report, which has the same text.
        ShadowToast.reset();
        // An empty number gives the error toast without any report being replayed.
        QikSMSManager.SendMessage(app, "", "See my clip");
        assertEquals(app.getString(R.string.qtn_qik_share_error_by_SMS), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUpgradeResetsTheAppsStatusUpdates() {
        // Host.install puts a contacts provider in place and returns it, so the test can seed
        // status updates and read them back.
        ContactsStandIn contacts = Host.install();
        // One status row belongs to this app's package and one to another app, so the receiver is
        // expected to touch only its own.
        for (String pkg : new String[] {app.getPackageName(), "other.app"}) {
            ContentValues row = new ContentValues();
            row.put(StatusUpdates.STATUS_RES_PACKAGE, pkg);
            row.put(StatusUpdates.STATUS, "Recording");
            contacts.insert(StatusUpdates.CONTENT_URI, row);
        }
        // the system delivers the upgrade broadcast to the receivers that the manifest declares
        Intent upgrade = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // This finds the receivers registered for the replace intent and calls the single match
        // directly, as the system would.
        List<BroadcastReceiver> receivers = shadowOf((Application) app).getReceiversForIntent(upgrade);
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, upgrade);
        // Rows are sorted by package, so this app's row comes before other.app's, as the cursor
        // walk below assumes.
        try (Cursor c = contacts.query(StatusUpdates.CONTENT_URI, new String[] {StatusUpdates.STATUS_LABEL,
                StatusUpdates.STATUS}, null, null, StatusUpdates.STATUS_RES_PACKAGE)) {
            c.moveToFirst();
            // The app's row now has the app-name resource as its label and no status text, while
            // the other app's row still says Recording.
            assertEquals(R.string.app_name, c.getInt(0));
            assertTrue(c.isNull(1));
            c.moveToNext();
            assertEquals("Recording", c.getString(1));
        }
    }
}
