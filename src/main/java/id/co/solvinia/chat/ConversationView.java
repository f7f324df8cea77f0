/*
 * Runs one conversation screen: a header with the panel and menu buttons, a scrolling message list
 * and a text composer with mention support. Messages are read 50 at a time through load(), merged
 * by id, sorted by createdAt and redrawn in full by render(). All network work goes through
 * background() on one worker thread, and results are applied only while the view is open and the
 * session generation is unchanged. Unsent drafts and the state of the media, files and info panel
 * live in static maps keyed by generation and channel, so close() saves them and a later view of
 * the same channel restores them. While the view is on screen it publishes its channel to
 * ChatService, and the panel dialog talks back to this view through the actions object.
 */
package id.co.solvinia.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** One conversation: header, messages, composer and the media, files and info panel. */
final class ConversationView extends LinearLayout {
  /** Unsent text and MentionComposer.save() per session and channel. */
  private static final Map<String, String[]> DRAFTS = new HashMap<>();
  /** ChatResourcesView.save() plus its tab, per session and channel. */
  private static final Map<String, JSONObject> PANELS = new HashMap<>();
  private final MainActivity activity;
  private final ChatStyle style;
  private final ApiClient api;
  private final JSONObject chat;
  private final String channelId, generation, base;
  /**
   * One thread, so requests such as a send followed by a reload reach the server in the order they
   * were made.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ScrollView scroll;
  private final LinearLayout list;
  private final EditText input;
  private final Button send;
  private final MentionComposer composer;
  /**
   * Maps message id to its bubble for the current render. It is rebuilt on every render and used
   * to tell whether a message is loaded and where to scroll.
   */
  private final Map<String, View> rows = new HashMap<>();
  /**
   * Kept sorted oldest first, so the newest message is always the last element.
   */
  private List<JSONObject> items = new ArrayList<>();
  private JSONObject info;
  /**
   * cursor points to the next older page, or is null when there is none. target is a message id
   * still to scroll to. lastRead is the id last reported as read, so the same id is not posted
   * twice.
   */
  private String cursor, target, lastRead = "";
  /** Each message load takes a new serial; replies to an older one are dropped. */
  private long serial;
  /**
   * sending blocks a second send while one is in flight.
   */
  private boolean closed, sending;
  private ChatResourcesView resources;
  private Dialog panel;

  ConversationView(MainActivity activity, JSONObject chat, String messageId, boolean focus) {
    super(activity);
    this.activity = activity; this.chat = chat; style = activity.style; api = activity.api;
    channelId = chat.optString("id"); generation = api.store.generation(); target = messageId;
    // The channel id is URI-encoded once here, and every request path is built from base.
    base = "/api/team-chat/channels/" + Uri.encode(channelId);
    setOrientation(VERTICAL); setBackgroundColor(style.chrome); setFitsSystemWindows(true);
    LinearLayout header = activity.header(ConversationListView.name(chat), "Kembali", activity::closeOverlay);
    header.addView(style.icon(R.drawable.ic_file_text, "Media, berkas dan info", style.surface, style.navyDeep, this::openPanel), new LayoutParams(dp(44), dp(44)));
    header.addView(style.icon(R.drawable.ic_sliders_horizontal, "Menu percakapan", style.surface, style.navyDeep, this::menu), new LayoutParams(dp(44), dp(44)));
    addView(header, new LayoutParams(-1, -2));
    scroll = new ScrollView(activity);
    list = column(); list.setPadding(dp(10), dp(8), dp(10), dp(8));
    scroll.addView(list);
    addView(scroll, new LayoutParams(-1, 0, 1));
    LinearLayout host = column();
    LayoutParams hostParams = new LayoutParams(-1, -2); hostParams.setMargins(dp(8), 0, dp(8), dp(4)); addView(host, hostParams);
    LinearLayout bar = row(); bar.setBackgroundColor(style.surface); bar.setPadding(dp(8), dp(6), dp(8), dp(6));
    input = new EditText(activity);
    input.setHint("Tulis pesan"); input.setTextSize(16); input.setMaxLines(5);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    // Caps the message at 4000 characters while typing.
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
    bar.addView(input, new LayoutParams(0, -2, 1));
    send = style.button("Kirim", true, this::send);
    bar.addView(send, new LayoutParams(-2, -2));
    addView(bar, new LayoutParams(-1, -2));
    // The text goes in first: the composer checks the saved mentions against it.
    String[] draft = DRAFTS.get(key());
    if (draft != null) { input.setText(draft[0]); input.setSelection(input.length()); }
    // The composer gets the saved mention state together with the text restored just above.
    composer = new MentionComposer(input, host, style, api, channelId, draft == null ? null : draft[1]);
    if (focus) input.requestFocus();
    notice("Memuat pesan…", false);
    load(null);
  }

