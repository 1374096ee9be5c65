/*
 * get answers at once, either from the in-memory cache or with the shared default bitmap. On a
 * miss it starts a thread that downloads the image, caches it, and posts refresh to the main
 * thread. The cache is used by the calling thread and by every download thread, which is why its
 * methods are synchronized.
 */
package com.galrebex.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.galrebex.net.GalrebexNetConnection;

import java.util.HashMap;

/**
 * 网络图片的异步加载: 先给缓存中的或默认的图片,后台下载完成后在主线程回调 refresh。
 */
public class LazyImageLoader {

    private final ImageCache mCache = new MemoryImageCache();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Bitmap get(final String url, final ImageLoaderCallback callback) {
        Bitmap bitmap = mCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        // Each miss starts its own thread, so a second get for the same url before the first
        // download finishes starts another download.
        new Thread(new Runnable() {
            public void run() {
                final Bitmap loaded = GalrebexNetConnection.getImageFromUrl(url);
                // 下载失败时保留默认图片
                if (loaded == null) {
                    return;
                }
                // Caching before the post means any get made after this point returns the bitmap
                // directly.
                mCache.put(url, loaded);
                // A Handler on the main Looper runs refresh on the UI thread, so callbacks may
                // update views.
                mHandler.post(new Runnable() {
                    public void run() {
                        callback.refresh(url, loaded);
                    }
                });
            }
        }).start();
        return ImageCache.mDefaultBitmap;
    }

    public interface ImageLoaderCallback {
        void refresh(String url, Bitmap bitmap);
    }

    /** 以地址为键的内存缓存 */
    private static class MemoryImageCache implements ImageCache {
        private final HashMap<String, Bitmap> mMap = new HashMap<String, Bitmap>();

        public synchronized Bitmap get(String key) {
            return mMap.get(key);
        }

        public synchronized void put(String key, Bitmap bitmap) {
            mMap.put(key, bitmap);
        }
    }
}
