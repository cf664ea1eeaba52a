/*
 * Writes one JSON file per game launch under config/clarity in the given home. The file has a
 * random name, creation and expiry timestamps, and only those session fields that are present. The
 * file is created empty, limited to its owner, then filled, and any failure wipes and deletes it
 * before the error propagates. restrictToCurrentUser tries POSIX permissions first and an ACL
 * second, and cleanupQuietly zeroes and deletes a file while ignoring errors.
 */
package dev.clarity.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a launcher-to-client session handoff file.
 *
 * <p>For a single game launch it creates a short-lived JSON file, readable only by
 * the current user, containing the session data the client needs.</p>
 */
public final class LaunchHandoff {
    public static final int FORMAT_VERSION = 1;
    /**
     * 2 × 60 × 1000 = 120000 ms, two minutes.
     */
    public static final long DEFAULT_TTL_MS = 2 * 60 * 1000L;
    private static final SecureRandom RNG = new SecureRandom();

    private LaunchHandoff() {
    }

    public static Path writeOneTimeHandoff(Path minecraftHome, AccountClient.LaunchHandoffData data)
            throws IOException {
        return writeOneTimeHandoff(minecraftHome, data, System.currentTimeMillis(), DEFAULT_TTL_MS);
    }

    public static Path writeOneTimeHandoff(Path minecraftHome, AccountClient.LaunchHandoffData data,
            long createdAtMs, long ttlMs) throws IOException {
        // Null input returns null rather than throwing, so callers must check the result.
        if (minecraftHome == null || data == null) {
            return null;
        }
        Path root = minecraftHome.resolve("config").resolve("clarity");
        Files.createDirectories(root);
        // 12 random bytes give a 24-hex-digit name such as ".handoff-<24 hex digits>.json".
        byte[] rand = new byte[12];
        RNG.nextBytes(rand);
        StringBuilder id = new StringBuilder(rand.length * 2);
        for (byte value : rand) {
            id.append(String.format(Locale.ROOT, "%02x", value));
        }
        Path file = root.resolve(".handoff-" + id + ".json");
        // The lifetime is never under 5 seconds; a ttlMs of 1000 or a negative value gives
        // expiresAt = createdAt + 5000.
        long effectiveTtl = Math.max(5_000L, ttlMs);
        // LinkedHashMap iterates in insertion order, so the fields reach the serializer in the
        // order they are put.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("version", FORMAT_VERSION);
        json.put("createdAt", createdAtMs);
        json.put("expiresAt", createdAtMs + effectiveTtl);
        // uid is written only when positive, text fields only when non-blank, and the license only
        // when non-empty; absent values are left out rather than written empty.
        if (data.uid() > 0) json.put("uid", data.uid());
        if (data.username() != null && !data.username().isBlank()) json.put("username", data.username());
        if (data.role() != null && !data.role().isBlank()) json.put("role", data.role());
        if (data.apiUrl() != null && !data.apiUrl().isBlank()) json.put("apiUrl", data.apiUrl());
        if (data.sessionToken() != null && !data.sessionToken().isBlank()) {
            json.put("sessionToken", data.sessionToken());
        }
        if (data.signedLicense() != null && !data.signedLicense().isEmpty()) {
            json.put("license", data.signedLicense());
        }
        byte[] bytes = SimpleJson.stringify(json).getBytes(StandardCharsets.UTF_8);
        try {
            // createFile throws if the name already exists, so a collision fails instead of
            // overwriting another file.
            Files.createFile(file);
            // Permissions are narrowed before any data is written and applied again after the
            // write.
            restrictToCurrentUser(file);
            Files.write(file, bytes);
            restrictToCurrentUser(file);
            return file;
        } catch (IOException e) {
            // A partial file is zeroed and removed before the original exception is rethrown.
            cleanupQuietly(file);
            throw e;
        } finally {
            // Runs on success and failure alike, zeroing the serialized bytes once they have been
            // written or abandoned.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public static void restrictToCurrentUser(Path file) {
        if (file == null || !Files.exists(file)) {
            return;
        }
        try {
            // POSIX systems get owner read and write only (0600); success returns, while an
            // exception falls through to the ACL attempt.
            PosixFileAttributeView posix = Files.getFileAttributeView(file, PosixFileAttributeView.class);
            if (posix != null) {
                posix.setPermissions(EnumSet.of(
                        PosixFilePermission.OWNER_READ,
                        PosixFilePermission.OWNER_WRITE));
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
            if (acl == null) {
                return;
            }
            UserPrincipal owner = Files.getOwner(file);
            if (owner == null) {
                return;
            }
            // Replaces the whole ACL with one ALLOW entry for the file owner, so every other
            // principal loses its entries; any failure leaves the permissions as they were.
            acl.setAcl(List.of(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(owner)
                    .setPermissions(EnumSet.of(
                            AclEntryPermission.READ_DATA,
                            AclEntryPermission.WRITE_DATA,
                            AclEntryPermission.APPEND_DATA,
                            AclEntryPermission.DELETE,
                            AclEntryPermission.READ_ATTRIBUTES,
                            AclEntryPermission.WRITE_ATTRIBUTES,
                            AclEntryPermission.READ_NAMED_ATTRS,
                            AclEntryPermission.WRITE_NAMED_ATTRS,
                            AclEntryPermission.READ_ACL,
                            AclEntryPermission.WRITE_ACL,
                            AclEntryPermission.SYNCHRONIZE))
                    .build()));
        } catch (Exception ignored) {
        }
    }

    public static void cleanupQuietly(Path file) {
        if (file == null) {
            return;
        }
        // Overwrite small files with zeros before deleting them
        try {
            if (Files.isRegularFile(file)) {
                long size = Files.size(file);
                // Only files from 1 byte up to 1048576 bytes are overwritten; empty or larger
                // files are deleted without it.
                if (size > 0 && size <= 1024 * 1024) {
                    Files.write(file, new byte[(int) size]);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            // Deletion is attempted even if the overwrite failed, and its errors are ignored too.
            Files.deleteIfExists(file);
        } catch (Exception ignored) {
        }
    }
}
