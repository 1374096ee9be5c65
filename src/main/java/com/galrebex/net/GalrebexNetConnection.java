/*
 * Static Android HTTP helper that sets up the network route, downloads remote key=value
 * configuration into Configure, and calls the server's endpoints. Static fields hold shared state
 * for every method: ip (server base), sessid, em, sim, netType, proxy, port and isProxy. setProxy
 * fills netType, proxy and port, which getConnection reads. getFirstProperty or getSecondProperty
 * sets ip, which every endpoint method prefixes to its path. Most endpoints go through
 * getResultByUrl, which adds the session suffix and parses the body as Properties; it returns null
 * on any failure, and the String-returning callers turn that into NET_ERROR.
 */
package com.galrebex.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galrebex.common.Common;
import com.galrebex.common.NetworkControl;
import com.galrebex.config.Configure;
import com.galrebex.exception.OpenConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;

public final class GalrebexNetConnection {
	private final static String METHOD_GET = "GET";	// 请求方式
	/**
	 * In seconds; getConnection2 multiplies it by 1000, giving a 30000 ms connect timeout.
	 */
	private final static int TIMEOUT = 30;
	/**
	 * Base URL that every endpoint path is appended to. getProperty sets it only when the
	 * downloaded SYSTEM_ADDR is non-empty, so a configuration download must succeed before
	 * endpoint calls build usable URLs.
	 */
	public  static String ip;
	
	//通用
	public static final String GET_ID_URL = "client/get_id/?phone_id=%1$s&pro_ch=%2$s&pf=android&ve=%3$s";
	/**
	 * Each endpoint path ends in "?", so join's "k=v&" pairs and the fixed suffix can be appended
	 * straight after it.
	 */
	private final static String REGISTER_URL = "account/mobile_register/?";
	private final static String LOGIN_URL = "account/mobile_login/?";
	private static final String CINEMA_LIST = "gmi/gtx/?";
	private static final String CINEMA_INFO = "gmi/gt/?";
	private static final String GET_ITEM = "gmsr/gpu/?";
	
	/**
	 * Appended to every getResultByUrl request and to cinema URLs; both start empty until other
	 * code assigns them.
	 */
	public static String sessid = "";
	public static String em = "";
	
	
	private final static String pf = "android";
	
	//关注
	private final static String FOCUS_SYNC = "my_att/mobile_sync/?";
	
	private final static String FOCUS = "my_att/mobile_get/?";
	
	//收藏
	private static final String SHARE = "my_share/mobile_get/?";
	private static final String SHARE_SYNC = "my_share/mobile_sync/?";
	//朋友
	private static final String FRIEND = "my_friends/mobile_get/?";
	private static final String FRIEND_SYNC = "my_friends/mobile_sync/?";
	
	//发送邮件
	private static final String SEND_MAIL = "message_box/se_interface/?";
	//收藏
	private static final String COLLECT = "my_att/add/?";
	//有书
	private static final String HAS_BOOK = "my_share/add/?";
	//查看图片
	private static final String VIEW_SHARE = "my_friends/gfs/?";
	//推荐
	private static final String RECOMMEND = "message_box/se_interface/?";
	//评论
	private static final String COMMENT = "search_record/ipc/?";
	//评分
	private static final String SCORE = "search_record/ursm/?";
	
	/**
	 * Returned by the String-returning endpoints when no Properties came back at all.
	 */
	private static String NET_ERROR = "网络连接错误";
	/**
	 * Gateway host and port used for the wap rewrite in getConnection. port stays "80" unless
	 * setProxy finds a system default port other than -1.
	 */
	private static String proxy;
	private static String port = "80";
	public static String CTWAP 	= "ctwap";
	public static String CTNET 	= "ctnet";
	//移动   46000   联通  46001  电信  46003
	public static String sim;
	/**
	 * Either "net" or "wap", set by setProxy. getConnection routes through the gateway only when
	 * this is "wap" and isProxy is true.
	 */
	public static String netType;
	/**
	 * Recomputed by getProxy's reachability probe at the start of every getConnection call.
	 */
	public static boolean isProxy = false;
	
