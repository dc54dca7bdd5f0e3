/*
 * Checks two drawing details on the running game: that GfxUtil.drawRegion copies just one
 * rectangle of a sheet, and that the survival pick portraits glide to their new places between
 * keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {
	@BeforeClass
	public static void startEmulator() {
		GameHarness.title();
	}

	/**
	 * Reads one pixel as 0xRRGGBB, with the alpha byte masked off so it compares with plain
	 * colours.
	 */
	private static int rgb(Image img, int x, int y) {
		int[] pixel = new int[1];
		img.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void hpBarRegionIsDrawnAtItsPlaceClippedToItsSize() {
		Image sheet = GfxUtil.loadImage("/jiemian.png");
		// r holds the region's sheet x, y, width and height, as the asserts below use them.
		short[] r = GfxUtil.loadSid("/0.sid")[4];
		int colour = rgb(sheet, r[0], r[1]);
		Image target = Image.createImage(100, 40);
		Graphics g = target.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 40);
		GfxUtil.drawRegion(g, sheet, 20, 10, r);
		assertEquals(colour, rgb(target, 20, 10));
		assertEquals(colour, rgb(target, 20 + r[2] - 1, 10 + r[3] - 1));
		// the sheet has other colours all round the region: the clip keeps them off
		assertEquals(0, rgb(target, 19, 10));
		assertEquals(0, rgb(target, 20, 9));
		assertEquals(0, rgb(target, 20 + r[2], 10));
		assertEquals(0, rgb(target, 20 + r[2] - 1, 10 + r[3]));
	}

	/**
	 * Waits up to 300 frames for every portrait's current place (columns 0 and 1) to reach its
	 * target (columns 2 and 3), then asserts that it did.
	 */
	private static void assertSettled(int[][] p) {
		for (int i = 0; i < 300 && !(p[0][0] == p[0][2] && p[0][1] == p[0][3] && p[1][0] == p[1][2]
				&& p[1][1] == p[1][3] && p[2][0] == p[2][2] && p[2][1] == p[2][3]); i++)
			GameHarness.frames(1);
		for (int i = 0; i < 3; i++) {
			assertEquals(p[i][2], p[i][0]);
			assertEquals(p[i][3], p[i][1]);
		}
	}

	@Test
	public void survivalPickPortraitsSettleOnTheirTargetsThenTakeKeys() {
		GameScreen screen = GameHarness.menu();
		GameHarness.choose(1);
		GameHarness.waitState(13);
		int[][] p = screen.menuPositions;
		int[][] start = new int[3][];
		for (int i = 0; i < 3; i++)
			start[i] = (int[]) p[i].clone();
		GameHarness.press(-4);
		assertEquals(1, screen.characterIndex);
		// each portrait heads for the place of the one before it
		for (int i = 0; i < 3; i++) {
			// For example, portrait 0 now targets where portrait 2 started.
			assertEquals(start[(i + 2) % 3][0], p[i][2]);
			assertEquals(start[(i + 2) % 3][1], p[i][3]);
		}
		// The move takes frames, so right after the key portrait 0 is not yet home.
		assertTrue(p[0][0] != p[0][2] || p[0][1] != p[0][3]);
		assertSettled(p);
		GameHarness.press(-4);
		assertEquals(2, screen.characterIndex);
		assertSettled(p);
		GameHarness.press(-3);
		assertEquals(1, screen.characterIndex);
	}
}
