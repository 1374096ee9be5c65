/*
 * Holds the app keys, the callback address and the two OAuth authorize URLs, and builds the
 * name/value lists sent by the weibo share and token-refresh requests. getQueryString turns such a
 * list into the URL-encoded k1=v1&k2=v2 form that WeiboHttpClient.httpPostWithFile takes as its
 * query. Every member is static, and the private constructor stops instances.
 */
package com.galrebex.shareweibo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrebex.data.Weibo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 微博分享用到的参数与工具方法。应用在开放平台的 key 和回调地址都在这里（占位值）。
 */
public final class Utility {

	/** 腾讯微博应用的 App Key */
	public static final String TENCENT_APP_KEY = "tencent-app-key";
	/** 新浪微博应用的 App Key */
	public static final String SINA_APP_KEY = "sina-app-key";
	/** 授权完成后跳转的回调地址，由 WebView 截获，并不真正打开 */
	public static final String REDIRECT_URI = "http://ctmusic.example/weibo/callback";

	/**
	 * Both URLs are built once at class load. The redirect address goes through encode, so the
	 * "://" and "/" in it become "%3A%2F%2F" and "%2F" inside the query. response_type=token asks
	 * for a token in the redirect rather than a code.
	 */
	public static final String TENCENT_AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/oauth2/authorize"
			+ "?client_id=" + TENCENT_APP_KEY + "&response_type=token&redirect_uri=" + encode(REDIRECT_URI);
	public static final String SINA_AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize"
			+ "?client_id=" + SINA_APP_KEY + "&response_type=token&redirect_uri=" + encode(REDIRECT_URI);

	private Utility() {
	}

	/**
	 * @return 当前有可用的网络连接
	 */
	public static boolean checkNetWork(Context context) {
		// getActiveNetworkInfo returns null when no network is active, so the null check in the
		// return is needed before isConnected.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isBlank(String str) {
		// This is true for null, for "" and for whitespace-only input such as " \t", since trim
		// strips those characters.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * @return 形如 k1=v1&k2=v2 的字符串，键和值都经过 UTF-8 URL 编码
	 */
	public static String getQueryString(List<NameValuePair> params) {
		// Pairs are joined in list order, and '&' goes only before the second and later pairs. An
		// empty list gives "", and [("a","x y"),("b","é")] gives "a=x+y&b=%C3%A9".
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
		}
		return sb.toString();
	}

	/**
	 * 腾讯微博发表带图微博（OAuth 2.0）的参数
	 */
	public static List<NameValuePair> getTencentShareParamsList(String content, Weibo weibo) {
		// weibo must be non-null. A null token or openid still builds a pair and becomes an empty
		// value once getQueryString encodes it.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_consumer_key", TENCENT_APP_KEY));
		params.add(new BasicNameValuePair("access_token", weibo.getToken()));
		params.add(new BasicNameValuePair("openid", weibo.getOpenid()));
		params.add(new BasicNameValuePair("oauth_version", "2.a"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("content", content));
		return params;
	}

	/**
	 * 新浪微博发表带图微博的参数
	 */
	public static List<NameValuePair> getSinaShareParamsList(String status, Weibo weibo) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", weibo.getToken()));
		params.add(new BasicNameValuePair("status", status));
		return params;
	}

	/**
	 * 用 refresh_token 换取新的腾讯微博 access_token 的参数
	 */
	public static List<NameValuePair> getTencentRefreshTokenParamsList(String refreshToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", TENCENT_APP_KEY));
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", refreshToken));
		return params;
	}

	/**
	 * Null becomes "", so a missing value yields "name=" instead of an exception. UTF-8 is always
	 * supported by the JVM, so the catch only satisfies the checked exception.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
