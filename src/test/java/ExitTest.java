/*
 * Chooses the menu's last item, then checks that the game loop has stopped and that the MIDlet is
 * no longer current.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void lastMenuItemEndsTheLoopAndDestroysTheMidlet() {
		GameScreen screen = GameHarness.menu();
		GameHarness.choose(7);
		GameHarness.sleep(500);
		assertFalse(screen.running);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
	}
}
