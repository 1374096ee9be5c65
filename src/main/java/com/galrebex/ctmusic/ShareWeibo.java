/*
 * Lets the user edit a message and post it with an image to a Tencent or Sina microblog account.
 * onCreate reads the target mark, message, image path and link from the launching Intent and loads
 * the stored account records. The share button checks the network and the text, then shows the
 * progress dialog and starts UpdateStatusThread. That worker posts the text with link and download
 * tip, stores the reply in tencentResponse or sinaResponse, and sends message 1 or 2 to handle.
 * handle dismisses the dialog, picks a toast from the reply and clears both reply fields.
 */
package com.galrebex.ctmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.dao.WeiboDao;
import com.galrebex.data.Weibo;
import com.galrebex.shareweibo.TweetEdit;
import com.galrebex.shareweibo.Utility;
import com.galrebex.shareweibo.WeiboHttpClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 分享至腾讯或新浪微博
 */
@SuppressLint("ParserError")
public final class ShareWeibo extends Activity {

	private TweetEdit mTweetEdit;
	private EditText contentEditText = null;
	/**
	 * Chooses the target: 10003 posts to the Tencent endpoint and 10001 to Sina; any other value,
	 * including the default 0, sends no request and no message.
	 */
	private int weiboMark = 0;
	private String msg = null;
	/**
	 * Used twice: as the URI of the preview image and as the "pic" part of the upload.
	 */
	private String path = null;
	private String url = null;
	private ProgressDialog dialog = null;
	private List<Weibo> weiboList = null;
	private Weibo qqweibo = null;
	private Weibo sinaweibo = null;
	private WeiboDao weiboDao;
	/**
	 * Written by the worker thread and read by handle after the matching message arrives.
	 */
	private String sinaResponse = null;
	private String tencentResponse = null;
	private WeiboHttpClient httpClient;
	/**
	 * Appended after the down_url_tip string to each shared text.
	 */
	private static final String DOWNLOAD_URL = "http://downloads.example/pkg/app_v2_20110224.apk?portal=web"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_weibo);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(backClickListener);
		Button share = (Button) findViewById(R.id.btn_share);
		share.setOnClickListener(shareClickListener);
		Intent intent = getIntent();
		weiboMark = intent.getIntExtra("weibo", 0);
		msg = intent.getStringExtra("msg");
		path = intent.getStringExtra("path");
		url = intent.getStringExtra("url");
		contentEditText = (EditText) findViewById(R.id.share_content);
		mTweetEdit = new TweetEdit(contentEditText,
				(TextView) findViewById(R.id.chars_text));
		mTweetEdit.setText(msg);
		mTweetEdit.addTextChangedListener(watcher);
		// 将album图片放到分享图片框中
		ImageView img = (ImageView) findViewById(R.id.share_image);
		img.setImageURI(Uri.parse(path));
		// Cancelable, so the user can close it while a request is still running; handle dismisses
		// it once the reply arrives.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.shareing_tip));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		// 获取数据库中保存的腾讯和新浪微博信息
		weiboDao = new WeiboDao(this);
		weiboList = weiboDao.fetchWeibos();
		// Index 0 is taken as the Sina account and index 1 as the Tencent one, so fetchWeibos must
		// return at least two rows in that order or get throws.
		qqweibo = weiboList.get(1);
		sinaweibo = weiboList.get(0);

	}

	/**
	 * All three callbacks are empty, so registering it through mTweetEdit has no effect on the
	 * text.
	 */
	TextWatcher watcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	View.OnClickListener backClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener shareClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Without a network only a toast is shown; the dialog and worker are not started.
			if (!Utility.checkNetWork(ShareWeibo.this)) {
				Toast.makeText(ShareWeibo.this,
						getString(R.string.net_error), Toast.LENGTH_LONG).show();
			} else if (isChecked()) {
				dialog.show();
				// The upload runs off the UI thread; results come back only through handle.
				Thread thread = new Thread(new UpdateStatusThread());
				thread.start();
			}
		}
	};

	/**
	 * 检测输入是否合格
	 */
	private boolean isChecked() {
		// Blank text is rejected first; otherwise more than 140 characters reports the excess,
		// e.g. 150 characters gives 已超出10字, while exactly 140 passes.
		boolean ret = true;
		if (Utility.isBlank(contentEditText.getText().toString())) {
			Toast.makeText(ShareWeibo.this, "说点什么吧", Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (contentEditText.getText().toString().length() > 140) {
			int currentLength = contentEditText.getText().toString().length();
			Toast.makeText(ShareWeibo.this,
					"已超出" + (currentLength - 140) + "字", Toast.LENGTH_SHORT)
					.show();
			ret = false;
		}
		return ret;
	}

	/**
	 * 分享音乐
	 */
	class UpdateStatusThread implements Runnable {

		public void run() {
			httpClient = new WeiboHttpClient();
			List<NameValuePair> pic = new ArrayList<NameValuePair>();
			pic.add(new BasicNameValuePair("pic", path));
			// The Tencent text gets the link appended as is.
			if (weiboMark == 10003) {
				String shareWeiboContent = contentEditText.getText().toString()
						+ url + getResources().getString(R.string.down_url_tip) + DOWNLOAD_URL;
				String tencentqueryString = Utility.getQueryString(Utility
						.getTencentShareParamsList(shareWeiboContent, qqweibo));
				try {
					tencentResponse = httpClient.httpPostWithFile(
							"https://open.t.qq.com/api/t/add_pic",
							tencentqueryString, pic, "tencentshare");
				} catch (Exception e) {
					e.printStackTrace();
					// An empty reply matches no code, so handle shows the failure toast.
					tencentResponse = "";
				}
				// Message 1 is sent after success or failure alike.
				handle.sendEmptyMessage(1);
			} else if (weiboMark == 10001) {
				// Only the Sina text gets the link URL-encoded before it is appended.
				String sinaurl = URLEncoder.encode(url);
				String shareWeiboContent = contentEditText.getText().toString()
						+ sinaurl
						+ getResources().getString(R.string.down_url_tip) + DOWNLOAD_URL;
				String sinaqueryString = Utility.getQueryString(Utility
						.getSinaShareParamsList(shareWeiboContent, sinaweibo));
				try {
					sinaResponse = httpClient.httpPostWithFile(
							"https://upload.api.weibo.com/2/statuses/upload.json",
							sinaqueryString, pic, "sinashare");
				} catch (Exception e) {
					e.printStackTrace();
					sinaResponse = "";
				}
				handle.sendEmptyMessage(2);
			}
		}
	}

	Handler handle = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				dialog.dismiss();
				// Replies are matched as exact strings: "67" shows the duplicate toast, "0"
				// success, "37" starts a token refresh, "timeout" the timeout toast, anything else
				// failure.
				if (tencentResponse.equals("67")) {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.toast_same_weibo),
							Toast.LENGTH_LONG).show();
				} else if (tencentResponse.equals("0")) {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.toast_qqshare_succeed),
							Toast.LENGTH_SHORT).show();
				} else if (tencentResponse.equals("37")) {
					// The refresh goes over the network, so it runs off the UI thread and only its
					// toast comes back through handle.
					new Thread(new Runnable() {
						public void run() {
							httpClient = new WeiboHttpClient();
							String queryString = Utility
									.getQueryString(Utility
											.getTencentRefreshTokenParamsList(qqweibo
													.getRefresh_token()));
							String response = null;
							try {
								response = httpClient.httpPostWithFile(
										"https://open.t.qq.com/cgi-bin/oauth2/access_token",
										queryString, null, "refreshtoken");
								// Expects three key=value pairs joined by "&" in the order access
								// token, expiry, refresh token; e.g. "a=T&b=3600&c=R" stores T,
								// 3600 and R on qqweibo, then updateWeibo writes the record back.
								String[] respon = response.split("&");
								String[] accesstoken = respon[0].split("=");
								String[] expires_in = respon[1].split("=");
								String[] refreshtoken = respon[2].split("=");
								qqweibo.setToken(accesstoken[1]);
								qqweibo.setExpires_in(expires_in[1]);
								qqweibo.setRefresh_token(refreshtoken[1]);
								weiboDao.updateWeibo(qqweibo);
							} catch (Exception e) {
								// A failed request or a reply without the three pairs stores
								// nothing; the toast below still asks the user to bind again.
								e.printStackTrace();
							}
							handle.post(new Runnable() {
								public void run() {
									Toast.makeText(ShareWeibo.this,
											getString(R.string.toast_token_outdate),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}).start();
				} else if (tencentResponse.equals("timeout")) {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.share_weibo_timeout),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.toast_qqshare_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
			if (msg.what == 2) {
				dialog.dismiss();
				// Order matters: the named codes are tested first, then any other reply longer
				// than seven characters counts as success; "timeout" has exactly seven characters,
				// so it misses that test and reaches its own branch, and "" falls through to
				// failure.
				if (sinaResponse.equals("20019")) {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.toast_same_weibo),
							Toast.LENGTH_SHORT).show();
				} else if (sinaResponse.equals("20012")) {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.toast_content_toolong),
							Toast.LENGTH_SHORT).show();
				} else if (sinaResponse.equals("21315")
						|| sinaResponse.equals("21327")) {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.toast_token_outdate),
							Toast.LENGTH_SHORT).show();
				} else if (sinaResponse.length() > 7) {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.toast_sinashare_succeed),
							Toast.LENGTH_SHORT).show();
				} else if (sinaResponse.equals("timeout")) {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.share_weibo_timeout),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ShareWeibo.this,
							getString(R.string.toast_sinashare_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
			// Both replies are cleared after every message.
			tencentResponse = null;
			sinaResponse = null;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity and reports the event consumed; other keys return
		// false.
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}
}
