/*
 * Hosts every screen of the app in one activity by swapping its content view between the sign-in
 * form, the hub shell and full-screen overlays. onCreate builds the shared helpers, chooses
 * sign-in or hub from the stored session and watches the preferences so that clearing the session
 * elsewhere brings back the sign-in screen. The shell has a header, a content frame holding either
 * a HubWorkspace or the ConversationListView, and a tab bar. A conversation or the settings
 * replaces the whole content view until closeOverlay() restores the shell and reloads the inbox.
 * The static field shown and incomingNotification() let notification code running on other threads
 * refresh the resumed activity. Background work runs on one worker, and results are dropped once
 * the activity is destroyed.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen host: the sign-in screen when logged out, otherwise the hub shell (header,
 * a workspace or the conversation list, the tab bar) with full-screen overlays for a
 * conversation and the settings.
 */
public final class MainActivity extends Activity {
    /**
     * A main-looper handler, so incomingNotification() can be called from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The activity that incomingNotification() refreshes; null while none is shown. */
    private static MainActivity shown;

    /**
     * Runs sign-in, logout and inbox requests one at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    ChatStyle style;
    ApiClient api;
    AppLock lock;
    AppUpdater updater;
    /** Handed to each new workspace so the project list keeps its filter and scroll. */
    private JSONObject listState = new JSONObject();
    /** The last summary ProjectUpdatesPanel handed back, for a resources view opened later. */
    JSONObject updateSummary;

    private LoginView login;
    /**
     * Set while a sign-in or activation request runs, so repeated taps do nothing.
     */
    private boolean busy;
    private LinearLayout shell;
    private FrameLayout content;
    private TextView title;
    private ImageButton back;
    /**
     * Run by the shell header's back arrow. When it is null, heading() hides the arrow.
     */
    private Runnable headingBack;
    private UnreadCountView chatBadge;
    private final Map<String, TextView> tabs = new LinkedHashMap<>();
    /**
     * showTab() closes both before making a new one, so at most one of workspace and conversations
     * exists at a time.
     */
    private HubWorkspace workspace;
    private ConversationListView conversations;
    /**
     * The conversation or settings view currently set as content in place of the shell.
     * overlayClosed is its cleanup callback.
     */
    private View overlay;
    private Runnable overlayClosed;
    /** A session cleared elsewhere, e.g. a refused refresh in ApiClient, returns the hub to the sign-in screen. */
    private final SharedPreferences.OnSharedPreferenceChangeListener sessionWatch = (prefs, key) -> { if ("session".equals(key)) sessionEnded(); };

    /**
     * Lets the workspace drive tab changes, navigation, the badge and the heading without knowing
     * about the activity.
     */
    private final HubWorkspace.Actions actions = new HubWorkspace.Actions() {
        @Override public void tab(String id) { showTab(id); }
        @Override public void channel(JSONObject chat, boolean focus) { openChannel(chat, null, focus); }
        @Override public void updates(JSONObject project) { openUpdates(project); }
        @Override public void indicators(long unread) { badge(unread); }
        @Override public void heading(String label, Runnable action) { MainActivity.this.heading(label, action); }
        @Override public void selection(String tab) { select(tab); }
        @Override public void settings() { openSettings(); }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        style = new ChatStyle(this);
        api = new ApiClient(this);
        lock = new AppLock(this);
        // The updater is told to act only while the app lock is not blocking.
        updater = new AppUpdater(this, api, () -> !lock.blocked());
        // Takes over the list state returned by onRetainNonConfigurationInstance before the hub
        // builds a workspace.
        if (getLastNonConfigurationInstance() instanceof JSONObject) listState = (JSONObject) getLastNonConfigurationInstance();
        if (api.store.loggedIn()) { hub(); startNotifications(); } else showLogin();
        api.store.prefs.registerOnSharedPreferenceChangeListener(sessionWatch);
        // Handled after the screen is built, because openChannel needs the shell.
        notificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls return it.
        setIntent(intent);
        notificationIntent(intent);
    }

