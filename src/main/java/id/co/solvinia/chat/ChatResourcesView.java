/*
 * Shows a chat's side panel with four searchable, paged resource lists (media, files, links, pins)
 * and an "info" tab with channel or project details. Each list keeps a State. request() asks the
 * host through Actions.load and tags the call with a serial id, and the host answers through
 * deliver() or failed() with that same id. Search typing is debounced for 350 ms on a main-thread
 * Handler, and every render rebuilds the shared content column from scratch. Info data is pushed
 * in through setInfo, infoLoading and infoFailed, and pins are drawn inside the info tab rather
 * than as a tab of their own.
 */
package id.co.solvinia.chat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single view that switches between tabs by rebuilding one content column. All methods touch
 * views, so they must run on the main thread.
 */
final class ChatResourcesView extends LinearLayout {
  private final ChatStyle style;
  private final Actions actions;
  private final LinearLayout searchRow;
  private final EditText search;
  private final LinearLayout filters;
  private final TextView summary;
  private final ScrollView scroll;
  private final LinearLayout content;
  /**
   * Holds exactly the four ids put in by the constructor. "info" has no entry, so states.get(kind)
   * is only reached on paths where kind is not "info".
   */
  private final Map<String, State> states = new LinkedHashMap<>();
  /**
   * Task keys that are expanded in ProjectDetailsView. The set is handed to every new
   * ProjectDetailsView so expansion survives re-renders, and it is persisted by save and restore.
   */
  private final Set<String> expandedProductionTasks = new LinkedHashSet<>();
  /**
   * Media previews still waiting for a real thumbnail. The map is cleared on every resource
   * render, and an entry is removed once it has been handed to actions.thumbnail, so each preview
   * is requested at most once per render.
   */
  private final Map<ImageView, JSONObject> thumbnails = new LinkedHashMap<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Last summary pushed by projectUpdateSummary. It is reapplied whenever the banner is recreated.
   */
  private JSONObject updateSummary = new JSONObject();
  private String updateProjectId = "";
  private Button updateBanner;
  private String kind = "media";
  /**
   * The pending debounced search request, if any. Both select and detach cancel it.
   */
  private Runnable delayed;
  /**
   * One counter shared by all lists, so a request id is unique across lists, not just within one.
   */
  private long serial;
  /**
   * True while select() writes a saved query into the search box, so the TextWatcher does not
   * treat that as typing and reset the list.
   */
  private boolean changing;
  private JSONObject info;
  private boolean infoLoading;
  private String infoError = "";
  /**
   * Set by showPins. It stays set across renders until pins have loaded, so the jump to the pins
   * heading still happens after late data arrives.
   */
  private boolean pinsJump;
  private View pinsSection;
  private int infoScroll;

