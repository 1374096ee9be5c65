/*
 * Like SimpleTemplateBinder, but reads each key from a GalrebexXmlNode's property map and shows
 * the property's text. When type is 1 and the node has a non-empty url property, the whole row
 * opens that url with a VIEW intent when clicked. setType must be called before bind to take
 * effect.
 */
package com.galrebex.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.galrebex.xml.GalrebexXmlNode;
import com.galrebex.xml.GalrebexXmlProperty;

import java.util.HashMap;

/**
 * 把一个 node 的数据按节点样式填进模板,再加到容器中。
 */
public final class TemplateBinder {

	/** 0: 只显示; 1: 点击打开 node 的 url */
	private static final int TYPE_OPEN_URL = 1;

	private Activity activity;
	private int template;
	private GalrebexXmlNode node;
	private String[] from;
	private int[] to;
	private HashMap<String, Bitmap> imgCache;
	/**
	 * The default of 0 means display only.
	 */
	private int type = 0;

	public TemplateBinder(Activity activity, int template, GalrebexXmlNode node, String[] from, int[] to, HashMap<String, Bitmap> imgCache) {
		this.activity = activity;
		this.template = template;
		this.node = node;
		this.from = from;
		this.to = to;
		this.imgCache = imgCache;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void bind(ViewGroup container) {
		View v = activity.getLayoutInflater().inflate(template, container, false);
		HashMap<String, GalrebexXmlProperty> data = node.getData();
		for (int i = 0; i < from.length && i < to.length; i++) {
			GalrebexXmlProperty p = data.get(from[i]);
			// A missing property passes null, so that view stays untouched.
			SimpleTemplateBinder.setValue(v.findViewById(to[i]), p == null ? null : p.getText(), imgCache);
		}
		GalrebexXmlProperty url = data.get("url");
		// Type 1 with url "" or with no url property adds no listener, so the row stays
		// unclickable.
		if (type == TYPE_OPEN_URL && url != null && url.getText() != null && !url.getText().equals("")) {
			// The Uri is parsed once at bind time and captured by the listener.
			final Uri uri = Uri.parse(url.getText());
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
		}
		container.addView(v);
	}
}
