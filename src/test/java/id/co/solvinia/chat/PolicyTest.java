package id.co.solvinia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules every request and the CRM workspace rest on. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private static void rejected(String server) {
        try { ServerPolicy.normalize(server); fail(server); } catch (IllegalArgumentException expected) { assertFalse(expected.getMessage().isEmpty()); }
    }

    @Test public void serversAreHttpsOriginsAndPlainHttpOnlyOnThisDevice() {
        assertEquals("https://chat.contoh.id:8443", ServerPolicy.normalize(" HTTPS://Chat.Contoh.ID:8443/ "));
        assertEquals("http://127.0.0.1:8080", ServerPolicy.normalize("http://127.0.0.1:8080"));
        for (String bad : new String[]{"http://chat.contoh.id", "http://127.evil.id", "https://chat.contoh.id/api", "https://a@chat.contoh.id", "https://chat.contoh.id?x=1", "ftp://chat.contoh.id", "chat.contoh.id", null}) rejected(bad);
    }

    @Test public void theWorkspaceShowsOnlyItsPagesOnTheServersOrigin() {
        String server = "https://chat.contoh.id";
        assertTrue(WorkspacePolicy.page(server, server + "/clients/new"));
        assertTrue(WorkspacePolicy.page(server, "https://CHAT.contoh.id:443/invoices/inv-1/preview"));
        for (String bad : new String[]{server + "/api/team-chat", server + "/clientsx", "https://lain.id/clients", server + "/clients/../api/x", server + "/clients/%2e%2e/api", server + "/clients\\x", null}) assertFalse(bad, WorkspacePolicy.page(server, bad));
        assertTrue(WorkspacePolicy.resource(server, server + "/assets/app.css", ""));
        assertFalse(WorkspacePolicy.resource(server, server + "/download/obrolan-tim.apk", ""));
        assertFalse(WorkspacePolicy.resource(server, server + "/%61pi/x", ""));
        assertTrue(WorkspacePolicy.resource(server, "https://media.contoh.id/a.png", "https://media.contoh.id"));
        assertFalse(WorkspacePolicy.resource(server, "https://media.contoh.id/a.png", ""));
    }

    @Test public void clearingASessionKeepsTheDevicesSettingsAndMovesTheGeneration() throws Exception {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        assertEquals(BuildConfig.DEFAULT_SERVER, store.server());
        store.prefs.edit().putString("server", BuildConfig.PREVIOUS_SERVER).commit();
        assertEquals(BuildConfig.DEFAULT_SERVER, store.server());
        String generation = store.generation();
        store.save(new JSONObject().put("accessToken", "a").put("user", new JSONObject().put("id", "u-1")).put("crm", new JSONObject()));
        assertEquals(generation, store.generation());
        assertTrue(store.loggedIn());
        assertEquals("u-1", store.userId());
        store.prefs.edit().putString("cursor", "c").putString("pushBinding", "b").putString("fcmToken", "t").putBoolean("setting:x:u-1:appLock", true).commit();
        store.clear();
        assertFalse(store.loggedIn());
        assertEquals("{}", store.read().toString());
        assertNotEquals(generation, store.generation());
        assertFalse(store.prefs.contains("cursor") || store.prefs.contains("pushBinding"));
        assertEquals("t", store.prefs.getString("fcmToken", ""));
        assertTrue(store.prefs.getBoolean("setting:x:u-1:appLock", false));
        generation = store.generation();
        store.server("https://Baru.contoh.id/");
        assertEquals("https://baru.contoh.id", store.server());
        assertNotEquals(generation, store.generation());
    }
}