	/**
	 * Builds "key=value&" for each entry in HashMap iteration order, which is unspecified; values
	 * are not encoded here, so callers encode them first where needed. {a=1, b=2} gives "a=1&b=2&"
	 * (order may vary); null gives "". The trailing "&" lets a suffix follow directly.
	 */
	private static String join(HashMap<String, String> param){
		if (param != null) {
			StringBuilder builder = new StringBuilder("");
			for(String key : param.keySet()){
				builder.append(key + "=" + param.get(key) + "&");
			}
			return builder.toString();
		}else {
			return "";
		}
	}
	
	/**
	 * 设置运行商
	 */
	public static void setTelCompany(Context context){
		TelephonyManager tm  = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Operator codes outside the six checked leave sim at its previous value.
        String simNo = tm.getSimOperator();
		if(simNo.equals("46000") || simNo.equals("46002")){
			sim = "cm";
		}else if(simNo.equals("46003") || simNo.equals("46005")){
			sim = "ct";
		}else if(simNo.equals("46001") || simNo.equals("46006")){
			sim = "un";
		}
	}
	/**
	 * 设置代理
	 */
	public static void setProxy(Context context){
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// On Wi-Fi, sim is overwritten with "wf" and proxy and port are left unchanged. On other
		// networks the system default proxy decides: no host means "net", any host means "wap".
		if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI){
			sim = "wf";
			netType = "net";
		}else {
			proxy = Proxy.getDefaultHost();
			if(proxy == null || proxy.equals("")){
				netType = "net";
			}else {
				netType = "wap";
			}
			int defaultPort = Proxy.getDefaultPort();
			if(defaultPort != -1){
				port = String.valueOf(defaultPort);
			}
		}
	}
	
	public static String getDomain(String url){
		int len = "http://".length();
		int end = url.indexOf("/", len);
		return url.substring(len, end);
	}

	public static HttpURLConnection getConnection(String url) throws IOException{
		// Runs the blocking probe in getProxy on every call, adding up to its 2 s timeout before
		// the real connection is even opened.
		getProxy();
		HttpURLConnection conn = null;
		String host = getDomain(url);
		if (isProxy && "wap".equals(netType)) {
			// Replaces the host with the gateway address, then sets Host to the gateway and
			// X-Online-Host to the real host so the gateway knows where to forward. replaceFirst
			// treats host as a regular expression.
			URL u = new URL(url.replaceFirst(host, proxy + ":" + port));
			conn = (HttpURLConnection)u.openConnection();
			conn.setRequestProperty("Host", proxy + ":" + port);
			conn.setRequestProperty("X-Online-Host", host);
		}else {
			URL u = new URL(url);
			conn = (HttpURLConnection)u.openConnection();
		}
		conn.setConnectTimeout(6 * 1000);
		return conn;
	}
	
	public static HttpURLConnection getConnection2(Context context,String url) throws OpenConnectionException{  
		// Decides on the proxy from NetworkControl's classification, not from the static
		// netType/isProxy fields. It uses java.net.Proxy instead of rewriting the URL, and wraps
		// IOException in OpenConnectionException.
		NetworkControl.NetType netType = NetworkControl.getNetType(context);
		HttpURLConnection conn;
		try {
			if(netType != null && netType.isWap()){
				Log.d("GalrebexNetConnection","use proxy:" + Proxy.getDefaultHost() + ":" + Proxy.getDefaultPort());
				java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP,new InetSocketAddress(Proxy.getDefaultHost(),Proxy.getDefaultPort()));
				conn = (HttpURLConnection) new URL(url).openConnection(p);
			}else {
				URL u = new URL(url);
				conn = (HttpURLConnection)u.openConnection();
			}
			conn.setConnectTimeout(TIMEOUT * 1000);
		} catch (IOException e) {
			throw new OpenConnectionException(Common.wrap(e));
		}

		return conn;
	}
	
	/**
	 * 直连失败时改用代理
	 */
	public static void getProxy() {
		// 获取信息
		String url = null;
		
			url = "http://settings.example/config/android_settings.properties";
		URL u = null;
		try {
			u = new URL(url);
		} catch (Exception e) {
			isProxy = true;
			return;
		}
		// Success means only that connect() returned within 2 s; no body is read. Any exception,
		// including a malformed URL above, marks the direct route as failing by setting isProxy.
		try {
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(2 * 1000);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setDoInput(true);
			conn.connect();
			conn.disconnect();
			isProxy = false;
		} catch (Exception e) {
			isProxy = true;
			return;
		}
	}
	
	
	/**
	 * 取得配置信息
	 * 
	 * @return
	 */
	public static boolean getFirstProperty(Context context) {
	
		// getFirstProperty and getSecondProperty differ only in the configuration URL they pass to
		// getProperty.
		return getProperty(context,"https://settings.example/config/android_settings.properties");
		
		
	}
	public static boolean getSecondProperty(Context context) {
		
		return getProperty(context,"https://settings2.example/config/android_tele_settings.properties");
		
	}
	private static boolean getProperty(Context context,String configUrl){
		
		HttpURLConnection conn = null;
		BufferedReader in = null;
		boolean result = true;
		try {
			conn = GalrebexNetConnection.getConnection2(context,configUrl);
			conn.setRequestMethod(METHOD_GET);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setDoInput(true);
			// The status code is not checked. For an error status, getInputStream throws, and the
			// catch turns that into false.
			conn.connect();
			
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// Only the first two "="-separated parts are stored: "a=b=c" stores a -> b,
					// and a line without "=" is skipped.
					String[] entry = inputLine.split("=");
					if (entry.length > 1) {
						Configure.insertOrUpdate(entry[0], entry[1]);
					}
				}
				// Written after the loop, so it overrides any updateAddr value the downloaded file
				// supplied.
				Configure.insertOrUpdate("updateAddr", "http://update.example/client/index.html");
				// Read back from Configure rather than from the loop, so a SYSTEM_ADDR stored by
				// an earlier download also sets ip.
				String ip  = Configure.get(Configure.SYSTEM_ADDR);
				if (ip != null && !ip.equals("")) {
					GalrebexNetConnection.ip = ip;
				}
		} catch (Exception e) {
			// Any failure, including a connection failure from getConnection2, returns false.
			// Entries stored before the failure stay in Configure.
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
 
	
	/**
	 * 登录请求（GET方式）
	 * 
	 * @param urlParam
	 *            请求参数
	 * @return Properties(返回错误代码)
	 */
	public static Properties login(HashMap<String, String> urlParam) {
		// Returns the parsed Properties, or null when the request fails, a non-200 status comes
		// back, or two WML pages arrive in a row.
		return getResultByUrl(ip + LOGIN_URL, urlParam);
	}
	
	/**
	 * 注册请求（GET方式）
	 * 
	 * @param urlParam
	 *            请求参数
	 * @return Properties(返回错误代码)
	 */
	public static Properties register(HashMap<String, String> urlParam) {
		return getResultByUrl(ip + REGISTER_URL, urlParam);
	}
	
	public static Properties getFriends() {
		// Null parameters make join return "", so only the session suffix follows the path.
		return getResultByUrl(ip + FRIEND, null);
	}
	
	public static String syncFriends(String ids){
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fids", ids);
		Properties prop = getResultByUrl(ip + FRIEND_SYNC, params);
		if (prop == null) {
			result = NET_ERROR;
		} else if (!prop.getProperty("is_error", "true").equalsIgnoreCase("false")) {
			result = Common.toUTF8(prop.getProperty("error_msg", ""));
			if (result == null) {
				result = NET_ERROR;
			}
		}
		return result;
	}
	
	public static String sendMail(String pid, String mailId){
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("p_id", pid);
		params.put("to", mailId);
		Properties prop = getResultByUrl(ip + SEND_MAIL, params);
		if (prop == null) {
			result = NET_ERROR;
		} else if (!prop.getProperty("is_error", "1").equals("0")) {
			result = Common.toUTF8(prop.getProperty("error_msg", NET_ERROR));
		}
		return result;
	}
	
	public static Properties getFocus() {
		return getResultByUrl(ip + FOCUS, null);
	}
	
	public static String syncFocus(String ids){
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pids", ids);
		Properties prop = getResultByUrl(ip + FOCUS_SYNC, params);
		if (prop == null) {
			result = NET_ERROR;
		} else if (!prop.getProperty("is_error", "true").equalsIgnoreCase("false")) {
			result = Common.toUTF8(prop.getProperty("error_msg", ""));
			if (result == null) {
				result = NET_ERROR;
			}
		}
		return result;
	}
	
	public static Properties getShare() {
		// An empty map produces the same URL as passing null.
		HashMap<String, String> param = new HashMap<String, String>();
		return getResultByUrl(ip + SHARE, param);
	}
	
	public static String syncShare(String ids){
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pids", ids);
		Properties prop = getResultByUrl(ip + SHARE_SYNC, params);
		if (prop == null) {
			result = NET_ERROR;
		} else if (!prop.getProperty("is_error", "true").equalsIgnoreCase("false")) {
			result = Common.toUTF8(prop.getProperty("error_msg", ""));
			if (result == null) {
				result = NET_ERROR;
			}
		}
		return result;
	}
	
	public static boolean sendComment(String pid , String comment){
		boolean result = false;
		if (pid != null && comment != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("p_id", pid);
			try {
				// If encoding throws, the comment parameter is simply missing and the request is
				// still sent.
				params.put("comment", URLEncoder.encode(comment, "UTF-8"));
			} catch (Exception e) {
			}
			Properties prop = getResultByUrl(ip + COMMENT, params);
			// true only for a parsed response whose is_error equals "false"; a network failure and
			// a server error both give false.
			if (prop != null && prop.getProperty("is_error", "true").equalsIgnoreCase("false")) {
				result = true;
			}
		}
		return result;
	}
	
	public static boolean score(String imgid , String pid , String score){
		boolean result = false;
		StringBuffer buffer = new StringBuffer();
		// Builds the query by hand without encoding. With imgid "5", pid "7" and score "4", the
		// URL is ip + "search_record/ursm/?img_id=5&p_id=7&score=4&", and getResultByUrl then
		// appends the sessid, em and pf suffix.
		buffer.append(ip + SCORE);
		buffer.append("img_id=");
		buffer.append(imgid);
		buffer.append("&");
		buffer.append("p_id=");
		buffer.append(pid);
		buffer.append("&");
		buffer.append("score=");
		buffer.append(score);
		buffer.append("&");
		Properties prop = getResultByUrl(buffer.toString(), null);
		if (prop != null && prop.getProperty("is_error", "true").equalsIgnoreCase("false")) {
			result = true;
		}
		return result;
	}
	
	public static String collect(String imgid , String pid){
		String result = null;
		StringBuffer buffer = new StringBuffer();
		buffer.append(ip + COLLECT);
		buffer.append("img_id=");
		buffer.append(imgid);
		buffer.append("&");
		buffer.append("p_id=");
		buffer.append(pid);
		buffer.append("&");
		Properties prop = getResultByUrl(buffer.toString(), null);
		if (prop == null) {
			result = NET_ERROR;
		} else if (!prop.getProperty("is_error", "true").equalsIgnoreCase("false")) {
			// Returns null on success; otherwise the converted error_msg, or NET_ERROR when the
			// key is absent.
			result = Common.toUTF8(prop.getProperty("error_msg", NET_ERROR));
		}
		return result;
	}
	
	public static String hasBook(String imgid , String pid){
		String result = null;
		StringBuffer buffer = new StringBuffer();
		// hasBook, viewShare and recommend repeat collect's URL shape and differ only in path and,
		// for recommend, in success test.
		buffer.append(ip + HAS_BOOK);
		buffer.append("img_id=");
		buffer.append(imgid);
		buffer.append("&");
		buffer.append("p_id=");
		buffer.append(pid);
		buffer.append("&");
		Properties prop = getResultByUrl(buffer.toString(), null);
		if (prop == null) {
			result = NET_ERROR;
		} else if (!prop.getProperty("is_error", "true").equalsIgnoreCase("false")) {
			result = Common.toUTF8(prop.getProperty("error_msg", NET_ERROR));
		}
		return result;
	}
	
	public static String viewShare(String imgid , String pid){
		String result = null;
		StringBuffer buffer = new StringBuffer();
		buffer.append(ip + VIEW_SHARE);
		buffer.append("img_id=");
		buffer.append(imgid);
		buffer.append("&");
		buffer.append("p_id=");
		buffer.append(pid);
		buffer.append("&");
		Properties prop = getResultByUrl(buffer.toString(), null);
		if (prop == null) {
			result = NET_ERROR;
		} else if (!prop.getProperty("is_error", "true").equalsIgnoreCase("false")) {
			result = Common.toUTF8(prop.getProperty("error_msg", NET_ERROR));
		}
		return result;
	}
	
	public static String recommend(String imgid , String pid){
		String result = null;
		StringBuffer buffer = new StringBuffer();
		buffer.append(ip + RECOMMEND);
		buffer.append("img_id=");
		buffer.append(imgid);
		buffer.append("&");
		buffer.append("p_id=");
		buffer.append(pid);
		buffer.append("&");
		Properties prop = getResultByUrl(buffer.toString(), null);
		if (prop == null) {
			result = NET_ERROR;
		} else if (!prop.getProperty("is_error", "1").equals("0")) {
			result = Common.toUTF8(prop.getProperty("error_msg", NET_ERROR));
		}
		return result;
	}
	
	public static String getItem(String imgid , String pid){
		String result = null;
		HttpURLConnection conn = null;
		BufferedReader in = null;
		try {
			// Uses Configure's stored SESSID, not the static sessid, and puts all parameters in
			// the query string even though the method is POST; no body is written.
			String template = "%1$sch=%2$s&pf=android&ve=%3$s&sessid=%4$s&p_id=%5$s&img_id=%6$s";
			String posturls = String.format(template, ip + GET_ITEM, Configure.get("searchCh"),
					Configure.VERSION , Configure.get(Configure.SESSID), pid, imgid);
			conn = getConnection(posturls);
			// With redirects disabled, a 3xx answer fails the HTTP_OK test and the method returns
			// null.
			conn.setInstanceFollowRedirects(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data");
			conn.setReadTimeout(10 * 1000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// Only the first line of the body is returned; an empty first line becomes null,
				// as do a non-200 status and any exception.
				result = in.readLine();
				if(result != null) {
					if(result.equals("")) result = null;
				}
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * 取得影院API的URL字符串
	 * @param name
	 * @param local
	 * @return
	 */
	public static String getCinemaList(String name , String local){
		// Builds and returns the request URL without contacting the server. It returns null if
		// name or local is null.
		String result = null;
		if (name != null && local != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			try {
				params.put("name", URLEncoder.encode(name, "UTF-8"));
				params.put("local", URLEncoder.encode(local, "UTF-8"));
			} catch (Exception e) {
			}
			result = getCinema(ip + CINEMA_LIST , params);
		}
		return result;
	}
	
	public static String getCinemaInfo(String theater , String name , String local , String date){
		HashMap<String, String> params = new HashMap<String, String>();
		// theater and date go in unencoded. A null name or local makes URLEncoder throw, the catch
		// skips the remaining put, and that parameter is omitted.
		params.put("theater", theater);
		try {
			params.put("name", URLEncoder.encode(name, "UTF-8"));
			params.put("local", URLEncoder.encode(local, "UTF-8"));
		} catch (Exception e) {
		}
		params.put("date", date);
		return getCinema(ip + CINEMA_INFO , params);
	}
	
	private static String getCinema(String connectUrl , HashMap<String, String> params){
		String result = null;
		String sufix = "sessid=%1$s&ch=%2$s&pf=%3$s&ve=%4$s";
		try {
			// Uses the "ch/pf/ve" suffix instead of getResultByUrl's "em" suffix. A formatting
			// exception leaves result null.
			result = connectUrl + join(params) + String.format(sufix, sessid, Configure.get("searchCh"),
					pf , Configure.VERSION);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 标签
	 * @param url
	 * @param text
	 * @return
	 */
	public static boolean label(String url,String text){
		HttpURLConnection conn = null;
		Properties prop = null;
		boolean result = false;
		try {		
			// Replaces every "$$$" placeholder in url with the text, encoded by the one-argument
			// URLEncoder, which uses the platform default charset.
			conn = getConnection(url.replace("$$$", URLEncoder.encode(text)));
			conn.setRequestMethod(METHOD_GET);
			conn.setRequestProperty("Connection", "Keep-Alive");
			// Repeats the 6 s connect timeout that getConnection already set.
			conn.setConnectTimeout(6 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				prop = new Properties();
				prop.load(new BufferedInputStream(conn.getInputStream()));
			}	
		}catch(Exception e) {}
		if (conn != null) conn.disconnect();
		if(prop == null) result = false;
		else {
			// true only for an HTTP 200 response whose parsed is_error equals "false"; a
			// connection failure or parse failure leaves prop null and gives false.
			result = prop.getProperty("is_error","true").equalsIgnoreCase("false");
		}

		return result;
	}
	
	/**
	 * 根据输入的URL取得返回的结果
	 * 
	 * @param connectUrl
	 * @return Properties
	 */
	private static Properties getResultByUrl(String connectUrl , HashMap<String, String> urlParam) {
		// Public callers always allow one retry on a WML answer.
		return getResultByUrl(connectUrl, urlParam, true);
	}

	/** retryWml: a carrier's WML page is answered by asking once more. */
	private static Properties getResultByUrl(String connectUrl , HashMap<String, String> urlParam, boolean retryWml) {
		HttpURLConnection conn = null;
		Properties prop = null;
		String sufix = "sessid=%1$s&em=%2$s&pf=%3$s";
		try {
			// For login with {user=a}, the request URL is ip +
			// "account/mobile_login/?user=a&sessid=<sessid>&em=<em>&pf=android".
			conn = getConnection(connectUrl + join(urlParam) + String.format(sufix, sessid , em , pf));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(METHOD_GET);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data");
			conn.setReadTimeout(10 * 1000);
			conn.connect();
			// Any status other than 200 and any exception leave prop null; exceptions are
			// swallowed.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String type = conn.getHeaderField("Content-Type");
				if(type != null && type.indexOf("text/vnd.wap.wml") != -1){
					// The retry opens a new connection before this one is disconnected in finally.
					// A second WML answer leaves prop null, so at most two requests are made.
					if (retryWml) {
						prop = getResultByUrl(connectUrl, urlParam, false);
					}
				}else {
					prop = new Properties();
					prop.load(new BufferedInputStream(conn.getInputStream()));
				}
			}
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return prop;
	}

	/**
	 * 根据URL获取图片
	 * 
	 * @param imageUrl
	 * @return
	 */
	public static Bitmap getImageFromUrl(String imageUrl) {
		InputStream is = null;
		Bitmap bitmap = null;
		// In save mode no download is attempted and null is returned.
		if (!Configure.isSaveMode()) {
			try {
				HttpURLConnection conn = null;
				conn = getConnection(imageUrl);
				conn.setDoInput(true);
				conn.setReadTimeout(10 * 1000);
				conn.connect();
				is = conn.getInputStream();
				// decodeStream returns null for data it cannot decode, and any exception is
				// caught, so callers must handle a null bitmap.
				bitmap = BitmapFactory.decodeStream(is,null,null);
			} catch (Exception e) {
			} finally{
				if(is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return bitmap;
	}

	
}
