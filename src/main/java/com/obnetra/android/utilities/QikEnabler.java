package com.obnetra.android.utilities;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * OEM restrictions come from the optional class com.obnetra.enabler.QikCustomizer, looked up by
 * reflection.
 */
public class QikEnabler {
    private static final String NETWORK_ALLOWED = "com.obnetra.oem.network_config.%s.video_call_over_cellular";
    private static final String SIM_ALLOWED = "com.obnetra.oem.sim_config.%s.video_call_over_cellular";

    private static final String TAG = "QikEnabler";
    private static boolean enablerLoaded = false;
    private static Properties properties;

    /**
     * Loading is tried once. If it failed, properties stays null and every lookup returns its
     * default.
     */
    static Properties getProperties() {
        if (!enablerLoaded) {
            loadQikEnabler();
        }
        return properties;
    }

    /**
     * Present values go through Boolean.parseBoolean, so any text other than "true" (in any case)
     * reads as false.
     */
    static boolean getBoolean(String key, boolean defaultValue) {
        if (getProperties() != null) {
            String value = properties.getProperty(key);
            defaultValue = value == null ? defaultValue : Boolean.parseBoolean(value);
        }
        return defaultValue;
    }

    private static void loadQikEnabler() {
        try {
            Class<?> customerClass = Class.forName("com.obnetra.enabler.QikCustomizer");
            Method getPreferencesMethod = customerClass.getMethod("getPreferences");
            properties = (Properties)getPreferencesMethod.invoke(null);
        } catch (Exception e) {
            QLog.w(TAG, "qik.enabler lib not found on the phone, oem specific restrictions disabled");
        } finally {
            // Set even on failure, so the reflective lookup and its warning are not repeated.
            enablerLoaded = true;
        }
    }

    /**
     * Check that user can place vid or video conference call
     * over cellular by using particular network operator and sim card
     * returns true if allowed
     */
    public static boolean isOperatorAllowVideoCallsThroughCellularNetwork(String networkOperator, String simNetworkOperator) {
        // The operator code is put into the key, e.g. 12345 gives
        // com.obnetra.oem.network_config.12345.video_call_over_cellular. A missing key means allowed.
        boolean networkConfig = getBoolean(String.format(NETWORK_ALLOWED, networkOperator), true);
        boolean simConfig = getBoolean(String.format(SIM_ALLOWED, simNetworkOperator), true);
        // if either is false, then result is false;
        return simConfig && networkConfig;
    }
}
