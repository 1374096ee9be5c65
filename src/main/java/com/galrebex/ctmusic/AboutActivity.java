/*
 * Shows an about screen with a title bar whose back button closes it, a two-row list rendered by
 * AboutListAdapter together with the installed version name, and a button that opens
 * GuideActivity. Tapping the second row reads the version stored in Configure under "version" and
 * passes it to Configure.isVersion. That result either shows a toast saying the app is current or
 * launches ConfirmDialog for a result. onActivityResult then opens the "updateAddr" address in a
 * viewer when the left button was chosen.
 */
package com.galrebex.ctmusic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.view.AboutListAdapter;
import com.galrebex.view.CornerListView;
import com.galrebex.weibo.model.WeiboBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 关于页面
 * 
 */
public class AboutActivity extends Activity  {

	private ListView about_ailepai = null;
	/**
	 * Backs the adapter; row order matters because the click handler dispatches by position, not
	 * by the bean id strings.
	 */
	private List<WeiboBean> list = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about_activity);

		// 页面标题控件
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(getString(R.string.toast_about_ailexing));

		// 首页按钮控件
		ImageButton backHome = (ImageButton) findViewById(R.id.top_home);
		backHome.setVisibility(View.GONE);

		// 返回按钮控件
		ImageButton title_left = (ImageButton) findViewById(R.id.top_back);
		title_left.setVisibility(View.VISIBLE);
		title_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		
		about_ailepai = (CornerListView) findViewById(R.id.about_ailepai);
		// Alpha 45 on the 0–255 scale leaves the list background faint.
		about_ailepai.getBackground().setAlpha(45);

		list = new ArrayList<WeiboBean>();  

		WeiboBean versionBean = new WeiboBean();
		versionBean.setId("1");
		versionBean.setWeiboStr(getString(R.string.version));
		list.add(versionBean);
		
		WeiboBean updateCheckBean = new WeiboBean();
		updateCheckBean.setId("2");
		updateCheckBean.setWeiboStr(getString(R.string.check_new_version));
		list.add(updateCheckBean);

		
		
		// getVersionName can hand null to the adapter when the package lookup fails.
		AboutListAdapter adapter = new AboutListAdapter(this, list, about_ailepai, getVersionName());
		about_ailepai.setAdapter(adapter);
		about_ailepai.getBackground().setAlpha(45);

		about_ailepai.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 1 is updateCheckBean, the second row; taps on the version row at
				// position 0 do nothing.
				if (position == 1){
					// 判断新版本
					String version = Configure.get("version");
					// With no stored version (null or empty), the tap is silently ignored: no
					// dialog and no toast.
					if (version != null && !version.equals("")) {
						// 本地版本与网络端不一致
						boolean isNewest = Configure.isVersion(version);
						if (isNewest == false) {
							Intent intent = ConfirmDialog.createIntent(AboutActivity.this,
									AboutActivity.this.getResources().getString(R.string.update_version),
									DialogCommon.NEWVERSION, R.string.dialog_new_version_label,
									R.string.ask_me_later);
							// Request code MAIN_UPDATE_VERSION tags the result of the update dialog.
							startActivityForResult(intent, DialogCommon.MAIN_UPDATE_VERSION);
						} else {
							Toast.makeText(AboutActivity.this,
									AboutActivity.this.getString(R.string.already_newversion),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}

		});
		/**
		 * 打开引导页
		 */
		Button startpage = (Button) findViewById(R.id.startpage);
		startpage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(AboutActivity.this,GuideActivity.class);
				// Marks where the guide was opened from under the key "wherecometo"; the receiver
				// gets this exact string as spelled.
				i.putExtra("wherecometo", "aboutAvtivity");
				startActivity(i);
				
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 升级: 打开 updateAddr; 以后再说 (DIALOG_RIGHT_MESSAGE) 只关闭对话框
		if (requestCode == DialogCommon.MAIN_UPDATE_VERSION && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Configure.get("updateAddr"))));
		}
	}

	/**
	 * 获取版本号
	 */
	private String getVersionName() {
		// 包管理器
		PackageManager packageManager = getPackageManager();
		// 包信息
		try {
			// Flags 0 asks only for the basic package info, which already carries versionName.
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			return packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when the app's own package name is not found, so the adapter then gets
		// null.
		return null;
	}
}
