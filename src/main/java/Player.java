import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every fighter: the hero (kind 0), the wave enemies (1 and 2) and the bosses (3 and 4). The action
 * number is also the animation shown. The controlled fighter follows the keys and its hp is
 * game.playerHp; the others run updateAi against game.player, in stages only.
 */
public final class Player extends GameObject {
	public static int groundHeight = 60;
	public static int groundTop = 140;
	public static int groundBottom = 200;
	/** Per kind: max hp, power (damage of a plain hit), walk speed in px per frame. */
	private static final int[][] stats = { { 1000, 30, 4 }, { 150, 20, 3 }, { 200, 25, 3 }, { 1500, 50, 3 },
			{ 1800, 60, 3 } };
	/** Per attack number 1..11: the kind it belongs to, its action and its energy cost. */
	private static final byte[] attackKind = { -1, 0, 0, 0, 0, 3, 3, 3, 4, 4, 4, 0 };
	private static final byte[] attackAction = { 0, 4, 5, 6, 7, 9, 10, 11, 9, 10, 11, 11 };
	private static final byte[] attackCost = { 0, 0, 0, 20, 0, 0, 20, 80, 0, 20, 80, 80 };
	/**
	 * Per attack action 4..11: the tick it lands on, its reach in front (px), its damage in % of
	 * power and the reaction it causes (3 hurt, 14 down). Kind 3's 10 and 11 throw a ball instead.
	 */
	private static final int[][] hits = { null, null, null, null, { 2, 40, 100, 3 }, { 2, 45, 120, 3 },
			{ 3, 50, 200, 3 }, { 3, 55, 200, 14 }, null, { 2, 40, 100, 3 }, { 3, 50, 150, 3 }, { 4, 100, 400, 14 } };
	public boolean controlled;
	public int hp;
	/** The tick of the current animation. */
	public int frameIndex;
	public boolean fading;
	public boolean showHealthBar;
	public int spawnMode;
	public int spawnDelay;
	public boolean spawned;
	public boolean levelUpEffect;
	public int levelUpTimer;
	public int levelUpTime;
	private int palette;
	/** The current attack's tick has been dealt with. */
	private boolean hitDone;
	/** Attack 4 (the release of 3) follows attack 3 when it ends. */
	private boolean chain;
	/** In action 40 or the 11 after it: no hits taken, a transition shown, the view held. */
	private boolean inSuper;
	private int push;
	private int pushTicks;
	/** Frames the small hp bar of a hit wave enemy stays. */
	private int hitTimer;
	/** The AI's pause after an attack. */
	private int aiTimer;

	/** Wave enemies have a quarter more with palette 1 and half as much again with 2. */
	public static int getMaxHp(int kind, int palette) {
		return stats[kind][0] * (4 + palette) / 4;
	}

	/** 80 at the top of the ground band to 100 at its bottom. */
	public static int scaleForY(int y) {
		return 80 + 20 * (y - groundTop) / groundHeight;
	}

	public Player(Sprite sprite, byte kind, GameScreen game, int palette) {
		this.sprite = sprite;
		this.kind = kind;
		this.game = game;
		this.palette = palette;
		hp = getMaxHp(kind, palette);
		facing = 1;
		start(1);
	}

	public void setActionAndFacing(byte action, byte facing) {
		this.facing = facing;
		setAction(action);
	}

	/** Starts that action unless it is the current one. */
	public void setAction(byte action) {
		if (this.action != action)
			start(action);
	}

	/** Joins the fight. */
	public void activate() {
		aiTimer = 0;
		setAction((byte) 2);
	}

	/** 0 max hp, 1 power (the controlled one's rising with game.level), 2 walk speed. */
	public int getStat(byte stat) {
		switch (stat) {
		case 0:
			return controlled ? getMaxHp(0, 0) : getMaxHp(kind, palette);
		case 1:
			return stats[kind][1] + (controlled ? 10 * game.level : 0);
		default:
			return stats[kind][2];
		}
	}

	/**
	 * Starts attack n of this kind unless something is under way or energy is short; attack 4 only
	 * chains onto attack 3.
	 */
	public void attack(byte n) {
		if (n < 1 || n > 11 || attackKind[n] != kind)
			return;

		if (n == 4 || busy()) {
			if (n == 4 && action == 6)
				chain = true;
			return;
		}

		if (controlled) {
			if (game.energy < attackCost[n])
				return;
			game.energy -= attackCost[n];
		}

		if (attackAction[n] == 11)
			startSuper();
		else
			start(attackAction[n]);
	}

