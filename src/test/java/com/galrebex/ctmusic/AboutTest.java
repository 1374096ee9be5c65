/*
 * Robolectric test of the About screen. It checks that the version row shows "2.43.5", then clicks
 * the check row with three stored "version" values. "2.44.0" asks ConfirmDialog for an update, and
 * the left answer opens the update page while About stays open. Configure.VERSION toasts
 * already_newversion. An empty value neither toasts nor asks.
 */
package com.galrebex.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** About's version row and update check (its start-page button: GuideTest). */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void versionRowAndCheckRow() {
        Phone.ready();
        AboutActivity about = Phone.launch(AboutActivity.class, null);
        ListView rows = about.findViewById(R.id.about_ailepai);
        // Row 0 is the version row and row 1 the update check.
        TextView version = rows.getChildAt(0).findViewById(R.id.version_text);
        assertEquals("2.43.5", version.getText().toString());
        View check = rows.getChildAt(1);

        Configure.insertOrUpdate("version", "2.44.0");
        // The click must start ConfirmDialog for a result with MAIN_UPDATE_VERSION as the request
        // code and NEWVERSION as its type.
        rows.performItemClick(check, 1, 1);
        IntentForResult update = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(ConfirmDialog.class.getName(), update.intent.getComponent().getClassName());
        assertEquals(DialogCommon.MAIN_UPDATE_VERSION, update.requestCode);
        assertEquals(DialogCommon.NEWVERSION, update.intent.getIntExtra(DialogCommon.ITYPE, -1));
        // This feeds the left answer back as if the user pressed it; About must then start a VIEW
        // intent for the update page.
        shadowOf(about).receiveResult(update.intent, DialogCommon.DIALOG_LEFT_MESSAGE, null); // 立即升级
        Intent view = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://update.example/client/index.html", view.getDataString());
        assertFalse(about.isFinishing());

        Configure.insertOrUpdate("version", Configure.VERSION);
        rows.performItemClick(check, 1, 1);
        assertEquals(about.getString(R.string.already_newversion), ShadowToast.getTextOfLatestToast());

        Configure.insertOrUpdate("version", "");
        // Counting toasts before the click shows the empty value adds none.
        int toasts = ShadowToast.shownToastCount();
        rows.performItemClick(check, 1, 1);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(shadowOf(about).getNextStartedActivityForResult()); // neither same nor none asked
    }
}
