/*
 * Checks that IconGenerator.main writes an ICO file: the output is longer than 22 bytes, and its
 * first four bytes are the reserved-zero and little-endian type-1 fields of an ICO header.
 */
package dev.clarity.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class IconGeneratorTest {
    @Test
    void mainWritesAnIcoFile(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("clarity.ico");
        IconGenerator.main(new String[] {out.toString()});
        byte[] bytes = Files.readAllBytes(out);
        // An ICO file needs at least a 6-byte header and one 16-byte directory entry, so a file of
        // 22 bytes or fewer could hold no image data.
        assertTrue(bytes.length > 22);
        assertArrayEquals(new byte[] {0, 0, 1, 0}, new byte[] {bytes[0], bytes[1], bytes[2], bytes[3]});
    }
}
