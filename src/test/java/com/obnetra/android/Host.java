/*
 * Static helpers that tests call around the app: install prepares permissions and contacts,
 * pointAtEdge and submit feed settings and forms, and runUntil pumps the main looper while the
 * app's own threads work.
 */
package com.obnetra.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.obnetra.android.utilities.QikUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the phone does around the app: grants the permissions that the app's jobs need, holds the
 * contacts provider, and runs the main looper while the app works on other threads.
 */
public class Host {
    public static ContactsStandIn install() {
        // Granted up front so the app's permission checks pass; the provider is returned so a test
        // can insert rows directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.GET_ACCOUNTS);
        return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    /** DevLab's "server" setting, which the app's Connector reads. */
    public static void pointAtEdge(int port) {
        // commit writes synchronously, so Connector reads the new value at once.
        QikUtil.getSharedPreferences().edit().putString("server", "localhost:" + port).commit();
    }

    /** Fills a form's fields (null leaves one out), presses its button, and opens SigningIn; null if the form started nothing. */
    public static SigningIn submit(Activity form, int button, String email, String user, String password) {
        // Only the sign-up form gets an email; the sign-in form is passed null.
        if (email != null) ((TextView) form.findViewById(R.id.email)).setText(email);
        ((TextView) form.findViewById(R.id.username)).setText(user);
        ((TextView) form.findViewById(R.id.password)).setText(password);
        form.findViewById(button).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        // SigningIn is built from the started intent, so it sees that intent's extras; setup takes
        // it through create, start and resume.
        return next == null ? null : Robolectric.buildActivity(SigningIn.class, next).setup().get();
    }

    /** Runs the main looper, its clock 100 ms a step, until done is true; false after 20 s. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Each step runs the tasks due within the next 100 ms of looper time, then sleeps 10
            // ms so other threads can progress; 20 s of real time allows at most about 2000 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }
}
