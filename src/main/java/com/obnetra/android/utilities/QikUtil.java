/*
 * Static helpers for an Android app: message dialogs, video playback and thumbnails, storage,
 * network and telephony checks, device-model tests, camera probing, and reads and writes of stored
 * settings. Most methods take the application context from a static field on the app class rather
 * than from a parameter, so that field must be set before they are called. Settings live in two
 * files: a private file named by a string resource, holding account, verification and contact-sync
 * values, and the package's default preferences file, holding feature switches. init() must run
 * before showNoInternalMemoryMessage, which posts through the handler it creates. The front-camera
 * answer is worked out once and then cached in static fields.
 */
package com.obnetra.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.ViewVideo;
import com.obnetra.android.contacts.AuthUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Holds no instance state; every member is static and shares the handler, the version cache and
 * the camera flags declared below.
 */
public class QikUtil {

	private static final String SAMSUNG_PACKAGE_NAME = "com.obnetra.samsung.android";
	private static final String TAG = "QikUtil";
	private static final String T_MOBILE_PACKAGE_NAME = "com.qiktmobile.android";

	/**
	 * Stays null until init() runs.
	 */
	private static Handler handler;
	/**
	 * Filled lazily by getQikVersion; stays null while the package lookup fails, so the lookup is
	 * retried on the next call.
	 */
	private static String qikVersion = null;


	public final static class VersionCaller {

		public static int getVersion() {
			return Build.VERSION.SDK_INT;
		}

		// An application with a description resource is treated as the M2M build
		public static boolean isM2MApplication(Context context) {
			return context.getApplicationInfo().descriptionRes != 0;
		}

	}




	/**
	 * new Handler() binds to the Looper of the calling thread, so call this on the thread that
	 * should show the toasts, normally the main thread.
	 */
	public static void init() {
		handler = new Handler();
	}

	/**
	 * Joins a localized label and the package versionName with one space; if the version lookup
	 * failed, the text ends in "null".
	 */
	public static String getVersionString() {
		String ret = getString(R.string.Qik_Engine_Timer_Event_Qik_version) + " " + getQikVersion();
		return ret;
	}

	public static void showIndeterminiteProgressBar(Activity a) {
		a.setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Reads the count from the resource-named preferences file; it returns 0 when no count has
	 * been stored yet.
	 */
	public static int getRunCount() {
		int runCount;
		SharedPreferences prefs = QikApp.appContext.getSharedPreferences(QikApp.appContext.getString(R.string.file_preferences),
				Context.MODE_PRIVATE);
		runCount = prefs.getInt(Constants.EConstants.RUN_COUNT.name(), 0);
		return runCount;
	}



	public static void hideIndeterminiteProgressBar(Activity a) {
		a.setProgressBarIndeterminateVisibility(false);
	}


	/**
	 * Returns null when the retriever throws, so callers must handle a missing thumbnail; the
	 * error is only logged.
	 */
	public static Bitmap createVideoThumbnail(String filePath) {
		Bitmap bmp = null;
		MediaMetadataRetrieverWrapper retriever = new MediaMetadataRetrieverWrapper();
		try {
			QLog.w(TAG, "Capturing frame from " + filePath);
			bmp = retriever.createThumbnail(filePath);
			QLog.w(TAG, "Frame captured");
		} catch (IllegalArgumentException e) {
			String diag = Log.getStackTraceString(e);
			QLog.e(TAG, diag);
		} catch (RuntimeException e) {
			String diag = Log.getStackTraceString(e);
			QLog.e(TAG, diag);
		}
		return bmp;
	}


	// Uses an external player when one is available, otherwise the built-in ViewVideo activity
	private static void playVideo(final Activity context, final String fileName, Uri uri) {
		// Set when an external activity was started; while it is false, the ViewVideo fallback
		// below runs.
		boolean bMovieNowPlaying = false;
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "video/*");
		PackageManager pm = QikApp.appContext.getPackageManager();
		// A null package manager, a null list and an empty list all lead to the built-in player.
		if (pm != null) {
			List<ResolveInfo> intList = pm.queryIntentActivities(i, 0);
			if (intList != null) {
				if (intList.size() != 0) {
					bMovieNowPlaying = true;
					context.startActivity(i);
				}
				else {
					bMovieNowPlaying = false;
				}
			}
			else {
				bMovieNowPlaying = false;
			}
		}
		else {
			bMovieNowPlaying = false;
		}
		// The fallback keeps the VIEW action and the data URI but names ViewVideo explicitly, and
		// also passes the file name or stream URL as the "videofilename" extra.
		if (!bMovieNowPlaying) {
			i.setClass(context.getApplicationContext(), ViewVideo.class);
			i.putExtra("videofilename", fileName);
			context.startActivity(i);
		}
	}

