package id.co.solvinia.chat;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One announced app release, read from /app/version.json or from the stored pending entry. json()
 * writes the same keys back, so a stored entry reads as the same release.
 */
final class UpdateRelease {
  final long code;
  final String version;
  final String notes;
  final long bytes;
  /** 64 lower-case hex digits, as AppUpdater compares it with its own digest. */
  final String sha256;

  /**
   * Throws on a missing or invalid field: versionCode and bytes must be at least 1, bytes at most
   * the 64 MiB AppUpdater downloads, version like "1.4.2" or "1.4.2-uji" and sha256 64 hex digits
   * (read in any case, kept in lower case). Missing notes read as "".
   */
  UpdateRelease(JSONObject json) throws Exception {
    if (json == null || !json.has("versionCode") || !json.has("bytes") || json.isNull("version") || json.isNull("sha256")) throw invalid();
    code = json.optLong("versionCode");
    version = json.optString("version");
    notes = json.isNull("notes") ? "" : json.optString("notes").trim();
    bytes = json.optLong("bytes");
    sha256 = json.optString("sha256").toLowerCase(Locale.ROOT);
    if (code < 1 || bytes < 1 || bytes > 67108864L || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-uji)?") || !sha256.matches("[0-9a-f]{64}")) throw invalid();
  }

  JSONObject json() {
    try { return new JSONObject().put("versionCode", code).put("version", version).put("notes", notes).put("bytes", bytes).put("sha256", sha256); }
    catch (Exception error) { throw new IllegalStateException(error); }
  }

  private static Exception invalid() { return new Exception("Informasi pembaruan tidak valid."); }
}
