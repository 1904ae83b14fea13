/*
 * Builds, without showing, an AlertDialog with the given title, message and localized Yes and No
 * buttons; the caller shows it.
 */
package com.obnetra.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obnetra.android.R;

/**
 * A confirmation with Yes and No buttons.
 */
public class YesNoDialog {

    public static AlertDialog create(Context context, String title, String message,
            DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener still lets its button dismiss the dialog.
        builder.setPositiveButton(R.string.r_qik_common_yes, yesListener);
        builder.setNegativeButton(R.string.r_qik_common_no, noListener);
        return builder.create();
    }
}
