/*
 * Enters the fourth saved stage, beats its kind-3 actor with a single hit, and checks the
 * resulting state, action and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossStageTest {
	@Test
	public void stageFourEndsWhenItsBossIsBeaten() throws Exception {
		GameHarness.unlockStages(4);
		GameScreen screen = GameHarness.menu();
		GameHarness.continueAt(4);
		Player boss = GameHarness.actorOfKind(3);
		int score = screen.score;
		// The hit is one point above the actor's hp.
		boss.applyHit(boss.hp + 1, 2, (byte) 1);
		GameHarness.waitState(19);
		assertEquals(14, boss.action);
		assertTrue(screen.score >= score + 500000);
	}
}
