/*
 * Runs the launcher's non-account HTTP jobs against a temporary launcher folder whose game
 * directory is root/mc. Each test posts or gets through the base class helpers ok, fails or raw.
 * It then checks the JSON answer together with the files the job wrote or read: the saved config,
 * theme file, styles, mods, playtime CSV, moments and screenshots. The shutdown test relies on the
 * latch passed as the launcher's onShutdown callback.
 */
package dev.clarity.launcher;

import dev.clarity.stubs.DownloadHostsStub;
import dev.clarity.stubs.GameServerStub;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The non-account jobs of --server through ClarityHttpServer, each on the files it reads and writes. */
class ServerApiTest extends ServerApiTestBase {
    /**
     * The latch is counted down by the launcher's onShutdown callback, which lets a test wait for
     * the server to stop.
     */
    private final CountDownLatch shutdown = new CountDownLatch(1);
    private Path mc;

    @BeforeEach
    void start() throws Exception {
        mc = root.resolve("mc");
        startLauncher(config(), shutdown::countDown);
    }

    /**
     * Unlike ok, this keeps the raw status and body bytes, for endpoints that stream files or
     * return non-JSON errors.
     */
    private HttpResponse<byte[]> raw(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("X-Clarity-Token", "t0k").build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void configIsSavedThemeReachesTheModAndStateReportsIt() throws Exception {
        // A partial config patch is saved to launcher-config.json, and the chosen theme is also
        // written for the mod.
        ok("/api/config", "{\"nickname\":\"Zed\",\"themeId\":\"sakura\",\"ramMb\":6144}");
        LauncherConfig saved = LauncherConfig.load(root.resolve("launcher-config.json"));
        assertEquals("Zed", saved.nickname);
        assertEquals(6144, saved.ramMb);
        // The mod's theme file begins with the theme id followed by a space.
        assertTrue(Files.readString(mc.resolve("config/clarity/_launcher.theme")).startsWith("sakura "));
        // An unknown theme id is accepted with status 200, but the state then reports obsidian as
        // the theme.
        ok("/api/config", "{\"themeId\":\"no-such-theme\"}");
        Map<String, Object> state = ok("/api/state", null);
        assertEquals("obsidian", SimpleJson.asMap(state.get("config")).get("themeId"));
        // root/mc has not been installed in this test, so the environment is not ready to launch.
        assertEquals(false, SimpleJson.asMap(state.get("env")).get("readyToLaunch"));
    }

    @Test
    void favoriteStatusPingsAServerAndRefusesBadAddresses() throws Exception {
        // The game server listens on a free port and reports 7 players online out of a maximum of
        // 50; the ping answer must carry both numbers.
        try (ServerSocket game = GameServerStub.start(0, 7, 50)) {
            Map<String, Object> online = ok("/api/favorite/status", "{\"address\":\"127.0.0.1:" + game.getLocalPort() + "\"}");
            assertEquals(true, online.get("online"));
            assertEquals(7, SimpleJson.integer(online, "playersOnline", -1));
            assertEquals(50, SimpleJson.integer(online, "playersMax", -1));
        }
        // The first address has a character a host name cannot contain, and the second has a port
        // above 65535; both end in status 500.
        fails(500, "/api/favorite/status", "{\"address\":\"bad host!\"}");
        fails(500, "/api/favorite/status", "{\"address\":\"example.org:99999\"}");
    }

    @Test
    void serverListReportsFunTime() throws Exception {
        List<Object> servers = SimpleJson.asList(ok("/api/servers", null).get("servers"));
        assertEquals("FunTime", SimpleJson.asMap(servers.get(0)).get("name"));
    }

    @Test
    void stylesSaveListStageAndDownload() throws Exception {
        String style = "{\"modules\":{\"Aura\":{},\"Esp\":{}},\"theme\":{\"active\":\"ice\"}}";
        ok("/api/styles", "{\"name\":\"Мой стиль\",\"style\":" + style + "}");
        // Saving under a name that already exists is refused, and so is a name that contains a
        // path separator and a parent step.
        fails(500, "/api/styles", "{\"name\":\"Мой стиль\",\"style\":" + style + "}");
        fails(500, "/api/styles", "{\"name\":\"../x\",\"style\":" + style + "}");
        Map<String, Object> listed = SimpleJson.asMap(SimpleJson.asList(ok("/api/styles", null).get("styles")).get(0));
        assertEquals("ice", listed.get("theme"));
        // count is the number of modules in the saved style, here Aura and Esp.
        assertEquals(2, SimpleJson.integer(listed, "count", 0));
        // The stage action copies the named style to config/clarity/studio/Clarity-style.json for
        // the mod to read.
        ok("/api/styles", "{\"name\":\"Мой стиль\",\"action\":\"stage\"}");
        assertTrue(Files.readString(mc.resolve("config/clarity/studio/Clarity-style.json")).contains("Aura"));
        // The store action saves a style under a new name, and the download action for that name
        // must return a style whose theme is ice.
        ok("/api/styles", "{\"name\":\"Копия\",\"action\":\"store\"}");
        assertEquals("ice", SimpleJson.asMap(ok("/api/styles", "{\"name\":\"Копия\",\"action\":\"download\"}").get("theme")).get("active"));
    }

    @Test
    void modsToggleAddDeleteAndSync() throws Exception {
        // The jar's contents are never opened here; only the file name matters.
        Path external = Files.writeString(root.resolve("sodium-1.0.jar"), "jar");
        ok("/api/mods/add", "{\"path\":\"" + external.toString().replace("\\", "\\\\") + "\"}");
        Map<String, Object> toggled = ok("/api/mods/toggle", "{\"fileName\":\"sodium-1.0.jar\"}");
        // Toggling off renames the jar by adding a .disabled suffix, and the new name comes back
        // as affectedFile.
        assertEquals("sodium-1.0.jar.disabled", toggled.get("affectedFile"));
        assertEquals(false, SimpleJson.asMap(SimpleJson.asList(ok("/api/mods", null).get("mods")).get(0)).get("enabled"));
        // A file name that climbs out of the mods folder is refused.
        fails(500, "/api/mods/toggle", "{\"fileName\":\"../sodium-1.0.jar\"}");
        assertEquals(true, ok("/api/mods/delete", "{\"fileName\":\"sodium-1.0.jar.disabled\"}").get("deleted"));
        // Starting and at once stopping a DownloadHostsStub over root leaves no server running for
        // the sync call that follows.
        DownloadHostsStub.start(0, root).stop(0);
        Map<String, Object> synced = ok("/api/mods/sync", "{}");
        assertEquals("clarity-1.0.0-release.jar", synced.get("syncedFileName"));
        assertEquals(true, SimpleJson.asMap(synced.get("env")).get("clarityInstalled"));
    }

    @Test
    void beyondKeepsNotesAndLiveLockedWithoutLicenceAndSumsPlaytime() throws Exception {
        // Today's 600 and a 60 from ten days ago fall in the month, but only the 600 falls in the
        // week; the malformed line must not break the sums (week 600, month 660).
        Files.writeString(root.resolve("playtime.csv"), LocalDate.now() + ",600\n" + LocalDate.now().minusDays(10) + ",60\nbroken\n");
        // Without a licence the server keeps the server list, drops notes and forces live to
        // false, and reports notesLocked.
        Map<String, Object> beyond = ok("/api/beyond", "{\"servers\":[\"a.b\"],\"notes\":\"x\",\"live\":true}");
        Map<String, Object> prefs = SimpleJson.asMap(beyond.get("prefs"));
        assertEquals(List.of("a.b"), prefs.get("servers"));
        assertFalse(prefs.containsKey("notes"));
        assertEquals(false, prefs.get("live"));
        assertEquals(true, beyond.get("notesLocked"));
        assertEquals(600, SimpleJson.integer(beyond, "week", 0));
        assertEquals(660, SimpleJson.integer(beyond, "month", 0));
    }

    @Test
    void momentsListAndStreamClips() throws Exception {
        Path moments = Files.createDirectories(mc.resolve("clarity-moments"));
        Files.write(moments.resolve("1700000000000-kill.clr"), new byte[] {1, 2, 3});
        Files.write(moments.resolve("1700000000001-death.clr"), new byte[] {4});
        Files.write(moments.resolve("notes.txt"), new byte[] {5});
        // The names come back in descending order, so the file with the larger leading number is
        // first; notes.txt is not listed because it lacks the .clr ending.
        assertEquals(List.of("1700000000001-death.clr", "1700000000000-kill.clr"), ok("/api/moments", null).get("names"));
        assertArrayEquals(new byte[] {1, 2, 3}, raw("/api/moments/clip?name=1700000000000-kill.clr").body());
        // A file in the folder that is not a .clr clip answers 404 rather than its bytes.
        assertEquals(404, raw("/api/moments/clip?name=notes.txt").statusCode());
    }

    @Test
    void screenshotsListServeAndDelete() throws Exception {
        Path shots = Files.createDirectories(mc.resolve("screenshots"));
        Files.write(shots.resolve("2026-01-01.png"), new byte[] {9, 8});
        assertEquals(1, SimpleJson.asList(ok("/api/screenshots", null).get("screenshots")).size());
        assertArrayEquals(new byte[] {9, 8}, raw("/api/screenshots/img?name=2026-01-01.png").body());
        // The URL-encoded ../ is decoded by the server and refused with 403, so
        // launcher-config.json cannot be read through this route.
        assertEquals(403, raw("/api/screenshots/img?name=..%2Flauncher-config.json").statusCode());
        assertEquals(true, ok("/api/screenshots/delete", "{\"name\":\"2026-01-01.png\"}").get("deleted"));
        // Deleting the same screenshot a second time answers 404 because the file is already gone.
        fails(404, "/api/screenshots/delete", "{\"name\":\"2026-01-01.png\"}");
    }

    @Test
    void shutdownAnswersThenStopsTheServer() throws Exception {
        // The reply is sent before the server stops, which is why this call still gets a 200.
        assertEquals(true, ok("/api/shutdown", "{}").get("ok"));
        assertTrue(shutdown.await(5, TimeUnit.SECONDS));
        // The server has stopped, so a new request cannot connect and throws.
        assertThrows(Exception.class, () -> raw("/api/state"));
    }
}