	/** 0 left, 1 right, 2 up, 3 down. */
	public void walk(byte dir) {
		if (busy())
			return;

		int speed = getStat((byte) 2);
		if (dir < 2)
			facing = dir;

		setAction((byte) 2);
		step(dir == 0 ? -speed : dir == 1 ? speed : 0, dir == 2 ? -2 : dir == 3 ? 2 : 0);
		if (dir == 1 && posX - game.cameraX > game.viewWidth - 60)
			game.scrollBy(speed, 0);
		else if (dir == 0 && posX - game.cameraX < 60)
			game.scrollBy(-speed, 0);

		step(0, 0);
	}

	public boolean isIdleReady() {
		return !busy();
	}

	/** The controlled fighter's frame: life loss at no hp, energy regained, its hits landing. */
	public void updatePlayer() {
		hp = game.playerHp;
		if (hp <= 0) {
			if (action != 14) {
				start(14);
			} else if (finished && !game.gameOver) {
				if (--game.lifeIcons <= 0) {
					game.gameOver = true;
				} else {
					game.playerHp = getMaxHp(0, 0);
					game.energy = 100;
					start(1);
				}
			}
			return;
		}

		if (game.frameCount % 8L == 0L && game.energy < 100)
			++game.energy;

		landHits();
	}

	/**
	 * Walks into the hero's lane to 30 px from him, attacks in reach, then backs off for a pause.
	 * Bosses wait until their bar shows; kind 3 also throws balls from afar.
	 */
	public void updateAi() {
		Player target = game.player;
		if (target == null || controlled || hp <= 0)
			return;

		landHits();
		if (busy())
			return;

		int dx = target.posX - posX;
		int dy = target.posY - posY;
		if (kind >= 3 && !showHealthBar || target.life() <= 0) {
			setAction((byte) 1);
			return;
		}

		facing = (byte) (dx >= 0 ? 1 : 0);
		int speed = getStat((byte) 2);
		if (aiTimer > 0) {
			--aiTimer;
			if (Math.abs(dx) < 50) {
				setAction((byte) 2);
				step(dx >= 0 ? -speed : speed, 0);
			} else {
				setAction((byte) 1);
			}
		} else if (Math.abs(dy) <= 6 && Math.abs(dx) <= 38) {
			// In reach it strikes on one frame in four, so the hero gets his chance first.
			if (GfxUtil.random(0, 3) != 0) {
				setAction((byte) 1);
				return;
			}

			aiTimer = GfxUtil.random(15, 35);
			if (kind >= 3 && GfxUtil.random(0, 7) == 0)
				startSuper();
			else
				start(kind == 3 || GfxUtil.random(0, 1) == 0 ? 9 : 10);
		} else if (kind == 3 && Math.abs(dy) <= 6 && GfxUtil.random(0, 30) == 0) {
			aiTimer = GfxUtil.random(15, 35);
			start(10);
		} else {
			setAction((byte) 2);
			int gx = dx - (dx >= 0 ? 30 : -30);
			step(gx > speed ? speed : gx < -speed ? -speed : gx, dy > 2 ? 2 : dy < -2 ? -2 : dy);
		}
	}

	/**
	 * One tick on; pushes back while hit; 40 leads into 11, 6 into a chained 7, 3 into 1; a downed
	 * wave enemy goes.
	 */
	public void updateAnimation() {
		advance(action <= 2);
		frameIndex = tick;
		if (hitTimer > 0)
			--hitTimer;
		if (pushTicks > 0) {
			--pushTicks;
			step(facing == 1 ? -push : push, 0);
		}

		if (finished) {
			if (action == 40)
				start(11);
			else if (action == 6 && chain)
				start(7);
			else if (action == 3)
				start(1);
			else if (action == 14 && hp <= 0 && !controlled && (kind == 1 || kind == 2))
				dead = true;
		}
	}

	public boolean isAnimationFinished() {
		return finished;
	}

	public void draw(Graphics g) {
		if (dead || fading && (game.frameCount & 1L) == 0L)
			return;

		int x = posX - game.cameraX;
		GfxUtil.drawImage(g, game.shadowImage, x - (game.shadowImage.getWidth() >> 1),
				posY - (game.shadowImage.getHeight() >> 1));
		drawFrame(g, sprite.frameAt(animation, tick), facing == 0);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (showHealthBar || hitTimer > 0) {
			g.setColor(0);
			g.fillRect(x - 16, posY - 74, 32, 4);
			g.setColor(16711680);
			g.fillRect(x - 15, posY - 73, 30 * hp / getStat((byte) 0), 2);
		}

		if (levelUpEffect) {
			// A yellow ring widening 4 px a frame.
			int r = 12 + (levelUpTime - levelUpTimer) * 4;
			g.setColor(16776960);
			g.drawArc(x - r, posY - 28 - r, r << 1, r << 1, 0, 360);
			if (--levelUpTimer <= 0)
				levelUpEffect = false;
		}
	}

