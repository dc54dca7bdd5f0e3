import javax.microedition.lcdui.Graphics;

/**
 * What the world draws and sorts: fighters (Player) and everything else (Enemy). posX, posY are
 * the map coordinates of the thing's feet, drawn at posX - game.cameraX, posY.
 */
public abstract class GameObject {
	public int posX;
	public int posY;
	public byte kind;
	public int action;
	public boolean dead;
	/** 0 left, 1 right. The sheets face right, so facing 0 is drawn mirrored. */
	public byte facing;
	protected GameScreen game;
	protected Sprite sprite;
	protected int animation;
	/** The tick of the animation on show. */
	protected int tick;
	/** Set when a non-looping animation has shown its last tick. */
	protected boolean finished;

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/** Starts the animation at tick 0 with that facing. */
	public void setAnimation(int animation, byte facing) {
		this.animation = animation;
		this.facing = facing;
		tick = 0;
		finished = false;
	}

	/** One tick on: a looping animation starts over, any other stops on its last tick. */
	protected void advance(boolean loop) {
		if (tick + 1 < sprite.length(animation))
			++tick;
		else if (loop)
			tick = 0;
		else
			finished = true;
	}

	protected void drawFrame(Graphics g, int frame, boolean mirror) {
		sprite.drawFrame(g, frame, posX - game.cameraX, posY, mirror);
	}
}
