/*
 * Shows images in ImageViews through the application's shared lazy loader. Each view is tagged
 * with its URL, and the callback updates the view only while that tag still matches.
 */
package com.galrebex.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galrebex.ctmusic.GalrebexApplication;

public class SimpleImageLoader {
    public static int NORMAL_IMG = 10000;
    public static int THUMBNAIL_IMG = 10003;

    public static void display(final ImageView imageView, String imageUrl) {
        imageView.setTag(imageUrl);
        Bitmap bitmap = GalrebexApplication.mImageLoader.get(imageUrl, createImageViewCallback(imageView, imageUrl));
        // Shows the result get returns right away, and refresh may replace it later.
        imageView.setImageBitmap(bitmap);
    }

    public static LazyImageLoader.ImageLoaderCallback createImageViewCallback(final ImageView imageView,
            final String imageUrl) {
        return new LazyImageLoader.ImageLoaderCallback() {
            // refresh为回调函数
            @Override
            public void refresh(String url, Bitmap bitmap) {
                // Drops the result for a view that has since been tagged with another URL.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
    }
}
