/*
 * Replacement server for app runs and tests -- NOT the real Solvinia server.
 * StubCrm answers /api/mobile-crm (CRM bearer), the shipping follow-up of ready-PO messages, the
 * Ofissio stock lookup and the plain HTML pages of the web workspace -- all from StubData's state.
 */
package id.co.solvinia.chat.stub;

import static id.co.solvinia.chat.stub.StubData.fail;
import static id.co.solvinia.chat.stub.StubData.iso;
import static id.co.solvinia.chat.stub.StubData.list;
import static id.co.solvinia.chat.stub.StubData.o;
import static id.co.solvinia.chat.stub.StubData.strings;
import static id.co.solvinia.chat.stub.StubServer.esc;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubCrm {
  private final StubData d;

  StubCrm(StubData data) { d = data; }

  // ---- /api/mobile-crm ---------------------------------------------------------------------

  Object route(StubServer.Req r) throws Exception {
    JSONObject me = r.user;
    if (r.at("POST", "/api/mobile-crm/logout")) {
      StubData.Tok t = d.tokens.get(r.body().optString("refreshToken"));
      if (t != null && t.user.equals(me.getString("id")) && t.kind.equals("crm")) d.tokens.remove(r.body().optString("refreshToken"));
      d.tokens.remove(r.headers.getFirst("Authorization").substring(7).trim());
      return new JSONObject();
    }
    if (r.at("GET", "/api/mobile-crm/me")) {
      JSONArray caps = d.roles.optJSONArray(me.getString("role"));
      if (caps == null) throw fail(403, "Akun ini tidak memiliki akses CRM.");
      JSONObject out = o("quotation", o("view", false), "klien", o("view", false, "create", false), "proyek", o("create", false), "invoice", o("view", false));
      for (String cap : strings(caps)) { String[] part = cap.split("\\."); if (!out.has(part[0])) out.put(part[0], new JSONObject()); out.getJSONObject(part[0]).put(part[1], true); }
      return o("user", StubServer.publicUser(me), "capabilities", out);
    }
    if (r.at("GET", "/api/mobile-crm/quotes")) {
      need(me, "quotation.view");
      List<JSONObject> found = new ArrayList<>();
      for (JSONObject q : d.quotes.values()) if (r.q("status").isEmpty() || q.getString("status").equals(r.q("status"))) found.add(q);
      found.sort(Comparator.comparingLong((JSONObject q) -> q.optLong("createdAt")).reversed());
      int limit = 20;
      try { if (!r.q("limit").isEmpty()) limit = Math.max(1, Math.min(100, Integer.parseInt(r.q("limit")))); } catch (NumberFormatException e) { throw fail(400, "limit tidak valid."); }
      int from = StubData.offset(r.q("cursor"), found.size()), to = Math.min(found.size(), from + limit);
      JSONArray data = new JSONArray();
      for (JSONObject q : found.subList(from, to)) data.put(o("id", q.get("id"), "number", q.get("number"), "docNumber", q.get("number"), "status", q.get("status"),
          "clientId", q.get("client"), "clientName", clientName(q.getString("client")), "client", o("id", q.get("client"), "namaPerusahaan", clientName(q.getString("client"))),
          "grandTotal", q.get("grandTotal"), "createdAt", iso(q.getLong("createdAt"))));
      return o("data", data, "nextCursor", to < found.size() ? String.valueOf(to) : null);
    }
    if (r.at("GET", "/api/mobile-crm/projects/*")) {
      JSONObject p = d.projects.get(r.arg.get(0));
      if (p == null) throw fail(404, "Proyek tidak ditemukan.");
      return o("id", p.get("id"), "projectName", p.get("name"), "poNumber", p.get("po"), "client", client(d.clients.get(p.getString("client"))),
          "cs", o("id", p.get("cs"), "name", d.name(p.getString("cs"))), "status", p.get("status"), "progress", p.get("progress"), "targetDate", iso(p.getLong("targetAt")),
          "catatan", p.optString("catatan"), "invoiceId", p.has("invoiceId") ? p.get("invoiceId") : null);
    }
    if (r.at("GET", "/api/mobile-crm/project-clients")) {
      JSONArray out = new JSONArray();
      for (JSONObject c : d.clients.values()) out.put(o("id", c.get("id"), "namaPerusahaan", c.get("namaPerusahaan")));
      return out;
    }
    if (r.at("GET", "/api/mobile-crm/project-cs")) {
      JSONArray out = new JSONArray();
      for (JSONObject u : d.users.values()) if (d.role(u, "OWNER", "CS_AE")) out.put(o("id", u.get("id"), "name", u.get("name")));
      return out;
    }
    if (r.at("GET", "/api/mobile-crm/project-invoices")) {
      JSONArray out = new JSONArray();
      for (JSONObject i : d.invoices.values()) {
        String client = clientName(i.getString("client")), cs = d.name(i.getString("cs"));
        out.put(o("id", i.get("id"), "docNumber", i.get("number"), "number", i.get("number"), "status", i.get("status"), "clientName", client, "clientId", i.get("client"),
            "csId", i.get("cs"), "csName", cs, "grandTotal", i.get("grandTotal"), "client", o("id", i.get("client"), "namaPerusahaan", client), "cs", o("id", i.get("cs"), "name", cs)));
      }
      return o("invoices", out);
    }
    if (r.at("POST", "/api/mobile-crm/projects")) return createProject(r.body(), me);
    return null;
  }

  private void need(JSONObject user, String capability) throws Exception {
    if (!d.can(user, capability)) throw fail(403, "Akun ini tidak memiliki akses ke menu tersebut.");
  }
  private String clientName(String id) throws Exception { JSONObject c = d.clients.get(id); return c == null ? "-" : c.getString("namaPerusahaan"); }

  /** A CRM client with its primary CS resolved and activity stats computed from state. */
  private JSONObject client(JSONObject c) throws Exception {
    JSONObject out = new JSONObject(c.toString());
    int total = 0, active = 0, quotes = 0;
    for (JSONObject p : d.projects.values()) if (p.getString("client").equals(c.getString("id"))) { total++; if (p.getString("status").matches("active|ready")) active++; }
    for (JSONObject q : d.quotes.values()) if (q.getString("client").equals(c.getString("id"))) quotes++;
    out.put("primaryCs", c.has("primaryCs") ? o("id", c.get("primaryCs"), "name", d.name(c.getString("primaryCs"))) : JSONObject.NULL);
    return out.put("stats", o("totalProjects", total, "activeProjects", active, "totalQuotes", quotes));
  }

  private JSONObject createProject(JSONObject b, JSONObject me) throws Exception {
    need(me, "proyek.create");
    String name = b.optString("projectName").trim(), po = b.isNull("poNumber") ? "" : b.optString("poNumber").trim();
    JSONObject cs = d.users.get(b.optString("csId"));
    if (name.isEmpty()) throw fail(400, "Nama proyek wajib diisi.");
    if (!d.clients.containsKey(b.optString("clientId"))) throw fail(400, "Klien tidak valid.");
    if (cs == null || !d.role(cs, "OWNER", "CS_AE")) throw fail(400, "CS penanggung jawab tidak valid.");
    String invoice = b.isNull("invoiceId") ? "" : b.optString("invoiceId");
    if (!invoice.isEmpty() && !d.invoices.containsKey(invoice)) throw fail(400, "Invoice tidak ditemukan.");
    long target = StubData.parseIso(b.optString("targetDate")), now = System.currentTimeMillis();
    int next = 0;
    for (JSONObject p : d.projects.values()) {
      if (p.getString("po").equalsIgnoreCase(po)) throw fail(409, "Nomor PO sudah dipakai.");
      if (p.getString("po").matches("[0-9]{1,9}")) next = Math.max(next, Integer.parseInt(p.getString("po")) + 1);
    }
    String id = "p-n" + (++d.seq);
    JSONObject update = o("id", "up-" + id, "kind", "Project", "title", "Proyek dibuat", "summary", name + " dibuat dari CRM", "at", now,
        "by", me.get("name"), "readBy", new JSONArray().put(me.get("id")));
    JSONObject p = o("id", id, "po", po.isEmpty() ? String.valueOf(next) : po, "name", name, "client", b.getString("clientId"), "cs", cs.get("id"), "status", "active",
        "progress", 0, "targetAt", target, "createdAt", now, "qty", 0, "photo", false, "type", "PRODUCTION", "stage", "", "stages", new JSONArray(),
        "catatan", b.optString("catatan"), "invoiceId", invoice.isEmpty() ? null : invoice, "updates", new JSONArray().put(update));
    d.projects.put(id, p);
    return o("project", o("id", id, "projectName", name, "poNumber", p.get("po"), "status", "active"));
  }

  // ---- Shipping follow-up: /api/team-chat/channels/{c}/messages/{m}/shipping ------------------

  Object shipping(StubServer.Req r) throws Exception {
    String me = r.user.getString("id");
    JSONObject c = d.member(r.seg[4], me), m = d.message(c.getString("id"), r.seg[6]), s = d.shipping.get(m.optString("shippingId"));
    if (s == null) throw fail(404, "Pesan ini tidak memiliki data pengiriman.");
    String base = "/api/team-chat/channels/*/messages/*/shipping";
    if (r.at("GET", base)) return state(s, r.user);
    if (r.at("POST", base)) return act(r.body(), s, m, r.user);
    if (r.at("GET", base + "/destination")) return destination(s, r.q("addressId"));
    if (r.at("GET", base + "/destination/clients")) {
      if (r.q("q").trim().length() < 2) throw fail(400, "Isi minimal 2 karakter.");
      JSONArray items = new JSONArray();
      for (JSONObject x : d.clients.values()) if (StubData.matches(r.q("q"), x.getString("namaPerusahaan"))) items.put(o("id", x.get("id"), "name", x.get("namaPerusahaan")));
      return o("items", items);
    }
    if (r.at("POST", base + "/destination/client")) {
      JSONObject b = r.body();
      if (!b.optBoolean("confirmed")) throw fail(400, "Penautan klien perlu dikonfirmasi.");
      if (!b.optString("contextKey").equals(destination(s, "").getString("contextKey"))) throw fail(409, "Data tujuan sudah berubah. Muat ulang.");
      if (!d.clients.containsKey(b.optString("clientId"))) throw fail(404, "Klien tidak ditemukan.");
      s.put("client", b.getString("clientId")).put("destRevision", s.getInt("destRevision") + 1);
      return destination(s, "");
    }
    return null;
  }

  private JSONObject state(JSONObject s, JSONObject user) throws Exception {
    JSONObject p = d.projects.get(s.getString("project")), rq = s.optJSONObject("request");
    String st = rq == null ? "" : rq.getString("state"), me = user.getString("id");
    boolean sales = d.role(user, "OWNER", "CS_AE"), floor = d.role(user, "OWNER", "KEPALA_PRODUKSI", "BAGIAN_FINISHING");
    boolean open = st.isEmpty() || st.equals("CANCELLED"), requested = st.equals("REQUESTED"), assigned = requested && !rq.isNull("assignee");
    String message = requested ? "Menunggu Finishing mengirim barang." : st.equals("SHIPPED") ? "Semua barang sudah dikirim."
        : st.equals("CANCELLED") ? "Permintaan sebelumnya dibatalkan: " + rq.optString("cancelReason")
        : sales ? "Periksa tindak lanjut klien lalu minta kirim." : "Menunggu marketing meminta pengiriman.";
    JSONArray audits = new JSONArray();
    List<JSONObject> history = list(s.optJSONArray("audits"));
    history.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("at")).reversed());
    for (JSONObject a : history) audits.put(o("action", a.get("action"), "actorName", a.get("actor"), "createdAt", iso(a.getLong("at"))));
    JSONObject shipping = o("request", rq == null ? null : new JSONObject(rq.toString()), "unpaidReason", rq == null || rq.optString("unpaidReason").isEmpty() ? null : rq.get("unpaidReason"),
        "requestMessage", message, "canRequest", sales && open && p.getString("status").equals("ready"), "canClaim", floor && requested && !assigned,
        "canDispatch", floor && requested && (!assigned || rq.getString("assignee").equals(me) || d.role(user, "OWNER")), "canCancel", sales && requested && rq.getInt("shippedQty") == 0,
        "destinationRequired", s.optBoolean("destinationRequired"), "chatAssignment", assigned ? o("id", rq.get("assignee"), "name", d.name(rq.getString("assignee"))) : null);
    return o("poNumber", p.get("po"), "name", p.get("name"), "client", clientName(p.getString("client")), "sourceWasTestNotice", false,
        "blockedReason", p.getString("status").equals("cancelled") ? "Proyek dibatalkan." : null, "active", p.getString("status").equals("ready") && !st.equals("SHIPPED"),
        "quantity", s.get("quantity"), "unit", s.optString("unit", "pcs"), "marketingName", d.name(p.getString("cs")), "followupStatus", s.optString("followupStatus", "NEW"),
        "followupNotes", s.optString("followupNotes"), "canFollowup", sales && open, "revision", String.valueOf(s.getInt("revision")), "shipping", shipping, "audits", audits);
  }

  private static void allow(boolean role, boolean now) {
    if (!role) throw fail(403, "Akun ini tidak dapat melakukan tindakan tersebut.");
    if (!now) throw fail(409, "Tindakan ini tidak tersedia pada status pengiriman saat ini. Muat ulang.");
  }
  private static String required(JSONObject in, String key, String label) throws Exception {
    String value = in.isNull(key) ? "" : in.optString(key).trim();
    if (value.isEmpty()) throw fail(400, label + " wajib diisi.");
    return value;
  }

  private JSONObject act(JSONObject b, JSONObject s, JSONObject m, JSONObject user) throws Exception {
    String requestId = b.optString("requestId"), me = user.getString("id"), who = user.getString("name");
    if (!requestId.isEmpty() && strings(s.getJSONArray("requestIds")).contains(requestId)) return state(s, user);
    if (!b.optString("revision").equals(String.valueOf(s.getInt("revision")))) throw fail(409, "Data pengiriman sudah berubah. Muat ulang status terbaru.");
    JSONObject in = b.optJSONObject("input") == null ? new JSONObject() : b.getJSONObject("input"), now = state(s, user), sh = now.getJSONObject("shipping");
    JSONObject rq = s.optJSONObject("request"), p = d.projects.get(s.getString("project"));
    boolean sales = d.role(user, "OWNER", "CS_AE"), floor = d.role(user, "OWNER", "KEPALA_PRODUKSI", "BAGIAN_FINISHING");
    String action = b.optString("action"), audit, note = null;
    switch (action) {
      case "FOLLOWUP": {
        allow(sales, now.getBoolean("canFollowup"));
        String status = in.optString("status");
        if (!status.matches("NEW|WAITING|PAID")) throw fail(400, "Status tindak lanjut tidak dikenal.");
        if (status.equals("PAID") && !in.optBoolean("confirmed")) throw fail(400, "Konfirmasi pelunasan diperlukan.");
        s.put("followupStatus", status).put("followupNotes", in.optString("notes").trim());
        audit = "FOLLOWUP"; break;
      }
      case "REQUESTED": {
        allow(sales, sh.getBoolean("canRequest"));
        String method = required(in, "method", "Metode kirim"), recipient, contact, address, addressId = null;
        if (s.optBoolean("destinationRequired")) {
          JSONObject dest = destination(s, in.optString("addressId"));
          if (!dest.getString("state").equals("READY")) throw fail(409, "Tujuan pengiriman di CRM belum lengkap.");
          if (!dest.getString("revision").equals(in.optString("destinationRevision"))) throw fail(409, "Data tujuan CRM sudah berubah. Muat ulang.");
          recipient = dest.getString("recipient"); contact = dest.getString("contact"); address = dest.getString("address"); addressId = dest.getString("selectedAddressId");
        } else {
          recipient = required(in, "recipient", "Nama penerima"); contact = required(in, "contact", "Kontak penerima"); address = required(in, "address", "Alamat");
        }
        String unpaid = in.optString("unpaidReason").trim();
        if (!s.optString("followupStatus").equals("PAID") && unpaid.length() < 5) throw fail(400, "Alasan kirim sebelum lunas minimal 5 karakter.");
        if (!in.optBoolean("administrationComplete")) throw fail(400, "Kelengkapan administrasi perlu dikonfirmasi.");
        s.put("request", o("state", "REQUESTED", "quantity", s.get("quantity"), "shippedQty", 0, "recipient", recipient, "contact", contact, "address", address,
            "addressId", addressId, "method", method, "notes", in.optString("notes").trim(), "unpaidReason", unpaid, "assignee", null,
            "requestedByName", who, "requestedAt", iso(System.currentTimeMillis()), "shipments", new JSONArray()));
        audit = "SHIPPING_REQUESTED"; note = "Permintaan kirim PO " + p.get("po") + ": " + s.get("quantity") + " " + s.optString("unit", "pcs") + " ke " + recipient + " (" + who + ")";
        break;
      }
      case "CLAIM":
        allow(floor, sh.getBoolean("canClaim"));
        rq.put("assignee", me); audit = "CLAIMED"; break;
      case "CANCEL_REQUEST": {
        allow(sales, sh.getBoolean("canCancel"));
        String reason = required(in, "reason", "Alasan pembatalan");
        rq.put("state", "CANCELLED").put("cancelReason", reason);
        audit = "SHIPPING_CANCELLED"; note = "Permintaan kirim PO " + p.get("po") + " dibatalkan: " + reason; break;
      }
      case "SHIPPED": {
        allow(floor, sh.getBoolean("canDispatch"));
        int qty = in.optInt("quantity"), left = rq.getInt("quantity") - rq.getInt("shippedQty");
        if (!in.optBoolean("confirmed")) throw fail(400, "Konfirmasi serah terima diperlukan.");
        if (qty < 1 || qty > left) throw fail(400, "Jumlah harus 1-" + left + ".");
        LocalDate day;
        try { day = LocalDate.parse(in.optString("shippedAt")); } catch (Exception e) { throw fail(400, "Tanggal kirim harus YYYY-MM-DD."); }
        rq.getJSONArray("shipments").put(o("quantity", qty, "shippedAt", day + "T00:00:00.000Z", "voidedAt", null, "recordedByName", who,
            "tracking", in.optString("tracking").trim(), "notes", in.optString("notes").trim()));
        rq.put("shippedQty", rq.getInt("shippedQty") + qty);
        if (qty == left) { rq.put("state", "SHIPPED"); p.put("status", "completed").put("progress", 100); }
        audit = "GOODS_SHIPPED"; note = "PO " + p.get("po") + ": " + qty + " " + s.optString("unit", "pcs") + " dikirim" + (qty == left ? ", pengiriman selesai" : "") + " (" + who + ")";
        break;
      }
      default: throw fail(400, "Tindakan tidak dikenal: " + action);
    }
    s.getJSONArray("audits").put(o("action", audit, "actor", who, "at", System.currentTimeMillis()));
    s.put("revision", s.getInt("revision") + 1);
    if (!requestId.isEmpty()) s.getJSONArray("requestIds").put(requestId);
    if (note != null) d.addMessage(m.getString("channelId"), "system", note, System.currentTimeMillis()).put("shipment", true);
    return state(s, user);
  }

  /** The CRM delivery destination for a shipping record (READY only with a shipping address and a primary PIC). */
  private JSONObject destination(JSONObject s, String addressId) throws Exception {
    JSONObject client = d.clients.get(s.optString("client")), pic = null, selected = null;
    JSONArray addresses = new JSONArray();
    for (JSONObject x : client == null ? List.<JSONObject>of() : list(client.optJSONArray("pics"))) if (x.optBoolean("isPrimary")) pic = x;
    for (JSONObject a : client == null ? List.<JSONObject>of() : list(client.optJSONArray("addresses"))) {
      if (!a.optString("type").equals("SHIPPING")) continue;
      addresses.put(o("id", a.get("id"), "label", a.optString("label", a.optString("fullAddress")), "isDefault", a.optBoolean("isDefault")));
      if (addressId.isEmpty() ? selected == null || a.optBoolean("isDefault") : a.getString("id").equals(addressId)) selected = a;
    }
    if (!addressId.isEmpty() && selected == null) throw fail(400, "Alamat pengiriman tidak ditemukan untuk klien ini.");
    boolean ready = selected != null && pic != null;
    String key = s.getString("id") + "-" + s.getInt("destRevision");
    return o("state", ready ? "READY" : "MISSING",
        "message", client == null ? "PO ini belum ditautkan ke klien CRM." : ready ? "Tujuan pengiriman lengkap dari CRM." : "Alamat pengiriman atau PIC utama klien belum diisi.",
        "client", client == null ? null : o("id", client.get("id"), "name", client.get("namaPerusahaan")), "addresses", addresses,
        "selectedAddressId", selected == null ? null : selected.get("id"), "recipient", selected == null ? null : selected.optString("recipientName", pic == null ? "" : pic.optString("nama")),
        "contact", pic == null ? null : pic.optString("phoneWa"), "primaryPic", pic == null ? null : o("name", pic.get("nama")),
        "address", selected == null ? null : selected.optString("fullAddress") + ", " + selected.optString("city") + ", " + selected.optString("province") + " " + selected.optString("postalCode"),
        "revision", key + "-" + (selected == null ? "none" : selected.getString("id")), "contextKey", key);
  }

  /** The open shipping record of a project (a new one when none or the last was shipped), set to quantity. */
  JSONObject readyRecord(JSONObject p, int quantity) throws Exception {
    JSONObject s = null;
    for (JSONObject x : d.shipping.values())
      if (x.getString("project").equals(p.getString("id")) && (x.optJSONObject("request") == null || !x.getJSONObject("request").getString("state").equals("SHIPPED"))) s = x;
    if (s == null) {
      s = o("id", "s-n" + (++d.seq), "project", p.get("id"), "unit", "pcs", "followupStatus", "NEW", "followupNotes", "", "client", p.get("client"),
          "destinationRequired", true, "revision", 1, "destRevision", 1, "requestIds", new JSONArray(), "audits", new JSONArray());
      d.shipping.put(s.getString("id"), s);
    }
    p.put("status", "ready").put("progress", 100);
    s.put("quantity", quantity).put("revision", s.getInt("revision") + 1);
    s.getJSONArray("audits").put(o("action", "READY", "actor", "GarmentPro", "at", System.currentTimeMillis()));
    return s;
  }

  // ---- Ofissio stock: /api/chat-auth/ofissio-stock -------------------------------------------

  Object stock(StubServer.Req r) throws Exception {
    boolean search = r.at("GET", "/api/chat-auth/ofissio-stock"), detail = !search && r.at("GET", "/api/chat-auth/ofissio-stock/*");
    if (!search && !detail) return null;
    if (!d.role(r.user, "OWNER", "CS_AE")) throw fail(403, "Cek stok hanya untuk Admin dan Marketing.");
    if (search) {
      JSONArray items = new JSONArray(); int found = 0;
      for (JSONObject s : d.stock.values()) if (StubData.matches(r.q("q"), s.getString("sku"), s.getString("name")) && found++ < 20)
        items.put(o("id", s.getLong("id"), "sku", s.get("sku"), "name", s.get("name"), "thumbnailUrl", ""));
      return o("items", items, "hasMore", found > 20);
    }
    JSONObject s = d.stock.get(r.arg.get(0));
    if (s == null) throw fail(404, "Produk tidak ditemukan.");
    JSONArray rows = new JSONArray(), groups = new JSONArray();
    Map<String, Long> totals = new LinkedHashMap<>();
    for (int i = 0; i < s.getJSONArray("rows").length(); i++) {
      JSONArray row = s.getJSONArray("rows").getJSONArray(i);
      String color = row.getString(0), status = row.getString(2), key = color.toLowerCase(Locale.ROOT);
      boolean shared = status.equals("shared"), counted = !shared && !status.equals("inactive");
      Object qty = row.isNull(3) ? JSONObject.NULL : row.get(3);
      rows.put(o("color", color, "groupKey", key, "groupLabel", color, "size", row.get(1), "status", shared ? "active" : status.equals("ok") ? "active" : status, "shared", shared, "quantity", qty));
      Long sum = totals.containsKey(key) ? totals.get(key) : Long.valueOf(0);
      if (counted) sum = sum == null || qty == JSONObject.NULL ? null : sum + ((Number) qty).longValue();
      totals.put(key, sum);
    }
    Long total = 0L;
    for (Map.Entry<String, Long> g : totals.entrySet()) {
      groups.put(o("key", g.getKey(), "total", g.getValue()));
      total = total == null || g.getValue() == null ? null : total + g.getValue();
    }
    return o("id", s.getLong("id"), "sku", s.get("sku"), "name", s.get("name"), "imageUrl", "", "total", total, "groups", groups, "rows", rows, "checkedAt", iso(System.currentTimeMillis()));
  }

  // ---- Web workspace pages (plain HTML) -------------------------------------------------------

  StubServer.Res page(String path, JSONObject user) throws Exception {
    StringBuilder h = new StringBuilder();
    if (path.equals("/clients")) {
      need(user, "klien.view");
      h.append("<p><a href=\"/clients/new\">Klien baru</a></p><table><tr><th>Perusahaan</th><th>PIC utama</th><th>Kota</th><th>Risiko</th></tr>");
      for (JSONObject c : d.clients.values()) {
        String pic = "-", city = "-";
        for (JSONObject x : list(c.optJSONArray("pics"))) if (x.optBoolean("isPrimary")) pic = x.getString("nama");
        for (JSONObject a : list(c.optJSONArray("addresses"))) if (a.optBoolean("isDefault")) city = a.optString("city");
        h.append(row(c.getString("namaPerusahaan"), pic, city, c.optString("riskFlag", "-")));
      }
      return StubServer.html(200, "Klien", h.append("</table>").toString());
    }
    if (path.equals("/clients/new")) {
      need(user, "klien.create");
      return StubServer.html(200, "Klien baru", "<form method=\"post\" action=\"/clients/new\"><label>Nama perusahaan <input name=\"namaPerusahaan\" required></label>"
          + "<button type=\"submit\">Simpan</button></form>");
    }
    if (path.equals("/quotes")) {
      need(user, "quotation.view");
      h.append("<table><tr><th>Nomor</th><th>Klien</th><th>Status</th><th>Total</th></tr>");
      for (JSONObject q : d.quotes.values()) h.append(row(q.getString("number"), clientName(q.getString("client")), q.getString("status"), rupiah(q.getLong("grandTotal"))));
      return StubServer.html(200, "Quotation", h.append("</table>").toString());
    }
    need(user, "invoice.view");
    if (path.equals("/invoices")) {
      h.append("<table><tr><th>Nomor</th><th>Klien</th><th>CS</th><th>Status</th><th>Total</th></tr>");
      for (JSONObject i : d.invoices.values())
        h.append(row("<a href=\"/invoices/" + i.get("id") + "/preview\">" + esc(i.getString("number")) + "</a>", clientName(i.getString("client")),
            d.name(i.getString("cs")), i.getString("status"), rupiah(i.getLong("grandTotal"))));
      return StubServer.html(200, "Invoice", h.append("</table>").toString());
    }
    JSONObject i = d.invoices.get(path.split("/")[2]);
    if (i == null) throw fail(404, "Invoice tidak ditemukan.");
    return StubServer.html(200, "Invoice " + i.getString("number"), "<dl><dt>Klien</dt><dd>" + esc(clientName(i.getString("client"))) + "</dd><dt>CS</dt><dd>" + esc(d.name(i.getString("cs")))
        + "</dd><dt>Status</dt><dd>" + esc(i.getString("status")) + "</dd><dt>Total</dt><dd>" + rupiah(i.getLong("grandTotal"))
        + "</dd></dl><p class=\"no-print\"><button onclick=\"print()\">Cetak</button></p>");
  }
  StubServer.Res createClient(Map<String, String> form, JSONObject user) throws Exception {
    need(user, "klien.create");
    String name = form.getOrDefault("namaPerusahaan", "").trim();
    if (name.isEmpty()) throw fail(400, "Nama perusahaan wajib diisi.");
    String id = "c-n" + (++d.seq);
    d.clients.put(id, o("id", id, "namaPerusahaan", name, "brandPref", new JSONArray(), "primaryCs", user.get("id"), "tags", new JSONArray(), "pics", new JSONArray(), "addresses", new JSONArray()));
    return page("/clients", user);
  }
  private static String row(String first, String... rest) {
    StringBuilder out = new StringBuilder("<tr><td>").append(first.startsWith("<a ") ? first : esc(first)).append("</td>");
    for (String cell : rest) out.append("<td>").append(esc(cell)).append("</td>");
    return out.append("</tr>").toString();
  }
  private static String rupiah(long value) { return "Rp " + String.format(Locale.forLanguageTag("id-ID"), "%,d", value); }

}
