/*
 * Draws a square ARGB icon consisting of a dark gradient rounded badge with a lighter gradient
 * outline. Inside it goes either the bundled logo, scaled into a padded box, or, when the logo is
 * absent or unreadable, an open arc with a small glyph. writeIco encodes that image as PNG and
 * wraps it in a single-entry ICO container. main writes a 64-pixel icon to the path given as its
 * first argument, creating parent directories first.
 */
package dev.clarity.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Generates the Windows .ico for Clarity as a rounded-square launcher badge,
 * using the bundled logo when present and a drawn arc glyph otherwise.
 */
public final class IconGenerator {
    private IconGenerator() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            throw new IllegalArgumentException("Usage: IconGenerator <output.ico>");
        }
        Path output = Path.of(args[0]);
        // A bare file name has no parent, so nothing is created then.
        if (output.getParent() != null) {
            Files.createDirectories(output.getParent());
        }
        writeIco(output, 64);
        System.out.println("Generated icon: " + output.toAbsolutePath());
    }

    public static BufferedImage renderIconImage(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // All geometry scales with size; for 64 the inset is 3.84, the badge 56.32 wide and the
        // corner radius 17.92.
        float inset = size * 0.06f;
        float badgeSize = size - inset * 2f;
        float radius = size * 0.28f;
        g.setPaint(new GradientPaint(
                inset, inset, new Color(13, 16, 23),
                size - inset, size - inset, new Color(5, 7, 11)));
        g.fill(new RoundRectangle2D.Float(inset, inset, badgeSize, badgeSize, radius, radius));
        g.setPaint(new GradientPaint(
                inset, inset, new Color(226, 232, 240, 215),
                size - inset, size - inset, new Color(148, 163, 184, 195)));
        // For 64 the outline width is 2.88; the 1.5 floor only applies below about 34 pixels.
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.045f)));
        // The outline is moved in half a pixel and shrunk by one so the stroke sits inside the
        // filled badge.
        g.draw(new RoundRectangle2D.Float(inset + 0.5f, inset + 0.5f, badgeSize - 1f, badgeSize - 1f, radius, radius));

        BufferedImage logo = null;
        // A missing resource gives a null stream and read errors are ignored; ImageIO.read can
        // also return null, and all of these lead to the drawn fallback.
        try (InputStream in = IconGenerator.class.getResourceAsStream("/assets/logo.png")) {
            if (in != null) {
                logo = ImageIO.read(in);
            }
        } catch (IOException ignored) {
        }
        if (logo != null) {
            // For 64 the padding is round(8.96) = 9 and the logo is drawn 46 pixels square; the
            // floor of 8 keeps it visible at tiny sizes.
            int pad = Math.round(size * 0.14f);
            int draw = Math.max(8, size - pad * 2);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(logo, pad, pad, draw, draw, null);
        } else {
            float arcInset = size * 0.22f;
            float arcSize = size - arcInset * 2f;
            g.setStroke(new BasicStroke(Math.max(2f, size * 0.09f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setPaint(new GradientPaint(
                    arcInset, arcInset, new Color(226, 232, 240),
                    size - arcInset, size - arcInset, new Color(148, 163, 184)));
            // The arc starts at 42 degrees and sweeps 276, leaving an 84-degree gap centred on the
            // right side, where the glyph is placed.
            g.draw(new Arc2D.Float(arcInset, arcInset, arcSize, arcSize, 42f, 276f, Arc2D.OPEN));
            Font font = new Font("Segoe UI", Font.BOLD, Math.round(size * 0.34f));
            g.setFont(font);
            g.setColor(Color.WHITE);
            FontMetrics metrics = g.getFontMetrics();
            // Uses a middle dot when the font cannot show the star character.
            String text = font.canDisplay('\u2726') ? "\u2726" : "\u00b7";
            // Centres the glyph horizontally at 69% of the width, e.g. x = 44 minus half its width
            // for 64.
            int textX = Math.round(size * 0.69f) - (metrics.stringWidth(text) / 2);
            // Centres the glyph vertically by placing the baseline one ascent below the top of a
            // line-height box centred in the image.
            int textY = ((size - metrics.getHeight()) / 2) + metrics.getAscent();
            g.drawString(text, textX, textY);
        }
        g.dispose();
        return image;
    }

    public static void writeIco(Path output, int size) throws IOException {
        BufferedImage image = renderIconImage(size);
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", pngBytes);
        byte[] png = pngBytes.toByteArray();

        // ICONDIR header (6 bytes) + one ICONDIRENTRY (16 bytes), little-endian, followed by the PNG payload
        ByteArrayOutputStream ico = new ByteArrayOutputStream(6 + 16 + png.length);
        DataOutputStream out = new DataOutputStream(ico);
        // DataOutputStream writes big-endian, so every multi-byte field is byte-reversed to get
        // the little-endian order ICO requires; these three fields are reserved, type 1 (icon) and
        // image count 1.
        out.writeShort(Short.reverseBytes((short) 0));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        // Width and height are one byte each, where 0 stands for 256; any size of 256 or more is
        // written as 0.
        out.writeByte(size >= 256 ? 0 : size);
        out.writeByte(size >= 256 ? 0 : size);
        // Colour count 0 (no palette), then a reserved byte.
        out.writeByte(0);
        out.writeByte(0);
        // One colour plane at 32 bits per pixel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 32));
        // Payload length, then its offset: 22, directly after the header and single entry.
        out.writeInt(Integer.reverseBytes(png.length));
        out.writeInt(Integer.reverseBytes(6 + 16));
        out.write(png);
        out.flush();
        Files.write(output, ico.toByteArray());
    }
}
