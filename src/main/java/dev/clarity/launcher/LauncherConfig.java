/*
 * Holds the launcher's persistent settings as public fields with defaults, plus session and
 * identity fields that are only ever kept in memory. load reads a JSON file through SimpleJson and
 * passes the resulting map to applyPatch, which validates each present key and either clamps or
 * ignores bad values. toMap lists the persisted fields with the same keys applyPatch reads, so a
 * save followed by a load round-trips them. applyPatch, toMap and save synchronize on the
 * instance, so a save cannot see a half-applied patch.
 */
package dev.clarity.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Configuration persistante du lanceur Clarity. */
public class LauncherConfig {

    /**
     * A blank nickname in a patch is ignored and the current value kept; any other value is stored
     * trimmed.
     */
    public String nickname = "ClarityPlayer";
    /**
     * Patched values are clamped to 1024–32768 MB.
     */
    public int ramMb = 4096;
    /**
     * Resolved once per instance at construction, so a changed APPDATA only affects configs
     * created afterwards.
     */
    public String minecraftDir = defaultMinecraftDir();
    public String javaPath = defaultJavaPath();
    /**
     * Stored as given by a patch, without trimming or validation.
     */
    public String selectedVersion = "";
    /** Serveur rapide pour lancement direct. */
    public String quickServer = "";

    // ── Interface ──────────────────────────────────────────────────────────
    public String themeId = "obsidian";
    /**
     * Only monolith, emblem or cosmos are accepted, compared exactly and case-sensitively.
     */
    public String bgId = "monolith";
    /**
     * Trimmed on patch; a null from SimpleJson.str becomes an empty string.
     */
    public String jvmArgs = "";

    // ── Preview / comptes ──────────────────────────────────────────────────
    public boolean showCapePreview = true;
    public boolean showWingsPreview = true;
    /**
     * Taken from a patch without trimming or validation, unlike nickname.
     */
    public String savedNicknames = "ClarityPlayer";

    // ── Lancement ──────────────────────────────────────────────────────────
    public boolean autoSyncMod = true;
    public boolean fullscreen = false;

    // ── Effets visuels ─────────────────────────────────────────────────────
    public double glassIntensity = 0.85;
    /**
     * Patches clamp glassIntensity to 0.3–1.0 and scene3dIntensity to 0.0–1.0.
     */
    public double scene3dIntensity = 1.0;

    // ── Audio UI ───────────────────────────────────────────────────────────
    public boolean uiSounds = true;
    /**
     * Clamped to 0.0–1.0 on patch.
     */
    public double uiVolume = 0.55;

    // ── Après lancement ────────────────────────────────────────────────────
    /** minimize = réduction ; keep = reste ouvert ; close = ferme le lanceur. */
    public String onLaunchAction = "minimize";

    /** Installe Fabric automatiquement si manquant avant lancement. */
    public boolean autoInstallFabric = true;

    /** Applique le thème Clarity côté jeu via le mod. */
    public boolean syncThemeWithMod = true;

    // ── Fenêtre ───────────────────────────────────────────────────────────
    public int windowWidth = 1280;
    /**
     * Patches clamp width to 640–7680 and height to 480–4320.
     */
    public int windowHeight = 720;

    /** "clean" = .minecraft Clarity isolé ; "shared" = .minecraft officiel. */
    public String installMode = "shared";

    /** Adresse du backend Clarity. */
    public String backendUrl = "https://backend.example";

    // ── Session (jamais sauvegardée) ───────────────────────────────────────
    public transient String launchAuthUuid = "";
    /**
     * These fields stay out of the saved file because toMap does not list them; the transient
     * keyword alone only affects Java serialization.
     */
    public transient String launchAccessToken = "";
    public transient String launchUserType = "mojang";

    // ── Identité Clarity (jamais sauvegardée) ──
    public transient int launchClarityUid = 0;
    public transient String launchClarityUser = "";
    public transient String launchClarityPlan = "";
    public transient String launchClarityRole = "";
    public transient String launchHandoffPath = "";

