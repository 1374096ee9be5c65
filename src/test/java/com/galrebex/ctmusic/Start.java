package com.galrebex.ctmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app in its host (not a test: run it with {@code mvn -q test -Dtest=Start}): starts the stand-ins, then on a
 * fresh phone creates GalrebexApplication and the launcher Main through the manifest, lets the splash finish, opens
 * the screen it goes to and prints that screen's name and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Phone.standIn();
        Phone.fresh();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        Main main = Phone.splash();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next.getComponent() == null) {
            System.out.println("opened: " + next);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) loadClass(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + cls.getSimpleName());
        if (print(screen.getWindow().getDecorView()) == 0) {
            System.out.println("  (no text on this screen)");
        }
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Prints the text of each text view of the screen, marking those not shown yet; returns how many. */
    private static int print(View v) {
        int n = 0;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            boolean shown = v.isShown() && v.getGlobalVisibleRect(new Rect());
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText()
                    + (shown ? "" : "  (not shown yet)"));
            n++;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += print(((ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }
}
