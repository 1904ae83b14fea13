/*
 * Exercises the app's static helpers under Robolectric: string and collection utilities, the SQL
 * where-clause builder, dialog factories, bitmap loading, storage checks, the thumbnail cache
 * handler and the sign-in screen's keyboard handling. Each test calls a helper directly, then
 * checks either its return value or what it left on Robolectric shadows, such as an activity's
 * result code, a started intent or the soft-input state. Dialog clicks and handler messages are
 * delivered through the main looper, so tests idle that looper before asserting on their effects.
 */
package com.obnetra.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnetra.android.R;
import com.obnetra.android.SignIn;
import com.obnetra.android.Welcome;
import com.obnetra.android.ui.DialogBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void stringsAreEscapedSplitAndRead() throws Exception {
        // escape trims surrounding whitespace and doubles both kinds of quote: it's becomes it''s
        // and each " becomes "".
        assertEquals("it''s \"\"x\"\"", StringUtils.escape("  it's \"x\" "));
        assertEquals("b.3gp", StringUtils.getShortFilename("/a/b.3gp"));
        // Only digits and the plus sign survive; spaces and parentheses are removed.
        assertEquals("+155512", StringUtils.filterDigits(" +1 (555) 12"));
        assertEquals("a, b", StringUtils.makeCommaSeparatedString(List.of("a", "b")));
        // The stream is read line by line, so the CRLF becomes a plain newline, and a newline is
        // also appended after the unterminated last line.
        assertEquals("l1\nl2\n", StringUtils.toString(new ByteArrayInputStream("l1\r\nl2".getBytes())));
        // The first string is padded with spaces to width 4 before the second is appended: ab, two
        // spaces, then c.
        assertEquals("ab  c", StringUtils.align(4, "ab", "c"));
        // Arguments are taken as key, value pairs; the trailing key b has no value and is left
        // out.
        assertEquals("{a = 1; }", StringUtils.logParameters("a", "1", "b"));
        assertTrue(StringUtils.equals(null, null) && !StringUtils.equals("a", null));
    }

    @Test
    public void collectionsAndWhereClauses() {
        // The same pairing rule applies here: the odd trailing key b is dropped, leaving one
        // entry.
        assertEquals(java.util.Map.of("a", "1"), CollectionUtils.newMap("a", "1", "b"));
        assertEquals("1; 2", CollectionUtils.str("; ", List.of(1, 2)));
        // map lifts an element function into a function over lists and keeps element order, so [1,
        // 2] gives ["2", "4"].
        CollectionUtils.Function<List<Integer>, List<String>> twice = CollectionUtils.map(
                new CollectionUtils.Function<Integer, String>() {
                    public String apply(Integer i) {
                        return "" + 2 * i;
                    }
                });
        assertEquals(List.of("2", "4"), twice.apply(List.of(1, 2)));

        MatrixCursor cursor = new MatrixCursor(new String[] {"name"});
        cursor.addRow(new Object[] {"ann"});
        cursor.addRow(new Object[] {"bob"});
        List<String> names = new ArrayList<>();
        // The procedure is called once per row, with the cursor positioned on that row, in row
        // order.
        CollectionUtils.doMap(new CollectionUtils.Procedure<Cursor>() {
            public void apply(Cursor c) {
                names.add(c.getString(0));
            }
        }, cursor);
        assertEquals(List.of("ann", "bob"), names);
        // doMap closes the cursor after walking it, so a caller must not use the cursor
        // afterwards.
        assertTrue(cursor.isClosed());

        // String values are quoted with their apostrophes doubled (o'k becomes 'o''k'), a
        // collection becomes a parenthesised comma list, and noteq is written as <>. Conditions
        // are joined in call order with no added parentheses.
        assertEquals("name = 'o''k' AND id IN (1, 2) OR x <> 3",
                CursorUtils.where("name").eq("o'k").and("id").in(List.of(1, 2)).or("x").noteq(3).toString());
    }

    @Test
    public void dialogsFinishSelectAndSignOff() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The last argument is the result code the activity receives when the neutral button
        // dismisses the dialog.
        DialogBuilder.createErrorDialogBeforeFinish(R.string._qtn_error, R.string.no_network_error_message, activity, 5).show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The click posts its work to the main looper; idling the looper runs that work before the
        // result code and finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(Activity.class);
        AlertDialog noNetwork = DialogBuilder.noNetworkError(activity);
        noNetwork.show();
        assertEquals("No network connection is available.", shadowOf(noNetwork).getMessage().toString());

        int[] picked = {-1};
        // The listener gets the clicked item's list position as which; the one-element array lets
        // the lambda store it.
        Dialog select = DialogBuilder.createSelectionDialog(activity, "Pick", new Object[] {"a", "b"}, (d, which) -> picked[0] = which);
        select.show();
        ListView list = select.findViewById(R.id.selectionDialog_listView);
        list.performItemClick(null, 1, 1);
        assertEquals(1, picked[0]);

        DialogBuilder.createSignOffDialog(activity).show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Welcome.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imagesAndThumbnailsLoad() throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        File file = new File(Environment.getExternalStorageDirectory(), "p.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(4, ImageUtils.loadBitmap(file.getPath()).getWidth());
        // No descriptor of this process may still point at the image file, which shows that
        // loadBitmap closed the stream it opened. This check depends on the Linux /proc file
        // system.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(file.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
        // The resource overload scales the drawable to the requested 10 by 12 size.
        Bitmap icon = ImageUtils.loadBitmap(RuntimeEnvironment.getApplication(), android.R.drawable.star_big_on, 10, 12);
        assertEquals(10, icon.getWidth());
        assertEquals(12, icon.getHeight());
        // A path that does not exist yields null rather than an exception.
        assertNull(ImageUtils.loadBitmap(file.getPath() + ".missing"));
        // getImageBitmap decodes a file URI; a string that is not a URL gives null.
        assertEquals(3, ImageUtils.getImageBitmap(file.toURI().toString()).getHeight());
        assertNull(ImageUtils.getImageBitmap("no url"));

        // This registers a frame at time 1 for the path with the Robolectric retriever; a path
        // with no registered frame gives no thumbnail.
        ShadowMediaMetadataRetriever.addFrame("/v/clip.3gp", 1, picture);
        assertEquals(4, QikUtil.createVideoThumbnail("/v/clip.3gp").getWidth());
        assertNull(QikUtil.createVideoThumbnail("/v/none.3gp"));
    }

    @Test
    public void internalMemoryMustExceedItsMinimum() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 20);
        // ShadowStatFs uses 4096-byte blocks, so 20 available blocks come to 20 * 4096 = 81920
        // bytes.
        assertEquals(81920, MemoryUtils.getAvailableInternalMemorySize());
        // 81920 bytes is not enough but 21 blocks (86016 bytes) is, so the required minimum lies
        // between the two.
        assertFalse(MemoryUtils.isEnoughInternalMemory());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 21, 21);
        assertTrue(MemoryUtils.isEnoughInternalMemory());
    }

    @Test
    public void thumbnailsArriveThroughTheHandler() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The resource id is the placeholder shown for any row whose thumbnail has not arrived
        // yet.
        ImageListUpdateHandler images = new ImageListUpdateHandler(android.R.drawable.ic_menu_camera);
        images.setListView(new ListView(activity));
        ImageView row = new ImageView(activity);
        // Id 7 has no thumbnail yet, so the row gets the placeholder, which is kept to compare
        // against later.
        images.updateImage(7, 0, row);
        Bitmap placeholder = ((BitmapDrawable) row.getDrawable()).getBitmap();

        Bitmap thumbnail = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A message's what is the item id and its obj is the thumbnail; the handler caches the
        // thumbnail once the main looper delivers the message.
        images.getHandler().sendMessage(Message.obtain(null, 7, thumbnail));
        shadowOf(Looper.getMainLooper()).idle();
        ImageView scrolledBack = new ImageView(activity);
        // A fresh view for the same id, as after scrolling away and back, now shows the cached
        // bitmap object itself.
        images.updateImage(7, 0, scrolledBack);
        assertSame(thumbnail, ((BitmapDrawable) scrolledBack.getDrawable()).getBitmap());
        // clear empties the cache, so id 7 falls back to the placeholder. Only its width is
        // compared, because the placeholder bitmap need not be the same object as before.
        images.clear();
        images.updateImage(7, 0, scrolledBack);
        assertNotSame(thumbnail, ((BitmapDrawable) scrolledBack.getDrawable()).getBitmap());
        assertEquals(placeholder.getWidth(), ((BitmapDrawable) scrolledBack.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void enterOpensTheKeyboardAndDownClosesIt() {
        SignIn signIn = Robolectric.setupActivity(SignIn.class);
        InputMethodManager keyboard = (InputMethodManager) signIn.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Enter on the password field must open the soft keyboard, and the down key on the
        // show-password control must close it.
        signIn.findViewById(R.id.password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        signIn.findViewById(R.id.show_password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