    /**
     * Prefers a non-blank APPDATA, e.g. APPDATA=C:\Users\x\AppData\Roaming gives
     * C:\Users\x\AppData\Roaming\.minecraft, and otherwise uses user.home.
     */
    public static String defaultMinecraftDir() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, ".minecraft").toString();
        }
        return Path.of(System.getProperty("user.home"), ".minecraft").toString();
    }

    /** Dossier jeu Clarity isolé (pas le .minecraft principal). */
    public static String defaultCleanClarityDir() {
        // Uses the same APPDATA-then-user.home order as defaultMinecraftDir, with a different
        // folder name.
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, ".clarity-minecraft").toString();
        }
        return Path.of(System.getProperty("user.home"), ".clarity-minecraft").toString();
    }

    /**
     * Tries three sources in order: a JDK under ~/.jdks/temurin-21, then the running JVM's bin
     * directory, then the bare command name "java".
     */
    public static String defaultJavaPath() {
        // With user.home unset the empty default makes this a relative path. The .exe name is
        // fixed, so this first candidate only exists as a regular file where such a file is
        // present.
        Path auto = Path.of(System.getProperty("user.home", ""),
                ".jdks", "temurin-21", "bin", "java.exe");
        if (Files.isRegularFile(auto)) {
            return auto.toString();
        }
        String javaHome = System.getProperty("java.home");
        if (javaHome != null && !javaHome.isBlank()) {
            // The executable name depends on isWindows, so the JVM's own binary is found on each
            // platform.
            Path java = Path.of(javaHome, "bin", isWindows() ? "java.exe" : "java");
            if (Files.isRegularFile(java)) {
                return java.toString();
            }
        }
        return "java";
    }

    private static boolean isWindows() {
        // A case-insensitive substring test on os.name, e.g. "Windows 11" lowercases to "windows
        // 11" and matches.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Never throws. A null or missing path returns defaults, and a read or parse failure is
     * swallowed. If applyPatch fails partway, the keys applied before the failure stay set.
     */
    public static LauncherConfig load(Path path) {
        LauncherConfig cfg = new LauncherConfig();
        if (path == null || !Files.isRegularFile(path)) return cfg;
        try {
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            Map<String, Object> map = SimpleJson.asMap(SimpleJson.parse(raw));
            // A null map, for example when the top-level JSON is not an object, leaves every
            // default in place.
            if (map != null) cfg.applyPatch(map);
        } catch (Exception ignored) {
        }
        return cfg;
    }

    /** Applique un patch partiel : seules les clés présentes sont prises en compte. */
    public synchronized void applyPatch(Map<String, Object> patch) {
        // Only keys present in the patch are touched; an absent key keeps its current value even
        // when a default exists.
        if (patch == null || patch.isEmpty()) return;
        if (patch.containsKey("nickname")) {
            String n = SimpleJson.str(patch, "nickname", nickname);
            if (n != null && !n.isBlank()) nickname = n.trim();
        }
        if (patch.containsKey("ramMb")) {
            // Example: 512 becomes 1024, and 65536 becomes 32768.
            ramMb = clampInt(SimpleJson.integer(patch, "ramMb", ramMb), 1024, 32768);
        }
        if (patch.containsKey("minecraftDir")) {
            String s = SimpleJson.str(patch, "minecraftDir", minecraftDir);
            if (s != null && !s.isBlank()) minecraftDir = s.trim();
        }
        if (patch.containsKey("javaPath")) {
            String s = SimpleJson.str(patch, "javaPath", javaPath);
            if (s != null && !s.isBlank()) javaPath = s.trim();
        }
        if (patch.containsKey("selectedVersion")) {
            selectedVersion = SimpleJson.str(patch, "selectedVersion", selectedVersion);
        }
        if (patch.containsKey("quickServer")) {
            String s = SimpleJson.str(patch, "quickServer", quickServer);
            quickServer = s == null ? "" : s.trim();
        }
        if (patch.containsKey("themeId")) {
            // normalizeThemeId maps unknown ids to obsidian, so an unrecognized value such as
            // "neon" resets the theme to obsidian. bgId and onLaunchAction instead keep their
            // previous value.
            String s = normalizeThemeId(SimpleJson.str(patch, "themeId", themeId));
            if (VALID_THEMES.contains(s)) themeId = s;
        }
        if (patch.containsKey("bgId")) {
            String s = SimpleJson.str(patch, "bgId", bgId);
            if (s != null && VALID_BACKGROUNDS.contains(s)) bgId = s;
        }
        if (patch.containsKey("jvmArgs")) {
            String s = SimpleJson.str(patch, "jvmArgs", jvmArgs);
            jvmArgs = s == null ? "" : s.trim();
        }
        if (patch.containsKey("showCapePreview")) {
            showCapePreview = SimpleJson.bool(patch, "showCapePreview", showCapePreview);
        }
        if (patch.containsKey("showWingsPreview")) {
            showWingsPreview = SimpleJson.bool(patch, "showWingsPreview", showWingsPreview);
        }
        if (patch.containsKey("savedNicknames")) {
            savedNicknames = SimpleJson.str(patch, "savedNicknames", savedNicknames);
        }
        if (patch.containsKey("autoSyncMod")) {
            autoSyncMod = SimpleJson.bool(patch, "autoSyncMod", autoSyncMod);
        }
        if (patch.containsKey("fullscreen")) {
            fullscreen = SimpleJson.bool(patch, "fullscreen", fullscreen);
        }
        if (patch.containsKey("glassIntensity")) {
            glassIntensity = clampDouble(SimpleJson.dbl(patch, "glassIntensity", glassIntensity), 0.3, 1.0);
        }
        if (patch.containsKey("scene3dIntensity")) {
            scene3dIntensity = clampDouble(SimpleJson.dbl(patch, "scene3dIntensity", scene3dIntensity), 0.0, 1.0);
        }
        if (patch.containsKey("uiVolume")) {
            uiVolume = clampDouble(SimpleJson.dbl(patch, "uiVolume", uiVolume), 0.0, 1.0);
        }
        if (patch.containsKey("uiSounds")) {
            uiSounds = SimpleJson.bool(patch, "uiSounds", uiSounds);
        }
        if (patch.containsKey("onLaunchAction")) {
            String s = SimpleJson.str(patch, "onLaunchAction", onLaunchAction);
            // Requires an exact match with minimize, keep or close, with no trimming or case
            // folding.
            if (s != null && VALID_ON_LAUNCH.contains(s)) onLaunchAction = s;
        }
        if (patch.containsKey("autoInstallFabric")) {
            autoInstallFabric = SimpleJson.bool(patch, "autoInstallFabric", autoInstallFabric);
        }
        if (patch.containsKey("syncThemeWithMod")) {
            syncThemeWithMod = SimpleJson.bool(patch, "syncThemeWithMod", syncThemeWithMod);
        }
        if (patch.containsKey("windowWidth")) {
            windowWidth = clampInt(SimpleJson.integer(patch, "windowWidth", windowWidth), 640, 7680);
        }
        if (patch.containsKey("windowHeight")) {
            windowHeight = clampInt(SimpleJson.integer(patch, "windowHeight", windowHeight), 480, 4320);
        }
        if (patch.containsKey("installMode")) {
            String s = SimpleJson.str(patch, "installMode", installMode);
            // Trimmed and lowercased before the check and before storing, so " Clean " becomes
            // "clean".
            if (s != null && VALID_INSTALL_MODES.contains(s.trim().toLowerCase())) {
                installMode = s.trim().toLowerCase();
            }
        }
        if (patch.containsKey("backendUrl")) {
            String s = SimpleJson.str(patch, "backendUrl", backendUrl);
            if (s != null && !s.isBlank()) {
                // Non-blank values are stored in the form returned by
                // AccountClient.normalizeBackendUrl, not as given.
                backendUrl = AccountClient.normalizeBackendUrl(s);
            }
        }
    }

    /**
     * These sets are static, so they are initialized when the class loads, before any instance or
     * normalizeThemeId call uses them.
     */
    private static final Set<String> VALID_THEMES =
            Set.of("obsidian", "ice", "amethyst", "ft_emerald", "pulse", "midnight", "sakura", "sunset");
    private static final Set<String> VALID_BACKGROUNDS =
            Set.of("monolith", "emblem", "cosmos");
    private static final Set<String> VALID_ON_LAUNCH =
            Set.of("minimize", "keep", "close");
    private static final Set<String> VALID_INSTALL_MODES =
            Set.of("clean", "shared");

    /**
     * Maps null to obsidian, then trims and lowercases. Aliases are then mapped, emerald to
     * ft_emerald and frost to ice, so " FROST " gives "ice"; anything else outside VALID_THEMES
     * gives obsidian.
     */
    public static String normalizeThemeId(String themeId) {
        if (themeId == null) return "obsidian";
        String key = themeId.trim().toLowerCase();
        if ("emerald".equals(key)) return "ft_emerald";
        if ("frost".equals(key)) return "ice";
        return VALID_THEMES.contains(key) ? key : "obsidian";
    }

    private static int clampInt(int v, int min, int max) {
        // Applies the upper bound, then the lower, e.g. clampInt(100, 640, 7680) returns 640 and
        // clampInt(9000, 640, 7680) returns 7680.
        return Math.max(min, Math.min(max, v));
    }

    private static double clampDouble(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Returns a new map on each call, with insertion order fixed by LinkedHashMap so the saved
     * JSON keeps a stable key order.
     */
    public synchronized Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("nickname", nickname);
        map.put("ramMb", ramMb);
        map.put("minecraftDir", minecraftDir);
        map.put("javaPath", javaPath);
        map.put("selectedVersion", selectedVersion);
        map.put("quickServer", quickServer);
        map.put("themeId", themeId);
        map.put("bgId", bgId);
        map.put("jvmArgs", jvmArgs);
        map.put("showCapePreview", showCapePreview);
        map.put("showWingsPreview", showWingsPreview);
        map.put("savedNicknames", savedNicknames);
        map.put("autoSyncMod", autoSyncMod);
        map.put("fullscreen", fullscreen);
        map.put("glassIntensity", glassIntensity);
        map.put("scene3dIntensity", scene3dIntensity);
        map.put("uiSounds", uiSounds);
        map.put("uiVolume", uiVolume);
        map.put("onLaunchAction", onLaunchAction);
        map.put("autoInstallFabric", autoInstallFabric);
        map.put("syncThemeWithMod", syncThemeWithMod);
        map.put("windowWidth", windowWidth);
        map.put("windowHeight", windowHeight);
        map.put("installMode", installMode);
        map.put("backendUrl", backendUrl);
        return map;
    }

    /**
     * Failures are swallowed with no signal to the caller. A null path is a no-op, and parent
     * directories are created first.
     */
    public synchronized void save(Path path) {
        if (path == null) return;
        try {
            Path dir = path.getParent();
            if (dir != null) Files.createDirectories(dir);
            // The temp file sits beside the target, e.g. launcher.json.tmp next to launcher.json,
            // so the move stays on the same filesystem.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, SimpleJson.stringify(toMap()), StandardCharsets.UTF_8);
            try {
                // The atomic move means a reader never sees a partly written file. If it throws an
                // IOException, a plain replacing move is tried instead.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
        }
    }
}
