/*
 * Starts Firebase Cloud Messaging when the build carries a Firebase app id and passes the device
 * token to PushCoordinator.
 */
package id.co.solvinia.chat;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebasePushClient {
  /**
   * Set before the token request and reset if that request fails, so a later initialize() call
   * retries.
   */
  private static boolean started;

  public static boolean available(Context context) {
    var id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    // A zero resource id or an empty value means there is no Firebase config, and initialization
    // is skipped.
    return id != 0 && !context.getString(id).isEmpty();
  }

  public static synchronized void initialize(Context context) {
    if (started || !available(context)) return;
    var options = FirebaseOptions.fromResource(context);
    if (options == null) return;
    // Reuses an already registered app instead of initializing a second one.
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context, options);
    started = true;
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    FirebaseMessaging.getInstance().getToken()
      .addOnSuccessListener(token -> PushCoordinator.tokenChanged(context, token))
      .addOnFailureListener(error -> {
        // Stores a status message in the session preferences when the token can't be fetched.
        new SessionStore(context).prefs.edit()
          .putString("pushStatus", "Layanan notifikasi belum tersambung").apply();
        synchronized (FirebasePushClient.class) { started = false; }
      });
  }
}
