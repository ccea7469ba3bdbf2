package fi.weldania.mopsi.util;

import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.settings.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PICTURE PROCESSING
 *
 *
 */
public class ImageUtil {

    /**
     * Cache of marker images, keyed by colour and then by number
     *
     */
    protected static Hashtable circles = new Hashtable();

    /**
     * Get Iimage pixels into array of int
     *
     * @param src
     * @return
     */
    private static int[] getPixels(Image src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] dst = new int[w * h];
        // Row-major with scan length w, so pixel (x, y) is at x + y * w.
        src.getRGB(dst, 0, w, 0, 0, w, h);
        return dst;
    }

    /**
     * Convert an array of int in the position of pixels into an Image
     *
     * @param a
     * @param w
     * @param h
     * @return
     */
    private static Image drawPixels(int[] a, int w, int h) {
        Image image = Image.createRGBImage(a, w, h, true);
        a = null;

        return image;
    }

    //reescala un array representando una imagen rgb
    public static int[] reescalaArray(int[] src, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int[] dst = new int[dstWidth * dstHeight];
        for (int y = 0; y < dstHeight; y++) {
            // Nearest-neighbour sampling. dy and dx stay below the source size.
            int dy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                int dx = x * srcWidth / dstWidth;
                dst[(y * dstWidth) + x] = src[(dy * srcWidth) + dx];
            }
        }
        return dst;
    }

    public static Image createThumbnail(Image src, int dstWidth, int dstHeight) {
        if (src == null) {
            return null;
        }

        // When no scaling is needed this returns the same object, not a copy.
        if (dstWidth == src.getWidth() && dstHeight == src.getHeight()) {
            return src;
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        // A -1 in one dimension keeps the aspect ratio: 200x100 scaled to width 50 gives height
        // 25.
        if (dstHeight == -1) {
            dstHeight = (dstWidth * srcHeight) / srcWidth;
        }
        if (dstWidth == -1) {
            dstWidth = (dstHeight * srcWidth) / srcHeight;
        }

        // Wide sources go through getThumbnail, which reads one row at a time instead of copying
        // every pixel. Its result has no alpha channel.
        if (srcWidth > 500) {
            return getThumbnail(src, dstWidth, dstHeight);
        }

        int dst[] = new int[dstWidth * dstHeight];
        int[] a = getPixels(src);

        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                // Nearest-neighbour sampling. sx stays below srcWidth because x < dstWidth.
                int sx = x * srcWidth / dstWidth;
                int sy = y * srcHeight / dstHeight;
                dst[x + y * dstWidth] = a[sx + sy * srcWidth];
            }
        }

        return drawPixels(dst, dstWidth, dstHeight);
    }

    private static final Image getThumbnail(Image sourceImage, int iWidth, int iHeight) {
        if (sourceImage == null) {
            return PictureCache.get("mopsi");
        }
        if (iHeight == -1) {
            iHeight = (iWidth * sourceImage.getHeight()) / sourceImage.getWidth();
        }
        int x = 0;
        int z = 0;

        int sourceWidth = sourceImage.getWidth();
        int sourceHeight = sourceImage.getHeight();

        // Integer step per output pixel; the +/-1 corrections below spread the samples over the
        // whole source. For 1000 to 300 the ratio is 3: columns 0..93 step by 4 and the rest by 3,
        // so the last sampled column is 991 rather than 897.
        int ratio = sourceWidth / iWidth;
        int[] in = new int[sourceWidth];

        int[] out = new int[iWidth * iHeight];

        int[] cols = new int[iWidth];

        int tmp;
        for (tmp = 0, x = 0; x < iWidth; x++) {
            cols[x] = tmp;
            tmp += ratio;
            if ((tmp + ((iWidth - x) * (ratio))) > sourceWidth) {
                tmp--;
            } else if ((tmp + ((iWidth - x) * (ratio))) < (sourceWidth - (ratio))) {
                tmp++;
            }
        }

        int y = 0;
        z = 0;

        for (tmp = 0, y = 0; y < iHeight; y++) {
            // Only one source row is held at a time, and rows advance with the same corrected step
            // as columns.
            sourceImage.getRGB(in, 0, sourceWidth, 0, tmp, sourceWidth, 1);
            for (x = 0; x < iWidth; x++) {
                out[z] = in[cols[x]];
                z++;
            }
            tmp += ratio;
            if ((tmp + ((iHeight - y) * (ratio))) > sourceHeight) {
                tmp--;
            } else if ((tmp + ((iHeight - y) * (ratio))) < (sourceHeight - (ratio))) {
                tmp++;
            }
        }
        return Image.createRGBImage(out, iWidth, iHeight, false);
    }

    //Convert image to array of byte for PNG
    public static byte[] Image2Bytes(Image img) {
        byte[] pngdata;
        try {
            int h, w;
            int offset = 0; // buffer offset 0 
            w = img.getWidth();
            h = img.getHeight();

            // One filter byte plus 4 RGBA bytes per pixel for each row, so 100x100 needs 40100
            // bytes.
            byte buffer[] = new byte[offset + (w * 4 + 1) * h];
            getImageBufferForImageARGB8888(img, buffer, w, h, offset);
            System.gc();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baos);
            WritePng(dout, w, h, buffer, null, false, offset);

            pngdata = baos.toByteArray();
            // WritePng leaves every CRC as zero and these calls patch them in place. Offset 8 is
            // IHDR, right after the 8-byte signature, and 33 is 8 plus the 25 IHDR bytes, where
            // the next chunk starts. IDATPOS is a static set by the WritePng call just made, so
            // this must run before any other PNG is written.
            writeCRC(pngdata, 8);
            writeCRC(pngdata, 33);
            writeCRC(pngdata, IDATPOS);

            buffer = null;
            System.gc();

            return (pngdata);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private static byte[] HEADChunk = {(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10}; // PNG signature
    private static byte[] tRNSChunk = new byte[]{0, 0, 0, 1, 't', 'R', 'N', 'S', 0, 64, (byte) 230, (byte) 216, 'f'}; // Chunk Constants (last four bytes are CRC32)       
    private static byte[] IENDChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, (byte) -82, 66, 96, (byte) 130};  // Chunk Constants (last four bytes are CRC32) 
    private static int IDATPOS;

    /**
     * Throws IOException when the file could not be written, so the caller can try elsewhere.
     */
    public static void save(String path, byte[] data) throws IOException {
        if (data != null) {
            long timeStamp = System.currentTimeMillis();
            SettingsStore settings = SettingsStore.getInstance();
            if (saveFile(path + StringUtil.formatDate(timeStamp) + "." + settings.getSettingsCamera().getEncoding(), data) == 0) {
                throw new IOException("save: " + path);
            }
        }
    }

    /**
     * Creates the file if absent. Returns 1 on success, or 0 after logging an IOException.
     */
    private static int saveFile(String fileName, byte fileData[]) {
        FileConnection fc = null;
        OutputStream fos;

        try {
            fc = (FileConnection) Connector.open("file:///" + fileName, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.create();
            }
            fos = fc.openOutputStream();
            fos.write(fileData);
            fos.flush();
            fos.close();
            fc.close();
            return 1;
        } catch (IOException e) {
            Debugger.log(e + ":saveFile");
            return 0;
        }
    }

    private static void writeCRC(byte[] data, int chunkpos) {
        int chunklen;
        // Reads the big-endian chunk length. The CRC covers the 4-byte type plus the data and is
        // stored right after the data. For IHDR (length 13) it covers 17 bytes from chunkpos + 4
        // and lands at chunkpos + 21.
        chunklen = (data[chunkpos] & 0xFF) << 24 | (data[chunkpos + 1] & 0xFF) << 16 | (data[chunkpos + 2] & 0xFF) << 8 | data[chunkpos + 3] & 0xFF;
        int valCRC;
        valCRC = CRCChecksum(data, chunkpos + 4, 4 + chunklen);
        // CRCChecksum returns the register without the final inversion, so the inversion is
        // applied here.
        valCRC = ~valCRC;
        int UIDpos = chunkpos + 8 + chunklen;
        data[UIDpos] = (byte) ((valCRC & 0xff000000) >> 24);
        data[UIDpos + 1] = (byte) ((valCRC & 0x00ff0000) >> 16);
        data[UIDpos + 2] = (byte) ((valCRC & 0x0000ff00) >> 8);
        data[UIDpos + 3] = (byte) (valCRC & 0x000000ff);
    }
    public static int[] crc_table;

    public static int CRCChecksum(byte[] buf, int off, int len) {
        int c;
        int n;
        int k;

        // The table for the reflected CRC-32 polynomial is built once, on first use.
        if (crc_table == null) {
            crc_table = new int[256];
            for (n = 0; n < 256; n++) {
                c = n;
                for (k = 0; k < 8; k++) {
                    if ((c & 1) == 1) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crc_table[n] = c;
            }
        }
        c = 0xffffffff;
        for (n = off; n < len + off; n++) {
            // A negative byte sign-extends, but & 0xff keeps only the low 8 bits, so the index is
            // always 0..255.
            c = crc_table[(c ^ buf[n]) & 0xff] ^ (c >>> 8);
        }
        return c;
    }

    /// <summary>
    /// Performs an Adler-32 checksum on the given data.
    /// </summary>
    /// <param name="adler">The beginning Adler value.</param>
    /// <param name="buf">The bytes to compute the checksum for.</param>
    /// <param name="index">The index to start checksumming at.</param>
    /// <param name="len">The number of bytes to checksum.</param>
    /// <returns></returns>
    private static long adler32(long adler, byte[] buf, int index, int len) {
        // BASE is the largest prime below 65536. NMAX is the most bytes that can be summed before
        // overflowing 32 bits, so the modulo runs once per chunk of NMAX bytes.
        final int BASE = 65521;
        final int NMAX = 5552;

        // Null gives 1, the Adler-32 start value.
        if (buf == null) {
            return 1L;
        }

        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;

        while (len > 0) {
            int k = len < NMAX ? len : NMAX;
            len -= k;
            // Unrolled by 16; the remainder is handled in the loop below.
            while (k >= 16) {
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                s1 += buf[index++] & 0xff;
                s2 += s1;
                k -= 16;
            }

            if (k != 0) {
                do {
                    s1 += buf[index++] & 0xff;
                    s2 += s1;
                } while (--k != 0);
            }

            s1 %= BASE;
            s2 %= BASE;
        }
        return (s2 << 16) | s1;
    }

    /// <summary>
    /// Construct a PNG file from the specified info and data.
    /// </summary>
    /// <param name="output">The output stream.</param>
    /// <param name="Width">The desired width of the PNG file.</param>
    /// <param name="Height">The desired height of the PNG file.</param>
    /// <param name="buffer">The data buffer to get the PNG info from.</param>
    /// <param name="colors">The colors that the buffer data represents.</param>
    /// <param name="Transparent">Whether the PNG has transparency or
    /// not.</param>
    /// <param name="offset">The offset of the PNG data in the
    /// buffer.</param>
    private static void WritePng(DataOutputStream output, int Width, int Height, byte[] buffer, byte[] colors, boolean Transparent, int offset) throws IOException {
        // The Adler-32 covers only the raw filtered rows, not the stored-block headers.
        int Adler32 = (int) adler32(1, buffer, offset, buffer.length - offset);

        int nPix = 6;
        int BlockCount = 1;
        byte[] lenNlen = new byte[]{0, (byte) 0xFA, 0x7E, 0x05, (byte) 0x81}; // 32506 and its one's complement
        // IDATPOS counts the bytes before the IDAT length field: the signature, IHDR, and PLTE or
        // tRNS when present.
        IDATPOS = 0;

        output.write(HEADChunk);

        IDATPOS = IDATPOS + HEADChunk.length;
        //---------------------------------------------------
        // write IHDR chunk -----------
        //---------------------------------------------------
        output.writeInt(13); // length of IHDR data
        output.writeInt(1229472850); // IHDR Signature
        output.writeInt(Width);
        output.writeInt(Height);
        output.writeByte(8);     // 8 bits per channel
        if (colors == null) {
            // Colour type 6 means 4 bytes per pixel, which must match the RGBA rows built by
            // getImageBufferForImageARGB8888.
            output.writeByte(2 + 4); // true color + alpha
        } else {
            output.writeByte(3); // indexed color
        }

        output.writeByte(0);     // compression method: Deflate
        output.writeByte(0);     // filter method: Adaptive
        output.writeByte(0);     // interlace method: none
        output.writeInt(0);         // CRC: 0
        // 25 = 4 length + 4 type + 13 data + 4 CRC.
        IDATPOS = IDATPOS + 25;

        //---------------------------------------------------
        // write colors if applicable ----------
        //---------------------------------------------------
        if (colors != null) {
            output.writeInt(colors.length);  // length of PLTE
            output.writeInt(1347179589); // PLTE Signature

            output.write(colors);
            output.writeInt(0);         // CRC: 0
            // PLTE adds its data plus 12 bytes of length, type and CRC.
            IDATPOS = IDATPOS + colors.length + 4 * 3;
        }

        //---------------------------------------------------
        // write tRNS if applicable ------------
        //---------------------------------------------------
        if (Transparent) {
            output.write(tRNSChunk);
            IDATPOS = IDATPOS + tRNSChunk.length;
        }

        //---------------------------------------------------
        // write IDAT chunk -----------
        //---------------------------------------------------
        // write IDAT header
        byte[] Bytes = buffer;    // ref to PNG data

        int byteOffset = offset;
        int bufferlen = Bytes.length - byteOffset;
        int blocklen = 32506;

        if (Bytes.length % blocklen == 0) {
            BlockCount = (bufferlen / blocklen);
        } else {
            BlockCount = (bufferlen / blocklen) + 1;
        }
        // Stored-block framing: 2 bytes of zlib header plus 4 bytes of Adler trailer (the 6 held
        // in nPix), plus a 5-byte header per block. For a 100x100 image that is 40100 bytes in 2
        // blocks, so the length is 40100 + 6 + 10 = 40116. nPix is reused below as the block
        // length, so this must be computed first.
        int IDATChunkLen = (bufferlen + (nPix) + BlockCount * 5);
        output.writeInt(IDATChunkLen);             // length of IDAT
        output.writeInt(1229209940); // IDAT Signature
        // This value must stay a multiple of 31, as zlib checks.
        output.writeShort(0x78DA);   // zlib header (CMF, FLG)

        int curBlock = 0;
        int curBlockOffset = 0;
        while (curBlock < BlockCount) {
            curBlockOffset = curBlock * (blocklen);
            bufferlen = Bytes.length - (byteOffset + curBlockOffset);
            // Every block but the last carries exactly 32506 bytes. A first header byte of 1 marks
            // the final block.
            if (bufferlen >= blocklen) {
                nPix = blocklen;
                lenNlen[0] = (byte) 0;
            } else { // last block 
                nPix = bufferlen;
                lenNlen[0] = (byte) 1;
            }
            // LEN and NLEN are little-endian. The block length stays below 65536, so two bytes
            // hold it.
            lenNlen[1] = (byte) (nPix & 0xFF);     // LEN L
            lenNlen[2] = (byte) ((nPix >>> 8)); // LEN H

            lenNlen[3] = (byte) (lenNlen[1] ^ 0xFF); // NLEN L
            lenNlen[4] = (byte) (lenNlen[2] ^ 0xFF); // NLEN H

            output.write(lenNlen);    // write completed LenNLen byte array
            output.write(Bytes, (byteOffset + curBlockOffset), nPix);
            curBlock++;
        }

        output.writeInt(Adler32);
        // Left at 0; Image2Bytes patches it through IDATPOS.
        output.writeInt(0);         // IDAT CRC
        output.write(IENDChunk);
    }

    /**
     * Fill an RGBA (with alpha) byte buffer from an Image object, each row
     * preceded by a filter byte
     *
     * @param img The Image object
     * @param rawByte Reference of the raw byte array to fill
     */
    private static void getImageBufferForImageARGB8888(Image img, byte rawByte[], int w, int h, int off) {
        int pos = off;

        int raw[] = new int[w];

        for (int j = 0; j < h; j++) {

            img.getRGB(raw, 0, w, 0, j, w, 1);

            for (int i = 0; i < raw.length; i++) {
                int ARGB = raw[i];
                // Get Alpha, Red, Green and Blue values
                int alpha = (ARGB & 0xff000000) >> 24;
                int red = (ARGB & 0x00ff0000) >> 16;
                int green = (ARGB & 0x0000ff00) >> 8;
                int blue = (ARGB & 0x000000ff);
                // True only at i == 0 of each row. It skips the filter byte, which stays 0 (no
                // filter) because a new array starts zeroed.
                if (i % w == 0) {
                    pos++;
                }
                // PNG wants R, G, B, A order. The byte casts keep only the low 8 bits, so the
                // sign-extended alpha is still stored correctly.
                rawByte[pos] = (byte) red;
                rawByte[pos + 1] = (byte) green;
                rawByte[pos + 2] = (byte) blue;
                rawByte[pos + 3] = (byte) alpha;
                pos += 4;
            }
        }
        raw = null;
        System.gc();
    }

    public static void drawStringWrapped(Graphics g, String str, int x, int y, int width, int height) {
        int h = g.getFont().getHeight();
        // h / 4 is integer division before ceil, so a font height of 18 gives a 4-pixel gap and a
        // 22-pixel step.
        int dh = (int) Math.ceil(h / 4);
        StringBuffer line = new StringBuffer();
        String l = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            line.append(c);
            l = line.toString();
            // Wraps per character, not per word. The character that triggered the wrap, either a
            // newline or the one that overflowed, is left off this line.
            if (c == '\n' || g.getFont().stringWidth(l) > width) {
                g.drawString(l.substring(0, l.length() - 1), x, y, Graphics.TOP | Graphics.LEFT);
                y += dh + h;
                // height is compared with the absolute y, so it acts as a bottom edge rather than
                // a height measured from the starting y.
                if (y > height) {
                    break;
                }
                line = new StringBuffer();
                // If we wrapped because of width and not because of a newline char then we need to
                // make sure to include the letter we wrapped on in the next line
                if (c != '\n') {
                    line.append(c);
                }
            }
        }
        if (y <= height) {
            g.drawString(line.toString(), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void writeImageToFile(byte[] image, String filename) {
        FileConnection fc;
        OutputStream dos;
        try {
            // Makes sure the fixed root E:/ exists before opening the target under it. Errors are
            // only printed.
            fc = (FileConnection) Connector.open("file:///E:/");
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc.close();
            fc = (FileConnection) Connector.open("file:///E:/" + filename);
            if (!fc.exists()) {
                fc.create();
            }
            dos = fc.openOutputStream();
            dos.write(image);
            dos.close();
            fc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get text into an Image
     *
     * @param description
     * @param width
     * @param height
     * @return
     */
    public static Image getTextImage(String description, int width, int height) {
        // A mutable image starts white, so the text is drawn on a white background.
        Image waitImage = Image.createImage(width, height);
        Graphics g = waitImage.getGraphics();
        g.drawString(description, 3, 3, Graphics.TOP | Graphics.LEFT);
        return waitImage;
    }

    public static Image RGBtoGray(Image img) {
        if (img == null) {
            return null;
        }
        int[] colours = new int[img.getWidth() * img.getHeight()];
        img.getRGB(colours, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        for (int i = 0; i < img.getHeight(); i++) {
            for (int j = 0; j < img.getWidth(); j++) {
                int col = colours[img.getWidth() * i + j];
                int a = ((col & 0xff000000) >> 24);
                // The weights sum to 1, so the grey value stays within 0..255.
                int r = (int) (((col & 0x00ff0000) >> 16) * 0.3);
                int g = (int) (((col & 0x0000ff00) >> 8) * 0.59);
                int b = (int) (((col & 0x000000ff)) * 0.11);
                col = r + g + b;
                // >> 24 sign-extends a, but << 24 drops the extra bits, so alpha is preserved.
                col = (a << 24) | (col << 16) | (col << 8) | col;
                colours[img.getWidth() * i + j] = col;
            }
        }
        Image pic = Image.createRGBImage(colours, img.getWidth(), img.getHeight(), true);
        return pic;
    }

    public static Image getCircle(String color, int nb) {
        // Two-level cache, keyed by colour and then number, and entries are never removed. nb of
        // -1 caches the plain image without a number.
        if (!circles.containsKey(color)) {
            loadCircleImages(color);
        }
        Hashtable markers = (Hashtable) circles.get(color);
        Integer key = new Integer(nb);
        if (markers.containsKey(key)) {
            return (Image) markers.get(key);
        }

        Image i = PictureCache.get(color);
        if (nb != -1) {
            i = paintNumberOnImage(i, nb);
        }
        markers.put(key, i);
        return i;
    }

    private static void loadCircleImages(String color) {
        Hashtable markers = new Hashtable();
        circles.put(color, markers);
    }

    //paint number on an icon
    public static Image paintNumberOnImage(Image img, int number) {
        int[] rgbData = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgbData, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create the font to be printed (bold, large)
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        //Create a square image to paint the number on
        Image numImage = Image.createImage(Math.max(font.stringWidth(String.valueOf(number)), font.getHeight()),
                Math.max(font.stringWidth(String.valueOf(number)), font.getHeight()));
        Graphics g = numImage.getGraphics();


        //fill the background with the same color as the image
        int bgColor = rgbData[img.getWidth() / 2 + (img.getWidth() * img.getHeight() / 2)];
        g.setColor(bgColor);
        g.fillRect(0, 0, numImage.getWidth(), numImage.getHeight());

        //paint the number on the image
        g.setFont(font);
        g.setColor(0, 0, 0); //black number
        g.drawString(String.valueOf(number), (numImage.getWidth() - font.stringWidth(String.valueOf(number))) / 2,
                (numImage.getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        //quick method to scale the number
        numImage = createThumbnail(numImage, 7 * img.getWidth() / 10, -1);

        //Merge the two images
        /*The number is centred horizontally and placed 4 pixels from the top of the icon;
        only pixels matching the background colour of the icon are replaced
         */
        int[] rgbNumber = new int[img.getWidth() * img.getHeight()];
        // The number image stays square at 70% of icon width, so a 20-pixel icon gets a 14x14
        // number. The icon must be at least 4 plus that height tall, or the merge indexes past
        // rgbData.
        numImage.getRGB(rgbNumber, 0, numImage.getWidth(), 0, 0, numImage.getWidth(), numImage.getHeight());
        for (int i = 0; i < numImage.getWidth(); i++) {
            for (int j = 0; j < numImage.getHeight(); j++) {
                // Only pixels matching the sampled background are replaced, so the icon's outline
                // stays visible.
                if (rgbData[(img.getWidth() - numImage.getWidth()) / 2 + i + (4 + j) * img.getWidth()] == bgColor) {
                    rgbData[(img.getWidth() - numImage.getWidth()) / 2 + i + (4 + j) * img.getWidth()] = rgbNumber[i + j * numImage.getWidth()];
                }
            }
        }
        return Image.createRGBImage(rgbData, img.getWidth(), img.getHeight(), true);
    }

    /**
     * Rotate icon
     *
     * @param imgSource
     * @param cx
     * @param cy
     * @param theta in degree
     * @param dd the return distance of left corner to (cx,cy) in x, y
     * @return
     */
    public static Image rotate(Image imgSource, int cx, int cy, double theta, int[] dd) {
        // A whole turn returns the source unchanged and leaves dd untouched.
        if (Math.abs(theta % 360) < 0.1) {
            return imgSource;
        }
        //cx, cy coordinate of rotation center 
        int w = imgSource.getWidth();
        int h = imgSource.getHeight();
        int srcMap[] = new int[w * h];
        imgSource.getRGB(srcMap, 0, w, 0, 0, w, h);
        int dx, dy;
        dx = cx;
        dy = cy;
        // The output is a square of side 2*dr+1, where dr is the distance from (0,0) to (cx, cy).
        // With cx = cy = 10, dr is about 14.14 and the side is 29.
        double dr = Math.sqrt(dx * dx + dy * dy);
        int destMap[] = new int[(int) (2 * dr + 1) * (int) (2 * dr + 1)];
        int wh2 = (int) (2 * dr + 1);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                double radian = theta * Math.PI / 180.;
                int destX = (int) ((i - cx) * Math.cos(radian) + (j - cy) * Math.sin(radian) + dr);
                int destY = (int) ((j - cy) * Math.cos(radian) - (i - cx) * Math.sin(radian) + dr);
                // Forward mapping leaves gaps, so each pixel is also written one step to the
                // right.
                destMap[destX + wh2 * destY] = srcMap[i + w * j];
                destMap[destX + 1 + wh2 * destY] = srcMap[i + w * j];
            }
        }
        // dd needs at least two elements. It receives the output's top-left corner in source
        // coordinates, since the centre maps to (dr, dr).
        dd[0] = (int) (cx - dr);
        dd[1] = (int) (cy - dr);
        return Image.createRGBImage(destMap, wh2, wh2, true);
    }
}
