/*
 * Keeps an injected HttpClient and builds POST connections through GalrebexNetConnection, which
 * chooses the route for the current network.
 */
package com.galrebex.http;

import android.content.Context;

import com.galrebex.exception.OpenConnectionException;
import com.galrebex.net.GalrebexNetConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpApiWithBasic extends AbstractHttpApi {

	private final DefaultHttpClient mHttpClient;

	public HttpApiWithBasic(DefaultHttpClient httpClient) {
		mHttpClient = httpClient;
	}

	/**
	 * 按当前网络(wap 走代理)打开到 url 的 POST 连接
	 */
	public HttpURLConnection createHttpURLConnectionPost(Context context, URL url) throws IOException {
		HttpURLConnection conn;
		try {
			conn = GalrebexNetConnection.getConnection2(context, url.toString());
		} catch (OpenConnectionException e) {
			// Only the message is kept; the OpenConnectionException is not chained as the cause,
			// so callers see a plain IOException.
			throw new IOException(e.getMessage());
		}
		// These setters must run before the connection is used, and setDoOutput is what allows
		// writing a request body.
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		return conn;
	}
}
