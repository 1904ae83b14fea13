/*
 * Static factories that build the app's dialogs from string resources and an Activity or Context.
 * Each returns the dialog unshown, so the caller decides when to display it. The int-based info
 * dialog resolves its resources and passes them to the String overload, which noNetworkError also
 * reuses. Some button handlers act on the passed Activity: one sets a result code and finishes it,
 * another starts Welcome and then finishes. The about dialog inflates a layout, fills in the
 * version and turns two text views into links, and the selection dialog forwards list taps to a
 * standard DialogInterface click listener.
 */
package com.obnetra.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.Welcome;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for creating Dialogs needed within the application.
 */
public class DialogBuilder {

    /**
     * Resolves both resource ids through the activity and hands off to the String overload, so
     * both variants get the same title, message and neutral OK button.
     */
    public static AlertDialog createInfoDialog(int title, int message, Activity activity) {
        return createInfoDialog(activity.getString(title), activity.getString(message), activity);
    }

    /**
     * The OK handler calls setResult before finish, so the activity that started this one receives
     * result in onActivityResult; calling finish first would not deliver it. If the dialog is
     * cancelled instead, for example with the back key, the listener does not run and the activity
     * stays open.
     */
    public static AlertDialog createErrorDialogBeforeFinish(int title, int message, final Activity context, final int result) {
        AlertDialog.Builder alert_builder;

        alert_builder = new AlertDialog.Builder(context);
        alert_builder.setTitle(context.getString(title));
        alert_builder.setMessage(context.getString(message));

          alert_builder.setNeutralButton(R.string.infodialog_ok,
             new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                      context.setResult(result);
                      context.finish();
                }
             });

        return alert_builder.create();
    }

    public static AlertDialog createAboutDialog(final Activity activity) {

        // Returning an empty string means nothing from the matched text is added after the link
        // scheme, so each link points at exactly the URL passed as the scheme to addLinks below.
        Linkify.TransformFilter trasnformFilter = new Linkify.TransformFilter() {
            public String transformUrl(Matcher match, String url) {
                return "";
            }
        };

        // Accepts every match, so each occurrence of the pattern in the text view becomes a link.
        Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
            public final boolean acceptMatch(CharSequence s, int start, int end) {
                return true;
            }
        };

        AlertDialog.Builder default_builder;

        default_builder = new AlertDialog.Builder(activity);

        LayoutInflater li = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View view = li.inflate(R.layout.about_layout, 
          (ViewGroup)activity.findViewById(R.id.about_layout));

        //set version info
        TextView tv = (TextView)view.findViewById(R.id.version);
        tv.setText(QikUtil.getVersionString());

        //enable links
        tv = (TextView)view.findViewById(R.id.terms_of_service);
        // The view's own text is compiled as the pattern, so the whole visible label matches
        // itself and links to the resource URL; regex characters in the label text would be read
        // as pattern syntax.
        Linkify.addLinks(tv, Pattern.compile(tv.getText().toString()), activity.getString(R.string.qtn_terms_of_service_link), matchFilter, trasnformFilter);

        tv = (TextView)view.findViewById(R.id.privacy_policy);
        Linkify.addLinks(tv, Pattern.compile(tv.getText().toString()), activity.getString(R.string.qtn_privacy_policy_link), matchFilter, trasnformFilter);

        default_builder.setView(view);
        default_builder.setTitle(R.string.qtn_qik_about);
        // A null listener makes OK only dismiss the dialog.
        default_builder.setPositiveButton(R.string.id_ok, null);

        return default_builder.create();
    }

    public static AlertDialog createInfoDialog(String title, String message, Activity context) {
        AlertDialog.Builder default_builder;

        default_builder = new AlertDialog.Builder(context);
        default_builder.setTitle(title);
        default_builder.setMessage(message);

        // With a null listener the neutral button only dismisses the dialog.
        default_builder.setNeutralButton(R.string.infodialog_ok, null);

        return default_builder.create();
    }

    /**
     * Takes the title and message from fixed error resources and builds the dialog through the
     * String overload of createInfoDialog, without showing it.
     */
    public static AlertDialog noNetworkError(Activity context) {
        AlertDialog alert;
        QLog.d("TAG","No Network Alert");
        alert = createInfoDialog(context.getString(R.string.errordialog_title),
                context.getResources().getString(R.string.no_network_error_message),
                context);

        return alert;
    }

    /**
     * Uses a plain Dialog holding a ListView instead of an AlertDialog item list. Each row shows
     * an item's toString value through ArrayAdapter. A tap calls clickListener with this dialog
     * and the row position, so tapping the third row passes 2. A tap does not dismiss the dialog,
     * so the listener must do that if it is wanted.
     */
    public static Dialog createSelectionDialog(final Context context, String title, Object[] items, final DialogInterface.OnClickListener clickListener) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.selection_dialog);
        ListView listView = (ListView) dialog.findViewById(R.id.selectionDialog_listView);
        listView.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items));
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickListener.onClick(dialog, position);
            }
        });
        return dialog;
    }

    /**
     * Yes starts Welcome and then finishes the calling activity, so that activity leaves the back
     * stack. No has a null listener and only dismisses.
     */
    public static Dialog createSignOffDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string._qtn_sign_off_logout);
        builder.setPositiveButton(R.string.r_qik_common_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent();
                        i.setClass(context, Welcome.class);
                        context.startActivity(i);
                        context.finish();
                    }
                });
        builder.setNegativeButton(R.string.r_qik_common_no, null);

        return builder.create();
    }

}
