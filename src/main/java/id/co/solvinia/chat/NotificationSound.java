/*
 * Creates the app's message notification channel once, carrying settings over from the older
 * channel id. Because a channel's sound cannot change after creation, channels only creates
 * MESSAGES when it does not exist yet. create then copies LEGACY's settings when that channel is
 * present, and keepSound decides whether the old sound stays or the bundled sound from uri
 * replaces it.
 */
package id.co.solvinia.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/** Centralized ownership of the Solvinia notification channels and preference guard. */
final class NotificationSound {
    /** Current app-owned default. Channel sound URIs are immutable after creation. */
    static final String MESSAGES = "solvinia-messages-triad-v1";
    /** Older channel whose settings are carried over to the current one. */
    static final String LEGACY = "solvinia-messages";

    /**
     * Points at a bundled sound under a content authority built from the app's package name.
     */
    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName()
            + ".notification-sounds/tiga-denting.wav");
    }

    static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    /**
     * The old sound is kept when it is silent (null), when the API level is below 30
     * (hasUserSetSound needs API 30) or when the user chose it. With no previous channel, the
     * bundled sound is used.
     */
    static boolean keepSound(NotificationChannel previous) {
        if (previous == null) return false;
        Uri current = previous.getSound();
        if (current == null) return true;
        if (Build.VERSION.SDK_INT < 30 || previous.hasUserSetSound()) return true;
        // A channel still on the OS default moves to the bundled sound; any other choice is kept.
        return !RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(current);
    }

    static NotificationChannel create(
        Context context, String id, NotificationChannel previous) {
        // A new channel starts at high importance; a migrated channel keeps the importance the
        // user left it at.
        NotificationChannel channel = new NotificationChannel(
            id, "Pesan Solvinia Hub",
            previous == null ? NotificationManager.IMPORTANCE_HIGH : previous.getImportance());
        channel.setDescription(
            "Suara bawaan Tiga Denting untuk pesan Solvinia Hub. "
                + "Pilihan suara dan senyap Anda tetap berlaku.");
        boolean keep = keepSound(previous);
        channel.setSound(keep ? previous.getSound() : uri(context),
            keep ? previous.getAudioAttributes() : attributes());
        if (previous == null) {
            // The vibration pattern means no delay, 180 ms on, 100 ms off, then 180 ms on.
            channel.setVibrationPattern(new long[] { 0, 180, 100, 180 });
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            return channel;
        }
        // The remaining user-adjustable settings are copied so the migration does not reset them.
        channel.setGroup(previous.getGroup());
        channel.setShowBadge(previous.canShowBadge());
        channel.enableLights(previous.shouldShowLights());
        channel.setLightColor(previous.getLightColor());
        channel.setLockscreenVisibility(previous.getLockscreenVisibility());
        channel.setBypassDnd(previous.canBypassDnd());
        if (previous.getVibrationPattern() != null) {
            channel.setVibrationPattern(previous.getVibrationPattern());
        }
        // The vibration-effect getter exists only from API 36.
        if (Build.VERSION.SDK_INT >= 36 && previous.getVibrationEffect() != null) {
            channel.setVibrationEffect(previous.getVibrationEffect());
        }
        // This is called after the pattern setters, so the old channel's vibrate on/off setting is
        // what the new channel keeps.
        channel.enableVibration(previous.shouldVibrate());
        return channel;
    }

    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is never rebuilt, so changes to create reach only installs that do
        // not have the MESSAGES channel yet.
        if (manager.getNotificationChannel(MESSAGES) == null) {
            NotificationChannel previous = manager.getNotificationChannel(LEGACY);
            manager.createNotificationChannel(create(context, MESSAGES, previous));
        }
    }

}
