/*
 * Receives Firebase Messaging callbacks and passes new tokens, and each message's string data
 * payload wrapped as a JSONObject, to PushCoordinator.
 */
package id.co.solvinia.chat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public final class FirebasePushService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) {
    PushCoordinator.tokenChanged(this, token);
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    PushCoordinator.receive(this, new JSONObject(message.getData()));
  }
}
