/*
 * Runs a loopback-only HTTP server that serves the launcher's web UI and a token-protected JSON
 * API for settings, mods, screenshots, styles, accounts, cloud configs and game launching. Every
 * request enters handleRequest: paths under /api/ pass the token check and go to routeApi's
 * switch, and other paths are answered as GET/HEAD static files from the classpath or the
 * launcher's resources folder. Long work (environment install, clean install, launch) runs on the
 * shared executor behind the jobActive flag. That work writes progress into the launch fields and
 * the bounded log buffer under stateLock, and the UI polls them through /api/launch/status. The
 * shared LauncherConfig is guarded by synchronizing on the object itself and is saved to
 * configFile after the handlers change it.
 */
package dev.clarity.launcher;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public final class ClarityHttpServer {
    /**
     * Upper bound on logBuffer; appendLog drops the oldest line before adding once this many are
     * held, so status responses carry at most 120 log lines.
     */
    private static final int MAX_LOG_LINES = 120;

    private final Path launcherRoot;
    private final Path configFile;
    private final LauncherConfig config;
    /**
     * Secret every /api/ request must present, either in the X-Clarity-Token header or as the
     * token query parameter (see isAuthorized).
     */
    private final String authToken;
    private final Runnable onShutdownRequested;
    private final AccountClient accountClient;
    /**
     * One cached pool serves the HTTP exchanges, the install and launch jobs, the server ping and
     * the playtime upload. Its threads are daemons so they do not keep the JVM alive on their own,
     * and stop() shuts the pool down with shutdownNow.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Clarity-HTTP-Worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Lets at most one install, clean-install or launch job run at a time: each starter flips it
     * false to true with compareAndSet, and the job's finally block sets it back to false.
     */
    private final AtomicBoolean jobActive = new AtomicBoolean(false);
    /**
     * Guards every launch* field and logBuffer. The config object is guarded separately by
     * synchronizing on config itself.
     */
    private final Object stateLock = new Object();
    private final Deque<String> logBuffer = new ArrayDeque<>(MAX_LOG_LINES);

    private HttpServer server;
    /**
     * Volatile because the launch job and the watcher thread write it while buildLaunchStatusMap
     * reads it without taking stateLock.
     */
    private volatile Process activeGameProcess;
    /**
     * Launch state reported to the UI; this class sets it to "idle", "preparing", "running" or
     * "error".
     */
    private String launchState = "idle";
    private double launchProgress = 0;
    private String launchStage = "Готов к запуску";
    private String launchDetail = "";
    private String launchError = "";
    /**
     * Incremented each time resetLaunchProgress or startLaunchJob begins a new run, and included
     * in status responses so the UI can tell one run from the next.
     */
    private long launchSeq = 0;

    public ClarityHttpServer(Path launcherRoot, Path configFile, LauncherConfig config, String token, Runnable onShutdownRequested) {
        this.launcherRoot = launcherRoot;
        this.configFile = configFile;
        // A null config is loaded from configFile, so the rest of the class can assume config is
        // non-null.
        this.config = config != null ? config : LauncherConfig.load(configFile);
        // A null or blank token is replaced by a fresh random one; a given token is trimmed so
        // surrounding whitespace never has to appear in requests.
        this.authToken = token == null || token.isBlank() ? generateToken() : token.trim();
        this.onShutdownRequested = onShutdownRequested;
        this.accountClient = new AccountClient(launcherRoot);
    }

    /**
     * Builds the token from 16 SecureRandom bytes, each formatted as two lowercase hex digits.
     * Formatter treats a negative Byte as unsigned for %x, so every byte yields exactly two
     * characters and the result is always 32 characters long.
     */
    public static String generateToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", value));
        }
        return sb.toString();
    }

    /**
     * Binds to the loopback address with port 0, so the OS picks a free port (read back through
     * getPort), and uses a backlog of 32. A second call is ignored while a server exists. One
     * context on "/" sends every path to handleRequest.
     */
    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 32);
        server.setExecutor(executor);
        server.createContext("/", this::handleRequest);
        server.start();
    }

    /**
     * Stops the HTTP server with zero delay, then stops the account client's managed backend and
     * interrupts the executor's threads with shutdownNow, which also cancels queued jobs.
     * Exceptions from server.stop are swallowed so the remaining cleanup still runs.
     */
    public synchronized void stop() {
        if (server != null) {
            try {
                server.stop(0);
            } catch (Exception ignored) {
            }
            server = null;
        }
        accountClient.stopManagedBackend();
        executor.shutdownNow();
    }

    public int getPort() {
        // Copies the field to a local so a concurrent stop() setting it to null cannot cause a
        // NullPointerException between the check and the use; -1 means the server is not running.
        HttpServer current = server;
        return current != null ? current.getAddress().getPort() : -1;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getBaseUrl() {
        // Embeds the token as a query parameter, the form isAuthorized also accepts. Before
        // start() the port part reads -1.
        return "http://127.0.0.1:" + getPort() + "/?token=" + authToken;
    }

    AccountClient getAccountClientForTest() {
        return accountClient;
    }

    /**
     * Entry point for every request. /api/ paths need the token (403 otherwise) and go to
     * routeApi. All other paths accept only GET or HEAD (405 otherwise) and are served by
     * serveStatic.
     */
    private void handleRequest(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getPath();
            String path = rawPath == null || rawPath.isBlank() ? "/" : rawPath;
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            if (path.startsWith("/api/")) {
                if (!isAuthorized(exchange)) {
                    sendJson(exchange, 403, errorMap("Forbidden: invalid session token"));
                    return;
                }
                routeApi(exchange, method, path);
                return;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                sendJson(exchange, 405, errorMap("Method Not Allowed"));
                return;
            }
            serveStatic(exchange, path);
        } catch (Throwable error) {
            try {
                sendJson(exchange, 500, errorMap(error.getMessage() != null ? error.getMessage() : "Internal Server Error"));
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The header is checked first and the token query parameter second, both by exact equals
     * against authToken. A missing header or parameter is null and never matches.
     */
    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("X-Clarity-Token");
        if (authToken.equals(header)) return true;
        String query = queryParam(exchange.getRequestURI().getRawQuery(), "token");
        return authToken.equals(query);
    }

    /**
     * Dispatches on the exact path string, so a trailing slash or different case falls to the 404
     * default. Most cases call requireMethod first; a mismatch throws and becomes a 500 in
     * handleRequest.
     */
    private void routeApi(HttpExchange exchange, String method, String path) throws IOException {
        switch (path) {
            case "/api/state" -> {
                requireMethod(method, "GET");
                sendJson(exchange, 200, buildStateMap());
            }
            case "/api/config" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                handleUpdateConfig(body);
                sendJson(exchange, 200, buildStateMap());
            }
            // Takes no requireMethod: POST updates the saved preferences, and any other method
            // only reads them. The whole read-modify-write of beyond-settings.json and the
            // playtime scan run under stateLock, so two concurrent requests cannot interleave
            // their file writes.
            case "/api/beyond" -> {
                Path prefs = launcherRoot.resolve("beyond-settings.json");
                boolean beyond = accountClient.isBeyondActive();
                synchronized (stateLock) {
                    Map<String, Object> saved = Files.isRegularFile(prefs)
                            ? SimpleJson.asMap(SimpleJson.parse(Files.readString(prefs, StandardCharsets.UTF_8))) : null;
                    if (saved == null) {
                        saved = new LinkedHashMap<>();
                    }
                    // POST starts from the saved map and only overwrites keys present in the
                    // request. "servers" is always accepted; "notes" and "live" are accepted only
                    // while the account is beyond-active. Otherwise "live" is set to false if it
                    // was never saved.
                    if ("POST".equals(method)) {
                        Map<String, Object> json = readJsonBody(exchange);
                        Map<String, Object> body = new LinkedHashMap<>(saved);
                        if (json.containsKey("servers")) {
                            body.put("servers", json.get("servers"));
                        }
                        if (beyond) {
                            if (json.containsKey("notes")) {
                                body.put("notes", json.get("notes"));
                            }
                            if (json.containsKey("live")) {
                                body.put("live", SimpleJson.bool(json, "live", false));
                            }
                        } else if (!body.containsKey("live")) {
                            body.put("live", false);
                        }
                        String raw = SimpleJson.stringify(body);
                        // Rejects a merged document over 64000 characters before writing, so the
                        // file on disk keeps its previous content.
                        if (raw.length() > 64000) {
                            sendJson(exchange, 400, errorMap("Too large"));
                            return;
                        }
                        Files.writeString(prefs, raw, StandardCharsets.UTF_8);
                        saved = body;
                    }
                    // The response copy forces "live" to false without a beyond-active account,
                    // even if the saved file says true, while the file itself is left unchanged.
                    Map<String, Object> sendPrefs = new LinkedHashMap<>(saved);
                    if (!beyond) {
                        sendPrefs.put("live", false);
                    }
                    LocalDate today = LocalDate.now();
                    long week = 0;
                    long month = 0;
                    Map<String, Object> lastSession = new LinkedHashMap<>();
                    Path playtime = launcherRoot.resolve("playtime.csv");
                    if (Files.isRegularFile(playtime)) {
                        for (String line : Files.readAllLines(playtime, StandardCharsets.UTF_8)) {
                            try {
                                String[] f = line.split(",");
                                long days = ChronoUnit.DAYS.between(LocalDate.parse(f[0]), today);
                                long sec = Long.parseLong(f[1]);
                                if (days < 0 || sec < 0) {
                                    continue;
                                }
                                // lastSession is cleared and refilled for each accepted line, so
                                // after the loop it describes the last accepted line in the file,
                                // not the longest or most recent by date.
                                lastSession.clear();
                                lastSession.put("day", f[0]);
                                lastSession.put("seconds", sec);
                                // The three extra columns appear only for a beyond-active account
                                // and only when the line has exactly five all-numeric fields,
                                // which is the shape the launch watcher writes when sessionMetrics
                                // finds a recap.
                                if (beyond && f.length == 5 && line.matches("[0-9-]+,[0-9]+,[0-9]+,[0-9]+,[0-9]+")) {
                                    lastSession.put("avg", f[2]);
                                    lastSession.put("min", f[3]);
                                    lastSession.put("heap", f[4]);
                                }
                                if (days < 30) {
                                    month += sec;
                                }
                                if (days >= 0 && days < 7) {
                                    week += sec;
                                }
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                    Map<String, Object> response = new LinkedHashMap<>();
                    response.put("prefs", sendPrefs);
                    response.put("week", week);
                    response.put("month", month);
                    response.put("last", lastSession);
                    response.put("beyondActive", beyond);
                    response.put("notesLocked", !beyond);
                    response.put("liveLocked", !beyond);
                    response.put("analyticsLocked", !beyond);
                    sendJson(exchange, 200, response);
                }
            }
            case "/api/favorite/status" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                String address = String.valueOf(body.get("address"));
                // The host must start with a letter or digit and be followed by up to 251 letters,
                // digits, dots or hyphens, with an optional colon and 1 to 5 digit port. A value
                // with no port uses 25565. A port like 99999 passes the pattern but fails the
                // range check below.
                if (!address.matches("[a-zA-Z0-9][a-zA-Z0-9.-]{0,251}(:[0-9]{1,5})?")) {
                    throw new IllegalArgumentException("Invalid address");
                }
                String[] addressPart = address.split(":");
                int port = addressPart.length == 2 ? Integer.parseInt(addressPart[1]) : 25565;
                if (port < 1 || port > 65535) {
                    throw new IllegalArgumentException("Invalid port");
                }
                sendJson(exchange, 200, pingToMap(MinecraftLaunchService.pingServerInfo(addressPart[0], port, 2200)));
            }
            case "/api/styles" -> {
                // The styles folder is created on every call so the listing never fails on a fresh
                // install. The active style file lives one level up, in the studio folder.
                Path styles = Files.createDirectories(mcDir().resolve("config/clarity/studio/styles"));
                Path active = styles.getParent().resolve("Clarity-style.json");
                if ("POST".equals(method)) {
                    Map<String, Object> body = readJsonBody(exchange);
                    String name = String.valueOf(body.get("name"));
                    // Names may hold Latin or Cyrillic letters, digits, space, underscore and
                    // hyphen, 1 to 48 characters. isBlank additionally rejects a name made only of
                    // spaces. The pattern excludes slashes and dots, so the resolved file stays
                    // directly inside the styles folder.
                    if (!name.matches("[a-zA-Zа-яА-ЯёЁ0-9 _-]{1,48}") || name.isBlank()) {
                        throw new IllegalArgumentException("Invalid name");
                    }
                    Path file = styles.resolve(name + ".json");
                    String action = String.valueOf(body.get("action"));
                    // "download" returns the named style and skips the listing. "stage" makes it
                    // the active style, copying the old active file to previous-style.json first.
                    // "store" saves the active style under the name, and any other action saves
                    // body.style. Both saves use CREATE_NEW, so an existing name fails with an
                    // IOException and becomes a 500.
                    if ("download".equals(action)) {
                        sendJson(exchange, 200, readStyle(file));
                        return;
                    }
                    if ("stage".equals(action)) {
                        Map<String, Object> style = readStyle(file);
                        if (Files.isRegularFile(active)) {
                            Files.copy(active, active.getParent().resolve("previous-style.json"), StandardCopyOption.REPLACE_EXISTING);
                        }
                        Files.writeString(active, SimpleJson.stringify(style));
                    } else {
                        Files.writeString(file, SimpleJson.stringify("store".equals(action) ? readStyle(active)
                                : checkedStyle(SimpleJson.asMap(body.get("style")))), StandardOpenOption.CREATE_NEW);
                    }
                } else {
                    requireMethod(method, "GET");
                }
                // The listing takes .json files in sorted order, up to 120. It strips the
                // five-character ".json" suffix for the name, and silently skips files that
                // readStyle rejects or whose theme or modules are not maps.
                List<Object> result = new ArrayList<>();
                try (Stream<Path> files = Files.list(styles)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().limit(120).toList()) {
                        try {
                            Map<String, Object> style = readStyle(file);
                            Map<String, Object> theme = SimpleJson.asMap(style.get("theme"));
                            result.add(Map.of("name", file.getFileName().toString().substring(0, file.getFileName().toString().length() - 5),
                                    "theme", String.valueOf(theme.get("active")), "count", SimpleJson.asMap(style.get("modules")).size()));
                        } catch (Exception ignored) {
                        }
                    }
                }
                sendJson(exchange, 200, Map.of("styles", result));
            }
            case "/api/updates/check" -> {
                requireMethod(method, "GET");
                sendJson(exchange, 200, UpdateService.check(config.backendUrl, launcherRoot, mcDir()));
            }
            case "/api/updates/apply" -> {
                requireMethod(method, "POST");
                // UpdateService's map is sent back unchanged. Only its restartScheduled flag is
                // read here to decide on exiting.
                Map<String, Object> updateResult = UpdateService.apply(config.backendUrl, launcherRoot, mcDir());
                sendJson(exchange, 200, updateResult);
                // When a restart is scheduled, exit after a short delay so the
                // JSON response gets flushed before the JVM stops.
                if (SimpleJson.bool(updateResult, "restartScheduled", false)) {
                    Thread exit = new Thread(() -> {
                        try { Thread.sleep(600); } catch (InterruptedException ignored) {}
                        System.exit(0);
                    }, "Clarity-AutoRestart");
                    exit.setDaemon(true);
                    exit.start();
                }
            }
            case "/api/friends" -> {
                requireMethod(method, "GET");
                sendJson(exchange, 200, accountClient.listFriends(config.backendUrl));
            }
            case "/api/friends/request" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                sendJson(exchange, 200, accountClient.requestFriend(config.backendUrl, SimpleJson.str(body, "target", "")));
            }
            case "/api/friends/accept" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                // The uid may carry a leading '#', e.g. "#42 " becomes 42. A missing uid becomes
                // 0, and non-numeric text throws NumberFormatException, which ends as a 500.
                long uid = Long.parseLong(SimpleJson.str(body, "uid", "0").replace("#", "").trim());
                sendJson(exchange, 200, accountClient.acceptFriend(config.backendUrl, uid));
            }
            case "/api/friends/remove" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                long uid = Long.parseLong(SimpleJson.str(body, "uid", "0").replace("#", "").trim());
                sendJson(exchange, 200, accountClient.removeFriend(config.backendUrl, uid));
            }
            case "/api/servers" -> {
                requireMethod(method, "GET");
                sendJson(exchange, 200, pingServersPayload());
            }
            case "/api/mods" -> {
                requireMethod(method, "GET");
                sendJson(exchange, 200, buildModsPayload(null));
            }
            case "/api/mods/toggle" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                String fileName = SimpleJson.str(body, "fileName", "");
                // The toggled file's new name, or null, is passed on so the payload can mark the
                // affected mod. The environment is re-inspected afterwards because changing mods
                // can change what it reports.
                Path modified = MinecraftLaunchService.toggleModByName(mcDir(), fileName);
                Map<String, Object> payload = buildModsPayload(modified != null ? modified.getFileName().toString() : null);
                payload.put("env", FabricAutoInstaller.inspect(mcDir(), launcherRoot, config.javaPath).toMap());
                sendJson(exchange, 200, payload);
            }
            case "/api/mods/add" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                String rawPath = SimpleJson.str(body, "path", "");
                // The user-supplied path is handed straight to addExternalMod. The returned path
                // must be non-null here, because its file name is read without a check.
                Path added = MinecraftLaunchService.addExternalMod(mcDir(), Path.of(rawPath));
                Map<String, Object> payload = buildModsPayload(added.getFileName().toString());
                payload.put("env", FabricAutoInstaller.inspect(mcDir(), launcherRoot, config.javaPath).toMap());
                sendJson(exchange, 200, payload);
            }
            case "/api/mods/delete" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                String fileName = SimpleJson.str(body, "fileName", "");
                boolean deleted = MinecraftLaunchService.deleteMod(mcDir(), fileName);
                Map<String, Object> payload = buildModsPayload(null);
                payload.put("deleted", deleted);
                payload.put("env", FabricAutoInstaller.inspect(mcDir(), launcherRoot, config.javaPath).toMap());
                sendJson(exchange, 200, payload);
            }
            case "/api/mods/sync" -> {
                requireMethod(method, "POST");
                // syncedFileName is always present in the response, as the empty string when
                // nothing was synced, while affectedFile appears only when a mod was synced.
                Path syncedMod = MinecraftLaunchService.syncClarityMod(mcDir(), launcherRoot);
                Map<String, Object> payload = buildModsPayload(syncedMod != null ? syncedMod.getFileName().toString() : null);
                payload.put("syncedFileName", syncedMod != null ? syncedMod.getFileName().toString() : "");
                payload.put("env", FabricAutoInstaller.inspect(mcDir(), launcherRoot, config.javaPath).toMap());
                sendJson(exchange, 200, payload);
            }
            // Without a beyond-active account only a locked marker and the required tier are
            // returned. Otherwise the sample is taken from performance.txt only if it is under 128
            // bytes and is exactly four space-separated integers; the file's modification time in
            // milliseconds goes along with it.
            case "/api/clarity/performance" -> {
                requireMethod(method, "GET");
                Map<String, Object> response = new LinkedHashMap<>();
                if (!accountClient.isBeyondActive()) {
                    response.put("locked", true);
                    response.put("requiredTier", "BEYOND");
                    sendJson(exchange, 200, response);
                    return;
                }
                response.put("locked", false);
                Path performance = mcDir().resolve("config/clarity/studio/performance.txt");
                if (Files.isRegularFile(performance) && Files.size(performance) < 128) {
                    String value = Files.readString(performance);
                    if (value.matches("[0-9]+ [0-9]+ [0-9]+ [0-9]+")) {
                        response.put("sample", value);
                        response.put("time", Files.getLastModifiedTime(performance).toMillis());
                    }
                }
                sendJson(exchange, 200, response);
            }
            // Both paths share this case, and the clip branch is chosen by the path suffix. Names
            // must be thirteen digits, "-kill" or "-death", and ".clr". This pattern also keeps
            // the name inside the moments folder. A clip that is missing, a symbolic link or over
            // 80,000,000 bytes gets a 404.
            case "/api/moments", "/api/moments/clip" -> {
                requireMethod(method, "GET");
                Path moments = mcDir().resolve("clarity-moments");
                String pattern = "[0-9]{13}-(kill|death)[.]clr";
                if (exchange.getRequestURI().getPath().endsWith("/clip")) {
                    String name = queryParam(exchange.getRequestURI().getRawQuery(), "name");
                    if (name == null || !name.matches(pattern)
                            || !Files.isRegularFile(moments.resolve(name), LinkOption.NOFOLLOW_LINKS)
                            || Files.size(moments.resolve(name)) > 80_000_000L) {
                        sendJson(exchange, 404, errorMap("Clip unavailable"));
                        return;
                    }
                    Path clip = moments.resolve(name);
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.getResponseHeaders().set("Cache-Control", "no-store");
                    exchange.sendResponseHeaders(200, Files.size(clip));
                    // The clip is streamed from disk instead of loaded into memory; the declared
                    // length comes from Files.size taken just before.
                    try (OutputStream output = exchange.getResponseBody()) {
                        Files.copy(clip, output);
                    }
                    return;
                }
                // Because every accepted name begins with a fixed-width 13-digit number, reverse
                // string order is also descending numeric order, so the 100 names kept are the
                // ones with the largest numbers.
                List<String> names = List.of();
                if (Files.isDirectory(moments)) {
                    try (Stream<Path> files = Files.list(moments)) {
                        names = files.map(p -> p.getFileName().toString())
                                .filter(n -> n.matches(pattern))
                                .sorted(Comparator.reverseOrder())
                                .limit(100)
                                .toList();
                    }
                }
                sendJson(exchange, 200, Map.of("names", names));
            }
            case "/api/screenshots" -> {
                requireMethod(method, "GET");
                sendJson(exchange, 200, buildScreenshotsPayload());
            }
            case "/api/screenshots/img" -> {
                requireMethod(method, "GET");
                serveScreenshotImage(exchange);
            }
            case "/api/screenshots/delete" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                String fileName = SimpleJson.str(body, "name", "");
                // resolveSafeScreenshot returning null means the name was refused (403), which is
                // checked before existence (404). After deletion the fresh listing is returned
                // with deleted set to true.
                Path resolved = MinecraftLaunchService.resolveSafeScreenshot(mcDir(), fileName);
                if (resolved == null) {
                    sendJson(exchange, 403, errorMap("Некорректный путь к скриншоту"));
                    return;
                }
                if (!Files.isRegularFile(resolved)) {
                    sendJson(exchange, 404, errorMap("Скриншот не найден"));
                    return;
                }
                MinecraftLaunchService.deleteScreenshot(mcDir(), fileName);
                Map<String, Object> payload = buildScreenshotsPayload();
                payload.put("deleted", true);
                sendJson(exchange, 200, payload);
            }
            case "/api/env/install" -> {
                requireMethod(method, "POST");
                // Responds immediately with the current status. If another job is already active,
                // no new job starts and the caller simply sees the running job's status.
                startInstallJob();
                sendJson(exchange, 200, buildLaunchStatusMap());
            }
            case "/api/env/clean-install" -> {
                requireMethod(method, "POST");
                // The body is optional: an empty body means the default clean folder and no wiping
                // of third-party mods.
                Map<String, Object> body = readOptionalJsonBody(exchange);
                String targetDir = SimpleJson.str(body, "targetDir", "");
                boolean wipe = SimpleJson.bool(body, "wipeThirdPartyMods", false);
                Map<String, Object> payload = startCleanInstallJob(targetDir, wipe);
                sendJson(exchange, 200, payload);
            }
            case "/api/launch" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readOptionalJsonBody(exchange);
                // quickServer stays null when absent, which leaves the snapshot's own quickServer
                // value in place.
                startLaunchJob(SimpleJson.str(body, "quickServer", null));
                sendJson(exchange, 200, buildLaunchStatusMap());
            }
            case "/api/launch/status" -> {
                requireMethod(method, "GET");
                sendJson(exchange, 200, buildLaunchStatusMap());
            }
            // The response is written first, and then the shutdown runs asynchronously after 60
            // ms. runAsync without an executor uses the common ForkJoin pool, so the shutdownNow
            // inside stop() does not interrupt the task that is running stop().
            case "/api/shutdown" -> {
                requireMethod(method, "POST");
                Map<String, Object> shutdown = new LinkedHashMap<>();
                shutdown.put("ok", true);
                sendJson(exchange, 200, shutdown);
                CompletableFuture.runAsync(() -> {
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException ignored) {
                    }
                    stop();
                    if (onShutdownRequested != null) {
                        onShutdownRequested.run();
                    }
                });
            }
            case "/api/auth/status" -> {
                requireMethod(method, "GET");
                sendJson(exchange, 200, accountClient.refreshStatus(backendUrl()));
            }
            // Backend failures reported as ApiException keep their HTTP status and message. Other
            // exceptions still fall through to the generic 500 in handleRequest.
            case "/api/auth/register" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                try {
                    Map<String, Object> regResult = accountClient.register(backendUrl(),
                            SimpleJson.str(body, "username", ""), SimpleJson.str(body, "email", ""),
                            SimpleJson.str(body, "password", ""), SimpleJson.str(body, "minecraftNick", ""));
                    syncNicknameFromUser(SimpleJson.asMap(regResult.get("user")));
                    sendJson(exchange, 200, regResult);
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/auth/login" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                try {
                    Map<String, Object> loginResult = accountClient.login(backendUrl(),
                            SimpleJson.str(body, "login", ""), SimpleJson.str(body, "password", ""));
                    syncNicknameFromUser(SimpleJson.asMap(loginResult.get("user")));
                    // A successful login also pushes the local total playtime to the account in
                    // the background.
                    syncPlaytimeAsync();
                    sendJson(exchange, 200, loginResult);
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/auth/logout" -> {
                requireMethod(method, "POST");
                sendJson(exchange, 200, accountClient.logout(backendUrl()));
            }
            case "/api/auth/logout-all" -> {
                requireMethod(method, "POST");
                sendJson(exchange, 200, accountClient.logoutAll(backendUrl()));
            }
            case "/api/auth/change-password" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                try {
                    sendJson(exchange, 200, accountClient.changePassword(backendUrl(),
                            SimpleJson.str(body, "currentPassword", ""), SimpleJson.str(body, "newPassword", "")));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/auth/history" -> {
                requireMethod(method, "GET");
                try {
                    sendJson(exchange, 200, accountClient.getLoginHistory(backendUrl()));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/keys/redeem" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                try {
                    sendJson(exchange, 200, accountClient.redeemKey(backendUrl(), SimpleJson.str(body, "code", "")));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/auth/profile" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                // nick is null when the key is absent, so updateProfile can tell "leave the
                // nickname alone" from an empty string. The total playtime is sent with every
                // profile update.
                String nick = body.containsKey("minecraftNick") ? SimpleJson.str(body, "minecraftNick", "") : null;
                Long total = totalPlaytimeSeconds();
                try {
                    Map<String, Object> result = accountClient.updateProfile(backendUrl(), nick, total);
                    syncNicknameFromUser(SimpleJson.asMap(result.get("user")));
                    sendJson(exchange, 200, result);
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/cloud/configs" -> {
                requireMethod(method, "GET");
                try {
                    sendJson(exchange, 200, accountClient.listCloudConfigs(backendUrl()));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/cloud/configs/upload" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                String name = SimpleJson.str(body, "name", "").trim();
                if (name.isEmpty()) {
                    sendJson(exchange, 400, errorMap("Введите название облачного конфига"));
                    return;
                }
                // The uploaded payload is built from the local launcher settings and the active
                // style file, and the theme id is read separately under the config lock.
                Map<String, Object> payload = collectCurrentClarityPayload();
                String themeId;
                synchronized (config) {
                    themeId = config.themeId;
                }
                try {
                    sendJson(exchange, 200, accountClient.saveCloudConfig(backendUrl(), name, themeId, payload));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/cloud/configs/apply" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                // A missing themeId falls back to "obsidian" before normalization. The endpoint
                // replies with the full state so the UI can redraw with the applied settings.
                String themeId = LauncherConfig.normalizeThemeId(SimpleJson.str(body, "themeId", "obsidian"));
                applyCloudPayload(themeId, SimpleJson.asMap(body.get("payload")));
                sendJson(exchange, 200, buildStateMap());
            }
            case "/api/cloud/configs/delete" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                // Ids of zero or below, including the -1 default for a missing field, are refused
                // locally with 400 and never sent to the backend.
                long id = SimpleJson.integer(body, "id", -1);
                if (id <= 0) {
                    sendJson(exchange, 400, errorMap("Некорректный ID конфига"));
                    return;
                }
                try {
                    sendJson(exchange, 200, accountClient.deleteCloudConfig(backendUrl(), id));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/cloud/configs/publish" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                long id = SimpleJson.integer(body, "id", -1);
                // isPublic defaults to true, so a request without the field publishes the config.
                boolean isPublic = SimpleJson.bool(body, "isPublic", true);
                if (id <= 0) {
                    sendJson(exchange, 400, errorMap("Некорректный ID конфига"));
                    return;
                }
                try {
                    sendJson(exchange, 200, accountClient.publishCloudConfig(backendUrl(), id, isPublic));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/cloud/configs/import-code" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                String shareCode = SimpleJson.str(body, "code", "");
                try {
                    // A shared config is applied locally immediately. The reply carries only its
                    // name, which falls back to the share code, and its author; a response without
                    // a config map gives 404.
                    Map<String, Object> shared = accountClient.fetchSharedConfig(backendUrl(), shareCode);
                    Map<String, Object> cfg = SimpleJson.asMap(shared.get("config"));
                    if (cfg != null) {
                        String themeId = LauncherConfig.normalizeThemeId(SimpleJson.str(cfg, "themeId", "obsidian"));
                        applyCloudPayload(themeId, SimpleJson.asMap(cfg.get("payload")));
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("ok", true);
                        result.put("name", SimpleJson.str(cfg, "name", shareCode));
                        result.put("author", SimpleJson.str(cfg, "author", ""));
                        sendJson(exchange, 200, result);
                    } else {
                        sendJson(exchange, 404, errorMap("Конфиг не найден"));
                    }
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/auth/microsoft/start" -> {
                requireMethod(method, "POST");
                try {
                    sendJson(exchange, 200, accountClient.startMicrosoftDeviceCode(backendUrl()));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/auth/microsoft/poll" -> {
                requireMethod(method, "POST");
                Map<String, Object> body = readJsonBody(exchange);
                String deviceCode = SimpleJson.str(body, "deviceCode", "");
                try {
                    Map<String, Object> msResult = accountClient.pollMicrosoftDeviceCode(backendUrl(), deviceCode);
                    // Only the "linked" poll result carries a user whose nickname is copied into
                    // the config; pending or other statuses are passed through untouched.
                    if ("linked".equals(SimpleJson.str(msResult, "status", ""))) {
                        syncNicknameFromUser(SimpleJson.asMap(msResult.get("user")));
                    }
                    sendJson(exchange, 200, msResult);
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            case "/api/auth/microsoft/unlink" -> {
                requireMethod(method, "POST");
                try {
                    sendJson(exchange, 200, accountClient.unlinkMicrosoft(backendUrl()));
                } catch (AccountClient.ApiException apiError) {
                    sendJson(exchange, apiError.status, errorMap(apiError.getMessage()));
                }
            }
            default -> sendJson(exchange, 404, errorMap("Endpoint not found: " + path));
        }
    }

    /**
     * Applies the patch and saves under the config lock. Unless the client sent its own
     * savedNicknames, the current nickname is merged into that list. The theme is pushed into the
     * game's config when syncNow is true, or when syncing is on and either the theme actually
     * changed or the sync switch itself was sent. Example: previous theme "a", body
     * {"themeId":"b"}, syncing on → pushed.
     */
    private void handleUpdateConfig(Map<String, Object> body) {
        String previousTheme;
        synchronized (config) {
            previousTheme = config.themeId;
            config.applyPatch(body);
            if (config.nickname != null && !config.nickname.isBlank() && !body.containsKey("savedNicknames")) {
                List<String> merged = parseNicknames(config.savedNicknames, config.nickname);
                config.savedNicknames = String.join(",", merged);
            }
            config.save(configFile);
        }
        boolean syncNow = SimpleJson.bool(body, "syncNow", false);
        boolean themeChanged = body.containsKey("themeId") && !Objects.equals(previousTheme, config.themeId);
        if (syncNow || (config.syncThemeWithMod && (themeChanged || body.containsKey("syncThemeWithMod")))) {
            MinecraftLaunchService.applyThemeToConfig(mcDir(), config.themeId);
        }
    }

    /**
     * Returns at once if another job holds jobActive. Otherwise it resets the progress fields
     * synchronously, so the status the route returns already shows "preparing", and does the work
     * on the executor.
     */
    private void startInstallJob() {
        if (!jobActive.compareAndSet(false, true)) {
            return;
        }
        resetLaunchProgress("preparing", 0.04, "Проверка окружения", "Запуск диагностики Minecraft 1.21.11...");
        executor.submit(() -> {
            try {
                // The installer reports progress through updateProgressFromInstaller. The final
                // true is the same value the launch job passes from its autoInstallFabric setting.
                String version = FabricAutoInstaller.ensureEnvironmentReady(mcDir(), launcherRoot, true, this::updateProgressFromInstaller);
                if (version != null && !version.isBlank()) {
                    synchronized (config) {
                        // The returned version replaces the configured one only when none is set
                        // or its versions/<name>/<name>.json file is missing, so a valid manual
                        // choice survives.
                        if (config.selectedVersion == null || config.selectedVersion.isBlank()
                                || !Files.isRegularFile(mcDir().resolve("versions").resolve(config.selectedVersion).resolve(config.selectedVersion + ".json"))) {
                            config.selectedVersion = version;
                            config.save(configFile);
                        }
                    }
                }
                appendLog("[Clarity] Окружение готово (" + version + ")");
                synchronized (stateLock) {
                    launchState = "idle";
                    launchProgress = 1.0;
                    launchStage = "Окружение установлено";
                    launchDetail = version != null && !version.isBlank() ? version : FabricAutoInstaller.TARGET_MC_VERSION;
                    launchError = "";
                }
            } catch (Exception error) {
                setErrorState("Ошибка установки окружения", error);
            } finally {
                jobActive.set(false);
            }
        });
    }

    /**
     * Switches the config to clean mode (target folder, empty selected version, auto-install and
     * auto-sync on) and saves it before checking jobActive. These settings are therefore stored
     * even when a job is already running and no install starts.
     */
    private Map<String, Object> startCleanInstallJob(String requestedDir, boolean wipeThirdParty) {
        String cleanDir = requestedDir == null || requestedDir.isBlank() ? LauncherConfig.defaultCleanClarityDir() : requestedDir.trim();
        synchronized (config) {
            config.installMode = "clean";
            config.minecraftDir = cleanDir;
            config.selectedVersion = "";
            config.autoInstallFabric = true;
            config.autoSyncMod = true;
            config.save(configFile);
        }
        if (jobActive.compareAndSet(false, true)) {
            resetLaunchProgress("preparing", 0.03, "Чистая установка Clarity 1.21.11", cleanDir);
            appendLog("[Clarity] Изолированная чистая установка в " + cleanDir);
            executor.submit(() -> {
                try {
                    Path isolatedDir = Path.of(cleanDir);
                    Files.createDirectories(isolatedDir);
                    // With wiping on, every mod whose lowercase file name does not start with
                    // "fabric-api" or "clarity-" is deleted. For example "Clarity-Core.jar" is
                    // kept, while "other-mod.jar" is removed and logged.
                    if (wipeThirdParty && Files.isDirectory(isolatedDir.resolve("mods"))) {
                        for (MinecraftLaunchService.ModEntry mod : MinecraftLaunchService.listMods(isolatedDir)) {
                            String lower = mod.fileName().toLowerCase(Locale.ROOT);
                            if (!lower.startsWith("fabric-api") && !lower.startsWith("clarity-")) {
                                Files.deleteIfExists(mod.path());
                                appendLog("[Cleanup] Удалён сторонний мод: " + mod.fileName());
                            }
                        }
                    }
                    // Installs into the clean folder with auto-install forced on, and then stores
                    // the version it reports, unconditionally, as the selected version.
                    String version = FabricAutoInstaller.ensureEnvironmentReady(isolatedDir, launcherRoot, true, this::updateProgressFromInstaller);
                    if (version != null && !version.isBlank()) {
                        synchronized (config) {
                            config.selectedVersion = version;
                            config.save(configFile);
                        }
                    }
                    appendLog("[Clarity] Чистая сборка Clarity 1.21.11 готова (" + version + ")");
                    synchronized (stateLock) {
                        launchState = "idle";
                        launchProgress = 1.0;
                        launchStage = "Чистая Clarity 1.21.11 установлена";
                        launchDetail = version != null && !version.isBlank() ? version : FabricAutoInstaller.TARGET_MC_VERSION;
                        launchError = "";
                    }
                } catch (Exception error) {
                    setErrorState("Ошибка чистой установки Clarity 1.21.11", error);
                } finally {
                    jobActive.set(false);
                }
            });
        }
        // Built whether or not a job started. The environment is inspected in the clean folder
        // rather than through mcDir(), and launchStatus reflects whichever job is current.
        Map<String, Object> result = new LinkedHashMap<>();
        synchronized (config) {
            result.put("config", config.toMap());
        }
        result.put("env", FabricAutoInstaller.inspect(Path.of(cleanDir), launcherRoot, config.javaPath).toMap());
        result.put("launchStatus", buildLaunchStatusMap());
        return result;
    }

    /**
     * Guarded by jobActive like the install jobs. The sequence number, state reset and log
     * clearing happen under stateLock on the request thread, so the first "[Clarity]" line lands
     * in an empty log.
     */
    private void startLaunchJob(String quickServer) {
        if (!jobActive.compareAndSet(false, true)) {
            return;
        }
        long seq;
        synchronized (stateLock) {
            launchSeq++;
            seq = launchSeq;
            launchState = "preparing";
            launchProgress = 0.03;
            launchStage = "Подготовка запуска";
            launchDetail = "Проверка файлов клиента и модов...";
            launchError = "";
            logBuffer.clear();
        }
        appendLog("[Clarity] Начат запуск #" + seq);

        executor.submit(() -> {
            try {
                // The launch works on a detached copy, so the auth fields written into it below
                // never reach the saved config, and later UI edits do not disturb this launch.
                LauncherConfig snapshot = copyConfigSnapshot();
                Path mcDir = Path.of(snapshot.minecraftDir);
                String ensuredVersion = FabricAutoInstaller.ensureEnvironmentReady(mcDir, launcherRoot,
                        snapshot.autoInstallFabric, this::updateProgressFromInstaller);
                // The configured version is kept only if its version json exists and, in clean
                // mode, its name also contains both "fabric" and "1.21.11". Example: clean mode
                // with an installed plain "1.21.11" selected fails the fabric test, so the ensured
                // version replaces it in both snapshot and saved config.
                boolean cleanMode = "clean".equalsIgnoreCase(snapshot.installMode);
                boolean requestedFabric = snapshot.selectedVersion != null
                        && snapshot.selectedVersion.toLowerCase(Locale.ROOT).contains("fabric")
                        && snapshot.selectedVersion.contains(FabricAutoInstaller.TARGET_MC_VERSION);
                boolean requestedVersionExists = snapshot.selectedVersion != null
                        && !snapshot.selectedVersion.isBlank()
                        && Files.isRegularFile(mcDir.resolve("versions").resolve(snapshot.selectedVersion).resolve(snapshot.selectedVersion + ".json"))
                        && (!cleanMode || requestedFabric);
                if (!requestedVersionExists && ensuredVersion != null && !ensuredVersion.isBlank()) {
                    snapshot.selectedVersion = ensuredVersion;
                    synchronized (config) {
                        config.selectedVersion = ensuredVersion;
                        config.save(configFile);
                    }
                }
                if (snapshot.selectedVersion == null || snapshot.selectedVersion.isBlank()) {
                    throw new IllegalStateException("Не найдена версия Fabric 1.21.11. Включите авто-установку в Настройках.");
                }
                if (snapshot.syncThemeWithMod) {
                    updateProgress(0.95, "Синхронизация темы", "Применение темы " + snapshot.themeId + " к Clarity");
                    MinecraftLaunchService.applyThemeToConfig(mcDir, snapshot.themeId);
                }
                if (quickServer != null) {
                    snapshot.quickServer = quickServer.trim();
                }
                // A Microsoft login, when present, overrides the nickname and supplies the uuid,
                // access token and user type passed to the game.
                AccountClient.LaunchAuth msAuth = accountClient.getMinecraftLaunchAuth();
                if (msAuth != null) {
                    snapshot.nickname = msAuth.username();
                    snapshot.launchAuthUuid = msAuth.uuid();
                    snapshot.launchAccessToken = msAuth.accessToken();
                    snapshot.launchUserType = msAuth.userType();
                    appendLog("[Auth] Запуск с лицензией Microsoft: " + msAuth.username());
                }
                // The Clarity account's uid and name go both into the snapshot and into
                // config/clarity/account.json inside the game folder. The tier is computed only
                // for the log line, and it falls back to "FREE".
                AccountClient.ClientAccountMeta clarityAccount = accountClient.getClientAccountMeta();
                if (clarityAccount != null) {
                    snapshot.launchClarityUid = clarityAccount.uid();
                    snapshot.launchClarityUser = clarityAccount.username();
                    writeClientAccountMeta(mcDir, clarityAccount);
                    AccountClient.LicenseInfo beyondLicense = accountClient.getLicenseInfo();
                    String beyondTier = beyondLicense != null
                            && beyondLicense.isBeyondActiveAt(System.currentTimeMillis(), HwidProvider.getHwidSha256())
                            ? beyondLicense.effectiveTier() : "FREE";
                    appendLog("[Auth] Аккаунт Clarity: " + clarityAccount.username() + " (UID #" + clarityAccount.uid() + ", " + beyondTier + ")");
                }
                Path handoffFile = null;
                // The one-time handoff file path is passed to the game through the snapshot. The
                // file is deleted if launching throws, and again after the process exits.
                AccountClient.LaunchHandoffData handoffData = accountClient.getLaunchHandoffData(backendUrl());
                if (handoffData != null) {
                    handoffFile = LaunchHandoff.writeOneTimeHandoff(mcDir, handoffData);
                    if (handoffFile != null) {
                        snapshot.launchHandoffPath = handoffFile.toAbsolutePath().toString();
                    }
                }
                Path finalHandoffFile = handoffFile;
                updateProgress(0.98, "Запуск Minecraft", snapshot.selectedVersion + (snapshot.quickServer.isBlank() ? "" : " -> " + snapshot.quickServer));
                Process process;
                try {
                    process = MinecraftLaunchService.launchMinecraft(snapshot, launcherRoot, this::appendLog);
                } catch (Exception launchError) {
                    LaunchHandoff.cleanupQuietly(finalHandoffFile);
                    throw launchError;
                }
                // nanoTime measures the session length without being affected by clock changes.
                // The wall-clock start is kept for sessionMetrics, which ignores recap files older
                // than the launch.
                activeGameProcess = process;
                final long startedSession = System.nanoTime();
                final long wallStartedAt = System.currentTimeMillis();
                synchronized (stateLock) {
                    launchState = "running";
                    launchProgress = 1.0;
                    launchStage = "Игра запущена";
                    launchDetail = snapshot.selectedVersion;
                    launchError = "";
                }
                // Runs after the launch job has returned and cleared jobActive, so a new job may
                // start while the game is still open. When the process exits, the watcher appends
                // "date,seconds" plus any recap metrics to playtime.csv. Seconds are truncated by
                // integer division, e.g. 3725.9 s is written as 3725.
                Thread watcher = new Thread(() -> {
                    int exitCode = -1;
                    try {
                        exitCode = process.waitFor();
                        LaunchHandoff.cleanupQuietly(finalHandoffFile);
                        try {
                            Files.writeString(launcherRoot.resolve("playtime.csv"),
                                    LocalDate.now() + "," + (System.nanoTime() - startedSession) / 1_000_000_000L + sessionMetrics(mcDir, process.pid(), wallStartedAt) + "\n",
                                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                            syncPlaytimeAsync();
                        } catch (IOException ignored) {
                        }
                    } catch (InterruptedException ignored) {
                    }
                    // Cleared only if no later launch has replaced the process reference.
                    if (activeGameProcess == process) {
                        activeGameProcess = null;
                    }
                    synchronized (stateLock) {
                        // The final state is written only if the state is still "running", so a
                        // job started in the meantime keeps its own state. For a non-zero exit,
                        // the log buffer is scanned for known substrings in a fixed order: memory,
                        // mod conflict, Java class version, then a generic message.
                        if ("running".equals(launchState)) {
                            launchState = exitCode == 0 ? "idle" : "error";
                            if (exitCode != 0) {
                                String logText = String.join(" ", logBuffer).toLowerCase(Locale.ROOT);
                                launchError = logText.contains("outofmemoryerror")
                                        ? "Не хватило памяти. Проверьте лимит ОЗУ."
                                        : logText.contains("incompatible mod")
                                        ? "Конфликт версий модов. Проверьте список Fabric."
                                        : logText.contains("unsupportedclassversion")
                                        ? "Проверьте версию Java."
                                        : "Игра завершилась с кодом " + exitCode + ". Подробности в журнале запуска.";
                            }
                            launchProgress = 0.0;
                            launchStage = exitCode == 0 ? "Сессия завершена" : "Игра закрыта (" + exitCode + ")";
                            launchDetail = "";
                        }
                    }
                }, "Clarity-GameWatcher");
                watcher.setDaemon(true);
                watcher.start();
            } catch (Exception error) {
                setErrorState("Ошибка запуска игры", error);
            } finally {
                // Cleared once the process has been started (or the job failed), not when the game
                // exits.
                jobActive.set(false);
            }
        });
    }

    /**
     * Same signature as the installer's progress callback; each step both updates the status
     * fields and adds a "[Setup]" log line.
     */
    private void updateProgressFromInstaller(double progress, String stage, String detail) {
        updateProgress(progress, stage, detail);
        appendLog("[Setup] " + stage + (detail == null || detail.isBlank() ? "" : " — " + detail));
    }

    /**
     * Clamps progress into 0..1, e.g. 1.3 becomes 1 and -0.2 becomes 0. Null stage or detail
     * become empty strings so status maps never carry nulls.
     */
    private void updateProgress(double progress, String stage, String detail) {
        synchronized (stateLock) {
            launchProgress = Math.max(0, Math.min(1, progress));
            launchStage = stage != null ? stage : "";
            launchDetail = detail != null ? detail : "";
        }
    }

    /**
     * Starts a new run: bumps launchSeq, sets all status fields, clears the error and empties the
     * log in one locked step so pollers never see a mix of old and new values.
     */
    private void resetLaunchProgress(String state, double progress, String stage, String detail) {
        synchronized (stateLock) {
            launchSeq++;
            launchState = state;
            launchProgress = progress;
            launchStage = stage;
            launchDetail = detail;
            launchError = "";
            logBuffer.clear();
        }
    }

    /**
     * Uses the exception's simple class name when it has no message, so the UI never shows an
     * empty error. The log line is added before the state switches to "error".
     */
    private void setErrorState(String stage, Exception error) {
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        appendLog("[Ошибка] " + stage + ": " + message);
        synchronized (stateLock) {
            launchState = "error";
            launchProgress = 0;
            launchStage = stage;
            launchDetail = message;
            launchError = message;
        }
    }

    /**
     * Drops null lines. When the buffer holds 120 lines, the oldest is removed before the new one
     * is added, so the newest 120 lines are kept.
     */
    private void appendLog(String line) {
        if (line == null) {
            return;
        }
        synchronized (stateLock) {
            while (logBuffer.size() >= MAX_LOG_LINES) {
                logBuffer.pollFirst();
            }
            logBuffer.addLast(line);
        }
    }

    /**
     * Builds the copy by round-tripping toMap through applyPatch while holding the config lock, so
     * the snapshot reflects one consistent moment.
     */
    private LauncherConfig copyConfigSnapshot() {
        LauncherConfig copy = new LauncherConfig();
        synchronized (config) {
            copy.applyPatch(config.toMap());
        }
        return copy;
    }

    /**
     * A null or blank minecraftDir falls back to the default game folder, so every caller gets a
     * usable path.
     */
    private Path mcDir() {
        synchronized (config) {
            return Path.of(config.minecraftDir != null && !config.minecraftDir.isBlank()
                    ? config.minecraftDir : LauncherConfig.defaultMinecraftDir());
        }
    }

    /**
     * Copies what it needs from config under the lock, then runs the slower environment inspection
     * and version and profile scans outside it. This keeps other config users from waiting on disk
     * work.
     */
    private Map<String, Object> buildStateMap() {
        Path mcDir = mcDir();
        Map<String, Object> configMap;
        List<String> accounts;
        String java;
        synchronized (config) {
            configMap = config.toMap();
            accounts = parseNicknames(config.savedNicknames, config.nickname);
            java = config.javaPath;
        }
        FabricAutoInstaller.EnvironmentStatus env = FabricAutoInstaller.inspect(mcDir, launcherRoot, java);
        List<?> versions = MinecraftLaunchService.scanVersions(mcDir);
        List<?> profiles = MinecraftLaunchService.listClarityProfiles(mcDir);

        Map<String, Object> state = new LinkedHashMap<>();
        state.put("appVersion", "3.0.0");
        state.put("cleanClarityDir", LauncherConfig.defaultCleanClarityDir());
        state.put("defaultMinecraftDir", LauncherConfig.defaultMinecraftDir());
        state.put("config", configMap);
        state.put("env", env.toMap());
        state.put("versions", versions);
        state.put("accounts", accounts);
        state.put("clarityProfiles", profiles);
        state.put("systemRamMb", env.totalRamMb());
        state.put("launchStatus", buildLaunchStatusMap());
        state.put("auth", accountClient.getSessionSnapshot(backendUrl()));
        return state;
    }

    private String backendUrl() {
        synchronized (config) {
            return AccountClient.normalizeBackendUrl(config.backendUrl);
        }
    }

    /**
     * Write failures are ignored so a read-only or missing folder does not stop the launch.
     */
    private static void writeClientAccountMeta(Path mcDir, AccountClient.ClientAccountMeta meta) {
        try {
            Path dir = Files.createDirectories(mcDir.resolve("config").resolve("clarity"));
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("uid", meta.uid());
            json.put("username", meta.username());
            Files.writeString(dir.resolve("account.json"), SimpleJson.stringify(json), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * The nickname is chosen in order from msUsername, minecraftNick and username, the first
     * non-blank one winning. It is then merged into the saved list and saved. A null user or
     * all-blank names leave the config untouched.
     */
    private void syncNicknameFromUser(Map<String, Object> user) {
        if (user == null) {
            return;
        }
        String identity = SimpleJson.str(user, "msUsername", "");
        if (identity == null || identity.isBlank()) {
            identity = SimpleJson.str(user, "minecraftNick", "");
        }
        if (identity == null || identity.isBlank()) {
            identity = SimpleJson.str(user, "username", "");
        }
        if (identity == null || identity.isBlank()) {
            return;
        }
        synchronized (config) {
            config.nickname = identity.trim();
            List<String> merged = parseNicknames(config.savedNicknames, config.nickname);
            config.savedNicknames = String.join(",", merged);
            config.save(configFile);
        }
    }

    /**
     * Sums the second column of every line with at least two fields, counting only positive
     * values. Example: lines with 600, -5 and "x" give 600. Unlike /api/beyond it does not check
     * the date column, and a read failure yields whatever was summed, usually 0.
     */
    private long totalPlaytimeSeconds() {
        long total = 0;
        Path playtime = launcherRoot.resolve("playtime.csv");
        if (!Files.isRegularFile(playtime)) {
            return 0;
        }
        try {
            for (String line : Files.readAllLines(playtime, StandardCharsets.UTF_8)) {
                String[] parts = line.split(",");
                if (parts.length >= 2) {
                    try {
                        long seconds = Long.parseLong(parts[1].trim());
                        if (seconds > 0) {
                            total += seconds;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return total;
    }

    /**
     * Does nothing without a session or with zero total. The total is computed on the caller's
     * thread; only the upload runs on the executor, and its IOException is ignored.
     */
    private void syncPlaytimeAsync() {
        if (!accountClient.hasSession()) {
            return;
        }
        long total = totalPlaytimeSeconds();
        if (total <= 0) {
            return;
        }
        executor.submit(() -> {
            try {
                accountClient.updateProfile(backendUrl(), null, total);
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Produces {"launcher":{themeId,bgId,glassIntensity,scene3dIntensity},"style":{...}}. The
     * style key is omitted when the active style file is missing or cannot be parsed as a JSON
     * object.
     */
    private Map<String, Object> collectCurrentClarityPayload() {
        Map<String, Object> payload = new LinkedHashMap<>();
        String themeId;
        String bgId;
        double glass;
        double scene;
        synchronized (config) {
            themeId = config.themeId;
            bgId = config.bgId;
            glass = config.glassIntensity;
            scene = config.scene3dIntensity;
        }
        Map<String, Object> launcher = new LinkedHashMap<>();
        launcher.put("themeId", themeId);
        launcher.put("bgId", bgId);
        launcher.put("glassIntensity", glass);
        launcher.put("scene3dIntensity", scene);
        payload.put("launcher", launcher);
        Path activeStyle = mcDir().resolve("config/clarity/studio/Clarity-style.json");
        if (Files.isRegularFile(activeStyle)) {
            try {
                Map<String, Object> style = SimpleJson.asMap(SimpleJson.parse(Files.readString(activeStyle, StandardCharsets.UTF_8)));
                if (style != null) {
                    payload.put("style", style);
                }
            } catch (Exception ignored) {
            }
        }
        return payload;
    }

    /**
     * Sets the theme, patches the four appearance keys an upload carries from payload.launcher
     * (themeId, bgId, glassIntensity, scene3dIntensity) and saves, all under the config lock. It
     * then pushes the theme to the game config if syncing is on. A non-empty
     * payload.style replaces the active style file, with the old one copied to previous-style.json
     * first. A null payload changes only the theme.
     */
    private void applyCloudPayload(String themeId, Map<String, Object> payload) throws IOException {
        synchronized (config) {
            config.themeId = LauncherConfig.normalizeThemeId(themeId);
            if (payload != null) {
                Map<String, Object> launcher = SimpleJson.asMap(payload.get("launcher"));
                if (launcher != null) {
                    Map<String, Object> appearance = new LinkedHashMap<>(launcher);
                    appearance.keySet().retainAll(List.of("themeId", "bgId", "glassIntensity", "scene3dIntensity"));
                    config.applyPatch(appearance);
                }
            }
            config.save(configFile);
        }
        if (config.syncThemeWithMod) {
            MinecraftLaunchService.applyThemeToConfig(mcDir(), config.themeId);
        }
        if (payload != null) {
            Map<String, Object> style = SimpleJson.asMap(payload.get("style"));
            if (style != null && !style.isEmpty()) {
                Path studio = Files.createDirectories(mcDir().resolve("config/clarity/studio"));
                Path active = studio.resolve("Clarity-style.json");
                if (Files.isRegularFile(active)) {
                    Files.copy(active, studio.resolve("previous-style.json"), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.writeString(active, SimpleJson.stringify(style), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Reads recap.txt only if it is at most 96 bytes, was modified at or after the launch, and is
     * exactly "pid,n,n,n" for this process. It returns the part from the first comma, e.g.
     * "4321,60,30,512" for pid 4321 gives ",60,30,512". That makes the playtime line five fields,
     * the shape /api/beyond reads as avg, min and heap.
     */
    static String sessionMetrics(Path mcDir, long pid, long startedAt) {
        Path file = mcDir.resolve("config/clarity/studio/recap.txt");
        try {
            if (!Files.isRegularFile(file) || Files.size(file) > 96 || Files.getLastModifiedTime(file).toMillis() < startedAt) {
                return "";
            }
            String line = Files.readString(file);
            return line.matches(pid + ",[0-9]+,[0-9]+,[0-9]+") ? line.substring(line.indexOf(',')) : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * gameRunning comes from the live process rather than launchState, so it can be true while the
     * state shows a newer job. The log is copied so the caller's list is not changed by later
     * appends.
     */
    private Map<String, Object> buildLaunchStatusMap() {
        Process game = activeGameProcess;
        boolean running = game != null && game.isAlive();
        Map<String, Object> status = new LinkedHashMap<>();
        synchronized (stateLock) {
            status.put("state", launchState);
            status.put("progress", launchProgress);
            status.put("stage", launchStage);
            status.put("detail", launchDetail);
            status.put("error", launchError);
            status.put("logs", new ArrayList<>(logBuffer));
            status.put("gameRunning", running);
            status.put("launchSeq", launchSeq);
        }
        return status;
    }

    /**
     * Refuses symbolic links and files over 1,048,576 bytes before reading. The parsed content
     * then goes through checkedStyle.
     */
    private static Map<String, Object> readStyle(Path file) throws IOException {
        if (Files.isSymbolicLink(file) || Files.size(file) > 1_048_576) {
            throw new IOException("Invalid style");
        }
        return checkedStyle(SimpleJson.asMap(SimpleJson.parse(Files.readString(file))));
    }

    /**
     * Requires both "modules" and "theme" to be JSON objects and the serialized style to stay
     * within 1,048,576 characters. Only those two keys are kept in an immutable map, and any other
     * top-level keys are dropped.
     */
    private static Map<String, Object> checkedStyle(Map<String, Object> style) {
        if (style == null || SimpleJson.asMap(style.get("modules")) == null || SimpleJson.asMap(style.get("theme")) == null
                || SimpleJson.stringify(style).length() > 1_048_576) {
            throw new IllegalArgumentException("Invalid style");
        }
        return Map.of("theme", style.get("theme"), "modules", style.get("modules"));
    }

    /**
     * Pings the single built-in server on the executor, then blocks this request thread with join
     * until the result arrives.
     */
    private Map<String, Object> pingServersPayload() {
        CompletableFuture<MinecraftLaunchService.ServerPingResult> future = CompletableFuture.supplyAsync(
                () -> MinecraftLaunchService.pingServerInfo("FunTime", "mc.funtime.su", 25565, 2500), executor);
        List<Object> servers = new ArrayList<>(1);
        servers.add(pingToMap(future.join()));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("servers", servers);
        return response;
    }

    private static Map<String, Object> pingToMap(MinecraftLaunchService.ServerPingResult ping) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", ping.name());
        map.put("host", ping.host());
        map.put("port", ping.port());
        map.put("online", ping.online());
        map.put("pingMs", ping.pingMs());
        map.put("playersOnline", ping.playersOnline());
        map.put("playersMax", ping.playersMax());
        map.put("icon", ping.icon());
        return map;
    }

    /**
     * Flags mods by lowercase file-name prefix ("clarity-" or "fabric-api"). affectedFile is added
     * only when a name is given. A mutable map is returned because the mod routes add env and
     * other keys afterwards.
     */
    private Map<String, Object> buildModsPayload(String affectedFileName) {
        Path mcDir = mcDir();
        List<MinecraftLaunchService.ModEntry> mods = MinecraftLaunchService.listMods(mcDir);
        List<Object> modList = new ArrayList<>(mods.size());
        for (MinecraftLaunchService.ModEntry mod : mods) {
            String lower = mod.fileName().toLowerCase(Locale.ROOT);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("fileName", mod.fileName());
            entry.put("enabled", mod.enabled());
            entry.put("sizeBytes", mod.sizeBytes());
            entry.put("isClarity", lower.startsWith("clarity-"));
            entry.put("isFabricApi", lower.startsWith("fabric-api"));
            modList.add(entry);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("mods", modList);
        payload.put("modsDir", mcDir.resolve("mods").toString());
        if (affectedFileName != null) {
            payload.put("affectedFile", affectedFileName);
        }
        return payload;
    }

    /**
     * Lists screenshots with name, size and modification time, plus the folder path. The map is
     * mutable so the delete route can add its flag.
     */
    private Map<String, Object> buildScreenshotsPayload() {
        Path mcDir = mcDir();
        List<MinecraftLaunchService.ScreenshotEntry> shots = MinecraftLaunchService.listScreenshots(mcDir);
        List<Object> shotList = new ArrayList<>(shots.size());
        for (MinecraftLaunchService.ScreenshotEntry shot : shots) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", shot.name());
            entry.put("sizeBytes", shot.sizeBytes());
            entry.put("modifiedMs", shot.modifiedMs());
            shotList.add(entry);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("screenshots", shotList);
        payload.put("dir", mcDir.resolve("screenshots").toString());
        return payload;
    }

    /**
     * The name comes from the query string and must pass resolveSafeScreenshot (403 otherwise) and
     * exist (404 otherwise). The whole file is read into memory and sent with a 60-second cache
     * lifetime.
     */
    private void serveScreenshotImage(HttpExchange exchange) throws IOException {
        String name = queryParam(exchange.getRequestURI().getRawQuery(), "name");
        Path file = MinecraftLaunchService.resolveSafeScreenshot(mcDir(), name);
        if (file == null) {
            sendJson(exchange, 403, errorMap("Forbidden screenshot path"));
            return;
        }
        if (!Files.isRegularFile(file)) {
            sendJson(exchange, 404, errorMap("Screenshot not found"));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentTypeForName(file.getFileName().toString()));
        headers.set("Cache-Control", "max-age=60");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * Serves the UI from a fixed list: "/" and "/index.html" map to the index page, and five named
     * script or style files map to their /ui resources. Any single-segment name under /assets/ is
     * also served, cached for an hour. Every other path gets 404.
     */
    private void serveStatic(HttpExchange exchange, String path) throws IOException {
        String resourcePath;
        String cacheControl = "no-store";
        if ("/".equals(path) || "/index.html".equals(path)) {
            resourcePath = "/ui/index.html";
        } else if ("/styles.css".equals(path) || "/app.js".equals(path) ||
                "/auth.js".equals(path) || "/scene3d.js".equals(path) ||
                "/audio.js".equals(path)) {
            resourcePath = "/ui" + path;
        } else if (path.startsWith("/assets/")) {
            String assetName = path.substring("/assets/".length());
            // getPath has already percent-decoded the path, so an encoded slash or dot sequence is
            // caught by the name check here.
            if (!isSafeAssetName(assetName)) {
                sendText(exchange, 403, "text/plain; charset=utf-8", "Forbidden");
                return;
            }
            resourcePath = "/assets/" + assetName;
            cacheControl = "max-age=3600";
        } else {
            sendText(exchange, 404, "text/plain; charset=utf-8", "Not Found");
            return;
        }

        byte[] data = readClasspathBytes(resourcePath);
        if (data == null) {
            sendText(exchange, 404, "text/plain; charset=utf-8", "Resource Not Found: " + resourcePath);
            return;
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentTypeForName(resourcePath));
        headers.set("Cache-Control", cacheControl);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        // A length of -1 tells HttpExchange there is no body, which is what HEAD needs. The stream
        // is still closed to finish the exchange.
        exchange.sendResponseHeaders(200, head ? -1 : data.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } else {
            exchange.getResponseBody().close();
        }
    }

    /**
     * The classpath is tried first. When the resource is absent there, it falls back to
     * launcherRoot/resources/ui or launcherRoot/resources/assets, and returns null (404 to the
     * caller) when neither has it.
     */
    private byte[] readClasspathBytes(String resourcePath) throws IOException {
        try (InputStream stream = ClarityHttpServer.class.getResourceAsStream(resourcePath)) {
            if (stream != null) {
                return stream.readAllBytes();
            }
        }
        if (launcherRoot != null) {
            Path diskFile = null;
            if (resourcePath.startsWith("/ui/")) {
                diskFile = launcherRoot.resolve("resources").resolve("ui").resolve(resourcePath.substring("/ui/".length()));
            } else if (resourcePath.startsWith("/assets/")) {
                diskFile = launcherRoot.resolve("resources").resolve("assets").resolve(resourcePath.substring("/assets/".length()));
            }
            if (diskFile != null && Files.isRegularFile(diskFile)) {
                return Files.readAllBytes(diskFile);
            }
        }
        return null;
    }

    /**
     * Accepts only a non-blank name with no forward slash, backslash or "..". For example
     * "logo.png" passes and "../x" or "a/b" fail, so assets cannot be read outside their folder.
     */
    private static boolean isSafeAssetName(String name) {
        return name != null && !name.isBlank()
                && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    /**
     * Splits the comma list, trims and drops empties, removes duplicates keeping first-seen order,
     * then adds the current nickname if new. Example: "a, b,,a" with "c" gives [a, b, c]. An empty
     * result becomes ["ClarityPlayer"].
     */
    private static List<String> parseNicknames(String savedNicknames, String nickname) {
        Set<String> nicks = new LinkedHashSet<>();
        if (savedNicknames != null && !savedNicknames.isBlank()) {
            for (String value : savedNicknames.split(",")) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) {
                    nicks.add(trimmed);
                }
            }
        }
        if (nickname != null && !nickname.isBlank()) {
            nicks.add(nickname.trim());
        }
        if (nicks.isEmpty()) {
            nicks.add("ClarityPlayer");
        }
        return new ArrayList<>(nicks);
    }

    /**
     * Picks the type from the lowercase extension. Unknown extensions are served as
     * application/octet-stream.
     */
    private static String contentTypeForName(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".ttf")) return "font/ttf";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    /**
     * Returns the first pair whose decoded name equals key. A pair without '=' yields "", and a
     * null or blank query yields null. URLDecoder also turns '+' into a space, e.g. "name=a+b%21"
     * gives "a b!".
     */
    private static String queryParam(String rawQuery, String key) {
        if (rawQuery == null || rawQuery.isBlank()) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int idx = pair.indexOf('=');
            String name = idx >= 0 ? pair.substring(0, idx) : pair;
            String value = idx >= 0 ? pair.substring(idx + 1) : "";
            if (key.equals(URLDecoder.decode(name, StandardCharsets.UTF_8))) {
                return URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Throws rather than answering 405, so a wrong method on an API route reaches the client as a
     * 500 with the message text.
     */
    private static void requireMethod(String actual, String expected) {
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException("Expected HTTP " + expected + ", got " + actual);
        }
    }

    /**
     * Reads the whole body as UTF-8. Anything that is not a JSON object, including an empty body
     * if SimpleJson.asMap yields null for it, is refused with IllegalArgumentException, which
     * becomes a 500.
     */
    private static Map<String, Object> readJsonBody(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> map = SimpleJson.asMap(SimpleJson.parse(body));
        if (map == null) {
            throw new IllegalArgumentException("JSON object body expected");
        }
        return map;
    }

    /**
     * An empty, blank or non-object body becomes an empty immutable map, so callers can read
     * optional fields with defaults.
     */
    private static Map<String, Object> readOptionalJsonBody(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.isBlank()) {
            return Map.of();
        }
        Map<String, Object> map = SimpleJson.asMap(SimpleJson.parse(body));
        return map != null ? map : Map.of();
    }

    /**
     * A null message is replaced by "Error", so the client always receives a string in the error
     * field.
     */
    private static Map<String, Object> errorMap(String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", message != null ? message : "Error");
        return map;
    }

    /**
     * Serializes first so the exact byte length can be declared, marks the response uncacheable,
     * and closes the body stream, which completes the exchange.
     */
    private static void sendJson(HttpExchange exchange, int status, Map<String, Object> data) throws IOException {
        byte[] body = SimpleJson.stringify(data).getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        headers.set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Same pattern as sendJson with a caller-chosen content type and no Cache-Control header.
     */
    private static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
