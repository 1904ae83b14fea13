/*
 * Collects a username and password, checks that both are non-empty, stores them and starts
 * SigningIn for a result, passing along any AuthIntent extra this activity was started with.
 * onCreate sets up the username field with a length cap and a character filter. The password's
 * Done key and the sign-in button both go through onClick, which writes the preferences file
 * before SigningIn starts. When SigningIn returns RESULT_FIRST_USER or
 * GlobalConst.RESULT_AUTHENTICATION, that code is passed up and this screen finishes. Leaving by
 * the back button or the Back key first clears shared preferences through QikUtil.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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

/**
 * The activity is its own click listener; onClick tells the back and sign-in buttons apart by
 * comparing the view with the stored references.
 */
public class SignIn extends Activity implements View.OnClickListener
{
    private static final String TAG = "SignIn";

    private TextView mUsername;
    private EditText mPassword;
    private CheckBox mShowPassword;
    private View mSignIn;
    private View mBack;
    /**
     * One toast is reused for every rejected username character. It is created on the first
     * rejection, so repeated bad keystrokes show the same toast again instead of queuing new ones.
     */
    private Toast  message = null;

    /**
     * Upper bound for the username LengthFilter; pasting 50 characters keeps only the first 40.
     */
    public static final int MAX_CHARS=40;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        // The header stub gets one of two layouts, chosen by a QikUtil flag. inflate must come
        // after setLayoutResource, because a ViewStub inflates whichever layout is set at that
        // moment.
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

        // The username is prefilled from the app's private preferences file; with no stored value
        // getString returns null, and setText(null) leaves the field empty.
        SharedPreferences defaultSharedPref = getSharedPreferences(getString(R.string.file_preferences), Activity.MODE_PRIVATE);

        mUsername = (TextView) findViewById(R.id.username);
        // Filters run in order: the length cap, then a character filter that builds on the generic
        // username filter and also rejects '.', '@' and '+', so an e-mail address cannot be typed
        // as a username.
        mUsername.setFilters (new InputFilter[] { new InputFilter.LengthFilter(MAX_CHARS),new LoginFilter.UsernameFilterGeneric(){

        	@Override
        	public boolean isAllowed(char c) {
        	    boolean allow = super.isAllowed(c);
        		if (c=='.' || c =='@' || c =='+'){
        			allow = false;
        		}


        		if (allow==false){

        			if (message == null) {
                        message = Toast.makeText(SignIn.this, R.string.login_invalid_symbol, 2000);

        			}
        			message.show();
        		}


        		return allow;
        	}} });
        mUsername.setText(defaultSharedPref.getString("username", null));
        mUsername.requestFocus();

        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setText("");

