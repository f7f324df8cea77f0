package id.co.solvinia.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The saved session, server and generation. Every caller makes a new instance, so all state lives
 * in the "solvinia-chat" preferences.
 */
final class SessionStore {
  final SharedPreferences prefs;
  SessionStore(Context context) { prefs = context.getSharedPreferences("solvinia-chat", Context.MODE_PRIVATE); }
  /** A stored previous server reads as the default one. */
  String server() {
    String value = prefs.getString("server", "");
    if (value.isEmpty() || value.equals(BuildConfig.PREVIOUS_SERVER)) return BuildConfig.DEFAULT_SERVER;
    try { return ServerPolicy.normalize(value); } catch (IllegalArgumentException invalid) { return BuildConfig.DEFAULT_SERVER; }
  }
  void server(String value) { prefs.edit().putString("server", ServerPolicy.normalize(value)).putString("generation", UUID.randomUUID().toString()).remove("cursor").commit(); }
  /** Changes on clear() and server(..), never on save(), so work started for an old session can tell. */
  String generation() {
    synchronized (ApiClient.AUTH_LOCK) {
      String value = prefs.getString("generation", "");
      if (value.isEmpty()) { value = UUID.randomUUID().toString(); prefs.edit().putString("generation", value).commit(); }
      return value;
    }
  }
  JSONObject read() { try { return new JSONObject(prefs.getString("session", "{}")); } catch (Exception damaged) { return new JSONObject(); } }
  void save(JSONObject session) { prefs.edit().putString("session", session.toString()).commit(); }
  /** Keeps the push installation, the FCM token and the "setting:" keys. */
  void clear() { prefs.edit().remove("session").remove("cursor").remove("pushBinding").putString("generation", UUID.randomUUID().toString()).commit(); }
  boolean loggedIn() { return !read().optString("accessToken").isEmpty(); }
  String userId() { JSONObject user = read().optJSONObject("user"); return user == null ? "" : user.optString("id"); }
  void notificationSessionStarted() { prefs.edit().putLong("notificationEnabledAt", System.currentTimeMillis()).remove("cursor").commit(); }
}
