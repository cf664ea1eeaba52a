/*
 * Checks a remote update manifest and installs mod and launcher updates. fetchVerifiedManifest
 * downloads the manifest JSON, checks the mod hash and file name, and verifies an Ed25519
 * signature over a pipe-joined payload, using a key rebuilt from masked byte arrays. Both check
 * and apply start from that manifest and compare it with SHA-256 hashes of the first local
 * clarity-*.jar mod and of the running launcher jar. check only reports flags in a map and never
 * throws. apply downloads, verifies and installs the mod, then hands the launcher jar swap to a
 * detached cmd script.
 */
package dev.clarity.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Проверка и загрузка обновлений мода и лаунчера.
 *
 * <p>Лаунчер читает манифест {@code GET {server}/api/updates/manifest}
 * и проверяет его подпись Ed25519 встроенным публичным ключом.
 *
 * <p>Каскад:
 * <ol>
 *   <li>если обновился <b>мод</b> — он скачивается, проверяется по SHA-256,
 *       кладётся в {@code mods/}, а старые jar'ы мода удаляются</li>
 *   <li>если обновился <b>лаунчер</b> — новый jar скачивается рядом с текущим,
 *       после чего запускается скрипт замены, который стартует лаунчер заново, если найден его exe</li>
 * </ol>
 */
public final class UpdateService {

    /**
     * Sent as the User-Agent header on the manifest request and on every file download.
     */
    private static final String USER_AGENT = "ClarityLauncher/2.6.0";
    /**
     * Accepts exactly 64 lowercase hex characters. fetchVerifiedManifest lowercases both hashes
     * first, so an uppercase hash from the server still matches.
     */
    private static final Pattern SHA256_RE = Pattern.compile("^[a-f0-9]{64}$");

    /**
     * assemblePublicKey XORs each byte with PREFIX_MASK to fill the first 12 bytes of the 44-byte
     * key buffer.
     */
    private static final byte[] SPKI_PREFIX_MASKED = {
            // заголовок SPKI для Ed25519, XOR с PREFIX_MASK
            106, 112, 106, 95, 92, 89, 113, 63, 42, 89, 123, 90,
    };

    /**
     * The same single mask is applied to every byte of SPKI_PREFIX_MASKED.
     */
    private static final int PREFIX_MASK = 0x5A;

    // части публичного ключа Ed25519, каждая XOR с соответствующей маской из SHARD_MASKS
    private static final byte[] SHARD_0 = {
            0, 0, 0, 0, 0, 0, 0, 0,
    };
    /**
     * Lands at key buffer offsets 20 to 27, directly after SHARD_0 at 12 to 19. SHARD_2 and
     * SHARD_3 follow at 28 to 35 and 36 to 43.
     */
    private static final byte[] SHARD_1 = {
            0, 0, 0, 0, 0, 0, 0, 0,
    };
    private static final byte[] SHARD_2 = {
            0, 0, 0, 0, 0, 0, 0, 0,
    };
    private static final byte[] SHARD_3 = {
            0, 0, 0, 0, 0, 0, 0, 0,
    };

    /**
     * Each mask is paired by index with the shard array built in assemblePublicKey, so the order
     * here must match SHARD_0 to SHARD_3.
     */
    private static final int[] SHARD_MASKS = {
            0x74, 0x55, 0x7A, 0x70,
    };

    /**
     * Every field holds a trimmed string taken from the manifest JSON, and missing fields become
     * empty strings. Only the fields in canonicalPayload are covered by the signature. The
     * downloaded files are tied to the manifest through the signed hashes, which downloadAndVerify
     * checks.
     */
    public record RemoteManifest(
            String modVersion,
            String modFile,
            String modSha256,
            String modUrl,
            String launcherVersion,
            String launcherSha256,
            String launcherUrl,
            String changelog,
            String signature
    ) {
        /**
         * The server must sign exactly these bytes. For example, mod version 1.2, file
         * clarity-1.2.jar and launcher version 2.7 give
         * "v1-update|1.2|clarity-1.2.jar|<hash>|2.7|<hash>". Empty launcher fields still keep
         * their separators.
         */
        public String canonicalPayload() {
            return "v1-update|"
                    + modVersion + "|"
                    + modFile + "|"
                    + modSha256 + "|"
                    + launcherVersion + "|"
                    + launcherSha256;
        }
    }

    private UpdateService() { }

