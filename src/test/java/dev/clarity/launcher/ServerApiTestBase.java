/*
 * Base class for the HTTP API tests, built around a launcher server started on a temporary folder
 * with the fixed token t0k. Subclasses call startLauncher with a config from config(), then call
 * the API through ok, fails or call. Each of these adds the token header and parses the reply as a
 * JSON object. The server is stopped after each test.
 */
package dev.clarity.launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Starts ClarityHttpServer on a temporary launcher folder and calls its API with the token. */
abstract class ServerApiTestBase {
    /**
     * JUnit creates a fresh temporary folder for each test, so every test starts from empty
     * launcher and game folders.
     */
    @TempDir
    Path root;
    /**
     * This stays null until a subclass calls startLauncher, which is why stopLauncher checks it
     * first.
     */
    ClarityHttpServer server;
    final HttpClient http = HttpClient.newHttpClient();

    LauncherConfig config() {
        LauncherConfig config = new LauncherConfig();
        config.minecraftDir = root.resolve("mc").toString();
        return config;
    }

    ClarityHttpServer startLauncher(LauncherConfig config) throws Exception {
        return startLauncher(config, null);
    }

    ClarityHttpServer startLauncher(LauncherConfig config, Runnable onShutdown) throws Exception {
        // The launcher folder and the config file both live under root, and every request must
        // carry the same token t0k in X-Clarity-Token.
        server = new ClarityHttpServer(root, root.resolve("launcher-config.json"), config, "t0k", onShutdown);
        server.start();
        return server;
    }

    @AfterEach
    void stopLauncher() {
        if (server != null) {
            server.stop();
        }
    }

    Object[] call(String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).header("X-Clarity-Token", "t0k");
        // A null body sends a GET; any other body, even an empty one, sends a POST with that body.
        HttpResponse<String> r = http.send(body == null ? b.GET().build() : b.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Returns the status and the parsed body as a pair, so every response body must parse as a
        // JSON object, error replies included.
        return new Object[] {r.statusCode(), SimpleJson.asMap(SimpleJson.parse(r.body()))};
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> ok(String path, String body) throws Exception {
        Object[] r = call(path, body);
        // On a wrong status, the parsed body is printed as the assertion message.
        assertEquals(200, r[0], String.valueOf(r[1]));
        return (Map<String, Object>) r[1];
    }

    void fails(int status, String path, String body) throws Exception {
        // Only the status is compared; the error body is not checked.
        assertEquals(status, call(path, body)[0]);
    }
}
