/*
 * Wraps android.util.Log with level gates and a singleton that can mirror text into a numbered log
 * file on external storage. Each level method gates output with the LOG* flags and passes the tag
 * through android.util.Log; only nln() feeds appendLog(). appendLog() writes to the file, or
 * creates it on demand once setContext() has supplied a Context, and always queues the text for
 * popLine() readers. stopLogging() closes the writer and clears the Context, so file logging
 * resumes only after another setContext() call.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnetra.android.exception.ExceptionTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.concurrent.LinkedBlockingQueue;

public final class QLog {

    public static final boolean LOGWARN = true;
    public static final boolean LOGINFO = true;
    public static final boolean LOGERROR = true;
    /**
     * Debug and verbose output follow QikUtil.isDev(); warn, info and error stay on in every
     * build.
     */
    public static final boolean isDebugBuild = QikUtil.isDev();
    public static final boolean LOGDEBUG = true && isDebugBuild;
    public static final boolean LOGVERBOSE = true && isDebugBuild;
    public static final String TAG = "";
    /**
     * Created eagerly at class load, so getInstance() never returns null and needs no locking.
     */
    private static final QLog _instance = new QLog();
    /**
     * Static and shared by all callers; createLogFile() needs it to reach the default
     * SharedPreferences that hold the session counter.
     */
    private static Context mContext;
    private File mLogFile;
    private BufferedWriter mOut;
    final String formatString = "\r\n[%s][%2d]%s> %s";
    final boolean use_qlogger = false;
    /**
     * Bounded by pushLine() to about 500 entries; popLine() drains it in FIFO order.
     */
    private LinkedBlockingQueue<String> mLines = new LinkedBlockingQueue<String>();
    private Date mStartTime;
    private SimpleDateFormat mTimeStampFormat = new SimpleDateFormat("mm:ss.SSS");
    private Formatter mFormatter = new Formatter();

    private QLog() {
        mStartTime = new Date();
    }

    /**
     * A null argument is ignored, so an earlier Context is kept.
     */
    public static void setContext(Context context) {
        if (context != null) {
            mContext = context;
        }
    }

    /**
     * The writer buffers 4096 chars, so lines reach the file only after this, stopLogging() or a
     * full buffer.
     */
    public synchronized void flushLog() {

        if (mOut != null) {
            try {
                mOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After this, appendLog() cannot recreate the file, because mContext is null until
     * setContext() runs again.
     */
    public synchronized void stopLogging() {

        if (mOut != null) {
            try {
                mOut.write("\r\n" + "File logging stopped.");
                mOut.flush();
                mOut.close();
                mOut = null;
                mContext = null;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a new session file named Log<N>.txt, where N is the stored "logsession" counter plus
     * one, and keeps fewer than 10 files in the directory. Call it only with a non-null mContext.
     */
    private void createLogFile() {

        File logPath;

        File dir = Environment.getExternalStorageDirectory();
        if (dir.canWrite()) {
            logPath = new File(dir + "/Qik/Logs");
            if (!logPath.exists()) {
                logPath.mkdirs();
            }

            if (logPath.canWrite()) {
                // The counter lives in the app's default preferences, not in the file this class
                // writes.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor edit = preferences.edit();

                int logCounter = preferences.getInt("logsession", 0);
                logCounter++;

                // Example: a stored counter of 3 gives Log4.txt, and the counter is saved as 4
                // only after the file is created.
                mLogFile = new File(logPath, "Log" + logCounter + ".txt");

                if (mLogFile.exists()) {
                    mLogFile.delete();
                }
                try {
                    // The count is taken after any stale LogN.txt was deleted above, so a reused
                    // name does not count toward the limit.
                    int numberOfStoredlogs = logPath.list().length;
                    if (numberOfStoredlogs >= 10) // only 10 previous logs are
                                                  // kept
                    {

                        File[] flist = logPath.listFiles();

                        // Sorted oldest first by modification time, so the deletion loop below
                        // removes the oldest logs.
                        Arrays.sort(flist, new Comparator<File>() {
                            public int compare(final File object1, final File object2) {
                                return Long.compare(object1.lastModified(), object2.lastModified());
                            }
                        });

                        int j = 0;
                        // The directory is listed again on each pass, so the loop stops as soon as
                        // fewer than 10 entries remain.
                        while (logPath.list().length >= 10) {
                            flist[j++].delete();
                        }
                    }
                    boolean wasCreated = mLogFile.createNewFile();

                    if (wasCreated) {

                        edit.putInt("logsession", preferences.getInt("logsession", 0) + 1);
                        edit.commit();
                        // Opened in append mode with a 4096-char buffer; mOut stays null if
                        // creation failed, and later calls retry creation.
                        mOut = new BufferedWriter(new FileWriter(mLogFile.getAbsolutePath(), true), 4096);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The flag only adds a line separator after the text; no timestamp is written. The call that
     * creates the file does not write its own text to it, but the text still reaches the line
     * queue.
     */
    private synchronized void appendLog(String text, boolean appendTimeStamp) {

        if (mLogFile != null && mLogFile.exists() && mOut != null) {
            try {

                mOut.write(text);
                if (appendTimeStamp) {
                    mOut.newLine();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (mContext != null) {
            createLogFile();
        }

        // Runs whether or not the file write happened, so queue readers see every line.
        pushLine(text);
    }

    private void formLogMsg(String tag, String text) {
    }

    /**
     * The queue is unbounded, so put() does not block; the loop only retries after an interrupt.
     */
    public void pushLine(String text) {
        boolean adopted = false;
        while (!adopted) {
            try {
                // clean queue if it has too many lines
                if (mLines.size() > 500) {
                    mLines.clear();
                }
                mLines.put(text);
                adopted = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when nothing is queued, otherwise the oldest line.
     */
    public String popLine() {
        String line = null;
        if (mLines.size() > 0) {
            boolean adopted = false;
            while (!adopted) {
                try {
                    line = mLines.take();
                    adopted = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    public static QLog getInstance() {

        assert (_instance != null);
        return _instance;
    }

    // ***************** Logging methods ******************

    public static int nln(String text) {

        // Only this method feeds the file and the line queue; the level methods below go to
        // android.util.Log alone.
        getInstance().appendLog(text, false);

        // Returns what Log returns, or 0 when the level is off; the other gated methods do the
        // same.
        if (LOGVERBOSE) {
            return Log.v(TAG, TAG + text);
        }
        return 0;
    }

    public static int v(String tag, String text) {

        getInstance().formLogMsg(tag, text);
        if (LOGVERBOSE) {
            return Log.v(TAG + tag, text);
        }
        return 0;

    }

    public static int v(String tag, String text, Throwable tr) {

        getInstance().formLogMsg(tag, text);
        if (LOGVERBOSE) {
            return Log.v(TAG + tag, text, tr);
        }
        return 0;
    }

    public static int d(String tag, String text) {

        getInstance().formLogMsg(tag, text);
        if (LOGDEBUG) {
            return Log.d(TAG + tag, text);
        }
        return 0;
    }

    public static int d(String tag, String text, Throwable tr) {

        getInstance().formLogMsg(tag, text);
        if (LOGDEBUG) {
            return Log.d(TAG + tag, text, tr);
        }
        return 0;
    }

    /**
     * Info, warn and error are not gated and always reach android.util.Log.
     */
    public static int i(String tag, String text) {

        getInstance().formLogMsg(tag, text);
        return Log.i(TAG + tag, text);

    }

    public static int i(String tag, String text, Throwable tr) {

        getInstance().formLogMsg(tag, text);
        return Log.i(TAG + tag, text, tr);
    }

    public static int w(String tag, String text) {

        getInstance().formLogMsg(tag, text);
        return Log.w(TAG + tag, text);

    }

    /**
     * Logs at warn level first, then passes the throwable to ExceptionTools.saveStackTraceToFile,
     * and returns the warn result.
     */
    public static int w_hoptoad(String tag, String text, Throwable tr) {
        int result = w(tag, text, tr);
        ExceptionTools.saveStackTraceToFile(tr);
        return result;
    }

    public static int w(String tag, String text, Throwable tr) {

        getInstance().formLogMsg(tag, text);
        return Log.w(TAG + tag, text, tr);
    }

    public static int w(String tag, Throwable tr) {

        getInstance().formLogMsg(tag, "");
        return Log.w(TAG + tag, tr);
    }

    public static int e(String tag, String text) {

        getInstance().formLogMsg(tag, text);
        return Log.e(TAG + tag, text);

    }

    public static int e(String tag, String text, Throwable tr) {

        getInstance().formLogMsg(tag, text);
        return Log.e(TAG + tag, text, tr);
    }
}
