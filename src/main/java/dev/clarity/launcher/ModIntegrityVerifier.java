/*
 * Checks that the client-mod JAR in the game's mods folder matches an expected SHA-256 before
 * launch, and puts a matching copy in its place when it does not. verifyOrRecoverClarityMod drives
 * the flow: it finds the installed JAR, takes the given manifest or one found by resolveManifest,
 * compares hashes and, on a mismatch, calls tryRecoverCleanJar. Recovery tries local build JARs
 * first and then the manifest's download URL. Both paths stage the file in a temp file inside
 * mods, hash it again, move it into place and delete other clarity-*.jar files. Every hash
 * comparison goes through sha256Equals, so case and surrounding whitespace do not matter.
 */
package dev.clarity.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Производственная проверка SHA-256 целостности client-mod перед запуском игры.
 */
public final class ModIntegrityVerifier {

    /**
     * Used both as a file name inside directories and as a resource name at the classpath root.
     */
    public static final String MANIFEST_FILE_NAME = "clarity-manifest.json";
    /**
     * Either this system property or the environment variable below turns the integrity check off;
     * isDevSkipIntegrityEnabled reads both.
     */
    public static final String DEV_SKIP_PROP = "clarity.dev.skipIntegrity";
    public static final String DEV_SKIP_ENV = "CLARITY_DEV_SKIP_INTEGRITY";

    /**
     * Matches exactly 64 lowercase hex characters, so callers trim and lowercase a value before
     * testing it.
     */
    private static final Pattern SHA256_RE = Pattern.compile("^[a-f0-9]{64}$");

    private ModIntegrityVerifier() {
    }

    /**
     * Extends IOException, so callers that catch IOException also catch these launch-blocking and
     * recovery failures.
     */
    public static final class ModIntegrityException extends IOException {
        public ModIntegrityException(String message) {
            super(message);
        }

        public ModIntegrityException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * sha256 may hold raw text; hasValidSha256 and normalizedSha256 apply the same
     * trim-and-lowercase rule before using it.
     */
    public record ReleaseManifest(String version, String fileName, String sha256, String downloadUrl) {

        /**
         * A null value gives false, and a value with padding or uppercase passes: " ABCD…" with 64
         * hex digits is trimmed and lowercased, then matched.
         */
        public boolean hasValidSha256() {
            return sha256 != null && SHA256_RE.matcher(sha256.trim().toLowerCase(Locale.ROOT)).matches();
        }

