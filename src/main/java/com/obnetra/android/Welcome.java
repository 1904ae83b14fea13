/*
 * Shows the entry screen, with sign-in and create-account buttons under a header chosen by build
 * variant, and deletes the QikUtil ini file when it is created. Each button starts SignIn or
 * SignUp for a result. If this screen was started with the authenticate action, the launching
 * intent is passed on as the "AuthIntent" extra. onActivityResult then decides whether this screen
 * closes. The options menu has an about dialog, plus a dev lab entry when QikUtil.isDev() is true.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;

import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.utilities.GlobalConst;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;

public class Welcome extends Activity implements View.OnClickListener {

	/**
	 * Dialog id built by onCreateDialog and shown from the about menu item.
	 */
	public static final int DIALOG_ABOUT = 1;
	/**
	 * The dev lab item has an intent attached, so only ABOUT is handled in onOptionsItemSelected.
	 */
	private static final int DEV_LAB = Menu.FIRST;
	private static final int ABOUT = Menu.FIRST+1;
	private View mSignIn;
	private View mCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);

		// The stub needs its layout set before inflate, which replaces it in the view hierarchy.
		ViewStub stub = (ViewStub) findViewById(R.id.header_stub);

		if (QikUtil.isTMobileVersion())
			stub.setLayoutResource(R.layout.tmobile_header);
		else
			stub.setLayoutResource(R.layout.qik_header);

		stub.inflate();

		mSignIn = findViewById(R.id.sign_in);
		mSignIn.setOnClickListener(this);

		mCreate = findViewById(R.id.create);
		mCreate.setOnClickListener(this);


        //delete the Qik ini file if it exists
        File file = QikUtil.getQikIniFile();
        if (file.exists())
            file.delete();

	}

	public void onClick(View v) {
		Intent intent = new Intent();

		// The launching intent is passed on so the next screen can reach its extras, as AuthUtil
		// does when it reads "AuthIntent".
		if (getIntent() != null
				&& getString(R.string.action_authenticate).equals(
						getIntent().getAction())) {
			intent.putExtra("AuthIntent", getIntent());
		}
		// Request codes 0 and 1 are never checked in onActivityResult; only the result code
		// matters there.
		if (v == mSignIn) {
			intent.setClass(this, SignIn.class);
			startActivityForResult(intent, 0);
		} else if (v == mCreate) {
			intent.setClass(this, SignUp.class);
			startActivityForResult(intent, 1);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER is passed on before closing. RESULT_AUTHENTICATION closes with no
		// result set. Any other value keeps this screen open.
		if (resultCode == RESULT_FIRST_USER) {
			setResult(RESULT_FIRST_USER);
			finish();
		} else if (resultCode == GlobalConst.RESULT_AUTHENTICATION) {
			finish();
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (QikUtil.isDev()) {
			// The attached intent starts DevLab directly, so onOptionsItemSelected passes this
			// item to the superclass.
			menu.add(0, DEV_LAB, 0, "Dev Lab").setIcon(android.R.drawable.ic_menu_manage).setIntent(
					new Intent(this, DevLab.class));
		}

		menu.add(0, ABOUT, 0, R.string.qtn_qik_about);

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_ABOUT:
				dialog = DialogBuilder.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int itemId = item.getItemId();

		if (itemId == ABOUT) {
			showDialog(DIALOG_ABOUT);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
