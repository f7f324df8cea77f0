/*
 * Robolectric tests that drive MainActivity's settings screen against the test server. Every test
 * goes through settings(), which grants the notification permission, signs in, launches and opens
 * settings. Each test then clicks labelled rows and checks the result: notifications, push
 * registration, the update dialog, the app lock, text size or stock search. posted() reads
 * notifications from the shadow NotificationManager and filters them by title. In the two
 * notification tests the toggle is clicked first, and the started-service intent it produces is
 * what the poll test builds ChatService from.
 */
package id.co.solvinia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    /**
     * The two test accounts: Budi is the signed-in user in most tests, and Dewi sends the messages
     * he should be notified about, except in the stock test, where she signs in.
     */
    private static final String BUDI = "budi@solvinia.test", DEWI = "dewi@solvinia.test";

    /**
     * Grants POST_NOTIFICATIONS on the shadow application before launch, so the app already holds
     * the runtime notification permission when settings opens; returns the activity with settings
     * shown.
     */
    private MainActivity settings(String email, String password) throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn(email, password);
        MainActivity activity = launch();
        activity.openSettings();
        return activity;
    }

    /**
     * Returns every notification currently in the shadow NotificationManager whose EXTRA_TITLE
     * equals the given title, in the shadow's order; the list is empty when none match.
     */
    private List<Notification> posted(String title) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
            .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    /**
     * Turning on message notifications starts ChatService, and the test takes that started intent.
     * Dewi posts a message, then Budi posts his own, and the service is run until a notification
     * titled with the channel name appears.
     */
    @Test public void notificationsOnPollOthersMessages() throws Exception {
        settings(BUDI, "budi12345");
        click(screen(), "Notifikasi pesan");
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(ChatService.class.getName(), started.getComponent().getClassName());
        server.postMessage("ch-tim", DEWI, "Rapat dimajukan jam 9");
        server.postMessage("ch-tim", BUDI, "Siap, saya hadir");
        // startCommand(0, 1) delivers the captured intent with flags 0 and start id 1.
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, started).create().startCommand(0, 1);
        until(() -> !posted("Tim Solvinia").isEmpty());
        Notification shown = posted("Tim Solvinia").get(0);
        // One notification per conversation; Budi's own later message did not replace Dewi's.
        assertEquals("Dewi Lestari: Rapat dimajukan jam 9", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent must carry channelId ch-tim.
        assertEquals("ch-tim", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("channelId"));
        // Destroying the service ends its lifecycle before the test returns.
        service.destroy();
    }

    /**
     * A genuine push payload is copied twice: one copy names another recipient and the other
     * carries a different scope. Neither copy may post anything, while the unmodified payload
     * posts Dewi's message.
     */
    @Test public void pushForThisUserAndServerOnly() throws Exception {
        settings(BUDI, "budi12345");
        click(screen(), "Notifikasi pesan");
        Robolectric.buildService(FirebasePushService.class).create().get().onNewToken("token-budi");
        // Called directly so the token given to onNewToken is registered with the server before
        // push data for Budi is built.
        PushCoordinator.synchronize(context);
        JSONObject message = server.postMessage("ch-tim", DEWI, "Kain sudah datang");
        Map<String, String> data = server.pushData(message.getString("id"), BUDI);
        FirebasePushService push = Robolectric.buildService(FirebasePushService.class).create().get();
        Map<String, String> other = new HashMap<>(data), elsewhere = new HashMap<>(data);
        other.put("recipientId", "u-sari");
        elsewhere.put("scope", "0".repeat(64));
        push.onMessageReceived(new RemoteMessage.Builder("hub@fcm").setData(other).build());
        push.onMessageReceived(new RemoteMessage.Builder("hub@fcm").setData(elsewhere).build());
        assertTrue(posted("Tim Solvinia").isEmpty());
        push.onMessageReceived(new RemoteMessage.Builder("hub@fcm").setData(data).build());
        assertEquals("Dewi Lestari: Kain sudah datang", posted("Tim Solvinia").get(0).extras.getString(Notification.EXTRA_TEXT));

        // A ready-PO thumbnail that lands after a newer message of its conversation leaves the newer one shown.
        new ChatPreferences(context).put("imageDownload", "always");
        // imageWorker is a private static ExecutorService in ChatNotifications; reflection reaches
        // it so the test can block it.
        Field field = ChatNotifications.class.getDeclaredField("imageWorker");
        field.setAccessible(true);
        ExecutorService thumbnails = (ExecutorService) field.get(null);
        CountDownLatch gate = new CountDownLatch(1);
        // This task waits on the latch, holding the worker so that the thumbnail job queued by the
        // ready-PO push sits behind it until gate opens.
        thumbnails.submit(() -> { gate.await(); return null; });
        JSONObject ready = server.announceReady("p-4521", 120);
        push.onMessageReceived(new RemoteMessage.Builder("hub@fcm").setData(server.pushData(ready.getString("id"), BUDI)).build());
        JSONObject newer = server.postMessage("ch-po-4521", DEWI, "Kurir datang jam 3");
        push.onMessageReceived(new RemoteMessage.Builder("hub@fcm").setData(server.pushData(newer.getString("id"), BUDI)).build());
        gate.countDown();
        // Submitting an empty task and waiting on it drains the jobs queued before it, so the
        // delayed thumbnail has been handled before the assertion.
        thumbnails.submit(() -> null).get();
        // The conversation's notification is looked up under the id "ch-po-4521".hashCode().
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification("ch-po-4521".hashCode());
        assertEquals("Dewi Lestari: Kurir datang jam 3", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Without google_app_id PushCoordinator.schedule is a no-op, so the job's synchronize runs directly. */
    @Test public void pushSyncRegistersTheDevice() throws Exception {
        settings(BUDI, "budi12345");
        click(screen(), "Notifikasi pesan");
        Robolectric.buildService(FirebasePushService.class).create().get().onNewToken("token-baru");
        // synchronize returns false here, yet the registration still reaches the server. The
        // stored record then holds the new token, enabled true and the scope computed from the
        // session.
        assertFalse(PushCoordinator.synchronize(context));
        JSONObject device = server.pushRegistration(BUDI);
        assertEquals("token-baru", device.getString("token"));
        assertTrue(device.getBoolean("enabled"));
        assertEquals(PushCoordinator.scope(new SessionStore(context)), device.getString("scope"));
        assertEquals("Notifikasi latar aktif", new SessionStore(context).prefs.getString("pushStatus", ""));
    }

    /**
     * release(2, "1.1.0") publishes a newer release on the server, and windowFocusChanged(true)
     * gives the activity window focus before the help row is clicked.
     */
    @Test public void updateOfferedAndDownloadVerified() throws Exception {
        server.release(2, "1.1.0");
        settings(BUDI, "budi12345");
        controller.windowFocusChanged(true);
        click(screen(), "Bantuan & pembaruan");
        until(() -> dialog() != null && shows(dialog(), "Solvinia Hub 1.1.0 tersedia"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Size and SHA-256 pass; Robolectric can't read the stub's package, so the identity check stops it.
        until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return dialog() != null && shows(dialog(), "Pembaruan belum berhasil"); });
        // The failure dialog explains that the downloaded file is not a Solvinia Hub update.
        assertTrue(shows(dialog(), "bukan pembaruan Solvinia Hub"));
    }

    /**
     * The first click, with no secure screen lock, only shows a toast. Once the keyguard reports
     * secure, the click sets appLock. A resume then shows the lock dialog until the credential
     * result arrives. A 10 s pause stays unlocked and a 31 s pause locks again, so the grace
     * window lies between those two times.
     */
    @Test public void appLockGatesAfterThirtySeconds() throws Exception {
        settings(BUDI, "budi12345");
        click(screen(), "Kunci aplikasi");
        assertEquals("Aktifkan PIN, pola atau sidik jari pada kunci layar HP terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        click(screen(), "Kunci aplikasi");
        assertTrue(new ChatPreferences(context).bool("appLock", false));
        controller.pause().resume();
        assertTrue(shows(dialog(), "Obrolan Tim terkunci"));
        controller.get().lock.result(AppLock.CREDENTIAL, Activity.RESULT_OK); // the screen lock prompt succeeds
        assertTrue(dialog() == null);
        controller.pause();
        // Advances the main looper's clock by 10 s, which is inside the grace window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.resume();
        assertTrue(dialog() == null || !shows(dialog(), "Obrolan Tim terkunci"));
        controller.pause();
        // 31 s is past the window, so the next resume shows the lock again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        controller.resume();
        assertTrue(shows(dialog(), "Obrolan Tim terkunci"));
    }

    /**
     * "Terbesar" scales text by 1.3, so the settings row grows from its measured size. After back
     * recreates the activity, the hub's 13 sp Beranda label becomes 13 × 1.3 = 16.9 sp, converted
     * to pixels with the display metrics, checked within 0.5 px.
     */
    @Test public void largestTextEnlargesTheScreens() throws Exception {
        settings(BUDI, "budi12345");
        float before = text(screen(), "Kunci aplikasi").getTextSize();
        click(screen(), "Terbesar");
        assertEquals(before * 1.3f, text(screen(), "Kunci aplikasi").getTextSize(), 0.5f);
        // Leaving settings recreates the activity, so the hub is rebuilt at the new size.
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13 * 1.3f, context.getResources().getDisplayMetrics()), text(screen(), "Beranda").getTextSize(), 0.5f);
    }

    /**
     * Dewi searches "Ofissio" and expects 3 results. She opens one product, whose detail shows 34
     * pcs in total, and returns to the list. Back then leaves stock search for settings, where the
     * stock row shows again.
     */
    @Test public void stockSearchShowsResultsAndDetail() throws Exception {
        settings(DEWI, "dewi12345");
        click(screen(), "Stok produk Ofissio");
        EditText query = find(screen(), EditText.class);
        query.setText("Ofissio");
        // The search is triggered through the keyboard's search action rather than a button.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> shows(screen(), "3 hasil"));
        click(screen(), "Polo Ofissio DryFit");
        until(() -> shows(screen(), "Total tersedia: 34 pcs"));
        click(screen(), "Kembali ke hasil pencarian");
        assertTrue(shows(screen(), "Kemeja Kerja Ofissio Slim"));
        controller.get().onBackPressed();
        assertTrue(shows(screen(), "Stok produk Ofissio"));
    }

    /**
     * Depth-first, pre-order search that includes root itself. It returns the first view that is
     * an instance of type, or null if the tree has none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { T found = find(((ViewGroup) root).getChildAt(i), type); if (found != null) return found; }
        return null;
    }
}