	public static void playVideoFile(final Activity context, final String fileName) {
		playVideo(context, fileName, Uri.fromFile(new File(fileName)));
	}

	public static void playVideoStream(final Activity context, final String streamUrl) {
		playVideo(context, streamUrl, Uri.parse(streamUrl));
	}



	/**
	 * The parameter hides the class TAG, so the trace is logged at info level under the caller's
	 * tag; the frames for getStackTrace and this method are included too.
	 */
	public static void printStacktrace(String TAG) {
		StackTraceElement[] el = Thread.currentThread().getStackTrace();
		StringBuilder str = new StringBuilder();
		for (StackTraceElement stackTraceElement : el) {
			str.append("\tat " + stackTraceElement);
		}
		QLog.i(TAG, str.toString());
	}




	public static void hideKeyBoard(EditText editView, Context c) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Same value as InputMethodManager.HIDE_NOT_ALWAYS: the keyboard stays up if the user
		// opened it explicitly.
		final int HIDE_NOT_ALWAYS = 2;
		imm.hideSoftInputFromWindow(editView.getWindowToken(), HIDE_NOT_ALWAYS);
	}


	/**
	 * Built by string concatenation on the external storage root, for example "/mnt/sdcard" gives
	 * "/mnt/sdcard/DCIM/Camera"; the directory is not checked or created.
	 */
	public static String getVideoDir() {
		return Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	}


	public static Bitmap drawRect(Bitmap bmp) {
		// A mutable copy is drawn on, so the caller's bitmap is untouched and the caller owns both
		// bitmaps.
		Bitmap overlay = bmp.copy(bmp.getConfig(), true);
		Canvas canvas = new Canvas(overlay);

		Paint paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		// Top edge, one pixel wide, from x 0 to width minus 1.
		canvas.drawLine(0, 0, canvas.getWidth() - 1, 0, paint);


		paint.setStrokeWidth(2);
		// Left edge, drawn two pixels wide.
		canvas.drawLine(0, 0, 0, canvas.getHeight() - 1, paint);


		paint.setStrokeWidth(1);
		// Right and bottom edges, one pixel wide; for a 100x50 bitmap these run along x 99 and y
		// 49.
		canvas.drawLine(canvas.getWidth() - 1, 0, canvas.getWidth() - 1, canvas.getHeight() - 1, paint);
		canvas.drawLine(0, canvas.getHeight() - 1, canvas.getWidth(), canvas.getHeight() - 1, paint);
		return overlay;
	}

	public static void showErrorMessageBox(String sMessage, final Activity context) {
		AlertDialog ad = createErrorMessageBox(sMessage, context, false);
		ad.show();
	}

	public static void showFatalErrorMessageBox(String sMessage, final Activity context) {
		AlertDialog ad = createErrorMessageBox(sMessage, context, true);
		ad.show();
	}

	/**
	 * With bFail true, pressing OK also finishes the activity; with bFail false the listener is
	 * null, and the button only dismisses the dialog.
	 */
	private static AlertDialog createErrorMessageBox(String sMessage, final Activity context, boolean bFail) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(context.getString(R.string._qtn_error));
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(sMessage);
		DialogInterface.OnClickListener listener;
		if (bFail) {
			listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.finish();
				}
			};
		}
		else {
			listener = null;
		}
		b.setPositiveButton(R.string.id_ok, listener);
		return b.create();
	}

	/**
	 * Same title and icon as the non-deprecated variants, but the caller supplies the OK listener.
	 */
	@Deprecated
	public static void showErrorMessageBox(String sMessage, Activity context, DialogInterface.OnClickListener callback) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(context.getString(R.string._qtn_error));
		b.setMessage(sMessage);
		b.setPositiveButton(R.string.id_ok, callback);
		AlertDialog ad = b.create();
		ad.show();
	}

	@Deprecated
	public static void showMessageBox(String title, String sMessage, Context context, DialogInterface.OnClickListener callback) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(title);
		b.setMessage(sMessage);
		b.setPositiveButton(R.string.id_ok, callback);
		AlertDialog ad = b.create();
		ad.show();
	}

	/**
	 * Only Yes runs the callback; No has no listener and just dismisses the dialog.
	 */
	@Deprecated
	public static void showConfirmationDialog(Context context, int titleId, String sMessage, DialogInterface.OnClickListener callback) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(titleId);
		b.setMessage(sMessage);
		b.setPositiveButton(R.string.r_qik_common_yes, callback);
		b.setNegativeButton(R.string.r_qik_common_no, null);
		AlertDialog ad = b.create();
		ad.show();
	}


	/**
	 * Can be called from any thread: the toast is built and shown on the handler's thread, using
	 * the application context.
	 */
	public static void showNoInternalMemoryMessage() {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				Context context = QikApp.appContext;
				Toast toast = Toast.makeText(context, R.string.qtn_qik_notification_cleanupDeviceMemory, Toast.LENGTH_LONG);
				toast.show();
			}

		};

		// Needs init() to have run first.
		handler.post(task);

	}

	/**
	 * True when any one of mobile, Wi-Fi or WiMAX is connected; a null NetworkInfo for a type
	 * counts as not connected.
	 */
	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) QikApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()
				|| cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()
				|| cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null
				&& cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Converts density-independent units to pixels: 10 at a display density of 1.5 gives 15.0.
	 */
	public static float getPixels(int aDensity, Context arContext) {
		float lyValues = aDensity * arContext.getResources().getDisplayMetrics().density;
		return lyValues;
	}

	public static boolean isOnWiMAX(Context c) {
		ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		QLog.d(TAG, info.getTypeName());
		return info.getType() == ConnectivityManager.TYPE_WIMAX || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * API levels below 7 always yield false; any exception while reading the application info is
	 * logged and also yields false.
	 */
	public static boolean isM2MApplication(Context context) {
		try {
			if (VersionCaller.getVersion() < 7) {
				return false;
			}
			return VersionCaller.isM2MApplication(context);
		} catch (Exception ex) {
			QLog.e(TAG, "isM2MApplication> ");
			return false;
		}
	}

	public static boolean isM2MApplication() {
		return isM2MApplication(QikApp.appContext);
	}

	/**
	 * Parses the string SDK field instead of SDK_INT; if parsing throws, API level 3 is assumed.
	 */
	public static int getSDKVersion() {
		int nSDKVersion;
		try {
			nSDKVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		} catch (Exception ex) {
			QLog.i(TAG, "getSDKVersion<4 ");
			nSDKVersion = 3;
		}
		return nSDKVersion;
	}

	/**
	 * The version name is cached after the first successful lookup, so later calls do not query
	 * the package manager.
	 */
	public static String getQikVersion() {
		if (qikVersion == null) {
			try {
				Context context = QikApp.appContext;
				qikVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				QLog.w("Settings", "getClientVersion() has thrown an exception", e);
			}
		}
		return qikVersion;
	}

	/**
	 * Deletes only the direct entries of a fixed external path; File.delete removes only empty
	 * directories, so any non-empty subdirectory stays. Failed deletes are ignored.
	 */
	public static void cleanRestoringFiles() {
		File dir = new File("/sdcard/Qik/media");
		if (dir.exists()) {
			File[] children = dir.listFiles();
			// listFiles returns null on an I/O error, which is treated as an empty directory.
			for (File file : children != null ? children : new File[0]) {
				file.delete();
			}
		}
	}

	/**
	 * Signed-in means only that a device id is stored; the context argument is not read.
	 */
	public static boolean isSignedIn(Context context) {
		String deviceId = QikPrefferences.getDeviceId();
		return deviceId != null;
	}


	public static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only unmounted, removed and shared count as not mounted; any other state, read-only
		// included, returns true.
		if (Environment.MEDIA_UNMOUNTED.equals(state) || Environment.MEDIA_REMOVED.equals(state) || Environment.MEDIA_SHARED.equals(state)) {
			return false;
		}
		return true;
	}


	public static String getVeficationUrl(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		String url_path = prefs.getString("user_phone_verification_url", null);
		return url_path;
	}

	public static boolean isNumberVerified(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		// A missing key counts as verified, because the default is true.
		boolean phone_number_verified = prefs.getBoolean("user_has_verified_phone", true);
		return phone_number_verified;
	}

	public static String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) QikApp.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		QLog.d(TAG, "phone number: " + tm.getLine1Number());
		return tm.getLine1Number();
	}

	/**
	 * Requires the stored approval value to equal 3 and the stored verification run count to match
	 * the current run count; for example, with run counts 4 and 5 the result is false.
	 */
	public static boolean askedForVerification(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		int phone_approved = prefs.getInt("phone_approved", 0);
		int verificatioRunCount = prefs.getInt("verification_run_count", 0);
		int appRunCount = QikUtil.getRunCount();
		return phone_approved == 3 && verificatioRunCount == appRunCount;
	}

	/**
	 * Whitespace-only strings count as empty, as does null.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	// US mobile country codes are 310-317
	public static boolean isUSOperator(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String sim = telManager.getSimOperator();
		// Takes the first three characters of the SIM operator code as the country code, for
		// example "310260" gives 310, which is inside the range.
		if (sim != null && sim.length() >= 3) {
			String mcc = sim.substring(0, 3);
			if (Integer.parseInt(mcc) >= 310 && Integer.parseInt(mcc) <= 317) {
				return true;

			}
		}
		return false;
	}

	/**
	 * Dev mode means the class com.obnetra.android.IsDebug is present in the build.
	 */
	public static boolean isDev() {
		// Only the presence of the class is tested; it is not loaded into any object or used
		// otherwise.
		try {
			Class.forName("com.obnetra.android.IsDebug");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the "baud" flag in the resource-named file; clearSharedPreferences calls this to put
	 * the flag back after a clear.
	 */
	public static void enableDev() {
		Context context = QikApp.appContext;
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();
		editor.putBoolean("baud", true);
		editor.commit();
	}

	/**
	 * Clears both preference files without keeping the dev flag or resetting the in-memory
	 * password, unlike clearSharedPreferences.
	 */
	public static void cleanAllPreferences() {
		Context context = QikApp.appContext;
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
		editor = getSharedPreferences().edit();
		editor.clear();
		editor.commit();
	}

	public static SharedPreferences getSharedPreferences() {
		Context context = QikApp.appContext;
		// The "<package>_preferences" name is the file that
		// PreferenceManager.getDefaultSharedPreferences uses, so these values are the ones shown
		// by preference screens.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		return prefs;
	}

	public static String getStringPreference(String name) {
		return getSharedPreferences().getString(name, null);
	}

	public static boolean isMenuDisabled() {
		return getSharedPreferences().getBoolean("disablemenu", false);
	}

	/**
	 * Defaults differ between flags: peer-to-peer is on unless stored false, while menu-disable
	 * and auto-answer are off unless stored true.
	 */
	public static boolean isP2PEnabled() {
		return getSharedPreferences().getBoolean("p2penabled", true);
	}

	public static boolean isAutoAnswerOn() {
		return getSharedPreferences().getBoolean("autoanswer", false);
	}



	/**
	 * isDev() is read before the clear because the clear wipes the "baud" flag, which is then
	 * written back. Only the file_preferences file is cleared, with the password kept in memory; the
	 * package default preferences are kept.
	 */
	public static void clearSharedPreferences() {
		boolean dev = isDev();
		Context context = QikApp.appContext;
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
		QikPrefferences.setPassword(null);
		if (dev) {
			enableDev();
		}
	}

	/**
	 * Threshold for isMemoryFull: 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	private final static long mMinSpace = 5 * 1024 * 1024;

	/**
	 * Checks external storage only; for example 1,000 free blocks of 4,096 bytes give 4,096,000
	 * bytes, which is below the threshold, so the result is true.
	 */
	public static boolean isMemoryFull() {
		boolean bMembuferFull = false;
		File storage = Environment.getExternalStorageDirectory();
		if (storage != null) {
			StatFs stat = new StatFs(storage.getAbsolutePath());
			long freeBlocks = stat.getAvailableBlocks();
			long blockSize = stat.getBlockSize();
			// freeBlocks is a long, so the product is computed in long arithmetic and large cards
			// do not overflow int.
			long freeSpace = freeBlocks * blockSize;
			if (freeSpace < mMinSpace) {
				QLog.w(TAG, "Not enough space on SD: only " + freeBlocks + "*" + blockSize + " out of " + mMinSpace);
				bMembuferFull = true;
			}
		}
		else {
			// A null storage directory is reported as full.
			bMembuferFull = true;
		}
		return bMembuferFull;
	}

	/**
	 * Does a blocking HTTP POST on the calling thread; network and protocol errors are only
	 * printed, and nothing is returned to the caller.
	 */
	public static void addUnverifiedPhoneNumber(String phoneNumber) {
		String url_str = (new Hosts(QikApp.context())).api2() + "phone_numbers/";
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connection setup may take up to 60 seconds, but each socket read times out after 5
		// seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpPost httpPost = new HttpPost(url_str);
		// The server is sent the stored device id in a header; if none is stored, the value passed
		// in is null.
		httpPost.addHeader("X-Qik-Device-Id", getDeviceId());
		List<NameValuePair> postParameters = null;
		try {
			postParameters = new ArrayList<NameValuePair>(1);
			postParameters.add(new BasicNameValuePair("phone_number[phone]", phoneNumber));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			httpPost.setEntity(formEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpResponse response = null;
		try {
			// If the form entity could not be built, the POST is sent with no body.
			response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			Log.i(TAG, "API2 Status:[" + statusLine.toString() + "]");
		} catch (ClientProtocolException protoEx) {
			protoEx.printStackTrace();
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} finally {
			// Shuts down the client's connection manager whether or not the request succeeded; a
			// new client is built on each call.
			httpClient.getConnectionManager().shutdown();
		}
	}

	public static String getDeviceId() {
		return QikPrefferences.getDeviceId();
	}

	/**
	 * After this, isSignedIn returns false.
	 */
	public static void dropDeviceId() {
		QikPrefferences.setDeviceId(null);
	}

	public static String getContactListVersion() {
		Context context = QikApp.appContext;
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		// Returns an empty string when no version has been stored.
		return prefs.getString(context.getString(R.string.pref_contact_list_version), "");
	}

	public static void setContactListVersion(String version) {
		Context context = QikApp.appContext;
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();
		editor.putString(context.getString(R.string.pref_contact_list_version), version);
		editor.commit();
	}

	public static int getContactsHash() {
		Context context = QikApp.appContext;
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		// -1 means no hash is stored; cleanContactsHash brings this value back.
		return prefs.getInt(context.getString(R.string.pref_contacts_hash), -1);
	}

	public static void cleanContactsHash() {
		Context context = QikApp.appContext;
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();
		editor.remove(context.getString(R.string.pref_contacts_hash));
		editor.commit();
	}

	public static void setContactsHash(int value) {
		Context context = QikApp.appContext;
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();
		editor.putInt(context.getString(R.string.pref_contacts_hash), value);
		editor.commit();
	}

	/**
	 * Same as clearSharedPreferences, so the dev flag survives and the package default preferences
	 * are kept.
	 */
	public static void dropUserData() {
		clearSharedPreferences();
	}

	public static void dropAccount() {
		Context context = QikApp.appContext;
		
		// The account is removed only on API level 5 or higher and only when a username is stored;
		// the stored contacts hash is removed in all cases.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			if (!TextUtils.isEmpty(getUsername())) {
			 AuthUtil.getInstance().removeAccount(getUsername());
			}
		}
		
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();
		editor.remove(context.getString(R.string.pref_contacts_hash));
		editor.commit();
	}
	
	public static String getUsername() {
		Context context = QikApp.appContext;
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		// Defaults to an empty string, never null, which dropAccount relies on when it checks
		// TextUtils.isEmpty.
		String username = prefs.getString("username", "");
		return username;
	}

	public static boolean shouldShowPrivacyWarning() {
		Context context = QikApp.appContext;
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		// The warning shows until disablePrivacyWarning stores false.
		return prefs.getBoolean("showPrivacyWarning", true);
	}

	public static void disablePrivacyWarning() {
		Context context = QikApp.appContext;
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();
		editor.putBoolean("showPrivacyWarning", false);
		editor.commit();
	}

	public static String getAccountType() {
		Context context = QikApp.appContext;
		return context.getString(R.string.account_type);
	}

	/**
	 * These three checks compare SDK_INT against API levels 5, 8 and 9 respectively.
	 */
	public static boolean support20() {
		boolean support_20 = Build.VERSION.SDK_INT >= 5;
		return support_20;
	}

	public static boolean support22() {
		boolean support_22 = Build.VERSION.SDK_INT >= 8;
		return support_22;
	}

	public static boolean support23() {
		boolean support_23 = Build.VERSION.SDK_INT >= 9;
		return support_23;
	}

	public static boolean isInCellularCall() {
		Context context = QikApp.appContext;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int state = tm.getCallState();
		QLog.d(TAG, "Call state: " + state);
		boolean inCall = false;
		// Off-hook and ringing both count as in a call; idle leaves the result false.
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
			QLog.d(TAG, "We are in cellular call");
			inCall = true;
		}
		return inCall;
	}
	/**
	 * The answer depends on both the current network operator code and the SIM operator code.
	 */
	public static boolean isAllowed3G() {
		Context ctx = QikApp.appContext;
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isOperator =  QikEnabler.isOperatorAllowVideoCallsThroughCellularNetwork( tm.getNetworkOperator(), tm.getSimOperator());
		QLog.d(TAG, "isOperator ALlowed " + isOperator);
		return QikEnabler.isOperatorAllowVideoCallsThroughCellularNetwork( tm.getNetworkOperator(), tm.getSimOperator());
	}

	/**
	 * Wi-Fi or WiMAX is enough; a mobile connection must also pass the operator check and have one
	 * of the listed subtypes.
	 */
	public static boolean isNetworkGoodForVideoChat() {
		Context ctx = QikApp.appContext;
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()
				|| manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()) {
			return true;
		}

		if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
			if (!isAllowed3G()) {
				return false;
			}
			NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			int netType = netInfo.getSubtype();
			QLog.w(TAG, "Network type [" + netInfo.getSubtypeName() + "]");
			// For example, a UMTS or EVDO_A connection returns true, while a subtype not in this
			// list, such as EDGE, falls through to false.
			switch (netType) {
			case TelephonyManager.NETWORK_TYPE_UMTS: return true;
			case TelephonyManager.NETWORK_TYPE_HSPA: return true;
			case TelephonyManager.NETWORK_TYPE_HSDPA: return true;
			case TelephonyManager.NETWORK_TYPE_HSUPA: return true;
			case TelephonyManager.NETWORK_TYPE_CDMA: return true;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: return true;
			// An unreported subtype is treated as good enough.
			case TelephonyManager.NETWORK_TYPE_UNKNOWN: return true;
			}
		}
		return false;

	}


	/**
	 * Returns null when no text has been stored.
	 */
	public static String getTwitterOptMessage() {
		Context context = QikApp.appContext;
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		return prefs.getString("twitterStandardText", null);
	}

	public static boolean needToEditTwitterText() {
		Context context = QikApp.appContext;
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
		return prefs.getBoolean("twitterEditText", false);
	}

	public static String getString(int id) {
		Context context = QikApp.appContext;
		return context.getString(id);
	}
	
	public static boolean isValidPhoneNumber(final String value) {
		
		// Accepts an optional leading plus followed by at least one digit: "+12345" passes,
		// "123-45" and "" fail. The value must not be null.
		return (value.matches("^\\+{0,1}?[0-9]+$"));
		
    }

	public static boolean isValidUserName(String aValue) {
		if (StringUtils.isBlank(aValue)) {
			return false;
		}
		// Only ASCII letters, digits, underscore and hyphen pass: "user_1-a" passes, "user 1"
		// fails.
		String regEx = "^[a-zA-Z0-9_-]+$";
		boolean isValid = aValue.matches(regEx);
		return isValid;
	}
	
	/**
	 * Compares the running package name with the constant, so the answer depends on which package
	 * was built, not on the device.
	 */
	public static boolean isTMobileVersion() {
		Context context = QikApp.appContext;
		String packageName = context.getPackageName();
		return T_MOBILE_PACKAGE_NAME.equals(packageName);
		
	}

	public static boolean isSamsungVersion() {
		Context context = QikApp.appContext;
		String packageName = context.getPackageName();
		return SAMSUNG_PACKAGE_NAME.equals(packageName);
	}
	
	/**
	 * Uses substring matches on the model and device strings, so any model string that contains
	 * one of the listed words matches.
	 */
	public static boolean isMyTouch() {
		return Build.MODEL.contains("T-Mobile") || Build.MODEL.contains("Glacier") || Build.MODEL.contains("myTouch") 
			|| Build.DEVICE.contains("Emerald") || Build.DEVICE.contains("T-Mobile");
	}
	
	public static boolean isDellTab() {
		return Build.MODEL.contains("Dell") || Build.MODEL.contains("T-Mobile");
	}
	
	public static boolean isOlympus() {
		return Build.MODEL.contains("Olympus") || Build.MODEL.contains("MB860");
	}
	
	/**
	 * True if any of the model checks below matches.
	 */
	public static boolean isSamsungDevice() {
		return isSamsungGalaxyTab() || isSamsungPaladio() || isSamsungVenture()
				|| isSamsungVibrantPlus() || isSamsungHawk() || isSamsungSidekick() 
				|| isSamsungNexusS() || isSamsungDempsey() || isSamsungP1Lite()
				|| isSamsungP1LiteKr() || isSamsungGalaxy2();
	}


	public static boolean isSamsungGalaxy2() {
		return Build.MODEL.contains("GT-I9100");
	}

	public static boolean isSamsungDempsey() {
		return Build.MODEL.contains("SGH-I997");
	}
	
	public static boolean isSamsungGalaxyTab() {
		return Build.MODEL.contains("SGH-I897") || Build.MODEL.contains("SHW-M180L")
			|| Build.MODEL.contains("SHW-M180S") || Build.MODEL.contains("SCH-1800")
			|| Build.MODEL.contains("GPT-P1000") || Build.MODEL.contains("GT-P1000")
			|| Build.MODEL.contains("SPH-P100") || Build.MODEL.contains("SGH-T849");
	}

	public static boolean isSamsungHawk() {
		return Build.MODEL.contains("SGH-T759");
	}
	
	public static boolean isSamsungSidekick() {
		return Build.MODEL.contains("SGH-T839");
	}
	
	public static boolean isSamsungNexusS() {
		return Build.MODEL.contains("Nexus S");
	}


	public static boolean isSamsungPaladio() {
		// equals needs the exact model string, while contains also matches longer names; for
		// example "SHW-M180SX" would pass the contains test above but not an equals test.
		return Build.MODEL.equals("YP-GB1") || Build.MODEL.equals("YP-G1") || Build.MODEL.contains("SCW-M110S");
	}
	
	public static boolean isSamsungVenture() {
		return Build.MODEL.equals("YP-GB70") || Build.MODEL.equals("YP-G70");
	} 
	
	public static boolean isSamsungP1Lite() {
		return Build.MODEL.equals("GT-P1010") ||  Build.MODEL.equals("GT-P1013");
	}

	public static boolean isSamsungP1LiteKr() {
		return Build.MODEL.equals("SHW-M180W");

	}


	public static boolean isSamsungVibrantPlus() {
		return Build.MODEL.equals("SGH-T959V") || Build.MODEL.equals("SGH-T959P");
	}
	
	public static boolean isLGStar() {
		return Build.MODEL.equals("LG-P999");
	}
	
	public static boolean isHtcEvo() {
		return Build.MODEL.equals("PC36100");
	}
	
	public static boolean isHtcDruid() {
		return Build.MODEL.equals("HTC Shooter");
	}



	/**
	 * Cache for isFrontCameraSupported; trySwitchCamera also sets both fields when the API 9 check
	 * succeeds.
	 */
	static boolean mbFrontCameraTried = false;
	static boolean mbFrontCameraSupported = false;
	/**
	 * Only the first call probes the hardware, which may open and release a camera; later calls
	 * return the cached result.
	 */
	public static boolean isFrontCameraSupported() {
		if (!mbFrontCameraTried) {
			mbFrontCameraSupported = trySwitchCamera(true);
			mbFrontCameraTried = true;
		}
		return mbFrontCameraSupported;
	}
	
	public static boolean is3DCameraSupported() {
		return isHtcDruid();
	}
	
	/**
	 * Despite the parameter, the quick checks below answer only whether a front camera exists; the
	 * front flag is used only by the final probe.
	 */
	public static boolean trySwitchCamera(boolean front) {
		boolean ret = false;
		QLog.d(TAG, "trySwitchCamera");
		Context ctx = QikApp.appContext;
		// Camera.getNumberOfCameras exists only from API level 9, so it is called only behind this
		// check.
		if (support23()) {
			// On API 9 or later, a missing front-camera feature with fewer than two cameras does
			// not return here; it falls through to the probe below, not to the model list.
			if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) || Camera.getNumberOfCameras() >= 2) {
				mbFrontCameraSupported = true;
				mbFrontCameraTried = true;
				System.out.println("QikUtilGingerBread Device FFC camera API : " + ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
				System.out.println("QikUtilNumber of Cameras: " + Camera.getNumberOfCameras());
				return true;
			}
		} else if (Build.MODEL.startsWith("SPH-D7") || isOlympus() || isDellTab() || isSamsungDevice() || isLGStar() || Build.MODEL.startsWith("HTC Express")) {
			return true;
		} else if (Build.MODEL.startsWith("HTC Desire")) {
			return false;
		}

		// Probe the camera through the hidden Camera.open(String) method
		boolean opened = false;
		Camera camera = null;
		try {
			Class<?> cameraClass = Class.forName("android.hardware.Camera");
			Method open = cameraClass.getDeclaredMethod("open", String.class);
			open.setAccessible(true);
			// Asks for "secondary" when front is true and "main" otherwise; any failure, including
			// a missing method, leaves opened false.
			camera = (Camera) open.invoke(null, front ? "secondary" : "main");
			opened = camera != null;
		} catch (Exception ex) {
			QLog.d(TAG, "Front camera not supported!");
		} finally {
			// Releasing in finally frees the camera even when the probe throws, so other code can
			// open it afterwards.
			QLog.d(TAG, "releasing camera");
			if (camera != null) {
				camera.release();
			}
		}
		QLog.d(TAG, "trySwitchCamera done");
		ret = opened;
		return ret;
	}

	/**
	 * The ini file lives in the app's internal files directory; the result of delete is ignored.
	 */
	public static void deleteQikIniFile() {
		Context ctx = QikApp.appContext;
		String qikIniFile = ctx.getFilesDir().toString() + "/Qik.ini";
		new File(qikIniFile).delete();
	}
	public static File getQikIniFile() {
		Context ctx = QikApp.appContext;
		String qikIniFile = ctx.getFilesDir().toString() + "/Qik.ini";
		return new File(qikIniFile);
	}

	/**
	 * Older location of the same file, on external storage.
	 */
	public static File getOldQikIniFile() {
		String qikIniFile = Environment.getExternalStorageDirectory().toString() + "/Qik/Qik.ini";
		return new File(qikIniFile);
	}

	public static boolean isHttpsSupported() {
		return getSharedPreferences().getBoolean("use_ssl", false);
	}

	/**
	 * A missing "privacy" key allows anonymous calls, while "use_ssl" defaults to false.
	 */
	public static boolean isAnonymousCallAllowed() {
		return getSharedPreferences().getBoolean("privacy", true);
	}

}
