/*
 * Update prompt: its button opens the link passed as an intent extra and marks the application as
 * updating. onDestroy clears that mark again.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obnetra.android.utilities.QLog;

public class UpdateAvailable extends Activity {

    final public static int UPDATE_REQUEST_CODE = 1111;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QLog.d("UpdateAvailable", "onCreate");
        setContentView(R.layout.update);
        final String link = (String) getIntent().getCharSequenceExtra("link");
            ((Button) findViewById(R.id.btn_gomarket)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ((QikApp)getApplication()).setUpdating(true);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        });
             // The exit button is hidden, leaving the link button and Back.
             findViewById(R.id.btn_exit).setVisibility(View.GONE);

        // Default result; SigningIn finishes itself when this screen returns RESULT_CANCELED, and
        // nothing here sets another result.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        QikApp app = (QikApp)getApplication();
        if (app != null) {
            app.setUpdating(false);
        }
        super.onDestroy(); 
    }
}
