/*
 * Handles a broadcast by logging it and then rewriting every contacts StatusUpdates row whose
 * resource package is this app's package. Each matching row gets the app name label and a cleared
 * status.
 */
package com.obnetra.android.upgrade;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.StatusUpdates;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.QLog;

/**
 * Client was updated to a new version. Do whatever is required as 
 * such user knows that he or she has the latest version of an application
 * 
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

    private static final String TAG = OnUpgradeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        QLog.d(TAG, "MediaApp Application has been upgraded to the (hopefully) next version. Performing neseccary actions: ");
        updateStatusLabel();
    }

    public void updateStatusLabel() {
        QLog.d(TAG, "\tupdating STATUS_LABEL ID and resetting STATUS in StatusUpdates...");

        ContentValues values = new ContentValues();
        // STATUS_LABEL holds a resource id that is resolved against STATUS_RES_PACKAGE, so the
        // app_name id is stored here, not its text.
        values.put(StatusUpdates.STATUS_LABEL, R.string.app_name);
        // reset the status so that it gets set again from scratch
        values.putNull(StatusUpdates.STATUS);
        // Only rows whose STATUS_RES_PACKAGE equals this app's package name change. The returned
        // count is only logged, and zero updated rows is not treated as an error.
        int rowsUpdated = QikApp.cr().update(StatusUpdates.CONTENT_URI, values,
                StatusUpdates.STATUS_RES_PACKAGE + " = ?",
                new String[] {QikApp.appContext.getPackageName()});

        QLog.d(TAG, "\t... " + rowsUpdated + " rows updated");
    }

}
