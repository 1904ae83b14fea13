/*
 * Drives the sign-up and sign-in screens end to end under Robolectric against a local EdgeServer,
 * checking which activities each attempt starts, the result codes it sets, what it leaves in
 * preferences and the account manager, and the failure dialogs it shows. Before each test
 * startEdge brings up a fresh server on a free port and points Host at it, and stopEdge closes
 * whichever server is current afterward. Tests that need other behaviour close and restart the
 * server with a latest version, or point Host at another port. signUp and signIn submit a form and
 * return the SigningIn activity, whose outcome is read with Host.runUntil, started and failure.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import com.obnetra.android.utilities.QikPrefferences;

import edge.EdgeServer;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class SigningInTest {
    /**
     * Replaced by each startEdge call, so stopEdge always closes the most recently started server.
     */
    private EdgeServer edge;

    @Before
    public void startEdge() throws Exception {
        // Host.install runs before any server is started or pointed at.
        Host.install();
        // A null latest version is the default; only onlyANewerVersionIsOffered restarts with one
        // set.
        startEdge(null);
    }

    private void startEdge(String latestVersion) throws Exception {
        // Port 0 lets the system choose a free port, so the real port is read back with getPort
        // rather than fixed.
        edge = new EdgeServer(0, latestVersion).start();
        Host.pointAtEdge(edge.getPort());
    }

    @After
    public void stopEdge() throws Exception {
        edge.close();
    }

    private SigningIn signUp(String email, String user, String password) {
        return Host.submit(Robolectric.setupActivity(SignUp.class), R.id.sign_up_button, email, user, password);
    }

    private SigningIn signIn(String user, String password) {
        // Same path as signUp, with a null email and the sign-in button.
        return Host.submit(Robolectric.setupActivity(SignIn.class), R.id.sign_in_button, null, user, password);
    }

    /** The activities started, by class name, or by action for an implicit intent. */
    private static Map<String, Intent> started(Activity activity) {
        Map<String, Intent> started = new HashMap<>();
        // getNextStartedActivity removes each intent it returns, so a second call on the same
        // activity sees only intents started since; two intents with the same key keep only the
        // last.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Explicit intents are keyed by component class name; implicit ones, such as the
            // wireless settings action, by their action.
            started.put(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction(), i);
        }
        return started;
    }

    /** Waits for the failure dialog, returns its message, and dismisses it. */
    private static String failure(SigningIn signingIn) throws Exception {
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        // The boolean is not needed here because the next line asserts the same condition.
        Host.runUntil(signingIn::isFinishing);
        assertTrue(signingIn.isFinishing());
        // Without this reset the next failure call would find this dismissed dialog at once and
        // return its stale message.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void signUpActivatesAndOpensHome() throws Exception {
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        welcome.findViewById(R.id.create).performClick();
        // The intent Welcome started is reused to build SignUp and later to deliver the result
        // back to Welcome.
        Intent toSignUp = shadowOf(welcome).getNextStartedActivity();
        SignUp signUp = Robolectric.buildActivity(SignUp.class, toSignUp).setup().get();
        SigningIn signingIn = Host.submit(signUp, R.id.sign_up_button, "ann@example.com", "ann", "secret");
        assertTrue(Host.runUntil(signingIn::isFinishing));

        // Only HomeM2M is started, because the default server was started with no latest version.
        assertEquals(Set.of(HomeM2M.class.getName()), started(signingIn).keySet());
        // A plain sign-up ends with result code 1; the account-settings flow below ends with 2.
        assertEquals(1, shadowOf(signingIn).getResultCode());
        assertNotNull(QikPrefferences.getDeviceId());
        SharedPreferences prefs = signingIn.getSharedPreferences(signingIn.getString(R.string.file_preferences), 0);
        assertEquals("http://localhost/m/u/ann", prefs.getString("user_profile_url", null));
        assertNull(prefs.getString("password", null));
        assertEquals("http://localhost/m/u/ann/verify", prefs.getString("user_phone_verification_url", null));
        assertEquals(0, prefs.getInt("twitter", -1));
        assertEquals("ann", AccountManager.get(signingIn).getAccountsByType(signingIn.getString(R.string.account_type))[0].name);

        // SignUp receiving code 1 finishes with 1, and Welcome receiving 1 finishes with
        // RESULT_FIRST_USER, which is also 1, so the code is passed up the chain.
        shadowOf(signUp).receiveResult(new Intent(signUp, SigningIn.class), 1, null);
        assertTrue(signUp.isFinishing());
        assertEquals(1, shadowOf(signUp).getResultCode());
        shadowOf(welcome).receiveResult(toSignUp, 1, null);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(welcome).getResultCode());
    }

    @Test
    public void signingUpForTheAccountSettingsAnswersTheirRequest() throws Exception {
        // A one-element array lets the anonymous callback store the bundle, since captured locals
        // must be effectively final.
        Bundle[] answer = new Bundle[1];
        // The response goes in under the "accountAuthenticatorResponse" key, the extra name
        // AccountManager uses for an authenticator response.
        Intent request = new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_authenticate))
                .putExtra("accountAuthenticatorResponse", new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Default() {
                    @Override
                    public void onResult(Bundle result) {
                        answer[0] = result;
                    }
                }));
        Welcome welcome = Robolectric.buildActivity(Welcome.class, request).setup().get();
        welcome.findViewById(R.id.create).performClick();
        SignUp signUp = Robolectric.buildActivity(SignUp.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        SigningIn signingIn = Host.submit(signUp, R.id.sign_up_button, "fay@example.com", "fay", "pw");
        assertTrue(Host.runUntil(signingIn::isFinishing));
        assertEquals(2, shadowOf(signingIn).getResultCode());
        assertEquals("fay", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void signInChecksTheAccount() throws Exception {
        // Waiting for the sign-up to finish makes sure bob's account exists before the sign-ins.
        assertTrue(Host.runUntil(signUp("bob@example.com", "bob", "pw1")::isFinishing));

        SigningIn signingIn = signIn("bob", "pw1");
        assertTrue(Host.runUntil(signingIn::isFinishing));
        assertEquals(Set.of(HomeM2M.class.getName()), started(signingIn).keySet());

        // A wrong password gives the fixed message; signing up again with the same user name but a
        // new email gives srv_smth_exists.
        assertEquals("Wrong user name or password", failure(signIn("bob", "wrong")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.srv_smth_exists),
                failure(signUp("bob2@example.com", "bob", "pw2")));
    }

    @Test
    public void noConnectionTimeoutAndCancelReturnToTheForm() throws Exception {
        // Opening and closing a socket leaves a port with no listener, so the connection is
        // refused, the connection error dialog appears and the wireless settings screen is
        // started.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Host.pointAtEdge(closed.getLocalPort());
        SigningIn signingIn = signIn("carl", "pw");
        assertEquals(signingIn.getString(R.string._qtn_connection_error), failure(signingIn));
        assertEquals(Set.of(Settings.ACTION_WIRELESS_SETTINGS), started(signingIn).keySet());

        // This socket listens but is never accepted from or answered, so the connection opens but
        // no reply comes and the authentication timeout message is shown.
        try (ServerSocket silent = new ServerSocket(0)) {
            Host.pointAtEdge(silent.getLocalPort());
            signingIn = signIn("carl", "pw");
            assertEquals(signingIn.getString(R.string.qtn_authentication_timeout), failure(signingIn));
        }

        Host.pointAtEdge(edge.getPort());
        signingIn = signUp("carl@example.com", "carl", "pw");
        // A device id with one connection still open means activation is done but sign-in is still
        // running, so back must finish the activity and the server must see that connection
        // closed.
        assertTrue(Host.runUntil(() -> QikPrefferences.getDeviceId() != null)); // activated, still signing in
        assertEquals(1, edge.getOpenConnections());
        signingIn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(signingIn.isFinishing());
        assertTrue(Host.runUntil(() -> edge.getOpenConnections() == 0));
    }

    @Test
    public void resumingSignsInAgainOnANewConnection() throws Exception {
        assertTrue(Host.runUntil(signUp("gus@example.com", "gus", "pw")::isFinishing));
        // Clearing the device id lets the next activation be seen as it becoming non-null again.
        QikPrefferences.setDeviceId(null);
        SigningIn signingIn = signIn("gus", "pw");
        assertTrue(Host.runUntil(() -> QikPrefferences.getDeviceId() != null)); // activated, the worker has ended
        // Pausing and resuming after activation must still reach HomeM2M and leave no connection
        // open on the server.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(signingIn);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(signingIn);
        assertTrue(Host.runUntil(signingIn::isFinishing));
        assertEquals(Set.of(HomeM2M.class.getName()), started(signingIn).keySet());
        assertTrue(Host.runUntil(() -> edge.getOpenConnections() == 0));
    }

    @Test
    public void onlyANewerVersionIsOffered() throws Exception {
        // With latest version 2.0.0 SigningIn starts UpdateAvailable with a market link; with
        // 1.0.0 it starts only HomeM2M.
        edge.close();
        startEdge("2.0.0");
        SigningIn signingIn = signUp("dan@example.com", "dan", "pw");
        assertTrue(Host.runUntil(signingIn::isFinishing));
        Intent update = started(signingIn).get(UpdateAvailable.class.getName());
        assertEquals("market://details?id=com.obnetra.android", update.getStringExtra("link"));

        edge.close();
        startEdge("1.0.0");
        signingIn = signUp("eve@example.com", "eve", "pw");
        assertTrue(Host.runUntil(signingIn::isFinishing));
        assertEquals(Set.of(HomeM2M.class.getName()), started(signingIn).keySet());
    }
}
