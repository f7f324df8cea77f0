/*
 * Builds the hub's home, menu, project list, activity list and project-creation screens inside one
 * vertical layout, and switches between them by clearing and rebuilding its views. Network work
 * runs on a pool of three threads. Mutations go through request, which sets busy and disables
 * registered inputs. Other reads go through read or homeRead, and project lists go through
 * ProjectListStore tickets. Results from request, read and homeRead are dropped unless the
 * workspace is open, serial still matches the screen that asked, and the store generation is
 * unchanged. Capabilities from the crm client's /me call decide which actions appear, while
 * navigation, headings and unread totals are handed to the Actions callback.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A LinearLayout holding the whole screen tree; start() replaces its children on each screen
 * change, so view fields refer to the current screen only where start() or the new screen resets
 * them.
 */
final class HubWorkspace extends LinearLayout {
    /**
     * Callbacks into the host: switching tabs, opening a chat channel, opening a project's
     * updates, publishing the unread total, setting the title with its back handler, marking the
     * projects tab selected from a home action, and opening settings.
     */
    interface Actions { void tab(String id); void channel(JSONObject chat, boolean focus); void updates(JSONObject project); void indicators(long unread); void heading(String label, Runnable back); void selection(String tab); void settings(); }
    /**
     * Background unit run on the worker pool; it may throw, and the exception is routed to the
     * error dialog or a status line.
     */
    interface Job { Object run() throws Exception; }
    /**
     * UI-thread continuation that receives the Job's result; an exception it throws is shown
     * through error().
     */
    interface Done { void accept(Object value) throws Exception; }

    /**
     * Two clients are used. Project lists, channels and chat opening go through chat, which is
     * tied to its store generation. Capabilities, quotes, project options, project detail and
     * project creation go through crm.
     */
    private final Activity activity; private final ChatStyle style; private final ApiClient chat; private final CrmClient crm;
    /**
     * Up to three jobs run at once. Every submitter checks closed first, because close() calls
     * shutdownNow and a shut-down executor rejects new tasks.
     */
    private final Actions actions; private final PoThumbnailLoader photos; private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * ScrollView of the current screen; the project list's scroll offset is read from it when
     * saving and restoring position.
     */
    private ScrollView projectScroll;
    /**
     * Object owned by the caller that outlives this view: close() writes list position and filters
     * into it, and the constructor reads them back.
     */
    private final JSONObject listState;
    /**
     * serial is bumped whenever the screen is rebuilt or closed, and async callbacks compare it
     * with the value they captured. busy is true only while a request mutation is in flight.
     * workspaceLaunched marks a pending return from the workspace activity, and updatesOnly is
     * passed into the project list query.
     */
    private LinearLayout content; private int serial; private boolean closed, busy, workspaceLaunched, updatesOnly;
    /**
     * Store generation at construction; once the chat store reports a different one, pending
     * results are ignored and saved list state is not restored.
     */
    private final String generation;

    /**
     * Back handler of the current sub-screen; null means a tab root, where back() goes home.
     */
    private Runnable backAction;
    /**
     * Capability map from /me, shaped group → action → boolean. It is emptied on a 403 or a failed
     * access check, which hides every gated action.
     */
    private JSONObject caps = new JSONObject();

    /**
     * Project status filter, one of the four values offered by the status bar.
     */
    private String filter = "active";
    /**
     * query is the trimmed search text; cursor is the next-page token, empty when no further page
     * exists.
     */
    private String query = "", cursor = "";
    /**
     * True once a further page has been merged; it stops the five-second poll from replacing the
     * longer list with page one.
     */
    private boolean projectPaged;
    /**
     * Scroll offset to apply after the next paint. It is set from saved state and reset to zero by
     * filter, search and toggle changes.
     */
    private int projectRestoreScroll;
    /**
     * Option lists for the project form, filled by newProject.
     */
    private JSONArray clients = new JSONArray(), csUsers = new JSONArray(), invoiceOptions = new JSONArray();
    /**
     * fixedInvoice hides the invoice picker when the form was opened from an invoice;
     * sourceInvoice is the invoice whose client and CS fill the form.
     */
    private boolean fixedInvoice;
    private JSONObject sourceInvoice;
    /**
     * Latest updates summary pushed in by the host, kept so that badges on freshly painted rows
     * can be refreshed.
     */
    private JSONObject updateSummary = new JSONObject();
    private TextView projectSummary, moduleStatus;
    /**
     * These three maps are keyed by projectId and point into rows currently on screen;
     * updateSummary walks them.
     */
    private final Map<String, TextView> updateBadges = new LinkedHashMap<>();
    private final Map<String, Button> updateLinks = new LinkedHashMap<>();
    private final Map<String, TextView> updateLatest = new LinkedHashMap<>();
    /**
     * projectItems holds all items merged so far across pages. projectCards and
     * projectFingerprints map a project key to its row and to the JSON that row was built from, so
     * unchanged rows can be reused on repaint.
     */
    private JSONArray projectItems = new JSONArray();
    private final Map<String, View> projectCards = new LinkedHashMap<>();
    private final Map<String, String> projectFingerprints = new LinkedHashMap<>();
    private TextView updateSummaryText, updateTotalCount;
    private TextView projectFreshness;
    private LinearLayout projectRows;
    private ImageView projectCreate;
    private Button moduleMore, updatesToggle;
    /**
     * projectLoading blocks overlapping page loads. projectDenied stops polling from loading after
     * a 401 or 403 until the user taps the freshness line.
     */
    private boolean projectLoading, projectDenied;
    /**
     * Paint generation: each paint and each start() increments it, and batches still queued under
     * an older value stop.
     */
    private int projectPaint;
    private ProjectFilterBar statuses, conditions;
    private TextView conditionNotice;
    /**
     * Cancellable ProjectListStore subscriptions for the list page, the condition counts and the
     * home counts.
     */
    private ProjectListStore.Ticket projectTicket, facetTicket, homeProjectsTicket;
    /**
     * Wall-clock time of the last condition-count request, used for the 30-second throttle.
     */
    private long lastFacetRead;

    /**
     * Condition filter within active or ready projects; "all" means no condition.
     */
    private String condition = "all";
    /**
     * Last counts per status and per condition, reapplied to the new filter bars when the list is
     * rebuilt.
     */
    private JSONObject projectCounts = new JSONObject(), conditionCounts = new JSONObject();
    // Polls the visible project list every five seconds; condition counts at most every 30 seconds.
    private final Runnable projectRefresh = new Runnable() { @Override public void run() { if (closed || form || !tab.equals("projects") || projectRows == null || !isShown() || getWindowVisibility() != View.VISIBLE) return; if (!projectPaged && !projectDenied && !projectLoading) loadProjectPage(false, false); if (System.currentTimeMillis() - lastFacetRead > 30_000) loadProjectFacets(); postDelayed(this, 5_000); } };
    /**
     * form is true while the project form is shown; it makes leave() ask before discarding and
     * pauses list loading. draft holds the form's values across rebuilds.
     */
    private boolean form; private JSONObject draft;
    /**
     * accessChecked is set after the first /me answer, success or failure. accessLoading prevents
     * parallel checks, crmDenied records a 403, and afterCrmLogin is the action waiting on the
     * check.
     */
    private boolean accessChecked, accessLoading, crmDenied; private Runnable afterCrmLogin;

    /**
     * Counts and the channel list, merged from several reads and painted into homeView.
     */
    private JSONObject homeData;
    private HubHomeView homeView;
    private String tab;
    /**
     * Inputs and buttons disabled while a request runs; start() clears the list together with the
     * views.
     */
    private final ArrayList<View> mutations = new ArrayList<>();
    private String clientQuery = "";

    /**
     * The "projects-ready" tab is treated as the projects tab with the ready filter preset.
     */
    HubWorkspace(Activity activity, ChatStyle style, ApiClient chat, String tab, Actions actions, JSONObject listState) {
        super(activity); this.listState = listState;
        this.activity = activity; this.style = style; this.chat = chat; crm = new CrmClient(activity);
        this.actions = actions; photos = new PoThumbnailLoader(chat); this.tab = tab.equals("projects-ready") ? "projects" : tab;
        // The default filter follows the requested tab; saved state may override it on the next
        // line.
        filter = tab.equals("projects-ready") ? "ready" : "active"; generation = chat.store.generation();
        // Saved filters are reused only when they were saved under the same store generation, so
        // state from another generation starts fresh.
        if (generation.equals(listState.optString("generation"))) { filter = listState.optString("status", "active"); condition = listState.optString("condition", "all"); query = listState.optString("query", ""); updatesOnly = listState.optBoolean("updatesOnly"); }
        // An explicit ready request wins over restored state: a saved "completed" filter followed
        // by projects-ready still shows ready with no condition.
        if (tab.equals("projects-ready")) { filter = "ready"; condition = "all"; }
        // Scroll is restored whatever the generation; paintProjectRows consumes it once.
        projectRestoreScroll = listState.optInt("scrollY", 0);
        // The first screen is painted before access is known. resolveCrm then repaints it, or only
        // reveals the create button on the list, once capabilities arrive.
        setOrientation(VERTICAL); setBackgroundColor(style.chrome); screen(); resolveCrm();
    }

