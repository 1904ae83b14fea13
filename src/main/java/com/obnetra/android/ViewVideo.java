/*
 * Plays a video from the path in the launching intent's "videofilename" extra in a full-screen
 * VideoView with a media controller. A cancelable loading dialog stays up until the player is
 * prepared. The pause and resume callbacks save and restore the playback position, and the
 * buffering callback shows or hides a percentage label. An error marks the screen to close when
 * playback completes, and the back key or cancelling the dialog finishes it at once.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.obnetra.android.utilities.QLog;

/**
 * ViewVideo plays a video file from the filesystem
 */
public class ViewVideo extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, DialogInterface.OnCancelListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = "ViewVideo";

	private String filename;

	/**
	 * Set only by onError, so that onCompletion closes the screen after a failed playback but not
	 * after a normal one.
	 */
	private boolean finishActivity = false;

	private VideoView vv;
	/**
	 * Milliseconds saved in onPause and sought back to in onResume; zero means play from the
	 * start.
	 */
	private int currentPosition = 0;
	ProgressDialog mLoading;
	MediaPlayer player;
	TextView mBuffering;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Bundle extras = getIntent().getExtras();
		filename = extras.getString("videofilename");

		QLog.d(TAG, "playing[ " + filename + " ]");

		// Window features can only be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_view);
		mBuffering = (TextView) findViewById(R.id.Buffering);

		vv = (VideoView) findViewById(R.id.videoview);

		vv.setOnPreparedListener(this);
		vv.setOnErrorListener(this);
		vv.setOnCompletionListener(this);

		vv.setVideoPath(filename);

		MediaController mc = new MediaController(this);
		vv.setMediaController(mc);

		vv.requestFocus();

		mLoading = ProgressDialog.show(this, "", getString(R.string.viewvideo_loading),
				true);
		mLoading.setCancelable(true);
		mLoading.setOnCancelListener(this);
		mBuffering.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		vv.start();
		QLog.d("VVDebug", "Resuming. Current position = " + currentPosition);
		// Skipped at zero so that a first start does not seek.
		if (currentPosition > 0)
			vv.seekTo(currentPosition);
	}

	@Override
	protected void onPause() {
		super.onPause();
		vv.pause();
		currentPosition = vv.getCurrentPosition();
		QLog.d("VVDebug", "Pausing. Current position = " + currentPosition);
	}
	
	public void onPrepared(MediaPlayer mp) {
		mp.setScreenOnWhilePlaying(true);
		mLoading.dismiss();
		mp.setOnBufferingUpdateListener(this);
		player = mp;
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		mLoading.dismiss();
		finishActivity = true;

		QLog.e(TAG, "onError: " + what);
		// Returning false makes the player report the error as a completion, which is why
		// onCompletion checks finishActivity.
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onCancel(DialogInterface dialog) {
		finish();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		QLog.v(TAG, "buffering[ " + percent + " ]");
		// Only values strictly between 0 and 100 show the label, so 42 shows the buffering text
		// followed by "42%", while 0 and 100 hide it.
		if (percent > 0 && percent < 100) {
			mBuffering.setVisibility(View.VISIBLE);
			mBuffering.setText(getString(R.string.viewvideo_buffering) + " " + percent + "%");
		} else {
			mBuffering.setVisibility(View.GONE);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		if (finishActivity)
			finish();
	}
}
