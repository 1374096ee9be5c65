package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Stand-in for Tencent weibo (open.t.qq.com) and Sina weibo (api.weibo.com, upload.api.weibo.com),
 * over HTTPS:
 * <ul>
 * <li>GET /cgi-bin/oauth2/authorize (Tencent) and /oauth2/authorize (Sina): the sign-in page, here a
 * plain 302 to the given redirect_uri with a new token in the fragment (Tencent: access_token,
 * expires_in, openid, refresh_token; Sina: access_token, expires_in);
 * <li>POST /api/t/add_pic (Tencent) and /2/statuses/upload.json (Sina): a multipart post of the text
 * and the picture "pic", answered from the tokens and posts held here (Tencent: errcode 37 for a token
 * issued here that has expired, 36 for a missing or unknown one);
 * <li>POST /cgi-bin/oauth2/access_token (Tencent): grant_type=refresh_token swaps a known refresh token
 * for a new token pair, and the old access token expires.
 * </ul>
 */
public final class Weibo {
  private static final String TENCENT = "tencent";
  private static final String SINA = "sina";
  private static final String EXPIRES_IN = "604800";

  /** Valid access tokens -> provider. */
  private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
  /** Access tokens issued here that have expired since -> provider. */
  private static final Map<String, String> EXPIRED = new ConcurrentHashMap<>();
  /** Tencent refresh tokens -> the access token they renew. */
  private static final Map<String, String> REFRESH = new ConcurrentHashMap<>();
  /** "provider\ntext" of every post taken. */
  private static final Set<String> POSTS = ConcurrentHashMap.newKeySet();
  private static final AtomicLong IDS = new AtomicLong(3400000000L);
  /** While set, a token refresh waits for it (10 s at most): a test can see what the app does meanwhile. */
  public static volatile CountDownLatch holdRefresh;

  private Weibo() {}

  static void register() {
    StandIn.register("open.t.qq.com", Weibo::tencent);
    StandIn.register("api.weibo.com", Weibo::sina);
    StandIn.register("upload.api.weibo.com", Weibo::sina);
  }

  /** Makes an access token expire, as time would. */
  public static void expire(String token) {
    String provider = TOKENS.remove(token);
    if (provider != null) {
      EXPIRED.put(token, provider);
    }
  }