    /**
     * Applies an updates summary to the updates bar and to every registered row badge, link and
     * latest-update label.
     */
    void updateSummary(JSONObject summary) {
        updateSummary = summary;
        // If the server reports updates as unavailable while the list shows only updated projects,
        // the filter is dropped and the list is reloaded from page one. The rebuild is posted, and
        // it re-checks closed and form when it runs.
        if (summary.has("available") && !summary.optBoolean("available") && updatesOnly) { updatesOnly = false; if (tab.equals("projects") && !form && updateSummaryText != null && updateSummaryText.isAttachedToWindow()) post(() -> { if (!closed && !form) { cursor = ""; projectRestoreScroll = 0; projectList(false); } }); }
        // The bar text gives the project count or says everything is read. The total bubble hides
        // at zero, and the text and toggle hide when updates are not available.
        if (updateSummaryText != null) { updateSummaryText.setText(summary.optInt("projects") > 0 ? "Pembaruan di " + summary.optInt("projects") + " proyek" : "Semua pembaruan sudah dibaca"); if (updateTotalCount != null) { updateTotalCount.setText(UnreadBadge.label(summary.optInt("total"))); updateTotalCount.setVisibility(summary.optLong("total") > 0 ? View.VISIBLE : View.GONE); } updateSummaryText.setVisibility(summary.optBoolean("available") ? View.VISIBLE : View.GONE); if (updatesToggle != null) updatesToggle.setVisibility(summary.optBoolean("available") ? View.VISIBLE : View.GONE); }
        JSONObject byProject = summary.optJSONObject("byProject");
        for (Map.Entry<String, TextView> badge : updateBadges.entrySet()) {
            JSONObject project = byProject == null ? null : byProject.optJSONObject(badge.getKey());
            // Projects missing from byProject count as zero, which hides their badge.
            int unread = project == null ? 0 : project.optInt("updateUnreadCount");
            badge.getValue().setText(UnreadBadge.label(unread));
            // Three-digit counts get a wider circle, scaled up but never down by font scale: 120
            // unread at font scale 1.3 gives round(30 × 1.3) = 39.
            int diameter = Math.round((unread > 99 ? 30 : 26) * Math.max(1f, activity.getResources().getConfiguration().fontScale));
            badge.getValue().setLayoutParams(new FrameLayout.LayoutParams(style.dp(diameter), style.dp(diameter), Gravity.CENTER));
            // The corner value is half the diameter by integer division (19 for 39), which keeps
            // the badge round.
            badge.getValue().setBackground(style.shape(style.navy, diameter / 2, 0));
            badge.getValue().setVisibility(unread > 0 ? VISIBLE : GONE);
            // The badge's parent is the 44dp frame built in projectRow. Hiding the frame removes
            // the empty tap target, and its description carries the count for screen readers.
            View badgeFrame = (View) badge.getValue().getParent(); badgeFrame.setVisibility(unread > 0 ? VISIBLE : GONE); badgeFrame.setContentDescription(unread + " pembaruan proyek belum dibaca");
            // The link shows only when updates are available and the key consists of letters,
            // digits, underscore and hyphen, matching the check in projectRow.
            Button link = updateLinks.get(badge.getKey()); if (link != null) { link.setText(unread > 0 ? "Lihat " + unread + " pembaruan baru" : "Lihat riwayat perubahan"); link.setVisibility(summary.optBoolean("available") && badge.getKey().matches("[A-Za-z0-9_-]+") ? VISIBLE : GONE); }
            TextView latestLabel = updateLatest.get(badge.getKey()); JSONObject latest = project == null ? null : project.optJSONObject("latestUpdate");
            // The label is only filled here, never hidden; a project without latestUpdate keeps
            // its previous text.
            if (latestLabel != null && latest != null) { latestLabel.setText(latest.optString("title") + " · " + latest.optString("summary")); latestLabel.setVisibility(VISIBLE); }
        }
    }

    /**
     * Runs the sub-screen's back handler. At a tab root it goes home through leave, so a running
     * request or an open form is respected.
     */
    void back() {
        if (backAction != null) backAction.run();
        else leave(() -> actions.tab("home"));
    }
    /**
     * Keeps the local back handler and the host's heading in step.
     */
    private void heading(String label, Runnable back) { backAction = back; actions.heading(label, back); }
    /**
     * Cancelling the form returns to the source invoice in the workspace when the form was opened
     * from one; otherwise it returns to page one of the list.
     */
    private void cancelProject() { leave(() -> { form = false; if (fixedInvoice && sourceInvoice != null) moduleDetail("invoices", sourceInvoice.optString("id")); else projectList(false); }); }

    /**
     * Only the projects tab saves state, and scrollY is zero when no list was on screen. Reads
     * stop first, then closed and serial change so that queued UI callbacks drop their results,
     * and finally the pool is interrupted.
     */
    void close() { if (tab.equals("projects")) try { listState.put("scrollY", projectScroll != null && projectRows != null ? projectScroll.getScrollY() : 0).put("generation", generation).put("status", filter).put("condition", condition).put("query", query).put("updatesOnly", updatesOnly); } catch (Exception ignored) {} stopProjectReads(); photos.close(); closed = true; serial++; worker.shutdownNow(); }
    /**
     * True only at the home root with no sub-screen back handler.
     */
    boolean atHome() { return tab.equals("home") && backAction == null; }

