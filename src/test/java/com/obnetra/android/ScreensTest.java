/*
 * Opens each screen directly with Robolectric and checks what it does: which activity it starts,
 * which alert or toast it shows, and what it stores. Started intents are taken one at a time from
 * each activity's shadow queue, so each check follows the click that caused it. Only
 * devLabSwitchesModeAndPrintsContacts calls Host.install.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnetra.android.utilities.FrameDb;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each screen opened from its intent, doing its job. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Takes the next started intent off the shadow's queue, so successive calls return successive
     * starts; when nothing was started it throws NullPointerException.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads the message of the most recently shown alert, so an alert must have appeared first.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void welcomeOpensTheFormsAndAbout() {
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        welcome.findViewById(R.id.sign_in).performClick();
        assertEquals(SignIn.class.getName(), startedClass(welcome));
        welcome.findViewById(R.id.create).performClick();
        assertEquals(SignUp.class.getName(), startedClass(welcome));

        // The options item with id Menu.FIRST + 1 opens a dialog whose version text and two links
        // are checked.
        shadowOf(welcome).clickMenuItem(Menu.FIRST + 1);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("http://mediaapp.example/terms", link(about.findViewById(R.id.terms_of_service)));
        assertEquals("http://mediaapp.example/privacy", link(about.findViewById(R.id.privacy_policy)));
    }

    /**
     * Returns the URL of the first URLSpan in the text; the view's text must be Spanned, and text
     * with no span throws ArrayIndexOutOfBoundsException.
     */
    private static String link(TextView view) {
        return ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void startMovesTheOldIniFileThatWelcomeThenDeletes() throws Exception {
        // Creates an empty ini file at the old location, then reruns QikApp.onCreate so that
        // startup finds it.
        File old = QikUtil.getOldQikIniFile();
        old.getParentFile().mkdirs();
        old.createNewFile();
        ((QikApp) RuntimeEnvironment.getApplication()).onCreate();
        // Startup moves the file to the new location and sets the flag for using the new ini.
        assertTrue(!old.exists() && QikUtil.getQikIniFile().exists() && QikPrefferences.isUseNewQikIni());
        Robolectric.setupActivity(Welcome.class);
        // Opening Welcome then deletes the moved file.
        assertTrue(!QikUtil.getQikIniFile().exists());
    }

    @Test
    public void signInChecksItsFields() {
        SignIn signIn = Robolectric.setupActivity(SignIn.class);
        // With every field empty, the username check fails first.
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("The User name field is not valid.", alertMessage());
        assertEquals("http://mediaapp.example/forgot_password", link(signIn.findViewById(R.id.link_text)));
        ((CheckBox) signIn.findViewById(R.id.show_password)).setChecked(true);
        // Checking show_password clears the password field's transformation, so the password shows
        // as plain text.
        assertNull(((TextView) signIn.findViewById(R.id.password)).getTransformationMethod());

        TextView username = signIn.findViewById(R.id.username);
        username.setText("ann.b");
        // The dot is dropped from the typed name, and a toast explains why.
        assertEquals("annb", username.getText().toString());
        assertEquals(signIn.getString(R.string.login_invalid_symbol), ShadowToast.getTextOfLatestToast());

        signIn.findViewById(R.id.sign_in_button).performClick();
        // With a valid name, the empty password is the next failure.
        assertEquals("Please fill in the Password field.", alertMessage());

        ((TextView) signIn.findViewById(R.id.password)).setText("pw");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // With both fields set, the click starts SigningIn.
        assertEquals(SigningIn.class.getName(), startedClass(signIn));
        SharedPreferences prefs = signIn.getSharedPreferences(signIn.getString(R.string.file_preferences), 0);
        // The name goes to the file_preferences store, while the password stays out of it and is
        // kept by QikPrefferences instead.
        assertEquals("annb", prefs.getString("username", null));
        assertNull(prefs.getString("password", null));
        assertEquals("pw", QikPrefferences.getPassword());

        // Back clears that store and finishes the screen.
        signIn.findViewById(R.id.back_button).performClick();
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signUpWantsAnEmail() {
        SignUp signUp = Robolectric.setupActivity(SignUp.class);
        signUp.findViewById(R.id.sign_up_button).performClick();
        // On the sign-up form an empty email is reported first, and no activity starts.
        assertEquals("Please fill in the E-mail field.", alertMessage());
        assertNull(shadowOf(signUp).getNextStartedActivity());
        TextView links = signUp.findViewById(R.id.link_text);
        assertEquals("By joining you agree to the Terms of Service and the Privacy Policy.", links.getText().toString());
        // The two policy phrases in the link text carry one URLSpan each.
        assertEquals(2, ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class).length);
    }

    @Test
    public void homeOpensWelcomeFirstThenTheMarket() {
        // HomeM2M.SUCCESSFUL_LOGIN is a static String, set before each setupActivity so the
        // activity created there sees it.
        HomeM2M.SUCCESSFUL_LOGIN = "false";
        HomeM2M home = Robolectric.setupActivity(HomeM2M.class);
        assertEquals(Welcome.class.getName(), startedClass(home));
        // Without a successful login, HomeM2M starts Welcome and finishes itself.
        assertTrue(home.isFinishing());

        HomeM2M.SUCCESSFUL_LOGIN = "true";
        home = Robolectric.setupActivity(HomeM2M.class);
        assertEquals(View.GONE, home.findViewById(R.id.btn_exit).getVisibility());
        home.findViewById(R.id.btn_gomarket).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.obnetra.android"), market.getData());
        // The market button opens the app's store page and marks the application as updating.
        assertTrue(((QikApp) home.getApplication()).isUpdating());
    }

    @Test
    public void updateAvailableOpensItsLink() {
        Intent intent = new Intent().putExtra("link", "market://details?id=x");
        UpdateAvailable update = Robolectric.buildActivity(UpdateAvailable.class, intent).setup().get();
        update.findViewById(R.id.btn_gomarket).performClick();
        // The button opens exactly the uri passed in the link extra.
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(update).getNextStartedActivity().getData());
    }

    @Test
    public void viewVideoLoadsBuffersAndClosesOnError() {
        // A bare Activity gives playVideoStream a context to start ViewVideo from.
        Activity gallery = Robolectric.setupActivity(Activity.class);
        QikUtil.playVideoStream(gallery, "http://media.example/vod/clip.mp4");
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        // The stream url travels in the videofilename extra.
        assertEquals("http://media.example/vod/clip.mp4", intent.getStringExtra("videofilename"));
        ViewVideo video = Robolectric.buildActivity(ViewVideo.class, intent).setup().get();
        // ViewVideo shows its loading dialog as soon as it is created.
        AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading video...", shadowOf(loading).getMessage().toString());

        TextView buffering = video.findViewById(R.id.Buffering);
        video.onBufferingUpdate(null, 45);
        assertEquals("Buffering 45%", buffering.getText().toString());
        video.onBufferingUpdate(null, 100);
        assertEquals(View.GONE, buffering.getVisibility());

        // onError returning false means the error was not handled, after which MediaPlayer calls
        // the completion listener; the test makes that call itself next.
        assertTrue(!video.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        video.onCompletion(null);
        assertTrue(!loading.isShowing());
        // Completion dismisses the loading dialog and finishes the screen.
        assertTrue(video.isFinishing());
    }

    @Test
    public void devLabSwitchesModeAndPrintsContacts() {
        ContactsStandIn contacts = Host.install();
        ContentValues zoe = new ContentValues();
        zoe.put(ContactsContract.Contacts.DISPLAY_NAME, "Zoe");
        // One contact is inserted straight through the provider that Host.install returned.
        contacts.insert(ContactsContract.Contacts.CONTENT_URI, zoe);
        // The frame database is created before DevLab starts; the database item is checked below.
        FrameDb.FrameDbFactory.create(QikApp.appContext);

        DevLab devLab = Robolectric.setupActivity(DevLab.class);
        // The summaries first show the defaults: PROD mode, the default server and the Baseline
        // encoder.
        assertEquals("Current mode: PROD", devLab.findPreference("mode").getSummary());
        assertEquals("Currently using default", devLab.findPreference("server").getSummary());
        assertEquals("Baseline", devLab.findPreference("encoder").getSummary());
        ((ListPreference) devLab.findPreference("encoder")).setValue("2");
        assertEquals("High", devLab.findPreference("encoder").getSummary());
        ((EditTextPreference) devLab.findPreference("server")).setText("localhost:1");
        assertEquals("Currently using localhost:1", devLab.findPreference("server").getSummary());
        // The new server value updates the summary and the same preference that Connector reads.
        assertEquals("localhost:1", QikUtil.getStringPreference("server"));
        ((EditTextPreference) devLab.findPreference("fakeuser")).setText("eve");
        assertEquals("Fake user is set to \"eve\"", devLab.findPreference("fakeuser").getSummary());
        ((CheckBoxPreference) devLab.findPreference("disablemenu")).setChecked(true);
        assertTrue(QikUtil.isMenuDisabled());

        devLab.onPreferenceTreeClick(devLab.getPreferenceScreen(), devLab.findPreference("printContacts"));
        // printContacts logs each contact under the DevLab tag, with the display name at the end.
        assertTrue(ShadowLog.getLogsForTag("DevLab").stream().anyMatch(l -> l.msg.endsWith(": Zoe")));

        devLab.onPreferenceTreeClick(devLab.getPreferenceScreen(), devLab.findPreference("database"));
        // The database item leaves a non-empty qik.db file in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "qik.db").length() > 0);

        devLab.onPreferenceTreeClick(devLab.getPreferenceScreen(), devLab.findPreference("mode"));
        // Switching mode asks first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main thread before stage mode and finishing
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Status.InStageMode(devLab));
        assertTrue(devLab.isFinishing());
    }
}
