import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, once per test JVM (surefire forks one per
 * test class), and drives it with the phone's key codes.
 */
public final class GameHarness {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static GameScreen screen;

	public static synchronized GameScreen start() {
		if (screen == null) {
			GameScreen.frameDelayMs = 20;
			Headless.main(new String[] { "--appclassloader", "system", "MainMidlet" });
			long end = System.currentTimeMillis() + 20000;
			while (screen == null && System.currentTimeMillis() < end) {
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet instanceof MainMidlet)
					screen = ((MainMidlet) midlet).screen;
				sleep(20);
			}
		}
		return screen;
	}

	/** Starts the game and waits for the title screen. */
	public static GameScreen title() {
		start();
		waitState(8);
		return screen;
	}

	/** Starts the game, leaves the title with a key and waits for the main menu. */
	public static GameScreen menu() {
		title();
		press('5');
		waitState(9);
		return screen;
	}

	/** Turns the main menu's carousel to item and chooses it. */
	public static void choose(int item) {
		while (screen.selectedIndex != item)
			press(-4);
		press('5');
	}

	public static void press(int keyCode) {
		hold(keyCode, 2);
	}

	/** Holds a key down for some frames. The arrow keys are -1 to -4 in the emulator's codes. */
	public static void hold(int keyCode, int frameCount) {
		screen.keyPressed(keyCode);
		frames(frameCount);
		screen.keyReleased(keyCode);
		frames(2);
	}

	public static void frames(int n) {
		long target = screen.frameCount + n;
		long end = System.currentTimeMillis() + 10000 + n * 200L;
		while (screen.frameCount < target && System.currentTimeMillis() < end)
			sleep(5);
	}

	public static void waitState(int state) {
		waitState(state, 30000);
	}

	public static void waitState(int state, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (screen.state != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state + " not reached, still " + screen.state);
			sleep(10);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			;
		}
	}
}
