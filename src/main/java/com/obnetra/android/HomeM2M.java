/*
 * Update prompt screen. If the static login flag SUCCESSFUL_LOGIN reads "false", it starts Welcome
 * and finishes. Otherwise it shows the update layout, whose single visible button opens this app's
 * market page.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.obnetra.android.utilities.QLog;

public class HomeM2M extends Activity{

	public static final int UPDATE_REQUEST_CODE = 1111;

	public static String SUCCESSFUL_LOGIN = "false";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QLog.d("UpdateApp", "onCreate");

		// finish() only schedules the close, so the layout and button setup below still run in
		// this same call.
		if(checkFirstLaunch()) {
			Intent i = new Intent();
			i.setClass(this, Welcome.class);
			startActivity(i);
			finish();
		}

		setContentView(R.layout.updateapp);
		final String link = "market://details?id=" + getPackageName();

		Button btnUpdate = ((Button) findViewById(R.id.btn_gomarket));
		Button btnExit = ((Button) findViewById(R.id.btn_exit));
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((QikApp) getApplication()).setUpdating(true);
				// The app-wide updating flag set just above stays true until onDestroy clears it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(intent);
			}
		});
		btnExit.setVisibility(View.GONE);

		// A caller that started this screen for a result gets RESULT_CANCELED unless a later call
		// sets another result.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onResume() {
		QLog.d("UpdateApp", "## Activity: UpdateApp: onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		QikApp app = (QikApp) getApplication();
		if (app != null) app.setUpdating(false);
		super.onDestroy();
	}

	public boolean checkFirstLaunch() {
		Log.d("UpdateApp", "Logged in " + SUCCESSFUL_LOGIN);
		// True only for the exact text "false"; any other value, such as "true", keeps the user on
		// the update screen.
		return SUCCESSFUL_LOGIN.equals("false");
	}
}
