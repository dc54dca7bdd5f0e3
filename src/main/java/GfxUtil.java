import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading, drawing and number helpers shared by the game's classes. Region tables (.sid) and stage
 * tables (.ini) are text: one row a line, whole numbers parted by spaces.
 */
public final class GfxUtil {
	private static final Random random = new Random();

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println("no image " + path);
			return null;
		}
	}

	public static short[][] loadSid(String path) {
		return loadTable(path);
	}

	public static short[][] loadTable(String path) {
		Vector rows = new Vector();
		short[] numbers = new short[16];
		int count = 0;
		int value = 0;
		boolean inNumber = false;
		boolean negative = false;
		try {
			InputStream in = GfxUtil.class.getResourceAsStream(path);
			int c;
			do {
				c = in.read();
				if (c >= '0' && c <= '9') {
					value = value * 10 + c - '0';
					inNumber = true;
				} else if (c == '-') {
					negative = true;
				} else {
					if (inNumber) {
						numbers[count++] = (short) (negative ? -value : value);
						value = 0;
						inNumber = false;
					}

					negative = false;
					if ((c == '\n' || c == -1) && count > 0) {
						short[] row = new short[count];
						System.arraycopy(numbers, 0, row, 0, count);
						rows.addElement(row);
						count = 0;
					}
				}
			} while (c != -1);

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		short[][] table = new short[rows.size()][];
		rows.copyInto(table);
		return table;
	}

	public static void drawImage(Graphics g, Image img, int x, int y) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.drawImage(img, x, y, 20);
	}

	public static void drawRegion(Graphics g, Image img, int x, int y, short[] region) {
		drawClipped(g, img, x, y, region[0], region[1], region[2], region[3]);
	}

	/**
	 * The clip shows only the source rectangle, placed with its top left at x, y.
	 */
	public static void drawClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, 20);
	}

	/**
	 * Back colour over the whole bar, the fill for value out of total, and a border round it.
	 */
	public static void drawProgressBar(Graphics g, int back, int border, int fill, int x, int y, int w, int h, int total,
			int value) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(back);
		g.fillRect(x, y, w, h);
		g.setColor(fill);
		g.fillRect(x, y, value >= total ? w : w * value / total, h);
		g.setColor(border);
		g.drawRect(x, y, w, h);
	}

	public static int random(int min, int max) {
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		int square = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		int root = 0;
		for (int bit = 1 << 14; bit > 0; bit >>= 1) {
			if ((root + bit) * (root + bit) <= square)
				root += bit;
		}
		return root;
	}

	/**
	 * Axis 1 gives the y distance and axis 2 the x distance, both without sign.
	 */
	public static int axisDelta(int x1, int y1, int x2, int y2, int axis) {
		return Math.abs(axis == 1 ? y2 - y1 : x2 - x1);
	}

	/**
	 * The way from the first point to the second: 20 right-up, 21 left-up, 22 left-down, 23
	 * right-down. Level or straight counts as right and down.
	 */
	public static byte direction(int x1, int y1, int x2, int y2) {
		if (x2 >= x1)
			return (byte) (y2 >= y1 ? 23 : 20);

		return (byte) (y2 >= y1 ? 22 : 21);
	}
}
