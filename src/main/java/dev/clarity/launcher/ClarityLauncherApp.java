/*
 * Runs either a desktop launcher window for the game client or, with --server, a headless HTTP
 * backend. The window path builds one undecorated frame whose layered content pane stacks a
 * painted glass root (header, sidebar, switchable pages) under a timed splash overlay, and a
 * single Swing timer drives parallax, drifting dust, the 3D preview and the splash fade. Every
 * page reads and writes one shared LauncherConfig: handlers copy widget values into it through
 * saveConfigFromUi and persist it to launcher-config.json, and refreshState rebuilds the version,
 * account, mod and status views from it and from disk scans. Slow work such as server pings and
 * game launch runs on background threads and returns to the UI through invokeLater.
 */
package dev.clarity.launcher;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Undecorated launcher window holding all UI state. main creates it inside invokeLater, so
 * construction and every handler run on the event dispatch thread.
 */
public class ClarityLauncherApp extends JFrame {
    /**
     * Fixed window size in pixels. The rounded window shape, root and splash bounds, header and
     * sidebar sizes and the cursor normalization all assume these values.
     */
    private static final int WIN_W = 1100;
    private static final int WIN_H = 680;
    /**
     * Version text shown in the sidebar, the header and the hero badge.
     */
    private static final String VERSION_STR = "2.1.0";

    /**
     * Keyed by preset id and looked up with config.themeId, so each key must equal its preset's
     * id. LinkedHashMap insertion order fixes the order of the sidebar dots and of the themes
     * grid.
     */
    private static final Map<String, ThemePreset> THEMES = new LinkedHashMap<>();
    /**
     * Keyed by the wallpaper id stored in config.bgId. resourcePath is a classpath path that is
     * loaded through loadCachedImage.
     */
    private static final Map<String, WallpaperMeta> WALLPAPERS = new LinkedHashMap<>();

    static {
        // Eight presets fill the 2-by-4 grid on the themes page exactly. "obsidian" is also the
        // fallback that accentPrimary and accentSecondary use when config holds an id that is not
        // a key here.
        THEMES.put("obsidian", new ThemePreset("obsidian", "Obsidian", new Color(226, 232, 240), new Color(148, 163, 184)));
        THEMES.put("ft_emerald", new ThemePreset("ft_emerald", "Emerald", new Color(16, 185, 129), new Color(45, 212, 191)));
        THEMES.put("pulse", new ThemePreset("pulse", "Pulse", new Color(109, 74, 255), new Color(157, 123, 255)));
        THEMES.put("ice", new ThemePreset("ice", "Ice", new Color(56, 189, 248), new Color(186, 230, 253)));
        THEMES.put("amethyst", new ThemePreset("amethyst", "Amethyst", new Color(168, 85, 247), new Color(56, 189, 248)));
        THEMES.put("midnight", new ThemePreset("midnight", "Midnight", new Color(59, 130, 246), new Color(99, 102, 241)));
        THEMES.put("sakura", new ThemePreset("sakura", "Sakura", new Color(244, 114, 182), new Color(192, 132, 252)));
        THEMES.put("sunset", new ThemePreset("sunset", "Sunset", new Color(251, 146, 60), new Color(244, 63, 94)));

        // Three entries match the 1-by-3 wallpaper grid. "monolith" is the background GlassRoot
        // falls back to when config.bgId is not a key here.
        WALLPAPERS.put("monolith", new WallpaperMeta("monolith", "Монолит", "/assets/bg_monolith.jpg"));
        WALLPAPERS.put("emblem", new WallpaperMeta("emblem", "Эмблема Obsidian", "/assets/bg_emblem.jpg"));
        WALLPAPERS.put("cosmos", new WallpaperMeta("cosmos", "Хрустальный космос", "/assets/bg_cosmos.jpg"));
    }

    /**
     * Folder derived from where the code was loaded. It holds launcher-config.json and is the
     * place searched for the built mod jar.
     */
    private final Path launcherRoot;
    private final Path configFile;
    /**
     * Single mutable config shared by every page. Handlers write into it, and it is written to
     * disk only when save(configFile) is called.
     */
    private final LauncherConfig config;

    /**
     * Pages are swapped by name through cardLayout. The names passed to cardsPanel.add must match
     * the ids that switchTab and the nav buttons use.
     */
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardsPanel = new JPanel(cardLayout);
    /**
     * Nav buttons by tab id. switchTab walks this map to repaint every button when the active tab
     * changes.
     */
    private final Map<String, NavButton> navButtons = new LinkedHashMap<>();
    /**
     * Maps a resource path to its decoded image. A null value records a failed load, so paint code
     * does not retry the classpath on every frame.
     */
    private final Map<String, BufferedImage> imageCache = new LinkedHashMap<>();
    /**
     * Id of the visible page. Nav button painting reads it, and the animation loop advances the 3D
     * scene only while it is "home".
     */
    private String activeTab = "home";

    /**
     * Press point inside the header bar. It serves as the anchor while the undecorated window is
     * dragged.
     */
    private Point dragOffset;
    /**
     * Game process from the last launch. startLaunch checks it to refuse a second start while that
     * process is still alive.
     */
    private volatile Process runningProcess;
    private volatile boolean launchStarting;

    private Font uiFont, uiBold, displayFont, monoFont;

    private GlassRoot rootGlass;
    private SplashOverlay splashOverlay;
    private Launcher3DScene scene3D;

    /**
     * Fires about every 16 ms on the event thread. One tick updates parallax, dust, the 3D scene
     * and the splash, then repaints.
     */
    private javax.swing.Timer animTimer;
    /**
     * Timestamp of the previous tick, used to turn elapsed time into a frame delta in seconds.
     */
    private long lastTickNs = System.nanoTime();
    /**
     * Construction time. Splash progress and fade are measured from it.
     */
    private long launchTimeMs = System.currentTimeMillis();
    private boolean splashDismissed = false;

    /**
     * Cursor position mapped to -1..1 around the window center. These are the raw targets that the
     * smoothParallax values ease toward.
     */
    private double mouseNormX = 0.0;
    private double mouseNormY = 0.0;
    /**
     * Eased copies of the normalized cursor. GlassRoot reads them to offset the wallpaper, the
     * accent glow and the dust.
     */
    private double smoothParallaxX = 0.0;
    private double smoothParallaxY = 0.0;
    private final List<DustParticle> dust = new ArrayList<>();

    private JTextField nicknameField;
    private JComboBox<String> savedAccBox;
    /**
     * Set while rebuildAccountCombo swaps the model. The combo's action listener then ignores the
     * selection events that the swap fires.
     */
    private boolean updatingAccBox = false;
    
    private JComboBox<String> versionBox;
    private JSlider ramSlider;
    private JLabel ramValueLabel;
    private JCheckBox autoSyncCheck;
    private JCheckBox fullscreenCheck;
    private JLabel modStatusLabel;
    private JLabel quickTargetLabel;
    private JTextField jvmArgsField;
    private JTextField mcDirField;
    private JTextField javaPathField;
    private JTextArea consoleArea;

    private JPanel modsListPanel;
    /**
     * Ping label for each server host. serverCard fills it and pingServersAsync walks it; a
     * repeated host would replace the earlier label.
     */
    private final Map<String, JLabel> serverPingLabels = new LinkedHashMap<>();

    /**
     * Scans args to choose server mode or GUI. For example, "--token=abc" yields the token "abc",
     * and a later flag of the same kind overrides an earlier one.
     */
    public static void main(String[] args) {
        boolean serverMode = false;
        String token = null;
        if (args != null) {
            for (String a : args) {
                if ("--server".equals(a)) {
                    serverMode = true;
                } else if (a != null && a.startsWith("--token=")) {
                    token = a.substring("--token=".length());
                }
            }
        }

        // Server mode returns before any AWT setup, so it never sets the rendering properties and
        // never creates a window.
        if (serverMode) {
            runServerMode(token);
            return;
        }

        // Force Java2D / software-compatible rendering hints before AWT initializes
        System.setProperty("sun.java2d.d3d", "false");
        System.setProperty("sun.java2d.noddraw", "true");
        // These two properties ask for anti-aliased text in Swing components.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");

        // The frame is built and shown on the event dispatch thread, where Swing components must
        // be created.
        SwingUtilities.invokeLater(() -> {
            ClarityLauncherApp app = new ClarityLauncherApp();
            app.setVisible(true);
        });
    }

    /**
     * Runs the HTTP backend until the latch opens. That happens either through the callback handed
     * to ClarityHttpServer or when standard input reaches end of stream. A parent process reads
     * the "READY <url>" line on stdout to learn the address.
     */
    private static void runServerMode(String token) {
        Path launcherRoot = resolveLauncherRoot();
        Path configPath = launcherRoot.resolve("launcher-config.json");
        LauncherConfig config = LauncherConfig.load(configPath);
        // One-count latch: the first countDown from any source releases await, and later calls
        // have no effect.
        java.util.concurrent.CountDownLatch shutdown = new java.util.concurrent.CountDownLatch(1);
        ClarityHttpServer server = new ClarityHttpServer(launcherRoot, configPath, config, token, shutdown::countDown);

        try {
            server.start();
            // Flushed at once so that a parent reading the pipe sees the line immediately instead
            // of when the buffer fills.
            System.out.println("READY " + server.getBaseUrl());
            System.out.flush();

            // Reads and discards stdin until end of stream or an error. A parent that closes the
            // pipe or exits therefore stops the server.
            Thread watcher = new Thread(() -> {
                try {
                    while (System.in.read() != -1) {
                    }
                } catch (IOException ignored) {
                }
                shutdown.countDown();
            }, "Clarity-StdinWatcher");
            // Daemon, so this reader, which may stay blocked, never keeps the JVM alive by itself.
            watcher.setDaemon(true);
            watcher.start();

            // Stops the server if the JVM is terminated from outside while main is waiting.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Clarity-Shutdown"));
            shutdown.await();
        } catch (Exception e) {
            // A failure during startup or while waiting is reported on stderr with a fixed prefix,
            // and the process ends with status 1.
            System.err.println("SERVER_ERROR " + e.getMessage());
            System.err.flush();
            System.exit(1);
        } finally {
            server.stop();
        }
        // Exit with status 0 ends the process even if other non-daemon threads are still running.
        System.exit(0);
    }

    /**
     * The order of these calls matters. The config must load before anything reads it, and fonts
     * must load before the builders that derive from uiFont and uiBold. initFrame must run before
     * refreshState and pingServersAsync, which fill the labels, combos and ping map that the
     * builders create. The timer starts last, so no tick sees half-built components.
     */
    public ClarityLauncherApp() {
        this.launcherRoot = resolveLauncherRoot();
        this.configFile = launcherRoot.resolve("launcher-config.json");
        this.config = LauncherConfig.load(configFile);

        preloadImages();
        initDust();
        loadFonts();
        initFrame();
        refreshState();
        pingServersAsync();
        startAnimationLoop();
    }

