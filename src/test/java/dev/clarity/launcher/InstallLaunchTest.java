/*
 * Runs whole install-and-launch flows through the launcher's HTTP API, with local download-host
 * and backend HTTP servers behind it. Setup starts both servers, points the clarity.downloadMirror
 * system property at the download server and starts the launcher with a config that names this
 * JVM's java binary and the backend URL. Each test posts a job and then polls the launch status
 * through waitFor until the job settles. The assertions read the files the job left in the
 * temporary root and the log text it reported.
 */
package dev.clarity.launcher;

import com.sun.net.httpserver.HttpServer;
import dev.clarity.stubs.BackendStub;
import dev.clarity.stubs.DownloadHostsStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Clean install, install and launch from --server against the download-host, backend and game stand-ins. */
class InstallLaunchTest extends ServerApiTestBase {
    /**
     * Both servers are started fresh for each test and stopped in stopHosts, so no state carries
     * over between tests.
     */
    private HttpServer downloads;
    private HttpServer backend;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS choose a free port, so the real port is read back from getAddress
        // when the URLs are built.
        downloads = DownloadHostsStub.start(0, root);
        backend = BackendStub.start(0, null);
        // The mirror property is set before the launcher starts, so installs read from the local
        // download server and not from the network.
        System.setProperty("clarity.downloadMirror", "http://127.0.0.1:" + downloads.getAddress().getPort());
        LauncherConfig config = config();
        // The game runs with the JVM that runs the tests, so the test passes no matter which java
        // is on the PATH.
        config.javaPath = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        config.backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
        startLauncher(config);
    }

    @AfterEach
    void stopHosts() {
        // The property is cleared so that later test classes in the same JVM do not download from
        // a server that has already stopped.
        System.clearProperty("clarity.downloadMirror");
        downloads.stop(0);
        backend.stop(0);
    }

    /** Polls the launch status until it is idle or failed with the given log line present. */
    private Map<String, Object> waitFor(String logLine) throws Exception {
        // Polls 600 times at 100 ms, about 60 seconds, before it gives up.
        for (int i = 0; i < 600; i++) {
            Map<String, Object> status = ok("/api/launch/status", null);
            String state = String.valueOf(status.get("state"));
            // && binds tighter than ||, so an error state returns at once whatever the logs say,
            // while an idle state returns only once the given log line is present.
            if ("error".equals(state) || "idle".equals(state) && String.valueOf(status.get("logs")).contains(logLine)) {
                return status;
            }
            Thread.sleep(100);
        }
        fail("launch status never settled");
        // fail always throws, so this return is never reached and is there only so the method
        // compiles.
        return null;
    }

    @Test
    void cleanInstallThenLaunchRunsTheGameWithHandoff() throws Exception {
        Path clean = root.resolve("clean");
        // Backslashes are doubled so that a Windows path stays a valid JSON string in the request
        // body.
        ok("/api/env/clean-install", "{\"targetDir\":\"" + clean.toString().replace("\\", "\\\\") + "\"}");
        Map<String, Object> installed = waitFor("Чистая сборка");
        assertEquals("idle", installed.get("state"), String.valueOf(installed));
        assertTrue(Files.isRegularFile(clean.resolve("versions/1.21.11/1.21.11.jar")));
        assertTrue(Files.isRegularFile(clean.resolve("libraries/net/fabricmc/fabric-loader/0.17.2/fabric-loader-0.17.2.jar")));
        // The download server offers two asset objects, and the install stores each one as a
        // separate file under assets/objects.
        assertEquals(2, Files.list(clean.resolve("assets/objects")).count());
        assertTrue(String.valueOf(installed.get("logs")).contains("Загрузка ресурсов — 2 / 2"), String.valueOf(installed.get("logs")));
        Map<String, Object> env = SimpleJson.asMap(ok("/api/state", null).get("env"));
        assertEquals(true, env.get("readyToLaunch"), String.valueOf(env));
        // After a clean install the mods folder holds three mods, and the second launch below is
        // expected to leave the same count.
        assertEquals(3, MinecraftLaunchService.listMods(clean).size());

        // A registered account is needed before launching, and its minecraftNick Gina is the name
        // that shows up as --username in the game arguments.
        ok("/api/auth/register", "{\"username\":\"gina\",\"email\":\"g@x.io\",\"password\":\"secret1\",\"minecraftNick\":\"Gina\"}");
        ok("/api/launch", "{}");
        Map<String, Object> ran = waitFor("Процесс игры завершён (код 0)");
        String logs = String.valueOf(ran.get("logs"));
        assertEquals("idle", ran.get("state"), logs);
        assertTrue(logs.contains("SHA-256 целостность clarity-1.0.0-release.jar подтверждена"), logs);
        assertTrue(logs.contains("--username Gina --version fabric-loader-0.17.2-1.21.11 --gameDir " + clean), logs);
        assertTrue(logs.contains("fabric-loader-0.17.2.jar") && logs.contains("1.21.11.jar"), logs);
        // The log has to show that the handed-off file was present in the game process's output.
        assertTrue(logs.contains("(file present)"), logs);

        // With no bundled jar to sync from, a second copy of the verified mod is removed before the launch.
        Path release = root.resolve("client-mod/build/release");
        // Moving the manifest into the game folder and deleting the release jar leaves the
        // launcher nothing to sync from, so it has to verify the jar already in mods.
        Files.move(release.resolve(ModIntegrityVerifier.MANIFEST_FILE_NAME), clean.resolve(ModIntegrityVerifier.MANIFEST_FILE_NAME));
        Files.delete(release.resolve("clarity-1.0.0-release.jar"));
        // A second copy of the verified mod is added, which brings mods to four files before the
        // launch.
        Files.copy(clean.resolve("mods/clarity-1.0.0-release.jar"), clean.resolve("mods/clarity-1.0.0-release-copy.jar"));
        ok("/api/launch", "{}");
        assertEquals("idle", waitFor("Процесс игры завершён (код 0)").get("state"));
        // The count is back to three, which shows the duplicate copy was removed before the game
        // ran.
        assertEquals(3, MinecraftLaunchService.listMods(clean).size());
    }

    @Test
    void launchIsBlockedWhenTheModFailsTheManifest() throws Exception {
        // Uses the regular install into the configured mc folder, and not a clean install into a
        // chosen directory.
        ok("/api/env/install", "{}");
        assertEquals("idle", waitFor("Окружение готово").get("state"));
        Path mc = root.resolve("mc");
        // Overwrites the manifest with a sha256 value of its own, so the jar in mods no longer
        // matches what the manifest records.
        Files.writeString(mc.resolve(ModIntegrityVerifier.MANIFEST_FILE_NAME), "{\"fileName\":\"clarity-1.0.0-release.jar\",\"sha256\":\"" + "0".repeat(64) + "\"}");
        ok("/api/launch", "{}");
        // The line waited for should never appear, so waitFor can only return on the error state,
        // or fail once its polling runs out.
        Map<String, Object> blocked = waitFor("[Game stand-in]");
        assertEquals("error", blocked.get("state"));
        assertTrue(String.valueOf(blocked.get("error")).contains("Запуск заблокирован"), String.valueOf(blocked));
        // The game's log marker is missing, which shows the game process was never started.
        assertFalse(String.valueOf(blocked.get("logs")).contains("[Game stand-in]"));
    }
}
