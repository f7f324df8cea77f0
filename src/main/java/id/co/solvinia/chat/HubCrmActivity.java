/*
 * Hosts a web workspace inside the app. First a random verifier is made and its SHA-256 hex digest
 * is sent to the API to get a one-time ticket. The ticket and verifier are then posted into a
 * WebView, whose clients pass every navigation and subresource through WorkspacePolicy and send
 * outside links to other apps only after a recent touch. Page print calls are replaced by script
 * so a copy of the document renders in a separate script-free WebView for the system print
 * service. Shared fields tie the pieces together: serial and active() discard stale background
 * results, capturedCookie lets closeCookie post a close request whenever the view is rebuilt or
 * destroyed, and AppLock gates opening, dialogs, navigation and file choosing. Loading starts from
 * onResume or the lock's unlock callback, and onDestroy tears everything down in a fixed order.
 */
package id.co.solvinia.chat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HubCrmActivity extends Activity {

    /**
     * Request code for the document picker started by onShowFileChooser; onActivityResult uses it
     * to tell picker results apart from the lock's credential result.
     */
    private static final int FILE = 974;

    /**
     * A single thread runs both the ticket request and the close request in submission order, so
     * the close queued by open() through closeCookie finishes before that open's ticket request
     * starts.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Posts background results back to the UI thread; onDestroy empties its queue so late results
     * are never applied.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ApiClient api;
    private AppLock lock;
    private ChatStyle style;
    /**
     * Captured once in onCreate together with server; active() compares both with the store, so
     * every callback after a logout or server switch does nothing.
     */
    private String generation;
    private String server;
    private String path;

    private LinearLayout root;
    private LinearLayout body;
    private WebView web;
    private WebView printView;
    /** The popup view still waiting for its first real URL; destroyWeb releases it. */
    private WebView popup;
    private PrintJob printJob;
    private ProgressBar progress;
    private TextView title;
    private TextView documentActions;
    private ValueCallback<Uri[]> chooser;

    /**
     * The workspace cookie as a "name=value" pair, read after the first finished page; an empty
     * value means there is no session to close.
     */
    private String capturedCookie = "";
    /**
     * Extra origin from the ticket response that WorkspacePolicy.resource also admits for
     * subresources; it stays empty if the response has none.
     */
    private String mediaOrigin = "";
    private boolean closed;
    /**
     * True while a ticket request is in flight, so onResume and the unlock callback don't start a
     * second one.
     */
    private boolean opening;
    /**
     * Increased by each open and by onDestroy; a posted result applies only while its captured id
     * still equals serial.
     */
    private int serial;
    /**
     * Uptime in milliseconds of the last touch-down on the page or the last chosen document
     * action; link and print handling treat a recent value as user intent.
     */
    private long touchedAt;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        api = new ApiClient(this);
        style = new ChatStyle(this);
        lock = new AppLock(this);
        // Loading waits for unlock; the callback opens only when no page exists and no ticket
        // request is pending.
        lock.onUnlocked(() -> {
            if (web == null && !opening) open();
        });
        server = api.store.server();
        generation = api.store.generation();
        path = getIntent().getStringExtra("path");
        if (path == null) path = "/clients";
        // Finishes at once when signed out or when server plus path is not a workspace page; for
        // example, the default "/clients" is checked as server + "/clients".
        if (!api.store.loggedIn() || !WorkspacePolicy.page(server, server + path)) {
            finish();
            return;
        }
        // Only the frame is built here; the page itself loads later through open().
        shell();
        lock.privacy();
    }

    private boolean active() {
        return !closed && api.store.loggedIn() && generation.equals(api.store.generation())
                && server.equals(api.store.server());
    }

    private void shell() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(style.navy);
        // Pads the root by the system bar and display cutout insets so the header is not drawn
        // under them; API 30 and above read typed insets, older versions use the system-window
        // values.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(system.left, system.top, system.right, system.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(style.dp(4), style.dp(6), style.dp(4), style.dp(6));
        header.addView(style.icon(R.drawable.ic_arrow_left, "Kembali", style.chrome,
                style.navy, this::onBackPressed), new LinearLayout.LayoutParams(style.dp(48), style.dp(48)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        title = style.text("Ruang kerja", 18, style.chrome);
        title.setTypeface(HomeTypography.display(this, 700));
        titles.addView(title);
        TextView subtitle = style.text("Solvinia Hub", 11, style.line);
        subtitle.setTypeface(HomeTypography.body(this, 500));
        titles.addView(subtitle);
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.addView(style.icon(R.drawable.ic_x, "Tutup ruang kerja", style.chrome,
                style.navy, () -> leave(false)), new LinearLayout.LayoutParams(style.dp(48), style.dp(48)));
        root.addView(header);

        documentActions = style.text("⋮", 26, style.chrome);
        documentActions.setGravity(Gravity.CENTER);
        documentActions.setContentDescription("Tindakan dokumen");
        documentActions.setVisibility(View.GONE);
        documentActions.setOnClickListener(view -> showDocumentActions());
        // Inserted at index childCount - 1, before the close button, so the order becomes back,
        // titles, actions, close.
        header.addView(documentActions, header.getChildCount() - 1,
                new LinearLayout.LayoutParams(style.dp(44), style.dp(48)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, style.dp(3)));

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(style.chrome);
        // Zero height with weight 1 lets the body take all the height left under the header and
        // progress strip.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        getWindow().setStatusBarColor(style.navy);
        getWindow().setNavigationBarColor(style.navy);
        root.requestApplyInsets();
    }

    private void open() {
        // Declines while inactive, already opening or locked, so retry, resume and unlock can all
        // call it freely.
        if (!active() || opening || lock.blocked()) return;
        opening = true;
        int id = ++serial;
        // The old cookie is closed and all old views are released before the loading text replaces
        // the body.
        closeCookie();
        destroyWeb();
        body.removeAllViews();
        TextView loading = style.text("Menyiapkan ruang kerja…", 15, style.ink);
        loading.setPadding(style.dp(22), style.dp(28), style.dp(22), style.dp(16));
        loading.setTypeface(HomeTypography.body(this, 500));
        body.addView(loading);
        progress.setVisibility(View.VISIBLE);
        network.execute(() -> {
            try {
                // 32 random bytes in unpadded URL-safe Base64 give a 43-character verifier.
                byte[] seed = new byte[32];
                new SecureRandom().nextBytes(seed);
                String verifier = Base64.encodeToString(seed,
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The ASCII bytes of the verifier are hashed into 32 bytes and written as 64
                // lowercase hex characters; value & 0xff turns a negative byte such as -1 into
                // 255, which prints as "ff".
                byte[] hash = digest.digest(verifier.getBytes(StandardCharsets.US_ASCII));
                StringBuilder challenge = new StringBuilder();
                for (byte value : hash) {
                    challenge.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                JSONObject requestBody = new JSONObject()
                        .put("challenge", challenge.toString())
                        .put("path", path);
                // The request is bound to the generation captured in onCreate, not to whatever the
                // store holds at send time.
                JSONObject response = (JSONObject) api.jsonForGeneration(generation, "POST",
                        "/api/chat-auth/workspace/ticket", requestBody);
                String chatUserId = response.optString("chatUserId");
                // A ticket issued for any user other than the stored one is rejected; the
                // exception reaches failure() through the catch below.
                if (!api.store.userId().equals(chatUserId)) {
                    throw new Exception("Akun ruang kerja tidak sesuai.");
                }
                // Set before the page loads so the resource checks made while the page loads see
                // it.
                mediaOrigin = response.optString("mediaOrigin", "");
                // Both parts are URL-encoded so that characters like '+' and '&' in the ticket
                // survive the form body.
                String formBody = "ticket=" + URLEncoder.encode(response.getString("ticket"), "UTF-8")
                        + "&verifier=" + URLEncoder.encode(verifier, "UTF-8");
                main.post(() -> {
                    // Results from an earlier open, or from before a logout or destroy, are
                    // dropped here.
                    if (!active() || id != serial) return;
                    opening = false;
                    showWeb(formBody);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!active() || id != serial) return;
                    opening = false;
                    failure(e.getMessage());
                });
            }
        });
    }

    /**
     * The main view and the print view share these settings; interactive = false turns off script,
     * DOM storage and multiple windows and fixes text zoom at 100.
     */
    private void configure(WebView view, boolean interactive) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(interactive);
        settings.setDomStorageEnabled(interactive);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " SolviniaHubWorkspace/1");
        // Zoom combines the app's text scale with the system font scale; for example, 1.1 × 100 ×
        // 1.15 = 126.5, which Math.round turns into 127.
        settings.setTextZoom(interactive
                ? Math.round(ChatPreferences.textScale(this) * 100 * getResources().getConfiguration().fontScale)
                : 100);
        settings.setSupportMultipleWindows(interactive);
        // Pages cannot open windows on their own; user windows still reach onCreateWindow.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    }

    /**
     * An empty 403 response used in place of any request the policy rejects; no-store keeps it out
     * of caches.
     */
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * post is the URL-encoded form "ticket=…&verifier=…", sent to /hub-workspace/enter as the
     * first load.
     */
    private void showWeb(String post) {
        body.removeAllViews();
        web = new WebView(this);
        configure(web, true);
        web.setBackgroundColor(style.chrome);
        // Records each touch-down and returns false so the page still receives the event.
        web.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchedAt = SystemClock.elapsedRealtime();
            return false;
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return navigate(request.getUrl().toString(), request.hasGesture());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older callback without gesture information; a touch within the last 5000 ms
                // counts as a gesture.
                return navigate(url, SystemClock.elapsedRealtime() - touchedAt < 5000);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request, main frame included, is checked; once the session is no longer
                // active, all requests are blocked.
                return active() && WorkspacePolicy.resource(server, request.getUrl().toString(), mediaOrigin)
                        ? null : blocked();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (active()) updateHeader(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!active()) return;
                // Only the first finished page captures the cookie; later pages keep that value
                // until closeCookie clears it.
                if (capturedCookie.isEmpty()) capturedCookie = workspaceCookie();
                progress.setVisibility(View.GONE);
                updateHeader(url);
                // The print hook is injected only into workspace pages.
                if (WorkspacePolicy.page(server, url)) bindPrint();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean reloaded) {
                if (active()) updateHeader(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is cancelled and the failure view shown; the page is never continued on
                // a bad certificate.
                handler.cancel();
                failure("Sertifikat server tidak valid.");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored; only a main-frame error replaces the page.
                if (request.isForMainFrame()) failure("Ruang kerja belum terhubung. Periksa koneksi lalu coba lagi.");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame 4xx and 5xx responses replace the page, and 403 gets its own
                // message.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    failure(response.getStatusCode() == 403
                            ? "Akses ruang kerja tidak diizinkan."
                            : "Ruang kerja belum tersedia. Buka kembali atau coba lagi.");
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The view cannot be used after its renderer is gone; the cookie and views are
                // dropped and true tells WebView the app handled the loss.
                closeCookie();
                destroyWeb();
                failure("Ruang kerja perlu dibuka kembali.");
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // The bar hides once progress reaches 100.
                progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Dialogs from pages outside the workspace, or shown while locked, are cancelled
                // without any UI; returning true marks them handled.
                if (!WorkspacePolicy.page(server, url) || lock.blocked()) {
                    result.cancel();
                    return true;
                }
                // Dismissing the dialog maps to result.cancel so the page never waits forever.
                new AlertDialog.Builder(HubCrmActivity.this)
                        .setTitle("Solvinia Hub")
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (!WorkspacePolicy.page(server, url) || lock.blocked()) {
                    result.cancel();
                    return true;
                }
                new AlertDialog.Builder(HubCrmActivity.this)
                        .setTitle("Konfirmasi")
                        .setMessage(message)
                        .setPositiveButton("Lanjutkan", (dialog, which) -> result.confirm())
                        .setNegativeButton("Batal", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                // The page's own message is replaced by a fixed text, shown through the same
                // confirm dialog.
                return onJsConfirm(view, url, "Tinggalkan perubahan yang belum disimpan?", result);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                if (lock.blocked()) return false;
                // A pending callback must be answered before a new one replaces it; null tells the
                // page nothing was chosen.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    String[] types = params.getAcceptTypes();
                    intent.setType(types.length == 1 && !types[0].isEmpty() ? types[0] : "image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                            params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                    startActivityForResult(intent, FILE);
                } catch (Exception e) {
                    // When no activity can take the intent, the callback is released with null so
                    // the page can ask again.
                    chooser.onReceiveValue(null);
                    chooser = null;
                    toast("Pemilih berkas tidak tersedia.");
                }
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean user,
                                          Message resultMessage) {
                // Windows not opened by the user are declined.
                if (!user) return false;
                // This view is never shown; it only captures the popup's first real URL, and a
                // popup still pending from before is destroyed first.
                WebView temp = new WebView(HubCrmActivity.this);
                if (popup != null) popup.destroy();
                popup = temp;
                temp.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView temporary, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        // about:blank is the new window's first load; it is allowed so the wait
                        // goes on for the real URL.
                        if (url.equals("about:blank")) return false;
                        // Workspace URLs load in the main view; others go to navigate with gesture
                        // true, so permitted schemes open in another app.
                        if (WorkspacePolicy.page(server, url)) web.loadUrl(url);
                        else navigate(url, true);
                        temporary.destroy();
                        if (popup == temporary) popup = null;
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMessage.obj).setWebView(temp);
                resultMessage.sendToTarget();
                return true;
            }
        });
        body.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        web.postUrl(server + "/hub-workspace/enter", post.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns whether WebView must skip the load; it is false only for workspace pages while
     * active and unlocked.
     */
    private boolean navigate(String url, boolean gesture) {
        if (!active() || lock.blocked()) return true;
        // The page reaches this URL through the bindPrint script; a print runs only from a
        // workspace page and within 15000 ms of the last touch.
        if (url.equals("solvinia-print://document")) {
            if (web != null && WorkspacePolicy.page(server, web.getUrl())
                    && SystemClock.elapsedRealtime() - touchedAt < 15000) printDocument();
            return true;
        }
        if (WorkspacePolicy.page(server, url)) return false;
        // Outside URLs open in another app only with a gesture or a touch within 5 s, and only for
        // https, http, mailto and tel; all others are dropped silently.
        if (gesture || SystemClock.elapsedRealtime() - touchedAt < 5000) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("https".equals(scheme) || "http".equals(scheme) || "mailto".equals(scheme)
                    || "tel".equals(scheme)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    toast("Aplikasi pembuka tautan tidak tersedia.");
                }
            }
        }
        return true;
    }

    private void updateHeader(String url) {
        if (!WorkspacePolicy.page(server, url)) return;
        if (web != null) {
            // Preview and print pages stay at 100 so the document lays out as it will print; other
            // pages use the scaled zoom.
            web.getSettings().setTextZoom(url.contains("/preview") || url.contains("/print")
                    ? 100
                    : Math.round(ChatPreferences.textScale(this) * 100
                    * getResources().getConfiguration().fontScale));
        }
        // The first match wins in the order invoices, quotes, clients; for example,
        // "/clients/5/invoices" shows the invoice title.
        title.setText(url.contains("/invoices") ? "Invoice"
                : url.contains("/quotes") ? "Quotation" : url.contains("/clients") ? "Klien" : "Ruang kerja");
        documentActions.setVisibility(url.contains("/preview") || url.contains("/print")
                ? View.VISIBLE : View.GONE);
    }

    private void showDocumentActions() {
        if (web == null || lock.blocked()) return;
        // Collects up to 16 distinct labels of enabled, non-forbidden buttons and links inside
        // no-print areas, skipping empty labels and those of 100 or more characters; the result
        // comes back as JSON text.
        String script = "Array.from(new Set(Array.from(document.querySelectorAll('.hub-document-content "
                + ".no-print :is(button,a),.hub-workspace-content .no-print :is(button,a)')).filter(b=>"
                + "!b.disabled&&!b.hasAttribute('data-hub-forbidden')).map(b=>b.textContent.trim())"
                + ".filter(t=>t&&t.length<100))).slice(0,16)";
        web.evaluateJavascript(script, value -> {
            try {
                JSONArray values = new JSONArray(value);
                String[] labels = new String[values.length()];
                for (int index = 0; index < labels.length; index++) labels[index] = values.getString(index);
                if (labels.length == 0) {
                    toast("Tindakan dokumen belum siap.");
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Tindakan dokumen")
                        .setItems(labels, (dialog, index) -> {
                            touchedAt = SystemClock.elapsedRealtime();
                            // JSONObject.quote turns the label into a quoted, escaped string
                            // literal for the script.
                            String js = "(()=>{const label=" + JSONObject.quote(labels[index])
                                    + ";const b=Array.from(document.querySelectorAll('.hub-document-content "
                                    + ".no-print :is(button,a),.hub-workspace-content .no-print :is(button,a)"
                                    + "')).find(b=>b.textContent.trim()===label&&!b.disabled);if(b)b.click()})()";
                            web.evaluateJavascript(js, null);
                        })
                        .setNegativeButton("Batal", null)
                        .show();
            } catch (Exception ignored) {
                // Any parse failure of the returned value ends in a toast instead of a dialog.
                toast("Tindakan dokumen belum tersedia.");
            }
        });
    }

    private void bindPrint() {
        if (web == null) return;
        // Runs once per page through a window flag: it replaces print on the window, and through a
        // MutationObserver and frame load listeners on each iframe, with a function that stores
        // the frame's full HTML and navigates to the print URL that navigate() intercepts.
        web.evaluateJavascript("(()=>{if(window.__hubPrintBound)return;window.__hubPrintBound=true;"
                + "const bind=w=>{try{w.print=()=>{window.__hubPrintDocument='<!doctype html>'"
                + "+w.document.documentElement.outerHTML;window.location.href='solvinia-print://document'}"
                + "}catch(e){}};bind(window);new MutationObserver(()=>document.querySelectorAll('iframe')"
                + ".forEach(f=>{try{bind(f.contentWindow);if(!f.__hubPrint){f.__hubPrint=true;"
                + "f.addEventListener('load',()=>bind(f.contentWindow),true)}}catch(e){}})).observe("
                + "document.documentElement,{childList:true,subtree:true});})()", null);
    }

    private void printDocument() {
        if (web == null) return;
        if (printView != null) {
            // A previous print view blocks a new print while its job is missing or still running;
            // only once the job is completed, cancelled or failed is that view destroyed.
            if (printJob == null || !printJob.isCompleted() && !printJob.isCancelled()
                    && !printJob.isFailed()) {
                toast("Selesaikan proses cetak yang sedang terbuka.");
                return;
            }
            printView.destroy();
            printView = null;
            printJob = null;
        }
        // Takes the stored HTML once and clears it; failing that, it uses the last iframe in
        // document order whose body HTML has more than 30 characters, and failing that, ''.
        web.evaluateJavascript("(()=>{if(window.__hubPrintDocument){const html="
                + "window.__hubPrintDocument;window.__hubPrintDocument='';return html}"
                + "const frames=Array.from(document.querySelectorAll('iframe')).reverse();"
                + "for(const f of frames){try{const d=f.contentDocument;"
                + "if(d?.body?.innerHTML?.length>30)return '<!doctype html>'+d.documentElement.outerHTML}"
                + "catch(e){}}return ''})()", value -> {
            try {
                // The JSON text is decoded by JSONTokener; only a string result is used and
                // anything else becomes empty.
                Object parsed = new JSONTokener(value).nextValue();
                String html = parsed instanceof String ? (String) parsed : "";
                // Empty HTML and HTML over 1,500,000 characters are both refused.
                if (html.isEmpty() || html.length() > 1_500_000) {
                    toast("Dokumen cetak belum siap.");
                    return;
                }
                printView = new WebView(this);
                configure(printView, false);
                printView.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView view, String url) {
                        // A print the lock stopped is dropped with its view, so the next print
                        // can start.
                        if (!active() || lock.blocked()) { if (printView == view) { printView = null; view.destroy(); } return; }
                        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                        // Prints on ISO A4; the job is kept so the next print can check its state.
                        printJob = manager.print("Dokumen Solvinia",
                                view.createPrintDocumentAdapter("Dokumen Solvinia"),
                                new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .build());
                    }

                    @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                                WebResourceRequest request) {
                        // The print view applies the same resource policy as the main view, but
                        // without the active() check.
                        return WorkspacePolicy.resource(server, request.getUrl().toString(), mediaOrigin)
                                ? null : blocked();
                    }
                });
                // The base URL server + "/" makes relative links in the copy resolve against the
                // server, where the same policy applies.
                printView.loadDataWithBaseURL(server + "/", html, "text/html", "UTF-8", null);
            } catch (Exception ignored) {
                toast("Dokumen belum dapat dicetak.");
            }
        });
    }

    /**
     * Scans the cookie header for the server and returns the "solvinia_hub_workspace=…" pair, or
     * "" when there is none.
     */
    private String workspaceCookie() {
        String cookies = CookieManager.getInstance().getCookie(server);
        if (cookies == null) return "";
        for (String item : cookies.split(";")) {
            String value = item.trim();
            if (value.startsWith("solvinia_hub_workspace=")) return value;
        }
        return "";
    }

    private void closeCookie() {
        // The value is taken and cleared first, so repeated calls send at most one close for each
        // captured cookie.
        String cookie = capturedCookie;
        capturedCookie = "";
        if (cookie.isEmpty()) return;
        try {
            // Background POST carrying only the captured cookie and an Origin header; redirects
            // are not followed, both timeouts are 5 s, and any failure is ignored.
            network.execute(() -> {
                try {
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(server + "/hub-workspace/close").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Cookie", cookie);
                    connection.setRequestProperty("Origin", server);
                    try {
                        connection.getInputStream().close();
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor may already be shut down.
        }
        // The cookie is expired locally only if the store still holds the same value, so a newer
        // session's cookie is kept.
        if (cookie.equals(workspaceCookie())) {
            CookieManager.getInstance().setCookie(server,
                    "solvinia_hub_workspace=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict", null);
        }
    }

    /**
     * Replaces the body with the message and two buttons; a null message gets default text, and
     * nothing happens after onDestroy.
     */
    private void failure(String message) {
        if (closed) return;
        progress.setVisibility(View.GONE);
        body.removeAllViews();
        TextView text = style.text(message == null ? "Ruang kerja belum tersedia." : message, 15, style.ink);
        text.setTypeface(HomeTypography.body(this, 500));
        text.setPadding(style.dp(22), style.dp(28), style.dp(22), style.dp(18));
        body.addView(text);
        // Retry calls open, which checks again for active, opening and lock state.
        Button retry = style.button("Coba lagi", true, this::open);
        body.addView(retry);
        Button back = style.button("Kembali ke Solvinia Hub", false, this::finish);
        body.addView(back);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Releases the main, print and popup views; the main view's chrome client is detached before
     * it is destroyed.
     */
    private void destroyWeb() {
        if (web != null) {
            web.stopLoading();
            web.setWebChromeClient(null);
            web.destroy();
            web = null;
        }
        if (printView != null) {
            printView.destroy();
            printView = null;
        }
        if (popup != null) {
            popup.destroy();
            popup = null;
        }
    }

    /**
     * Asks the page for its unsaved-changes flag. When the page has none, or the user confirms,
     * the flag is cleared and the view goes back in history if allowHistory is set and history
     * exists; otherwise the activity finishes.
     */
    private void leave(boolean allowHistory) {
        if (web == null) {
            finish();
            return;
        }
        web.evaluateJavascript("Boolean(window.__solviniaWorkspaceDirty)", value -> {
            Runnable close = () -> {
                if (web != null) web.evaluateJavascript("window.__solviniaWorkspaceDirty=false", null);
                if (allowHistory && web != null && web.canGoBack()) web.goBack();
                else finish();
            };
            // The boolean arrives as JSON text, so only the exact string "true" counts as unsaved
            // changes.
            if (!"true".equals(value)) {
                close.run();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Perubahan belum disimpan")
                    .setMessage("Tinggalkan halaman ini?")
                    .setNegativeButton("Tetap di sini", null)
                    .setPositiveButton("Tinggalkan", (dialog, which) -> close.run())
                    .show();
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while locked.
        if (lock != null && lock.blocked()) return;
        leave(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A session changed while in the background finishes the activity instead of resuming.
        if (!active()) {
            finish();
            return;
        }
        lock.resume();
        if (web != null) web.onResume();
        else if (!lock.blocked() && !opening) open();
    }

    @Override
    protected void onPause() {
        if (lock != null) lock.pause();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // AppLock.CREDENTIAL is passed to the lock and never reaches the chooser.
        if (request == AppLock.CREDENTIAL) {
            // The lock's credential result goes to the lock and never reaches the chooser.
            lock.result(request, result);
            return;
        }
        if (request != FILE || chooser == null) return;
        // If the session ended while the picker was open, the callback is released and the
        // activity finishes.
        if (!active()) {
            chooser.onReceiveValue(null);
            chooser = null;
            finish();
            return;
        }
        Uri[] values = WebChromeClient.FileChooserParams.parseResult(result, data);
        if (values != null) {
            for (Uri value : values) {
                // Only content URIs are accepted; one URI with any other scheme rejects the whole
                // selection.
                if (!"content".equals(value.getScheme())) {
                    values = null;
                    break;
                }
            }
        }
        chooser.onReceiveValue(values);
        chooser = null;
    }

    @Override
    protected void onDestroy() {
        // closeCookie runs first, while the executor still accepts work; closed and the serial
        // bump turn pending callbacks and posted results into no-ops.
        closeCookie();
        closed = true;
        serial++;
        main.removeCallbacksAndMessages(null);
        if (chooser != null) chooser.onReceiveValue(null);
        destroyWeb();
        if (lock != null) lock.close();
        // shutdown still runs tasks already queued, including the close request sent by
        // closeCookie above.
        network.shutdown();
        super.onDestroy();
    }
}
