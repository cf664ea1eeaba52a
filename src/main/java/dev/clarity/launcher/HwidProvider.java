/*
 * Derives a machine identifier by hashing a fixed version tag together with the Windows
 * MachineGuid (when it can be read), processor environment variables, OS architecture and
 * processor count. When no GUID is found, the device name and user name are added as well. The
 * identifier, its SHA-256 and the device name are each cached in static fields, so the first call
 * does the work and later calls return the stored value. getFormattedHwid and getHwidSha256 both
 * build on getHwid, and sha256Hex is the hashing helper shared by every path.
 */
package dev.clarity.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a stable HWID for this machine, derived as a SHA-256 digest of
 * machine and environment properties.
 */
public final class HwidProvider {
    /**
     * Matches the 8-4-4-4-12 hex layout of a GUID anywhere in a line; group 1 is the whole GUID.
     */
    private static final Pattern GUID_PATTERN = Pattern.compile(
            "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");

    /**
     * Cached results, shared by all threads through volatile reads; null or blank means "not
     * computed yet".
     */
    private static volatile String cachedHwid;
    private static volatile String cachedHwidSha256;
    private static volatile String cachedDeviceName;

    private HwidProvider() {
    }

    public static String getHwid() {
        String hwid = cachedHwid;
        if (hwid != null && !hwid.isBlank()) {
            return hwid;
        }
        hwid = computeHwid();
        cachedHwid = hwid;
        return hwid;
    }

    public static String getHwidSha256() {
        String sha = cachedHwidSha256;
        if (sha != null && !sha.isBlank()) {
            return sha;
        }
        sha = sha256Hex(getHwid());
        cachedHwidSha256 = sha;
        return sha;
    }

    public static String getFormattedHwid() {
        String raw = getHwid();
        if (raw.length() < 16) {
            return raw;
        }
        // Groups the first 16 characters in fours, e.g. "0123456789ABCDEF..." becomes
        // "0123-4567-89AB-CDEF"; the rest of the 32-character value is dropped.
        return raw.substring(0, 4) + "-" + raw.substring(4, 8) + "-" + raw.substring(8, 12)
                + "-" + raw.substring(12, 16);
    }

    public static String getDeviceName() {
        String cached = cachedDeviceName;
        if (cached != null && !cached.isBlank()) {
            return cached;
        }
        // Tries COMPUTERNAME, then HOSTNAME, then a local host lookup, and falls back to a fixed
        // name only if the lookup throws.
        String value = System.getenv("COMPUTERNAME");
        if (value == null || value.isBlank()) {
            value = System.getenv("HOSTNAME");
        }
        if (value == null || value.isBlank()) {
            try {
                value = InetAddress.getLocalHost().getHostName();
            } catch (Exception ignored) {
                value = "Clarity-PC";
            }
        }
        cachedDeviceName = value.trim();
        return cachedDeviceName;
    }

    private static String computeHwid() {
        String machineGuid = readWindowsMachineGuid();
        StringBuilder material = new StringBuilder(160);
        material.append("CLARITY_HWID_V1");
        material.append('|').append(machineGuid);
        material.append('|').append(safeEnv("PROCESSOR_IDENTIFIER"));
        material.append('|').append(safeEnv("PROCESSOR_REVISION"));
        material.append('|').append(System.getProperty("os.arch", ""));
        material.append('|').append(Runtime.getRuntime().availableProcessors());
        // Without a GUID, host and user names are folded in, so on such machines the identifier
        // changes if either name changes.
        if (machineGuid.isEmpty()) {
            material.append('|').append(getDeviceName());
            material.append('|').append(System.getProperty("user.name", ""));
        }
        // Keeps the first 32 of the 64 lowercase hex digits and uppercases them.
        return sha256Hex(material.toString()).substring(0, 32).toUpperCase(Locale.ROOT);
    }

    private static String readWindowsMachineGuid() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // On non-Windows systems no process is started.
        if (!os.contains("win")) {
            return "";
        }
        try {
            // Error output is merged into standard output so a single stream is read.
            Process process = new ProcessBuilder(
                    "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true)
                    .start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.contains("MachineGuid")) {
                        continue;
                    }
                    Matcher matcher = GUID_PATTERN.matcher(line);
                    if (matcher.find()) {
                        // Lowercased so the letter case in the registry output does not change the
                        // hash.
                        return matcher.group(1).toLowerCase(Locale.ROOT);
                    }
                }
            }
            process.waitFor();
        } catch (Exception ignored) {
        }
        return "";
    }

    private static String safeEnv(String key) {
        String value = System.getenv(key);
        // Missing variables add an empty field between separators instead of the text "null".
        return value == null ? "" : value.trim();
    }

    public static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each digest byte becomes two lowercase hex digits, so SHA-256's 32 bytes give 64
                // characters.
                out.append(String.format(Locale.ROOT, "%02x", b));
            }
            return out.toString();
        } catch (Exception ignored) {
            // Fallback is the uppercase hex of String.hashCode, at most 8 characters.
            return Integer.toHexString(input.hashCode()).toUpperCase(Locale.ROOT);
        }
    }
}