  ChatResourcesView(Context context, ChatStyle style, Actions actions) {
    super(context);
    this.style = style;
    this.actions = actions;
    setOrientation(VERTICAL);
    setBackgroundColor(style.surface);
    // Only these four lists have State. "info" is handled as a special case everywhere kind is
    // checked.
    for (String id : new String[] { "media", "files", "links", "pins" }) states.put(id, new State());

    searchRow = row();
    searchRow.setPadding(dp(10), 0, dp(4), 0);
    searchRow.setBackground(style.shape(style.surface, 14, style.line));
    ImageView searchIcon = new ImageView(context);
    searchIcon.setImageResource(R.drawable.ic_search);
    searchIcon.setImageTintList(ColorStateList.valueOf(style.onSurface));
    searchRow.addView(searchIcon, new LayoutParams(dp(20), dp(20)));
    search = new EditText(context);
    search.setTextSize(16);
    search.setTypeface(style.regular);
    search.setTextColor(style.onSurface);
    search.setHintTextColor(style.onSurface);
    search.setSingleLine(true);
    search.setBackgroundColor(Color.TRANSPARENT);
    search.setPadding(dp(10), 0, dp(4), 0);
    // Stops the framework from restoring the text by itself. Each tab's query comes from State and
    // restore() instead.
    search.setSaveEnabled(false);
    search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchRow.addView(search, new LayoutParams(0, dp(46), 1));
    // Clearing the text fires the TextWatcher, which resets the current list and fetches it again
    // unfiltered.
    searchRow.addView(style.icon(R.drawable.ic_x, "Hapus pencarian sumber", style.onSurface, style.surface, () -> search.setText("")), new LayoutParams(dp(44), dp(44)));
    LayoutParams searchParams = new LayoutParams(MATCH_PARENT, dp(48));
    searchParams.setMargins(dp(12), dp(12), dp(12), dp(4));
    addView(searchRow, searchParams);

    filters = row();
    filters.setPadding(dp(12), dp(4), dp(12), dp(4));
    addView(filters, new LayoutParams(MATCH_PARENT, dp(48)));
    summary = style.text("", 12, style.onSurface);
    summary.setPadding(dp(14), dp(7), dp(14), dp(7));
    addView(summary, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    scroll = new ScrollView(context);
    scroll.setFillViewport(true);
    content = column();
    content.setPadding(dp(12), dp(3), dp(12), dp(20));
    scroll.addView(content);
    // Zero height with weight 1 makes the scroll area take whatever space the search, filter and
    // summary rows leave.
    addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));
    // Thumbnails load lazily: each scroll rechecks which media previews have become visible.
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> loadVisibleThumbnails());

    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
      @Override public void afterTextChanged(Editable editable) {
        // Ignores text set by select() and the info tab, where the search row is hidden.
        if (changing || kind.equals("info")) return;
        State state = states.get(kind);
        state.query = editable.toString();
        // Clears the list at once and bumps its request id, so a page still in flight for the old
        // query is dropped in deliver().
        reset(state);
        if (delayed != null) handler.removeCallbacks(delayed);
        // The kind is captured so that a tab switch within the 350 ms window skips the stale
        // request. Because reset() cleared loading, request() is not blocked by an earlier fetch.
        String requestedKind = kind;
        delayed = () -> {
          if (kind.equals(requestedKind)) request(requestedKind, false);
        };
        handler.postDelayed(delayed, 350);
      }
    });
  }

  void projectUpdateSummary(JSONObject value) { updateSummary = value; paintUpdateBanner(); }
  /**
   * The banner exists only after renderInfo has shown a project with an acceptable id, so earlier
   * summaries are just stored.
   */
  private void paintUpdateBanner() {
    if (updateBanner == null) return;
    JSONObject projects = updateSummary.optJSONObject("byProject");
    JSONObject current = projects == null ? null : projects.optJSONObject(updateProjectId);
    // Reads byProject[updateProjectId].updateUnreadCount. For example, 3 gives "3 pembaruan baru ·
    // …", while 0 or a missing entry gives the history label.
    int count = current == null ? 0 : current.optInt("updateUnreadCount");
    updateBanner.setText(count > 0 ? count + " pembaruan baru · Lihat pembaruan proyek" : "Lihat riwayat pembaruan proyek");
    // The banner is hidden unless the summary says available is true, whatever the count.
    updateBanner.setVisibility(updateSummary.optBoolean("available") ? VISIBLE : GONE);
  }
  String selected() { return kind; }

  void select(String next) {
    // Remembers the scroll position of the tab being left, so coming back restores it.
    if (!kind.equals("info")) states.get(kind).scroll = scroll.getScrollY(); else infoScroll = scroll.getScrollY();
    if (delayed != null) handler.removeCallbacks(delayed);
    kind = next;
    // Guards the setText below from the TextWatcher. The info path clears the flag at once because
    // it writes no text.
    changing = true;
    searchRow.setVisibility(next.equals("info") ? GONE : VISIBLE);
    summary.setVisibility(next.equals("info") ? GONE : VISIBLE);
    if (next.equals("info")) {
      filters.setVisibility(GONE);
      changing = false;
      scroll.scrollTo(0, infoScroll);
      renderInfo();
      // A non-forced info load. Info data arrives later through setInfo or infoFailed.
      actions.info(false);
      // Pins are fetched the first time info opens, and again after invalidatePins has cleared
      // them.
      if (!states.get("pins").loaded && !states.get("pins").loading) request("pins", false);
      return;
    }
    State state = states.get(next);
    search.setText(state.query);
    search.setSelection(search.length());
    search.setHint(next.equals("links") ? "Cari alamat atau pengirim" : "Cari nama file atau pengirim");
    search.setContentDescription(search.getHint());
    changing = false;
    renderFilters();
    renderResources();
    // An unloaded list is fetched, and deliver() then scrolls to the saved position. A loaded or
    // loading list restores it right away after layout.
    if (!state.loaded && !state.loading) request(next, false);
    else scroll.post(() -> scroll.scrollTo(0, state.scroll));
  }

  /**
   * The post runs after select's own render. If pins are not loaded yet, renderInfo repeats the
   * jump once they arrive.
   */
  void showPins() { pinsJump = true; select("info"); scroll.post(() -> { if (pinsSection != null) scroll.smoothScrollTo(0, pinsSection.getTop()); }); }
  /**
   * Zeroing infoScroll before select makes renderInfo's own scroll restore land at the top too.
   */
  void showProjectTop() { pinsJump = false; infoScroll = 0; select("info"); scroll.post(() -> scroll.scrollTo(0, 0)); }

  void setInfo(JSONObject value) {
    info = value; infoLoading = false; infoError = "";
    if (kind.equals("info")) renderInfo();
  }
  /**
   * Shows a loading placeholder only when there is nothing to show. Existing info stays visible
   * while it refreshes.
   */
  void infoLoading() { infoLoading = true; if (kind.equals("info") && info == null) renderInfo(); }
  void infoFailed(String message) { infoLoading = false; infoError = message; if (kind.equals("info")) renderInfo(); }
  /**
   * If info is not showing, nothing is fetched here. The next select("info") fetches because reset
   * cleared loaded.
   */
  void invalidatePins() { reset(states.get("pins")); if (kind.equals("info")) request("pins", false); }

  /**
   * Besides the new id, clearing loading lets the next request() go through even while an older
   * fetch is unanswered.
   */
  private void reset(State state) {
    // A new request id makes responses still in flight for the old one be ignored.
    state.request = ++serial;
    state.items = new JSONArray();
    state.cursor = null;
    state.error = "";
    state.loaded = false;
    state.loading = false;
    // A fresh result starts at the top instead of at the old list's offset.
    state.scroll = 0;
  }

  /**
   * Any call while the list is loading is dropped, so double taps on "load next" send one request.
   * Appending sends the saved cursor, while a first page sends null.
   */
  private void request(String id, boolean append) {
    State state = states.get(id);
    if (state.loading) return;
    state.loading = true;
    state.error = "";
    // The new id supersedes earlier ones, so a late answer to any older request for this list is
    // ignored.
    state.request = ++serial;
    actions.load(id, state.query, state.type, append ? state.cursor : null, state.request);
    // Re-renders so the loading text or disabled button shows at once. Pins only draw inside the
    // info tab.
    if (id.equals("pins")) { if (kind.equals("info")) renderInfo(); }
    else if (kind.equals(id)) renderResources();
  }

  void deliver(String id, long handle, JSONObject page, boolean append) {
    State state = states.get(id);
    // Drops answers for unknown lists and for any request that is not this list's latest.
    if (state == null || state.request != handle) return;
    // Read before re-rendering, because rebuilding the content can move the scroll position.
    int scrollY = scroll.getScrollY();
    JSONArray rows = page.optJSONArray("items");
    // A first page replaces the items. An appended page adds to them.
    if (!append) state.items = new JSONArray();
    if (rows != null) for (int i = 0; i < rows.length(); i++) state.items.put(rows.opt(i));
    // isNull is also true for a missing key, so either case gives a null cursor, which hides the
    // "load next" button.
    state.cursor = page.isNull("nextCursor") ? null : page.optString("nextCursor", null);
    state.loading = false;
    state.loaded = true;
    state.error = "";
    if (id.equals("pins")) { if (kind.equals("info")) renderInfo(); }
    else if (kind.equals(id)) renderResources();
    // After an append the reader stays where they were. A first page goes to the position saved
    // when the tab was left, or 0 after a reset.
    if (kind.equals(id)) scroll.post(() -> scroll.scrollTo(0, append ? scrollY : state.scroll));
  }

  /**
   * Same stale-id check as deliver. loaded stays false, so reopening the tab retries, and earlier
   * pages stay in items.
   */
  void failed(String id, long handle, String message) {
    State state = states.get(id);
    if (state == null || state.request != handle) return;
    state.loading = false;
    state.error = message;
    if (id.equals("pins") && kind.equals("info")) renderInfo();
    else if (kind.equals(id)) renderResources();
  }

  private void renderFilters() {
    filters.removeAllViews();
    State state = states.get(kind);
    // Media has four filters and files has five. Links get an empty array, so the loop adds
    // nothing and the row is hidden.
    String[] values = kind.equals("media") ? new String[] { "all", "image", "video", "audio" } : kind.equals("files") ? new String[] { "all", "pdf", "word", "excel", "other" } : new String[0];
    String[] labels = kind.equals("media") ? new String[] { "Semua", "Foto", "Video", "Audio" } : new String[] { "Semua", "PDF", "Word", "Excel", "Lainnya" };
    filters.setVisibility(values.length == 0 ? GONE : VISIBLE);
    // Values and labels are paired by index. The row is rebuilt on every change so only the active
    // value gets bold text and the navy border.
    for (int i = 0; i < values.length; i++) {
      String value = values[i];
      Button button = style.button(labels[i], false, () -> {
        // Tapping the active filter does nothing. Any other filter clears the list and fetches
        // page one with the new type.
        if (state.type.equals(value)) return;
        state.type = value;
        reset(state);
        renderFilters();
        request(kind, false);
      });
      button.setTextSize(12);
      button.setPadding(dp(3), dp(8), dp(3), dp(8));
      button.setSingleLine(true);
      button.setEllipsize(TextUtils.TruncateAt.END);
      button.setStateListAnimator(null);
      button.setElevation(0);
      button.setTextColor(style.onSurface);
      button.setTypeface(state.type.equals(value) ? style.bold : style.regular);
      button.setBackground(style.ripple(style.surface, 12, state.type.equals(value) ? style.navy : style.line));
      LayoutParams params = new LayoutParams(0, dp(40), 1);
      params.rightMargin = dp(5);
      filters.addView(button, params);
    }
  }

  /**
   * Used only for media, files and links. Any kind other than media or files is titled as links.
   */
  private void renderResources() {
    content.removeAllViews();
    thumbnails.clear();
    State state = states.get(kind);
    String title = kind.equals("media") ? "Media" : kind.equals("files") ? "Berkas" : "Tautan";
    // For example, "Media · 12 ditampilkan · Memuat…" while a further page is loading.
    summary.setText(title + " · " + state.items.length() + " ditampilkan" + (state.loading ? " · Memuat…" : ""));
    // With no items the placeholder is chosen in order: loading, then error with a retry button,
    // then empty or no-results depending on whether a query is set. The first two return early.
    if (state.items.length() == 0) {
      if (state.loading) { empty("Memuat " + title.toLowerCase() + "…", "Mencari pada seluruh riwayat percakapan."); return; }
      if (!state.error.isEmpty()) { empty("Belum dapat memuat", state.error); retry(kind); return; }
      empty(state.query.isEmpty() ? "Belum ada " + title.toLowerCase() : "Tidak ada hasil pencarian", state.query.isEmpty() ? "Kiriman di percakapan ini akan muncul di sini." : "Coba nama file, alamat atau pengirim lain.");
    }
    // A two-column grid placed by item index. For example, 5 items give rows (0,1), (2,3), and (4
    // plus a spacer).
    if (kind.equals("media")) {
      LinearLayout row = null;
      for (int i = 0; i < state.items.length(); i++) {
        JSONObject item = state.items.optJSONObject(i);
        if (item == null) continue;
        int column = i % 2;
        if (column == 0) {
          row = row();
          row.setGravity(Gravity.TOP);
          content.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        LinearLayout card = mediaCard(item);
        LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(0, 0, column == 0 ? dp(8) : 0, dp(9));
        row.addView(card, params);
        // The weighted spacer keeps a lone last card at half width instead of stretching it across
        // the row.
        if (i == state.items.length() - 1 && column == 0) {
          View spacer = new View(getContext());
          row.addView(spacer, new LayoutParams(0, 1, 1));
        }
      }
    } else {
      for (int i = 0; i < state.items.length(); i++) {
        JSONObject item = state.items.optJSONObject(i);
        if (item != null) { content.addView(resourceCard(item), new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(content, 9); }
      }
    }
    // An error with items already shown, such as a failed append, is listed under them with its
    // own retry.
    if (!state.error.isEmpty() && state.items.length() > 0) { content.addView(style.text(state.error, 14, style.onSurface)); retry(kind); }
    if (state.cursor != null) {
      Button load = plainButton(state.loading ? "Memuat…" : "Muat berikutnya", () -> request(kind, true));
      load.setEnabled(!state.loading);
      content.addView(load, new LayoutParams(MATCH_PARENT, dp(48)));
    }
    // Posted so visibility is checked after the new cards are laid out.
    scroll.post(this::loadVisibleThumbnails);
  }

  private LinearLayout mediaCard(JSONObject source) {
    JSONObject attachment = source.optJSONObject("attachment");
    JSONObject message = source.optJSONObject("message");
    LinearLayout card = card();
    String type = attachment == null ? "file" : attachment.optString("type");
    String name = attachment == null ? "Lampiran" : attachment.optString("name");
    ImageView preview = new ImageView(getContext());
    // Only available images get a real thumbnail, cropped to fill. Every other card keeps a padded
    // type icon.
    boolean async = type.equals("image") && attachment.optBoolean("available");
    preview.setScaleType(async ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    if (!async) preview.setPadding(dp(28), dp(28), dp(28), dp(28));
    // Any type other than image or video, including a card with no attachment, gets the mic icon
    // and is described as audio.
    preview.setImageResource(type.equals("image") ? R.drawable.ic_image : type.equals("video") ? R.drawable.ic_video : R.drawable.ic_mic);
    preview.setContentDescription("Buka " + name);
    preview.setBackground(style.shape(style.surface, 10, style.line));
    card.addView(preview, new LayoutParams(MATCH_PARENT, dp(112)));
    // Registered for lazy loading. loadVisibleThumbnails hands the preview to actions.thumbnail
    // once it is on screen.
    if (async) thumbnails.put(preview, source);
    TextView title = strong(name, 14); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.MIDDLE); card.addView(title);
    card.addView(style.text(message == null ? "" : message.optString("userName"), 12, style.onSurface));
    card.addView(style.text(message == null ? "" : date(message.optString("createdAt")), 11, style.onSurface));
    card.setContentDescription(name + ", " + (type.equals("image") ? "foto" : type.equals("video") ? "video" : "audio"));
    card.setFocusable(true);
    card.setOnClickListener(view -> actions.open(source)); preview.setOnClickListener(view -> actions.open(source));
    return card;
  }

  private LinearLayout resourceCard(JSONObject source) {
    JSONObject attachment = source.optJSONObject("attachment"); JSONObject link = source.optJSONObject("link"); JSONObject message = source.optJSONObject("message");
    LinearLayout card = card();
    // A link card is titled by its domain. Otherwise the title is the attachment name, or a
    // generic label when there is none.
    String title = link != null ? link.optString("domain") : attachment == null ? "Lampiran" : attachment.optString("name");
    TextView heading = strong(title, 16); heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.MIDDLE); card.addView(heading);
    if (link != null) { TextView url = style.text(link.optString("url"), 14, style.onSurface); url.setMaxLines(3); url.setEllipsize(TextUtils.TruncateAt.END); card.addView(url); }
    else if (attachment != null) card.addView(style.text(attachment.optString("extension").toUpperCase() + " · " + MediaFiles.label(attachment.optLong("size", -1)), 12, style.onSurface));
    if (message != null) card.addView(style.text(message.optString("userName") + " · " + date(message.optString("createdAt")), 12, style.onSurface));
    card.setFocusable(true); card.setContentDescription(title + ", lihat detail dan pesan sumber"); card.setOnClickListener(view -> actions.open(source)); return card;
  }

  private void loadVisibleThumbnails() {
    // Does nothing when the panel is hidden or another tab is showing. The remaining entries wait
    // for a later scroll or render.
    if (!isShown() || !kind.equals("media")) return;
    for (Iterator<Map.Entry<ImageView, JSONObject>> iterator = thumbnails.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<ImageView, JSONObject> entry = iterator.next(); Rect rect = new Rect();
      // getGlobalVisibleRect is false when the preview is fully clipped. Only previews with some
      // part on screen are requested and removed.
      if (entry.getKey().isShown() && entry.getKey().getGlobalVisibleRect(rect)) { iterator.remove(); actions.thumbnail(entry.getKey(), entry.getValue()); }
    }
  }

  private void renderInfo() {
    // Taken before clearing, so a re-render caused by new data keeps the reader's place unless a
    // pins jump is pending.
    int oldScroll = scroll.getScrollY();
    content.removeAllViews();
    // Cleared first, so a render without info never leaves a jump target pointing at a detached
    // view.
    pinsSection = null;
    // Without info there is only a placeholder. The retry forces a fresh load, and no retry is
    // offered while loading.
    if (info == null) {
      empty(infoLoading ? "Memuat informasi…" : "Informasi belum tersedia", infoError);
      if (!infoLoading) content.addView(plainButton("Coba lagi", () -> actions.info(true)));
      return;
    }
    JSONObject channel = info.optJSONObject("channel"); JSONObject project = info.optJSONObject("project"); JSONObject production = info.optJSONObject("production");
    // The heading is chosen in order: a project object or a PROJECT channel, then a DIRECT
    // channel, and otherwise the team heading.
    content.addView(strong(project != null || channel != null && channel.optString("type").equals("PROJECT") ? "Detail proyek" : channel != null && channel.optString("type").equals("DIRECT") ? "Info pribadi" : "Info tim", 21));
    gap(content, 10);
    // Only ids made of letters, digits, underscores and hyphens get the banner. The id becomes the
    // key for the byProject lookup.
    if (project != null && project.optString("id").matches("[A-Za-z0-9_-]+")) {
      updateProjectId = project.optString("id");
      updateBanner = plainButton("Lihat pembaruan proyek", () -> actions.updates(project));
      content.addView(updateBanner);
      // Painted at once from the last stored summary, since the banner object is new on every
      // render.
      paintUpdateBanner();
      gap(content, 10);
    }
    if (project != null || channel != null && channel.optString("type").equals("PROJECT")) renderProjectPhoto(project);
    if (project != null) {
      JSONObject productionDetails = info.optJSONObject("productionDetails");
      // The rich overview is used only when production details carry a snapshot. Otherwise a plain
      // project card is followed by the production card.
      if (production != null && productionDetails != null && productionDetails.optJSONObject("snapshot") != null) renderProjectOverview(project, production);
      else {
        LinearLayout card = card(); card.addView(strong(project.optString("poNumber", "PO"), 18));
        if (!project.isNull("name")) card.addView(style.text(project.optString("name"), 16, style.onSurface));
        card.addView(style.text("Klien: " + project.optString("client"), 15, style.onSurface));
        JSONObject pic = project.optJSONObject("pic");
        card.addView(style.text("PIC: " + (pic == null ? "Belum ditetapkan" : pic.optString("name")), 15, style.onSurface));
        card.addView(style.text("Target pengiriman: " + (project.isNull("targetDate") ? "Belum ditetapkan" : dateOnly(project.optString("targetDate"))), 15, style.onSurface));
        content.addView(card); gap(content, 12);
        if (production != null) renderProduction(production);
      }
      // Project details are drawn for every project. Sharing the expanded set keeps open tasks
      // open across re-renders.
      new ProjectDetailsView(style, content, actions, expandedProductionTasks).render(project, info.optJSONObject("productionDetails"));
    } else if (channel != null && channel.optString("type").equals("PROJECT") && production != null) { renderProduction(production); new ProjectDetailsView(style, content, actions, expandedProductionTasks).render(null, info.optJSONObject("productionDetails")); }
    else if (channel != null) {
      LinearLayout card = card(); card.addView(strong(channel.optString("displayName", channel.optString("name")), 18));
      if (!channel.optString("description").isEmpty()) card.addView(style.text(channel.optString("description"), 15, style.onSurface));
      JSONArray members = channel.optJSONArray("members");
      // Each member becomes one line. With no member list, a fixed internal-team line is shown
      // instead.
      if (members != null && members.length() > 0) for (int i = 0; i < members.length(); i++) card.addView(style.text(members.optJSONObject(i).optString("name"), 16, style.onSurface));
      else card.addView(style.text("Ruang komunikasi tim internal", 14, style.onSurface));
      content.addView(card); gap(content, 12);
    }
    // The count comes from info's pinnedCount, not from how many pins have been loaded so far.
    pinsSection = strong("Pesan disematkan · " + info.optInt("pinnedCount"), 18); content.addView(pinsSection); gap(content, 6);
    State pins = states.get("pins");
    for (int i = 0; i < pins.items.length(); i++) {
      JSONObject pin = pins.items.optJSONObject(i); if (pin == null) continue;
      LinearLayout card = card(); card.addView(strong(pin.optString("userName"), 14));
      TextView body = style.text(pin.optString("body"), 15, style.onSurface); body.setMaxLines(3); body.setEllipsize(TextUtils.TruncateAt.END); card.addView(body);
      card.addView(style.text("Dikirim " + date(pin.optString("createdAt")), 12, style.onSurface));
      card.setFocusable(true); card.setOnClickListener(view -> actions.source(pin.optString("id")));
      // The long-press menu exists only for channels not marked readOnly. Item 0 opens the message
      // in chat, and item 1 unpins it.
      if (channel != null && !channel.optBoolean("readOnly")) card.setOnLongClickListener(view -> {
        new AlertDialog.Builder(getContext()).setItems(new String[] { "Lihat di chat", "Lepas sematan" }, (dialog, which) -> {
          if (which == 0) actions.source(pin.optString("id")); else actions.pin(pin, false);
        }).show();
        return true;
      });
      content.addView(card); gap(content, 8);
    }
    // Only one status line is shown, in order: loading, then error with retry, then empty once
    // loaded.
    if (pins.loading) content.addView(style.text("Memuat sematan…", 14, style.onSurface));
    else if (!pins.error.isEmpty()) { content.addView(style.text(pins.error, 14, style.onSurface)); retry("pins"); }
    else if (pins.loaded && pins.items.length() == 0) content.addView(style.text("Belum ada pesan yang disematkan.", 14, style.onSurface));
    if (pins.cursor != null) {
      Button more = plainButton("Sematan berikutnya", () -> request("pins", true)); more.setEnabled(!pins.loading);
      content.addView(more, new LayoutParams(MATCH_PARENT, dp(48)));
    }
    scroll.post(() -> {
      // While pins are still loading, the jump is done but pinsJump stays set. After pins arrive
      // the heading moves down, so the next render jumps again and then clears the flag.
      if (pinsJump && pinsSection != null) { scroll.scrollTo(0, pinsSection.getTop()); if (pins.loaded) pinsJump = false; }
      else scroll.scrollTo(0, oldScroll);
    });
  }

  private void renderProjectPhoto(JSONObject project) {
    // The project's own thumbnail is preferred, then info's header thumbnail.
    JSONObject thumbnail = project == null ? null : project.optJSONObject("thumbnail");
    if (thumbnail == null) thumbnail = info.optJSONObject("headerThumbnail");
    LinearLayout card = card();
    card.setPadding(dp(10), dp(10), dp(10), dp(10));
    ImageView photo = new ImageView(getContext());
    photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    photo.setImageResource(R.drawable.ic_package);
    photo.setImageTintList(ColorStateList.valueOf(style.navy));
    photo.setPadding(dp(48), dp(32), dp(48), dp(32));
    photo.setContentDescription("Foto PO belum tersedia");
    card.addView(photo, new LayoutParams(MATCH_PARENT, dp(144)));
    TextView note = style.text("Foto PO belum tersedia", 13, style.onSurface);
    note.setGravity(Gravity.CENTER);
    card.addView(note, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    content.addView(card); gap(content, 12);
    // Starts with a placeholder icon and note. Both views are handed to the host so it can replace
    // them, and only when available is not false (a missing flag counts as available).
    if (thumbnail != null && thumbnail.optBoolean("available", true)) actions.projectThumbnail(photo, note, thumbnail);
  }

  private void renderProjectOverview(JSONObject project, JSONObject production) {
    LinearLayout card = card();
    LinearLayout top = row();
    JSONArray projects = ProjectUi.projects(info);
    String type = ProjectUi.kind(projects);
    card.setPadding(dp(14), dp(14), dp(14), dp(14));
    card.setBackground(style.shape(style.surface, 16, style.line));
    top.addView(ProjectUi.badge(style, type));
    TextView purchaseOrder = ProjectUi.text(style, project.optString("poNumber", "PO"), 12, false);
    purchaseOrder.setGravity(Gravity.RIGHT); purchaseOrder.setPadding(dp(8), 0, 0, 0); purchaseOrder.setMaxLines(2); purchaseOrder.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(purchaseOrder, new LayoutParams(0, WRAP_CONTENT, 1));
    card.addView(top); gap(card, 9);
    if (!project.isNull("name")) { TextView name = ProjectUi.text(style, project.optString("name"), 18, true); name.setMaxLines(3); card.addView(name); }
    card.addView(ProjectUi.text(style, project.optString("client", "Klien belum tersedia"), 14, false));
    gap(card, 10);
    LinearLayout progress = row();
    // READY_MADE projects and an empty stage show a generic label instead of the stage name.
    String stageText = type.equals("READY_MADE") || production.optString("stage").isEmpty() ? "Progres proyek" : production.optString("stage");
    TextView stage = ProjectUi.text(style, stageText, 14, true); stage.setPadding(0, 0, dp(8), 0); progress.addView(stage, new LayoutParams(0, WRAP_CONTENT, 1));
    // A null percent shows a dash, and the bar below is left out.
    TextView percent = ProjectUi.text(style, production.isNull("percent") ? "—" : production.optInt("percent") + "%", 28, true);
    percent.setTextColor(getContext().getColor(R.color.hp_progress_green_ink));
    progress.addView(percent);
    card.addView(progress); gap(card, 5);
    if (!production.isNull("percent")) card.addView(progress(production.optInt("percent")), new LayoutParams(MATCH_PARENT, dp(7)));
    gap(card, 12);
    LinearLayout facts = row();
    facts.addView(ProjectUi.metric(style, "Jumlah pesanan", project.isNull("totalQty") ? "Belum tersedia" : project.optLong("totalQty") + " pcs"), new LayoutParams(0, WRAP_CONTENT, 1));
    facts.addView(ProjectUi.metric(style, "Target pengiriman", project.isNull("targetDate") ? "Belum ditetapkan" : dateOnly(project.optString("targetDate"))), new LayoutParams(0, WRAP_CONTENT, 1));
    card.addView(facts); gap(card, 7);
    JSONObject pic = project.optJSONObject("pic"); card.addView(ProjectUi.text(style, "PIC: " + (pic != null ? pic.optString("name") : "Belum ditetapkan"), 13, false));
    // The vendor line appears only when there is exactly one project, its fullMaklun flag is set,
    // and vendorQty is not null.
    if (projects != null && projects.length() == 1) { JSONObject direct = projects.optJSONObject(0); if (direct != null && direct.optBoolean("fullMaklun") && !direct.isNull("vendorQty")) { TextView vendor = ProjectUi.text(style, "Selesai di vendor: " + direct.optLong("vendorQty") + " pcs", 12, false); vendor.setTextColor(style.navy); card.addView(vendor); } }
    if (!production.isNull("notice")) card.addView(ProjectUi.text(style, production.optString("notice"), 14, false));
    if (!production.isNull("fetchedAt")) { TextView synced = ProjectUi.text(style, "Disinkronkan: " + date(production.optString("fetchedAt")), 11, false); synced.setTextColor(style.muted); gap(card, 5); card.addView(synced); }
    // Stale or unavailable production data offers a forced info reload.
    if (production.optString("state").equals("stale") || production.optString("state").equals("unavailable")) card.addView(plainButton("Coba sinkronkan lagi", () -> actions.info(true)), new LayoutParams(MATCH_PARENT, dp(48)));
    content.addView(card); gap(content, 12);
  }

  private void renderProduction(JSONObject production) {
    JSONObject details = info == null ? null : info.optJSONObject("productionDetails");
    // With a snapshot, the stage and per-product lists are left to ProjectDetailsView, so this
    // card shows only the totals.
    boolean hasSnapshot = details != null && details.optJSONObject("snapshot") != null;
    LinearLayout card = card(); card.addView(strong("Progres produksi", 17));
    boolean missing = production.isNull("percent"); String state = production.optString("state");
    card.addView(strong(missing ? "—" : production.optInt("percent") + "%", 30));
    if (!missing) { if (!production.optString("stage").isEmpty()) card.addView(style.text(production.optString("stage"), 16, style.onSurface)); card.addView(progress(production.optInt("percent")), new LayoutParams(MATCH_PARENT, dp(5))); gap(card, 10); }
    if (!production.isNull("notice")) card.addView(style.text(production.optString("notice"), 14, style.onSurface));
    if (!production.isNull("sourceUpdatedAt")) card.addView(style.text("Data GarmentPro: " + date(production.optString("sourceUpdatedAt")), 12, style.onSurface));
    if (!production.isNull("fetchedAt")) card.addView(style.text("Disinkronkan: " + date(production.optString("fetchedAt")), 12, style.onSurface));
    JSONArray stages = production.optJSONArray("stages");
    // Each stage's status comes from its percent: 100 or more shows Selesai, 40 shows Berjalan,
    // and 0 shows Menunggu.
    if (!hasSnapshot && stages != null && stages.length() > 0) { gap(card, 12); card.addView(strong("Tahapan produksi", 16)); for (int i = 0; i < stages.length(); i++) { JSONObject stage = stages.optJSONObject(i); if (stage != null) { int percent = stage.optInt("percent"); card.addView(style.text(stage.optString("label") + " · " + percent + "% · " + (percent >= 100 ? "Selesai" : percent > 0 ? "Berjalan" : "Menunggu"), 14, style.onSurface)); } } }
    JSONArray projects = production.optJSONArray("projects");
    if (!hasSnapshot && projects != null && projects.length() > 0) {
      gap(card, 14); card.addView(strong("Progres per produk", 16));
      for (int i = 0; i < projects.length(); i++) {
        JSONObject item = projects.optJSONObject(i); if (item == null) continue;
        // Each product becomes a two-line button that opens its detail dialog.
        Button row = plainButton(item.optString("name") + "\n" + item.optInt("percent") + "% · " + item.optInt("qty") + " pcs · " + projectStatus(item.optString("status")), () -> projectItem(item));
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); row.setTextSize(14); card.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(card, 5);
      }
      card.addView(style.text("Progres PO mengikuti bobot jumlah tiap produk. Progres produksi berbeda dari jumlah siap kirim.", 12, style.onSurface));
    }
    if (state.equals("unavailable") || state.equals("stale")) card.addView(plainButton("Coba sinkronkan lagi", () -> actions.info(true)), new LayoutParams(MATCH_PARENT, dp(48)));
    content.addView(card); gap(content, 14);
  }

  private void projectItem(JSONObject item) {
    // This local column shadows the content field, so the dialog's views never enter the panel.
    LinearLayout content = column(); content.setPadding(dp(18), dp(10), dp(18), dp(16));
    content.addView(strong(item.optInt("percent") + "% · " + item.optInt("qty") + " pcs", 22));
    content.addView(style.text(projectStatus(item.optString("status")), 15, style.onSurface));
    JSONArray stages = item.optJSONArray("stages");
    if (stages != null) for (int i = 0; i < stages.length(); i++) { JSONObject stage = stages.optJSONObject(i); if (stage != null) { gap(content, 10); content.addView(style.text(stage.optString("label") + " · " + stage.optInt("percent") + "%", 16, style.onSurface)); content.addView(progress(stage.optInt("percent")), new LayoutParams(MATCH_PARENT, dp(5))); } }
    content.addView(style.text("Data GarmentPro: " + date(item.optString("updatedAt")), 12, style.onSurface));
    ScrollView scrollView = new ScrollView(getContext()); scrollView.addView(content);
    new AlertDialog.Builder(getContext()).setTitle(item.optString("name")).setView(scrollView).setPositiveButton("Tutup", null).show();
  }

  /**
   * Maps four English status words to Indonesian labels. Any other value is shown as it is.
   */
  private static String projectStatus(String value) { return value.equals("Active") ? "Berjalan" : value.equals("Paused") ? "Ditunda" : value.equals("Done") ? "Selesai" : value.equals("Cancelled") ? "Dibatalkan" : value; }

  private ProgressBar progress(int percent) { return ProjectUi.progress(style, percent); }

  /**
   * A centered title and message added to the current content.
   */
  private void empty(String title, String message) {
    LinearLayout block = column(); block.setGravity(Gravity.CENTER); block.setPadding(dp(18), dp(28), dp(18), dp(20));
    TextView heading = strong(title, 18); heading.setGravity(Gravity.CENTER); block.addView(heading);
    TextView body = style.text(message, 14, style.onSurface); body.setGravity(Gravity.CENTER); block.addView(body);
    content.addView(block, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  }
  /**
   * Retries page one, not an append.
   */
  private void retry(String id) { content.addView(plainButton("Coba lagi", () -> request(id, false)), new LayoutParams(MATCH_PARENT, dp(48))); }
  private LinearLayout card() { LinearLayout card = column(); card.setPadding(dp(12), dp(11), dp(12), dp(11)); card.setBackground(style.shape(style.surface, 14, style.line)); return card; }
  private Button plainButton(String text, Runnable action) { Button button = style.button(text, false, action); button.setTextColor(style.onSurface); button.setTypeface(style.medium); button.setStateListAnimator(null); button.setElevation(0); button.setBackground(style.ripple(style.surface, 12, style.line)); return button; }
  private TextView strong(String text, int sp) { TextView view = style.text(text, sp, style.onSurface); view.setTypeface(style.semibold); return view; }
  private LinearLayout row() { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
  private LinearLayout column() { LinearLayout column = new LinearLayout(getContext()); column.setOrientation(VERTICAL); return column; }
  /**
   * A one-pixel-wide spacer view used only for vertical spacing.
   */
  private void gap(LinearLayout parent, int height) { parent.addView(new View(getContext()), new LayoutParams(1, dp(height))); }
  private int dp(float value) { return style.dp(value); }
  /**
   * Parses an ISO-8601 instant and formats it in Asia/Jakarta time with Indonesian month names, so
   * 01:00 UTC shows as 08:00. Any parse failure, including empty or missing input, gives "Belum
   * tersedia".
   */
  static String date(String value) { try { return DateTimeFormatter.ofPattern("dd MMM yyyy · HH:mm", new Locale("id", "ID")).withZone(ZoneId.of("Asia/Jakarta")).format(Instant.parse(value)); } catch (Exception error) { return "Belum tersedia"; } }

  private static String dateOnly(String value) { try { return DateTimeFormatter.ofPattern("dd MMM yyyy", new Locale("id", "ID")).withZone(ZoneId.of("Asia/Jakarta")).format(Instant.parse(value)); } catch (Exception error) { return "Belum tersedia"; } }

  /**
   * Cancels a pending debounced search so it cannot fire after the view is detached.
   */
  @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); if (delayed != null) handler.removeCallbacks(delayed); }
  /**
   * Only each list's query and filter type and the expanded task keys are saved, not the loaded
   * items. A JSON error stops early and returns what was built so far.
   */
  JSONObject save() { JSONObject result = new JSONObject(); try { for (Map.Entry<String, State> item : states.entrySet()) result.put(item.getKey(), new JSONObject().put("query", item.getValue().query).put("type", item.getValue().type)); result.put("expandedProductionTasks", new JSONArray(expandedProductionTasks)); } catch (Exception ignored) { } return result; }
  /**
   * Neither re-renders nor fetches. At most 2000 keys are kept, and only those shaped like "12:3"
   * or "12:order"; zero or leading-zero numbers such as "0:1" are skipped. A missing type falls
   * back to "all".
   */
  void restore(JSONObject value) { if (value == null) return; for (Map.Entry<String, State> item : states.entrySet()) { JSONObject source = value.optJSONObject(item.getKey()); if (source != null) { item.getValue().query = source.optString("query"); item.getValue().type = source.optString("type", "all"); } } expandedProductionTasks.clear(); JSONArray restored = value.optJSONArray("expandedProductionTasks"); if (restored != null) for (int i = 0; i < Math.min(2_000, restored.length()); i++) { String key = restored.optString(i); if (key.matches("[1-9][0-9]*:(?:[1-9][0-9]*|order)")) expandedProductionTasks.add(key); } }
  /**
   * request holds the id of the latest fetch, cursor null means no further page, and scroll is the
   * offset saved when the tab was left.
   */
  private static final class State { String query = ""; String type = "all"; boolean loading, loaded; String cursor = null; String error = ""; int scroll; JSONArray items = new JSONArray(); long request; }
  /**
   * Callbacks to the host. Each load must be answered through deliver or failed with the same
   * request value, or its result is ignored.
   */
  interface Actions { void load(String kind, String query, String type, String cursor, long request); void open(JSONObject source); void source(String messageId); void pin(JSONObject pin, boolean pinned); void document(JSONObject document); void thumbnail(ImageView target, JSONObject item); void projectThumbnail(ImageView target, TextView fallback, JSONObject thumbnail); void info(boolean force); void updates(JSONObject project); }
}
