import javax.microedition.lcdui.Graphics;

/**
 * Everything in the world that is not a fighter: gears (57), falling objects (58), items (59),
 * and the sparks (54) and kind 3's balls (55) that fighters make. Each goes (dead) when its
 * animation or its flight ends. The hero they touch is game.player.
 */
public final class Enemy extends GameObject {
	public int moveAxis;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	/** A gear's: 0 toward the end, 1 back toward the start. A ball's: 0 left, 1 right. */
	public int direction;
	public int itemType;
	public int targetY;
	public int baseY;
	public int scale;
	/** A ball's thrower and damage. */
	Player owner;
	int damage;
	/** Frames before a gear hurts again. */
	private int cooldown;

	public Enemy(Sprite sprite, byte kind, GameScreen game) {
		this.sprite = sprite;
		this.kind = kind;
		this.game = game;
		setAnimation(0, (byte) 1);
	}

	public void draw(Graphics g) {
		switch (kind) {
		case 58:
			// Its shadow waits where it lands, wider the lower it is.
			int w = 20 * scale / 100;
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0);
			g.fillArc(posX - game.cameraX - (w >> 1), baseY - 3, w, 6, 0, 360);
			drawFrame(g, sprite.frameAt(5, 3), false);
			break;
		case 59:
			drawFrame(g, sprite.frameAt(5, itemType), false);
			break;
		default:
			drawFrame(g, sprite.frameAt(animation, tick), kind == 55 && direction == 0);
		}
	}

	/**
	 * A gear runs 2 px a frame and turns at each end, hurting the hero it touches (then waits 15
	 * frames); a falling object drops 8 px a frame and hurts him if he stands where it lands; an
	 * item gives hp (+300, to the maximum), energy (+50, to 100) or 5000 points when he touches
	 * it; a ball flies 8 px a frame until it hits or leaves the view.
	 */
	public void update() {
		Player hero = game.player;
		switch (kind) {
		case 55:
			posX += direction == 1 ? 8 : -8;
			if (owner.controlled) {
				for (int i = 0; i < game.actors.size(); ++i) {
					strike((Player) game.actors.elementAt(i));
				}
			} else {
				strike(hero);
			}

			if (posX < game.cameraX - 20 || posX > game.cameraX + game.viewWidth + 20)
				dead = true;
			break;
		case 57:
			int pos = moveAxis == 0 ? posY : posX;
			int to = moveAxis == 0 ? (direction == 0 ? endY : startY) : (direction == 0 ? endX : startX);
			pos += Math.max(-2, Math.min(2, to - pos));
			if (pos == to)
				direction = 1 - direction;

			if (moveAxis == 0)
				posY = pos;
			else
				posX = pos;

			if (cooldown > 0) {
				--cooldown;
			} else if (touches(hero, 16, 8)) {
				hero.applyHit(40, 3, (byte) 3);
				cooldown = 15;
			}
			break;
		case 58:
			posY += 8;
			if (posY >= targetY) {
				posY = targetY;
				if (touches(hero, 20, 10))
					hero.applyHit(60, 3, (byte) 3);

				dead = true;
			}
			break;
		case 59:
			if (touches(hero, 16, 10)) {
				switch (itemType) {
				case 0:
					game.playerHp = Math.min(Player.getMaxHp(0, 0), game.playerHp + 300);
					break;
				case 1:
					game.energy = Math.min(100, game.energy + 50);
					break;
				default:
					game.score += 5000;
				}

				dead = true;
			}
		}
	}

	/** Sparks play once, gears and balls loop, items and falling objects keep their picture. */
	public void updateAnimation() {
		switch (kind) {
		case 54:
			advance(false);
			if (finished)
				dead = true;
			break;
		case 55:
		case 57:
			advance(true);
		}
	}

	/** p is up (not down, not in a super) and within dx, dy of this. */
	private boolean touches(Player p, int dx, int dy) {
		return p != null && p.canBeHit() && Math.abs(p.posX - posX) < dx && Math.abs(p.posY - posY) < dy;
	}

	private void strike(Player t) {
		if (!dead && touches(t, 16, 12)) {
			owner.land(t, direction == 1 ? t.posX - 1 : t.posX + 1, damage, (byte) 3);
			dead = true;
		}
	}
}
