/*
 * Collects an e-mail, username and password for a new account, checks that each is non-empty,
 * replaces any stored user data with the new values and starts SigningIn for a result. Unlike
 * SignIn, it keeps the e-mail in preferences, and that is what marks the hand-off as a sign-up.
 * onCreate builds the same filtered username field as SignIn and a terms line with two separate
 * links. Results RESULT_FIRST_USER and GlobalConst.RESULT_AUTHENTICATION are passed up and finish
 * this screen. Leaving by the back button or the Back key first clears shared preferences.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.utilities.GlobalConst;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.VirtualKeyboardAutoOpenListener;
import com.obnetra.android.utilities.VirtualKeyboardAutocloseListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUp extends Activity implements View.OnClickListener
{
    public static final String TAG = "SignUp";

	private TextView mEmail;
	private TextView mUsername;
	private TextView mPassword;
	private View mSignUp;
	private View mBack;

	/**
	 * Created on the first rejected username character and reused afterwards, so repeated
	 * rejections show one toast again.
	 */
	private Toast  message =null;

	 /**
	  * Cap for the username LengthFilter; longer input is cut to 40 characters.
	  */
	 public static final int MAX_CHARS=40;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);

        ViewStub stub = (ViewStub) findViewById(R.id.header_stub);
        if (QikUtil.isTMobileVersion())
        {
            stub.setLayoutResource(R.layout.tmobile_header);
        }
        else
        {
            stub.setLayoutResource(R.layout.qik_header);
        }
        stub.inflate();

        SharedPreferences defaultSharedPref = getSharedPreferences(getString(R.string.file_preferences), Activity.MODE_PRIVATE);
		mEmail = (TextView) findViewById(R.id.email);
		// The stored e-mail, or empty text when none is stored, prefills the first field, which
		// also takes focus as the first field checked on submit.
		mEmail.setText(defaultSharedPref.getString("email", null));
		mEmail.requestFocus();
		mUsername = (TextView) findViewById(R.id.username);


		//force filters on username and reject illegal symbols
		mUsername.setFilters (new InputFilter[] { new InputFilter.LengthFilter(MAX_CHARS),new LoginFilter.UsernameFilterGeneric(){
        	@Override
        	public boolean isAllowed(char c) {
        		// Same rule as SignIn: '.', '@' and '+' are rejected on top of the generic
        		// username filter, and each rejection re-shows the shared toast.
        		boolean allow = super.isAllowed(c);

        		if (c ==  '.' || c == '@' || c == '+')
        		{
        			allow =false;
        		}


        		if (allow==false){
        			if (message == null){
        			message = Toast.makeText (SignUp.this, R.string.login_invalid_symbol, 2000);
        			}
        			message.show();
                }
        		return allow ;
        	}
        	} });


		// Held as a plain TextView; this screen has no show-password toggle, and only its length
		// and text are read.
		mPassword = (TextView) findViewById(R.id.password);
        VirtualKeyboardAutoOpenListener.setupListener(this, mPassword);

		mSignUp = findViewById(R.id.sign_up_button);
		mSignUp.setOnClickListener(this);
		mBack = findViewById(R.id.back_button);
		mBack.setOnClickListener(this);

        TextView linkTextView = ((TextView)findViewById(R.id.link_text));

        String termsOfService = getString(R.string.qtn_terms_of_service);
        String privacyPolicy = getString(R.string.qtn_privacy_policy);

        // The format string takes both phrases as arguments. Each phrase is then linked on its
        // own, so the phrase resources must appear in the formatted text exactly as written.
        linkTextView.setText(getString(R.string.qtn_signup_joining_string, termsOfService, privacyPolicy));

        VirtualKeyboardAutocloseListener.setupListener(this, linkTextView);

		// An empty transform makes each link's target exactly its link resource; the match filter
		// accepts every match.
		final Linkify.TransformFilter filter=new Linkify.TransformFilter()
		{
			@Override
			public String transformUrl(Matcher matcher, String str) {
				return "";
			}
		};

		final Linkify.MatchFilter matchFilter=new Linkify.MatchFilter(){
			@Override
			public boolean acceptMatch(CharSequence s, int start, int end) {
				return true;
			}
		};

        // Two passes with different patterns and targets: the terms phrase links to the terms
        // resource and the privacy phrase to the privacy resource.
        Linkify.addLinks(linkTextView,
                         Pattern.compile(termsOfService),
                         getString(R.string.qtn_terms_of_service_link),
                         matchFilter,filter);

        Linkify.addLinks(linkTextView,
                         Pattern.compile(privacyPolicy),
                         getString(R.string.qtn_privacy_policy_link),
                         matchFilter,filter);
	}

    @Override
    public void onClick(View v)
    {
        if (v == mBack)
        {
            // Clean all data before we leave this page
            QikUtil.clearSharedPreferences();
            finish();
        }
        else if (v == mSignUp)
        {
            //Check that an email was entered
            if (!emailOk())
            {
                // Fields are checked in screen order (e-mail, username, password), and only the
                // first failure is reported. The e-mail check tests emptiness, not format.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SignUp.this);
                alertBuilder.setMessage(String.format(getString(R.string.Registration_List_Empty_Field), getString(R.string.Registration_List_Field_Name_EMail)));
                alertBuilder.setPositiveButton(R.string.id_ok, null);
                AlertDialog alert = alertBuilder.create();
                alert.show();
                return;
            }

            if (!usernameOk())
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SignUp.this);
                alertBuilder.setMessage(String.format(getString(R.string.Registration_List_Incorrect_Field), getString(R.string.Registration_List_Field_Name_User_Name)));
                alertBuilder.setPositiveButton(R.string.id_ok, null);
                AlertDialog alert = alertBuilder.create();
                alert.show();
                return;
            }

            if (!passwordOk())
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SignUp.this);
                alertBuilder.setMessage(String.format(getString(R.string.Registration_List_Empty_Field), getString(R.string.Registration_List_Field_Name_Password)));
                alertBuilder.setPositiveButton(R.string.id_ok, null);
                AlertDialog alert = alertBuilder.create();
                alert.show();
                return;
            }

            // User data is dropped every time, whatever the stored username, and then all three
            // values are committed synchronously before SigningIn starts and reads them.
            QikUtil.dropUserData();
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.file_preferences), Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor=sharedPref.edit();
            editor.putString("username", mUsername.getText().toString());
            QikPrefferences.setPassword(mPassword.getText().toString());
            editor.putString("email", mEmail.getText().toString());
            editor.commit();

            //Signing in
            Intent splashup = new Intent();
            splashup.setClass(SignUp.this, SigningIn.class);

            // Any AuthIntent extra received here is forwarded unchanged; when the intent, its
            // extras or the parcelable is absent, nothing is added.
            Intent actIntent = getIntent();
            if(actIntent != null)
            {
            	Bundle data = actIntent.getExtras();
            	if(data != null)
            	{
            		Intent authIntent = (Intent) data.getParcelable("AuthIntent");
            		if(authIntent != null){
            			splashup.putExtra("AuthIntent", authIntent);
            		}
            	}
            }
            startActivityForResult(splashup,0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only these two result codes are passed up and end this screen; any other result leaves
        // the form open for another try.
        if (resultCode == RESULT_FIRST_USER)
        {
            setResult(RESULT_FIRST_USER);
            finish();
        }
        else if (resultCode == GlobalConst.RESULT_AUTHENTICATION)
        {
        	setResult(GlobalConst.RESULT_AUTHENTICATION);
        	finish();
        }
    }

    private boolean emailOk()
    {
        if(mEmail.length() <= 0)
        {
            return false;
        }
        return true;
	}

    private boolean passwordOk()
    {
        if(mPassword.length() <= 0)
        {
            return false;
        }
        return true;
    }

    private boolean usernameOk() {
        if(mUsername.length() <= 0)
        {
            return false;
        }
        return true;
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The check tests the key code only, so both the down and up events of a Back press clear
        // preferences before the default handling runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            //Clean garbage
            QikUtil.clearSharedPreferences();
        }

        boolean result = true;

        // Exceptions from the default dispatch are logged and the event is reported as consumed.
        try
        {
            result = super.dispatchKeyEvent(event);
        }
        catch (Exception e)
        {
            QLog.e(TAG, "Exception at dispatchKeyEvent> " + e);
            result = true;
        }

        return result;
    }

    private static final int ABOUT = Menu.FIRST;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, ABOUT, 0, R.string.qtn_qik_about);

        return true;
    }

    public static final int DIALOG_ABOUT = 1;
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Built through DialogBuilder on the first showDialog call; the Activity keeps it for
            // later calls with the same id.
            case DIALOG_ABOUT:
                dialog = DialogBuilder.createAboutDialog(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every selection returns true, so all menu items count as handled.
        if (item.getItemId() == ABOUT)
        {
            showDialog(SignUp.DIALOG_ABOUT);
        }
        return true;
    }
}
