package com.galrebex.image;

import android.graphics.Bitmap;

import com.galrebex.ctmusic.GalrebexApplication;
import com.galrebex.ctmusic.R;

/**
 * ImageCache handle all cache methods.
 * @ClassName: ImageCache
 */
public interface ImageCache {
    /**
     * Created once on first use of the interface, so GalrebexApplication.mContext must be set by
     * then.
     */
    static final Bitmap mDefaultBitmap = ImageManager.drawableToBitmap(GalrebexApplication.mContext.getResources()
            .getDrawable(R.drawable.default_img));

    // 对外提供一个get方法来获取图像
    public Bitmap get(String key);

    public void put(String key, Bitmap bitmap);
}
