/*
 * Stores per-account chat settings in the session's shared preferences. Every key is prefixed with
 * the push scope, or "unconfigured" when no server is set, and the user id. This keeps different
 * accounts' mute, preview and image settings apart.
 */
package id.co.solvinia.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

final class ChatPreferences {
  final SharedPreferences prefs;
  private final String prefix;

  ChatPreferences(Context context) {
    SessionStore session = new SessionStore(context);
    prefs = session.prefs;
    prefix =
        "setting:"
            + (session.server().isEmpty() ? "unconfigured" : PushCoordinator.scope(session))
            + ":"
            + session.userId()
            + ":";
  }

  boolean bool(String key, boolean fallback) {
    return prefs.getBoolean(prefix + key, fallback);
  }

  void put(String key, boolean value) {
    // commit writes synchronously, so a value put here is on disk before the call returns.
    prefs.edit().putBoolean(prefix + key, value).commit();
  }

  String value(String key, String fallback) {
    return prefs.getString(prefix + key, fallback);
  }

  void put(String key, String value) {
    prefs.edit().putString(prefix + key, value).commit();
  }

  static float textScale(Context context) {
    // Read from the separate "solvinia-chat" file without the account prefix, so text size is
    // device-wide. For example, "large" gives 1.15 and any unknown value gives 1.
    String size =
        context.getSharedPreferences("solvinia-chat", Context.MODE_PRIVATE)
            .getString("uiTextSize", "normal");
    return size.equals("largest") ? 1.30f : size.equals("large") ? 1.15f : 1f;
  }

  boolean accepts(String channel, String type) {
    return accepts(channel, type, false);
  }

  boolean accepts(String channel, String type, boolean mentioned) {
    // A mention overrides a conversation mute, but the per-kind notify toggle still applies.
    return (mentioned || !bool("mute:" + channel, false))
        && bool("notify:" + ConversationListView.validKind(type), true);
  }

  boolean autoImages(Context context) {
    // The default is "wifi". Any value other than "never" or "always" also means Wi-Fi only, and
    // no active network gives false.
    String policy = value("imageDownload", "wifi");
    if (policy.equals("never")) return false;
    if (policy.equals("always")) return true;
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
    return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
  }
}
