/*
 * Lets the user set the maximum number of history records with a SeekBar whose progress is offset
 * by 20, saving each change to the preference History checks before taking a photo. Both the back
 * button and the Back key set HIS_SET_RESULET as the result code.
 */
package com.galrebex.ctmusic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.galrebex.preferences.Preferences;

public class HistorySetting extends Activity {
	/**
	 * Holds the last maximum chosen on this screen. It is rewritten on each SeekBar change.
	 */
	public static int HISTORY_MAX;
	public static int HIS_SET_RESULET;
	private TextView mainframe_today;
	private SeekBar seekbar;
	private TextView maxText; 
	LinearLayout history_linear;
	private ImageButton back;
	SharedPreferences mPrefs;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_setting);
		history_linear = (LinearLayout)findViewById(R.id.history_linear);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int historyMax=Preferences.getHistorySettingMax(mPrefs);
		back = (ImageButton) findViewById(R.id.history_setting_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				 setResult(HistorySetting.HIS_SET_RESULET);
			     finish();
			}	
		});
		// An alpha of 45 out of 255 leaves the container's background mostly transparent.
		history_linear.getBackground().setAlpha(45);
		seekbar=(SeekBar)findViewById(R.id.seek_progress);
		mainframe_today = (TextView) findViewById(R.id.mainframe_today);
		mainframe_today.setText(R.string.history_setting);
		maxText=(TextView)findViewById(R.id.text_max);
		maxText.setText(Integer.toString(historyMax));
		  // The bar counts from 20, so a stored maximum of 50 becomes progress 30. This runs
		  // before the listener is attached, so it does not write the preference.
		  seekbar.setProgress(historyMax-20);
		 seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			 public void onStopTrackingTouch(SeekBar seekBar) {
			 }     
			public void onStartTrackingTouch(SeekBar seekBar) {
			 }     
			 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each change, including during a drag, is saved at once. Progress 0 saves 20.
				int max=progress+20;
				String text=Integer.toString(max);
				HISTORY_MAX=max;
				 maxText.setText(text);
				 
				 Preferences.setHistorySettingMax(mPrefs, HISTORY_MAX);
			  }
		   });
		
	}
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back sets the result here, and super then handles the key.
			setResult(HistorySetting.HIS_SET_RESULET);
		}
		return super.onKeyDown(keyCode, event);
	}

}
