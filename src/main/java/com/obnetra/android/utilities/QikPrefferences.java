/*
 * Static typed accessors over one private SharedPreferences file whose name is the
 * R.string.file_preferences resource, looked up again on each call through QikApp.appContext.
 * Public getters and setters map app settings to fixed keys and go through private helpers with
 * fixed defaults: false, 0, 0 and null. Every setter commits synchronously. Recording quality is
 * stored as a numeric string and turned into DeviceDependent and RecordingParameters enums. The
 * password is the exception and lives only in a static field.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.obnetra.android.DeviceDependent;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.record.parameters.RecordingParameters;

public class QikPrefferences {

    private static final String EMAIL_KEY = "email";
    private static final String USER_NAME_KEY = "username";
    private static final String USER_PASSWORD_KEY = "password";
    private static final String USER_PHONE_VERIFICATION_URL_KEY = "user_phone_verification_url";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String RECORD_QUALITY_KEY = "quality";
    private static final String RECORD_PRIVACY_KEY = "is_public";
    private static final String STREAM_TITLE_KEY = "title";
    private static final String USE_NEW_QIK_INI_PATH_KEY = "useNewQikIniPath";
    private static final String LAST_TIMELINE_FETCH_KEY = "lastFetchTime";
    private static final String YOUTUBE_KEY = "youtube";
    private static final String YOUTUBE_AUTOSHARE_KEY = "youtubeAutoshare";
    /**
     * Stored quality is an index string that getRecordingQuality() offsets by one into
     * DeviceDependent.Quality.values().
     */
    private static final String DEFAULT_RECORDING_QUALITY = "1";

    /**
     * Reads the preference file directly, with the same false default that getBoolean() uses.
     */
    public static boolean isPublic() {
        return getPreferences().getBoolean(RECORD_PRIVACY_KEY, false);
    }

    public static void setPublic(boolean arg) {
        setBoolean(RECORD_PRIVACY_KEY, arg);
    }

    public static void setUseNewQikIni(boolean arg) {
        setBoolean(USE_NEW_QIK_INI_PATH_KEY, arg);
    }

    public static boolean isUseNewQikIni() {
        return getBoolean(USE_NEW_QIK_INI_PATH_KEY);
    }

    /**
     * Returns 0 when no fetch time has been stored.
     */
    public static long getLastTimelineFetch() {
        return getLong(LAST_TIMELINE_FETCH_KEY);
    }

    public static void setLastTimelineFetch(long arg) {
        setLong(LAST_TIMELINE_FETCH_KEY, arg);
    }



    /**
     * Returns null when unset; the other string getters without a default do the same.
     */
    public static String getUsername() {
        return getString(USER_NAME_KEY);
    }

    public static void setUsername(String name) {
        setString(USER_NAME_KEY, name);
    }

    public static String getDeviceId() {
        return getString(DEVICE_ID_KEY);
    }

    public static void setDeviceId(String id) {
        setString(DEVICE_ID_KEY, id);
    }

    public static String getEmail() {
        return getString(EMAIL_KEY);
    }

    public static void setEmail(String email) {
        setString(EMAIL_KEY, email);
    }

    public static String getPhoneVerificationUrl() {
        return getString(USER_PHONE_VERIFICATION_URL_KEY);
    }

    /**
     * The password is kept in memory only, never in the preference file; setting it removes any
     * copy stored there.
     */
    private static String sPassword;

    /**
     * Null until setPassword() runs in this process, because nothing is read back from storage.
     */
    public static String getPassword() {
        return sPassword;
    }

    public static void setPassword(String password) {
        sPassword = password;
        // Passing null to putString removes the key rather than storing a null value.
        setString(USER_PASSWORD_KEY, null);
    }

    /**
     * The key is the name string of the RUN_COUNT constant; it returns 0 when unset.
     */
    public static int getRunCount() {
        return getInt(Constants.EConstants.RUN_COUNT.name());
    }

    public static int getYoutube() {
        return getInt(YOUTUBE_KEY);
    }

    public static void setYoutube(int v) {
        setInt(YOUTUBE_KEY, v);
    }

    public static boolean getYoutubeAutosharing() {
        return getBoolean(YOUTUBE_AUTOSHARE_KEY);
    }

    public static void setYoutubeAutosharing(boolean v) {
        setBoolean(YOUTUBE_AUTOSHARE_KEY, v);
    }


    public static void setRunCount(int runCount) {
        setInt(Constants.EConstants.RUN_COUNT.name(), runCount);
    }


    public static String getStreamTitle() {
        return getString(STREAM_TITLE_KEY);
    }

    /**
     * Returns the raw stored index string, "1" when unset.
     */
    public static String getRecordingQualityString() {
        return getString(RECORD_QUALITY_KEY, DEFAULT_RECORDING_QUALITY);
    }


    /**
     * A FRONT camera always yields EFfcQuality regardless of the stored value. For other cameras
     * the stored index is parsed and shifted by one, so the default "1" selects the constant at
     * ordinal 2. A non-numeric value throws NumberFormatException, and an index outside the enum
     * throws ArrayIndexOutOfBoundsException.
     */
    public static DeviceDependent.Quality getRecordingQuality(DeviceDependent.CameraType camera) {
        DeviceDependent.Quality result = DeviceDependent.Quality.EMediumQuality;
        if (camera == DeviceDependent.CameraType.FRONT) {
            result = DeviceDependent.Quality.EFfcQuality;
        } else {
            int quality = Integer.parseInt(getString(RECORD_QUALITY_KEY, DEFAULT_RECORDING_QUALITY));
            result = DeviceDependent.Quality.values()[quality + 1];
        }
        return result;
    }

    public static RecordingParameters.RecordingQuality getRecordingProfile(DeviceDependent.CameraType camera) {
        DeviceDependent.Quality quality = getRecordingQuality(camera);
        RecordingParameters.RecordingQuality result = RecordingParameters.RecordingQuality.MEDIUM;
        // Any constant not covered by these cases keeps the MEDIUM default set above.
        switch (quality) {
            case EFfcQuality:
                result = RecordingParameters.RecordingQuality.FFC;
                break;
            case ELowQuality:
                result = RecordingParameters.RecordingQuality.LOW;
                break;
            case EMediumQuality:
                result = RecordingParameters.RecordingQuality.MEDIUM;
                break;
            case EHighQuality:
                result = RecordingParameters.RecordingQuality.HIGH;
                break;
        }
        return result;
    }



    /**
     * QikApp.appContext must be set before any accessor runs.
     */
    private static SharedPreferences getPreferences(){
        String preferenceName = QikApp.appContext.getString(R.string.file_preferences);
        return QikApp.appContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously; its boolean result is ignored by every setter here.
     */
    private static void setBoolean(String key, boolean val) {
        Editor editing = getPreferences().edit();
        editing.putBoolean(key, val);
        editing.commit();
    }

    private static boolean getBoolean(String key){
        return getPreferences().getBoolean(key, false);
    }

    private static long getLong(String key){
        return getPreferences().getLong(key, 0l);
    }

    private static void setLong(String key, long val) {
        Editor editing = getPreferences().edit();
        editing.putLong(key, val);
        editing.commit();
    }

    /**
     * Unset ints read as 0, which setRunCount and setYoutube values cannot be told apart from.
     */
    private static int getInt(String key){
        return getInt(key, 0);
    }
    private static int getInt(String key, int value){
        return getPreferences().getInt(key, value);
    }
    private static void setInt(String key, int val){
        Editor editing = getPreferences().edit();
        editing.putInt(key, val);
        editing.commit();
    }

    private static String getString(String key){
        return getString(key, null);
    }

    /**
     * Supplies the fallback for getRecordingQualityString() and getRecordingQuality().
     */
    private static String getString(String key, String defaultValue){
        return getPreferences().getString(key, defaultValue);
    }

    private static void setString(String key, String val) {
        Editor editing = getPreferences().edit();
        editing.putString(key, val);
        editing.commit();
    }

}
