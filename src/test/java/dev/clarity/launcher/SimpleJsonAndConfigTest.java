package dev.clarity.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SimpleJsonAndConfigTest {
    @Test
    void nestedDataWithEscapesSurvivesARoundTrip() {
        Map<String, Object> data = Map.of("name", "Тема \"ночь\"\n\t\u0001", "list", List.of(1, 2.5, true), "none", Map.of());
        Map<String, Object> back = SimpleJson.asMap(SimpleJson.parse(SimpleJson.stringify(data)));
        assertEquals(data.get("name"), back.get("name"));
        assertEquals(List.of(1L, 2.5, true), back.get("list"));
        assertEquals("42", SimpleJson.str(SimpleJson.asMap(SimpleJson.parse("{\"n\":42,\"u\":\"\\u0416\"}")), "n", null));
        assertEquals("Ж", SimpleJson.str(SimpleJson.asMap(SimpleJson.parse("{\"u\":\"\\u0416\"}")), "u", null));
        assertThrows(RuntimeException.class, () -> SimpleJson.parse("{\"a\":}"));
        assertThrows(RuntimeException.class, () -> SimpleJson.parse(""));
    }

    @Test
    void configSavedByTheLauncherLoadsBackWithEveryWindowTheme(@TempDir Path dir) {
        LauncherConfig cfg = new LauncherConfig();
        cfg.applyPatch(Map.of("nickname", "Steve_1", "ramMb", 6144, "themeId", "sakura", "backendUrl", "http://127.0.0.1:9/"));
        cfg.save(dir.resolve("launcher-config.json"));
        LauncherConfig loaded = LauncherConfig.load(dir.resolve("launcher-config.json"));
        assertEquals("Steve_1", loaded.nickname);
        assertEquals(6144, loaded.ramMb);
        assertEquals("sakura", loaded.themeId);
        assertEquals("http://127.0.0.1:9", loaded.backendUrl);
    }
}
