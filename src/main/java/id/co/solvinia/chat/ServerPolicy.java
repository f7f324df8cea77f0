package id.co.solvinia.chat;

import java.net.URI;
import java.util.Locale;

/** Which server addresses the app may talk to. */
final class ServerPolicy {
  private ServerPolicy() {}
  /**
   * The canonical origin "scheme://host[:port]" in lower case. Only https is accepted, and plain
   * http only for a loopback host, so a server on this device can be used.
   */
  static String normalize(String value) {
    URI uri;
    try { uri = new URI(value == null ? "" : value.trim()); } catch (Exception invalid) { throw new IllegalArgumentException("Alamat server tidak valid."); }
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT), host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    if (host.isEmpty() || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !(uri.getRawPath() == null || uri.getRawPath().isEmpty() || uri.getRawPath().equals("/")))
      throw new IllegalArgumentException("Alamat server harus berupa alamat https tanpa jalur, misalnya https://server.contoh.");
    boolean loopback = host.equals("localhost") || host.equals("[::1]") || host.matches("127(\\.[0-9]{1,3}){3}");
    if (!scheme.equals("https") && !(scheme.equals("http") && loopback)) throw new IllegalArgumentException("Gunakan alamat https untuk server.");
    return scheme + "://" + host + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
  }
}
