/*
 * Shows a full-screen dialog for following up the shipment tied to one chat message. It fetches a
 * shipping record from a per-message endpoint, renders it, and offers forms for follow-up,
 * shipping request, claim, dispatch and cancellation. All network calls run on one single-thread
 * worker and come back through ui(), which drops results once the dialog is gone or the store
 * generation captured at construction has changed. The last fetched record is kept in data, and
 * the forms read it. send() posts the record's revision with each action; each form submits only
 * after a confirmation alert, and busy locks the panel while a post is pending.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are created only through show(), because the constructor is private; each instance
 * owns its dialog, its worker thread and the panel content it redraws.
 */
final class ShippingDialog {
    private final Activity activity;
    private final ApiClient api;
    private final ChatStyle style;
    private final Runnable changed;
    private final Dialog dialog;
    private final LinearLayout panel;
    private final Button close;
    /**
     * One thread, so a load and a post from this dialog run in submission order and never at the
     * same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Store generation at construction; both the requests and the ui() callback compare against
     * it.
     */
    private final String generation;
    private final String path;
    /**
     * Last record shown by render(); null until the first load succeeds, so helpers that read it
     * must only run after render().
     */
    private JSONObject data;
    /**
     * Destination view live only while the request form is shown; clearPanel() and dismissal
     * dispose it.
     */
    private CrmDestinationView destination;
    /**
     * True while a post is pending; it blocks load() and send() and disables the panel.
     */
    private boolean busy;

