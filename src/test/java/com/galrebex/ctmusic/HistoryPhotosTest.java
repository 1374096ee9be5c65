/*
 * Robolectric tests of the History screen's photos. snapFromEmptyHistory drives the camera through
 * a camera error, a noise photo too big even after shrinking, a cover that is shrunk, stored and
 * recognised, and a blank image folder. listNewestFirstAndRowTapReopens checks newest-first rows,
 * thumbnails, reopening with the saved url, a deleted file and removed storage.
 * deleteChosenThenDeleteAll covers edit-mode selection and both confirmed deletes. The helpers
 * play the camera, the confirm dialog and the options menu.
 */
package com.galrebex.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.common.Common;
import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.config.Image;
import com.galrebex.config.User;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.MessagesDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** History's photos: snap, list, reopen and delete; history size and quit are in HistoryTest. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPhotosTest {

    @Test
    public void snapFromEmptyHistory() throws Exception {
        Phone.ready();
        History h = Phone.launch(History.class, null);
        // With no history the list is hidden and the logo shown, and tapping the logo starts the
        // camera too.
        assertEquals(View.GONE, h.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, h.findViewById(R.id.nohistory_logo).getVisibility());
        h.findViewById(R.id.nohistory_logo).performClick();
        // A camera answering CAMERA_ERROR with no file must lead to MessagesDialog with
        // camera_error.
        camera(h, Common.CAMERA_ERROR, null);
        assertEquals(R.string.camera_error, message(Phone.next(h, MessagesDialog.class)));

        h.findViewById(R.id.snap).performClick();
        // Random noise stays above MAX_UPLOAD_IMAGE_SIZE however it is compressed, so History
        // toasts and opens no Upload.
        File big = camera(h, Activity.RESULT_OK, "noise");
        assertEquals(h.getString(R.string.upload_img_size_exceed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(h).getNextStartedActivity());

        h.findViewById(R.id.snap).performClick();
        // A 1200x1600 cover is accepted. Upload gets its path and an empty url, and the file on
        // disk is now within the limit and listed in Image.
        File photo = camera(h, Activity.RESULT_OK, "cover2");
        Intent upload = Phone.next(h, Upload.class);
        assertEquals(photo.getPath(), upload.getStringExtra("path"));
        assertEquals("", upload.getStringExtra("url"));
        assertTrue(photo.length() <= Common.MAX_UPLOAD_IMAGE_SIZE);
        assertTrue(Image.getAllImages().stream().anyMatch(row -> photo.getPath().equals(row.get(Image.PATH))));
        // The rejected noise file is still over the limit.
        assertTrue(big.length() > Common.MAX_UPLOAD_IMAGE_SIZE);
        Upload recognise = Phone.launch(Upload.class, upload); // the whole shrunk photo is recognised
        // Upload works in the background, so the test waits until it has started something before
        // reading Result's title.
        Phone.await(() -> shadowOf(recognise).peekNextStartedActivity() != null);
        assertEquals("蓝色航线", Phone.next(recognise, Result.class).getStringExtra("title"));

        // With IMG_DIR blank, a snap shows img_dir_error instead of starting the camera; idling
        // first runs posted main-thread work.
        Configure.insertOrUpdate(Configure.IMG_DIR, "");
        h.findViewById(R.id.snap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.string.img_dir_error, message(Phone.next(h, MessagesDialog.class)));
    }

    @Test
    public void listNewestFirstAndRowTapReopens() {
        Phone.ready();
        // Inserting in the order 1, 3, 2 shows that rows are ordered by time. Reversed insertion
        // order would give 2, 3, 1, not the 3, 2, 1 checked below.
        photo(1, "http://search.example/r/1");
        photo(3, "http://search.example/r/3");
        photo(2, "http://search.example/r/2");
        History h = Phone.launch(History.class, null);
        ListView list = h.findViewById(R.id.list);
        assertEquals(View.GONE, h.findViewById(R.id.nohistory_logo).getVisibility());
        // Looking up an unknown user returns null and leaves the current username unchanged.
        String owner = User.getUsername(); // the rows are this user's
        assertNull(User.getUser("no-such-user"));
        assertEquals(owner, User.getUsername());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals((3 - i) + ".jpg", ((TextView) row.findViewById(R.id.history_title)).getText().toString());
            assertEquals(time(3 - i), ((TextView) row.findViewById(R.id.history_time)).getText().toString());
            ImageView thumb = row.findViewById(R.id.history_img);
            // The 64-pixel-wide stored photos are shown as 50-pixel-wide thumbnails.
            assertEquals(50, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        }

        // Row 1 is 2.jpg; tapping it reopens Upload with that file's path and stored url.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent upload = Phone.next(h, Upload.class);
        assertEquals(Configure.getImgDir() + "2.jpg", upload.getStringExtra("path"));
        assertEquals("http://search.example/r/2", upload.getStringExtra("url"));

        // A fresh History still lists 3.jpg's row, but its drawable holds no bitmap.
        new File(Configure.getImgDir() + "3.jpg").delete(); // a photo gone from the card: its row shows no picture
        ListView again = Phone.launch(History.class, null).findViewById(R.id.list);
        assertNull(((BitmapDrawable) ((ImageView) again.getChildAt(0).findViewById(R.id.history_img)).getDrawable()).getBitmap());

        // With external storage removed, a row tap gives history_no_storage instead of Upload.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(R.string.history_no_storage, message(Phone.next(h, MessagesDialog.class)));
    }

    @Test
    public void deleteChosenThenDeleteAll() {
        Phone.ready();
        // Rows list newest first, so index 0 is photos[2] and index 2 is photos[0].
        File[] photos = { photo(1, ""), photo(2, ""), photo(3, "") }; // rows: 3, 2, 1
        History h = Phone.launch(History.class, null);
        ListView list = h.findViewById(R.id.list);
        TextView count = h.findViewById(R.id.select_match);
        assertTrue(deleteAllShown(h));
        // A long press enters edit mode with one row chosen and hides delete-all; each later tap
        // toggles a row, and the count follows.
        longPress(list, 0);
        assertEquals("1", count.getText().toString());
        assertFalse(deleteAllShown(h));
        tap(list, 1);
        assertEquals("2", count.getText().toString());
        tap(list, 1);
        // Clearing both choices leaves edit mode and hides the recycle button.
        tap(list, 0); // un-choosing the last one leaves edit mode
        assertEquals(View.GONE, h.findViewById(R.id.btn_recyle).getVisibility());

        longPress(list, 1);
        // The back arrow leaves edit mode without deleting, so all three rows remain.
        h.findViewById(R.id.select_image).performClick(); // back arrow: no delete
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(3, Image.getAllImages().size());

        // Choosing rows 0 and 2 deletes photos[2] and photos[0] after a confirm quoting "2". Only
        // photos[1] stays, both in Image and on disk.
        longPress(list, 0);
        tap(list, 2);
        h.findViewById(R.id.btn_recyle).performClick();
        confirm(h, DialogCommon.HISTORY_DELETE_CONFIRM, String.format(h.getString(R.string.history_delete_msg), "2"));
        assertEquals(1, Image.getAllImages().size());
        assertEquals(photos[1].getPath(), Image.getAllImages().get(0).get(Image.PATH));
        assertFalse(photos[0].exists() || photos[2].exists());
        assertTrue(photos[1].exists());

        // Menu item 1 is delete-all. It asks for confirmation under request code 10003, then
        // empties Image and removes the last file.
        h.onOptionsItemSelected(menu(h).findItem(1));
        confirm(h, 10003, h.getString(R.string.history_delete_all_tip));
        assertEquals(0, Image.getAllImages().size());
        assertFalse(photos[1].exists());
        // a fresh list is empty, so delete-all is hidden
        assertFalse(deleteAllShown(Phone.launch(History.class, null)));
    }

    private static String time(int i) {
        // Timestamps differ only in the last digit, so this holds for i from 0 to 9.
        return "2024-05-01 10:00:0" + i;
    }

    /** A stored photo i.jpg taken at time(i). */
    private static File photo(int i, String url) {
        // The file is made through Phone.jpeg and recorded in Image with its path, name, time(i)
        // and url, so History lists it.
        File f = Phone.jpeg(new File(Configure.getImgDir() + i + ".jpg"), 64, 48, 0x3366cc);
        Image.insert(f.getPath(), f.getName(), time(i), url);
        return f;
    }

    /**
     * Plays the camera that h started: writes a photo to EXTRA_OUTPUT (kind null: none, "noise", or a catalogue
     * cover taken at a camera's 1200x1600) and answers code.
     */
    private static File camera(History h, int code, String kind) throws Exception {
        // History must have started ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT file in the image
        // folder, and the helper writes the photo there itself.
        Intent cam = shadowOf(h).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        File out = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(Configure.getImgDir(), out.getParent() + "/");
        if (kind != null && kind.startsWith("cover")) {
            // The catalogue cover is scaled to a camera-sized 1200x1600 before being written as
            // JPEG.
            BufferedImage img = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
            img.createGraphics().drawImage(ImageIO.read(new File("stubs/catalogue/" + kind + ".png")), 0, 0, 1200, 1600, null);
            ImageIO.write(img, "jpg", out);
        } else if (kind != null) { // noise stays big however it is compressed
            BufferedImage img = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            // Seed 1 makes the noise, and so the file size, the same on every run.
            Random r = new Random(1);
            for (int y = 0; y < 800; y++) {
                for (int x = 0; x < 600; x++) {
                    img.setRGB(x, y, r.nextInt(0x1000000));
                }
            }
            ImageIO.write(img, "jpg", out);
        }
        // The result is delivered and then the main looper idled, so History's handling has run
        // before the caller asserts.
        shadowOf(h).receiveResult(cam, code, null);
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private static int message(Intent dialog) {
        assertEquals(MessagesDialog.class.getName(), dialog.getComponent().getClassName());
        // This returns the IMESSAGE extra, or 0 if it is absent.
        return dialog.getIntExtra(DialogCommon.IMESSAGE, 0);
    }

    /** The ConfirmDialog h asked for: request code and message checked, its OK pressed, its answer given back. */
    private static void confirm(History h, int request, String message) {
        IntentForResult asked = shadowOf(h).getNextStartedActivityForResult();
        // The dialog's start is also dropped from the plain started-activity queue, so later
        // Phone.next calls do not see it.
        shadowOf(h).getNextStartedActivity();
        assertEquals(request, asked.requestCode);
        ConfirmDialog d = Phone.launch(ConfirmDialog.class, asked.intent);
        assertEquals(message, ((TextView) d.findViewById(R.id.dialog_message_conntent)).getText().toString());
        d.findViewById(R.id.dialog_message_ok).performClick();
        // The code the dialog finished with is handed back to h as its activity result.
        shadowOf(h).receiveResult(asked.intent, shadowOf(d).getResultCode(), null);
    }

    private static Menu menu(History h) {
        Menu menu = new RoboMenu(h);
        // onPrepareOptionsMenu runs after creation, so item visibility reflects History's current
        // mode.
        h.onCreateOptionsMenu(menu);
        h.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static boolean deleteAllShown(History h) {
        return menu(h).findItem(1).isVisible();
    }

    private static void longPress(ListView list, int i) {
        // This calls the list's long-click listener directly with position and id both i.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
    }

    private static void tap(ListView list, int i) {
        // This taps row i with position and id both i.
        list.performItemClick(list.getChildAt(i), i, i);
    }
}