    /**
     * Decodes every bundled image once up front, so the first paints of the splash, root and cards
     * hit the cache.
     */
    private void preloadImages() {
        loadCachedImage("/assets/logo.png");
        loadCachedImage("/assets/bg_monolith.jpg");
        loadCachedImage("/assets/bg_emblem.jpg");
        loadCachedImage("/assets/bg_cosmos.jpg");
        loadCachedImage("/assets/banner_hero.jpg");
        loadCachedImage("/assets/banner_visuals.jpg");
    }

    /**
     * Returns the cached image, decoding it on first request. A missing resource, a decode
     * exception and ImageIO returning null all end as a cached null. Callers must therefore check
     * for null, and later calls return null without touching the classpath again.
     */
    private BufferedImage loadCachedImage(String resourcePath) {
        if (imageCache.containsKey(resourcePath)) {
            return imageCache.get(resourcePath);
        }
        // try-with-resources closes the stream whether decoding succeeds or fails.
        try (InputStream is = ClarityLauncherApp.class.getResourceAsStream(resourcePath)) {
            if (is != null) {
                BufferedImage img = javax.imageio.ImageIO.read(is);
                imageCache.put(resourcePath, img);
                return img;
            }
        } catch (Exception ignored) {
        }
        imageCache.put(resourcePath, null);
        return null;
    }

    /**
     * Creates 36 particles whose positions are fractions of the window. Speed ranges over
     * 0.012–0.036 window heights per second, size over 1.2–3.6 px and alpha over 35–109. Example:
     * at speed 0.024 a particle takes 45 s to cross the 1.08-tall wrap span.
     */
    private void initDust() {
        for (int i = 0; i < 36; i++) {
            double x = Math.random();
            double y = Math.random();
            double speed = 0.012 + Math.random() * 0.024;
            float size = 1.2f + (float) (Math.random() * 2.4);
            int alpha = 35 + (int) (Math.random() * 75);
            dust.add(new DustParticle(x, y, speed, size, alpha));
        }
    }

    /**
     * Only displayFont comes from the bundled TrueType file, derived bold at 22 pt. If that
     * resource is absent or fails to parse, a bold 22 pt system font replaces it, so displayFont
     * is never null afterwards. The other three fonts are made by family name, and Java
     * substitutes a default logical font when a name is not installed.
     */
    private void loadFonts() {
        try (InputStream is = ClarityLauncherApp.class.getResourceAsStream("/assets/inter_latin.ttf")) {
            if (is != null) {
                Font f = Font.createFont(Font.TRUETYPE_FONT, is);
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                // Registering the font makes its family available by name to other components in
                // this JVM.
                ge.registerFont(f);
                displayFont = f.deriveFont(Font.BOLD, 22f);
            }
        } catch (Exception ignored) {
        }
        uiFont = new Font("Segoe UI", Font.PLAIN, 13);
        uiBold = new Font("Segoe UI", Font.BOLD, 13);
        if (displayFont == null) {
            displayFont = new Font("Segoe UI", Font.BOLD, 22);
        }
        monoFont = new Font("Consolas", Font.PLAIN, 12);
    }

