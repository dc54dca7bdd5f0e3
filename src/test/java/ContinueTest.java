/*
 * Checks that the continue list opens only the stages that have saves, and restores the hp and
 * lives that unlockStages wrote.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void onlyEnteredStagesOpenWithTheStatsSavedOnEntry() throws Exception {
		GameHarness.unlockStages(2);
		GameScreen screen = GameHarness.menu();
		GameHarness.choose(2);
		GameHarness.waitState(18);
		assertEquals(2, screen.recordCount);
		GameHarness.press(-2);
		GameHarness.press(-2);
		// Two steps down pass both saves, so choosing here must leave state 18 on show.
		GameHarness.press('5');
		GameHarness.frames(5);
		assertEquals(18, screen.state);
		GameHarness.press(-1);
		GameHarness.press('5');
		GameHarness.waitState(1);
		assertEquals(2, screen.stageNumber);
		assertEquals(200, screen.playerHp);
		assertEquals(3, screen.lifeIcons);
	}
}
