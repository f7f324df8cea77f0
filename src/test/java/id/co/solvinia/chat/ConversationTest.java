/*
 * Robolectric tests that drive MainActivity's chat tab against the replacement server, signed in
 * as one of two seeded accounts, and check what the list, the open conversation, the resources
 * panel and the shipping sheet show, plus the JSON the server holds afterwards. Each test signs
 * in, launches, opens a conversation by clicking its list row, and waits with until before
 * asserting, because lists, messages and panels fill in after the click. The private helpers
 * locate views by text, by content description or by class.
 */
package id.co.solvinia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ConversationTest extends AppTest {
    /**
     * PO is the list title of the project conversation and is used both to find its row and to
     * open it.
     */
    private static final String BUDI = "budi@solvinia.test", DEWI = "dewi@solvinia.test", PO = "PO 4521 · Seragam Batik Kantor";

    /**
     * Signs in before launching, then switches to the chat tab; callers still have to wait for
     * rows before reading them.
     */
    private MainActivity chat(String email, String password) throws Exception {
        signIn(email, password);
        MainActivity activity = launch();
        activity.showTab("chat");
        return activity;
    }

    /** Opens a conversation from the list and waits for one of its messages. */
    private void open(String title, String message) {
        // The list fills in after launch, so the row is clicked only once its title shows, and the
        // method returns only after a known message of that conversation is on screen.
        until(() -> shows(screen(), title));
        click(screen(), title);
        until(() -> shows(screen(), message));
    }

    /** Opens the media, files and info panel and returns its content. */
    private View panel() {
        // idle lets the click's dialog be created before dialog() reads it.
        described(screen(), "Media, berkas dan info").performClick();
        idle();
        return dialog();
    }

    /**
     * Returns the first view whose content description matches, or null when there is none, which
     * lets callers poll with until.
     */
    private static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order, with the root itself checked first, so the first match in
        // child order wins; null when nothing matches.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { T found = find(((ViewGroup) root).getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    /** The unread count on the list row titled title, "" without one. */
    private String badge(String title) {
        // Climbs two parents from the title text to reach the row, then searches only that row, so
        // a badge on another row is never picked up; a row without an UnreadCountView gives "".
        UnreadCountView count = find((View) text(screen(), title).getParent().getParent(), UnreadCountView.class);
        return count == null ? "" : count.getText().toString();
    }

    @Test public void listShowsConversationsWithUnreadCounts() throws Exception {
        // As Dewi: three unread in the PO chat, one from Budi, none in Tim Solvinia; a group row's
        // preview puts the sender's name before the text.
        chat(DEWI, "dewi12345");
        until(() -> shows(screen(), PO));
        assertEquals("3", badge(PO));
        assertEquals("1", badge("Budi Santoso"));
        assertEquals("", badge("Tim Solvinia"));
        assertTrue(shows(screen(), "Sari Wulandari: Rekap invoice bulan ini"));
    }

    @Test public void sendsMessageWithMention() throws Exception {
        MainActivity activity = chat(BUDI, "budi12345");
        // Waits for the badge as well as the row, so the unread count of 3 has loaded before
        // opening the conversation clears it.
        until(() -> shows(screen(), "Tim Solvinia") && badge("Tim Solvinia").equals("3"));
        open("Tim Solvinia", "Rekap invoice bulan ini");
        // While a conversation is open, visibleChannel holds its id; after closeOverlay it goes
        // back to "".
        assertEquals("ch-tim", ChatService.visibleChannel);
        EditText input = find(screen(), EditText.class);
        input.setText("Tolong cek ");
        // Moving the cursor to the end before appending "@Sa" puts the typed trigger right at the
        // caret, where the suggestion for Sari appears.
        input.setSelection(input.length());
        input.getText().append("@Sa");
        until(() -> described(screen(), "Sebut Sari Wulandari") != null);
        // Picking the suggestion turns "@Sa" into "@Sari Wulandari"; "ya" is then appended after
        // it.
        described(screen(), "Sebut Sari Wulandari").performClick();
        input.getText().append("ya");
        click(screen(), "Kirim");
        // The input is emptied once the send goes through, and the message shows with the mention
        // written out in full.
        until(() -> input.length() == 0 && shows(screen(), "Tolong cek @Sari Wulandari ya"));
        // The server's page lists messages oldest first, so the message just sent is the last
        // item.
        JSONArray items = ((JSONObject) new ApiClient(context).json("GET", "/api/team-chat/channels/ch-tim/messages?take=50", null)).getJSONArray("items");
        JSONObject sent = items.getJSONObject(items.length() - 1), mention = sent.getJSONArray("mentions").getJSONObject(0);
        assertEquals("Tolong cek @Sari Wulandari ya", sent.getString("body"));
        // "Tolong cek " is 11 characters, so the mention starts at 11; "@Sari Wulandari" is 15
        // characters, so it ends at 26, exclusive.
        assertEquals("u-sari 11 26", mention.getString("userId") + " " + mention.getInt("start") + " " + mention.getInt("end"));
        activity.closeOverlay();
        assertEquals("", ChatService.visibleChannel);
        // Back on the list, the row previews Budi's own message with his name; his own messages
        // never count as unread, so the badge is gone.
        until(() -> shows(screen(), "Budi Santoso: Tolong cek @Sari Wulandari ya"));
        assertEquals("", badge("Tim Solvinia"));
    }

    @Test public void resourcesShowMediaAndPins() throws Exception {
        chat(BUDI, "budi12345");
        open("Tim Solvinia", "Rekap invoice bulan ini");
        View panel = panel();
        // The panel opens on media, where the sample image is listed; the Info tab shows the two
        // pinned messages.
        until(() -> shows(panel, "foto-sampel-batik.png"));
        click(panel, "Info");
        until(() -> shows(panel, "Pesan disematkan · 2") && shows(panel, "Jadwal produksi minggu ini"));
    }

    /** Thumbnails load once on screen; Robolectric reports the panel's window as hidden until told. */
    @Test public void imagePolicyDecidesWhetherThumbnailsAreFetched() throws Exception {
        // Fetched thumbnails land in the attachments folder of the cache directory, so its
        // contents show whether any download happened.
        File thumbnails = new File(context.getCacheDir(), "attachments");
        // The preference is written before launching, so the first panel opens under "never".
        new ChatPreferences(context).put("imageDownload", "never");
        chat(BUDI, "budi12345");
        open("Tim Solvinia", "Rekap invoice bulan ini");
        View panel = panel();
        panel.getViewRootImpl().dispatchAppVisibility(true);
        until(() -> shows(panel, "foto-sampel-batik.png"));
        idle();
        // list() gives null when the folder does not exist yet, which counts as empty here.
        assertTrue(thumbnails.list() == null || thumbnails.list().length == 0);
        // The first panel is dismissed and the policy switched to "always" before reopening, so
        // the second panel must fetch thumbnails.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        new ChatPreferences(context).put("imageDownload", "always");
        View again = panel();
        again.getViewRootImpl().dispatchAppVisibility(true);
        until(() -> thumbnails.list() != null && thumbnails.list().length > 0);
    }

    @Test public void infoShowsProjectProductionAndClient() throws Exception {
        chat(BUDI, "budi12345");
        open(PO, "Siap, nanti saya ambil tugasnya.");
        View panel = panel();
        click(panel, "Info");
        until(() -> shows(panel, "Rincian produksi"));
        assertTrue(shows(panel, "PT Maju Bersama") && shows(panel, "Siap kirim") && shows(panel, "100%"));
        // The documents section opens first, then a document is chosen; that starts a VIEW
        // activity for a content URI whose data must not be empty.
        click(panel, "Dokumen pesanan · 2");
        click(panel, "Desain final");
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity to take on
        // the next line.
        until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent document = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        try (InputStream input = context.getContentResolver().openInputStream(document.getData())) { assertTrue(input.readAllBytes().length > 0); }
        // The first item of the conversation menu opens a dialog that must list Hendra Gunawan.
        described(screen(), "Menu percakapan").performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        until(() -> dialog() != null && shows(dialog(), "Hendra Gunawan"));
    }

    @Test public void readyPoOpensShippingAndFollowupChangesIt() throws Exception {
        chat(BUDI, "budi12345");
        open(PO, "Barang siap dikirim PO 4521");
        click(screen(), "Tindak lanjut pengiriman");
        // The shipping sheet is the newest dialog; its decor view serves as the root for every
        // later search, including after confirm dialogs open over it.
        Dialog shipping = ShadowDialog.getLatestDialog();
        View sheet = shipping.getWindow().getDecorView();
        until(() -> shows(sheet, "Perbarui tindak lanjut"));
        click(sheet, "Perbarui tindak lanjut");
        ((TextView) described(sheet, "Catatan tindak lanjut")).setText("Pelunasan dijadwalkan Jumat");
        click(sheet, "Simpan tindak lanjut");
        // Saving asks for confirmation in a separate AlertDialog, and its positive button is what
        // submits the follow-up.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> shows(sheet, "Tindak lanjut diperbarui") && shows(sheet, "Pelunasan dijadwalkan Jumat"));
        // Cancelling a client search that found nothing shows the destination as it was.
        click(sheet, "Minta kirim");
        until(() -> shows(sheet, "Tujuan pengiriman lengkap dari CRM."));
        click(sheet, "Ubah tautan klien CRM");
        ((EditText) described(sheet, "Cari klien CRM")).setText("Tidak ada");
        click(sheet, "Cari klien");
        until(() -> shows(sheet, "Klien tidak ditemukan"));
        click(sheet, "Batal menautkan");
        assertTrue(shows(sheet, "Tujuan pengiriman lengkap dari CRM.") && !shows(sheet, "Klien tidak ditemukan"));
        // A submission that the ended session drops still leaves the dialog free to close.
        click(sheet, "Kembali");
        click(sheet, "Perbarui tindak lanjut");
        click(sheet, "Simpan tindak lanjut");
        // The session is cleared after the sheet is ready but before confirming, so the submission
        // runs without a session.
        new SessionStore(context).clear();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Tutup is disabled while a submission is pending; waiting for it to be enabled shows that
        // the dropped submission released the sheet.
        until(() -> text(sheet, "Tutup").isEnabled());
        click(sheet, "Tutup");
        assertFalse(shipping.isShowing());
    }

    @Test public void notificationForAnotherAccountOpensNothing() throws Exception {
        signIn(BUDI, "budi12345");
        // The notification scope comes from Budi's current session, so only the account extra
        // differs between the two launches.
        Intent intent = new Intent(context, MainActivity.class).putExtra("channelId", "ch-tim").putExtra("channelName", "Tim Solvinia").putExtra("channelType", "GROUP")
            .putExtra("notificationScope", PushCoordinator.scope(new SessionStore(context))).putExtra("notificationAccount", "u-dewi");
        // The activity is built directly with the intent so the extras arrive at creation, unlike
        // launch().
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        // With the notification addressed to u-dewi while Budi is signed in, no conversation
        // opens; the same intent for u-budi, delivered through newIntent, opens it.
        assertNull(find(screen(), ConversationView.class));
        controller.newIntent(new Intent(intent).putExtra("notificationAccount", "u-budi"));
        assertNotNull(find(screen(), ConversationView.class));
    }
}