    private ShippingDialog(Activity activity, ApiClient client, ChatStyle style, String channel, String message, Runnable update) {
        // The generation is read once here, so a later session change makes every response from
        // this dialog stale.
        this.activity = activity; api = client; this.style = style; changed = update; generation = client.store.generation();
        // Channel and message ids are URI-encoded, so ids containing slashes or spaces stay inside
        // one path segment.
        path = "/api/team-chat/channels/" + Uri.encode(channel) + "/messages/" + Uri.encode(message) + "/shipping";
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(style.surface);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(style.dp(16), style.dp(10), style.dp(16), style.dp(10));
        top.setBackgroundColor(style.navy);
        TextView title = style.text("Tindak lanjut pengiriman", 19, style.surface);
        title.setTypeface(style.bold);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Closing dismisses the dialog, which triggers the cleanup registered below.
        close = style.button("Tutup", false, dialog::dismiss);
        top.addView(close);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(style.dp(20), style.dp(18), style.dp(20), style.dp(24));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(panel);
        // Weight 1 with zero height lets the scroll area take all space under the title bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(root);
        // Shutting the worker interrupts any pending request; any callback that still arrives is
        // ignored by ui() because the dialog is no longer showing.
        dialog.setOnDismissListener(value -> {
            if (destination != null) destination.dispose();
            worker.shutdownNow();
        });
        dialog.show();
        // The window is sized after show(), and getWindow() can return null, so the full-screen
        // layout and bar colours are applied only when a window exists.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setStatusBarColor(style.navy); w.setNavigationBarColor(style.navy);
            // Resize mode keeps focused fields above the soft keyboard inside the scroll view.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Every screen change goes through here, so the destination view is disposed before its view
     * leaves the panel.
     */
    private void clearPanel() {
        if (destination != null) { destination.dispose(); destination = null; }
        panel.removeAllViews();
    }

    /**
     * Entry point: the constructor already shows the dialog with an empty panel, and load() then
     * fills it.
     */
    static void show(Activity activity, ApiClient client, ChatStyle style, String channel, String message, Runnable update) {
        new ShippingDialog(activity, client, style, channel, message, update).load();
    }

    private void ui(Runnable task) {
        activity.runOnUiThread(() -> {
            // Results are dropped if the activity is gone, the dialog was dismissed, or the store
            // generation differs from the one captured at construction. A response for an older
            // session therefore never touches this panel, but it still clears busy so the dialog
            // can be closed.
            if (!activity.isDestroyed() && dialog.isShowing()) { if (generation.equals(api.store.generation())) task.run(); else if (busy) setBusy(false); }
        });
    }

    /**
     * Spacer 1 px wide and 14 dp tall, used between every block.
     */
    private void gap() { panel.addView(new View(activity), new LinearLayout.LayoutParams(1, style.dp(14))); }

    private void text(String value, int sp, int color) {
        panel.addView(style.text(value, sp, color));
    }

    private void heading(String value) {
        gap(); TextView t = style.text(value, 18, style.onSurface); t.setTypeface(style.bold); panel.addView(t); gap();
    }

    private void button(String label, Runnable click) {
        panel.addView(style.button(label, true, click), new LinearLayout.LayoutParams(-1, -2));
        gap();
    }

    /**
     * Adds a caption and an input to the panel; the LengthFilter caps typed and pasted text at max
     * characters, e.g. 9 digits for a quantity.
     */
    private EditText field(String label, String value, boolean multiline, int max) {
        text(label, 14, style.onSurface);
        EditText input = new EditText(activity);
        input.setText(value); input.setTextSize(16); input.setTextColor(style.onSurface);
        input.setHintTextColor(style.muted); input.setTypeface(style.regular);
        input.setContentDescription(label); input.setSingleLine(!multiline);
        input.setMinHeight(style.dp(50));
        input.setBackground(style.shape(style.surface, 10, style.line));
        input.setPadding(style.dp(12), style.dp(10), style.dp(12), style.dp(10));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        panel.addView(input, new LinearLayout.LayoutParams(-1, -2));
        gap(); return input;
    }

    private CheckBox check(String label) {
        CheckBox box = new CheckBox(activity); box.setText(label); box.setTextColor(style.onSurface);
        box.setTextSize(15); box.setMinHeight(style.dp(48)); panel.addView(box); gap(); return box;
    }

    private void load() {
        // Skipped while a post is pending, so a reload cannot overwrite the panel under an
        // in-flight submission.
        if (busy) return;
        clearPanel(); text("Memuat status terbaru dari GarmentPro…", 16, style.onSurface);
        worker.submit(() -> {
            try {
                // A non-object reply fails the cast, and that ClassCastException is handled by the
                // same catch as network errors.
                JSONObject loaded = (JSONObject) api.jsonForGeneration(generation, "GET", path, null);
                ui(() -> render(loaded));
            } catch (Exception ex) {
                ui(() -> {
                    // A null exception message falls back to a fixed text; the retry button calls
                    // load() again.
                    clearPanel(); text(ex.getMessage() == null ? "Status belum dapat dimuat." : ex.getMessage(), 16, style.red);
                    gap(); button("Coba lagi", this::load);
                });
            }
        });
    }

    /**
     * These helpers return an empty object when a section is absent, so callers can use optX calls
     * without null checks.
     */
    private JSONObject shipping() { JSONObject value = data.optJSONObject("shipping"); return value == null ? new JSONObject() : value; }
    private JSONObject request() { JSONObject value = shipping().optJSONObject("request"); return value == null ? new JSONObject() : value; }
    /**
     * Trimmed, so whitespace-only input counts as empty everywhere this is used.
     */
    private static String value(EditText input) { return input.getText().toString().trim(); }

    /**
     * Redraws the cached record without a network call; every Kembali button uses it.
     */
    private void overview() { render(data); }

    /**
     * Any status other than PAID or WAITING, including a missing one, maps to the not-followed-up
     * label.
     */
    private String followupLabel() {
        String status = data.optString("followupStatus");
        return status.equals("PAID") ? "Pelunasan dikonfirmasi marketing"
                : status.equals("WAITING") ? "Menunggu pelunasan" : "Belum ditindaklanjuti";
    }

    private void render(JSONObject next) {
        // The new record replaces data before anything is drawn, so the forms opened from this
        // screen read this response.
        data = next; clearPanel();
        text("PO " + data.optString("poNumber"), 19, style.onSurface); gap();
        text(data.optString("name") + "\n" + data.optString("client"), 16, style.onSurface); gap();
        if (data.optBoolean("sourceWasTestNotice")) {
            text("Pesan asal adalah notifikasi uji. Layar ini memakai data operasional terbaru; tindakan di sini mengubah pengiriman asli.", 14, style.onSurface); gap();
        }
        // Both a JSON null and an empty string hide the blocked reason.
        if (!data.isNull("blockedReason") && !data.optString("blockedReason").isEmpty()) {
            text(data.optString("blockedReason"), 15, style.onSurface); gap();
        }
        JSONObject sh = shipping(); JSONObject rq = request(); String state = rq.optString("state");
        // Request state wins over the active flag; e.g. state empty and active true gives the
        // ready-to-ship heading, while state SHIPPED ignores active.
        String heading = state.equals("SHIPPED") ? "Pengiriman selesai"
                : state.equals("REQUESTED") ? "Menunggu pengiriman Finishing"
                : data.optBoolean("active") ? "Barang siap dikirim" : "Belum siap dikirim";
        text(heading, 18, style.navy); gap();
        // Request quantity falls back to the record quantity; e.g. quantity 100 and shippedQty 120
        // shows Sisa 0 because of Math.max.
        int quantity = rq.optInt("quantity", data.optInt("quantity")); int shipped = rq.optInt("shippedQty");
        if (rq.has("quantity")) {
            text("Terkirim " + shipped + " / " + quantity + " · Sisa " + Math.max(0, quantity - shipped)
                    + " " + data.optString("unit"), 17, style.onSurface);
        } else {
            text(data.optInt("quantity") + " " + data.optString("unit") + " dikonfirmasi siap kirim", 17, style.onSurface);
        }
        text("Marketing PIC: " + data.optString("marketingName"), 15, style.onSurface); gap();
        if (data.has("followupStatus")) text(followupLabel(), 16, style.onSurface);
        if (!data.optString("followupNotes").isEmpty()) text(data.optString("followupNotes"), 15, style.onSurface);
        String unpaid = sh.optString("unpaidReason", "");
        // The literal text null is treated like an empty reason.
        if (!unpaid.isEmpty() && !unpaid.equals("null")) { gap(); text("Kirim sebelum lunas · " + unpaid, 15, style.onSurface); }
        gap(); text(sh.optString("requestMessage"), 14, style.muted); gap();
        // Follow-up editing is offered only before a shipping request exists or after it is
        // cancelled.
        if (data.optBoolean("canFollowup") && !state.equals("REQUESTED") && !state.equals("SHIPPED"))
            button("Perbarui tindak lanjut", this::followup);
        if (sh.optBoolean("canRequest")) button("Minta kirim", this::requestForm);
        if (state.equals("REQUESTED") || state.equals("SHIPPED")) {
            heading("Instruksi untuk Finishing");
            text(rq.optString("recipient") + " · " + rq.optString("contact"), 16, style.onSurface);
            text(rq.optString("address"), 16, style.onSurface); text(rq.optString("method") + "\n" + rq.optString("notes"), 15, style.onSurface); gap();
        }
        JSONObject owner = sh.optJSONObject("chatAssignment");
        if (owner != null) { text("Ditangani: " + owner.optString("name"), 15, style.onSurface); gap(); }
        // Claiming is offered only when no one is assigned yet; the confirmation sends the CLAIM
        // action with an empty input.
        if (sh.optBoolean("canClaim") && owner == null)
            button("Ambil tugas pengiriman", () -> confirm("Ambil tugas pengiriman?", "Nama Anda akan dicatat sebagai penanggung jawab pelaksanaan.", "CLAIM", new JSONObject()));
        if (sh.optBoolean("canDispatch")) button("Catat pengiriman", this::dispatchForm);
        // The cancel form is built inline and replaces the overview until Kembali redraws it from
        // data.
        if (sh.optBoolean("canCancel")) button("Batalkan permintaan", () -> {
            clearPanel(); heading("Batalkan permintaan"); text("Pembatalan hanya tersedia sebelum barang mulai dikirim.", 15, style.onSurface); gap();
            EditText reason = field("Alasan pembatalan *", "", true, 1000);
            button("Tinjau pembatalan", () -> {
                // required() marks and focuses the empty field, so an empty reason never reaches
                // the confirmation.
                if (!required(reason)) return;
                JSONObject input = new JSONObject(); try { input.put("reason", value(reason)); } catch (JSONException ignored) {}
                confirm("Batalkan permintaan kirim?", value(reason), "CANCEL_REQUEST", input);
            });
            button("Kembali", this::overview);
        });
        JSONArray shipments = rq.optJSONArray("shipments");
        if (shipments != null && shipments.length() > 0) {
            heading("Riwayat pengiriman");
            for (int index = 0; index < shipments.length(); index++) {
                JSONObject item = shipments.optJSONObject(index); if (item == null) continue;
                // Only the part before T of shippedAt is shown, i.e. the date of an ISO timestamp;
                // an entry whose voidedAt is set gets a cancelled suffix.
                text(item.optInt("quantity") + " · " + item.optString("shippedAt").split("T")[0]
                        + (item.isNull("voidedAt") ? "" : " · Dibatalkan"), 16, style.onSurface);
                text(item.optString("recordedByName") + " · " + item.optString("tracking") + "\n" + item.optString("notes"), 14, style.onSurface);
                gap();
            }
        }
        JSONArray audits = data.optJSONArray("audits");
        if (audits != null && audits.length() > 0) {
            heading("Aktivitas terbaru");
            // At most the first 8 audit entries are listed, in the order the server sends them.
            for (int index = 0; index < Math.min(8, audits.length()); index++) {
                JSONObject audit = audits.optJSONObject(index); if (audit == null) continue;
                String action = audit.optString("action");
                // Unknown actions all fall into the generic readiness-update label.
                String label = action.equals("FOLLOWUP") ? "Tindak lanjut diperbarui"
                        : action.equals("SHIPPING_REQUESTED") ? "Pengiriman diminta"
                        : action.equals("SHIPPING_CANCELLED") ? "Permintaan dibatalkan"
                        : action.equals("GOODS_SHIPPED") ? "Pengiriman dicatat" : "Pembaruan kesiapan kirim";
                // T becomes a space and the text is cut to 16 characters, so an ISO timestamp
                // shows date plus hours and minutes; shorter strings are kept whole.
                text(label + "\n" + audit.optString("actorName") + " · "
                        + audit.optString("createdAt").replace('T', ' ').substring(0, Math.min(16, audit.optString("createdAt").length())) + " UTC", 14, style.onSurface);
                gap();
            }
        }
        button("Muat ulang status", this::load);
    }

    /**
     * Returns true for a non-blank field; otherwise it sets an error, moves focus there and
     * returns false.
     */
    private boolean required(EditText input) {
        if (!value(input).isEmpty()) return true;
        input.setError("Wajib diisi"); input.requestFocus(); return false;
    }

    private void followup() {
        clearPanel(); heading("Tindak lanjut klien");
        text("Status ini adalah catatan marketing. Pembayaran invoice CRM tidak berubah otomatis.", 15, style.onSurface); gap();
        Spinner status = new Spinner(activity);
        // These codes line up by index with the spinner labels below, so the selected position
        // maps straight to a code.
        String[] values = {"NEW", "WAITING", "PAID"};
        status.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Belum ditindaklanjuti", "Menunggu pelunasan", "Pelunasan dikonfirmasi"}));
        // A status missing from the list leaves the spinner on position 0, i.e. NEW.
        for (int index = 0; index < values.length; index++) if (values[index].equals(data.optString("followupStatus"))) status.setSelection(index);
        status.setContentDescription("Status tindak lanjut"); panel.addView(status, new LinearLayout.LayoutParams(-1, style.dp(52))); gap();
        EditText notes = field("Catatan tindak lanjut", data.optString("followupNotes"), true, 1000);
        CheckBox paid = check("Saya telah memeriksa dan memastikan pelunasan klien.");
        button("Simpan tindak lanjut", () -> {
            String selected = values[status.getSelectedItemPosition()];
            // Choosing PAID requires the checkbox; other statuses send with the box in whatever
            // state it is.
            if (selected.equals("PAID") && !paid.isChecked()) { paid.setError("Konfirmasi pelunasan diperlukan"); return; }
            try {
                confirm("Simpan tindak lanjut?",
                        selected.equals("PAID") ? "Anda menyatakan pelunasan klien sudah diperiksa." : "Catatan akan terlihat di GarmentPro.",
                        "FOLLOWUP", new JSONObject().put("status", selected).put("notes", value(notes)).put("confirmed", paid.isChecked()));
            } catch (JSONException ignored) {}
        });
        button("Kembali", this::overview);
    }

    private void requestForm() {
        clearPanel(); heading("Minta kirim"); text("PO " + data.optString("poNumber"), 16, style.onSurface); gap();
        text("Permintaan ini mengubah alur pengiriman asli di GarmentPro.", 15, style.onSurface); gap();
        text(followupLabel(), 15, style.onSurface); gap();
        // The previous request pre-fills the form, so a cancelled or repeated request keeps its
        // earlier details.
        JSONObject old = request(); boolean destinationRequired = shipping().optBoolean("destinationRequired");
        if (destinationRequired) {
            destination = new CrmDestinationView(activity, api, style, path);
            panel.addView(destination.view, new LinearLayout.LayoutParams(-1, -2)); gap();
        }
        // With a CRM destination these three fields are not created and stay null; the destination
        // view supplies the recipient data.
        EditText recipient = destinationRequired ? null : field("Nama penerima *", old.optString("recipient"), false, 200);
        EditText contact = destinationRequired ? null : field("Kontak penerima *", old.optString("contact"), false, 100);
        EditText address = destinationRequired ? null : field("Alamat pengiriman *", old.optString("address"), true, 2500);
        EditText method = field("Metode / kurir *", old.optString("method"), false, 200);
        EditText notes = field("Instruksi pengiriman", old.optString("notes"), true, 1000);
        // The unpaid-reason field appears only when the follow-up status is not PAID.
        EditText unpaid = !data.optString("followupStatus").equals("PAID")
                ? field("Alasan kirim sebelum lunas *", "", true, 1000) : null;
        if (unpaid != null) { text("Alasan diteruskan ke Finishing. Status pembayaran tetap belum lunas.", 14, style.onSurface); gap(); }
        CheckBox confirmed = check("Saya memastikan tujuan dan ketentuan pengiriman sudah benar.");
        button("Tinjau permintaan", () -> {
            // Submission stops until the destination view reports ready; the toast asks the user
            // to complete it in CRM and reload.
            if (destinationRequired && (destination == null || !destination.isReady())) {
                Toast.makeText(activity, "Lengkapi data tujuan di CRM lalu muat ulang.", Toast.LENGTH_LONG).show(); return;
            }
            // The !destinationRequired guard short-circuits, so the null fields are never read in
            // the destination case. Method is checked first, and its error takes focus.
            if (!required(method) || !destinationRequired && (!required(recipient) || !required(contact) || !required(address))) return;
            // A reason shorter than 5 characters after trimming, e.g. abc, is rejected.
            if (unpaid != null && value(unpaid).length() < 5) {
                unpaid.setError("Isi alasan minimal 5 karakter"); unpaid.requestFocus(); return;
            }
            // Checks run in order (destination, required fields, unpaid reason, checkbox), so the
            // first failing one is the only error shown.
            if (!confirmed.isChecked()) { confirmed.setError("Konfirmasi instruksi diperlukan"); return; }
            try {
                confirm("Kirim permintaan ke Finishing?",
                        (destinationRequired ? destination.summary() : value(recipient) + "\n" + value(contact) + "\n" + value(address))
                                + "\n" + value(method) + (unpaid == null ? "" : "\nBelum lunas: " + value(unpaid)), "REQUESTED",
                        (destinationRequired ? destination.input() : new JSONObject().put("recipient", value(recipient)).put("contact", value(contact))
                                .put("address", value(address))).put("method", value(method)).put("notes", value(notes))
                                .put("unpaidReason", unpaid == null ? "" : value(unpaid)).put("administrationComplete", true));
            } catch (JSONException ignored) {}
        });
        button("Kembali", this::overview);
    }

    private void dispatchForm() {
        clearPanel(); heading("Catat pengiriman");
        // Remaining is request quantity minus shippedQty; if it is 0 or less, no quantity can pass
        // the range check below.
        int remaining = request().optInt("quantity") - request().optInt("shippedQty");
        text("Sisa yang dapat dikirim: " + remaining, 16, style.onSurface); gap();
        // The quantity field is pre-filled with the full remaining amount.
        EditText quantity = field("Jumlah dikirim *", String.valueOf(remaining), false, 9);
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Today's date in the Asia/Jakarta zone, in ISO form; the 10-character limit fits
        // YYYY-MM-DD.
        EditText date = field("Tanggal kirim (YYYY-MM-DD) *", LocalDate.now(ZoneId.of("Asia/Jakarta")).toString(), false, 10);
        EditText tracking = field("Resi / bukti pengambilan", "", false, 300);
        EditText notes = field("Catatan pengiriman", "", true, 1000);
        CheckBox confirmed = check("Barang sudah diserahkan kepada kurir / penerima.");
        button("Tinjau pencatatan", () -> {
            // Non-numeric or empty input leaves qty at 0, which then fails the range check; e.g.
            // remaining 5 and input 7 shows the error Jumlah harus 1–5.
            int qty = 0; try { qty = Integer.parseInt(value(quantity)); } catch (Exception ignored) {}
            if (qty < 1 || qty > remaining) { quantity.setError("Jumlah harus 1–" + remaining); return; }
            if (!required(date) || !confirmed.isChecked()) { confirmed.setError("Konfirmasi serah terima diperlukan"); return; }
            try {
                confirm("Catat barang sudah dikirim?", qty + " barang · " + value(date) + "\n"
                        + value(tracking) + "\nJika seluruh barang dikirim, proyek akan diselesaikan.", "SHIPPED",
                        new JSONObject().put("quantity", qty).put("shippedAt", value(date)).put("tracking", value(tracking))
                                .put("notes", value(notes)).put("confirmed", true));
            } catch (JSONException ignored) {}
        });
        button("Kembali", this::overview);
    }

    /**
     * Nothing is posted until the user confirms; the negative button only closes the alert,
     * leaving the form and its values in place.
     */
    private void confirm(String title, String body, String action, JSONObject input) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(body + "\n\nTindakan ini memperbarui pengiriman asli di GarmentPro.")
                .setNegativeButton("Periksa lagi", null)
                .setPositiveButton("Konfirmasi", (dialog, value) -> send(action, input)).show();
    }

