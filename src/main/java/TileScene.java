import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiled map of several layers, drawn a window at a time. A map (.m10) is text: the first line
 * holds the tile picture's path and the tile width and height; then for each layer a line
 * "columns rows" and that many lines of tiles, one character a tile: '.' the empty tile, '1'..'9'
 * tile indexes 1 to 9, 'a'..'z' 10 to 35. A line shorter than the layer's columns ends in empty
 * tiles. Layers are drawn in file order, the first farthest back.
 */
public final class TileScene {
	public int layerCount;
	/**
	 * The tile index that is never drawn, so the layers under it show through.
	 */
	private byte emptyTile;
	private int sheetColumns;
	private int firstTile;
	private Image image;
	private int tileWidth;
	private int tileHeight;
	private int[] columns;
	private int[] rows;
	/**
	 * Per layer, its tile indexes row by row.
	 */
	private byte[][] tiles;

	/**
	 * emptyTile: the tile index that marks an empty tile ('.' in a map).
	 */
	public TileScene(byte emptyTile) {
		this.emptyTile = emptyTile;
	}

	/**
	 * Drops the map and its picture.
	 */
	public void reset() {
		layerCount = 0;
		image = null;
		tiles = null;
	}

	/**
	 * maxLayers: the most layers read from the map. sheetColumns: tiles in a row of the tile
	 * picture. firstTile: the tile index of the picture's first tile; tile index t is the picture's
	 * tile t - firstTile, counted along its rows.
	 */
	public void load(String path, int maxLayers, int sheetColumns, int firstTile) {
		reset();
		this.sheetColumns = sheetColumns;
		this.firstTile = firstTile;
		Vector lines = readLines(path);
		String line = (String) lines.elementAt(0);
		image = GfxUtil.loadImage(field(line, 0));
		tileWidth = Integer.parseInt(field(line, 1));
		tileHeight = Integer.parseInt(field(line, 2));
		columns = new int[maxLayers];
		rows = new int[maxLayers];
		tiles = new byte[maxLayers][];
		int next = 1;

		while (layerCount < maxLayers && next < lines.size()) {
			line = (String) lines.elementAt(next++);
			int width = columns[layerCount] = Integer.parseInt(field(line, 0));
			int height = rows[layerCount] = Integer.parseInt(field(line, 1));
			byte[] layer = tiles[layerCount++] = new byte[width * height];

			for (int row = 0; row < height; ++row) {
				line = (String) lines.elementAt(next++);
				for (int col = 0; col < width; ++col) {
					char c = col < line.length() ? line.charAt(col) : '.';
					layer[row * width + col] = (byte) (c == '.' ? emptyTile : c <= '9' ? c - '0' : c - 'a' + 10);
				}
			}
		}

	}

	public short layerWidth(int layer) {
		return (short) (columns[layer] * tileWidth);
	}

	public int layerHeight(int layer) {
		return rows[layer] * tileHeight;
	}

	/**
	 * Draws the window srcX, srcY, width, height of the layer with its top left at dstX, dstY.
	 * Outside the layer (srcY may be negative) nothing is drawn. clip: tiles are cut at the
	 * window's edges; without it the tiles along the edges are drawn whole.
	 */
	public void drawLayer(Graphics g, int layer, boolean clip, int dstX, int dstY, int srcX, int srcY, int width,
			int height) {
		if (layer < 0 || layer >= layerCount)
			return;

		byte[] layerTiles = tiles[layer];
		int lastCol = Math.min(columns[layer], (srcX + width + tileWidth - 1) / tileWidth);
		int lastRow = Math.min(rows[layer], (srcY + height + tileHeight - 1) / tileHeight);

		for (int row = Math.max(0, srcY / tileHeight); row < lastRow; ++row) {
			for (int col = Math.max(0, srcX / tileWidth); col < lastCol; ++col) {
				int tile = layerTiles[row * columns[layer] + col];
				if (tile == emptyTile)
					continue;

				int x = dstX + col * tileWidth - srcX;
				int y = dstY + row * tileHeight - srcY;
				int left = x;
				int top = y;
				int right = x + tileWidth;
				int bottom = y + tileHeight;
				if (clip) {
					left = Math.max(left, dstX);
					top = Math.max(top, dstY);
					right = Math.min(right, dstX + width);
					bottom = Math.min(bottom, dstY + height);
				}

				tile -= firstTile;
				g.setClip(left, top, right - left, bottom - top);
				g.drawImage(image, x - tile % sheetColumns * tileWidth, y - tile / sheetColumns * tileHeight, 20);
			}
		}

	}

	/**
	 * The n-th field (from 0) of a line whose fields are parted by single spaces.
	 */
	private static String field(String line, int n) {
		int start = 0;
		for (; n > 0; --n) {
			start = line.indexOf(' ', start) + 1;
		}

		int end = line.indexOf(' ', start);
		return line.substring(start, end < 0 ? line.length() : end).trim();
	}

	/**
	 * The text resource's lines, without their line ends.
	 */
	private static Vector readLines(String path) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStream in = TileScene.class.getResourceAsStream(path);
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (line.length() > 0)
			lines.addElement(line.toString());

		return lines;
	}
}
