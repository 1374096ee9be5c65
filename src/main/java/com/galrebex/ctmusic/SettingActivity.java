/*
 * Builds a two-row menu that opens HistorySetting or AboutActivity, plus a two-row weibo list with
 * bind/unbind buttons. The two Weibo records and the list beans are loaded once in onCreate and
 * kept in fields. Each bind or unbind changes a record, saves it through WeiboDao, and calls
 * showBound to redraw the icons and button text from the records. Binding shows the authorize page
 * in a dialog whose AuthorizeClient catches the redirect; unbinding goes through ConfirmDialog and
 * is applied in onActivityResult.
 */
package com.galrebex.ctmusic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.common.DialogCommon;
import com.galrebex.dao.WeiboDao;
import com.galrebex.data.Weibo;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.shareweibo.Utility;
import com.galrebex.view.WeiboAdapter;
import com.galrebex.weibo.model.WeiboBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置页面：历史记录设置、关于，以及腾讯、新浪微博帐号的绑定与解除绑定。
 */
public class SettingActivity extends Activity {

	/** 解除腾讯微博绑定的确认框 */
	private static final int CANCEL_TENCENT = 1;
	/** 解除新浪微博绑定的确认框 */
	private static final int CANCEL_SINA = 2;

	private WeiboDao weiboDao;
	private Weibo sinaweibo;
	private Weibo qqweibo;
	private Button qqBtn;
	private Button sinaBtn;
	private List<WeiboBean> weiboBeans;
	private WeiboAdapter weiboAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		// 页面标题
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(getString(R.string.setting_title));
		ImageButton home = (ImageButton) findViewById(R.id.top_home);
		home.setVisibility(View.GONE);
		ImageButton back = (ImageButton) findViewById(R.id.top_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 历史记录设置、关于
		ListView historyList = (ListView) findViewById(R.id.historytListview);
		List<String> rows = new ArrayList<String>();
		rows.add(getString(R.string.history_setting));
		rows.add(getString(R.string.toast_about_ailexing));
		historyList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, rows));
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SettingActivity.this,
						position == 0 ? HistorySetting.class : AboutActivity.class);
				startActivity(intent);
			}
		});

		// 微博帐号：第一行腾讯（id "1"），第二行新浪（id "2"）
		weiboDao = new WeiboDao(this);
		List<Weibo> weibos = weiboDao.fetchWeibos();
		// fetchWeibos orders by _id, so index 0 is the Sina row (id 1) and index 1 is the Tencent
		// row (id 2). These indices must match the ids WeiboDatabase inserts.
		sinaweibo = weibos.get(0);
		qqweibo = weibos.get(1);
		// The beans come in the opposite order, Tencent then Sina, and showBound relies on that.
		weiboBeans = weiboDao.fetchWeiboBeans();
		weiboAdapter = new WeiboAdapter(this, weiboBeans);
		ListView weiboList = (ListView) findViewById(R.id.setlist_two);
		weiboList.setAdapter(weiboAdapter);

		qqBtn = (Button) findViewById(R.id.qq_btn);
		sinaBtn = (Button) findViewById(R.id.sina_btn);
		qqBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bindOrCancel(qqweibo, Utility.TENCENT_AUTHORIZE_URL, CANCEL_TENCENT);
			}
		});
		sinaBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bindOrCancel(sinaweibo, Utility.SINA_AUTHORIZE_URL, CANCEL_SINA);
			}
		});
		// Sets the initial button text and rewrites the icons that fetchWeiboBeans already set,
		// from the same records.
		showBound();
	}

	/**
	 * 按帐号是否已绑定，更新列表图标和按钮文字
	 */
	private void showBound() {
		// Index 0 of weiboBeans is Tencent and index 1 is Sina, the reverse of the Weibo list; an
		// icon of "1" marks a bound account.
		weiboBeans.get(0).setWeiboIcon(qqweibo.isBound() ? "1" : "0");
		weiboBeans.get(1).setWeiboIcon(sinaweibo.isBound() ? "1" : "0");
		weiboAdapter.notifyDataSetChanged();
		qqBtn.setText(qqweibo.isBound() ? R.string.btn_cancelauthor_str : R.string.btn_goauthor_str);
		sinaBtn.setText(sinaweibo.isBound() ? R.string.btn_cancelauthor_str : R.string.btn_goauthor_str);
	}

	/**
	 * 未绑定的帐号打开授权页；已绑定的帐号先确认再解除绑定
	 */
	private void bindOrCancel(Weibo weibo, String authorizeUrl, int requestCode) {
		// onActivityResult gets only the request code back, so the code is what tells it which
		// account the confirm dialog was about.
		if (weibo.isBound()) {
			Intent intent = ConfirmDialog.createIntent(this,
					getString(R.string.cancel_shouquan), DialogCommon.WARN);
			startActivityForResult(intent, requestCode);
		} else {
			Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.webview);
			WebView webView = (WebView) dialog.findViewById(R.id.webview);
			// JavaScript is turned on for the authorize page. The dialog is shown after loadUrl
			// and stays open until AuthorizeClient sees the redirect or the user cancels it.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new AuthorizeClient(weibo, dialog));
			webView.loadUrl(authorizeUrl);
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// DIALOG_LEFT_MESSAGE is ConfirmDialog's confirm button; pressing the right button or
		// backing out leaves the account bound.
		if (resultCode == DialogCommon.DIALOG_LEFT_MESSAGE
				&& (requestCode == CANCEL_TENCENT || requestCode == CANCEL_SINA)) {
			Weibo weibo = requestCode == CANCEL_TENCENT ? qqweibo : sinaweibo;
			// All four fields are cleared so isBound turns false and the row is stored empty,
			// after which showBound redraws.
			weibo.setToken(null);
			weibo.setExpires_in(null);
			weibo.setRefresh_token(null);
			weibo.setOpenid(null);
			weiboDao.updateWeibo(weibo);
			showBound();
		}
	}

	/**
	 * 授权页跳转到回调地址时，从地址的 # 或 ? 之后读出授权信息并保存
	 */
	private class AuthorizeClient extends WebViewClient {

		private final Weibo weibo;
		private final Dialog dialog;

		AuthorizeClient(Weibo weibo, Dialog dialog) {
			this.weibo = weibo;
			this.dialog = dialog;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any other URL returns false, so the WebView keeps loading the authorize pages
			// itself.
			if (!url.startsWith(Utility.REDIRECT_URI)) {
				return false;
			}
			Uri uri = Uri.parse(url);
			// The fragment is used in preference to the query. For example,
			// REDIRECT_URI#access_token=ab%3D&expires_in=3600 gives access_token "ab=" and
			// expires_in "3600".
			String params = uri.getEncodedFragment() != null ? uri.getEncodedFragment()
					: uri.getEncodedQuery();
			Map<String, String> values = new HashMap<String, String>();
			if (params != null) {
				for (String pair : params.split("&")) {
					int eq = pair.indexOf('=');
					// The check eq > 0 skips pairs with no '=' or with an empty name. Only the
					// value is decoded, and a repeated name keeps its last value.
					if (eq > 0) {
						values.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
					}
				}
			}
			String token = values.get("access_token");
			// The dialog closes on any redirect, even one without a token; in that case nothing is
			// saved and the account stays unbound.
			dialog.dismiss();
			if (!Utility.isBlank(token)) {
				weibo.setToken(token);
				weibo.setExpires_in(values.get("expires_in"));
				weibo.setRefresh_token(values.get("refresh_token"));
				weibo.setOpenid(values.get("openid"));
				weiboDao.updateWeibo(weibo);
				Toast.makeText(SettingActivity.this, getString(R.string.weibo_access_taken),
						Toast.LENGTH_SHORT).show();
				showBound();
			}
			// Returning true stops the WebView from loading the redirect address.
			return true;
		}
	}
}
