/*
 * Drives recognition end to end through Upload. A catalogue cover is drawn into a photo, recorded
 * in the image table and posted to the search server. The server's answer decides between opening
 * Result, a no-match page, or a near-match page of options. Tests share the image table,
 * Configure, the request log StandIn.SEEN and static switches on Recognition, so each test begins
 * with ready() and puts back any switch it flips. The last tests cover Result's share list, Help's
 * retake through CaptureActivity, and GalrebexHttpApi.
 */
package com.galrebex.ctmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.common.Common;
import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.config.Image;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.Weibo;
import com.galrebex.dialog.CheckBoxDialog;
import com.galrebex.dialog.MessagesDialog;
import com.galrebex.http.GalrebexHttpApi;
import com.galrebex.image.ImageCache;
import com.galrebex.weibo.model.WeiboBean;
import com.galrebex.xml.GalrebexSaxXmlParser;
import com.galrebex.xml.GalrebexXmlOption;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

import standin.Recognition;
import standin.StandIn;

/** Recognition and its branches, Result, Help and the in-app camera, remote images, GalrebexHttpApi. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    /** A photo of a catalogue cover, shrunk and re-encoded as JPEG; half covered by grey if covered. */
    private static String photo(String cover, boolean covered) throws Exception {
        // The cover is scaled into a 160 by 142 image and re-encoded as JPEG, so the upload does
        // not match the catalogue file byte for byte.
        BufferedImage img = new BufferedImage(160, 142, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(ImageIO.read(new File("stubs/catalogue/" + cover + ".png")), 0, 0, 160, 142, null);
        g.setColor(Color.GRAY);
        // An uncovered photo gets a zero-width rectangle, which draws nothing; a covered one loses
        // its left half, 80 of the 160 columns.
        g.fillRect(0, 0, covered ? 80 : 0, 142);
        g.dispose();
        // nanoTime in the name gives each call its own file and image row, so one test can use the
        // same cover several times.
        File f = new File(Configure.getImgDir() + cover + System.nanoTime() + ".jpg");
        ImageIO.write(img, "jpg", f);
        // Recording the photo in the image table lets row() read back the name and URL that Upload
        // later writes.
        Image.insert(f.getPath(), f.getName(), "2024-05-01 10:00:00", "");
        return f.getPath();
    }

    /** A set-up phone; screens and stand-in requests seen before are forgotten. */
    private static void ready() {
        Phone.ready();
        // Only requests made from here on stay in the log, so count and contains checks see this
        // test's requests alone.
        StandIn.SEEN.clear();
        // Work posted during setup runs now, and the screens it queued are dropped, so the first
        // started activity a test sees is its own.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static Upload upload(String path, String url) {
        return Phone.launch(Upload.class, new Intent().putExtra("path", path).putExtra("url", url));
    }

    private static HashMap<String, String> row(String path) {
        // A linear scan over all rows; returns null when no row has this path.
        for (HashMap<String, String> r : Image.getAllImages()) {
            if (r.get(Image.PATH).equals(path)) {
                return r;
            }
        }
        return null;
    }

    private static void assertMessage(Activity from, int msg) {
        // The dialog is started after background work, so the looper is idled until any activity
        // starts. That activity must then be MessagesDialog with this message.
        Phone.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent dialog = Phone.next(from, MessagesDialog.class);
        assertEquals(msg, dialog.getIntExtra(DialogCommon.IMESSAGE, 0));
    }

    private static void assertView(Activity from, String url) {
        // There is no waiting here; callers use it right after a click that starts the viewer at
        // once.
        Intent view = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void closeMatchOpensResultAndUpdatesHistory() throws Exception {
        ready();
        // An uncovered cover2 counts as a close match.
        String path = photo("cover2", false);
        Upload upload = upload(path, "");
        Phone.await(() -> shadowOf(upload).peekNextStartedActivity() != null);
        // A close match goes straight to Result with the matched title, the page URL and the photo
        // path, and Upload finishes.
        Intent result = Phone.next(upload, Result.class);
        assertEquals("蓝色航线", result.getStringExtra("title"));
        assertEquals("http://search.example/page/cover2", result.getStringExtra("url"));
        assertEquals(path, result.getStringExtra("path"));
        assertTrue(upload.isFinishing());
        // The photo's row now holds the title and the URL of the result document, which a later
        // open from history passes back in.
        assertEquals("蓝色航线", row(path).get(Image.NAME));
        assertTrue(row(path).get(Image.URL).startsWith("http://search.example/result/"));
        // The search is a POST whose query carries ca=cover and the channel 030310 that start-up
        // stored.
        assertTrue(StandIn.SEEN.stream().anyMatch(s -> s.startsWith("POST search.example /search/?ca=cover&ch=030310")));
    }

    @Test
    public void noMatchPageLabelsSearchesAndOpensHelp() {
        ready();
        // A flat picture with a darker triangle matches no catalogue cover.
        String path = Phone.jpeg(new File(Configure.getImgDir() + "plain.jpg"), 120, 160, 0x3366cc).getPath();
        Image.insert(path, "plain.jpg", "2024-05-01 10:00:00", "");
        List<String> onMain = new CopyOnWriteArrayList<>(); // result documents and labels sent on the UI thread
        ProxySelector proxies = ProxySelector.getDefault();
        // The default ProxySelector is asked on the thread that connects. This wrapper records
        // result and label paths requested on the main thread and passes every request on to the
        // previous selector.
        ProxySelector.setDefault(new ProxySelector() { // asked on the thread that connects
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread() && uri.getPath().matches("/(result|label)/.*")) {
                    onMain.add(uri.getPath());
                }
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                proxies.connectFailed(uri, sa, e);
            }
        });
        Upload upload = upload(path, "");
        ViewGroup result = upload.findViewById(R.id.result);
        // The no-match page is a single child built from item_template_10, shown once the
        // background search finishes.
        Phone.await(() -> result.getChildCount() == 1);
        assertEquals(R.id.item_template_10, result.getChildAt(0).getId());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.retake).getVisibility());
        assertNotNull(((ImageView) upload.findViewById(R.id.no_match_image)).getDrawable());
        // The row takes the no-match name and keeps the URL of the result document.
        assertEquals("无匹配结果", row(path).get(Image.NAME));
        assertTrue(row(path).get(Image.URL).startsWith("http://search.example/result/"));

        EditText label = upload.findViewById(R.id.label_text);
        View submit = upload.findViewById(R.id.no_match_label);
        // The submit button follows whether the field holds any text, so two spaces enable it even
        // though they trim to nothing.
        assertFalse(submit.isEnabled());
        label.setText("  ");
        assertTrue(submit.isEnabled());
        submit.performClick(); // blank once trimmed: the server refuses it
        assertMessage(upload, R.string.no_match_label_failed);
        label.setText("海边来信");
        submit.performClick();
        assertMessage(upload, R.string.no_match_thanks);
        // Recognition.LABELS records the labels the server accepted.
        assertTrue(Recognition.LABELS.contains("海边来信"));
        // The selector is put back before the check, so a failing assertion does not leave it set
        // for other tests.
        ProxySelector.setDefault(proxies);
        // An empty list means every result and label request ran off the main thread.
        assertEquals("[]", onMain.toString());
        // After a label is accepted and thanked, the label area is hidden.
        assertEquals(View.GONE, upload.findViewById(R.id.label_content).getVisibility());

        EditText words = upload.findViewById(R.id.search_text);
        View search = upload.findViewById(R.id.search);
        // Search is enabled only while the field is not empty.
        assertFalse(search.isEnabled());
        words.setText("海");
        assertTrue(search.isEnabled());
        words.setText("");
        assertFalse(search.isEnabled());
        words.setText("海边 ");
        search.performClick();
        // The trailing space is dropped, and the words are percent-encoded as UTF-8 into the q
        // parameter of the keyword URL.
        assertView(upload, "http://search.example/keyword/?q=%E6%B5%B7%E8%BE%B9");

        upload.findViewById(R.id.get_help).performClick();
        Phone.next(upload, Help.class);
    }

    @Test
    public void nearMatchBindsOptionsLoadsImagesAndPopsDialogOnce() throws Exception {
        ready();
        // cover3 with its left half greyed out is close to a cover but not identical, which gives
        // the near-match page.
        String path = photo("cover3", true);
        // The test server holds back remote images until this latch is counted down, so the
        // placeholder can be seen first.
        Recognition.holdImages = new CountDownLatch(1); // the remote image comes once the default is seen
        Upload upload = upload(path, "");
        ViewGroup result = upload.findViewById(R.id.result);
        // Four option views appear: the photo as a button, a list of near covers, a collapsible
        // list of links and a web-style link.
        Phone.await(() -> result.getChildCount() == 4);
        ViewGroup rows = result.getChildAt(1).findViewById(R.id.result_view);
        ImageView cover = rows.getChildAt(0).findViewById(R.id.image); // the near cover, a remote image
        // Until the image arrives the view shows ImageCache's shared default bitmap, checked by
        // identity.
        assertSame(ImageCache.mDefaultBitmap, ((BitmapDrawable) cover.getDrawable()).getBitmap());
        Recognition.holdImages.countDown();

        // The near-match notice pops up in a CheckBoxDialog, carrying the server's message.
        Intent pop = Phone.next(upload, CheckBoxDialog.class);
        assertEquals("没有找到完全一致的封面，下面是与照片相近的结果", pop.getStringExtra(DialogCommon.SMESSAGE));
        // The row's name is rewritten to include the name of the nearest cover.
        assertEquals("可能是《海边来信》", row(path).get(Image.NAME));

        View button = result.getChildAt(0); // button style: the photo taken
        assertEquals("您拍摄的照片", ((TextView) button.findViewById(R.id.header)).getText().toString());
        assertNotNull(((ImageView) button.findViewById(R.id.image)).getDrawable());
        View list = result.getChildAt(1);
        assertEquals("1", ((TextView) list.findViewById(R.id.count)).getText().toString());
        assertEquals(2, rows.getChildCount());
        assertEquals("海边来信", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Each row shows the cover's name and its similarity as a percentage label.
        assertEquals("相似度 82%", ((TextView) rows.getChildAt(0).findViewById(R.id.label)).getText().toString());
        View arrow = list.findViewById(R.id.show_one);
        rows.getChildAt(0).performClick(); // a row's tap folds the rows after the first
        assertEquals(View.VISIBLE, rows.getChildAt(0).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).getVisibility());
        // The arrow's background tells folded (down) from unfolded (up).
        assertEquals(R.drawable.bg_down_axing, shadowOf(arrow.getBackground()).getCreatedFromResId());
        rows.getChildAt(0).performClick(); // and unfolds them
        assertEquals(View.VISIBLE, rows.getChildAt(1).getVisibility());
        assertEquals(R.drawable.bg_up_axing, shadowOf(arrow.getBackground()).getCreatedFromResId());
        // Tapping these rows only folds and unfolds them; no screen opens.
        assertNull(shadowOf(upload).getNextStartedActivity());

        View links = result.getChildAt(2); // collapsible list: a row's tap opens its page
        ViewGroup linkRows = links.findViewById(R.id.result_view);
        assertNotNull(((ImageView) links.findViewById(R.id.icon)).getDrawable());
        linkRows.getChildAt(0).performClick();
        assertView(upload, "http://search.example/page/cover3");
        // Tapping the header bar hides the link rows.
        links.findViewById(R.id.header_bar).performClick();
        assertEquals(View.GONE, linkRows.getVisibility());
        result.getChildAt(3).findViewById(R.id.header_bar).performClick(); // web style
        assertView(upload, "http://search.example/page/cover3");

        // then the cover that the stand-in serves
        Phone.await(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 108);

        // The captured pop-up intent is launched as a real dialog so its checkbox can be ticked
        // and confirmed.
        CheckBoxDialog dialog = Phone.launch(CheckBoxDialog.class, pop);
        ((CheckBox) dialog.findViewById(R.id.dialog_update_checkbox)).setChecked(true);
        dialog.findViewById(R.id.dialog_message_ok).performClick();
        // A ticked box followed by OK stores IGNORE_POP_DIALOG as 1.
        assertEquals("1", Configure.get(Configure.IGNORE_POP_DIALOG));

        // Passing the stored result URL opens the same page as from history; this time no activity
        // is started.
        Upload again = upload(path, row(path).get(Image.URL)); // re-opened from history: no pop-up now
        ViewGroup result2 = again.findViewById(R.id.result);
        Phone.await(() -> result2.getChildCount() == 4);
        assertNull(shadowOf(again).getNextStartedActivity());

        // options inside a wrapping element: the last node keeps its text
        List<Object> parsed = new GalrebexSaxXmlParser(new ByteArrayInputStream(("<msg><resinfo><code>2</code></resinfo><result>"
                + "<option styleid=\"1\"><element><node styleid=\"imusic_link1\"><name>海边来信</name></node></element></option>"
                + "</result></msg>").getBytes("UTF-8")), null).parse();
        // parse() returns a list whose second entry is the options list; the cast is unchecked.
        GalrebexXmlOption wrapped = ((List<GalrebexXmlOption>) parsed.get(1)).get(0);
        // The node keeps its name text even though it sits inside an element wrapper.
        assertEquals("海边来信", wrapped.getElements().get(0).getNodes().get(0).getData().get("name").getText());
    }

    @Test
    public void uploadErrorsShowTheirDialogs() throws Exception {
        ready();
        // A path with no file gives read_img_error, and Upload finishes.
        Upload missing = upload(Configure.getImgDir() + "gone.jpg", "");
        assertMessage(missing, R.string.read_img_error);
        assertTrue(missing.isFinishing());

        File notPhoto = new File(Configure.getImgDir() + "text.jpg"); // the server cannot read it: an empty url
        Files.write(notPhoto.toPath(), "not a picture".getBytes());
        // Text saved as .jpg reaches the server, which cannot read it, and the upload ends with
        // net_error.
        assertMessage(upload(notPhoto.getPath(), ""), R.string.net_error);

        // An address that no server answers gives net_error; the working address is put back right
        // after.
        Configure.insertOrUpdate("searchAddr", "http://unknown.example/search/?"); // no search server answers
        assertMessage(upload(photo("cover1", false), ""), R.string.net_error);
        Configure.insertOrUpdate("searchAddr", "http://search.example/search/?");

        // Cleared so the count below covers only the gateway case.
        StandIn.SEEN.clear();
        Recognition.wml = true; // a gateway's WML page every time: asked again once, then given up
        try {
            assertMessage(upload(photo("cover1", false), ""), R.string.net_error);
        } finally {
            Recognition.wml = false;
        }
        // The gateway case makes exactly three search POSTs before it gives up with net_error, so
        // any change to that retry path shows here.
        assertEquals(3, StandIn.SEEN.stream().filter(s -> s.startsWith("POST search.example /search/")).count());

        // a stored url whose page is no result document
        assertMessage(upload(photo("cover1", false), "http://search.example/page/cover1"), R.string.net_error);
    }

    @Test
    public void resultShowsPhotoPageAndSharesToBoundWeibo() throws Exception {
        ready();
        WeiboDao dao = new WeiboDao(GalrebexApplication.mContext);
        List<Weibo> weibos = dao.fetchWeibos();
        // One account row loses its token and the other gets one, so the list shows one unbound
        // and one bound entry.
        weibos.get(0).setToken("");
        weibos.get(1).setToken("tencent-token");
        dao.updateWeibo(weibos.get(0));
        dao.updateWeibo(weibos.get(1));
        String path = photo("cover1", false);
        Result result = Phone.launch(Result.class, new Intent().putExtra("url", "http://search.example/page/cover1")
                .putExtra("path", path).putExtra("title", "晨光练习曲"));

        assertEquals("晨光练习曲", ((TextView) result.findViewById(R.id.result_info)).getText().toString());
        // Result shows the photo and loads the page URL into its WebView.
        assertNotNull(((ImageView) result.findViewById(R.id.match_image)).getDrawable());
        assertEquals("http://search.example/page/cover1", shadowOf((WebView) result.findViewById(R.id.result_webview)).getLastLoadedUrl());
        ListView list = result.findViewById(R.id.weiboList);
        WeiboBean tencent = (WeiboBean) list.getAdapter().getItem(0);
        WeiboBean sina = (WeiboBean) list.getAdapter().getItem(1);
        // Shows each adapter item's id, name and icon value; after the token changes above, the
        // two icon values are 1 and 0.
        assertEquals("1 腾讯微博 1", tencent.getId() + " " + tencent.getWeiboStr() + " " + tencent.getWeiboIcon());
        assertEquals("2 新浪微博 0", sina.getId() + " " + sina.getWeiboStr() + " " + sina.getWeiboIcon());

        // The share codes that the first and the second item pass as the weibo extra.
        int[] weibo = { 10003, 10001 };
        for (int i = 0; i < 2; i++) {
            // Each item tap opens ShareWeibo with the share text built from the title, plus the
            // photo path and page URL.
            shadowOf(list).performItemClick(i);
            Intent share = Phone.next(result, ShareWeibo.class);
            assertEquals(weibo[i], share.getIntExtra("weibo", 0));
            assertEquals(result.getString(R.string.share_content, "晨光练习曲"), share.getStringExtra("msg"));
            assertEquals(path, share.getStringExtra("path"));
            assertEquals("http://search.example/page/cover1", share.getStringExtra("url"));
        }
    }

    @Test
    public void helpRetakesWithInAppCameraThenUploads() throws Exception {
        ready();
        Help help = Phone.launch(Help.class, null);
        // Retake starts the in-app CaptureActivity for a result and names the output file in
        // EXTRA_OUTPUT.
        help.findViewById(R.id.retake).performClick();
        IntentForResult snap = shadowOf(help).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), snap.intent.getComponent().getClassName());
        File out = new File(((Uri) snap.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera is registered so CaptureActivity can open one.
        ShadowCamera.addCameraInfo(0, back);
        CaptureActivity capture = Phone.launch(CaptureActivity.class, snap.intent);
        capture.findViewById(R.id.shutterButton).performClick(); // Robolectric's camera: 0 bytes
        // The output file exists and the result is OK even though the camera handed over no bytes.
        assertTrue(out.isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertTrue(capture.isFinishing());
        byte[] jpeg = Files.readAllBytes(new File(photo("cover4", false)).toPath());
        // The JPEG callback is called directly with a real JPEG, whose bytes must land unchanged
        // in the output file.
        capture.jpegCallback.onPictureTaken(jpeg, null); // what a real camera hands over
        assertArrayEquals(jpeg, Files.readAllBytes(out.toPath()));

        // Given RESULT_OK, Help shrinks the photo in background work and then opens Upload with
        // its path and an empty url.
        shadowOf(help).receiveResult(snap.intent, Activity.RESULT_OK, null);
        Phone.await(() -> shadowOf(help).peekNextStartedActivity() != null);
        Intent upload = Phone.next(help, Upload.class);
        assertEquals(out.getPath(), upload.getStringExtra("path"));
        assertEquals("", upload.getStringExtra("url"));
        assertNotNull(row(out.getPath())); // zipImage recorded it
        // The shrunk photo fits within MAX_UPLOAD_IMAGE_SIZE.
        assertTrue(out.length() <= Common.MAX_UPLOAD_IMAGE_SIZE);

        Help unread = Phone.launch(Help.class, null); // a photo cut off after its header stays as it was
        unread.findViewById(R.id.retake).performClick();
        IntentForResult unreadSnap = shadowOf(unread).getNextStartedActivityForResult();
        File kept = new File(((Uri) unreadSnap.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] head = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xC0, 0, 11, 8, 0, (byte) 0xA0, 0, 0x78, 1, 1, 0x11, 0 };
        Files.write(kept.toPath(), head);
        shadowOf(unread).receiveResult(unreadSnap.intent, Activity.RESULT_OK, null);
        // Help leaves this unreadable file byte for byte as it was written.
        assertArrayEquals(head, Files.readAllBytes(kept.toPath()));

        ShadowCamera.clearCameraInfo(); // no camera: the error goes back to Help
        Help again = Phone.launch(Help.class, null);
        again.findViewById(R.id.retake).performClick();
        Intent againSnap = shadowOf(again).getNextStartedActivity();
        CaptureActivity broken = Phone.launch(CaptureActivity.class, againSnap);
        // With no camera, CaptureActivity returns CAMERA_ERROR and finishes as soon as it is
        // launched.
        assertEquals(Common.CAMERA_ERROR, shadowOf(broken).getResultCode());
        assertTrue(broken.isFinishing());
        shadowOf(again).receiveResult(againSnap, Common.CAMERA_ERROR, null);
        // Help turns CAMERA_ERROR into the camera_error message.
        assertMessage(again, R.string.camera_error);
        again.findViewById(R.id.back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void httpApiPostsToItsBaseUrl() throws Exception {
        ready();
        // The image is fetched from the base URL itself.
        GalrebexHttpApi api = new GalrebexHttpApi(GalrebexApplication.mContext, "http://search.example/catalogue/cover1.png");
        assertArrayEquals(Files.readAllBytes(new File("stubs/catalogue/cover1.png").toPath()),
                api.getImageInputStream().readAllBytes());
        // The fetch is logged as a POST to the path of the base URL.
        assertTrue(StandIn.SEEN.contains("POST search.example /catalogue/cover1.png 0"));
    }
}
