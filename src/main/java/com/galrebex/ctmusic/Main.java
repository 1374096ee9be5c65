/*
 * Runs a splash screen that plays an entry animation, then prepares the app off the main thread
 * and routes the user onward. MainTask runs init in the background, which copies the bundled
 * config, creates image cache folders, stores settings, loads remote properties and starts a
 * separate thread to fetch a client id. init returns a status code that onPostExecute maps to a
 * warning dialog, a toast, or the next screen. A version mismatch instead posts a message to the
 * handler, which shows an update dialog; its answer, like the directory warnings, comes back
 * through onActivityResult.
 */
package com.galrebex.ctmusic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.galrebex.app.GalrebexActivity;
import com.galrebex.common.Common;
import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.InteractiveDialog;
import com.galrebex.net.GalrebexNetConnection;
import com.galrebex.style.GalrebexStyle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Properties;

public final class Main extends GalrebexActivity {
    /**
     * Status codes returned by init and switched on in MainTask.onPostExecute; the REQUEST_CODE
     * values tag dialogs so onActivityResult can tell their answers apart.
     */
    private final int CREATE_CONFIG_DIR_ERROR = 10000;// 复制配置文件

    private final int CREATE_IMAGE_DIR_ERROR = 10003;// 创建图片缓存目录

    private final int NET_ERROR = 10005;// 网络异常

    private final int REQUEST_CODE_CONFIG_DIR = 10006;// 获取配置目录

    private final int REQUEST_CODE_IMAGE_DIR = 10009;// 获取图片目录

    private final int REQUEST_CODE_CONNECT = 100012;// 获取网络连接

    private final int START_LONGIN = 100015;// 启动登录

    private final int UPDATE_VERSION = 100018;// 启动更新

