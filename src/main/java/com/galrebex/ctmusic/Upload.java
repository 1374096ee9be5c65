/*
 * Shows the photo named by the "path" extra and asks a server to recognise it, then builds the
 * result screen from what the server returns. The background steps in execute and parse do the
 * network work. They use the "url" extra, or a URL obtained by submitting the image through
 * ImageSearch, and feed the fetched XML to a SAX parser that is given this activity's handler. The
 * handler runs on the UI thread and handles tips, errors, a result map (RES_INFO) and option
 * messages (UPDATE_UI). The result map fills the shared params map and then opens Result, parses a
 * no-match page, or shows a dialog, while each option is inflated into the result container by
 * bindOption. Retake starts the camera on a timestamped file and, after compression and a size
 * check, starts a new instance of this screen for the new shot. close interrupts the worker thread
 * before finishing, and several handler cases return early when threadIsInterrupted is set.
 */
package com.galrebex.ctmusic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.app.GalrebexActivity;
import com.galrebex.common.Common;
import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.config.Image;
import com.galrebex.dialog.CheckBoxDialog;
import com.galrebex.exception.ConnectionFailException;
import com.galrebex.exception.ConnectionTimeoutException;
import com.galrebex.exception.ImageReadException;
import com.galrebex.exception.OpenConnectionException;
import com.galrebex.exception.ParseFailedException;
import com.galrebex.net.ImageSearch;
import com.galrebex.net.GalrebexNetConnection;
import com.galrebex.preferences.Preferences;
import com.galrebex.style.GalrebexOptionStyle;
import com.galrebex.style.GalrebexStyle;
import com.galrebex.view.ViewBinder;
import com.galrebex.xml.GalrebexSaxXmlParser;
import com.galrebex.xml.GalrebexXmlOption;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * <p>
 * 上传图片并在后台线程中识别,再按服务器返回的选项显示结果。
 * </p>
 *
 */
public class Upload extends GalrebexActivity
{
    /**
     * Keys read from the result map in RES_INFO and copied into params; STYLE_ID names the option
     * attribute that selects a style. They are not final, so any class can reassign them.
     */
    public static String STYLE_ID = "styleid";
    public static String HEADER = "header";
    public static String CODE = "code";
    public static String INFO = "info";
    public static String TITLE = "title";
    public static String REQUEST = "request";
    public static String PID = "pid";
    public static String IMGID = "imgid";
    public static String SEARCH_URL = "keyword_search_url";
    public static String LABEL_URL = "label_url";

    public static final int CIMEMA_LIST = 50;
    public static final int GET_CINEMA_LIST = 40;
    public final static int ASYN_LOAD_IMG = 70;
    public static final int CLOSE = 80;
    public static final int RETAKE_CLOSE = 81;

    private static int OPEN_SHARE = 22;

    /**
     * Request code that links the camera launch in retakeClickListener to its result in
     * onActivityResult.
     */
    private static int SNAP_REQUEST = 100;
    private final String POP_DIALOG = "popdialog";
    private final String MESSAGE = "message";
    /**
     * Message codes that handler dispatches on. This class never sends UPDATE_UI or RES_INFO
     * itself; for those two, msg.obj must be a GalrebexXmlOption and a HashMap<String, String>.
     */
    private final int PARSING = 1;
    private final int RETAKE = 2;
    private final int UPDATE_UI = 1000;
    private final int RES_INFO = 1001;
    private final int NET_ERROR = 3;
    private final int IMAGE_READ_ERROR = 4;
    private final int SHOW_ERROR_MSG = 6;
    private final int UPLOAD_ERROR = 11;
    private final int XML_ERROR = 20;
    private final int UNKNOWN_ERROR = 21;
    private final int SHOW_SHARE_RESULT = 30;
    /**
     * Request code for the CheckBoxDialog started in RES_INFO; its left-button result is handled
     * in onActivityResult.
     */
    private final int POP_DIALOG_REQUEST = 10;
    /**
     * Longest title kept before RES_INFO truncates it.
     */
    private final int MAX_CHAR = 20;
    private final int OPEN_URL = 1;

