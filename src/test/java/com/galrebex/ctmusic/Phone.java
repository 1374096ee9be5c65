package com.galrebex.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.galrebex.common.Common;
import com.galrebex.config.User;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Settings;
import standin.StandIn;

/** Test helper: a fresh or a set-up phone, the stand-ins, waiting for the app's threads, trapping System.exit. */
final class Phone {
    private Phone() {
    }

    /** Starts the stand-ins of stubs/ once for the test JVM; the settings stand-in serves its own files again. */
    static void standIn() {
        Settings.reset();
        try {
            StandIn.startDefault();
        } catch (Exception e) {
            throw new AssertionError("stand-in did not start", e);
        }
    }

    /** A phone the app never ran on: no app folder, storage mounted, no cached user. */
    static void fresh() {
        delete(new File(Common.APP_DIR));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Field f = User.class.getDeclaredField("currentUser");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A phone after one start-up: the stand-ins up, then Main's own checks run (config db copied, image
     * folders made, settings and img_dir stored), on a splash that is not created, so it routes nowhere.
     */
    static void ready() {
        standIn();
        fresh();
        assertEquals(Integer.valueOf(100015), Robolectric.buildActivity(Main.class).get().init());
    }

    /** Idles the main looper until done holds, waiting for the app's background threads (10 s at most). */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that from started, checked to be cls. */
    static Intent next(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Creates, starts and resumes the activity that intent names. */
    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Launches the splash as the launcher does, runs its entry animation to its end (which starts Main's checks)
     * and waits until it opens a screen. Screens opened before are forgotten first.
     */
    static Main splash() {
        ActivityController<Main> splash = Robolectric.buildActivity(Main.class);
        Main main = splash.get();
        while (shadowOf(main).getNextStartedActivity() != null || shadowOf(main).getNextStartedActivityForResult() != null) {
        }
        splash.setup(); // the animation may already end in here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // R.anim.alienin: 1 s
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    /** Runs r with System.exit trapped; the status it asked for, or null when it did not exit. */
    static Integer exit(Runnable r) {
        final Integer[] status = { null };
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            r.run();
        } catch (SecurityException e) {
            if (status[0] == null) {
                throw e;
            }
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    /** Writes a real JPEG of w x h pixels, filled with rgb and a darker diagonal. */
    static File jpeg(File file, int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb).darker().darker());
        g.fillPolygon(new int[] { 0, w, w }, new int[] { 0, 0, h }, 3);
        g.dispose();
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(img, "jpg", file);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
