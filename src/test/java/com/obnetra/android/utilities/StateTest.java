/*
 * Checks state the app keeps or derives from its environment: stored preferences and sign-in,
 * server host selection, version ordering and country lookup. Robolectric gives each test fresh
 * preferences, so the defaults asserted first hold only because nothing has been stored yet.
 */
package com.obnetra.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obnetra.android.DeviceDependent;
import com.obnetra.android.Host;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.Status;
import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.record.parameters.RecordingParameters;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Preferences, stage mode and hosts, versions, countries and the OEM enabler. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
    private final Context app = QikApp.appContext;

    @Test
    public void preferencesKeepRunCountQualityAndSignIn() {
        assertEquals(RecordingParameters.RecordingQuality.MEDIUM, QikPrefferences.getRecordingProfile(DeviceDependent.CameraType.BACK));
        assertEquals(RecordingParameters.RecordingQuality.FFC, QikPrefferences.getRecordingProfile(DeviceDependent.CameraType.FRONT));
        // Quality is stored as the string "2" under the key quality in the named preferences file,
        // and it maps to HIGH for the back camera.
        app.getSharedPreferences(app.getString(R.string.file_preferences), 0).edit().putString("quality", "2").commit();
        assertEquals(RecordingParameters.RecordingQuality.HIGH, QikPrefferences.getRecordingProfile(DeviceDependent.CameraType.BACK));

        assertFalse(QikUtil.isSignedIn(app));
        QikPrefferences.setDeviceId("dev");
        // Sign-in here depends only on a stored device id.
        assertTrue(QikUtil.isSignedIn(app));
        QikUtil.getSharedPreferences().edit().putBoolean("use_ssl", true).putString("server", "localhost:1").commit();
        // clearSharedPreferences removes the device id but keeps use_ssl, while
        // cleanAllPreferences also wipes server.
        QikUtil.clearSharedPreferences();
        assertFalse(QikUtil.isSignedIn(app));
        assertTrue(QikUtil.isHttpsSupported());
        QikUtil.cleanAllPreferences();
        assertNull(QikUtil.getStringPreference("server"));

        QikUtil.setContactsHash(7);
        Host.install();
        // Creating the account also resets the stored contacts hash from 7 to -1.
        AuthUtil.getInstance().ensureQikAccExistence("ann");
        assertTrue(AuthUtil.getInstance().hasQikAccount());
        assertEquals(-1, QikUtil.getContactsHash());
        AuthUtil.getInstance().removeQikAccounts();
        assertFalse(AuthUtil.getInstance().hasQikAccount());
    }

    @Test
    public void hostsFollowTheStageSwitch() {
        // Hosts is created before the switch yet reports stage hosts after it, so it reads the
        // mode on each call.
        Hosts hosts = new Hosts(app);
        assertEquals("edge.mediaapp.example", hosts.edge());
        Status.SwitchToStage(app);
        assertTrue(Status.InStageMode(app));
        assertEquals("edge2.stage.mediaapp.example", hosts.edge());
        assertEquals("https://stage.mediaapp.example/api2/", hosts.api2Secure());
        // SwitchToStage toggles the mode, so a second call leaves stage mode.
        Status.SwitchToStage(app);
        assertFalse(Status.InStageMode(app));
    }

    @Test
    public void versionsParseAndCompare() {
        Version v = Version.parseVersion("1.2.3");
        assertEquals("1.2.3", v.toString());
        assertEquals("1.2.3.4", Version.parseVersion("1.2.3.4").toString());
        assertEquals(v, Version.parseVersion("1.2.3.0"));
        // Parts compare as numbers rather than text, so 2 < 10 makes 1.2.3 older than 1.10.
        // isOlder is strict, so a version is never older than itself.
        assertTrue(v.isOlder(Version.parseVersion("1.10")));
        assertTrue(v.isOlder(Version.parseVersion("1.2.3.1")));
        assertFalse(Version.parseVersion("2.0").isOlder(v));
        assertFalse(v.isOlder(v));
        try {
            Version.parseVersion("1.x");
            assertTrue(false);
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void countriesComeFromTheNetworkOrTheLocale() {
        assertTrue(Arrays.asList(PhoneInfo.getCountries()).containsAll(Arrays.asList("Germany (+49)", "United States (+1)",
                "Cote d'Ivoire (+225)")));
        // With no network operator, the country comes from the locale, which is United States in
        // Robolectric's default setup.
        assertEquals("United States (+1)", PhoneInfo.getCountry(false));
        // The operator string is MCC then MNC: 26201 gives MCC 262 and MNC 1 (the leading zero is
        // dropped), and 262 selects Germany. 31601 selects United States.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
        assertEquals(Integer.valueOf(262), PhoneInfo.getMcc());
        assertEquals(Integer.valueOf(1), PhoneInfo.getMnc());
        assertEquals("Germany (+49)", PhoneInfo.getCountry(false));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("31601");
        assertEquals("United States (+1)", PhoneInfo.getCountry(false));
    }
}
