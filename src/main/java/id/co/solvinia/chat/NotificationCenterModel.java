/*
 * Turns channel-list JSON into notification entries sorted newest first and answers filters and
 * totals over them. accept rebuilds the list from scratch on each call. It skips null items, names
 * starting with "Arsip", channels without a lastMessage and entries with an empty id. visible,
 * unread, mentions and cursors all read the list accept built, so they return nothing until it has
 * run.
 */
package id.co.solvinia.chat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notification-state reducer over the channel list. */
final class NotificationCenterModel {
    static final class Entry {
        final JSONObject channel, notice;
        final String id, title, po, messageId, readThrough, kind, label;
        final int unread, mentions;
        final long at;

        Entry(JSONObject channel) {
            this.channel = channel;
            notice = channel.optJSONObject("notification");
            JSONObject notified = notice == null ? new JSONObject() : notice;
            JSONObject last = channel.optJSONObject("lastMessage");
            JSONObject project = channel.optJSONObject("project");
            id = channel.optString("id");
            unread = Math.max(0, channel.optInt("unreadCount"));
            // The count is clamped between 0 and unread: unreadCount 3 with mentionCount 5 gives
            // 3, and a negative unreadCount gives 0 for both.
            mentions = Math.min(unread, Math.max(0, notified.optInt("mentionCount")));
            String value = notified.optString("title").trim();
            if (value.isEmpty() && project != null) value = project.optString("projectName").trim();
            // The title comes from the first non-empty source: the notification title, then the
            // project name, then displayName, then name, then "Percakapan".
            title = value.isEmpty() ? channel.optString("displayName", channel.optString("name", "Percakapan")) : value;
            po = notified.optString("poNumber", project == null ? "" : project.optString("poNumber"));
            String rawKind = notified.optString("kind", "chat");
            // A mention notice without any counted mention is shown as plain chat.
            kind = rawKind.equals("mention") && mentions == 0 ? "chat" : rawKind;
            // For mention, ready and shipment, a label on the notification wins over the default;
            // update always gets its fixed text. Any other kind is labelled by whether the channel
            // has unread messages.
            label = kind.equals("mention") ? notified.optString("label", "Anda disebut")
                : kind.equals("ready") ? notified.optString("label", "Barang siap dikirim")
                : kind.equals("shipment") ? notified.optString("label", "Pembaruan pengiriman")
                : kind.equals("update") ? "Pembaruan proyek" : unread > 0 ? "Pesan baru" : "Percakapan";
            // messageId prefers the notification's own id, while readThrough always takes the last
            // message id, which is what cursors hands out.
            messageId = notified.optString("messageId", last == null ? "" : last.optString("id"));
            readThrough = last == null ? "" : last.optString("id");
            long time = 0L;
            // A missing or unparsable ISO-8601 time leaves 0, which puts the entry after every
            // dated one in the sort.
            try { time = Instant.parse(notified.optString("createdAt", last != null ? last.optString("createdAt") : "")).toEpochMilli(); }
            catch (Exception ignored) {}
            at = time;
        }

        String preview() {
            // When a notification object exists, its previewText is returned even if empty, with
            // no fallback to the last message.
            if (notice != null) return notice.optString("previewText");
            JSONObject last = channel.optJSONObject("lastMessage");
            return last == null ? "" : last.optString("previewText", last.optString("body"));
        }

        String action() {
            if (kind.equals("mention")) return "Balas di chat";
            if (kind.equals("ready")) return "Tinjau pengiriman";
            if (kind.equals("shipment")) return "Lihat pengiriman";
            if (kind.equals("update")) return "Lihat pembaruan";
            return "Buka percakapan";
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    void accept(JSONArray channels) {
        entries.clear();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null || channel.optString("name").startsWith("Arsip") || channel.optJSONObject("lastMessage") == null) continue;
            Entry entry = new Entry(channel);
            if (!entry.id.isEmpty()) entries.add(entry);
        }
        // Newest first, with equal times ordered by id so the order stays the same across
        // refreshes.
        Collections.sort(entries, (left, right) -> {
            int time = Long.compare(right.at, left.at);
            return time == 0 ? left.id.compareTo(right.id) : time;
        });
    }

    List<Entry> visible(String filter, boolean muted) {
        ArrayList<Entry> out = new ArrayList<>();
        for (Entry entry : entries) {
            // "all" lists every entry even when muted; muting hides every other filter, and any
            // filter other than "unread" acts as the mentions filter.
            boolean allowed = filter.equals("all") || (!muted
                && (filter.equals("unread") ? entry.unread > 0 : entry.mentions > 0));
            if (allowed) out.add(entry);
        }
        return out;
    }

    /**
     * Summing in a long and clamping to Integer.MAX_VALUE keeps large totals from wrapping
     * negative; muted returns 0 without summing.
     */
    int unread(boolean muted) { long sum = 0; if (muted) return 0; for (Entry e : entries) sum += e.unread; return (int) Math.min(Integer.MAX_VALUE, sum); }
    int mentions(boolean muted) { long sum = 0; if (muted) return 0; for (Entry e : entries) sum += e.mentions; return (int) Math.min(Integer.MAX_VALUE, sum); }
    /**
     * Maps channel id to last message id for each unread channel that has one, in the sorted order
     * of the list.
     */
    LinkedHashMap<String, String> cursors() { LinkedHashMap<String, String> out = new LinkedHashMap<>(); for (Entry e : entries) if (e.unread > 0 && !e.readThrough.isEmpty()) out.put(e.id, e.readThrough); return out; }
}