        /**
         * Returns an empty string for null; verifyOrRecoverClarityMod uses this result as the
         * expected hash.
         */
        public String normalizedSha256() {
            return sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The property is checked first and only "true" in any case enables it. The environment
     * variable also accepts "1". For example " 1 " is trimmed and enables the skip, while "yes"
     * does not.
     */
    public static boolean isDevSkipIntegrityEnabled() {
        if ("true".equalsIgnoreCase(System.getProperty(DEV_SKIP_PROP, "").trim())) {
            return true;
        }
        String env = System.getenv(DEV_SKIP_ENV);
        return env != null && ("1".equals(env.trim()) || "true".equalsIgnoreCase(env.trim()));
    }

    /**
     * Reads the file in 32 KiB chunks, so a large JAR is never held in memory whole. Any failure,
     * including a missing algorithm, is rethrown as IOException.
     */
    public static String computeSha256Hex(Path jar) throws IOException {
        if (jar == null || !Files.isRegularFile(jar)) {
            throw new IOException("Файл для вычисления SHA-256 не найден: " + jar);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            try (InputStream in = Files.newInputStream(jar)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x formats a negative byte as its unsigned value, so -1 becomes "ff". The 32
                // digest bytes therefore always give 64 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IOException("Ошибка вычисления SHA-256: " + ex.getMessage(), ex);
        }
    }

    /**
     * Both values are trimmed and lowercased first. If either is null or not 64 characters long,
     * the result is false. MessageDigest.isEqual then compares all the bytes instead of stopping
     * at the first difference.
     */
    public static boolean sha256Equals(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        String e = expected.trim().toLowerCase(Locale.ROOT);
        String a = actual.trim().toLowerCase(Locale.ROOT);
        if (e.length() != 64 || a.length() != 64) {
            return false;
        }
        return MessageDigest.isEqual(
                e.getBytes(StandardCharsets.US_ASCII),
                a.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Returns null rather than throwing when the input is blank, the root is not an object, sha256
     * fails the pattern or parsing throws. Missing text fields become empty strings, and sha256 is
     * stored already normalized.
     */
    public static ReleaseManifest parseManifestJson(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            Object root = SimpleJson.parse(json);
            Map<String, Object> map = SimpleJson.asMap(root);
            if (map == null) {
                return null;
            }
            String version = SimpleJson.str(map, "version", "").trim();
            String fileName = SimpleJson.str(map, "fileName", "").trim();
            String sha256 = SimpleJson.str(map, "sha256", "").trim().toLowerCase(Locale.ROOT);
            String downloadUrl = SimpleJson.str(map, "downloadUrl", "").trim();
            if (!SHA256_RE.matcher(sha256).matches()) {
                return null;
            }
            return new ReleaseManifest(version, fileName, sha256, downloadUrl);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Search order: the manifest in gameDir, then the classpath manifest if its fileName ends in
     * "-release.jar", then the build-folder candidates, then any classpath manifest, then a
     * sidecar file, and last a hash of launchedJar itself. For example, a classpath manifest
     * naming "clarity-1.0.jar" is not returned early; it waits until no build-folder manifest is
     * found.
     */
    public static ReleaseManifest resolveManifest(Path gameDir, Path launchedJar) {
        if (gameDir != null) {
            ReleaseManifest fromGame = readManifestFile(gameDir.resolve(MANIFEST_FILE_NAME));
            if (fromGame != null) {
                return fromGame;
            }
        }

        ReleaseManifest fromResources = readBundledClasspathManifest();
        if (fromResources != null && fromResources.fileName() != null
                && fromResources.fileName().toLowerCase(Locale.ROOT).endsWith("-release.jar")) {
            return fromResources;
        }

        // Candidates are tried in this order: gameDir/client-mod/build/release, the same under
        // gameDir's parent, then build/libs under each, then the folder holding launchedJar.
        List<Path> candidates = new ArrayList<>();
        if (gameDir != null) {
            candidates.add(gameDir.resolve("client-mod").resolve("build").resolve("release").resolve(MANIFEST_FILE_NAME));
            Path parent = gameDir.getParent();
            if (parent != null) {
                candidates.add(parent.resolve("client-mod").resolve("build").resolve("release").resolve(MANIFEST_FILE_NAME));
            }
            candidates.add(gameDir.resolve("client-mod").resolve("build").resolve("libs").resolve(MANIFEST_FILE_NAME));
            if (parent != null) {
                candidates.add(parent.resolve("client-mod").resolve("build").resolve("libs").resolve(MANIFEST_FILE_NAME));
            }
        }
        if (launchedJar != null && launchedJar.getParent() != null) {
            candidates.add(launchedJar.getParent().resolve(MANIFEST_FILE_NAME));
        }

        for (Path candidate : candidates) {
            ReleaseManifest m = readManifestFile(candidate);
            if (m != null) {
                return m;
            }
        }

        if (fromResources != null) {
            return fromResources;
        }

        if (launchedJar != null && Files.isRegularFile(launchedJar)) {
            // The sidecar is named after the JAR plus ".sha256". Only the first
            // whitespace-separated token is used, so "abc… clarity.jar" yields "abc…".
            Path sidecar = launchedJar.resolveSibling(launchedJar.getFileName() + ".sha256");
            if (Files.isRegularFile(sidecar)) {
                try {
                    String line = Files.readString(sidecar, StandardCharsets.UTF_8).trim();
                    String hash = line.split("\\s+")[0].trim().toLowerCase(Locale.ROOT);
                    if (SHA256_RE.matcher(hash).matches()) {
                        return new ReleaseManifest("", launchedJar.getFileName().toString(), hash, "");
                    }
                } catch (IOException ignored) {
                    // fallback ниже
                }
            }
            // With no usable sidecar, the manifest is built from the launched JAR's current hash
            // once verifyClarity accepts it. Any IOException from either step makes the whole
            // lookup return null.
            try {
                MinecraftLaunchService.verifyClarity(launchedJar);
                String hash = computeSha256Hex(launchedJar);
                return new ReleaseManifest("", launchedJar.getFileName().toString(), hash, "");
            } catch (IOException ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns null for a null or missing path, a read error or a manifest without a valid hash.
     */
    private static ReleaseManifest readManifestFile(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        try {
            ReleaseManifest m = parseManifestJson(Files.readString(path, StandardCharsets.UTF_8));
            return (m != null && m.hasValidSha256()) ? m : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    private static ReleaseManifest readBundledClasspathManifest() {
        // The leading slash resolves the resource from the classpath root, not from this class's
        // package. try-with-resources closes the stream.
        try (var in = ModIntegrityVerifier.class.getResourceAsStream("/" + MANIFEST_FILE_NAME)) {
            if (in == null) {
                return null;
            }
            ReleaseManifest m = parseManifestJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return (m != null && m.hasValidSha256()) ? m : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Проверяет SHA-256 установленного client-mod; при несовпадении пытается восстановить чистый JAR.
     *
     * @return путь к проверенному файлу в папке mods
     */
    public static Path verifyOrRecoverClarityMod(
            Path gameDir,
            Path launchedJar,
            ReleaseManifest manifest,
            boolean devSkipIntegrity,
            Consumer<String> logger) throws IOException {
        // A no-op logger lets the rest of the method log without null checks.
        Consumer<String> log = logger != null ? logger : message -> { };

        // Looked up before the dev-skip check because dev mode returns it unchanged, and it may be
        // null.
        Path installed = findInstalledClarityJar(gameDir);
        if (devSkipIntegrity) {
            log.accept("[Security][DEV] Проверка SHA-256 целостности client-mod отключена флагом разработчика.");
            return installed;
        }

        // This JAR is used both to search for a manifest and, later, as the first local recovery
        // source.
        Path modForManifest = MinecraftLaunchService.findLatestClarityModJar(launchedJar);
        ReleaseManifest effective = manifest != null ? manifest : resolveManifest(gameDir, modForManifest);
        if (effective == null || !effective.hasValidSha256()) {
            throw new ModIntegrityException(
                    "Не найден манифест SHA-256 целостности Clarity (" + MANIFEST_FILE_NAME + "). "
                            + "Запуск заблокирован. Для локальной разработки укажите -D" + DEV_SKIP_PROP + "=true.");
        }

        // hasValidSha256 has just passed, so expected is 64 characters and the substring calls
        // below stay in range.
        String expected = effective.normalizedSha256();
        if (installed != null && Files.isRegularFile(installed)) {
            try {
                // An IOException from verifyClarity or from hashing counts as corruption and leads
                // to recovery, not to a thrown error.
                MinecraftLaunchService.verifyClarity(installed);
                String actual = computeSha256Hex(installed);
                if (sha256Equals(actual, expected)) {
                    log.accept("[Security] SHA-256 целостность " + installed.getFileName()
                            + " подтверждена (" + expected.substring(0, 12) + "...)");
                    cleanOtherClarityJars(installed.getParent(), installed.getFileName().toString());
                    return installed;
                }
                // actual comes from computeSha256Hex and is always 64 characters, so substring(0,
                // 12) cannot fail.
                log.accept("[Security] Несовпадение SHA-256 у " + installed.getFileName()
                        + " (получен " + actual.substring(0, 12) + "..., ожидался " + expected.substring(0, 12) + "...)."
                        + " Попытка восстановления...");
            } catch (IOException ex) {
                log.accept("[Security] Повреждён файл " + installed.getFileName() + ": " + ex.getMessage()
                        + ". Попытка восстановления...");
            }
        } else {
            log.accept("[Security] Файл Clarity JAR отсутствует в папке mods. Попытка восстановления чистого JAR...");
        }

        // Null means no local or remote source produced a matching JAR, so launch is blocked
        // below.
        Path recovered = tryRecoverCleanJar(gameDir, launchedJar, modForManifest, installed, effective, expected, log);
        if (recovered != null) {
            return recovered;
        }

        throw new ModIntegrityException(
                "Проверка целостности SHA-256 client-mod не пройдена (ожидался " + expected.substring(0, 16) + "...), "
                        + "а источник для перезакачки чистого JAR недоступен. Запуск заблокирован.");
    }

    /**
     * Returns the first regular file whose lowercased name starts with "clarity-" and ends with
     * ".jar", in whatever order Files.list yields them. A missing folder, a null gameDir or a
     * listing error gives null.
     */
    public static Path findInstalledClarityJar(Path gameDir) {
        if (gameDir == null) {
            return null;
        }
        Path modsDir = gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) {
            return null;
        }
        try (var stream = Files.list(modsDir)) {
            for (Path p : stream.toList()) {
                if (!Files.isRegularFile(p)) {
                    continue;
                }
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (name.startsWith("clarity-") && name.endsWith(".jar")) {
                    return p;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Returns null only when no local candidate matches and the manifest has no download URL. A
     * failed download throws and is not turned into null.
     */
    private static Path tryRecoverCleanJar(
            Path gameDir,
            Path launchedJar,
            Path latestBuildJar,
            Path installedJar,
            ReleaseManifest manifest,
            String expectedSha256,
            Consumer<String> log
    ) throws IOException {
        String targetName = resolveTargetFileName(manifest, latestBuildJar, installedJar);
        // Creates mods if needed; createDirectories returns the path, and it does nothing if the
        // folder already exists.
        Path modsDir = Files.createDirectories(gameDir.resolve("mods"));

        // The build JAR is added in absolute, normalized form. Extra candidates are added only
        // when the list does not already contain an equal Path.
        List<Path> localCandidates = new ArrayList<>();
        if (latestBuildJar != null && Files.isRegularFile(latestBuildJar)) {
            localCandidates.add(latestBuildJar.toAbsolutePath().normalize());
        }
        for (Path extra : MinecraftLaunchService.findClarityModJarCandidates(launchedJar)) {
            if (!localCandidates.contains(extra)) {
                localCandidates.add(extra);
            }
        }
        for (Path candidate : localCandidates) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                // The hash is checked before verifyClarity, so non-matching files are dropped
                // cheaply. Any IOException moves on to the next candidate.
                String hash = computeSha256Hex(candidate);
                if (!sha256Equals(hash, expectedSha256)) {
                    continue;
                }
                MinecraftLaunchService.verifyClarity(candidate);
                Path installed = installAtomicallyAndVerify(candidate, modsDir, targetName, expectedSha256);
                log.accept("[Security] Восстановлен чистый Clarity JAR из локальной сборки: "
                        + installed.getFileName());
                return installed;
            } catch (IOException ignored) {
                // пробуем следующий кандидат
            }
        }

        if (manifest.downloadUrl() != null && !manifest.downloadUrl().isBlank()) {
            Path downloaded = downloadAndVerify(manifest.downloadUrl(), modsDir, targetName, expectedSha256);
            log.accept("[Security] Скачан и проверен чистый Clarity JAR по SHA-256: "
                    + downloaded.getFileName());
            return downloaded;
        }

        return null;
    }

    /**
     * A manifest fileName ending in ".jar" (case-sensitive) is cut to its last segment, so
     * "build/libs/clarity-1.2.jar" becomes "clarity-1.2.jar". Otherwise the latest build JAR's
     * name is used, then the installed name, then "clarity-<version>.jar" or "clarity-release.jar".
     */
    private static String resolveTargetFileName(ReleaseManifest manifest, Path latestBuildJar, Path installed) {
        if (manifest.fileName() != null && !manifest.fileName().isBlank() && manifest.fileName().endsWith(".jar")) {
            return Path.of(manifest.fileName()).getFileName().toString();
        }
        if (latestBuildJar != null) {
            return latestBuildJar.getFileName().toString();
        }
        if (installed != null) {
            return installed.getFileName().toString();
        }
        return "clarity-" + (manifest.version() != null && !manifest.version().isBlank()
                ? manifest.version()
                : "release") + ".jar";
    }

    /**
     * The temp file sits inside mods, so the final move stays within one directory. The copy is
     * hashed again to confirm what is about to be installed.
     */
    private static Path installAtomicallyAndVerify(
            Path source,
            Path modsDir,
            String targetFileName,
            String expectedSha256
    ) throws IOException {
        Path tmp = Files.createTempFile(modsDir, "clarity-verify-", ".tmp");
        try {
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            MinecraftLaunchService.verifyClarity(tmp);
            String actual = computeSha256Hex(tmp);
            if (!sha256Equals(actual, expectedSha256)) {
                throw new ModIntegrityException("Хэш восстановленного JAR не совпадает с манифестом");
            }
            Path target = modsDir.resolve(targetFileName);
            try {
                // If the file system refuses an atomic move, a plain replacing move is used
                // instead.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            cleanOtherClarityJars(modsDir, targetFileName);
            return target;
        } finally {
            // After a successful move the temp file is gone, so this only removes it on failure
            // paths.
            Files.deleteIfExists(tmp);
        }
    }

    private static Path downloadAndVerify(
            String downloadUrl,
            Path modsDir,
            String targetFileName,
            String expectedSha256
    ) throws IOException {
        // A malformed URL becomes a ModIntegrityException, so callers see one exception type.
        URI uri;
        try {
            uri = URI.create(downloadUrl.trim());
        } catch (IllegalArgumentException ex) {
            throw new ModIntegrityException("Некорректный URL загрузки чистого JAR: " + downloadUrl, ex);
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !("http".equals(scheme) && isLoopbackHost(uri.getHost()))) {
            throw new ModIntegrityException("Разрешена загрузка чистого JAR только по HTTPS");
        }

        // Redirects are followed. Connection setup is limited to 12 seconds and the whole request
        // to 45 seconds.
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(12))
                .build();

        Path tmp = Files.createTempFile(modsDir, "clarity-dl-", ".tmp");
        try {
            HttpResponse<Path> response = http.send(
                    HttpRequest.newBuilder(uri)
                            .timeout(Duration.ofSeconds(45))
                            .header("User-Agent", "ClarityLauncher/2.6.0")
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofFile(tmp));

            // Any status outside 200–299 fails even if a body was saved.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new ModIntegrityException("Не удалось скачать чистый Clarity JAR (HTTP " + response.statusCode() + ")");
            }

            String hash = computeSha256Hex(tmp);
            if (!sha256Equals(hash, expectedSha256)) {
                throw new ModIntegrityException(
                        "SHA-256 скачанного Clarity JAR не совпадает с ожидаемым ("
                                + hash.substring(0, 12) + "... != " + expectedSha256.substring(0, 12) + "...)");
            }

            MinecraftLaunchService.verifyClarity(tmp);
            Path target = modsDir.resolve(targetFileName);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            cleanOtherClarityJars(modsDir, targetFileName);
            return target;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an IOException
            // subtype.
            Thread.currentThread().interrupt();
            throw new ModIntegrityException("Перезакачка чистого Clarity JAR прервана", ex);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static boolean isLoopbackHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.trim().toLowerCase(Locale.ROOT);
        return "127.0.0.1".equals(h) || "localhost".equals(h) || "::1".equals(h);
    }

    /**
     * Deletes every regular clarity-*.jar except the kept name, compared case-insensitively. An
     * IOException, including a failed delete, ends the loop and is ignored.
     */
    private static void cleanOtherClarityJars(Path modsDir, String keepFileName) {
        try (var stream = Files.list(modsDir)) {
            for (Path p : stream.toList()) {
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!Files.isRegularFile(p) || !name.startsWith("clarity-") || !name.endsWith(".jar")) {
                    continue;
                }
                if (!name.equalsIgnoreCase(keepFileName)) {
                    Files.deleteIfExists(p);
                }
            }
        } catch (IOException ignored) {
            // best-effort
        }
    }

}