    /**
     * Target file for a camera shot. Only retakeClickListener sets it, so it stays null until
     * retake has been pressed; onActivityResult and the RETAKE case read it.
     */
    private String imgPath;
    private Context context = null;
    /**
     * count, title and code are filled by RES_INFO; code stays 0 until then and is checked again
     * in onActivityResult.
     */
    String count = "0";
    String title = "";
    ImageView upload_footer;
    RelativeLayout bar;
    private LinearLayout container = null;
    private LayoutInflater inflater = null;
    /**
     * Values handed to every ViewBinder for filling templates. onCreate seeds it with path and
     * url, RES_INFO adds result fields, and finish clears it and sets it to null.
     */
    HashMap<String, String> params = new HashMap<String, String>();
    Button retake;
    int code = 0;
    private String webUrl;
    SharedPreferences mPrefs;
    /**
     * Comes from the intent; when it is empty, execute replaces it with the URL returned by the
     * image search.
     */
    private String url;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload);

        context = this;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        upload_footer = (ImageView) findViewById(R.id.upload_footer);

        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this.backClickListener);

        retake = (Button) findViewById(R.id.retake);
        retake.setOnClickListener(this.retakeClickListener);

        container = (LinearLayout) findViewById(R.id.result);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        bar = (RelativeLayout) findViewById(R.id.pbar);

        Intent intent = getIntent();
        // path must be present, because Uri.parse below needs a non-null string.
        path = intent.getStringExtra("path");
        url = intent.getStringExtra("url");
        params.put("path", path);
        params.put("url", url);

        ImageView img = (ImageView) findViewById(R.id.upload_img);
        img.setImageURI(Uri.parse(path));

        // An empty or missing url means the image still has to be submitted, so the tip switches
        // to the upload_image text.
        if (url == null || url.equals("")) {
            TextView tip = (TextView) findViewById(R.id.tips);
            tip.setText(R.string.upload_image);
        }

        this.startLongTimeThread();
    }

    View.OnClickListener backClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            close();
        }
    };

    View.OnClickListener retakeClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // No new shot once the saved image history has reached the configured maximum; for
            // example, with a max of 10 and 10 stored images, only the toast appears.
            int count = Image.getAllImages().size();
            int max = Preferences.getHistorySettingMax(mPrefs);
            if (count >= max) {
                Toast tips = Toast.makeText(Upload.this, R.string.images_exceed_tips,
                        Toast.LENGTH_SHORT);
                tips.show();
                return;
            }

            String dir = Configure.getImgDir();
            if (dir != null && !dir.equals("")) {
                // The millisecond timestamp gives each shot its own name inside the image
                // directory; if the directory is null or empty, pressing retake does nothing.
                imgPath = dir + System.currentTimeMillis() + ".jpg";
                if (imgPath != null) {
                    File f = new File(imgPath);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera write the full image to this file, which
                    // onActivityResult then compresses and checks.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, SNAP_REQUEST);
                }
            }
        }
    };

    /**
     * Releases params and the result views before finishing. From here on params and container are
     * null, so nothing that runs later may use them.
     */
    public void finish()
    {
        if (params != null) {
            params.clear();
            params = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        super.finish();
    }

    /**
     * 按选项的样式加载模板,并绑定为列表、按钮或网页
     * 
     * @param option 存放获取到的选项
     */
    void bindOption(ViewGroup view, GalrebexXmlOption option)
    {
        // The binder shares params and handler, so bound widgets see the values gathered in
        // RES_INFO and can post back to this handler.
        ViewBinder binder = new ViewBinder(this, view, params, null, handler);
        HashMap<String, String> attrs = option.getAttributes();
        if (attrs == null)
            return;

        String styleId = attrs.get(Upload.STYLE_ID);
        if (styleId == null)
            return;

        // A missing style triggers one reload of all styles and a second lookup. If the style is
        // still absent, or the option has no attributes or no styleid, the option is dropped
        // without a message.
        GalrebexOptionStyle style = GalrebexStyle.optionStyle.get(styleId);
        if (style == null) {
            GalrebexStyle.setAllStyles();
        }

        style = GalrebexStyle.optionStyle.get(styleId);
        if (style == null)
            return;

        // The template is inflated without a parent, so it gets no parent layout params here; the
        // binder receives it together with the option.
        View v = inflater.inflate(style.getTemplate(), null);

        // 0: 列表, 1: 按钮, 2: 网页
        if (style.getType() == 0) {
            binder.bindList(v, option, style, attrs);
        } else if (style.getType() == 1) {
            binder.bindButton(v, option, style, attrs);
        } else if (style.getType() == 2) {
            binder.bindWeb(v, option, style, attrs);
        }
    }

    /**
     * The handler is created on the UI thread, so every case runs there; execute, parse and their
     * worker thread reach the views only by sending messages here.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {

            switch (msg.what) {
                case PARSING:
                    // 显示解析结果
                    TextView tips = (TextView) findViewById(R.id.tips);
                    tips.setText(R.string.read_result);
                    break;
                case RETAKE:
                    // Replaces this screen with a new instance for the shot at imgPath; the empty
                    // url makes that instance submit the image first.
                    Intent intent = new Intent(context, Upload.class);
                    intent.putExtra("url", "");
                    intent.putExtra("path", imgPath);
                    startActivity(intent);
                    close();
                    break;
                case NET_ERROR:
                    // The bar is hidden before the interrupt check, so even an ignored error
                    // leaves no progress bar behind.
                    bar.setVisibility(View.GONE);
                    // A closed screen's interrupted download shows no error.
                    if (threadIsInterrupted) {
                        return;
                    }
                    showMessageDialog(R.string.net_error, DialogCommon.WARN);
                    finish();
                    break;
                case IMAGE_READ_ERROR:
                    bar.setVisibility(View.GONE);
                    showMessageDialog(R.string.read_img_error, DialogCommon.WARN);
                    finish();
                    break;
                case UPDATE_UI:
                    bar.setVisibility(View.GONE);

                    if (threadIsInterrupted) {
                        return;
                    }
                    // Binding runs while holding the handler's monitor, and notifyAll wakes any
                    // thread waiting on the handler once the option is in the container.
                    synchronized (this) {
                        GalrebexXmlOption option = (GalrebexXmlOption) msg.obj;
                        bindOption(container, option);
                        notifyAll();
                    }
                    break;
                case RES_INFO:
                    if (!threadIsInterrupted)

                    {
                        HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                        // CODE must be present and hold an integer string, otherwise this line
                        // throws.
                        String str = map.get(Upload.CODE).toString();
                        code = Integer.parseInt(str);
                        title = map.get(TITLE);

                        if (path != null && !path.equals("")) {
                            // Example: a 25-character title keeps its first 20 characters plus
                            // "...", 23 characters in all.
                            if (title != null && title.length() > MAX_CHAR) {
                                title = title.substring(0, MAX_CHAR);
                                title = title + "...";
                            }
                            // Stores the title for the image at path, and the url only when code
                            // is positive.
                            Image.update(path, title, (code > 0) ? url : "");
                        }
                        params.put("title", title);
                        // A missing count falls back to "0" so params always holds a count after a
                        // result.
                        count = map.get("count");
                        if (count == null) {
                            count = "0";
                        }
                        params.put("count", count);

                        // Optional fields are copied only when present; absent keys stay out of
                        // params.
                        String pid = map.get(PID);
                        if (pid != null) {
                            params.put(Upload.PID, pid);
                        }

                        String imgid = map.get(IMGID);
                        if (imgid != null) {
                            params.put(Upload.IMGID, imgid);
                        }

                        String searchUrl = map.get(SEARCH_URL);
                        if (searchUrl != null) {
                            params.put(SEARCH_URL, searchUrl);
                        }

                        String labelUrl = map.get(LABEL_URL);
                        if (labelUrl != null) {
                            params.put(LABEL_URL, labelUrl);
                        }

                        String popDialog = map.get(POP_DIALOG);
                        String message = map.get(MESSAGE);

                        // Code 1 means INFO holds a page URL; any other code can only lead to the
                        // pop-up dialog below.
                        if (code == 1) {

                            Object info = map.get(INFO);
                            if (info == null || threadIsInterrupted) {
                                return;
                            }
                            // This title marks the no-match case: the INFO page is parsed in place
                            // and shown here, instead of opening Result.
                            if (title.equals("无匹配结果")) {
                                try {
                                    final String url = info.toString();
                                    // 从地址中取出 reid 参数
                                    int start = url.indexOf("reid");
                                    if (start != -1)
                                    {
                                        start = start + 5;
                                        StringBuilder sb = new StringBuilder();
                                        for (int i = start; i < url.length(); i++)
                                        {
                                            if (url.charAt(i) == '&')
                                            {
                                                break;
                                            }
                                            sb.append(url.charAt(i));
                                        }
                                        params.put("reid", sb.toString());
                                    }

                                    // The page is fetched and parsed off the UI thread; its
                                    // options reach this handler as UPDATE_UI.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            parse(url);
                                        }
                                    }).start();
                                    // Footer and retake button become visible so the user can take
                                    // another shot from the no-match screen.
                                    upload_footer.setVisibility(View.VISIBLE);
                                    retake.setVisibility(View.VISIBLE);
                                } catch (RuntimeException e) {
                                    Log.e("Upload", Common.wrap(e));
                                    handler.sendEmptyMessage(UNKNOWN_ERROR);
                                }
                            } else {
                                // A match hands url, path and title to Result and closes this
                                // screen, which interrupts the worker thread.
                                Intent resultIntent = new Intent(context, Result.class);
                                resultIntent.putExtra("url", info.toString());
                                resultIntent.putExtra("path", path);
                                resultIntent.putExtra("title", title);
                                startActivity(resultIntent);
                                close();
                            }
                        } else {
                            // 需要显示一些提示
                            if (Configure.get(Configure.IGNORE_POP_DIALOG).equals(Configure.FALSE)) {
                                if (popDialog != null && !popDialog.equals("")
                                        && !popDialog.equals("0")) {

                                    Intent dialogIntent = CheckBoxDialog
                                            .createIntent(context, message, DialogCommon.WARN);
                                    startActivityForResult(dialogIntent, POP_DIALOG_REQUEST);
                                }
                            }
                        }
                    }
                    break;

                case UPLOAD_ERROR:
                    // Unlike the other errors, this one leaves the bar visible and the screen
                    // open.
                    showMessageDialog(R.string.upload_timeout, DialogCommon.WARN);
                    break;
                case XML_ERROR:
                    bar.setVisibility(View.GONE);
                    showMessageDialog(R.string.xml_error, DialogCommon.ERROR);
                    finish();
                    break;
                case SHOW_SHARE_RESULT:
                    bar.setVisibility(View.GONE);
                    // SHOW_SHARE_RESULT and SHOW_ERROR_MSG carry the message text itself in
                    // msg.obj, not a resource id.
                    String message = (String) msg.obj;
                    showMessageDialog(message, DialogCommon.WARN);
                    break;
                case SHOW_ERROR_MSG:
                    String err = (String) msg.obj;
                    showMessageDialog(err, DialogCommon.ERROR);
                    break;
                case UNKNOWN_ERROR:
                    bar.setVisibility(View.GONE);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Blocks on the network, so it runs only on worker threads: from execute and from the thread
     * started in RES_INFO. Each failure, including runtime ones, becomes NET_ERROR. The parser
     * posts its results to handler while reading. The finally block disconnects and closes the
     * stream whether parsing succeeded or not.
     */
    private void parse(String url)
    {
        InputStream is = null;
        HttpURLConnection cnn = null;
        try {
            cnn = GalrebexNetConnection.getConnection2(context, url);
            is = cnn.getInputStream();

            GalrebexSaxXmlParser parser = new GalrebexSaxXmlParser(is, handler);
            parser.parse2();
        } catch (OpenConnectionException e) {
            Log.w("Upload", Common.wrap(e));
            handler.sendEmptyMessage(NET_ERROR);
        } catch (IOException e) {
            Log.e("Upload", Common.wrap(e));
            handler.sendEmptyMessage(NET_ERROR);
        } catch (ParseFailedException e) {
            Log.e("Upload", Common.wrap(e));
            handler.sendEmptyMessage(NET_ERROR);
        } catch (RuntimeException e) {
            Log.e("Upload", Common.wrap(e));
            handler.sendEmptyMessage(NET_ERROR);
        } finally {
            if (cnn != null) {
                cnn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("Upload", Common.wrap(e));
                }
            }
        }
    }

    public void execute()
    {
        try {
            if (url == null || url.equals("")) {
                url = ImageSearch.searchImage2(context, path);
                if (url == null || !url.startsWith("http://")) {
                    handler.sendEmptyMessage(NET_ERROR);
                    return;
                }
            }
            // Only the tip goes through the handler. Parsing runs here, off the UI thread, and posts
            // each result to the handler.
            handler.sendEmptyMessage(PARSING);
            parse(url);
        } catch (ConnectionTimeoutException e) {
            Log.e("Upload", Common.wrap(e));
            handler.sendEmptyMessage(NET_ERROR);
        } catch (OpenConnectionException e) {
            Log.e("Upload", Common.wrap(e));
            handler.sendEmptyMessage(NET_ERROR);
        } catch (ConnectionFailException e) {
            Log.e("Upload", Common.wrap(e));
            handler.sendEmptyMessage(NET_ERROR);
        } catch (ImageReadException e) {
            Log.e("Upload", Common.wrap(e));
            handler.sendEmptyMessage(IMAGE_READ_ERROR);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back event closes the screen; repeat events from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Interrupts the worker unless it is already both interrupted and no longer alive, then
     * finishes. Back, RETAKE and the navigation after a result all go through here, so the worker
     * is signalled whenever the screen closes.
     */
    void close()
    {
        if (thread == null) {
            // do nothing
        } else if (!thread.isInterrupted() || thread.isAlive()) {
            thread.interrupt();
        }
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SNAP_REQUEST && resultCode == RESULT_OK) {
            // Without a target path there is no file to compress.
            if (imgPath == null) {
                return;
            }
            try {
                // A non-null return counts as successful compression; the size check then reads
                // the file at imgPath.
                if (Common.compressImage(imgPath, 50, this) != null) {
                    File file = new File(imgPath);
                    // After compression the file must be at most MAX_UPLOAD_IMAGE_SIZE (20 KB), or
                    // it is not uploaded.
                    if (file.length() > Common.MAX_UPLOAD_IMAGE_SIZE) {
                        Toast t = Toast.makeText(context, R.string.upload_img_size_exceed,
                                Toast.LENGTH_SHORT);
                        t.show();
                    } else {
                        // Same as RETAKE: a new instance with an empty url submits the new shot,
                        // and this screen closes.
                        Intent intent = new Intent(context, Upload.class);
                        intent.putExtra("url", "");
                        intent.putExtra("path", imgPath);
                        startActivity(intent);
                        close();
                    }
                } else {
                    Toast t = Toast.makeText(context, R.string.zip_img_error, Toast.LENGTH_SHORT);
                    t.show();
                }
            } catch (Exception e) {
                Toast t = Toast.makeText(context, R.string.zip_img_error, Toast.LENGTH_SHORT);
                t.show();
                return;
            }
        } else if (requestCode == SNAP_REQUEST && resultCode == Common.CAMERA_ERROR) {
            showMessageDialog(R.string.camera_error, DialogCommon.WARN);
        } else if (requestCode == POP_DIALOG_REQUEST && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
            if (code == 1) {
                // 直接打开网页
                Uri uri = Uri.parse(webUrl);
                Intent view = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(view);
            }
        } else if (OPEN_SHARE == requestCode) {
        }
    }
}
