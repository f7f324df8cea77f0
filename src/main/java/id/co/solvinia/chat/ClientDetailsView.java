/*
 * Renders one client record, given as a JSONObject, as a read-only vertical stack: a name heading
 * followed by six bordered cards. The constructor runs straight through. Each begin() call creates
 * a new card and points `section` at it, and title(), field(), notice() and divider() append to
 * whichever card is current, so the order of calls is the order on screen. The static helpers turn
 * missing, null, blank or wrongly typed values into fallback text. They also map known enum codes
 * to Indonesian labels, while unknown codes pass through unchanged. Numbers are formatted for the
 * id-ID locale.
 */
package id.co.solvinia.chat;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClientDetailsView extends LinearLayout {
    /**
     * This is the fallback text for any absent or blank value.
     */
    private static final String EMPTY = "Belum diisi";

    private final ChatStyle style;
    /**
     * Points to the card currently being filled. It is null until the first begin(), so every
     * append helper must come after a begin() call.
     */
    private LinearLayout section;

    ClientDetailsView(Context context, ChatStyle style, JSONObject client) {
        super(context);
        this.style = style;
        setOrientation(VERTICAL);
        TextView title = style.text(value(client, "namaPerusahaan", "Klien"), 22,
                style.onSurface);
        title.setTypeface(style.bold);
        addView(title);

        begin("Profil perusahaan");
        field("Brand", brands(client.optJSONArray("brandPref")));
        field("Penanggung jawab",
                value(client.optJSONObject("primaryCs"), "name", "Belum ditentukan"));
        String risk = value(client, "riskFlag", "");
        // Known risk codes get display names, an empty value becomes EMPTY, and any other string
        // is shown as received.
        if (risk.equals("HIJAU")) risk = "Hijau";
        else if (risk.equals("KUNING")) risk = "Kuning";
        else if (risk.equals("MERAH")) risk = "Merah";
        else if (risk.isEmpty()) risk = EMPTY;
        field("Risiko", risk);
        field("Label", labels(client.optJSONArray("tags")));

        begin("Kontak / PIC");
        JSONArray pics = client.optJSONArray("pics");
        // Only entries that are JSON objects are counted. A divider goes before every counted
        // entry except the first, so [obj, null, obj] gives one divider. A missing array or one
        // with no usable entries shows the notice instead.
        int picCount = 0;
        if (pics != null) {
            for (int i = 0; i < pics.length(); i++) {
                JSONObject pic = pics.optJSONObject(i);
                if (pic == null) continue;
                if (picCount++ > 0) divider();
                title(value(pic, "nama", "PIC")
                        + (pic.optBoolean("isPrimary") ? " · Utama" : ""));
                field("Jabatan", value(pic, "jabatan", EMPTY));
                field("Telepon / WhatsApp", value(pic, "phoneWa", EMPTY));
                field("Email", value(pic, "email", EMPTY));
            }
        }
        if (picCount == 0) notice("Belum ada kontak / PIC.");

        begin("Alamat");
        JSONArray addresses = client.optJSONArray("addresses");
        int addressCount = 0;
        if (addresses != null) {
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.optJSONObject(i);
                if (address == null) continue;
                if (addressCount++ > 0) divider();
                // The address type is mapped the same way as risk: three known codes, empty
                // becomes "Alamat", and anything else is shown verbatim.
                String type = value(address, "type", "");
                if (type.equals("SHIPPING")) type = "Alamat pengiriman";
                else if (type.equals("OFFICE")) type = "Alamat kantor";
                else if (type.equals("WAREHOUSE")) type = "Alamat gudang";
                else if (type.isEmpty()) type = "Alamat";
                title(type + (address.optBoolean("isDefault") ? " · Utama" : ""));
                field("Penerima", value(address, "recipientName", EMPTY));
                field("Alamat lengkap", value(address, "fullAddress", EMPTY));
                field("Kota", value(address, "city", EMPTY));
                field("Provinsi", value(address, "province", EMPTY));
                field("Kode pos", value(address, "postalCode", EMPTY));
            }
        }
        if (addressCount == 0) notice("Belum ada alamat.");

        begin("Pajak & pembayaran");
        field("NPWP", value(client, "npwpNumber", EMPTY));
        String taxPreference = value(client, "taxPreference", "");
        if (taxPreference.equals("INCLUSIVE")) taxPreference = "PPN termasuk";
        else if (taxPreference.equals("EXCLUSIVE"))
            taxPreference = "PPN di luar harga";
        else if (taxPreference.equals("NONE")) taxPreference = "Tanpa PPN";
        else if (taxPreference.isEmpty()) taxPreference = EMPTY;
        field("Pajak", taxPreference);
        // Only a real JSON boolean gives yes or no. The type check comes first because optBoolean
        // would also accept the string "true", and a missing key would otherwise read as false.
        field("e-Faktur", client.opt("efakturRequired") instanceof Boolean
                ? (client.optBoolean("efakturRequired") ? "Diperlukan"
                : "Tidak diperlukan") : EMPTY);
        JSONObject terms = client.optJSONObject("paymentTerms");
        // For {dp: 50, pelunasan: 50} this gives "DP 50% / Pelunasan 50%". If dp is missing, the %
        // sign is dropped and it reads "DP Belum diisi / Pelunasan 50%".
        field("Termin pembayaran", terms == null ? EMPTY
                : "DP " + number(terms, "dp", EMPTY)
                + (hasNumber(terms, "dp") ? "%" : "")
                + " / Pelunasan " + number(terms, "pelunasan", EMPTY)
                + (hasNumber(terms, "pelunasan") ? "%" : ""));
        // An average of 30 shows as "30 hari". A non-numeric value shows only EMPTY, with no unit.
        field("Rata-rata pembayaran", number(client, "avgPaymentDays", EMPTY)
                + (hasNumber(client, "avgPaymentDays") ? " hari" : ""));

        begin("Ringkasan aktivitas");
        JSONObject stats = client.optJSONObject("stats");
        // `stats` may be null. number() handles that by returning the fallback.
        field("Total proyek", number(stats, "totalProjects", "Belum tersedia"));
        field("Proyek aktif", number(stats, "activeProjects", "Belum tersedia"));
        field("Total quotation", number(stats, "totalQuotes", "Belum tersedia"));
        // For ltvTotal 1500000 this shows "Rp 1.500.000", because the id-ID locale groups
        // thousands with dots.
        field("Nilai pelanggan (LTV)", hasNumber(client, "ltvTotal")
                ? "Rp " + number(client, "ltvTotal", "") : "Belum tersedia");

        begin("Catatan perusahaan");
        notice(value(client, "notes", "Belum ada catatan perusahaan."));
    }

    /**
     * isNull covers both an absent key and JSON null. Numbers and booleans fall back instead of
     * being converted to text. Strings are trimmed, and one that is blank after trimming also
     * falls back.
     */
    private static String value(JSONObject object, String key, String fallback) {
        if (object == null || object.isNull(key)) return fallback;
        Object raw = object.opt(key);
        if (!(raw instanceof String)) return fallback;
        String text = ((String) raw).trim();
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Returns false for a null object, for non-numeric values such as numeric strings, and for NaN
     * or infinite values.
     */
    private static boolean hasNumber(JSONObject object, String key) {
        return object != null && object.opt(key) instanceof Number
                && Double.isFinite(((Number) object.opt(key)).doubleValue());
    }

    /**
     * Because of the default fraction limit of the locale formatter, 12.5 becomes "12,5".
     */
    private static String number(JSONObject object, String key, String fallback) {
        return hasNumber(object, key)
                ? NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID"))
                .format(object.opt(key)) : fallback;
    }

    /**
     * Skips non-strings and blank items, maps the two known brand codes to their names, keeps any
     * other brand trimmed, and joins them with " · ". If nothing is left, the result is EMPTY.
     */
    private static String brands(JSONArray array) {
        StringBuilder builder = new StringBuilder();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (!(item instanceof String) || ((String) item).trim().isEmpty()) continue;
            String brand = ((String) item).trim();
            if (brand.equals("SOLVINIA_UNIFORM")) brand = "Solvinia Uniform";
            else if (brand.equals("OFISSIO")) brand = "Ofissio";
            if (builder.length() > 0) builder.append(" · ");
            builder.append(brand);
        }
        return builder.length() == 0 ? EMPTY : builder.toString();
    }

    /**
     * Uses the same filtering and joining as brands(), but with no renaming.
     */
    private static String labels(JSONArray array) {
        StringBuilder builder = new StringBuilder();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (!(item instanceof String) || ((String) item).trim().isEmpty()) continue;
            if (builder.length() > 0) builder.append(" · ");
            builder.append(((String) item).trim());
        }
        return builder.length() == 0 ? EMPTY : builder.toString();
    }

    /**
     * Each card gets 14 dp padding, a 12 dp rounded border and a 16 dp gap above it. Its heading
     * is added immediately, so it sits above everything appended later.
     */
    private void begin(String title) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(VERTICAL);
        box.setPadding(style.dp(14), style.dp(14), style.dp(14), style.dp(14));
        box.setBackground(style.shape(style.surface, 12, style.line));
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layout.topMargin = style.dp(16);
        addView(box, layout);
        section = box;
        TextView textView = style.text(title, 17, style.navy);
        textView.setTypeface(style.bold);
        section.addView(textView);
    }

    /**
     * This heading is for each item in a list, such as one contact or one address. Its 12 dp top
     * margin separates it from the item or divider above.
     */
    private void title(String value) {
        TextView text = style.text(value, 16, style.onSurface);
        text.setTypeface(style.semibold);
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layout.topMargin = style.dp(12);
        section.addView(text, layout);
    }

    /**
     * The value follows its label with no margin, so each pair reads as one unit. The 10 dp gap
     * comes before the label. Values are selectable so they can be copied.
     */
    private void field(String label, String value) {
        TextView labelText = style.text(label, 13, style.muted);
        LayoutParams labelLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        labelLayout.topMargin = style.dp(10);
        section.addView(labelText, labelLayout);
        TextView valueText = style.text(value, 16, style.onSurface);
        valueText.setTextIsSelectable(true);
        section.addView(valueText, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    private void notice(String value) {
        TextView text = style.text(value, 15, style.muted);
        text.setTextIsSelectable(true);
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layout.topMargin = style.dp(10);
        section.addView(text, layout);
    }

    /**
     * The divider has no bottom margin. The next item's title margin supplies the space below it.
     */
    private void divider() {
        View line = new View(getContext());
        line.setBackgroundColor(style.line);
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, style.dp(1));
        layout.topMargin = style.dp(16);
        section.addView(line, layout);
    }
}
