package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;

/** The PNG pictures StubServer hands out: map stand-ins, user icons, placeholder photos, route sketches. */
final class Pictures {
    private Pictures() {}

    /** A labelled point drawn on a map: kind 'p' place, 'b' bus stop, 'm' marker from the URL. */
    static final class Mark {
        final double lat, lon; final String label; final char kind;
        Mark(double lat, double lon, String label, char kind) { this.lat = lat; this.lon = lon; this.label = label; this.kind = kind; }
    }

    /** Web-Mercator world pixel x of a longitude at a zoom (world = 256 * 2^zoom px wide). */
    static double worldX(double lon, int zoom) { return (lon + 180) / 360 * 256 * Math.pow(2, zoom); }

    static double worldY(double lat, int zoom) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
    }

    /**
     * A w x h map stand-in centred on (lat, lon): light background, a grid fixed in world pixels
     * (every 64 px, so neighbouring tiles line up), the given marks, and the centre written on it.
     */
    static byte[] map(double lat, double lon, int zoom, int w, int h, List<Mark> marks) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img, new Color(0xF2EFE6));
        if (Double.isNaN(lat) || Double.isNaN(lon) || Double.isInfinite(lat) || Double.isInfinite(lon)) {
            g.setColor(Color.GRAY);
            g.drawString("no position", 4, 14);
            return png(img, g);
        }
        double left = worldX(lon, zoom) - w / 2.0, top = worldY(lat, zoom) - h / 2.0;
        g.setColor(new Color(0xD8D4C8));
        for (double x = Math.ceil(left / 64) * 64; x < left + w; x += 64) g.drawLine((int) (x - left), 0, (int) (x - left), h);
        for (double y = Math.ceil(top / 64) * 64; y < top + h; y += 64) g.drawLine(0, (int) (y - top), w, (int) (y - top));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        for (Mark m : marks) {
            int x = (int) Math.round(worldX(m.lon, zoom) - left), y = (int) Math.round(worldY(m.lat, zoom) - top);
            if (x < -40 || y < -10 || x > w + 40 || y > h + 10) continue;
            if (m.kind == 'b') { g.setColor(new Color(0x2060C0)); g.fillRect(x - 3, y - 3, 7, 7); }
            else if (m.kind == 'm') { g.setColor(new Color(0xD02020)); g.fillOval(x - 5, y - 5, 11, 11); }
            else { g.setColor(new Color(0x208040)); g.fillOval(x - 3, y - 3, 7, 7); }
            if (zoom >= 14 && m.label != null) g.drawString(m.label, x + 5, y - 3);
        }
        g.setColor(new Color(0x606060));
        g.drawLine(w / 2 - 4, h / 2, w / 2 + 4, h / 2);
        g.drawLine(w / 2, h / 2 - 4, w / 2, h / 2 + 4);
        g.drawString(String.format(java.util.Locale.ROOT, "%.5f,%.5f z%d", lat, lon, zoom), 2, h - 3);
        return png(img, g);
    }

    /** A 64 x 64 round icon with the user's initial, coloured by id. */
    static byte[] icon(long id, String name) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img, Color.WHITE);
        g.setColor(Color.getHSBColor((id * 0.137f) % 1f, 0.55f, 0.85f));
        g.fillOval(2, 2, 60, 60);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 34));
        String s = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        g.drawString(s, 32 - g.getFontMetrics().stringWidth(s) / 2, 44);
        return png(img, g);
    }

    /** A 320 x 240 placeholder photo (for the seeded photos) with its caption. */
    static byte[] photo(String caption, long seed) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img, Color.WHITE);
        Color a = Color.getHSBColor((seed * 0.21f) % 1f, 0.4f, 0.95f), b = Color.getHSBColor((seed * 0.21f + 0.3f) % 1f, 0.5f, 0.6f);
        g.setPaint(new java.awt.GradientPaint(0, 0, a, 0, 240, b));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(caption, 10, 225);
        return png(img, g);
    }

    /** A 240 x 180 sketch of a route (points as {lat, lon, ...}) scaled to fit. */
    static byte[] route(List<double[]> pts, String caption) {
        BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img, new Color(0xF2EFE6));
        double minLa = 90, maxLa = -90, minLo = 180, maxLo = -180;
        for (double[] p : pts) { minLa = Math.min(minLa, p[0]); maxLa = Math.max(maxLa, p[0]); minLo = Math.min(minLo, p[1]); maxLo = Math.max(maxLo, p[1]); }
        double kx = Math.cos(Math.toRadians((minLa + maxLa) / 2));   // keep the aspect roughly right
        double span = Math.max(Math.max((maxLo - minLo) * kx / 220, (maxLa - minLa) / 150), 1e-6);
        g.setColor(new Color(0xD02020));
        g.setStroke(new BasicStroke(2));
        int px = 0, py = 0;
        for (int i = 0; i < pts.size(); i++) {
            int x = 10 + (int) ((pts.get(i)[1] - minLo) * kx / span), y = 160 - (int) ((pts.get(i)[0] - minLa) / span);
            if (i > 0) g.drawLine(px, py, x, y); else g.fillOval(x - 3, y - 3, 7, 7);
            px = x; py = y;
        }
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.drawString(caption, 4, 176);
        return png(img, g);
    }

    /** Uploaded bytes turned into PNG if ImageIO can read them; otherwise null. */
    static byte[] toPng(byte[] raw) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(raw));
            if (img == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Graphics2D start(BufferedImage img, Color bg) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return g;
    }

    private static byte[] png(BufferedImage img, Graphics2D g) {
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
