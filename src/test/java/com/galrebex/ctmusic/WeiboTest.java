/*
 * Exercises the settings screen, binding and unbinding of the Tencent and Sina weibo accounts, and
 * the ShareWeibo screen under Robolectric. Stored accounts are read through WeiboDao, where the
 * assertions take Sina at index 0 and Tencent at index 1. bind drives the authorise dialog by
 * fetching its URL itself and handing the redirect to the app's WebViewClient. share launches
 * ShareWeibo with a freshly written picture, and click taps share and returns the toast that the
 * tap produced. Weibo code 10003 stands for Tencent and 10001 for Sina.
 */
package com.galrebex.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.common.DialogCommon;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.Weibo;
import com.galrebex.dialog.ConfirmDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Settings, weibo account binding and sharing. */
@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
    private GalrebexApplication app;

    @Before
    public void setUp() {
        // Phone.standIn() runs before anything else; app is kept as GalrebexApplication so that a
        // test can call onTerminate and onCreate on it to restart it.
        Phone.standIn();
        app = (GalrebexApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsRowsOpenHistorySizeAndAbout() {
        Phone.ready();
        History history = Phone.launch(History.class, new Intent());
        history.findViewById(R.id.history_setting_btn).performClick();
        SettingActivity setting = Phone.launch(SettingActivity.class,
                Phone.next(history, SettingActivity.class));
        ListView rows = setting.findViewById(R.id.historytListview);
        // Row 0 of the settings list must start HistorySetting and row 1 must start AboutActivity;
        // Phone.next is given the class each tap is expected to start.
        shadowOf(rows).performItemClick(0);
        Phone.next(setting, HistorySetting.class);
        shadowOf(rows).performItemClick(1);
        Phone.next(setting, AboutActivity.class);
    }

    @Test
    public void bindKeepAcrossStartsAndUnbind() throws Exception {
        SettingActivity setting = bind(R.id.qq_btn);
        // The toast shows that the redirect was accepted, and row 0 of the weibo list switches to
        // the coloured qq drawable.
        assertEquals(app.getString(R.string.weibo_access_taken), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.qq, icon(setting, 0));
        Weibo qq = new WeiboDao(app).fetchWeibos().get(1);
        assertTrue(qq.getToken().length() > 0 && qq.getRefresh_token().length() > 0
                && qq.getOpenid().length() > 0 && qq.getExpires_in().length() > 0);
        bind(R.id.sina_btn);
        assertTrue(new WeiboDao(app).fetchWeibos().get(0).getToken().length() > 0);

        // the next start of the app still has both accounts
        app.onTerminate();
        app.onCreate();
        setting = Phone.launch(SettingActivity.class, new Intent());
        assertEquals(R.drawable.qq, icon(setting, 0));
        assertEquals(R.drawable.sina, icon(setting, 1));
        Button qqBtn = setting.findViewById(R.id.qq_btn);
        assertEquals(app.getString(R.string.btn_cancelauthor_str), qqBtn.getText().toString());

        // unbind Tencent: the confirm dialog's OK clears its token only
        qqBtn.performClick();
        Intent confirm = Phone.next(setting, ConfirmDialog.class);
        assertEquals(app.getString(R.string.cancel_shouquan),
                confirm.getStringExtra(DialogCommon.SMESSAGE));
        // Returning DIALOG_LEFT_MESSAGE to the settings screen plays the OK button of
        // ConfirmDialog.
        shadowOf(setting).receiveResult(confirm, DialogCommon.DIALOG_LEFT_MESSAGE, null);
        assertNull(new WeiboDao(app).fetchWeibos().get(1).getToken());
        assertNotEquals(null, new WeiboDao(app).fetchWeibos().get(0).getToken());
        // After unbinding, row 0 goes back to the grey qq_df drawable and the button offers
        // authorising again.
        assertEquals(R.drawable.qq_df, icon(setting, 0));
        assertEquals(app.getString(R.string.btn_goauthor_str), qqBtn.getText().toString());
    }

    @Test
    public void shareChecksInput() {
        // The text 好听 has two characters, so the counter reads 2. An empty text gives 0 and a
        // prompt, and 145 characters are reported as 5 over, which puts the limit at 140. A
        // missing active network gives net_error.
        ShareWeibo share = share(10003, "好听");
        TextView count = share.findViewById(R.id.chars_text);
        assertEquals("2", count.getText().toString());
        EditText content = share.findViewById(R.id.share_content);
        content.setText("");
        assertEquals("0", count.getText().toString());
        assertEquals("说点什么吧", click(share));
        content.setText("长".repeat(145));
        assertEquals("145", count.getText().toString());
        assertEquals("已超出5字", click(share));
        content.setText("好听");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.net_error), click(share));
    }

    @Test
    public void shareToTencentAndRefreshExpiredToken() throws Exception {
        // The nanoTime suffix makes each run's text new, so the first share is not refused as a
        // repeat. The second click sends the same text and must get toast_same_weibo.
        String text = "腾讯" + System.nanoTime();
        Weibo unbound = new WeiboDao(app).fetchWeibos().get(1); // as unbinding leaves it
        // Both tokens are cleared, so the share must fail with toast_qqshare_fail instead of
        // posting.
        unbound.setToken(null);
        unbound.setRefresh_token(null);
        new WeiboDao(app).updateWeibo(unbound);
        assertEquals(app.getString(R.string.toast_qqshare_fail), click(share(10003, text)));
        bind(R.id.qq_btn);
        ShareWeibo share = share(10003, text);
        assertEquals(app.getString(R.string.toast_qqshare_succeed), click(share));
        assertEquals(app.getString(R.string.toast_same_weibo), click(share));

        Weibo before = new WeiboDao(app).fetchWeibos().get(1);
        // The server now treats the stored token as expired. The text changes so the tap is not
        // refused as a repeat.
        standin.Weibo.expire(before.getToken());
        ((EditText) share.findViewById(R.id.share_content)).setText(text + "再");
        standin.Weibo.holdRefresh = new CountDownLatch(1); // the refresh is answered once the screen is seen free
        int shown = ShadowToast.shownToastCount();
        // SEEN is emptied so that the await below matches only requests made by this tap.
        StandIn.SEEN.clear();
        share.findViewById(R.id.btn_share).performClick();
        Phone.await(() -> StandIn.SEEN.stream().anyMatch(s -> s.startsWith("POST open.t.qq.com /cgi-bin/oauth2/access_token")));
        // No toast has appeared while the refresh is held, which shows the screen is not blocked
        // waiting for it.
        assertEquals(shown, ShadowToast.shownToastCount());
        standin.Weibo.holdRefresh.countDown();
        Phone.await(() -> ShadowToast.shownToastCount() > shown);
        // Once the refresh is released, the user sees toast_token_outdate, and both the access
        // token and the refresh token are replaced in storage.
        assertEquals(app.getString(R.string.toast_token_outdate), ShadowToast.getTextOfLatestToast());
        Weibo after = new WeiboDao(app).fetchWeibos().get(1);
        assertNotEquals(before.getToken(), after.getToken());
        assertNotEquals(before.getRefresh_token(), after.getRefresh_token());
        // the next share reads the stored tokens
        assertEquals(app.getString(R.string.toast_qqshare_succeed), click(share(10003, text + "再")));

        new WeiboDao(app).updateWeibo(before); // the expired token and its spent refresh token: refused, nothing stored
        assertEquals(app.getString(R.string.toast_token_outdate), click(share(10003, text + "又")));
        // The refused refresh must leave the stored refresh token exactly as it was put back.
        assertEquals(before.getRefresh_token(), new WeiboDao(app).fetchWeibos().get(1).getRefresh_token());
        share = share(10003, text + "又又");
        new File(app.getCacheDir(), "share.jpg").delete(); // the picture cannot be read: the post fails
        assertEquals(app.getString(R.string.toast_qqshare_fail), click(share));
    }

    @Test
    public void shareToSina() throws Exception {
        String text = "新浪" + System.nanoTime();
        // Sharing to Sina before any bind gives toast_token_outdate, not a fail toast.
        assertEquals(app.getString(R.string.toast_token_outdate), click(share(10001, text)));
        bind(R.id.sina_btn);
        ShareWeibo share = share(10001, text);
        assertEquals(app.getString(R.string.toast_sinashare_succeed), click(share));
        assertEquals(app.getString(R.string.toast_same_weibo), click(share));
        // within 140 for the app, over 140 with the link and download address added
        ((EditText) share.findViewById(R.id.share_content)).setText("长".repeat(130));
        assertEquals(app.getString(R.string.toast_content_toolong), click(share));
        new File(app.getCacheDir(), "share.jpg").delete(); // the picture cannot be read: the post fails
        assertEquals(app.getString(R.string.toast_sinashare_fail), click(share));
    }

    /** Plays the authorise page of that button's account: the stand-in's redirect goes to the app's WebViewClient. */
    private static SettingActivity bind(int button) throws Exception {
        SettingActivity setting = Phone.launch(SettingActivity.class, new Intent());
        setting.findViewById(button).performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and passed to
        // the WebViewClient. Its shouldOverrideUrlLoading must take the URL by returning true.
        c.setInstanceFollowRedirects(false);
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
        return setting;
    }

    /** The icon drawn in that row of the weibo list. */
    private static int icon(SettingActivity setting, int row) {
        ListView list = setting.findViewById(R.id.setlist_two);
        // The main looper is idled so that the list's rows exist before getChildAt.
        // getCreatedFromResId gives the drawable resource id of the icon's background.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(list.getChildAt(row).findViewById(R.id.weibo_icon).getBackground()).getCreatedFromResId();
    }

    private ShareWeibo share(int weibo, String msg) {
        // The 64 by 48 picture is rewritten at each call, so a share.jpg deleted by an earlier
        // step does not affect a new screen.
        File pic = Phone.jpeg(new File(app.getCacheDir(), "share.jpg"), 64, 48, 0x3366cc);
        Intent intent = new Intent(app, ShareWeibo.class).putExtra("weibo", weibo).putExtra("msg", msg)
                .putExtra("path", pic.getPath()).putExtra("url", "http://search.example/r/1");
        return Phone.launch(ShareWeibo.class, intent);
    }

    /** Taps share and waits for the toast it ends with. */
    private static String click(Activity share) {
        // The count is taken before the tap, so the wait ends on a new toast even when its text
        // matches the previous one.
        int shown = ShadowToast.shownToastCount();
        share.findViewById(R.id.btn_share).performClick();
        Phone.await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }
}
