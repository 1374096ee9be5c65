/*
 * Opens the camera in onCreate and, if none can be opened, ends with CAMERA_ERROR before any views
 * are wired. The surface callbacks then attach and detach the preview, the shutter button calls
 * takePicture, and jpegCallback writes the bytes and ends the activity. The camera field is shared
 * by all these callbacks and is released and cleared in onDestroy.
 */
package com.galrebex.ctmusic;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.galrebex.common.Common;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 应用内的相机: 预览,按快门拍照,把 JPEG 写到 EXTRA_OUTPUT 指定的文件后返回 RESULT_OK;
 * 相机打不开或写文件失败时返回 Common.CAMERA_ERROR。
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    private Camera camera;
    private Uri output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.capture);

        // output is read before the camera opens, and jpegCallback later writes to its path, so
        // the caller must pass a file Uri in EXTRA_OUTPUT.
        output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            // open() gives null when the phone has no back camera.
            if (Camera.getNumberOfCameras() > 0) {
                camera = Camera.open();
            }
        } catch (RuntimeException e) {
            // Camera.open throws a RuntimeException when it cannot connect to the camera, for
            // example when another app holds it. Logging the exception leaves camera null, so the
            // check below ends the activity.
            Log.e("CaptureActivity", Common.wrap(e));
        }
        // Returning after finish keeps the rest of onCreate from touching a null camera.
        if (camera == null) {
            setResult(Common.CAMERA_ERROR);
            finish();
            return;
        }

        SurfaceView view = (SurfaceView) findViewById(R.id.camview);
        view.getHolder().addCallback(this);

        findViewById(R.id.shutterButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the JPEG callback is given and the shutter and raw callbacks are null, so
                // the picture arrives once, as compressed bytes, in jpegCallback.
                camera.takePicture(null, null, jpegCallback);
            }
        });
    }

    /**
     * The result is set inside either the try or the catch, and finish then runs in every case, so
     * the caller gets RESULT_OK only when all bytes were written.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera c) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(output.getPath());
                out.write(data);
                setResult(RESULT_OK);
            } catch (IOException e) {
                Log.e("CaptureActivity", Common.wrap(e));
                setResult(Common.CAMERA_ERROR);
            } finally {
                if (out != null) {
                    try {
                        // A close failure is only logged, and the result already set stays in
                        // place.
                        out.close();
                    } catch (IOException e) {
                        Log.e("CaptureActivity", Common.wrap(e));
                    }
                }
            }
            finish();
        }
    };

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Preview can start only once the surface exists, which is why it is wired here and
            // not in onCreate; a failure is logged and leaves the screen without a preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CaptureActivity", Common.wrap(e));
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            // Releasing frees the camera for other apps, and clearing the field makes
            // surfaceDestroyed skip stopPreview if it runs afterwards.
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }
}
