/*
 * Builds and starts a Minecraft client process from a .minecraft directory, and gives a launcher
 * UI helpers for the files and servers around it. A launch goes launchMinecraft, then an optional
 * syncClarityMod (find the newest clarity jar, copy it, verify it and place it in mods), then
 * ModIntegrityVerifier, then buildLaunchCommand. buildLaunchCommand merges the version JSON
 * inheritance chain into a classpath, argument templates and ${...} variables, and the game output
 * is streamed to a log consumer on a daemon thread. Other methods list, add, toggle or delete
 * mods, screenshots and Clarity profile files, and accept only single file names inside their
 * folder. pingServerInfo speaks the server-list status and ping exchange over a raw socket. Every
 * method is static and none keeps shared state.
 */
package dev.clarity.launcher;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds only static methods and nested records and has no fields, so concurrent calls share
 * nothing here beyond the file system they touch.
 */
public class MinecraftLaunchService {

    /**
     * A null or blank nickname becomes "ClarityPlayer" and other names are trimmed, so " Steve "
     * and "Steve" give the same id. nameUUIDFromBytes builds a name-based (MD5, version 3) UUID
     * from "OfflinePlayer:" plus the name, so one nickname maps to the same UUID on every launch.
     * The dashes are stripped, which leaves 32 hex characters.
     */
    public static String offlineUuid(String nickname) {
        String name = nickname == null || nickname.isBlank() ? "ClarityPlayer" : nickname.trim();
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /**
     * Returns an empty, mutable list when the directory is null or has no versions folder, and
     * also keeps whatever was gathered if listing fails partway.
     */
    public static List<String> scanVersions(Path minecraftDir) {
        List<String> versions = new ArrayList<>();
        if (minecraftDir == null) {
            return versions;
        }
        Path versionsDir = minecraftDir.resolve("versions");
        if (!Files.isDirectory(versionsDir)) {
            return versions;
        }
        try (Stream<Path> stream = Files.list(versionsDir)) {
            stream.filter(Files::isDirectory)
                    .forEach(dir -> {
                        String name = dir.getFileName().toString();
                        // A folder counts as a version only when it holds a JSON named after the
                        // folder itself, which is the file loadInheritanceChain later reads.
                        if (Files.isRegularFile(dir.resolve(name + ".json"))) {
                            versions.add(name);
                        }
                    });
        } catch (IOException ignored) {
        }
        // The keys are booleans, and false sorts before true. For ["1.20.1", "fabric-x-1.21.11",
        // "1.21.11"] the keys are (true,true), (false,false) and (false,true), so the result is
        // fabric-x-1.21.11, then 1.21.11, then 1.20.1.
        versions.sort(Comparator
                .comparing((String v) -> !v.toLowerCase(Locale.ROOT).contains(FabricAutoInstaller.TARGET_MC_VERSION))
                .thenComparing(v -> !v.toLowerCase(Locale.ROOT).contains("fabric"))
                .thenComparing(String::compareToIgnoreCase));
        return versions;
    }

    /**
     * Ищет свежий clarity-*.jar: сначала в самом workspace, затем в {@code client-mod/build/release},
     * {@code mods} и {@code client-mod/build/libs}, потом в родительских каталогах и рядом с текущим
     * каталогом. Файлы {@code -release.jar} в приоритете.
     */
    public static Path findLatestClarityModJar(Path workspaceRoot) {
        // The workspace tiers are tried one at a time, and the first tier holding any candidate
        // wins even if a later tier has a newer jar. Within a tier, findBestClarityJarInDirs picks
        // the -release jar first and then the newest modification time.
        if (workspaceRoot != null) {
            Path direct = findBestClarityJarInDirs(List.of(workspaceRoot));
            if (direct != null) {
                return direct;
            }
            Path fromClientReleases = findBestClarityJarInDirs(List.of(
                    workspaceRoot.resolve("client-mod").resolve("build").resolve("release")));
            if (fromClientReleases != null) {
                return fromClientReleases;
            }
            // mods and client-mod/build/libs form one tier, so a newer jar in libs can beat an
            // older one in mods.
            Path fromMods = findBestClarityJarInDirs(List.of(
                    workspaceRoot.resolve("mods"),
                    workspaceRoot.resolve("client-mod").resolve("build").resolve("libs")));
            if (fromMods != null) {
                return fromMods;
            }
        }

        // These fallback folders are reached only when the workspace is null or its own tiers
        // found nothing. Every release folder across parent, grandparent, working directory and
        // its parent is compared before any libs folder.
        List<Path> releaseCandidates = new ArrayList<>();
        List<Path> libsCandidates = new ArrayList<>();
        if (workspaceRoot != null) {
            Path parent = workspaceRoot.getParent();
            if (parent != null) {
                releaseCandidates.add(parent.resolve("client-mod").resolve("build").resolve("release"));
                libsCandidates.add(parent.resolve("client-mod").resolve("build").resolve("libs"));
                Path grandParent = parent.getParent();
                if (grandParent != null) {
                    releaseCandidates.add(grandParent.resolve("client-mod").resolve("build").resolve("release"));
                    libsCandidates.add(grandParent.resolve("client-mod").resolve("build").resolve("libs"));
                }
            }
        }
        // Path.of("") made absolute is the process working directory, so the result depends on
        // where the launcher was started.
        Path cwd = Path.of("").toAbsolutePath();
        releaseCandidates.add(cwd.resolve("client-mod").resolve("build").resolve("release"));
        libsCandidates.add(cwd.resolve("client-mod").resolve("build").resolve("libs"));
        if (cwd.getParent() != null) {
            releaseCandidates.add(cwd.getParent().resolve("client-mod").resolve("build").resolve("release"));
            libsCandidates.add(cwd.getParent().resolve("client-mod").resolve("build").resolve("libs"));
        }

        // A release folder with any candidate wins outright; the libs folders are consulted only
        // if none has one, and null comes back when neither does.
        Path fromRelease = findBestClarityJarInDirs(releaseCandidates);
        if (fromRelease != null) {
            return fromRelease;
        }
        return findBestClarityJarInDirs(libsCandidates);
    }

    /** Все кандидаты clarity-*.jar под workspace. */
    static List<Path> findClarityModJarCandidates(Path workspaceRoot) {
        // The folder list matches findLatestClarityModJar's search order. Here every folder
        // contributes its jars instead of stopping at the first hit.
        List<Path> searchDirs = new ArrayList<>();
        if (workspaceRoot != null) {
            searchDirs.add(workspaceRoot);
            searchDirs.add(workspaceRoot.resolve("client-mod").resolve("build").resolve("release"));
            searchDirs.add(workspaceRoot.resolve("mods"));
            searchDirs.add(workspaceRoot.resolve("client-mod").resolve("build").resolve("libs"));
            Path parent = workspaceRoot.getParent();
            if (parent != null) {
                searchDirs.add(parent.resolve("client-mod").resolve("build").resolve("release"));
                searchDirs.add(parent.resolve("client-mod").resolve("build").resolve("libs"));
                Path gp = parent.getParent();
                if (gp != null) {
                    searchDirs.add(gp.resolve("client-mod").resolve("build").resolve("release"));
                    searchDirs.add(gp.resolve("client-mod").resolve("build").resolve("libs"));
                }
            }
        }
        Path cwd = Path.of("").toAbsolutePath();
        searchDirs.add(cwd.resolve("client-mod").resolve("build").resolve("release"));
        searchDirs.add(cwd.resolve("client-mod").resolve("build").resolve("libs"));
        if (cwd.getParent() != null) {
            searchDirs.add(cwd.getParent().resolve("client-mod").resolve("build").resolve("release"));
            searchDirs.add(cwd.getParent().resolve("client-mod").resolve("build").resolve("libs"));
        }

        // seen holds normalized absolute paths, so a jar reached through two overlapping folders,
        // for example when the working directory equals the workspace parent, is listed once at
        // its first position.
        LinkedHashSet<Path> seen = new LinkedHashSet<>();
        List<Path> out = new ArrayList<>();
        for (Path dir : searchDirs) {
            if (dir == null || !Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(dir)) {
                List<Path> local = stream
                        .filter(MinecraftLaunchService::isCandidateClarityModJar)
                        .map(p -> p.toAbsolutePath().normalize())
                        .filter(seen::add)
                        .collect(Collectors.toCollection(ArrayList::new));
                // The sort is per folder only: -release names first, then newest modification time
                // first. The output stays grouped in search-folder order and is not one global
                // ranking.
                local.sort((a, b) -> {
                    boolean ar = a.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("-release.jar");
                    boolean br = b.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("-release.jar");
                    if (ar != br) {
                        return ar ? -1 : 1;
                    }
                    try {
                        return Long.compare(
                                Files.getLastModifiedTime(b).toMillis(),
                                Files.getLastModifiedTime(a).toMillis());
                    } catch (IOException e) {
                        // If a timestamp cannot be read, the pair compares as equal and keeps its
                        // listing order.
                        return 0;
                    }
                });
                out.addAll(local);
            } catch (IOException ignored) {
            }
        }
        return out;
    }

    /**
     * Matching is case-insensitive. "Clarity-2.0-release.jar" passes, while
     * "clarity-1.0-sources.jar", "clarity-1.0-dev.jar" and "clarity-launcher-1.0.jar" are
     * rejected.
     */
    private static boolean isCandidateClarityModJar(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.startsWith("clarity-")
                && name.endsWith(".jar")
                && !name.contains("-sources")
                && !name.contains("-dev")
                && !name.contains("launcher");
    }

    /**
     * A jar replaces the current best when there is no best yet, when it is a -release jar and the
     * best is not, or when it has the same release status and a strictly newer time. A plain jar
     * never displaces a release jar: clarity-1.jar at t=100 loses to clarity-2-release.jar at
     * t=50. On equal times the earlier-listed jar stays.
     */
    private static Path findBestClarityJarInDirs(List<Path> dirs) {
        Path best = null;
        long bestTime = Long.MIN_VALUE;
        boolean bestPreferred = false;
        for (Path dir : dirs) {
            if (dir == null || !Files.isDirectory(dir)) {
                continue;
            }
            // An IOException, from listing or from a single timestamp read, ends the scan of that
            // folder only. The best found so far is kept and the next folder is scanned.
            try (Stream<Path> stream = Files.list(dir)) {
                List<Path> jars = stream.filter(MinecraftLaunchService::isCandidateClarityModJar).toList();
                for (Path jar : jars) {
                    boolean preferred = jar.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("-release.jar");
                    long time = Files.getLastModifiedTime(jar).toMillis();
                    boolean better = best == null
                            || (preferred && !bestPreferred)
                            || (preferred == bestPreferred && time > bestTime);
                    if (better) {
                        best = jar;
                        bestPreferred = preferred;
                        bestTime = time;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return best;
    }

    /**
     * Кладёт найденный clarity-*.jar в mods/ под его собственным именем, удаляя прочие clarity-*.jar.
     * Сначала копия во временный файл с побайтовой сверкой и проверкой CRC, затем перенос с
     * {@code REPLACE_EXISTING}. Если в mods/ уже лежит такой же файл — он не трогается.
     *
     * @return путь к моду в mods/ или null, если jar не найден.
     */
    public static Path syncClarityMod(Path minecraftDir, Path workspaceRoot) throws IOException {
        // minecraftDir must be non-null, because the resolve below would throw a
        // NullPointerException; a null workspace still allows the fallback search.
        Path newJar = findLatestClarityModJar(workspaceRoot);
        if (newJar == null || !Files.isRegularFile(newJar)) {
            return null;
        }
        Path modsDir = minecraftDir.resolve("mods");
        Files.createDirectories(modsDir);
        String canonicalName = newJar.getFileName().toString();
        Path target = modsDir.resolve(canonicalName);
        // The temp file sits inside mods so the later move stays on one file system, which the
        // ATOMIC_MOVE attempt needs.
        Path tmp = Files.createTempFile(modsDir, "clarity-sync-", ".tmp");
        try {
            Files.copy(newJar, tmp, StandardCopyOption.REPLACE_EXISTING);
            // mismatch returns -1 only when the two files are byte-for-byte equal, so any
            // shortened or altered copy aborts before verification.
            if (Files.mismatch(newJar, tmp) != -1) {
                throw new IOException("Clarity: ошибка копирования");
            }
            // If verification throws, the finally block removes the temp file and the existing mod
            // in mods stays as it was.
            verifyClarity(tmp);
            // The target is replaced only when it is missing or differs from the verified copy. An
            // identical jar keeps its file and timestamp, and the unused temp file is deleted in
            // finally.
            if (!Files.isRegularFile(target) || Files.mismatch(target, tmp) != -1) {
                // atomic move best-effort; fallback на обычный REPLACE_EXISTING для разных ФС
                try {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            // After a successful move the temp path no longer exists, so this delete is a no-op;
            // on every other path it removes the leftover copy.
            Files.deleteIfExists(tmp);
        }
        // Clean-up runs only after the new jar is in place. Names are compared ignoring case, so
        // the target survives and any other clarity-*.jar is deleted. Files ending in
        // .jar.disabled do not end in .jar and stay.
        try (Stream<Path> stream = Files.list(modsDir)) {
            List<Path> staleJars = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String nm = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        return nm.startsWith("clarity-")
                                && nm.endsWith(".jar")
                                && !nm.equalsIgnoreCase(canonicalName);
                    })
                    .toList();
            for (Path stale : staleJars) {
                Files.deleteIfExists(stale);
            }
        }
        return target;
    }

    /**
     * Throws IOException when the archive lacks fabric.mod.json or
     * dev/clarity/ClarityClient.class, when the metadata id is not "clarity", or when any file
     * entry's data does not match the CRC32 stored for it. It returns normally only after every
     * non-directory entry has been read in full.
     */
    static void verifyClarity(Path path) throws IOException {
        try (ZipFile zf = new ZipFile(path.toFile())) {
            ZipEntry metaEntry = zf.getEntry("fabric.mod.json");
            ZipEntry mainClass = zf.getEntry("dev/clarity/ClarityClient.class");
            if (metaEntry == null || mainClass == null) {
                throw new IOException("Нет компонентов Clarity");
            }
            try (InputStream meta = zf.getInputStream(metaEntry)) {
                // Only the first 65536 bytes of fabric.mod.json are decoded as UTF-8 before
                // parsing.
                Map<String, Object> json = SimpleJson.asMap(SimpleJson.parse(new String(meta.readNBytes(65536), StandardCharsets.UTF_8)));
                if (json == null || !"clarity".equals(json.get("id"))) {
                    throw new IOException("Неверный ID мода Clarity");
                }
            }
            // One 32 KiB buffer is reused for all entries, and a fresh CRC32 per entry keeps the
            // checksums independent.
            byte[] buffer = new byte[32768];
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                CRC32 crc32 = new CRC32();
                try (InputStream in = zf.getInputStream(entry)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        crc32.update(buffer, 0, read);
                    }
                }
                if (crc32.getValue() != entry.getCrc()) {
                    throw new IOException("Повреждён файл Clarity: " + entry.getName());
                }
            }
        }
    }

    /** Список профилей Clarity в .minecraft/config/clarity/*.json (stem имени файла). */
    public static List<String> listClarityProfiles(Path minecraftDir) {
        // Each .json file under config/clarity gives its name without the extension, so
        // "dark.json" becomes "dark". The match is case-sensitive, so "dark.JSON" is skipped.
        List<String> profiles = new ArrayList<>();
        if (minecraftDir == null) {
            // With no directory the result is an immutable one-element list; on the other paths it
            // is a mutable ArrayList.
            return List.of("default");
        }
        Path dir = minecraftDir.resolve("config").resolve("clarity");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().endsWith(".json"))
                        .forEach(p -> {
                            String name = p.getFileName().toString();
                            profiles.add(name.substring(0, name.length() - ".json".length()));
                        });
            } catch (IOException ignored) {
            }
        }
        // "default" is always offered, even when default.json does not exist yet.
        if (!profiles.contains("default")) {
            profiles.add("default");
        }
        profiles.sort(String::compareToIgnoreCase);
        return profiles;
    }

