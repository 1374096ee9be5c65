/*
 * Base type for HttpApi implementations that provides a static factory for a shared Apache
 * HttpClient; it holds no state of its own.
 */
package com.galrebex.http;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbstractHttpApi implements HttpApi {

	/**
	 * In milliseconds: 30 * 1000 = 30000, used for both the connect timeout and the socket read
	 * timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * 创建可在多线程中共用的 HttpClient(http 80, https 443, 连接与读取各 30 秒超时)
	 */
	public static DefaultHttpClient createHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		// ThreadSafeClientConnManager pools connections so one client can serve requests from
		// several threads. The same params configure both the manager and the client.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
