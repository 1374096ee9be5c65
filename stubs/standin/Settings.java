package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's remote settings servers (settings.example and settings2.example, which
 * serve the key=value settings files over HTTPS only) and for the client-id service at the settings' systemAddr
 * (system.example: GET /client/get_id/?phone_id=.. answers client_id=..).
 */
public final class Settings {
  /**
   * What each settings address serves: "host/path" -> file. An address missing here answers 404.
   * Tests may point an address at a file of their own or remove it; {@link #reset()} restores it.
   */
  public static final Map<String, Path> SERVED = new ConcurrentHashMap<>();

  static {
    reset();
  }

  private Settings() {}

  /** The data files in stubs/settings/. */
  public static void reset() {
    SERVED.clear();
    SERVED.put("settings.example/config/android_settings.properties",
        Paths.get("stubs", "settings", "android_settings.properties"));
    SERVED.put("settings2.example/config/android_tele_settings.properties",
        Paths.get("stubs", "settings", "android_tele_settings.properties"));
  }

  static void register() {
    StandIn.register("settings.example", (ex, body) -> settings(ex, "settings.example"));
    StandIn.register("settings2.example", (ex, body) -> settings(ex, "settings2.example"));
    StandIn.register("system.example", (ex, body) -> clientId(ex));
  }

  private static void settings(HttpExchange ex, String host) throws IOException {
    Path file = SERVED.get(host + ex.getRequestURI().getPath());
    if (!(ex instanceof HttpsExchange) || !ex.getRequestMethod().equals("GET") || file == null
        || !Files.isRegularFile(file)) {
      StandIn.reply(ex, 404, "text/plain", "not found");
    } else {
      StandIn.reply(ex, 200, "text/plain", Files.readAllBytes(file));
    }
  }

  /** client_id = the first 16 hex digits of SHA-256 over the phone id, the same id every time. */
  private static void clientId(HttpExchange ex) throws IOException {
    String phoneId = StandIn.form(ex.getRequestURI().getRawQuery()).get("phone_id");
    if (!ex.getRequestURI().getPath().equals("/client/get_id/") || phoneId == null || phoneId.isEmpty()) {
      StandIn.reply(ex, 404, "text/plain", "not found");
      return;
    }
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(phoneId.getBytes(StandardCharsets.UTF_8));
      StringBuilder id = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        id.append(String.format("%02x", d[i]));
      }
      StandIn.reply(ex, 200, "text/plain", "client_id=" + id + "\n");
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
