/*
 * Runs sign-in or sign-up against the signalling server and reports the outcome before leaving the
 * screen. onResume starts a worker running run(), which opens the edge connection, starts a
 * NetworkMonitor with a ServerPacketHandler built around this activity, sends the activation
 * request and arms a timeout. Activation goes either over HTTPS (a code is fetched, then validated
 * for a device id) or over the socket, continuing in onActivationResult. The callbacks then post a
 * chain of messages to MainHandler: user info, sharing networks, then success. MainHandler runs on
 * the main thread, shows the failure or timeout dialogs and starts the next screen, while socket
 * writes are started on separate threads.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.network.ConnectionContext;
import com.obnetra.android.network.Connector;
import com.obnetra.android.network.MsgLocalizer;
import com.obnetra.android.network.NetworkMonitor;
import com.obnetra.android.network.ServerPacketHandler;
import com.obnetra.android.nwprotocols.EsdElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.utilities.GlobalConst;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class SigningIn extends Activity implements View.OnClickListener,
        Runnable,
        ServerPacketHandler.INetworkEventsHandler {
    private static final String TAG = "Registration";
    /**
     * What-codes for MainHandler messages; the values only need to differ from each other.
     */
    private static final int AUTHENTICATION_SUCCESS = 21;
    private static final int AUTHENTICATION_TIMEOUT = 22;
    private static final int AUTHENTICATION_FAILED  = 23;
    private static final int CONNECTION_FAILED      = 24;
    private static final int REQUEST_SHARING_NETWORKS = 25;
    private static final int REQUEST_USER_INFO      = 26;

/**
 * Created along with the activity on the main thread, so its messages are handled there; callbacks
 * from other threads post to it instead of touching views.
 */
private Handler mHandler = new MainHandler();
private SignallingClient mSignallingClient = new SignallingClient();
/**
 * Non-null while a worker is running; run() clears it at its end so a later onResume can start a
 * fresh one.
 */
private Thread mThread;
/**
 * Set by run() and cleared by disconnectEdge; every socket request checks it for null before
 * writing.
 */
private ConnectionContext mConnectionContext;
private ServerPacketHandler mPacketHandler;
private NetworkMonitor mNetworkMonitor;
private PackageManager mPackageManager;
private TelephonyManager mTelephonyManager;
private View mCancel;
private TextView mTopMessage;
/**
 * Read by MainHandler through isPaused(); dialogs are not shown while it is true.
 */
private boolean mPaused;
/**
 * Text of the failure dialog; the error callbacks set it before posting AUTHENTICATION_FAILED.
 */
