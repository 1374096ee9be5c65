/*
 * Opens an input stream from one fixed URL. The constructor wraps a client from
 * AbstractHttpApi.createHttpClient in HttpApiWithBasic, and getImageInputStream asks that wrapper
 * for a connection to the stored base URL.
 */
package com.galrebex.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;

public class GalrebexHttpApi {

	private HttpURLConnection conn = null;
	private final DefaultHttpClient mHttpClient = AbstractHttpApi.createHttpClient();
	private final String mApiBaseUrl;
	private HttpApi mHttpApi;
	private Context context = null;
	
	public GalrebexHttpApi(Context context, String baseUrl) {
        super();
        this.context = context;
        mApiBaseUrl = baseUrl;

        mHttpApi = new HttpApiWithBasic(mHttpClient);
	}

	
	public InputStream getImageInputStream() throws IOException {
	    URL url = new URL(mApiBaseUrl);
	    // conn keeps only the latest connection, and each call replaces the previous one.
	    conn = mHttpApi.createHttpURLConnectionPost(context,url);
	    return conn.getInputStream();
	}
	
}
