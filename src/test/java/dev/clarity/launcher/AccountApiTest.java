package dev.clarity.launcher;

import com.sun.net.httpserver.HttpServer;
import dev.clarity.stubs.BackendStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The account jobs of --server, through ClarityHttpServer and AccountClient, against the backend stand-in. */
class AccountApiTest extends ServerApiTestBase {
    private HttpServer backend;

    @BeforeEach
    void start() throws Exception {
        backend = BackendStub.start(0, null);
        startLauncher();
    }

    private void startLauncher() throws Exception {
        LauncherConfig config = config();
        config.backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
        startLauncher(config);
    }

    @AfterEach
    void stopBackend() {
        backend.stop(0);
    }

    private void register(String name) throws Exception {
        ok("/api/auth/register", "{\"username\":\"" + name + "\",\"email\":\"" + name + "@x.io\",\"password\":\"secret1\",\"minecraftNick\":\"" + name + "_mc\"}");
    }

    @Test
    void registerLoginSessionSurvivesRestartAndLogout() throws Exception {
        fails(400, "/api/auth/register", "{\"username\":\"\",\"email\":\"a@b.c\",\"password\":\"secret1\"}");
        register("alice");
        assertEquals("alice_mc", SimpleJson.str(SimpleJson.asMap(ok("/api/state", null).get("config")), "nickname", ""));
        fails(401, "/api/auth/login", "{\"login\":\"alice\",\"password\":\"wrong\"}");
        ok("/api/auth/login", "{\"login\":\"alice@x.io\",\"password\":\"secret1\"}");
        assertEquals(2, SimpleJson.asList(ok("/api/auth/history", null).get("history")).size());
        server.stop();
        startLauncher();
        Map<String, Object> status = ok("/api/auth/status", null);
        assertEquals(true, status.get("loggedIn"));
        fails(403, "/api/auth/change-password", "{\"currentPassword\":\"bad\",\"newPassword\":\"secret2\"}");
        ok("/api/auth/change-password", "{\"currentPassword\":\"secret1\",\"newPassword\":\"secret2\"}");
        ok("/api/auth/profile", "{\"minecraftNick\":\"Alice2\"}");
        assertEquals("Alice2", SimpleJson.str(SimpleJson.asMap(ok("/api/state", null).get("config")), "nickname", ""));
        assertEquals(false, ok("/api/auth/logout", "{}").get("loggedIn"));
        fails(401, "/api/auth/history", null);
        ok("/api/auth/login", "{\"login\":\"alice\",\"password\":\"secret2\"}");
        ok("/api/auth/logout-all", "{}");
        assertEquals(false, ok("/api/auth/status", null).get("loggedIn"));
    }

    @Test
    void keysAreRefusedAndBeyondStaysLocked() throws Exception {
        register("bob");
        fails(400, "/api/keys/redeem", "{\"code\":\"\"}");
        fails(403, "/api/keys/redeem", "{\"code\":\"ABCD-1234\"}");
        assertEquals(true, ok("/api/clarity/performance", null).get("locked"));
    }

    @Test
    void friendRequestAcceptAndRemove() throws Exception {
        register("carol");
        ok("/api/auth/logout", "{}");
        register("dave");
        // The friends routes pass backend errors on as the generic 500 with the backend's message.
        Object[] empty = call("/api/friends/request", "{\"target\":\"\"}");
        assertEquals(500, empty[0]);
        assertTrue(String.valueOf(empty[1]).contains("Укажите ник"), String.valueOf(empty[1]));
        ok("/api/friends/request", "{\"target\":\"carol\"}");
        ok("/api/auth/login", "{\"login\":\"carol\",\"password\":\"secret1\"}");
        List<Object> incoming = SimpleJson.asList(ok("/api/friends", null).get("incoming"));
        assertEquals(1, incoming.size());
        ok("/api/friends/accept", "{\"uid\":\"#2\"}");
        assertEquals(1, SimpleJson.asList(ok("/api/friends", null).get("friends")).size());
        ok("/api/friends/remove", "{\"uid\":\"2\"}");
        assertTrue(SimpleJson.asList(ok("/api/friends", null).get("friends")).isEmpty());
    }

    @Test
    void cloudConfigUploadPublishImportAndDelete() throws Exception {
        register("erin");
        fails(400, "/api/cloud/configs/upload", "{\"name\":\" \"}");
        ok("/api/config", "{\"themeId\":\"midnight\"}");
        long id = SimpleJson.integer(SimpleJson.asMap(ok("/api/cloud/configs/upload", "{\"name\":\"Mine\"}").get("config")), "id", 0);
        assertEquals(1, SimpleJson.asList(ok("/api/cloud/configs", null).get("configs")).size());
        String code = SimpleJson.str(SimpleJson.asMap(ok("/api/cloud/configs/publish", "{\"id\":" + id + "}").get("config")), "shareCode", "");
        ok("/api/config", "{\"themeId\":\"ice\"}");
        Map<String, Object> imported = ok("/api/cloud/configs/import-code", "{\"code\":\"" + code + "\"}");
        assertEquals("Mine", imported.get("name"));
        assertEquals("midnight", SimpleJson.str(SimpleJson.asMap(ok("/api/state", null).get("config")), "themeId", ""));
        fails(404, "/api/cloud/configs/import-code", "{\"code\":\"NOPE\"}");
        // Only the appearance keys an upload carries are taken from a payload's launcher section.
        Map<String, Object> applied = SimpleJson.asMap(ok("/api/cloud/configs/apply",
                "{\"themeId\":\"ice\",\"payload\":{\"launcher\":{\"bgId\":\"cosmos\",\"javaPath\":\"/tmp/other-java\"}}}").get("config"));
        assertEquals("cosmos", applied.get("bgId"));
        assertNotEquals("/tmp/other-java", applied.get("javaPath"));
        fails(400, "/api/cloud/configs/delete", "{}");
        ok("/api/cloud/configs/delete", "{\"id\":" + id + "}");
        assertTrue(SimpleJson.asList(ok("/api/cloud/configs", null).get("configs")).isEmpty());
    }

    @Test
    void microsoftDeviceCodeLinksAfterConfirmationAndUnlinks() throws Exception {
        register("frank");
        Map<String, Object> start = ok("/api/auth/microsoft/start", "{}");
        String poll = "{\"deviceCode\":\"" + start.get("deviceCode") + "\"}";
        assertEquals("pending", ok("/api/auth/microsoft/poll", poll).get("status"));
        http.send(HttpRequest.newBuilder(URI.create((String) start.get("verificationUri"))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("linked", ok("/api/auth/microsoft/poll", poll).get("status"));
        assertNotNull(server.getAccountClientForTest().getMinecraftLaunchAuth());
        ok("/api/auth/microsoft/unlink", "{}");
        assertNull(server.getAccountClientForTest().getMinecraftLaunchAuth());
    }

    @Test
    void unsignedUpdateManifestIsRefusedTokenIsRequiredAndPageIsServed() throws Exception {
        Map<String, Object> check = ok("/api/updates/check", null);
        assertFalse(SimpleJson.str(check, "error", "").isBlank(), String.valueOf(check));
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/state")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(403, r.statusCode());
        for (String page : new String[] {"/", "/app.js"}) {
            HttpResponse<String> ui = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + page)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(ui.statusCode() == 200 && ui.body().contains("X-Clarity-Token") == page.endsWith(".js"), page);
        }
    }
}
