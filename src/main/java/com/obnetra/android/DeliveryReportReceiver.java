/*
 * Turns the result code of an SMS-sent broadcast into a log line and a long toast that says
 * whether the message went.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obnetra.android.utilities.QLog;

/**
 * Receives the sent report of an SMS from QikSMSManager.SendMessage and tells the user whether the
 * message went.
 */
public class DeliveryReportReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only RESULT_OK counts as sent; every other code the sender set shows the sharing error
        // text.
        boolean sent = getResultCode() == Activity.RESULT_OK;
        QLog.i("DeliveryReportReceiver", "SMS sent: " + sent);
        Toast.makeText(context, sent ? R.string.srv_successfully_shared_by_sms
                : R.string.qtn_qik_share_error_by_SMS, Toast.LENGTH_LONG).show();
    }
}
