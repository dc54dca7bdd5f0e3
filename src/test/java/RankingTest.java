/*
 * Runs RankingCanvas through its result, name, phone-number, upload and download steps against a
 * ScoreServer on a local port, driving it with soft keys and form commands from the test thread.
 * The server starts once for the class, so entries from earlier submissions stay in its table.
 * Private fields are read by reflection to check the network outcome and the rows shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The ranking after a story game, against the score server stand-in on 127.0.0.1. */
public class RankingTest {
	static Display display;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.title();
		display = Display.getDisplay(GameHarness.screen.midlet);
		// Port 0 lets the server take any free port.
		port = ScoreServer.start(0).getAddress().getPort();
	}

	@Test
	public void uploadsRankInScoreOrderThenPrizeAndPhoneConfirmation() throws Exception {
		submit(port, 300, "low");
		RankingCanvas ranking = submit(port, 800, "high");
		assertTrue(((Boolean) field(ranking, "netOk")).booleanValue());
		String[] rows = (String[]) field(ranking, "messages");
		// With both uploads in the table, rows 0 to 5 hold rank, name and score for each entry in
		// descending score order.
		assertEquals("1 high 800 2 low 300", rows[0] + " " + rows[1] + " " + rows[2] + " " + rows[3] + " " + rows[4] + " " + rows[5]);
		assertEquals("最高网络排名:1", rows[8]);
		// The activity page, the prize page (first place wins one), the phone number sent
		press(ranking, -6);
		assertEquals(5, ranking.state);
		press(ranking, -6);
		assertEquals(6, ranking.state);
		press(ranking, -6);
		waitFor(ranking, 7);
		assertTrue(((Boolean) field(ranking, "sendOk")).booleanValue());
		press(ranking, -6);
		assertSame(GameHarness.screen, display.getCurrent());
	}

	@Test
	public void emptyOrTooWideNameIsRefused() throws Exception {
		RankingCanvas ranking = new RankingCanvas(display, GameHarness.screen);
		ranking.showResult(3, 10);
		// This first press opens the name form.
		press(ranking, -6);
		Form form = (Form) display.getCurrent();
		// a resume from the phone keeps the form on show
		MIDletBridge.getMIDletAccess(GameHarness.screen.midlet).startApp();
		assertSame(form, display.getCurrent());
		fill(ranking, form, "");
		assertTrue(display.getCurrent() instanceof Alert);
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the alert to hand the screen back to the form.
		while (display.getCurrent() != form && System.currentTimeMillis() < end)
			GameHarness.sleep(50);
		// five wide characters fit the field's eight but count as ten
		fill(ranking, form, "五个中文字");
		assertTrue(display.getCurrent() instanceof Alert);
		assertEquals(1, ranking.state);
	}

	@Test
	public void backFromPhoneEntryAndConfirmAgainKeepsOneLocalRow() throws Exception {
		RankingCanvas ranking = new RankingCanvas(display, GameHarness.screen);
		// 100000 is high enough to head the local table, so the saved names shift down one place.
		ranking.showResult(3, 100000);
		String[] b = (String[]) ((String[]) field(ranking, "names")).clone();
		press(ranking, -6);
		fill(ranking, (Form) display.getCurrent(), "twice");
		press(ranking, -6);
		// The right soft key backs out of the phone entry to state 1; confirming again must not
		// add the name a second time.
		press(ranking, -7);
		assertEquals(1, ranking.state);
		press(ranking, -6);
		assertEquals(9, ranking.state);
		assertArrayEquals(new String[] { "twice", b[0], b[1], b[2], b[3] }, (String[]) field(ranking, "names"));
	}

	@Test
	public void serverDownShowsConnectionFailure() throws Exception {
		// Binding port 0 and then closing the socket yields a port that nobody listens on.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		RankingCanvas ranking = submit(closedPort, 50, "abc");
		assertFalse(((Boolean) field(ranking, "netOk")).booleanValue());
		assertEquals("网络连接失败", ((String[]) field(ranking, "messages"))[0]);
	}

	/** A story game's result: name, phone number, upload, download; ends on the online table. */
	private static RankingCanvas submit(int serverPort, int score, String name) throws Exception {
		// Set before the canvas is built, with the port the upload should reach.
		System.setProperty("gateway", "127.0.0.1:" + serverPort);
		RankingCanvas ranking = new RankingCanvas(display, GameHarness.screen);
		ranking.showResult(3, score);
		press(ranking, -6);
		fill(ranking, (Form) display.getCurrent(), name);
		press(ranking, -6);
		// Once the name is accepted, the canvas sits in state 9, ready for the phone number.
		assertEquals(9, ranking.state);
		press(ranking, -6);
		fill(ranking, (Form) display.getCurrent(), "88886666");
		press(ranking, -6);
		waitFor(ranking, 4);
		return ranking;
	}

	/** Presses until the canvas leaves its state or hands the screen to a form (a press can fall between two steps). */
	private static void press(RankingCanvas ranking, int key) {
		// Remembered so the loop can tell when a press has taken effect.
		int from = ranking.state;
		// Waits up to 5 s for the canvas to be current again, for example after a form or an
		// alert.
		for (int i = 0; i < 100 && display.getCurrent() != ranking; i++)
			GameHarness.sleep(50);
		// Presses up to 20 times, 300 ms apart, until the state changes or a form takes the
		// screen.
		for (int i = 0; i < 20 && ranking.state == from && display.getCurrent() == ranking; i++) {
			ranking.keyPressed(key);
			GameHarness.sleep(300);
		}
	}

	private static void fill(RankingCanvas ranking, Form form, String text) throws Exception {
		((TextField) form.get(0)).setString(text);
		// Fires the form's OK command as the phone would, reading the command from the private
		// okCommand field.
		ranking.commandAction((Command) field(ranking, "okCommand"), form);
		long end = System.currentTimeMillis() + 5000;
		while (display.getCurrent() == form && System.currentTimeMillis() < end)
			GameHarness.sleep(20);
	}

	private static void waitFor(RankingCanvas ranking, int state) {
		long end = System.currentTimeMillis() + 10000;
		while (ranking.state != state && System.currentTimeMillis() < end)
			GameHarness.sleep(20);
		// Asserts after the 10 s wait, so a stuck canvas fails with both states in the message.
		assertEquals(state, ranking.state);
	}

	private static Object field(Object object, String name) throws Exception {
		Field field = RankingCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
