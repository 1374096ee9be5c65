/*
 * Shows a help screen with a back button and a retake button, whose two panels get a faint
 * background. Retake checks the stored image count against Common.MAX_HISTORY_RECORD, builds a
 * timestamped .jpg path under Configure.getImgDir and starts CaptureActivity for a result. The
 * path is kept in imgPath, which onActivityResult compresses through Common.zipImage and then
 * size-checks. On success it posts RETAKE to handler, which opens Upload with that path and closes
 * this screen. A CAMERA_ERROR result shows a MessagesDialog warning instead.
 */
package com.galrebex.ctmusic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrebex.common.Common;
import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.config.Image;
import com.galrebex.dialog.MessagesDialog;

import java.io.File;

final public class Help extends Activity {
  /**
   * Message code for handler, kept apart from SNAP_REQUEST, which is the activity request code.
   */
  private final int RETAKE = 1;
  private final int SNAP_REQUEST = 2;
  /**
   * Set only by the retake listener and read by onActivityResult and handler; it stays null until
   * the first retake tap.
   */
  String imgPath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.help);

    Button backButton = (Button) findViewById(R.id.back);
    backButton.setOnClickListener(backClickListener);
    Button retakeButton = (Button) findViewById(R.id.retake);
    retakeButton.setOnClickListener(retakeClickListener);
    
    LinearLayout helpUp=(LinearLayout) this.findViewById(R.id.help_up);
	helpUp.getBackground().setAlpha(45);
	LinearLayout helpBelow=(LinearLayout) this.findViewById(R.id.help_below);
	helpBelow.getBackground().setAlpha(45);
    
  }

  View.OnClickListener backClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      Help.this.finish();
    }
  };
  View.OnClickListener retakeClickListener = new View.OnClickListener() {
    public void onClick(View v) {

      // 判断图片数量是否超过50
      if (Image.getAllImages().size() >= Common.MAX_HISTORY_RECORD) {
        Toast toast = Toast.makeText(Help.this, R.string.images_exceed_tips, Toast.LENGTH_SHORT);
        toast.show();
        return;
      }
      // 获取临时目录
      String savePath = Configure.getImgDir();
      if (savePath == null || savePath.equals("")) {
        return;
      }
      // 以当前时间生成图片名
      imgPath = savePath + System.currentTimeMillis() + ".jpg";
      if (imgPath == null) {
        return;
      }
      File file = new File(imgPath);
      Intent intent = new Intent();
      intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
      // A value of 1 requests high quality.
      intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
      // setClass makes the intent explicit, so the app's own CaptureActivity handles the capture
      // action rather than another camera app.
      intent.setClass(Help.this, CaptureActivity.class);
      startActivityForResult(intent, SNAP_REQUEST);
    }
  };
  /**
   * Built while the activity is constructed, so messages run on that thread's looper after
   * onActivityResult has returned.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case RETAKE:
          Intent intent = new Intent(Help.this, Upload.class);
          // Upload receives an empty url, the captured file path and the "history" target.
          intent.putExtra("url", "");
          intent.putExtra("path", imgPath);
          intent.putExtra("target", "history");
          Help.this.startActivity(intent);
          // Finishing here means leaving Upload does not return to this help screen.
          Help.this.finish();
      }
    }
  };

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean processed = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        finish();
        break;
      default:
        // Other keys return false without calling super, so the default Activity key handling is
        // skipped for them.
        processed = false;
    }
    return processed;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if ((SNAP_REQUEST == requestCode) && (resultCode == Activity.RESULT_OK)) {
      // A null path means no retake was started in this instance, so the camera result is ignored.
      if (null != imgPath) {
        try {
          // 压缩图片
          java.util.HashMap<String, String> map = Common.zipImage(imgPath);

          if (map != null) {
            // 判断上传照片大小
            File file = new File(imgPath);

            // The length is read after zipImage has run on the same path.
            long length = file.length();
            // The upload limit is MAX_UPLOAD_IMAGE_SIZE (20 KB). A larger file shows a toast and is
            // not uploaded.
            if (length > Common.MAX_UPLOAD_IMAGE_SIZE) {
              Toast toast = Toast.makeText(Help.this, R.string.upload_img_size_exceed, Toast.LENGTH_SHORT);
              toast.show();

            } else {
              Message msg = handler.obtainMessage(RETAKE);
              msg.sendToTarget();

            }
          } else {
            Toast toast = Toast.makeText(Help.this, R.string.zip_img_error, Toast.LENGTH_SHORT);
            toast.show();
          }
        } catch (Exception e) {
          Toast toast = Toast.makeText(Help.this, R.string.zip_img_error, Toast.LENGTH_SHORT);
          toast.show();
        }
      }
    } else if ((SNAP_REQUEST == requestCode) && (resultCode == Common.CAMERA_ERROR)) {
      Intent intent = MessagesDialog.createIntent(Help.this, R.string.camera_error, DialogCommon.WARN);
      startActivity(intent);
    }
  }
}
