/*
 * Shows a bottom-sheet dialog that lists a project's update events, fetched from the server in
 * pages of 30, and marks unread events as read once they have been mostly visible on screen.
 * Network calls run on one single-thread worker, and their results are applied to views and sets
 * back on the UI thread. observe adds visible unread cards to pending and schedules saveRead.
 * saveRead posts at most 100 ids per request and chains until pending is empty. Dismissing the
 * dialog sets closed and triggers a final save, after which the worker is shut down.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProjectUpdatesPanel {
    private final Activity activity;
    private final ChatStyle style;
    private final ApiClient api;
    private final String generation;
    private final String projectId;
    private final String name;
    private final Changed changed;
    private Dialog dialog;
    private ScrollView scroll;
    private LinearLayout events;
    private TextView status;
    private Button retry, more;
    /**
     * One thread runs both page loads and read POSTs, so the two never hit the network at the same
     * time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Card views keyed by event id, in insertion order; the keys also drop items that arrive again
     * in a later page.
     */
    private final LinkedHashMap<String, View> cards = new LinkedHashMap<>();
    /**
     * Ids seen on screen but not yet confirmed read; saveRead drains this set and puts ids back
     * when a request fails.
     */
    private final LinkedHashSet<String> pending = new LinkedHashSet<>();
    /**
     * Ids the server reported unread in the loaded pages; observe only considers cards whose id is
     * in this set.
     */
    private final LinkedHashSet<String> unread = new LinkedHashSet<>();
    /**
     * Paging token from the last response; empty means there is no older page to request.
     */
    private String cursor = "";
    /**
     * loading blocks overlapping loads, sending allows one read POST at a time, readFailed stops
     * automatic saves until retry, and saveScheduled keeps saveVisible from being posted twice.
     */
    private boolean loading, closed, sending, readFailed, saveScheduled;
    private int unreadCount;
    /**
     * Clears the flag before saving so that observe can schedule the next batch.
     */
    private final Runnable saveVisible = () -> { saveScheduled = false; saveRead(); };
    /**
     * Polls every 400 ms while the panel is open and current, catching visibility that the scroll
     * and layout listeners miss; it stops by not reposting itself.
     */
    private final Runnable watchVisibility = new Runnable() { public void run() { if (!closed && scroll != null && current()) { observe(); scroll.postDelayed(this, 400L); } } };

    /**
     * Receives the summary object from each successful read save; optJSONObject yields null when
     * the response has none.
     */
    interface Changed { void changed(JSONObject summary); }
    ProjectUpdatesPanel(Activity activity, ChatStyle style, ApiClient api, String generation, String projectId, String name, Changed changed) {
        this.activity = activity; this.style = style; this.api = api; this.generation = generation; this.projectId = projectId; this.name = name; this.changed = changed;
    }
    /**
     * Goes through the dismiss listener set in show, so a final read save still runs; before show,
     * dialog is null and nothing happens.
     */
    void close() { if (dialog != null && dialog.isShowing()) dialog.dismiss(); }
    /**
     * False once the activity is finishing or destroyed, or once the store's generation differs
     * from the one this panel was built for.
     */
    private boolean current() { return !activity.isFinishing() && !activity.isDestroyed() && generation.equals(api.store.generation()); }
    void show() {
        dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = column(); sheet.setPadding(style.dp(20), style.dp(14), style.dp(20), style.dp(20));
        sheet.setBackground(style.shape(style.surface, 22, 0));
        View handle = new View(activity); handle.setBackground(style.shape(style.line, 3, 0));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(style.dp(36), style.dp(4)); hp.gravity = Gravity.CENTER_HORIZONTAL; hp.bottomMargin = style.dp(14); sheet.addView(handle, hp);
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text("Pembaruan proyek", 21, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View close = style.icon(R.drawable.ic_x, "Tutup pembaruan", style.onSurface, style.surface, () -> dialog.dismiss());
        top.addView(close, new LinearLayout.LayoutParams(style.dp(44), style.dp(44))); sheet.addView(top);
        TextView subject = text(name, 13, false); subject.setTextColor(style.muted); sheet.addView(subject);
        space(sheet, 14); status = text("Memuat pembaruan…", 14, true); status.setTextColor(style.navy); sheet.addView(status);
        // Retry clears readFailed first, because observe never schedules a save while it is set.
        retry = style.button("Coba simpan status dibaca", false, () -> { readFailed = false; retry.setVisibility(View.GONE); saveRead(); }); retry.setVisibility(View.GONE);
        sheet.addView(retry, new LinearLayout.LayoutParams(-1, style.dp(48))); space(sheet, 12);
        scroll = new ScrollView(activity); scroll.setFillViewport(true); events = column(); scroll.addView(events); sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        scroll.getViewTreeObserver().addOnScrollChangedListener(this::observe);
        // New cards or resizing can reveal cards without any scroll; posting defers observe until
        // layout has finished, so heights and rects are final.
        scroll.addOnLayoutChangeListener((view, left, top2, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> scroll.post(this::observe));
        // Observes one last time so cards visible right now are queued before the dismiss listener
        // saves.
        Button done = style.button("Selesai membaca", true, () -> { observe(); dialog.dismiss(); }); done.setTextColor(style.surface); done.setBackground(style.shape(style.navy, 14, 0)); done.setStateListAnimator(null); done.setElevation(0);
        sheet.addView(done, new LinearLayout.LayoutParams(-1, style.dp(48))); dialog.setContentView(sheet);
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0.38f); window.setGravity(Gravity.BOTTOM); }
        // Sets closed first so that load and observe stop, cancels queued runnables, then saves
        // whatever is pending.
        dialog.setOnDismissListener(d -> { closed = true; scroll.removeCallbacks(saveVisible); scroll.removeCallbacks(watchVisibility); saveScheduled = false; saveRead(); }); dialog.show();
        // Sheet height is 88% of the display, e.g. 2000 px gives 1760 px; the first load and the
        // visibility poll start only after the dialog is showing.
        if (window != null) window.setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.88f)); load(false); scroll.post(watchVisibility);
    }
    /**
     * A failed save message takes priority over the unread count.
     */
    private void paintStatus() { status.setText(readFailed ? "Status dibaca belum tersimpan. Coba lagi." : unreadCount > 0 ? unreadCount + " pembaruan belum dibaca" : "Semua pembaruan sudah dibaca"); }
    /**
     * older=false reloads the newest page and resets cards and unread; older=true appends the page
     * after cursor. Returns at once while a load is running or after close.
     */
    private void load(boolean older) {
        if (loading || closed) return; loading = true;
        // E.g. projectId p1 with cursor "a b" gives
        // /api/team-chat/projects/p1/updates?take=30&cursor=a%20b; without older the cursor is
        // omitted.
        String path = "/api/team-chat/projects/" + projectId + "/updates?take=30" + ((older && !cursor.isEmpty()) ? "&cursor=" + Uri.encode(cursor) : "");
        worker.execute(() -> {
            try {
                JSONObject result = (JSONObject) api.jsonForGeneration(generation, "GET", path, null);
                activity.runOnUiThread(() -> {
                    // loading is reset only here, after the staleness check. The old "more" button
                    // is removed so that a new one can be appended after the new cards.
                    if (closed || !current()) return; loading = false; if (!older) { events.removeAllViews(); cards.clear(); unread.clear(); } if (more != null) events.removeView(more); JSONArray items = result.optJSONArray("items");
                    // Items whose id is already carded are skipped entirely, so their unread state
                    // is not re-added.
                    if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null && !cards.containsKey(item.optString("id"))) { event(item); if (item.optBoolean("unread")) unread.add(item.optString("id")); } }
                    // The count comes from the server, so it covers pages not yet loaded, not just
                    // the cards on screen.
                    unreadCount = result.optInt("updateUnreadCount"); paintStatus(); if (cards.isEmpty()) events.addView(text("Belum ada pembaruan produksi yang tercatat.", 15, false));
                    // A null or absent nextCursor becomes empty and no "more" button is added;
                    // observe runs 150 ms later so new cards have been laid out.
                    cursor = result.isNull("nextCursor") ? "" : result.optString("nextCursor"); if (!cursor.isEmpty()) { more = style.button("Muat pembaruan sebelumnya", false, () -> load(true)); events.addView(more, new LinearLayout.LayoutParams(-1, style.dp(48))); } scroll.postDelayed(this::observe, 150L);
                });
            } catch (Exception ignored) { activity.runOnUiThread(() -> { if (closed || !current()) return; loading = false; status.setText("Pembaruan belum dapat dimuat."); if (more != null) events.removeView(more); more = style.button("Coba lagi", false, () -> load(older)); events.addView(more, new LinearLayout.LayoutParams(-1, style.dp(48))); }); }
        });
    }
    /**
     * Only one request is in flight at a time; a call made while sending returns, and the success
     * path calls again to pick up ids added meanwhile. E.g. 250 pending ids go out as 100, 100 and
     * 50.
     */
    private void saveRead() {
        scroll.removeCallbacks(saveVisible); saveScheduled = false; if (sending) return;
        // With nothing to send or a changed session, the worker is shut down only if the panel has
        // closed.
        if (pending.isEmpty() || !generation.equals(api.store.generation())) { if (closed) worker.shutdown(); return; }
        // Takes the first 100 in insertion order and removes them from pending before the request
        // starts.
        ArrayList<String> ids = new ArrayList<>(pending); while (ids.size() > 100) ids.remove(ids.size() - 1); pending.removeAll(ids); sending = true;
        worker.execute(() -> {
            // pending.removeAll is repeated because observe can re-add these ids during the
            // request while they are still in unread. While open, the loop continues only if more
            // are pending; once closed it always recurses, which sends the rest or shuts the
            // worker down.
            try { JSONArray array = new JSONArray(); for (String id : ids) array.put(id); JSONObject result = (JSONObject) api.jsonForGeneration(generation, "POST", "/api/team-chat/projects/" + projectId + "/updates/read", new JSONObject().put("ids", array)); activity.runOnUiThread(() -> { sending = false; if (!current()) { if (closed) worker.shutdown(); return; } unread.removeAll(ids); pending.removeAll(ids); unreadCount = result.optInt("updateUnreadCount"); readFailed = false; retry.setVisibility(View.GONE); for (String id : ids) { View card = cards.get(id); if (card != null) { View label = card.findViewWithTag("unread-label"); if (label != null) label.setVisibility(View.GONE); } } paintStatus(); changed.changed(result.optJSONObject("summary")); if (!closed && pending.isEmpty()) return; saveRead(); });
            } catch (Exception ignored) { activity.runOnUiThread(() -> { sending = false; pending.addAll(ids); readFailed = true; if (current()) { if (!closed) { paintStatus(); retry.setVisibility(View.VISIBLE); } else Toast.makeText(activity, "Status dibaca belum tersimpan. Buka pembaruan untuk mencoba lagi.", Toast.LENGTH_LONG).show(); } if (closed) worker.shutdown(); }); }
        });
    }
    /**
     * Builds one card (title, time, summary, changed fields, author line, unread badge, divider),
     * appends it to events, and registers it in cards by id.
     */
    private void event(JSONObject item) {
        LinearLayout card = column(); card.setPadding(0, style.dp(9), 0, style.dp(16));
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.TOP); row.addView(text(item.optString("title", "Pembaruan produksi"), 16, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView time = text(ChatResourcesView.date(item.optString("occurredAt")), 11, false); time.setTextColor(style.muted); time.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(style.dp(95), -2); tp.leftMargin = style.dp(9); row.addView(time, tp); card.addView(row);
        space(card, 6); card.addView(text(item.optString("summary"), 15, false));
        // before and after are both null when detail is absent, which skips the field diff.
        JSONObject before = item.optJSONObject("detail") == null ? null : item.optJSONObject("detail").optJSONObject("before"), after = item.optJSONObject("detail") == null ? null : item.optJSONObject("detail").optJSONObject("after");
        if (before != null && after != null) {
            // Field keys mapped to display labels in output order; qty is left out for
            // ProductionTransaction events.
            LinkedHashMap<String, String> fields = new LinkedHashMap<>(); fields.put("name", "Nama proyek"); fields.put("dueDate", "Target selesai"); fields.put("startDate", "Tanggal mulai"); fields.put("status", "Status"); fields.put("totalQty", "Jumlah pesanan"); fields.put("maklunVendorQty", "Selesai di vendor"); fields.put("progress", "Progres (%)"); fields.put("inboundQty", "Jumlah diterima"); if (!item.optString("kind").equals("ProductionTransaction")) fields.put("qty", "Jumlah input"); fields.put("targetQty", "Target pekerjaan"); fields.put("size", "Ukuran"); fields.put("stage", "Tahap"); fields.put("division", "Divisi"); fields.put("method", "Metode kirim");
            // A line is shown only for keys whose raw values differ, e.g. status "open" to "done"
            // gives "Status: open → done".
            for (Map.Entry<String, String> field : fields.entrySet()) { String key = field.getKey(); if (!Objects.equals(before.opt(key), after.opt(key))) { space(card, 5); card.addView(text(field.getValue() + ": " + value(before, key) + " → " + value(after, key), 13, false)); } }
            // These keys only announce that something changed, without showing values; the
            // material keys share one message and all others fall back to the notes message.
            for (String key : new String[] { "imageRevision", "materialPlanChanged", "materialActualChanged", "marketingId", "operatorId", "notesChanged", "descriptionChanged", "cancelReasonChanged", "procurementNoteChanged", "followupNotesChanged", "voidReasonChanged" }) if (!Objects.equals(before.opt(key), after.opt(key))) { space(card, 5); card.addView(text(key.equals("imageRevision") ? "Foto PO diperbarui" : key.equals("marketingId") ? "Penanggung jawab marketing diperbarui" : key.equals("operatorId") ? "Pelaksana diperbarui" : key.equals("materialPlanChanged") || key.equals("materialActualChanged") ? "Rincian bahan diperbarui" : "Catatan diperbarui", 13, false)); }
        }
        // The recorder's name wins, then the operator's; with neither, a fixed label is shown.
        space(card, 8); String recorder = item.isNull("recordedByName") ? "" : item.optString("recordedByName"), operator = item.isNull("operatorName") ? "" : item.optString("operatorName"); TextView meta = text(!recorder.isEmpty() ? "Dicatat: " + recorder : operator.isEmpty() ? "GarmentPro" : "Pelaksana: " + operator, 12, false); meta.setTextColor(style.muted); card.addView(meta);
        // The tag lets saveRead find and hide this badge once the id is saved as read.
        if (item.optBoolean("unread")) { TextView unreadView = text("Baru", 11, true); unreadView.setTag("unread-label"); unreadView.setTextColor(style.navy); space(card, 5); card.addView(unreadView); }
        View line = new View(activity); line.setBackgroundColor(style.line); space(card, 13); card.addView(line, new LinearLayout.LayoutParams(-1, style.dp(1)));
        events.addView(card, new LinearLayout.LayoutParams(-1, -2)); cards.put(item.optString("id"), card);
    }
    /**
     * org.json isNull is also true for a missing key, so absent and null values both show the
     * placeholder; keys ending in Date are formatted.
     */
    private String value(JSONObject object, String key) { if (object.isNull(key)) return "Belum ditetapkan"; String value = object.optString(key); if (key.endsWith("Date")) value = ChatResourcesView.date(value); return value; }
    // Queues unread cards that are mostly visible in the scroll area, then saves them after a short delay.
    private void observe() {
        if (closed || scroll == null || !dialog.isShowing() || !current() || !scroll.isShown() || scroll.getWindowVisibility() != View.VISIBLE) return; Rect container = new Rect(); if (!scroll.getGlobalVisibleRect(container)) return;
        // A card counts once its visible part reaches the smaller of 65% of its height and 80% of
        // the scroll height. E.g. a 300 px card in a 1000 px view needs 195 px visible; a 2000 px
        // card needs 800 px.
        for (Map.Entry<String, View> entry : cards.entrySet()) { if (!unread.contains(entry.getKey())) continue; Rect item = new Rect(); View card = entry.getValue(); if (card.getHeight() <= 0 || !card.getGlobalVisibleRect(item) || !item.intersect(container)) continue; if (item.height() >= Math.min(card.getHeight() * .65f, scroll.getHeight() * .8f)) pending.add(entry.getKey()); }
        // The 250 ms delay batches ids seen during continuous scrolling into one save.
        if (!pending.isEmpty() && !readFailed && !sending && !saveScheduled) { saveScheduled = true; scroll.postDelayed(saveVisible, 250L); }
    }
    private LinearLayout column() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private TextView text(String value, int size, boolean bold) { TextView v = style.text(value, size, style.onSurface); v.setSingleLine(false); v.setTypeface(bold ? style.semibold : style.regular); v.setIncludeFontPadding(false); return v; }
    /**
     * Adds a 1 px wide blank view as vertical spacing.
     */
    private void space(LinearLayout parent, int height) { parent.addView(new View(activity), new LinearLayout.LayoutParams(1, style.dp(height))); }
}
