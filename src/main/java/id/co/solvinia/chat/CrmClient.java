/*
 * Talks to the CRM mobile API with a bearer session stored under the "crm" key of the SessionStore
 * root. json() is the entry point: ensure() gets a CRM session from the chat server when none is
 * stored, raw() does the HTTP exchange, and a 401 leads to one refresh or a new session and then a
 * single retry. Reads and writes of the stored session happen under LOCK, while most network calls
 * run outside it. Generation snapshots are compared afterwards so that results belonging to a
 * previous account or server are rejected.
 */
package id.co.solvinia.chat;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrmClient {
  /**
   * This is the same monitor as ApiClient.AUTH_LOCK, so CRM session edits here are serialized with
   * any code that holds that lock.
   */
  private static final Object LOCK = ApiClient.AUTH_LOCK;
  /**
   * Serializes ensure() so concurrent callers don't each request a CRM session; a later caller
   * finds signedIn() true and returns.
   */
  private static final Object SSO_LOCK = new Object();
  final SessionStore store;
  private final ApiClient chat;
  CrmClient(Context context) { store = new SessionStore(context); chat = new ApiClient(context); }
  boolean signedIn() { return !session().optString("accessToken").isEmpty(); }
  /**
   * A missing "crm" entry yields an empty object, so callers can use optString without null checks
   * and see an empty token.
   */
  private JSONObject session() { var value = store.read().optJSONObject("crm"); return value == null ? new JSONObject() : value; }
  private Object raw(String server, String method, String path, JSONObject body, String token) throws Exception {
    // Only a relative path made of plain URL characters passes, and ".." or "://" anywhere is
    // refused, which keeps the request under /api/mobile-crm on the stored server.
    if (!path.matches("/[A-Za-z0-9_/?=&%:.+-]*") || path.contains("..") || path.contains("://")) throw new Exception("Alamat CRM tidak valid.");
    var connection = (HttpURLConnection) new URL(ServerPolicy.normalize(server) + "/api/mobile-crm" + path).openConnection();
    // Redirects are not followed, so a 3xx reply counts as a non-2xx status and is thrown below.
    connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(15000); connection.setReadTimeout(45000);
    connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "SolviniaHub/Android");
    // An empty token sends no Authorization header; the /refresh call relies on this.
    if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      if (body != null) {
        var bytes = body.toString().getBytes(StandardCharsets.UTF_8); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(bytes.length); try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      int status = connection.getResponseCode(); var text = new String(ApiClient.bytes(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), 6291456), StandardCharsets.UTF_8);
      // The message is the JSON body's "error" field when present; a non-JSON body keeps the
      // generic HTTP text.
      if (status < 200 || status >= 300) { var message = "CRM mengembalikan HTTP " + status; try { message = new JSONObject(text).optString("error", message); } catch (Exception ignored) {} throw new ApiClient.ApiError(status, message); }
      // A body starting with "[" parses as a JSONArray and anything else as a JSONObject, so an
      // empty 2xx body throws a JSONException.
      return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    } finally { connection.disconnect(); }
  }
  private void ensure() throws Exception {
    synchronized (SSO_LOCK) {
      String generation; String user;
      synchronized (LOCK) {
        if (signedIn()) {
          return;
        }
        // The snapshot is taken under LOCK so the check after the request can detect an account or
        // server switch during the network call.
        generation = store.generation(); user = store.userId();
        if (!store.loggedIn()) throw new ApiClient.ApiError(401, "Silakan masuk ke Solvinia Hub.");
      }
      var crm = (JSONObject) chat.jsonForGeneration(generation, "POST", "/api/chat-auth/crm-session", new JSONObject());
      synchronized (LOCK) {
        if (!generation.equals(store.generation()) || !user.equals(store.userId())) throw new ApiClient.ApiError(409, "Akun atau server telah berubah.");
        // The getString and getJSONObject calls throw if the access token, refresh token or user
        // is missing, so an incomplete session is not saved.
        if (!user.equals(crm.optString("chatUserId"))) throw new ApiClient.ApiError(409, "Akun CRM tidak sesuai sesi Solvinia Hub."); crm.getString("accessToken"); crm.getString("refreshToken"); crm.getJSONObject("user");
        var root = store.read(); root.put("crm", crm); store.save(root);
      }
    }
  }
  /**
   * The token may still be empty if another thread cleared the session between ensure() and this
   * snapshot.
   */
  Object json(String method, String path, JSONObject body) throws Exception { ensure(); String generation, server, token; synchronized (LOCK) { generation = store.generation(); server = store.server(); token = session().optString("accessToken"); if (token.isEmpty()) throw new ApiClient.ApiError(401, "Aktifkan sesi CRM terlebih dahulu."); }
    Object result; try { result = raw(server, method, path, body, token); } catch (ApiClient.ApiError failure) { if (failure.status != 401) throw failure;
      // Refreshes only if the stored token is still the one that failed; if another thread already
      // replaced it, that newer token is reused. The refresh runs while holding LOCK. A refresh
      // 401 or 403 clears the session; 403 and other errors propagate, while 401 falls through
      // with an empty token.
      synchronized (LOCK) { if (!generation.equals(store.generation())) throw new ApiClient.ApiError(409, "Akun atau server telah berubah."); var current = session(); if (current.optString("accessToken").isEmpty()) throw new ApiClient.ApiError(401, "Aktifkan sesi CRM terlebih dahulu."); if (current.optString("accessToken").equals(token)) { try { var refreshed = (JSONObject) raw(server, "POST", "/refresh", new JSONObject().put("refreshToken", current.getString("refreshToken")), ""); current.put("accessToken", refreshed.getString("accessToken")).put("refreshToken", refreshed.getString("refreshToken")); var root = store.read(); root.put("crm", current); store.save(root); } catch (ApiClient.ApiError refreshFailure) { if (refreshFailure.status == 401 || refreshFailure.status == 403) clear(); if (refreshFailure.status != 401) throw refreshFailure; } } token = session().optString("accessToken"); }
      // An empty token means the session was cleared, so ensure() fetches a new one before the
      // single retry; a failure of that retry, including another 401, is thrown.
      if (token.isEmpty()) { ensure(); synchronized (LOCK) { if (!generation.equals(store.generation())) throw new ApiClient.ApiError(409, "Akun atau server telah berubah."); token = session().optString("accessToken"); } } result = raw(server, method, path, body, token); }
    // The result is discarded if the account or server changed, or the CRM session was cleared,
    // during the call.
    synchronized (LOCK) {
      if (!generation.equals(store.generation())) throw new ApiClient.ApiError(409, "Akun atau server telah berubah.");
      if (session().optString("accessToken").isEmpty()) throw new ApiClient.ApiError(401, "Sesi CRM telah berakhir.");
    }
    return result;
  }
  void logout() {
    var generation = store.generation(); if (!signedIn()) return;
    // Failures are swallowed; the finally block still clears the local CRM session unless the
    // store generation changed in the meantime.
    try {
      // An authenticated request runs first so that an expired access token gets refreshed before
      // the logout call sends it.
      json("GET", "/me", null);
      JSONObject value; String server;
      synchronized (LOCK) { if (!generation.equals(store.generation())) return; value = session(); server = store.server(); }
      raw(server, "POST", "/logout", new JSONObject().put("refreshToken", value.optString("refreshToken")), value.optString("accessToken"));
    } catch (Exception ignored) {} finally { synchronized (LOCK) { if (generation.equals(store.generation())) clear(); } }
  }
  /**
   * Takes LOCK itself (reentrant when already held) and ignores store errors, so refresh handling
   * and finally blocks can call it without a new failure.
   */
  private void clear() {
    synchronized (LOCK) { try { var root = store.read(); root.remove("crm"); store.save(root); } catch (Exception ignored) {} }
  }
}
