/*
 * Checks a game directory for a Minecraft 1.21.11 Fabric setup and, on request, builds one by
 * downloading from the Mojang manifest, Fabric meta and Modrinth. inspect reads the directory into
 * an EnvironmentStatus, and ensureEnvironmentReady uses that status to decide which install steps
 * to run. The steps run in a fixed order: vanilla client, Fabric Loader, Fabric API, then the
 * optional account-switcher mod; after that the bundled Clarity jar is synced and the directory is
 * inspected again. Every download goes through downloadFileWithRetry, which writes to a .part
 * file, checks SHA-1 when a hash is known and only then moves the file into place;
 * downloadParallel spreads such downloads over a fixed thread pool. Progress is reported as a 0–1
 * fraction, and each step owns its own slice of that range.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Holds only static members; the private constructor blocks instantiation.
 */
public final class FabricAutoInstaller {
    /**
     * Used to build the versions/<id> folder, file names, the Fabric meta URL and the Fabric
     * profile fallback id, and to pick the Fabric version folder in inspect by substring match.
     */
    public static final String TARGET_MC_VERSION = "1.21.11";
    private static final String MOJANG_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String FABRIC_META_LOADERS_URL = "https://meta.fabricmc.net/v2/versions/loader/" + TARGET_MC_VERSION;
    /**
     * Modrinth version-list query for a fixed project id; the query string is a fixed literal and
     * is not built from TARGET_MC_VERSION.
     */
    private static final String MODRINTH_FABRIC_API_URL =
        "https://api.modrinth.com/v2/project/P7dR8mSH/version?loaders=%5B%22fabric%22%5D&game_versions=%5B%221.21.11%22%5D";
    /**
     * Same query shape as above, addressed by project slug; only installIasIfMissing reads it.
     */
    private static final String MODRINTH_IAS_URL =
        "https://api.modrinth.com/v2/project/in-game-account-switcher/version?loaders=%5B%22fabric%22%5D&game_versions=%5B%221.21.11%22%5D";
    /**
     * Sent as the User-Agent header by fetchText and downloadFileWithRetry on every request.
     */
    private static final String USER_AGENT = "ClarityLauncher/3.0 (Minecraft 1.21.11 Fabric)";

