/*
 * Checks how TextPager splits text into pages and when it reports being done, using a font set up
 * once after the game harness starts. pager() loads one section and key of a text resource and
 * lays it out for a given width and height. The tests then check page counts, last-page and
 * speaker-turn flags, and how long the last page must be drawn. The final test drives the running
 * menu with key presses and reads the screen's page position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPagerTest {
	private static Font font;
	private static int cw;

	@BeforeClass
	public static void startEmulator() {
		GameHarness.title();
		font = Font.getFont(32, 0, 0);
		// One glyph's width, so widths can be given in whole characters.
		cw = font.charWidth('中');
	}

	private static TextPager pager(String file, int section, String key, int width, int height) {
		TextPager pager = new TextPager(font.getHeight(), 0);
		pager.load(file, section, key);
		pager.layout(font, 1, width, height);
		return pager;
	}

	@Test
	public void longParagraphBreaksAtWidthAndHeight() {
		// 40 characters, 5 to a line: 8 lines, 3 lines to a page.
		TextPager pager = pager("/pager.txt", 5, "1", cw * 5 + cw / 2, font.getHeight() * 3);
		assertEquals(3, pager.pageCount);
		assertFalse(pager.isLastPage(2));
		assertTrue(pager.isLastPage(3));
		assertFalse(pager.startsNewSpeaker(2));
	}

	@Test
	public void speakerTurnOpensPage() {
		TextPager pager = pager("/pager.txt", 5, "2", 170, font.getHeight() * 4);
		assertEquals(3, pager.pageCount);
		assertFalse(pager.startsNewSpeaker(1));
		assertTrue(pager.startsNewSpeaker(2));
		assertTrue(pager.startsNewSpeaker(3));
	}

	@Test
	public void doneOnlyAfterLastPageShownLongEnough() {
		TextPager pager = pager("/pager.txt", 5, "2", 170, font.getHeight() * 4);
		Graphics g = Image.createImage(176, 208).getGraphics();
		// Drawing a page that is not the last never finishes the pager, however many frames pass.
		for (int i = 0; i < 200; ++i)
			pager.drawPage(g, 1, 0, 0, 1);
		assertFalse(pager.isDone());
		for (int i = 0; i < 40; ++i)
			pager.drawPage(g, 3, 0, 0, 1);
		// 40 frames on the last page are too few, but 90 are enough, so the wait counts only
		// frames on the last page.
		assertFalse(pager.isDone());
		for (int i = 0; i < 50; ++i)
			pager.drawPage(g, 3, 0, 0, 1);
		assertTrue(pager.isDone());
	}

	@Test
	public void gameTextFitsItsScreens() {
		assertEquals(1, pager("/word.txt", 5, "100", 146, 80).pageCount);
		assertEquals(1, pager("/word.txt", 2, null, 156, 178).pageCount);
		int help = pager("/word.txt", 0, null, 136, 148).pageCount;
		// The help text may take two or three pages.
		assertTrue(help >= 2 && help <= 3);
		assertTrue(pager("/word.txt", 1, null, 136, 148).pageCount >= 1);
		String[] keys = { "101", "102", "103", "104", "105", "106", "107", "108", "109", "114", "115", "117", "201", "202" };
		for (int i = 0; i < keys.length; ++i)
			assertTrue(keys[i], pager("/word.txt", 5, keys[i], 119, 24).pageCount > 1);
	}

	@Test
	public void helpAndAboutPageUpAndDownAndGoBack() {
		GameScreen screen = GameHarness.menu();
		GameHarness.choose(4);
		GameHarness.waitState(11);
		GameHarness.frames(1);
		assertEquals(3, screen.pager.pageCount);
		GameHarness.press(-2);
		assertEquals(2, screen.textPos);
		GameHarness.press(-2);
		GameHarness.press(-2);
		// Two more presses from page 2 still leave page 3, so paging down stops at the last page.
		assertEquals(3, screen.textPos);
		GameHarness.press(-1);
		assertEquals(2, screen.textPos);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(9);
		GameHarness.choose(6);
		GameHarness.waitState(22);
		GameHarness.frames(1);
		// The about screen opens at page 1.
		assertEquals(1, screen.textPos);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(9);
	}
}
