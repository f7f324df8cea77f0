/*
 * Loads small project photos into recycled ImageViews, caching decoded bitmaps across every loader
 * instance in static state that is keyed by server plus generation. bind records the view's
 * current look in a Target, shows any cached bitmap, then lets pre-draw and attach callbacks call
 * tryLoad until the view is actually visible. tryLoad either reuses a cached entry, waits for a
 * running prefetch, joins a pending Job for the same key, or queues a new Job on a shared
 * four-thread pool. Jobs and prefetches decode off the main thread and post back, where results
 * are dropped unless epoch, scope and generation still match.
 */
package id.co.solvinia.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class PoThumbnailLoader {
    /**
     * Both are durations in milliseconds: 5 minutes before a cached photo is refetched, and 30
     * minutes before it is no longer shown at all.
     */
    private static final long FRESH = 300_000;
    private static final long STALE = 1_800_000;
    private static final int MAX_CACHE = 128;
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Access-ordered, so each get moves an entry to the end and the first key is always the least
     * recently used one that put evicts.
     */
    private static final LinkedHashMap<String, Entry> cache = new LinkedHashMap<>(MAX_CACHE, 0.75f, true);
    private static String cacheScope = "";
    /**
     * Bumped whenever the cache is wiped; Jobs, Targets and prefetches copy it at construction and
     * ignore their results once it has moved on.
     */
    private static int cacheEpoch;
    private static final java.util.Map<String, Warm> warming = new LinkedHashMap<>();
    /**
     * Four threads with a 32-slot queue; once the queue is full, execute throws
     * RejectedExecutionException, and each caller undoes its bookkeeping when that happens.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32));

    private final ApiClient api;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One Job per cache key on this loader, touched only on the main thread, so several views
     * showing the same project share one request.
     */
    private final Map<String, Job> pending = new LinkedHashMap<>();
    private boolean closed;
    private static int cacheBytes;

    /**
     * Holds the times until which the photo counts as fresh (no refetch) and as still showable
     * (until); a null bitmap records a failed fetch for a short time.
     */
    private static final class Entry {
        final Bitmap bitmap;
        final long fresh;
        final long until;
        Entry(Bitmap bitmap, long fresh, long until) {
            this.bitmap = bitmap;
            this.fresh = fresh;
            this.until = until;
        }
        int bytes() {
            return bitmap == null ? 0 : bitmap.getByteCount();
        }
    }

    /**
     * Fetches one thumbnail for every Target that joined before it finished, then hands the result
     * to complete on the main thread.
     */
    private final class Job implements Runnable {
        final String key, projectId, generation, scope;
        final int epoch = cacheEpoch;
        final ArrayList<Target> targets = new ArrayList<>();
        final ApiClient.ThumbnailCall call = new ApiClient.ThumbnailCall();
        Job(Target target) {
            key = target.key;
            projectId = target.projectId;
            generation = target.generation;
            scope = target.scope;
            targets.add(target);
        }
        @Override public void run() {
            if (call.cancelled) return;
            Bitmap result = null;
            int status = 0;
            try {
                byte[] bytes = api.projectThumbnailForGeneration(generation, projectId, call);
                // Bodies larger than 256 KB are rejected, and only the bounds are decoded first,
                // so an image wider or taller than 256 px is never decoded into memory.
                if (bytes.length > 0 && bytes.length <= 256 * 1024) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth > 0 && bounds.outHeight > 0
                            && bounds.outWidth <= 256 && bounds.outHeight <= 256) {
                        result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                }
            } catch (ApiClient.ApiError error) {
                // Other exceptions leave status at 0, which complete treats as a transient failure
                // rather than a missing or forbidden photo.
                status = error.status;
            } catch (Exception ignored) {}
            Bitmap bitmap = result;
            int terminal = status;
            main.post(() -> complete(this, bitmap, terminal));
        }
        /**
         * remove drops the Job from the queue if it has not started yet; a Job that is already
         * running is stopped through the call object instead.
         */
        void cancel() {
            worker.remove(this);
            call.cancel();
        }
    }

    /**
     * Ties one bind call to its ImageView through a weak reference, so the loader never keeps a
     * recycled view alive.
     */
    private final class Target implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnPreDrawListener {
        final int epoch = cacheEpoch;
        final WeakReference<ImageView> view;
        final String projectId, label, generation, scope, key;
        final Drawable placeholder;
        final int left, top, right, bottom;
        final ImageView.ScaleType scale;
        final ColorStateList tint;
        ViewTreeObserver observer;
        boolean requested;
        boolean waitingWarm;
        boolean disposed;

        Target(ImageView target, String id, String title, String generationId, String storeScope) {
            view = new WeakReference<>(target);
            projectId = id;
            generation = generationId;
            scope = storeScope;
            // Keys include the scope, so the same project under another server or generation never
            // matches a cached entry.
            key = scope + ":" + id;
            label = "Foto PO " + title;
            // Placeholder, tint, padding and scale type are captured here because show overwrites
            // all of them and reset must put them back.
            placeholder = target.getDrawable();
            tint = target.getImageTintList();
            left = target.getPaddingLeft();
            top = target.getPaddingTop();
            right = target.getPaddingRight();
            bottom = target.getPaddingBottom();
            scale = target.getScaleType();
        }

        boolean visible() {
            ImageView target = view.get();
            // The tag check fails once the view has been rebound to another target; the global
            // visible rect check fails for views scrolled off screen.
            return target != null && target.getTag() == this && target.isAttachedToWindow()
                    && target.isShown() && target.getGlobalVisibleRect(new Rect());
        }

        void observe() {
            ImageView target = view.get();
            if (target != null && !disposed) {
                observer = target.getViewTreeObserver();
                observer.addOnPreDrawListener(this);
            }
        }

        void unobserve() {
            if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
            observer = null;
        }

        /**
         * Runs on every pre-draw, so a view that scrolls into view starts loading on the next
         * frame, and one that scrolls out gives up its share of the request.
         */
        void tryLoad() {
            if (closed || disposed || epoch != cacheEpoch || !scope.equals(cacheScope)
                    || !generation.equals(api.store.generation())) return;
            if (!visible()) {
                if (requested) release(this);
                return;
            }
            if (requested) return;
            Entry entry = cache.get(key);
            long now = SystemClock.elapsedRealtime();
            // A stale but unexpired photo is shown at once; only a fresh one ends the target,
            // otherwise a refetch follows.
            if (entry != null && entry.until > now) {
                if (entry.bitmap != null) show(this, entry.bitmap);
                if (entry.fresh > now) {
                    dispose();
                    return;
                }
            }
            Warm warm = warming.get(key);
            if (warm == null) {
                Job job = pending.get(key);
                if (job != null) {
                    job.targets.add(this);
                    requested = true;
                    return;
                }
                Job created = new Job(this);
                // Registered before execute so that a target arriving while the job runs joins it
                // instead of starting a second one.
                pending.put(key, created);
                requested = true;
                try {
                    worker.execute(created);
                } catch (RejectedExecutionException rejected) {
                    pending.remove(key);
                    requested = false;
                }
                return;
            }
            // A prefetch for this key is running; retry once it finishes.
            if (!waitingWarm) {
                // The flag keeps repeated pre-draws from adding this target to the prefetch's list
                // more than once.
                waitingWarm = true;
                warm.targets.add(new WeakReference<>(this));
            }
        }

        @Override public boolean onPreDraw() {
            tryLoad();
            // Returning true lets the frame draw; the listener stays registered until dispose.
            return true;
        }
        @Override public void onViewAttachedToWindow(View attached) {
            observe();
            attached.post(this::tryLoad);
        }
        @Override public void onViewDetachedFromWindow(View detached) {
            unobserve();
            release(this);
        }

        /**
         * Terminal for the target: after this tryLoad returns immediately, and the view is no
         * longer watched.
         */
        void dispose() {
            if (disposed) return;
            disposed = true;
            unobserve();
            ImageView target = view.get();
            if (target != null) target.removeOnAttachStateChangeListener(this);
            release(this);
        }

        /**
         * Used for 401/403/404 and when the view is bound again, and only while the view still
         * belongs to this target.
         */
        void reset() {
            ImageView target = view.get();
            if (target == null || target.getTag() != this) return;
            target.setImageDrawable(placeholder);
            target.setImageTintList(tint);
            target.setPadding(left, top, right, bottom);
            target.setScaleType(scale);
            target.setContentDescription("Foto PO belum tersedia");
        }
    }

    PoThumbnailLoader(ApiClient api) {
        this.api = api;
    }

    void bind(ImageView imageView, String projectId, String label) {
        // Ids must be 1 to 180 characters from letters, digits, '_' and '-', with an optional
        // "project:" prefix; a rejected id leaves the view and any earlier binding untouched.
        if (closed || projectId == null || !projectId.matches("(?:project:)?[A-Za-z0-9_-]{1,180}")) return;
        // Restores the previous binding's placeholder and releases its job and listeners before
        // the tag is replaced, so the new binding captures the placeholder and not an old photo.
        if (imageView.getTag() instanceof Target) { Target old = (Target) imageView.getTag(); old.reset(); old.dispose(); }
        String generation = api.store.generation();
        String scope = api.store.server() + "\n" + generation;
        // A new server or generation makes every cached bitmap and prefetch belong to the old
        // session, so both are discarded and the epoch moves on.
        if (!scope.equals(cacheScope)) {
            cancelWarm();
            cache.clear();
            cacheBytes = 0;
            cacheScope = scope;
            cacheEpoch++;
        }
        Target target = new Target(imageView, projectId, label, generation, scope);
        imageView.setTag(target);
        imageView.setContentDescription("Foto PO belum tersedia · " + label);
        Entry entry = cache.get(target.key);
        long now = SystemClock.elapsedRealtime();
        if (entry != null && entry.until > now) {
            if (entry.bitmap != null) show(target, entry.bitmap);
            // A fresh hit returns before any listener is added, so no fetch is made for this
            // binding.
            if (entry.fresh > now) return;
        } else if (entry != null) {
            remove(target.key);
        }
        // Listeners go on after the early return so a view that is not attached now still starts
        // loading once it is.
        imageView.addOnAttachStateChangeListener(target);
        if (imageView.isAttachedToWindow()) target.observe();
        imageView.post(target::tryLoad);
    }

    /**
     * Called whenever a target stops wanting the image (scrolled out, detached, disposed).
     */
    private void release(Target target) {
        target.requested = false;
        Job job = pending.get(target.key);
        if (job == null) return;
        job.targets.remove(target);
        if (job.targets.isEmpty()) {
            // The 120 ms delay lets a view that becomes visible again in that time rejoin the same
            // job through pending instead of restarting the download.
            main.postDelayed(() -> {
                if (pending.get(job.key) == job && job.targets.isEmpty()) {
                    pending.remove(job.key);
                    job.cancel();
                }
            }, 120);
        }
    }

    private void complete(Job job, Bitmap bitmap, int status) {
        // A job that is cancelled or replaced in pending is ignored entirely and leaves the cache
        // as it is.
        if (closed || job.call.cancelled || pending.get(job.key) != job) return;
        pending.remove(job.key);
        if (job.epoch != cacheEpoch || !job.scope.equals(cacheScope)
                || !job.generation.equals(api.store.generation())) return;
        long now = SystemClock.elapsedRealtime();
        Entry old = cache.get(job.key);
        boolean invalid = status == 401 || status == 403 || status == 404;
        // Example at now = 1000 with status 404: no bitmap and invalid, so the entry is (null,
        // 31000, 31000) and targets show no photo for 30 s; a timeout with an old showable photo
        // keeps that photo and retries after 15 s.
        Entry next = bitmap != null
                ? new Entry(bitmap, now + FRESH, now + STALE)
                : !invalid && old != null && old.until > now
                ? new Entry(old.bitmap, now + 15_000, old.until)
                : new Entry(null, now + (invalid ? 30_000 : 15_000), now + (invalid ? 30_000 : 15_000));
        put(job.key, next);
        // Iterates a copy so that disposing targets cannot change the list while it is being
        // walked.
        for (Target target : new ArrayList<>(job.targets)) {
            if (next.bitmap != null) show(target, next.bitmap);
            else if (invalid) target.reset();
            target.dispose();
        }
    }

    private static void remove(String key) {
        Entry old = cache.remove(key);
        if (old != null) cacheBytes -= old.bytes();
    }

    /**
     * The old entry's bytes are subtracted before the new ones are added, so cacheBytes stays the
     * sum over the map; eviction then takes least-recently-used keys until 128 entries and 8 MB
     * both hold.
     */
    private static void put(String key, Entry entry) {
        remove(key);
        cache.put(key, entry);
        cacheBytes += entry.bytes();
        while (cache.size() > MAX_CACHE || cacheBytes > MAX_BYTES) {
            String eldest = cache.keySet().iterator().next();
            remove(eldest);
        }
    }

    private void show(Target target, Bitmap bitmap) {
        ImageView current = target.view.get();
        if (current == null || current.getTag() != target) return;
        // A 2 dp inset, e.g. 6 px at density 3, keeps the photo inside the rounded outline that
        // clipping applies.
        int inset = Math.round(2 * current.getResources().getDisplayMetrics().density);
        // The tint is cleared so the colour meant for the placeholder icon is not applied to the
        // photo.
        current.setImageTintList(null);
        current.setPadding(inset, inset, inset, inset);
        current.setScaleType(ImageView.ScaleType.FIT_CENTER);
        current.setClipToOutline(true);
        current.setImageBitmap(bitmap);
        current.setContentDescription(target.label);
    }

    private void cancelPending() {
        for (Job job : pending.values()) job.cancel();
        pending.clear();
    }

    /**
     * The epoch bump makes any target or job still alive ignore its next callback; the scope is
     * kept.
     */
    void clear() {
        cancelPending();
        cancelWarm();
        cache.clear();
        cacheBytes = 0;
        cacheEpoch++;
    }

    /**
     * Only this loader's jobs are cancelled; the cache and prefetches are static and stay for
     * other loaders.
     */
    void close() {
        closed = true;
        cancelPending();
    }

    private static void cancelWarm() {
        for (Warm job : warming.values()) job.call.cancel();
        warming.clear();
    }

    /**
     * Starts background fetches for the first two rows with a valid project id, so their photos
     * may be cached before any view asks for them.
     */
    static void prefetch(Context ignored, ApiClient api, JSONArray po) {
        if (po == null || !api.store.loggedIn()) return;
        String scope = api.store.server() + "\n" + api.store.generation();
        if (!scope.equals(cacheScope)) {
            cancelWarm();
            cache.clear();
            cacheBytes = 0;
            cacheScope = scope;
            cacheEpoch++;
        }
        int scheduled = 0;
        for (int i = 0; i < po.length() && scheduled < 2; i++) {
            JSONObject row = po.optJSONObject(i);
            if (row == null) continue;
            String projectId = "project:" + row.optString("projectId");
            if (!projectId.matches("project:[A-Za-z0-9_-]{1,180}")) continue;
            // Counted before the cache check, so cached rows still use up one of the two slots.
            scheduled++;
            String key = scope + ":" + projectId;
            Entry entry = cache.get(key);
            if (entry != null && entry.fresh > SystemClock.elapsedRealtime()) continue;
            // At most two prefetches run at once across the whole process.
            if (!warming.containsKey(key) && warming.size() < 2) {
                Warm job = new Warm(api, projectId, key, scope);
                warming.put(key, job);
                try { worker.execute(job); } catch (RejectedExecutionException rejected) { warming.remove(key); }
            }
        }
    }

    /**
     * Like Job but not tied to any view; targets that found it running register weakly and are
     * woken when it finishes.
     */
    private static final class Warm implements Runnable {
        final ApiClient api;
        final String projectId, key, scope, generation;
        final int epoch = cacheEpoch;
        final ApiClient.ThumbnailCall call = new ApiClient.ThumbnailCall();
        final ArrayList<WeakReference<Target>> targets = new ArrayList<>();
        Warm(ApiClient api, String id, String key, String scope) {
            this.api = api;
            this.projectId = id;
            this.key = key;
            this.scope = scope;
            generation = api.store.generation();
        }
        @Override public void run() {
            Bitmap result = null;
            int status = 0;
            try {
                byte[] bytes = api.projectThumbnailForGeneration(generation, projectId, call);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth > 0 && bounds.outHeight > 0
                        && bounds.outWidth <= 256 && bounds.outHeight <= 256) {
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (ApiClient.ApiError error) {
                status = error.status;
            } catch (Exception ignored) {}
            Bitmap bitmap = result;
            int terminal = status;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A prefetch that cancelWarm removed or replaced does nothing, and its waiting
                // targets are not woken here.
                if (warming.get(key) != this) return;
                warming.remove(key);
                if (call.cancelled || epoch != cacheEpoch || !scope.equals(cacheScope)
                        || !generation.equals(api.store.generation())) return;
                long now = SystemClock.elapsedRealtime();
                Entry old = cache.get(key);
                boolean invalid = terminal == 401 || terminal == 403 || terminal == 404;
                // Unlike complete, a failed prefetch always stores an empty entry for 15 s, even
                // for 401, 403 or 404.
                Entry entry = bitmap != null
                        ? new Entry(bitmap, now + FRESH, now + STALE)
                        : !invalid && old != null && old.until > now
                        ? new Entry(old.bitmap, now + 15_000, old.until)
                        : new Entry(null, now + 15_000, now + 15_000);
                put(key, entry);
                for (WeakReference<Target> reference : targets) {
                    Target target = reference.get();
                    if (target != null) {
                        target.waitingWarm = false;
                        // Each waiting target retries now, so it either uses the new entry or
                        // starts its own Job.
                        target.tryLoad();
                    }
                }
            });
        }
    }
}
