package com.obnetra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import edge.EdgeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its host does: QikApp, then the launcher activity HomeM2M, which on a first
 * launch opens Welcome. The edge stand-in runs beside it and the "server" setting points at it.
 * With -Dsignup=user,password,email or -Dsignin=user,password the user goes on from Welcome.
 * With -Dlatest=VERSION the stand-in offers that client version. Not part of the test run:
 *
 *     mvn -B test -Dtest=Launch -Dsignup=ann,secret,ann@example.com
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static void reached(Activity screen) {
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    }

    @Test
    public void start() throws Exception {
        Host.install();
        EdgeServer edge = new EdgeServer(0, System.getProperty("latest")).start();
        Host.pointAtEdge(edge.getPort());
        System.out.println("Edge stand-in on localhost:" + edge.getPort());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeM2M home = Robolectric.buildActivity(HomeM2M.class, launcher).setup().get();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, shadowOf(home).getNextStartedActivity()).setup().get();
        reached(welcome);

        String signup = System.getProperty("signup");
        String signin = System.getProperty("signin");
        SigningIn signingIn;
        if (signup != null && !signup.isEmpty()) {
            String[] f = signup.split(",");
            welcome.findViewById(R.id.create).performClick();
            Activity form = Robolectric.buildActivity(SignUp.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
            reached(form);
            signingIn = Host.submit(form, R.id.sign_up_button, f[2], f[0], f[1]);
        } else if (signin != null && !signin.isEmpty()) {
            String[] f = signin.split(",");
            welcome.findViewById(R.id.sign_in).performClick();
            Activity form = Robolectric.buildActivity(SignIn.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
            reached(form);
            signingIn = Host.submit(form, R.id.sign_in_button, null, f[0], f[1]);
        } else {
            edge.close();
            return;
        }
        reached(signingIn);
        Host.runUntil(() -> signingIn.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        for (Intent next; (next = shadowOf(signingIn).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                reached(Robolectric.buildActivity(screen, next).setup().get());
            }
        }
        edge.close();
    }
}
