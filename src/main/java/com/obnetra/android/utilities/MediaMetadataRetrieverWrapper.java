package com.obnetra.android.utilities;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * This class attempts to create a single API interface for retrieving frames
 * from a video file across different versions of android.  
 * 
 * 		Pre-API10 : MediaMetadataRetriever.setMode(), setDataSource(String), and captureFrame() 
 * 		API10	:	MediaMetadataRetriever.setDataSource(String) and getFrameAtTime()
 * 
 * Calling createThumbnail("<Path to video>") will return a bitmap frame of video.
 */


class MediaMetadataRetrieverWrapper {
    private static final String TAG = QikUtil.class.getSimpleName(); 
    private static final int STATE_OLD = 0;
    private static final int STATE_ERROR = -1;
    private static final int STATE_NEW = 1;
    /**
     * Chosen once per process in the static initializer below. If neither set of methods is found,
     * every call to createThumbnail returns null.
     */
    private static int state = STATE_ERROR;
    private static Method setMode;
    private static Method setDataSourceOld;
    private static Method captureFrame;
    private static Method setDataSourceNew;
    private static Method getFrameAtTime;

    static {
        initCompatibility();
    }

    /**
     * The old API is probed first. setDataSource(String) exists in both APIs, so setMode and
     * captureFrame are what identify the old one. If any of the three is missing, the new API is
     * tried.
     */
    private static void initCompatibility() {
        try {
            QLog.d(TAG, "Initializing MediaMetadataRetriever...");
            QLog.v(TAG, "\t It has following methods: " + Arrays.deepToString(MediaMetadataRetriever.class.getMethods()));
            setMode = MediaMetadataRetriever.class.getMethod("setMode", Integer.TYPE);
            setDataSourceOld = MediaMetadataRetriever.class.getMethod("setDataSource", String.class);
            captureFrame = MediaMetadataRetriever.class.getMethod("captureFrame");
            QLog.d(TAG, "Pre-API10 version initialized.");
            state = STATE_OLD;
        } catch (NoSuchMethodException e) {
            try {
                setDataSourceNew = MediaMetadataRetriever.class.getMethod("setDataSource", String.class);
                // The new path needs a getFrameAtTime overload that takes no arguments.
                getFrameAtTime = MediaMetadataRetriever.class.getMethod("getFrameAtTime");
                QLog.d(TAG, "API10 version initialized");
                state = STATE_NEW;
            } catch (NoSuchMethodException ex) {
                QLog.e(TAG, "Failed to initialize MediaMetadataRetriever", ex);
                state = STATE_ERROR;
            }
        }
    }

    public Bitmap createThumbnail(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        
        try {
            // STATE_ERROR has no case, so bitmap stays null. The retriever is still released.
            switch (state) {
                case STATE_OLD:
                    // mode 2: capture frame only
                    setMode.invoke(retriever, 2);
                    setDataSourceOld.invoke(retriever, videoPath);
                    bitmap = (Bitmap) captureFrame.invoke(retriever);
                    break;
                case STATE_NEW:
                    setDataSourceNew.invoke(retriever, videoPath);
                    bitmap = (Bitmap) getFrameAtTime.invoke(retriever);
                    break;
            }
        } catch (IllegalAccessException e) {
            QLog.e(TAG, "Failed to create thumbnail", e);
        } catch (InvocationTargetException e) {
            QLog.e(TAG, "Failed to create thumbnail", e);
        } finally {
            // Runs on every path, including exceptions not caught above, so the retriever's native
            // resources are freed. The platform's release may throw IOException since API 29.
            try {
                retriever.release();
            } catch (IOException e) {
                QLog.e(TAG, "Failed to release the retriever", e);
            }
        }
        
        return bitmap;
    }

}
