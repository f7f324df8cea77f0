package id.co.solvinia.chat;

import android.widget.LinearLayout;

import java.util.Locale;

/** The conversation list. For now it only maps channel types to notification kinds. */
final class ConversationListView extends LinearLayout {
  ConversationListView(MainActivity activity) { super(activity); }
  void refresh() {}
  void close() {}
  /**
   * The kind used in "notify:<kind>" settings: "project" for PROJECT channels, "direct" for DIRECT
   * ones and "group" for every other or missing type. Matching ignores case, so a kind maps to
   * itself.
   */
  static String validKind(String type) {
    String value = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
    return value.equals("project") || value.equals("direct") ? value : "group";
  }
}