    /**
     * Recurses into every nested group, so the inputs inside the destination view are disabled
     * too.
     */
    private void enabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) enabled(group.getChildAt(index), value);
        }
    }

    /**
     * While busy, back press, the close button and every panel control are disabled, so the dialog
     * cannot be left mid-post.
     */
    private void setBusy(boolean value) { busy = value; dialog.setCancelable(!value); close.setEnabled(!value); enabled(panel, !value); }

    private void send(String action, JSONObject input) {
        // Busy is set before any work, so a second confirmation tap returns here without posting
        // twice.
        if (busy) return; setBusy(true);
        try {
            // getString throws when the record has no revision, which lands in the outer catch,
            // clears busy and shows a toast.
            String revision = data.getString("revision");
            // The key covers path, action, revision and input, so changing any field or the record
            // revision produces a new key and a new request id.
            String base = path + action + revision + input.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(base.getBytes(StandardCharsets.UTF_8));
            // Each digest byte becomes two lowercase hex digits, giving 64 hex characters after
            // the prefix for SHA-256.
            StringBuilder hash = new StringBuilder("shipping-request:"); for (byte b : digest) hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            String storageKey = hash.toString();
            // An identical submission keeps its request id until the server accepts it.
            String operationId = api.store.prefs.getString(storageKey, "");
            if (operationId.isEmpty()) {
                operationId = UUID.randomUUID().toString();
                // The id is stored before posting, so a retry after a failed post or an app
                // restart sends the same requestId.
                api.store.prefs.edit().putString(storageKey, operationId).apply();
            }
            JSONObject body = new JSONObject().put("action", action).put("input", input)
                    .put("revision", revision).put("requestId", operationId);
            worker.submit(() -> {
                try { JSONObject result = (JSONObject) api.jsonForGeneration(generation, "POST", path, body);
                    // The stored id is removed only after a successful reply; failures keep it for
                    // the next identical attempt.
                    api.store.prefs.edit().remove(storageKey).apply();
                    // Busy is cleared first, so the re-rendered panel is enabled; the caller's
                    // update runs before the panel is redrawn from the reply.
                    ui(() -> { setBusy(false); changed.run(); render(result); Toast.makeText(activity, "Tersimpan di GarmentPro", Toast.LENGTH_SHORT).show(); });
                } catch (Exception ex) { ui(() -> { setBusy(false); new AlertDialog.Builder(activity).setTitle("Belum tersimpan")
                        .setMessage(ex.getMessage()).setNegativeButton("Tetap di formulir", null)
                        .setPositiveButton("Muat ulang status", (dialog, value) -> load()).show(); }); }
            });
        } catch (Exception ex) { setBusy(false); Toast.makeText(activity, "Isian belum dapat dikirim", Toast.LENGTH_LONG).show(); }
    }
}