    /**
     * Пишет метку темы в config/clarity/_launcher.theme и выставляет theme.active в профиле,
     * активном по _state.json (иначе в default.json).
     */
    public static void applyThemeToConfig(Path minecraftDir, String theme) {
        // Does nothing for a null directory or a blank theme; every I/O or parse failure below is
        // swallowed, so callers get no error signal.
        if (minecraftDir == null || theme == null || theme.isBlank()) {
            return;
        }
        String normalized = LauncherConfig.normalizeThemeId(theme);
        Path clarityDir = minecraftDir.resolve("config").resolve("clarity");
        try {
            Files.createDirectories(clarityDir);
            // The stamp is written in full to a temp file before it takes the _launcher.theme
            // name. The random UUID makes its content differ on every call, even for the same
            // theme. If this step fails, the profile update below still runs.
            Path stampTmp = Files.createTempFile(clarityDir, ".palette-", ".tmp");
            try {
                Files.writeString(stampTmp, normalized + " " + UUID.randomUUID());
                Files.move(stampTmp, clarityDir.resolve("_launcher.theme"),
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(stampTmp);
            }
        } catch (IOException ignored) {
        }
        // The profile named by activeProfile in _state.json is used only when it is a safe single
        // name; "../x" contains ".." and falls back to "default". The name is trimmed only after
        // the check passes.
        String profile = "default";
        Path stateFile = clarityDir.resolve("_state.json");
        if (Files.isRegularFile(stateFile)) {
            try {
                Map<String, Object> state = SimpleJson.asMap(SimpleJson.parse(Files.readString(stateFile,
                        StandardCharsets.UTF_8)));
                if (state != null) {
                    String active = SimpleJson.str(state, "activeProfile", "default");
                    if (active != null && !active.isBlank() && isSafeSingleName(active)) {
                        profile = active.trim();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // When the chosen profile file is missing, default.json is tried. When neither exists, no
        // profile file is created and only the stamp file was written.
        Path profileFile = clarityDir.resolve(profile + ".json");
        if (!Files.isRegularFile(profileFile)) {
            profileFile = clarityDir.resolve("default.json");
        }
        if (!Files.isRegularFile(profileFile)) {
            return;
        }
        try {
            String json = Files.readString(profileFile, StandardCharsets.UTF_8);
            Map<String, Object> root = SimpleJson.asMap(SimpleJson.parse(json));
            if (root == null) {
                return;
            }
            // The theme object is created only when absent, so its other keys and the rest of the
            // profile stay in the map, which is serialized back over the same file.
            Map<String, Object> themeObj = SimpleJson.asMap(root.get("theme"));
            if (themeObj == null) {
                themeObj = new LinkedHashMap<>();
                root.put("theme", themeObj);
            }
            themeObj.put("active", normalized);
            Files.writeString(profileFile, SimpleJson.stringify(root), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads total physical memory from the com.sun.management bean and converts it with integer
     * division, so 17179869184 bytes gives 16384 MB. It falls back to 8192 when the bean is not
     * that type, reports zero or less, or anything throws.
     */
    public static long detectSystemRamMb() {
        try {
            if (!(ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean osBean)) {
                return 8192;
            }
            long bytes = osBean.getTotalMemorySize();
            if (bytes <= 0) {
                return 8192;
            }
            return bytes / (1024 * 1024);
        } catch (Throwable error) {
            return 8192;
        }
    }

    /**
     * Requires config.minecraftDir to be a valid path string. Missing version, version JSON,
     * client jar or mainClass raise IllegalStateException, while I/O errors propagate. The result
     * is the full argument list, with the executable first and ready for ProcessBuilder.
     */
    public static List<String> buildLaunchCommand(LauncherConfig config) throws IOException {
        Path minecraftDir = Path.of(config.minecraftDir);
        String version = config.selectedVersion;
        if (version == null || version.isBlank()) {
            throw new IllegalStateException("Не выбрана версия Minecraft в .minecraft/versions");
        }

        // The chain is ordered root first, so in the loop below a child's scalar values overwrite
        // its parent's.
        List<Map<String, Object>> chain = loadInheritanceChain(minecraftDir, version);
        if (chain.isEmpty()) {
            throw new IllegalStateException("Не найден JSON версии: " + version);
        }

        // These are the values used when no JSON in the chain sets the key.
        String primaryId = version;
        String mainClass = null;
        String assetIndexId = "29";
        String jarVersion = null;
        List<String> inheritedIds = new ArrayList<>(chain.size());
        String versionType = "release";
        LinkedHashSet<String> runtimeClasspath = new LinkedHashSet<>();
        List<String> jvmArgsTemplate = new ArrayList<>();
        List<String> gameArgsTemplate = new ArrayList<>();
        String minecraftArguments = null;

        // mainClass, assets, jar, type and minecraftArguments take the last non-blank value, which
        // belongs to the deepest child. Libraries and argument templates accumulate in
        // root-to-child order.
        for (Map<String, Object> json : chain) {
            String id = SimpleJson.str(json, "id", null);
            if (id != null && !id.isBlank()) {
                inheritedIds.add(id);
            }
            String main = SimpleJson.str(json, "mainClass", null);
            if (main != null && !main.isBlank()) {
                mainClass = main;
            }
            String assets = SimpleJson.str(json, "assets", null);
            if (assets != null && !assets.isBlank()) {
                assetIndexId = assets;
            }
            Map<String, Object> assetIndex = SimpleJson.asMap(json.get("assetIndex"));
            // Within one JSON, assetIndex.id overrides the plain "assets" string because it is
            // applied second.
            if (assetIndex != null && SimpleJson.str(assetIndex, "id", null) != null) {
                assetIndexId = SimpleJson.str(assetIndex, "id", assetIndexId);
            }
            String jar = SimpleJson.str(json, "jar", null);
            if (jar != null && !jar.isBlank()) {
                jarVersion = jar;
            }
            versionType = SimpleJson.str(json, "type", versionType);

            List<Object> libraries = SimpleJson.asList(json.get("libraries"));
            if (libraries != null) {
                for (Object libObj : libraries) {
                    Map<String, Object> library = SimpleJson.asMap(libObj);
                    if (library == null) {
                        continue;
                    }
                    // Libraries excluded by their rules, and libraries whose file is absent on
                    // disk, are skipped without error. The LinkedHashSet keeps the first position
                    // of a path that several JSONs list.
                    if (!rulesAllowWindows(SimpleJson.asList(library.get("rules")))) {
                        continue;
                    }
                    Path libraryFile = resolveLibraryPath(minecraftDir, library);
                    if (libraryFile != null && Files.isRegularFile(libraryFile)) {
                        runtimeClasspath.add(libraryFile.toAbsolutePath().toString());
                    }
                }
            }

            Map<String, Object> arguments = SimpleJson.asMap(json.get("arguments"));
            if (arguments != null) {
                collectArgs(SimpleJson.asList(arguments.get("jvm")), jvmArgsTemplate);
                collectArgs(SimpleJson.asList(arguments.get("game")), gameArgsTemplate);
            }
            String legacy = SimpleJson.str(json, "minecraftArguments", null);
            if (legacy != null && !legacy.isBlank()) {
                minecraftArguments = legacy;
            }
        }

        // For selection "fabric-x" inheriting "1.21.11" with no jar key, inheritedIds is [1.21.11,
        // fabric-x], so the candidates are fabric-x then 1.21.11. If fabric-x.jar is empty or
        // absent, 1.21.11.jar is used.
        LinkedHashSet<String> jarCandidates = new LinkedHashSet<>();
        if (jarVersion != null && !jarVersion.isBlank()) {
            jarCandidates.add(jarVersion);
        }
        // Explicit "jar" first, then the selected version, then its parents from child to root.
        jarCandidates.add(primaryId);
        for (int i = inheritedIds.size() - 1; i >= 0; i--) {
            jarCandidates.add(inheritedIds.get(i));
        }

        Path clientJar = null;
        for (String jarId : jarCandidates) {
            Path jarPath = minecraftDir.resolve("versions").resolve(jarId).resolve(jarId + ".jar");
            // A zero-length jar is treated as absent, so an empty placeholder file does not stop
            // the search.
            if (Files.isRegularFile(jarPath) && Files.size(jarPath) > 0) {
                clientJar = jarPath;
                // jarVersion is overwritten with the version whose jar was found, and that version
                // then steers the natives lookup.
                jarVersion = jarId;
                break;
            }
        }
        if (clientJar == null) {
            throw new IllegalStateException("Не найден client JAR для версии " + primaryId + " (проверены: " + jarCandidates + ")");
        }
        // The client jar goes after every library, at the end of the classpath order.
        runtimeClasspath.add(clientJar.toAbsolutePath().toString());

        // This check runs after the jar search, so a missing jar is reported before a missing
        // mainClass.
        if (mainClass == null || mainClass.isBlank()) {
            throw new IllegalStateException("В JSON версии отсутствует mainClass");
        }
        String nativesVersion = jarVersion != null && !jarVersion.isBlank() ? jarVersion : primaryId;

        // The natives folder is created when absent, so the path handed to the game exists.
        Path nativesDir = resolveNativesDir(minecraftDir, primaryId, nativesVersion);
        Files.createDirectories(nativesDir);

        Map<String, String> vars = new LinkedHashMap<>();
        String nick = config.nickname == null || config.nickname.isBlank() ? "ClarityPlayer" : config.nickname.trim();
        // Session credentials are used only when both the token and the uuid are present.
        // Otherwise the offline uuid from the nickname and the token "0" are sent, and user_type
        // falls back to "mojang" even if a user type is configured.
        boolean sessionAuth = config.launchAccessToken != null && !config.launchAccessToken.isBlank()
                && config.launchAuthUuid != null && !config.launchAuthUuid.isBlank();
        // Keys match the ${...} placeholders in the version JSON templates; applyVars substitutes
        // them in this insertion order.
        vars.put("auth_player_name", nick);
        vars.put("version_name", primaryId);
        vars.put("game_directory", minecraftDir.toAbsolutePath().toString());
        vars.put("assets_root", minecraftDir.resolve("assets").toAbsolutePath().toString());
        vars.put("assets_index_name", assetIndexId);
        vars.put("auth_uuid", sessionAuth ? config.launchAuthUuid : offlineUuid(nick));
        vars.put("auth_access_token", sessionAuth ? config.launchAccessToken : "0");
        vars.put("clientid", "0");
        vars.put("auth_xuid", "0");
        vars.put("user_type", sessionAuth && config.launchUserType != null && !config.launchUserType.isBlank()
                ? config.launchUserType : "mojang");
        vars.put("version_type", versionType);
        vars.put("natives_directory", nativesDir.toAbsolutePath().toString());
        vars.put("launcher_name", "ClarityLauncher");
        vars.put("launcher_version", "1.0.0");
        vars.put("library_directory", minecraftDir.resolve("libraries").toAbsolutePath().toString());
        // The host's path separator (";" on Windows), so the java it starts can read the classpath.
        vars.put("classpath_separator", java.io.File.pathSeparator);
        vars.put("classpath", String.join(java.io.File.pathSeparator, runtimeClasspath));

        List<String> command = new ArrayList<>();
        // A bare "java" is resolved by the operating system's executable search path when the
        // process starts.
        String java = config.javaPath == null || config.javaPath.isBlank() ? "java" : config.javaPath;
        command.add(java);
        // -Xms is capped at 1024: ramMb 4096 gives -Xmx4096M -Xms1024M, and ramMb 512 gives both
        // at 512M.
        command.add("-Xmx" + config.ramMb + "M");
        command.add("-Xms" + Math.min(config.ramMb, 1024) + "M");
        // clarity.user is passed only together with a positive clarity.uid.
        if (config.launchClarityUid > 0) {
            command.add("-Dclarity.uid=" + config.launchClarityUid);
            if (config.launchClarityUser != null && !config.launchClarityUser.isBlank()) {
                command.add("-Dclarity.user=" + config.launchClarityUser);
            }
        }
        if (config.launchHandoffPath != null && !config.launchHandoffPath.isBlank()) {
            command.add("-Dclarity.handoff=" + config.launchHandoffPath.trim());
        }
        // User arguments are split on whitespace runs, with no quote handling. -Xmx and -Xms are
        // dropped so the memory flags above stand, and clarity.plan and clarity.session.token
        // properties are dropped whatever their case.
        if (config.jvmArgs != null && !config.jvmArgs.isBlank()) {
            for (String arg : config.jvmArgs.trim().split("\\s+")) {
                String lower = arg.toLowerCase(Locale.ROOT);
                if (arg.isBlank()
                        || arg.startsWith("-Xmx")
                        || arg.startsWith("-Xms")
                        || lower.startsWith("-dclarity.plan=")
                        || lower.startsWith("-dclarity.session.token=")) {
                    continue;
                }
                command.add(arg);
            }
        }

        // If the JSON templates already carry -cp or -classpath, the launcher adds no second
        // classpath option.
        boolean hasClasspathToken = false;
        if (!jvmArgsTemplate.isEmpty()) {
            for (String tpl : jvmArgsTemplate) {
                String resolved = applyVars(tpl, vars);
                if (resolved.contains("${classpath}")) {
                    hasClasspathToken = true;
                }
                if ("-cp".equals(resolved) || "-classpath".equals(resolved)) {
                    hasClasspathToken = true;
                }
                // Memory flags from the version JSON are dropped so they cannot override the
                // configured ones.
                if (resolved.startsWith("-Xmx") || resolved.startsWith("-Xms")) {
                    continue;
                }
                command.add(resolved);
            }
        } else {
            // Versions without JVM templates get only the native library path, and the -cp pair
            // below supplies the classpath.
            command.add("-Djava.library.path=" + vars.get("natives_directory"));
        }
        if (!hasClasspathToken) {
            command.add("-cp");
            command.add(vars.get("classpath"));
        }

        // The main class separates JVM options before it from game arguments after it.
        command.add(mainClass);

        // Modern game templates win when present. The legacy minecraftArguments string is split
        // before substitution, so a game_directory containing spaces still stays one argument.
        if (!gameArgsTemplate.isEmpty()) {
            for (String tpl : gameArgsTemplate) {
                command.add(applyVars(tpl, vars));
            }
        } else if (minecraftArguments != null) {
            for (String token : minecraftArguments.split("\\s+")) {
                command.add(applyVars(token, vars));
            }
        }

        // Fullscreen excludes the size flags. Width and height are added only when both are
        // positive and that exact flag is not already an element of the command.
        if (config.fullscreen) {
            command.add("--fullscreen");
        } else if (config.windowWidth > 0 && config.windowHeight > 0) {
            if (!command.contains("--width")) {
                command.add("--width");
                command.add(String.valueOf(config.windowWidth));
            }
            if (!command.contains("--height")) {
                command.add("--height");
                command.add(String.valueOf(config.windowHeight));
            }
        }

        // The trimmed server address is passed as a single argument after the flag.
        if (config.quickServer != null && !config.quickServer.isBlank()) {
            command.add("--quickPlayMultiplayer");
            command.add(config.quickServer.trim());
        }

        return command;
    }

    /**
     * The order matters: sync, then the integrity check, then the command build, so the command is
     * built against the mod set just verified. An IOException from sync or the build aborts before
     * any process starts.
     */
    public static Process launchMinecraft(LauncherConfig config, Path workspaceRoot, Consumer<String> logLine) throws IOException {
        Path minecraftDir = Path.of(config.minecraftDir);
        if (config.autoSyncMod) {
            Path synced = syncClarityMod(minecraftDir, workspaceRoot);
            if (synced != null) {
                logLine.accept("[Clarity] Синхронизирован мод: " + synced.getFileName());
            } else {
                logLine.accept("[Clarity] Новый clarity-*.jar не найден — используются моды в .minecraft/mods");
            }
        }
        ModIntegrityVerifier.verifyOrRecoverClarityMod(
                minecraftDir,
                workspaceRoot,
                null,
                ModIntegrityVerifier.isDevSkipIntegrityEnabled(),
                logLine);
        List<String> command = buildLaunchCommand(config);
        logLine.accept("[Launcher] Запуск " + config.selectedVersion + " (" + config.ramMb + " MB RAM, ник: " + config.nickname + ")");

        // The game runs with .minecraft as its working directory. stderr is merged into stdout so
        // one reader thread drains all output; an undrained pipe can fill and stall the child.
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(minecraftDir.toFile());
        builder.redirectErrorStream(true);
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            // When the process cannot start, the handoff path given to the game is passed to
            // LaunchHandoff.cleanupQuietly before the original exception is rethrown.
            if (config.launchHandoffPath != null && !config.launchHandoffPath.isBlank()) {
                LaunchHandoff.cleanupQuietly(Path.of(config.launchHandoffPath));
            }
            throw e;
        }

        // The reader forwards each line until EOF, then blocks in waitFor to log the exit code. As
        // a daemon thread it does not keep the launcher JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    logLine.accept(line);
                }
            } catch (IOException ignored) {
            }
            logLine.accept("[Launcher] Процесс игры завершён (код " + exitCodeSafe(process) + ").");
        }, "Clarity-GameOutput");
        reader.setDaemon(true);
        reader.start();

        return process;
    }

    /**
     * Blocks until the game exits; an interrupt yields -1 instead of an exit code.
     */
    private static int exitCodeSafe(Process process) {
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /**
     * Follows inheritsFrom from the selected id toward the root. fabric-x inheriting 1.21.11 reads
     * [fabric-x, 1.21.11] and returns [1.21.11, fabric-x]. A missing or unparseable JSON ends the
     * chain silently with what was loaded, so a missing selected JSON gives an empty list.
     */
    private static List<Map<String, Object>> loadInheritanceChain(Path minecraftDir, String versionId) throws IOException {
        List<Map<String, Object>> chain = new ArrayList<>();
        String currentId = versionId;
        Set<String> guard = new LinkedHashSet<>();
        // guard.add returns false for an id already seen, so a cycle such as A to B to A stops
        // after B.
        while (currentId != null && !currentId.isBlank() && guard.add(currentId)) {
            Path jsonPath = minecraftDir.resolve("versions").resolve(currentId).resolve(currentId + ".json");
            if (!Files.isRegularFile(jsonPath)) {
                break;
            }
            String json = Files.readString(jsonPath, StandardCharsets.UTF_8);
            Map<String, Object> parsed = SimpleJson.asMap(SimpleJson.parse(json));
            if (parsed == null) {
                break;
            }
            chain.add(parsed);
            currentId = SimpleJson.str(parsed, "inheritsFrom", null);
        }
        List<Map<String, Object>> ordered = new ArrayList<>(chain.size());
        for (int i = chain.size() - 1; i >= 0; i--) {
            ordered.add(chain.get(i));
        }
        return ordered;
    }

    /**
     * Prefers downloads.artifact.path. Otherwise it builds a path from the
     * group:artifact:version[:classifier] name: "a.b:lib:1.0:extra" becomes
     * libraries/a/b/lib/1.0/lib-1.0-extra.jar. Any fifth part is ignored, and null means no usable
     * name.
     */
    public static Path resolveLibraryPath(Path minecraftDir, Map<String, Object> library) {
        Map<String, Object> downloads = SimpleJson.asMap(library.get("downloads"));
        if (downloads != null) {
            Map<String, Object> artifact = SimpleJson.asMap(downloads.get("artifact"));
            if (artifact != null) {
                String path = SimpleJson.str(artifact, "path", null);
                if (path != null && !path.isBlank()) {
                    return minecraftDir.resolve("libraries").resolve(path);
                }
            }
        }
        String coordinate = SimpleJson.str(library, "name", null);
        if (coordinate == null || !coordinate.contains(":")) {
            return null;
        }
        String[] parts = coordinate.split(":");
        if (parts.length < 3) {
            return null;
        }
        String group = parts[0].replace('.', '/');
        String artifactId = parts[1];
        String version = parts[2];
        String classifier = parts.length >= 4 ? "-" + parts[3] : "";
        String fileName = artifactId + "-" + version + classifier + ".jar";
        return minecraftDir.resolve("libraries").resolve(group).resolve(artifactId).resolve(version).resolve(fileName);
    }

    /**
     * Returns the first existing folder of the four, in order. When none exists it returns
     * versions/<launch>/<launch>-natives, which the caller then creates.
     */
    private static Path resolveNativesDir(Path minecraftDir, String launchVersion, String jarVersion) {
        List<Path> candidates = List.of(
                minecraftDir.resolve("versions").resolve(launchVersion).resolve(launchVersion + "-natives"),
                minecraftDir.resolve("versions").resolve(launchVersion).resolve("natives"),
                minecraftDir.resolve("versions").resolve(jarVersion).resolve(jarVersion + "-natives"),
                minecraftDir.resolve("bin").resolve("natives"));
        for (Path candidate : candidates) {
            if (Files.isDirectory(candidate)) {
                return candidate;
            }
        }
        return minecraftDir.resolve("versions").resolve(launchVersion).resolve(launchVersion + "-natives");
    }

    /**
     * Plain strings are copied unchanged. Rule-guarded objects contribute their value, either a
     * string or each non-null list item as text, only when the rules pass. Feature-gated entries
     * therefore drop out, and other shapes are skipped.
     */
    private static void collectArgs(List<Object> argsJson, List<String> output) {
        if (argsJson == null) {
            return;
        }
        for (Object entry : argsJson) {
            if (entry instanceof String s) {
                output.add(s);
                continue;
            }
            Map<String, Object> ruled = SimpleJson.asMap(entry);
            if (ruled == null) {
                continue;
            }
            if (!rulesAllowWindows(SimpleJson.asList(ruled.get("rules")))) {
                continue;
            }
            Object value = ruled.get("value");
            if (value instanceof String s) {
                output.add(s);
                continue;
            }
            List<Object> values = SimpleJson.asList(value);
            if (values != null) {
                for (Object item : values) {
                    if (item != null) {
                        output.add(String.valueOf(item));
                    }
                }
            }
        }
    }

    /**
     * No rules means allowed. Otherwise the result starts false and each matching rule sets it to
     * its own action, so the last match wins. [allow, disallow os=osx] gives true, while [allow
     * os=linux] gives false.
     */
    public static boolean rulesAllowWindows(List<Object> rulesJson) {
        if (rulesJson == null || rulesJson.isEmpty()) {
            return true;
        }
        boolean allow = false;
        for (Object ruleObj : rulesJson) {
            Map<String, Object> rule = SimpleJson.asMap(ruleObj);
            if (rule == null) {
                continue;
            }
            String action = SimpleJson.str(rule, "action", "allow");
            Map<String, Object> os = SimpleJson.asMap(rule.get("os"));
            Map<String, Object> features = SimpleJson.asMap(rule.get("features"));
            // Any rule that names features is skipped, so an entry guarded only by feature rules
            // is never allowed.
            if (features != null && !features.isEmpty()) {
                continue;
            }
            boolean osMatch = true;
            // Only name and arch are consulted; other os keys have no effect.
            if (os != null && !os.isEmpty()) {
                String osName = SimpleJson.str(os, "name", null);
                if (osName != null && !"windows".equalsIgnoreCase(osName)) {
                    osMatch = false;
                }
                String osArch = SimpleJson.str(os, "arch", null);
                if (osMatch && osArch != null && !osArch.isBlank()) {
                    String want = osArch.toLowerCase(Locale.ROOT);
                    // Any arch containing "64" counts as 64-bit. On "amd64" an x64 rule matches
                    // and an x86 rule does not; on "aarch64" only the arm64/aarch64 rule matches,
                    // because the x64 case also requires a non-ARM CPU.
                    String actual = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
                    boolean arm = actual.contains("aarch64") || actual.contains("arm64");
                    boolean x64 = actual.contains("64");
                    boolean ok = switch (want) {
                        case "x64", "amd64", "x86_64" -> x64 && !arm;
                        case "arm64", "aarch64" -> arm;
                        case "x86" -> !x64 && !actual.contains("arm");
                        default -> actual.contains(want);
                    };
                    if (!ok) {
                        osMatch = false;
                    }
                }
            }
            if (!osMatch) {
                continue;
            }
            allow = "allow".equalsIgnoreCase(action);
        }
        return allow;
    }

    /**
     * Each known ${key} is replaced literally, in map order; placeholders with no entry stay in
     * the output unchanged.
     */
    private static String applyVars(String template, Map<String, String> vars) {
        String out = template;
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            out = out.replace("${" + entry.getKey() + "}", entry.getValue());
        }
        return out;
    }

    // --- mod manager ------------------------------------------------------

    public record ModEntry(String fileName, Path path, boolean enabled, long sizeBytes) {
    }

    /**
     * Returned by pingServerInfo. -1 in pingMs or the player counts and an empty icon mean the
     * value was not obtained; online is true once a TCP connection succeeded.
     */
    public record ServerPingResult(
            String name,
            String host,
            int port,
            boolean online,
            int pingMs,
            int playersOnline,
            int playersMax,
            String icon
    ) {
    }

    /**
     * Carries only the file name; resolveSafeScreenshot turns a name back into a path.
     */
    public record ScreenshotEntry(String name, long sizeBytes, long modifiedMs) {
    }

    /**
     * Only .jar (enabled) and .jar.disabled (disabled) files are listed, and a size that cannot be
     * read becomes 0. Clarity mods come first, then enabled before disabled, then names ignoring
     * case.
     */
    public static List<ModEntry> listMods(Path minecraftDir) {
        List<ModEntry> result = new ArrayList<>();
        if (minecraftDir == null) {
            return result;
        }
        Path modsDir = minecraftDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) {
            return result;
        }
        try (Stream<Path> stream = Files.list(modsDir)) {
            stream.filter(Files::isRegularFile)
                    .forEach(p -> {
                        String name = p.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        boolean jar = lower.endsWith(".jar");
                        boolean disabled = lower.endsWith(".jar.disabled");
                        if (!jar && !disabled) {
                            return;
                        }
                        long size = 0L;
                        try {
                            size = Files.size(p);
                        } catch (IOException ignored) {
                        }
                        result.add(new ModEntry(name, p, jar, size));
                    });
        } catch (IOException ignored) {
        }
        result.sort(Comparator
                .comparing((ModEntry e) -> !e.fileName().toLowerCase(Locale.ROOT).startsWith("clarity-"))
                .thenComparing(e -> !e.enabled())
                .thenComparing(ModEntry::fileName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /** Копирует внешний jar в mods/ под оригинальным именем (существующий — перезаписывается). */
    public static Path addExternalMod(Path minecraftDir, Path source) throws IOException {
        // Bad input raises IllegalArgumentException; I/O errors from creating mods or copying
        // propagate as IOException.
        if (minecraftDir == null || source == null || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("Исходный .jar файл не найден");
        }
        String name = source.getFileName().toString();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".jar") || !isSafeSingleName(name)) {
            throw new IllegalArgumentException("Допускаются только корректные файлы .jar");
        }
        Path modsDir = minecraftDir.resolve("mods");
        Files.createDirectories(modsDir);
        // The normalized-prefix check is a second guard behind isSafeSingleName, so the copy
        // cannot land outside mods.
        Path target = modsDir.resolve(name).normalize();
        if (!target.startsWith(modsDir.normalize())) {
            throw new IllegalArgumentException("Некорректный путь мода");
        }
        // A mod with the same name is overwritten, while a differently cased or .disabled twin is
        // left alone.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Returns false for an unsafe or non-mod name or a missing file, without throwing.
     */
    public static boolean deleteMod(Path minecraftDir, String fileName) throws IOException {
        Path mod = resolveSafeModFile(minecraftDir, fileName);
        if (mod == null || !Files.isRegularFile(mod)) {
            return false;
        }
        return Files.deleteIfExists(mod);
    }

    /**
     * Unlike deleteMod, an unknown or invalid name raises IllegalArgumentException; the returned
     * path carries the new name.
     */
    public static Path toggleModByName(Path minecraftDir, String fileName) throws IOException {
        Path mod = resolveSafeModFile(minecraftDir, fileName);
        if (mod == null || !Files.isRegularFile(mod)) {
            throw new IllegalArgumentException("Мод не найден: " + fileName);
        }
        return toggleModEnabled(mod);
    }

    /**
     * Accepts only a .jar or .jar.disabled name that resolves to a direct child of mods. The
     * parent check rejects anything normalize leaves one level lower.
     */
    private static Path resolveSafeModFile(Path minecraftDir, String fileName) {
        if (minecraftDir == null || !isSafeSingleName(fileName)) {
            return null;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".jar") && !lower.endsWith(".jar.disabled")) {
            return null;
        }
        Path modsDir = minecraftDir.resolve("mods").normalize();
        Path mod = modsDir.resolve(fileName).normalize();
        if (!mod.startsWith(modsDir) || !mod.getParent().equals(modsDir)) {
            return null;
        }
        return mod;
    }

    /**
     * Renames "a.jar" to "a.jar.disabled" and back, keeping the name's original case. An existing
     * file with the target name is replaced. A missing file or another extension returns the path
     * unchanged.
     */
    public static Path toggleModEnabled(Path modFile) throws IOException {
        if (modFile == null || !Files.isRegularFile(modFile)) {
            return modFile;
        }
        String name = modFile.getFileName().toString();
        String lower = name.toLowerCase(Locale.ROOT);
        String next;
        if (lower.endsWith(".jar.disabled")) {
            next = name.substring(0, name.length() - ".disabled".length());
        } else if (lower.endsWith(".jar")) {
            next = name + ".disabled";
        } else {
            return modFile;
        }
        return Files.move(modFile, modFile.resolveSibling(next), StandardCopyOption.REPLACE_EXISTING);
    }

    // --- screenshots ------------------------------------------------------

    public static List<ScreenshotEntry> listScreenshots(Path minecraftDir) {
        // Only .png, .jpg and .jpeg files are listed. A failed metadata read leaves that value at
        // 0, and a size read before a failed timestamp read is kept.
        List<ScreenshotEntry> result = new ArrayList<>();
        if (minecraftDir == null) {
            return result;
        }
        Path dir = minecraftDir.resolve("screenshots");
        if (!Files.isDirectory(dir)) {
            return result;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(Files::isRegularFile).forEach(p -> {
                String name = p.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);
                if (!lower.endsWith(".png") && !lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
                    return;
                }
                long size = 0L;
                long modified = 0L;
                try {
                    size = Files.size(p);
                    modified = Files.getLastModifiedTime(p).toMillis();
                } catch (IOException ignored) {
                }
                result.add(new ScreenshotEntry(name, size, modified));
            });
        } catch (IOException ignored) {
        }
        // Newest first by modification time, with equal times ordered by name ignoring case.
        result.sort(Comparator
                .comparingLong(ScreenshotEntry::modifiedMs).reversed()
                .thenComparing(ScreenshotEntry::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Returns null unless the name is a single safe file name with an image extension that
     * resolves directly inside screenshots.
     */
    public static Path resolveSafeScreenshot(Path minecraftDir, String fileName) {
        if (minecraftDir == null || !isSafeSingleName(fileName)) {
            return null;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png") && !lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
            return null;
        }
        Path dir = minecraftDir.resolve("screenshots").normalize();
        Path file = dir.resolve(fileName).normalize();
        if (!file.startsWith(dir) || !file.getParent().equals(dir)) {
            return null;
        }
        return file;
    }

    /**
     * Returns false instead of throwing when the name is rejected or the file is already gone.
     */
    public static boolean deleteScreenshot(Path minecraftDir, String fileName) throws IOException {
        Path file = resolveSafeScreenshot(minecraftDir, fileName);
        if (file == null || !Files.isRegularFile(file)) {
            return false;
        }
        return Files.deleteIfExists(file);
    }

    /** Имя файла без путей — защита от traversal. */
    private static boolean isSafeSingleName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        // Rejects separators, any ".." (so even "a..jar" fails) and ":", which on Windows would
        // allow drive-qualified names.
        if (fileName.contains("/") || fileName.contains("\\") || fileName.contains("..") || fileName.contains(":")) {
            return false;
        }
        if (fileName.indexOf('\0') >= 0) {
            return false;
        }
        // A lone "." after trimming is rejected because it would resolve to the folder itself.
        return !".".equals(fileName.trim());
    }

    /** Минимальный TCP + handshake (protocol 769); -1 если сервер недоступен. */
    public static int pingServerMs(String host, int port, int timeoutMs) {
        // Only the latency is kept; -1 stands for both unreachable and blank host.
        ServerPingResult info = pingServerInfo(host, port, timeoutMs);
        return info.online() ? info.pingMs() : -1;
    }

    public static ServerPingResult pingServerInfo(String host, int port, int timeoutMs) {
        // The host doubles as the display name.
        return pingServerInfo(host, host, port, timeoutMs);
    }

    /**
     * Connects with a timeout of at least 300 ms, which also bounds each read, and sends a status
     * handshake. It then reads the status JSON and tries one ping exchange. A server reached over
     * TCP is reported online even when the protocol exchange fails.
     */
    public static ServerPingResult pingServerInfo(String name, String host, int port, int timeoutMs) {
        String safeName = name == null || name.isBlank() ? host : name;
        if (host == null || host.isBlank()) {
            return new ServerPingResult(safeName, "", port, false, -1, -1, -1, "");
        }
        String safeHost = host.trim();
        int effectiveTimeoutMs = Math.max(300, timeoutMs);
        int tcpMs = -1;
        int statusMs = -1;
        int pingMs = -1;
        int playersOnline = -1;
        int playersMax = -1;
        String icon = "";
        try (Socket socket = new Socket()) {
            InetSocketAddress address = new InetSocketAddress(safeHost, port);
            // An unresolvable name is reported offline without attempting a connection.
            if (address.isUnresolved()) {
                return new ServerPingResult(safeName, safeHost, port, false, -1, -1, -1, "");
            }
            socket.setTcpNoDelay(true);
            long connectStart = System.nanoTime();
            socket.connect(address, effectiveTimeoutMs);
            // Elapsed nanoseconds are rounded to milliseconds with a floor of 1, so a 0.3 ms
            // connect reports 1.
            tcpMs = (int) Math.max(1, Math.round((System.nanoTime() - connectStart) / 1_000_000d));
            socket.setSoTimeout(effectiveTimeoutMs);
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The handshake body is packet id 0, protocol 769, the host as a length-prefixed
                // UTF-8 string, the port in two bytes and next state 1 for status.
                ByteArrayOutputStream handshake = new ByteArrayOutputStream();
                DataOutputStream hd = new DataOutputStream(handshake);
                writeVarInt(hd, 0x00);
                writeVarInt(hd, 769);
                byte[] hostBytes = safeHost.getBytes(StandardCharsets.UTF_8);
                writeVarInt(hd, hostBytes.length);
                hd.write(hostBytes);
                hd.writeShort(port);
                writeVarInt(hd, 1);

                long statusStart = System.nanoTime();
                // Each packet is sent as a VarInt length followed by its bytes; the status request
                // is the single byte 0, with length 1.
                writeVarInt(out, handshake.size());
                out.write(handshake.toByteArray());
                writeVarInt(out, 1);
                writeVarInt(out, 0x00);
                out.flush();
                // The first VarInt is the response length and is discarded; id 0 marks the status
                // response.
                readVarInt(in);
                if (readVarInt(in) == 0x00) {
                    int jsonLen = readVarInt(in);
                    // Lengths outside 1 to 1048575 skip the body, but the ping exchange below
                    // still runs.
                    if (jsonLen > 0 && jsonLen < 1_048_576) {
                        byte[] body = in.readNBytes(jsonLen);
                        statusMs = (int) Math.max(1, Math.round((System.nanoTime() - statusStart) / 1_000_000d));
                        if (body.length == jsonLen) {
                            Map<String, Object> root = SimpleJson.asMap(SimpleJson.parse(new String(body, StandardCharsets.UTF_8)));
                            if (root != null) {
                                Object favicon = root.get("favicon");
                                // The icon is accepted only as a PNG data URI shorter than 65536
                                // characters; otherwise it stays empty.
                                if (favicon instanceof String fav && fav.length() < 65536 && fav.startsWith("data:image/png;base64,")) {
                                    icon = fav;
                                }
                                Map<String, Object> players = SimpleJson.asMap(root.get("players"));
                                if (players != null) {
                                    playersOnline = SimpleJson.integer(players, "online", -1);
                                    playersMax = SimpleJson.integer(players, "max", -1);
                                }
                            }
                        }
                    }
                    try {
                        long pingToken = System.nanoTime();
                        long pingStart = System.nanoTime();
                        // The length 9 covers the 1-byte packet id plus the 8-byte payload; a
                        // reply with id 1 completes the round trip.
                        writeVarInt(out, 9);
                        writeVarInt(out, 1);
                        out.writeLong(pingToken);
                        out.flush();
                        readVarInt(in);
                        if (readVarInt(in) == 0x01) {
                            in.readLong();
                            pingMs = (int) Math.max(1, Math.round((System.nanoTime() - pingStart) / 1_000_000d));
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            // Latency falls back from ping to status to the TCP connect time, so a server that
            // accepts TCP but answers nothing still reports tcpMs.
            int latency = pingMs > 0 ? pingMs : statusMs > 0 ? statusMs : tcpMs;
            return new ServerPingResult(safeName, safeHost, port, true, latency, playersOnline, playersMax, icon);
        } catch (Exception ignored) {
            // Connection refusals, timeouts and other errors before the inner block all report
            // offline with -1 values.
            return new ServerPingResult(safeName, safeHost, port, false, -1, -1, -1, "");
        }
    }

    /**
     * Writes 7 bits per byte, lowest group first, with the high bit set while more bytes follow;
     * 300 becomes 0xAC 0x02. The unsigned shift makes negative values take five bytes.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value & 0x7F);
    }

    /**
     * Reverses writeVarInt: 0xAC 0x02 gives 0x2C | (2 << 7) = 300. A stream that ends early raises
     * EOFException, and a sixth continuation byte raises IOException.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int numRead = 0;
        int result = 0;
        byte read;
        do {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("Unexpected EOF reading VarInt");
            }
            read = (byte) b;
            result |= (read & 0x7F) << (7 * numRead);
            numRead++;
            if (numRead > 5) {
                throw new IOException("VarInt too big");
            }
        } while ((read & 0x80) != 0);
        return result;
    }
}
