/*
 * Replacement server for app runs and tests -- NOT the real Solvinia server.
 * StubData holds the server's in-memory state, seeded from seed.json (stubs/data, on the class path),
 * plus shared helpers: ISO times, JSON building, errors, tokens and the PNGs and files it makes itself.
 */
package id.co.solvinia.chat.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubData {
  /** One ISO format everywhere (millis, UTC), so createdAt strings sort like the instants. */
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  static final long MIN = 60_000L, DAY = 86_400_000L, ACCESS_TTL = 15 * MIN;
  private static final SecureRandom RANDOM = new SecureRandom();

  /** Answered as {"error": message} with the given 4xx status. */
  static final class Fail extends RuntimeException { final int status; Fail(int status, String message) { super(message); this.status = status; } }
  static Fail fail(int status, String message) { return new Fail(status, message); }

  /** A bearer or refresh token: whose it is, for which API ("chat" or "crm"), and until when. */
  static final class Tok { final String user, kind; final boolean refresh; long expires; Tok(String u, String k, boolean r, long e) { user = u; kind = k; refresh = r; expires = e; } }

  final long t0 = System.currentTimeMillis();
  final JSONObject roles;
  final Map<String, JSONObject> users = new LinkedHashMap<>(), clients = new LinkedHashMap<>(), projects = new LinkedHashMap<>(),
      channels = new LinkedHashMap<>(), shipping = new LinkedHashMap<>(), quotes = new LinkedHashMap<>(), invoices = new LinkedHashMap<>(),
      stock = new LinkedHashMap<>();
  final List<JSONObject> messages = new ArrayList<>();
  final Map<String, Tok> tokens = new HashMap<>();
  final Map<String, JSONObject> push = new LinkedHashMap<>(), tickets = new HashMap<>();
  final Map<String, String> workspaces = new HashMap<>();
  private final Map<String, byte[]> images = new HashMap<>();
  JSONObject lastPush;
  String lastWorkspacePath;
  int seq, releaseCode = 1;
  String releaseVersion = "1.0.0", releaseNotes = "Versi awal.";

  StubData() throws Exception {
    JSONObject seed;
    try (InputStream in = StubData.class.getResourceAsStream("/seed.json")) {
      if (in == null) throw new IllegalStateException("seed.json is not on the class path (add stubs/data)");
      seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    roles = seed.getJSONObject("roles");
    index(seed, "users", users); index(seed, "clients", clients); index(seed, "projects", projects); index(seed, "shipping", shipping);
    index(seed, "quotes", quotes); index(seed, "invoices", invoices); index(seed, "stock", stock);
    for (JSONObject p : projects.values()) {
      p.put("targetAt", t0 + p.optInt("due") * DAY).put("createdAt", t0 - p.optInt("created") * DAY);
      if (!p.has("updates")) p.put("updates", new JSONArray());
      for (JSONObject u : list(p.getJSONArray("updates"))) u.put("at", t0 - u.optLong("ago") * MIN);
    }
    for (JSONObject s : shipping.values()) {
      s.put("revision", 1).put("destRevision", 1).put("requestIds", new JSONArray());
      for (JSONObject a : list(s.optJSONArray("audits"))) a.put("at", t0 - a.optLong("ago") * MIN);
    }
    for (JSONObject q : quotes.values()) q.put("createdAt", t0 - q.optInt("created") * DAY);
    JSONArray seeded = seed.getJSONArray("channels");
    for (int i = 0; i < seeded.length(); i++) {
      JSONObject c = seeded.getJSONObject(i), readCounts = c.optJSONObject("read");
      JSONArray msgs = (JSONArray) c.remove("messages");
      channels.put(c.getString("id"), c); c.put("read", new JSONObject());
      List<Integer> seqs = new ArrayList<>();
      for (JSONObject m : list(msgs)) {
        JSONObject made = addMessage(c.getString("id"), m.getString("user"), m.getString("body"), t0 - m.getLong("ago") * MIN);
        for (String key : new String[] {"pinned", "readyPo", "att"}) if (m.has(key)) made.put(key, m.get(key));
        if (m.has("shipping")) made.put("shippingId", m.getString("shipping"));
        for (JSONObject s : mentionsIn(made.getString("body"), m.optJSONArray("mentions"))) made.getJSONArray("mentions").put(s);
        seqs.add(made.getInt("seq"));
      }
      for (String member : strings(c.getJSONArray("members"))) {
        int n = readCounts == null ? seqs.size() : readCounts.optInt(member, seqs.size());
        c.getJSONObject("read").put(member, n == 0 ? 0 : seqs.get(Math.min(n, seqs.size()) - 1));
      }
    }
  }

  private static void index(JSONObject seed, String key, Map<String, JSONObject> into) throws Exception {
    for (JSONObject item : list(seed.getJSONArray(key))) into.put(item.getString("id"), item);
  }

  /** Appends a message to a channel; the caller adds flags (pinned, readyPo, att, mentions...). */
  JSONObject addMessage(String channelId, String userId, String body, long at) throws Exception {
    seq++;
    JSONObject m = o("id", "m-" + seq, "seq", seq, "channelId", channelId, "userId", userId, "at", at, "body", body, "mentions", new JSONArray());
    messages.add(m);
    JSONObject read = channels.get(channelId).getJSONObject("read");
    if (read.has(userId)) read.put(userId, seq);
    return m;
  }

  /** Mentions of the given user ids written as "@Name" in body, with their positions. */
  List<JSONObject> mentionsIn(String body, JSONArray ids) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (String id : strings(ids)) {
      JSONObject u = users.get(id); int at = u == null ? -1 : body.indexOf("@" + u.getString("name"));
      if (at >= 0) out.add(o("userId", id, "start", at, "end", at + 1 + u.getString("name").length()));
    }
    return out;
  }

  List<JSONObject> messagesOf(String channelId) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject m : messages) if (m.getString("channelId").equals(channelId)) out.add(m);
    return out;
  }

  /** The channel if the user is a member; 404 otherwise (non-members learn nothing). */
  JSONObject member(String channelId, String userId) throws Exception {
    JSONObject c = channels.get(channelId);
    if (c == null || !strings(c.getJSONArray("members")).contains(userId)) throw fail(404, "Percakapan tidak ditemukan.");
    return c;
  }
  JSONObject message(String channelId, String messageId) throws Exception {
    for (JSONObject m : messages) if (m.getString("id").equals(messageId) && m.getString("channelId").equals(channelId)) return m;
    throw fail(404, "Pesan tidak ditemukan.");
  }

  /** A user by id or e-mail (case-insensitive); the system sender has the name GarmentPro. */
  JSONObject user(String idOrEmail) throws Exception {
    if (idOrEmail != null) for (JSONObject u : users.values())
      if (u.getString("id").equals(idOrEmail) || u.getString("email").equalsIgnoreCase(idOrEmail.trim())) return u;
    return null;
  }
  String name(String userId) throws Exception { JSONObject u = user(userId); return u == null ? "GarmentPro" : u.getString("name"); }
  boolean can(JSONObject user, String capability) throws Exception {
    JSONArray caps = roles.optJSONArray(user.getString("role"));
    return caps != null && strings(caps).contains(capability);
  }
  boolean role(JSONObject user, String... any) throws Exception { return List.of(any).contains(user.getString("role")); }

  JSONObject issue(String userId, String kind) throws Exception {
    String access = token(), refresh = token(); long now = System.currentTimeMillis();
    tokens.put(access, new Tok(userId, kind, false, now + ACCESS_TTL));
    tokens.put(refresh, new Tok(userId, kind, true, now + 30 * DAY));
    return o("accessToken", access, "refreshToken", refresh);
  }
  /** Rotates a refresh token: the old one is spent, a new access and refresh pair is issued. */
  JSONObject rotate(String refresh, String kind) throws Exception {
    Tok t = refresh == null ? null : tokens.get(refresh);
    if (t == null || !t.refresh || !t.kind.equals(kind) || t.expires < System.currentTimeMillis()) throw fail(401, "Sesi berakhir. Silakan masuk lagi.");
    tokens.remove(refresh);
    return issue(t.user, kind);
  }
  /** The user behind "Authorization: Bearer <access token>" for this API kind, or 401. */
  JSONObject bearer(String header, String kind) throws Exception {
    if (header == null || !header.startsWith("Bearer ")) throw fail(401, "Silakan masuk terlebih dahulu.");
    Tok t = tokens.get(header.substring(7).trim());
    if (t == null || t.refresh || !t.kind.equals(kind) || t.expires < System.currentTimeMillis()) throw fail(401, "Sesi berakhir. Silakan masuk lagi.");
    return users.get(t.user);
  }

  static String token() { byte[] b = new byte[24]; RANDOM.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
  static String iso(long millis) { return ISO.format(Instant.ofEpochMilli(millis)); }
  static long parseIso(String value) {
    try { return Instant.parse(value).toEpochMilli(); } catch (Exception e) { throw fail(400, "Waktu tidak valid: " + value); }
  }
  static String sha256hex(byte[] data) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  /** Builds an object from key, value pairs; a null value becomes JSON null. */
  static JSONObject o(Object... kv) throws Exception {
    JSONObject out = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
    return out;
  }
  static List<JSONObject> list(JSONArray array) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
    return out;
  }
  static List<String> strings(JSONArray array) throws Exception {
    List<String> out = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) out.add(array.getString(i));
    return out;
  }
  static boolean matches(String query, String... fields) {
    String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    for (String f : fields) if (f != null && f.toLowerCase(Locale.ROOT).contains(q)) return true;
    return q.isEmpty();
  }
  /** Parses an offset cursor ("" = 0); anything else that is not 0..limit is a 400. */
  static int offset(String cursor, int limit) {
    if (cursor == null || cursor.isEmpty()) return 0;
    try { int n = Integer.parseInt(cursor); if (n >= 0 && n <= limit) return n; } catch (NumberFormatException ignored) {}
    throw fail(400, "Cursor tidak valid.");
  }

  static String extension(String name) { int dot = name.lastIndexOf('.'); return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT); }
  static String mime(String name) {
    switch (extension(name)) {
      case "png": return "image/png";
      case "pdf": return "application/pdf";
      case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      default: return "application/octet-stream";
    }
  }
  /** The bytes of a named file: a PNG for images (smaller as a thumbnail), a small document otherwise. */
  byte[] file(String name, boolean thumbnail) throws Exception {
    if (mime(name).startsWith("image/")) return thumbnail ? png(name, 120, 90) : png(name, 240, 180);
    StringBuilder text = new StringBuilder(extension(name).equals("pdf") ? "%PDF-1.4\n" : "");
    for (int i = 0; i < 24; i++) text.append("Berkas contoh ").append(name).append(" dari server pengganti, baris ").append(i + 1).append(".\n");
    return text.append(extension(name).equals("pdf") ? "%%EOF\n" : "").toString().getBytes(StandardCharsets.UTF_8);
  }
  /** A small PNG (at most 256 px a side) drawn with java.awt; the same label and size give the same bytes. */
  byte[] png(String label, int width, int height) throws Exception {
    String key = label + "@" + width + "x" + height;
    byte[] cached = images.get(key);
    if (cached != null) return cached;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.getHSBColor((Math.abs(label.hashCode()) % 360) / 360f, 0.35f, 0.9f)); g.fillRect(0, 0, width, height);
    g.setColor(new Color(0x1f2a44)); g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
    try { g.setColor(Color.WHITE); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, height / 9))); g.drawString(label, 6, height - height / 10); }
    catch (Throwable noFonts) { /* shapes alone are enough */ }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    images.put(key, out.toByteArray());
    return out.toByteArray();
  }
}
