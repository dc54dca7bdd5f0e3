import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * A picture with its frames and animations, read from a .j10 file. A .j10 is big-endian binary as
 * DataInputStream reads it: a short frame count, per frame six shorts (sheet x, y, width, height,
 * then the x and y offset of the frame's top left from the anchor), a short animation count, per
 * animation an unsigned byte tick count and then one byte per tick (the frame shown), and last an
 * int length followed by that many bytes of a palette-based PNG, the sheet.
 */
public final class Sprite {
	/** Raw file data per path (a Sprite without image); images per path + "#" (own palette) or + "#" + row. */
	private static Hashtable cache = new Hashtable();
	private static int[] crcTable;

	/** The sheet. */
	public Image image;
	/** Per frame: x, y, width, height on the sheet, then the x and y offset of its top left from the anchor. */
	public short[][] frames;
	/** Indexed by animation number (for fighters the action number): the frame shown on each tick. */
	public byte[][] animations;
	private byte[] png;
	private String path;

	public Sprite(String path) {
		load(path);
	}

	public Sprite() {
	}

	public void load(String path) {
		loadRaw(path);
		image = imageFor(path + "#", png);
	}

	public void loadRaw(String path) {
		Sprite raw = (Sprite) cache.get(path);
		if (raw == null) {
			raw = new Sprite();
			try {
				InputStream stream = Sprite.class.getResourceAsStream(path);
				if (stream == null)
					throw new IOException("missing");
				DataInputStream in = new DataInputStream(stream);
				raw.frames = new short[in.readShort()][6];
				for (int i = 0; i < raw.frames.length; i++)
					for (int j = 0; j < 6; j++)
						raw.frames[i][j] = in.readShort();

				raw.animations = new byte[in.readShort()][];
				for (int i = 0; i < raw.animations.length; i++) {
					raw.animations[i] = new byte[in.readUnsignedByte()];
					in.readFully(raw.animations[i]);
				}

				raw.png = new byte[in.readInt()];
				in.readFully(raw.png);
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(path + ": " + e.getMessage());
			}
			cache.put(path, raw);
		}

		this.path = path;
		frames = raw.frames;
		animations = raw.animations;
		png = raw.png;
		image = null;
	}

	/**
	 * Makes the image from the sheet with its palette entries replaced by rows[row] (0xRRGGBB), as
	 * many as both have. The cached file data stays untouched.
	 */
	public void applyPalette(int[][] rows, int row) {
		byte[] data = new byte[png.length];
		System.arraycopy(png, 0, data, 0, data.length);
		int at = 8;
		while (at + 8 <= data.length) {
			int length = readInt(data, at);
			if (data[at + 4] == 'P' && data[at + 5] == 'L' && data[at + 6] == 'T' && data[at + 7] == 'E') {
				int[] colors = rows[row];
				for (int i = 0; i < colors.length && i * 3 < length; i++) {
					data[at + 8 + i * 3] = (byte) (colors[i] >> 16);
					data[at + 9 + i * 3] = (byte) (colors[i] >> 8);
					data[at + 10 + i * 3] = (byte) colors[i];
				}

				int crc = crc32(data, at + 4, length + 4);
				data[at + 8 + length] = (byte) (crc >>> 24);
				data[at + 9 + length] = (byte) (crc >>> 16);
				data[at + 10 + length] = (byte) (crc >>> 8);
				data[at + 11 + length] = (byte) crc;
				break;
			}
			at += length + 12;
		}

		image = imageFor(path + "#" + row, data);
	}

	public static void clearCache() {
		cache.clear();
	}

	/** The cached image under key, made from data the first time. */
	private static Image imageFor(String key, byte[] data) {
		Image img = (Image) cache.get(key);
		if (img == null) {
			img = Image.createImage(data, 0, data.length);
			cache.put(key, img);
		}
		return img;
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
	}

	/** CRC-32 as PNG chunks carry it (polynomial 0xEDB88320). */
	private static int crc32(byte[] b, int off, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				crcTable[n] = c;
			}
		}

		int c = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++)
			c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
		return ~c;
	}

	/** Draws frame at anchor (x, y) on screen, mirrored about the anchor when mirror is set. */
	public void drawFrame(Graphics g, int frame, int x, int y, boolean mirror) {
		short[] f = frames[frame];
		int top = y + f[5];
		if (mirror) {
			// The frame's right edge comes to x - offX; the flipped sheet shows column c at
			// sheetX + width - 1 - c.
			int left = x - f[4] - f[2];
			g.setClip(left, top, f[2], f[3]);
			DirectUtils.getDirectGraphics(g).drawImage(image, left + f[0] + f[2] - image.getWidth(), top - f[1], 20,
					DirectGraphics.FLIP_HORIZONTAL);
		} else {
			GfxUtil.drawClipped(g, image, x + f[4], top, f[0], f[1], f[2], f[3]);
		}
	}

	/** Ticks in the animation. */
	public int length(int animation) {
		return animations[animation].length;
	}

	/** The frame shown on that tick of the animation. */
	public int frameAt(int animation, int tick) {
		return animations[animation][tick] & 0xFF;
	}
}
