/*
 * Tests the guide screen reached two ways. From Main's first start, swipes page through it, and
 * finishing stores isFirstRun, opens History and makes later starts go straight to History. From
 * About it carries wherecometo, and finishing only closes it, leaving isFirstRun unset.
 */
package com.galrebex.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide, from Main's first start and from About. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    public void fromMainPagesThenFinishOpensHistoryNowAndOnNextStart() {
        Phone.standIn();
        Phone.fresh();
        Intent intent = Phone.next(Phone.splash(), GuideActivity.class);
        GuideActivity guide = Phone.launch(GuideActivity.class, intent);
        ViewFlipper pages = guide.findViewById(R.id.vPager);
        // page() reports which drawable the current flipper page was created from.
        assertEquals(R.drawable.guide1, page(pages));
        // A swipe from x 400 to 100 moves forward, and 100 to 400 moves back.
        swipe(guide, 400, 100);
        assertEquals(R.drawable.guide2, page(pages));
        swipe(guide, 100, 400);
        assertEquals(R.drawable.guide1, page(pages));
        // Three forward swipes from guide1 still end on guide3, so paging stops at the last page
        // instead of wrapping.
        swipe(guide, 400, 100);
        swipe(guide, 400, 100);
        swipe(guide, 400, 100);
        assertEquals(R.drawable.guide3, page(pages));

        // Finishing stores isFirstRun as true, starts History and finishes the guide.
        guide.findViewById(R.id.guide_finish).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("isFirstRun", false));
        Phone.next(guide, History.class);
        assertTrue(guide.isFinishing());
        // A new start from the splash screen now goes to History instead of the guide.
        Phone.next(Phone.splash(), History.class);
    }

    @Test
    public void fromAboutOnlyCloses() {
        Phone.ready();
        AboutActivity about = Phone.launch(AboutActivity.class, null);
        about.findViewById(R.id.startpage).performClick();
        Intent intent = Phone.next(about, GuideActivity.class);
        // The extra is matched exactly as spelled.
        assertEquals("aboutAvtivity", intent.getStringExtra("wherecometo"));
        GuideActivity guide = Phone.launch(GuideActivity.class, intent);
        guide.findViewById(R.id.guide_finish).performClick();
        assertTrue(guide.isFinishing());
        // Finishing from About starts nothing and leaves isFirstRun false.
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("isFirstRun", false));
    }

    private static int page(ViewFlipper pages) {
        ImageView image = pages.getCurrentView().findViewById(R.id.iamge_guide);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends down, one move at the midpoint and up within 40 ms at y 300; for example, 400 to 100
     * moves through 250.
     */
    private static void swipe(Activity a, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
