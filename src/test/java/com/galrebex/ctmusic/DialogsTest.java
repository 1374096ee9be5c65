package com.galrebex.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.dialog.CheckBoxDialog;
import com.galrebex.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialogs' answers that the screens read: left and right result codes, and the pop-up's ignore_pop_dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void confirmAnswersLeftAndRightWithItsLabels() {
        Intent intent = ConfirmDialog.createIntent(app, "新版本", DialogCommon.NEWVERSION, R.string.dialog_new_version_label,
                R.string.ask_me_later);
        assertEquals(DialogCommon.DIALOG_LEFT_MESSAGE, answer(ConfirmDialog.class, intent, R.id.dialog_message_ok, "立即升级"));
        assertEquals(DialogCommon.DIALOG_RIGHT_MESSAGE, answer(ConfirmDialog.class, intent, R.id.dialog_message_cancel, "以后再说"));
    }

    /** A ticked box storing 1 is tested where Upload pops the dialog, in RecognitionTest's near-match test. */
    @Test
    public void popUpShowsItsMessageAndUntickedOkStoresNothing() {
        Phone.ready();
        Intent intent = CheckBoxDialog.createIntent(app, "提示内容", DialogCommon.WARN);
        CheckBoxDialog d = Phone.launch(CheckBoxDialog.class, intent);
        assertEquals("提示内容", ((TextView) d.findViewById(R.id.dialog_message_conntent)).getText().toString());
        assertEquals(DialogCommon.DIALOG_LEFT_MESSAGE, answer(CheckBoxDialog.class, intent, R.id.dialog_message_ok, "确定"));
        assertEquals("0", Configure.get(Configure.IGNORE_POP_DIALOG));
    }

    /** Opens the dialog, checks the button's label, presses it: the result code it finished with. */
    private static int answer(Class<? extends Activity> cls, Intent intent, int button, String label) {
        Activity d = Phone.launch(cls, intent);
        TextView b = d.findViewById(button);
        assertEquals(label, b.getText().toString());
        b.performClick();
        assertTrue(d.isFinishing());
        return shadowOf(d).getResultCode();
    }
}
