package id.co.solvinia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The app's own clients against the replacement server: tokens, refresh and the CRM session. */
public class ApiClientTest extends AppTest {
    @Test public void aStaleTokenIsRefreshedOnceAndBothTokensRotate() throws Exception {
        ApiClient api = new ApiClient(context);
        api.login("budi@solvinia.test", "budi12345");
        JSONObject before = api.store.read();
        server.expireAccessTokens();
        assertTrue(((JSONArray) api.json("GET", "/api/team-chat/channels?inbox=1", null)).length() > 0);
        JSONObject after = api.store.read();
        assertNotEquals(before.getString("accessToken"), after.getString("accessToken"));
        assertNotEquals(before.getString("refreshToken"), after.getString("refreshToken"));
        assertEquals("u-budi", api.store.userId());
    }

    @Test public void aRefusedRefreshClearsTheSession() throws Exception {
        ApiClient api = new ApiClient(context);
        api.login("budi@solvinia.test", "budi12345");
        String generation = api.store.generation();
        server.revokeSessions("budi@solvinia.test");
        try { api.json("GET", "/api/team-chat/channels?inbox=1", null); fail(); }
        catch (ApiClient.ApiError refused) { assertEquals(401, refused.status); }
        assertFalse(api.store.loggedIn());
        assertNotEquals(generation, api.store.generation());
        assertEquals(server.origin(), api.store.server());
    }

    @Test public void crmCallsGoThroughTheCrmSession() throws Exception {
        new ApiClient(context).login("dewi@solvinia.test", "dewi12345");
        CrmClient crm = new CrmClient(context);
        assertFalse(crm.signedIn());
        JSONObject me = (JSONObject) crm.json("GET", "/me", null);
        assertTrue(me.getJSONObject("capabilities").getJSONObject("proyek").getBoolean("create"));
        JSONObject session = crm.store.read().getJSONObject("crm");
        assertEquals("u-dewi", session.getString("chatUserId"));
        assertNotEquals(crm.store.read().getString("accessToken"), session.getString("accessToken"));
    }
}
