/*
 * Registers this install for push delivery and keeps that registration in sync. available checks
 * by reflection whether a push client class exists. start and schedule queue a periodic and a
 * one-shot PushSyncJob. synchronize sends the install id, secret, token and server scope to the
 * server. A successful registration is stored as a generation:scope:token binding, and active
 * compares that binding with current values. receive filters incoming payloads by recipient,
 * scope, kind and age before handing them to ChatNotifications.
 */
package id.co.solvinia.chat;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushCoordinator {
    /**
     * JobScheduler ids for the one-shot sync and the periodic sync.
     */
    private static final int SYNC = 44, PERIODIC = 45;
    static boolean available(Context context) {
        // Any failure, such as a missing class or method or an exception from invoke, reports
        // false.
        try { return (boolean) Class.forName("id.co.solvinia.chat.FirebasePushClient").getMethod("available", Context.class).invoke(null, context); }
        catch (Exception ignored) { return false; }
    }
    /**
     * Identifies the normalized server as a 64-character lowercase hex SHA-256 digest.
     */
    static String scope(SessionStore store) { return digest(ServerPolicy.normalize(store.server())); }
    private static String digest(String value) {
        // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 formats as "ff".
        try { StringBuilder out = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString(); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }
    static boolean active(Context context) {
        SessionStore store = new SessionStore(context);
        // Push counts as live only if the stored binding equals the current generation, scope and
        // token, and that token is non-empty.
        return available(context) && store.prefs.getString("pushBinding", "").equals(store.generation() + ":" + scope(store) + ":" + store.prefs.getString("fcmToken", "")) && !store.prefs.getString("fcmToken", "").isEmpty();
    }
    static void start(Context context) {
        if (!available(context)) return;
        SessionStore store = new SessionStore(context);
        if (store.loggedIn()) {
            if (ChatNotifications.enabled(context)) {
                // Initialization errors are swallowed; syncing is still scheduled below.
                try { Class.forName("id.co.solvinia.chat.FirebasePushClient").getMethod("initialize", Context.class).invoke(null, context.getApplicationContext()); } catch (Exception ignored) {}
            }
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class); ComponentName name = new ComponentName(context, PushSyncJob.class);
        // The 30-minute periodic job is created only when none is pending, and it persists across
        // reboots.
        if (scheduler.getPendingJob(PERIODIC) == null) scheduler.schedule(new JobInfo.Builder(PERIODIC, name).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(30L * 60L * 1000L).build());
        // A one-shot sync is queued when push is not live or the last sync is more than 15 minutes
        // old.
        if (!active(context) || System.currentTimeMillis() - store.prefs.getLong("pushSyncedAt", 0L) > 15L * 60L * 1000L) PushCoordinator.schedule(context);
    }
    /**
     * Reusing the SYNC id replaces any pending one-shot job; it waits at least 1 s and backs off
     * exponentially from 30 s.
     */
    static void schedule(Context context) { if (!available(context)) return; context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(SYNC, new ComponentName(context, PushSyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setMinimumLatency(1000).setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build()); }
    /**
     * Returns true only when notifications are enabled without a token, or when the request fails
     * while still logged in; otherwise false. Static synchronization serializes concurrent runs.
     */
    static synchronized boolean synchronize(Context context) {
        ApiClient api = new ApiClient(context); SessionStore store = api.store; if (!store.loggedIn()) return false; String generation = store.generation(); boolean enabled = ChatNotifications.enabled(context); String token = store.prefs.getString("fcmToken", "");
        if (enabled && token.isEmpty()) { store.prefs.edit().putString("pushStatus", "Menghubungkan layanan notifikasi…").apply(); return true; }
        String installation = store.prefs.getString("pushInstallation", ""), secret = store.prefs.getString("pushSecret", "");
        // On first use, creates a random UUID and a 64-hex-character secret from 32 random bytes.
        // commit writes them before they are sent.
        if (installation.isEmpty()) { installation = UUID.randomUUID().toString(); byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); StringBuilder value = new StringBuilder(); for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff)); secret = value.toString(); store.prefs.edit().putString("pushInstallation", installation).putString("pushSecret", secret).commit(); }
        try {
            api.jsonForGeneration(generation, "POST", "/api/team-chat/push/device", new JSONObject()
                .put("installationId", installation).put("secret", secret).put("enabled", enabled).put("token", token)
                .put("scope", scope(store)).put("refreshToken", store.read().optString("refreshToken"))
                .put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
            // If the session changed during the request, the result is not recorded.
            if (!generation.equals(store.generation())) return false;
            // When notifications are disabled, the binding is cleared so active reports false.
            store.prefs.edit().putString("pushBinding", enabled ? generation + ":" + scope(store) + ":" + token : "").putLong("pushSyncedAt", System.currentTimeMillis()).putString("pushStatus", enabled ? "Notifikasi latar aktif" : "Notifikasi dinonaktifkan").apply();
            if (enabled) context.stopService(new Intent(context, ChatService.class));
            return false;
        } catch (Exception ignored) { if (generation.equals(store.generation())) store.prefs.edit().putString("pushBinding", "").putString("pushStatus", "Layanan notifikasi belum tersambung").apply(); return store.loggedIn(); }
    }
    /**
     * A new token invalidates the binding until a sync registers it.
     */
    static void tokenChanged(Context context, String token) { new SessionStore(context).prefs.edit().putString("fcmToken", token).putString("pushBinding", "").apply(); schedule(context); }
    static void receive(Context context, JSONObject data) {
        SessionStore store = new SessionStore(context); if (!store.loggedIn() || !data.optString("recipientId").equals(store.userId())) return;
        // Payloads for another user, another server scope or any kind other than chat-message are
        // dropped.
        if (!data.optString("scope").equals(scope(store)) || !data.optString("kind").equals("chat-message")) return;
        try {
            long created = Instant.parse(data.getString("createdAt")).toEpochMilli();
            // Drops messages created more than 24 hours ago or more than 5 minutes in the future.
            if (created < System.currentTimeMillis() - 86400000L || created > System.currentTimeMillis() + 300000L) return;
            // getString throws for a missing createdAt, messageId, recipientId or channelId, and
            // the catch drops the payload.
            JSONObject message = new JSONObject().put("mentioned", data.optBoolean("mentioned")).put("id", data.getString("messageId")).put("createdAt", data.getString("createdAt"))
                .put("recipientId", data.getString("recipientId")).put("userId", data.optString("userId"))
                .put("userName", data.optString("userName", "Rekan tim")).put("testMode", data.optString("testMode")).put("testState", data.optString("testState")).put("readyPo", data.optString("readyPo")).put("poNumber", data.optString("poNumber")).put("thumbnailPath", data.optString("thumbnailPath")).put("body", data.optString("body", "Ada pesan baru"))
                .put("channel", new JSONObject().put("id", data.getString("channelId")).put("name", data.optString("channelName", "Team Chat")).put("type", data.optString("channelType")));
            ChatNotifications.deliver(context, new JSONArray().put(message), store.generation());
        } catch (Exception ignored) {}
    }
}
