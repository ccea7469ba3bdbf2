package fi.weldania.mopsi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes a GIF (87a or 89a, also animated) into complete frames. Each frame covers the whole
 * logical screen and is the picture as it looks after that image has been drawn, so frames can
 * be shown one after another without any offset or disposal handling. Transparency, disposal
 * methods, local colour tables and interlacing are supported; other extensions are skipped.
 *
 * Usage: read(InputStream), then getFrameCount() and getFrame(i). The frames are kept as ARGB
 * pixels until getFrame turns them into an Image, which is then cached.
 */
public class GifDecoder {

	/** read succeeded */
	public static final int STATUS_OK = 0;
	/** the data is not a GIF, is broken or truncated, or holds no image */
	public static final int STATUS_FORMAT_ERROR = 1;
	/** the stream was null or could not be read */
	public static final int STATUS_OPEN_ERROR = 2;

	/** LZW codes are at most 12 bits. */
	private static final int MAX_CODES = 4096;

	/** Disposal methods from the graphic control extension. */
	private static final int DISPOSE_BACKGROUND = 2;
	private static final int DISPOSE_PREVIOUS = 3;

	private int status = STATUS_OK;
	private int width;
	private int height;

	/** Decoded frames: int[] ARGB pixels, replaced by the Image once getFrame has made it. */
	private Vector frames = new Vector();

	// ----- parsing state, only used during read

	private byte[] data;
	private int pos;
	private boolean truncated;
	private int[] globalTable;
	/** The logical screen as currently composed. */
	private int[] canvas;

	/** Graphic control values for the next image. */
	private int disposal;
	private int transparentIndex = -1;

	/** The previous image's area and disposal, applied before the next image is drawn. */
	private int lastDisposal;
	private int lastX, lastY, lastW, lastH;
	private int[] lastSaved;

	// LZW tables
	private short[] prefix;
	private byte[] suffix;
	private byte[] firstByte;
	private short[] length;

	// LZW bit reader
	private int bitBuffer;
	private int bitCount;
	private int blockLeft;
	private boolean blocksEnded;

	public GifDecoder() {
	}

