/*
 * Checks that the options screen's first -4 press stops the tune and a second press restarts it,
 * then returns to the main menu with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class SoundTest {
	@Test
	public void optionsTurnTheTuneOffAndOn() {
		GameScreen screen = GameHarness.menu();
		assertEquals(Sound.SOUND_PLAYING, screen.sound.getState());
		GameHarness.choose(5);
		GameHarness.waitState(12);
		GameHarness.press(-4);
		assertFalse(screen.soundOn);
		assertEquals(Sound.SOUND_STOPPED, screen.sound.getState());
		GameHarness.press(-4);
		assertEquals(Sound.SOUND_PLAYING, screen.sound.getState());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(9);
	}
}
