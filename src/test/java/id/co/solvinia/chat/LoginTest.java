/*
 * Exercises MainActivity's sign-in screen against the inherited test server: wrong, empty and
 * correct credentials, the connection dialog that sets or resets the server address, account
 * activation opened from that dialog, sign-out, and a session revoked on the server. type fills
 * the two login fields by resource id, and fields collects a dialog's EditTexts in tree order so
 * that dialog inputs are addressed by index. Assertions read the stored session through
 * activity.api.store once the screen has changed.
 */
package id.co.solvinia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {
    /**
     * Set by each test from launch so its assertions read that activity's session store.
     */
    private MainActivity activity;

    /**
     * Each call overwrites both fields before pressing "Masuk", so earlier input never carries
     * over.
     */
    private void type(String email, String password) {
        View root = screen();
        ((EditText) root.findViewById(R.id.login_username)).setText(email);
        ((EditText) root.findViewById(R.id.login_password)).setText(password);
        click(root, "Masuk");
    }

    /**
     * Depth-first and including hidden fields, so each index stays stable for a given dialog
     * layout.
     */
    private static List<EditText> fields(View root) {
        List<EditText> found = new ArrayList<>();
        if (root instanceof EditText) found.add((EditText) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(fields(((ViewGroup) root).getChildAt(i)));
        return found;
    }

    /** Opens "Pengaturan koneksi" and returns its dialog. */
    private AlertDialog connection() {
        click(screen(), "Pengaturan koneksi");
        // The latest dialog is read right after the click, so it is the one that click opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void startsToTheSignInScreen() {
        View root = launch().getWindow().getDecorView();
        assertNotNull(root.findViewById(R.id.login_username));
        assertNotNull(root.findViewById(R.id.login_password));
        assertTrue(shows(root, "Masuk"));
    }

    @Test public void signsInWithTheRightPasswordAndShowsTheServersMessageForAWrongOne() {
        activity = launch();
        type("budi@solvinia.test", "salah123");
        // A wrong password shows the server's message and leaves no session.
        until(() -> shows(screen(), "Email atau kata sandi salah."));
        assertFalse(activity.api.store.loggedIn());
        // Empty fields are checked without waiting, so the message must already be on screen when
        // click returns.
        type("", "");
        assertTrue(shows(screen(), "Lengkapi data masuk."));
        type("budi@solvinia.test", "budi12345");
        until(() -> shows(screen(), "Beranda"));
        // The correct password reaches the home screen and stores budi's user id.
        assertEquals("u-budi", activity.api.store.userId());
    }

    @Test public void appliesAServerAndRefusesOneThePolicyRejects() {
        activity = launch();
        AlertDialog dialog = connection();
        // Plain http to a host that is not on this device is refused with a message, and the
        // stored server stays at the test origin.
        fields(dialog.getWindow().getDecorView()).get(0).setText("http://server.contoh");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        until(() -> shows(screen(), "Gunakan alamat https"));
        assertEquals(server.origin(), activity.api.store.server());
        dialog = connection();
        fields(dialog.getWindow().getDecorView()).get(0).setText("https://Chat.Contoh.id/");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Accepted at once and stored normalized: the host in lower case and the trailing slash
        // dropped.
        assertEquals("https://chat.contoh.id", activity.api.store.server());
        // The neutral button resets the address to the build's default server.
        press(connection(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(BuildConfig.DEFAULT_SERVER, activity.api.store.server());
    }

    @Test public void activatesAnAccountThenSignsIn() {
        activity = launch();
        // The negative button opens the activation dialog, whose three fields are the email, the
        // activation code and the new password, in that order.
        press(connection(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> form = fields(dialog.getWindow().getDecorView());
        form.get(0).setText("tono@solvinia.test");
        form.get(1).setText("482913");
        form.get(2).setText("tono-baru-1");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        until(() -> activity.api.store.loggedIn() && shows(screen(), "Beranda"));
        // Activation signs the account in directly, with no separate sign-in step.
        assertEquals("u-tono", activity.api.store.userId());
    }

    @Test public void signOutClearsTheSessionAndShowsTheSignInScreen() throws Exception {
        signIn("dewi@solvinia.test", "dewi12345");
        activity = launch();
        until(() -> shows(screen(), "Beranda"));
        activity.signOut();
        until(() -> screen().findViewById(R.id.login_username) != null);
        assertFalse(activity.api.store.loggedIn());
        // Sign-out clears the session but keeps the chosen server address.
        assertEquals(server.origin(), activity.api.store.server());
    }

    @Test public void aRefusedRefreshWhileTheHubIsShownEndsOnTheSignInScreen() throws Exception {
        signIn("dewi@solvinia.test", "dewi12345");
        activity = launch();
        until(() -> shows(screen(), "Beranda"));
        server.revokeSessions("dewi@solvinia.test");
        // With the sessions revoked, opening the chat makes the app's next request fail, and the
        // app must return to the sign-in screen.
        click(screen(), "Chat");
        until(() -> screen().findViewById(R.id.login_username) != null);
        // The same activity instance shows the sign-in screen; the controller did not recreate it.
        assertTrue(activity == controller.get());
        assertEquals(server.origin(), activity.api.store.server());
    }
}
