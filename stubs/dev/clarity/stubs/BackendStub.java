/*
 * Stand-in for the account backend, which cannot be reached from here. A JDK HttpServer on this
 * machine with in-memory state: accounts with salted SHA-256 password hashes, sessions, login
 * history, profile, friends, cloud configs with share codes, a Microsoft device-code stand-in
 * (confirmed by opening the verificationUri it returns) and /api/updates/manifest for the files
 * in an optional folder. It never grants a licence: key redemption always refuses, and the
 * manifest carries no signature, so UpdateService refuses it.
 * Start: java -cp target/classes:target/test-classes dev.clarity.stubs.BackendStub [port] [updatesDir]
 */
package dev.clarity.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.clarity.launcher.SimpleJson;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class BackendStub {
    static final class User {
        int uid;
        String username, email, salt, passHash, minecraftNick = "", msUsername = "", msUuid = "", msToken = "";
        long totalPlaytimeSeconds;
        final Set<Integer> friends = new LinkedHashSet<>(), incoming = new LinkedHashSet<>(), outgoing = new LinkedHashSet<>();
        final List<Object> history = new ArrayList<>();
    }

    private static final SecureRandom RNG = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> configs = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> deviceCodes = new LinkedHashMap<>();
    private final Path updatesDir;
    private String baseUrl;
    private long nextConfigId = 1;

    private BackendStub(Path updatesDir) {
        this.updatesDir = updatesDir;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("BACKEND http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path updatesDir) throws IOException {
        BackendStub stub = new BackendStub(updatesDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        Object[] reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (RuntimeException e) {
            reply = error(400, "Некорректный запрос");
        }
        byte[] bytes = reply[1] instanceof byte[] b ? b : SimpleJson.stringify(reply[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply[1] instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders((Integer) reply[0], bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object[] route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> in = body.isBlank() ? new LinkedHashMap<>() : SimpleJson.asMap(SimpleJson.parse(body));
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/api/auth/register" -> { return register(in, ex); }
            case "/api/auth/login" -> { return login(in, ex); }
            case "/api/cloud/shared" -> { return shared(query.getOrDefault("code", "")); }
            case "/api/updates/manifest" -> { return manifest(); }
            case "/microsoft/confirm" -> { return confirmDevice(query.getOrDefault("userCode", "")); }
            default -> { }
        }
        if (path.startsWith("/files/") && updatesDir != null) {
            Path file = updatesDir.resolve(path.substring(7)).normalize();
            return file.startsWith(updatesDir) && Files.isRegularFile(file) ? new Object[] {200, Files.readAllBytes(file)} : error(404, "Файл не найден");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        User me = users.get(sessions.get(token));
        if (me == null) {
            return error(401, "Требуется вход в аккаунт");
        }
        switch (path) {
            case "/api/auth/me" -> { return ok("user", user(me), "license", Map.of("tier", "FREE")); }
            case "/api/auth/logout" -> { sessions.remove(token); return ok(); }
            case "/api/auth/logout-all" -> { sessions.values().removeIf(uid -> uid == me.uid); return ok(); }
            case "/api/auth/history" -> { return ok("history", me.history); }
            case "/api/auth/change-password" -> {
                if (!hash(me.salt, SimpleJson.str(in, "currentPassword", "")).equals(me.passHash)) {
                    return error(403, "Неверный текущий пароль");
                }
                String next = SimpleJson.str(in, "newPassword", "");
                if (next.length() < 6) {
                    return error(400, "Пароль должен быть не короче 6 символов");
                }
                me.passHash = hash(me.salt, next);
                return ok();
            }
            case "/api/auth/profile" -> {
                if (in.containsKey("minecraftNick")) {
                    String nick = SimpleJson.str(in, "minecraftNick", "").trim();
                    if (!nick.isEmpty() && !nick.matches("[A-Za-z0-9_]{3,16}")) {
                        return error(400, "Ник Minecraft: 3–16 символов, латиница, цифры и _");
                    }
                    me.minecraftNick = nick;
                }
                if (in.containsKey("totalPlaytimeSeconds")) {
                    me.totalPlaytimeSeconds = Math.max(me.totalPlaytimeSeconds, (long) SimpleJson.dbl(in, "totalPlaytimeSeconds", 0));
                }
                return ok("user", user(me));
            }
            case "/api/keys/redeem" -> {
                return SimpleJson.str(in, "code", "").isBlank() ? error(400, "Введите ключ") : error(403, "Ключ недействителен");
            }
            case "/api/friends" -> { return ok("friends", people(me.friends), "incoming", people(me.incoming), "outgoing", people(me.outgoing)); }
            case "/api/friends/request" -> { return requestFriend(me, SimpleJson.str(in, "target", "").trim()); }
            case "/api/friends/accept" -> {
                User other = users.get(SimpleJson.integer(in, "uid", 0));
                if (other == null || !me.incoming.remove(other.uid)) {
                    return error(404, "Заявка в друзья не найдена");
                }
                befriend(me, other);
                return ok();
            }
            case "/api/friends/remove" -> {
                User other = users.get(SimpleJson.integer(in, "uid", 0));
                if (other == null) {
                    return error(404, "Пользователь не найден");
                }
                for (User[] pair : new User[][] {{me, other}, {other, me}}) {
                    pair[0].friends.remove(pair[1].uid);
                    pair[0].incoming.remove(pair[1].uid);
                    pair[0].outgoing.remove(pair[1].uid);
                }
                return ok();
            }
            case "/api/cloud/configs" -> { return "POST".equals(ex.getRequestMethod()) ? saveConfig(me, in) : ok("configs", own(me)); }
            case "/api/cloud/configs/delete", "/api/cloud/configs/publish" -> {
                Map<String, Object> cfg = configs.get((long) SimpleJson.integer(in, "id", 0));
                if (cfg == null || !cfg.get("ownerUid").equals(me.uid)) {
                    return error(404, "Конфиг не найден");
                }
                if (path.endsWith("delete")) {
                    configs.remove((Long) cfg.get("id"));
                    return ok();
                }
                boolean isPublic = SimpleJson.bool(in, "isPublic", true);
                cfg.put("isPublic", isPublic);
                cfg.put("shareCode", isPublic ? HexFormat.of().formatHex(randomBytes(4)).toUpperCase() : "");
                return ok("config", cfg);
            }
            case "/api/auth/microsoft/start" -> {
                String deviceCode = HexFormat.of().formatHex(randomBytes(16));
                String userCode = HexFormat.of().formatHex(randomBytes(4)).toUpperCase();
                deviceCodes.put(deviceCode, new LinkedHashMap<>(Map.of("userCode", userCode, "uid", me.uid, "confirmed", false)));
                // The verificationUri points back at this stub's own /microsoft/confirm route, and
                // a plain GET there confirms the code with no sign-in at all. In Microsoft's
                // device-code flow, the user instead signs in on Microsoft's page and types the
                // user code there.
                return ok("deviceCode", deviceCode, "userCode", userCode,
                        "verificationUri", baseUrl + "/microsoft/confirm?userCode=" + userCode, "interval", 2, "expiresIn", 900);
            }
            case "/api/auth/microsoft/poll" -> {
                // The interval and expiresIn values are only reported to the caller: nothing here
                // expires a device code or slows down fast polling. The OAuth device flow would
                // answer expired_token or slow_down in those cases.
                Map<String, Object> code = deviceCodes.get(SimpleJson.str(in, "deviceCode", ""));
                if (code == null || !code.get("uid").equals(me.uid)) {
                    return error(404, "Код устройства не найден");
                }
                if (!Boolean.TRUE.equals(code.get("confirmed"))) {
                    return ok("status", "pending");
                }
                deviceCodes.values().remove(code);
                // The linked name is copied from the Minecraft nick, or from the login when the
                // nick is blank. No Minecraft profile is read.
                me.msUsername = me.minecraftNick.isBlank() ? me.username : me.minecraftNick;
                // The uuid and accessToken are random values rather than ones issued by Minecraft
                // services, so a server in online mode could not verify this session.
                me.msUuid = java.util.UUID.randomUUID().toString().replace("-", "");
                me.msToken = HexFormat.of().formatHex(randomBytes(24));
                return ok("status", "linked", "user", user(me), "minecraft",
                        Map.of("username", me.msUsername, "uuid", me.msUuid, "accessToken", me.msToken, "userType", "msa"));
            }
            case "/api/auth/microsoft/unlink" -> {
                me.msUsername = me.msUuid = me.msToken = "";
                return ok("user", user(me));
            }
            default -> { return error(404, "Маршрут не найден: " + path); }
        }
    }

    private Object[] register(Map<String, Object> in, HttpExchange ex) {
        String username = SimpleJson.str(in, "username", "").trim();
        String email = SimpleJson.str(in, "email", "").trim();
        String password = SimpleJson.str(in, "password", "");
        String nick = SimpleJson.str(in, "minecraftNick", "").trim();
        if (!username.matches("[A-Za-z0-9_]{3,16}")) {
            return error(400, "Логин: 3–16 символов, латиница, цифры и _");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(400, "Некорректный email");
        }
        if (password.length() < 6) {
            return error(400, "Пароль должен быть не короче 6 символов");
        }
        if (!nick.isEmpty() && !nick.matches("[A-Za-z0-9_]{3,16}")) {
            return error(400, "Ник Minecraft: 3–16 символов, латиница, цифры и _");
        }
        if (find(username) != null || find(email) != null) {
            return error(409, "Логин или email уже заняты");
        }
        User u = new User();
        u.uid = users.size() + 1;
        u.username = username;
        u.email = email;
        u.minecraftNick = nick;
        u.salt = HexFormat.of().formatHex(randomBytes(16));
        u.passHash = hash(u.salt, password);
        users.put(u.uid, u);
        return startSession(u, ex);
    }

    private Object[] login(Map<String, Object> in, HttpExchange ex) {
        User u = find(SimpleJson.str(in, "login", "").trim());
        if (u == null || !hash(u.salt, SimpleJson.str(in, "password", "")).equals(u.passHash)) {
            return error(401, "Неверный логин или пароль");
        }
        return startSession(u, ex);
    }

    private Object[] startSession(User u, HttpExchange ex) {
        String token = HexFormat.of().formatHex(randomBytes(24));
        sessions.put(token, u.uid);
        u.history.add(0, Map.of("at", System.currentTimeMillis(), "ip", ex.getRemoteAddress().getAddress().getHostAddress(),
                "userAgent", String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"))));
        return ok("token", token, "user", user(u), "license", Map.of("tier", "FREE"));
    }

    private Object[] requestFriend(User me, String target) {
        if (target.isEmpty()) {
            return error(400, "Укажите ник или UID");
        }
        User other = find(target.startsWith("#") ? target.substring(1) : target);
        if (other == null) {
            return error(404, "Пользователь не найден");
        }
        if (other.uid == me.uid) {
            return error(400, "Нельзя добавить себя в друзья");
        }
        if (me.incoming.remove(other.uid)) {
            befriend(me, other);
        } else if (!me.friends.contains(other.uid)) {
            me.outgoing.add(other.uid);
            other.incoming.add(me.uid);
        }
        return ok();
    }

    /** Completes the request other sent to me, whose incoming entry is already removed. */
    private static void befriend(User me, User other) {
        other.outgoing.remove(me.uid);
        me.friends.add(other.uid);
        other.friends.add(me.uid);
    }

    private Object[] saveConfig(User me, Map<String, Object> in) {
        String name = SimpleJson.str(in, "name", "").trim();
        if (name.isEmpty()) {
            return error(400, "Введите название облачного конфига");
        }
        Map<String, Object> cfg = new LinkedHashMap<>();
        cfg.put("id", nextConfigId++);
        cfg.put("ownerUid", me.uid);
        cfg.put("name", name);
        cfg.put("author", me.username);
        cfg.put("themeId", SimpleJson.str(in, "themeId", "obsidian"));
        cfg.put("payload", in.get("payload"));
        cfg.put("isPublic", false);
        cfg.put("shareCode", "");
        cfg.put("updatedAt", System.currentTimeMillis());
        configs.put((Long) cfg.get("id"), cfg);
        return ok("config", cfg);
    }

    private Object[] shared(String code) {
        for (Map<String, Object> cfg : configs.values()) {
            if (Boolean.TRUE.equals(cfg.get("isPublic")) && !code.isBlank() && code.trim().equalsIgnoreCase((String) cfg.get("shareCode"))) {
                return ok("config", cfg);
            }
        }
        return error(404, "Конфиг не найден");
    }

    private Object[] confirmDevice(String userCode) {
        for (Map<String, Object> code : deviceCodes.values()) {
            if (code.get("userCode").equals(userCode)) {
                code.put("confirmed", true);
                return ok("status", "confirmed");
            }
        }
        return error(404, "Код не найден");
    }

    /** Lists the newest clarity-*.jar of the updates folder; no signature is ever made. */
    private Object[] manifest() throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        if (updatesDir != null && Files.isDirectory(updatesDir)) {
            try (Stream<Path> files = Files.list(updatesDir)) {
                Path jar = files.filter(p -> p.getFileName().toString().matches("clarity-.*\\.jar")).sorted().reduce((a, b) -> b).orElse(null);
                if (jar != null) {
                    m.put("modVersion", jar.getFileName().toString().replaceAll("^clarity-|(-release)?\\.jar$", ""));
                    m.put("modFile", jar.getFileName().toString());
                    m.put("modSha256", HexFormat.of().formatHex(digest(Files.readAllBytes(jar))));
                    m.put("modUrl", "/files/" + jar.getFileName());
                }
            }
        }
        m.put("signature", "");
        return new Object[] {200, m};
    }

    private User find(String login) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login) || String.valueOf(u.uid).equals(login)) {
                return u;
            }
        }
        return null;
    }

    private List<Object> people(Set<Integer> uids) {
        List<Object> out = new ArrayList<>();
        for (Integer uid : uids) {
            User u = users.get(uid);
            out.add(Map.of("uid", u.uid, "username", u.username, "minecraftNick", u.minecraftNick));
        }
        return out;
    }

    private List<Object> own(User me) {
        return new ArrayList<>(configs.values().stream().filter(c -> c.get("ownerUid").equals(me.uid)).toList());
    }

    private static Map<String, Object> user(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", u.uid);
        m.put("username", u.username);
        m.put("email", u.email);
        m.put("minecraftNick", u.minecraftNick);
        m.put("msUsername", u.msUsername);
        m.put("role", "user");
        m.put("totalPlaytimeSeconds", u.totalPlaytimeSeconds);
        return m;
    }

    private static Object[] ok(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return new Object[] {200, m};
    }

    private static Object[] error(int status, String message) {
        return new Object[] {status, Map.of("error", message)};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] kv = part.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    private static String hash(String salt, String password) {
        return HexFormat.of().formatHex(digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
