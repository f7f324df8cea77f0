/*
 * Keeps the @-mentions of one message composer in step with the text of an EditText. A TextWatcher
 * records each edit's range and passes it to MentionDraft, which shifts or drops tagged ranges.
 * paint then restyles the ranges that survive, and update rebuilds the suggestion list inside
 * host. Candidates are loaded on a single background thread and posted back to the main thread
 * only while the composer is open and the store generation is unchanged. Choosing a row rewrites
 * the text under the ownChange flag, and close detaches the listeners and stops the loader.
 */
package id.co.solvinia.chat;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draft owner for a single native message composer. */
final class MentionComposer implements AutoCloseable {
    private final EditText input;
    private final LinearLayout host;
    private final ChatStyle style;
    private final ApiClient api;
    private final String generation;
    private final String channel;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final MentionDraft draft = new MentionDraft();
    /**
     * afterTextChanged receives only the final Editable, so beforeTextChanged stores the edit's
     * position, the characters replaced and the characters inserted in fields for the later
     * callback to use.
     */
    private final TextWatcher watcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            editStart = start;
            removed = count;
            inserted = after;
        }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            // When the flag is set, choose has already applied this replacement to the draft
            // itself, so running draft.edit here would apply the same edit a second time.
            if (closed || ownChange) return;
            draft.edit(s.toString(), editStart, removed, inserted);
            paint();
            update();
        }
    };
    private int editStart, removed, inserted;
    private boolean ownChange, closed, loading;
    /**
     * Elapsed-real-time milliseconds of the last successful candidate load; update treats 0 as
     * never loaded, which makes the list stale.
     */
    private long loadedAt;
    private JSONArray people = new JSONArray();
    private String error = "";

    MentionComposer(EditText input, LinearLayout host, ChatStyle style, ApiClient api, String channelId, String saved) {
        this.input = input;
        this.host = host;
        this.style = style;
        this.api = api;
        channel = channelId;
        // Captured once; valid() compares it with the store's current generation, so results from
        // a request started under an older generation are dropped.
        generation = api.store.generation();
        ArrayList<MentionDraft.Entry> entries = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(saved == null ? "[]" : saved);
            // Reading up to eleven items lets restore see an over-limit list and reject it: a
            // saved array of 15 yields 11 entries, and restore discards all of them because that
            // is more than ten. A parse error or a missing key empties the list instead of keeping
            // part of it.
            for (int i = 0; i < Math.min(items.length(), 11); i++) {
                JSONObject item = items.getJSONObject(i);
                entries.add(new MentionDraft.Entry(item.getString("userId"), item.getString("name"),
                        item.getInt("start"), item.getInt("end")));
            }
        } catch (Exception ignored) { entries.clear(); }
        // restore checks each saved range against the text the EditText holds now, so a draft
        // whose text no longer matches starts with no mentions.
        draft.restore(input.getText().toString(), entries);
        input.addTextChangedListener(watcher);
        // Releasing a touch can move the caret, so update is posted to run after the EditText
        // applies the new selection; returning false leaves the touch to the EditText.
        input.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_UP) ui.post(this::update); return false; });
        host.setVisibility(View.GONE);
        paint();
    }

    String channelId() { return channel; }

    /**
     * Ranges to send with the message; snapshot first drops any range the text no longer supports,
     * and the name is left out.
     */
    JSONArray refs() {
        JSONArray out = new JSONArray();
        for (MentionDraft.Entry entry : draft.snapshot(input.getText().toString())) {
            try { out.put(new JSONObject().put("userId", entry.userId).put("start", entry.start).put("end", entry.end)); }
            catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Unlike refs, this keeps the name, because restore only accepts a range if the text there
     * reads "@" plus that name.
     */
    String save() {
        JSONArray out = new JSONArray();
        for (MentionDraft.Entry entry : draft.snapshot(input.getText().toString())) {
            try { out.put(new JSONObject().put("userId", entry.userId).put("name", entry.name)
                    .put("start", entry.start).put("end", entry.end)); }
            catch (Exception ignored) {}
        }
        return out.toString();
    }

    /**
     * Drops every mention and hides the list, without changing the input text.
     */
    void clear() { draft.clear(); host.setVisibility(View.GONE); }

    /**
     * Only spans of the two private subclasses are removed, so styling that other code put on the
     * Editable survives; each valid range is then made bold and coloured again.
     */
    private void paint() {
        Editable text = input.getText();
        for (TagWeight span : text.getSpans(0, text.length(), TagWeight.class)) text.removeSpan(span);
        for (TagColor span : text.getSpans(0, text.length(), TagColor.class)) text.removeSpan(span);
        for (MentionDraft.Entry entry : draft.snapshot(text.toString())) {
            text.setSpan(new TagWeight(), entry.start, entry.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new TagColor(style.navy), entry.start, entry.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static final class TagWeight extends StyleSpan { TagWeight() { super(Typeface.BOLD); } }
    private static final class TagColor extends ForegroundColorSpan { TagColor(int color) { super(color); } }

    /**
     * The loading flag keeps at most one request in flight; a caller that hits that guard just
     * waits for the pending result to call update.
     */
    private void load() {
        if (loading || closed) return;
        loading = true;
        error = "";
        loader.submit(() -> {
            try {
                JSONObject data = (JSONObject) api.jsonForGeneration(generation, "GET",
                    "/api/team-chat/channels/" + Uri.encode(channel) + "/mention-candidates?take=2000", null);
                JSONArray fresh = data.optJSONArray("items");
                // A response with no items array becomes an empty list, so update shows the
                // no-match row instead of asking again. Setting loadedAt starts the 90-second
                // reuse window.
                ui.post(() -> { if (!valid()) return; loading = false; people = fresh == null ? new JSONArray() : fresh; loadedAt = SystemClock.elapsedRealtime(); update(); });
            } catch (Exception ignored) {
                // On failure loadedAt is not changed, and update shows the message as a row that
                // retries when tapped.
                ui.post(() -> { if (!valid()) return; loading = false; error = "Nama belum dapat dimuat. Ketuk untuk mencoba lagi."; update(); });
            }
        });
    }

    private boolean valid() { return !closed && generation.equals(api.store.generation()); }

    /**
     * The list is hidden when there is no open @ query or the input is disabled. Otherwise it
     * shows, in this order of priority, the retry row, a loading row while the data is stale, or
     * the filtered names.
     */
    private void update() {
        if (!valid()) return;
        String text = input.getText().toString();
        int caret = input.getSelectionStart();
        int start = draft.queryStart(text, caret);
        host.removeAllViews();
        if (start < 0 || !input.isEnabled()) { host.setVisibility(View.GONE); return; }
        host.setVisibility(View.VISIBLE);
        host.setPadding(style.dp(12), style.dp(8), style.dp(12), style.dp(5));
        host.setBackground(style.shape(style.surface, 12, style.line));
        TextView header = style.text("Sebut rekan dengan @", 12, style.onSurface);
        header.setPadding(style.dp(6), 0, style.dp(6), style.dp(4)); host.addView(header);
        if (!error.isEmpty()) {
            TextView retry = style.text(error, 14, style.navy); retry.setPadding(style.dp(6), style.dp(10), style.dp(6), style.dp(10));
            retry.setOnClickListener(v -> { error = ""; load(); update(); }); host.addView(retry); return;
        }
        // Example: data loaded at 10,000 ms goes stale at 100,001 ms, and update then starts a
        // reload and shows the loading row until the result is posted.
        if (loadedAt == 0 || SystemClock.elapsedRealtime() - loadedAt > 90_000) {
            load(); host.addView(style.text("Memuat peserta…", 14, style.onSurface)); return;
        }
        // The query is the text between the @ and the caret. An empty query matches every name,
        // because contains("") is true.
        String query = text.substring(start + 1, caret).trim().toLowerCase(Locale.ROOT);
        LinearLayout rows = new LinearLayout(input.getContext()); rows.setOrientation(LinearLayout.VERTICAL); int shown = 0;
        // At most 30 rows are built. Items that are not objects, or that have an empty id or name,
        // are skipped and do not count toward that limit.
        for (int i = 0; i < people.length() && shown < 30; i++) {
            JSONObject item = people.optJSONObject(i); if (item == null) continue;
            String name = item.optString("name");
            if (!name.toLowerCase(Locale.ROOT).contains(query)) continue;
            String id = item.optString("id"); if (id.isEmpty() || name.isEmpty()) continue;
            shown++;
            LinearLayout row = new LinearLayout(input.getContext()); row.setOrientation(LinearLayout.VERTICAL);
            row.setMinimumHeight(style.dp(50)); row.setPadding(style.dp(10), style.dp(8), style.dp(10), style.dp(8));
            row.setBackground(style.ripple(style.surface, 8, style.line)); row.setFocusable(true);
            row.setContentDescription("Sebut " + name + " " + item.optString("email"));
            TextView title = style.text(name, 16, style.navy); title.setTypeface(style.semibold); row.addView(title);
            String email = item.optString("email"); if (!email.isEmpty()) row.addView(style.text(email, 12, style.onSurface));
            row.setOnClickListener(v -> choose(id, name)); rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        if (shown == 0) { host.addView(style.text("Tidak ada peserta yang cocok.", 14, style.onSurface)); return; }
        // Measuring with AT_MOST caps the list at 210dp; a shorter list keeps its natural height.
        ScrollView scroll = new ScrollView(input.getContext()) { @Override protected void onMeasure(int w, int h) {
            super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(style.dp(210), View.MeasureSpec.AT_MOST)); } };
        scroll.addView(rows); host.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    private void choose(String userId, String name) {
        if (!valid() || !input.isEnabled()) return;
        // The query start is worked out again from the current text and caret, because they may
        // have changed since the row was built.
        String text = input.getText().toString(); int caret = input.getSelectionStart();
        int start = draft.queryStart(text, caret); if (start < 0) return;
        if (!draft.canAdd(text)) { Toast.makeText(input.getContext(), "Maksimal 10 mention dalam satu pesan.", Toast.LENGTH_SHORT).show(); return; }
        // Example: for text "hi @an" with the caret at 6, start is 3; choosing "Ana" gives "hi
        // @Ana ", a mention range of 3 to 7, and a caret at 8. The trailing space ends the mention
        // so it passes the boundary check.
        String token = "@" + name + " ";
        String next = text.substring(0, start) + token + text.substring(caret);
        // A choice that would push the text past 4000 characters is ignored without a message.
        if (next.length() > 4000) return;
        // The draft is shifted and the new entry added before the Editable changes, so the draft
        // already matches the text when the replacement lands; add validates the entry against
        // next.
        draft.edit(next, start, caret - start, token.length()); draft.add(next, userId, name, start);
        ownChange = true;
        // The finally block clears ownChange even if replace throws, so later user edits still
        // reach the draft.
        try { input.getText().replace(start, caret, token); input.setSelection(start + token.length()); }
        finally { ownChange = false; }
        paint(); host.setVisibility(View.GONE);
    }

    @Override public void close() {
        // After closed is set, valid() fails, so any result that is still posted is ignored;
        // removeCallbacksAndMessages drops queued posts, and shutdownNow tries to interrupt a
        // running request.
        closed = true; input.removeTextChangedListener(watcher); input.setOnTouchListener(null);
        ui.removeCallbacksAndMessages(null); loader.shutdownNow(); host.removeAllViews(); host.setVisibility(View.GONE);
    }
}
