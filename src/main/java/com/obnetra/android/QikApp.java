package com.obnetra.android;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QikApp extends Application
{

    public static QikApp appContext;
    private ExecutorService executor;
    private Handler handler;

    public static final String UPDATE_APP = "NEED_UPDATE_APP";

    private String updateLink;
    private boolean updateAvailable = false;
    private boolean updateRequired = false;
    private boolean updating;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first. appContext is null until this runs, and QLog, QikUtil.init and the
        // static helpers below all rely on it.
        appContext = this;
        QLog.setContext(this);
        executor = Executors.newCachedThreadPool();
        // Created in onCreate, so the handler posts to the main thread.
        handler = new Handler();

        //  Do the renaming of the old qik.ini file here so that other parts of the system
        //  don't have to deal with it.
        if (!QikPrefferences.isUseNewQikIni() && !QikUtil.getQikIniFile().exists() && QikUtil.getOldQikIniFile().exists())
        {
            QikUtil.getOldQikIniFile().renameTo(QikUtil.getQikIniFile());
            QikPrefferences.setUseNewQikIni(true);
        }

        // Runs after the ini file has been renamed, so init only ever sees the new name.
        QikUtil.init();
    }

    /**
     * Process shutdown.  Really.  Do not rely on this being called, as it happens in emulator only.
     */
    @Override
    public void onTerminate()
    {
        if (executor != null)
            executor.shutdown();
        super.onTerminate();
    }

    /**
     * The application has a single cached executor thread pool for any kind of task.
     */

    public ExecutorService getExecutorService()
    {
        return executor;
    }

    public Handler getHandler()
    {
        return handler;
    }


    public void setUpdateAvailable(boolean required, String updatePath)
    {
        // Nothing in this class ever resets updateAvailable to false.
        updateAvailable = true;
        updateRequired = required;
        updateLink = updatePath;
    }

    public static Context context()
    {
        return appContext;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public String getUpdateLink() {
        return updateLink;
    }

    public static ContentResolver cr() {
        // Throws NullPointerException if called before onCreate has set appContext.
        return appContext.getContentResolver();
    }
}
