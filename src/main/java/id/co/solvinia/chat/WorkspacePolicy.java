package id.co.solvinia.chat;

import java.net.URI;
import java.util.Locale;

/** Which URLs the CRM workspace WebView may show as pages and load as resources. */
final class WorkspacePolicy {
  private WorkspacePolicy() {}

  /**
   * True for a URL on the server's origin whose path is /clients, /quotes or /invoices or lies
   * below one of them, e.g. /clients/new or /invoices/A1/preview. Query and fragment are allowed.
   */
  static boolean page(String server, String url) {
    String path = sameOriginPath(server, url);
    return path != null && path.matches("/(?:clients|quotes|invoices)(?:/.*)?");
  }

  /**
   * True for what page() allows, any other path on the server's origin outside /api/ and
   * /download/, and anything on mediaOrigin when that is set.
   */
  static boolean resource(String server, String url, String mediaOrigin) {
    String path = sameOriginPath(server, url);
    if (path != null) {
      String lower = path.toLowerCase(Locale.ROOT);
      return !lower.matches("/(?:api|download)(?:/.*)?");
    }
    if (mediaOrigin == null || mediaOrigin.isEmpty()) return false;
    try { return origin(url).equals(origin(ServerPolicy.normalize(mediaOrigin))); } catch (Exception invalid) { return false; }
  }

  /**
   * The decoded path when url is on the server's origin and its path is safe, otherwise null. Safe
   * means the raw path has no "..", no empty segment and no encoded '.', '/' or '\' (%2e, %2f, %5c
   * in any case), and the URL has no backslash. Decoding comes after those checks, so "/%61pi/x"
   * reads as "/api/x". An empty path reads as "/".
   */
  private static String sameOriginPath(String server, String url) {
    try {
      if (url == null || url.indexOf('\\') >= 0 || !origin(url).equals(origin(ServerPolicy.normalize(server)))) return null;
      URI uri = new URI(url);
      String raw = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
      if (!raw.startsWith("/") || raw.contains("..") || raw.contains("//") || raw.toLowerCase(Locale.ROOT).matches(".*%(?:2e|2f|5c).*")) return null;
      return raw.equals("/") ? "/" : uri.getPath();
    } catch (Exception invalid) { return null; }
  }

  /**
   * "scheme://host[:port]" in lower case, with the scheme's default port left out. Throws for
   * anything but an absolute http or https URL with a host and no user info.
   */
  private static String origin(String url) throws Exception {
    URI uri = new URI(url);
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!scheme.equals("https") && !scheme.equals("http") || uri.getHost() == null || uri.getRawUserInfo() != null) throw new Exception();
    int port = uri.getPort();
    boolean standard = port == -1 || port == 443 && scheme.equals("https") || port == 80 && scheme.equals("http");
    return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (standard ? "" : ":" + port);
  }
}
