/*
 * Locks an activity behind the device's screen lock when the "appLock" preference is on and a user
 * is logged in. The unlock time and an owner string (generation, user id, server) are static, so
 * every AppLock in the process shares them. The activity calls resume() and pause(), passes
 * credential results to result(), and calls close() when finished. A return within 30 seconds of
 * leaving, for the same owner, skips the prompt; otherwise a full-screen dialog appears and a
 * biometric or credential prompt is started.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.Toast;

final class AppLock {
  private final Activity activity;
  /**
   * Request code for the credential activity; result() ignores other codes, and the biometric
   * callbacks reuse it.
   */
  static final int CREDENTIAL=951;
  private static long unlockedAt;
  private static String unlockedOwner="";
  /**
   * Runs on every successful unlock, before that prompt's own one-shot success action.
   */
  private Runnable onSuccess,unlocked=()->{};
  private Dialog gate;
  private android.os.CancellationSignal cancellation;
  /**
   * resumedUnlocked holds from an unlocked resume until the next pause, so required() stays false
   * for that foreground stretch. prompting stops stacked prompts, and closed drops late biometric
   * callbacks.
   */
  private boolean resumedUnlocked,prompting,closed;

  AppLock(Activity activity){this.activity=activity;}
  void onUnlocked(Runnable action){unlocked=action;}
  static void reset(){unlockedAt=0;unlockedOwner="";}
  /**
   * A change of account, server or generation gives a different owner, so an earlier unlock no
   * longer counts.
   */
  private String owner(){SessionStore store=new SessionStore(activity);return store.generation()+":"+store.userId()+":"+store.server();}
  void privacy(){if(new ChatPreferences(activity).bool("appLock",false))activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);else activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);}
  /**
   * If the lock is on but the device has no secure screen lock, the preference is turned off and
   * the gate removed. Otherwise it locks when the owner differs or more than 30000 ms have passed:
   * left at 100000 ms and back at 125000 ms stays open, back at 131000 ms locks.
   */
  boolean required(){SessionStore store=new SessionStore(activity);ChatPreferences preferences=new ChatPreferences(activity);if(preferences.bool("appLock",false)&&!activity.getSystemService(KeyguardManager.class).isDeviceSecure()){preferences.put("appLock",false);if(gate!=null){gate.dismiss();gate=null;}return false;}return store.loggedIn()&&preferences.bool("appLock",false)&&!resumedUnlocked&&(!owner().equals(unlockedOwner)||SystemClock.elapsedRealtime()-unlockedAt>30000);}
  /**
   * Leaving while the gate shows or a prompt is open does not renew the unlock window.
   */
  void pause(){if(gate==null&&!prompting&&owner().equals(unlockedOwner))unlockedAt=SystemClock.elapsedRealtime();resumedUnlocked=false;}
  void resume(){boolean lock=required();privacy();if(lock)showGate();else resumedUnlocked=true;}
  boolean blocked(){return gate!=null||required();}

  void authenticate(Runnable success){
    // A second call while a prompt is open is dropped along with its success action.
    if(prompting)return;
    KeyguardManager manager=activity.getSystemService(KeyguardManager.class);
    // Without a secure screen lock only a toast is shown and prompting stays false.
    if(!manager.isDeviceSecure()){Toast.makeText(activity,"Aktifkan PIN, pola atau sidik jari pada kunci layar HP terlebih dahulu.",Toast.LENGTH_LONG).show();return;}
    prompting=true;onSuccess=success;
    if(android.os.Build.VERSION.SDK_INT>=30){
      cancellation=new android.os.CancellationSignal();
      new android.hardware.biometrics.BiometricPrompt.Builder(activity)
          .setTitle("Buka Obrolan Tim").setDescription("Gunakan kunci layar HP Anda.")
          .setAllowedAuthenticators(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK|android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL).build()
          .authenticate(cancellation,activity.getMainExecutor(),new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback(){
            // User cancels arrive as errors and are handled as RESULT_CANCELED.
            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result){if(!closed)result(CREDENTIAL,Activity.RESULT_OK);}
            public void onAuthenticationError(int code,CharSequence value){if(!closed)result(CREDENTIAL,Activity.RESULT_CANCELED);}
          });
    } else activity.startActivityForResult(manager.createConfirmDeviceCredentialIntent("Buka Obrolan Tim","Gunakan kunci layar HP Anda."),CREDENTIAL);
  }
  /**
   * On success the time and owner are recorded and onSuccess is cleared before running. On failure
   * the gate is shown again only if still required; a gate already showing is kept and not
   * re-prompted, leaving the button to retry.
   */
  void result(int request,int outcome){if(request!=CREDENTIAL)return;prompting=false;if(outcome==Activity.RESULT_OK){unlockedAt=SystemClock.elapsedRealtime();unlockedOwner=owner();resumedUnlocked=true;Runnable done=onSuccess;onSuccess=null;if(gate!=null){gate.dismiss();gate=null;}unlocked.run();if(done!=null)done.run();}else{onSuccess=null;if(required())showGate();}}
  /**
   * The dialog fills the screen, cannot be dismissed by back, blocks screenshots, and starts a
   * prompt at once; its button starts another.
   */
  private void showGate(){if(gate!=null&&gate.isShowing())return;ChatStyle style=new ChatStyle(activity);LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setGravity(android.view.Gravity.CENTER);root.setPadding(style.dp(28),style.dp(28),style.dp(28),style.dp(28));root.setBackgroundColor(style.surface);root.addView(style.text("Obrolan Tim terkunci",22,style.onSurface));root.addView(style.text("Buka dengan kunci layar HP Anda.",16,style.onSurface));root.addView(style.button("Buka chat",true,()->authenticate(()->{})));gate=new Dialog(activity);gate.setContentView(root);gate.setCancelable(false);gate.show();gate.getWindow().setLayout(-1,-1);gate.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);authenticate(()->{});}
  /**
   * Cancels an open biometric prompt; the closed flag makes any later callback do nothing.
   */
  void close(){closed=true;if(cancellation!=null)cancellation.cancel();if(gate!=null){gate.dismiss();gate=null;}}
}
