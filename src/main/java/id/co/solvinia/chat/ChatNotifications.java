/*
 * Posts chat message notifications and reports whether they can sound. deliver filters a batch of
 * polled or pushed events, drops repeats using a saved list of seen ids, keeps the newest event
 * per conversation, and posts one notification each. A notification may later be re-posted with a
 * downloaded thumbnail by readyThumbnail on a single background thread. Work in deliver runs under
 * LOCK, so overlapping callers cannot interleave their seen-list reads and writes. When the only
 * new messages belong to the conversation already on screen, a short tone plays instead of a
 * notification.
 */
package id.co.solvinia.chat;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatNotifications {
  /**
   * CONNECTION is the silent channel for the polling service's ongoing notification. MESSAGES is
   * the channel every message notification is posted to.
   */
  static final String CONNECTION = "solvinia-connection",
      MESSAGES = "solvinia-messages-triad-v1";
  private static final Object LOCK = new Object();
  /**
   * The elapsedRealtime of the last conversation tone. It throttles tones to one per 1500 ms.
   */
  private static long lastTone;
  /**
   * A single thread, so thumbnail downloads run one at a time and never inside LOCK.
   */
  private static final ExecutorService imageWorker = Executors.newSingleThreadExecutor();

  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // The channel is created only when it is missing, so settings the user changed on an existing
    // channel are kept.
    if (manager.getNotificationChannel(CONNECTION) == null) {
      NotificationChannel connection =
          new NotificationChannel(CONNECTION, "Koneksi pesan", NotificationManager.IMPORTANCE_LOW);
      connection.setSound(null, null);
      connection.enableVibration(false);
      manager.createNotificationChannel(connection);
    }
    NotificationSound.channels(context);
  }

  static boolean permitted(Context context) {
    // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so only the app-wide
    // notification switch is checked.
    return (Build.VERSION.SDK_INT < 33
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  static boolean enabled(Context context) {
    // The in-app "notifications" toggle defaults to off, and the system must also permit posting.
    return new SessionStore(context).prefs.getBoolean("notifications", false) && permitted(context);
  }

  static PendingIntent open(Context context, String channel, String name) {
    return open(context, channel, name, "");
  }

  static PendingIntent open(
      Context context, String channel, String name, String type) {
    Intent intent =
        new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    SessionStore session = new SessionStore(context);
    intent.putExtra("notificationAccount", session.userId());
    intent.putExtra("notificationScope", PushCoordinator.scope(session));
    if (channel != null) {
      intent.putExtra("channelId", channel);
      intent.putExtra("channelName", name);
      intent.putExtra("channelType", type);
    }
    // Each conversation gets its own request code from its id hash, so FLAG_UPDATE_CURRENT does
    // not overwrite another conversation's extras. A null channel shares the fixed code 41.
    return PendingIntent.getActivity(
        context,
        channel == null ? 41 : channel.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static int deliver(Context context, JSONArray events, String generation) {
    synchronized (LOCK) {
      SessionStore session = new SessionStore(context);
      // Returns 0 without touching the seen list when the session is logged out, the events were
      // fetched under an older generation, or notifications are off.
      if (!session.loggedIn()
          || !generation.equals(session.generation())
          || !enabled(context)) return 0;
      channels(context);
      Set<String> seen = new LinkedHashSet<>();
      try {
        // An unreadable stored list is treated as empty.
        JSONArray old = new JSONArray(session.prefs.getString("notificationSeen", "[]"));
        for (int index = 0; index < old.length(); index++) seen.add(old.optString(index));
      } catch (Exception ignored) {
      }
      ChatPreferences settings = new ChatPreferences(context);
      // Keep only one event per conversation.
      Map<String, JSONObject> summaries = new LinkedHashMap<>();
      boolean hidden = false;
      int delivered = 0;
      for (int index = 0; index < events.length(); index++) {
        JSONObject event = events.optJSONObject(index);
        JSONObject channel = event == null ? null : event.optJSONObject("channel");
        if (channel == null) continue;
        String id = event.optString("id");
        String conversation = channel.optString("id");
        String target = event.optString("recipientId");
        String at = event.optString("createdAt");
        // An event created before notifications were enabled is skipped. An unparseable timestamp
        // is skipped too, but an empty one passes.
        if (!at.isEmpty()) {
          try {
            if (Instant.parse(at).toEpochMilli()
                < session.prefs.getLong("notificationEnabledAt", 0)) continue;
          } catch (Exception ignoredTime) {
            continue;
          }
        }
        // Both ids must be 1 to 128 characters from letters, digits, '_' and '-'. The conversation
        // id also becomes the notification id and the PendingIntent request code.
        if (!id.matches("[A-Za-z0-9_-]{1,128}")
            || !conversation.matches("[A-Za-z0-9_-]{1,128}")) continue;
        // The user's own messages are skipped. A message addressed to someone else is skipped.
        // Channels whose name starts with the "Arsip —" prefix are skipped.
        if (session.userId().equals(event.optString("userId"))
            || (!target.isEmpty() && !target.equals(session.userId()))
            || channel.optString("name").startsWith("Arsip —")) continue;
        // The generation is part of the key, so the same message id seen under an older session is
        // not treated as seen.
        String key = generation + ":" + id;
        if (seen.contains(key)) continue;
        // The message is marked seen before the mute check, so messages filtered out by settings
        // do not reappear after the conversation is unmuted.
        seen.add(key);
        if (!settings.accepts(
            conversation, channel.optString("type"), event.optBoolean("mentioned"))) continue;
        delivered++;
        // Counted as delivered but not posted when its conversation is open on an interactive,
        // unlocked screen.
        if (conversation.equals(ChatService.visibleChannel)
            && context.getSystemService(PowerManager.class).isInteractive()
            && !context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
          hidden = true;
          continue;
        }
        summaries.put(conversation, event);
      }
      while (seen.size() > 500) seen.remove(seen.iterator().next());
      // The seen list is saved before anything is posted, so these ids are not posted again on a
      // later call.
      session.prefs.edit().putString("notificationSeen", new JSONArray(seen).toString()).apply();
      int posted = 0;
      for (var item : summaries.entrySet()) {
        JSONObject event = item.getValue();
        JSONObject channel = event.optJSONObject("channel");
        String channelName = channel.optString("name", "Solvinia Hub");
        String detail = "Ada pesan baru";
        if (settings.bool("preview", true))
          detail = event.optString("userName") + ": " + event.optString("body");
        // For example, a 300-character preview becomes its first 240 characters plus "…".
        if (detail.length() > 240) detail = detail.substring(0, 240) + "…";
        // Shown on a secure lock screen in place of the private notification, without the sender
        // or text.
        Notification publicVersion =
            new Notification.Builder(context, MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Solvinia Hub")
                .setContentText("Ada pesan baru")
                .build();
        // Title choice, checked in order: a mention names the sender and channel. Next, a ready PO
        // with previews on gives a PO title; for example testMode "true" and testState "SHIPPED"
        // gives "Terkirim — Uji · PO " plus poNumber. Otherwise the title is the channel name.
        Notification notification =
            new Notification.Builder(context, MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(
                    event.optBoolean("mentioned")
                        ? event.optString("userName", "Rekan tim") + " menyebut Anda · " + channelName
                        : event.optString("readyPo").equals("true")
                            && settings.bool("preview", true)
                        ? (event.optString("testMode").equals("true")
                            ? event.optString("testState").equals("SHIPPED")
                                ? "Terkirim — Uji · PO "
                                : "Siap Kirim — Uji · PO "
                            : "Barang siap dikirim · PO ")
                        + event.optString("poNumber")
                        : channelName)
                .setContentText(detail)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setContentIntent(
                    open(context, item.getKey(), channelName, channel.optString("type")))
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setGroup("solvinia-chat-messages")
                .setGroupAlertBehavior(
                    posted == 0
                        ? Notification.GROUP_ALERT_ALL
                        : Notification.GROUP_ALERT_SUMMARY)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .build();
        // Using the conversation id's hash as the notification id means a newer message replaces
        // the conversation's previous notification.
        context.getSystemService(NotificationManager.class).notify(item.getKey().hashCode(), notification);
        if (settings.bool("preview", true))
          readyThumbnail(context, event, notification, generation);
        posted++;
      }
      // The tone plays only when every delivered message was hidden. If anything was posted, that
      // notification makes the sound.
      if (hidden && summaries.isEmpty()) conversationTone(context);
      if (delivered > 0) MainActivity.incomingNotification();
      return delivered;
    }
  }

  private static void readyThumbnail(
      Context context, JSONObject event, Notification base, String generation) {
    // Called after deliver has already required a channel object, so the lookup here returns
    // non-null.
    String channel = event.optJSONObject("channel").optString("id");
    String id = event.optString("id"), path = event.optString("thumbnailPath");
    // Downloads only when thumbnailPath is exactly the ready-image URL built from this event's own
    // channel and message ids.
    if (!event.optString("readyPo").equals("true")
        || !path.equals(
            "/api/team-chat/channels/"
                + channel
                + "/messages/"
                + id
                + "/ready-image?thumbnail=1")) return;
    imageWorker.submit(
        () -> {
          try {
            SessionStore latest = new SessionStore(context);
            // The generation and image policy are checked again on the worker, because the session
            // may change between queuing and running.
            if (!generation.equals(latest.generation())
                || !new ChatPreferences(context).autoImages(context)) return;
            Bitmap image =
                MediaFiles.thumbnail(
                    context,
                    MediaFiles.uri(
                        MediaFiles.download(
                            context, new ApiClient(context), path, "po-notification.webp")),
                    240);
            // Checked again after the download, since logout, disabling or turning previews off
            // may have happened meanwhile.
            if (image == null
                || !generation.equals(latest.generation())
                || !enabled(context)
                || !new ChatPreferences(context).bool("preview", true)) return;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            boolean active = false;
            // Only re-posts while the notification is still shown with this message's text, so one
            // the user dismissed is not brought back and a newer message under the same id is not
            // replaced by this older one.
            for (StatusBarNotification shown : manager.getActiveNotifications()) {
              if (shown.getId() == channel.hashCode()
                  && String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT))
                      .equals(String.valueOf(base.extras.getCharSequence(Notification.EXTRA_TEXT)))) active = true;
            }
            if (!active) return;
            manager.notify(
                channel.hashCode(),
                Notification.Builder.recoverBuilder(context, base)
                    .setLargeIcon(image)
                    .setOnlyAlertOnce(true)
                    .build());
          } catch (Exception ignored) {
          }
        });
  }

  private static void conversationTone(Context context) {
    ChatPreferences settings = new ChatPreferences(context);
    if (!settings.bool("conversationTone", true)) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel =
        manager.getNotificationChannel(ChatNotifications.MESSAGES);
    AudioManager audio = context.getSystemService(AudioManager.class);
    // The tone plays only when it would be audible through the channel anyway. This means a
    // MESSAGES channel at default importance or higher with a sound, no Do Not Disturb filter,
    // normal ringer mode and non-zero notification volume. The 1500 ms throttle must also have
    // passed.
    if (channel == null
        || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
        || channel.getSound() == null
        || manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL
        || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
        || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0
        || SystemClock.elapsedRealtime() - lastTone < 1500) return;
    try {
      // The timestamp is recorded before playing, so a failed play still throttles the next
      // attempt.
      lastTone = SystemClock.elapsedRealtime();
      Ringtone tone =
          RingtoneManager.getRingtone(context, channel.getSound());
      tone.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .build());
      tone.play();
      // The tone is stopped after 1800 ms, so a long channel sound does not play in full.
      new Handler(Looper.getMainLooper()).postDelayed(tone::stop, 1800);
    } catch (Exception ignored) {
    }
  }

  static void test(Context context) {
    channels(context);
    if (!permitted(context)) return;
    Notification notification =
        new Notification.Builder(context, MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Solvinia Hub")
            .setContentText("Suara dan notifikasi pesan berhasil diaktifkan.")
            .setContentIntent(open(context, null, null))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
    // The fixed id 43 makes repeated tests replace each other.
    context.getSystemService(NotificationManager.class).notify(43, notification);
  }

  static void settings(Context context) {
    // NEW_TASK is needed because the context may not be an Activity.
    context.startActivity(
        new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, MESSAGES)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  /**
   * Returns the first reason, in this order, why message sound would not be heard. These are the
   * same conditions conversationTone checks.
   */
  static String soundStatus(Context context) {
    channels(context);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel(MESSAGES);
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (!permitted(context)) return "Izin notifikasi belum aktif";
    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
      return "Kategori pesan diblokir di Android";
    if (channel.getSound() == null || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT)
      return "Suara pesan dinonaktifkan di Android";
    if (manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL)
      return "Mode Jangan Ganggu sedang aktif";
    if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
      return "HP sedang dalam mode senyap atau getar";
    if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
      return "Volume notifikasi HP masih nol";
    return "Suara pesan aktif";
  }
}
