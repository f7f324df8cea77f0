/*
 * Replacement server for app runs and tests -- NOT the real Solvinia server.
 * StubChat answers /api/team-chat: channels, messages, read marks, notifications, resources, pins,
 * push registration, projects and project updates -- all computed from StubData's state.
 */
package id.co.solvinia.chat.stub;

import static id.co.solvinia.chat.stub.StubData.fail;
import static id.co.solvinia.chat.stub.StubData.iso;
import static id.co.solvinia.chat.stub.StubData.list;
import static id.co.solvinia.chat.stub.StubData.o;
import static id.co.solvinia.chat.stub.StubData.strings;
import static id.co.solvinia.chat.stub.StubServer.array;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubChat {
  private static final Pattern URL = Pattern.compile("https?://[^\\s]+");
  private static final List<String> STATUSES = List.of("active", "ready", "completed", "cancelled"),
      CONDITIONS = List.of("all", "late", "soon", "urgent", "stalled", "zero");
  private final StubData d;

  StubChat(StubData data) { d = data; }

  Object route(StubServer.Req r) throws Exception {
    String me = r.user.getString("id");
    if (r.at("GET", "/api/team-chat/channels")) return channels(me, r.q("notificationCenter").equals("1"));
    if (r.at("GET", "/api/team-chat/notifications")) return notifications(r, me);
    if (r.at("POST", "/api/team-chat/push/device")) return push(r);
    if (r.at("GET", "/api/team-chat/projects")) return projects(r, me);
    if (r.seg.length > 4 && r.path.startsWith("/api/team-chat/projects/")) return project(r, me, d.projects.get(r.seg[4]));
    if (r.seg.length < 6 || !r.path.startsWith("/api/team-chat/channels/")) return null;
    JSONObject c = d.member(r.seg[4], me);
    if (r.at("GET", "/api/team-chat/channels/*/messages")) return page(r, c, me);
    if (r.at("POST", "/api/team-chat/channels/*/messages")) return send(r, c, me);
    if (r.at("POST", "/api/team-chat/channels/*/read")) return read(r, c, me);
    if (r.at("GET", "/api/team-chat/channels/*/info")) return info(c, me);
    if (r.at("GET", "/api/team-chat/channels/*/resources")) return resources(r, c);
    if (r.at("GET", "/api/team-chat/channels/*/mention-candidates")) return candidates(r, c, me);
    if (r.at("GET", "/api/team-chat/channels/*/project-thumbnail")) return thumbnail(d.projects.get(c.optString("project")));
    if (r.seg.length < 8) return null;
    JSONObject m = d.message(c.getString("id"), r.seg[6]);
    if (r.at("POST", "/api/team-chat/channels/*/messages/*/pin")) {
      Object pinned = r.body().opt("pinned");
      if (!(pinned instanceof Boolean)) throw fail(400, "pinned harus true atau false.");
      m.put("pinned", pinned);
      return o("pinned", pinned, "pinnedCount", pinned(c));
    }
    boolean thumb = r.q("thumbnail").equals("1");
    if (r.at("GET", "/api/team-chat/channels/*/messages/*/attachment")) {
      JSONObject att = m.optJSONObject("att");
      if (att == null || thumb && !att.getString("type").equals("image")) throw fail(404, "Lampiran tidak ditemukan.");
      String name = att.getString("name");
      return new StubServer.Res(200, StubData.mime(name), d.file(name, thumb)).header("Content-Disposition", "attachment; filename=\"" + name + "\"");
    }
    if (r.at("GET", "/api/team-chat/channels/*/messages/*/ready-image")) {
      if (!m.optBoolean("readyPo")) throw fail(404, "Pesan ini bukan pemberitahuan siap kirim.");
      return new StubServer.Res(200, "image/png", d.png("PO " + poOf(c), thumb ? 160 : 240, thumb ? 120 : 180));
    }
    return null;
  }

  private String poOf(JSONObject c) throws Exception { JSONObject p = d.projects.get(c.optString("project")); return p == null ? "" : p.getString("po"); }
  private String displayName(JSONObject c, String me) throws Exception {
    if (c.getString("type").equals("DIRECT")) for (String u : strings(c.getJSONArray("members"))) if (!u.equals(me)) return d.name(u);
    return c.getString("name");
  }
  private int pinned(JSONObject c) throws Exception { int n = 0; for (JSONObject m : d.messagesOf(c.getString("id"))) if (m.optBoolean("pinned")) n++; return n; }
  private static boolean mentions(JSONObject m, String user) throws Exception {
    for (JSONObject x : list(m.getJSONArray("mentions"))) if (x.getString("userId").equals(user)) return true;
    return false;
  }
  private List<JSONObject> unread(JSONObject c, String me) throws Exception {
    int read = c.getJSONObject("read").optInt(me);
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject m : d.messagesOf(c.getString("id"))) if (m.getInt("seq") > read && !m.getString("userId").equals(me)) out.add(m);
    return out;
  }
  private String preview(JSONObject m) throws Exception {
    JSONObject att = m.optJSONObject("att");
    if (!m.getString("body").isEmpty() || att == null) return m.getString("body");
    return att.getString("type").equals("image") ? "📷 Foto" : "📎 " + att.getString("name");
  }

  JSONObject message(JSONObject m, String me) throws Exception {
    JSONArray mentions = new JSONArray();
    for (JSONObject x : list(m.getJSONArray("mentions"))) mentions.put(o("userId", x.get("userId"), "name", d.name(x.getString("userId")), "start", x.get("start"), "end", x.get("end")));
    JSONObject att = m.optJSONObject("att"), c = d.channels.get(m.getString("channelId"));
    return o("id", m.get("id"), "channelId", c.get("id"), "userId", m.get("userId"), "userName", d.name(m.getString("userId")), "body", m.get("body"),
        "createdAt", iso(m.getLong("at")), "isSystemMessage", m.getString("userId").equals("system"), "mentions", mentions, "mentioned", mentions(m, me),
        "readyPo", m.optBoolean("readyPo"), "hasShipping", m.has("shippingId"), "shipment", m.optBoolean("shipment"), "poNumber", m.optBoolean("readyPo") ? poOf(c) : "",
        "pinned", m.optBoolean("pinned"), "attachment", att == null ? null : attachment(m, att));
  }
  private JSONObject attachment(JSONObject m, JSONObject att) throws Exception {
    String name = att.getString("name"), path = "/api/team-chat/channels/" + m.getString("channelId") + "/messages/" + m.getString("id") + "/attachment";
    return o("type", att.getString("type"), "name", name, "extension", StubData.extension(name), "mimeType", StubData.mime(name), "size", d.file(name, false).length,
        "available", true, "messageId", m.get("id"), "path", path, "thumbnailPath", att.getString("type").equals("image") ? path + "?thumbnail=1" : null);
  }

  JSONObject channelJson(JSONObject c, String me, boolean center) throws Exception {
    List<JSONObject> all = d.messagesOf(c.getString("id")), unread = unread(c, me);
    JSONObject last = all.isEmpty() ? null : all.get(all.size() - 1), p = d.projects.get(c.optString("project"));
    JSONObject out = o("id", c.get("id"), "name", c.get("name"), "displayName", displayName(c, me), "type", c.get("type"),
        "description", c.optString("description"), "projectId", p == null ? null : p.get("id"), "unreadCount", unread.size(), "pinnedCount", pinned(c),
        "lastMessage", last == null ? null : o("id", last.get("id"), "body", last.get("body"), "createdAt", iso(last.getLong("at")), "userId", last.get("userId"),
            "userName", d.name(last.getString("userId")), "isSystemMessage", last.getString("userId").equals("system"), "previewText", preview(last)));
    if (!center) return out;
    JSONObject pick = null; String kind = "chat", createdAt = null, text = null; int mentionCount = 0;
    for (JSONObject m : unread) if (mentions(m, me)) { mentionCount++; pick = m; kind = "mention"; }
    if (pick == null && !unread.isEmpty()) {
      pick = unread.get(unread.size() - 1);
      kind = pick.optBoolean("readyPo") ? "ready" : pick.optBoolean("shipment") ? "shipment" : "chat";
    }
    JSONObject update = p == null || unreadUpdates(p, me) == 0 ? null : latest(p);
    if (pick == null && update != null) { kind = "update"; createdAt = iso(update.getLong("at")); text = update.getString("title") + " · " + update.getString("summary"); }
    if (pick == null && update == null) pick = last;
    if (pick != null) {
      createdAt = iso(pick.getLong("at"));
      text = pick.getString("userId").equals("system") ? preview(pick) : d.name(pick.getString("userId")) + ": " + preview(pick);
    }
    String label = kind.equals("mention") ? d.name(pick.getString("userId")) + " menyebut Anda" : kind.equals("ready") ? "Barang siap dikirim"
        : kind.equals("shipment") ? "Pembaruan pengiriman" : kind.equals("update") ? "Pembaruan proyek" : unread.isEmpty() ? "Percakapan" : "Pesan baru";
    out.put("notification", createdAt == null ? JSONObject.NULL : o("title", p == null ? displayName(c, me) : p.getString("name"), "poNumber", p == null ? "" : p.getString("po"),
        "kind", kind, "label", label, "messageId", pick == null ? (last == null ? "" : last.getString("id")) : pick.getString("id"), "createdAt", createdAt,
        "mentionCount", mentionCount, "previewText", text));
    out.put("project", p == null ? JSONObject.NULL : o("projectId", p.get("id"), "projectName", p.get("name"), "poNumber", p.get("po")));
    return out;
  }

  private JSONArray channels(String me, boolean center) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject c : d.channels.values()) if (strings(c.getJSONArray("members")).contains(me)) out.add(channelJson(c, me, center));
    out.sort(Comparator.comparing((JSONObject c) -> c.isNull("lastMessage") ? "" : c.optJSONObject("lastMessage").optString("createdAt")).reversed());
    return array(out);
  }

  private JSONObject page(StubServer.Req r, JSONObject c, String me) throws Exception {
    List<JSONObject> all = d.messagesOf(c.getString("id"));
    int end = all.size();
    if (!r.q("cursor").isEmpty()) {
      end = -1;
      for (int i = 0; i < all.size(); i++) if (all.get(i).getString("id").equals(r.q("cursor"))) end = i;
      if (end < 0) throw fail(400, "Cursor tidak valid.");
    }
    int start = Math.max(0, end - r.take(50, 100));
    JSONArray items = new JSONArray();
    for (JSONObject m : all.subList(start, end)) items.put(message(m, me));
    return o("items", items, "nextCursor", start > 0 ? all.get(start).getString("id") : null, "hasMore", start > 0);
  }

  private JSONObject send(StubServer.Req r, JSONObject c, String me) throws Exception {
    JSONObject body = r.body();
    String text = body.optString("body");
    if (text.trim().isEmpty()) throw fail(400, "Pesan tidak boleh kosong.");
    if (text.length() > 4000) throw fail(400, "Pesan terlalu panjang.");
    JSONObject m = d.addMessage(c.getString("id"), me, text, System.currentTimeMillis());
    List<String> members = strings(c.getJSONArray("members"));
    for (JSONObject x : list(body.optJSONArray("mentions"))) {
      int start = x.optInt("start", -1), end = x.optInt("end", -1);
      if (members.contains(x.optString("userId")) && start >= 0 && end > start && end <= text.length())
        m.getJSONArray("mentions").put(o("userId", x.getString("userId"), "start", start, "end", end));
    }
    return message(m, me);
  }

  private JSONObject read(StubServer.Req r, JSONObject c, String me) throws Exception {
    String id = r.body().optString("messageId");
    List<JSONObject> all = d.messagesOf(c.getString("id"));
    int seq = id.isEmpty() ? (all.isEmpty() ? 0 : all.get(all.size() - 1).getInt("seq")) : d.message(c.getString("id"), id).getInt("seq");
    JSONObject read = c.getJSONObject("read");
    read.put(me, Math.max(read.optInt(me), seq));
    return o("channelId", c.get("id"), "unreadCount", unread(c, me).size());
  }

  /** A notification event for one recipient (also the source of push data). */
  JSONObject event(JSONObject m, String recipient) throws Exception {
    JSONObject c = d.channels.get(m.getString("channelId"));
    boolean ready = m.optBoolean("readyPo");
    return o("id", m.get("id"), "createdAt", iso(m.getLong("at")), "recipientId", recipient, "userId", m.get("userId"), "userName", d.name(m.getString("userId")),
        "body", preview(m), "mentioned", mentions(m, recipient), "readyPo", ready, "testMode", false, "testState", "", "poNumber", poOf(c),
        "thumbnailPath", ready ? "/api/team-chat/channels/" + c.getString("id") + "/messages/" + m.getString("id") + "/ready-image?thumbnail=1" : "",
        "channel", o("id", c.get("id"), "name", displayName(c, recipient), "type", c.get("type")));
  }

  private JSONObject notifications(StubServer.Req r, String me) throws Exception {
    long after = r.q("after").isEmpty() ? System.currentTimeMillis() : StubData.parseIso(r.q("after"));
    int afterSeq = -1;
    for (JSONObject m : d.messages) if (m.getString("id").equals(r.q("afterId"))) afterSeq = m.getInt("seq");
    List<JSONObject> due = new ArrayList<>();
    for (JSONObject m : d.messages) {
      long at = m.getLong("at");
      if (!m.getString("userId").equals(me) && strings(d.channels.get(m.getString("channelId")).getJSONArray("members")).contains(me)
          && (at > after || at == after && m.getInt("seq") > afterSeq)) due.add(m);
    }
    due.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("at")).thenComparingInt(m -> m.optInt("seq")));
    int take = r.take(50, 100);
    List<JSONObject> page = due.subList(0, Math.min(take, due.size()));
    JSONArray events = new JSONArray();
    for (JSONObject m : page) events.put(event(m, me));
    JSONObject last = page.isEmpty() ? null : page.get(page.size() - 1);
    return o("events", events, "hasMore", due.size() > take,
        "cursor", last == null ? o("at", iso(after), "id", r.q("afterId")) : o("at", iso(last.getLong("at")), "id", last.get("id")));
  }

  private JSONObject info(JSONObject c, String me) throws Exception {
    List<JSONObject> members = new ArrayList<>();
    for (String u : strings(c.getJSONArray("members"))) members.add(o("id", u, "name", d.name(u), "role", d.users.get(u).get("role")));
    JSONObject channel = o("id", c.get("id"), "type", c.get("type"), "name", c.get("name"), "displayName", displayName(c, me), "description", c.optString("description"),
        "members", array(members), "readOnly", false);
    JSONObject p = d.projects.get(c.optString("project"));
    if (p == null) return o("channel", channel, "project", null, "production", null, "productionDetails", null, "headerThumbnail", null, "pinnedCount", pinned(c));
    String pid = p.getString("id"), marketing = d.name(p.getString("cs"));
    JSONObject thumb = o("available", p.optBoolean("photo"), "path", "/api/team-chat/projects/" + pid + "/thumbnail", "projectId", pid);
    JSONArray docs = new JSONArray(), stages = new JSONArray();
    for (JSONObject doc : list(p.optJSONArray("documents")))
      docs.put(new JSONObject(doc.toString()).put("size", d.file(doc.getString("name"), false).length).put("path", "/api/team-chat/projects/" + pid + "/documents/" + doc.getString("id")));
    JSONArray seeded = p.optJSONArray("stages");
    for (int i = 0; seeded != null && i < seeded.length(); i++) stages.put(o("label", seeded.getJSONArray(i).get(0), "percent", seeded.getJSONArray(i).get(1)));
    JSONObject up = latest(p);
    String updatedAt = iso(up == null ? p.getLong("createdAt") : up.getLong("at")), client = d.clients.get(p.getString("client")).getString("namaPerusahaan");
    String status = p.getString("status").equals("completed") ? "Done" : p.getString("status").equals("cancelled") ? "Cancelled" : "Active";
    JSONObject project = o("id", pid, "poNumber", p.get("po"), "name", p.get("name"), "client", client, "clientId", p.get("client"), "pic", o("name", marketing),
        "targetDate", iso(p.getLong("targetAt")), "totalQty", p.get("qty"), "status", p.get("status"), "projectType", p.get("type"), "fullMaklun", p.get("type").equals("FULL_MAKLUN"),
        "tasks", p.optJSONArray("tasks") == null ? new JSONArray() : p.getJSONArray("tasks"), "documents", docs, "thumbnail", thumb);
    JSONObject production = o("percent", p.get("progress"), "stage", p.optString("stage"), "state", "fresh", "notice", null, "fetchedAt", iso(System.currentTimeMillis()),
        "sourceUpdatedAt", updatedAt, "stages", stages, "projects", new JSONArray().put(o("name", p.get("name"), "percent", p.get("progress"), "qty", p.get("qty"),
            "status", status, "stages", stages, "updatedAt", updatedAt)));
    JSONObject details = o("snapshot", o("projects", new JSONArray().put(o("id", pid, "name", p.get("name"), "marketing", marketing, "projectType", p.get("type"), "tasks", project.get("tasks"), "documents", docs,
        "fullMaklun", p.get("type").equals("FULL_MAKLUN"), "vendorQty", p.has("vendorQty") ? p.get("vendorQty") : null, "qty", p.get("qty"), "percent", p.get("progress")))));
    return o("channel", channel, "project", project, "production", production, "productionDetails", details, "headerThumbnail", thumb, "pinnedCount", pinned(c));
  }

  private JSONObject resources(StubServer.Req r, JSONObject c) throws Exception {
    String kind = r.q("kind"), type = r.q("type").isEmpty() ? "all" : r.q("type"), q = r.q("q");
    if (!List.of("media", "files", "links", "pins").contains(kind)) throw fail(400, "kind tidak dikenal.");
    List<JSONObject> found = new ArrayList<>(d.messagesOf(c.getString("id")));
    java.util.Collections.reverse(found);
    List<JSONObject> items = new ArrayList<>();
    for (JSONObject m : found) {
      String who = d.name(m.getString("userId"));
      JSONObject att = m.optJSONObject("att"), source = o("id", m.get("id"), "userName", who, "createdAt", iso(m.getLong("at")));
      if (kind.equals("pins")) {
        if (m.optBoolean("pinned") && StubData.matches(q, m.getString("body"), who))
          items.add(o("id", m.get("id"), "userId", m.get("userId"), "userName", who, "body", preview(m), "createdAt", iso(m.getLong("at"))));
      } else if (kind.equals("links")) {
        Matcher url = URL.matcher(m.getString("body"));
        while (url.find()) if (StubData.matches(q, url.group(), who)) items.add(o("link", o("url", url.group(), "domain", URI.create(url.group()).getHost()), "message", source));
      } else if (att != null && StubData.matches(q, att.getString("name"), who)) {
        String t = att.getString("type"), ext = StubData.extension(att.getString("name"));
        String group = ext.equals("pdf") ? "pdf" : Set.of("doc", "docx").contains(ext) ? "word" : Set.of("xls", "xlsx", "csv").contains(ext) ? "excel" : "other";
        boolean media = Set.of("image", "video", "audio").contains(t);
        if (kind.equals("media") == media && (type.equals("all") || type.equals(media ? t : group))) items.add(o("id", m.get("id"), "attachment", attachment(m, att), "message", source));
      }
    }
    int take = r.take(20, 50), from = StubData.offset(r.q("cursor"), items.size()), to = Math.min(items.size(), from + take);
    return o("items", array(items.subList(from, to)), "nextCursor", to < items.size() ? String.valueOf(to) : null);
  }

  private JSONObject candidates(StubServer.Req r, JSONObject c, String me) throws Exception {
    JSONArray items = new JSONArray();
    int take = r.take(2000, 2000);
    for (String u : strings(c.getJSONArray("members"))) if (!u.equals(me) && items.length() < take)
      items.put(o("id", u, "name", d.name(u), "email", d.users.get(u).get("email"), "role", d.users.get(u).get("role")));
    return o("items", items);
  }

  private JSONObject push(StubServer.Req r) throws Exception {
    JSONObject body = r.body();
    if (body.optString("installationId").isEmpty()) throw fail(400, "installationId wajib diisi.");
    JSONObject reg = new JSONObject(body.toString()).put("userId", r.user.get("id")).put("receivedAt", iso(System.currentTimeMillis()));
    d.push.put(r.user.getString("id"), reg);
    d.lastPush = reg;
    return new JSONObject();
  }

  // ---- Projects ------------------------------------------------------------------------------

  private int unreadUpdates(JSONObject p, String me) throws Exception {
    int n = 0;
    for (JSONObject u : list(p.getJSONArray("updates"))) if (!strings(u.optJSONArray("readBy")).contains(me)) n++;
    return n;
  }
  private static JSONObject latest(JSONObject p) throws Exception {
    JSONObject best = null;
    for (JSONObject u : list(p.getJSONArray("updates"))) if (best == null || u.getLong("at") > best.getLong("at")) best = u;
    return best;
  }
  private boolean condition(JSONObject p, String key) throws Exception {
    long now = System.currentTimeMillis(), left = p.getLong("targetAt") - now;
    JSONObject up = latest(p);
    switch (key) {
      case "late": return left < 0;
      case "urgent": return left >= 0 && left <= 2 * StubData.DAY;
      case "soon": return left > 2 * StubData.DAY && left <= 7 * StubData.DAY;
      case "stalled": return p.optInt("progress") < 100 && (up == null ? p.getLong("createdAt") : up.getLong("at")) < now - 7 * StubData.DAY;
      case "zero": return p.optInt("progress") == 0;
      default: return true;
    }
  }

  private JSONObject projects(StubServer.Req r, String me) throws Exception {
    String status = r.q("status").isEmpty() ? "active" : r.q("status"), cond = r.q("condition").isEmpty() ? "all" : r.q("condition");
    if (!STATUSES.contains(status) || !CONDITIONS.contains(cond)) throw fail(400, "Filter proyek tidak dikenal.");
    boolean updates = !r.q("updates").equals("0"), unreadOnly = r.q("updatesUnread").equals("1");
    List<JSONObject> all = new ArrayList<>(d.projects.values());
    all.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("createdAt")).reversed());
    JSONObject counts = new JSONObject(), conditions = new JSONObject();
    for (String s : STATUSES) counts.put(s, 0);
    for (String k : CONDITIONS) conditions.put(k, 0);
    List<JSONObject> items = new ArrayList<>();
    for (JSONObject p : all) {
      String client = d.clients.get(p.getString("client")).getString("namaPerusahaan");
      if (!StubData.matches(r.q("q"), p.getString("name"), p.getString("po"), client) || unreadOnly && unreadUpdates(p, me) == 0) continue;
      counts.put(p.getString("status"), counts.getInt(p.getString("status")) + 1);
      if (!p.getString("status").equals(status)) continue;
      for (String k : CONDITIONS) if (condition(p, k)) conditions.put(k, conditions.getInt(k) + 1);
      if (!condition(p, cond)) continue;
      JSONObject up = latest(p), channel = null;
      for (JSONObject c : d.channels.values()) if (p.getString("id").equals(c.optString("project"))) channel = c;
      items.add(o("projectId", p.get("id"), "displayName", p.get("name"), "name", p.get("name"), "poNumber", p.get("po"), "status", p.get("status"),
          "marketing", d.name(p.getString("cs")), "progress", p.isNull("progress") ? null : p.get("progress"), "targetDate", iso(p.getLong("targetAt")),
          "channelId", channel == null ? null : channel.get("id"), "updateUnreadCount", updates ? unreadUpdates(p, me) : 0,
          "latestUpdate", updates && up != null ? o("title", up.get("title"), "summary", up.get("summary")) : null,
          "project", o("client", o("id", p.get("client"), "namaPerusahaan", client))));
    }
    int from = StubData.offset(r.q("cursor"), items.size()), to = Math.min(items.size(), from + r.take(30, 50));
    boolean available = status.equals("active") || status.equals("ready");
    return o("items", array(items.subList(from, to)), "total", items.size(), "counts", counts, "nextCursor", to < items.size() ? String.valueOf(to) : null,
        "conditionCounts", conditions, "conditionsAvailable", available, "conditionsNotice", available ? "" : "Filter kondisi hanya untuk proyek berjalan dan siap kirim.");
  }

  JSONObject summary(String me) throws Exception {
    JSONObject by = new JSONObject(); int projects = 0, total = 0;
    for (JSONObject p : d.projects.values()) {
      JSONObject up = latest(p); int n = unreadUpdates(p, me);
      if (up == null) continue;
      by.put(p.getString("id"), o("updateUnreadCount", n, "latestUpdate", o("title", up.get("title"), "summary", up.get("summary"))));
      projects += n > 0 ? 1 : 0; total += n;
    }
    return o("available", true, "projects", projects, "total", total, "byProject", by);
  }

  private Object project(StubServer.Req r, String me, JSONObject p) throws Exception {
    if (p == null) throw fail(404, "Proyek tidak ditemukan.");
    if (r.at("POST", "/api/team-chat/projects/*/open")) return open(p, me);
    if (r.at("GET", "/api/team-chat/projects/*/thumbnail")) return thumbnail(p);
    if (r.at("GET", "/api/team-chat/projects/*/documents/*")) {
      for (JSONObject doc : list(p.optJSONArray("documents"))) if (doc.getString("id").equals(r.arg.get(1)))
        return new StubServer.Res(200, doc.optString("mimeType", StubData.mime(doc.getString("name"))), d.file(doc.getString("name"), false))
            .header("Content-Disposition", "attachment; filename=\"" + doc.getString("name") + "\"");
      throw fail(404, "Dokumen tidak ditemukan.");
    }
    List<JSONObject> ups = list(p.getJSONArray("updates"));
    ups.sort(Comparator.comparingLong((JSONObject u) -> u.optLong("at")).reversed());
    if (r.at("GET", "/api/team-chat/projects/*/updates")) {
      int from = StubData.offset(r.q("cursor"), ups.size()), to = Math.min(ups.size(), from + r.take(30, 50));
      JSONArray items = new JSONArray();
      for (JSONObject u : ups.subList(from, to))
        items.put(o("id", u.get("id"), "kind", u.optString("kind"), "title", u.get("title"), "summary", u.get("summary"), "occurredAt", iso(u.getLong("at")),
            "unread", !strings(u.optJSONArray("readBy")).contains(me), "detail", u.has("before") ? o("before", u.get("before"), "after", u.get("after")) : null,
            "recordedByName", u.has("by") ? u.get("by") : null, "operatorName", u.has("operator") ? u.get("operator") : null));
      return o("items", items, "updateUnreadCount", unreadUpdates(p, me), "nextCursor", to < ups.size() ? String.valueOf(to) : null);
    }
    if (r.at("POST", "/api/team-chat/projects/*/updates/read")) {
      JSONArray ids = r.body().optJSONArray("ids");
      if (ids == null || ids.length() > 100) throw fail(400, "ids harus berisi 1-100 pembaruan.");
      for (JSONObject u : ups) if (strings(ids).contains(u.getString("id")) && !strings(u.optJSONArray("readBy")).contains(me)) {
        if (!u.has("readBy")) u.put("readBy", new JSONArray());
        u.getJSONArray("readBy").put(me);
      }
      return o("updateUnreadCount", unreadUpdates(p, me), "summary", summary(me));
    }
    return null;
  }

  private StubServer.Res thumbnail(JSONObject p) throws Exception {
    if (p == null || !p.optBoolean("photo")) throw fail(404, "Foto PO belum tersedia.");
    return new StubServer.Res(200, "image/png", d.png("PO " + p.getString("po"), 240, 180));
  }

  /** The project's chat, created on first open (members: the opener, the CS and owners/production heads). */
  JSONObject open(JSONObject p, String me) throws Exception {
    JSONObject c = null;
    for (JSONObject x : d.channels.values()) if (p.getString("id").equals(x.optString("project"))) c = x;
    if (c == null) {
      c = o("id", "ch-" + p.getString("id"), "type", "PROJECT", "project", p.get("id"), "name", "PO " + p.getString("po") + " · " + p.getString("name"),
          "members", new JSONArray(), "read", new JSONObject());
      d.channels.put(c.getString("id"), c);
      for (JSONObject u : d.users.values())
        if (u.getString("id").equals(p.getString("cs")) || d.role(u, "OWNER", "KEPALA_PRODUKSI")) c.getJSONArray("members").put(u.getString("id"));
    }
    if (!strings(c.getJSONArray("members")).contains(me)) c.getJSONArray("members").put(me);
    List<JSONObject> msgs = d.messagesOf(c.getString("id"));
    for (String u : strings(c.getJSONArray("members")))
      if (!c.getJSONObject("read").has(u)) c.getJSONObject("read").put(u, msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).getInt("seq"));
    return channelJson(c, me, false);
  }
}
