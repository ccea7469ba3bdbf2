/*
 * Helper of the stand-in for the phone's camera (StandInCamera): parses the JSR-135 snapshot type
 * string, draws the generated picture (a small moving scene with the time written on it) and encodes
 * it as JPEG or PNG with javax.imageio. Needs no display and no fonts: the text is drawn with a
 * built-in 5x7 pixel font, so it works with java.awt.headless=true.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Turns a JSR-135 snapshot type string into a Request and produces the encoded picture for a
 * snapshot. parse splits the string on '&' into key=value pairs and keeps encoding, width, height
 * and quality; it fills in a missing side at 4:3 and throws MediaException for a malformed pair,
 * an unknown encoding, or a side outside 1..MAX_SIDE, while quality is clamped to 1..100 instead
 * of being refused. snapshot then draws a synthetic scene into an array of 0xRRGGBB pixels and
 * writes three text lines on it with the built-in 5x7 font. It encodes that array with the first
 * ImageIO writer found for the format, setting the compression quality only for JPEG.
 */
final class StandInCameraPicture {

    static final String PNG = "png";
    static final String JPEG = "jpeg";

    /** Size of a snapshot whose type names no size (as for getSnapshot(null)). */
    static final int DEFAULT_WIDTH = 640;
    static final int DEFAULT_HEIGHT = 480;

    /** Largest side a snapshot may have; larger requests are refused with MediaException. */
    static final int MAX_SIDE = 4096;

    static final int DEFAULT_QUALITY = 85;

    private StandInCameraPicture() {
    }

    /** What a snapshot type string asks for. */
    static final class Request {
        String format = PNG;
        int width;
        int height;
        int quality = DEFAULT_QUALITY;
    }

    /**
     * Parses a JSR-135 image type such as "encoding=jpeg&amp;width=640&amp;height=480&amp;quality=100".
     * null or "" asks for the default: PNG at DEFAULT_WIDTH x DEFAULT_HEIGHT. Encodings "png", "jpeg"
     * and "jpg" are understood, with or without an "image/" prefix; no encoding means PNG. A missing
     * width or height follows from the other at 4:3. Parameters other than encoding, width, height
     * and quality are ignored. Anything not of the form key=value, an unknown encoding or a bad size
     * is refused with MediaException, as a phone refuses a type it does not support.
     */
    static Request parse(String type) throws MediaException {
        Request r = new Request();
        int width = -1;
        int height = -1;
        if (type != null && type.length() > 0) {
            int start = 0;
            while (start <= type.length()) {
                int end = type.indexOf('&', start);
                if (end < 0) {
                    end = type.length();
                }
                String part = type.substring(start, end).trim();
                start = end + 1;
                if (part.length() == 0) {
                    continue;
                }
                int eq = part.indexOf('=');
                if (eq <= 0) {
                    throw new MediaException("Unsupported image type: " + type);
                }
                String key = part.substring(0, eq).trim().toLowerCase();
                String value = part.substring(eq + 1).trim();
                if (key.equals("encoding")) {
                    r.format = encodingOf(value, type);
                } else if (key.equals("width")) {
                    width = sideOf(value, type);
                } else if (key.equals("height")) {
                    height = sideOf(value, type);
                } else if (key.equals("quality")) {
                    r.quality = qualityOf(value, type);
                }
            }
        }
        if (width < 0 && height < 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        } else if (width < 0) {
            width = Math.max(1, Math.min(MAX_SIDE, height * 4 / 3));
        } else if (height < 0) {
            height = Math.max(1, Math.min(MAX_SIDE, width * 3 / 4));
        }
        r.width = width;
        r.height = height;
        return r;
    }

    private static String encodingOf(String value, String type) throws MediaException {
        String v = value.toLowerCase();
        if (v.startsWith("image/")) {
            v = v.substring("image/".length());
        }
        if (v.equals("png")) {
            return PNG;
        }
        if (v.equals("jpeg") || v.equals("jpg")) {
            return JPEG;
        }
        throw new MediaException("Unsupported snapshot encoding: " + value + " in " + type);
    }

    private static int sideOf(String value, String type) throws MediaException {
        int n;
        try {
            n = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new MediaException("Bad snapshot size: " + value + " in " + type);
        }
        if (n <= 0 || n > MAX_SIDE) {
            throw new MediaException("Unsupported snapshot size: " + value + " in " + type);
        }
        return n;
    }

    private static int qualityOf(String value, String type) throws MediaException {
        int n;
        try {
            n = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new MediaException("Bad snapshot quality: " + value + " in " + type);
        }
        return Math.max(1, Math.min(100, n));
    }

    /** The picture as asked, encoded. */
    static byte[] snapshot(Request r, long millis, int number) throws MediaException {
        // Unlike a real phone camera, whose snapshot shows what the lens sees, this picture comes
        // only from the request, millis and number, so the same arguments give the same pixels.
        int[] rgb = new int[r.width * r.height];
        String[] lines = {
                "STAND-IN CAMERA",
                dateTime(millis),
                "#" + number + " " + r.width + "X" + r.height + " " + r.format };
        render(rgb, r.width, r.height, millis, lines);
        return encode(rgb, r.width, r.height, r.format, r.quality);
    }

