/*
 * Plays the story opening into stage 1, moves the player 20 px short of layer 2's right edge to
 * end the stage, and checks that the next key adds timeBonus to the score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest {
	@Test
	public void storyReachesStageOneWhoseRightEdgeEndsItWithTheBonus() {
		GameScreen screen = GameHarness.menu();
		GameHarness.choose(0);
		GameHarness.waitState(4);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(5);
		GameHarness.frames(12);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(1);
		assertEquals(1, screen.stageNumber);
		screen.player.posX = screen.tileScene.layerWidth(2) - 20;
		GameHarness.waitState(19);
		GameHarness.frames(40);
		int before = screen.score;
		GameHarness.press('5');
		GameHarness.waitState(6);
		assertEquals(before + screen.timeBonus, screen.score);
		assertEquals(2, screen.sceneMode);
	}
}
