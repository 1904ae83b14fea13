/*
 * Prints each screen reached and each alert or toast shown, and asserts nothing. Control goes from
 * HomeM2M to Welcome, then, for each job given, through its form to SigningIn and every activity
 * SigningIn starts, with Host.runUntil pumping the main looper while the edge connection works on
 * other threads. The "server" preference is set before HomeM2M starts, so Connector finds the edge
 * server.
 */
package com.obnetra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.obnetra.android.utilities.QikUtil;

import edge.EdgeServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does: QikApp, then the launcher activity HomeM2M, which on a first
 * launch opens Welcome. The edge stand-in runs beside it (or -Dedge=host:port names one already
 * running) and the "server" setting points at it. With -Dsignup=user,password,email and/or
 * -Dsignin=user,password the user goes on from Welcome; -Dlatest=VERSION makes the stand-in offer
 * that client version. Not part of the test run:
 *
 *     mvn -B test -Dtest=Launch -Dsignup=ann,secret,ann@example.com -Dsignin=ann,secret
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static <T extends Activity> T reached(T screen) {
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        return screen;
    }

    /**
     * Builds whichever Activity subclass the intent's component names; asSubclass throws
     * ClassCastException for any other class.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        return reached(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get());
    }

    /** The latest alert and toast, each printed once. */
    private static void printShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.reset();
        ShadowToast.reset();
    }

    @Test
    public void start() throws Exception {
        Host.install();
        // With no edge property an EdgeServer starts on port 0, so the system picks a free port,
        // which getPort then reports.
        String server = System.getProperty("edge", "");
        EdgeServer edge = null;
        if (server.isEmpty()) {
            edge = new EdgeServer(0, System.getProperty("latest")).start();
            server = "localhost:" + edge.getPort();
        }
        QikUtil.getSharedPreferences().edit().putString("server", server).commit();
        System.out.println("Edge server: " + server);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeM2M home = reached(Robolectric.buildActivity(HomeM2M.class, launcher).setup().get());
        Activity welcome = open(shadowOf(home).getNextStartedActivity());
        for (String job : new String[] {"signup", "signin"}) {
            String value = System.getProperty(job);
            if (value == null) continue;
            // split with -1 keeps empty fields and copyOf pads with null, so "u,p" becomes [u, p,
            // null] and no email is given.
            String[] fields = Arrays.copyOf(value.split(",", -1), 3);
            welcome.findViewById(job.equals("signup") ? R.id.create : R.id.sign_in).performClick();
            Activity form = open(shadowOf(welcome).getNextStartedActivity());
            SigningIn signingIn = Host.submit(form, job.equals("signup") ? R.id.sign_up_button : R.id.sign_in_button,
                    job.equals("signup") ? fields[2] : null, fields[0], fields[1]);
            // Null when the form started nothing, as after a failed field check; its alert or
            // toast is printed and the next job runs.
            if (signingIn == null) {
                printShown();
                continue;
            }
            reached(signingIn);
            // Waits for SigningIn to finish or raise an alert; after 20 s runUntil returns false
            // and the run goes on regardless.
            Host.runUntil(() -> signingIn.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
            printShown();
            // Opens every activity SigningIn started, in order; intents with no component are
            // skipped because open needs a class name.
            for (Intent next; (next = shadowOf(signingIn).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) open(next);
            }
        }
        // Only a server this test started is closed; one named by -Dedge is left running.
        if (edge != null) edge.close();
    }
}
