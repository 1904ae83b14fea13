package com.obnetra.android.contacts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

/**
 * The class is responsible for handling creation and removal of the Qik Accounts in the
 * Anroid Account manager
 * 
 */
public class AuthUtil {

	private static final String TAG = "AuthUtil";

	private AuthUtil() {
		// hide constructor
	}
	
	/**
	 * 	Singleton
	 * @return instance of AuthUtil
	 */
	public static AuthUtil getInstance() {
		// The holder class is initialised on the first call, and the JVM makes that initialisation
		// happen once across threads.
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * True only when the extras carry a non-null "AuthIntent", as Welcome.onClick puts there.
	 */
	public boolean isAuthorizingAndroidAccount(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null && (Intent) extras.getParcelable("AuthIntent") != null) {
				return true;
			} 
		} 
		return false;
	}
	
	/**
	 * This is called when the activity is creating an account in the Android account manager.
	 * @param username
	 * @param intent
	 */
	public void authorizeAnroidAccount(String username, Intent intent) {
		// getQikAccs looks up QIK_ACCOUNT_TYPE, not this resource. Both must name the same type,
		// or hasQikAccount will not see accounts added here.
		String accountType = QikApp.appContext.getString(R.string.account_type);
		Account account = new Account(username, accountType);
		Bundle extras;
		Intent intentAuth = null;
		AccountManager am = AccountManager.get(QikApp.appContext);
		// False when the account cannot be added, for example when it already exists. In that case
		// nothing below runs: no authenticator reply, no sync settings.
		boolean accountCreated = am.addAccountExplicitly(account, null, null);
		if (intent != null && (extras = intent.getExtras()) != null) {
			intentAuth = (Intent) extras.getParcelable("AuthIntent");
		}

		if (accountCreated) { // Pass the new account back to the account manager
			// as the result of the operation will trigger
			// the Contact Sync on the OS.
			QikUtil.cleanContactsHash();
			Bundle result = null;
			if (intentAuth != null)
				result = intentAuth.getExtras();
			if (result != null) {
				// Whenever the forwarded intent has extras, they are expected to hold this
				// response.
				AccountAuthenticatorResponse response = result
						.getParcelable("accountAuthenticatorResponse");
				Bundle res = new Bundle();

				res.putString(AccountManager.KEY_ACCOUNT_NAME, username);
				res.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
				response.onResult(res);

			}

			// Sync is enabled on the account just added.
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account,
					ContactsContract.AUTHORITY, true);

			// make the account's ungrouped contacts visible
			try {
				ContentProviderClient client = QikApp.appContext
						.getContentResolver().acquireContentProviderClient(
								ContactsContract.AUTHORITY_URI);
				ContentValues vals = new ContentValues();
				vals.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
				vals.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
				vals.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
				// The settings row is written with CALLER_IS_SYNCADAPTER set to true.
				client.insert(ContactsContract.Settings.CONTENT_URI
						.buildUpon().appendQueryParameter(
								ContactsContract.CALLER_IS_SYNCADAPTER,
								"true").build(), vals);
				client.release();
			} catch (RemoteException e) {
				QLog.e(TAG, "Cannot make the Group Visible");
			}

		}
	}

	/**
	 * Remove the account from the android account manager for the given username.
	 * @param username
	 */
	public void removeAccount(String username) {
		String accountType = QikApp.appContext.getString(R.string.account_type);
		Account account = new Account(username, accountType);
		AccountManager am = AccountManager.get(QikApp.appContext);

		// The removal is started without a callback or handler, so its outcome is not awaited.
		am.removeAccount(account, null, null);
	}

	/**
	 * Remove all the Qik account from the Android account manager that is possibly created.
	 */
	public void removeQikAccounts() {

		AccountManager am = AccountManager.get(QikApp.appContext);

		Account[] accounts = getQikAccs();

		for (Account account : accounts) {
			am.removeAccount(account, null, null);
		}
	}

	/**
	 * Has the Account Manager the Qik account been created
	 * @return true if at least one Qik account exists
	 */
	public boolean hasQikAccount() {

		return getQikAccs().length > 0;

	}

	private Account[] getQikAccs() {
		AccountManager am = AccountManager.get(QikApp.appContext);
		return am.getAccountsByType(QikContactsConstants.QIK_ACCOUNT_TYPE);
	}

	public void ensureQikAccExistence(String username) {
		if (!hasQikAccount()) {
			// With a null intent, the account is added without answering any authenticator
			// response.
			authorizeAnroidAccount(username, null);
		}
	}

	
	private static class InstanceHolder {
		private static final AuthUtil INSTANCE = new AuthUtil();        
	}
}
