/*
 * Checks the History screen under Robolectric. A lower history size set on HistorySetting is saved
 * to preferences and then refuses new photos from History's snap and from Upload's retake. The
 * back key on History asks for confirmation and then exits. Each test starts from Phone.ready and
 * answers every confirm dialog by taking the intent History started for a result and handing back
 * a button code with receiveResult.
 */
package com.galrebex.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.config.Image;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.preferences.Preferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** History size and quit. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void historySizeIsStoredAndUsedBySnap() {
        Phone.ready();
        // Twenty photos with distinct times fill the history exactly once the limit is lowered to
        // 20 below.
        for (int i = 0; i < 20; i++) {
            File photo = Phone.jpeg(new File(Configure.getImgDir() + i + ".jpg"), 8, 8, 0x3366cc);
            Image.insert(photo.getPath(), photo.getName(), "2024-05-01 10:00:" + (10 + i), "");
        }
        History history = Phone.launch(History.class, null);
        HistorySetting setting = Phone.launch(HistorySetting.class, null);
        TextView max = setting.findViewById(R.id.text_max);
        SeekBar bar = setting.findViewById(R.id.seek_progress);
        // The shown limit is the bar's progress plus 20: progress 30 shows 50 here, and progress 0
        // shows 20 below.
        assertEquals("50", max.getText().toString());
        assertEquals(30, bar.getProgress());
        bar.setProgress(0);
        assertEquals("20", max.getText().toString());
        // Moving the bar is enough to store the new limit; nothing else is clicked before it is
        // read back.
        assertEquals(20, Preferences.getHistorySettingMax(PreferenceManager.getDefaultSharedPreferences(setting)));

        history.findViewById(R.id.snap).performClick(); // now full: asks to open the setting
        IntentForResult full = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(ConfirmDialog.class.getName(), full.intent.getComponent().getClassName());
        assertEquals(5, full.requestCode);
        // The left button accepts, and History then opens HistorySetting.
        shadowOf(history).receiveResult(full.intent, DialogCommon.DIALOG_LEFT_MESSAGE, null);
        Phone.next(history, HistorySetting.class);

        // Upload's retake, on the no-match page, keeps the same max
        Upload upload = Phone.launch(Upload.class,
                new Intent().putExtra("path", Configure.getImgDir() + "0.jpg").putExtra("url", ""));
        View retake = upload.findViewById(R.id.retake);
        // Retake becomes visible only once the upload has finished and shown its no-match page,
        // which happens off the main thread.
        Phone.await(() -> retake.getVisibility() == View.VISIBLE);
        retake.performClick();
        // With 20 photos stored and a limit of 20, retake shows the images_exceed_tips toast.
        assertEquals(upload.getString(R.string.images_exceed_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnHistoryAsksAndOkQuits() {
        Phone.ready();
        History history = Phone.launch(History.class, null);
        history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idling lets the work posted by the key press run before the test looks for the started
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult quit = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(ConfirmDialog.class.getName(), quit.intent.getComponent().getClassName());
        assertEquals(DialogCommon.EXITHUIPAI, quit.intent.getIntExtra(DialogCommon.ITYPE, -1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.quit),
                quit.intent.getStringExtra(DialogCommon.SMESSAGE));
        // Phone.exit traps System.exit, so the test sees the left-button answer quit the process
        // with status 0.
        assertEquals(Integer.valueOf(0), Phone.exit(() -> shadowOf(history).receiveResult(quit.intent, DialogCommon.DIALOG_LEFT_MESSAGE, null)));
        assertTrue(history.isFinishing());
    }
}
