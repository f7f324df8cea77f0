/*
 * Shows the inbox as a scrolling column of rows, one per conversation, loaded off the main thread
 * and rebuilt in full on each load. The constructor shows a loading notice and calls refresh(),
 * which reads the channel list on a single worker thread and posts the result back to the UI
 * thread. MainActivity can also call show() directly with an inbox it fetched itself. Each row
 * shows the name, a preview of the last message and an unread badge, and a tap opens the
 * conversation through the activity. After close() the worker is stopped and any result still
 * pending is ignored.
 */
package id.co.solvinia.chat;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The inbox: one row per conversation with its last message and unread count. */
final class ConversationListView extends LinearLayout {
  private final MainActivity activity;
  private final ChatStyle style;
  /**
   * A single thread, so overlapping refreshes run one after another in the order they were
   * submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final LinearLayout rows;
  /**
   * closed is set by close() so late results are dropped. shown records that an inbox has been
   * drawn, so a later failed refresh keeps that list instead of replacing it with the retry
   * notice.
   */
  private boolean closed, shown;

  ConversationListView(MainActivity activity) {
    super(activity);
    this.activity = activity;
    style = activity.style;
    setOrientation(VERTICAL);
    setBackgroundColor(style.surface);
    ScrollView scroll = new ScrollView(activity);
    rows = new LinearLayout(activity); rows.setOrientation(VERTICAL);
    scroll.addView(rows);
    addView(scroll, new LayoutParams(-1, -1));
    notice("Memuat percakapan…", false);
    refresh();
  }

  /** Reloads the inbox; results from another session or after close() are dropped. */
  void refresh() {
    if (closed) return;
    // The session generation is read before the request and compared again on the UI thread, so an
    // inbox fetched before a sign-out or account switch is never drawn.
    String generation = activity.api.store.generation();
    worker.submit(() -> {
      // A thrown exception becomes the result value, so the UI thread decides. Any result that is
      // not a JSONArray is treated as a failure.
      Object value; try { value = activity.api.jsonForGeneration(generation, "GET", "/api/team-chat/channels?inbox=1", null); } catch (Exception error) { value = error; }
      Object result = value;
      activity.runOnUiThread(() -> {
        // Checked on the UI thread because close() or a session change can happen while the
        // request is in flight.
        if (closed || !generation.equals(activity.api.store.generation())) return;
        if (result instanceof JSONArray) show((JSONArray) result);
        else if (!shown) notice("Belum dapat memuat percakapan. Ketuk untuk mencoba lagi.", true);
      });
    });
  }

  void close() { closed = true; worker.shutdownNow(); }

  /** Shows an inbox read here or handed on by MainActivity. */
  void show(JSONArray channels) {
    shown = true;
    rows.removeAllViews();
    // An empty array shows a notice instead of an empty list, and still counts as shown.
    if (channels.length() == 0) { notice("Belum ada percakapan.", false); return; }
    // Entries that are not objects are skipped rather than failing the whole list.
    for (int i = 0; i < channels.length(); i++) { JSONObject chat = channels.optJSONObject(i); if (chat != null) row(chat); }
  }

  private void row(JSONObject chat) {
    LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(style.dp(16), style.dp(10), style.dp(16), style.dp(10)); row.setMinimumHeight(style.dp(64));
    row.setBackground(style.ripple(style.surface, 0, 0));
    LinearLayout main = new LinearLayout(activity); main.setOrientation(VERTICAL);
    TextView title = style.text(name(chat), 16, style.onSurface); title.setTypeface(style.semibold);
    title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); main.addView(title);
    JSONObject last = chat.optJSONObject("lastMessage");
    // Uses previewText when it is present and not null, otherwise body. With no lastMessage the
    // preview is "", which later shows the "no messages" text.
    String body = last == null ? "" : last.optString(last.isNull("previewText") ? "body" : "previewText");
    // Non-system messages with a sender name are prefixed with it, giving "<userName>: <preview>".
    // System messages keep the bare text.
    if (last != null && !last.optBoolean("isSystemMessage") && !last.optString("userName").isEmpty()) body = last.optString("userName") + ": " + body;
    TextView preview = style.text(body.isEmpty() ? "Belum ada pesan" : body, 14, style.muted); preview.setMaxLines(2); preview.setEllipsize(TextUtils.TruncateAt.END);
    main.addView(preview);
    row.addView(main, new LayoutParams(0, -2, 1));
    int unread = chat.optInt("unreadCount");
    if (unread > 0) {
      // The badge text comes from UnreadBadge.label, so large counts are formatted there, not
      // here.
      UnreadCountView badge = new UnreadCountView(style, 10, 21, style.surface, style.navy, 0); badge.setText(UnreadBadge.label(unread));
      LayoutParams params = new LayoutParams(-2, -2); params.leftMargin = style.dp(10); row.addView(badge, params);
    }
    // Screen readers hear title, preview and, when above zero, the unread count as one phrase.
    row.setContentDescription(title.getText() + ". " + preview.getText() + (unread > 0 ? ". " + unread + " belum dibaca" : ""));
    // The row passes its own JSON object, so the conversation opens with whatever fields the inbox
    // returned.
    row.setOnClickListener(view -> activity.openChannel(chat, null, false));
    rows.addView(row, new LayoutParams(-1, -2));
    // A 1dp divider follows every row, including the last.
    View divider = new View(activity); divider.setBackgroundColor(style.chrome2); rows.addView(divider, new LayoutParams(-1, style.dp(1)));
  }

  /**
   * Replaces every row with one message. With retry set, a tap shows the loading text again and
   * calls refresh().
   */
  private void notice(String message, boolean retry) {
    rows.removeAllViews();
    TextView text = style.text(message, 14, style.muted); text.setGravity(Gravity.CENTER); text.setPadding(style.dp(24), style.dp(40), style.dp(24), style.dp(24));
    if (retry) text.setOnClickListener(view -> { notice("Memuat percakapan…", false); refresh(); });
    rows.addView(text, new LayoutParams(-1, -2));
  }

  /** The display name, else the name. */
  static String name(JSONObject chat) {
    // A null or empty displayName falls back to name. If both are missing the result is "".
    String name = chat.isNull("displayName") ? "" : chat.optString("displayName");
    return name.isEmpty() ? chat.optString("name") : name;
  }

  /**
   * The kind used in "notify:<kind>" settings: "project" for PROJECT channels, "direct" for DIRECT
   * ones and "group" for every other or missing type. Matching ignores case, so a kind maps to
   * itself.
   */
  static String validKind(String type) {
    // Trims and lowercases with the root locale. For example " Direct " gives "direct", "GROUP"
    // gives "group", and null gives "" and then "group".
    String value = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
    return value.equals("project") || value.equals("direct") ? value : "group";
  }
}
