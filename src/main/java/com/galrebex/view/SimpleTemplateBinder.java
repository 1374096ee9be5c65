/*
 * Fills one inflated template from a flat string map and appends it to a container. setValue is
 * shared with TemplateBinder, so both binders show text and images the same way.
 */
package com.galrebex.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.image.SimpleImageLoader;

import java.util.HashMap;

/**
 * 把一行 key/value 数据按 from/to 填进模板,再加到容器中。
 */
public final class SimpleTemplateBinder {

	private Activity activity;
	private int template;
	private HashMap<String, String> data;
	private String[] from;
	private int[] to;
	private HashMap<String, Bitmap> imgCache;

	public SimpleTemplateBinder(Activity activity, int template, HashMap<String, String> data, String[] from, int[] to, HashMap<String, Bitmap> imgCache) {
		this.activity = activity;
		this.template = template;
		this.data = data;
		this.from = from;
		this.to = to;
		this.imgCache = imgCache;
	}

	public void bind(ViewGroup container) {
		View v = activity.getLayoutInflater().inflate(template, container, false);
		// The loop stops at the shorter of from and to. An id missing from the layout gives a null
		// view, which setValue skips.
		for (int i = 0; i < from.length && i < to.length; i++) {
			setValue(v.findViewById(to[i]), data.get(from[i]), imgCache);
		}
		container.addView(v);
	}

	/**
	 * 文字放进 TextView;图片: http 地址交给 SimpleImageLoader,其他值取缓存中的位图。
	 */
	static void setValue(View view, String value, HashMap<String, Bitmap> imgCache) {
		// A null view or value leaves the view as the layout defined it.
		if (view == null || value == null) {
			return;
		}
		if (view instanceof TextView) {
			((TextView) view).setText(value);
		} else if (view instanceof ImageView) {
			ImageView img = (ImageView) view;
			if (value.startsWith("http://")) {
				SimpleImageLoader.display(img, value);
			} else if (imgCache != null && imgCache.get(value) != null) {
				img.setImageBitmap(imgCache.get(value));
			}
		}
	}
}
