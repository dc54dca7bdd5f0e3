/*
 * Enters the sixth saved stage and brings the player level with its kind-4 actor so the timer
 * starts, then runs the clock out.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockStageTest {
	@Test
	public void stageSixEndsWhenItsClockRunsOut() throws Exception {
		GameHarness.unlockStages(6);
		GameScreen screen = GameHarness.menu();
		GameHarness.continueAt(6);
		Player boss = GameHarness.actorOfKind(4);
		screen.player.posY = boss.posY;
		screen.player.posX = boss.posX - 60;
		GameHarness.frames(3);
		assertTrue(screen.timerStarted);
		screen.minutes = 0;
		screen.seconds = 0;
		GameHarness.waitState(19);
	}
}