  private static void tencent(HttpExchange ex, byte[] body) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (path.equals("/cgi-bin/oauth2/authorize")) {
      Map<String, String> q = StandIn.form(ex.getRequestURI().getRawQuery());
      String token = issue(TENCENT);
      String refresh = newId();
      REFRESH.put(refresh, token);
      redirect(ex, q.get("redirect_uri") + "#access_token=" + token + "&expires_in=" + EXPIRES_IN
          + "&openid=" + openid(q.get("client_id")) + "&refresh_token=" + refresh);
    } else if (path.equals("/cgi-bin/oauth2/access_token")) {
      StandIn.await(holdRefresh);
      Map<String, String> q = StandIn.form(new String(body, StandardCharsets.UTF_8));
      String old = REFRESH.remove(String.valueOf(q.get("refresh_token")));
      if (!"refresh_token".equals(q.get("grant_type")) || old == null) {
        StandIn.reply(ex, 400, "text/plain", "errorCode=20&errorMsg=invalid refresh_token");
        return;
      }
      expire(old);
      String token = issue(TENCENT);
      String refresh = newId();
      REFRESH.put(refresh, token);
      StandIn.reply(ex, 200, "text/plain",
          "access_token=" + token + "&expires_in=" + EXPIRES_IN + "&refresh_token=" + refresh);
    } else if (path.equals("/api/t/add_pic") && "POST".equals(ex.getRequestMethod())) {
      Map<String, String> p = multipart(ex, body);
      String content = p.get("content");
      String token = String.valueOf(p.get("access_token"));
      int errcode;
      if (TENCENT.equals(EXPIRED.get(token))) {
        errcode = 37; // expired: the app refreshes it
      } else if (!TENCENT.equals(TOKENS.get(token))) {
        errcode = 36; // missing or never issued here
      } else if (content == null || !p.containsKey("pic")) {
        StandIn.reply(ex, 200, "application/json",
            "{\"ret\":1,\"msg\":\"missing content or pic\",\"errcode\":1,\"data\":null}");
        return;
      } else if (!POSTS.add(TENCENT + "\n" + content)) {
        errcode = 67;
      } else {
        StandIn.reply(ex, 200, "application/json", "{\"ret\":0,\"msg\":\"ok\",\"errcode\":0,"
            + "\"data\":{\"id\":\"" + IDS.incrementAndGet() + "\",\"time\":" + now() + "}}");
        return;
      }
      StandIn.reply(ex, 200, "application/json",
          "{\"ret\":3,\"msg\":\"error\",\"errcode\":" + errcode + ",\"data\":null}");
    } else {
      StandIn.reply(ex, 404, "text/plain", "not found");
    }
  }

  private static void sina(HttpExchange ex, byte[] body) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (path.equals("/oauth2/authorize")) {
      Map<String, String> q = StandIn.form(ex.getRequestURI().getRawQuery());
      redirect(ex, q.get("redirect_uri") + "#access_token=" + issue(SINA) + "&expires_in=" + EXPIRES_IN);
    } else if (path.equals("/2/statuses/upload.json") && "POST".equals(ex.getRequestMethod())) {
      Map<String, String> p = multipart(ex, body);
      String status = p.get("status");
      if (!SINA.equals(TOKENS.get(String.valueOf(p.get("access_token"))))) {
        sinaError(ex, 21327, "expired_token");
      } else if (status == null || !p.containsKey("pic")) {
        sinaError(ex, 10016, "miss required parameter (status, pic)");
      } else if (status.codePointCount(0, status.length()) > 140) {
        sinaError(ex, 20012, "Text too long, please input text less than 140 characters!");
      } else if (!POSTS.add(SINA + "\n" + status)) {
        sinaError(ex, 20019, "Repeat content!");
      } else {
        long id = IDS.incrementAndGet();
        StandIn.reply(ex, 200, "application/json", "{\"created_at\":\"" + now() + "\",\"id\":" + id
            + ",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"")
            + "\",\"original_pic\":\"https://api.weibo.com/pic/" + id + ".jpg\"}");
      }
    } else {
      StandIn.reply(ex, 404, "text/plain", "not found");
    }
  }

  private static void sinaError(HttpExchange ex, int code, String error) throws IOException {
    StandIn.reply(ex, 400, "application/json", "{\"error\":\"" + error + "\",\"error_code\":" + code
        + ",\"request\":\"" + ex.getRequestURI().getPath() + "\"}");
  }

  private static String issue(String provider) {
    String token = newId();
    TOKENS.put(token, provider);
    return token;
  }

  private static String newId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  private static String openid(String clientId) {
    return UUID.nameUUIDFromBytes(String.valueOf(clientId).getBytes(StandardCharsets.UTF_8))
        .toString().replace("-", "").toUpperCase();
  }

  private static long now() {
    return System.currentTimeMillis() / 1000;
  }

  private static void redirect(HttpExchange ex, String location) throws IOException {
    ex.getResponseHeaders().set("Location", location);
    StandIn.reply(ex, 302, "text/plain", "");
  }

  /** The parts of a multipart/form-data body: name -> text (a file part: its size in bytes). */
  private static Map<String, String> multipart(HttpExchange ex, byte[] body) {
    Map<String, String> out = new HashMap<>();
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    int b = type.indexOf("boundary=");
    if (b < 0) {
      return out;
    }
    String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
    // ISO-8859-1 keeps one char per byte, so the picture's bytes survive the split
    String all = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : all.split(Pattern.quote(boundary))) {
      int end = part.indexOf("\r\n\r\n");
      int name = part.indexOf("name=\"");
      if (end < 0 || name < 0 || name > end) {
        continue;
      }
      String key = part.substring(name + 6, part.indexOf('"', name + 6));
      String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
      boolean file = part.substring(0, end).contains("filename=\"");
      out.put(key, file ? String.valueOf(value.length())
          : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }
    return out;
  }
}
