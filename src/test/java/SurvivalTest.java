/*
 * Runs a survival game with the second portrait, kills one enemy, forces game over, and checks
 * that the best kill count comes back on the next visit to the pick screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurvivalTest {
	@Test
	public void wavesComeKillsCountAndTheBestIsKeptForTheNextVisit() {
		GameScreen screen = GameHarness.menu();
		GameHarness.choose(1);
		GameHarness.waitState(13);
		GameHarness.press(-4);
		assertEquals(1, screen.characterIndex);
		GameHarness.frames(300);
		GameHarness.press('5');
		GameHarness.waitState(15);
		// Choosing portrait 1 gives a kind-3 player.
		assertEquals(3, screen.player.kind);
		GameHarness.frames(130);
		assertTrue(screen.actors.size() >= 2);
		Player enemy = (Player) screen.actors.elementAt(0);
		enemy.applyHit(enemy.hp + 1, 2, (byte) 1);
		GameHarness.frames(40);
		assertTrue(screen.killCount >= 1);
		int kills = screen.killCount;
		screen.gameOver = true;
		GameHarness.waitState(17);
		GameHarness.frames(60);
		GameHarness.press('5');
		GameHarness.waitState(8);
		GameHarness.press('5');
		GameHarness.waitState(9);
		// Zeroed so the final assert shows that entering the pick screen sets the value again.
		screen.bestScores[1] = 0;
		GameHarness.choose(1);
		GameHarness.waitState(13);
		assertEquals(kills, screen.bestScores[1]);
	}
}