private String mServerMessage;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        mPackageManager = getPackageManager();

        setContentView(R.layout.signing_in);

        // The header layout is picked at run time, and setLayoutResource has to come before
        // inflate() for the choice to take effect.
        final ViewStub header = (ViewStub) findViewById(R.id.header_stub);
        if (QikUtil.isTMobileVersion()) {
            header.setLayoutResource(R.layout.tmobile_header);
        } else {
            header.setLayoutResource(R.layout.qik_header);
        }
        header.inflate();

        mCancel = findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
        mTopMessage = (TextView) findViewById(R.id.subtitle);
        // A stored email marks sign-up (see isSignUp), which selects the subtitle text.
        mTopMessage.setText(getString(isSignUp() ? R.string.qtn_signing_up : R.string.Qik_Engine_Net_Engine_State_Changed_Authorizing));
    }

    @Override
    protected void onPause(){
        // Drops every pending message, including a pending timeout and queued request steps; only
        // a new worker started by onResume arms the timeout again.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        mPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // A second onResume while the worker is still connecting doesn't start another one.
        if (mThread == null) {
        mThread = new Thread(this);
        mThread.start();
        }
    }

    public void onClick(View view) {
        if (view == mCancel) {
            backToForm();
        }
    }

    private void backToForm() {
        // Cancel path: removes the timeout so no dialog follows, closes the connection in the
        // background and finishes without setting a result, so the caller gets RESULT_CANCELED.
        mHandler.removeMessages(AUTHENTICATION_TIMEOUT);
        closeConnection();
        finish();
    }

    /**
     * A stored email is the only thing that tells sign-up from sign-in: with one, the new-user
     * method and the sign-up ODR flag are used; without one, the existing-user ones.
     */
    private boolean isSignUp() {
        return getEmail() != null;
    }

    private void switchToVideoCamera() {
        // Success exit: starts HomeM2M with the extras below, closes the connection and finishes
        // with RESULT_FIRST_USER, so the caller can tell success from a cancel.
        mHandler.removeMessages(AUTHENTICATION_TIMEOUT);
                QLog.d(TAG, "switchToVideoCamera");

                Intent intent = new Intent();
                intent.setClass(this, HomeM2M.class);
                intent.setAction("NEED_UPDATE_APP");
                intent.putExtra("link", "market://details?id=" + getPackageName());
                intent.putExtra("required", true);
                intent.putExtra(HomeM2M.SUCCESSFUL_LOGIN, true);
                HomeM2M.SUCCESSFUL_LOGIN = "true";
                startActivity(intent);
                closeConnection();
                setResult(RESULT_FIRST_USER);
                finish();
    }

    public void run() {
        // Runs on the worker thread from onResume, so connecting and the first activation request
        // stay off the main thread.
        if (mPacketHandler == null)
            mPacketHandler = new ServerPacketHandler(this);
        // a resume after the worker ended starts over, so the earlier connection is closed first
        stopSession();
        disconnectEdge();
        
        // The stage flag stored in preferences (read through Status) is passed to Connector; a
        // null result means connecting failed and leads to CONNECTION_FAILED.
        mConnectionContext = Connector.connectEdge(Status.InStageMode(this), this.getApplicationContext ());
        Log.d (TAG, "ConnectionContext " + mConnectionContext);
        if(mConnectionContext != null) {
            // The monitor is given the connection and mPacketHandler, which was built with this
            // activity; it is started before the activation request is written.
            mNetworkMonitor = new NetworkMonitor(

                    mConnectionContext, mPacketHandler);
            mNetworkMonitor.start();

            requestActivationCode();
            // On the HTTPS path requestActivationCode returns only after both POSTs and the
            // session-start write, so the 60-second timeout starts after them; success, failure or
            // a timeout dialog removes it.
            mHandler.sendEmptyMessageDelayed(AUTHENTICATION_TIMEOUT, 60000L);
        } else {
            mHandler.sendEmptyMessage(CONNECTION_FAILED);
        }

        mThread = null;
}

/**
 * Writes get_all_networks on the socket, on a thread started by MainHandler; a write error posts
 * AUTHENTICATION_FAILED, and with no connection nothing is sent.
 */
