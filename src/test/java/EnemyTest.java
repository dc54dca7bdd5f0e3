/*
 * Builds gears (kind 57), falling objects (58) and items (59) beside a fresh hero and steps them
 * frame by frame, reading damage and pickups off the shared game's hp, energy and score. The game
 * object is static and serves every test, so setUp refills hp and installs a new hero each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Gears, falling objects and items against a hero of its own, the game on its title screen. */
public class EnemyTest {
	static GameScreen game;
	static int full;
	Player hero;

	@BeforeClass
	public static void start() {
		game = GameHarness.title();
		game.itemSprite = new Sprite("/item.j10");
		full = Player.getMaxHp(0, 0);
	}

	@Before
	public void setUp() {
		game.playerHp = full;
		hero = new Player(new Sprite("/ky.j10"), (byte) 0, game, 0);
		hero.setPosition(100, 150);
		hero.controlled = true;
		game.player = hero;
	}

	Enemy make(int kind, int x, int y) {
		Enemy e = new Enemy(kind == 57 ? new Sprite("/gear.j10") : game.itemSprite, (byte) kind, game);
		e.setPosition(x, y);
		return e;
	}

	void run(Enemy e, int frames) {
		// Stops early once the object marks itself dead, so a landed fall or a taken item is not
		// updated again.
		for (int i = 0; i < frames && !e.dead; ++i) {
			e.update();
			e.updateAnimation();
		}
	}

	@Test
	public void gearTurnsAtBothEndsAndHurtsOnContact() {
		Enemy gear = make(57, 200, 150);
		gear.moveAxis = 1;
		gear.startX = 200;
		gear.endX = 230;
		gear.startY = gear.endY = 150;
		int max = 0;
		// Over 40 frames between startX 200 and endX 230, the gear peaks at 230 and ends back at
		// 220, while the hero at x 100 stays untouched.
		for (int i = 0; i < 40; ++i) {
			run(gear, 1);
			max = Math.max(max, gear.posX);
		}
		assertEquals(230, max);
		assertEquals(220, gear.posX);
		assertEquals(full, game.playerHp);
		hero.setPosition(gear.posX + 4, 152);
		run(gear, 2);
		assertEquals(full - 40, game.playerHp);
	}

	@Test
	public void fallHurtsOnlyWhereItLands() {
		Enemy on = make(58, 100, 0);
		on.targetY = on.baseY = 150;
		run(on, 1);
		assertEquals(full, game.playerHp);
		run(on, 30);
		assertTrue(on.dead);
		assertEquals(full - 60, game.playerHp);
		Enemy beside = make(58, 140, 0);
		beside.targetY = beside.baseY = 150;
		run(beside, 30);
		assertTrue(beside.dead);
		assertEquals(full - 60, game.playerHp);
	}

	/**
	 * Returns 1 when the item was taken within one frame: x 104 lies 4 px from the hero, while x
	 * 140 is out of reach.
	 */
	int take(int type, boolean near) {
		Enemy item = make(59, near ? 104 : 140, 150);
		item.itemType = type;
		run(item, 1);
		return item.dead ? 1 : 0;
	}

	@Test
	public void itemsGiveHpEnergyAndPointsWithinTheirCaps() {
		game.playerHp = 500;
		assertEquals(0, take(0, false));
		assertEquals(500, game.playerHp);
		take(0, true);
		assertEquals(800, game.playerHp);
		take(0, true);
		assertEquals(full, game.playerHp);
		game.energy = 10;
		take(1, true);
		assertEquals(60, game.energy);
		take(1, true);
		assertEquals(100, game.energy);
		int score = game.score;
		assertEquals(1, take(2, true));
		assertEquals(score + 5000, game.score);
	}
}
