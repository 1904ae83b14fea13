package com.obnetra.android.utilities;

import android.text.TextUtils;
import android.util.Log;


import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Wraps one DefaultHttpClient behind a ThreadSafeClientConnManager, so a single instance can serve
 * requests from several threads at once.
 */
public class HttpClient {
    
    public static class Response {
    	private String data;
    	private int statusCode;
        
        public Response() {
            super();
        }

		public Status getStatus() {
			// Only 200 and 404 get their own status. Every other code, including other 2xx codes
			// and redirects, is reported as SERVER_ERROR.
			if (statusCode == 200) {
				return Status.OK;
			}
			if (statusCode == 404) {
				return Status.NOT_FOUND;
			}
			return Status.SERVER_ERROR;
		}

        /**
         * Gets data contained in response object. Response object is immutable because of we can't get it again from HTTP
         * layer. 
         * @return data
         */
        public String getData() {
            return data;
        }
        
        /**
         * Gets status code contained in response object. Response object is immutable because of we can't get it again
         * from HTTP layer.
         * @return status code
         */
        public int getStatusCode() {
            return statusCode;
        }
        
    }
    
    /**
     * Encapsulates HTTP response status.
     */
    public enum Status {
    	/**
    	 * The request completed successfully.
    	 */
    	OK,
    	/**
    	 * The requested resource could not be found.
    	 */
    	NOT_FOUND,
    	/**
    	 * The server encountered an error.
    	 */
    	SERVER_ERROR,
    }
    
    /**
     * Timeouts are in milliseconds. The connection timeout limits how long setting up a connection
     * may take.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
    /**
     * Socket timeout: the longest wait for data on an open connection before the read fails.
     */
    public static final int DEFAULT_SO_TIMEOUT = 20000;
    /**
     * A value of 0 tells HttpClient to wait without limit.
     */
    public static final int INDEFINITE_CONNECTION_TIMEOUT = 0;
    public static final int INDEFINITE_SO_TIMEOUT = 0;

    private static final String TAG = HttpClient.class.getSimpleName();
    
    private DefaultHttpClient httpClient;
    
    public HttpClient() {
    	this(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SO_TIMEOUT);
    }
    
    /**
     * Both values go into the params shared by the connection manager and the client, so they
     * apply to every request this instance makes.
     */
    public HttpClient(int connectionTimeout, int readTimeout) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http (port 80) and https (port 443) are registered. A URL with any other scheme has
        // no socket factory and fails on execute.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params);
    }
    
    /**
     * Implements HTTP GET method for given URL.
     * 
     * @param url
     *            request URL
     * @return response object
     * @throws IOException
     *             if HTTP GET fails
     */
    public Response get(String url) throws IOException {
    	Response response = new Response();
        HttpGet get = new HttpGet(url);
        if (QikUtil.getDeviceId() != null) {
    	    get.addHeader("X-Qik-Device-Id", QikUtil.getDeviceId());
        }
        // Throws IOException on connection, timeout or transport failure. An HTTP error status
        // does not throw; it comes back in the Response.
        HttpResponse httpResponse = httpClient.execute(get);
        Log.i(TAG, "get() | QE Status:[" + httpResponse.getStatusLine().toString() + "]");
        HttpEntity entity = httpResponse.getEntity();
        // The status code is always set. data stays null when the response has no entity, and
        // otherwise holds the whole body read into one string.
        response.statusCode = httpResponse.getStatusLine().getStatusCode();
        if (entity != null) {
        	InputStream content = entity.getContent();
        	response.data = StringUtils.toString(content);
        }
        return response;
    }
    
    /**
     * Implements HTTP POST method for given URL and entity.
     * 
     * @param entity
     *            entity to send
     * @param url
     *            request URL
     * @param contentType
     *            content type override
     * @return response object
     * @throws IOException
     *             if HTTP POST fails
     */
    public Response post(HttpEntity entity, String url, String contentType) throws IOException {
    	Response response = new Response();
        // This reads the entity's content once for logging before it is sent, so the entity must
        // be able to give its content again. The StringEntity built by postJson can.
        Log.i(TAG, "post() | Entity to send: [" + StringUtils.toString(entity.getContent()) + "]");
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        if(QikUtil.getDeviceId() != null) {
            post.addHeader("X-Qik-Device-Id", QikUtil.getDeviceId());
        }
        // A null or empty contentType adds no Content-Type header here.
        if (contentType != null && !TextUtils.isEmpty(contentType)) {
        	post.addHeader("Content-Type", contentType);
        }
        HttpResponse httpResponse = httpClient.execute(post);
        Log.i(TAG, "post() | QE Status:[" + httpResponse.getStatusLine().toString() + "]");
        HttpEntity responseEntity = httpResponse.getEntity();
        response.statusCode = httpResponse.getStatusLine().getStatusCode();
        if (responseEntity != null) {
        	InputStream content = responseEntity.getContent();
        	response.data = StringUtils.toString(content);
        }
        return response;
    }
    
    /**
     * Implements HTTP DELETE method for given URL.
     * 
     * @param url
     *            request URL
     * @param deviceId
     *            the device id to send, or null to send no device id header
     * @return response object
     * @throws IOException
     *             if HTTP DELETE fails
     */
    public Response delete(String url, String deviceId) throws IOException {
    	Response response = new Response();
        HttpDelete delete = new HttpDelete(url);
        // Unlike get and post, the device id comes from the caller. Passing null sends the request
        // without the header.
        if(deviceId != null) {
            delete.addHeader("X-Qik-Device-Id", deviceId);
        }
        HttpResponse httpResponse = httpClient.execute(delete);
        Log.i(TAG, "delete() | QE Status:[" + httpResponse.getStatusLine().toString() + "]");
        HttpEntity entity = httpResponse.getEntity();
        response.statusCode = httpResponse.getStatusLine().getStatusCode();
        if (entity != null) {
        	InputStream content = entity.getContent();
        	response.data = StringUtils.toString(content);
        }
        return response;
    }
    
    /**
     * Implements HTTP POST method for given URL and JSON string. This is convenience method which only turns incoming
     * JSON string to HttpEntity and sets entity's content type. Other parameters follows POST method defined in
     * {@link #post(HttpEntity, String, String)}
     * 
     * @param json
     *            JSON string
     * @param url
     *            request URL
     * @return response object
     * @throws IOException
     *             if HTTP POST fails
     */
    public Response postJson(String json, String url) throws IOException {
        // The JSON text is encoded as UTF-8 bytes and sent with an explicit application/json
        // content type.
        return post(new StringEntity(json, "UTF-8"), url, "application/json");
    }
    
}
