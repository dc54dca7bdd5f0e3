/*
 * Draws sprite frames into off-screen images and reads back pixel rows to check palette swaps and
 * mirroring, then checks animation lengths and the sprite cache. GameHarness.title starts the
 * emulator before any test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	@BeforeClass
	public static void startEmulator() {
		GameHarness.title();
	}

	/** Draws frame 0 with its anchor at (30, 58) on white and returns the colours of row 30. */
	private static int[] drawRow(Sprite sprite, boolean mirror) {
		Image canvas = Image.createImage(60, 60);
		Graphics g = canvas.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 60, 60);
		sprite.drawFrame(g, 0, 30, 58, mirror);
		int[] row = new int[60];
		// Row 30 is read whole and its alpha masked off, so entries compare with 0xRRGGBB values.
		canvas.getRGB(row, 0, 60, 0, 30, 60, 1);
		for (int i = 0; i < 60; i++)
			row[i] &= 0xFFFFFF;
		return row;
	}

	@Test
	public void paletteRowRecoloursTheImageButNotTheCachedPlainOne() {
		Sprite swapped = new Sprite();
		swapped.loadRaw("/axl.j10");
		swapped.applyPalette(GameScreen.paletteAxl, 1);
		// plain comes from the cache and is built after the swap, so it shows whether applyPalette
		// touched the cached image.
		int[] plain = drawRow(new Sprite("/axl.j10"), false);
		int[] other = drawRow(swapped, false);
		int index = 0;
		// Finds the plain centre pixel's colour in palette row 0; the same column in row 1 is the
		// colour the swap should give.
		while (GameScreen.paletteAxl[0][index] != plain[30])
			index++;
		assertTrue(index > 0 && plain[30] != other[30]);
		assertEquals(GameScreen.paletteAxl[1][index], other[30]);
	}

	@Test
	public void mirroredFrameTurnsAboutItsAnchor() {
		Sprite ky = new Sprite("/ky.j10");
		int[] right = drawRow(ky, false);
		int[] left = drawRow(ky, true);
		// Frame 0 is 40 wide from x 10 with a front band at its right side; nothing outside it.
		assertTrue(right[47] != right[30] && right[9] == 0xFFFFFF && right[50] == 0xFFFFFF);
		// Mirroring about the anchor at x 30 maps x to 59 - x: x 10 lands on 49, and the front
		// band at 47 lands on 12.
		for (int x = 10; x < 50; x++)
			assertEquals(right[x], left[59 - x]);
		assertEquals(0xFFFFFF, left[9]);
		assertEquals(0xFFFFFF, left[50]);
	}

	@Test
	public void animationsStepThroughTheAgreedTicks() {
		String[] fighters = { "/ky.j10", "/axl.j10", "/j.j10", "/venom.j10", "/zato.j10" };
		int[] actions = { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 14, 40 };
		int[] ticks = { 4, 4, 3, 5, 5, 6, 6, 5, 6, 8, 8, 6 };
		for (int f = 0; f < fighters.length; f++) {
			Sprite s = new Sprite(fighters[f]);
			for (int a = 0; a < actions.length; a++) {
				assertEquals(ticks[a], s.length(actions[a]));
				// Each tick after the first must show a different frame from the tick before it.
				for (int t = 1; t < ticks[a]; t++)
					assertTrue(s.frameAt(actions[a], t) != s.frameAt(actions[a], t - 1));
			}
		}
		assertEquals(4, new Sprite("/item.j10").length(5));
		assertEquals(5, new Sprite("/efe0001.j10").length(0));
		assertEquals(5, new Sprite("/efeky01.j10").length(0));
		assertEquals(4, new Sprite("/ball.j10").length(0));
		assertEquals(4, new Sprite("/bigball.j10").length(0));
		assertEquals(4, new Sprite("/gear.j10").length(0));
	}

	@Test
	public void eachFileIsReadOnceUntilTheCacheIsCleared() {
		Sprite a = new Sprite("/gear.j10");
		Sprite b = new Sprite("/gear.j10");
		// A second Sprite for the same path shares the loaded frames and image.
		assertSame(a.frames, b.frames);
		assertSame(a.image, b.image);
		Sprite.clearCache();
		Sprite c = new Sprite("/gear.j10");
		// After clearCache, the file is read again into new objects.
		assertNotSame(a.frames, c.frames);
		assertNotSame(a.image, c.image);
	}
}
