import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
			long end = System.currentTimeMillis() + 60000;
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

	/** Writes the saves that entering stages 1..count leaves (hp 200, energy 100, three lives). */
	public static void unlockStages(int count) throws Exception {
		start();
		RecordStore store = RecordStore.openRecordStore("GGXSave", true);
		byte[] stats = new byte[24];
		stats[3] = (byte) 200;
		stats[7] = 100;
		stats[19] = 3;
		for (int i = 0; i < count; i++)
			store.addRecord(stats, 0, stats.length);
		store.closeRecordStore();
	}

	/** From the main menu, the continue list (item 2): down to the stage, choose it, wait for play. */
	public static void continueAt(int stage) {
		choose(2);
		waitState(18);
		for (int i = 1; i < stage; i++)
			press(-2);
		press('5');
		waitState(1);
	}

	public static Player actorOfKind(int kind) {
		for (int i = 0; i < screen.actors.size(); i++) {
			Player actor = (Player) screen.actors.elementAt(i);
			if (actor.kind == kind)
				return actor;
		}
		throw new AssertionError("no actor of kind " + kind);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			;
		}
	}
}
