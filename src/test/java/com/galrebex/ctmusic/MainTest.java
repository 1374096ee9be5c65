/*
 * Tests app start-up through Main's splash on a phone wiped by Phone.fresh, with the test servers
 * running and a subscriber id set on the telephony shadow. A first start prepares the config
 * database, image folder and settings, fetches a client id and opens the guide; later starts reuse
 * the id. Other tests take served settings files away, serve a newer version, or break storage to
 * reach the fallback, upgrade and quit paths.
 */
package com.galrebex.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.galrebex.common.Common;
import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.InteractiveDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Settings;
import standin.StandIn;

/** Start-up: GalrebexApplication + Main's splash on a phone, with the stand-ins up. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Keys of Settings.SERVED for the first and the second settings server; removing a key makes
     * that server fail to serve its file.
     */
    static final String SETTINGS = "settings.example/config/android_settings.properties";
    static final String SETTINGS2 = "settings2.example/config/android_tele_settings.properties";

    @Before
    public void freshPhone() {
        Phone.standIn();
        Phone.fresh();
        Context app = RuntimeEnvironment.getApplication();
        // This id is sent as phone_id in the client id request checked below.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
    }

    private static long clientIdRequests() {
        // Callers compare this count before and after a start, because freshPhone does not clear
        // SEEN.
        return StandIn.SEEN.stream().filter(s -> s.startsWith("GET system.example /client/get_id/")).count();
    }

    @Test
    public void firstStartPreparesThePhoneAndOpensTheGuide() throws Exception {
        long asked = clientIdRequests();
        Main main = Phone.splash();
        assertTrue(new File(Common.CONFIG_DB).isFile());
        assertTrue(new File(Configure.getImgDir()).isDirectory());
        assertEquals("http://system.example/", Configure.get(Configure.SYSTEM_ADDR));
        // The system address and the search channel come from the first server's settings file;
        // the next test gets a different channel from the second file.
        assertEquals("030310", Configure.get("searchCh"));
        // The client id arrives from a background request, so the looper is idled until the id is
        // stored.
        Phone.await(() -> Configure.get(Configure.CLIENT_ID) != null);
        assertTrue(Configure.get(Configure.CLIENT_ID).matches("[0-9a-f]{16}"));
        assertTrue(StandIn.SEEN.contains("GET system.example /client/get_id/?phone_id=460001234567890&pro_ch=030310&pf=android&ve=2.43.5 0"));
        // A first run opens the guide with wherecometo set to main and finishes the splash.
        assertEquals("main", Phone.next(main, GuideActivity.class).getStringExtra("wherecometo"));
        assertTrue(main.isFinishing());

        // the next start keeps the stored client id and does not ask again
        String clientId = Configure.get(Configure.CLIENT_ID);
        Phone.splash();
        // The pause gives any background client id request time to reach the server, so an extra
        // request would show as asked + 2.
        Thread.sleep(500);
        assertEquals(clientId, Configure.get(Configure.CLIENT_ID));
        assertEquals(asked + 1, clientIdRequests());

        Common.getIMEI(main); // the subscriber id stays out of the log
        // No log message may contain the subscriber id as text.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains("460001234567890")));
        // The domain is the host with the scheme and any path removed.
        assertEquals("search.example", Common.getDomainFromHttp("https://search.example/x"));
        assertEquals("search.example", Common.getDomainFromHttp("http://search.example"));
        // A key with nothing after its separator maps to an empty string, not to null.
        assertEquals("", Common.getList("code::1,,title::").get(0).get("title"));
    }

    @Test
    public void settingsComeFromTheSecondServerWhenTheFirstFailsAndStartGoesOnWithoutAny() {
        // Without the first file the start still succeeds, taking channel 030311 from the second
        // server's file.
        Settings.SERVED.remove(SETTINGS);
        Phone.next(Phone.splash(), GuideActivity.class);
        assertEquals("030311", Configure.get("searchCh"));

        Phone.fresh();
        Settings.SERVED.remove(SETTINGS2);
        // isFirstRun is set back to true so this second start is again handled as a first run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFirstRun", true).commit();
        Main main = Phone.splash();
        // Neither server serves a file, so a net_error toast appears. The start still goes on to
        // History, with no system address stored.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        Phone.next(main, History.class);
        assertNull(Configure.get(Configure.SYSTEM_ADDR));
    }

    @Test
    public void newerVersionAsksToUpgrade() throws Exception {
        Path newer = Files.createTempFile("settings", ".properties");
        // 2.43.10 is newer than 2.43.5 only when the parts are compared as numbers, because as
        // text "10" sorts before "5".
        Files.writeString(newer, Files.readString(Settings.SERVED.get(SETTINGS)).replace("version=2.43.5", "version=2.43.10"));
        Settings.SERVED.put(SETTINGS, newer);

        Main main = Phone.splash();
        IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConfirmDialog.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(DialogCommon.MAIN_UPDATE_VERSION, ask.requestCode);
        assertEquals(DialogCommon.NEWVERSION, ask.intent.getIntExtra(DialogCommon.ITYPE, -1));
        // The left button accepts: the update page opens in a viewer and the splash finishes.
        shadowOf(main).receiveResult(ask.intent, DialogCommon.DIALOG_LEFT_MESSAGE, null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://update.example/client/index.html", view.getDataString());
        assertTrue(main.isFinishing());

        // SERVED still holds the newer file, so the prompt appears again. This time the right
        // button declines and start-up goes on to History.
        Main later = Phone.splash();
        ask = shadowOf(later).getNextStartedActivityForResult();
        shadowOf(later).receiveResult(ask.intent, DialogCommon.DIALOG_RIGHT_MESSAGE, null);
        Phone.next(later, History.class);
        Files.delete(newer);
    }

    @Test
    public void storageOrConfigDirFailureOpensTheQuitDialog() throws Exception {
        // Without mounted storage the image folder cannot be made, so the splash starts the
        // interactive error dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Main main = Phone.splash();
        IntentForResult error = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InteractiveDialog.class.getName(), error.intent.getComponent().getClassName());
        assertEquals(R.string.create_image_dir_error, error.intent.getIntExtra(DialogCommon.IMESSAGE, 0));
        // The dialog's left button exits with status 0, which Phone.exit traps.
        assertEquals(Integer.valueOf(0), Phone.exit(() -> shadowOf(main).receiveResult(error.intent, DialogCommon.DIALOG_LEFT_MESSAGE, null)));

        // Phone.fresh mounts storage again, so this half fails only on the config folder.
        Phone.fresh();
        File appDir = new File(Common.APP_DIR);
        assertTrue(appDir.createNewFile()); // a file where the app's folder goes: no databases folder
        try {
            Main again = Phone.splash();
            IntentForResult config = shadowOf(again).getNextStartedActivityForResult();
            assertEquals(InteractiveDialog.class.getName(), config.intent.getComponent().getClassName());
            assertEquals(R.string.create_config_dir_error, config.intent.getIntExtra(DialogCommon.IMESSAGE, 0));
            assertEquals(Integer.valueOf(0), Phone.exit(() -> shadowOf(again).receiveResult(config.intent, DialogCommon.DIALOG_LEFT_MESSAGE, null)));
        } finally {
            // The blocking file is removed even when an assertion fails, so later starts can
            // create the app folder.
            appDir.delete();
        }
    }
}