private void requestSharingNetworks() {
        if (mConnectionContext != null) {
            try {
                QLog.i(TAG, "Request available networks");
                mSignallingClient.createGenericRequest("method", "get_all_networks").write(mConnectionContext.getSocketOutput());
            } catch(Exception e) {
                QLog.e(TAG, "Request sharing networks failed: " + e);
                mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
            }
        }
    }

    /**
     * Writes get_user_info on the socket the same way, on a thread started by MainHandler; errors
     * post AUTHENTICATION_FAILED.
     */
    private void requestUserInfo() {
        if (mConnectionContext != null) {
            try {
                QLog.i(TAG, "Request user info");
                mSignallingClient.createGenericRequest("method", "get_user_info").write(mConnectionContext.getSocketOutput());
            } catch(Exception e) {
                QLog.e(TAG, "Request user info failed: " + e);
                mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
            }
        }
    }
    
    /**
     * Asks for activation in one of two ways. With HTTPS support it posts the credentials, then
     * validates the returned code for a device id, all on this thread. Otherwise it writes an ODR
     * request on the socket and the flow continues in onActivationResult. An IOException or a
     * missing connection posts AUTHENTICATION_FAILED.
     */
    private void requestActivationCode() {
        if (mConnectionContext != null) {
            try {
                QLog.i(TAG, "Request activation code");
                if(QikUtil.isHttpsSupported()) {
                    QLog.d(TAG, "Using HTTPS protocol");

                    DefaultHttpClient httpclient = HttpUtils.init();
                    // existed is true for sign-in, so the POST uses register_existing_user; false
                    // sends register_new_user together with the stored email.
                    boolean existed = !isSignUp() ? true : false;
                    String activationcode = sendActivationRequest(httpclient, existed);
                    if (activationcode != null) {
                        startActivationSession(httpclient, activationcode);
                    } else {
                        mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
                    }
                } else {
                    if(!isSignUp()) {
                        // Both branches send the same fields; the last argument is true for an
                        // existing user (no stored email) and false for sign-up.
                        mSignallingClient.createODRRequest(getDeviceIMEI(), getPhoneNumber(), getEmail(), getUsername(), getPassword(), true).write(mConnectionContext.getSocketOutput());
                    } else {
                        mSignallingClient.createODRRequest(getDeviceIMEI(), getPhoneNumber(), getEmail(), getUsername(), getPassword(), false).write(mConnectionContext.getSocketOutput());
                    }
                }
            } catch(IOException e) {
                QLog.e(TAG, "Request activation code failed: " + e);
                mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
            }
        } else {
            mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
        }
        
    }

    /**
     * Posts the form to unregisteredDeviceRequest and returns the code value from a 200 response.
     * It returns null for 210, for any other status, or for a body with no code line, and the
     * caller treats null as failure. Network errors propagate as IOException.
     */
    private String sendActivationRequest(DefaultHttpClient httpclient, boolean isExisted) throws ClientProtocolException, IOException {
        String activationcode = null;


        Hosts hosts = new Hosts(getApplicationContext() );
        HttpPost httpRequest = new HttpPost( hosts.webAppUrlSecure()+ "devices/unregisteredDeviceRequest/");
        List<NameValuePair> params=new ArrayList <NameValuePair> ();
        if(isExisted) {
            params.add(new BasicNameValuePair("method", "register_existing_user"));
        } else {
            params.add(new BasicNameValuePair("method", "register_new_user"));
            params.add(new BasicNameValuePair("user_email", getEmail()));
        }
        params.add(new BasicNameValuePair("login", getUsername()));
        // The password comes from QikPrefferences, while the username and email are read from the
        // preferences file.
        params.add(new BasicNameValuePair("password", getPassword()));
        QLog.d(TAG, "Phone number="+getPhoneNumber());

        UrlEncodedFormEntity p_entity=new UrlEncodedFormEntity(params, HTTP.UTF_8);
        httpRequest.setEntity(p_entity);
        QLog.d(TAG, "RequestURI="+httpRequest.getURI().toString());
        QLog.d(TAG, "RequestMethod="+httpRequest.getMethod().toString());
        HttpResponse httpResponse=httpclient.execute(httpRequest);
        String status = httpResponse.getStatusLine().toString();
        QLog.d(TAG, "ResponseStatus="+status);
        if(httpResponse.getStatusLine().getStatusCode() == 200)
        {
            HttpEntity entity=httpResponse.getEntity();
            QLog.d(TAG, "Value="+entity.getContentType ().getValue().toString());
            // The body is read as key=value lines; see getValue.
            activationcode = getValue(entity, "code");
            QLog.i(TAG, "activation code = " + activationcode);
        } else if(httpResponse.getStatusLine().getStatusCode() == 210){
            QLog.i(TAG, "failure");
        } else {
            QLog.e(TAG, "unexpeced response code: " + status);
        }

        return activationcode;
    }

    /**
     * Scans the body line by line. In each line it takes the text after the first occurrence of
     * key=, and the last matching line wins. For example, lines "code=A1" and "code=B2" give "B2",
     * "x=1 code=A1 y" gives "A1 y", and the key "code" also matches "zipcode=9", giving "9". It
     * returns null when getContentLength is zero or negative (unknown), when no line matches, or
     * when reading fails.
     */
    private String getValue(HttpEntity entity, String key) {
        String value = null;

        if (entity.getContentLength() > 0) {
            try {
                BufferedReader response = new BufferedReader(
                        new InputStreamReader(entity.getContent(), "UTF-8"));
                String line;
                String keyEquals = key + "=";
                while ((line = response.readLine()) != null) {
                    int keyIdx = line.indexOf(keyEquals);
                    if (keyIdx != -1) {
                        value = line.substring(keyIdx + keyEquals.length());
                    }
                }
            } catch (Exception e) {
                QLog.e(TAG, e.toString());
            }
        }
        return value;
    }
    
    /**
     * Socket path: sends the activation request with the code from onActivationResult, plus the
     * client version, platform and model.
     */
    private void startActivationSession(String code) {
            if (mConnectionContext != null) {
                    try {
                            QLog.i(TAG, "Start activation session");
                            mSignallingClient.createActivateRequest(code, getClientVersion(), Version.getPlatform(), getModel())
                    .write(mConnectionContext.getSocketOutput());
                    } catch(IOException e) {
                            QLog.e(TAG, "Start activation session failed: " + e);
                            mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
                    }
            } else {
                    mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
            }
    }

    /**
     * HTTPS path, still on the worker thread: posts the code to validateAndRegister and reads
     * deviceId from a 200 response. It then calls onSessionStart itself to store the id and
     * schedule the user-info step, and writes the session-start request on the socket. Any other
     * status posts AUTHENTICATION_FAILED and returns before anything is stored.
     */
    private void startActivationSession(DefaultHttpClient httpclient, String code) {
        if (mConnectionContext != null) {
            try {
                QLog.i(TAG, "Start activation session");

                Hosts hosts = new Hosts(getApplicationContext());
                HttpPost httpRequest = new HttpPost( hosts.webAppUrlSecure()+ "devices/validateAndRegister");

                QLog.d(TAG, "code="+code);

                List<NameValuePair> params=new ArrayList <NameValuePair> ();
                params.add(new BasicNameValuePair("code",  URLEncoder.encode(code, "utf8")));

                UrlEncodedFormEntity p_entity=new UrlEncodedFormEntity(params, HTTP.UTF_8);
                httpRequest.setEntity(p_entity);
                QLog.d(TAG, "RequestURI="+httpRequest.getURI().toString());
                QLog.d(TAG, "RequestMethod="+httpRequest.getMethod().toString());
                HttpResponse httpResponse=httpclient.execute(httpRequest);
                String status = httpResponse.getStatusLine().toString();
                QLog.d(TAG, "ResponseStatus="+status);
                HttpEntity entity=httpResponse.getEntity();
                QLog.d(TAG, "Value="+entity.getContentType ().getValue().toString());
                String deviceId = null;
                if(httpResponse.getStatusLine().getStatusCode() == 200)
                {
                    deviceId = getValue(entity, "deviceId");
                    QLog.i(TAG, "device id = " + deviceId);
                } else {
                    QLog.e(TAG, "unexpeced response code: " + status);
                    mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
                    return;
                }

                // A local call, not a server callback; it queues REQUEST_USER_INFO one second out.
                onSessionStart(null, deviceId);

                mSignallingClient.createSessionStartRequest(deviceId,
                        getClientVersion(), Version.getPlatform(), getModel(), new int[0])
            .write(mConnectionContext.getSocketOutput());

            } catch(IOException e) {
                QLog.e(TAG, "Start activation session failed: " + e);
                mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
            }
        } else {
            mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
        }
    }

    @Override
    public void onActivationResult(boolean isSuccessful, String data,
                    int errorCode) {
        // Success continues the socket path with data as the activation code; on failure
        // MsgLocalizer turns the server's error code and text into the dialog message.
        if (isSuccessful) {
            if(QikUtil.isHttpsSupported()) {
                Assert.assertTrue(false);
            } else {
                startActivationSession(data);
            }
        } else {
            mServerMessage = MsgLocalizer.GetMessage(this, errorCode, data);
            mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
        }
    }

    /**
     * Returns null if the package isn't found; the request builders and Version.parseVersion then
     * receive null.
     */
    private String getClientVersion() {
            try {
                    return mPackageManager.getPackageInfo(getPackageName(),0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                    QLog.e(TAG, "Get client version failed: " + e);
            }
            return null;
    }

    private String getModel() {
            return Build.MODEL;
    }

    /**
     * Returns prefix plus phone only when the stored phone is longer than 6 characters: "1234567"
     * yields prefix + "1234567", while "123456" yields null.
     */
    private String getPhoneNumber() {
            SharedPreferences settings = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
            if (settings.getString("phone",null) != null
                    && settings.getString("phone",null).length() > 6)
            return settings.getString("prefix",null)+settings.getString("phone",null);
            else
                    return null;
    }
        
    private String getDeviceIMEI() {
            // Device id from TelephonyManager, sent in the socket ODR request.
            return mTelephonyManager.getDeviceId();
    }

    private String getPassword() {
        return QikPrefferences.getPassword();
            }

    private String getUsername() {
            SharedPreferences settings = getSharedPreferences(getString(R.string.file_preferences), Activity.MODE_PRIVATE);
        return settings.getString("username", null);
            }

    private String getEmail() {
            SharedPreferences settings = getSharedPreferences(getString(R.string.file_preferences), Activity.MODE_PRIVATE);
        return settings.getString("email", null);
            }

    @Override
    public void onChatMessage(String author, String text) {
    }

    @Override
    public void onNetworkError(String networkerror) {
            // Any network error ends the attempt with the generic auth-failed message; the error
            // detail is only logged.
            mServerMessage = getString(R.string.Qik_Engine_Timer_Event_Auth_failed);
            mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
            QLog.e(TAG, "Edge reports error: " + networkerror);
    }

    @Override
    public void onNetworkErrorAssetDeleted(int refId) {
    }

    @Override
    public void onNetworkErrorAuthenticationFailed() {
        mServerMessage = getString(R.string.Qik_Engine_Timer_Event_Auth_failed);
        mHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
    }

    @Override
    public void onNetworkErrorAssetDoesNotExist(int refId) {
    }

    @Override
    public void onProfileURL(String profileUrl, String hasVerifiedPhone, String verificationUrl) {
        // Always stores the profile URL. The verification URL and flag are stored only when both
        // are non-null, and the flag is true only for the exact string "true". It then posts
        // REQUEST_SHARING_NETWORKS, the next step of the chain.
        SharedPreferences settings = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
        SharedPreferences.Editor prefrEdit = settings.edit();
        prefrEdit.putString("user_profile_url", profileUrl);
        if ((verificationUrl != null) && (hasVerifiedPhone != null)) {
            prefrEdit.putString("user_phone_verification_url", verificationUrl);
            prefrEdit.putBoolean("user_has_verified_phone", (hasVerifiedPhone.equals("true")));
            QLog.v(TAG, "onProfileURL:" + profileUrl + " isVerified:" + hasVerifiedPhone);
        }
        prefrEdit.commit();
        mHandler.sendEmptyMessage(REQUEST_SHARING_NETWORKS);
    }

    @Override
    public void onServerTime(int servertime) {
    }

    @Override
    public void onSessionStart(String sessionId) {
    }

    @Override
    public void onSessionStart(String sessionId, String deviceId) {
                // Stores the device id and asks for user info one second later through
                // MainHandler, which sends the request on a separate thread.
                QikPrefferences.setDeviceId(deviceId);
                mHandler.sendEmptyMessageDelayed(REQUEST_USER_INFO, 1000);
    }

    /**
     * Closes and forgets the connection; a second call does nothing.
     */
    private void disconnectEdge() {
            if (mConnectionContext != null) {
                    mConnectionContext.close();
                    mConnectionContext = null;
            }
    }

    /**
     * Writes session-end while the connection is still open, so it must run before disconnectEdge.
     * A write failure is only logged, so the disconnect still happens.
     */
    private void stopSession() {
        if (mConnectionContext != null) {
            try {
                mSignallingClient.createSessionEndRequest()
                    .write(mConnectionContext.getSocketOutput());
            } catch(IOException e) {
                QLog.e(TAG, "Stop session failed: " + e);
            }
        }
    }

    /**
     * Runs both steps on a new thread so main-thread callers don't write to the socket; the
     * activity may already be finished when it completes.
     */
    private void closeConnection() {
            new Thread() {
                    public void run() {
                            stopSession();
                            disconnectEdge();
                    }
            }.start();
    }
    
    /**
     * Main-thread state machine for the sign-in steps. Once timeoutHappens is set, every later
     * message is ignored. noTimeout is set on success or failure, so a timeout message that still
     * fires shows nothing.
     */
    private class MainHandler extends Handler {
        private boolean noTimeout = false;
        private boolean timeoutHappens = false;
        @Override
        public void handleMessage(Message msg) {
            QLog.i(TAG, "Message: " + msg);
            if(!timeoutHappens) {
                switch(msg.what) {
                case REQUEST_SHARING_NETWORKS:
                    // Socket writes are moved off the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            requestSharingNetworks();
                        }
                    }.start();
                    break;
                case REQUEST_USER_INFO:
                    new Thread() {
                        @Override
                        public void run() {
                            requestUserInfo();
                        }
                    }.start();
                    break;
                case AUTHENTICATION_SUCCESS:
                    QLog.d(TAG, "case AUTHENTICATION_SUCCESS");
                    mHandler.removeMessages(AUTHENTICATION_TIMEOUT);
                    noTimeout = true;
                    if (!timeoutHappens) {
                        // When support20 is true, account setup runs on the app executor and its
                        // result comes back through mHandler.post. Runnables posted that way
                        // bypass handleMessage, so the timeoutHappens check doesn't apply to them.
                        if (QikUtil.support20()) {
                            ((QikApp)getApplication()).getExecutorService().execute( new Runnable(){
                                public void run() {
                                    final AuthUtil authUtil = AuthUtil.getInstance();
                                    boolean error = false;
                                    try {
                                        // Existing accounts are removed before the user is
                                        // authorized; any exception finishes the screen without
                                        // setting a result.
                                        authUtil.removeQikAccounts();
                                        authUtil.authorizeAnroidAccount(getUsername(), getIntent());
                                    } catch (Exception ex) {
                                        QLog.e(TAG, ex.toString());
                                        ex.printStackTrace();
                                        error = true;
                                    }
                                    final boolean error2 = error;
                                    mHandler.post(new Runnable(){
                                        public void run() {
                                            if (error2) {
                                                SigningIn.this.finish();
                                                return;
                                            }
                                            // When the intent asks for account authorization,
                                            // RESULT_AUTHENTICATION goes back to the caller
                                            // instead of opening the next screen.
                                            if (authUtil.isAuthorizingAndroidAccount (getIntent())) {
                                                setResult(GlobalConst.RESULT_AUTHENTICATION);
                                                SigningIn.this.finish();
                                                return;
                                            }
                                            switchToVideoCamera ();
                                        }
                                    });
                                }
                            } );
                        } else {
                            switchToVideoCamera ();
                        }
                    }
                    break;
                case AUTHENTICATION_TIMEOUT:
                    mHandler.removeMessages(AUTHENTICATION_TIMEOUT);
                    // Skipped after success or failure (noTimeout) or while paused; dismissing the
                    // dialog leads to backToForm.
                    if (!noTimeout && !isPaused()) {
                        timeoutHappens = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(SigningIn.this);
                        builder.setMessage(R.string.qtn_authentication_timeout);
                        builder.setPositiveButton(R.string.id_ok, null);
                        AlertDialog dlg = builder.create();
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                backToForm();
                            }
                        });
                        dlg.show();
                    }
                    break;
                case AUTHENTICATION_FAILED:
                    // noTimeout keeps a later timeout silent; the dialog is skipped if a timeout
                    // dialog already showed or the screen is paused.
                    noTimeout = true;
                    mHandler.removeMessages(AUTHENTICATION_TIMEOUT);
                    if (!timeoutHappens && !isPaused()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SigningIn.this);
                        builder.setMessage(mServerMessage);
                        builder.setPositiveButton(R.string.id_ok, null);
                        AlertDialog dlg = builder.create();
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                backToForm();
                            }
                        });
                        dlg.show();
                    }
                    break;
                case CONNECTION_FAILED:
                    noTimeout = true;
                    mHandler.removeMessages(AUTHENTICATION_TIMEOUT);
                    // run posts this only when connecting fails, before any timeout is armed.
                    // Dismissing the dialog returns to the form and opens the wireless settings,
                    // and NO_HISTORY keeps that screen out of the history once the user leaves it.
                    if (!isPaused()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SigningIn.this);
                        builder.setMessage(R.string._qtn_connection_error);
                        builder.setPositiveButton(R.string.id_ok, null);
                        AlertDialog dlg = builder.create();
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                backToForm();
                                SigningIn.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                            }
                        });
                        dlg.show();
                    }
                    break;
                default:
                    QLog.v(TAG, "Unhandled message: " + msg.what);
                    break;

                }
            }
        }
    }

        @Override
        public void onNetworkAvailability(String networkname, int authorizationStatus) {
                // a null network name marks the end of the list
                if (networkname==null) {
                    mHandler.sendEmptyMessage(AUTHENTICATION_SUCCESS);
                } else {
                    QLog.v(TAG, "Network availability: " + networkname + "=" + authorizationStatus);
                    SharedPreferences settings = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
                    SharedPreferences.Editor prefrEdit = settings.edit();
                    // Each network name becomes its own int key in the preferences file, holding
                    // its authorization status and overwriting any earlier value.
                    prefrEdit.putInt(networkname,authorizationStatus);
                    prefrEdit.commit();
                }
        }
        @Override
        public void onLocationPrecision(String precisionString) {
        }
    @Override
    public void onStreamStart(String streamIdString, UuidElement conversationUuid, int refId) {
    }
    
    /**
     * Keeps the version check in onUpdateAvailable switched on.
     */
    private static final boolean VERIFY_VERSIONS = true;
    
    @Override
    public void onUpdateAvailable(String link, String latest, boolean required)
    {
        // проверяем что нужно предложить обновить клиент
        // - получаем версию текущего клиента
        // - получаем новую версию (пришла в сигнализации)
        // об обновлении клиента сообщаем только когда
        // - текущая версия клиента меньше новой версии с сервера
        if (VERIFY_VERSIONS) {
            // The update screen opens only when the versions differ and current.isOlder(available)
            // is true. If either version fails to parse, the exception is logged and the screen
            // opens anyway.
            Version current = null;
            try {
                current = Version.parseVersion(getClientVersion());
                Version available = Version.parseVersion(latest);
                boolean proceed = true;
                if (current.equals(available)) proceed = false;
                else if (!current.isOlder(available)) proceed = false;
                if (!proceed) return;
            } catch (Exception ex) {
                QLog.e(TAG, "Couldn't compare versions: " + ex);
            }
        }
        // Started for a result so onActivityResult can finish this screen when the update screen
        // returns RESULT_CANCELED, which that screen sets as its default.
        Intent bob = new Intent(this, UpdateAvailable.class);
        bob.setAction("NEED_UPDATE_APP");
        bob.putExtra("link", "market://details?id=" + getPackageName());
        bob.putExtra("required", required);
        startActivityForResult(bob, UpdateAvailable.UPDATE_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == UpdateAvailable.UPDATE_REQUEST_CODE && resultCode == RESULT_CANCELED)
            finish();
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onDeliveryReport(String streamIdString, int packetType, byte[] bytes) {
    }

    @Override
    public void onDeliveryReport(int deliveryId, int packetType, byte[] bytes) {
    }

    @Override
    public void onResOk(int refId) {
    }

    @Override
    public void onRichObject(String query, int version, EsdElement objectValue) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back, on both key down and key up, goes to the cancel button and so takes the backToForm
        // path; the return value is performClick's.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return mCancel.performClick();
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Read by MainHandler before it shows any dialog.
     */
    public boolean isPaused(){
        return mPaused;
    }
}
