package com.galrebex.http;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * created to handle all http connection put here
 * @ClassName: HttpApi
 */
public interface HttpApi {

	/**
	 * Builds a connection to the URL; failure to open throws IOException.
	 */
	HttpURLConnection createHttpURLConnectionPost(Context context,URL url) throws IOException;
}
