/*
 * Caches project-list API responses in memory and on disk, and fetches fresh copies in the
 * background so that concurrent loads of the same key share one request. load first hands back any
 * valid memory page, then starts or joins a Flight. The Flight's task reads the disk copy, calls
 * the API and posts each result through the main-thread handler to the listeners whose tickets are
 * not cancelled. Entries are keyed by a scope string plus the request path and stamped with an
 * epoch. invalidate bumps the epoch, so older memory, disk and in-flight results are discarded.
 */
package id.co.solvinia.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProjectListStore {
    /**
     * FRESH is how long, in ms, a memory page may skip a request; MAX_AGE caps memory and disk
     * pages at 24 hours.
     */
    private static final long FRESH = 4_000, MAX_AGE = 24L * 3600_000;
    private static final int MAX_BODY = 512 * 1024;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newFixedThreadPool(4);
    /**
     * Facet fetches get one thread and room for three queued tasks, so the next one is rejected
     * with RejectedExecutionException, which load handles.
     */
    private static final java.util.concurrent.ThreadPoolExecutor facetWorker = new java.util.concurrent.ThreadPoolExecutor(
            1, 1, 0, java.util.concurrent.TimeUnit.MILLISECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(3));
    /**
     * Access-ordered, so the first key in iteration order is the least recently read or written
     * one, which remember evicts.
     */
    private static final LinkedHashMap<String, Page> cache = new LinkedHashMap<>(16, .75f, true);
    /**
     * Holds one Flight per key while its fetch is queued or running. Both maps are unsynchronized
     * and background tasks only touch them via main.post, so they stay consistent only if load
     * also runs on the main thread.
     */
    private static final LinkedHashMap<String, Flight> pending = new LinkedHashMap<>();
    private static String activeScope = "";

    interface Listener { void data(JSONObject data, long at, boolean loading); void error(Exception e, boolean cached); }
    static final class Ticket {
        boolean cancelled; Runnable cancelAction;
        void cancel() { if (!cancelled) { cancelled = true; if (cancelAction != null) cancelAction.run(); } }
    }
    private static final class Watch { final Ticket ticket; final Listener listener; Watch(Ticket b, Listener l){ticket=b;listener=l;} }
    private static final class Page { final String body; final long at, epoch; Page(String n,long a,long e){body=n;at=a;epoch=e;} JSONObject json() throws Exception { return new JSONObject(body);} }
    private static final class Flight { final long epoch; final boolean facet; final ArrayList<Watch> watchers = new ArrayList<>(); volatile boolean cancelled; volatile boolean started; Runnable task; Flight(long e,boolean f){epoch=e;facet=f;} }
    /**
     * The cancel action removes the ticket's watchers. If a facet fetch has not started and has no
     * watchers left, it also marks the fetch cancelled, pulls its task from the queue and drops it
     * from pending if it is still current. Other fetches keep running but stop reporting to this
     * ticket.
     */
    private static void cancellation(Ticket ticket, String key, Flight f){
        ticket.cancelAction = () -> {
            f.watchers.removeIf(w -> w.ticket == ticket);
            if (f.facet && !f.started && f.watchers.isEmpty()) {
                f.cancelled = true;
                facetWorker.remove(f.task);
                if (pending.get(key) == f) pending.remove(key);
            }
        };
    }

    /**
     * Example: path("active","all","",false,"",false) gives
     * status=active&facets=0&condition=all&updates=1&updatesUnread=0&take=30&q= after the "?". The
     * "&facets=1&" substring is what load uses to route a path to facetWorker.
     */
    static String path(String status, String preset, String query, boolean unread, String cursor, boolean facet) {
        return "/api/team-chat/projects?status=" + status + "&facets=" + (facet ? "1" : "0") + "&condition=" + preset +
                "&updates=" + (facet ? "0" : "1") + "&updatesUnread=" + (unread ? "1" : "0") +
                "&take=" + (facet ? "1" : "30") + "&q=" + Uri.encode(query) + (cursor.isEmpty() ? "" : "&cursor=" + Uri.encode(cursor));
    }

    private static long epoch(ApiClient api) { return api.store.prefs.getLong("projectListEpoch", 0); }
    /**
     * Changing the server, generation, user id or cache-cleared time gives a new key space, and
     * load then clears memory.
     */
    private static String scope(ApiClient api) { return api.store.server() + "\n" + api.store.generation() + "\n" +
            api.store.userId() + "\n" + api.store.prefs.getLong("cacheClearedAt", 0); }

    /**
     * Evicts least recently used pages until at most 16 remain and the size, estimated at two
     * bytes per char, is within 4 MiB; the new page is most recent, so it goes last.
     */
    private static void remember(String key, Page page) {
        cache.put(key, page);
        long chars = 0;
        for (Page p : cache.values()) chars += p.body.length() * 2L;
        while (cache.size() > 16 || chars > 4 * 1024 * 1024L) {
            chars -= cache.remove(cache.keySet().iterator().next()).body.length() * 2L;
        }
    }

    private static File file(Context c, String key) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(); for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return new File(new File(c.getCacheDir(), "project-lists-v1"), sb + ".json");
    }
    /**
     * Returns the page only if it parses, has version 1 and the current epoch, is stamped neither
     * over a minute ahead nor older than MAX_AGE, and has an items array of at most 50; any
     * failure returns null.
     */
    private static Page disk(Context c, String key, long epoch) {
        try { File f = file(c,key); if (!f.isFile() || f.length() > MAX_BODY) return null;
            JSONObject root = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            long at = root.getLong("at"); String body = root.getString("body");
            if (root.optInt("version") != 1 || root.getLong("epoch") != epoch || at > System.currentTimeMillis()+60_000 ||
                    System.currentTimeMillis() - at > MAX_AGE || body.length() > MAX_BODY) return null;
            JSONObject data = new JSONObject(body);
            if (!(data.opt("items") instanceof JSONArray) || data.getJSONArray("items").length() > 50) return null;
            return new Page(body, at, epoch);
        } catch (Exception ignored) { return null; }
    }
    private static void persist(Context c, String key, Page page) {
        try { File f = file(c,key), d = f.getParentFile(); if (!d.isDirectory() && !d.mkdirs()) return;
            File tmp = new File(d,f.getName()+".tmp");
            byte[] out = new JSONObject().put("version",1).put("at",page.at).put("epoch",page.epoch).put("body",page.body).toString().getBytes(StandardCharsets.UTF_8);
            if (out.length > MAX_BODY) return;
            Files.write(tmp.toPath(), out); Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            File[] all = d.listFiles(x -> x.getName().matches("[a-f0-9]{64}\\.json")); if (all == null) return;
            Arrays.sort(all, (a,b) -> Long.compare(b.lastModified(), a.lastModified()));
            long bytes = 0; for (int i=0;i<all.length;i++) { bytes += all[i].length();
                // bytes also counts deleted files, so once the running total passes 4 MiB every
                // later file goes too. Example: sizes 3, 2 and 0.5 MiB, newest first, keep only
                // the first.
                if (i >= 16 || bytes > 4*1024*1024L || System.currentTimeMillis() - all[i].lastModified() > MAX_AGE) all[i].delete(); }
        } catch (Exception ignored) {}
    }

    static Ticket load(Context context, ApiClient api, String path, boolean force, Listener listener) {
        Ticket ticket = new Ticket(); Context app = context.getApplicationContext();
        final String generation = api.store.generation();
        final String scope = scope(api), key = scope + "\n" + path; final long epoch = epoch(api);
        if (!activeScope.equals(scope)) { cache.clear(); activeScope = scope; }
        Page memory = cache.get(key);
        // Drops a page from another epoch, stamped over a minute in the future, or older than
        // MAX_AGE.
        if (memory != null && (memory.epoch != epoch || memory.at > System.currentTimeMillis() + 60_000 || System.currentTimeMillis() - memory.at > MAX_AGE)) { cache.remove(key); memory = null; }
        Flight flight = pending.get(key); if (flight != null && flight.epoch != epoch) { pending.remove(key); flight = null; }
        // Example: with at=10000 and now=12500 the page is fresh, so without force it is the only
        // callback and no request goes out.
        final boolean fresh = memory != null && System.currentTimeMillis() >= memory.at && System.currentTimeMillis() - memory.at < FRESH;
        if (memory != null && listener != null) { try { listener.data(memory.json(), memory.at, force || !fresh || flight != null); } catch (Exception ignored) {} }
        if (force || !fresh || flight != null) {
            final Watch watch = new Watch(ticket, listener);
            if (flight != null) { flight.watchers.add(watch); cancellation(ticket, key, flight); return ticket; }
            // Caps in-flight keys at 16; cached tells the listener whether a page was just
            // delivered.
            if (pending.size() >= 16) { if (listener != null) listener.error(new Exception("Sedang memuat data. Coba lagi sebentar."), memory != null); return ticket; }
            final Flight created = new Flight(epoch, path.contains("&facets=1&"));
            created.watchers.add(watch); pending.put(key, created); cancellation(ticket, key, created);
            final Page cached = memory;
            created.task = () -> {
                if (created.cancelled) return;
                // From here on, cancellation no longer pulls this flight, and the fetch runs to
                // the end.
                created.started = true;
                Page previous = cached == null ? disk(app, key, epoch) : cached;
                // The disk page is cached and sent with loading=true only if scope, epoch and
                // flight are still current when the main thread runs this.
                if (cached == null && previous != null) main.post(() -> { if (scope.equals(scope(api)) && epoch == epoch(api) && pending.get(key) == created) { remember(key, previous); for (Watch w: new ArrayList<>(created.watchers)) if (!w.ticket.cancelled && w.listener != null) try { w.listener.data(previous.json(), previous.at, true); } catch (Exception ignored) {} } });
                try { JSONObject data = (JSONObject) api.jsonForGeneration(generation, "GET", path, null); String body = data.toString();
                    if (body.length() > MAX_BODY || data.getJSONArray("items").length() > 50) throw new Exception("Daftar proyek terlalu besar.");
                    // If scope or epoch changed during the request, the result is dropped
                    // unpersisted and the finally block clears pending.
                    Page newest = new Page(body, System.currentTimeMillis(), epoch); if (!scope.equals(scope(api)) || epoch != epoch(api)) return;
                    persist(app, key, newest); main.post(() -> { if (pending.get(key) == created) { pending.remove(key); if (scope.equals(scope(api)) && epoch == epoch(api)) { remember(key, newest); for (Watch w: new ArrayList<>(created.watchers)) if (!w.ticket.cancelled && w.listener != null) try { w.listener.data(newest.json(), newest.at, false); } catch (Exception ignored) {} } } });
                } catch (Exception e) { boolean old = previous != null; main.post(() -> { if (pending.get(key) == created) { pending.remove(key); if (scope.equals(scope(api)) && epoch == epoch(api)) { boolean auth = e instanceof ApiClient.ApiError err && (err.status == 401 || err.status == 403);
                    if (auth) { invalidate(api); worker.submit(() -> { try { file(app, key).delete(); } catch (Exception ignored) {} }); }
                    for (Watch w: new ArrayList<>(created.watchers)) if (!w.ticket.cancelled && w.listener != null) w.listener.error(e, old && !auth); } } });
                } finally { main.post(() -> { if (pending.get(key) == created && (!scope.equals(scope(api)) || epoch != epoch(api))) pending.remove(key); }); }
            };
            // On rejection the pending entry is undone so the key is not blocked.
            try { if (created.facet) facetWorker.execute(created.task); else worker.submit(created.task); }
            catch (java.util.concurrent.RejectedExecutionException tooBusy) {
                pending.remove(key); if (listener != null) listener.error(tooBusy, memory != null); }
        }
        return ticket;
    }

    // Memuat daftar proyek aktif lebih awal dan menyiapkan thumbnail PO-nya.
    static void warm(Context context, ApiClient api) {
        if (!api.store.loggedIn()) return;
        load(context, api, path("active", "all", "", false, "", false), false, new Listener() {
            @Override public void data(JSONObject data, long at, boolean loading) {
                PoThumbnailLoader.prefetch(context, api, data.optJSONArray("items"));
            }
            @Override public void error(Exception e, boolean cached) {}
        });
    }

    /**
     * The synchronous commit stores the new epoch before returning, so pages and flights from
     * before no longer match.
     */
    static void invalidate(ApiClient api) { cache.clear(); long epoch = epoch(api) + 1; api.store.prefs.edit().putLong("projectListEpoch", epoch).commit(); }
}
