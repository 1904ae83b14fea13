/*
 * Makes a new DefaultHttpClient on every call, with connect and read timeouts taken from
 * HttpClient's constants.
 */
package com.obnetra.android.utilities;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpUtils {

    /**
     * The client for the activation requests, with HttpClient's default timeouts.
     */
    public static DefaultHttpClient init() {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HttpClient.DEFAULT_CONNECTION_TIMEOUT);
        // The socket timeout caps each wait for data once connected; the line above caps the
        // connect itself.
        HttpConnectionParams.setSoTimeout(params, HttpClient.DEFAULT_SO_TIMEOUT);
        return new DefaultHttpClient(params);
    }
}
