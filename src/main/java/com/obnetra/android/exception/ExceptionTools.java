/*
 * Dumps a throwable's stack trace into a new text file on external storage; a failed write is
 * logged as a warning instead of thrown.
 */
package com.obnetra.android.exception;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ExceptionTools {
    private static final String TAG = "ExceptionTools";

    /**
     * Writes the stack trace to a file of its own beside the log files, Qik/Logs on external
     * storage.
     */
    public static void saveStackTraceToFile(Throwable tr) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Qik/Logs");
        // The result is not checked; if the directory cannot be made, FileWriter fails and the
        // catch below logs it.
        dir.mkdirs();
        // The millisecond timestamp gives each call its own file name.
        File file = new File(dir, "Exception" + System.currentTimeMillis() + ".txt");
        try {
            FileWriter out = new FileWriter(file);
            try {
                out.write(Log.getStackTraceString(tr));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot save the stack trace", e);
        }
    }
}
