/*
 * Drives MainActivity's hub through Robolectric against the server object inherited from AppTest:
 * each test signs in, launches, waits with until for asynchronous loads, then reads the visible
 * view tree. Small static searches (described, find, count, after, press) walk the decor view
 * depth-first and match shown views by content description, type or text. later moves the main
 * looper's clock so that posted delayed work runs. Several tests change server state mid-test
 * (posting a message, adding updates, revoking sessions) to check that the UI follows.
 * PostingWebView replaces WebView.postUrl so that the CRM workspace's entry request can be
 * inspected and replayed over real HTTP.
 */
package id.co.solvinia.chat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The hub shell in MainActivity: home, project list, project form, notification centre, updates and the CRM workspace. */
public class HubTest extends AppTest {
    /** Robolectric's WebView does no HTTP: this keeps what HubCrmActivity posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so the test can read what any shadowed WebView posted; the CRM test sets url to
         * null first and then waits for it to become non-null.
         */
        static String url, data;
        /**
         * Decodes the body as UTF-8 so it can be matched by a regex and later re-sent byte for
         * byte with getBytes(UTF_8).
         */
        @Implementation protected void postUrl(String url, byte[] data) { PostingWebView.url = url; PostingWebView.data = new String(data, UTF_8); }
    }

    /**
     * Depth-first search for the first shown view whose content description equals description, or
     * null. String.valueOf turns a missing description into "null", so a view without one matches
     * only the text "null".
     */
    static View described(View root, String description) {
        // isShown also requires every ancestor to be visible, so a view with the same description
        // on a hidden screen is skipped.
        if (root.isShown() && description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { View found = described(((ViewGroup) root).getChildAt(i), description); if (found != null) return found; }
        return null;
    }

    /** The shown view of that type, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // The first match in tree order wins, so when several shown views have the type, the
        // earliest child is returned; children of a hidden view are never shown, so hidden
        // subtrees yield null.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { T found = find(((ViewGroup) root).getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    /**
     * Counts texts that contain the substring, not texts equal to it; the project tests count list
     * rows by their "Marketing:" line, e.g. 30 rows on a first page.
     */
    static int count(View root, String containing) { int n = 0; for (TextView view : texts(root)) if (view.getText().toString().contains(containing)) n++; return n; }

    /** The text shown right after the text equal to label, e.g. a metric's value. */
    static String after(View root, String label) {
        // Relies on texts returning views in on-screen order, so the value directly follows its
        // label.
        List<TextView> all = texts(root);
        // The loop stops one short of the end, so a label that is the last text has no value and
        // the method returns null; the first equal label wins.
        for (int i = 0; i + 1 < all.size(); i++) if (all.get(i).getText().toString().equals(label)) return all.get(i + 1).getText().toString();
        return null;
    }

    /**
     * Unlike click, this matches Button instances only, so a plain text or title with the same
     * words is not pressed; it fails at once when there is no such button instead of waiting.
     */
    static void press(View root, String label) {
        for (TextView view : texts(root)) if (view instanceof Button && view.getText().toString().equals(label)) { view.performClick(); return; }
        throw new AssertionError("no button " + label);
    }

    /**
     * idleFor advances the paused main looper by millis and runs every task that falls due in that
     * span, e.g. work the app posts with a delay.
     */
    static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The chat tab's unread badge, or null while hidden. */
    TextView badge() { return find(screen(), UnreadCountView.class); }

    /** On a tall screen the home is shorter than the viewport, which the scroll view stretches. */
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    @Test public void homeShowsSeededCountsAndRecentActivity() throws Exception {
        // Three conditions are awaited together so that the later assertions do not run against a
        // partly loaded home.
        signIn("dewi@solvinia.test", "dewi12345");
        launch();
        until(() -> shows(screen(), "4 quotation perlu ditindaklanjuti") && shows(screen(), "20 menit lalu") && "3".equals(after(screen(), "PROYEK AKTIF")));
        TextView last = text(screen(), "Siap, nanti saya ambil tugasnya.");
        int[] at = new int[2];
        last.getLocationOnScreen(at);
        // The qualifiers give mdpi, so 1280 dp is 1280 px of screen height; the top edge at[1]
        // plus the height must stay below 1280 for the whole last activity line to be visible.
        assertTrue("recent activity pushed off the screen", last.getHeight() > 0 && at[1] + last.getHeight() < 1280);
        assertEquals("4", after(screen(), "PESAN BARU"));
        assertTrue(shows(screen(), "1 PO siap dikirim"));
        assertTrue(shows(screen(), "Sudah revisi harga ya Bu"));
        assertTrue(shows(screen(), "Rekap invoice bulan ini"));
        assertTrue(shows(screen(), "Siap, nanti saya ambil tugasnya."));
        assertEquals("4", badge().getText().toString());

        // The message is stored on the server and incomingNotification stands in for a push
        // arriving, so the home metric and the chat badge must both go from 4 to 5.
        server.postMessage("ch-tim", "sari@solvinia.test", "Kain tambahan sudah datang");
        MainActivity.incomingNotification();
        until(() -> shows(screen(), "Kain tambahan sudah datang"));
        assertEquals("5", after(screen(), "PESAN BARU"));
        assertEquals("5", badge().getText().toString());
    }

    @Test public void projectListFiltersSearchesAndPages() throws Exception {
        signIn("dewi@solvinia.test", "dewi12345");
        // The list asks for 30 a page and the seed has 3 active projects: 28 more make a second page.
        CrmClient crm = new CrmClient(context);
        // All 28 share the client c-maju, the CS u-dewi and a future target date, so the default
        // filter should list 31 projects: 30 on the first page and 1 on the second.
        for (int i = 1; i <= 28; i++) crm.json("POST", "/projects", new JSONObject().put("projectName", "Seragam Batch " + i).put("clientId", "c-maju")
                .put("csId", "u-dewi").put("poNumber", "").put("targetDate", "2030-01-01T00:00:00Z").put("invoiceId", JSONObject.NULL));
        launch();
        click(screen(), "Proyek");
        until(() -> shows(screen(), "Muat proyek berikutnya"));
        // The first page holds 30 of the 31 rows, so the load button is shown; once the second
        // page adds the last row, the button disappears because nothing remains.
        assertEquals(30, count(screen(), "Marketing:"));
        assertTrue(shows(screen(), "31 PROYEK"));
        click(screen(), "Muat proyek berikutnya");
        until(() -> shows(screen(), "Polo Shirt Dealer"));
        assertEquals(31, count(screen(), "Marketing:"));
        assertFalse(shows(screen(), "Muat proyek berikutnya"));

        // The "Siap Kirim" filter narrows the list to the single seeded project in that state.
        click(screen(), "Siap Kirim");
        until(() -> shows(screen(), "Seragam Batik Kantor"));
        assertEquals(1, count(screen(), "Marketing:"));
        // The filter survives recreation through the kept list state.
        controller.recreate();
        click(screen(), "Proyek");
        until(() -> shows(screen(), "Seragam Batik Kantor"));
        assertEquals(1, count(screen(), "Marketing:"));

        // Switching back to "Aktif" restores all 31 before the search, so the search result is
        // measured against the full list.
        click(screen(), "Aktif");
        until(() -> shows(screen(), "31 PROYEK"));
        ((EditText) described(screen(), "Cari proyek, PO, atau klien")).setText("Jaket");
        described(screen(), "Cari proyek").performClick();
        // The wait watches the summary count instead of a row, so it ends only once the search
        // result has replaced the 31-project list.
        until(() -> { TextView summary = text(screen(), "PROYEK ·"); return summary != null && summary.getText().toString().startsWith("1 PROYEK"); });
        assertTrue(shows(screen(), "Jaket Komunitas Sepeda"));
        assertEquals(1, count(screen(), "Marketing:"));
    }

    @Test public void projectCreatedThroughTheFormAppearsInTheList() throws Exception {
        signIn("dewi@solvinia.test", "dewi12345");
        MainActivity main = launch();
        click(screen(), "Proyek");
        until(() -> shows(screen(), "3 PROYEK") && described(screen(), "Buat proyek") != null);
        described(screen(), "Buat proyek").performClick();
        until(() -> described(screen(), "Nama proyek *") != null);
        ((EditText) described(screen(), "Nama proyek *")).setText("Kemeja Seminar Baru");
        ((Spinner) described(screen(), "Klien *")).setSelection(1);
        ((Spinner) described(screen(), "CS penanggung jawab *")).setSelection(1);
        ((EditText) described(screen(), "Target selesai *")).setText("2030-05-01");
        // press picks the form's submit Button, not the list's create control that carries the
        // same words as its content description.
        press(screen(), "Buat proyek");
        // A successful create opens the new project's detail, showing the CS chosen on the form.
        until(() -> shows(screen(), "Detail proyek"));
        assertTrue(shows(screen(), "CS: Dewi Lestari"));
        assertNotNull(described(screen(), "Kembali"));
        // System back leaves the detail for the list, which is read again, even while opening the chat is still under way.
        press(screen(), "Buka chat & progres produksi");
        // Back is sent while the chat request started just before is still pending; the list must
        // reload and count 4 projects.
        main.onBackPressed();
        until(() -> shows(screen(), "4 PROYEK"));
        assertTrue(shows(screen(), "Kemeja Seminar Baru"));
        // The missing "Kembali" control shows that the detail view was left.
        assertNull(described(screen(), "Kembali"));
        // The dropped chat request no longer holds the hub busy.
        click(screen(), "Menu");
        // The menu opening at all shows that the hub accepts navigation again.
        until(() -> shows(screen(), "Kontak dan relasi"));
    }

    @Test public void notificationCentreListsUnreadAndMarksAllRead() throws Exception {
        signIn("dewi@solvinia.test", "dewi12345");
        launch();
        until(() -> badge() != null && "4".equals(after(screen(), "PESAN BARU")));
        described(screen(), "Notifikasi").performClick();
        // The centre lists one unread entry per message counted on the home, 4 in the seed.
        until(() -> dialog() != null && shows(dialog(), "4 pembaruan belum dibaca"));
        assertTrue(shows(dialog(), "Budi Santoso: Sudah revisi harga ya Bu"));
        assertTrue(shows(dialog(), "Rina Marlina: Siap, nanti saya ambil tugasnya."));
        click(dialog(), "Tandai semua dibaca");
        // Gives any delayed work after marking read 5 seconds of looper time to run before the
        // badge and count are checked.
        later(5_000);
        until(() -> badge() == null && "0".equals(after(screen(), "PESAN BARU")));
        // The dialog stays open and updates its own count to 0.
        assertTrue(shows(dialog(), "0 pembaruan belum dibaca"));
    }

    @Test public void updatesPanelMarksUpdatesReadAndTheListFollows() throws Exception {
        signIn("budi@solvinia.test", "budi12345");
        launch();
        click(screen(), "Proyek");
        until(() -> shows(screen(), "Kaos Event Lari 10K"));
        click(screen(), "Siap Kirim");
        // Under this filter, budi's project row offers a link to its 1 new update.
        until(() -> shows(screen(), "Lihat 1 pembaruan baru"));
        // The notification centre's update entry opens the panel for its project.
        described(screen(), "Notifikasi").performClick();
        until(() -> dialog() != null && shows(dialog(), "Status proyek · Proyek siap dikirim"));
        // Selecting the project's entry in the centre replaces it with that project's updates
        // panel.
        click(dialog(), "Seragam Batik Kantor");
        until(() -> dialog() != null && shows(dialog(), "1 pembaruan belum dibaca"));
        assertTrue(shows(dialog(), "Proyek siap dikirim"));
        assertTrue(shows(dialog(), "Jahit selesai 120 pcs"));
        // Robolectric reports every window as hidden; the panel only marks what is on screen.
        dialog().getViewRootImpl().dispatchAppVisibility(true);
        later(1_000);
        until(() -> shows(dialog(), "Semua pembaruan sudah dibaca"));
        press(dialog(), "Selesai membaca");
        // After reading, the row swaps its new-updates link for the history link.
        until(() -> shows(screen(), "Lihat riwayat perubahan"));
        assertFalse(shows(screen(), "Lihat 1 pembaruan baru"));
        assertTrue(shows(screen(), "Pembaruan di 1 proyek"));

        // The session ends while a read is being saved; the open panel still answers its older-page button.
        server.addUpdates("p-4521", 30);
        click(screen(), "Lihat riwayat perubahan");
        until(() -> dialog() != null && shows(dialog(), "Muat pembaruan sebelumnya"));
        // Kept because, once the session is gone, dialog() may no longer return this panel.
        View panel = dialog();
        // With the session revoked, saving the read the next visibility triggers fails on the
        // server.
        server.revokeSessions("budi@solvinia.test");
        panel.getViewRootImpl().dispatchAppVisibility(true);
        later(1_000);
        // The wait ends once the app has cleared the stored session.
        until(() -> !new SessionStore(context).loggedIn());
        // The failed save hands its result back to the main thread right after the session is cleared.
        Thread.sleep(300);
        idle();
        // The test passes if this click on the old panel returns normally.
        click(panel, "Muat pembaruan sebelumnya");
    }

    @Test @Config(shadows = PostingWebView.class) public void crmModuleStartsTheWorkspaceWithATicket() throws Exception {
        // Cleared so that the wait below sees only a post made during this test.
        PostingWebView.url = null;
        signIn("dewi@solvinia.test", "dewi12345");
        MainActivity main = launch();
        click(screen(), "Menu");
        until(() -> shows(screen(), "Kontak dan relasi"));
        click(screen(), "Klien");
        // The "Klien" menu entry starts another activity with the workspace path as the "path"
        // extra instead of showing it in the hub.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("/clients", intent.getStringExtra("path"));
        // resolveActivity returning non-null means the intent names an activity the package
        // declares.
        assertNotNull(context.getPackageManager().resolveActivity(intent, 0));
        // Moves the hub to the background as it would be while another activity covers it.
        controller.pause().stop().saveInstanceState(new Bundle());
        ActivityController<HubCrmActivity> crm = Robolectric.buildActivity(HubCrmActivity.class, intent).setup();
        until(() -> PostingWebView.url != null);
        assertEquals(server.origin() + "/hub-workspace/enter", PostingWebView.url);
        // The body carries exactly a ticket and a verifier; 43 base64url characters is the length
        // of 32 bytes encoded without padding.
        assertTrue(PostingWebView.data, PostingWebView.data.matches("ticket=[^&]+&verifier=[A-Za-z0-9_-]{43}"));
        // Sent on as the WebView would: the server knows the ticket it issued and the verifier matches its challenge.
        HttpURLConnection post = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(PostingWebView.data.getBytes(UTF_8));
        assertEquals(200, post.getResponseCode());
        // The server saw the workspace open at the path from the intent.
        assertEquals("/clients", server.lastWorkspacePath());

        // Back in the hub, the menu still works.
        crm.pause().stop().destroy();
        // Brings the stopped hub back through restart, start and resume, as after returning from
        // the workspace.
        controller.restart().start().resume();
        click(screen(), "Buat proyek");
        until(() -> shows(screen(), "Buat proyek baru"));
    }
}
