/*
 * Drives the Swing launcher window under test by sending mouse presses to its own painted buttons,
 * then checks the saved config, the game folder and the console text. Setup runs once per class:
 * it installs a game folder through FabricAutoInstaller from a local download server, saves a
 * config in the working directory and opens the window on the event thread. Tests reach private
 * fields by reflection and find custom components by class simple name and label field. One window
 * and one config file are shared by all tests, so tests that change a value they depend on set it
 * back.
 */
package dev.clarity.launcher;

import com.sun.net.httpserver.HttpServer;
import dev.clarity.stubs.DownloadHostsStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The window's jobs, run under Xvfb by pressing its own buttons. The window keeps its settings in
 * the working directory (target/window-run), where the Clarity stand-in jar is written too; the
 * game folder is installed by FabricAutoInstaller from the download-host stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WindowTest {
    /**
     * The window loads launcher-config.json from the working directory, so the config must be
     * saved here rather than in a temporary folder.
     */
    private final Path launcherRoot = Path.of("").toAbsolutePath();
    private Path mc;
    private ClarityLauncherApp app;

    @BeforeAll
    void open(@TempDir Path tmp) throws Exception {
        mc = tmp.resolve("mc");
        HttpServer downloads = DownloadHostsStub.start(0, launcherRoot);
        System.setProperty("clarity.downloadMirror", "http://127.0.0.1:" + downloads.getAddress().getPort());
        LauncherConfig config = new LauncherConfig();
        try {
            // ensureEnvironmentReady returns the version id, and that id is saved as the selected
            // version for the window to use.
            config.selectedVersion = FabricAutoInstaller.ensureEnvironmentReady(mc, launcherRoot, true, null);
        } finally {
            // The mirror property is cleared and the download server stopped even if the install
            // throws, so neither outlives setup.
            System.clearProperty("clarity.downloadMirror");
            downloads.stop(0);
        }
        config.minecraftDir = mc.toString();
        config.javaPath = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        config.ramMb = 2048;
        // The config is written before the window is built, since the window reads it when it is
        // constructed.
        config.save(launcherRoot.resolve("launcher-config.json"));
        SwingUtilities.invokeAndWait(() -> {
            app = new ClarityLauncherApp();
            app.setVisible(true);
        });
    }

    @AfterAll
    void close() throws Exception {
        SwingUtilities.invokeAndWait(app::dispose);
    }

    /**
     * Reads the config from disk on each call, so assertions see what the window saved and not an
     * object held in memory.
     */
    private LauncherConfig saved() {
        return LauncherConfig.load(launcherRoot.resolve("launcher-config.json"));
    }

    @SuppressWarnings("unchecked")
    private <T> T get(Object owner, String name) throws Exception {
        // getDeclaredField only searches the runtime class, not its superclasses, so each field
        // read this way must be declared on that class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        // invokeAndWait cannot throw the task's checked exceptions, so they are wrapped and
        // carried out of the event thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(task.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return out.get();
    }

    /** Every painted component of the given inner class whose private label field matches, in tree order. */
    private List<Component> painted(String type, String field, String label) throws Exception {
        List<Component> out = new ArrayList<>();
        collect(app.getContentPane(), type, field, label, out);
        return out;
    }

    /**
     * Walks the tree depth first, adding a matching parent before any of its children; reading the
     * label field throws if a component of the matching class lacks it.
     */
    private void collect(Container parent, String type, String field, String label, List<Component> out) throws Exception {
        for (Component c : parent.getComponents()) {
            if (c.getClass().getSimpleName().equals(type) && label.equals(get(c, field))) {
                out.add(c);
            }
            if (c instanceof Container child) {
                collect(child, type, field, label, out);
            }
        }
    }

    private Component button(String label) throws Exception {
        // Takes the first match in tree order and throws IndexOutOfBoundsException if nothing
        // matches.
        return painted("ActionButton", "label", label).get(0);
    }

    private Container grid(int rows, int cols) throws Exception {
        List<Container> found = new ArrayList<>();
        findGrid(app.getContentPane(), rows, cols, found);
        return found.get(0);
    }

    private void findGrid(Container parent, int rows, int cols, List<Container> out) {
        for (Component c : parent.getComponents()) {
            if (c instanceof Container child) {
                // Matches only containers whose GridLayout has exactly these row and column
                // counts, for example 2 by 4 for the theme cards.
                if (child.getLayout() instanceof GridLayout g && g.getRows() == rows && g.getColumns() == cols) {
                    out.add(child);
                }
                findGrid(child, rows, cols, out);
            }
        }
    }

    private static Runnable pressing(Component c, int x, int y) {
        // Sends only a MOUSE_PRESSED event with no release or click, at the given point in the
        // component's own coordinates, with modifiers 0 and a click count of 1.
        return () -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false));
    }

    private void press(Component c, int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(pressing(c, x, y));
    }

    private void press(Component c) throws Exception {
        // Pressing at (2, 2) hits the component's top-left corner.
        press(c, 2, 2);
    }

    private void tab(String id) throws Exception {
        press(painted("NavButton", "id", id).get(0));
    }

    /** Presses a button that opens a message dialog, closes the dialog and returns its message. */
    private String pressForDialog(Component c) throws Exception {
        // invokeLater is used because the button opens a modal dialog, and invokeAndWait would
        // block until that dialog is closed.
        SwingUtilities.invokeLater(pressing(c, 2, 2));
        // Polls 100 times at 50 ms, about 5 seconds, for a dialog to show.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog dialog && dialog.isShowing()) {
                    // Assumes the first child of the dialog's content pane is the JOptionPane that
                    // holds the message.
                    JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(dialog::dispose);
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(50);
        }
        // fail always throws; the return only satisfies the String return type.
        return fail("no dialog opened");
    }

    private String console() throws Exception {
        JTextArea area = get(app, "consoleArea");
        return onEdt(area::getText);
    }

    private void waitForConsole(String text) throws Exception {
        // Polls the console up to 300 times at 100 ms, about 30 seconds.
        for (int i = 0; i < 300 && !console().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(console().contains(text), console());
    }

    /** Presses the button, waits for the game stand-in to exit and returns the console text of that run. */
    private String launchWith(Component button) throws Exception {
        // Clearing the console first keeps text from earlier runs out of the result, so the
        // assertions only see this launch.
        press(painted("ActionButton", "label", "Очистить").get(0));
        press(button);
        waitForConsole("Процесс игры завершён");
        return console();
    }

    @Test
    void playButtonRunsTheInstalledGame() throws Exception {
        String log = launchWith(button("▶  ИГРАТЬ"));
        assertTrue(log.contains("SHA-256 целостность clarity-1.0.0-release.jar подтверждена"), log);
        // The default nickname ClarityPlayer and the installed Fabric version id are expected in
        // the game arguments.
        assertTrue(log.contains("[Game stand-in] args: --username ClarityPlayer --version fabric-loader-0.17.2-1.21.11"), log);
        assertTrue(log.contains("(код 0)"), log);
    }

    @Test
    void nicknameIsAddedToSavedAccounts() throws Exception {
        JTextField nick = get(app, "nicknameField");
        SwingUtilities.invokeAndWait(() -> nick.setText("Steve"));
        press(button("+"));
        JComboBox<String> accounts = get(app, "savedAccBox");
        // The list holds the default ClarityPlayer plus Steve; the saved list keeps them in that
        // order, joined with commas.
        assertEquals(2, onEdt(accounts::getItemCount));
        assertEquals("Steve", saved().nickname);
        assertEquals("ClarityPlayer,Steve", saved().savedNicknames);
        // Choosing an entry in the combo box saves it as the current nickname with no button
        // press.
        SwingUtilities.invokeAndWait(() -> accounts.setSelectedItem("ClarityPlayer"));
        assertEquals("ClarityPlayer", saved().nickname);
    }

    @Test
    void refreshListsNewVersions() throws Exception {
        Files.createDirectories(mc.resolve("versions/extra-1"));
        Files.writeString(mc.resolve("versions/extra-1/extra-1.json"), "{\"id\":\"extra-1\"}");
        press(button("Обновить"));
        JComboBox<String> versions = get(app, "versionBox");
        assertTrue(onEdt(() -> ((javax.swing.DefaultComboBoxModel<String>) versions.getModel()).getIndexOf("extra-1")) >= 0);
        // Adding a version folder does not change the selected version.
        assertEquals("fabric-loader-0.17.2-1.21.11", onEdt(versions::getSelectedItem));
    }

    @Test
    void ramSliderIsShownAndSaved() throws Exception {
        JSlider ram = get(app, "ramSlider");
        SwingUtilities.invokeAndWait(() -> ram.setValue(3072));
        // Pressing the refresh button is what saves the slider value to the config.
        press(button("Обновить"));
        assertEquals(3072, saved().ramMb);
        JLabel label = get(app, "ramValueLabel");
        assertTrue(onEdt(label::getText).contains("3072"));
        // The slider is set back to 2048 because the window and its config are shared by the tests
        // that follow.
        SwingUtilities.invokeAndWait(() -> ram.setValue(2048));
    }

    @Test
    void previewCapeAndWingsChipsAreSaved() throws Exception {
        tab("home");
        Launcher3DScene scene = get(app, "scene3D");
        int h = onEdt(scene::getHeight);
        boolean cape = saved().showCapePreview;
        // A press 20 pixels in from the bottom-left corner of the 3D scene is expected to toggle
        // the cape preview.
        press(scene, 20, h - 20);
        assertEquals(!cape, saved().showCapePreview);
        // A press at the bottom centre must leave the cape setting as it is, and the wings preview
        // stays off.
        press(scene, onEdt(scene::getWidth) / 2, h - 20);
        assertEquals(!cape, saved().showCapePreview);
        assertFalse(saved().showWingsPreview);
    }

    @Test
    void syncCopiesTheClarityJarIntoMods() throws Exception {
        // Deleting the jar from mods lets the sync be checked by the file coming back.
        Files.delete(mc.resolve("mods/clarity-1.0.0-release.jar"));
        assertTrue(pressForDialog(button("Синхр. clarity.jar")).contains("clarity-1.0.0-release.jar"));
        assertTrue(Files.isRegularFile(mc.resolve("mods/clarity-1.0.0-release.jar")));
        assertTrue(pressForDialog(button("Установить/обновить Clarity JAR")).contains("clarity-1.0.0-release.jar"));
    }

    @Test
    void modToggleRenamesTheJarAndBack() throws Exception {
        tab("visuals");
        press(button("Обновить список"));
        String api = "fabric-api-0.140.0-1.21.11.jar";
        // Counts the enabled mods; the second one in tree order is expected to be the Fabric API
        // jar.
        int enabled = painted("ActionButton", "label", "Вкл").size();
        press(painted("ActionButton", "label", "Вкл").get(1));
        assertTrue(Files.isRegularFile(mc.resolve("mods/" + api + ".disabled")));
        // A disabled mod shows the other label, so one fewer enabled button is left.
        assertEquals(enabled - 1, painted("ActionButton", "label", "Вкл").size());
        // The first button with the other label belongs to the only disabled mod, so pressing it
        // turns the Fabric API back on.
        press(button("Выкл"));
        assertTrue(Files.isRegularFile(mc.resolve("mods/" + api)));
    }

    @Test
    void folderButtonsCreateTheFolders() throws Exception {
        press(button("Папка mods"));
        press(button("Конфиги Clarity"));
        assertTrue(Files.isDirectory(mc.resolve("config/clarity")));
    }

    @Test
    void themeCardIsSavedAndWrittenForTheMod() throws Exception {
        tab("themes");
        // The 2 by 4 grid holds eight theme cards, and the card at index 6 is expected to be
        // sakura.
        Container themes = grid(2, 4);
        assertEquals(8, themes.getComponentCount());
        press(themes.getComponent(6));
        assertEquals("sakura", saved().themeId);
        assertTrue(Files.readString(mc.resolve("config/clarity/_launcher.theme")).startsWith("sakura "));
        // The 1 by 3 grid holds three backgrounds, and the one at index 2 is expected to be
        // cosmos.
        Container walls = grid(1, 3);
        assertEquals(3, walls.getComponentCount());
        press(walls.getComponent(2));
        assertEquals("cosmos", saved().bgId);
    }

    @Test
    void serversPingChooseCopyAndJoin() throws Exception {
        tab("servers");
        press(button("Проверить пинг"));
        java.util.Map<String, JLabel> pings = get(app, "serverPingLabels");
        // Waits until no ping label still shows the pending text, polling up to 100 times at 50
        // ms.
        for (int i = 0; i < 100 && pings.values().stream().anyMatch(l -> l.getText().equals("пинг...")); i++) {
            Thread.sleep(50);
        }
        assertEquals("недоступен", onEdt(pings.get("play.funtime.su")::getText));
        // The second server row in tree order is expected to be mc.holyworld.ru, and choosing it
        // saves it as the quick server.
        press(painted("ActionButton", "label", "Выбрать целью").get(1));
        assertEquals("mc.holyworld.ru", saved().quickServer);
        JLabel target = get(app, "quickTargetLabel");
        assertTrue(onEdt(target::getText).contains("mc.holyworld.ru"));
        // The third IP button copies mc.reallyworld.ru to the system clipboard.
        press(painted("ActionButton", "label", "IP").get(2));
        assertEquals("mc.reallyworld.ru", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // The first join button is expected to start the game straight into play.funtime.su
        // through --quickPlayMultiplayer.
        assertTrue(launchWith(button("▶ Зайти")).contains("--quickPlayMultiplayer play.funtime.su"));
        press(button("Сбросить (в меню)"));
        // Resetting clears the saved quick server to an empty string.
        assertEquals("", saved().quickServer);
    }

    @Test
    void changelogLinksShowTheirNotice() throws Exception {
        tab("changelog");
        assertTrue(pressForDialog(button("Telegram")).contains("Telegram"));
    }

    @Test
    void settingsAreSaved() throws Exception {
        tab("settings");
        JTextField jvm = get(app, "jvmArgsField");
        JCheckBox fullscreen = get(app, "fullscreenCheck");
        SwingUtilities.invokeAndWait(() -> {
            jvm.setText("-Dclarity.test=1");
            // doClick flips the checkbox, so the second doClick below sets it back to its start
            // value for the other tests.
            fullscreen.doClick();
        });
        press(button("Сохранить настройки и обновить"));
        assertEquals("-Dclarity.test=1", saved().jvmArgs);
        assertTrue(saved().fullscreen);
        SwingUtilities.invokeAndWait(() -> {
            jvm.setText("");
            fullscreen.doClick();
        });
        press(button("Сохранить настройки и обновить"));
        assertFalse(saved().fullscreen);
    }

    @Test
    void consoleCopiesAndClears() throws Exception {
        tab("console");
        press(button("Сохранить настройки и обновить"));
        // Saving the settings writes a confirmation line to the console, so the console is not
        // empty when it is copied.
        waitForConsole("Настройки путей и JVM сохранены");
        press(button("Копировать"));
        // The clipboard must hold exactly the console text, and clearing must then leave the
        // console empty.
        assertEquals(console(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        press(button("Очистить"));
        assertEquals("", console());
    }
}