        //Pressing done on the password field starts signing in.
        mPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done acts as a tap on the sign-in button, so both paths run the same checks. mSignIn is
        // assigned further down, which works because the listener only fires on user input after
        // onCreate has returned.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE )
                {
                    onClick(mSignIn);

                    handled = true;
                }
                return handled;
            }
        });

        VirtualKeyboardAutoOpenListener.setupListener(this, mPassword);

        mSignIn = findViewById(R.id.sign_in_button);
        mSignIn.setOnClickListener(this);

        mBack = findViewById(R.id.back_button);
        mBack.setOnClickListener(this);

        mShowPassword = (CheckBox) findViewById(R.id.show_password);
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The selection is read before the transformation is swapped, because changing the
                // transformation method resets the caret; the saved start and end are restored
                // afterwards.
                int inputType = mPassword.getInputType();
                int cursorPosStart = mPassword.getSelectionStart();
                int cursorPosEnd = mPassword.getSelectionEnd();
                if (isChecked) {
                    // show password
                    inputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    mPassword.setTransformationMethod(null);
                } else {
                    // hide password
                    inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    mPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
                mPassword.setSelection(cursorPosStart, cursorPosEnd);
            }
        });
		VirtualKeyboardAutocloseListener.setupListener(this, mShowPassword);
		// The transform filter returns an empty string, so each link's target is exactly the
		// forgot-password link resource, with nothing from the matched text appended. The match
		// filter accepts every match.
		final Linkify.TransformFilter filter=new Linkify.TransformFilter() {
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

		// The visible forgot-password phrase is compiled as a regular expression, so any regex
		// metacharacters in that resource act as pattern syntax rather than literal text.
		Linkify.addLinks((TextView)findViewById(R.id.link_text),
			Pattern.compile(getString(R.string.forgot_your_password)), getString(R.string.forgot_your_password_link),matchFilter,filter);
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
        else if (v == mSignIn)
        {
            // Username is checked before password, and the first failure shows one alert and
            // returns, so each tap shows at most one dialog.
            if (!usernameOk())
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SignIn.this);
                alertBuilder.setMessage(String.format(getString(R.string.Registration_List_Incorrect_Field), getString(R.string.Registration_List_Field_Name_User_Name)));
                alertBuilder.setPositiveButton(R.string.id_ok, null);
                AlertDialog alert = alertBuilder.create();
                alert.show();
                return;
            }

            if (!passwordOk())
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SignIn.this);
                alertBuilder.setMessage(String.format(getString(R.string.Registration_List_Empty_Field), getString(R.string.Registration_List_Field_Name_Password)));
                alertBuilder.setPositiveButton(R.string.id_ok, null);
                AlertDialog alert = alertBuilder.create();
                alert.show();
                return;
            }

    		// oldUserName defaults to "", so with no stored username any non-empty entry counts as
    		// a change. Example: stored "user1" and typed "user1" keeps the existing user data;
    		// typed "user2" drops it and stores "user2".
    		SharedPreferences prefSettings = getSharedPreferences(getString(R.string.file_preferences), Activity.MODE_PRIVATE);
    		String username = mUsername.getText().toString();
    		String oldUserName = prefSettings.getString("username", "");
            QLog.d(TAG,"oldUserName=" + oldUserName);
    		SharedPreferences.Editor editor=prefSettings.edit();
    		if(!oldUserName.equals(username)){
    			QikUtil.dropUserData();
    			editor.putString("username", mUsername.getText().toString());
    		}
    		QikPrefferences.setPassword(mPassword.getText().toString());
    		// SigningIn signs up when an e-mail is stored, so a sign-up's e-mail must not stay
    		editor.remove("email");
    		// commit writes synchronously, so SigningIn, started right after, sees the new
    		// username and the removed e-mail.
    		editor.commit();

            //Signing in
            Intent splashup = new Intent();
            // An AuthIntent parcelable given to this activity is forwarded unchanged to SigningIn;
            // a missing intent, extras bundle or AuthIntent simply leaves it out.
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
            splashup.setClass(SignIn.this, SigningIn.class);
            startActivityForResult(splashup, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The request code is ignored. Only these two result codes are passed up; any other
        // result, such as a cancel, leaves this screen open so the user can retry.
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

    private boolean passwordOk()
    {
        // Only emptiness is tested, so a password made of spaces passes.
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
        // Only the key code is tested, so preferences are cleared on both the down and the up
        // event of a Back press, before super handles the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            //Clean garbage
            QikUtil.clearSharedPreferences();
        }

        boolean result = true;

        // An exception from the default dispatch is logged, and the event is reported as consumed.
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

    /**
     * Menu.FIRST is the About item's id; onOptionsItemSelected compares against the same constant.
     */
    private static final int ABOUT = Menu.FIRST;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, ABOUT, 0, R.string.qtn_qik_about);

        return true;
    }

    public static final int DIALOG_ABOUT = 1;
    /**
     * Managed-dialog hook reached through showDialog: the Activity keeps the dialog it creates for
     * an id, and unknown ids fall through to the default.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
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
        // Returns true for every item, so every menu selection is reported as handled, not only
        // ABOUT.
        if (item.getItemId() == ABOUT)
        {
            showDialog(SignIn.DIALOG_ABOUT);
        }
        return true;
    }

}