    /** Closing the workspace writes its list state, which the recreated activity takes over. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // workspace is set to null so onDestroy does not close it a second time.
        if (workspace != null) { workspace.close(); workspace = null; }
        return listState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = this;
        // Catches a sign-out that happened while the activity was paused.
        sessionEnded();
        lock.resume();
        updater.resume(api.store.loggedIn());
    }

    @Override
    protected void onPause() {
        // Cleared only if it still points here, since another instance may already have been
        // recorded.
        if (shown == this) shown = null;
        lock.pause();
        updater.pause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) updater.focus();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The lock's credential request goes to the lock. Every other result goes to the updater.
        if (request == AppLock.CREDENTIAL) lock.result(request, result);
        else updater.result(request, result);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so closing the screens cannot set off the session watcher.
        api.store.prefs.unregisterOnSharedPreferenceChangeListener(sessionWatch);
        closeScreens();
        lock.close();
        updater.close();
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While locked, back does nothing.
        if (lock.blocked()) return;
        // Back goes through these in order: settings handle their own inner pages, any other
        // overlay closes, a workspace away from home steps back, the chat list returns home, and
        // only then does the activity close.
        if (overlay instanceof SettingsView) ((SettingsView) overlay).back();
        else if (overlay != null) closeOverlay();
        else if (workspace != null && !workspace.atHome()) workspace.back();
        else if (conversations != null) showTab("home");
        else super.onBackPressed();
    }

    /** Called by ChatNotifications on worker threads when notifications were delivered. */
    static void incomingNotification() {
        // Runs on the main thread. If no activity is resumed, the refresh is skipped.
        MAIN.post(() -> { if (shown != null) shown.refreshChannels(); });
    }

