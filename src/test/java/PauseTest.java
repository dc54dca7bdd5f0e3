/*
 * Walks the pause screen (state 10) from play: resuming, a phone-side pauseApp that lands in state
 * 24, the sound entry, and the entry that leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void pauseMenuResumesSuspendsTogglesSoundAndQuits() throws Exception {
		GameHarness.unlockStages(1);
		GameScreen screen = GameHarness.menu();
		GameHarness.continueAt(1);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitState(10);
		GameHarness.press('5');
		GameHarness.waitState(1);
		MIDletBridge.getMIDletAccess(screen.midlet).pauseApp();
		assertEquals(24, screen.state);
		GameHarness.press('5');
		GameHarness.waitState(10);
		// The pause keeps play as the state it returns to.
		assertEquals(1, screen.previousState);
		GameHarness.press(-2);
		GameHarness.press('5');
		assertFalse(screen.soundOn);
		GameHarness.press(-2);
		GameHarness.press('5');
		GameHarness.waitState(9);
	}
}
