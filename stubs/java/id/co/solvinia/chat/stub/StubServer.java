/*
 * Replacement server for app runs and tests -- NOT the real Solvinia server.
 * StubServer is the HTTP side (JDK HttpServer on 127.0.0.1, free port): routing, auth, the web
 * workspace, the app update and a small test-facing API. State lives in StubData; the chat and
 * project calls are in StubChat, the CRM, shipping and stock calls in StubCrm.
 */
package id.co.solvinia.chat.stub;

import static id.co.solvinia.chat.stub.StubData.fail;
import static id.co.solvinia.chat.stub.StubData.o;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
  static final String PAGES = "/clients|/clients/new|/quotes|/invoices|/invoices/[A-Za-z0-9_-]+/preview";
  private static final String COOKIE = "solvinia_hub_workspace";
  private final StubData data;
  private final StubChat chat;
  private final StubCrm crm;
  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "stub-server"); t.setDaemon(true); return t; });

  private StubServer() throws Exception {
    data = new StubData(); chat = new StubChat(data); crm = new StubCrm(data);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
    http.start();
  }

  /** Starts a fresh server (state seeded anew) on 127.0.0.1 and a free port. */
  public static StubServer start() {
    try { return new StubServer(); } catch (Exception e) { throw new IllegalStateException("Stub server did not start", e); }
  }
  /** "http://127.0.0.1:<port>" */
  public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
  public void stop() { http.stop(0); pool.shutdownNow(); }

  /** Launcher for manual runs: prints the origin and serves until killed. */
  public static void main(String[] args) throws Exception {
    System.out.println(start().origin());
    Thread.currentThread().join();
  }

  // ---- Test-facing API ---------------------------------------------------------------------

  /** Posts a message as another member (id or e-mail); "@Full Name" of a member counts as a mention. */
  public JSONObject postMessage(String channelId, String userEmailOrId, String body) {
    return locked(() -> {
      JSONObject user = data.user(userEmailOrId), channel = data.channels.get(channelId);
      if (user == null || channel == null) throw new IllegalArgumentException("Unknown user or channel");
      JSONObject m = data.addMessage(channelId, user.getString("id"), body, System.currentTimeMillis());
      for (JSONObject mention : data.mentionsIn(body, channel.getJSONArray("members"))) m.getJSONArray("mentions").put(mention);
      return chat.message(m, user.getString("id"));
    });
  }
  /** Marks a project ready to ship: posts a ready-PO system message (with a shipping record) in its channel. */
  public JSONObject announceReady(String projectId, int quantity) {
    return locked(() -> {
      JSONObject p = data.projects.get(projectId);
      if (p == null) throw new IllegalArgumentException("Unknown project");
      String channel = chat.open(p, p.getString("cs")).getString("id"), text = "Barang siap dikirim PO " + p.getString("po") + " " + quantity + " pcs menunggu tindak lanjut";
      JSONObject s = crm.readyRecord(p, quantity);
      return chat.message(data.addMessage(channel, "system", text, System.currentTimeMillis()).put("readyPo", true).put("shippingId", s.getString("id")), "");
    });
  }
  /** Records count production updates on a project, one minute apart and unread by everyone. */
  public void addUpdates(String projectId, int count) {
    locked(() -> {
      JSONArray updates = data.projects.get(projectId).getJSONArray("updates");
      for (int i = 1; i <= count; i++)
        updates.put(o("id", "up-n" + (++data.seq), "kind", "ProductionTransaction", "title", "Progres jahit", "summary", "Jahit tahap " + i, "at", System.currentTimeMillis() - i * 60_000L));
      return null;
    });
  }
  /** Makes every access token stale (the app then refreshes). */
  public void expireAccessTokens() { expireAccessTokens(null); }
  /** Makes one user's access tokens (chat and CRM) stale; null means everyone's. */
  public void expireAccessTokens(String userEmailOrId) { drop(userEmailOrId, false); }
  /** Revokes a user's access and refresh tokens, so refreshing fails with 401. */
  public void revokeSessions(String userEmailOrId) { drop(userEmailOrId, true); }
  /** Announces a new release in /app/version.json; the download serves matching bytes. */
  public void release(int versionCode, String version) {
    locked(() -> { data.releaseCode = versionCode; data.releaseVersion = version; data.releaseNotes = "Pembaruan " + version + ": perbaikan dan peningkatan."; return null; });
  }
  /** The last push registration a user sent (installationId, secret, enabled, token, scope, ...), or null. */
  public JSONObject pushRegistration(String userEmailOrId) {
    return locked(() -> { JSONObject u = data.user(userEmailOrId); return u == null ? null : copy(data.push.get(u.getString("id"))); });
  }
  public JSONObject lastPushRegistration() { return locked(() -> copy(data.lastPush)); }
  /** The page path of the last ticket that entered the web workspace, or null. */
  public String lastWorkspacePath() { return locked(() -> data.lastWorkspacePath); }
  /** The FCM data map the real server would push to recipient for a message (all strings). */
  public Map<String, String> pushData(String messageId, String recipientEmailOrId) {
    return locked(() -> {
      JSONObject recipient = data.user(recipientEmailOrId), reg = recipient == null ? null : data.push.get(recipient.getString("id"));
      for (JSONObject m : data.messages) if (m.getString("id").equals(messageId) && recipient != null) {
        JSONObject e = chat.event(m, recipient.getString("id")), c = e.getJSONObject("channel");
        Map<String, String> out = new LinkedHashMap<>();
        out.put("kind", "chat-message"); out.put("scope", reg == null ? "" : reg.optString("scope"));
        for (String key : new String[] {"recipientId", "createdAt", "userId", "userName", "body", "mentioned", "readyPo", "testMode", "testState", "poNumber", "thumbnailPath"})
          out.put(key, e.optString(key));
        out.put("messageId", messageId); out.put("channelId", c.getString("id")); out.put("channelName", c.getString("name")); out.put("channelType", c.getString("type"));
        return out;
      }
      throw new IllegalArgumentException("Unknown message or recipient");
    });
  }

  private void drop(String userEmailOrId, boolean refreshToo) {
    locked(() -> {
      JSONObject u = userEmailOrId == null ? null : data.user(userEmailOrId);
      if (userEmailOrId != null && u == null) throw new IllegalArgumentException("Unknown user");
      data.tokens.values().removeIf(t -> (u == null || t.user.equals(u.optString("id"))) && (refreshToo || !t.refresh));
      return null;
    });
  }
  private static JSONObject copy(JSONObject value) throws Exception { return value == null ? null : new JSONObject(value.toString()); }
  private <T> T locked(Callable<T> task) {
    synchronized (data) {
      try { return task.call(); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }

  // ---- HTTP plumbing -------------------------------------------------------------------------

  /** One request: method, decoded path segments, query, body and (after auth) the user. */
  static final class Req {
    final String method, path;
    final String[] seg;
    final Map<String, String> query;
    final byte[] raw;
    final Headers headers;
    final List<String> arg = new ArrayList<>();
    JSONObject user;

    Req(HttpExchange ex) throws Exception {
      method = ex.getRequestMethod(); headers = ex.getRequestHeaders(); raw = ex.getRequestBody().readAllBytes();
      String[] parts = ex.getRequestURI().getRawPath().split("/", -1);
      seg = new String[parts.length];
      for (int i = 0; i < parts.length; i++) seg[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
      path = String.join("/", seg);
      query = form(ex.getRequestURI().getRawQuery());
    }
    /** True when method matches and the path matches pattern, where "*" is one segment (kept in arg). */
    boolean at(String m, String pattern) {
      String[] p = pattern.split("/", -1);
      if (!method.equals(m) || p.length != seg.length) return false;
      arg.clear();
      for (int i = 0; i < p.length; i++) {
        if (p[i].equals("*") && !seg[i].isEmpty()) arg.add(seg[i]);
        else if (!p[i].equals(seg[i])) return false;
      }
      return true;
    }
    String q(String key) { return query.getOrDefault(key, ""); }
    /** The take query parameter clamped to 1..max (default when absent); not a number is a 400. */
    int take(int fallback, int max) {
      if (q("take").isEmpty()) return fallback;
      try { return Math.max(1, Math.min(max, Integer.parseInt(q("take")))); } catch (NumberFormatException e) { throw fail(400, "take tidak valid."); }
    }
    JSONObject body() {
      String text = new String(raw, StandardCharsets.UTF_8).trim();
      try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); } catch (Exception e) { throw fail(400, "Body JSON tidak valid."); }
    }
    String cookie(String name) {
      for (String line : headers.getOrDefault("Cookie", List.of())) for (String item : line.split(";")) {
        String[] kv = item.trim().split("=", 2);
        if (kv.length == 2 && kv[0].equals(name)) return kv[1];
      }
      return "";
    }
  }

  /** A non-JSON answer: status, content type, bytes and extra headers. */
  static final class Res {
    final int status; final String type; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
    Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    Res header(String name, String value) { headers.put(name, value); return this; }
  }
  static Res html(int status, String title, String body) {
    return new Res(status, "text/html; charset=utf-8", ("<!doctype html><html lang=\"id\"><head><meta charset=\"utf-8\"><title>" + esc(title)
        + "</title></head><body><main class=\"hub-workspace-content\"><h1>" + esc(title) + "</h1>" + body + "</main></body></html>").getBytes(StandardCharsets.UTF_8));
  }
  static String esc(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
  static Map<String, String> form(String raw) {
    Map<String, String> out = new LinkedHashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      String[] kv = pair.split("=", 2);
      out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return out;
  }

  private void handle(HttpExchange ex) {
    Res res; boolean api = !ex.getRequestURI().getPath().matches("/hub-workspace/.*|" + PAGES);
    try {
      Req r = new Req(ex);
      Object out;
      synchronized (data) { out = route(r); }
      if (out == null) throw fail(404, "Alamat tidak ditemukan.");
      res = out instanceof Res ? (Res) out : new Res(200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    } catch (StubData.Fail f) {
      res = api ? new Res(f.status, "application/json; charset=utf-8", ("{\"error\":" + JSONObject.quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8))
          : html(f.status, "Ruang kerja", "<p>" + esc(f.getMessage()) + "</p>");
    } catch (Exception e) {
      res = new Res(500, "application/json; charset=utf-8", ("{\"error\":" + JSONObject.quote("Kesalahan server pengganti: " + e) + "}").getBytes(StandardCharsets.UTF_8));
    }
    try (OutputStream out = ex.getResponseBody()) {
      ex.getResponseHeaders().set("Content-Type", res.type);
      ex.getResponseHeaders().set("Cache-Control", "no-store");
      res.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
      ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
      out.write(res.body);
    } catch (Exception ignored) {
      // The client went away.
    } finally { ex.close(); }
  }

  private Object route(Req r) throws Exception {
    String auth = r.headers.getFirst("Authorization"), p = r.path;
    if (p.startsWith("/api/team-chat/")) {
      r.user = data.bearer(auth, "chat");
      return p.matches("/api/team-chat/channels/[^/]+/messages/[^/]+/shipping(/.*)?") ? crm.shipping(r) : chat.route(r);
    }
    if (p.startsWith("/api/mobile-crm/")) {
      if (r.at("POST", "/api/mobile-crm/refresh")) return data.rotate(r.body().optString("refreshToken", null), "crm");
      r.user = data.bearer(auth, "crm");
      return crm.route(r);
    }
    if (r.at("POST", "/api/chat-auth/login")) return login(r.body());
    if (r.at("POST", "/api/chat-auth/refresh")) return data.rotate(r.body().optString("refreshToken", null), "chat");
    if (r.at("POST", "/api/chat-auth/activate")) return activate(r.body());
    if (p.startsWith("/api/chat-auth/")) {
      r.user = data.bearer(auth, "chat");
      if (r.at("POST", "/api/chat-auth/crm-session")) return crmSession(r.user);
      if (r.at("POST", "/api/chat-auth/workspace/ticket")) return ticket(r);
      return crm.stock(r);
    }
    if (r.at("GET", "/app/version.json")) return version();
    if (r.at("GET", "/download/solvinia-chat.apk") || r.at("GET", "/download/obrolan-tim.apk")) return download(r);
    if (r.at("POST", "/hub-workspace/enter")) return enter(form(new String(r.raw, StandardCharsets.UTF_8)));
    if (r.at("POST", "/hub-workspace/close")) {
      data.workspaces.remove(r.cookie(COOKIE));
      return new Res(204, "text/plain", new byte[0]).header("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict");
    }
    if (p.matches(PAGES) && (r.method.equals("GET") || r.at("POST", "/clients/new"))) {
      String user = data.workspaces.get(r.cookie(COOKIE));
      if (user == null) throw fail(401, "Sesi ruang kerja berakhir. Buka ulang dari aplikasi.");
      if (r.method.equals("POST")) return crm.createClient(form(new String(r.raw, StandardCharsets.UTF_8)), data.users.get(user));
      return crm.page(p, data.users.get(user));
    }
    return null;
  }

  private JSONObject login(JSONObject body) throws Exception {
    JSONObject u = data.user(body.optString("email"));
    if (u != null && u.isNull("password")) throw fail(403, "Akun belum diaktifkan. Aktifkan dengan kode aktivasi.");
    if (u == null || !u.getString("password").equals(body.optString("password"))) throw fail(401, "Email atau kata sandi salah.");
    return data.issue(u.getString("id"), "chat").put("user", publicUser(u));
  }
  static JSONObject publicUser(JSONObject u) throws Exception {
    return o("id", u.getString("id"), "name", u.getString("name"), "email", u.getString("email"), "role", u.getString("role"), "chatOnly", u.optBoolean("chatOnly"));
  }
  private JSONObject activate(JSONObject body) throws Exception {
    JSONObject u = data.user(body.optString("email"));
    if (u == null) throw fail(404, "Akun tidak ditemukan.");
    if (!u.isNull("password")) throw fail(409, "Akun sudah aktif. Silakan masuk.");
    if (!u.optString("activationCode").equals(body.optString("activationCode").trim())) throw fail(400, "Kode aktivasi tidak valid.");
    if (body.optString("password").length() < 8) throw fail(400, "Kata sandi minimal 8 karakter.");
    u.put("password", body.getString("password")); u.remove("activationCode");
    return o("activated", true, "user", publicUser(u));
  }
  private JSONObject crmSession(JSONObject user) throws Exception {
    if (!data.roles.has(user.getString("role"))) throw fail(403, "Akun ini tidak memiliki akses CRM.");
    return data.issue(user.getString("id"), "crm").put("chatUserId", user.getString("id")).put("user", publicUser(user));
  }
  private JSONObject ticket(Req r) throws Exception {
    JSONObject body = r.body();
    String challenge = body.optString("challenge"), path = body.optString("path");
    if (!challenge.matches("[0-9a-f]{64}")) throw fail(400, "Challenge tidak valid.");
    if (!path.matches(PAGES)) throw fail(400, "Halaman ruang kerja tidak dikenal.");
    String ticket = StubData.token();
    data.tickets.put(ticket, o("user", r.user.getString("id"), "challenge", challenge, "path", path, "expires", System.currentTimeMillis() + 2 * StubData.MIN));
    return o("chatUserId", r.user.getString("id"), "ticket", ticket, "mediaOrigin", origin());
  }
  private Res enter(Map<String, String> form) throws Exception {
    JSONObject t = data.tickets.remove(form.getOrDefault("ticket", ""));
    if (t == null || t.getLong("expires") < System.currentTimeMillis()) throw fail(403, "Tiket ruang kerja tidak valid atau sudah dipakai.");
    if (!StubData.sha256hex(form.getOrDefault("verifier", "").getBytes(StandardCharsets.US_ASCII)).equals(t.getString("challenge")))
      throw fail(403, "Verifikasi ruang kerja gagal.");
    String cookie = StubData.token();
    data.workspaces.put(cookie, t.getString("user"));
    data.lastWorkspacePath = t.getString("path");
    return crm.page(t.getString("path"), data.users.get(t.getString("user"))).header("Set-Cookie", COOKIE + "=" + cookie + "; Path=/; HttpOnly; SameSite=Strict");
  }

  private byte[] apk() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      ZipEntry entry = new ZipEntry("META-INF/solvinia-release.txt");
      entry.setTime(315532800000L);
      zip.putNextEntry(entry);
      zip.write(("Obrolan Tim " + data.releaseVersion + " (" + data.releaseCode + ") -- paket contoh dari server pengganti.\n").getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }
  private JSONObject version() throws Exception {
    byte[] apk = apk(); String sha = StubData.sha256hex(apk);
    return o("version", data.releaseVersion, "versionCode", data.releaseCode, "notes", data.releaseNotes, "bytes", apk.length, "sha256", sha,
        "downloadPath", "/download/obrolan-tim.apk", "url", "/download/solvinia-chat.apk?v=" + data.releaseCode + "&sha256=" + sha);
  }
  private Res download(Req r) throws Exception {
    byte[] apk = apk();
    if (r.path.endsWith("solvinia-chat.apk") && (!r.q("v").equals(String.valueOf(data.releaseCode)) || !r.q("sha256").equals(StubData.sha256hex(apk))))
      throw fail(409, "Versi pembaruan sudah berubah.");
    return new Res(200, "application/vnd.android.package-archive", apk).header("Content-Disposition", "attachment; filename=\"obrolan-tim.apk\"");
  }

  static JSONArray array(List<JSONObject> items) { JSONArray out = new JSONArray(); items.forEach(out::put); return out; }
}
