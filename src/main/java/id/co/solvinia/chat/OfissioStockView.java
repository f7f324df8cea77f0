/*
 * Shows a stock lookup screen: the user types a product code or name, a single background thread
 * fetches matching products as JSON, and the results render as tappable cards or, for one product,
 * as a per-size stock table. Every request increments a shared serial, and the view captures the
 * store generation when it is built; responses posted back to the main thread are dropped unless
 * both still match and the view is open. Product photos load on a separate two-thread pool through
 * a shared memory cache, and each download is tracked so that clearing the results or closing the
 * view cancels it. Call close when the view is discarded, because it stops both executors and any
 * pending callbacks.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfissioStockView extends LinearLayout {
  /**
   * Static, so the cache is shared by every instance and survives between screens. It is keyed by
   * photo URL and capped at 4 MiB of pixel bytes, because sizeOf returns getByteCount. For
   * example, a 640x480 ARGB_8888 bitmap costs 1,228,800 bytes, so about three fit.
   */
  private static final LruCache<String, Bitmap> photos = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) {
      return value.getByteCount();
    }
  };

  private final Activity activity;
  private final ChatStyle style;
  private final ApiClient api;
  /**
   * A single thread runs API requests one at a time, in the order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final EditText query;
  private final Button search;
  private final LinearLayout results;
  /**
   * Captured once at construction. current() compares it with the store's live generation, so
   * results fetched for an earlier generation are discarded.
   */
  private final String generation;
  /**
   * Downloads that have not finished yet. The list is only touched on the main thread (photo, the
   * posted callback, clearResults and close), so it needs no locking.
   */
  private final ArrayList<ApiClient.ThumbnailCall> photoCalls = new ArrayList<>();
  /**
   * Two threads and a 24-slot queue. When the queue is full, DiscardPolicy drops further photo
   * tasks without throwing.
   */
  private final ThreadPoolExecutor photoWorker = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
    new ArrayBlockingQueue<Runnable>(24), new ThreadPoolExecutor.DiscardPolicy());
  private boolean closed;
  // Incremented per request; stale responses compare against it and are dropped.
  private int serial;
  /**
   * Id of the product whose stock is on screen, used by the refresh button. A new search sets it
   * to 0.
   */
  private long productId;
  /**
   * lastQuery and lastResults let the back button restore the list without another network call.
   */
  private String lastQuery = "";
  private JSONObject lastResults;

  /**
   * Returns true only for a non-empty id that does not fully match "gp:" plus a number without a
   * leading zero, and only for role OWNER or CS_AE. For example, {"id":"gp:42","role":"OWNER"}
   * gives false, {"id":"gp:042","role":"OWNER"} gives true because matches needs the whole string,
   * and a null user gives false.
   */
  static boolean allowedUser(JSONObject user) {
    if (user == null) return false;
    String id = user.optString("id");
    String role = user.optString("role");
    return !id.isEmpty() && !id.matches("gp:[1-9][0-9]*") && ("OWNER".equals(role) || "CS_AE".equals(role));
  }

  /**
   * Builds the title, the input, the button and a weighted scrolling results area, then shows the
   * initial prompt in that area.
   */
  OfissioStockView(Activity activity, ChatStyle style, ApiClient api) {
    super(activity);
    this.activity = activity;
    this.style = style;
    this.api = api;
    generation = api.store.generation();
    setOrientation(VERTICAL);
    setBackgroundColor(style.surface);
    setPadding(dp(16), dp(16), dp(16), 0);

    TextView title = text("Stok produk Ofissio", 22, style.ink);
    title.setTypeface(HomeTypography.display(activity, 700));
    title.setLetterSpacing(-0.02f);
    addView(title);
    addView(text("Cari produk, lalu lihat stok seluruh ukuran.", 13, style.muted));
    gap(this, 12);

    query = new EditText(activity);
    query.setSingleLine(true);
    // Turns off framework state saving, so the typed text is not restored when the view is
    // recreated.
    query.setSaveEnabled(false);
    query.setHint("Kode atau nama, contoh KS-003");
    query.setTextSize(16 * ChatPreferences.textScale(activity));
    query.setTextColor(style.ink);
    query.setHintTextColor(style.muted);
    query.setTypeface(style.regular);
    query.setPadding(dp(12), dp(12), dp(12), dp(12));
    query.setBackground(style.shape(style.chrome, 12, style.line));
    query.setMinHeight(dp(50));
    query.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
    query.setInputType(InputType.TYPE_CLASS_TEXT);
    query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    query.setContentDescription("Cari kode atau nama produk Ofissio");
    addView(query, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    gap(this, 8);

    search = button("Cari produk", true, new Runnable() {
      @Override public void run() {
        search();
      }
    });
    addView(search, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The keyboard's search key goes through the same search(), so it is blocked by the same
    // enabled-state guard as the button.
    query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          search();
          return true;
        }
        return false;
      }
    });

    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    results = new LinearLayout(activity);
    results.setOrientation(VERTICAL);
    results.setPadding(0, dp(16), 0, dp(20));
    scroll.addView(results);
    // A height of 0 with weight 1 makes the scroll view take all vertical space left below the
    // button.
    addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    empty("Periksa stok sebelum menjawab klien.", "Masukkan kode seperti KS-003 atau nama produk di atas.");
  }

  private int dp(int value) {
    return style.dp(value);
  }

  private TextView text(String value, int sizeSp, int color) {
    return style.text(value, sizeSp, color);
  }

  private Button button(String label, boolean primary, Runnable action) {
    Button value = style.button(label, primary, action);
    value.setTextSize(14 * ChatPreferences.textScale(activity));
    return value;
  }

  private void gap(LinearLayout parent, int height) {
    parent.addView(new View(activity), new LayoutParams(1, dp(height)));
  }

  /**
   * Cancels the tracked downloads and drops queued photo tasks that have not started before
   * removing views, so loads for discarded cards stop.
   */
  private void clearResults() {
    for (ApiClient.ThumbnailCall call : photoCalls) call.cancel();
    photoCalls.clear();
    photoWorker.getQueue().clear();
    results.removeAllViews();
  }

  private void empty(String title, String body) {
    clearResults();
    TextView head = text(title, 15, style.ink);
    head.setTypeface(style.semibold);
    results.addView(head);
    gap(results, 8);
    results.addView(text(body, 13, style.muted));
  }

  /**
   * The button is disabled from the moment a request starts until its response is handled, so this
   * guard blocks double submits from both the button and the keyboard.
   */
  private void search() {
    if (!search.isEnabled()) return;
    String value = query.getText().toString().trim();
    // The check runs on trimmed text: " a " shows the error and sends nothing.
    if (value.length() < 2) {
      query.setError("Masukkan minimal 2 karakter.");
      return;
    }
    lastQuery = value;
    productId = 0;
    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Hides the keyboard so the results area is visible while loading.
    manager.hideSoftInputFromWindow(query.getWindowToken(), 0);
    try {
      // The query is URL-encoded with UTF-8, so "KS 003" is sent as q=KS+003. The retry calls
      // search() again, so it re-reads whatever the field holds at that moment.
      request("/api/chat-auth/ofissio-stock?q=" + URLEncoder.encode(value, "UTF-8"), false, new Runnable() {
        @Override public void run() { search(); }
      });
    } catch (Exception error) {
      // Reached if building the path throws. The retry button is shown the same way as for a
      // network failure.
      failed(error, false, new Runnable() { @Override public void run() { search(); } });
    }
  }

  private void detail(long id) {
    productId = id;
    // The retry closure captures the id, so retrying reloads the same product even if productId
    // has changed.
    request("/api/chat-auth/ofissio-stock/" + id, true, new Runnable() {
      @Override public void run() { detail(id); }
    });
  }

  private void request(String path, boolean product, Runnable retry) {
    if (closed) return;
    // Taking a new serial makes every earlier pending response and photo callback stale, because
    // each one compares its captured serial in current().
    final int current = ++serial;
    search.setEnabled(false);
    // Replaces the current results with a loading message. Through clearResults, this also cancels
    // photo downloads for the old results.
    empty(product ? "Memeriksa stok…" : "Mencari produk…", "Mengambil data terbaru dari Ofissio.");
    worker.submit(new Runnable() {
      @Override public void run() {
        try {
          // Runs on the worker thread. A response that is not a JSONObject throws
          // ClassCastException, which the catch below reports like a network failure.
          JSONObject json = (JSONObject) api.jsonForGeneration(generation, "GET", path, null);
          handler.post(new Runnable() {
            @Override public void run() {
              // A stale response returns without re-enabling the button. The newer request that
              // made it stale re-enables it when its own response arrives.
              if (!current(current)) return;
              search.setEnabled(true);
              if (product) matrix(json);
              else {
                // Only search responses are kept, so the back button can redraw the list from
                // lastResults.
                lastResults = json;
                products(json, true);
              }
            }
          });
        } catch (Exception error) {
          handler.post(new Runnable() {
            @Override public void run() {
              if (!current(current)) return;
              search.setEnabled(true);
              failed(error, product, retry);
            }
          });
        }
      }
    });
  }

  private boolean current(int value) {
    // A response counts only when the view is not closed, the activity is not finishing, no newer
    // request has started, and the store generation is unchanged.
    return !closed && !activity.isFinishing() && serial == value && generation.equals(api.store.generation());
  }

  private void products(JSONObject json, boolean resultsReady) {
    JSONArray items = json.optJSONArray("items");
    clearResults();
    if (items == null || items.length() == 0) {
      empty("Produk tidak ditemukan", "Coba kode atau nama lain. Periksa kembali penulisannya.");
      return;
    }
    // resultsReady is true only for a fresh server response. A single hit then opens its detail
    // directly. When the back button redraws the list it passes false, so a single hit shows as a
    // card instead of jumping straight back to the detail.
    if (resultsReady && items.length() == 1) {
      detail(items.optJSONObject(0).optLong("id"));
      return;
    }
    results.addView(text("Pilih produk · " + items.length() + " hasil", 12, style.muted));
    gap(results, 8);
    for (int index = 0; index < items.length(); index++) {
      final JSONObject item = items.optJSONObject(index);
      // Null entries are skipped, but they are still counted in the "n hasil" header above.
      if (item == null) continue;
      LinearLayout card = card();
      card.setOrientation(HORIZONTAL);
      card.setGravity(Gravity.CENTER_VERTICAL);
      FrameLayout image = photo(item, false);
      LayoutParams imageParams = new LayoutParams(dp(76), dp(90));
      imageParams.rightMargin = dp(12);
      card.addView(image, imageParams);
      LinearLayout copy = new LinearLayout(activity);
      copy.setOrientation(VERTICAL);
      TextView sku = text(item.optString("sku"), 13, style.navy);
      sku.setTypeface(style.monoBold);
      copy.addView(sku);
      TextView name = text(item.optString("name"), 15, style.ink);
      name.setTypeface(style.semibold);
      copy.addView(name);
      card.addView(copy, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      card.setMinimumHeight(dp(64));
      card.setFocusable(true);
      card.setContentDescription("Lihat stok " + item.optString("sku") + ", " + item.optString("name"));
      card.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          detail(item.optLong("id"));
        }
      });
      results.addView(card, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      gap(results, 10);
    }
    // When the server sets hasMore, a note asks for a more specific query.
    if (json.optBoolean("hasMore")) results.addView(text("Hasil dibatasi. Ketik kode atau nama yang lebih spesifik.", 12, style.muted));
  }

  private LinearLayout card() {
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(VERTICAL);
    card.setPadding(dp(14), dp(14), dp(14), dp(14));
    card.setBackground(style.ripple(style.surface, 16, style.line));
    return card;
  }

  /**
   * Draws the detail view: a header card with the wide photo, SKU, name and total, then one row
   * per size grouped into sections, then the check time and the refresh and back buttons.
   */
  private void matrix(JSONObject product) {
    clearResults();
    LinearLayout head = card();
    FrameLayout image = photo(product, true);
    head.addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));
    gap(head, 12);
    TextView sku = text(product.optString("sku"), 14, style.navy);
    sku.setTypeface(style.monoBold);
    head.addView(sku);
    TextView name = text(product.optString("name"), 15, style.ink);
    name.setTypeface(style.semibold);
    head.addView(name);
    gap(head, 8);
    JSONArray groups = product.optJSONArray("groups");
    // With more than one group, the header total reads as a sum over all variants, and each
    // section shows its own group total.
    boolean multiple = groups != null && groups.length() > 1;
    // A null total prints the "incomplete" text instead of a number. For example, total 37 with
    // two groups gives "Total seluruh varian: 37 pcs".
    TextView total = text(product.isNull("total") ? "Jumlah total belum lengkap"
      : (multiple ? "Total seluruh varian: " : "Total tersedia: ") + product.optLong("total") + " pcs", 14, style.navy);
    total.setTypeface(style.mono);
    head.addView(total);
    results.addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    gap(results, 14);
    JSONArray rows = product.optJSONArray("rows");
    if (rows == null || rows.length() == 0) {
      results.addView(text("Data ukuran belum tersedia.", 13, style.muted));
    } else {
      String currentGroup = null;
      for (int index = 0; index < rows.length(); index++) {
        JSONObject row = rows.optJSONObject(index);
        if (row == null) continue;
        String colorName = row.optString("color");
        // When groupKey is missing it falls back to the row's color, so rows colored Red, Red,
        // Blue produce two section headers. A group that appears again later, out of sequence,
        // gets a second header.
        String groupKey = row.optString("groupKey", colorName);
        String groupLabel = row.optString("groupLabel", colorName);
        // Rows arrive grouped; a section header starts whenever the group key changes.
        if (currentGroup == null || !currentGroup.equals(groupKey)) {
          currentGroup = groupKey;
          gap(results, 12);
          TextView section = text(groupLabel.isEmpty() ? "Stok per ukuran" : groupLabel, 14, style.ink);
          section.setTypeface(style.semibold);
          results.addView(section);
          // The group total is found by matching the group's "key" to the row's groupKey. If no
          // group matches, no subtotal line is shown.
          if (multiple) for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.optJSONObject(g);
            if (group != null && groupKey.equals(group.optString("key"))) {
              TextView groupTotal = text(group.isNull("total") ? "Jumlah varian belum lengkap"
                : "Total varian: " + group.optLong("total") + " pcs", 12, style.navy);
              groupTotal.setTypeface(style.mono);
              results.addView(groupTotal);
              gap(results, 4);
              break;
            }
          }
        }
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(12), dp(10), dp(12), dp(10));
        line.setMinimumHeight(dp(58));
        // Stripes alternate by raw index, so skipped null rows also shift the pattern.
        line.setBackground(style.shape((index % 2 == 0) ? style.chrome : style.surface, 10, 0));
        TextView size = text(row.optString("size"), 14, style.ink);
        size.setTypeface(style.monoBold);
        line.addView(size, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String quantity;
        int color = style.navy;
        String status = row.optString("status");
        // Checks run in a fixed order of precedence: inactive, then shared, then empty, then
        // unknown quantity, then the count. A row with status "empty" and shared true therefore
        // shows "Stok gabungan".
        if (status.equals("inactive")) { quantity = "Tidak aktif"; color = style.muted; }
        else if (row.optBoolean("shared")) { quantity = "Stok gabungan"; color = style.muted; }
        else if (status.equals("empty")) { quantity = "0 · Habis"; color = style.red; }
        else if (row.isNull("quantity")) { quantity = "Belum diketahui"; color = style.muted; }
        else quantity = row.optLong("quantity") + " pcs";
        TextView amount = text(quantity, 14, color);
        amount.setTypeface(style.mono);
        amount.setGravity(Gravity.END);
        line.addView(amount, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f));
        line.setContentDescription("Ukuran " + row.optString("size") + (groupLabel.isEmpty() ? "" : ", " + groupLabel) + ", " + quantity);
        results.addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }

    gap(results, 12);
    String checked = product.optString("checkedAt");
    try {
      // Parses checkedAt as an ISO instant and prints it in Asia/Jakarta time (UTC+7) with the
      // Indonesian locale, so an instant at 03:00Z prints as 10:00:00. If parsing fails, the raw
      // string is shown instead, and it is empty when the field is missing.
      checked = DateTimeFormatter.ofPattern("dd MMM yyyy · HH:mm:ss 'WIB'", new Locale("id", "ID"))
        .withZone(ZoneId.of("Asia/Jakarta")).format(Instant.parse(checked));
    } catch (Exception ignored) {
    }
    results.addView(text("Diperiksa " + checked, 11, style.muted));
    results.addView(text("Sumber: Ofissio · sinkronisasi Ginee", 11, style.muted));
    gap(results, 6);
    results.addView(text("Stok dapat berubah saat ada pesanan. Periksa kembali sebelum konfirmasi ke klien.", 12, style.muted));
    gap(results, 12);
    results.addView(button("Perbarui stok", true, new Runnable() {
      // Refresh goes through detail, so it gets a new serial and the usual loading state.
      @Override public void run() { detail(productId); }
    }), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    gap(results, 8);
    results.addView(button("Kembali ke hasil pencarian", false, new Runnable() {
      @Override public void run() {
        // Only the text is restored when no search response has been stored yet.
        query.setText(lastQuery);
        if (lastResults != null) products(lastResults, false);
      }
    }), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  private void failed(Exception error, boolean product, Runnable retry) {
    // ApiError messages are shown as they are. Any other exception gets the generic connection
    // text, and a null message falls back to "Coba lagi sebentar.".
    String message = error instanceof ApiClient.ApiError ? error.getMessage()
      : "Koneksi belum tersedia. Periksa internet, lalu coba lagi.";
    empty("Stok belum dapat diperiksa", message == null ? "Coba lagi sebentar." : message);
    gap(results, 14);
    results.addView(button("Coba lagi", true, retry), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Only product failures also get a button that returns to the empty search prompt.
    if (product) {
      gap(results, 8);
      results.addView(button("Cari produk lain", false, new Runnable() {
        @Override public void run() {
          query.requestFocus();
          empty("Cari produk lain", "Masukkan kode atau nama di atas.");
        }
      }), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  // Accepts only plain HTTPS upload paths on the shop hosts, rejecting encoded dots and slashes.
  static boolean allowedPhoto(String value) {
    // The length cap comes before URI parsing, which avoids parsing very long strings.
    if (value == null || value.length() > 2048) return false;
    try {
      URI uri = new URI(value);
      // The raw path keeps percent escapes, so the check below can still see them; getPath would
      // decode %2e%2e to "..".
      String host = uri.getHost(), path = uri.getRawPath();
      // The URL must use https, an exact listed host (compared in lower case), no user info, the
      // default port or 443, no fragment, and a path under /wp-content/uploads/. For example, the
      // same path over http, or with ":8443", fails.
      return "https".equalsIgnoreCase(uri.getScheme()) && host != null
        && Arrays.asList("woo.store.example", "store.example", "www.store.example").contains(host.toLowerCase(Locale.ROOT))
        && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
        && uri.getFragment() == null && path != null && path.startsWith("/wp-content/uploads/")
        && !Pattern.compile("%(2e|2f|5c)", Pattern.CASE_INSENSITIVE).matcher(path).find();
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Stacks an invisible ImageView over a text placeholder. The placeholder stays visible unless a
   * bitmap arrives. wide chooses imageUrl for the detail header and thumbnailUrl for list cards.
   */
  private FrameLayout photo(JSONObject product, boolean wide) {
    FrameLayout frame = new FrameLayout(activity);
    frame.setBackground(style.shape(style.chrome, 12, 0));
    frame.setClipToOutline(true);
    TextView label = text("Foto belum tersedia", wide ? 12 : 11, style.muted);
    label.setGravity(Gravity.CENTER);
    frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    final ImageView image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription("Foto produk " + product.optString("name"));
    image.setVisibility(View.INVISIBLE);
    frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    final String url = product.optString(wide ? "imageUrl" : "thumbnailUrl", "");
    // A missing or rejected URL leaves only the "no photo" placeholder, and no download starts.
    if (!allowedPhoto(url)) return frame;
    Bitmap cached = photos.get(url);
    if (cached != null) {
      image.setImageBitmap(cached);
      image.setVisibility(View.VISIBLE);
      label.setVisibility(View.GONE);
      return frame;
    }
    label.setText("Memuat foto…");
    // Captures the serial that was current when the card was built. A newer request makes this
    // callback stale.
    final int current = serial;
    final ApiClient.ThumbnailCall call = new ApiClient.ThumbnailCall();
    // The call is tracked before it is queued, so clearResults or close can cancel it even while
    // it waits in the queue.
    photoCalls.add(call);
    photoWorker.execute(new Runnable() {
      @Override public void run() {
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        try {
          // A task cancelled while it waited in the queue returns before opening a connection.
          if (call.cancelled) return;
          connection = (HttpURLConnection) new URL(url).openConnection();
          // Registers the connection with the call before any network I/O. The finally block
          // detaches it again.
          call.attach(connection);
          // Redirects are not followed, so any 3xx fails the 200 check below, and the download
          // stays on the host that allowedPhoto approved.
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(8_000);
          connection.setReadTimeout(10_000);
          connection.setRequestProperty("Accept", "image/*");
          // String.valueOf turns a missing content type into "null", which fails the image/ prefix
          // check instead of throwing a NullPointerException.
          if (connection.getResponseCode() != 200 ||
            !String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT).startsWith("image/"))
            throw new IOException("Photo unavailable");
          // The body is read with a limit argument of 2 MiB.
          byte[] data = ApiClient.bytes(connection.getInputStream(), 2 * 1024 * 1024);
          if (call.cancelled) return;
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          // A bounds-only decode reads the width and height without allocating pixels.
          BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
          // Unreadable data leaves the dimensions at or below zero. Both that case and sides over
          // 12,000 px are rejected before the full decode.
          if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
            bounds.outWidth > 12_000 || bounds.outHeight > 12_000) throw new IOException("Invalid photo dimensions");
          // Downsample by powers of two until the longest side fits in 640 px.
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 1;
          while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 640) options.inSampleSize *= 2;
          bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignored) {
        } finally {
          if (connection != null) {
            call.detach(connection);
            connection.disconnect();
          }
        }
        final Bitmap result = bitmap;
        handler.post(new Runnable() {
          @Override public void run() {
            // The call is removed from tracking whether or not the result is used.
            photoCalls.remove(call);
            // Stale or cancelled results are neither shown nor cached.
            if (!current(current) || call.cancelled) return;
            if (result != null) {
              photos.put(url, result);
              image.setImageBitmap(result);
              image.setVisibility(View.VISIBLE);
              label.setVisibility(View.GONE);
            } else label.setText("Foto belum dapat dimuat");
          }
        });
      }
    });
    return frame;
  }

  void close() {
    // Incrementing serial and setting closed make every callback that is already posted fail
    // current(). removeCallbacksAndMessages also drops the ones still queued, and shutdownNow
    // interrupts both executors.
    closed = true;
    serial++;
    for (ApiClient.ThumbnailCall call : photoCalls) call.cancel();
    photoCalls.clear();
    photoWorker.shutdownNow();
    handler.removeCallbacksAndMessages(null);
    worker.shutdownNow();
  }
}