    /**
     * Builds the undecorated, rounded window and its layered content. JLayeredPane has no layout
     * manager, so each child gets explicit bounds equal to the window size.
     */
    private void initFrame() {
        setTitle("Clarity Launcher 2.0");
        setSize(WIN_W, WIN_H);
        setUndecorated(true);
        setBackground(new Color(10, 12, 18));
        // Clips the window to a rounded rectangle whose 24-px arc matches the outline that
        // GlassRoot paints.
        setShape(new RoundRectangle2D.Double(0, 0, WIN_W, WIN_H, 24, 24));
        setIconImage(IconGenerator.renderIconImage(64));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        JLayeredPane layered = new JLayeredPane();
        layered.setPreferredSize(new Dimension(WIN_W, WIN_H));
        setContentPane(layered);

        rootGlass = new GlassRoot();
        rootGlass.setBounds(0, 0, WIN_W, WIN_H);
        rootGlass.setLayout(new BorderLayout());
        // The 1-px inset keeps child panels off the outline that GlassRoot draws at the window
        // edge.
        rootGlass.setBorder(new EmptyBorder(1, 1, 1, 1));

        rootGlass.add(buildHeaderBar(), BorderLayout.NORTH);
        rootGlass.add(buildSidebar(), BorderLayout.WEST);

        cardsPanel.setOpaque(false);
        cardsPanel.setBorder(new EmptyBorder(14, 18, 18, 20));
        // Each card name must match a NavButton id for the sidebar to reach that page.
        cardsPanel.add(buildHomePage(), "home");
        cardsPanel.add(buildVisualsModsPage(), "visuals");
        cardsPanel.add(buildThemesPage(), "themes");
        cardsPanel.add(buildServersPage(), "servers");
        cardsPanel.add(buildChangelogPage(), "changelog");
        cardsPanel.add(buildSettingsPage(), "settings");
        cardsPanel.add(buildConsolePage(), "console");

        rootGlass.add(cardsPanel, BorderLayout.CENTER);

        // The splash sits on PALETTE_LAYER, above DEFAULT_LAYER, so it covers the whole UI until
        // the timer or a click hides it.
        splashOverlay = new SplashOverlay();
        splashOverlay.setBounds(0, 0, WIN_W, WIN_H);

        layered.add(rootGlass, JLayeredPane.DEFAULT_LAYER);
        layered.add(splashOverlay, JLayeredPane.PALETTE_LAYER);

        // Motion is tracked on both the frame and rootGlass. rootGlass sits at 0,0, so its points
        // match window coordinates. Components with their own motion listeners, such as
        // TiltImageCard, receive those events instead.
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                updateCursorNorm(e.getPoint());
            }
        });
        rootGlass.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                updateCursorNorm(e.getPoint());
            }
        });
        // Sets activeTab and shows the home card before the frame becomes visible.
        switchTab("home");
    }

    /**
     * Maps a point to -1..1 on each axis around the window center and clamps the result. Example:
     * x 825 gives (825−550)/550 = 0.5, and y 700 gives about 1.06, which is clamped to 1.0.
     */
    private void updateCursorNorm(Point p) {
        if (p == null) return;
        mouseNormX = Math.max(-1.0, Math.min(1.0, (p.x - WIN_W / 2.0) / (WIN_W / 2.0)));
        mouseNormY = Math.max(-1.0, Math.min(1.0, (p.y - WIN_H / 2.0) / (WIN_H / 2.0)));
    }

    private void startAnimationLoop() {
        // Reset here so the first tick does not count the time spent building the frame.
        lastTickNs = System.nanoTime();
        animTimer = new javax.swing.Timer(16, e -> {
            long now = System.nanoTime();
            // The delta in seconds is clamped to 0.001–0.08, so a stall such as a pause or a
            // minimized window advances motion by at most 80 ms. Example: a 16 ms tick gives
            // 0.016.
            double dt = Math.min(0.08, Math.max(0.001, (now - lastTickNs) / 1_000_000_000.0));
            lastTickNs = now;

            // Easing factor that does not depend on frame rate. At dt 0.016 ease is 0.096, so the
            // parallax covers about 9.6% of the remaining distance per tick; at the 0.08 cap it is
            // 0.48. It is capped at 1 so the value never overshoots.
            double ease = Math.min(1.0, dt * 6.0);
            smoothParallaxX += (mouseNormX - smoothParallaxX) * ease;
            smoothParallaxY += (mouseNormY - smoothParallaxY) * ease;

            // Particles drift upward. Once above −0.04 they restart just below the bottom at 1.04
            // with a new random x, so they enter and leave outside the window instead of popping
            // in.
            for (DustParticle p : dust) {
                p.y -= p.speed * dt;
                if (p.y < -0.04) {
                    p.y = 1.04;
                    p.x = Math.random();
                }
            }

            // The 3D preview is advanced and repainted only while its page is visible.
            if (scene3D != null && "home".equals(activeTab)) {
                scene3D.tick(dt);
                scene3D.repaint();
            }

            // The splash lasts 1350 ms: SplashOverlay reaches full progress by 1050 ms and fades
            // over the next 300, and this branch hides it at the end. A click can set
            // splashDismissed earlier, which stops these repaints.
            if (!splashDismissed && splashOverlay != null) {
                long elapsed = System.currentTimeMillis() - launchTimeMs;
                if (elapsed >= 1350) {
                    splashDismissed = true;
                    splashOverlay.setVisible(false);
                } else {
                    splashOverlay.repaint();
                }
            }
            // The whole root repaints on every tick because the background, glow and dust all move
            // with the parallax.
            if (rootGlass != null) {
                rootGlass.repaint();
            }
        });
        animTimer.start();
    }

    /**
     * Builds the 46-px top bar. Its height matches the divider GlassRoot draws at y 46 and the
     * sidebar height of WIN_H − 46.
     */
    private JPanel buildHeaderBar() {
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setPreferredSize(new Dimension(WIN_W, 46));
        header.setBorder(new EmptyBorder(10, 18, 8, 18));

        // A drag anchors to the press point, and each drag event moves the frame by the pointer's
        // shift from that anchor, so the grabbed point stays under the cursor.
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragOffset = e.getPoint();
            }
        });
        header.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragOffset != null) {
                    Point p = getLocation();
                    setLocation(p.x + e.getX() - dragOffset.x, p.y + e.getY() - dragOffset.y);
                }
            }
        });

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 9, 3));
        controls.setOpaque(false);
        // The close dot saves current UI values into the config file before exiting the JVM.
        controls.add(new TrafficDot(new Color(0xFF, 0x5F, 0x57), () -> {
            saveConfigFromUi();
            System.exit(0);
        }));
        controls.add(new TrafficDot(new Color(0xFE, 0xBC, 0x2E), () -> {
            setState(Frame.ICONIFIED);
        }));
        // The third dot rescans versions and mods through refreshState.
        controls.add(new TrafficDot(new Color(0x28, 0xC8, 0x40), this::refreshState));

        JLabel title = new JLabel("  Clarity Visuals  •  Launcher 2.0");
        title.setFont(uiBold.deriveFont(13f));
        title.setForeground(new Color(236, 242, 250));
        controls.add(title);
        header.add(controls, BorderLayout.WEST);

        JLabel version = new JLabel("MC 1.21.11 Fabric  •  Obsidian v" + VERSION_STR);
        version.setFont(uiFont.deriveFont(12f));
        version.setForeground(new Color(165, 178, 198));
        header.add(version, BorderLayout.EAST);
        return header;
    }

    /**
     * Builds a translucent 214-px column: brand and nav buttons at the top, quick theme dots at
     * the bottom. The panel is non-opaque and paints its own 175-alpha fill, so the wallpaper
     * shows through.
     */
    private JPanel buildSidebar() {
        JPanel side = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(new Color(8, 10, 16, 175));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(new Color(255, 255, 255, 24));
                // Draws a 1-px divider along the right edge.
                g2.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
                g2.dispose();
            }
        };
        side.setOpaque(false);
        side.setPreferredSize(new Dimension(214, WIN_H - 46));
        side.setLayout(new BorderLayout());
        side.setBorder(new EmptyBorder(12, 14, 14, 14));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

        JPanel brand = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        brand.setOpaque(false);
        brand.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The logo is fetched from the cache on each paint. If the image is missing, nothing is
        // drawn and the 30×30 slot stays empty.
        JComponent logo = new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(30, 30);
            }

            @Override
            protected void paintComponent(Graphics g) {
                BufferedImage logoImg = loadCachedImage("/assets/logo.png");
                if (logoImg != null) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2.drawImage(logoImg, 0, 0, 30, 30, null);
                    g2.dispose();
                }
            }
        };
        brand.add(logo);

        JPanel labels = new JPanel();
        labels.setOpaque(false);
        labels.setLayout(new BoxLayout(labels, BoxLayout.Y_AXIS));
        JLabel t1 = new JLabel("CLARITY");
        t1.setFont(displayFont.deriveFont(19f));
        t1.setForeground(Color.WHITE);
        labels.add(t1);
        JLabel t2 = new JLabel("Obsidian Edition " + VERSION_STR);
        t2.setFont(uiFont.deriveFont(11f));
        t2.setForeground(new Color(148, 163, 184));
        labels.add(t2);
        brand.add(labels);
        top.add(brand);
        top.add(Box.createVerticalStrut(18));

        addNav(top, "home", "Главная");
        addNav(top, "visuals", "Визуал и моды");
        addNav(top, "themes", "Темы и фоны");
        addNav(top, "servers", "Серверы PvP");
        addNav(top, "changelog", "Новости 2.0");
        addNav(top, "settings", "Настройки");
        addNav(top, "console", "Консоль");

        side.add(top, BorderLayout.NORTH);

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));

        JLabel palLabel = new JLabel("БЫСТРАЯ ТЕМА");
        palLabel.setFont(uiBold.deriveFont(10.5f));
        palLabel.setForeground(new Color(148, 163, 184));
        palLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        bottom.add(palLabel);
        bottom.add(Box.createVerticalStrut(7));

        JPanel dotRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 4));
        dotRow.setOpaque(false);
        dotRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Adds one dot per preset in THEMES insertion order. Clicking a dot applies that theme to
        // both the launcher and the mod.
        for (ThemePreset preset : THEMES.values()) {
            dotRow.add(new ThemeDot(preset.id(), preset.primary()));
        }
        bottom.add(dotRow);

        side.add(bottom, BorderLayout.SOUTH);
        return side;
    }

    /**
     * Registers the button under its tab id and adds it with a 5-px gap. The id must match a card
     * name in cardsPanel.
     */
    private void addNav(JPanel parent, String id, String label) {
        NavButton nb = new NavButton(id, label);
        nb.setAlignmentX(Component.LEFT_ALIGNMENT);
        navButtons.put(id, nb);
        parent.add(nb);
        parent.add(Box.createVerticalStrut(5));
    }

    /**
     * Builds the home page: a hero banner with status labels and launch buttons, a profile card
     * for nickname, version and memory, and the 3D preview on the right. It assigns fields
     * (modStatusLabel, quickTargetLabel, nicknameField, savedAccBox, versionBox, ramSlider,
     * scene3D) that refreshState and saveConfigFromUi read later.
     */
    private JPanel buildHomePage() {
        JPanel page = new JPanel(new BorderLayout(16, 0));
        page.setOpaque(false);

        JPanel leftCol = new JPanel(new BorderLayout(0, 14));
        leftCol.setOpaque(false);

        TiltImageCard banner = new TiltImageCard("/assets/banner_hero.jpg", 16);
        banner.setLayout(new BorderLayout());
        banner.setPreferredSize(new Dimension(0, 290));
        banner.setBorder(new EmptyBorder(20, 22, 20, 22));

        JPanel heroText = new JPanel();
        heroText.setOpaque(false);
        heroText.setLayout(new BoxLayout(heroText, BoxLayout.Y_AXIS));

        JLabel badge = new JLabel("  OBSIDIAN CRYSTAL UPDATE  •  v" + VERSION_STR + "  ");
        badge.setFont(uiBold.deriveFont(10.5f));
        badge.setForeground(new Color(226, 232, 240));
        badge.setOpaque(true);
        badge.setBackground(new Color(255, 255, 255, 24));
        badge.setBorder(BorderFactory.createLineBorder(new Color(255, 255, 255, 55), 1, true));
        badge.setAlignmentX(Component.LEFT_ALIGNMENT);
        heroText.add(badge);
        heroText.add(Box.createVerticalStrut(12));

        JLabel h1 = new JLabel("CLARITY 2.1");
        h1.setFont(displayFont.deriveFont(30f));
        h1.setForeground(Color.WHITE);
        h1.setAlignmentX(Component.LEFT_ALIGNMENT);
        heroText.add(h1);
        heroText.add(Box.createVerticalStrut(6));

        JLabel p1 = new JLabel("<html><body style='width:290px'>Liquid Glass визуал, HD-плащ Obsidian, 3D-крылья и точные таймеры трапок для FunTime.</body></html>");
        p1.setFont(uiFont.deriveFont(12.5f));
        p1.setForeground(new Color(208, 218, 232));
        p1.setAlignmentX(Component.LEFT_ALIGNMENT);
        heroText.add(p1);
        heroText.add(Box.createVerticalStrut(14));

        // Holds placeholder text until refreshState reports whether a mod jar was found.
        modStatusLabel = new JLabel("Мод: проверка...");
        modStatusLabel.setFont(uiBold.deriveFont(12f));
        modStatusLabel.setForeground(new Color(167, 243, 208));
        modStatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        heroText.add(modStatusLabel);

        quickTargetLabel = new JLabel("Режим запуска: Главное меню");
        quickTargetLabel.setFont(uiFont.deriveFont(11.5f));
        quickTargetLabel.setForeground(new Color(165, 178, 198));
        quickTargetLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        heroText.add(Box.createVerticalStrut(2));
        heroText.add(quickTargetLabel);

        banner.add(heroText, BorderLayout.CENTER);

        JPanel bRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        bRow.setOpaque(false);

        // The launch target comes from config.quickServer at click time. An empty value starts the
        // game without a server address.
        ActionButton launchBtn = new ActionButton("▶  ИГРАТЬ", true, () -> startLaunch(config.quickServer));
        launchBtn.setPreferredSize(new Dimension(178, 44));
        bRow.add(launchBtn);

        ActionButton syncBtn = new ActionButton("Синхр. clarity.jar", false, this::syncModOnly);
        syncBtn.setPreferredSize(new Dimension(136, 44));
        bRow.add(syncBtn);
        banner.add(bRow, BorderLayout.SOUTH);

        leftCol.add(banner, BorderLayout.NORTH);

        GlassCard profileCard = new GlassCard(16, false);
        profileCard.setLayout(new BoxLayout(profileCard, BoxLayout.Y_AXIS));
        profileCard.setBorder(new EmptyBorder(16, 18, 16, 18));

        JPanel pHeaderRow = new JPanel(new BorderLayout());
        pHeaderRow.setOpaque(false);
        pHeaderRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        pHeaderRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        pHeaderRow.add(sectionTitle("Профиль запуска и память"), BorderLayout.WEST);
        profileCard.add(pHeaderRow);
        profileCard.add(Box.createVerticalStrut(10));

        JPanel nickRow = new JPanel(new BorderLayout(8, 0));
        nickRow.setOpaque(false);
        nickRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        nickRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        nicknameField = styledField(config.nickname);
        // Every edit updates the name on the 3D preview at once. The value reaches config only on
        // the next save.
        nicknameField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            private void upd() {
                if (scene3D != null) scene3D.setNickname(nicknameField.getText());
            }
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { upd(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { upd(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { upd(); }
        });
        nickRow.add(nicknameField, BorderLayout.CENTER);

        JPanel accRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        accRow.setOpaque(false);
        savedAccBox = styledComboBox();
        savedAccBox.setPreferredSize(new Dimension(135, 34));
        // Picking a saved nickname copies it to the field, config and preview, and saves
        // immediately. The listener does nothing while updatingAccBox is set, so model rebuilds do
        // not trigger saves.
        savedAccBox.addActionListener((e) -> {
            if (!updatingAccBox && savedAccBox.getSelectedItem() != null) {
                String picked = String.valueOf(savedAccBox.getSelectedItem());
                nicknameField.setText(picked);
                config.nickname = picked;
                if (scene3D != null) scene3D.setNickname(picked);
                config.save(configFile);
            }
        });
        
        ActionButton addAccBtn = new ActionButton("+", false, this::saveCurrentNicknameToList);
        addAccBtn.setPreferredSize(new Dimension(34, 34));
        accRow.add(savedAccBox);
        accRow.add(addAccBtn);
        nickRow.add(accRow, BorderLayout.EAST);

        profileCard.add(fieldLabel("Никнейм (оффлайн аккаунт для FunTime)"));
        profileCard.add(Box.createVerticalStrut(4));
        profileCard.add(nickRow);
        profileCard.add(Box.createVerticalStrut(12));

        JPanel vRow = new JPanel(new BorderLayout(8, 0));
        vRow.setOpaque(false);
        vRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        vRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        versionBox = styledComboBox();
        vRow.add(versionBox, BorderLayout.CENTER);
        ActionButton scanBtn = new ActionButton("Обновить", false, this::refreshState);
        scanBtn.setPreferredSize(new Dimension(96, 34));
        vRow.add(scanBtn, BorderLayout.EAST);
        profileCard.add(fieldLabel("Клиент Minecraft (.minecraft/versions)"));
        profileCard.add(Box.createVerticalStrut(4));
        profileCard.add(vRow);
        profileCard.add(Box.createVerticalStrut(12));

        ramValueLabel = new JLabel("Выделение ОЗУ (RAM): " + config.ramMb + " МБ");
        ramValueLabel.setFont(uiBold.deriveFont(12.5f));
        ramValueLabel.setForeground(Color.WHITE);
        ramValueLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        profileCard.add(ramValueLabel);
        profileCard.add(Box.createVerticalStrut(4));
        
        // The range is 2048–16384 MB, and the stored value is clamped into it: 1024 starts at 2048
        // and 32768 at 16384. With snapToTicks and 512-MB minor ticks, dragged values land on
        // steps of 512.
        ramSlider = new JSlider(2048, 16384, Math.max(2048, Math.min(16384, config.ramMb)));
        ramSlider.setOpaque(false);
        ramSlider.setMajorTickSpacing(2048);
        ramSlider.setMinorTickSpacing(512);
        ramSlider.setSnapToTicks(true);
        ramSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Updates config and the label on every change, but the value is written to disk only on
        // the next saveConfigFromUi.
        ramSlider.addChangeListener((e) -> {
            config.ramMb = ramSlider.getValue();
            ramValueLabel.setText("Выделение ОЗУ (RAM): " + config.ramMb + " МБ");
        });
        profileCard.add(ramSlider);

        leftCol.add(profileCard, BorderLayout.CENTER);
        page.add(leftCol, BorderLayout.CENTER);

        // The preview starts with the saved cape and wings flags, the nickname and the accent pair
        // of the current theme.
        scene3D = new Launcher3DScene();
        scene3D.setShowCape(config.showCapePreview);
        scene3D.setShowWings(config.showWingsPreview);
        scene3D.setNickname(config.nickname);
        scene3D.setAccent(accentPrimary(), accentSecondary());
        // The scene calls this when its own toggles change. The flags are copied back into config
        // and saved.
        scene3D.setOnPrefsChanged(() -> {
            config.showCapePreview = scene3D.isShowCape();
            config.showWingsPreview = scene3D.isShowWings();
            config.save(configFile);
        });
        scene3D.setPreferredSize(new Dimension(326, 0));
        page.add(scene3D, BorderLayout.EAST);
        return page;
    }

    /**
     * Builds the mods page: hero buttons for installing the jar and opening folders, plus
     * modsListPanel, which refreshState clears and refills from the mods folder.
     */
    private JPanel buildVisualsModsPage() {
        JPanel page = new JPanel(new BorderLayout(0, 14));
        page.setOpaque(false);

        TiltImageCard heroCard = new TiltImageCard("/assets/banner_visuals.jpg", 16);
        heroCard.setLayout(new BorderLayout());
        heroCard.setPreferredSize(new Dimension(0, 162));
        heroCard.setBorder(new EmptyBorder(18, 22, 18, 22));

        JPanel hText = new JPanel();
        hText.setOpaque(false);
        hText.setLayout(new BoxLayout(hText, BoxLayout.Y_AXIS));
        JLabel t = new JLabel("Визуал 2.0 и менеджер модов");
        t.setFont(uiBold.deriveFont(20f));
        t.setForeground(Color.WHITE);
        hText.add(t);
        hText.add(Box.createVerticalStrut(6));
        JLabel st = new JLabel("Включай/отключай .jar в .minecraft/mods и обновляй Clarity одной кнопкой");
        st.setFont(uiFont.deriveFont(12.5f));
        st.setForeground(new Color(206, 216, 230));
        hText.add(st);
        heroCard.add(hText, BorderLayout.NORTH);

        JPanel hButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        hButtons.setOpaque(false);
        // Copies the jar, then refreshes, so the new file shows up in the list and the status
        // label.
        ActionButton updateJar = new ActionButton("Установить/обновить Clarity JAR", true, () -> {
            syncModOnly();
            refreshState();
        });
        updateJar.setPreferredSize(new Dimension(224, 34));
        hButtons.add(updateJar);

        ActionButton openModsBtn = new ActionButton("Папка mods", false, () -> {
            // Folder paths are built from config.minecraftDir at click time, so a directory saved
            // in settings takes effect without rebuilding this page.
            openFolder(Path.of(config.minecraftDir, "mods"));
        });
        openModsBtn.setPreferredSize(new Dimension(112, 34));
        hButtons.add(openModsBtn);

        ActionButton openCfgBtn = new ActionButton("Конфиги Clarity", false, () -> {
            openFolder(Path.of(config.minecraftDir, "config", "clarity"));
        });
        openCfgBtn.setPreferredSize(new Dimension(132, 34));
        hButtons.add(openCfgBtn);

        ActionButton scanBtn = new ActionButton("Обновить список", false, this::refreshState);
        scanBtn.setPreferredSize(new Dimension(126, 34));
        hButtons.add(scanBtn);
        heroCard.add(hButtons, BorderLayout.SOUTH);
        page.add(heroCard, BorderLayout.NORTH);

        GlassCard modsListCard = new GlassCard(16, false);
        modsListCard.setLayout(new BorderLayout(0, 10));
        modsListCard.setBorder(new EmptyBorder(14, 16, 14, 16));
        modsListCard.add(sectionTitle("Моды в .minecraft/mods"), BorderLayout.NORTH);

        modsListPanel = new JPanel();
        modsListPanel.setOpaque(false);
        modsListPanel.setLayout(new BoxLayout(modsListPanel, BoxLayout.Y_AXIS));
        JScrollPane scroll = new JScrollPane(modsListPanel);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        modsListCard.add(scroll, BorderLayout.CENTER);
        page.add(modsListCard, BorderLayout.CENTER);
        return page;
    }

    /**
     * Builds a 2×4 grid of theme cards and a 1×3 grid of wallpaper cards, both filled from the
     * static maps in insertion order.
     */
    private JPanel buildThemesPage() {
        JPanel page = new JPanel(new BorderLayout(0, 14));
        page.setOpaque(false);

        GlassCard themesCard = new GlassCard(16, false);
        themesCard.setLayout(new BorderLayout(0, 10));
        themesCard.setBorder(new EmptyBorder(16, 18, 16, 18));
        themesCard.setPreferredSize(new Dimension(0, 260));
        themesCard.add(sectionTitle("Цветовые темы (синхронизируются с Clarity Visuals)"), BorderLayout.NORTH);

        JPanel themeGrid = new JPanel(new GridLayout(2, 4, 10, 10));
        themeGrid.setOpaque(false);
        for (ThemePreset p : THEMES.values()) {
            themeGrid.add(themeCard(p));
        }
        themesCard.add(themeGrid, BorderLayout.CENTER);
        page.add(themesCard, BorderLayout.NORTH);

        GlassCard backgroundsCard = new GlassCard(16, false);
        backgroundsCard.setLayout(new BorderLayout(0, 10));
        backgroundsCard.setBorder(new EmptyBorder(16, 18, 16, 18));
        backgroundsCard.add(sectionTitle("Фирменные 3D-фоны Obsidian (с параллаксом)"), BorderLayout.NORTH);

        JPanel wallGrid = new JPanel(new GridLayout(1, 3, 12, 0));
        wallGrid.setOpaque(false);
        for (WallpaperMeta wm : WALLPAPERS.values()) {
            wallGrid.add(wallpaperCard(wm));
        }
        backgroundsCard.add(wallGrid, BorderLayout.CENTER);
        page.add(backgroundsCard, BorderLayout.CENTER);

        return page;
    }

    /**
     * Builds the card for one preset. Selection is read from config.themeId at paint time, so the
     * card updates on any repaint after a theme change, including changes made from the sidebar
     * dots.
     */
    private JComponent themeCard(ThemePreset tp) {
        return new JComponent() {
            private boolean hover;

            {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        hover = true;
                        repaint();
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        hover = false;
                        repaint();
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        applyLauncherAndModTheme(tp.id());
                    }
                });
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Fills with translucent primary when selected, a light veil on hover and dark
                // glass otherwise. A primary-to-secondary gradient strip previews the color pair.
                boolean sel = tp.id().equals(config.themeId);
                g2.setColor(sel ? new Color(tp.primary().getRed(), tp.primary().getGreen(), tp.primary().getBlue(), 42)
                        : hover ? new Color(255, 255, 255, 24) : new Color(18, 22, 32, 185));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 12, 12));
                GradientPaint gp = new GradientPaint(10, 10, tp.primary(), getWidth() - 10, 10, tp.secondary());
                g2.setPaint(gp);
                g2.fill(new RoundRectangle2D.Float(10, 10, getWidth() - 20, 6, 3, 3));
                g2.setColor(sel ? tp.primary() : new Color(255, 255, 255, 36));
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 12, 12));
                g2.setFont(uiBold.deriveFont(13f));
                g2.setColor(Color.WHITE);
                g2.drawString(tp.name() + (sel ? "  ✓" : ""), 12, getHeight() - 20);
                g2.dispose();
            }
        };
    }

    /**
     * Builds the card that previews one wallpaper. A click stores its id, saves, and repaints the
     * content pane so GlassRoot switches background at once.
     */
    private JComponent wallpaperCard(WallpaperMeta m) {
        return new JComponent() {
            private boolean hover;

            {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        hover = true;
                        repaint();
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        hover = false;
                        repaint();
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        config.bgId = m.id();
                        saveConfigFromUi();
                        repaintContainerHierarchy();
                    }
                });
            }

            @Override
            protected void paintComponent(Graphics g) {
                int w = getWidth();
                int h = getHeight();
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.clip(new RoundRectangle2D.Float(0, 0, w - 1, h - 1, 14, 14));

                BufferedImage img = loadCachedImage(m.resourcePath());
                if (img != null) {
                    // Cover scaling: the larger ratio fills both axes and the overflow is cropped
                    // equally on each side. Example: 1920×1080 into 300×180 gives scale max(0.156,
                    // 0.167) = 0.167, drawn at 320×180 from x −10.
                    double sc = Math.max(w / (double) img.getWidth(), h / (double) img.getHeight());
                    int dw = (int) Math.round(img.getWidth() * sc);
                    int dh = (int) Math.round(img.getHeight() * sc);
                    g2.drawImage(img, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
                }
                // A darkening gradient over the lower part keeps the white label readable.
                g2.setPaint(new GradientPaint(0, h * 0.4f, new Color(8, 10, 16, 40), 0, h, new Color(8, 10, 16, 225)));
                g2.fillRect(0, 0, w, h);
                // The clip is cleared so the outline is drawn at full width instead of being cut
                // by the rounded clip.
                g2.setClip(null);

                boolean sel = m.id().equals(config.bgId);
                Color accent = accentPrimary();
                g2.setColor(sel ? accent : hover ? new Color(255, 255, 255, 130) : new Color(255, 255, 255, 38));
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 14, 14));
                
                g2.setFont(uiBold.deriveFont(13f));
                g2.setColor(Color.WHITE);
                g2.drawString(m.name() + (sel ? "  ✓" : ""), 14, h - 16);
                g2.dispose();
            }
        };
    }

    /**
     * Builds a header with ping and reset actions and a two-column grid of server cards. Each card
     * registers its ping label before the constructor calls pingServersAsync.
     */
    private JPanel buildServersPage() {
        JPanel page = new JPanel(new BorderLayout(0, 12));
        page.setOpaque(false);

        JPanel hdr = new JPanel(new BorderLayout());
        hdr.setOpaque(false);
        hdr.add(sectionTitle("Быстрый вход на PvP-серверы"), BorderLayout.WEST);

        JPanel hBtn = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        hBtn.setOpaque(false);
        ActionButton pingBtn = new ActionButton("Проверить пинг", false, this::pingServersAsync);
        pingBtn.setPreferredSize(new Dimension(136, 32));
        hBtn.add(pingBtn);
        
        // An empty quickServer means the next launch goes to the menu. refreshState then updates
        // the home label to match.
        ActionButton resetBtn = new ActionButton("Сбросить (в меню)", false, () -> {
            config.quickServer = "";
            saveConfigFromUi();
            refreshState();
        });
        resetBtn.setPreferredSize(new Dimension(150, 32));
        hBtn.add(resetBtn);
        hdr.add(hBtn, BorderLayout.EAST);
        page.add(hdr, BorderLayout.NORTH);

        // Zero rows lets GridLayout add rows as cards arrive, two cards per row.
        JPanel servGrid = new JPanel(new GridLayout(0, 2, 14, 14));
        servGrid.setOpaque(false);
        servGrid.add(serverCard("FunTime", "play.funtime.su", "Анархия #1 — синхронизация трапок, пластов, таймеров и КТ"));
        servGrid.add(serverCard("HolyWorld", "mc.holyworld.ru", "Гриф и лайт-анархия с боссами и ивентами"));
        servGrid.add(serverCard("ReallyWorld", "mc.reallyworld.ru", "Классическое PvP и дуэли без лагов"));
        page.add(servGrid, BorderLayout.CENTER);

        return page;
    }

    /**
     * Builds one server card. The ip serves both as the key in serverPingLabels and as the
     * quick-join address written to config.quickServer.
     */
    private JPanel serverCard(String name, String ip, String desc) {
        GlassCard card = new GlassCard(16, false);
        card.setLayout(new BorderLayout(0, 10));
        card.setBorder(new EmptyBorder(16, 18, 16, 18));

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        
        JPanel titleRow = new JPanel(new BorderLayout());
        titleRow.setOpaque(false);
        titleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        JLabel title = new JLabel(name + "  •  " + ip);
        title.setFont(uiBold.deriveFont(15f));
        title.setForeground(Color.WHITE);
        titleRow.add(title, BorderLayout.WEST);
        
        JLabel pingTag = new JLabel("проверка...");
        pingTag.setFont(uiBold.deriveFont(11.5f));
        pingTag.setForeground(new Color(148, 163, 184));
        serverPingLabels.put(ip, pingTag);
        titleRow.add(pingTag, BorderLayout.EAST);
        center.add(titleRow);
        
        center.add(Box.createVerticalStrut(8));
        JLabel dsc = new JLabel("<html><body style='width:310px'>" + desc + "</body></html>");
        dsc.setFont(uiFont.deriveFont(12.5f));
        dsc.setForeground(new Color(188, 200, 218));
        center.add(dsc);
        card.add(center, BorderLayout.CENTER);

        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(false);
        // Join stores the address, refreshes the labels, then launches. startLaunch sets the same
        // value again and saves it.
        ActionButton joinBtn = new ActionButton("▶ Зайти", true, () -> {
            config.quickServer = ip;
            refreshState();
            startLaunch(ip);
        });
        joinBtn.setPreferredSize(new Dimension(118, 34));
        row.add(joinBtn);

        // Only records the target and returns to home, where the launch button will use it.
        ActionButton selectBtn = new ActionButton("Выбрать целью", false, () -> {
            config.quickServer = ip;
            saveConfigFromUi();
            refreshState();
            switchTab("home");
        });
        selectBtn.setPreferredSize(new Dimension(126, 34));
        row.add(selectBtn);

        // Copies the address to the system clipboard and logs it on the console page.
        ActionButton copyBtn = new ActionButton("IP", false, () -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(ip), null);
            appendLog("[Launcher] IP скопирован: " + ip);
        });
        copyBtn.setPreferredSize(new Dimension(48, 34));
        row.add(copyBtn);
        card.add(row, BorderLayout.SOUTH);

        return card;
    }

    /**
     * Builds fixed news lines wrapped by an HTML body width, plus buttons that show only an
     * information dialog.
     */
    private JPanel buildChangelogPage() {
        JPanel page = new JPanel(new BorderLayout(0, 14));
        page.setOpaque(false);

        GlassCard newsCard = new GlassCard(16, true);
        newsCard.setLayout(new BoxLayout(newsCard, BoxLayout.Y_AXIS));
        newsCard.setBorder(new EmptyBorder(20, 22, 20, 22));

        newsCard.add(sectionTitle("Что нового в Clarity 2.1 (Crystal Evolution)"));
        newsCard.add(Box.createVerticalStrut(12));

        String[] lines = {
                "• Obsidian Crystal: строгая палитра тёмного обсидиана и платинового хрусталя по умолчанию в моде и лаунчере.",
                "• Кастомное меню с 3D-параллаксом: 3 переключаемых фирменных фона (Монолит, Эмблема, Космос) + 3D-кристалл.",
                "• HD-плащ Clarity Obsidian & 3D Хрустальные крылья: 4-сегментный тканевый плащ и живые крылья в F5.",
                "• Боевые 3D-эффекты: TargetESP («Обсидиан» и «Вихрь»), Kill Effects («Кристальный взрыв») и 3D-эффект тотема.",
                "• Избранное в ClickGUI: закрепляйте любимые модули звёздочкой ☆ и открывайте их на отдельной вкладке.",
                "• Clarity Launcher 2.0: 3D-модель с плащом и крыльями, 3D-кристалл, сохранённые ники и менеджер модов.",
        };
        for (String line : lines) {
            // An HTML label with a fixed body width makes Swing wrap long text instead of widening
            // the layout.
            JLabel l = new JLabel("<html><body style='width:740px'>" + line + "</body></html>");
            l.setFont(uiFont.deriveFont(13f));
            l.setForeground(new Color(224, 232, 244));
            l.setAlignmentX(Component.LEFT_ALIGNMENT);
            newsCard.add(l);
            newsCard.add(Box.createVerticalStrut(9));
        }
        page.add(newsCard, BorderLayout.CENTER);

        GlassCard community = new GlassCard(16, false);
        community.setLayout(new BorderLayout());
        community.setBorder(new EmptyBorder(14, 18, 14, 18));
        community.add(sectionTitle("Сообщество Clarity Visuals"), BorderLayout.WEST);
        JPanel links = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        links.setOpaque(false);
        
        ActionButton discBtn = new ActionButton("Discord", false, () -> showLinkPlaceholder("Discord"));
        discBtn.setPreferredSize(new Dimension(112, 34));
        links.add(discBtn);
        
        ActionButton tgBtn = new ActionButton("Telegram", false, () -> showLinkPlaceholder("Telegram"));
        tgBtn.setPreferredSize(new Dimension(112, 34));
        links.add(tgBtn);
        
        ActionButton ytBtn = new ActionButton("YouTube", false, () -> showLinkPlaceholder("YouTube"));
        ytBtn.setPreferredSize(new Dimension(112, 34));
        links.add(ytBtn);
        community.add(links, BorderLayout.EAST);
        page.add(community, BorderLayout.SOUTH);

        return page;
    }

    /**
     * Shows a modal information dialog naming the platform; no link is opened.
     */
    private void showLinkPlaceholder(String platform) {
        JOptionPane.showMessageDialog(this,
                "Официальная ссылка на " + platform + " появится в следующем обновлении.",
                "Clarity Launcher 2.0", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Builds fields for paths and extra JVM arguments, plus two flags. Only saveConfigFromUi reads
     * the text fields back, while the checkboxes also update config on each toggle.
     */
    private JPanel buildSettingsPage() {
        JPanel page = new JPanel(new BorderLayout());
        page.setOpaque(false);

        GlassCard card = new GlassCard(16, false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(18, 20, 18, 20));
        card.add(sectionTitle("Пути и параметры запуска"));
        card.add(Box.createVerticalStrut(14));

        card.add(fieldLabel("Корневая папка Minecraft (.minecraft)"));
        card.add(Box.createVerticalStrut(5));
        JPanel mcRow = new JPanel(new BorderLayout(8, 0));
        mcRow.setOpaque(false);
        mcRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        mcRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        mcDirField = styledField(config.minecraftDir);
        mcRow.add(mcDirField, BorderLayout.CENTER);
        // Browsing writes the chosen path into the field only; it reaches config on the next save.
        ActionButton browseMcBtn = new ActionButton("Обзор...", false, () -> chooseDir(mcDirField));
        browseMcBtn.setPreferredSize(new Dimension(92, 34));
        mcRow.add(browseMcBtn, BorderLayout.EAST);
        card.add(mcRow);
        card.add(Box.createVerticalStrut(14));

        card.add(fieldLabel("Исполняемый файл Java 21 (java.exe / javaw.exe)"));
        card.add(Box.createVerticalStrut(5));
        JPanel javaRow = new JPanel(new BorderLayout(8, 0));
        javaRow.setOpaque(false);
        javaRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        javaRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        javaPathField = styledField(config.javaPath);
        javaRow.add(javaPathField, BorderLayout.CENTER);
        ActionButton browseJavaBtn = new ActionButton("Выбрать...", false, () -> chooseFile(javaPathField));
        browseJavaBtn.setPreferredSize(new Dimension(98, 34));
        javaRow.add(browseJavaBtn, BorderLayout.EAST);
        card.add(javaRow);
        card.add(Box.createVerticalStrut(14));

        card.add(fieldLabel("Дополнительные JVM-аргументы (опционально)"));
        card.add(Box.createVerticalStrut(5));
        jvmArgsField = styledField(config.jvmArgs);
        card.add(jvmArgsField);
        card.add(Box.createVerticalStrut(14));

        // Toggling updates config in memory; the save button or any other saveConfigFromUi call
        // writes it to disk.
        autoSyncCheck = styledCheck("Авто-обновлять clarity.jar в mods/ перед запуском", config.autoSyncMod);
        autoSyncCheck.addActionListener((e) -> config.autoSyncMod = autoSyncCheck.isSelected());
        card.add(autoSyncCheck);
        card.add(Box.createVerticalStrut(6));

        fullscreenCheck = styledCheck("Запускать Minecraft сразу на полный экран", config.fullscreen);
        fullscreenCheck.addActionListener((e) -> config.fullscreen = fullscreenCheck.isSelected());
        card.add(fullscreenCheck);
        card.add(Box.createVerticalStrut(16));

        ActionButton saveBtn = new ActionButton("Сохранить настройки и обновить", true, () -> {
            saveConfigFromUi();
            refreshState();
            appendLog("[Launcher] Настройки путей и JVM сохранены.");
        });
        saveBtn.setPreferredSize(new Dimension(240, 38));
        card.add(saveBtn);

        page.add(card, BorderLayout.NORTH);
        return page;
    }

    /**
     * Builds a read-only, wrapping log view that appendLog writes to, with copy and clear buttons.
     */
    private JPanel buildConsolePage() {
        JPanel page = new JPanel(new BorderLayout(0, 10));
        page.setOpaque(false);

        JPanel hdr = new JPanel(new BorderLayout());
        hdr.setOpaque(false);
        hdr.add(sectionTitle("Консоль запуска Minecraft"), BorderLayout.WEST);

        JPanel hBtn = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        hBtn.setOpaque(false);
        ActionButton copyLog = new ActionButton("Копировать", false, () -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(consoleArea.getText()), null);
        });
        copyLog.setPreferredSize(new Dimension(112, 30));
        hBtn.add(copyLog);

        ActionButton clearBtn = new ActionButton("Очистить", false, () -> consoleArea.setText(""));
        clearBtn.setPreferredSize(new Dimension(100, 30));
        hBtn.add(clearBtn);
        hdr.add(hBtn, BorderLayout.EAST);
        page.add(hdr, BorderLayout.NORTH);

        GlassCard logCard = new GlassCard(16, false);
        logCard.setLayout(new BorderLayout());
        logCard.setBorder(new EmptyBorder(10, 12, 10, 12));
        consoleArea = new JTextArea();
        consoleArea.setEditable(false);
        consoleArea.setOpaque(false);
        consoleArea.setForeground(new Color(214, 224, 238));
        consoleArea.setFont(monoFont);
        consoleArea.setLineWrap(true);
        JScrollPane scroll = new JScrollPane(consoleArea);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        logCard.add(scroll, BorderLayout.CENTER);
        page.add(logCard, BorderLayout.CENTER);

        return page;
    }

    /**
     * Shows the card and repaints every nav button, since each paints its highlight from
     * activeTab. CardLayout.show ignores a name with no card, leaving the current page visible.
     */
    private void switchTab(String id) {
        activeTab = id;
        cardLayout.show(cardsPanel, id);
        for (NavButton nb : navButtons.values()) {
            nb.repaint();
        }
    }

    /**
     * Adds the trimmed field text to the saved list once, makes it the current nickname, saves and
     * rebuilds the combo. Blank text is ignored. Example: an empty saved list parses as the
     * default "ClarityPlayer", so adding "Steve" stores "ClarityPlayer,Steve".
     */
    private void saveCurrentNicknameToList() {
        String nick = nicknameField != null ? nicknameField.getText().trim() : "";
        if (nick.isEmpty()) return;
        List<String> list = parseNickList(config.savedNicknames);
        if (!list.contains(nick)) {
            list.add(nick);
        }
        config.savedNicknames = String.join(",", list);
        config.nickname = nick;
        saveConfigFromUi();
        rebuildAccountCombo();
        appendLog("[Account] Сохранён никнейм: " + nick);
    }

    /**
     * Replaces the combo model with the saved list, putting the current nickname first if the list
     * lacks it, then selects that nickname. The flag keeps the combo's listener quiet during
     * setModel and setSelectedItem, which would otherwise fire selection actions and save again.
     */
    private void rebuildAccountCombo() {
        if (savedAccBox == null) return;
        updatingAccBox = true;
        try {
            List<String> list = parseNickList(config.savedNicknames);
            if (!list.contains(config.nickname) && !config.nickname.isBlank()) {
                list.add(0, config.nickname);
            }
            DefaultComboBoxModel<String> m = new DefaultComboBoxModel<>();
            for (String n : list) {
                m.addElement(n);
            }
            savedAccBox.setModel(m);
            savedAccBox.setSelectedItem(config.nickname);
        } finally {
            updatingAccBox = false;
        }
    }

    /**
     * Splits on commas, trims, and drops empty entries and duplicates while keeping the first
     * occurrence. It never returns an empty list: null or all-blank input yields the single
     * default name. Example: " a, b,,a" gives [a, b].
     */
    private static List<String> parseNickList(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                String t = s.trim();
                if (!t.isEmpty() && !out.contains(t)) out.add(t);
            }
        }
        if (out.isEmpty()) out.add("ClarityPlayer");
        return out;
    }

    /**
     * Records the theme and saves the launcher config, then writes the theme into the mod config
     * under the game folder. It recolors the 3D preview, logs, and repaints so every painted
     * accent picks up the new preset.
     */
    private void applyLauncherAndModTheme(String themeId) {
        config.themeId = themeId;
        saveConfigFromUi();
        MinecraftLaunchService.applyThemeToConfig(Path.of(config.minecraftDir), themeId);
        if (scene3D != null) {
            scene3D.setAccent(accentPrimary(), accentSecondary());
        }
        appendLog("[Clarity] Тема '" + themeId + "' применена к лаунчеру и моду.");
        repaintContainerHierarchy();
    }

    /**
     * Repainting the layered content pane redraws all pages and the root background.
     */
    private void repaintContainerHierarchy() {
        if (getContentPane() != null) {
            getContentPane().repaint();
        }
    }

    /**
     * Starts one background thread per host. Each label shows a waiting text first and is updated
     * back on the event thread. A positive result appears in ms, green below 90 and yellow
     * otherwise; zero or negative shows unreachable in red. Every host is pinged on port 25565.
     */
    private void pingServersAsync() {
        for (Map.Entry<String, JLabel> e : serverPingLabels.entrySet()) {
            String host = e.getKey();
            JLabel lbl = e.getValue();
            lbl.setText("пинг...");
            lbl.setForeground(new Color(148, 163, 184));
            new Thread(() -> {
                int ping = MinecraftLaunchService.pingServerMs(host, 25565, 1800);
                SwingUtilities.invokeLater(() -> {
                    if (ping > 0) {
                        lbl.setText(ping + " ms");
                        lbl.setForeground(ping < 90 ? new Color(110, 231, 183) : new Color(253, 224, 71));
                    } else {
                        lbl.setText("недоступен");
                        lbl.setForeground(new Color(248, 113, 113));
                    }
                });
            }, "Clarity-Ping-" + host).start();
        }
    }

    /**
     * Copies each built widget's value into config, then writes the file. Each widget can still be
     * null while the frame is being built, hence the checks. Rules: a blank nickname becomes the
     * default name, the placeholder version entry is never stored, and blank directory or Java
     * fields keep the previous value instead of clearing it.
     */
    private void saveConfigFromUi() {
        if (nicknameField != null) {
            config.nickname = nicknameField.getText().trim().isEmpty() ? "ClarityPlayer" : nicknameField.getText().trim();
        }
        if (versionBox != null && versionBox.getSelectedItem() != null) {
            String selection = String.valueOf(versionBox.getSelectedItem());
            if (!selection.startsWith("Нет версий")) {
                config.selectedVersion = selection;
            }
        }
        if (ramSlider != null) {
            config.ramMb = ramSlider.getValue();
        }
        if (autoSyncCheck != null) {
            config.autoSyncMod = autoSyncCheck.isSelected();
        }
        if (fullscreenCheck != null) {
            config.fullscreen = fullscreenCheck.isSelected();
        }
        if (jvmArgsField != null) {
            config.jvmArgs = jvmArgsField.getText().trim();
        }
        if (mcDirField != null && !mcDirField.getText().isBlank()) {
            config.minecraftDir = mcDirField.getText().trim();
        }
        if (javaPathField != null && !javaPathField.getText().isBlank()) {
            config.javaPath = javaPathField.getText().trim();
        }
        config.save(configFile);
    }

    /**
     * Saves first so edits survive the rebuilds. It then reloads accounts, rescans versions,
     * reports the mod jar, updates the launch-target label, recolors the preview and rebuilds the
     * mods list. It needs versionBox, modStatusLabel and quickTargetLabel to be built already.
     */
    private void refreshState() {
        saveConfigFromUi();
        rebuildAccountCombo();
        Path mc = Path.of(config.minecraftDir);
        List<String> versions = MinecraftLaunchService.scanVersions(mc);
        DefaultComboBoxModel<String> m = new DefaultComboBoxModel<>();
        // An empty scan clears the stored version and shows one placeholder entry. saveConfigFromUi
        // recognizes the placeholder by its prefix and never stores it as the version.
        if (versions.isEmpty()) {
            config.selectedVersion = "";
            m.addElement("Нет версий (установите Fabric 1.21.11)");
        } else {
            for (String v : versions) {
                m.addElement(v);
            }
        }
        versionBox.setModel(m);
        // Keeps the stored version if it still exists on disk; otherwise it selects the first
        // scanned version and records it.
        if (!versions.isEmpty()) {
            if (config.selectedVersion != null && versions.contains(config.selectedVersion)) {
                versionBox.setSelectedItem(config.selectedVersion);
            } else {
                config.selectedVersion = versions.get(0);
                versionBox.setSelectedIndex(0);
            }
        }

        Path jar = MinecraftLaunchService.findLatestClarityModJar(launcherRoot);
        if (jar != null) {
            modStatusLabel.setText("Мод готов к запуску: " + jar.getFileName());
            modStatusLabel.setForeground(new Color(167, 243, 208));
        } else {
            modStatusLabel.setText("Мод будет взят из .minecraft/mods");
            modStatusLabel.setForeground(new Color(253, 224, 71));
        }

        if (config.quickServer != null && !config.quickServer.isBlank()) {
            quickTargetLabel.setText("Быстрый вход на сервер: " + config.quickServer);
        } else {
            quickTargetLabel.setText("Режим запуска: Кастомное меню Clarity 2.1");
        }

        if (scene3D != null) {
            scene3D.setAccent(accentPrimary(), accentSecondary());
            scene3D.setNickname(config.nickname);
        }

        if (modsListPanel != null) {
            // The list is rebuilt from scratch on each refresh. The revalidate call at the end
            // makes BoxLayout lay out the new rows.
            modsListPanel.removeAll();
            List<MinecraftLaunchService.ModEntry> mods = MinecraftLaunchService.listMods(mc);
            if (mods.isEmpty()) {
                JLabel emptyL = new JLabel("В папке .minecraft/mods пока пусто. Нажми «Установить/обновить Clarity JAR».");
                emptyL.setFont(uiFont.deriveFont(12.5f));
                emptyL.setForeground(new Color(148, 163, 184));
                modsListPanel.add(emptyL);
            } else {
                for (MinecraftLaunchService.ModEntry me : mods) {
                    // Rows for files whose names start with "clarity-", in any case, get the
                    // accent tint.
                    GlassCard mRow = new GlassCard(10, me.fileName().toLowerCase().startsWith("clarity-"));
                    mRow.setLayout(new BorderLayout());
                    mRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
                    mRow.setBorder(new EmptyBorder(8, 14, 8, 14));

                    // Size in whole KB, rounded down but at least 1: 500 bytes shows 1 KB, and
                    // 2,600,000 bytes shows 2539 KB.
                    JLabel nameLbl = new JLabel(me.fileName() + "  (" + Math.max(1L, me.sizeBytes() / 1024L) + " KB)");
                    nameLbl.setFont(uiBold.deriveFont(12.5f));
                    nameLbl.setForeground(me.enabled() ? Color.WHITE : new Color(148, 163, 184));
                    mRow.add(nameLbl, BorderLayout.WEST);

                    // The toggle flips the file's enabled state, then refreshState rebuilds the
                    // whole list, which replaces this button. An IO failure only goes to the log.
                    ActionButton toggleBtn = new ActionButton(me.enabled() ? "Вкл" : "Выкл", me.enabled(), () -> {
                        try {
                            MinecraftLaunchService.toggleModEnabled(me.path());
                            refreshState();
                        } catch (IOException ex) {
                            appendLog("[Ошибка модов] " + ex.getMessage());
                        }
                    });
                    toggleBtn.setPreferredSize(new Dimension(74, 26));
                    mRow.add(toggleBtn, BorderLayout.EAST);
                    modsListPanel.add(mRow);
                    modsListPanel.add(Box.createVerticalStrut(7));
                }
            }
            modsListPanel.revalidate();
            modsListPanel.repaint();
        }
    }

    /**
     * Saves settings, then copies the newest built jar into the mods folder under the game
     * directory. A null target means no jar was found and shows a warning, while an IOException is
     * logged instead of shown.
     */
    private void syncModOnly() {
        saveConfigFromUi();
        try {
            Path target = MinecraftLaunchService.syncClarityMod(Path.of(config.minecraftDir), launcherRoot);
            if (target != null) {
                appendLog("[Clarity] Скопирован в mods/: " + target.toAbsolutePath());
                JOptionPane.showMessageDialog(this,
                        "Мод установлен в:\n" + target,
                        "Clarity Launcher 2.0", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this,
                        "Не найден собранный файл clarity-*.jar рядом с проектом.",
                        "Clarity Launcher 2.0", JOptionPane.WARNING_MESSAGE);
            }
        } catch (IOException e) {
            appendLog("[Ошибка] Не удалось скопировать мод: " + e.getMessage());
        }
    }

    /**
     * Stores the target, where null becomes empty to mean the menu, then saves and refreshes so
     * the launch uses current UI values. It refuses to launch while the previous process is
     * starting or alive or no version is selected, and points the user to the console or settings
     * tab. The launch runs off the event thread, and its output reaches the console through
     * appendLog.
     */
    private void startLaunch(String serverAddress) {
        config.quickServer = serverAddress == null ? "" : serverAddress;
        saveConfigFromUi();
        refreshState();
        if (launchStarting || runningProcess != null && runningProcess.isAlive()) {
            JOptionPane.showMessageDialog(this,
                    "Игра уже запущена! Смотри вкладку Консоль.",
                    "Clarity Launcher 2.0", JOptionPane.INFORMATION_MESSAGE);
            switchTab("console");
            return;
        }

        if (config.selectedVersion == null || config.selectedVersion.isBlank()) {
            JOptionPane.showMessageDialog(this,
                    "В папке .minecraft/versions не найдено ни одной версии.\n" +
                    "Установи Fabric 1.21.11 или укажи путь в Настройках.",
                    "Версия не найдена", JOptionPane.WARNING_MESSAGE);
            switchTab("settings");
            return;
        }

        switchTab("console");
        appendLog("[Launcher] Подготовка запуска " + config.selectedVersion + "...");

        // Starting the game can take a while, so it runs on its own thread. Errors thrown while
        // starting are logged instead of shown as dialogs.
        launchStarting = true;
        new Thread(() -> {
            try {
                runningProcess = MinecraftLaunchService.launchMinecraft(config, launcherRoot, this::appendLog);
            } catch (Exception ex) {
                appendLog("[Ошибка запуска] " + ex.getMessage());
            } finally {
                launchStarting = false;
            }
        }, "Clarity-LaunchStarter").start();
    }

    /**
     * Can be called from any thread because the append is queued on the event thread. Moving the
     * caret to the end keeps the view scrolled to the newest line.
     */
    private void appendLog(String text) {
        SwingUtilities.invokeLater(() -> {
            if (consoleArea != null) {
                consoleArea.append(text + "\n");
                consoleArea.setCaretPosition(consoleArea.getDocument().getLength());
            }
        });
    }

    /**
     * Opens the chooser at the field's current path, and the field changes only if the user
     * approves a choice.
     */
    private void chooseDir(JTextField target) {
        JFileChooser chooser = new JFileChooser(target.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            target.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void chooseFile(JTextField target) {
        JFileChooser chooser = new JFileChooser(target.getText());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            target.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Creates the directory chain first so that opening a folder that does not exist yet works.
     * Where Desktop is not supported, the folder is still created but not opened.
     */
    private void openFolder(Path p) {
        try {
            Files.createDirectories(p);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(p.toFile());
            }
        } catch (IOException e) {
            appendLog("[Ошибка] Не удалось открыть папку: " + e.getMessage());
        }
    }

    /**
     * An unknown or null theme id falls back to the obsidian preset.
     */
    private Color accentPrimary() {
        return THEMES.getOrDefault(config.themeId, THEMES.get("obsidian")).primary();
    }

    private Color accentSecondary() {
        return THEMES.getOrDefault(config.themeId, THEMES.get("obsidian")).secondary();
    }

    private JLabel sectionTitle(String text) {
        JLabel l = new JLabel(text);
        l.setFont(uiBold.deriveFont(15.5f));
        l.setForeground(Color.WHITE);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private JLabel fieldLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(uiFont.deriveFont(12f));
        l.setForeground(new Color(180, 194, 212));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Builds a text field that paints its own rounded background and outline, then lets super draw
     * the text and caret on top. It is non-opaque so the superclass does not fill a square
     * background over the rounded shape.
     */
    private JTextField styledField(String value) {
        JTextField tf = new JTextField(value) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(12, 15, 24, 225));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 10, 10));
                g2.setColor(new Color(255, 255, 255, 42));
                g2.draw(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 10, 10));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        tf.setOpaque(false);
        tf.setForeground(Color.WHITE);
        tf.setCaretColor(Color.WHITE);
        tf.setFont(uiFont.deriveFont(13f));
        tf.setBorder(new EmptyBorder(6, 10, 6, 10));
        tf.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        tf.setAlignmentX(Component.LEFT_ALIGNMENT);
        return tf;
    }

    /**
     * Builds a combo box whose cell renderer gives popup cells the same dark background as the box
     * itself, with a lighter fill for the selected cell.
     */
    private JComboBox<String> styledComboBox() {
        JComboBox<String> cb = new JComboBox<>();
        cb.setFont(uiFont.deriveFont(13f));
        cb.setForeground(Color.WHITE);
        cb.setBackground(new Color(16, 20, 30));
        cb.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        cb.setAlignmentX(Component.LEFT_ALIGNMENT);
        cb.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                l.setBorder(new EmptyBorder(4, 8, 4, 8));
                l.setBackground(isSelected ? new Color(42, 50, 68) : new Color(16, 20, 30));
                l.setForeground(Color.WHITE);
                return l;
            }
        });
        return cb;
    }

    private JCheckBox styledCheck(String text, boolean checked) {
        JCheckBox cb = new JCheckBox(text, checked);
        cb.setOpaque(false);
        cb.setForeground(new Color(224, 232, 245));
        cb.setFont(uiFont.deriveFont(12.5f));
        cb.setFocusPainted(false);
        cb.setAlignmentX(Component.LEFT_ALIGNMENT);
        return cb;
    }

    /**
     * Uses the location of the loaded code. For a jar file that is the jar's folder, or that
     * folder's parent when the folder is named build in any case; for example
     * /work/launcher/build/app.jar gives /work/launcher. For a class directory or any failure, it
     * uses the working directory, preferring its launcher subfolder if one exists.
     */
    private static Path resolveLauncherRoot() {
        try {
            CodeSource source = ClarityLauncherApp.class.getProtectionDomain().getCodeSource();
            if (source != null && source.getLocation() != null) {
                Path path = Path.of(source.getLocation().toURI());
                if (Files.isRegularFile(path)) {
                    Path parent = path.getParent();
                    if (parent != null) {
                        if ("build".equalsIgnoreCase(parent.getFileName().toString()) && parent.getParent() != null) {
                            return parent.getParent();
                        }
                        return parent;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        Path cwd = Path.of("").toAbsolutePath();
        if (Files.isDirectory(cwd.resolve("launcher"))) {
            return cwd.resolve("launcher");
        }
        return cwd;
    }

    /**
     * Color pair for one theme. Primary drives buttons, outlines and glow, and secondary drives
     * gradients and dust.
     */
    private record ThemePreset(String id, String name, Color primary, Color secondary) {}

    /**
     * Display name and classpath image for one selectable wallpaper.
     */
    private record WallpaperMeta(String id, String name, String resourcePath) {}

    /**
     * Sidebar entry that switches to its tab on mouse press. When its id equals activeTab it
     * paints an accent fill and a left bar, otherwise a hover veil or nothing.
     */
    private final class NavButton extends JComponent {
        private final String id;
        private final String label;
        private boolean hover;

        NavButton(String id, String label) {
            this.id = id;
            this.label = label;
            setPreferredSize(new Dimension(184, 34));
            setMaximumSize(new Dimension(184, 34));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    NavButton.this.repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    NavButton.this.repaint();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    switchTab(id);
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            boolean active = id.equals(activeTab);
            Color accent = accentPrimary();
            if (active) {
                g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 38));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
                g2.setColor(accent);
                g2.fill(new RoundRectangle2D.Float(3, 8, 3, getHeight() - 16, 2, 2));
            } else if (hover) {
                g2.setColor(new Color(255, 255, 255, 20));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
            }
            g2.setFont(active ? uiBold.deriveFont(13f) : uiFont.deriveFont(13f));
            g2.setColor(active ? Color.WHITE : hover ? new Color(235, 240, 250) : new Color(165, 178, 198));
            FontMetrics fm = g2.getFontMetrics();
            // Vertical centering: center a box one font-height tall, then add the ascent to get
            // the baseline. Example: height 34, font height 17 and ascent 13 give a baseline of 8
            // + 13 = 21.
            g2.drawString(label, 14, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    /**
     * 13-px colored circle in the header that runs its action on mouse press.
     */
    private final class TrafficDot extends JComponent {
        private final Color color;

        TrafficDot(Color color, Runnable onClick) {
            this.color = color;
            setPreferredSize(new Dimension(13, 13));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    onClick.run();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            g2.fill(new Ellipse2D.Float(0.5f, 0.5f, 11.5f, 11.5f));
            g2.dispose();
        }
    }

    /**
     * 14-px theme swatch that applies its theme on press and gets a white ring when its id matches
     * config.themeId.
     */
    private final class ThemeDot extends JComponent {
        private final String themeId;
        private final Color color;

        ThemeDot(String themeId, Color color) {
            this.themeId = themeId;
            this.color = color;
            setPreferredSize(new Dimension(18, 18));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    applyLauncherAndModTheme(themeId);
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            g2.fill(new Ellipse2D.Float(2, 2, 14, 14));
            if (themeId.equals(config.themeId)) {
                g2.setColor(Color.WHITE);
                g2.draw(new Ellipse2D.Float(0.5f, 0.5f, 16.5f, 16.5f));
            }
            g2.dispose();
        }
    }

    /**
     * Painted button that fires on mouse press, not on release. A primary button fills with an
     * accent gradient that starts from white on hover. A secondary one is translucent and gains an
     * accent outline on hover.
     */
    private final class ActionButton extends JComponent {
        private final String label;
        private final boolean primary;
        private boolean hover;

        ActionButton(String label, boolean primary, Runnable onClick) {
            this.label = label;
            this.primary = primary;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    ActionButton.this.repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    ActionButton.this.repaint();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    onClick.run();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Color accent = accentPrimary();
            Color accent2 = accentSecondary();
            // Perceived brightness with 0.299/0.587/0.114 weights decides dark text on bright
            // primaries. Obsidian (226,232,240) scores about 231, which gives dark text; Ice
            // (56,189,248) scores about 156, which gives white text.
            boolean lightTheme = primary && (accent.getRed() * 0.299 + accent.getGreen() * 0.587 + accent.getBlue() * 0.114) > 180;
            if (primary) {
                GradientPaint gp = new GradientPaint(0, 0, hover ? Color.WHITE : accent, getWidth(), getHeight(), accent2);
                g2.setPaint(gp);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 10, 10));
                g2.setColor(new Color(255, 255, 255, 120));
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 10, 10));
            } else {
                g2.setColor(hover ? new Color(255, 255, 255, 36) : new Color(255, 255, 255, 20));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 10, 10));
                g2.setColor(hover ? new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 165) : new Color(255, 255, 255, 42));
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 10, 10));
            }
            g2.setFont(uiBold.deriveFont(primary ? 13.5f : 12.5f));
            g2.setColor(lightTheme ? new Color(10, 12, 18) : Color.WHITE);
            FontMetrics fm = g2.getFontMetrics();
            // Centers the label horizontally by string width and vertically by font height plus
            // ascent.
            int tx = (getWidth() - fm.stringWidth(label)) / 2;
            int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(label, tx, ty);
            g2.dispose();
        }
    }

    /**
     * Panel with a cover-scaled image that zooms slightly and shifts against the cursor on hover.
     * A dark left-to-right gradient and a cursor-following accent glow sit over the image, and
     * children are laid out on top.
     */
    private final class TiltImageCard extends JPanel {
        private final String resourcePath;
        private final int radius;
        private boolean hover = false;
        private Point cursor;

        TiltImageCard(String resourcePath, int radius) {
            this.resourcePath = resourcePath;
            this.radius = radius;
            setOpaque(false);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    cursor = e.getPoint();
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    cursor = null;
                    repaint();
                }
            });
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    cursor = e.getPoint();
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.clip(new RoundRectangle2D.Float(0, 0, w - 1, h - 1, radius, radius));
            BufferedImage img = loadCachedImage(resourcePath);
            if (img != null) {
                // Zoom is 1.02 at rest and 1.06 on hover, applied on top of cover scale so there
                // is spare image for the shift.
                double zoom = hover ? 1.06 : 1.02;
                double sc = Math.max(w / (double) img.getWidth(), h / (double) img.getHeight()) * zoom;
                double dw = img.getWidth() * sc;
                double dh = img.getHeight() * sc;
                double tx = 0;
                double ty = 0;
                if (hover && cursor != null) {
                    if (w > 0) {
                        // The cursor offset is normalized to -1..1 from the center, and the image
                        // moves the opposite way, up to 10 px horizontally and 7 px vertically.
                        // Example: a cursor at three quarters of the width gives nx 0.5 and shifts
                        // the image left 5 px.
                        double nx = (cursor.x - w * 0.5) / (w * 0.5);
                        tx = -nx * 10.0;
                    }
                    if (h > 0) {
                        double ny = (cursor.y - h * 0.5) / (h * 0.5);
                        ty = -ny * 7.0;
                    }
                }
                g2.drawImage(img, (int) Math.round((w - dw) * 0.5 + tx), (int) Math.round((h - dh) * 0.5 + ty),
                        (int) Math.round(dw), (int) Math.round(dh), null);
            }
            // Darkens the left side, where the text sits, fading out across 72% of the width.
            g2.setPaint(new GradientPaint(0, 0, new Color(8, 10, 16, 228), w * 0.72f, 0, new Color(8, 10, 16, 70)));
            g2.fillRect(0, 0, w, h);

            if (hover && cursor != null) {
                Color accent = accentPrimary();
                g2.setPaint(new RadialGradientPaint(cursor.x, cursor.y, 170, new float[]{0f, 1f},
                        new Color[]{new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 42), new Color(0, 0, 0, 0)}));
                g2.fillRect(0, 0, w, h);
            }
            g2.setClip(null);
            Color accent = accentPrimary();
            g2.setColor(hover ? new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 165) : new Color(255, 255, 255, 48));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, radius, radius));
            g2.dispose();
        }
    }

    /**
     * Opaque root panel that repaints the whole backdrop each frame: wallpaper with parallax, a
     * dark veil, accent glow, dust, the header divider and the outline.
     */
    private final class GlassRoot extends JPanel {
        GlassRoot() {
            setOpaque(true);
            setDoubleBuffered(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // An unknown bgId falls back to monolith, and a missing image falls back to a plain
            // gradient.
            WallpaperMeta current = WALLPAPERS.getOrDefault(config.bgId, WALLPAPERS.get("monolith"));
            BufferedImage bg = current != null ? loadCachedImage(current.resourcePath()) : null;
            if (bg != null) {
                // Cover scale times 1.07 leaves spare image on each side. Parallax shifts by at
                // most 0.4 of the total excess, less than the 0.5 spare on each side, so the edges
                // never show. Example: 1920×1080 in 1100×680 gives scale ≈0.674 and a drawn size
                // ≈1293×728. Centered x is ≈−97, and the cursor at the right edge shifts it
                // another ≈77 to ≈−174.
                double scale = Math.max(w / (double) bg.getWidth(), h / (double) bg.getHeight()) * 1.07;
                double dw = bg.getWidth() * scale;
                double dh = bg.getHeight() * scale;
                double tx = (w - dw) * 0.5 - smoothParallaxX * (dw - w) * 0.4;
                double ty = (h - dh) * 0.5 - smoothParallaxY * (dh - h) * 0.4;
                g2.drawImage(bg, (int) Math.round(tx), (int) Math.round(ty), (int) Math.round(dw), (int) Math.round(dh), null);
                
                g2.setColor(new Color(8, 10, 16, 145));
                g2.fillRect(0, 0, w, h);
            } else {
                g2.setPaint(new GradientPaint(0, 0, new Color(10, 12, 18), w, h, new Color(16, 20, 28)));
                g2.fillRect(0, 0, w, h);
            }

            Color accent = accentPrimary();
            Color accent2 = accentSecondary();
            // The glow center follows the parallax by up to 30 px horizontally and 20 px
            // vertically.
            g2.setPaint(new RadialGradientPaint((float) (w * 0.30 + smoothParallaxX * 30.0), (float) (h * 0.25 + smoothParallaxY * 20.0), 360f,
                    new float[]{0f, 1f}, new Color[]{new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 34), new Color(0, 0, 0, 0)}));
            g2.fillRect(0, 0, w, h);

            for (DustParticle p : dust) {
                g2.setColor(new Color(accent2.getRed(), accent2.getGreen(), accent2.getBlue(), p.alpha));
                // Fractions are scaled to pixels with a smaller parallax offset (14 and 10 px)
                // than the wallpaper, so the two layers move at different depths.
                float px = (float) (p.x * w + smoothParallaxX * 14.0);
                float py = (float) (p.y * h + smoothParallaxY * 10.0);
                g2.fill(new Ellipse2D.Float(px, py, p.size, p.size));
            }

            g2.setColor(new Color(255, 255, 255, 28));
            // The divider at y 46 matches the header bar height.
            g2.drawLine(0, 46, w, 46);
            g2.setColor(new Color(255, 255, 255, 48));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 24, 24));
            g2.dispose();
        }
    }

    /**
     * Rounded translucent panel behind cards. With accentTint it fades from translucent primary to
     * dark glass and gets an accent outline; without it, it uses a flat dark fill and a faint
     * white outline.
     */
    private final class GlassCard extends JPanel {
        private final int radius;
        private final boolean accentTint;

        GlassCard(int radius, boolean accentTint) {
            this.radius = radius;
            this.accentTint = accentTint;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color ac = accentPrimary();
            if (accentTint) {
                g2.setPaint(new GradientPaint(0, 0, new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 34),
                        getWidth(), getHeight(), new Color(14, 17, 26, 220)));
            } else {
                g2.setColor(new Color(14, 17, 26, 205));
            }
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, radius, radius));
            g2.setColor(accentTint ? new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 95) : new Color(255, 255, 255, 34));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, radius, radius));
            g2.dispose();
        }
    }

    /**
     * x and y are fractions of the window that the timer mutates, and speed is in window heights
     * per second.
     */
    private static final class DustParticle {
        double x;
        double y;
        double speed;
        final float size;
        final int alpha;
        
        DustParticle(double x, double y, double speed, float size, int alpha) {
            this.x = x;
            this.y = y;
            this.speed = speed;
            this.size = size;
            this.alpha = alpha;
        }
    }

    /**
     * Full-window cover painted from the elapsed time. A click hides it and sets splashDismissed,
     * so the timer stops driving it.
     */
    private final class SplashOverlay extends JComponent {
        SplashOverlay() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    splashDismissed = true;
                    SplashOverlay.this.setVisible(false);
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            long elapsed = System.currentTimeMillis() - launchTimeMs;
            // prog reaches 1 at 1050 ms. alpha stays 1 until then and falls linearly to 0 over the
            // next 300 ms; elapsed 1200 gives alpha 0.5.
            float prog = Math.min(1f, elapsed / 1050f);
            float alpha = elapsed > 1050 ? Math.max(0f, 1f - ((elapsed - 1050) / 300f)) : 1f;

            Graphics2D g2 = (Graphics2D) g.create();
            // The SRC_OVER composite applies alpha to everything drawn after it, so the whole
            // overlay fades evenly.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            BufferedImage bg = loadCachedImage("/assets/bg_emblem.jpg");
            if (bg != null) {
                // The background grows by 4% as progress goes from 0 to 1.
                double scl = Math.max(w / (double) bg.getWidth(), h / (double) bg.getHeight()) * (1.0 + 0.04 * prog);
                int dw = (int) Math.round(bg.getWidth() * scl);
                int dh = (int) Math.round(bg.getHeight() * scl);
                g2.drawImage(bg, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
                g2.setColor(new Color(8, 10, 16, 130));
                g2.fillRect(0, 0, w, h);
            } else {
                g2.setColor(new Color(8, 10, 16));
                g2.fillRect(0, 0, w, h);
            }

            BufferedImage logo = loadCachedImage("/assets/logo.png");
            if (logo != null) {
                // The logo grows from 92 to 104 px, and its bottom edge sits 14 px below the
                // vertical center.
                int logoDim = Math.round(92 + 12 * prog);
                int lx = (w - logoDim) / 2;
                int ly = h / 2 - logoDim + 14;
                g2.drawImage(logo, lx, ly, logoDim, logoDim, null);
            }

            g2.setFont(displayFont.deriveFont(26f));
            g2.setColor(Color.WHITE);
            String title = "CLARITY 2.1";
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(title, (w - fm.stringWidth(title)) / 2, h / 2 + 52);

            int pw = 240;
            int px = (w - pw) / 2;
            int py = h / 2 + 72;
            g2.setColor(new Color(255, 255, 255, 36));
            g2.fill(new RoundRectangle2D.Float(px, py, pw, 5, 2.5f, 2.5f));
            g2.setPaint(new GradientPaint(px, py, new Color(226, 232, 240), px + pw, py, new Color(148, 163, 184)));
            // The fill width is 240 × prog, at least 8 px so the bar shows from the start; prog
            // 0.5 gives 120 px.
            g2.fill(new RoundRectangle2D.Float(px, py, Math.max(8, pw * prog), 5, 2.5f, 2.5f));
            g2.dispose();
        }
    }
}
