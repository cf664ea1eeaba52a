/*
 * Draws an animated pseudo-3D preview panel in Swing. It shows either a box-built character with
 * an optional cape and wings, or a logo with an orbiting ring and gems. Each paint builds fresh
 * four-vertex faces in model space, projects them with the shared yaw and pitch through a simple
 * perspective camera, and draws them back to front; textured faces are drawn as two affine-mapped
 * triangles. Mouse presses either hit the chips that paintComponent draws or start a drag that
 * changes yaw and target pitch. Animation moves only through tick, which does not repaint, so a
 * repaint must follow tick for motion to show.
 */
package dev.clarity.launcher;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * 3D presentation panel for launcher profile preview:
 * - animated character (box-body + cape + wings)
 * - animated Clarity emblem
 */
public class Launcher3DScene extends JComponent {

    /**
     * A point in model space; after project, x and y hold screen pixels and z holds view depth,
     * where a larger value is nearer the viewer.
     */
    private record Vec3(double x, double y, double z) {}

    /**
     * Chooses what paintComponent renders and which chip rows the mouse handler tests; the handler
     * assigns only 0 and 1, and any value other than 0 draws the emblem.
     */
    private int mode = 0; // 0=character, 1=emblem
    private boolean showCape = true;
    private boolean showWings = true;
    /**
     * When true, tick spins the yaw unless a drag is in progress; only the third bottom chip
     * toggles it, and the change is not reported through onPrefsChanged.
     */
    private boolean autoRotate = true;
    private String nickname = "ClarityPlayer";
    private Color accentPrimary = new Color(226, 232, 240);
    private Color accentSecondary = new Color(148, 163, 184);

    /**
     * Camera yaw in radians; auto-rotation and drags grow it without bound, and it only feeds sin,
     * cos and the logo squash.
     */
    private double yawRad = 2.55;
    /**
     * Pitch actually displayed; tick eases it toward targetPitch instead of setting it, so drags
     * tilt smoothly.
     */
    private double pitchRad = 0.14;
    /**
     * Pitch the drag asks for, clamped to the range -0.42 to 0.48 radians in mouseDragged.
     */
    private double targetPitch = 0.14;
    /**
     * Seconds accumulated by tick; every bob, swing, flap and orbit is a sine or an angle of this
     * value.
     */
    private double animTime = 0;
    private boolean dragging = false;
    /**
     * Last drag position; it is non-null only between a press that starts a drag and the release.
     */
    private Point lastMouse;

    /**
     * Each image is null when its resource is missing or cannot be read; rendering then skips the
     * cape, the wings or the logo.
     */
    private final BufferedImage logoImg;
    private final BufferedImage capeImg;
    private final BufferedImage wingsImg;

    private final Font titleFont = new Font("Segoe UI", Font.BOLD, 12);
    private final Font subFont = new Font("Segoe UI", Font.PLAIN, 11);

    /**
     * Optional callback run when the cape or wings chip is clicked; it may stay null.
     */
    private Runnable onPrefsChanged;