	/**
	 * Reads and decodes a whole GIF from the stream and closes it. Frames decoded before an error
	 * are kept.
	 *
	 * @return STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
	 */
	public int read(InputStream in) {
		init();
		if (in == null) {
			status = STATUS_OPEN_ERROR;
			return status;
		}
		try {
			data = readAll(in);
		} catch (IOException e) {
			status = STATUS_OPEN_ERROR;
		} catch (OutOfMemoryError e) {
			status = STATUS_OPEN_ERROR;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		if (status == STATUS_OK) {
			try {
				parse();
				if (truncated || frames.size() == 0) {
					status = STATUS_FORMAT_ERROR;
				}
			} catch (RuntimeException e) {
				status = STATUS_FORMAT_ERROR;
			} catch (OutOfMemoryError e) {
				status = STATUS_FORMAT_ERROR;
			}
		}
		freeWorkData();
		return status;
	}

	/**
	 * @return the number of decoded frames
	 */
	public int getFrameCount() {
		return frames.size();
	}

	/**
	 * Returns frame n as an Image (created on the first call and cached), or null if n is out of
	 * range or the image cannot be created.
	 */
	public Image getFrame(int n) {
		if (n < 0 || n >= frames.size()) {
			return null;
		}
		Object frame = frames.elementAt(n);
		if (frame instanceof Image) {
			return (Image) frame;
		}
		try {
			Image image = Image.createRGBImage((int[]) frame, width, height, true);
			// the pixels are no longer needed
			frames.setElementAt(image, n);
			return image;
		} catch (RuntimeException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ parsing

	private void init() {
		status = STATUS_OK;
		width = 0;
		height = 0;
		frames = new Vector();
		data = null;
		pos = 0;
		truncated = false;
		globalTable = null;
		canvas = null;
		disposal = 0;
		transparentIndex = -1;
		lastDisposal = 0;
		lastSaved = null;
	}

	private void freeWorkData() {
		data = null;
		globalTable = null;
		canvas = null;
		lastSaved = null;
		prefix = null;
		suffix = null;
		firstByte = null;
		length = null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private void parse() {
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			throw new IllegalArgumentException("not a GIF");
		}
		pos = 6;
		// logical screen descriptor
		width = readShort();
		height = readShort();
		int packed = readByte();
		readByte(); // background colour index, not used: the background is transparent
		readByte(); // pixel aspect ratio
		if ((packed & 0x80) != 0) {
			globalTable = readColorTable(2 << (packed & 7));
		}
		while (pos < data.length) {
			int block = readByte();
			if (block == 0x2C) {
				readImage();
				if (truncated) {
					return;
				}
			} else if (block == 0x21) {
				int label = readByte();
				if (label == 0xF9) {
					readGraphicControl();
				} else {
					skipBlocks();
				}
			} else if (block == 0x3B) {
				return;
			} else if (block != 0x00) {
				// zero bytes are tolerated as padding, anything else is an error
				throw new IllegalArgumentException("unknown block");
			}
		}
	}

	private int readByte() {
		if (pos >= data.length) {
			throw new IllegalArgumentException("truncated");
		}
		return data[pos++] & 0xFF;
	}

	private int readShort() {
		int lo = readByte();
		return lo | (readByte() << 8);
	}

	/**
	 * Reads a colour table of n RGB entries as opaque ARGB. It always has 256 entries, the ones
	 * after n being opaque black.
	 */
	private int[] readColorTable(int n) {
		if (pos + 3 * n > data.length) {
			throw new IllegalArgumentException("truncated");
		}
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			if (i < n) {
				int r = data[pos++] & 0xFF;
				int g = data[pos++] & 0xFF;
				int b = data[pos++] & 0xFF;
				table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
			} else {
				table[i] = 0xFF000000;
			}
		}
		return table;
	}

	/**
	 * A table for images that have neither a global nor a local one: black, white, then greys.
	 */
	private static int[] defaultColorTable() {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			table[i] = 0xFF000000 | (i << 16) | (i << 8) | i;
		}
		table[1] = 0xFFFFFFFF;
		return table;
	}

	/**
	 * Skips data sub-blocks up to and including the zero-length terminator.
	 */
	private void skipBlocks() {
		int n;
		while ((n = readByte()) != 0) {
			pos += n;
		}
	}

	private void readGraphicControl() {
		int size = readByte();
		int start = pos;
		int packed = readByte();
		readShort(); // the frame delay, which the callers do not use
		int index = readByte();
		pos = start + size;
		skipBlocks();
		disposal = (packed >> 2) & 7;
		transparentIndex = ((packed & 1) != 0) ? index : -1;
	}

	private void readImage() {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		boolean interlaced = (packed & 0x40) != 0;
		int[] table;
		if ((packed & 0x80) != 0) {
			table = readColorTable(2 << (packed & 7));
		} else if (globalTable != null) {
			table = globalTable;
		} else {
			table = defaultColorTable();
		}

		if (canvas == null) {
			if (width <= 0 || height <= 0) {
				// broken logical screen size: use the first image's extent
				width = ix + iw;
				height = iy + ih;
			}
			if (width <= 0 || height <= 0) {
				throw new IllegalArgumentException("empty image");
			}
			canvas = new int[width * height];
		}

		// undo the previous image as its disposal method asks
		if (lastDisposal == DISPOSE_BACKGROUND) {
			fillRect(lastX, lastY, lastW, lastH, 0);
		} else if (lastDisposal == DISPOSE_PREVIOUS && lastSaved != null) {
			System.arraycopy(lastSaved, 0, canvas, 0, canvas.length);
		}
		if (disposal == DISPOSE_PREVIOUS) {
			if (lastSaved == null) {
				lastSaved = new int[canvas.length];
			}
			System.arraycopy(canvas, 0, lastSaved, 0, canvas.length);
		}

		int pixelCount = iw * ih;
		byte[] pixels = new byte[pixelCount];
		int decoded = decodeLzw(pixels);
		drawPixels(pixels, decoded, ix, iy, iw, ih, interlaced, table);

		int[] frame = new int[canvas.length];
		System.arraycopy(canvas, 0, frame, 0, canvas.length);
		frames.addElement(frame);

		lastDisposal = disposal;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		// the graphic control extension applies to one image only
		disposal = 0;
		transparentIndex = -1;
	}

	/**
	 * Draws the first count pixels (in stream order) of an iw x ih image at (ix, iy), clipped to
	 * the logical screen. Transparent pixels leave the canvas as it is.
	 */
	private void drawPixels(byte[] pixels, int count, int ix, int iy, int iw, int ih,
			boolean interlaced, int[] table) {
		int pass = 0;
		int step = interlaced ? 8 : 1;
		int row = 0;
		int p = 0;
		for (int i = 0; i < ih && p < count; i++) {
			int y = iy + row;
			if (y < height) {
				int line = y * width;
				for (int col = 0; col < iw && p + col < count; col++) {
					int x = ix + col;
					if (x >= width) {
						break;
					}
					int index = pixels[p + col] & 0xFF;
					if (index != transparentIndex) {
						canvas[line + x] = table[index];
					}
				}
			}
			p += iw;
			// next row: the four interlace passes are rows 0, 8, 16...; 4, 12...; 2, 6...; 1, 3...
			row += step;
			if (interlaced) {
				while (row >= ih && pass < 3) {
					pass++;
					if (pass == 1) {
						row = 4;
					} else if (pass == 2) {
						row = 2;
						step = 4;
					} else {
						row = 1;
						step = 2;
					}
				}
			}
		}
	}

	private void fillRect(int x, int y, int w, int h, int color) {
		int x1 = Math.min(x + w, width);
		int y1 = Math.min(y + h, height);
		for (int j = y; j < y1; j++) {
			int line = j * width;
			for (int i = x; i < x1; i++) {
				canvas[line + i] = color;
			}
		}
	}

	// ------------------------------------------------------------------ LZW

	/**
	 * Decodes the LZW data of one image into out and skips to the end of its data sub-blocks.
	 *
	 * @return the number of pixels decoded; less than out.length if the data ends early or is
	 *         broken
	 */
	private int decodeLzw(byte[] out) {
		int minCodeSize = readByte();
		if (minCodeSize < 1 || minCodeSize > 11) {
			throw new IllegalArgumentException("bad LZW code size");
		}
		if (prefix == null) {
			prefix = new short[MAX_CODES];
			suffix = new byte[MAX_CODES];
			firstByte = new byte[MAX_CODES];
			length = new short[MAX_CODES];
		}
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		for (int i = 0; i < clear; i++) {
			prefix[i] = -1;
			suffix[i] = (byte) i;
			firstByte[i] = (byte) i;
			length[i] = 1;
		}
		int codeSize = minCodeSize + 1;
		int available = clear + 2;
		int old = -1;
		int total = out.length;
		int op = 0;

		bitBuffer = 0;
		bitCount = 0;
		blockLeft = 0;
		blocksEnded = false;

		while (op < total) {
			int code = readCode(codeSize);
			if (code < 0 || code == end) {
				break;
			}
			if (code == clear) {
				codeSize = minCodeSize + 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (old == -1) {
				if (code >= clear) {
					break; // broken: the first code after a clear must be a literal
				}
				op = writeString(out, op, code);
				old = code;
				continue;
			}
			if (code > available || (code == available && available >= MAX_CODES)) {
				break; // broken data
			}
			if (available < MAX_CODES) {
				// the new entry is the previous string plus the first byte of the current one; if
				// the code is the one being defined now, that byte is the previous string's first
				prefix[available] = (short) old;
				firstByte[available] = firstByte[old];
				suffix[available] = (code == available) ? firstByte[old] : firstByte[code];
				length[available] = (short) (length[old] + 1);
				available++;
				if (available >= (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			op = writeString(out, op, code);
			old = code;
		}

		// skip what is left of the image data; a missing end only marks the data as truncated,
		// so that the pixels decoded so far are still shown
		if (!blocksEnded) {
			pos += blockLeft;
			while (true) {
				if (pos >= data.length) {
					truncated = true;
					break;
				}
				int n = data[pos++] & 0xFF;
				if (n == 0) {
					break;
				}
				pos += n;
			}
		}
		return Math.min(op, total);
	}

	/**
	 * Writes the string of code at out[op...], as much as fits, and returns the position after it.
	 */
	private int writeString(byte[] out, int op, int code) {
		int len = length[code];
		int c = code;
		for (int k = len - 1; k >= 0; k--) {
			if (op + k < out.length) {
				out[op + k] = suffix[c];
			}
			c = prefix[c];
		}
		return op + len;
	}

	/**
	 * Reads the next code of the given size from the data sub-blocks, least significant bit
	 * first. Returns -1 when the sub-blocks (or the data) end.
	 */
	private int readCode(int size) {
		while (bitCount < size) {
			if (blocksEnded) {
				return -1;
			}
			if (blockLeft == 0) {
				if (pos >= data.length) {
					blocksEnded = true;
					truncated = true;
					return -1;
				}
				blockLeft = data[pos++] & 0xFF;
				if (blockLeft == 0) {
					blocksEnded = true;
					return -1;
				}
			}
			if (pos >= data.length) {
				blocksEnded = true;
				truncated = true;
				return -1;
			}
			bitBuffer |= (data[pos++] & 0xFF) << bitCount;
			bitCount += 8;
			blockLeft--;
		}
		int code = bitBuffer & ((1 << size) - 1);
		bitBuffer >>>= size;
		bitCount -= size;
		return code;
	}
}