  void refresh() { load(null); }

  /** Keeps the draft and the panel's state, and stops all work. */
  void close() {
    if (closed) return;
    // An empty input removes any saved draft. Otherwise the text and the composer's mention state
    // are stored under this session and channel.
    if (input.length() == 0) DRAFTS.remove(key()); else DRAFTS.put(key(), new String[] { input.getText().toString(), composer.save() });
    if (panel != null) panel.dismiss();
    // closed is set before visible(false), so that call takes the clearing branch.
    closed = true;
    composer.close();
    worker.shutdownNow();
    // Clears ChatService.visibleChannel if it still names this channel, so notifications for it
    // resume.
    visible(false);
  }

  void updateSummary(JSONObject summary) { if (resources != null) resources.projectUpdateSummary(summary); }

  /** No notification is posted for this channel while it is on screen; hiding the window clears it. */
  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); visible(true); }
  /**
   * Hiding the window, for example by going to the home screen, clears the visible channel.
   * Showing it again sets the channel back.
   */
  @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); visible(visibility == VISIBLE); }
  private void visible(boolean on) {
    // Only clears the shared value when it still names this channel, so another conversation that
    // has since claimed it keeps its mark.
    if (!closed && on) ChatService.visibleChannel = channelId;
    else if (channelId.equals(ChatService.visibleChannel)) ChatService.visibleChannel = "";
  }

  /**
   * Contains the session generation, so drafts and panel state from another sign-in are never
   * shown.
   */
  private String key() { return generation + ":" + channelId; }

  // Messages.

  /** The newest page when from is null, else the older page at that cursor. */
  private void load(String from) {
    // The serial is taken before the request. A reply is applied only if no newer load started in
    // the meantime.
    long request = ++serial;
    String path = base + "/messages?take=50" + (from == null ? "" : "&cursor=" + Uri.encode(from));
    background(() -> api.jsonForGeneration(generation, "GET", path, null), value -> {
      if (request != serial) return;
      JSONObject page = (JSONObject) value;
      LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
      // Only an older-page load keeps the loaded messages. A load of the newest page (from is
      // null) replaces the list, dropping older pages read before.
      if (from != null) for (JSONObject item : items) merged.put(item.optString("id"), item);
      JSONArray fresh = page.optJSONArray("items");
      // A message id that appears again overwrites the earlier entry, so a message shows once with
      // its latest data.
      for (int i = 0; fresh != null && i < fresh.length(); i++) { JSONObject item = fresh.optJSONObject(i); if (item != null) merged.put(item.optString("id"), item); }
      items = new ArrayList<>(merged.values());
      // createdAt is compared as text, so the order is chronological only when all values share
      // one fixed-width format.
      items.sort((a, b) -> a.optString("createdAt").compareTo(b.optString("createdAt")));
      // A null or missing nextCursor leaves cursor null, which hides the button for older
      // messages.
      cursor = page.isNull("nextCursor") ? null : page.optString("nextCursor", null);
      render();
      // Older pages are read until the wanted message shows up.
      if (target != null && !rows.containsKey(target) && cursor != null) { load(cursor); return; }
      if (target != null && rows.containsKey(target)) { jump(target); target = null; }
      else if (from == null) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
      read();
    }, error -> {
      if (request != serial) return;
      // With nothing loaded the list becomes a tappable retry notice. If messages are already
      // shown they stay, and the error is shown as a toast.
      if (items.isEmpty()) notice("Pesan belum dapat dimuat. Ketuk untuk mencoba lagi.", true); else toast(message(error, "Pesan belum dapat dimuat."));
    });
  }

  /** Marks the newest message read once. */
  private void read() {
    if (items.isEmpty()) return;
    // Uses the last element, which is the newest message because items is sorted.
    String last = items.get(items.size() - 1).optString("id");
    if (last.isEmpty() || last.equals(lastRead)) return;
    lastRead = last;
    // On failure lastRead is reset, so the next load posts the same id again.
    background(() -> api.jsonForGeneration(generation, "POST", base + "/read", new JSONObject().put("messageId", last)), value -> {}, error -> lastRead = "");
  }

  private void render() {
    list.removeAllViews(); rows.clear();
    // The button for older messages sits at the top, and only when a cursor exists. It loads the
    // page at the current cursor.
    if (cursor != null) { Button older = plain("Muat pesan sebelumnya", () -> load(cursor)); list.addView(older, new LayoutParams(-1, -2)); }
    if (items.isEmpty()) notice("Belum ada pesan. Mulai percakapan di bawah.", false);
    for (JSONObject message : items) rows.put(message.optString("id"), message(message));
  }

  private View message(JSONObject message) {
    String id = message.optString("id");
    // A message is mine when its userId equals the signed-in user's id.
    boolean system = message.optBoolean("isSystemMessage"), mine = message.optString("userId").equals(api.store.userId());
    LinearLayout bubble = column(); bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
    // System messages get chrome2 and no border. Messages that mention the current user get
    // goldLight. All others get surface with a line border.
    bubble.setBackground(style.shape(system ? style.chrome2 : MentionViews.mentioned(message, api.store.userId()) ? style.goldLight : style.surface, 12, system ? 0 : style.line));
    if (!system) { TextView sender = style.text(mine ? "Anda" : message.optString("userName"), 12, style.navy); sender.setTypeface(style.semibold); bubble.addView(sender); }
    TextView body = style.text("", 15, style.onSurface);
    body.setText(MentionViews.format(message.optString("body"), message.optJSONArray("mentions"), style.navy));
    if (system) body.setGravity(Gravity.CENTER);
    bubble.addView(body);
    JSONObject attachment = message.optJSONObject("attachment");
    if (attachment != null) {
      // A missing size is passed as -1, and MediaFiles.label formats it.
      TextView file = style.text(attachment.optString("name", "Lampiran") + " · " + MediaFiles.label(attachment.optLong("size", -1)), 13, style.navy);
      file.setContentDescription("Buka lampiran " + attachment.optString("name"));
      file.setOnClickListener(view -> attachment(id, attachment)); bubble.addView(file);
    }
    // shippingChanged() reloads the inbox and, through refreshChannels(), this conversation.
    if (message.optBoolean("readyPo")) bubble.addView(plain("Tindak lanjut pengiriman", () -> ShippingDialog.show(activity, api, style, channelId, id, activity::shippingChanged)), new LayoutParams(-1, -2));
    TextView meta = style.text((message.optBoolean("pinned") ? "Disematkan · " : "") + ChatResourcesView.date(message.optString("createdAt")), 11, style.muted);
    bubble.addView(meta);
    // Long-press pins or unpins.
    bubble.setOnLongClickListener(view -> { pin(id, !message.optBoolean("pinned")); return true; });
    // System messages span the width and are centred. Mine sit at the end with a 40dp left margin,
    // others at the start with a 40dp right margin.
    LayoutParams params = new LayoutParams(system ? -1 : -2, -2);
    params.gravity = system ? Gravity.CENTER : mine ? Gravity.END : Gravity.START;
    params.setMargins(mine ? dp(40) : 0, dp(4), mine || system ? 0 : dp(40), dp(4));
    list.addView(bubble, params);
    return bubble;
  }

  /** Scrolls to a loaded message, or reads pages until it is loaded. */
  private void show(String messageId) {
    // An unloaded message becomes the target, and a fresh newest-page load then reads back page by
    // page until it is found.
    if (rows.containsKey(messageId)) jump(messageId); else { target = messageId; load(null); }
  }

  private void jump(String messageId) { View row = rows.get(messageId); scroll.post(() -> scroll.scrollTo(0, row.getTop())); }

  private void send() {
    String body = input.getText().toString();
    // Whitespace-only text is ignored, and so is a tap while a send is in progress.
    if (sending || body.trim().isEmpty()) return;
    // The mention references are read before the request, together with the text being sent.
    JSONArray mentions = composer.refs();
    sending = true; send.setEnabled(false);
    background(() -> api.jsonForGeneration(generation, "POST", base + "/messages", new JSONObject().put("body", body).put("mentions", mentions)), value -> {
      sending = false; send.setEnabled(true);
      // The input, composer and saved draft are cleared only after the server accepts the message.
      // A failure keeps the text so it can be sent again.
      composer.clear(); input.setText(""); DRAFTS.remove(key());
      load(null);
    }, error -> { sending = false; send.setEnabled(true); toast(message(error, "Pesan belum terkirim. Coba lagi.")); });
  }

  private void pin(String messageId, boolean pinned) {
    background(() -> api.jsonForGeneration(generation, "POST", base + "/messages/" + Uri.encode(messageId) + "/pin", new JSONObject().put("pinned", pinned)), value -> {
      toast(pinned ? "Pesan disematkan." : "Sematan dilepas.");
      // Changes the local copy so the redraw shows the new pin state without reloading the page.
      for (JSONObject item : items) if (item.optString("id").equals(messageId)) item.put("pinned", pinned);
      render();
      // With the panel open, its pin list is invalidated and the info is reloaded so both reflect
      // the change.
      if (resources != null) { resources.invalidatePins(); actions.info(true); }
    }, error -> toast(message(error, "Sematan belum dapat diubah.")));
  }

  // Header menu: client details and mute.

  private String type() { JSONObject channel = info == null ? null : info.optJSONObject("channel"); return channel != null ? channel.optString("type") : chat.optString("type"); }

  private String projectId() {
    JSONObject project = info == null ? null : info.optJSONObject("project");
    // The projectId on the chat wins. Next comes the id of the project in the loaded info, and ""
    // when neither exists.
    return !chat.isNull("projectId") ? chat.optString("projectId") : project == null ? "" : project.optString("id");
  }

  private void menu() {
    ChatPreferences prefs = new ChatPreferences(activity);
    // Mute is stored in ChatPreferences under "mute:<channelId>" and toggled from the menu below.
    boolean muted = prefs.bool("mute:" + channelId, false);
    List<String> labels = new ArrayList<>();
    // The client-details item is offered only for channels whose type maps to "project".
    if (ConversationListView.validKind(type()).equals("project")) labels.add("Detail klien");
    labels.add(muted ? "Aktifkan notifikasi" : "Bisukan notifikasi");
    new AlertDialog.Builder(activity).setItems(labels.toArray(new String[0]), (dialog, which) -> {
      // Items are dispatched by their label text, so the label must match the one added above.
      if (labels.get(which).equals("Detail klien")) clientDetails();
      else { prefs.put("mute:" + channelId, !muted); toast(muted ? "Notifikasi percakapan diaktifkan." : "Percakapan dibisukan."); }
    }).show();
  }

  /** The CRM project's client; the project id comes from the channel or else from its info. */
  private void clientDetails() {
    String known = projectId();
    CrmClient crm = new CrmClient(activity);
    background(() -> {
      String id = known;
      // This runs on the worker, so when no project id is known yet the info is fetched here
      // before the CRM call.
      if (id.isEmpty()) { JSONObject project = ((JSONObject) api.jsonForGeneration(generation, "GET", base + "/info", null)).optJSONObject("project"); id = project == null ? "" : project.optString("id"); }
      // The thrown message reaches the user through message() as a toast.
      if (id.isEmpty()) throw new Exception("Proyek percakapan ini belum tersedia.");
      return crm.json("GET", "/projects/" + Uri.encode(id), null);
    }, value -> {
      JSONObject client = ((JSONObject) value).optJSONObject("client");
      if (client == null) { toast("Data klien belum tersedia."); return; }
      ClientDetailsView details = new ClientDetailsView(activity, style, client);
      details.setPadding(dp(20), dp(16), dp(20), dp(16));
      ScrollView box = new ScrollView(activity); box.addView(details);
      new AlertDialog.Builder(activity).setTitle("Detail klien").setView(box).setPositiveButton("Tutup", null).show();
    }, error -> toast(message(error, "Detail klien belum dapat dimuat.")));
  }

  // Media, files, links and info.

  private void openPanel() {
    // Only one panel at a time. panel is cleared again in the dismiss listener.
    if (closed || panel != null) return;
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
    ChatResourcesView view = new ChatResourcesView(activity, style, actions);
    LinearLayout root = column(); root.setBackgroundColor(style.surface); root.setFitsSystemWindows(true);
    root.addView(activity.header("Media, berkas & info", "Kembali ke percakapan", dialog::dismiss), new LayoutParams(-1, -2));
    LinearLayout tabs = row(); tabs.setBackgroundColor(style.chrome);
    Map<String, TextView> labels = new LinkedHashMap<>();
    // Highlights the tab whose key equals the view's current selection, and re-runs after each tab
    // change.
    Runnable paint = () -> { for (Map.Entry<String, TextView> tab : labels.entrySet()) { boolean on = tab.getKey().equals(view.selected()); tab.getValue().setTextColor(on ? style.navy : style.muted); tab.getValue().setTypeface(on ? style.bold : style.regular); } };
    String[][] items = { { "media", "Media" }, { "files", "Berkas" }, { "links", "Tautan" }, { "info", "Info" } };
    for (String[] item : items) {
      TextView tab = style.text(item[1], 14, style.muted); tab.setGravity(Gravity.CENTER);
      tab.setOnClickListener(v -> { view.select(item[0]); paint.run(); });
      labels.put(item[0], tab); tabs.addView(tab, new LayoutParams(0, dp(48), 1));
    }
    root.addView(tabs, new LayoutParams(-1, -2));
    root.addView(view, new LayoutParams(-1, 0, 1));
    dialog.setContentView(root);
    // On dismiss the panel state is saved and resources is set to null, so actions callbacks that
    // arrive later see no view and return.
    dialog.setOnDismissListener(d -> { savePanel(); resources = null; panel = null; });
    resources = view; panel = dialog;
    JSONObject saved = PANELS.get(key());
    // The saved state is restored before the dialog is shown. The tab is selected after show(),
    // and defaults to "media".
    view.restore(saved);
    // A project update summary received earlier from MainActivity is passed in at once.
    if (activity.updateSummary != null) view.projectUpdateSummary(activity.updateSummary);
    dialog.show();
    view.select(saved == null ? "media" : saved.optString("tab", "media"));
    paint.run();
  }

  private void savePanel() {
    if (resources == null) return;
    // If saving throws, the previously saved state for this key stays as it was.
    try { PANELS.put(key(), resources.save().put("tab", resources.selected())); } catch (Exception ignored) {}
  }

  private final ChatResourcesView.Actions actions = new ChatResourcesView.Actions() {
    // The view is captured when the request is made. deliver and failed receive the caller's
    // request number, and from being non-null marks the page as an append.
    @Override public void load(String kind, String query, String type, String from, long request) {
      ChatResourcesView view = resources; if (view == null) return;
      String path = base + "/resources?kind=" + Uri.encode(kind) + "&type=" + Uri.encode(type) + "&q=" + Uri.encode(query) + (from == null ? "" : "&cursor=" + Uri.encode(from));
      background(() -> api.jsonForGeneration(generation, "GET", path, null), value -> view.deliver(kind, request, (JSONObject) value, from != null),
          error -> view.failed(kind, request, message(error, "Belum dapat memuat. Coba lagi.")));
    }
    @Override public void info(boolean force) {
      ChatResourcesView view = resources; if (view == null) return;
      view.infoLoading();
      // The info is stored on the view so type() and projectId() can use it later.
      background(() -> api.jsonForGeneration(generation, "GET", base + "/info", null), value -> { info = (JSONObject) value; view.setInfo(info); },
          error -> view.infoFailed(message(error, "Informasi belum dapat dimuat.")));
    }
    @Override public void open(JSONObject source) {
      JSONObject link = source.optJSONObject("link"), attachment = source.optJSONObject("attachment"), message = source.optJSONObject("message");
      // Links go through view(), which opens only http, https and content addresses.
      if (link != null) view(Uri.parse(link.optString("url")));
      else if (attachment != null && message != null) attachment(message.optString("id"), attachment);
    }
    // The panel is closed first, then the message is shown, loading older pages if it is not
    // loaded yet.
    @Override public void source(String messageId) { if (panel != null) panel.dismiss(); show(messageId); }
    @Override public void pin(JSONObject pin, boolean pinned) { ConversationView.this.pin(pin.optString("id"), pinned); }
    @Override public void document(JSONObject document) {
      // A document without a projectId uses the conversation's project.
      String project = document.isNull("projectId") ? projectId() : document.optString("projectId");
      download("/api/team-chat/projects/" + Uri.encode(project) + "/documents/" + Uri.encode(document.optString("id")), document.optString("name", "dokumen"));
    }
    @Override public void thumbnail(ImageView target, JSONObject item) {
      // Thumbnails load only when the automatic image preference allows it. Each is saved as
      // "thumbnail-<message id>" and scaled to 240dp.
      JSONObject message = item.optJSONObject("message"); if (message == null || !new ChatPreferences(activity).autoImages(activity)) return;
      String id = message.optString("id");
      background(() -> MediaFiles.thumbnail(activity, MediaFiles.uri(MediaFiles.download(activity, api, base + "/messages/" + Uri.encode(id) + "/attachment?thumbnail=1", "thumbnail-" + id)), dp(240)),
          value -> { if (value != null) { target.setPadding(0, 0, 0, 0); target.setImageBitmap((Bitmap) value); } }, error -> {});
    }
    @Override public void projectThumbnail(ImageView target, TextView fallback, JSONObject thumbnail) {
      if (!new ChatPreferences(activity).autoImages(activity)) return;
      // The project photo bytes are decoded on the worker. A result that does not decode to a
      // bitmap leaves the fallback text in place.
      background(() -> { byte[] data = api.projectThumbnailForGeneration(generation, channelId); return BitmapFactory.decodeByteArray(data, 0, data.length); }, value -> {
        if (value == null) return;
        Bitmap bitmap = (Bitmap) value;
        target.setImageTintList(null); target.setPadding(0, 0, 0, 0); target.setImageBitmap(bitmap);
        target.setContentDescription("Foto PO, ketuk untuk memperbesar"); fallback.setVisibility(GONE);
        // Tapping the loaded photo opens it full screen.
        target.setOnClickListener(v -> photo(bitmap));
      }, error -> {});
    }
    @Override public void updates(JSONObject project) { activity.openUpdates(project); }
  };

  private void photo(Bitmap bitmap) {
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    FrameLayout frame = new FrameLayout(activity);
    frame.addView(new ProjectPhotoView(activity, bitmap), new FrameLayout.LayoutParams(-1, -1));
    frame.addView(style.icon(R.drawable.ic_x, "Tutup foto", style.surface, style.navyDeep, dialog::dismiss), new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
    dialog.setContentView(frame);
    dialog.show();
  }

  private void attachment(String messageId, JSONObject attachment) {
    // An attachment without an "available" field is treated as available.
    if (!attachment.optBoolean("available", true)) { toast("Lampiran sudah tidak tersedia."); return; }
    download(base + "/messages/" + Uri.encode(messageId) + "/attachment", attachment.optString("name", "lampiran"));
  }

  private void download(String path, String name) {
    toast("Membuka " + name + "…");
    background(() -> MediaFiles.download(activity, api, path, name), value -> view(MediaFiles.uri((File) value)), error -> toast(message(error, "Berkas belum dapat dibuka.")));
  }

  /** Opens a downloaded file or a web link in another app. */
  private void view(Uri uri) {
    String scheme = uri.getScheme() == null ? "" : uri.getScheme();
    // Any scheme other than content, https or http is refused with a toast, and a missing scheme
    // counts as "".
    if (!scheme.equals("content") && !scheme.equals("https") && !scheme.equals("http")) { toast("Tautan tidak dapat dibuka."); return; }
    // Read permission is granted so the receiving app can read a content URI for a downloaded
    // file.
    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
    catch (ActivityNotFoundException missing) { toast("Tidak ada aplikasi untuk membuka berkas ini."); }
  }

  // Helpers.

  /** Runs job on the worker, then done or failed on the main thread while open and in the same session. */
  private void background(HubWorkspace.Job job, HubWorkspace.Done done, Consumer<Exception> failed) {
    // Once closed, the job is not even submitted.
    if (closed) return;
    worker.submit(() -> {
      // An exception from the job goes to failed, and so does an exception thrown inside done, so
      // callbacks may throw JSONException.
      Object value; try { value = job.run(); } catch (Exception error) { ui(() -> failed.accept(error)); return; }
      ui(() -> { try { done.accept(value); } catch (Exception error) { failed.accept(error); } });
    });
  }

  /**
   * Each callback is dropped if the view has closed or the session generation has changed since
   * the view was created.
   */
  private void ui(Runnable step) { activity.runOnUiThread(() -> { if (!closed && generation.equals(api.store.generation())) step.run(); }); }

  private void notice(String text, boolean retry) {
    // Only retry notices clear the list. Other notices are appended, for example below the
    // older-messages button during render.
    if (retry) list.removeAllViews();
    TextView view = style.text(text, 14, style.muted); view.setGravity(Gravity.CENTER); view.setPadding(dp(24), dp(32), dp(24), dp(24));
    // Tapping a retry notice clears it, shows the loading text and reloads the newest page.
    if (retry) view.setOnClickListener(v -> { list.removeAllViews(); notice("Memuat pesan…", false); load(null); });
    list.addView(view, new LayoutParams(-1, -2));
  }

  private Button plain(String text, Runnable action) {
    Button button = style.button(text, false, action); button.setTextSize(13); button.setStateListAnimator(null); button.setElevation(0); return button;
  }

  private void toast(String text) { if (!activity.isFinishing()) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }
  /**
   * Uses the exception's message when it has one, otherwise the fallback text.
   */
  private static String message(Exception error, String fallback) { return error.getMessage() == null ? fallback : error.getMessage(); }
  private LinearLayout row() { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
  private LinearLayout column() { LinearLayout column = new LinearLayout(activity); column.setOrientation(VERTICAL); return column; }
  private int dp(float value) { return style.dp(value); }
}
