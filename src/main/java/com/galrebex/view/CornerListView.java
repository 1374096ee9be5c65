/*
 * A plain ListView subclass with the two standard constructors; the AttributeSet one is used when
 * it is inflated from XML.
 */
package com.galrebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 关于页的圆角列表（圆角来自布局里的背景）。
 */
public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
