import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileSceneTest {
	@BeforeClass
	public static void start() {
		GameHarness.title();
	}

	@Test
	public void everyMapHasFiveLayersGroundAsLongAsItsStageAndReachingTheWalkingBand() {
		String[] maps = { "1", "2", "3", "4", "5", "6", "7", "8", "death" };
		int[] lengths = { 1280, 1440, 1440, 1280, 1440, 960, 1600, 1280, 256 };
		TileScene scene = new TileScene((byte) 0);
		for (int i = 0; i < maps.length; ++i) {
			scene.load("/" + maps[i] + ".m10", 5, 5, 1);
			assertEquals(maps[i], 5, scene.layerCount);
			assertEquals(maps[i], lengths[i], scene.layerWidth(2));
			// layers are bottom-aligned to the 208 px screen; the ground must reach up to y 140
			assertTrue(maps[i], scene.layerHeight(2) >= 208 - 140);
			// right-aligned cutscenes show layer 0 at the stage's right edge
			assertTrue(maps[i], scene.layerWidth(0) >= lengths[i]);
		}
	}

	@Test
	public void windowAtScrollOffsetShowsItsTilesAndEmptyTilesLeaveWhatWasUnder() {
		// tile 5 is a picture on the sheet, but this scene takes it for the empty tile '.'
		TileScene scene = new TileScene((byte) 5);
		scene.load("/window.m10", 5, 5, 1);
		Image sheet = Image.createImage(GfxUtil.loadImage("/tile1.png"));
		Image target = Image.createImage(100, 60);
		Graphics g = target.getGraphics();
		g.setColor(0xff00ff);
		g.fillRect(0, 0, 100, 60);
		// window x 40..90, y -8..32 of a 96x32 layer (row 0: tiles 1 2 empty, row 1: 3 4 6)
		scene.drawLayer(g, 0, true, 0, 0, 40, -8, 50, 40);
		int under = pixel(target, 99, 59);
		assertEquals(under, pixel(target, 5, 7)); // above the layer
		assertEquals(tileColour(sheet, 2), pixel(target, 0, 8));
		assertEquals(tileColour(sheet, 2), pixel(target, 23, 23));
		assertEquals(under, pixel(target, 24, 8)); // the empty tile
		assertEquals(tileColour(sheet, 4), pixel(target, 23, 24));
		assertEquals(tileColour(sheet, 6), pixel(target, 49, 39));
		assertEquals(under, pixel(target, 50, 30)); // right of the window
		assertEquals(under, pixel(target, 10, 40)); // below the window
	}

	private static int tileColour(Image sheet, int tile) {
		return pixel(sheet, (tile - 1) % 5 * 32, (tile - 1) / 5 * 16);
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