    static String dateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static byte[] encode(int[] rgb, int w, int h, String format, int quality) throws MediaException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        Iterator writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext()) {
            throw new MediaException("No " + format + " encoder");
        }
        ImageWriter writer = (ImageWriter) writers.next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
            try {
                writer.setOutput(out);
                ImageWriteParam param = writer.getDefaultWriteParam();
                if (JPEG.equals(format) && param.canWriteCompressed()) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality(quality / 100f);
                }
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new MediaException("Snapshot encoding failed: " + e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- the scene

    /**
     * Draws the scene into rgb (w*h pixels, 0xRRGGBB): a sky with a sun that crosses it every 20
     * seconds over a chequered ground that moves toward the viewer, and the given text lines in the
     * upper left corner on a darkened band.
     */
    static void render(int[] rgb, int w, int h, long millis, String[] lines) {
        // The scene repeats every 600000 ms because t stays between 0 and just under 600 seconds.
        // The sun's x position cycles every 20 s: t = 25 puts it at 0.1 + 0.8 * 0.25, which is 30%
        // of the width. The ground tiles shift by t * 2 in units of z/4.
        double t = (millis % 600000L) / 1000.0;
        int horizon = h * 11 / 20;
        double sunX = w * (0.1 + 0.8 * ((t / 20.0) % 1.0));
        double sunY = horizon * 0.6;
        double sunR = Math.max(2, Math.min(w, h) / 10.0);
        double glowR = sunR * 1.8;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            if (y < horizon) {
                double f = (double) y / horizon;
                int skyR = (int) (40 + 130 * f);
                int skyG = (int) (90 + 115 * f);
                int skyB = (int) (170 + 65 * f);
                double dy = y - sunY;
                for (int x = 0; x < w; x++) {
                    double dx = x - sunX;
                    double d = Math.sqrt(dx * dx + dy * dy);
                    if (d < sunR) {
                        rgb[row + x] = 0xFFE678;
                    } else if (d < glowR) {
                        double g = (glowR - d) / (glowR - sunR) * 0.6;
                        rgb[row + x] = mix(skyR, skyG, skyB, 255, 240, 170, g);
                    } else {
                        rgb[row + x] = (skyR << 16) | (skyG << 8) | skyB;
                    }
                }
            } else {
                double dy = y - horizon + 1;
                double z = 8.0 * h / dy;
                int zi = (int) Math.floor(z / 4.0 - t * 2.0);
                double fog = Math.min(1.0, z / (6.0 * h));
                for (int x = 0; x < w; x++) {
                    double wx = (x - w / 2.0) * z / w;
                    int tile = (zi + (int) Math.floor(wx / 4.0)) & 1;
                    int r = tile == 0 ? 60 : 95;
                    int g = tile == 0 ? 140 : 175;
                    int b = tile == 0 ? 60 : 85;
                    rgb[row + x] = mix(r, g, b, 170, 205, 235, fog);
                }
            }
        }
        if (lines != null && lines.length > 0) {
            int scale = Math.max(1, Math.min(w, h) / 120);
            int lineHeight = (GLYPH_H + 3) * scale;
            int longest = 0;
            for (int i = 0; i < lines.length; i++) {
                longest = Math.max(longest, lines[i].length());
            }
            int boxW = Math.min(w, (longest * (GLYPH_W + 1) + 4) * scale);
            int boxH = Math.min(h, lines.length * lineHeight + 3 * scale);
            darken(rgb, w, h, 0, 0, boxW, boxH);
            for (int i = 0; i < lines.length; i++) {
                drawText(rgb, w, h, lines[i], 2 * scale, 2 * scale + i * lineHeight, scale, 0xFFFFFF);
            }
        }
    }

    private static int mix(int r1, int g1, int b1, int r2, int g2, int b2, double f) {
        int r = (int) (r1 + (r2 - r1) * f);
        int g = (int) (g1 + (g2 - g1) * f);
        int b = (int) (b1 + (b2 - b1) * f);
        return (r << 16) | (g << 8) | b;
    }

    private static void darken(int[] rgb, int w, int h, int x0, int y0, int bw, int bh) {
        for (int y = Math.max(0, y0); y < Math.min(h, y0 + bh); y++) {
            for (int x = Math.max(0, x0); x < Math.min(w, x0 + bw); x++) {
                int p = rgb[y * w + x];
                rgb[y * w + x] = ((p >> 2) & 0x3F3F3F);
            }
        }
    }

    // ------------------------------------------------------------ 5x7 pixel font

    private static final int GLYPH_W = 5;
    private static final int GLYPH_H = 7;

    private static final String GLYPH_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ:-./#?";

    /** One string of 7 rows x 5 columns per character of GLYPH_CHARS, '1' = ink. */
    private static final String[] GLYPHS = {
            "01110" + "10001" + "10011" + "10101" + "11001" + "10001" + "01110", // 0
            "00100" + "01100" + "00100" + "00100" + "00100" + "00100" + "01110", // 1
            "01110" + "10001" + "00001" + "00010" + "00100" + "01000" + "11111", // 2
            "11111" + "00010" + "00100" + "00010" + "00001" + "10001" + "01110", // 3
            "00010" + "00110" + "01010" + "10010" + "11111" + "00010" + "00010", // 4
            "11111" + "10000" + "11110" + "00001" + "00001" + "10001" + "01110", // 5
            "00110" + "01000" + "10000" + "11110" + "10001" + "10001" + "01110", // 6
            "11111" + "00001" + "00010" + "00100" + "01000" + "01000" + "01000", // 7
            "01110" + "10001" + "10001" + "01110" + "10001" + "10001" + "01110", // 8
            "01110" + "10001" + "10001" + "01111" + "00001" + "00010" + "01100", // 9
            "01110" + "10001" + "10001" + "11111" + "10001" + "10001" + "10001", // A
            "11110" + "10001" + "10001" + "11110" + "10001" + "10001" + "11110", // B
            "01110" + "10001" + "10000" + "10000" + "10000" + "10001" + "01110", // C
            "11100" + "10010" + "10001" + "10001" + "10001" + "10010" + "11100", // D
            "11111" + "10000" + "10000" + "11110" + "10000" + "10000" + "11111", // E
            "11111" + "10000" + "10000" + "11110" + "10000" + "10000" + "10000", // F
            "01110" + "10001" + "10000" + "10111" + "10001" + "10001" + "01111", // G
            "10001" + "10001" + "10001" + "11111" + "10001" + "10001" + "10001", // H
            "01110" + "00100" + "00100" + "00100" + "00100" + "00100" + "01110", // I
            "00111" + "00010" + "00010" + "00010" + "00010" + "10010" + "01100", // J
            "10001" + "10010" + "10100" + "11000" + "10100" + "10010" + "10001", // K
            "10000" + "10000" + "10000" + "10000" + "10000" + "10000" + "11111", // L
            "10001" + "11011" + "10101" + "10101" + "10001" + "10001" + "10001", // M
            "10001" + "10001" + "11001" + "10101" + "10011" + "10001" + "10001", // N
            "01110" + "10001" + "10001" + "10001" + "10001" + "10001" + "01110", // O
            "11110" + "10001" + "10001" + "11110" + "10000" + "10000" + "10000", // P
            "01110" + "10001" + "10001" + "10001" + "10101" + "10010" + "01101", // Q
            "11110" + "10001" + "10001" + "11110" + "10100" + "10010" + "10001", // R
            "01111" + "10000" + "10000" + "01110" + "00001" + "00001" + "11110", // S
            "11111" + "00100" + "00100" + "00100" + "00100" + "00100" + "00100", // T
            "10001" + "10001" + "10001" + "10001" + "10001" + "10001" + "01110", // U
            "10001" + "10001" + "10001" + "10001" + "10001" + "01010" + "00100", // V
            "10001" + "10001" + "10001" + "10101" + "10101" + "10101" + "01010", // W
            "10001" + "10001" + "01010" + "00100" + "01010" + "10001" + "10001", // X
            "10001" + "10001" + "01010" + "00100" + "00100" + "00100" + "00100", // Y
            "11111" + "00001" + "00010" + "00100" + "01000" + "10000" + "11111", // Z
            "00000" + "01100" + "01100" + "00000" + "01100" + "01100" + "00000", // :
            "00000" + "00000" + "00000" + "11111" + "00000" + "00000" + "00000", // -
            "00000" + "00000" + "00000" + "00000" + "00000" + "01100" + "01100", // .
            "00001" + "00010" + "00010" + "00100" + "01000" + "01000" + "10000", // /
            "01010" + "01010" + "11111" + "01010" + "11111" + "01010" + "01010", // #
            "01110" + "10001" + "00001" + "00010" + "00100" + "00000" + "00100", // ?
    };

    /** Writes text (upper-cased; unknown characters as '?', space as a gap) at x, y. */
    static void drawText(int[] rgb, int w, int h, String text, int x, int y, int scale, int color) {
        String s = text.toUpperCase();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cx = x + i * (GLYPH_W + 1) * scale;
            if (c == ' ') {
                continue;
            }
            int index = GLYPH_CHARS.indexOf(c);
            String glyph = GLYPHS[index >= 0 ? index : GLYPH_CHARS.length() - 1];
            for (int gy = 0; gy < GLYPH_H; gy++) {
                for (int gx = 0; gx < GLYPH_W; gx++) {
                    if (glyph.charAt(gy * GLYPH_W + gx) == '1') {
                        fill(rgb, w, h, cx + gx * scale, y + gy * scale, scale, color);
                    }
                }
            }
        }
    }

    private static void fill(int[] rgb, int w, int h, int x0, int y0, int size, int color) {
        for (int y = Math.max(0, y0); y < Math.min(h, y0 + size); y++) {
            for (int x = Math.max(0, x0); x < Math.min(w, x0 + size); x++) {
                rgb[y * w + x] = color;
            }
        }
    }
}
