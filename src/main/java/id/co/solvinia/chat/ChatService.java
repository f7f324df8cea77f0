/*
 * Foreground service that polls the notification endpoint every 5 seconds while push delivery is
 * inactive. check asks for events after a saved cursor and hands them to
 * ChatNotifications.deliver. It then stores the returned cursor and updates the ongoing status
 * notification. The service stops itself once the user logs out, disables notifications or push
 * becomes active. visibleChannel is written elsewhere and read by deliver to suppress
 * notifications for the open conversation.
 */
package id.co.solvinia.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Polling notification service used while push delivery is not active. */
public final class ChatService extends Service {
  private static final String ONGOING = ChatNotifications.CONNECTION;
  private SessionStore store;
  private ApiClient api;
  private ScheduledExecutorService worker;
  private volatile boolean stopped;
  private String connection = "";
  static volatile String visibleChannel = "";

  @Override public void onCreate() {
    super.onCreate();
    api = new ApiClient(this);
    store = api.store;
    ChatNotifications.channels(this);
  }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "stop".equals(intent.getAction())) {
      // The "Matikan" action turns notifications off, so a later start or a poll already in flight
      // also stops.
      store.prefs.edit().putBoolean("notifications", false).apply();
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!store.loggedIn()
        || !ChatNotifications.enabled(this)
        || PushCoordinator.active(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    Notification notification =
        ongoing("Menghubungkan ke CRM…");
    // From API 34 a foreground service type must be declared when starting.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    } else startForeground(41, notification);
    // onStartCommand can run many times, but only the first starts the schedule. A fixed delay
    // means each poll begins 5 s after the previous one ends, so polls never overlap.
    if (worker == null) {
      worker = Executors.newSingleThreadScheduledExecutor();
      worker.scheduleWithFixedDelay(this::check, 0, 5, TimeUnit.SECONDS);
    }
    return START_STICKY;
  }
  private PendingIntent open(String channel, String name) {
    Intent intent =
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (channel != null) {
      intent.putExtra("channelId", channel);
      intent.putExtra("channelName", name);
    }
    return PendingIntent.getActivity(
        this, channel == null ? 41 : channel.hashCode(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  private Notification ongoing(String text) {
    Intent stop = new Intent(this, ChatService.class).setAction("stop");
    return new Notification.Builder(this, ONGOING)
        .setSmallIcon(R.drawable.ic_notification).setContentTitle("Solvinia Hub").setContentText(text)
        .setContentIntent(open(null, null)).setOngoing(true).setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "Matikan",
            PendingIntent.getService(this, 42, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build()).build();
  }
  private void update(String text) {
    if (stopped/*Service shutdown cannot be resurrected by a worker update.*/
        || text.equals(connection)) return;
    connection = text;
    // Uses id 41, the foreground notification's id, so the ongoing notification is replaced in
    // place.
    getSystemService(NotificationManager.class).notify(41, ongoing(text));
  }
  private void check() {
    if (stopped) return;
    if (!store.loggedIn()
        || !ChatNotifications.enabled(this)
        || PushCoordinator.active(this)) {
      stopSelf();
      return;
    }
    try {
      String generation = store.generation();
      String query;
      String saved = store.prefs.getString("cursor", "");
      if (!saved.isEmpty()) {
        JSONObject cursor = new JSONObject(saved);
        query =
            "?after="
                + Uri.encode(cursor.getString("at"))
                + "&afterId="
                + Uri.encode(cursor.getString("id"));
      } else {
        // With no cursor yet, polling starts at the time notifications were enabled, or at now if
        // that was never recorded, with an empty afterId.
        query =
            "?after="
                + Uri.encode(
                    Instant.ofEpochMilli(
                            store.prefs.getLong(
                                "notificationEnabledAt", System.currentTimeMillis()))
                        .toString())
                + "&afterId=";
      }
      JSONObject response = (JSONObject) api.json("GET", "/api/team-chat/notifications" + query, null);
      // A response for a generation that changed during the request is discarded.
      if (stopped || !generation.equals(store.generation())) return;
      ChatNotifications.deliver(this, response.getJSONArray("events"), generation);
      // The cursor is saved only after delivery, so if delivery throws the same page is fetched
      // again. The seen list in deliver keeps repeats from posting twice.
      store.prefs.edit().putString("cursor", response.getJSONObject("cursor").toString()).apply();
      update("Terhubung • memeriksa pesan setiap 5 detik");
      // More pending events trigger an immediate extra check on the same worker, ahead of the next
      // 5 s delay.
      if (response.optBoolean("hasMore") && !stopped) worker.execute(this::check);
    } catch (Exception failure) {
      if (!store.loggedIn()) stopSelf();
      else update("Koneksi terputus • mencoba kembali otomatis");
    }
  }
  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public void onDestroy() {
    // stopped is set first so a poll still running does not deliver or update after shutdown.
    stopped = true;
    if (worker != null) worker.shutdownNow();
    stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
  }
}