    /**
     * Builds a 44-byte X.509 SubjectPublicKeyInfo from 12 header bytes plus 32 key bytes taken
     * from four 8-byte shards. The key is rebuilt on every call. Any failure returns null, which
     * verifyManifestSignature treats as an invalid signature.
     */
    private static PublicKey assemblePublicKey() {
        try {
            byte[] spki = new byte[44];
            for (int i = 0; i < SPKI_PREFIX_MASKED.length; i++) {
                spki[i] = (byte) (SPKI_PREFIX_MASKED[i] ^ PREFIX_MASK);
            }
            byte[][] shards = {SHARD_0, SHARD_1, SHARD_2, SHARD_3};
            // Writing starts right after the 12-byte header. Four shards of 8 bytes fill offsets
            // 12 to 43 exactly. A longer shard would overrun the array, and the catch below would
            // turn that into null.
            int offset = 12;
            for (int shardIndex = 0; shardIndex < shards.length; shardIndex++) {
                int mask = SHARD_MASKS[shardIndex];
                for (byte b : shards[shardIndex]) {
                    spki[offset++] = (byte) (b ^ mask);
                }
            }
            // The Ed25519 KeyFactory is part of the JDK from Java 15 onward. On an older runtime
            // getInstance throws, and the method returns null.
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(spki));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every failure ends in false rather than an exception. This covers a missing or blank
     * signature, a key that cannot be built, bad Base64, a wrong length, and a failed
     * verification.
     */
    static boolean verifyManifestSignature(RemoteManifest manifest) {
        if (manifest == null || manifest.signature() == null || manifest.signature().isBlank()) {
            return false;
        }
        try {
            PublicKey key = assemblePublicKey();
            if (key == null) {
                return false;
            }
            // Uses the URL-safe Base64 alphabet with '-' and '_'. A signature in the standard
            // alphabet with '+' or '/' throws here and yields false.
            byte[] signatureBytes = Base64.getUrlDecoder().decode(manifest.signature().trim());
            // Ed25519 signatures are always 64 bytes, so any other length is rejected before
            // verification.
            if (signatureBytes.length != 64) {
                return false;
            }
            Signature signer = Signature.getInstance("Ed25519");
            signer.initVerify(key);
            // The payload is encoded as UTF-8, so non-ASCII versions or file names must be signed
            // as UTF-8 on the server too.
            signer.update(manifest.canonicalPayload().getBytes(StandardCharsets.UTF_8));
            return signer.verify(signatureBytes);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A new client is built for each call. NORMAL follows redirects except from HTTPS to HTTP. The
     * connect timeout is 10 seconds, and each request sets its own overall timeout.
     */
    private static HttpClient httpClient() {
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Нормализует базовый URL сервера: убирает завершающие слеши.
     */
    private static String normalizeBaseUrl(String baseUrl) {
        String normalized = baseUrl == null ? "" : baseUrl.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Разрешает относительный URL относительно базового URL сервера.
     *
     * <p>Если url начинается с http:// или https:// — возвращает как есть.
     * Иначе дописывает его к базовому URL, добавляя ведущий слеш, если его нет.
     *
     * @param baseUrl базовый URL сервера (без завершающего слеша)
     * @param url     относительный или абсолютный URL
     * @return абсолютный URL для скачивания или пустая строка, если url не задан
     */
    private static String resolveUrl(String baseUrl, String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        String trimmed = url.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        if (!trimmed.startsWith("/")) {
            trimmed = "/" + trimmed;
        }
        return baseUrl + trimmed;
    }

    /**
     * Steps run in this order: HTTP status, JSON parse, field checks, then signature. Each failure
     * throws an IOException whose message check copies into its error field.
     */
    public static RemoteManifest fetchVerifiedManifest(String baseUrl) throws IOException {
        String normalized = normalizeBaseUrl(baseUrl);
        if (normalized.isEmpty()) {
            throw new IOException("Не задан адрес сервера обновлений");
        }
        HttpClient client = httpClient();
        // The whole manifest request, including reading the response, is limited to 12 seconds.
        HttpRequest request = HttpRequest.newBuilder(URI.create(normalized + "/api/updates/manifest"))
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, because catching InterruptedException clears it, and
            // the callers up the stack should still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Прервано при проверке обновлений", e);
        }
        if (response.statusCode() != 200) {
            throw new IOException("Сервер обновлений вернул HTTP " + response.statusCode());
        }
        // A null from asMap, for example when the body is not a JSON object, is reported as
        // malformed JSON.
        Map<String, Object> json = SimpleJson.asMap(SimpleJson.parse(response.body()));
        if (json == null) {
            throw new IOException("Некорректный JSON манифеста обновлений");
        }
        RemoteManifest manifest = new RemoteManifest(
                SimpleJson.str(json, "modVersion", "").trim(),
                SimpleJson.str(json, "modFile", "").trim(),
                SimpleJson.str(json, "modSha256", "").trim().toLowerCase(Locale.ROOT),
                SimpleJson.str(json, "modUrl", "").trim(),
                SimpleJson.str(json, "launcherVersion", "").trim(),
                SimpleJson.str(json, "launcherSha256", "").trim().toLowerCase(Locale.ROOT),
                SimpleJson.str(json, "launcherUrl", "").trim(),
                SimpleJson.str(json, "changelog", "").trim(),
                SimpleJson.str(json, "signature", "").trim()
        );
        // modFile is later resolved inside mods directories and written to disk, so it must be a
        // bare name with no separators and no "..". The launcher hash is not validated here; check
        // and apply skip the launcher step when it does not match SHA256_RE.
        if (!SHA256_RE.matcher(manifest.modSha256()).matches()
                || manifest.modFile().isEmpty()
                || manifest.modFile().contains("..")
                || manifest.modFile().contains("/")
                || manifest.modFile().contains("\\")) {
            throw new IOException("Некорректные данные мода в манифесте обновлений");
        }
        // The signature is checked only after the field checks, so malformed mod data is reported
        // before a signature error.
        if (!verifyManifestSignature(manifest)) {
            throw new IOException("Недействительная Ed25519-подпись манифеста обновлений");
        }
        return manifest;
    }

    /**
     * Takes the code source location of this class. It returns null when classes run from a
     * directory instead of a .jar, or on any error, and null disables launcher updates in both
     * check and apply.
     */
    private static Path findRunningLauncherJar() {
        try {
            Path jarPath = Path.of(UpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(jarPath) && jarPath.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                    ? jarPath
                    : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches installDir/mods before gameDir/mods and returns the first case-insensitive
     * clarity-*.jar found. Files.list has no defined order, so with several matching jars any one
     * of them may be returned. An IOException on one directory moves on to the next.
     */
    private static Path findInstalledModJar(Path installDir, Path gameDir) {
        Path[] modsDirs = {
                installDir != null ? installDir.resolve("mods") : null,
                gameDir != null ? gameDir.resolve("mods") : null
        };
        for (Path modsDir : modsDirs) {
            if (modsDir == null || !Files.isDirectory(modsDir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(modsDir)) {
                Path jar = files
                        .filter(Files::isRegularFile)
                        .filter(p -> {
                            String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                            return name.startsWith("clarity-") && name.endsWith(".jar");
                        })
                        .findFirst()
                        .orElse(null);
                if (jar != null) {
                    return jar;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Never throws, because every exception, including manifest and signature failures, becomes
     * checked=false with an error message. The LinkedHashMap keeps the keys in insertion order.
     */
    public static Map<String, Object> check(String baseUrl, Path gameDir, Path installDir) {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            RemoteManifest manifest = fetchVerifiedManifest(baseUrl);

            Path jarMod = findInstalledModJar(installDir, gameDir);
            String localModHash = jarMod != null ? ModIntegrityVerifier.computeSha256Hex(jarMod) : "";
            // A mod update is reported only when a local mod jar exists. apply, by contrast, also
            // downloads when no jar is found.
            boolean modUpdate = !localModHash.isEmpty()
                    && !ModIntegrityVerifier.sha256Equals(localModHash, manifest.modSha256());

            Path jarLauncher = findRunningLauncherJar();
            String localLauncherHash = jarLauncher != null
                    ? ModIntegrityVerifier.computeSha256Hex(jarLauncher)
                    : "";
            // A launcher update needs a jar-based launcher, a well-formed launcher hash in the
            // manifest, and a hash that differs from the running jar.
            boolean launcherUpdate = jarLauncher != null
                    && SHA256_RE.matcher(manifest.launcherSha256()).matches()
                    && !ModIntegrityVerifier.sha256Equals(localLauncherHash, manifest.launcherSha256());

            result.put("checked", true);
            result.put("modUpdateAvailable", modUpdate);
            result.put("launcherUpdateAvailable", launcherUpdate);
            result.put("updateAvailable", modUpdate || launcherUpdate);
            result.put("modVersion", manifest.modVersion());
            result.put("modFile", manifest.modFile());
            result.put("launcherVersion", manifest.launcherVersion());
            result.put("changelog", manifest.changelog());
        } catch (Exception e) {
            // In the error branch every flag is false and the version and changelog keys are
            // absent.
            result.put("checked", false);
            result.put("updateAvailable", false);
            result.put("modUpdateAvailable", false);
            result.put("launcherUpdateAvailable", false);
            result.put("error", e.getMessage() != null ? e.getMessage() : "Не удалось проверить обновления");
        }
        return result;
    }

    /**
     * Streams the response straight to dest, replacing any existing file, then hashes what was
     * written. On a mismatch dest is deleted before the exception, so a verified file is never
     * left under that name. A non-200 status throws before dest is touched.
     */
    private static void downloadAndVerify(HttpClient client, String url, Path dest, String expectedSha256) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();
        HttpResponse<InputStream> response;
        try {
            // The body arrives as a stream, so large jars are not held in memory. The request has
            // a 60-second timeout.
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка прервана", e);
        }
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("Ошибка загрузки (" + response.statusCode() + "): " + url);
        }
        // Creates the target directory if needed, since dest may sit in a mods folder that does
        // not exist yet.
        Files.createDirectories(dest.getParent());
        try (InputStream body = response.body()) {
            Files.copy(body, dest, StandardCopyOption.REPLACE_EXISTING);
        }
        String actualHash = ModIntegrityVerifier.computeSha256Hex(dest);
        if (!ModIntegrityVerifier.sha256Equals(actualHash, expectedSha256)) {
            Files.deleteIfExists(dest);
            throw new IOException("SHA-256 загруженного файла не совпадает с подписанным манифестом");
        }
    }

    /**
     * Deletes every clarity-*.jar (case-insensitive) except keepFileName. Failures on single files
     * are ignored, and an unreadable directory does nothing.
     */
    private static void removeOldClarityJars(Path modsDir, String keepFileName) {
        if (modsDir == null || !Files.isDirectory(modsDir)) {
            return;
        }
        try (Stream<Path> files = Files.list(modsDir)) {
            files.filter(Files::isRegularFile).forEach(p -> {
                String name = p.getFileName().toString();
                if (name.toLowerCase(Locale.ROOT).startsWith("clarity-")
                        && name.toLowerCase(Locale.ROOT).endsWith(".jar")
                        && !name.equalsIgnoreCase(keepFileName)) {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * The mod step runs first and the launcher step second. Unlike check, exceptions propagate
     * here, so a failed mod update stops the launcher step from running.
     */
    public static Map<String, Object> apply(String baseUrl, Path gameDir, Path installDir) throws IOException {
        RemoteManifest manifest = fetchVerifiedManifest(baseUrl);
        String normalizedBase = normalizeBaseUrl(baseUrl);
        HttpClient client = httpClient();
        boolean modUpdated = false;
        boolean launcherUpdated = false;
        boolean restartScheduled = false;

        Path localModJar = findInstalledModJar(installDir, gameDir);
        String localModHash = localModJar != null ? ModIntegrityVerifier.computeSha256Hex(localModJar) : "";
        // No local jar is required, so an empty hash is compared too, and that can trigger a fresh
        // install.
        boolean needModDownload = !ModIntegrityVerifier.sha256Equals(localModHash, manifest.modSha256());

        if (needModDownload) {
            String modDownloadUrl = resolveUrl(normalizedBase, manifest.modUrl());
            // Downloaded once into the system temp directory, then copied to up to two mods
            // folders. The finally block deletes it whether or not the install succeeds.
            Path tmpJar = Files.createTempFile("clarity-mod-update-", ".jar");
            try {
                downloadAndVerify(client, modDownloadUrl, tmpJar, manifest.modSha256());
                // installDir/mods is created if missing. gameDir/mods, by contrast, is only used
                // when it already exists.
                if (installDir != null) {
                    Path modsDir = Files.createDirectories(installDir.resolve("mods"));
                    // Old clarity jars are removed before the copy. The new file name is the kept
                    // name, so it survives even if it was already present.
                    removeOldClarityJars(modsDir, manifest.modFile());
                    Files.copy(tmpJar, modsDir.resolve(manifest.modFile()), StandardCopyOption.REPLACE_EXISTING);
                }
                if (gameDir != null) {
                    Path modsDir = gameDir.resolve("mods");
                    if (Files.isDirectory(modsDir)) {
                        removeOldClarityJars(modsDir, manifest.modFile());
                        Files.copy(tmpJar, modsDir.resolve(manifest.modFile()), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // The record in gameDir/clarity-manifest.json is written, replacing any
                    // earlier content, even when gameDir/mods does not exist. It stores the
                    // resolved download URL, not the raw manifest value.
                    Map<String, Object> update = new LinkedHashMap<>();
                    update.put("version", manifest.modVersion());
                    update.put("fileName", manifest.modFile());
                    update.put("sha256", manifest.modSha256());
                    update.put("downloadUrl", modDownloadUrl);
                    Files.writeString(
                            gameDir.resolve(ModIntegrityVerifier.MANIFEST_FILE_NAME),
                            SimpleJson.stringify(update),
                            StandardCharsets.UTF_8
                    );
                }
                modUpdated = true;
            } finally {
                Files.deleteIfExists(tmpJar);
            }
        }

        // The launcher step needs a running .jar, a well-formed launcher hash and a non-empty
        // launcher URL. If any is missing it is skipped silently.
        Path runningJar = findRunningLauncherJar();
        if (runningJar != null
                && SHA256_RE.matcher(manifest.launcherSha256()).matches()
                && !manifest.launcherUrl().isEmpty()) {
            String localLauncherHash = ModIntegrityVerifier.computeSha256Hex(runningJar);
            boolean needLauncherDownload = !ModIntegrityVerifier.sha256Equals(localLauncherHash, manifest.launcherSha256());
            if (needLauncherDownload) {
                // For example, launcher.jar gets launcher.jar.new in the same directory, so the
                // script's move stays inside one folder.
                Path newJar = runningJar.resolveSibling(runningJar.getFileName().toString() + ".new");
                downloadAndVerify(client, resolveUrl(normalizedBase, manifest.launcherUrl()), newJar, manifest.launcherSha256());
                // The current process keeps running. The running jar is replaced only later, by
                // the script.
                scheduleWindowsLauncherSwap(runningJar, newJar, gameDir);
                launcherUpdated = true;
                restartScheduled = true;
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", true);
        result.put("modUpdated", modUpdated);
        result.put("launcherUpdated", launcherUpdated);
        result.put("restartScheduled", restartScheduled);
        result.put("modVersion", manifest.modVersion());
        result.put("launcherVersion", manifest.launcherVersion());
        return result;
    }

    /**
     * Looks for ClarityLauncher.exe in launcherDir, which apply passes as gameDir, and otherwise
     * in the jar's grandparent: root/app/launcher.jar gives root/ClarityLauncher.exe. With no exe
     * found, the script only moves the jar and does not restart anything.
     */
    private static void scheduleWindowsLauncherSwap(Path currentJar, Path newJar, Path launcherDir) throws IOException {
        Path exe = launcherDir != null ? launcherDir.resolve("ClarityLauncher.exe") : null;
        if (exe == null || !Files.isRegularFile(exe)) {
            Path installRoot = currentJar.getParent() != null ? currentJar.getParent().getParent() : null;
            if (installRoot != null && Files.isRegularFile(installRoot.resolve("ClarityLauncher.exe"))) {
                exe = installRoot.resolve("ClarityLauncher.exe");
            }
        }
        Path bat = Files.createTempFile("clarity-updater-", ".cmd");
        StringBuilder script = new StringBuilder();
        script.append("@echo off\r\n");
        // The script is written as UTF-8, so cmd is switched to that code page before it reads
        // the paths; otherwise non-ASCII folder names are garbled.
        script.append("chcp 65001 >nul\r\n");
        // ping -n 3 waits about two seconds (three echoes one second apart) before the move. This
        // gives the launcher time to close and release its jar.
        script.append("ping -n 3 127.0.0.1 >nul\r\n");
        // move /Y overwrites the old jar. Both paths are quoted so folders with spaces work.
        script.append("move /Y \"").append(newJar.toAbsolutePath()).append("\" \"").append(currentJar.toAbsolutePath()).append("\" >nul\r\n");
        if (exe != null && Files.isRegularFile(exe)) {
            // The empty "" is needed because start treats its first quoted argument as the window
            // title. /D makes the exe's folder the working directory.
            script.append("start \"\" /D \"").append(exe.getParent().toAbsolutePath()).append("\" \"")
                    .append(exe.toAbsolutePath()).append("\"\r\n");
        }
        // %~f0 expands to the script's own full path, so the script deletes itself at the end.
        script.append("del \"%~f0\"\r\n");
        Files.writeString(bat, script.toString(), StandardCharsets.UTF_8);
        // The outer cmd uses start to launch a separate minimized cmd that runs the script, and
        // the Process is never waited on. The script therefore keeps running after this launcher
        // exits.
        new ProcessBuilder("cmd.exe", "/c", "start", "", "/min", "cmd.exe", "/c", bat.toAbsolutePath().toString()).start();
    }
}
