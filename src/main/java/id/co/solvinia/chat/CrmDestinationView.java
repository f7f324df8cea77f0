/*
 * Shows and edits the CRM delivery destination for one delivery. It loads the destination record,
 * lets the user pick among saved addresses or link a CRM client, and gives the caller recipient,
 * contact and address once the server reports READY. request() runs each call on a single
 * background worker and returns the JSON through ui(). ui() drops it if the view was disposed, a
 * newer request started, the activity was destroyed or the store generation changed. Every state
 * change ends in render(), which rebuilds the whole layout from the fields.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CrmDestinationView {
  /**
   * A result callback that may throw; any exception it raises is shown as a generic read error.
   */
  private interface Done { void accept(JSONObject value) throws Exception; }
  private final Activity activity; private final ApiClient api; private final ChatStyle style; private final String path, generation;
  /**
   * data holds the latest destination record from the server, and results holds the client search
   * hits shown while linking.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(); final LinearLayout view; private JSONObject data; private JSONArray results = new JSONArray();
  /**
   * serial numbers the requests so only the newest one's callback runs; busy blocks new requests
   * until that one finishes.
   */
  private boolean busy, linking, closed; private int serial; private String error = "", query = "";
  /**
   * The generation is captured here so responses that arrive after an account or server switch are
   * ignored; the first load starts immediately.
   */
  CrmDestinationView(Activity activity, ApiClient api, ChatStyle style, String deliveryPath) { this.activity = activity; this.api = api; this.style = style; path = deliveryPath + "/destination"; generation = api.store.generation(); view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL); view.setPadding(style.dp(12), style.dp(12), style.dp(12), style.dp(12)); view.setBackground(style.shape(style.surface, 10, style.line)); load(null); }
  /**
   * Bumping serial invalidates any callback already queued, and shutdownNow attempts to interrupt
   * the running request.
   */
  void dispose() { closed = true; serial++; worker.shutdownNow(); }
  /**
   * Ready only when the last load succeeded with state READY and nothing is pending, failed or in
   * linking mode.
   */
  boolean isReady() { return !closed && !busy && !linking && error.isEmpty() && data != null && "READY".equals(data.optString("state")); }
  /**
   * getString throws if any field is absent, so a READY record missing one still fails here
   * instead of producing partial input.
   */
  JSONObject input() throws JSONException { if (!isReady()) throw new JSONException("Lengkapi data tujuan di CRM terlebih dahulu."); return new JSONObject().put("addressId", data.getString("selectedAddressId")).put("destinationRevision", data.getString("revision")).put("recipient", data.getString("recipient")).put("contact", data.getString("contact")).put("address", data.getString("address")); }
  String summary() { return data == null ? "" : data.optString("recipient") + "\n" + data.optString("contact") + "\n" + data.optString("address"); }
  private void label(String value, int color) { var text = style.text(value, 15, color); text.setPadding(0, style.dp(5), 0, style.dp(8)); view.addView(text, new LinearLayout.LayoutParams(-1, -2)); }
  private void button(String label, Runnable action) { var button = style.button(label, false, action); button.setEnabled(!busy); view.addView(button, new LinearLayout.LayoutParams(-1, -2)); }
  /**
   * The checks run on the UI thread when the response is delivered, so a disposal or a newer
   * request made while it was in flight still cancels it.
   */
  private void ui(int own, Runnable action) { activity.runOnUiThread(() -> { if (!closed && own == serial && !activity.isDestroyed() && generation.equals(api.store.generation())) action.run(); }); }
  /**
   * Passing an address id asks the server for that address; success also leaves linking mode.
   */
  private void load(String addressId) { request("GET", path + (addressId == null ? "" : "?addressId=" + Uri.encode(addressId)), null, value -> { data = value; linking = false; }); }
  private void request(String method, String url, JSONObject body, Done done) {
    // A call made while another request is pending is dropped, not queued; the render here shows
    // the loading label and disables the buttons.
    if (closed || busy) return; var id = ++serial; busy = true; error = ""; render();
    // The cast to JSONObject happens on the worker, so an array response lands in the failure
    // branch; a failure without a message gets the generic text.
    worker.submit(() -> { try { var value = (JSONObject) api.jsonForGeneration(generation, method, url, body); ui(id, () -> { busy = false; try { done.accept(value); } catch (Exception ignored) { error = "Data CRM belum dapat dibaca."; } render(); }); } catch (Exception failure) { ui(id, () -> { busy = false; error = failure.getMessage() == null ? "Solvinia CRM belum dapat dihubungi." : failure.getMessage(); render(); }); } });
  }
  private void render() {
    // All views are removed and rebuilt each time, so widget state that isn't copied into fields,
    // such as search text not yet submitted, is lost.
    view.removeAllViews(); label("Tujuan pengiriman · Solvinia CRM", style.navy); label("Kontak selalu dari PIC utama klien.", style.muted);
    // Reload keeps the currently selected address when there is one.
    if (busy) label("Memuat data CRM…", style.muted); if (!error.isEmpty()) label(error, style.red); button("Muat ulang data CRM", () -> load(data != null && !data.isNull("selectedAddressId") ? data.optString("selectedAddressId") : null));
    if (data != null && !busy && error.isEmpty()) { label(data.optString("message"), "READY".equals(data.optString("state")) ? style.teal : style.red);
      if ("MISSING".equals(data.optString("state"))) label("Lengkapi menu Klien di Solvinia CRM: Alamat pengiriman dan PIC utama. Lalu muat ulang data di sini.", style.onSurface); }
    // Without a loaded record only the header, status and reload button appear, so linking isn't
    // offered.
    if (data == null) return;
    var client = data.optJSONObject("client"); if (client != null) label("Klien: " + client.optString("name"), style.onSurface);
    var addresses = data.optJSONArray("addresses");
    // The picker appears only when there are two or more addresses. Entry 0 is a prompt, so
    // address i sits at position i+1; for example, three addresses with the selected one at index
    // 1 give selected 2.
    if (addresses != null && addresses.length() > 1) { label("Alamat pengiriman tersimpan", style.onSurface); var picker = new Spinner(activity); var labels = new String[addresses.length() + 1]; labels[0] = "Pilih alamat pengiriman"; int selected = 0; for (int i = 0; i < addresses.length(); i++) { var address = addresses.optJSONObject(i); labels[i+1] = address.optString("label") + (address.optBoolean("isDefault") ? " · utama" : ""); if (address.optString("id").equals(data.optString("selectedAddressId"))) selected = i + 1; } picker.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels)); picker.setSelection(selected); picker.setContentDescription("Alamat pengiriman CRM"); picker.setEnabled(!busy); view.addView(picker, new LinearLayout.LayoutParams(-1, style.dp(52)));
      // Spinner reports its current selection when it is laid out, so ignoring the initial
      // position and the prompt prevents a reload loop; choosing position 3 loads the id of
      // addresses[2].
      final int initial = selected; picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View item, int position, long id) { if (!busy && position > 0 && position != initial) load(addresses.optJSONObject(position - 1).optString("id")); } public void onNothingSelected(AdapterView<?> parent) {} }); }
    // Recipient, PIC contact and address appear only once the server has chosen an address.
    if (!data.isNull("selectedAddressId")) { label("Penerima\n" + data.optString("recipient", "Belum diisi di CRM"), style.onSurface); var pic = data.optJSONObject("primaryPic"); label("Kontak PIC utama" + (pic == null ? "" : " · " + pic.optString("name")) + "\n" + data.optString("contact"), style.onSurface); label("Alamat pengiriman\n" + data.optString("address"), style.onSurface); }
    // Entering linking mode clears old results, and the early return means the search widgets
    // exist only while linking.
    if (!linking) { button(client == null ? "Tautkan klien CRM" : "Ubah tautan klien CRM", () -> { linking = true; results = new JSONArray(); render(); }); return; }
    var name = new EditText(activity); name.setText(query); name.setTextSize(16); name.setSingleLine(true); name.setTextColor(style.onSurface); name.setHint("Nama klien di CRM"); name.setContentDescription("Cari klien CRM"); name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) }); view.addView(name, new LinearLayout.LayoutParams(-1, style.dp(52)));
    // query is kept in a field so the text survives the re-render that the request triggers; fewer
    // than two characters after trimming blocks the search.
    button("Cari klien", () -> { query = name.getText().toString().trim(); if (query.length() < 2) { name.setError("Isi minimal 2 karakter"); return; } request("GET", path + "/clients?q=" + Uri.encode(query), null, value -> { results = value.optJSONArray("items"); if (results == null) results = new JSONArray(); if (results.length() == 0) error = "Klien tidak ditemukan. Daftarkan melalui menu Klien di CRM dahulu."; }); });
    // Each hit asks for confirmation before posting the link with the record's contextKey. A
    // missing id or contextKey throws a JSONException that is ignored, so nothing is sent. A
    // successful link replaces data and leaves linking mode.
    for (int i = 0; i < results.length(); i++) { var candidate = results.optJSONObject(i); if (candidate != null) button("Pilih " + candidate.optString("name"), () -> new AlertDialog.Builder(activity).setTitle("Tautkan klien CRM?").setMessage("Pastikan " + candidate.optString("name") + " adalah klien untuk PO ini. Penautan disimpan untuk pengiriman berikutnya.").setNegativeButton("Batal", null).setPositiveButton("Sesuai, tautkan", (dialog, option) -> { try { request("POST", path + "/client", new JSONObject().put("clientId", candidate.getString("id")).put("confirmed", true).put("contextKey", data.getString("contextKey")), value -> { data = value; linking = false; }); } catch (JSONException ignored) {} }).show()); }
    // Cancelling also clears any search error; results stay until linking mode is entered again.
    button("Batal menautkan", () -> { linking = false; error = ""; render(); });
  }
}
