package com.obnetra.android.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.obnetra.android.DeliveryReportReceiver;
import com.obnetra.android.R;

public class QikSMSManager {
    public static void SendMessage(Context context, String number, String text) {
        try {
            // Loading this class is a probe for Android 2.0 (API level 5), where it first appears.
            // On older devices it throws, and nothing is sent; the user is told, as for a failed send.
            Class.forName("android.app.WallpaperManager");
            SmsManager manager = MethodCaller.getSMSmanager();
            Intent intent = new Intent(context, DeliveryReportReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // The intent is passed as the sent intent, so the receiver gets the send result. No
            // delivery intent is requested.
            manager.sendTextMessage(number, null, text, pendingIntent, null);

        } catch (Exception e) {
            QLog.e("QikSMSManager", "Sending the SMS failed", e);
            Toast.makeText(context, R.string.qtn_qik_share_error_by_SMS, Toast.LENGTH_LONG).show();
        }

    }
    public static class MethodCaller {
        public static SmsManager getSMSmanager() {
            return SmsManager.getDefault();
        }
    }
}
