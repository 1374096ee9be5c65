/*
 * Sends one POST to a weibo API and reduces the reply to a string that callers compare. Without
 * files the query is sent as-is as a form body; with files it is decoded back into text parts, and
 * each file becomes a JPEG part of a multipart body. Connect and read timeouts return "timeout",
 * and otherwise the body is read according to the tag. Each call creates its own HttpClient and
 * shuts it down.
 */
package com.galrebex.shareweibo;

import com.galrebex.http.AbstractHttpApi;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 向腾讯、新浪微博发送 POST 请求，并把回答变成 ShareWeibo 比较的结果码。
 */
public class WeiboHttpClient {

	/**
	 * This is the charset for the multipart body and its text parts.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * @param url   请求地址
	 * @param query URL 编码的参数 k1=v1&k2=v2
	 * @param files 要上传的文件（名称为表单字段名，值为文件路径），为 null 时参数以表单方式提交
	 * @param tag   "tencentshare" 返回腾讯的 errcode；"sinashare" 成功时返回新浪回答的 JSON，
	 *              失败时返回 error_code；"refreshtoken" 返回回答原文
	 * @return 结果码，超时为 "timeout"
	 */
	public String httpPostWithFile(String url, String query, List<NameValuePair> files, String tag)
			throws Exception {
		DefaultHttpClient client = AbstractHttpApi.createHttpClient();
		HttpPost post = new HttpPost(url);
		if (files == null) {
			// The query is already URL-encoded, so it is sent verbatim with the form content type.
			StringEntity entity = new StringEntity(query, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			post.setEntity(entity);
		} else {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8);
			// Multipart parts carry raw text, so each encoded pair is decoded again. For example,
			// "status=a+b" becomes part "status" with "a b". A piece with no '=' or with an empty
			// name (eq <= 0) is dropped.
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					entity.addPart(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							new StringBody(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), UTF8));
				}
			}
			for (NameValuePair file : files) {
				// The pair's name is the form field and its value a file path; every file is
				// labelled image/jpeg.
				entity.addPart(file.getName(), new FileBody(new File(file.getValue()), "image/jpeg"));
			}
			post.setEntity(entity);
		}
		String body;
		try {
			HttpResponse response = client.execute(post);
			body = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (ConnectTimeoutException e) {
			return "timeout";
		} catch (SocketTimeoutException e) {
			return "timeout";
		} finally {
			// This runs after the body is read or on any exception. Exceptions other than the two
			// timeouts propagate to the caller.
			client.getConnectionManager().shutdown();
		}
		// "tencentshare" returns errcode. "sinashare" returns error_code when present, else the
		// whole body. Any other tag returns the raw body. A non-JSON body makes JSONObject throw
		// for the first two.
		if ("tencentshare".equals(tag)) {
			return new JSONObject(body).getString("errcode");
		} else if ("sinashare".equals(tag)) {
			JSONObject json = new JSONObject(body);
			return json.has("error_code") ? json.getString("error_code") : body;
		}
		return body;
	}
}
