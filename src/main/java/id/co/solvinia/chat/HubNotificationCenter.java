/*
 * Shows a full-screen dialog of chat notifications. Channel data is fetched from the team chat API
 * on one background thread, passed to a NotificationCenterModel, and the list is rebuilt on the
 * main thread by render. Loads run on show, every 15 seconds, on manual refresh and after read
 * marks are saved, and a shared requestVersion counter makes late responses drop out. "Mark all
 * read" holds the model's cursors for 5 seconds behind an undo bar, then posts one read request
 * per entry and cancels matching system notifications. While marks are held or being written, rows
 * are drawn as already read. Closing flushes held marks, stops the timers and shuts down the
 * worker.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubNotificationCenter {
  private final Activity activity;
  private final ChatStyle style;
  private final ApiClient api;
  /**
   * Captured once; valid() fails as soon as the store reports a different generation, so every
   * later callback, load and commit stops acting on this screen.
   */
  private final String generation;
  private final Actions actions;
  /**
   * Main-thread handler for the refresh loop and the delayed commit; all mutable fields below are
   * read and written on the main thread only.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs loads and read writes in submission order, so a reload queued after a
   * commit only runs once that commit's POSTs have finished.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final NotificationCenterModel model = new NotificationCenterModel();
  private final Dialog dialog;
  private final LinearLayout root, filters, rows, undoBar, footer;
  private final ScrollView scroll;
  private final TextView summary, undoText, readAll;
  private final HashMap<String, TextView> filterLabels = new HashMap<>();
  private final HashMap<String, UnreadCountView> filterBadges = new HashMap<>();
  /**
   * One of the tab keys "all", "unread" or "mention", passed straight to model.visible.
   */
  private String filter = "all";
  /**
   * Bumped by each load, by markAll and by close; a load result is applied only if the version it
   * captured still matches.
   */
  private long requestVersion;
  private boolean closed, loading, loaded, writing;
  /**
   * Channel key to message id cursor awaiting commit; non-null means the undo window is open.
   */
  private LinkedHashMap<String, String> pending;
  /**
   * Kept in a field so undo, close and commitPending can cancel exactly this scheduled instance.
   */
  private final Runnable commit = this::commitPending;
  /**
   * Reschedules itself every 15 seconds until closed; ticks that arrive while a load, undo window
   * or write is active are skipped by load, but the loop keeps running.
   */
  private final Runnable refreshLoop = new Runnable() {
    @Override public void run() {
      if (closed) return;
      load(false);
      handler.postDelayed(this, 15_000L);
    }
  };

  interface Actions {
    /**
     * Called after the center has closed itself, with the row's entry.
     */
    void open(NotificationCenterModel.Entry entry);
    /**
     * Receives the raw channels array after each successful load.
     */
    void changed(JSONArray channels);
  }

  /**
   * Builds the whole view tree once; the render call at the end shows the loading placeholder
   * because loaded is still false.
   */
  HubNotificationCenter(Activity activity, ChatStyle style, ApiClient api, Actions actions) {
    this.activity = activity;
    this.style = style;
    this.api = api;
    generation = api.store.generation();
    this.actions = actions;
    dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
    // Back presses and other dismissals go through close, so held read marks are still committed.
    dialog.setOnDismissListener(v -> close());
    root = column();
    root.setBackgroundColor(style.surface);
    root.setFitsSystemWindows(true);
    dialog.setContentView(root);

    LinearLayout header = column();
    header.setPadding(dp(17), dp(8), dp(17), dp(17));
    header.setBackgroundColor(style.navyDeep);
    root.addView(header, lp(-1, -2));
    LinearLayout bar = line();
    bar.addView(style.icon(R.drawable.ic_arrow_left, "Kembali", style.surface, style.navyDeep, this::close), lp(dp(44), dp(44)));
    ImageView brand = new ImageView(activity);
    brand.setImageResource(R.drawable.ic_hub_brand);
    brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams bp = lp(dp(27), dp(30)); bp.leftMargin = dp(10); bar.addView(brand, bp);
    TextView title = text("Pusat Kerja", 13, 600, style.surface);
    bp = lp(0, -2, 1); bp.leftMargin = dp(9); bar.addView(title, bp);
    bar.addView(style.icon(R.drawable.ic_history, "Muat ulang notifikasi", style.surface, style.navyDeep, () -> load(true)), lp(dp(44), dp(44)));
    header.addView(bar);
    TextView heading = text("Notifikasi", 25, 600, style.surface);
    heading.setTypeface(HomeTypography.display(activity, 600));
    heading.setLetterSpacing(-0.025f);
    bp = lp(-1, -2); bp.topMargin = dp(10); header.addView(heading, bp);
    summary = text("Memuat notifikasi…", 14, 500, style.line);
    summary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    bp = lp(-1, -2); bp.topMargin = dp(6); header.addView(summary, bp);

    HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
    tabScroll.setHorizontalScrollBarEnabled(false);
    filters = line();
    filters.setPadding(dp(18), dp(17), dp(18), dp(14));
    tabScroll.addView(filters);
    root.addView(tabScroll, lp(-1, -2));
    // The keys given here are the only values filter can take.
    tab("all", "Semua"); tab("unread", "Belum dibaca"); tab("mention", "@ Anda");
    divider(root, 0);

    scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    rows = column();
    scroll.addView(rows);
    // Zero height with weight 1 lets the list take all space between the header tabs and the
    // footer.
    root.addView(scroll, lp(-1, 0, 1));

    undoBar = line();
    undoBar.setPadding(dp(15), dp(9), dp(12), dp(9));
    undoBar.setBackground(style.shape(style.navyDeep, 13, 0));
    undoText = text("Ditandai dibaca · menyimpan dalam 5 dtk", 12, 500, style.surface);
    undoBar.addView(undoText, lp(0, -2, 1));
    TextView undo = text("Urungkan", 13, 700, style.gold);
    undo.setGravity(Gravity.CENTER); undo.setMinHeight(dp(44)); undo.setPadding(dp(8), 0, dp(8), 0);
    click(undo, this::undo); undoBar.addView(undo);
    bp = lp(-1, -2); bp.setMargins(dp(16), dp(8), dp(16), dp(8)); root.addView(undoBar, bp);
    // Stays hidden until markAll opens an undo window.
    undoBar.setVisibility(View.GONE);
    divider(root, 0);
    footer = column();
    footer.setPadding(dp(14), dp(7), dp(14), dp(11));
    readAll = text("✓✓  Tandai semua dibaca", 13, 700, style.navy);
    readAll.setGravity(Gravity.CENTER); readAll.setMinHeight(dp(48));
    click(readAll, this::markAll); footer.addView(readAll, lp(-1, -2));
    root.addView(footer, lp(-1, -2));
    render();
  }

  /**
   * A closed center cannot be shown again because its worker has been shut down. After showing,
   * loads immediately and schedules the first periodic refresh 15 seconds later.
   */
  void show() {
    if (closed) return;
    dialog.show();
    Window w = dialog.getWindow();
    if (w != null) {
      w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      w.setStatusBarColor(style.navyDeep); w.setNavigationBarColor(style.surface);
      w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    load(true); handler.postDelayed(refreshLoop, 15_000L);
  }
  void close() {
    if (closed) return;
    // Callbacks are removed before commitPending so the delayed commit cannot run a second time;
    // the commit is queued before worker.shutdown, which still lets already submitted tasks
    // finish.
    handler.removeCallbacks(refreshLoop); handler.removeCallbacks(commit); commitPending();
    // Bumping the version makes any in-flight load result return early.
    closed = true; requestVersion++; if (dialog.isShowing()) dialog.dismiss(); worker.shutdown();
  }

  private boolean valid() {
    return !closed && !activity.isFinishing() && !activity.isDestroyed() && generation.equals(api.store.generation());
  }

  private void tab(String key, String label) {
    LinearLayout t = line();
    t.setGravity(Gravity.CENTER); t.setPadding(dp(13), dp(6), dp(13), dp(6));
    t.setMinimumHeight(dp(44));
    TextView l = text(label, 13, 600, style.muted); t.addView(l); filterLabels.put(key, l);
    UnreadCountView count = new UnreadCountView(style, 10, 19, style.navy, style.chrome, 0);
    LinearLayout.LayoutParams bp = lp(ViewGroup.LayoutParams.WRAP_CONTENT, -2);
    bp.leftMargin = dp(6); t.addView(count, bp); filterBadges.put(key, count);
    bp = lp(ViewGroup.LayoutParams.WRAP_CONTENT, -2); bp.rightMargin = dp(7);
    filters.addView(t, bp); t.setTag(key); t.setContentDescription(label);
    // Switching tabs only re-filters the loaded model; no network request is made.
    click(t, () -> { filter = key; render(); scroll.smoothScrollTo(0, 0); });
  }

  private void load(boolean manual) {
    // Loads are skipped during an undo window or a write so server unread counts cannot overwrite
    // the optimistic view before marks are saved.
    if (!valid() || loading || pending != null || writing) return;
    loading = true; long version = ++requestVersion;
    // Only the first load clears the screen to a placeholder; later refreshes keep the current
    // list until new data arrives.
    if (!loaded) { summary.setText("Memuat notifikasi…"); render(); }
    worker.execute(() -> {
      try {
        JSONArray channels = (JSONArray) api.jsonForGeneration(generation, "GET",
            "/api/team-chat/channels?inbox=1&notificationCenter=1", null);
        activity.runOnUiThread(() -> {
          // Stale results are ignored without touching loading; markAll and close, the other
          // places that bump the version, handle that flag themselves.
          if (!valid() || version != requestVersion) return;
          loading = false; loaded = true; model.accept(channels); actions.changed(channels); render();
        });
      } catch (Exception e) {
        activity.runOnUiThread(() -> {
          if (!valid() || version != requestVersion) return;
          loading = false;
          // With no data yet, a failure shows an error with a retry button; once data exists, the
          // last list stays and only a manual refresh reports the failure.
          if (!loaded) {
            rows.removeAllViews();
            empty("Notifikasi belum dapat dimuat", "Periksa koneksi, lalu ketuk muat ulang.", true);
            summary.setText("Periksa koneksi Anda");
          } else {
            render();
            if (manual) toast("Pembaruan belum dapat dimuat. Data terakhir tetap tersedia.");
          }
        });
      }
    });
  }

  // Read marks are held back for a few seconds so the user can undo them.
  private void markAll() {
    // Needs loaded data and no other undo window or write in progress.
    if (!valid() || writing || pending != null || !loaded) return;
    pending = model.cursors();
    // An empty cursor map means nothing is unread, so no undo window is opened.
    if (pending.isEmpty()) { pending = null; return; }
    // Discards any load in flight so it cannot replace the optimistic state; loading is reset here
    // because that load's callback will now return before doing so.
    requestVersion++; loading = false;
    undoBar.setVisibility(View.VISIBLE); render(); handler.postDelayed(commit, 5_000L);
  }

  private void undo() {
    // Once writing has started, the marks are already being sent and cannot be undone.
    if (pending == null || writing) return; handler.removeCallbacks(commit); pending = null;
    undoBar.setVisibility(View.GONE); render(); toast("Status baca belum diubah.");
  }

  private void commitPending() {
    // Pending is taken and cleared first, so a second call from close or the delayed runnable
    // finds null and posts nothing twice.
    LinkedHashMap<String, String> values = pending; if (values == null) return;
    pending = null; writing = true; handler.removeCallbacks(commit); undoBar.setVisibility(View.GONE);
    readAll.setText("Menyimpan status baca…"); readAll.setEnabled(false);
    worker.execute(() -> {
      int failed = 0;
      for (Map.Entry<String, String> e : values.entrySet()) {
        // If the generation changes mid-batch, the remaining entries are skipped and not counted
        // as failures.
        if (!generation.equals(api.store.generation())) break;
        try {
          JSONObject result = (JSONObject) api.jsonForGeneration(generation, "POST",
              "/api/team-chat/channels/" + Uri.encode(e.getKey()) + "/read",
              new JSONObject().put("messageId", e.getValue()));
          // System notifications are keyed by the channel key's hashCode; optInt yields 0 when
          // unreadCount is absent, so such a response also cancels the notification.
          if (result.optInt("unreadCount") == 0) {
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(e.getKey().hashCode());
          }
        } catch (Exception ignored) { failed++; }
      }
      int fail = failed;
      activity.runOnUiThread(() -> {
        // writing is cleared before the validity check so the flag never stays set. The label is
        // restored here because render does not reset its text.
        writing = false; if (!valid()) return; readAll.setText("✓✓  Tandai semua dibaca");
        if (fail > 0) toast("Sebagian status baca belum tersimpan. Silakan coba lagi.");
        // Reloading replaces the optimistic view with server state; manual is true so a failed
        // reload is reported.
        load(true);
      });
    });
  }

  private void render() {
    if (closed) return;
    // Pending or in-flight read marks are shown as already read.
    boolean optimistic = pending != null || writing;
    int unread = model.unread(optimistic);
    summary.setText(loaded ? unread + " pembaruan belum dibaca · khusus untuk Anda" : "Memuat notifikasi…");
    // The unread tab shows the total unread count, the mention tab shows mention count, and "all"
    // always gets 0, so its badge stays hidden.
    for (String key : filterLabels.keySet()) {
      TextView label = filterLabels.get(key); LinearLayout tab = (LinearLayout) label.getParent();
      boolean selected = key.equals(filter); tab.setSelected(selected);
      tab.setBackground(style.ripple(selected ? style.navy : style.surface, 24, selected ? style.navy : style.chrome2));
      label.setTextColor(selected ? style.surface : style.muted);
      UnreadCountView badge = filterBadges.get(key);
      int count = key.equals("unread") ? unread : key.equals("mention") ? model.mentions(optimistic) : 0;
      badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE); badge.setText(UnreadBadge.label(count));
      badge.setContentDescription(count + " belum dibaca");
      tab.setContentDescription(label.getText() + ", " + count + " belum dibaca" + (selected ? ", dipilih" : ""));
    }
    // Disabled while marks are held or saving, and when nothing is unread; 45% alpha signals the
    // disabled state.
    readAll.setEnabled(loaded && unread > 0 && !writing && !optimistic); readAll.setAlpha(readAll.isEnabled() ? 1 : .45f);
    // Every render rebuilds all rows from the model.
    rows.removeAllViews();
    if (!loaded) { empty("Memuat notifikasi", "Mengambil pembaruan untuk akun Anda.", false); return; }
    List<NotificationCenterModel.Entry> visible = model.visible(filter, optimistic);
    if (visible.isEmpty()) {
      empty(filter.equals("all") ? "Belum ada notifikasi" : filter.equals("mention") ? "Tidak ada mention baru" : "Semua sudah terbaca",
          filter.equals("all") ? "Pesan dan pembaruan proyek akan muncul di sini." : "Notifikasi baru akan muncul saat ada pembaruan untuk Anda.", false);
      return;
    }
    // A header is added whenever an entry's day label differs from the previous one, so entries of
    // the same day must be adjacent to get a single header.
    String section = "";
    for (NotificationCenterModel.Entry e : visible) {
      String day = day(e.at); if (!day.equals(section)) { section(day); section = day; } notice(e, optimistic);
    }
  }
  private void section(String label) {
    TextView t = text(label.toUpperCase(new Locale("id")), 11, 700, style.muted);
    t.setLetterSpacing(.1f); t.setPadding(dp(21), dp(20), dp(21), dp(9)); rows.addView(t);
  }
  private void notice(NotificationCenterModel.Entry e, boolean optimistic) {
    LinearLayout row = line(); row.setGravity(Gravity.TOP); row.setPadding(dp(20), dp(16), dp(20), dp(16));
    row.setBackground(style.ripple(style.surface, 0, 0)); rows.addView(row, lp(-1, -2));
    // Mentions get a navy tile with an "@" mark, "ready" gets the soft progress colour, and all
    // other kinds get the chrome colour.
    int iconFill = e.kind.equals("mention") ? style.navy : e.kind.equals("ready") ? activity.getColor(R.color.hp_progress_soft) : style.chrome;
    int ink = e.kind.equals("mention") ? style.surface : e.kind.equals("ready") ? activity.getColor(R.color.hp_progress_green_ink) : style.navy;
    FrameLayout iconWrap = new FrameLayout(activity); iconWrap.setBackground(style.shape(iconFill, 14, 0));
    if (e.kind.equals("mention")) {
      TextView mark = text("@", 25, 700, ink); mark.setGravity(Gravity.CENTER);
      iconWrap.addView(mark, new FrameLayout.LayoutParams(-1, -1));
    } else {
      ImageView icon = new ImageView(activity);
      icon.setImageResource(e.kind.equals("ready") || e.kind.equals("shipment") ? R.drawable.ic_package
          : e.kind.equals("update") ? R.drawable.ic_hub_kanban : R.drawable.ic_home_message_square);
      icon.setImageTintList(ColorStateList.valueOf(ink)); iconWrap.addView(icon, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
    }
    iconWrap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(iconWrap, lp(dp(42), dp(42)));
    LinearLayout main = column(); LinearLayout.LayoutParams mp = lp(0, -2, 1); mp.leftMargin = dp(12);
    row.addView(main, mp);
    LinearLayout topRow = line();
    TextView label = text(e.label, 11, 700, style.navy);
    label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END);
    topRow.addView(label, lp(0, -2, 1));
    TextView time = text(time(e.at), 11, 400, style.muted); mp = lp(-2, -2); mp.leftMargin = dp(8);
    topRow.addView(time, mp); main.addView(topRow);
    // Bold only for unread entries outside the optimistic state, matching the badge below.
    TextView title = text(e.title, 16, e.unread > 0 && !optimistic ? 700 : 600, style.onSurface);
    title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); add(main, title, 5);
    // Any leading "PO" prefix is stripped before one is added, so both "PO 123" and "123" display
    // as "PO 123".
    if (!e.po.isEmpty()) { TextView po = text("PO " + e.po.replaceFirst("^PO\\s+", ""), 10, 400, style.muted); po.setTypeface(style.mono); po.setMaxLines(1); po.setEllipsize(TextUtils.TruncateAt.MIDDLE); add(main, po, 5); }
    LinearLayout bottomRow = line(); TextView preview = text(e.preview(), 14, 400, style.muted);
    preview.setMaxLines(2); preview.setEllipsize(TextUtils.TruncateAt.END); bottomRow.addView(preview, lp(0, -2, 1));
    if (e.unread > 0 && !optimistic) {
      UnreadCountView badge = new UnreadCountView(style, 10, 21, style.surface, style.navy, 0); badge.setText(UnreadBadge.label(e.unread));
      LinearLayout.LayoutParams bp = lp(-2, -2); bp.leftMargin = dp(10); bottomRow.addView(badge, bp);
    }
    add(main, bottomRow, 6);
    // Only these three kinds get an explicit action line.
    if (e.kind.equals("mention") || e.kind.equals("ready") || e.kind.equals("shipment")) add(main, text(e.action() + "  →", 12, 700, style.navy), 10);
    row.setContentDescription(e.label + ". " + e.title + ". " + e.preview() + ". "
        + (optimistic ? 0 : e.unread) + " belum dibaca. " + e.action());
    // Closing first commits held marks and stops refreshes before the host opens the entry.
    click(row, () -> { if (!valid()) return; close(); actions.open(e); });
    // 74dp inset equals 20dp row padding plus 42dp icon plus 12dp text margin, so the divider
    // starts under the text column.
    divider(rows, 74);
  }
  private void empty(String title, String body, boolean retry) {
    LinearLayout box = column(); box.setGravity(Gravity.CENTER); box.setPadding(dp(28), dp(65), dp(28), dp(35));
    TextView mark = text(retry ? "!" : "✓", 28, 600, style.navy); mark.setGravity(Gravity.CENTER);
    mark.setBackground(style.shape(style.chrome, 20, 0)); box.addView(mark, lp(dp(60), dp(60)));
    TextView t = text(title, 19, 700, style.onSurface); t.setGravity(Gravity.CENTER); add(box, t, 16);
    TextView b = text(body, 14, 400, style.muted); b.setGravity(Gravity.CENTER); add(box, b, 9);
    // Only the error state offers a retry, which runs a manual load.
    if (retry) { TextView reload = text("Muat ulang", 14, 700, style.navy); reload.setGravity(Gravity.CENTER); reload.setMinHeight(dp(48)); click(reload, () -> load(true)); add(box, reload, 12); }
    rows.addView(box, lp(-1, -2));
  }

  /**
   * Labels a timestamp by local calendar day: today gives "Hari ini", yesterday gives "Kemarin",
   * older dates give Indonesian text like "3 Mei 2024"; failures fall back to "Sebelumnya".
   */
  private static String day(long millis) {
    try {
      LocalDate date = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
      LocalDate today = LocalDate.now();
      if (date.equals(today)) return "Hari ini";
      if (date.equals(today.minusDays(1))) return "Kemarin";
      return date.format(DateTimeFormatter.ofPattern("d MMM yyyy", new Locale("id")));
    } catch (Exception ignored) { return "Sebelumnya"; }
  }
  private static String time(long millis) {
    // Future timestamps clamp to 0 minutes and show "Baru saja". For example, 90 minutes ago gives
    // 90 / 60 = "1 jam", and 1,440 minutes or more switch to a date.
    long minutes = Math.max(0, (System.currentTimeMillis() - millis) / 60_000);
    if (minutes < 1) return "Baru saja";
    if (minutes < 60) return minutes + " mnt";
    if (minutes < 1_440) return (minutes / 60) + " jam";
    try { return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM", new Locale("id"))); }
    catch (Exception ignored) { return ""; }
  }

  private TextView text(String value, int sp, int weight, int color) {
    // Padding is cleared so spacing comes only from the layout margins set by callers.
    TextView t = style.text(value, sp, color); t.setPadding(0, 0, 0, 0);
    t.setTypeface(HomeTypography.body(activity, weight)); return t;
  }
  private void click(View view, Runnable action) { view.setFocusable(true); view.setClickable(true); view.setOnClickListener(v -> action.run()); }
  private void toast(String value) { if (!activity.isFinishing()) Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }
  /**
   * A positive start also adds a 20dp right margin, giving inset row dividers; 0 gives a
   * full-width rule.
   */
  private void divider(LinearLayout parent, int start) { View d = new View(activity); d.setBackgroundColor(style.chrome2); LinearLayout.LayoutParams p = lp(-1, dp(1)); p.leftMargin = dp(start); if (start > 0) p.rightMargin = dp(20); parent.addView(d, p); }
  private LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
  private LinearLayout line() { LinearLayout l = new LinearLayout(activity); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
  private void add(LinearLayout parent, View child, int top) { LinearLayout.LayoutParams p = lp(-1, -2); p.topMargin = dp(top); parent.addView(child, p); }
  private int dp(float v) { return style.dp(v); }
  /**
   * Callers pass -1 for MATCH_PARENT and -2 for WRAP_CONTENT.
   */
  private LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
  private LinearLayout.LayoutParams lp(int w, int h, float weight) { return new LinearLayout.LayoutParams(w, h, weight); }
}
