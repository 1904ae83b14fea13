/*
 * Developer settings screen built from the devlab preference XML. It shows the current server mode
 * and offers to switch it, shows summaries for the server override, fake user and encoder profile,
 * copies the app's frames database to external storage, and logs the device's contacts. Preference
 * references are looked up once in onCreate, and their summaries are rebuilt on resume, after
 * every tree click and on every shared-preference change. The change listener is registered in
 * onResume and removed in onPause, so it only fires while the screen is in the foreground.
 */
package com.obnetra.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;

import com.obnetra.android.ui.YesNoDialog;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DevLab extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Set once in onCreate by key; each is null if devlab.xml has no preference with that key, and
     * later calls on it would then fail.
     */
    private Preference mMode;
    private EditTextPreference mServer;
    private EditTextPreference mFakeUser;
    private Preference mDb;
    private Preference mPrintContacts;
    CheckBoxPreference mDisableMenu;
    private ListPreference mEncoderProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The XML must be inflated before the findPreference lookups below, or they find nothing.
        addPreferencesFromResource(R.xml.devlab);

        mMode = findPreference("mode");
        mServer = (EditTextPreference)findPreference("server");
        mFakeUser = (EditTextPreference)findPreference("fakeuser");
        mDb = findPreference("database");
        mPrintContacts = findPreference("printContacts");
        mDisableMenu = (CheckBoxPreference)findPreference("disablemenu");
        mEncoderProfile = (ListPreference)findPreference("encoder");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Summaries are rebuilt before the listener is attached, so values changed while the
        // screen was hidden still show.
        updateSummaries();
        PreferenceScreen ps = getPreferenceScreen();
        ps.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        PreferenceScreen ps = getPreferenceScreen();
        ps.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * nowMode and toMode always return opposite labels: in stage mode nowMode gives "STAGE" and
     * toMode gives "PROD".
     */
    private String nowMode()
    {
        return Status.InStageMode(QikApp.appContext) ? "STAGE" : "PROD";
    }

    private String toMode()
    {
        return !Status.InStageMode(QikApp.appContext) ? "STAGE" : "PROD";
    }

    private void updateSummaries()
    {
        String title = "Switch to " + toMode();
        mMode.setTitle(title);
        mMode.setSummary("Current mode: " + nowMode());
        String server = mServer.getText();
        // An empty or null override shows the default text; otherwise the stored text is echoed,
        // e.g. "Currently using " followed by the server string.
        server = QikUtil.isEmpty(server) ? "Currently using default" : "Currently using " + server;
        mServer.setSummary(server);
        String fakeUser = mFakeUser.getText();
        fakeUser = QikUtil.isEmpty(fakeUser) ? "Fake user is not set" : "Fake user is set to \"" + fakeUser + "\"";
        mFakeUser.setSummary(fakeUser);
        // The stored value must be a numeric index into the entries array: a value of "1" shows
        // the second entry's label.
        mEncoderProfile.setSummary(mEncoderProfile.getEntries()[Integer.parseInt(mEncoderProfile.getValue())]);
    }

    /**
     * Reports every click as handled and refreshes all summaries afterwards, whichever preference
     * was clicked.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        if (preference == mMode)
        {
            // Runs only when the user confirms; the dialog is given null for the no side, so
            // declining does nothing.
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Signed-in users are sent to Welcome after the mode call; the activity
                    // finishes whether or not they are signed in.
                    Status.SwitchToStage(QikApp.appContext);
                    if (QikUtil.isSignedIn(QikApp.appContext))
                    {
                        Intent i = new Intent();
                        i.setClass(DevLab.this, Welcome.class);
                        startActivity(i);
                    }
                    finish();
                }
            };
            // The prompt text is built from toMode at click time, so it names the mode opposite to
            // the current one.
            YesNoDialog.create(this, "Confirm", "Switch to " + toMode() + " now?", yesListener, null).show();
        }
        else if (preference == mDb)
        {
            // The copy goes to qik.db at the root of external storage, and any earlier copy there
            // is deleted first.
            File db = new File(Environment.getExternalStorageDirectory(), "qik.db");
            if (db.exists())
                db.delete();
            try
            {
                // Copy the app database to external storage
                File f = getDatabasePath("frames");
                copyFile(f, db);
            }
            catch (Exception e)
            {
                // Failures are only logged; the screen gives the user no sign that the copy
                // failed.
                QLog.e("DB Copy", "Failed to copy DB", e);
            }
        }
        else if (preference == mPrintContacts)
        {
            printContacts();
        }
        updateSummaries();
        return true;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Any key change rebuilds every summary, not just the one for that key.
        updateSummaries();
    }

    /**
     * Logs the id and name of each contact on the device.
     */
    private void printContacts()
    {
        // The projection order fixes the columns read below: index 0 is the contact id, index 1
        // the display name.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        try
        {
            while (cursor.moveToNext())
            {
                QLog.i("DevLab", "Contact " + cursor.getLong(0) + ": " + cursor.getString(1));
            }
        }
        finally
        {
            // The finally block closes the cursor even if logging a row throws.
            cursor.close();
        }
    }

    /**
     * Copies in 1 KB chunks. A missing source throws before the try block and reaches the caller's
     * catch. Errors opening the destination or while copying are logged here and not rethrown, so
     * the caller cannot tell a partial copy from a complete one.
     */
    private static void copyFile(File src, File dest) throws IOException
    {
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(dest);
            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int read;
            // read returns -1 only at end of stream, and only the bytes read are written; a
            // 2500-byte file is copied as 1024, 1024 and 452 bytes.
            while ((read = fis.read(buffer)) != -1)
            {
                fos.write(buffer, 0, read);
            }
        }
        catch (Exception e)
        {
            QLog.e("DB Copy", "Failed to copy DB", e);
        }
        finally
        {
            // The input is always closed; the output only if it was opened, since a failed open
            // leaves fos null.
            fis.close();
            if (fos != null)
                fos.close();
        }
    }
}
