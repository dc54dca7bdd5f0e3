import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void keyOnTitleOpensMainMenuWhoseCarouselTurns() {
		GameScreen screen = GameHarness.menu();
		GameHarness.press(-4);
		assertEquals(1, screen.selectedIndex);
		GameHarness.press(-3);
		GameHarness.press(-3);
		assertEquals(7, screen.selectedIndex);
		// a side key outside the game's keys neither turns nor chooses
		GameHarness.press(-20);
		assertEquals(7, screen.selectedIndex);
		assertEquals(9, screen.state);
	}
}
