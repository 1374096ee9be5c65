package standin;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * Stand-in for the recognition server (search.example, the settings' searchAddr), from the covers
 * in stubs/catalogue/ (coverN.png, titles.properties):
 * <ul>
 * <li>POST /search/?ca=.. with the photo (JPEG) as body: decodes it, compares its difference hash
 * with each cover's and answers {@code url=} of a result document built for this photo (XML as the
 * app's GalrebexSaxXmlHandler reads it, root {@code <msg>}). A close cover gives code 1, its title
 * and info = its page; no near cover gives code 1, title 无匹配结果, info = a no-match document
 * (one option of the no-match style, no resinfo), label_url and keyword_search_url; near covers
 * give code 2, popdialog 1, a message and options: the photo (style 2), the near covers and a keyword
 * search (style 1), links to their pages (style 11) and the nearest one's page (style 10). An
 * undecodable body gets an empty {@code url=}: no result document.
 * <li>GET /result/ID and /result/ID/nomatch?reid=ID: those documents.
 * <li>GET /page/COVER: the cover's HTML page; /catalogue/COVER.png (any method): its image.
 * <li>GET /label/?reid=..&amp;text=..: records the text in {@link #LABELS}, is_error=false; an
 * empty text gives is_error=true.
 * <li>GET /keyword/?q=..: an HTML list of the covers whose title holds q.
 * </ul>
 */
public final class Recognition {
  /** Hash distances (bits of 64): up to CLOSE is the same cover, up to NEAR a near one. */
  static final int CLOSE = 6;
  static final int NEAR = 20;
  private static final String BASE = "http://search.example";
  private static final Path DIR = Paths.get("stubs", "catalogue");

  /** While set, the cover images wait for it (10 s at most): a test can see what shows before they come. */
  public static volatile CountDownLatch holdImages;
  /** While set, a search is answered with a carrier gateway's WML page instead. */
  public static volatile boolean wml;
  /** Label texts taken, in order. */
  public static final List<String> LABELS = new CopyOnWriteArrayList<>();
  private static final Map<String, String> DOCS = new ConcurrentHashMap<>();
  private static final AtomicInteger IDS = new AtomicInteger();
  private static Map<String, String> titles;
  private static Map<String, Long> hashes;

  private Recognition() {}

  static void register() {
    StandIn.register("search.example", Recognition::handle);
  }

  private static void handle(HttpExchange ex, byte[] body) throws IOException {
    String path = ex.getRequestURI().getPath();
    String query = ex.getRequestURI().getRawQuery();
    if (path.equals("/search/") && ex.getRequestMethod().equals("POST") && wml) {
      StandIn.reply(ex, 200, "text/vnd.wap.wml", "<wml><card><p>gateway</p></card></wml>");
    } else if (path.equals("/search/") && ex.getRequestMethod().equals("POST")) {
      search(ex, body);
    } else if (path.startsWith("/result/") && DOCS.containsKey(path.substring(8))) {
      StandIn.reply(ex, 200, "text/xml", DOCS.get(path.substring(8)));
    } else if (path.startsWith("/page/") && titles().containsKey(path.substring(6))) {
      String cover = path.substring(6);
      StandIn.reply(ex, 200, "text/html", "<html><head><meta charset=\"utf-8\"><title>"
          + titles().get(cover) + "</title></head><body><h1>" + titles().get(cover)
          + "</h1><img src=\"/catalogue/" + cover + ".png\"></body></html>");
    } else if (path.startsWith("/catalogue/") && path.endsWith(".png")
        && titles().containsKey(path.substring(11, path.length() - 4))) {
      StandIn.await(holdImages);
      StandIn.reply(ex, 200, "image/png", Files.readAllBytes(DIR.resolve(path.substring(11))));
    } else if (path.equals("/label/")) {
      String text = StandIn.form(query).get("text");
      boolean empty = text == null || text.trim().isEmpty();
      if (!empty) {
        LABELS.add(text);
      }
      StandIn.reply(ex, 200, "text/plain", "is_error=" + empty + "\n");
    } else if (path.equals("/keyword/")) {
      String q = String.valueOf(StandIn.form(query).get("q"));
      StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>");
      for (Map.Entry<String, String> e : titles().entrySet()) {
        if (!q.isEmpty() && e.getValue().contains(q)) {
          html.append("<li><a href=\"/page/").append(e.getKey()).append("\">").append(e.getValue()).append("</a>");
        }
      }
      StandIn.reply(ex, 200, "text/html", html.append("</ul></body></html>").toString());
    } else {
      StandIn.reply(ex, 404, "text/plain", "not found");
    }
  }

  private static void search(HttpExchange ex, byte[] body) throws IOException {
    BufferedImage photo = ImageIO.read(new ByteArrayInputStream(body));
    if (photo == null) {
      StandIn.reply(ex, 200, "text/plain", "url=\n");
      return;
    }
    long hash = dHash(photo);
    // covers by distance, nearest first
    TreeMap<Integer, List<String>> byDistance = new TreeMap<>();
    for (Map.Entry<String, Long> e : hashes().entrySet()) {
      byDistance.computeIfAbsent(Long.bitCount(hash ^ e.getValue()), d -> new ArrayList<>()).add(e.getKey());
    }
    int best = byDistance.firstKey();
    String cover = byDistance.firstEntry().getValue().get(0);
    String id = String.valueOf(IDS.incrementAndGet());
    StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<msg>\n<resinfo>");
    if (best <= CLOSE) {
      doc.append(tag("code", "1")).append(tag("title", titles().get(cover)))
          .append(tag("info", BASE + "/page/" + cover)).append(tag("count", "1"))
          .append(tag("pid", cover)).append(tag("imgid", id)).append("</resinfo>\n");
    } else if (best <= NEAR) {
      List<String> near = new ArrayList<>();
      StringBuilder nodes = new StringBuilder();
      StringBuilder links = new StringBuilder();
      for (Map.Entry<Integer, List<String>> e : byDistance.headMap(NEAR, true).entrySet()) {
        for (String c : e.getValue()) {
          near.add(c);
          nodes.append("<node styleid=\"imusic_recommend_products1\">").append(tag("name", titles().get(c)))
              .append(tag("image", BASE + "/catalogue/" + c + ".png"))
              .append(tag("label", "相似度 " + (100 - e.getKey() * 100 / 64) + "%"))
              .append(tag("url", BASE + "/page/" + c)).append("</node>\n");
          links.append("<node styleid=\"imusic_link1\">").append(tag("name", titles().get(c)))
              .append(tag("url", BASE + "/page/" + c)).append("</node>\n");
        }
      }
      String title = titles().get(cover);
      doc.append(tag("code", "2")).append(tag("title", "可能是《" + title + "》"))
          .append(tag("count", String.valueOf(near.size()))).append(tag("imgid", id))
          .append(tag("popdialog", "1")).append(tag("message", "没有找到完全一致的封面，下面是与照片相近的结果"))
          .append("</resinfo>\n")
          .append("<option styleid=\"2\" header=\"您拍摄的照片\" icon=\"camera\"/>\n")
          .append("<option styleid=\"1\" header=\"相近的封面\" icon=\"imusic\"><element>\n").append(nodes)
          .append("<node styleid=\"imusic_link1\">").append(tag("name", "搜索“" + title + "”"))
          .append(tag("url", BASE + "/keyword/?q=" + URLEncoder.encode(title, StandardCharsets.UTF_8)))
          .append("</node>\n</element></option>\n")
          .append("<option styleid=\"11\" header=\"打开相近封面的页面\" icon=\"imusic\"><element>\n").append(links)
          .append("</element></option>\n")
          .append("<option styleid=\"10\" header=\"查看最相近的封面\" icon=\"imusic1\"><element><node styleid=\"imusic_link1\">")
          .append(tag("name", title)).append(tag("url", BASE + "/page/" + cover)).append("</node></element></option>\n");
    } else {
      doc.append(tag("code", "1")).append(tag("title", "无匹配结果"))
          .append(tag("info", BASE + "/result/" + id + "/nomatch?reid=" + id)).append(tag("imgid", id))
          .append(tag("label_url", BASE + "/label/?reid=" + id + "&text=$$$"))
          .append(tag("keyword_search_url", BASE + "/keyword/?q=$$$")).append("</resinfo>\n");
      DOCS.put(id + "/nomatch", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<msg><option styleid=\"100\"/></msg>\n");
    }
    DOCS.put(id, doc.append("</msg>\n").toString());
    StandIn.reply(ex, 200, "text/plain", "url=" + BASE + "/result/" + id + "\n");
  }

  private static String tag(String name, String text) {
    return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
  }

  /**
   * Difference hash: the picture's brightness averaged over 9 x 8 cells; bit set where a cell is
   * brighter than its right neighbour by more than 8 (so flat parts read 0, not noise).
   */
  static long dHash(BufferedImage img) {
    int w = img.getWidth();
    int h = img.getHeight();
    double[] cell = new double[9];
    long bits = 0;
    for (int y = 0; y < 8; y++) {
      int y0 = y * h / 8;
      int y1 = Math.max(y0 + 1, (y + 1) * h / 8);
      for (int x = 0; x < 9; x++) {
        int x0 = x * w / 9;
        int x1 = Math.max(x0 + 1, (x + 1) * w / 9);
        long sum = 0;
        for (int py = y0; py < y1; py++) {
          for (int px = x0; px < x1; px++) {
            int rgb = img.getRGB(px, py);
            sum += 299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255);
          }
        }
        cell[x] = sum / 1000.0 / ((x1 - x0) * (y1 - y0));
      }
      for (int x = 0; x < 8; x++) {
        bits = bits << 1 | (cell[x] - cell[x + 1] > 8 ? 1 : 0);
      }
    }
    return bits;
  }

  /** cover -> title, from titles.properties (UTF-8). */
  private static synchronized Map<String, String> titles() throws IOException {
    if (titles == null) {
      Properties p = new Properties();
      try (Reader r = Files.newBufferedReader(DIR.resolve("titles.properties"), StandardCharsets.UTF_8)) {
        p.load(r);
      }
      Map<String, String> t = new TreeMap<>();
      for (String cover : p.stringPropertyNames()) {
        t.put(cover, p.getProperty(cover));
      }
      titles = t;
    }
    return titles;
  }

  private static synchronized Map<String, Long> hashes() throws IOException {
    if (hashes == null) {
      Map<String, Long> m = new TreeMap<>();
      for (String cover : titles().keySet()) {
        m.put(cover, dHash(ImageIO.read(DIR.resolve(cover + ".png").toFile())));
      }
      hashes = m;
    }
    return hashes;
  }
}