    /** Runs job off the main thread, then done on it while this activity lives. */
    private void background(HubWorkspace.Job job, HubWorkspace.Done done, java.util.function.Consumer<Exception> failed) {
        worker.submit(() -> {
            // Failures and results are passed on only while the activity is not destroyed. An
            // exception thrown by done goes to failed.
            Object value; try { value = job.run(); } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed()) failed.accept(error); }); return; }
            runOnUiThread(() -> { if (isDestroyed()) return; try { done.accept(value); } catch (Exception error) { failed.accept(error); } });
        });
    }

    // Sign-in.

    private void showLogin() {
        closeScreens();
        String version = "";
        // If the package lookup fails, the version label stays empty.
        try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); version = "v" + info.versionName; } catch (Exception ignored) {}
        login = new LoginView(style, version, new LoginView.Callbacks() {
            @Override public void submit(String email, String password) { signIn(email, password, null); }
            @Override public void connection() { connectionDialog(); }
            @Override public void saved() { LoginAutofill.request(MainActivity.this, login.email()); }
        });
        LoginAutofill.begin(this);
        LoginAutofill.configure(login, login.email(), login.password());
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(login);
        setContentView(scroll);
    }

    /** Activates the account first when an activation code is given, then signs in. */
    private void signIn(String email, String password, String code) {
        if (busy || login == null) return;
        // A null code means a plain sign-in. A non-null but blank code is rejected like a blank
        // email or password.
        if (email.trim().isEmpty() || password.isEmpty() || (code != null && code.trim().isEmpty())) { login.setStatus("Lengkapi data masuk. Isi email kerja dan kata sandi.", true); return; }
        busy = true; login.setBusy(true); login.setStatus(null, false);
        // Activation and login run in sequence on the worker. If activation throws, login is not
        // attempted.
        background(() -> { if (code != null) api.activateTeamAccount(email.trim(), code.trim(), password); api.login(email, password); return null; }, value -> {
            // On success the sign-in view is replaced by the hub and notifications start.
            busy = false; LoginAutofill.complete(this); hub(); startNotifications();
        }, error -> { busy = false; if (login == null) return; login.setBusy(false); login.setStatus(error.getMessage() == null ? "Belum dapat masuk. Coba lagi." : error.getMessage(), true); });
    }

    private EditText input(String hint, int type) {
        EditText field = new EditText(this); field.setHint(hint); field.setInputType(type); field.setSingleLine(true); return field;
    }

    private LinearLayout form(View... fields) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(style.dp(20), style.dp(8), style.dp(20), 0);
        for (View field : fields) box.addView(field);
        return box;
    }

    private void connectionDialog() {
        EditText address = input("https://server.perusahaan", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setText(api.store.server());
        new AlertDialog.Builder(this).setTitle("Pengaturan koneksi").setMessage("Server bawaan: " + BuildConfig.DEFAULT_SERVER).setView(form(address))
                .setPositiveButton("Simpan", (dialog, which) -> applyServer(address.getText().toString()))
                .setNeutralButton("Pakai bawaan", (dialog, which) -> applyServer(BuildConfig.DEFAULT_SERVER))
                .setNegativeButton("Aktivasi akun", (dialog, which) -> activationDialog()).show();
    }

    /** An address ServerPolicy rejects shows its message and changes nothing. */
    private void applyServer(String value) {
        // The address is only checked here. resetServer receives the text exactly as entered.
        try { ServerPolicy.normalize(value); } catch (IllegalArgumentException invalid) { login.setStatus(invalid.getMessage(), true); return; }
        api.resetServer(value);
        login.setStatus(null, false);
    }

    private void activationDialog() {
        EditText email = input("Email kerja", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText code = input("Kode aktivasi", InputType.TYPE_CLASS_TEXT);
        EditText password = input("Kata sandi baru", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The activation form starts with the email already typed on the sign-in screen.
        email.setText(login.email().getText());
        new AlertDialog.Builder(this).setTitle("Aktivasi akun tim").setView(form(email, code, password)).setNegativeButton("Batal", null)
                .setPositiveButton("Aktifkan", (dialog, which) -> signIn(email.getText().toString(), password.getText().toString(), code.getText().toString())).show();
    }

    /** Ends the session on this device but keeps the chosen server. */
    void signOut() {
        CrmClient crm = new CrmClient(this);
        // The CRM logout runs on the worker. If it fails, the sign-in screen is shown directly and
        // the reset steps below are skipped.
        background(() -> { crm.logout(); return null; }, value -> {
            AppLock.reset();
            stopService(new Intent(this, ChatService.class));
            api.resetServer(api.store.server()); // sessionWatch then shows the sign-in screen
        }, error -> showLogin());
    }

    private void sessionEnded() {
        // Acts only while the hub is shown, so it does nothing on the sign-in screen.
        if (shell != null && !api.store.loggedIn()) showLogin();
    }

    /** Notification channels, push registration and, when polling is needed, ChatService. */
    void startNotifications() {
        ChatNotifications.channels(this);
        PushCoordinator.start(this);
        // The polling foreground service starts only for a signed-in user with notifications
        // enabled and no active push delivery.
        if (api.store.loggedIn() && ChatNotifications.enabled(this) && !PushCoordinator.active(this)) startForegroundService(new Intent(this, ChatService.class));
    }

    // Hub shell.

    private void hub() {
        closeScreens();
        login = null;
        shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(style.chrome);
        shell.setFitsSystemWindows(true);
        LinearLayout header = header("", "Kembali", () -> { if (headingBack != null) headingBack.run(); });
        // Relies on header() adding the back button first and the title second.
        back = (ImageButton) header.getChildAt(0);
        title = (TextView) header.getChildAt(1);
        header.addView(style.icon(R.drawable.ic_notification, "Notifikasi", style.surface, style.navyDeep, this::notificationCenter), new LinearLayout.LayoutParams(style.dp(44), style.dp(44)));
        shell.addView(header, new LinearLayout.LayoutParams(-1, -2));
        content = new FrameLayout(this);
        shell.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(style.surface);
        tabs.clear();
        String[][] items = {{"home", "Beranda"}, {"projects", "Proyek"}, {"chat", "Chat"}, {"menu", "Menu"}};
        for (String[] item : items) {
            FrameLayout cell = new FrameLayout(this);
            TextView label = style.text(item[1], 13, style.muted);
            label.setGravity(Gravity.CENTER);
            // With a workspace open, it first gets to finish through leave() before the tab
            // switches.
            label.setOnClickListener(view -> { if (workspace != null) workspace.leave(() -> showTab(item[0])); else showTab(item[0]); });
            cell.addView(label, new FrameLayout.LayoutParams(-1, style.dp(52)));
            if (item[0].equals("chat")) {
                // The chat tab's badge stays hidden until badge() reports unread messages.
                chatBadge = new UnreadCountView(style, 10, 18, style.surface, style.red, 0);
                chatBadge.setVisibility(View.GONE);
                cell.addView(chatBadge, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            }
            tabs.put(item[0], label);
            bar.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        shell.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(shell);
        showTab("home");
        // Starts the project list cache early.
        ProjectListStore.warm(this, api);
    }

    /** A navy bar with a back arrow and a title, as the shell, a conversation and the settings show. */
    LinearLayout header(String text, String backLabel, Runnable back) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(style.navyDeep);
        header.setPadding(style.dp(6), style.dp(4), style.dp(6), style.dp(4));
        // The back button is always the first child and the title the second, which hub() depends
        // on.
        header.addView(style.icon(R.drawable.ic_arrow_left, backLabel, style.surface, style.navyDeep, back), new LinearLayout.LayoutParams(style.dp(44), style.dp(44)));
        TextView title = style.text(text, 18, style.surface);
        title.setTypeface(HomeTypography.display(this, 700));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = style.dp(8);
        header.addView(title, titleParams);
        return header;
    }

    /** Replaces the workspace or list in the content area; "chat" shows the conversation list. */
    void showTab(String id) {
        // content is null outside the hub, so a call from the sign-in screen does nothing.
        if (content == null) return;
        if (workspace != null) { workspace.close(); workspace = null; }
        if (conversations != null) { conversations.close(); conversations = null; }
        content.removeAllViews();
        // "projects-ready" highlights the Projects tab, but the workspace still gets the full id.
        select(id.equals("projects-ready") ? "projects" : id);
        if (id.equals("chat")) {
            heading("Chat", null);
            conversations = new ConversationListView(this);
            content.addView(conversations, new FrameLayout.LayoutParams(-1, -1));
        } else {
            workspace = new HubWorkspace(this, style, api, id, actions, listState);
            content.addView(workspace, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    private void select(String id) {
        for (Map.Entry<String, TextView> tab : tabs.entrySet()) {
            boolean on = tab.getKey().equals(id);
            tab.getValue().setTextColor(on ? style.navy : style.muted);
            tab.getValue().setTypeface(on ? style.bold : style.regular);
            tab.getValue().setBackgroundColor(on ? style.chrome : style.surface);
        }
    }

    private void heading(String label, Runnable action) {
        if (title == null) return;
        title.setText(label);
        headingBack = action;
        back.setVisibility(action == null ? View.GONE : View.VISIBLE);
    }

    private void badge(long unread) {
        if (chatBadge == null) return;
        // The long count is clamped to int range before formatting.
        chatBadge.setText(UnreadBadge.label((int) Math.min(unread, Integer.MAX_VALUE)));
        chatBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /** Reloads the inbox and hands it to the open workspace, the list and the chat badge. */
    void refreshChannels() {
        // Does nothing on the sign-in screen or after the session is gone.
        if (shell == null || !api.store.loggedIn()) return;
        // An open conversation also reloads its messages.
        if (overlay instanceof ConversationView) ((ConversationView) overlay).refresh();
        // Inbox errors are ignored, so the shown lists and badge keep their last values.
        background(() -> api.json("GET", "/api/team-chat/channels?inbox=1", null), value -> channels((JSONArray) value), error -> {});
    }

    private void channels(JSONArray channels) {
        if (workspace != null) workspace.channels(channels);
        if (conversations != null) conversations.show(channels);
        long unread = 0;
        // Negative counts add nothing. For example, counts 3, -1 and 2 give a badge of 5.
        for (int i = 0; i < channels.length(); i++) unread += Math.max(0, channels.optJSONObject(i).optLong("unreadCount"));
        badge(unread);
    }

    private void notificationCenter() {
        new HubNotificationCenter(this, style, api, new HubNotificationCenter.Actions() {
            @Override public void open(NotificationCenterModel.Entry entry) {
                // "ready" and "shipment" entries open the shipping dialog, "update" entries open
                // the project updates, and any other kind opens the conversation at its message.
                if (entry.kind.equals("ready") || entry.kind.equals("shipment")) ShippingDialog.show(MainActivity.this, api, style, entry.id, entry.messageId, MainActivity.this::shippingChanged);
                else if (entry.kind.equals("update")) openUpdates(entry.channel.optJSONObject("project"));
                else openChannel(entry.channel, entry.messageId, false);
            }
            @Override public void changed(JSONArray channels) { channels(channels); }
        }).show();
    }

    /** After a shipping change the project lists and the inbox are read again. */
    void shippingChanged() {
        ProjectListStore.invalidate(api);
        refreshChannels();
    }

    void openUpdates(JSONObject project) {
        if (project == null) return;
        // The project id falls back from projectId to id. The name falls back through displayName,
        // projectName and name.
        String id = project.optString("projectId", project.optString("id"));
        String name = project.optString("displayName", project.optString("projectName", project.optString("name")));
        // A null summary is ignored. Otherwise it is kept for panels opened later and passed on to
        // the open workspace and conversation.
        new ProjectUpdatesPanel(this, style, api, api.store.generation(), id, name, summary -> {
            if (summary == null) return;
            updateSummary = summary;
            if (workspace != null) workspace.updateSummary(summary);
            if (overlay instanceof ConversationView) ((ConversationView) overlay).updateSummary(summary);
        }).show();
    }

    // Overlays: a conversation or the settings, shown over the shell until back.

    void overlay(View screen, Runnable closed) {
        // Any current overlay is closed first, so its cleanup callback runs before the new screen
        // replaces it.
        closeOverlay();
        overlay = screen;
        overlayClosed = closed;
        setContentView(screen);
    }

    void closeOverlay() {
        if (overlay == null) return;
        // The fields are cleared before the callback runs, so code reached from the callback sees
        // no overlay.
        Runnable closed = overlayClosed;
        overlay = null;
        overlayClosed = null;
        if (closed != null) closed.run();
        // Returns to the shell and reloads the inbox. If the shell is gone, the sign-in screen is
        // shown instead.
        if (shell != null) { setContentView(shell); refreshChannels(); } else showLogin();
    }

    /** Opens a conversation, scrolled to messageId when one is given, with the composer focused when asked. */
    void openChannel(JSONObject chat, String messageId, boolean focus) {
        if (chat == null || shell == null) return;
        ConversationView view = new ConversationView(this, chat, messageId, focus);
        // The view's close() is the cleanup callback, so the draft and panel state are saved when
        // the overlay goes away.
        overlay(view, view::close);
    }

    void openSettings() {
        if (shell == null) return;
        SettingsView view = new SettingsView(this);
        overlay(view, view::close);
    }

    /** Opens the conversation a notification names, only for the signed-in account and server. */
    private void notificationIntent(Intent intent) {
        String channel = intent == null ? null : intent.getStringExtra("channelId");
        if (channel == null || channel.isEmpty() || !api.store.loggedIn()) return;
        // The notification's account and scope extras must match the signed-in user and the
        // current push scope, otherwise the intent is ignored.
        if (!api.store.userId().equals(intent.getStringExtra("notificationAccount")) || !PushCoordinator.scope(api.store).equals(intent.getStringExtra("notificationScope"))) return;
        try {
            String name = intent.getStringExtra("channelName");
            // Builds a minimal chat object from the extras, with missing name and type set to "".
            // ConversationView reads the rest from the server.
            openChannel(new JSONObject().put("id", channel).put("name", name == null ? "" : name).put("displayName", name == null ? "" : name).put("type", intent.getStringExtra("channelType") == null ? "" : intent.getStringExtra("channelType")), null, false);
        } catch (Exception ignored) {}
    }

    private void closeScreens() {
        // Runs the overlay's cleanup like closeOverlay(), but neither sets a content view nor
        // refreshes.
        if (overlay != null) { Runnable closed = overlayClosed; overlay = null; overlayClosed = null; if (closed != null) closed.run(); }
        if (workspace != null) { workspace.close(); workspace = null; }
        if (conversations != null) { conversations.close(); conversations = null; }
        // With shell and content null, showTab, refreshChannels and sessionEnded do nothing until
        // hub() runs again.
        shell = null; content = null; title = null; chatBadge = null;
    }
}
