/*
 * Uploads a photo to an image-search server with an HTTP POST and returns the result URL the
 * server sends back, or null when none comes. Every entry point builds the request URL the same
 * way: the configured "searchAddr" base, or a built-in default, followed by query parameters taken
 * from Configure and from a user or device identifier. searchImage2 reports failures as typed
 * exceptions. The searchImage overloads swallow failures and return null. When searchImage2 gets a
 * WML page, it hands the file to the path-based searchImage, which may retry once.
 */
package com.galrebex.net;

import android.content.Context;
import android.util.Log;

import com.galrebex.common.Common;
import com.galrebex.config.Configure;
import com.galrebex.config.User;
import com.galrebex.exception.ConnectionFailException;
import com.galrebex.exception.ConnectionTimeoutException;
import com.galrebex.exception.ImageReadException;
import com.galrebex.exception.OpenConnectionException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;

public final class ImageSearch {
	/**
	 * Streams the file at filePath into os, then flushes os. A failure while writing or flushing
	 * is reported as ConnectionFailException, and a failure while opening or reading the file as
	 * ImageReadException.
	 */
	private static void writeImageToStream(String filePath, OutputStream os)
			throws ConnectionFailException, ImageReadException {
		// 5 KB chunks, so the whole image never has to sit in memory at once.
		byte[] buff = new byte[1024 * 5];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			int i = 0;
			// read returns the number of bytes actually filled, so only that many are written; the
			// last chunk is usually shorter than 5 KB.
			while ((i = fis.read(buff, 0, 1024 * 5)) != -1) {
				try {
					os.write(buff, 0, i);
				} catch (IOException ex) {
					throw new ConnectionFailException(Common.wrap(ex));
				}
			}
		} catch (IOException ex) {
			throw new ImageReadException(Common.wrap(ex));
		} finally {
			// fis stays null when the file could not be opened, so this check guards the close; an
			// error from close is ignored because the data has already been copied.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
				}
			}
		}

		// Flushing happens after the file is closed, so a flush failure is still reported as a
		// connection problem.
		try {
			os.flush();
		} catch (IOException ex) {
			throw new ConnectionFailException(Common.wrap(ex));
		}
	}

	public static String searchImage2(Context context, String imagePath)
			throws ConnectionTimeoutException, OpenConnectionException,
			ConnectionFailException, ImageReadException {
		// 返答
		String response = null;
		// 出力ストリーム
		OutputStream dos = null;
		// 接続オジュエクト
		HttpURLConnection connection = null;
		// 入力ストリーム
		BufferedReader reader = null;
		FileInputStream fis = null;
		// ストリームの状態
		boolean isInput = false;
		boolean isReader = false;

		try {
			// Post方式でサーバに繋げる準備をする
			String posturl = Configure.get("searchAddr");
			// An empty or missing "searchAddr" falls back to the default base, which ends in "?"
			// so the parameters below can be appended directly.
			if (posturl == null || posturl.equals("")) {
				posturl = "http://search.example/search/?";
			}
			String imsiOrImei = Common.getIMSIOrIMEI(context) + "@mail.example";
			// Positional specifiers fill the values in order; with base "B?" and ca "c", the URL
			// begins "B?ca=c&ch=...". The values are inserted without URL encoding.
			String postformat = "%1$sca=%2$s&ch=%3$s&em=%4$s&pf=android&ve=%5$s&sessid=%6$s&tc=%7$s&nt=%8$s";
			String posturls = String.format(postformat, posturl,
					Configure.get("searchCa"), Configure.get("searchCh"),
					imsiOrImei, Configure.VERSION, Configure.get(Configure.SESSID),
					GalrebexNetConnection.sim, GalrebexNetConnection.netType);

			connection = GalrebexNetConnection.getConnection2(context, posturls);
			// Redirects are not followed automatically, so a redirect status never counts as
			// HTTP_OK below and leads to a null result.
			connection.setInstanceFollowRedirects(false);
			connection.setDoOutput(true);
			/*
			 * 入力ストリームを使用可能に
			 */
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");

			connection.setRequestProperty("Content-Type",
					"multipart/form-data");

			// A 10 second read limit; a stall beyond it surfaces as a SocketTimeoutException and
			// is reported as ConnectionTimeoutException.
			connection.setReadTimeout(10 * 1000);
			// TCPコネクション確立
			connection.connect();
			dos = connection.getOutputStream();
			// 写真のデータをを書き込む
			writeImageToStream(imagePath, dos);

			// HTTPのステータスコードとResponseのヘッダーを取得する
			int statusCode = connection.getResponseCode();
			// Any status other than 200 leaves response null, and nothing is thrown.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// リダイレクトチェック
				String contentType = connection.getHeaderField("Content-Type");

				// A WML content type means the reply is not the expected key/value body, so the
				// upload is repeated through searchImage instead of parsing it.
				if (contentType != null
						&& contentType.indexOf("text/vnd.wap.wml") != -1) {
					// The upload is sent again from the file; that call swallows its own errors
					// and may itself retry once.
					response = searchImage(imagePath);
				} else {
					// The body is read as Properties lines such as "url=...", and only the "url"
					// key is returned; a missing key gives null.
					Properties properties = new Properties();
					properties.load(connection.getInputStream());
					response = properties.getProperty("url", null);
				}
			}
		} catch (SocketTimeoutException e) {
			// This catch must stay before the IOException catch, because SocketTimeoutException is
			// a subclass and would otherwise be reported as ConnectionFailException.
			throw new ConnectionTimeoutException(Common.wrap(e));
		} catch (OpenConnectionException ex) {
			throw ex;
		} catch (IOException e) {
			throw new ConnectionFailException(Common.wrap(e));
		} catch (ConnectionFailException e) {
			throw e;
		} catch (ImageReadException e) {
			throw e;

		} finally {
			// Each resource is closed on its own, and a failed close is only logged, so it cannot
			// hide the exception already being thrown.
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception ex) {
					Log.e("ImageSearch", ex.toString());
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
					Log.e("ImageSearch", ex.toString());
				}
			}
			if (isInput) {
				try {
					fis.close();
				} catch (Exception ex) {
					Log.e("ImageSearch", ex.toString());
				}
			}
			if (isReader) {
				try {
					reader.close();
				} catch (Exception ex) {
					Log.e("ImageSearch", ex.toString());
				}
			}
		}
		return response;
	}

	/**
	 * Public entry point that allows one retry when a WML page comes back.
	 */
	public static String searchImage(String imagePath) {
		return searchImage(imagePath, true);
	}

	/** retryWml: a carrier's WML page is answered by asking once more. */
	private static String searchImage(String imagePath, boolean retryWml) {
		// Unlike searchImage2, this path copies the file inline, identifies the sender by
		// User.getUsername(), and uses a 50 second read timeout.
		byte[] buffer = new byte[1024 * 5];
		// 返答
		String response = null;
		// 出力ストリーム
		OutputStream dos = null;
		// 接続オジュエクト
		HttpURLConnection connection = null;
		// 入力ストリーム
		BufferedReader reader = null;
		FileInputStream fis = null;
		// ストリームの状態
		boolean isReader = false;

		try {
			// Post方式でサーバに繋げる準備をする
			String posturl = Configure.get("searchAddr");
			if (posturl == null || posturl.equals("")) {
				posturl = "http://search.example/search/?";
			}

			String postformat = "%1$sca=%2$s&ch=%3$s&em=%4$s&pf=android&ve=%5$s&sessid=%6$s&tc=%7$s&nt=%8$s";
			String posturls = String.format(postformat, posturl,
					Configure.get("searchCa"), Configure.get("searchCh"),
					User.getUsername(), Configure.VERSION,
					Configure.get(Configure.SESSID), GalrebexNetConnection.sim,
					GalrebexNetConnection.netType);

			Log.d("posturls", posturls);
			// The connection comes from getConnection without a Context, unlike the getConnection2
			// call in searchImage2.
			connection = GalrebexNetConnection.getConnection(posturls);
			connection.setInstanceFollowRedirects(false);
			connection.setDoOutput(true);
			/*
			 * 入力ストリームを使用可能に
			 */
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");

			connection.setRequestProperty("Content-Type",
					"multipart/form-data");

			// 50 seconds, five times the limit in searchImage2.
			connection.setReadTimeout(50 * 1000);// 50 seconds
			// TCPコネクション確立
			connection.connect();
			dos = connection.getOutputStream();
			// 写真のデータをを書き込む
			int i = 0;
			// A missing file throws here, after the connection is already open; the catch below
			// logs it and the method returns null.
			fis = new FileInputStream(imagePath);
			while ((i = fis.read(buffer, 0, 1024 * 5)) != -1) {
				dos.write(buffer, 0, i);
			}

			dos.flush();
			// HTTPのステータスコードとResponseのヘッダーを取得する
			int statusCode = connection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// リダイレクトチェック
				String contentType = connection.getHeaderField("Content-Type");

				if (contentType != null
						&& contentType.indexOf("text/vnd.wap.wml") != -1) {
					// retryWml is false on the nested call, so one search makes at most two
					// requests; a second WML reply yields null.
					if (retryWml) {
						response = searchImage(imagePath, false);
					}
				} else {
					Properties properties = new Properties();
					properties.load(connection.getInputStream());
					response = properties.getProperty("url", null);
				}
			}
		} catch (Exception e) {
			// Every failure, whether from the network, the file or parsing, is only logged, and
			// the caller just sees null.
			Log.e("ex", e.toString());
		} finally {
			buffer = null;
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception ex) {
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
			if (isReader) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}
		return response;
	}

	public static String searchImage(byte[] data) {
		// 返答
		String response = null;
		// 出力ストリーム
		OutputStream dos = null;
		// 接続オジュエクト
		HttpURLConnection connection = null;

		try {

			// Post方式でサーバに繋げる準備をする
			String posturl = Configure.get("searchAddr");
			// Only a null base is replaced here; an empty string is kept, unlike the other two
			// methods.
			if (posturl == null) {
				posturl = "http://search.example/search/?";
			}

			// The tc and nt parameters are absent from this URL.
			String postformat = "%1$sca=%2$s&ch=%3$s&em=%4$s&pf=android&ve=%5$s&sessid=%6$s";
			String posturls = String.format(postformat, posturl,
					Configure.get("searchCa"), Configure.get("searchCh"),
					User.getUsername(), Configure.VERSION,
					Configure.get(Configure.SESSID));

			// Opens the URL directly rather than through GalrebexNetConnection, so any setup that
			// class applies is not used here.
			URL url = new URL(posturls);
			connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setDoOutput(true);

			/*
			 * 入力ストリームを使用可能に
			 */
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");

			connection.setRequestProperty("Content-Type",
					"multipart/form-data");

			// A 3 second connect limit applies here, on top of the 50 second read limit.
			connection.setConnectTimeout(3 * 1000);// 3 seconds
			connection.setReadTimeout(50 * 1000);// 50 seconds
			// TCPコネクション確立
			connection.connect();
			dos = connection.getOutputStream();

			dos.write(data);
			dos.flush();

			// HTTPのステータスコードとResponseのヘッダーを取得する
			int statusCode = connection.getResponseCode();
			// Because redirects are disabled, the 302 itself is visible and its Location header is
			// the result; any other status, including 200, gives null.
			if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// リダイレクトチェック
				response = connection.getHeaderField("Location");

			}
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception ex) {
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}

		}
		// null covers both a failed request and a reply other than a 302.
		return response;
	}
}