    /**
     * Blocks navigation while a request runs. With the form open it asks for confirmation first
     * and runs action only from the positive button.
     */
    void leave(Runnable action) { if (busy) { toast("Tunggu proses selesai."); return; } if (form) new AlertDialog.Builder(activity).setTitle("Batalkan pengisian proyek?").setMessage("Isian yang belum disimpan akan dibuang.").setNegativeButton("Lanjut mengisi", null).setPositiveButton("Batalkan", (d, which) -> action.run()).show(); else action.run(); }
    /**
     * A missing group or action counts as not allowed, so an empty caps object denies everything.
     */
    private boolean can(String group, String action) { JSONObject item = caps.optJSONObject(group); return item != null && item.optBoolean(action); }
    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }

    // Runs a mutation off the UI thread while the editable views stay disabled.
    private void request(Job job, Done done) {
        // Ignored while another mutation runs, so a double tap submits once; the ticket captures
        // the serial of the screen that asked.
        if (closed || busy) return; busy = true; for (View view : mutations) view.setEnabled(false);
        int ticket = serial; worker.submit(() -> { try { Object value = job.run(); activity.runOnUiThread(() -> {
            // The result is discarded when the workspace is closed, the screen was rebuilt (serial
            // moved on), or the store generation changed. busy is cleared first in every case.
            busy = false; for (View view : mutations) view.setEnabled(true);
            if (closed || ticket != serial || !generation.equals(chat.store.generation())) return;
            // The project-list store is invalidated before done runs, whichever screen done opens
            // next.
            ProjectListStore.invalidate(chat); try { done.accept(value); } catch (Exception error) { error(error); }
        }); } catch (Exception error) { activity.runOnUiThread(() -> { busy = false; for (View view : mutations) view.setEnabled(true); if (closed || ticket != serial || !generation.equals(chat.store.generation())) return; error(error); }); } });
    }

    /**
     * Like request but without busy or input locking. On failure it also resets the list status
     * line and re-enables the more button before showing the error.
     */
    private void read(Job job, Done done) {
        if (closed) return; int ticket = serial; worker.submit(() -> { try { Object value = job.run(); activity.runOnUiThread(() -> {
            if (closed || ticket != serial || !generation.equals(chat.store.generation())) return; try { done.accept(value); } catch (Exception error) { error(error); }
        }); } catch (Exception error) { activity.runOnUiThread(() -> { if (closed || ticket != serial || !generation.equals(chat.store.generation())) return; if (moduleStatus != null) moduleStatus.setText("Belum dapat memuat daftar. Coba lagi."); if (moduleMore != null) moduleMore.setEnabled(true); error(error); }); } });
    }

    /**
     * The job must return a JSONObject patch. Its keys are merged into homeData and the home view
     * is repainted, so parallel reads each fill their own fields.
     */
    private void homeRead(Job job) {
        if (closed) return; int ticket = serial; worker.submit(() -> { try { JSONObject patch = (JSONObject) job.run(); activity.runOnUiThread(() -> {
            if (closed || ticket != serial || homeView == null || !generation.equals(chat.store.generation())) return;
            // homeData is non-null here because homeView is only set by home(), which creates
            // homeData first.
            try { Iterator<String> keys = patch.keys(); while (keys.hasNext()) { String key = keys.next(); homeData.put(key, patch.get(key)); } paintHome(); } catch (Exception error) { error(error); }
        }); } catch (Exception error) { activity.runOnUiThread(() -> { if (!closed && ticket == serial && homeView != null && generation.equals(chat.store.generation())) toast("Sebagian data belum dapat dimuat. Buka kembali untuk mencoba lagi."); }); } });
    }

    /**
     * A 403 drops all capabilities, so gated actions disappear on the next repaint. The dialog
     * shows the exception message or a fallback text.
     */
    private void error(Exception error) {
        if (error instanceof ApiClient.ApiError && ((ApiClient.ApiError) error).status == 403) caps = new JSONObject();
        new AlertDialog.Builder(activity).setTitle("Belum berhasil").setMessage(error.getMessage() == null ? "Data belum tersedia." : error.getMessage()).setPositiveButton("Tutup", null).show();
    }

    /**
     * Prepares a new screen: cancels list reads, forgets cached rows, and bumps projectPaint and
     * serial so pending paints and results for the old screen are ignored. It also clears
     * mutations.
     */
    private void start() {
        stopProjectReads(); projectRows = null; projectCreate = null; projectFreshness = null; projectCards.clear(); projectFingerprints.clear(); projectItems = new JSONArray(); projectPaged = false; projectPaint++; homeView = null;
        moduleStatus = null; moduleMore = null; heading(tab.equals("home") ? "Nirwana Hub" : tab.equals("projects") ? "Proyek" : "Menu", null); serial++; mutations.clear(); removeAllViews();
        // Each screen gets a fresh ScrollView with a padded vertical content column that the
        // helper methods append to.
        ScrollView scroll = new ScrollView(activity); projectScroll = scroll; scroll.setFillViewport(true); content = new LinearLayout(activity); content.setOrientation(VERTICAL); content.setPadding(style.dp(14), style.dp(12), style.dp(14), style.dp(24));
        scroll.addView(content); addView(scroll, new LayoutParams(-1, -1));
    }

    /**
     * These helpers append straight to content, so they can only be used after start().
     */
    private void text(String value, int size, boolean heading) { TextView view = style.text(value, size, style.onSurface); if (heading) view.setTypeface(HomeTypography.display(activity, 700)); content.addView(view); }
    private void small(String value) { content.addView(style.text(value, 13, style.muted)); }
    private void space(int value) { View view = new View(activity); content.addView(view, new LinearLayout.LayoutParams(1, style.dp(value))); }

    /**
     * Every button is registered in mutations and starts disabled if a request is already running.
     */
    private Button button(String value, boolean primary, Runnable action) { Button button = style.button(value, primary, action); if (primary) { button.setTextColor(style.surface); button.setBackground(style.ripple(style.navy, 13, 0)); } button.setStateListAnimator(null); button.setElevation(0); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = style.dp(10); content.addView(button, p); mutations.add(button); button.setEnabled(!busy); return button; }

    private void row(String title, String subtitle, Runnable action) {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(VERTICAL); row.setPadding(style.dp(6), style.dp(16), style.dp(6), style.dp(16));
        TextView label = style.text(title, 16, style.onSurface); label.setTypeface(style.semibold); row.addView(label);
        // Taps are ignored while a request runs.
        if (!subtitle.isEmpty()) row.addView(style.text(subtitle, 14, style.muted)); row.setBackground(style.ripple(style.surface, 8, 0)); row.setFocusable(true); row.setOnClickListener(v -> { if (!busy) action.run(); });
        content.addView(row, new LinearLayout.LayoutParams(-1, -2)); View line = new View(activity); line.setBackgroundColor(style.line); content.addView(line, new LinearLayout.LayoutParams(-1, style.dp(1)));
    }

    /**
     * Leaves form mode and paints the root of the current tab; any tab other than home and menu
     * shows the project list.
     */
    private void screen() { form = false; if (tab.equals("home")) home(); else if (tab.equals("menu")) menu(); else projectList(false); }
    /**
     * Decides whether home offers sales features. It is never true after a 403 from the access
     * check. Otherwise any of three capabilities is enough, or a user who is not chat-only and has
     * a role in the fixed list. A FINANCE user with no caps qualifies; a chatOnly one with no caps
     * does not.
     */
    private boolean commercial() {
        JSONObject me = chat.store.read().optJSONObject("user");
        String role = me == null ? "" : me.optString("role");
        return !crmDenied && (can("quotation", "view") || can("klien", "view") || can("proyek", "create") || me != null && !me.optBoolean("chatOnly") && Arrays.asList("OWNER", "CS_AE", "FINANCE", "KEPALA_PRODUKSI").contains(role));
    }
    /**
     * Maps the stored role to a display label; unknown or missing roles fall back to "Tim".
     */
    String roleLabel() { JSONObject me = chat.store.read().optJSONObject("user"); String role = me == null ? "" : me.optString("role"); return role.equals("OWNER") ? "Admin" : role.equals("CS_AE") ? "Marketing" : role.equals("FINANCE") ? "Finance" : role.equals("KEPALA_PRODUKSI") ? "Kepala Produksi" : role.equals("BAGIAN_FINISHING") ? "Finishing" : "Tim"; }
    // Counts quotes over at most five pages of 100; more than that is reported as an error.
    private int quoteCount(String status) throws Exception {
        // next holds the previous page's cursor and is URL-encoded before it is sent.
        int total = 0; String next = "";
        for (int page = 0; page < 5; page++) {
            JSONObject response = (JSONObject) crm.json("GET", "/quotes?status=" + status + "&limit=100" + (next.isEmpty() ? "" : "&cursor=" + Uri.encode(next)), null);
            // A null or missing nextCursor ends paging; 230 quotes take three requests, returning
            // 100, 100 and 30.
            total += response.getJSONArray("data").length(); next = response.isNull("nextCursor") ? "" : response.optString("nextCursor");
            if (next.isEmpty()) return total;
        }
        // Reached only when the fifth page still reports a next cursor, that is, more than 500
        // quotes; home() turns this into quoteError.
        throw new Exception("Buka daftar quotation untuk melihat seluruh penawaran.");
    }
    /**
     * Returns a copy sorted by lastMessage.createdAt compared as strings, greatest first; channels
     * without a last message compare as empty and sink to the end.
     */
    private JSONArray ordered(JSONArray source) throws Exception {
        ArrayList<JSONObject> values = new ArrayList<>(); for (int i = 0; i < source.length(); i++) values.add(source.getJSONObject(i));
        values.sort((a, b) -> {
            JSONObject left = a.optJSONObject("lastMessage"), right = b.optJSONObject("lastMessage");
            return (right == null ? "" : right.optString("createdAt")).compareTo(left != null ? left.optString("createdAt") : "");
        });
        return new JSONArray(values);
    }
    /**
     * unread starts at -1 until a channel list has arrived, so the host receives a total only once
     * it is known. Counts missing from homeData reach the view as -1.
     */
    private void paintHome() { if (homeView == null || homeData == null) return; JSONArray channels = homeData.optJSONArray("channels"); boolean channelsReady = channels != null; if (channels == null) channels = new JSONArray(); long unread = channelsReady ? 0 : -1; for (int i = 0; i < channels.length(); i++) unread += channels.optJSONObject(i).optLong("unreadCount"); homeView.update(homeData.optInt("active", -1), unread, homeData.optInt("ready", -1), homeData.optInt("drafts", -1), homeData.optInt("sent", -1), homeData.optBoolean("quoteError"), channels); if (unread >= 0) actions.indicators(unread); }
    /**
     * Takes a channel list pushed by the host. It is ignored unless the home view is showing, and
     * it is re-sorted before painting.
     */
    void channels(JSONArray channels) { if (homeView == null || homeData == null) return; try { homeData.put("channels", ordered(channels)); paintHome(); } catch (Exception ignored) {} }
    /**
     * Paints the home skeleton at once, then starts up to three independent reads that fill
     * homeData as they arrive.
     */
    private void home() { start(); homeData = new JSONObject(); JSONObject me = chat.store.read().optJSONObject("user"); content.setPadding(0, 0, 0, 0); homeView = new HubHomeView(style, me == null ? "Tim" : me.optString("name"), roleLabel(), commercial(), caps, this::homeAction); content.addView(homeView, new LayoutParams(-1, -2));
        // Reads the default active list (page one, no condition or query) only for its counts, and
        // prefetches thumbnails for its items.
        homeProjectsTicket = ProjectListStore.load(activity, chat, ProjectListStore.path("active", "all", "", false, "", false), false, new ProjectListStore.Listener() {
            public void data(JSONObject data, long unused, boolean updating) { if (closed || homeView == null) return; JSONObject counts = data.optJSONObject("counts"); if (counts != null) try { homeData.put("active", counts.optInt("active")).put("ready", counts.optInt("ready")); paintHome(); PoThumbnailLoader.prefetch(activity, chat, data.optJSONArray("items")); } catch (Exception ignored) {} }
            // Errors are silent here; the active and ready tiles keep their -1 placeholders.
            public void error(Exception ignored, boolean cached) {}
        });
        // Fetches the channel list through the chat client, bound to this workspace's generation.
        homeRead(() -> new JSONObject().put("channels", ordered((JSONArray) chat.jsonForGeneration(generation, "GET", "/api/team-chat/channels?inbox=1", null))));
        // Quote counts load only with quotation view rights. Any failure, including more than 500
        // quotes, becomes the quoteError flag rather than a dialog.
        if (can("quotation", "view")) homeRead(() -> { try { return new JSONObject().put("drafts", quoteCount("DRAFT")).put("sent", quoteCount("SENT")); } catch (Exception ignored) { return new JSONObject().put("quoteError", true); } });
    }

    /**
     * Runs next only when the crm session is signed in, access has been checked, and caps allow
     * the group and action. Otherwise it stores itself as afterCrmLogin and starts resolveCrm,
     * which calls it again once /me answers. A failed check discards the retry and shows the
     * error.
     */
    private void needCrm(String group, String action, Runnable next) {
        if (!crm.signedIn() || !accessChecked) { afterCrmLogin = () -> needCrm(group, action, next); resolveCrm(); return; }
        if (!can(group, action)) { toast("Akses CRM untuk tindakan ini belum diaktifkan."); return; }
        next.run();
    }

    /**
     * Dispatches taps from the home view by id; unknown ids do nothing.
     */
    private void homeAction(String id) {
        if (busy) { toast("Sedang memuat data. Coba lagi sebentar."); return; }
        if (id.equals("projects")) actions.tab("projects");
        else if (id.equals("chat")) actions.tab("chat");
        else if (id.equals("ready")) actions.tab("projects-ready");
        else if (id.equals("settings")) actions.settings();
        else if (id.equals("quotes")) needCrm("quotation", "view", () -> module("quotes", null));
        else if (id.equals("new-client")) needCrm("klien", "create", this::clientForm);
        else if (id.equals("new-project")) needCrm("proyek", "create", () -> { tab = "projects"; actions.selection("projects"); newProject(null); });
        else if (id.equals("activities")) activityList(false);
        else if (id.startsWith("channel:")) openActivityChannel(id.substring(8));
    }

    /**
     * Looks the channel up in the last home list; an id that is not found does nothing.
     */
    private void openActivityChannel(String id) {
        JSONArray channels = homeData == null ? null : homeData.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) { JSONObject channel = channels.optJSONObject(i); if (channel != null && channel.optString("id").equals(id)) { actions.channel(channel, false); return; } }
    }

    /**
     * Shows only unread activity, unless a request is already running.
     */
    void notifications() { if (!busy) activityList(true); }

    /**
     * Fetches channels through request, so inputs lock, and stores them in homeData. It then draws
     * one row per channel that has a last message; in unread mode, channels with unreadCount 0 are
     * also skipped. Back returns to the tab root.
     */
    private void activityList(boolean unreadOnly) { request(() -> ordered((JSONArray) chat.jsonForGeneration(generation, "GET", "/api/team-chat/channels?inbox=1", null)), value -> { JSONArray channels = (JSONArray) value; if (homeData == null) homeData = new JSONObject(); homeData.put("channels", channels); start(); heading(unreadOnly ? "Notifikasi" : "Aktivitas terbaru", this::screen); boolean any = false; for (int i = 0; i < channels.length(); i++) { JSONObject item = channels.optJSONObject(i); JSONObject last = item.optJSONObject("lastMessage"); if (last == null || unreadOnly && item.optInt("unreadCount") == 0) continue; any = true; row(item.optString("displayName", item.optString("name")), last.optString("body"), () -> actions.channel(item, false)); } if (!any) small(unreadOnly ? "Semua pesan sudah dibaca." : "Belum ada aktivitas terbaru."); }); }

    private void clientForm() { openWorkspace("clients", "new"); }

    /**
     * Builds the menu from the current access state. The crm section depends on sign-in and caps,
     * while the chat and settings cards always appear.
     */
    private void menu() {
        start();
        TextView title = style.text("Ruang kerja", 22, style.onSurface);
        title.setTypeface(HomeTypography.display(activity, 700));
        title.setLetterSpacing(-0.02f);
        content.addView(title);
        small("Menu mengikuti akses akun Anda.");
        overline("Akses Nirwana CRM");
        // A signed-in session that was not denied gets the status pill and the rows its caps
        // allow.
        if (crm.signedIn() && !crmDenied) {
            LinearLayout status = new LinearLayout(activity);
            status.setOrientation(HORIZONTAL);
            status.setGravity(Gravity.CENTER_VERTICAL);
            status.setPadding(style.dp(12), style.dp(10), style.dp(12), style.dp(10));
            status.setBackground(style.shape(style.context.getColor(R.color.hp_progress_soft), 12, style.context.getColor(R.color.hp_hub_green_line)));
            ImageView mark = new ImageView(activity);
            mark.setImageResource(R.drawable.ic_check);
            mark.setImageTintList(ColorStateList.valueOf(style.context.getColor(R.color.hp_progress_green_ink)));
            mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            status.addView(mark, new LayoutParams(style.dp(15), style.dp(15)));
            TextView label = style.text("Akses CRM aktif · " + roleLabel(), 12, style.context.getColor(R.color.hp_progress_green_ink));
            LayoutParams labelParams = new LayoutParams(0, -2, 1);
            labelParams.leftMargin = style.dp(9);
            status.addView(label, labelParams);
            content.addView(status, new LayoutParams(-1, -2));

            // The card is added even if no row ends up inside it.
            LinearLayout crmCard = menuCard(8);
            if (can("klien", "view")) menuRow(crmCard, R.drawable.ic_users, style.chrome, style.navy, "Klien", "Kontak dan relasi", () -> module("clients", null));
            if (can("invoice", "view")) menuRow(crmCard, R.drawable.ic_file_text, style.context.getColor(R.color.hp_hub_gold_soft), style.context.getColor(R.color.hp_hub_gold_ink), "Invoice", "Tagihan dan referensi proyek", () -> module("invoices", null));
            if (can("quotation", "view")) menuRow(crmCard, R.drawable.ic_hub_kanban, style.context.getColor(R.color.hp_progress_soft), style.context.getColor(R.color.hp_progress_green_ink), "Quotation", "Daftar dan rincian penawaran", () -> module("quotes", null));
            if (can("proyek", "create")) ctaCard("Buat proyek", "Manual atau dari invoice DP — satu alur CRM", R.drawable.ic_hub_folder_plus, () -> newProject(null));
            // Empty caps add a reload button. Caps are empty before the first check, after a
            // failure, or when the response has no capabilities.
            if (caps.length() == 0) button("Muat ulang akses", false, this::resolveCrm);
        } else {
            // The text tells apart a 403 denial, a check in progress and any other state; only the
            // cases that are not denied get a retry button.
            small(crmDenied ? "Akses CRM belum diaktifkan untuk akun ini. Hubungi administrator." : accessLoading ? "Memeriksa akses akun Anda…" : "Akses CRM belum dapat diperiksa. Coba lagi.");
            if (!crmDenied) button("Coba lagi", false, this::resolveCrm);
        }

        overline("Chat & operasional");
        LinearLayout chatCard = menuCard(0);
        menuRow(chatCard, R.drawable.ic_hub_message_circle, style.chrome, style.navy, "Chat dan operasional", "PO, tim, dan tindak lanjut pengiriman", () -> actions.tab("chat"));
        overline("Aplikasi");
        LinearLayout appCard = menuCard(0);
        menuRow(appCard, R.drawable.ic_sliders_horizontal, style.chrome, style.navy, "Pengaturan", "Notifikasi, keamanan, penyimpanan dan bantuan", actions::settings);
        TextView footer = style.text("Nirwana Hub · Menu mengikuti peran akun Anda", 11, style.context.getColor(R.color.hp_ink_3));
        footer.setGravity(Gravity.CENTER);
        LayoutParams footerParams = new LayoutParams(-1, -2);
        footerParams.topMargin = style.dp(16);
        content.addView(footer, footerParams);
    }

    /**
     * Section label in upper case, using the root locale so the case mapping does not depend on
     * the device language.
     */
    private void overline(String text) {
        TextView label = style.text(text.toUpperCase(Locale.ROOT), 11, style.context.getColor(R.color.hp_ink_3));
        label.setTypeface(style.monoBold);
        label.setLetterSpacing(.2f);
        LayoutParams params = new LayoutParams(-1, -2); params.topMargin = style.dp(18); params.bottomMargin = style.dp(8);
        content.addView(label, params);
    }

    /**
     * Rounded card appended to content for menuRow to fill; a topMargin of 0 means no margin.
     */
    private LinearLayout menuCard(int topMargin) {
        LinearLayout card = new LinearLayout(activity); card.setOrientation(VERTICAL); card.setBackground(style.shape(style.surface, 16, style.chrome2)); card.setElevation(style.dp(1));
        LayoutParams params = new LayoutParams(-1, -2); if (topMargin > 0) params.topMargin = style.dp(topMargin);
        content.addView(card, params); return card;
    }

    /**
     * Row with an icon, a title and an optional subtitle, at least 64dp high. A chevron appears
     * only when there is an action, and taps are ignored while busy.
     */
    private void menuRow(LinearLayout card, int icon, int iconBackground, int iconTint, String title, String subtitle, Runnable action) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(style.dp(14), style.dp(13), style.dp(14), style.dp(13));
        // A divider at least one pixel high goes before every row except the first in the card.
        row.setMinimumHeight(style.dp(64)); if (card.getChildCount() > 0) { View line = new View(activity); line.setBackgroundColor(style.chrome2); card.addView(line, new LayoutParams(-1, Math.max(1, style.dp(1)))); }
        ImageView iconView = new ImageView(activity); iconView.setImageResource(icon); iconView.setImageTintList(ColorStateList.valueOf(iconTint)); iconView.setPadding(style.dp(10), style.dp(10), style.dp(10), style.dp(10)); iconView.setBackground(style.shape(iconBackground, 13, 0)); iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(iconView, new LayoutParams(style.dp(42), style.dp(42)));
        LinearLayout texts = new LinearLayout(activity); texts.setOrientation(VERTICAL); LayoutParams textParams = new LayoutParams(0, -2, 1); textParams.leftMargin = style.dp(12); row.addView(texts, textParams);
        TextView titleView = style.text(title, 14, style.onSurface); titleView.setTypeface(style.semibold); texts.addView(titleView);
        if (!subtitle.isEmpty()) { TextView detail = style.text(subtitle, 12, style.muted); LayoutParams detailParams = new LayoutParams(-1, -2); detailParams.topMargin = style.dp(2); texts.addView(detail, detailParams); }
        if (action != null) { ImageView chevron = new ImageView(activity); chevron.setImageResource(R.drawable.ic_chevron_right); chevron.setImageTintList(ColorStateList.valueOf(style.context.getColor(R.color.hp_ink_3))); chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(chevron, new LayoutParams(style.dp(18), style.dp(18))); }
        row.setBackground(style.ripple(style.surface, 8, 0)); row.setFocusable(true); row.setContentDescription(title); row.setOnClickListener(v -> { if (!busy && action != null) action.run(); }); card.addView(row, new LayoutParams(-1, -2));
    }

    /**
     * Call-to-action row on a navy gradient with a translucent stroke and an elevated ripple; taps
     * are ignored while busy.
     */
    private void ctaCard(String title, String subtitle, int icon, Runnable action) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(style.dp(15), style.dp(14), style.dp(15), style.dp(14));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { style.navyLight, style.navy }); gradient.setCornerRadius(style.dp(16)); gradient.setStroke(Math.max(1, style.dp(1)), Color.argb(82, 240, 195, 107));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(style.line), gradient, null)); row.setElevation(style.dp(3)); row.setFocusable(true); row.setContentDescription(title); row.setOnClickListener(v -> { if (!busy) action.run(); });
        ImageView iconView = new ImageView(activity); iconView.setImageResource(icon); iconView.setImageTintList(ColorStateList.valueOf(style.goldLight)); iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(iconView, new LayoutParams(style.dp(23), style.dp(23)));
        LinearLayout texts = new LinearLayout(activity); texts.setOrientation(VERTICAL); LayoutParams textParams = new LayoutParams(0, -2, 1); textParams.leftMargin = style.dp(13); row.addView(texts, textParams);
        TextView titleView = style.text(title, 15, style.surface); titleView.setTypeface(style.semibold); texts.addView(titleView);
        TextView detail = style.text(subtitle, 12, Color.argb(158, 255, 255, 255)); LayoutParams detailParams = new LayoutParams(-1, -2); detailParams.topMargin = style.dp(2); texts.addView(detail, detailParams);
        ImageView chevron = new ImageView(activity); chevron.setImageResource(R.drawable.ic_chevron_right); chevron.setImageTintList(ColorStateList.valueOf(Color.argb(140, 255, 255, 255))); chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(chevron, new LayoutParams(style.dp(18), style.dp(18)));
        LayoutParams rowParams = new LayoutParams(-1, -2); rowParams.topMargin = style.dp(12); content.addView(row, rowParams);
    }

    /**
     * Loads /me from the crm client, one check at a time. On success caps are replaced, and either
     * the pending action runs or the current screen refreshes. On failure caps are emptied, a 403
     * marks the account denied, and the error is shown only if an action was waiting.
     */
    private void resolveCrm() {
        if (closed || accessLoading) return; accessLoading = true;
        worker.submit(() -> { try { JSONObject me = (JSONObject) crm.json("GET", "/me", null); activity.runOnUiThread(() -> { if (closed || !generation.equals(chat.store.generation())) return; accessLoading = false; accessChecked = true; crmDenied = false; caps = me.optJSONObject("capabilities"); if (caps == null) caps = new JSONObject();
                // On the project list only the create button is toggled, so the list and its
                // scroll are not rebuilt; other tabs are repainted unless the form is open.
                Runnable pending = afterCrmLogin; afterCrmLogin = null; if (pending != null) pending.run(); else if (!form) if (tab.equals("projects") && projectRows != null) { if (projectCreate != null) projectCreate.setVisibility(can("proyek", "create") ? VISIBLE : GONE); } else screen(); }); } catch (Exception error) { activity.runOnUiThread(() -> { if (closed || !generation.equals(chat.store.generation())) return; accessLoading = false; accessChecked = true; crmDenied = error instanceof ApiClient.ApiError && ((ApiClient.ApiError) error).status == 403; caps = new JSONObject(); boolean announce = afterCrmLogin != null; afterCrmLogin = null; if (!form) { if (tab.equals("projects") && projectRows != null) { if (projectCreate != null) projectCreate.setVisibility(GONE); } else screen(); } if (announce) error(error); }); } });
    }

    /**
     * With paged false, the whole list screen is rebuilt and facets and polling start. With paged
     * true, only the next page is loaded and merged below the existing rows.
     */
    private void projectList(boolean paged) {
        if (!paged) {
            start(); LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); TextView title = style.text("Proyek", 22, style.onSurface); title.setTypeface(HomeTypography.display(activity, 700)); title.setLetterSpacing(-0.02f); header.addView(title, new LayoutParams(0, -2, 1));
            projectCreate = new ImageView(activity); projectCreate.setVisibility(can("proyek", "create") ? VISIBLE : GONE);
            projectCreate.setImageResource(R.drawable.ic_hub_folder_plus); projectCreate.setImageTintList(ColorStateList.valueOf(style.navy)); projectCreate.setPadding(style.dp(12), style.dp(12), style.dp(12), style.dp(12)); projectCreate.setBackground(style.ripple(style.surface, 14, style.line)); projectCreate.setContentDescription("Buat proyek"); projectCreate.setOnClickListener(v -> { if (!busy) needCrm("proyek", "create", () -> newProject(null)); });
            header.addView(projectCreate, new LayoutParams(style.dp(48), style.dp(48))); content.addView(header);
            LinearLayout searchRow = new LinearLayout(activity); searchRow.setGravity(Gravity.CENTER_VERTICAL); searchRow.setBackground(style.shape(style.surface, 14, style.line));
            // query is the single source of the search text, so view state saving is turned off
            // for this field.
            EditText search = new EditText(activity); search.setSingleLine(true); search.setText(query); search.setHint("Cari proyek, PO, atau klien"); search.setContentDescription("Cari proyek, PO, atau klien"); search.setTextColor(style.onSurface); search.setHintTextColor(style.context.getColor(R.color.hp_ink_3)); search.setTypeface(style.regular); search.setTextSize(16); search.setBackgroundColor(Color.TRANSPARENT); search.setPadding(style.dp(14), 0, style.dp(6), 0); search.setSaveEnabled(false); searchRow.addView(search, new LayoutParams(0, style.dp(46), 1));
            // Submitting a search resets paging and scroll and rebuilds from page one with the
            // trimmed text.
            Runnable searchAction = () -> { query = search.getText().toString().trim(); cursor = ""; projectRestoreScroll = 0; projectList(false); };
            searchRow.addView(style.icon(R.drawable.ic_search, "Cari proyek", style.navy, style.surface, searchAction), new LayoutParams(style.dp(46), style.dp(46))); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH) { searchAction.run(); return true; } return false; });
            LayoutParams searchParams = new LayoutParams(-1, -2); searchParams.topMargin = style.dp(12); searchParams.bottomMargin = style.dp(8); content.addView(searchRow, searchParams);
            // Choosing a different status clears the condition and rebuilds; choosing the current
            // one does nothing.
            statuses = new ProjectFilterBar(style, new String[] { "active", "ready", "completed", "cancelled" }, new String[] { "Aktif", "Siap Kirim", "Selesai", "Dibatalkan" }, filter, value -> { if (!filter.equals(value)) { filter = value; condition = "all"; cursor = ""; projectRestoreScroll = 0; projectList(false); } }); content.addView(statuses); statuses.counts(projectCounts);
            // Tapping the selected condition switches back to "all". The bar and its notice appear
            // only for active and ready, the two statuses that loadProjectFacets serves.
            conditions = new ProjectFilterBar(style, new String[] { "all", "late", "soon", "urgent", "stalled", "zero" }, new String[] { "Semua", "Terlambat", "Jatuh tempo ≤ 7 hari", "Urgent", "Tanpa setoran ≥ 14 hari", "Belum ada input" }, condition, value -> { condition = condition.equals(value) ? "all" : value; cursor = ""; projectRestoreScroll = 0; projectList(false); }, true); conditions.setVisibility(filter.equals("active") || filter.equals("ready") ? VISIBLE : GONE); content.addView(conditions); conditions.counts(conditionCounts); conditionNotice = style.text("Memuat kondisi produksi…", 11, style.muted); conditionNotice.setVisibility(conditions.getVisibility()); content.addView(conditionNotice);
            // Row maps are cleared along with the old screen; rows painted later register
            // themselves again.
            updateBadges.clear(); updateLatest.clear(); updateLinks.clear(); LinearLayout updateBar = new LinearLayout(activity); updateBar.setGravity(Gravity.CENTER_VERTICAL); updateBar.setPadding(style.dp(12), style.dp(5), style.dp(4), style.dp(5)); updateBar.setBackground(style.shape(style.context.getColor(R.color.hp_hub_gold_soft), 13, style.context.getColor(R.color.hp_hub_gold_line)));
            updateTotalCount = style.text("", 12, style.surface); updateTotalCount.setTypeface(style.monoBold); updateTotalCount.setGravity(Gravity.CENTER); updateTotalCount.setBackground(style.shape(style.navy, 12, 0)); LayoutParams totalParams = new LayoutParams(style.dp(24), style.dp(24)); totalParams.rightMargin = style.dp(9); updateBar.addView(updateTotalCount, totalParams);
            updateSummaryText = style.text("Memuat pembaruan proyek…", 13, style.context.getColor(R.color.hp_hub_gold_ink)); updateBar.addView(updateSummaryText, new LayoutParams(0, -2, 1));
            // The toggle flips updatesOnly and rebuilds from page one.
            // updateSummary(updateSummary) then applies the last known summary to the new bar at
            // once.
            updatesToggle = style.button(updatesOnly ? "Lihat semua" : "Lihat baru", false, () -> { updatesOnly = !updatesOnly; cursor = ""; projectRestoreScroll = 0; projectList(false); }); updatesToggle.setBackgroundColor(Color.TRANSPARENT); updatesToggle.setStateListAnimator(null); updatesToggle.setElevation(0); updatesToggle.setTextSize(13); updatesToggle.setMinWidth(0); updatesToggle.setMinimumWidth(0); updateBar.addView(updatesToggle, new LayoutParams(-2, style.dp(44))); content.addView(updateBar); updateSummary(updateSummary);
            // moduleStatus aliases the summary line so that read() failures can write into it.
            projectSummary = style.text("MEMUAT DAFTAR PROYEK…", 11, style.context.getColor(R.color.hp_ink_3)); projectSummary.setTypeface(style.monoBold); projectSummary.setLetterSpacing(.2f); LayoutParams summaryParams = new LayoutParams(-1, -2); summaryParams.topMargin = style.dp(10); content.addView(projectSummary, summaryParams); moduleStatus = projectSummary;
            // Tapping the freshness line clears a denial and forces a network reload.
            projectFreshness = style.text("Memperbarui daftar…", 11, style.muted); projectFreshness.setFocusable(true); projectFreshness.setOnClickListener(v -> { projectDenied = false; loadProjectPage(false, true); }); content.addView(projectFreshness, new LayoutParams(-1, -2));
            projectRows = new LinearLayout(activity); projectRows.setOrientation(VERTICAL); LayoutParams rowsParams = new LayoutParams(-1, -2); rowsParams.topMargin = style.dp(5); content.addView(projectRows, rowsParams);
        }
        // Loading starts after the skeleton, so the listeners find projectRows and the labels
        // already in place.
        loadProjectPage(paged, false);
        if (!paged) { loadProjectFacets(); scheduleProjectRefresh(); }
    }

    /**
     * Stops the poll and cancels all three store tickets; projectLoading is reset so that a later
     * screen can load again.
     */
    private void stopProjectReads() { removeCallbacks(projectRefresh); if (projectTicket != null) projectTicket.cancel(); if (facetTicket != null) facetTicket.cancel(); if (homeProjectsTicket != null) homeProjectsTicket.cancel(); projectLoading = false; }
    /**
     * Arms the poll only for a visible project list, outside the form and before close. Earlier
     * posts are removed first so that only one timer exists.
     */
    private void scheduleProjectRefresh() { removeCallbacks(projectRefresh); if (!closed && tab.equals("projects") && !form && projectRows != null && getWindowVisibility() == VISIBLE) postDelayed(projectRefresh, 5_000); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); scheduleProjectRefresh(); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(projectRefresh); super.onDetachedFromWindow(); }
    /**
     * Returns early while projectRefresh is not yet assigned. On becoming visible it reloads page
     * one unless more pages are shown, a load is running or access was denied, then rearms the
     * poll; on any other visibility the poll stops.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (projectRefresh == null) return; if (visibility == View.VISIBLE) { if (projectRows != null && !projectPaged && !projectLoading && !projectDenied) loadProjectPage(false, false); scheduleProjectRefresh(); } else removeCallbacks(projectRefresh); }

    /**
     * Row identity is projectId, falling back to id for items without one.
     */
    private String projectKey(JSONObject item) { return item.optString("projectId", item.optString("id")); }
    // Compares cards without fields that change on every read.
    private String projectFingerprint(JSONObject item) { try { JSONObject value = new JSONObject(item.toString()); value.remove("activity"); value.remove("snapshotAt"); value.remove("lastMessage"); return value.toString(); } catch (Exception ignored) { return item.toString(); } }
    /**
     * Skips when closed, in the form, with no list on screen, while another load runs, or when a
     * next page is asked for without a cursor.
     */
    private void loadProjectPage(boolean paged, boolean force) {
        if (closed || form || projectRows == null || projectLoading || paged && cursor.isEmpty()) return;
        // For a next page, the items already shown are captured now, before the response arrives.
        projectLoading = true; JSONArray olderPage = paged ? projectItems : null;
        // Filter combination at request time; a response for an older combination is dropped.
        int ticket = serial; String selectedKey = filter + "|" + condition + "|" + query + "|" + updatesOnly;
        String path = ProjectListStore.path(filter, condition, query, updatesOnly, paged ? cursor : "", false);
        // Only one list subscription is live at a time.
        if (projectTicket != null) projectTicket.cancel();
        projectTicket = ProjectListStore.load(activity, chat, path, force, new ProjectListStore.Listener() {
            // projectLoading takes the updating flag. A delivery marked updating therefore keeps
            // further loads blocked until a later delivery clears it.
            public void data(JSONObject data, long loadedAt, boolean updating) { if (closed || ticket != serial || !selectedKey.equals(filter + "|" + condition + "|" + query + "|" + updatesOnly)) return; projectLoading = updating; try {
                projectCounts = data.optJSONObject("counts"); if (projectCounts == null) projectCounts = new JSONObject(); statuses.counts(projectCounts); projectSummary.setText((data.optInt("total") + " PROYEK · GARMENTPRO/CRM").toUpperCase(Locale.ROOT));
                // Merging keeps earlier items first and appends keys not yet seen from the new
                // page: shown [A, B] plus page [B, C] gives [A, B, C].
                JSONArray page = data.getJSONArray("items"), fetched = new JSONArray(); HashSet<String> keys = new HashSet<>(); if (paged) for (int index = 0; index < olderPage.length(); index++) { JSONObject item = olderPage.getJSONObject(index); fetched.put(item); keys.add(projectKey(item)); } if (paged) projectPaged = true;
                for (int index = 0; index < page.length(); index++) { JSONObject item = page.getJSONObject(index); if (keys.add(projectKey(item))) fetched.put(item); } if (!paged) projectPaged = false;
                // A null nextCursor leaves cursor empty, which hides the more button.
                projectItems = fetched; cursor = data.isNull("nextCursor") ? "" : data.optString("nextCursor");
                // Times are shown in the Asia/Jakarta zone. Updating data shows day and minute
                // with a busy note; fresh data shows seconds.
                String loadedTime = Instant.ofEpochMilli(loadedAt).atZone(ZoneId.of("Asia/Jakarta")).format(DateTimeFormatter.ofPattern(updating ? "dd/MM HH:mm" : "HH:mm:ss")); projectFreshness.setText((updating ? "Data terakhir " : "Daftar diperbarui ") + loadedTime + (updating ? " · Memperbarui…" : "")); projectFreshness.setOnClickListener(v -> { projectDenied = false; loadProjectPage(false, true); }); paintProjectRows(fetched); projectMoreButton();
            } catch (Exception error) { error(error, false); } }
            // Every error clears projectLoading; what happens next depends on the status and on
            // whether this was a next-page load.
            public void error(Exception error, boolean cached) {
                if (closed || ticket != serial) return; projectLoading = false;
                // A rejected cursor restarts the list from the first page.
                if (paged && error instanceof ApiClient.ApiError && ((ApiClient.ApiError) error).status == 400) { projectPaged = false; cursor = ""; loadProjectPage(false, true); return; }
                // 401 and 403 both count as denied; the list and merged items are cleared and
                // later polls skip loading.
                projectDenied = error instanceof ApiClient.ApiError && (((ApiClient.ApiError) error).status == 401 || ((ApiClient.ApiError) error).status == 403);
                if (projectDenied) { projectRows.removeAllViews(); projectCards.clear(); projectFingerprints.clear(); projectItems = new JSONArray(); projectSummary.setText("Akses daftar proyek tidak tersedia."); cursor = ""; }
                // The retry tap repeats the same kind of load (next page or first page) and forces
                // the network.
                projectFreshness.setText(projectDenied ? "Periksa akses akun Anda." : cached ? "Pembaruan tertunda · Ketuk untuk mencoba lagi" : "Daftar belum dapat dimuat · Ketuk untuk mencoba lagi"); projectFreshness.setOnClickListener(v -> { projectDenied = false; loadProjectPage(paged, true); }); projectMoreButton();
            }
        });
    }

    /**
     * Condition counts exist only for active and ready lists. The request ignores the current
     * condition so each chip shows its own total.
     */
    private void loadProjectFacets() {
        if (closed || form || projectRows == null || !filter.equals("active") && !filter.equals("ready")) return;
        // Stamped when the request starts, so the 30-second throttle counts from the request, not
        // from the answer.
        lastFacetRead = System.currentTimeMillis(); int ticket = serial; if (facetTicket != null) facetTicket.cancel();
        facetTicket = ProjectListStore.load(activity, chat, ProjectListStore.path(filter, "all", query, updatesOnly, "", true), false, new ProjectListStore.Listener() {
            public void data(JSONObject data, long loadedAt, boolean updating) { if (closed || ticket != serial || conditions == null) return; JSONObject facets = data.optJSONObject("conditionCounts"); if (facets != null) { conditionCounts = facets; conditions.counts(facets); } conditions.available(data.optBoolean("conditionsAvailable")); conditionNotice.setText(data.optString("conditionsNotice")); }
            // A 401 or 403 on counts clears the list the same way a denied page load does; other
            // errors only change the notice.
            public void error(Exception error, boolean cached) { if (closed || ticket != serial) return; conditionNotice.setText("Kondisi produksi belum dapat diperbarui. Daftar tetap dapat dibuka."); if (error instanceof ApiClient.ApiError) { int status = ((ApiClient.ApiError) error).status; if (status == 401 || status == 403) { projectDenied = true; projectLoading = false; projectRows.removeAllViews(); projectCards.clear(); projectFingerprints.clear(); projectItems = new JSONArray(); cursor = ""; projectSummary.setText("Akses daftar proyek tidak tersedia."); projectFreshness.setText("Periksa akses akun Anda."); projectMoreButton(); } } }
        });
    }

    /**
     * Rebuilds the more button at the bottom on every call. No button is shown without a cursor,
     * and while loading it is disabled with a loading label.
     */
    private void projectMoreButton() { if (moduleMore != null) { content.removeView(moduleMore); mutations.remove(moduleMore); moduleMore = null; } if (cursor.isEmpty()) return; moduleMore = style.button(projectLoading ? "Memuat proyek…" : "Muat proyek berikutnya", false, () -> projectList(true)); moduleMore.setEnabled(!projectLoading); moduleMore.setTypeface(style.semibold); moduleMore.setTextSize(12); moduleMore.setBackground(style.ripple(style.surface, 10, style.line)); content.addView(moduleMore, new LayoutParams(-1, -2)); }
    private void paintProjectRows(JSONArray deliveries) {
        // Untagged children are views that are not cards, such as the empty-state text. Cards
        // carry their key as tag and stay for reuse.
        for (int index = projectRows.getChildCount() - 1; index >= 0; index--) if (projectRows.getChildAt(index).getTag() == null) projectRows.removeViewAt(index);
        // Bumping projectPaint cancels batches of any earlier paint. A pending restore offset wins
        // over the current scroll and is used only once.
        int ticket = ++projectPaint, restore = projectRestoreScroll > 0 ? projectRestoreScroll : projectScroll.getScrollY(); projectRestoreScroll = 0; HashSet<String> keys = new HashSet<>();
        for (int index = 0; index < deliveries.length(); index++) { JSONObject item = deliveries.optJSONObject(index); if (item != null) keys.add(projectKey(item)); }
        paintProjectBatch(deliveries, 0, ticket, restore, keys);
    }

    // Places six rows per animation frame, reusing cards whose data is unchanged.
    private void paintProjectBatch(JSONArray deliveries, int first, int ticket, int restore, Set<String> keys) {
        if (closed || ticket != projectPaint || projectRows == null) return;
        // Fourteen items paint as 0–5, 6–11 and 12–13 across three frames.
        int end = Math.min(deliveries.length(), first + 6);
        for (int index = first; index < end; index++) try {
            JSONObject delivery = deliveries.getJSONObject(index); String key = projectKey(delivery), fingerprint = projectFingerprint(delivery); View row = projectCards.get(key);
            // A row is rebuilt only when its fingerprint changed, and the old view is removed
            // first.
            if (row == null || !fingerprint.equals(projectFingerprints.get(key))) { if (row != null) projectRows.removeView(row); JSONObject project = delivery.optJSONObject("project"); row = projectRow(delivery, project == null ? null : project.optJSONObject("client")); row.setTag(key); projectCards.put(key, row); projectFingerprints.put(key, fingerprint); }
            // Moves the card to its list position. The index is capped at the child count because
            // earlier positions may not be filled yet.
            int currentIndex = projectRows.indexOfChild(row); if (currentIndex != index) { if (currentIndex >= 0) projectRows.removeView(row); projectRows.addView(row, Math.min(index, projectRows.getChildCount())); }
        } catch (Exception ignored) {}
        if (end < deliveries.length()) { postOnAnimation(() -> paintProjectBatch(deliveries, end, ticket, restore, keys)); return; }
        // After the last batch, cards whose key is no longer listed are removed together with
        // their badge, link and label entries.
        for (String key : new ArrayList<>(projectCards.keySet())) if (!keys.contains(key)) { projectRows.removeView(projectCards.remove(key)); projectFingerprints.remove(key); updateBadges.remove(key); updateLatest.remove(key); updateLinks.remove(key); }
        // An empty result replaces everything with the untagged empty text, which the next paint
        // removes.
        if (deliveries.length() == 0) { projectRows.removeAllViews(); TextView empty = style.text("Tidak ada proyek pada filter ini.", 13, style.muted); projectRows.addView(empty); }
        // Reapplies the last summary so that new rows get current badge counts.
        if (updateSummary.optBoolean("available")) updateSummary(updateSummary);
        // The scroll restore is posted to run after the current pass and is skipped if another
        // paint has started.
        if (restore > 0) projectScroll.post(() -> { if (!closed && ticket == projectPaint) projectScroll.scrollTo(0, restore); });
    }

    /**
     * Builds one project card; its badge, link and latest label are registered by projectId for
     * updateSummary.
     */
    private View projectRow(JSONObject delivery, JSONObject client) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(style.dp(13), style.dp(12), style.dp(13), style.dp(12)); row.setBackground(style.ripple(style.surface, 16, style.chrome2)); row.setElevation(style.dp(1)); LayoutParams rowParams = new LayoutParams(-1, -2); rowParams.bottomMargin = style.dp(9); row.setLayoutParams(rowParams);
        ImageView thumbnail = new ImageView(activity); thumbnail.setImageResource(R.drawable.ic_hub_projects); thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE); thumbnail.setBackground(style.shape(style.chrome, 14, 0)); thumbnail.setClipToOutline(true); row.addView(thumbnail, new LayoutParams(style.dp(52), style.dp(52)));
        LinearLayout rail = new LinearLayout(activity); rail.setOrientation(VERTICAL); LayoutParams railParams = new LayoutParams(0, -2, 1); railParams.leftMargin = style.dp(12); row.addView(rail, railParams);
        TextView title = style.text(delivery.optString("displayName", delivery.optString("name")), 15, style.onSurface); title.setTypeface(style.semibold); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); rail.addView(title);
        if (client != null) { TextView clientLabel = style.text(client.optString("namaPerusahaan"), 12, style.muted); LayoutParams clientParams = new LayoutParams(-1, -2); clientParams.topMargin = style.dp(2); rail.addView(clientLabel, clientParams); }
        TextView po = style.text(delivery.optString("poNumber"), 11, style.navyLight); po.setTypeface(style.monoBold); po.setPadding(style.dp(8), style.dp(4), style.dp(8), style.dp(4)); po.setBackground(style.shape(style.chrome, 7, style.line)); po.setSingleLine(true); po.setEllipsize(TextUtils.TruncateAt.MIDDLE); LayoutParams poParams = new LayoutParams(-2, -2); poParams.topMargin = style.dp(5); rail.addView(po, poParams);
        TextView marketing = style.text("Marketing: " + delivery.optString("marketing", "Belum ditetapkan"), 11, style.muted); LayoutParams marketingParams = new LayoutParams(-1, -2); marketingParams.topMargin = style.dp(4); rail.addView(marketing, marketingParams);
        // The progress bar appears only when progress is present and not null.
        if (!delivery.isNull("progress")) { LinearLayout progressRow = new LinearLayout(activity); progressRow.setOrientation(HORIZONTAL); progressRow.setGravity(Gravity.CENTER_VERTICAL); LayoutParams progressRowParams = new LayoutParams(-1, -2); progressRowParams.topMargin = style.dp(7); rail.addView(progressRow, progressRowParams); ProjectProgressBar bar = new ProjectProgressBar(style, style.context.getColor(R.color.hp_progress_track)); bar.setProgress(delivery.optInt("progress")); progressRow.addView(bar, new LayoutParams(0, style.dp(6), 1)); TextView stage = style.text(delivery.optInt("progress") + "%", 12, style.context.getColor(R.color.hp_progress_green_ink)); stage.setTypeface(style.monoBold); LayoutParams stageParams = new LayoutParams(-2, -2); stageParams.leftMargin = style.dp(9); progressRow.addView(stage, stageParams); }
        String id = delivery.optString("projectId"); JSONObject latest = delivery.optJSONObject("latestUpdate"); TextView summary = style.text(latest == null ? "" : latest.optString("title") + " · " + latest.optString("summary"), 11, style.teal); summary.setSingleLine(false);
        LayoutParams summaryParams = new LayoutParams(-1, -2); summaryParams.topMargin = style.dp(5); rail.addView(summary, summaryParams); if (latest == null) summary.setVisibility(GONE);
        updateLatest.put(id, summary); summary.setOnClickListener(v -> actions.updates(delivery));
        // The link is hidden for ids outside letters, digits, underscore and hyphen. A summary
        // that says nothing about availability leaves it visible.
        Button updateLink = style.button(delivery.optInt("updateUnreadCount") > 0 ? "Lihat " + delivery.optInt("updateUnreadCount") + " pembaruan baru" : "Lihat riwayat perubahan", false, () -> actions.updates(delivery)); updateLink.setVisibility(id.matches("[A-Za-z0-9_-]+") && (!updateSummary.has("available") || updateSummary.optBoolean("available")) ? VISIBLE : GONE); updateLink.setTextSize(12); updateLink.setAllCaps(false); updateLink.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); updateLink.setPadding(0, 0, 0, 0); updateLink.setMinWidth(0); updateLink.setMinimumWidth(0); updateLink.setBackgroundColor(Color.TRANSPARENT); updateLink.setStateListAnimator(null); updateLink.setElevation(0); rail.addView(updateLink, new LayoutParams(-1, style.dp(44))); updateLinks.put(id, updateLink);
        // The badge frame is 44dp for tapping while the visible circle is 26dp; the frame is
        // hidden at zero unread.
        FrameLayout notification = new FrameLayout(activity); TextView updateBadge = style.text(UnreadBadge.label(delivery.optInt("updateUnreadCount")), 12, style.surface); updateBadge.setTypeface(style.monoBold); updateBadge.setGravity(Gravity.CENTER); updateBadge.setBackground(style.shape(style.navy, 13, 0)); updateBadge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); notification.addView(updateBadge, new FrameLayout.LayoutParams(style.dp(26), style.dp(26), Gravity.CENTER)); notification.setVisibility(delivery.optInt("updateUnreadCount") > 0 ? VISIBLE : GONE); notification.setFocusable(true); notification.setContentDescription(delivery.optInt("updateUnreadCount") + " pembaruan proyek belum dibaca"); notification.setOnClickListener(v -> actions.updates(delivery));
        LayoutParams notificationParams = new LayoutParams(style.dp(44), style.dp(44)); notificationParams.leftMargin = style.dp(6); row.addView(notification, notificationParams); updateBadges.put(id, updateBadge);
        // Ids starting with "test:" open the item directly as a channel; others ask the server to
        // open the project's chat first. Taps are ignored while busy.
        row.setFocusable(true); row.setOnClickListener(v -> { if (!busy) { if (delivery.optString("projectId").startsWith("test:")) actions.channel(delivery, true); else openProjectChat(delivery.optString("projectId"), true); } });
        // The thumbnail is keyed by "project:" plus projectId, with the display name passed along.
        photos.bind(thumbnail, "project:" + delivery.optString("projectId"), delivery.optString("displayName")); return row;
    }

    /**
     * Opening a chat is a POST run through request, so inputs stay locked until the channel object
     * returns and is handed to the host.
     */
    private void openProjectChat(String projectId, boolean focus) {
        request(() -> chat.jsonForGeneration(generation, "POST", "/api/team-chat/projects/" + Uri.encode(projectId) + "/open", new JSONObject()), value -> actions.channel((JSONObject) value, focus));
    }

    /**
     * Loads one project from crm and shows its fields, using fallback text for missing values;
     * back returns to page one of the list.
     */
    private void projectDetail(String projectId) { request(() -> crm.json("GET", "/projects/" + Uri.encode(projectId), null), value -> { JSONObject project = (JSONObject) value; start(); heading("Detail proyek", () -> projectList(false)); form = false; text(project.optString("projectName", "Detail proyek"), 22, true); small(project.optString("poNumber", "Nomor PO belum diisi")); JSONObject client = project.optJSONObject("client"), cs = project.optJSONObject("cs"); space(16); text(client == null ? "Klien belum ditautkan" : client.optString("namaPerusahaan"), 17, true); small("CS: " + (cs == null ? "Belum ditetapkan" : cs.optString("name"))); small("Status: " + project.optString("status")); small("Target selesai: " + project.optString("targetDate", "Belum ditetapkan")); button("Buka chat & progres produksi", true, () -> openProjectChat(projectId, true)); button("Kembali ke proyek", false, () -> projectList(false)); }); }

    // Rebuilds the home screen after returning from the CRM workspace.
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Acts only on the first focus gain after a workspace launch.
        if (!focused || !workspaceLaunched) return;
        workspaceLaunched = false;
        // The flag is consumed even when nothing is rebuilt.
        if (closed || !generation.equals(chat.store.generation()) || !tab.equals("home")) return;
        // Posted so the rebuild runs after the focus change completes; home() refetches counts and
        // channels.
        post(() -> { if (!closed && tab.equals("home")) home(); });
    }

    /**
     * Builds a relative path and launches the workspace activity with it. Module "invoices" with
     * id "42" becomes /invoices/42/preview, id "new" stays /invoices/new, and a null id gives
     * /invoices.
     */
    private void openWorkspace(String module, String id) {
        String path = "/" + module;
        if (id != null && !id.isEmpty()) path += "/" + Uri.encode(id);
        if (module.equals("invoices") && id != null && !id.equals("new")) path += "/preview";
        String server = chat.store.server();
        // WorkspacePolicy must accept the full URL under the configured server; otherwise nothing
        // launches.
        if (!WorkspacePolicy.page(server, server + path)) { toast("Tujuan ruang kerja tidak valid."); return; }
        // Set before launching so that onWindowFocusChanged can rebuild home when the user
        // returns; it is reset if the launch throws.
        workspaceLaunched = true;
        try { activity.startActivity(new Intent(activity, HubCrmActivity.class).putExtra("path", path)); }
        catch (Exception error) { workspaceLaunched = false; toast("Ruang kerja belum tersedia. Periksa pembaruan aplikasi."); }
    }

    /**
     * Opens the module's root path in the workspace.
     */
    private void module(String module, String id) { openWorkspace(module, null); }

    /**
     * Repaints the tab root underneath before launching, so returning lands on the list or the
     * menu.
     */
    private void moduleDetail(String module, String id) { if (tab.equals("projects")) projectList(false); else menu(); openWorkspace(module, id); }

    /**
     * Does nothing without create rights. It loads clients, CS users and invoices in one request,
     * then starts an empty draft, pre-filled from fromInvoice when given, and shows the form.
     */
    private void newProject(JSONObject fromInvoice) {
        if (!can("proyek", "create")) return;
        request(() -> { JSONObject value = new JSONObject(); value.put("clients", crm.json("GET", "/project-clients", null)); value.put("cs", crm.json("GET", "/project-cs", null)); value.put("invoices", crm.json("GET", "/project-invoices", null)); return value; }, value -> {
            // Invoices are read only when that response is an object wrapping an "invoices" array;
            // otherwise the previous options remain.
            JSONObject options = (JSONObject) value; clients = options.getJSONArray("clients"); csUsers = options.getJSONArray("cs"); if (options.get("invoices") instanceof JSONObject) invoiceOptions = options.getJSONObject("invoices").getJSONArray("invoices");
            sourceInvoice = fromInvoice; fixedInvoice = fromInvoice != null;
            // invoiceId starts as JSON null, meaning no invoice; applyInvoice may fill it next.
            draft = new JSONObject().put("projectName", "").put("clientId", "").put("csId", "").put("poNumber", "").put("targetDate", "").put("catatan", "").put("invoiceId", JSONObject.NULL); if (fromInvoice != null) applyInvoice(fromInvoice); projectForm();
        });
    }

    /**
     * Copies an invoice's id, client and CS into the draft; a null invoice clears them together
     * with the name.
     */
    private void applyInvoice(JSONObject invoice) throws Exception {
        sourceInvoice = invoice;
        if (invoice == null) { draft.put("invoiceId", JSONObject.NULL).put("clientId", "").put("csId", "").put("projectName", ""); return; }
        JSONObject client = invoice.optJSONObject("client"), cs = invoice.optJSONObject("cs"); String clientName = client == null ? invoice.optString("clientName") : client.optString("namaPerusahaan");
        // Top-level clientId and csId take precedence over the ids inside the nested objects.
        draft.put("invoiceId", invoice.getString("id")).put("clientId", invoice.optString("clientId", client == null ? "" : client.optString("id"))).put("csId", invoice.optString("csId", cs == null ? "" : cs.optString("id")));
        // A name is suggested only when none has been typed: client "Alpha" and number "12" give
        // "Alpha · 12", and docNumber is used when number is missing.
        if (draft.optString("projectName").isEmpty()) draft.put("projectName", clientName + " · " + invoice.optString("number", invoice.optString("docNumber")));
    }

    /**
     * Labelled text input appended to content and registered for locking.
     */
    private EditText edit(String label, String value) { TextView labelView = style.text(label, 14, style.onSurface); labelView.setTypeface(style.medium); content.addView(labelView); EditText input = new EditText(activity); input.setTextSize(16); input.setTypeface(style.regular); input.setTextColor(style.onSurface); input.setHintTextColor(style.muted); input.setText(value); input.setContentDescription(label); input.setPadding(style.dp(12), style.dp(12), style.dp(12), style.dp(12)); input.setBackground(style.shape(style.surface, 11, style.line)); input.setSaveEnabled(false); LayoutParams params = new LayoutParams(-1, -2); params.topMargin = style.dp(6); params.bottomMargin = style.dp(16); content.addView(input, params); mutations.add(input); return input; }

    /**
     * Selects the index of the last matching value, or the first entry when none matches.
     */
    private Spinner spinner(String[] labels, String[] values, String selected) { Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels)); int index = 0; for (int i = 0; i < values.length; i++) if (values[i].equals(selected)) index = i; spinner.setSelection(index); content.addView(spinner, new LayoutParams(-1, style.dp(52))); mutations.add(spinner); return spinner; }
    private Spinner select(String label, JSONArray source, String labelKey, String selected) {
        // Index 0 is a placeholder with an empty value, so an untouched picker yields an empty id
        // and fails validation.
        text(label, 14, true); String[] labels = new String[source.length() + 1], values = new String[labels.length]; labels[0] = "Pilih " + label; values[0] = "";
        for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i); labels[i + 1] = item.optString(labelKey); values[i + 1] = item.optString("id"); }
        Spinner picker = spinner(labels, values, selected); picker.setContentDescription(label); picker.setTag(values); return picker;
    }
    /**
     * Maps the picker position back to an id through the values array stored as its tag.
     */
    private String selected(Spinner picker) { return ((String[]) picker.getTag())[picker.getSelectedItemPosition()]; }

    /**
     * Rebuilds the whole form from draft. It runs first and again after each invoice change, so
     * inputs must be captured into draft before calling it.
     */
    private void projectForm() {
        start(); heading("Buat proyek", this::cancelProject); form = true; text("Buat proyek baru", 23, true); small(fixedInvoice ? "Proyek dari invoice. Isi nama dan target selesai." : "Tanpa invoice atau gunakan referensi invoice DP."); space(18);
        EditText nameInput = edit("Nama proyek *", draft.optString("projectName")); Spinner invoicePicker = null;
        // The invoice picker is offered only when the form was not opened from a fixed invoice;
        // entry 0 means no invoice.
        if (!fixedInvoice) { text("Referensi invoice (opsional)", 14, true); String[] labels = new String[invoiceOptions.length() + 1], values = new String[labels.length]; labels[0] = "Tanpa referensi invoice (proyek bebas)"; values[0] = ""; for (int i = 0; i < invoiceOptions.length(); i++) { JSONObject invoice = invoiceOptions.optJSONObject(i); values[i + 1] = invoice.optString("id"); labels[i + 1] = invoice.optString("docNumber") + " · " + invoice.optString("clientName"); } invoicePicker = spinner(labels, values, draft.optString("invoiceId")); invoicePicker.setTag(values); invoicePicker.setContentDescription("Referensi invoice (opsional)"); }
        JSONObject invoice = sourceInvoice; JSONObject client = invoice == null ? null : invoice.optJSONObject("client"), cs = invoice == null ? null : invoice.optJSONObject("cs");
        String invoiceClient = client == null ? (invoice == null ? "" : invoice.optString("clientName")) : client.optString("namaPerusahaan"), invoiceCs = cs == null ? (invoice == null ? "" : invoice.optString("csName")) : cs.optString("name");
        // When the invoice names no CS, the name is looked up among CS users by the draft's csId.
        for (int i = 0; invoiceCs.isEmpty() && i < csUsers.length(); i++) if (csUsers.optJSONObject(i).optString("id").equals(draft.optString("csId"))) invoiceCs = csUsers.optJSONObject(i).optString("name");
        Spinner clientPicker = null, csPicker = null;
        // The client is shown locked when an invoice supplied a client id and a usable name (not
        // empty or "-"). Otherwise a picker is shown, with a hint when an invoice is set.
        if (invoice != null && !draft.optString("clientId").isEmpty() && !invoiceClient.isEmpty() && !invoiceClient.equals("-")) { text("Klien *", 14, true); small(invoiceClient + " · Dikunci dari invoice"); } else { clientPicker = select("Klien *", clients, "namaPerusahaan", draft.optString("clientId")); if (invoice != null) small("Invoice belum tertaut ke klien. Pilih secara manual."); } space(10);
        if (invoice != null && !draft.optString("csId").isEmpty() && !invoiceCs.isEmpty()) { text("CS penanggung jawab *", 14, true); small(invoiceCs + " · Dikunci dari invoice"); } else csPicker = select("CS penanggung jawab *", csUsers, "name", draft.optString("csId"));
        // The amount uses Indonesian digit grouping, so 1500000 becomes Rp 1.500.000.
        if (invoice != null) { space(10); text("Nilai proyek (dari invoice)", 14, true); small("Rp " + String.format(Locale.forLanguageTag("id-ID"), "%,d", invoice.optLong("grandTotal"))); }
        // The date field opens a picker instead of the keyboard, starting at the current value or
        // today; DatePickerDialog months are zero-based, hence the ±1.
        space(18); EditText po = edit("Nomor PO (opsional)", draft.optString("poNumber")); EditText date = edit("Target selesai *", draft.optString("targetDate")); date.setFocusable(false); date.setOnClickListener(v -> { LocalDate selected; try { selected = LocalDate.parse(date.getText()); } catch (Exception ignored) { selected = LocalDate.now(); } new DatePickerDialog(activity, (picker, year, month, day) -> date.setText(LocalDate.of(year, month + 1, day).toString()), selected.getYear(), selected.getMonthValue() - 1, selected.getDayOfMonth()).show(); }); EditText notes = edit("Catatan internal (opsional)", draft.optString("catatan")); notes.setMinLines(3); notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Spinner clientInput = clientPicker, csInput = csPicker;
        // Copies the visible inputs into the draft so a rebuilt form keeps them.
        Runnable capture = () -> { try { draft.put("projectName", nameInput.getText().toString()).put("poNumber", po.getText().toString()).put("targetDate", date.getText().toString()).put("catatan", notes.getText().toString()); if (clientInput != null) draft.put("clientId", selected(clientInput)); if (csInput != null) draft.put("csId", selected(csInput)); } catch (Exception ignored) {} };
        if (invoicePicker != null) {
            Spinner picker = invoicePicker; picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Only a real change re-renders: inputs are captured, the chosen invoice (or null
                // for none) is applied, and the form is rebuilt.
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { String selectedId = selected(picker), current = draft.isNull("invoiceId") ? "" : draft.optString("invoiceId"); if (selectedId.equals(current)) return; capture.run(); JSONObject selected = null; for (int i = 0; i < invoiceOptions.length(); i++) if (invoiceOptions.optJSONObject(i).optString("id").equals(selectedId)) selected = invoiceOptions.optJSONObject(i); try { applyInvoice(selected); projectForm(); } catch (Exception error) { error(error); } }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        button("Buat proyek", true, () -> {
            // Checks run in this order and stop at the first empty field, so only one toast
            // appears at a time.
            capture.run(); String[][] checks = { { "clientId", "Klien wajib dipilih" }, { "csId", "CS wajib dipilih" }, { "projectName", "Nama project wajib diisi" }, { "targetDate", "Target selesai wajib diisi" } };
            for (String[] rule : checks) if (draft.optString(rule[0]).trim().isEmpty()) { toast(rule[1]); return; }
            // The body is a copy of draft with the name trimmed, quoteId set to null, and
            // targetDate turned into the instant of local midnight in the device zone. A malformed
            // date reaches error(). After creation the new project's detail screen is shown.
            try { JSONObject body = new JSONObject(draft.toString()); body.remove("fromInvoice"); body.put("projectName", draft.getString("projectName").trim()).put("targetDate", LocalDate.parse(draft.getString("targetDate")).atStartOfDay(ZoneId.systemDefault()).toInstant().toString()).put("quoteId", JSONObject.NULL); request(() -> crm.json("POST", "/projects", body), value -> { form = false; projectDetail(((JSONObject) value).getJSONObject("project").getString("id")); toast("Proyek berhasil dibuat."); }); } catch (Exception error) { error(error); }
        });
        // Cancelling goes through leave(), so the discard prompt appears.
        button("Batal", false, this::cancelProject);
    }
}