    public Launcher3DScene() {
        logoImg = loadAsset("/assets/logo.png");
        capeImg = loadAsset("/assets/cape_obsidian.png");
        wingsImg = loadAsset("/assets/wings_crystal.png");

        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int w = getWidth();
                int h = getHeight();
                // This band matches the mode chips painted at y 12 with height 26. With w = 300,
                // chipW = 136, so x 12..148 selects the character and 152..288 the emblem; the
                // 4-pixel gap between them falls through to dragging.
                if (e.getY() >= 12 && e.getY() <= 38) {
                    int chipW = (w - 28) / 2;
                    if (e.getX() >= 12 && e.getX() <= 12 + chipW) {
                        mode = 0;
                        repaint();
                        return;
                    }
                    if (e.getX() >= 16 + chipW && e.getX() <= w - 12) {
                        mode = 1;
                        repaint();
                        return;
                    }
                }

                // Bottom chips exist only in character mode. This hit band, h-38..h-10, is two
                // pixels taller on each side than the chips painted at h-36 with height 24. With w
                // = 300, cW = 90 gives cape 12..102, wings 105..195 and orbit 198..288.
                if (mode == 0 && e.getY() >= h - 38 && e.getY() <= h - 10) {
                    int chipW = (w - 30) / 3;
                    if (e.getX() >= 12 && e.getX() <= 12 + chipW) {
                        showCape = !showCape;
                        notifyChanged();
                        repaint();
                        return;
                    }
                    if (e.getX() >= 15 + chipW && e.getX() <= 15 + chipW * 2) {
                        showWings = !showWings;
                        notifyChanged();
                        repaint();
                        return;
                    }
                    if (e.getX() >= 18 + chipW * 2 && e.getX() <= w - 12) {
                        // Unlike cape and wings, the orbit toggle does not call notifyChanged.
                        autoRotate = !autoRotate;
                        repaint();
                        return;
                    }
                }

                // Any press that misses every chip starts a rotation drag.
                dragging = true;
                lastMouse = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // With lastMouse cleared, the guard in mouseDragged ignores any drag event that
                // arrives after the release.
                dragging = false;
                lastMouse = null;
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!dragging || lastMouse == null) return;
                int dx = e.getX() - lastMouse.x;
                int dy = e.getY() - lastMouse.y;
                // Horizontal motion turns the yaw directly at 0.015 rad per pixel, so 100 px is
                // 1.5 rad. Vertical motion only moves targetPitch, at 0.01 rad per pixel, and tick
                // eases it into pitchRad.
                yawRad += dx * 0.015;
                targetPitch = Math.max(-0.42, Math.min(0.48, targetPitch + dy * 0.01));
                lastMouse = e.getPoint();
                repaint();
            }
        });
    }

    public void setOnPrefsChanged(Runnable onPrefsChanged) {
        this.onPrefsChanged = onPrefsChanged;
    }

    private void notifyChanged() {
        if (onPrefsChanged != null) onPrefsChanged.run();
    }

    public boolean isShowCape() { return showCape; }
    /**
     * These setters neither repaint nor run onPrefsChanged; the new value shows on the next paint.
     */
    public void setShowCape(boolean showCape) { this.showCape = showCape; }

    public boolean isShowWings() { return showWings; }
    public void setShowWings(boolean showWings) { this.showWings = showWings; }

    public void setNickname(String nickname) {
        // Null or blank input falls back to the default name; any other input is trimmed, so " abc
        // " becomes "abc".
        this.nickname = (nickname == null || nickname.isBlank()) ? "ClarityPlayer" : nickname.trim();
    }

    public void setAccent(Color primary, Color secondary) {
        // A null argument leaves that accent unchanged.
        if (primary != null) this.accentPrimary = primary;
        if (secondary != null) this.accentSecondary = secondary;
    }

    /**
     * Advances animation time by dt seconds and auto-rotates at 0.42 rad/s while no drag is
     * active. Pitch closes min(1, 10*dt) of its remaining gap on each call: at dt = 0.016 that is
     * 16 percent, and a dt of 0.1 or more snaps straight to the target.
     */
    public void tick(double dt) {
        animTime += dt;
        if (autoRotate && !dragging) yawRad += dt * 0.42;
        pitchRad += (targetPitch - pitchRad) * Math.min(1.0, dt * 10.0);
    }

    private static BufferedImage loadAsset(String path) {
        // Returns null both when the resource is absent and when reading throws; ImageIO.read
        // itself also returns null for a format it cannot decode.
        try (InputStream in = Launcher3DScene.class.getResourceAsStream(path)) {
            return in != null ? ImageIO.read(in) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth(), h = getHeight();
        // A panel 20 pixels or smaller in either direction paints nothing, not even the
        // background.
        if (w <= 20 || h <= 20) return;

        // Works on a copy of the Graphics so that hints, paint, stroke, clip and composite changes
        // stay local; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // scene bg
        GradientPaint bg = new GradientPaint(
            0, 0, new Color(18, 22, 32, 205),
            w, h, new Color(8, 10, 16, 225));
        g2.setPaint(bg);
        g2.fill(new RoundRectangle2D.Float(0, 0, w - 1, h - 1, 16, 16));

        // ambient glow
        float cx = w * 0.50f;
        // The glow and the faint floor ellipse are centered at 72 percent of the height, below the
        // model, which is drawn around the middle of the panel.
        float cy = h * 0.72f;
        // The radius is never under 90 pixels; the gradient fades accentPrimary from alpha 42 to
        // fully transparent.
        RadialGradientPaint glow = new RadialGradientPaint(
            cx, cy, Math.max(90, w * 0.45f),
            new float[]{0f, 1f},
            new Color[]{
                new Color(accentPrimary.getRed(), accentPrimary.getGreen(), accentPrimary.getBlue(), 42),
                new Color(accentPrimary.getRed(), accentPrimary.getGreen(), accentPrimary.getBlue(), 0),
            });
        g2.setPaint(glow);
        g2.fill(new Ellipse2D.Float(cx - w * 0.42f, cy - 45, w * 0.84f, 90));

        g2.setColor(new Color(255, 255, 255, 34));
        g2.draw(new Ellipse2D.Float(cx - 66, cy - 12, 132, 24));

        // The model is drawn before the chips and the hint, so that overlay stays on top of it.
        if (mode == 0) render3DCharacter(g2, w, h);
        else render3DCrystalEmblem(g2, w, h);

        // mode chips
        int chipW = (w - 28) / 2;
        // Chip positions here must stay in step with the hit tests in mousePressed.
        drawToggleChip(g2, 12, 12, chipW, 26, "3D Персонаж", mode == 0);
        drawToggleChip(g2, 16 + chipW, 12, chipW, 26, "3D Логотип", mode == 1);

        g2.setFont(subFont);
        g2.setColor(new Color(148, 163, 184, 210));
        String hint = mode == 0
            ? nickname + " • зажмите ЛКМ для вращения"
            : "Clarity Crystal • 360° орбита";
        FontMetrics fm = g2.getFontMetrics();
        // In character mode the hint moves up to h - 46 to clear the bottom chip row.
        int hintY = mode == 0 ? h - 46 : h - 18;
        g2.drawString(hint, (w - fm.stringWidth(hint)) / 2, hintY);

        if (mode == 0) {
            int cW = (w - 30) / 3;
            drawToggleChip(g2, 12, h - 36, cW, 24, "Плащ", showCape);
            drawToggleChip(g2, 15 + cW, h - 36, cW, 24, "Крылья", showWings);
            drawToggleChip(g2, 18 + cW * 2, h - 36, cW, 24, autoRotate ? "Орбита" : "Пауза", autoRotate);
        }

        // border
        g2.setColor(new Color(accentPrimary.getRed(), accentPrimary.getGreen(), accentPrimary.getBlue(), 75));
        // The half-pixel offset centers the one-pixel stroke on pixel rows, so the outline stays
        // crisp.
        g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 16, 16));

        g2.dispose();
    }

    /**
     * Active chips get an accent gradient fill and outline, and inactive ones a faint white fill
     * and outline. The label is centered horizontally, and vertically by putting its baseline at y
     * + (h - font height) / 2 + ascent.
     */
    private void drawToggleChip(Graphics2D g2, int x, int y, int w, int h, String text, boolean active) {
        if (active) {
            GradientPaint f = new GradientPaint(
                x, y, new Color(accentPrimary.getRed(), accentPrimary.getGreen(), accentPrimary.getBlue(), 56),
                x + w, y + h, new Color(accentSecondary.getRed(), accentSecondary.getGreen(), accentSecondary.getBlue(), 40));
            g2.setPaint(f);
            g2.fill(new RoundRectangle2D.Float(x, y, w, h, 8, 8));
            g2.setColor(new Color(accentPrimary.getRed(), accentPrimary.getGreen(), accentPrimary.getBlue(), 165));
        } else {
            g2.setColor(new Color(255, 255, 255, 16));
            g2.fill(new RoundRectangle2D.Float(x, y, w, h, 8, 8));
            g2.setColor(new Color(255, 255, 255, 36));
        }
        g2.draw(new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1f, h - 1f, 8, 8));

        g2.setFont(titleFont.deriveFont(11.5f));
        g2.setColor(active ? Color.WHITE : new Color(186, 198, 214));
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    /**
     * Puts every part of the character into one face list and draws it with a single depth sort,
     * so the cape, wings and gems interleave with the body. One model unit is 14.5 percent of the
     * smaller panel side; for a 300 by 400 panel that is 43.5 pixels.
     */
    private void render3DCharacter(Graphics2D g2, int w, int h) {
        double cx = w * 0.5;
        double cy = h * 0.50;
        double scale = Math.min(w, h) * 0.145;

        double yaw = yawRad;
        double pitch = pitchRad;
        double cosY = Math.cos(yaw), sinY = Math.sin(yaw);
        double cosP = Math.cos(pitch), sinP = Math.sin(pitch);

        List<DrawableFace> faces = new ArrayList<>(80);

        // Bob lifts every part by up to 0.045 units. Arms and legs share a 2.2 rad/s phase, and
        // the two limbs of each pair swing in opposite directions.
        double bob = Math.sin(animTime * 2.1) * 0.045;
        double armSwing = Math.sin(animTime * 2.2) * 0.16;
        double legSwing = Math.sin(animTime * 2.2) * 0.10;

        Color bodyDark = new Color(24, 28, 38);
        Color bodyLight = new Color(42, 49, 64);
        Color edge = new Color(165, 178, 198);
        Color neck = new Color(56, 62, 78);

        // legs
        addBox(faces, -0.14, -0.95 + bob, -0.12, 0.24, 0.72, 0.24, 0, legSwing, bodyDark, edge);
        // Legs swing opposite each other; the swing is passed as the box yaw, so each leg turns
        // about its own vertical center axis.
        addBox(faces, 0.14, -0.95 + bob, -0.12, 0.24, 0.72, 0.24, 0, -legSwing, bodyDark, edge);

        // torso
        addBox(faces, 0.0, -0.22 + bob, -0.13, 0.50, 0.72, 0.26, 0, 0, bodyLight, edge);

        // arms
        addBox(faces, -0.37, -0.18 + bob, -0.12, 0.22, 0.68, 0.24, 0, -armSwing, bodyDark, edge);
        // The right arm swings opposite the left. The tool box that follows is pitched forward by
        // 0.48 rad plus the arm swing, rises and falls by a quarter of that swing, and uses
        // accentPrimary as its outline.
        addBox(faces, 0.37, -0.18 + bob, -0.12, 0.22, 0.68, 0.24, 0, armSwing, bodyDark, edge);

        // tool in hand
        addBox(faces,
            0.42,
            0.05 + bob - armSwing * 0.25,
            0.36,
            0.08, 0.08, 0.85,
            0.48 + armSwing,
            0.0,
            new Color(226, 232, 240, 235),
            accentPrimary);

        // head with slow scan rotation
        double headYaw = Math.sin(animTime * 1.1) * 0.14;
        // With cz = -0.25 and depth 0.5 the head is centered on z = 0, with its center at y = 0.77
        // + bob; headYaw turns it about that vertical axis.
        addBox(faces, 0.0, 0.52 + bob, -0.25, 0.50, 0.50, 0.50, 0, headYaw, bodyLight, edge);

        // white eyes
        double eyeZ = 0.26;
        // The eyes sit 0.26 in front of the head axis, just past the front face at 0.25. Each eye
        // spans 0.04 to 0.14 to one side of center and runs from the head's center height up 0.06.
        double eyeBottom = 0.77 + bob;
        double eyeTop = 0.83 + bob;
        double outer = 0.14;
        double inner = 0.04;

        // dx and dz are the turned forward offset. Each corner adds a sideways offset turned by
        // the same headYaw, matching the yaw convention in rotLocal.
        double dx = Math.sin(headYaw) * eyeZ;
        double dz = Math.cos(headYaw) * eyeZ;

        faces.add(SolidFace.of(
            new Vec3(dx - outer * Math.cos(headYaw), eyeBottom, dz + outer * Math.sin(headYaw)),
            new Vec3(dx - inner * Math.cos(headYaw), eyeBottom, dz + inner * Math.sin(headYaw)),
            new Vec3(dx - inner * Math.cos(headYaw), eyeTop, dz + inner * Math.sin(headYaw)),
            new Vec3(dx - outer * Math.cos(headYaw), eyeTop, dz + outer * Math.sin(headYaw)),
            Color.WHITE, neck));

        faces.add(SolidFace.of(
            new Vec3(dx + inner * Math.cos(headYaw), eyeBottom, dz - inner * Math.sin(headYaw)),
            new Vec3(dx + outer * Math.cos(headYaw), eyeBottom, dz - outer * Math.sin(headYaw)),
            new Vec3(dx + outer * Math.cos(headYaw), eyeTop, dz - outer * Math.sin(headYaw)),
            new Vec3(dx + inner * Math.cos(headYaw), eyeTop, dz - inner * Math.sin(headYaw)),
            Color.WHITE, neck));

        // cape with wind sway
        if (showCape && capeImg != null) {
            // The cape hangs just behind the torso's back face at z -0.13, as a chain of four
            // 0.255-unit segments, each starting where the previous one ended.
            double baseZ = -0.15;
            double topY = 0.49 + bob;
            double hw = 0.27;
            double hh = 0.255;
            double segments = 4;

            double z = baseZ;
            double y = topY;
            for (int i = 0; i < segments; i++) {
                // Each lower segment tilts further back, by 0.22 rad plus 0.07 per segment, and
                // its sway lags by 0.85 rad, so the ripple runs down the cape. At animTime 0,
                // segment 0 sits at 0.22 rad and segment 3 at 0.43 + 0.06*sin(-2.55), about 0.40.
                double angle = 0.22 + i * 0.07 + Math.sin(animTime * 3.8 - i * 0.85) * 0.06;
                double nz = z - Math.sin(angle) * hh;
                double ny = y - Math.cos(angle) * hh;

                Vec3 v0 = new Vec3(-hw, ny, nz);
                Vec3 v1 = new Vec3(hw, ny, nz);
                Vec3 v2 = new Vec3(hw, y, z);
                Vec3 v3 = new Vec3(-hw, y, z);

                // Each segment takes its quarter of the texture height, so the four slices tile
                // the whole image.
                float vTop = i / (float) segments;
                float vBottom = (i + 1) / (float) segments;
                faces.add(new TexturedFace(v0, v1, v2, v3, capeImg, 0f, 1f, vTop, vBottom));

                z = nz;
                y = ny;
            }
        }

        // wings with flap animation
        if (showWings && wingsImg != null) {
            // The wings hinge 0.07 units either side of center and span vertically from 0.82 down
            // to -0.45, both shifted by bob.
            double baseY = 0.82 + bob;
            double bottomY = -0.45 + bob;
            // The flap angle moves between 0.16 and 0.52 rad; a larger angle pulls the tip further
            // back and inward. At 0.34 the tip is about 1.06 units out and 0.31 behind the hinge.
            double flap = 0.34 + Math.sin(animTime * 3.0) * 0.18;
            double span = 1.05;
            double z = -0.14;

            for (int side = -1; side <= 1; side += 2) {
                double x0 = side * 0.07;
                double x1 = side * (0.07 + Math.cos(flap) * span);
                double z1 = z - Math.sin(flap) * span * 0.90;

                Vec3 v0 = new Vec3(x1, bottomY, z1);
                Vec3 v1 = new Vec3(x0, bottomY, z);
                Vec3 v2 = new Vec3(x0, baseY, z);
                Vec3 v3 = new Vec3(x1, baseY, z1);

                // each wing samples from its outer edge toward the texture center
                float uStart = side < 0 ? 0f : 1f;
                float uEnd = 0.5f;
                // The corners run outer-bottom, inner-bottom, inner-top, outer-top, so the wing on
                // negative x shows the image's left half and the other wing its right half.
                faces.add(new TexturedFace(v0, v1, v2, v3, wingsImg, uStart, uEnd, 0f, 1f));
            }
        }

        // accent orbit gems
        for (int i = 0; i < 3; i++) {
            // Three gems 120 degrees apart circle at radius 0.92, each bobbing with its own phase.
            double a = animTime * 1.4 + i * (Math.PI * 2.0 / 3.0);
            double rr = 0.92;
            double gx = Math.cos(a) * rr;
            double gz = Math.sin(a) * rr;
            double gy = 0.12 + Math.sin(animTime * 2.2 + i * 2.0) * 0.25;
            addOctahedron(faces, gx, gy, gz, 0.095, 0.17, animTime * 2.0 + i,
                new Color(accentPrimary.getRed(), accentPrimary.getGreen(), accentPrimary.getBlue(), 190), Color.WHITE);
        }

        // One sorted draw covers every face built above.
        drawSortedFaces(g2, faces, cx, cy, scale, cosY, sinY, cosP, sinP);
    }

    /**
     * The logo is a flat image that cannot be depth-sorted with faces. Faces are therefore split
     * into a back list, drawn before the logo, and a front list, drawn after it.
     */
    private void render3DCrystalEmblem(Graphics2D g2, int w, int h) {
        double cx = w * 0.5;
        double cy = h * 0.48;
        double scale = Math.min(w, h) * 0.17;

        double yaw = yawRad;
        double pitch = pitchRad;
        double cosY = Math.cos(yaw), sinY = Math.sin(yaw);
        double cosP = Math.cos(pitch), sinP = Math.sin(pitch);

        List<DrawableFace> backFaces = new ArrayList<>();
        List<DrawableFace> frontFaces = new ArrayList<>();

        // orbital ring
        int seg = 12;
        // Each of the twelve ring segments covers 0.65 of its 30-degree slot, which leaves gaps.
        // The ring turns at 0.65 rad/s and wobbles up and down by a sine.
        double ringR = 1.15;
        for (int i = 0; i < seg; i++) {
            double a0 = animTime * 0.65 + (Math.PI * 2.0 * i / seg);
            double a1 = animTime * 0.65 + (Math.PI * 2.0 * (i + 0.65) / seg);
            double ringY = Math.sin(a0 * 2.0 + animTime) * 0.08;

            Vec3 q0 = new Vec3(Math.cos(a0) * ringR, ringY - 0.04, Math.sin(a0) * ringR);
            Vec3 q1 = new Vec3(Math.cos(a1) * ringR, ringY - 0.04, Math.sin(a1) * ringR);
            Vec3 q2 = new Vec3(Math.cos(a1) * ringR, ringY + 0.04, Math.sin(a1) * ringR);
            Vec3 q3 = new Vec3(Math.cos(a0) * ringR, ringY + 0.04, Math.sin(a0) * ringR);
            Vec3 mid = new Vec3((q0.x + q1.x) * 0.5, ringY, (q0.z + q1.z) * 0.5);
            // A whole segment is placed by the projected depth of its midpoint; z below 0 is
            // farther than the origin, where the logo sits.
            Vec3 p = project(mid, cx, cy, scale, cosY, sinY, cosP, sinP);

            DrawableFace f = SolidFace.of(q0, q1, q2, q3,
                new Color(accentPrimary.getRed(), accentPrimary.getGreen(), accentPrimary.getBlue(), 155),
                Color.WHITE);
            if (p.z < 0) backFaces.add(f); else frontFaces.add(f);
        }

        // orbit gems
        for (int i = 0; i < 4; i++) {
            // Four gems a quarter turn apart orbit at radius 1.25, opposite to the ring's
            // direction; each gem is placed by the depth of its projected center.
            double a = -animTime * 1.25 + i * (Math.PI * 0.5);
            double gx = Math.cos(a) * 1.25;
            double gz = Math.sin(a) * 1.25;
            double gy = Math.sin(animTime * 2.0 + i * 1.6) * 0.42;

            Vec3 p = project(new Vec3(gx, gy, gz), cx, cy, scale, cosY, sinY, cosP, sinP);
            List<DrawableFace> bucket = p.z < 0 ? backFaces : frontFaces;

            addOctahedron(bucket, gx, gy, gz, 0.13, 0.24, animTime * 2.4 + i,
                new Color(accentSecondary.getRed(), accentSecondary.getGreen(), accentSecondary.getBlue(), 175), Color.WHITE);
        }

        // back half
        drawSortedFaces(g2, backFaces, cx, cy, scale, cosY, sinY, cosP, sinP);

        // logo core
        double logoFloat = Math.sin(animTime * 1.8) * 6.0;
        // pulse runs from 0.70 to 1.00, and logoFloat moves the logo up to 6 pixels up or down.
        double pulse = 0.85 + 0.15 * Math.sin(animTime * 2.5);
        int radius = (int) Math.round(Math.min(w, h) * 0.46 * pulse);

        RadialGradientPaint halo = new RadialGradientPaint(
            (float)cx, (float)(cy + logoFloat), radius * 0.72f,
            new float[]{0f, 1f},
            new Color[]{
                new Color(accentPrimary.getRed(), accentPrimary.getGreen(), accentPrimary.getBlue(), 75),
                new Color(0, 0, 0, 0)
            });
        g2.setPaint(halo);
        g2.fill(new Ellipse2D.Double(cx - radius * 0.72, cy + logoFloat - radius * 0.72, radius * 1.44, radius * 1.44));

        if (logoImg != null) {
            // The logo width follows |cos(yaw * 0.45)| but never drops below 22 percent, which
            // squashes the flat image to imitate turning. Radius 120 gives widths from 26 to 120
            // pixels.
            double swingX = Math.abs(Math.cos(yaw * 0.45));
            int drawW = (int) Math.round(radius * Math.max(0.22, swingX));
            g2.drawImage(logoImg,
                (int) (cx - drawW * 0.5),
                (int) (cy + logoFloat - radius * 0.5),
                drawW, radius, null);
        }

        // front half
        drawSortedFaces(g2, frontFaces, cx, cy, scale, cosY, sinY, cosP, sinP);
    }

    /**
     * Painter's algorithm: project every corner, average the four depths of each face, and draw in
     * ascending depth, farthest first. List.sort is stable, so faces with equal depth keep their
     * insertion order.
     */
    private void drawSortedFaces(Graphics2D g2, List<DrawableFace> faces,
                                 double cx, double cy, double scale,
                                 double cosY, double sinY, double cosP, double sinP) {

        List<ProjectedFace> projected = new ArrayList<>(faces.size());
        for (DrawableFace face : faces) {
            Vec3 q0 = project(face.v0(), cx, cy, scale, cosY, sinY, cosP, sinP);
            Vec3 q1 = project(face.v1(), cx, cy, scale, cosY, sinY, cosP, sinP);
            Vec3 q2 = project(face.v2(), cx, cy, scale, cosY, sinY, cosP, sinP);
            Vec3 q3 = project(face.v3(), cx, cy, scale, cosY, sinY, cosP, sinP);
            double avgZ = (q0.z + q1.z + q2.z + q3.z) * 0.25;
            projected.add(new ProjectedFace(face, q0, q1, q2, q3, avgZ));
        }

        projected.sort(Comparator.comparingDouble(pf -> pf.avgZ));

        for (ProjectedFace pf : projected) {
            pf.face.draw(g2, pf.q0, pf.q1, pf.q2, pf.q3);
        }
    }

    /**
     * Rotates about Y by yaw, then about X by pitch, then applies perspective from a camera 4.6
     * units out on +z; screen y is flipped so model up is screen up. The divisor is floored at
     * 0.8, so persp reaches at most 5.75 once z2 is 3.8 or more; z2 = 0 gives 1, and z2 = 1 gives
     * about 1.28.
     */
    private static Vec3 project(Vec3 v,
                                double cx, double cy, double scale,
                                double cosY, double sinY,
                                double cosP, double sinP) {
        double x1 = v.x * cosY + v.z * sinY;
        double z1 = -v.x * sinY + v.z * cosY;
        double y1 = v.y * cosP - z1 * sinP;
        double z2 = v.y * sinP + z1 * cosP;

        double camDist = 4.6;
        double persp = camDist / Math.max(0.8, camDist - z2);
        double sx = cx + x1 * scale * persp;
        double sy = cy - y1 * scale * persp;
        return new Vec3(sx, sy, z2);
    }

    /**
     * Adds the six faces of a box centered in X at cx, rotated by pitch and then yaw about its own
     * center. Each local face gets a fixed shade rather than lighting that depends on the view.
     */
    private static void addBox(List<DrawableFace> out,
                               double cx, double cy, double cz,
                               double w, double h, double d,
                               double pitch, double yaw,
                               Color side, Color edge) {

        double hw = w * 0.5;
        double hh = h * 0.5;
        double hd = d * 0.5;

        // pivot at the box center; (cx, cy, cz) is the box's bottom/back corner in Y and Z
        double pivotY = cy + h * 0.5;
        double pivotZ = cz + hd;

        Vec3[] vtx = new Vec3[]{
            rotLocal(-hw, -hh, -hd, pitch, yaw, cx, pivotY, pivotZ),
            rotLocal( hw, -hh, -hd, pitch, yaw, cx, pivotY, pivotZ),
            rotLocal( hw,  hh, -hd, pitch, yaw, cx, pivotY, pivotZ),
            rotLocal(-hw,  hh, -hd, pitch, yaw, cx, pivotY, pivotZ),
            rotLocal(-hw, -hh,  hd, pitch, yaw, cx, pivotY, pivotZ),
            rotLocal( hw, -hh,  hd, pitch, yaw, cx, pivotY, pivotZ),
            rotLocal( hw,  hh,  hd, pitch, yaw, cx, pivotY, pivotZ),
            rotLocal(-hw,  hh,  hd, pitch, yaw, cx, pivotY, pivotZ)
        };

        // The -Z face and the underside use the 0.72 shade, and the +Z face keeps the base color.
        // The top is brightened by 1.24, and both X sides use the 0.82 shade.
        Color top = brighten(side, 1.24f);
        Color bottom = darken(side, 0.82f);
        Color left = darken(side, 0.72f);

        out.add(SolidFace.of(vtx[0], vtx[1], vtx[2], vtx[3], left, edge));
        out.add(SolidFace.of(vtx[4], vtx[5], vtx[6], vtx[7], side, edge));
        out.add(SolidFace.of(vtx[3], vtx[2], vtx[6], vtx[7], top, edge));
        out.add(SolidFace.of(vtx[0], vtx[1], vtx[5], vtx[4], left, edge));
        out.add(SolidFace.of(vtx[0], vtx[3], vtx[7], vtx[4], bottom, edge));
        out.add(SolidFace.of(vtx[1], vtx[2], vtx[6], vtx[5], bottom, edge));
    }

    /**
     * h is the distance from the center to each apex, so a gem is 2h tall and 2r wide.
     */
    private static void addOctahedron(List<DrawableFace> out,
                                      double cx, double cy, double cz,
                                      double r, double h,
                                      double spin,
                                      Color base,
                                      Color edge) {
        // ring corners rotated by spin, in quarter-turn steps
        double[] offX = {Math.cos(spin) * r, -Math.sin(spin) * r, -Math.cos(spin) * r, Math.sin(spin) * r};
        double[] offZ = {Math.sin(spin) * r, Math.cos(spin) * r, -Math.sin(spin) * r, -Math.cos(spin) * r};

        Vec3 top = new Vec3(cx, cy + h, cz);
        Vec3 bottom = new Vec3(cx, cy - h, cz);

        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            Vec3 a = new Vec3(cx + offX[i], cy, cz + offZ[i]);
            Vec3 b = new Vec3(cx + offX[next], cy, cz + offZ[next]);
            // Triangles are stored as four-vertex faces by repeating the apex. Upper faces are
            // brightened by 1.15 and lower ones darkened by 0.85; no faces are culled, so winding
            // order does not change what is drawn.
            out.add(SolidFace.of(a, b, top, top, brighten(base, 1.15f), edge));
            out.add(SolidFace.of(b, a, bottom, bottom, darken(base, 0.85f), edge));
        }
    }

    /**
     * Rotates a local offset about X by pitch, then about Y by yaw with the same sign convention
     * as project, and finally translates it by (tx, ty, tz).
     */
    private static Vec3 rotLocal(double x, double y, double z,
                                 double pitch, double yaw,
                                 double tx, double ty, double tz) {

        double y1 = y * Math.cos(pitch) - z * Math.sin(pitch);
        double z1 = y * Math.sin(pitch) + z * Math.cos(pitch);

        double x2 = x * Math.cos(yaw) + z1 * Math.sin(yaw);
        double z2 = -x * Math.sin(yaw) + z1 * Math.cos(yaw);

        return new Vec3(tx + x2, ty + y1, tz + z2);
    }

    /**
     * Scales each RGB channel up, clamps at 255 and keeps alpha; 42 * 1.24 = 52.08 rounds to 52,
     * and 226 * 1.24 clamps to 255.
     */
    private static Color brighten(Color c, float f) {
        return new Color(
            Math.min(255, Math.round(c.getRed() * f)),
            Math.min(255, Math.round(c.getGreen() * f)),
            Math.min(255, Math.round(c.getBlue() * f)),
            c.getAlpha());
    }

    /**
     * Scales each RGB channel down and keeps alpha; 42 * 0.72 = 30.24 rounds to 30.
     */
    private static Color darken(Color c, float f) {
        return new Color(
            Math.max(0, Math.round(c.getRed() * f)),
            Math.max(0, Math.round(c.getGreen() * f)),
            Math.max(0, Math.round(c.getBlue() * f)),
            c.getAlpha());
    }

    /**
     * A face with four model-space corners; draw receives the same corners after projection, in
     * the same order.
     */
    private interface DrawableFace {
        Vec3 v0();
        Vec3 v1();
        Vec3 v2();
        Vec3 v3();
        void draw(Graphics2D g2, Vec3 q0, Vec3 q1, Vec3 q2, Vec3 q3);
    }

    /**
     * Pairs a face with its projected corners and the mean depth used as the sort key.
     */
    private record ProjectedFace(DrawableFace face, Vec3 q0, Vec3 q1, Vec3 q2, Vec3 q3, double avgZ) {}

    /**
     * A flat-filled quad with an optional outline.
     */
    private record SolidFace(Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3, Color fill, Color edge) implements DrawableFace {
        static SolidFace of(Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3, Color fill, Color edge) {
            return new SolidFace(v0, v1, v2, v3, fill, edge);
        }

        @Override
        public void draw(Graphics2D g2, Vec3 q0, Vec3 q1, Vec3 q2, Vec3 q3) {
            Path2D.Double p = new Path2D.Double();
            p.moveTo(q0.x, q0.y);
            p.lineTo(q1.x, q1.y);
            p.lineTo(q2.x, q2.y);
            p.lineTo(q3.x, q3.y);
            p.closePath();

            g2.setColor(fill);
            g2.fill(p);

            if (edge != null) {
                g2.setStroke(new BasicStroke(0.95f));
                // The outline uses the edge color at alpha 120, whatever alpha the edge color had,
                // and a null edge skips it. The 0.95 stroke set here stays on the Graphics for
                // later drawing in the same paint.
                g2.setColor(new Color(edge.getRed(), edge.getGreen(), edge.getBlue(), 120));
                g2.draw(p);
            }
        }
    }

    /**
     * A quad textured from the image region u0..u1 by v0Tex..v1Tex, given as fractions of the
     * image size.
     */
    private record TexturedFace(Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3,
                                BufferedImage img,
                                float u0, float u1,
                                float v0Tex, float v1Tex) implements DrawableFace {

        @Override
        public void draw(Graphics2D g2, Vec3 q0, Vec3 q1, Vec3 q2, Vec3 q3) {
            if (img == null) return;

            float tw = img.getWidth();
            float th = img.getHeight();

            // q0 takes (u0, v1Tex), q1 (u1, v1Tex), q2 (u1, v0Tex) and q3 (u0, v0Tex). The first
            // two corners thus take the region's bottom and the last two its top, where v = 0 is
            // the image's top row.
            double u0i = u0 * tw;
            double v0i = v1Tex * th;
            double u1i = u1 * tw;
            double v1i = v1Tex * th;
            double u2i = u1 * tw;
            double v2i = v0Tex * th;
            double u3i = u0 * tw;
            double v3i = v0Tex * th;

            // split the quad into two affine-mapped triangles
            drawTexturedTriangle(g2, img,
                u0i, v0i, u1i, v1i, u2i, v2i,
                q0.x, q0.y, q1.x, q1.y, q2.x, q2.y);

            drawTexturedTriangle(g2, img,
                u0i, v0i, u2i, v2i, u3i, v3i,
                q0.x, q0.y, q2.x, q2.y, q3.x, q3.y);
        }

        /**
         * Solves the affine transform that sends the three texture points onto the three screen
         * points. It then clips to the screen triangle and draws the whole image through that
         * transform, so only the triangle shows.
         */
        private static void drawTexturedTriangle(Graphics2D g2, BufferedImage img,
                                                 double tu0, double tv0, double tu1, double tv1, double tu2, double tv2,
                                                 double dx0, double dy0, double dx1, double dy1, double dx2, double dy2) {

            double du1 = tu1 - tu0;
            double dv1 = tv1 - tv0;
            double du2 = tu2 - tu0;
            double dv2 = tv2 - tv0;

            // A texture triangle with near-zero area has no inverse, so it is skipped.
            double det = du1 * dv2 - du2 * dv1;
            if (Math.abs(det) < 0.0001) return;

            double dX1 = dx1 - dx0;
            double dY1 = dy1 - dy0;
            double dX2 = dx2 - dx0;
            double dY2 = dy2 - dy0;

            // Avoid nearly degenerate destination triangle gaps.
            double dstArea2 = dX1 * dY2 - dX2 * dY1;
            // The value is twice the screen area, so triangles under 0.75 square pixels are
            // dropped.
            if (Math.abs(dstArea2) < 1.5) return;

            // Each row solves screen edge = M * texture edge using the inverse of the texture edge
            // matrix; the translation then puts texture point 0 exactly on screen point 0.
            double m00 = (dX1 * dv2 - dX2 * dv1) / det;
            double m01 = (du1 * dX2 - du2 * dX1) / det;
            double m02 = dx0 - m00 * tu0 - m01 * tv0;

            double m10 = (dY1 * dv2 - dY2 * dv1) / det;
            double m11 = (du1 * dY2 - du2 * dY1) / det;
            double m12 = dy0 - m10 * tu0 - m11 * tv0;

            Shape oldClip = g2.getClip();
            Composite oldComp = g2.getComposite();

            Path2D.Double clip = new Path2D.Double();
            clip.moveTo(dx0, dy0);
            clip.lineTo(dx1, dy1);
            clip.lineTo(dx2, dy2);
            clip.closePath();

            // clip intersects with the existing clip. Clip and composite are both restored
            // afterward, so later faces draw unaffected.
            g2.clip(clip);
            g2.setComposite(AlphaComposite.SrcOver);
            // AffineTransform takes its entries column by column: m00, m10, m01, m11, m02, m12.
            g2.drawImage(img, new AffineTransform(m00, m10, m01, m11, m02, m12), null);
            g2.setComposite(oldComp);
            g2.setClip(oldClip);
        }
    }
}
