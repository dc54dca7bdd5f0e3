/*
 * Plays the fighters' rules on fighters made here while the shared game waits on its title screen:
 * hits and their damage, energy costs, lives, and how a beaten boss differs from a beaten wave
 * enemy. setUp clears actors, enemies and the combo and refills hp and energy, since the static
 * game keeps them between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fighters' rules, on fighters of their own while the game sits on its title screen. */
public class PlayerTest {
	/**
	 * Sprite sheets indexed by fighter kind, as fighter uses them.
	 */
	static final String[] sheets = { "/ky.j10", "/axl.j10", "/j.j10", "/venom.j10", "/zato.j10" };
	static GameScreen game;
	static int full;
	Player hero;

	@BeforeClass
	public static void start() {
		game = GameHarness.title();
		game.effectSprite = new Sprite("/efeky01.j10");
		game.effectSprite2 = new Sprite("/efe0001.j10");
		full = Player.getMaxHp(0, 0);
	}

	@Before
	public void setUp() {
		game.actors.removeAllElements();
		game.enemies.removeAllElements();
		game.resetCombo();
		game.playerHp = full;
		game.energy = 100;
		game.level = 0;
		game.targetX = 1000;
		hero = fighter(0, 100, 150);
		hero.controlled = true;
		game.player = hero;
	}

	static Player fighter(int kind, int x, int y) {
		Player p = new Player(new Sprite(sheets[kind]), (byte) kind, game, 0);
		p.setPosition(x, y);
		return p;
	}

	/** n frames as drawWorld runs them, the actors without their AI. */
	void frames(int n) {
		for (int i = 0; i < n; ++i) {
			hero.updatePlayer();
			hero.updateAnimation();
			// The other actors only animate, so they stay where they were placed.
			for (int a = 0; a < game.actors.size(); ++a)
				((Player) game.actors.elementAt(a)).updateAnimation();
		}
	}

	@Test
	public void hitLandsInFrontWithPowerRisingWithLevel() {
		// front sits 25 px ahead of the hero at x 100, and behind sits 20 px behind him.
		Player front = fighter(1, 125, 152);
		Player behind = fighter(1, 80, 150);
		game.actors.addElement(front);
		game.actors.addElement(behind);
		hero.attack((byte) 1);
		frames(3);
		// A kind-1 fighter starts with 150 hp, and attack 1 takes 30 of it at level 0.
		assertEquals(150 - 30, front.hp);
		assertEquals(3, front.action);
		frames(2);
		assertTrue(front.posX > 125);
		assertEquals(150, behind.hp);
		assertEquals(1, game.comboCount);
		assertEquals(54, ((Enemy) game.enemies.elementAt(0)).kind);
		game.level = 2;
		hero.attack((byte) 1);
		frames(5);
		// At level 2 the same attack takes 50, so 150 - 30 - 50 = 70.
		assertEquals(150 - 30 - 50, front.hp);
		assertEquals(2, game.comboCount);
	}

	@Test
	public void energyCostRefusedBelowItAndNoAttackDuringAnother() {
		game.energy = 19;
		hero.attack((byte) 3);
		hero.attack((byte) 4);
		assertEquals(1, hero.action);
		game.energy = 25;
		hero.attack((byte) 3);
		assertEquals(6, hero.action);
		// Attack 3 costs 20 energy: 25 leaves 5, while 19 was refused.
		assertEquals(5, game.energy);
		hero.attack((byte) 1);
		assertEquals(6, hero.action);
		assertFalse(hero.isIdleReady());
		// the release of 3 only follows attack 3
		hero.attack((byte) 4);
		frames(12);
		assertEquals(7, hero.action);
	}

	@Test
	public void noHpCostsALifeAndTheLastEndsTheGame() {
		game.lifeIcons = 2;
		game.energy = 0;
		hero.applyHit(5000, 2, (byte) 3);
		assertEquals(14, hero.action);
		frames(10);
		assertEquals(1, game.lifeIcons);
		assertEquals(full, game.playerHp);
		assertEquals(100, game.energy);
		assertFalse(game.gameOver);
		hero.applyHit(5000, 2, (byte) 3);
		frames(10);
		assertTrue(game.gameOver);
		// Cleared because the game object serves the next test too.
		game.gameOver = false;
	}

	@Test
	public void beatenBossStaysDownAndBeatenWaveEnemyGoes() {
		Player wave = fighter(1, 125, 150);
		Player boss = fighter(3, 130, 150);
		wave.hp = 10;
		boss.hp = 10;
		game.actors.addElement(wave);
		game.actors.addElement(boss);
		hero.attack((byte) 1);
		frames(15);
		// The boss gets one AI step before its state is read.
		boss.updateAi();
		assertTrue(wave.dead);
		assertEquals(14, boss.action);
		assertEquals(0, boss.hp);
		assertFalse(boss.dead);
	}

	@Test
	public void waveEnemyReachesTheHeroAndHitsHim() {
		Player wave = fighter(2, 260, 190);
		wave.activate();
		// Runs up to 200 AI and animation steps, stopping at the first damage to the hero.
		for (int i = 0; i < 200 && game.playerHp == full; ++i) {
			wave.updateAi();
			wave.updateAnimation();
		}
		assertTrue(game.playerHp < full);
		assertTrue(Math.abs(wave.posX - hero.posX) <= 40);
		// The hero took the hit, so his combo count stays at 0.
		assertEquals(0, game.comboCount);
	}
}
