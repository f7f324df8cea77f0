package id.co.solvinia.chat;

import android.widget.LinearLayout;

import org.json.JSONObject;

/** PLACEHOLDER: the conversation screen (issue 6 replaces this). */
final class ConversationView extends LinearLayout {
  ConversationView(MainActivity activity, JSONObject chat, String messageId, boolean focus) { super(activity); }
  void refresh() {}
  void close() {}
  void updateSummary(JSONObject summary) {}
}