    private class MainTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return init();
        };

        @Override
        protected void onPostExecute(Integer result) {
            // Results are ignored when the inherited taskIsInterrupted flag is set, so no dialog
            // or screen is opened then.
            if (!taskIsInterrupted) {
                switch (result) {
                case CREATE_CONFIG_DIR_ERROR:
                    Intent createConfigDirIntent = InteractiveDialog.createIntent(Main.this,
                            R.string.create_config_dir_error, DialogCommon.WARN);
                    startActivityForResult(createConfigDirIntent, REQUEST_CODE_CONFIG_DIR);
                    break;
                case CREATE_IMAGE_DIR_ERROR:
                    Intent createImageDirIntent = InteractiveDialog.createIntent(Main.this,
                            R.string.create_image_dir_error, DialogCommon.WARN);
                    startActivityForResult(createImageDirIntent, REQUEST_CODE_IMAGE_DIR);
                    break;
                // No break here: after the toast, control falls into START_LONGIN, so a failed
                // property fetch still moves on to the next screen.
                case NET_ERROR:
                    Toast.makeText(Main.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                case START_LONGIN:
                    // 第一次运行程序时判断
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this);
                    // A stored true sends the user straight to History; a missing key reads as
                    // false and opens the guide, tagged with the extra value main.
                    boolean guideSeen = prefs.getBoolean("isFirstRun", false);
                    if (guideSeen) {
                        // 不是第一次运行程序
                        startActivity(History.class);
                    } else {
                        // 第一次运行程序
                        Intent guide = new Intent(Main.this, GuideActivity.class);
                        guide.putExtra("wherecometo", "main");
                        startActivity(guide);
                    }
                    finish();
                    break;
                // Returned when an update dialog has been posted through the handler; that dialog
                // drives navigation instead.
                case -1:
                    break;
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so messages posted from init, which runs on
     * the background thread, are handled here on the main thread.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case UPDATE_VERSION:// 版本更新处理

                Intent intent = ConfirmDialog.createIntent(Main.this, getResources().getString(
                        R.string.update_version), DialogCommon.NEWVERSION,
                        R.string.dialog_new_version_label, R.string.ask_me_later);

                // MAIN_UPDATE_VERSION must match the update branches in onActivityResult.
                startActivityForResult(intent, DialogCommon.MAIN_UPDATE_VERSION);
                break;
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The background work starts only when this animation ends; the identity check keeps any
        // other animation reported to the listener from starting a second task.
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.alienin);
        View view = findViewById(R.id.layout_main);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                if (animation == anim) {
                    new MainTask().execute();
                }
            }
        };
        anim.setAnimationListener(animationListener);
        view.startAnimation(anim);
    }

    /**
     * Runs on the MainTask background thread. Steps run in order and the first failure returns its
     * code at once, so later steps only run after earlier ones succeed; the client id fetch is
     * left running and does not delay the result.
     */
    public Integer init() {
        GalrebexNetConnection.getProxy();
        if (!copyConfig()) {
            return CREATE_CONFIG_DIR_ERROR;
        }

        if (!Common.isSDCardReady()) {
            return CREATE_IMAGE_DIR_ERROR;
        }

        String imgDirTemp = Common.getSdDirectory() + "/ailepai";
        File imgDir = new File(imgDirTemp);
        // File.mkdir creates only the last folder, so this parent must exist before images is
        // created below; an existing folder counts as success.
        if ((!imgDir.exists()) && (!imgDir.mkdir())) {
            return CREATE_IMAGE_DIR_ERROR;
        }

        String imgChildDirTemp = Common.getSdDirectory() + "/ailepai/images";
        imgDir = new File(imgChildDirTemp);
        if ((!imgDir.exists()) && (!imgDir.mkdir())) {
            return CREATE_IMAGE_DIR_ERROR;
        }

        // Stored with a trailing slash, e.g. an SD path of /sdcard gives /sdcard/ailepai/images/.
        Configure.insertOrUpdate(Configure.IMG_DIR, imgChildDirTemp + "/");

        // Written only when absent so an earlier stored value survives restarts, while
        // IGNORE_POP_DIALOG below is reset to FALSE on every start.
        if (Configure.get(Configure.UPDATE_IGNORE_POP_DIALOG) == null) {
            Configure.insert(Configure.UPDATE_IGNORE_POP_DIALOG, Configure.FALSE);
        }
        Configure.insertOrUpdate(Configure.IGNORE_POP_DIALOG, Configure.FALSE);

        GalrebexNetConnection.setTelCompany(this);
        GalrebexNetConnection.setProxy(this);
        GalrebexStyle.setAllStyles();

        if (!readConfig()) {
            return NET_ERROR;
        }

        // 获取client_id
        new Thread() {
            public void run() {
                String client_id = Configure.get(Configure.CLIENT_ID);
                String imsi = Common.getIMSIOrIMEI(Main.this);
                Log.e("Main", "clientId :" + client_id);
                // Fetches only when no id or an empty one is stored and a device identifier is
                // available; nothing waits for the result.
                if ((client_id == null || "".equals(client_id)) && imsi != null) {
                    HttpURLConnection conn = null;
                    InputStream in = null;
                    try {
                        String path = Configure.get(Configure.SYSTEM_ADDR)
                                + GalrebexNetConnection.GET_ID_URL;
                        // The path is a format string filled with the URL-encoded identifier, the
                        // channel and the app version.
                        conn = GalrebexNetConnection.getConnection(String.format(path, URLEncoder.encode(imsi),
                                Configure.PRO_CH, Configure.VERSION));

                        conn.connect();
                        Properties prop = new Properties();
                        in = conn.getInputStream();
                        prop.load(in);
                        // The response is parsed as key=value properties; a missing client_id
                        // stores an empty string, which the check above treats as absent, so the
                        // next start tries again. Any failure is swallowed with the same effect.
                        Configure.insert(Configure.CLIENT_ID, prop.getProperty("client_id", ""));

                    } catch (Exception e) {

                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }

                }

            };

        }.start();

        String version = Configure.get("version");
        // An empty or missing server version skips the check; a mismatch hands control to the
        // update dialog through the handler and returns -1 so onPostExecute does nothing.
        if (version != null && !version.equals("") && !Configure.isVersion(version)) {
            Message message = handler.obtainMessage(UPDATE_VERSION);
            message.sendToTarget();
            return -1;
        }

        return START_LONGIN;
    }

    boolean readConfig() {
        // The second source is tried only when the first returns false; NET_ERROR results only if
        // both fail.
        return GalrebexNetConnection.getFirstProperty(this) || GalrebexNetConnection.getSecondProperty(this);
    }

    // 复制 config到 data/data 目录下。
    boolean copyConfig() {
        InputStream in = null;
        OutputStream out = null;
        boolean result = false;
        try {
            File installDir = new File(Common.APP_DIR);
            if (installDir.exists() || installDir.mkdir()) {
                File dbDir = new File(Common.CONFIG_DIR);
                if (dbDir.exists() || dbDir.mkdir()) {
                    File configFile = new File(Common.CONFIG_DB);
                    // An existing config file is kept as it is and counts as success, so the asset
                    // is copied only when the file is not there yet.
                    if (configFile.exists()) {
                        result = true;
                    } else {
                        out = new FileOutputStream(Common.CONFIG_DB);
                        in = getAssets().open("config");
                        int readLen = 0;
                        byte[] buffer = new byte[6 * 1024];
                        // Copies the asset in 6 KB chunks until read reports no more bytes.
                        while ((readLen = in.read(buffer)) > 0) {
                            out.write(buffer, 0, readLen);
                        }
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset or an unwritable folder, yields false, which
            // makes init return CREATE_CONFIG_DIR_ERROR.
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {

                }
                // A copy that failed midway is removed, so the next start copies the asset again.
                if (!result) {
                    new File(Common.CONFIG_DB).delete();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }

        return result;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For both directory errors, result DIALOG_LEFT_MESSAGE ends the whole process.
        if (requestCode == REQUEST_CODE_CONFIG_DIR && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE)// 退出
        {
            System.exit(0);
        } else if (requestCode == REQUEST_CODE_IMAGE_DIR && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE)// 退出
        {
            System.exit(0);
        } else if (requestCode == REQUEST_CODE_CONNECT && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE)// 重试连接网络
        {
            startActivity(History.class);
            finish();
        } else if (requestCode == DialogCommon.MAIN_UPDATE_VERSION && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) // 升级
        {
            // Opens the update address stored in the configuration with whatever app handles the
            // view intent, then closes the splash screen.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Configure.get("updateAddr"))));
            finish();
        } else if (requestCode == DialogCommon.MAIN_UPDATE_VERSION && resultCode == DialogCommon.DIALOG_RIGHT_MESSAGE) // 跳过
        {
            startActivity(History.class);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the whole process instead of just this activity; other keys return false
            // without default handling here.
            System.exit(0);
            return true;
        }
        return false;
    }
}