	/** The super's circle, centred on the fighter. */
	public void drawUnderlay(Graphics g) {
		Image circle = game.circleImage;
		GfxUtil.drawImage(g, circle, posX - game.cameraX - (circle.getWidth() >> 1), posY - 28 - (circle.getHeight() >> 1));
	}

	/** Moves by dx, dy as it is (the cutscenes' steps). */
	public void move(int dx, int dy) {
		setPosition(posX + dx, posY + dy);
	}

	/**
	 * Takes damage and reacts with action type (3 hurt, 14 down), pushed back push px a tick for 3
	 * ticks; at no hp goes down. A wave enemy may break out of a combo with a counter attack.
	 */
	public void applyHit(int damage, int push, byte type) {
		if (!canBeHit())
			return;

		if (controlled) {
			game.resetCombo();
			game.playerHp = Math.max(0, game.playerHp - damage);
			hp = game.playerHp;
		} else {
			hp = Math.max(0, hp - damage);
			hitTimer = 20;
		}

		this.push = push;
		pushTicks = 3;
		if (hp <= 0)
			start(14);
		else if (!controlled && (kind == 1 || kind == 2) && game.rollComboChance())
			start(9);
		else
			start(type);
	}

	/**
	 * t is hit from fromX: it turns that way and takes the damage, a spark shows, and a hit by the
	 * controlled fighter counts in the combo.
	 */
	void land(Player t, int fromX, int damage, byte type) {
		t.facing = (byte) (t.posX > fromX ? 0 : 1);
		t.applyHit(damage, 4, type);
		Enemy spark = new Enemy(kind == 0 ? game.effectSprite : game.effectSprite2, (byte) 54, game);
		spark.setPosition(t.posX, t.posY);
		game.enemies.addElement(spark);
		if (controlled)
			game.addComboHit();
	}

	boolean canBeHit() {
		return !dead && !inSuper && life() > 0 && action != 14;
	}

	private int life() {
		return controlled ? game.playerHp : hp;
	}

	private boolean busy() {
		return life() <= 0 || action > 2 && !finished;
	}

	private void start(int a) {
		if (inSuper && a != 11) {
			inSuper = false;
			game.endTransition();
			game.unlockScroll();
		}

		action = a;
		setAnimation(a, facing);
		frameIndex = 0;
		hitDone = false;
		chain = false;
	}

	private void startSuper() {
		start(40);
		inSuper = true;
		game.startTransition((byte) (facing == 1 ? 1 : 2), kind == 0 ? 0 : kind - 2);
		game.lockScroll();
	}

	/** Moves within the ground band and, in a stage, within the view and short of targetX. */
	private void step(int dx, int dy) {
		posX += dx;
		posY = Math.min(groundBottom, Math.max(groundTop, posY + dy));
		if (game.player != null)
			posX = Math.max(game.cameraX + 10,
					Math.min(Math.min(game.cameraX + game.viewWidth, game.targetX) - 10, posX));
	}

	/** On the attack's tick: hits the opponents in reach and lane, or throws kind 3's ball. */
	private void landHits() {
		int[] h = action < hits.length ? hits[action] : null;
		if (h == null || hitDone || tick != h[0])
			return;

		hitDone = true;
		if (kind == 3 && action >= 10) {
			Enemy ball = new Enemy(action == 11 ? game.bigBallSprite : game.ballSprite, (byte) 55, game);
			ball.owner = this;
			ball.damage = getStat((byte) 1) * h[2] / 100;
			ball.direction = facing;
			ball.setPosition(posX + (facing == 1 ? 20 : -20), posY);
			game.enemies.addElement(ball);
		} else if (controlled) {
			for (int i = 0; i < game.actors.size(); ++i) {
				reach((Player) game.actors.elementAt(i), h);
			}
		} else {
			reach(game.player, h);
		}
	}

	private void reach(Player t, int[] h) {
		if (t == null || !t.canBeHit())
			return;

		int dx = facing == 1 ? t.posX - posX : posX - t.posX;
		if (dx >= -10 && dx <= h[1] && Math.abs(t.posY - posY) <= (action == 11 ? 24 : 12))
			land(t, posX, getStat((byte) 1) * h[2] / 100, (byte) h[3]);
	}
}
