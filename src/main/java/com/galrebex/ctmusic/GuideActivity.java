/*
 * Inflates three guide layouts into a ViewFlipper and moves between them on horizontal flings. A
 * GestureDetector sees these flings because dispatchTouchEvent hands it every touch first. The
 * finish button reads the wherecometo extra to decide whether to record the first run and open
 * History before closing.
 */
package com.galrebex.ctmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * 引导页：三页，左滑看下一页、右滑回上一页；最后一页的按钮结束引导。
 * 从 Main 来（wherecometo=main）时记下 isFirstRun=true（Main 据此以后直接进 History）并打开 History；
 * 从关于页来（aboutAvtivity）时只关闭。
 */
public class GuideActivity extends Activity {

	private ViewFlipper pages;
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		pages = (ViewFlipper) findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
		// The order of this array is the page order, and index 0 is shown first.
		for (int layout : new int[] { R.layout.guide_one, R.layout.guide_two, R.layout.guide_three }) {
			pages.addView(inflater.inflate(layout, pages, false));
		}
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int page = pages.getDisplayedChild();
				// A negative velocityX is a fling to the left. The bounds checks stop at the first
				// and last page instead of wrapping, so a left fling on the last page (index 2)
				// does nothing.
				if (velocityX < 0 && page < pages.getChildCount() - 1) {
					pages.showNext();
				} else if (velocityX > 0 && page > 0) {
					pages.showPrevious();
				}
				return true;
			}
		});
		findViewById(R.id.guide_finish).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ("main".equals(getIntent().getStringExtra("wherecometo"))) {
					PreferenceManager.getDefaultSharedPreferences(GuideActivity.this).edit()
							.putBoolean("isFirstRun", true).commit();
					startActivity(new Intent(GuideActivity.this, History.class));
				}
				finish();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeding the detector here, before child views handle the event, lets flings over buttons
		// still turn the page. super still dispatches the event, so clicks keep working.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