    /**
     * Callers pass fixed fractions from 0.05 up to 1.0, a short title and a detail line. During
     * downloadParallel it is invoked from pool worker threads, so implementations must cope with
     * calls off the caller's thread.
     */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(double fraction, String title, String detail);
    }

    /**
     * Snapshot produced by inspect; the string fields may be empty, and totalRamMb comes straight
     * from MinecraftLaunchService.detectSystemRamMb.
     */
    public record EnvironmentStatus(
        boolean javaOk,
        boolean vanilla12111Installed,
        boolean fabricInstalled,
        String fabricVersionId,
        boolean fabricApiInstalled,
        boolean clarityInstalled,
        String clarityFileName,
        String bundledClarityName,
        long totalRamMb
    ) {
        /**
         * A LinkedHashMap keeps insertion order, so consumers see the keys in this sequence; null
         * strings are replaced with "".
         */
        public Map<String, Object> toMap() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("javaOk", javaOk);
            out.put("vanilla12111Installed", vanilla12111Installed);
            out.put("fabricInstalled", fabricInstalled);
            out.put("fabricVersionId", fabricVersionId != null ? fabricVersionId : "");
            out.put("fabricApiInstalled", fabricApiInstalled);
            out.put("clarityInstalled", clarityInstalled);
            out.put("clarityFileName", clarityFileName != null ? clarityFileName : "");
            out.put("bundledClarityName", bundledClarityName != null ? bundledClarityName : "");
            out.put("totalRamMb", totalRamMb);
            // readyToLaunch needs Java, the vanilla client the Fabric profile inherits from, and
            // a detected Fabric profile or version id.
            out.put("readyToLaunch", javaOk && vanilla12111Installed && (fabricInstalled || !fabricVersionId.isBlank()));
            return out;
        }
    }

    private FabricAutoInstaller() {
    }

    /**
     * Convenience overload that checks the Java path from LauncherConfig.defaultJavaPath().
     */
    public static EnvironmentStatus inspect(Path gameDir, Path bundleDir) {
        return inspect(gameDir, bundleDir, LauncherConfig.defaultJavaPath());
    }

    /**
     * Reads disk state only, with no writes and no network access. With a null gameDir, only the
     * Java flag, the bundled Clarity name and the RAM value are filled; the other fields stay
     * false or empty.
     */
    public static EnvironmentStatus inspect(Path gameDir, Path bundleDir, String configuredJavaPath) {
        boolean javaOk = isJavaAvailable(configuredJavaPath);
        boolean vanillaOk = false;
        String fabricId = "";
        boolean fabricApiOk = false;
        boolean clarityOk = false;
        String clarityFile = "";
        String bundledClarity = "";
        // Looks in bundleDir independently of gameDir, so the bundled name is reported even when
        // no game directory is given.
        Path bundledJar = MinecraftLaunchService.findLatestClarityModJar(bundleDir);
        if (bundledJar != null) {
            bundledClarity = bundledJar.getFileName().toString();
        }
        if (gameDir != null) {
            Path vanillaDir = gameDir.resolve("versions").resolve(TARGET_MC_VERSION);
            // Both the version JSON and the client jar must exist; a JSON left by an interrupted
            // install without its jar counts as not installed.
            vanillaOk = Files.isRegularFile(vanillaDir.resolve(TARGET_MC_VERSION + ".json"))
                && Files.isRegularFile(vanillaDir.resolve(TARGET_MC_VERSION + ".jar"));
            // The first id in scanVersions' order that contains both "fabric" and the version
            // string wins, compared case-insensitively.
            for (String id : MinecraftLaunchService.scanVersions(gameDir)) {
                String lower = id.toLowerCase(Locale.ROOT);
                if (lower.contains("fabric") && lower.contains(TARGET_MC_VERSION)) {
                    fabricId = id;
                    break;
                }
            }
            // Disabled mods are skipped. Any enabled file starting with fabric-api sets the flag;
            // for Clarity, the last match in listing order supplies the reported file name.
            for (MinecraftLaunchService.ModEntry mod : MinecraftLaunchService.listMods(gameDir)) {
                if (!mod.enabled()) {
                    continue;
                }
                String lower = mod.fileName().toLowerCase(Locale.ROOT);
                if (lower.startsWith("fabric-api")) {
                    fabricApiOk = true;
                }
                if (lower.startsWith("clarity-")) {
                    clarityOk = true;
                    clarityFile = mod.fileName();
                }
            }
        }
        return new EnvironmentStatus(
            javaOk,
            vanillaOk,
            !fabricId.isBlank(),
            fabricId,
            fabricApiOk,
            clarityOk,
            clarityFile,
            bundledClarity,
            MinecraftLaunchService.detectSystemRamMb()
        );
    }

    /**
     * A null or blank setting, and the bare names java or java.exe, count as available without any
     * file check. Any other value, after trimming, must name an existing regular file.
     */
    private static boolean isJavaAvailable(String configuredJavaPath) {
        if (configuredJavaPath == null || configuredJavaPath.isBlank()) {
            return true;
        }
        String path = configuredJavaPath.trim();
        if ("java".equalsIgnoreCase(path) || "java.exe".equalsIgnoreCase(path)) {
            return true;
        }
        return Files.isRegularFile(Path.of(path));
    }

    /**
     * Returns the Fabric version id to launch, which can be empty when autoInstall is false and
     * Fabric is absent. Throws IOException when a required download or write fails; only the
     * account-switcher step swallows its errors.
     */
    public static String ensureEnvironmentReady(
        Path gameDir,
        Path bundleDir,
        boolean autoInstall,
        ProgressListener listener
    ) throws IOException {
        // Substitutes a no-op listener so the steps below can call progress without null checks.
        ProgressListener progress = listener != null ? listener : (f, t, d) -> {
        };
        Files.createDirectories(gameDir);

        progress.onProgress(0.05, "Проверка окружения", "Анализ файлов Minecraft " + TARGET_MC_VERSION + " и Fabric");
        EnvironmentStatus status = inspect(gameDir, bundleDir);

        // Fast path: when all three required parts are present, only the optional mod and the
        // Clarity sync run. The returned id comes from the status read before the sync, without a
        // second inspect.
        if (status.vanilla12111Installed() && status.fabricInstalled() && status.fabricApiInstalled()) {
            progress.onProgress(0.86, "Окружение готово", "Vanilla 1.21.11, Fabric Loader и Fabric API найдены");
            // An HTTP client is built here only when the mod is missing and downloads are allowed.
            if (autoInstall && !isIasInstalled(gameDir)) {
                installIasIfMissing(
                    HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .connectTimeout(Duration.ofSeconds(15))
                        .build(),
                    gameDir,
                    progress
                );
            }
            Path clarityJar = syncBundledClarity(gameDir, bundleDir, progress);
            progress.onProgress(1.0, "Готово к запуску", clarityJar != null
                ? "Clarity: " + clarityJar.getFileName()
                : status.fabricVersionId());
            return status.fabricVersionId();
        }

        // Without autoInstall nothing is downloaded; the code still syncs Clarity and re-inspects,
        // so the caller gets whatever Fabric id is on disk.
        if (autoInstall) {
            HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15))
                .build();

            // Each step runs only for a part the initial inspect found missing; the else branches
            // just move the progress bar to the end of that step's slice.
            if (!status.vanilla12111Installed()) {
                installVanilla12111(client, gameDir, progress);
            } else {
                progress.onProgress(0.45, "Minecraft " + TARGET_MC_VERSION + " найден", "Базовый клиент уже установлен");
            }

            if (!status.fabricInstalled()) {
                installFabricLoader(client, gameDir, progress);
            } else {
                progress.onProgress(0.72, "Fabric Loader найден", status.fabricVersionId());
            }

            if (!status.fabricApiInstalled()) {
                installFabricApi(client, gameDir, progress);
            } else {
                progress.onProgress(0.88, "Fabric API найден", "Зависимость уже установлена");
            }

            // Runs after Fabric API, so a failure thrown by a required step above skips it; its
            // own failures never propagate.
            installIasIfMissing(client, gameDir, progress);
        }
        // Runs whether or not autoInstall is set.
        syncBundledClarity(gameDir, bundleDir, progress);

        // Re-inspects so the returned id reflects the profile folder just written by
        // installFabricLoader.
        EnvironmentStatus finalStatus = inspect(gameDir, bundleDir);
        // When no Fabric id was found, the detail shows just the Minecraft version.
        progress.onProgress(1.0, "Готово", finalStatus.fabricVersionId().isBlank() ? TARGET_MC_VERSION : finalStatus.fabricVersionId());
        return finalStatus.fabricVersionId();
    }

    /**
     * Delegates to MinecraftLaunchService.syncClarityMod and turns its result into a progress
     * message. A null result gets a different message and is returned as null.
     */
    private static Path syncBundledClarity(Path gameDir, Path bundleDir, ProgressListener progress) throws IOException {
        progress.onProgress(0.90, "Синхронизация Clarity", "Проверка актуального jar-модуля Clarity");
        Path clarityJar = MinecraftLaunchService.syncClarityMod(gameDir, bundleDir);
        if (clarityJar != null) {
            progress.onProgress(0.96, "Clarity обновлён", clarityJar.getFileName().toString());
        } else {
            progress.onProgress(0.96, "Clarity проверен", "Используется версия из папки mods");
        }
        return clarityJar;
    }

    /**
     * Fills progress 0.10–0.45. The version JSON is fetched and checked first because it lists the
     * client jar, the libraries and the asset index used by every later step.
     */
    private static void installVanilla12111(HttpClient client, Path gameDir, ProgressListener progress) throws IOException {
        progress.onProgress(0.10, "Загрузка манифеста Mojang", "Поиск сборки Minecraft " + TARGET_MC_VERSION);
        List<?> versions = SimpleJson.asList(fetchJsonMap(client, MOJANG_MANIFEST_URL).get("versions"));
        String versionJsonUrl = null;
        String versionJsonSha1 = null;
        if (versions != null) {
            for (Object raw : versions) {
                Map<String, Object> entry = SimpleJson.asMap(raw);
                // Matches the manifest entry by exact id; the first match wins.
                if (TARGET_MC_VERSION.equals(SimpleJson.str(entry, "id", null))) {
                    versionJsonUrl = SimpleJson.str(entry, "url", null);
                    versionJsonSha1 = SimpleJson.str(entry, "sha1", null);
                    break;
                }
            }
        }
        if (versionJsonUrl == null || versionJsonUrl.isBlank()) {
            throw new IOException("Версия " + TARGET_MC_VERSION + " не найдена в манифесте Mojang");
        }

        Path vanillaDir = gameDir.resolve("versions").resolve(TARGET_MC_VERSION);
        Files.createDirectories(vanillaDir);
        Path versionJsonPath = vanillaDir.resolve(TARGET_MC_VERSION + ".json");
        String versionJsonText = fetchText(client, versionJsonUrl);
        // Hashes the text re-encoded as UTF-8 and compares it case-insensitively with the
        // manifest's sha1. The file is written only after this check passes, and a missing hash
        // skips the check.
        if (versionJsonSha1 != null && !versionJsonSha1.isBlank()
            && !versionJsonSha1.equalsIgnoreCase(toHex(newSha1().digest(versionJsonText.getBytes(StandardCharsets.UTF_8))))) {
            throw new IOException("Неверная контрольная сумма SHA-1: " + versionJsonUrl);
        }
        // The JSON is rewritten on every run of this method even if it already existed, while the
        // jar and libraries below are skipped when present.
        Files.writeString(versionJsonPath, versionJsonText, StandardCharsets.UTF_8);
        Map<String, Object> vanilla = SimpleJson.asMap(SimpleJson.parse(versionJsonText));
        if (vanilla == null) {
            throw new IOException("Некорректный JSON версии " + TARGET_MC_VERSION);
        }

        progress.onProgress(0.14, "Загрузка клиента " + TARGET_MC_VERSION, "Скачивание " + TARGET_MC_VERSION + ".jar");
        Map<String, Object> downloads = SimpleJson.asMap(vanilla.get("downloads"));
        Map<String, Object> clientDl = downloads != null ? SimpleJson.asMap(downloads.get("client")) : null;
        String clientJarUrl = clientDl != null ? SimpleJson.str(clientDl, "url", null) : null;
        String clientJarSha1 = clientDl != null ? SimpleJson.str(clientDl, "sha1", null) : null;
        Path jarPath = vanillaDir.resolve(TARGET_MC_VERSION + ".jar");
        // An existing jar is not re-verified; only a fresh download is checked against
        // clientJarSha1.
        if (clientJarUrl != null && !Files.isRegularFile(jarPath)) {
            downloadFileWithRetry(client, clientJarUrl, jarPath, clientJarSha1, 3);
        }

        List<DownloadTask> libTasks = new ArrayList<>();
        List<?> libraries = SimpleJson.asList(vanilla.get("libraries"));
        if (libraries != null) {
            for (Object raw : libraries) {
                Map<String, Object> lib = SimpleJson.asMap(raw);
                // Libraries rejected by MinecraftLaunchService.rulesAllowWindows are not queued,
                // and neither are those without a downloads.artifact entry.
                if (lib == null || !MinecraftLaunchService.rulesAllowWindows(SimpleJson.asList(lib.get("rules")))) {
                    continue;
                }
                Map<String, Object> libDownloads = SimpleJson.asMap(lib.get("downloads"));
                Map<String, Object> artifact = libDownloads != null ? SimpleJson.asMap(libDownloads.get("artifact")) : null;
                if (artifact == null) {
                    continue;
                }
                String url = SimpleJson.str(artifact, "url", null);
                String sha1 = SimpleJson.str(artifact, "sha1", null);
                Path path = MinecraftLaunchService.resolveLibraryPath(gameDir, lib);
                // Only files missing on disk are queued, so a rerun after a partial install
                // fetches just the gaps.
                if (url != null && path != null && !Files.isRegularFile(path)) {
                    libTasks.add(new DownloadTask(url, path, path.getFileName().toString(), sha1));
                }
            }
        }
        if (!libTasks.isEmpty()) {
            // Six parallel downloads, mapped onto progress 0.16–0.28.
            downloadParallel(client, libTasks, 6, 0.16, 0.28, "Загрузка библиотек", progress);
        }

        Map<String, Object> assetIndexRef = SimpleJson.asMap(vanilla.get("assetIndex"));
        if (assetIndexRef != null) {
            // The id names the local index file; a fixed fallback is used when the reference lacks
            // one.
            String assetIndexId = SimpleJson.str(assetIndexRef, "id", "29");
            String assetIndexUrl = SimpleJson.str(assetIndexRef, "url", null);
            String assetIndexSha1 = SimpleJson.str(assetIndexRef, "sha1", null);
            Path indexesDir = gameDir.resolve("assets").resolve("indexes");
            Files.createDirectories(indexesDir);
            Path indexPath = indexesDir.resolve(assetIndexId + ".json");
            if (assetIndexUrl != null && !Files.isRegularFile(indexPath)) {
                progress.onProgress(0.29, "Индекс ресурсов", "Загрузка индекса ассетов " + assetIndexId);
                downloadFileWithRetry(client, assetIndexUrl, indexPath, assetIndexSha1, 3);
            }
            // The index is parsed even when it was already present, so asset objects missing after
            // an earlier interrupted run are queued again.
            if (Files.isRegularFile(indexPath)) {
                Map<String, Object> indexRoot = SimpleJson.asMap(SimpleJson.parse(Files.readString(indexPath, StandardCharsets.UTF_8)));
                Map<String, Object> objects = indexRoot != null ? SimpleJson.asMap(indexRoot.get("objects")) : null;
                if (objects != null) {
                    List<DownloadTask> assetTasks = new ArrayList<>();
                    Set<String> queuedHashes = new HashSet<>();
                    Path objectsDir = gameDir.resolve("assets").resolve("objects");
                    for (Map.Entry<String, Object> entry : objects.entrySet()) {
                        String hash = SimpleJson.str(SimpleJson.asMap(entry.getValue()), "hash", null);
                        // Skips entries without a usable hash, since the first two hex characters
                        // pick the subfolder.
                        if (hash == null || hash.length() < 4) {
                            continue;
                        }
                        // Objects are stored by content hash under objects/<first two
                        // chars>/<hash>; for example, hash "ab12..." lands in objects/ab/ab12....
                        // The same hash is passed as the expected SHA-1, and the index key serves
                        // only as the progress label.
                        String prefix = hash.substring(0, 2);
                        Path assetFile = objectsDir.resolve(prefix).resolve(hash);
                        // Keys sharing one hash are queued once, so no two workers write one file.
                        if (!Files.isRegularFile(assetFile) && queuedHashes.add(hash)) {
                            String url = "https://resources.download.minecraft.net/" + prefix + "/" + hash;
                            assetTasks.add(new DownloadTask(url, assetFile, entry.getKey(), hash));
                        }
                    }
                    if (!assetTasks.isEmpty()) {
                        // Eight parallel downloads over progress 0.30–0.45.
                        downloadParallel(client, assetTasks, 8, 0.30, 0.45, "Загрузка ресурсов", progress);
                    }
                }
            }
        }

        progress.onProgress(0.45, "Minecraft " + TARGET_MC_VERSION + " установлен", "Клиент, библиотеки и ресурсы готовы");
    }

    /**
     * Fills progress 0.47–0.72. It picks a loader version, stores the launch profile JSON as
     * versions/<id>/<id>.json and downloads the libraries that profile lists.
     */
    private static void installFabricLoader(HttpClient client, Path gameDir, ProgressListener progress) throws IOException {
        progress.onProgress(0.47, "Поиск Fabric Loader", "Запрос метаданных Fabric для " + TARGET_MC_VERSION);
        String loadersJson = fetchText(client, FABRIC_META_LOADERS_URL);
        List<?> loaders = SimpleJson.asList(SimpleJson.parse(loadersJson));
        if (loaders == null || loaders.isEmpty()) {
            throw new IOException("Fabric Loader для Minecraft " + TARGET_MC_VERSION + " недоступен");
        }
        String bestLoader = null;
        // Takes the first entry marked stable, in the order the server returns them.
        for (Object raw : loaders) {
            Map<String, Object> entry = SimpleJson.asMap(raw);
            Map<String, Object> loader = entry != null ? SimpleJson.asMap(entry.get("loader")) : null;
            if (loader == null || !SimpleJson.bool(loader, "stable", false)) {
                continue;
            }
            bestLoader = SimpleJson.str(loader, "version", null);
            if (bestLoader != null) {
                break;
            }
        }
        // When no entry is stable, or none carries a version, it falls back to the first entry
        // regardless of stability.
        if (bestLoader == null) {
            Map<String, Object> first = SimpleJson.asMap(loaders.get(0));
            Map<String, Object> firstLoader = first != null ? SimpleJson.asMap(first.get("loader")) : null;
            bestLoader = firstLoader != null ? SimpleJson.str(firstLoader, "version", null) : null;
        }
        if (bestLoader == null || bestLoader.isBlank()) {
            throw new IOException("Не удалось определить версию Fabric Loader");
        }

        String profileUrl = "https://meta.fabricmc.net/v2/versions/loader/" + TARGET_MC_VERSION + "/" + bestLoader + "/profile/json";
        progress.onProgress(0.52, "Установка Fabric " + bestLoader, "Получение профиля запуска");
        String profileText = fetchText(client, profileUrl);
        Map<String, Object> profile = SimpleJson.asMap(SimpleJson.parse(profileText));
        if (profile == null) {
            throw new IOException("Некорректный JSON профиля Fabric Loader");
        }

        // The profile's own id names the folder and the file; the fallback follows
        // fabric-loader-<loader>-<mc>, which contains both "fabric" and the game version that
        // inspect searches for.
        String profileId = SimpleJson.str(profile, "id", "fabric-loader-" + bestLoader + "-" + TARGET_MC_VERSION);
        Path fabricDir = gameDir.resolve("versions").resolve(profileId);
        Files.createDirectories(fabricDir);
        // The profile text is stored verbatim, exactly as served.
        Files.writeString(fabricDir.resolve(profileId + ".json"), profileText, StandardCharsets.UTF_8);

        List<DownloadTask> tasks = new ArrayList<>();
        List<?> libraries = SimpleJson.asList(profile.get("libraries"));
        if (libraries != null) {
            for (Object raw : libraries) {
                Map<String, Object> lib = SimpleJson.asMap(raw);
                if (lib == null) {
                    continue;
                }
                // The local path comes from resolveLibraryPath, while the download URL is built
                // from the Maven coordinate. Both must resolve or the library is skipped; it is
                // also skipped when already present.
                Path path = MinecraftLaunchService.resolveLibraryPath(gameDir, lib);
                String coord = SimpleJson.str(lib, "name", null);
                String relPath = mavenRelativePath(coord);
                if (path == null || relPath == null || Files.isRegularFile(path)) {
                    continue;
                }
                // A missing or blank url falls back to the Fabric Maven root, and a trailing slash
                // is ensured so that base + relPath joins correctly.
                String base = SimpleJson.str(lib, "url", "https://maven.fabricmc.net/");
                if (base == null || base.isBlank()) {
                    base = "https://maven.fabricmc.net/";
                }
                if (!base.endsWith("/")) {
                    base += "/";
                }
                // Libraries without a sha1 field are downloaded without a hash check.
                String sha1 = SimpleJson.str(lib, "sha1", null);
                tasks.add(new DownloadTask(base + relPath, path, path.getFileName().toString(), sha1));
            }
        }
        if (!tasks.isEmpty()) {
            downloadParallel(client, tasks, 6, 0.55, 0.72, "Библиотеки Fabric", progress);
        }

        progress.onProgress(0.72, "Fabric установлен", profileId);
    }

    /**
     * Fills progress 0.74–0.88. Takes the first version in the response, then its primary file or,
     * failing that, its first file; the jar lands in mods under the name the API gives.
     */
    private static void installFabricApi(HttpClient client, Path gameDir, ProgressListener progress) throws IOException {
        progress.onProgress(0.74, "Загрузка Fabric API", "Поиск актуального Fabric API на Modrinth");
        List<?> versions = SimpleJson.asList(SimpleJson.parse(fetchText(client, MODRINTH_FABRIC_API_URL)));
        if (versions == null || versions.isEmpty()) {
            throw new IOException("Fabric API для Minecraft " + TARGET_MC_VERSION + " не найден на Modrinth");
        }
        Map<String, Object> version = SimpleJson.asMap(versions.get(0));
        List<?> files = version != null ? SimpleJson.asList(version.get("files")) : null;
        if (files == null || files.isEmpty()) {
            throw new IOException("В релизе Fabric API отсутствуют файлы");
        }
        Map<String, Object> file = null;
        for (Object raw : files) {
            Map<String, Object> item = SimpleJson.asMap(raw);
            if (item != null && SimpleJson.bool(item, "primary", false)) {
                file = item;
                break;
            }
        }
        if (file == null) {
            file = SimpleJson.asMap(files.get(0));
        }
        String url = file != null ? SimpleJson.str(file, "url", null) : null;
        String filename = file != null ? SimpleJson.str(file, "filename", "fabric-api.jar") : "fabric-api.jar";
        Map<String, Object> hashes = file != null ? SimpleJson.asMap(file.get("hashes")) : null;
        String sha1 = hashes != null ? SimpleJson.str(hashes, "sha1", null) : null;
        if (url == null || url.isBlank()) {
            throw new IOException("Отсутствует ссылка на загрузку Fabric API");
        }
        Path modsDir = gameDir.resolve("mods");
        Files.createDirectories(modsDir);
        Path target = modsDir.resolve(filename);
        progress.onProgress(0.79, "Скачивание Fabric API", filename);
        // If a file with that name is already in mods, downloadFileWithRetry returns at once
        // without contacting the server.
        downloadFileWithRetry(client, url, target, sha1, 3);
        progress.onProgress(0.88, "Fabric API установлен", filename);
    }

    /**
     * Detects the mod by jar name only, case-insensitively: a name starting with ias- or ias_, or
     * containing the full slug. A missing mods folder or a listing error counts as not installed.
     */
    private static boolean isIasInstalled(Path gameDir) {
        Path modsDir = gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) {
            return false;
        }
        try (Stream<Path> list = Files.list(modsDir)) {
            return list.anyMatch(p -> {
                if (!Files.isRegularFile(p)) {
                    return false;
                }
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                return name.endsWith(".jar") && (name.startsWith("ias-") || name.startsWith("ias_") || name.contains("in-game-account-switcher"));
            });
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Uses two download attempts instead of three; the fetchText call inside still tries up to
     * three times.
     */
    private static void installIasIfMissing(HttpClient client, Path gameDir, ProgressListener progress) {
        if (isIasInstalled(gameDir)) {
            return;
        }
        try {
            progress.onProgress(0.89, "Загрузка In-Game Account Switcher", "Поиск IAS " + TARGET_MC_VERSION + " на Modrinth");
            List<?> versions = SimpleJson.asList(SimpleJson.parse(fetchText(client, MODRINTH_IAS_URL)));
            if (versions == null || versions.isEmpty()) {
                return;
            }
            Map<String, Object> version = SimpleJson.asMap(versions.get(0));
            List<?> files = version != null ? SimpleJson.asList(version.get("files")) : null;
            if (files == null || files.isEmpty()) {
                return;
            }
            Map<String, Object> file = null;
            for (Object raw : files) {
                Map<String, Object> candidate = SimpleJson.asMap(raw);
                if (candidate != null && SimpleJson.bool(candidate, "primary", false)) {
                    file = candidate;
                    break;
                }
            }
            if (file == null) {
                file = SimpleJson.asMap(files.get(0));
            }
            String url = file != null ? SimpleJson.str(file, "url", null) : null;
            String filename = file != null ? SimpleJson.str(file, "filename", "IAS-" + TARGET_MC_VERSION + "-fabric.jar") : "IAS-" + TARGET_MC_VERSION + "-fabric.jar";
            Map<String, Object> hashes = file != null ? SimpleJson.asMap(file.get("hashes")) : null;
            String sha1 = hashes != null ? SimpleJson.str(hashes, "sha1", null) : null;
            if (url == null || url.isBlank()) {
                return;
            }
            Path modsDir = gameDir.resolve("mods");
            Files.createDirectories(modsDir);
            downloadFileWithRetry(client, url, modsDir.resolve(filename), sha1, 2);
            progress.onProgress(0.90, "In-Game Account Switcher установлен", filename);
        } catch (Exception ignored) {
            // Optional mod; a failure here must not block the installation.
        }
    }

    /**
     * Turns group:artifact:version[:classifier] into a Maven repository path; for example,
     * "a.b:c:1.0" gives "a/b/c/1.0/c-1.0.jar" and "a.b:c:1.0:x" gives "a/b/c/1.0/c-1.0-x.jar".
     * Returns null with fewer than three parts, and parts past the fourth are ignored.
     */
    private static String mavenRelativePath(String coord) {
        if (coord == null || !coord.contains(":")) {
            return null;
        }
        String[] parts = coord.split(":");
        if (parts.length < 3) {
            return null;
        }
        String group = parts[0].replace('.', '/');
        String artifact = parts[1];
        String version = parts[2];
        return group + "/" + artifact + "/" + version + "/" + artifact + "-" + version + (parts.length >= 4 ? "-" + parts[3] : "") + ".jar";
    }

    /**
     * Runs every task on a fixed pool of concurrency threads (at least one) and waits for all of
     * them, mapping progress linearly from startFrac to endFrac.
     */
    private static void downloadParallel(
        HttpClient client,
        List<DownloadTask> tasks,
        int concurrency,
        double startFrac,
        double endFrac,
        String stage,
        ProgressListener progress
    ) throws IOException {
        int total = tasks.size();
        AtomicInteger done = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, concurrency));
        try {
            List<Callable<Void>> jobs = new ArrayList<>(total);
            for (DownloadTask task : tasks) {
                jobs.add(() -> {
                    downloadFileWithRetry(client, task.url(), task.target(), task.sha1(), 3);
                    int completed = done.incrementAndGet();
                    // Reports every max(1, total/30)th completion plus the last one, which gives
                    // about 30 updates. For example, total 300 reports every 10th, and at
                    // completed 150 with range 0.16–0.28 the fraction is 0.16 + 0.12 × 0.5 = 0.22.
                    // The label belongs to whichever task just finished, not to a task in list
                    // order.
                    if (completed == total || completed % Math.max(1, total / 30) == 0) {
                        double fraction = startFrac + (endFrac - startFrac) * ((double) completed / total);
                        progress.onProgress(fraction, stage, completed + " / " + total + " (" + task.label() + ")");
                    }
                    return null;
                });
            }
            // invokeAll returns only after all jobs finish, so every download is attempted even if
            // one fails; get then rethrows the first failure in list order.
            for (Future<Void> future : pool.invokeAll(jobs)) {
                future.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка прервана", e);
        } catch (Exception e) {
            throw new IOException("Ошибка загрузки: " + e.getMessage(), e);
        } finally {
            // Pool threads are released on every exit path.
            pool.shutdownNow();
        }
    }

    /**
     * The system property clarity.downloadMirror (e.g. http://127.0.0.1:8090) sends
     * https://host/path to mirror/host/path; without it the real hosts are used.
     */
    private static String mirrored(String url) {
        String mirror = System.getProperty("clarity.downloadMirror", "").trim();
        return mirror.isEmpty() || !url.startsWith("https://") ? url : mirror.replaceAll("/+$", "") + "/" + url.substring(8);
    }

    /**
     * Like fetchText, but the body must parse to a JSON object; an array or invalid JSON becomes
     * an IOException naming the URL.
     */
    private static Map<String, Object> fetchJsonMap(HttpClient client, String url) throws IOException {
        String text = fetchText(client, url);
        Map<String, Object> root = SimpleJson.asMap(SimpleJson.parse(text));
        if (root == null) {
            throw new IOException("Ожидался JSON-объект от " + url);
        }
        return root;
    }

    /**
     * Makes up to three attempts with no pause between them, each with a 25-second request
     * timeout. Non-2xx statuses and I/O errors are retried and the last error is thrown;
     * interruption stops at once and restores the thread's interrupt flag.
     */
    private static String fetchText(HttpClient client, String url) throws IOException {
        IOException last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(mirrored(url)))
                    .timeout(Duration.ofSeconds(25))
                    .header("User-Agent", USER_AGENT)
                    .GET()
                    .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    return response.body();
                }
                last = new IOException("HTTP " + response.statusCode() + " для " + url);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Запрос прерван", e);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("Не удалось загрузить " + url);
    }

    /**
     * Overload that skips the hash check.
     */
    private static void downloadFileWithRetry(HttpClient client, String url, Path target, int attempts) throws IOException {
        downloadFileWithRetry(client, url, target, null, attempts);
    }

    /**
     * An existing target is returned untouched and never re-hashed. Each attempt streams into
     * target.part, verifies the SHA-1 when one is given, then moves the file over the target, so a
     * partial or mismatching download never appears under the final name.
     */
    private static void downloadFileWithRetry(HttpClient client, String url, Path target, String expectedSha1, int attempts) throws IOException {
        if (Files.isRegularFile(target)) {
            return;
        }
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        IOException last = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            Path tmp = target.resolveSibling(target.getFileName() + ".part");
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(mirrored(url)))
                    .timeout(Duration.ofSeconds(45))
                    .header("User-Agent", USER_AGENT)
                    .GET()
                    .build();
                HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(tmp));
                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    // A hash mismatch is retried like a network error; the finally block still
                    // deletes the .part file before the next attempt.
                    if (expectedSha1 != null && !expectedSha1.isBlank() && !expectedSha1.equalsIgnoreCase(sha1Hex(tmp))) {
                        last = new IOException("Неверная контрольная сумма SHA-1: " + url);
                        continue;
                    }
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
                last = new IOException("HTTP " + response.statusCode() + " при скачивании " + url);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Скачивание прервано", e);
            } catch (IOException e) {
                last = e;
            } finally {
                try {
                    // After a successful move the .part file is already gone, so this does
                    // nothing; otherwise it clears what a failed attempt left behind.
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                }
            }
        }
        // With attempts below one the loop never runs, and the generic message is thrown.
        throw last != null ? last : new IOException("Ошибка скачивания " + url);
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an IOException so callers only need to
     * declare IOException.
     */
    private static MessageDigest newSha1() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-1 недоступен", e);
        }
    }

    /**
     * Reads in 8 KiB chunks so large jars are hashed without loading them whole into memory.
     */
    private static String sha1Hex(Path file) throws IOException {
        MessageDigest digest = newSha1();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Produces lowercase hex, two digits per byte. Masking after the shift drops sign extension,
     * so byte -1 (0xFF) gives "ff" and 0x0A gives "0a"; comparisons elsewhere ignore case.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * One queued download; label appears only in progress text, and a null sha1 skips
     * verification.
     */
    private record DownloadTask(String url, Path target, String label, String sha1) {
        DownloadTask(String url, Path target, String label) {
            this(url, target, label, null);
        }
    }
}
