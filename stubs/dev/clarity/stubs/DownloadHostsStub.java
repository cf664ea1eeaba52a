/*
 * Stand-in for the download hosts (Mojang version manifest, libraries and assets, Fabric meta
 * and maven, Modrinth API and CDN), which cannot be reached from here. A JDK HttpServer on this
 * machine that serves https://host/path under /host/path, the form the launcher asks for when
 * -Dclarity.downloadMirror points at it. It builds what it serves at start: a version manifest
 * listing 1.21.11, its version JSON, a client jar holding GameStandIn as the game, one library,
 * an asset index with two assets, a Fabric loader list, profile and loader jar, and Modrinth
 * version lists for Fabric API and the account switcher with their jars, each with its SHA-1.
 * Given a launcher folder, it also writes the Clarity mod stand-in there
 * (client-mod/build/release/clarity-1.0.0-release.jar with ClarityClient and fabric.mod.json)
 * and the clarity-manifest.json that ModIntegrityVerifier reads; the manifest's downloadUrl
 * serves the same jar.
 * Start: java -cp target/classes:target/test-classes dev.clarity.stubs.DownloadHostsStub [port] [launcherDir]
 */
package dev.clarity.stubs;

import com.sun.net.httpserver.HttpServer;
import dev.clarity.ClarityClient;
import dev.clarity.launcher.SimpleJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DownloadHostsStub {
    private static final String MC = "1.21.11";
    private static final String LOADER = "0.17.2";
    private final Map<String, byte[]> files = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("DOWNLOADS http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path launcherDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DownloadHostsStub stub = new DownloadHostsStub();
        stub.build("http://127.0.0.1:" + server.getAddress().getPort(), launcherDir);
        server.createContext("/", ex -> {
            byte[] body = stub.files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        return server;
    }

    private void build(String base, Path launcherDir) throws IOException {
        Map<String, Object> objects = new LinkedHashMap<>();
        for (String name : List.of("minecraft/lang/en_us.json", "minecraft/sounds.json")) {
            byte[] data = SimpleJson.stringify(Map.of("standIn", name)).getBytes(StandardCharsets.UTF_8);
            String hash = hex("SHA-1", data);
            objects.put(name, Map.of("hash", hash, "size", data.length));
            file("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
        }
        // Two keys with one content hash, as real indexes have.
        objects.put("minecraft/lang/en_gb.json", objects.get("minecraft/lang/en_us.json"));
        Map<String, Object> assetIndex = file("https://piston-meta.mojang.com/v1/packages/assets/27.json", json(Map.of("objects", objects)));
        assetIndex.put("id", "27");

        String libPath = "com/mojang/logging/1.5.10/logging-1.5.10.jar";
        Map<String, Object> artifact = file("https://libraries.minecraft.net/" + libPath, jar(Map.of("logging.txt", bytes("library stand-in"))));
        artifact.put("path", libPath);
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("id", MC);
        version.put("type", "release");
        version.put("mainClass", GameStandIn.class.getName());
        version.put("assets", "27");
        version.put("assetIndex", assetIndex);
        version.put("downloads", Map.of("client", file("https://piston-data.mojang.com/v1/objects/client.jar",
                jar(Map.of(GameStandIn.class.getName().replace('.', '/') + ".class", classBytes(GameStandIn.class))))));
        version.put("libraries", List.of(Map.of("name", "com.mojang:logging:1.5.10", "downloads", Map.of("artifact", artifact))));
        version.put("arguments", Map.of(
                "game", List.of("--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir", "${game_directory}",
                        "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                        "--accessToken", "${auth_access_token}", "--userType", "${user_type}", "--versionType", "${version_type}"),
                "jvm", List.of("-Djava.library.path=${natives_directory}", "-cp", "${classpath}")));
        Map<String, Object> versionRef = file("https://piston-meta.mojang.com/v1/packages/" + MC + ".json", json(version));
        versionRef.put("id", MC);
        file("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", json(Map.of("versions", List.of(versionRef))));

        String loaderPath = "net/fabricmc/fabric-loader/" + LOADER + "/fabric-loader-" + LOADER + ".jar";
        String loaderSha1 = (String) file("https://maven.fabricmc.net/" + loaderPath,
                jar(Map.of("fabric-installer.json", bytes("loader stand-in")))).get("sha1");
        String meta = "https://meta.fabricmc.net/v2/versions/loader/" + MC;
        file(meta, json(List.of(Map.of("loader", Map.of("version", LOADER, "stable", true)))));
        file(meta + "/" + LOADER + "/profile/json", json(Map.of("id", "fabric-loader-" + LOADER + "-" + MC, "inheritsFrom", MC,
                "type", "release", "libraries", List.of(Map.of("name", "net.fabricmc:fabric-loader:" + LOADER,
                        "url", "https://maven.fabricmc.net/", "sha1", loaderSha1)))));

        modrinth("P7dR8mSH", "fabric-api-0.140.0-" + MC + ".jar", "fabric-api");
        modrinth("in-game-account-switcher", "ias-fabric-" + MC + "-9.0.4.jar", "ias");

        byte[] clarity = jar(Map.of(
                "fabric.mod.json", json(Map.of("schemaVersion", 1, "id", "clarity", "version", "1.0.0",
                        "entrypoints", Map.of("client", List.of(ClarityClient.class.getName())))),
                "dev/clarity/ClarityClient.class", classBytes(ClarityClient.class)));
        String clarityName = "clarity-1.0.0-release.jar";
        files.put("/clarity/" + clarityName, clarity);
        if (launcherDir != null) {
            Path release = Files.createDirectories(launcherDir.resolve("client-mod").resolve("build").resolve("release"));
            Files.write(release.resolve(clarityName), clarity);
            Files.write(release.resolve("clarity-manifest.json"), json(Map.of("version", "1.0.0", "fileName", clarityName,
                    "sha256", hex("SHA-256", clarity), "downloadUrl", base + "/clarity/" + clarityName)));
        }
    }

    /** A Modrinth version list for the project with one primary file, and that file on the CDN. */
    private void modrinth(String project, String fileName, String modId) throws IOException {
        Map<String, Object> ref = file("https://cdn.modrinth.com/data/" + project + "/" + fileName,
                jar(Map.of("fabric.mod.json", json(Map.of("schemaVersion", 1, "id", modId)))));
        Map<String, Object> entry = Map.of("url", ref.get("url"), "filename", fileName, "primary", true, "hashes", Map.of("sha1", ref.get("sha1")));
        file("https://api.modrinth.com/v2/project/" + project + "/version", json(List.of(Map.of("files", List.of(entry)))));
    }

    /** Serves data for url under its mirror path and returns {url, sha1, size}. */
    private Map<String, Object> file(String url, byte[] data) {
        files.put("/" + url.substring("https://".length()), data);
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("url", url);
        ref.put("sha1", hex("SHA-1", data));
        ref.put("size", data.length);
        return ref;
    }

    private static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] classBytes(Class<?> type) throws IOException {
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    private static byte[] json(Object value) {
        return bytes(SimpleJson.stringify(value));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
