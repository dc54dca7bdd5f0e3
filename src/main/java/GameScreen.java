/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread that ticks every
 * frameDelayMs, takes one queued key snapshot and forces a repaint, and paint then switches on the
 * byte state to the update-and-draw routine for that screen, so game logic and drawing both happen
 * inside paint. Screens hand off by assigning state, usually after resetGame and handleState(7),
 * and loading states call handleState every frame so assets arrive in steps keyed by frameTimer.
 * Story stages place scripted fighters at camera stops read from stageData, survival spawns random
 * fighters on a timer, and both share drawWorld for drawing, AI, input and camera. Progress is
 * kept in two record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * When true, the constructor swaps the screen size and each frame is drawn into
	 * offscreenImage, then copied to the real screen turned a quarter; mapKeyCode turns the
	 * direction keys to match. The constructor leaves it false, so frames go straight to the
	 * screen graphics.
	 */
	public boolean useOffscreen;
	public Image offscreenImage;
	/**
	 * Region table from /5.sid, read with titleFontImage: rows 0 and 1 are the selected and plain
	 * look of pause item 12, and row 2 is the label at the bottom left of states 11 and 22.
	 */
	public short[][] sidData;
	public Image titleFontImage;
	public MainMidlet midlet;
	public boolean initialized;
	/**
	 * Cleared only by the main menu's last item; the frame loop in run then ends and the midlet is
	 * destroyed.
	 */
	public boolean running;
	public long frameStartTime;
	public long frameTime;
	public long lastPaintTime;
	/**
	 * The screen paint runs. previousState is where the pause menu returns and what game over
	 * checks before uploading a score; pausedState is where the suspended screen (24) returns.
	 */
	public byte state;
	public byte previousState;
	public byte pausedState;
	public Graphics graphics;
	/**
	 * Incremented once per frame by run; blinks and timers test frameCount % n, so they all run
	 * slower with a longer frameDelayMs.
	 */
	public long frameCount;
	/**
	 * Ring buffer of keyMask snapshots, filled by key events and drained one per frame by
	 * pollKeys, so a press and a release that both land between two frames still give one frame
	 * with the key down. Four slots with one kept empty hold three snapshots; further events are
	 * dropped while it is full.
	 */
	private int[] keyQueue;
	/**
	 * Bits down in the snapshot read this frame; pressedKeys holds only the bits that went down
	 * since the previous frame, which is what menus test with isPressed.
	 */
	private int heldKeys;
	private int pressedKeys;
	/**
	 * candidateKeys remembers the last newly pressed set; when the same set is pressed again
	 * within four frames of keyDelay, repeatKeys holds it for that frame only.
	 */
	private int repeatKeys;
	private int candidateKeys;
	/**
	 * Live bit set of keys now down, changed on the event thread by keyPressed and keyReleased;
	 * every change is also pushed into keyQueue.
	 */
	private int keyMask;
	private int keyQueueHead;

	private int keyDelay;
	private int keyQueueTail;
	/**
	 * Passed unchanged to RankingCanvas for both the ranking and the result screens.
	 */
	public int gameId;
	/**
	 * Set to KEY_NUM3 when that key is released; drawWorld consumes it once, fires attack 4 and
	 * sets it back to -1, so this attack goes off on release rather than on press.
	 */
	public int pendingKey;
	/**
	 * Left edge of the view in world pixels, copied by scrollBy from the last scroll layer's x;
	 * spawns use it to put fighters at the view's edges.
	 */
	public int cameraX;
	public int viewWidth;
	public int viewHeight;
	public Sprite playerSprite;
	public Sprite axlSprite;
	public Sprite jSprite;
	public Sprite venomSprite;
	public Sprite zatoSprite;
	public Sprite effectSprite;
	public Sprite ballSprite;
	public Sprite bigBallSprite;
	public Sprite effectSprite2;
	public Sprite gearSprite;
	public Sprite itemSprite;
	/**
	 * Fighter under key control in stages and survival. It is null after resetGame until the
	 * loading step that creates it, so nothing may touch it in between.
	 */
	public Player player;
	/**
	 * enemies holds Enemy objects (gears, items, falling objects); actors holds the other Player
	 * fighters; pendingActors holds stop fighters waiting to enter; drawList is rebuilt every
	 * frame for depth sorting.
	 */
	public Vector enemies;
	public Vector actors;
	public Vector pendingActors;
	public Vector drawList;
	public TileScene tileScene;
	public Image bgTile;
	/**
	 * Facing seen on the previous frame; followPlayerCamera compares it with player.facing to
	 * detect a turn.
	 */
	private byte lastFacing;
	/**
	 * Pixels of camera pan still owed after a turn, paid out 8 per frame; edgeScroll stays idle
	 * while it is not zero.
	 */
	private int scrollRemaining;
	public boolean scrollEnabled;
	public boolean transitionActive;
	/**
	 * Seven rows of [alive, thickness, x, y, length, speed], rebuilt by startTransition only when
	 * the type changes.
	 */
	public int[][] transitionParticles;
	/**
	 * -1 means no particles are built, so the first startTransition of any type builds them.
	 */
	public byte transitionType;
	public int transitionParam;
	/**
	 * Rows of the stage table from /<stageNumber>.ini. Column 0 is the kind (1 and 2 stop
	 * fighters, 3 and 4 preset fighters, 5 gear, 6 trap zone, 7 item), 1 the spawn mode, 2 an x, 3
	 * a lane from 0 to 9, and 4 to 6 depend on the kind, with 6 a palette number.
	 */
	public short[][] stageData;
	/**
	 * Distinct x values of mode-0 rows in ascending order; at each the camera halts until the
	 * fighters placed there are dealt with.
	 */
	public int[] stageStopXs;
	public int stageIndex;
	/**
	 * Limit for the view's right edge: scrollBy keeps cameraX at or below targetX - viewWidth. It
	 * equals the width of layer 2 once no stop is left, and other methods test for exactly that
	 * value.
	 */
	public int targetX;
	/**
	 * triggered stops the current stop from spawning twice; spawning stays true from the trigger
	 * until the wave is cleared.
	 */
	public boolean triggered;
	public boolean spawning;
	/**
	 * Number of preset fighters added by spawnPresetActors; a wave counts as cleared once actors
	 * is back to this size.
	 */
	public int spawnedCount;
	/**
	 * Falling objects left to drop while the player stands strictly between trapMinX and trapMaxX;
	 * trapCooldown is the 20-frame wait after entering the zone.
	 */
	public int trapCount;
	public int trapMinX;
	public int trapMaxX;
	public boolean inTrap;
	public int trapCooldown;
	/**
	 * 1 to 8 during story stages, indexing stageNames as stageNumber - 1; it is 0 only on the way
	 * through the opening scenes.
	 */
	public int stageNumber;
	/**
	 * Cutscene that handleState(6) sets up and updateBattle plays, from 1 to 11.
	 */
	public int sceneMode;
	public Font textFont;
	public TextPager pager;
	/**
	 * 1-based page of the pager now shown; textLength is its page count.
	 */
	public int textPos;
	public int textLength;
	public int textWidth;
	public int textHeight;
	/**
	 * 0 puts the left portrait up with text at x 45, 1 the right portrait with text at x 6; it
	 * flips whenever the pager says the next page has a new speaker.
	 */
	public int speakerSide;
	/**
	 * The cutscene text box is rightMargin - 12 wide and bottomMargin - 6 tall; with a 176-pixel
	 * screen that is 119 by 24.
	 */
	public int rightMargin;
	public int bottomMargin;
	public Player mainActor;
	public Player sideActorA;
	public Player sideActorB;
	/**
	 * Step within the current cutscene script; battleTimer is a per-step frame countdown or, in
	 * scene 4, a target hp.
	 */
	public int battleStep;
	public int battleTimer;
	/**
	 * Counts frames inside loading states through tickAnimation. handleState loads each asset
	 * group at one exact value, and the loading state ends when it reaches its total. Every path
	 * into a loading state in this class calls handleState(7) first, which zeroes it.
	 */
	public int frameTimer;
	/**
	 * Cycles 0, 1, 2 every second frame to give the loading label one to three dots.
	 */
	public int dotsFrame;
	public Image uiImage;
	public Image hudImage;
	public Image tx1Image;
	public Image tx2Image;
	public Image portraitImage1;
	public Image portraitImage2;
	public Image portraitImage3;
	public Image portraitImage4;
	public Image bossImage1;
	public Image bossImage2;
	public Image shadowImage;
	public Image gameOpImage;
	public Image titleTextImage;
	public Image bgImage;
	public Image selectTitleImage;
	public Image circleImage;
	public Image gameOverImage;
	public Image counterLabelA;
	public Image counterLabelB;
	/**
	 * Region table from /0.sid used with hudImage; as the drawing arithmetic shows, [0] and [1]
	 * are the source x and y and [2] and [3] the width and height. Rows 17 to 26 are the digits 0
	 * to 9.
	 */
	public short[][] hudData;
	public short[][] spriteData1;
	public short[][] opData;
	public short[][] menuData;
	public short[][] stageSelectData;
	/**
	 * Set once a fighter of kind 3 or 4 comes in range; from then on drawBossBar draws the enemy
	 * health frame. Only resetGame clears it.
	 */
	public boolean hasVisibleEnemies;
	public boolean timerStarted;
	/**
	 * Frames left on the blinking hud marker, set to 20 when a new stop target is chosen or the
	 * stage end is open.
	 */
	public int flashTimer;
	public Image[] digitImages;
	/**
	 * comboCount runs up to 99 in story mode; killCount up to 999 in survival; comboTimer is the
	 * frames left before the combo breaks.
	 */
	public int comboCount;
	public int killCount;
	public int comboTimer;
	public int playerHp;
	/**
	 * energy stays within 0 to 100 and gates the special attacks; progress counts toward 200,
	 * which raises level by one up to 3.
	 */
	public int energy;
	public int progress;
	public int level;
	/**
	 * Cursor shared by the main menu and the pause menu; the pause menu resets it to 0 when it
	 * opens.
	 */
	public int selectedIndex;
	public int selectedStage;
	/**
	 * Survival fighter, 0 to 2; it picks the player sprite and hud portrait and indexes
	 * bestScores.
	 */
	public int characterIndex;
	/**
	 * Stage list page, 0 or 1, four names each.
	 */
	public int page;
	public boolean blink;
	public boolean arrowLeft;
	public boolean arrowRight;
	public int arrowTimer;
	public boolean arrowBlink;
	public int menuState;
	/**
	 * One row per selection portrait: [0] and [1] the current x and y, [2] and [3] the target x
	 * and y the portrait slides toward.
	 */
	public int[][] menuPositions;
	/**
	 * Frames until survival spawns its next pair of random fighters.
	 */
	public int spawnTimer;
	public int phaseTimer;
	public Image introImage;
	public int phase;
	public boolean gameOver;
	/**
	 * One row per 20-pixel band of the game-over wipe: [0] the filled height up to 20, [1] frames
	 * before it starts growing.
	 */
	public int[][] rainColumns;
	public RecordStore saveStore;
	/**
	 * Number of stage snapshots in the save store, read when the stage list opens; stages past it
	 * are locked.
	 */
	public int recordCount;
	/**
	 * Life icons shown on the hud: 3 for a new story game, 1 in survival.
	 */
	public int lifeIcons;
	public int score;
	/**
	 * startTime is taken when a stage finishes loading; endStage turns the elapsed milliseconds
	 * into timeBonus.
	 */
	public long startTime;
	public long elapsedTime;
	public long timeBonus;
	public int bonusScroll;
	/**
	 * One row per bonus digit: [0] the digit, [1] frames before it stops showing random digits.
	 */
	public int[][] scoreDigits;
	/**
	 * Best survival kill counts, one per fighter, kept in the GGXSurSave store as three ints.
	 */
	public int[] bestScores;
	/**
	 * Bounces between 0 and 255 by pulseStep on the title screen.
	 */
	public int pulseValue;
	public int pulseStep;
	/**
	 * Palette numbers for kinds 2 and 1 taken from the stage table, handed to each fighter built
	 * with that sprite.
	 */
	public int jPalette;
	public int axlPalette;
	/**
	 * Stage 6's countdown clock, started at 3:00 by resetTimer.
	 */
	public int minutes;
	public int seconds;
	public Image[] logoImages;
	/**
	 * How many logo screens paint has shown; the third call on to state 23 moves to the title.
	 */
	public int logoStep;
	public boolean soundOn;
	public Sound sound;
	public byte[] midiData;
	/**
	 * Height of the black bars at top and bottom, from 0 to 33; 33 counts as fully closed in.
	 */
	public int letterboxHeight;
	/**
	 * True while a RankingCanvas is up, so hideNotify does not pause; the main menu clears it on
	 * the next navigation key.
	 */
	public boolean inDialog;
	/**
	 * Screen size used for all layout; both are swapped by the constructor when useOffscreen is
	 * set.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * Key codes mapped to bits 4096 and 8192 by mapKeyCode. Bit 4096 confirms in menus and opens
	 * the pause menu in play; bit 8192 backs out of menus and skips scenes.
	 */
	public static final int[] keyCodesLeft = new int[] { -6, 21, -21 };
	public static final int[] keyCodesRight = new int[] { -7, 22, -22 };
	/**
	 * Target frame length; run sleeps off whatever part the frame did not use, so this caps play
	 * at about 14 frames a second. Frame-counted timers such as the stage 6 clock rely on it.
	 */
	public static int frameDelayMs = 70;
	/**
	 * Eight stage names shown on the loading screen and in the stage list, which shows them four
	 * at a time.
	 */
	public static final String[] stageNames = new String[] { "死亡丘陵-1",
			"死亡丘陵-2", "死亡丘陵-3", "死亡丘陵-4",
			"毁灭工厂-1", "毁灭工厂-2",
			"毁灭工厂-3", "毁灭工厂-4" };
	/**
	 * One row per map layer: [0] the scroll x, [1] the scroll y, [2] the percent of each scroll
	 * step the layer moves. Layer 0 moves 70 percent for parallax and the rest move with the
	 * camera. The array is static and loadSceneMap rewrites [0] and [1] on every map load.
	 */
	public static int[][] scrollLayers = new int[][] { { 0, 0, 70, 30 },
			{ 0, 0, 100, 100 }, { 0, 0, 100, 100 }, { 0, 0, 100, 100 },
			{ 0, 0, 100, 100 } };
	/**
	 * Actions the main menu carousel runs, in display order; opData holds two regions for each.
	 */
	public static final byte[] mainMenuItems = new byte[] { 0, 1, 2, 3, 4, 5, 6,
			7 };
	/**
	 * Pause menu rows: 10 resume, 11 sound toggle, 12 leave to the main menu.
	 */
	public static final byte[] pauseMenuItems = new byte[] { 10, 11, 12 };
	/**
	 * Color tables handed to Sprite.applyPalette with a palette number from the stage table or a
	 * caller; loadSprites uses them only when that number is positive.
	 */
	public static final int[][] paletteJ = new int[][] {
			{ 0, 1973790, 2631720, 5263440, 6240002, 9852433, 13066288, 14649455, 16304016, 16177032, 13551815, 16119285, 12859421, 13082474 },
			{ 0, 2371112, 3425337, 5533788, 8883083, 12829641, 13131824, 14714992, 16304272, 11485764, 9946019, 16119285, 1843228, 6843498 },
			{ 0, 4200980, 5777962, 11094572, 3682866, 8027770, 13131824, 14714992, 16304272, 15450414, 16773908, 16119285, 9642012, 15582058 } };
	public static final int[][] paletteAxl = new int[][] {
			{ 0, 1643537, 1054780, 3161951, 6320024, 7150897, 11347768, 13842501, 8606754, 12877881, 16566672, 6778225, 10526880, 15592927, 11184186, 16644484 },
			{ 0, 1709329, 1054781, 3227744, 6385817, 8291225, 10659250, 14015987, 8607009, 12943417, 16632464, 6778226, 10526880, 15593183, 9376768, 12527618 },
			{ 0, 1709329, 1973276, 3223600, 4473924, 3288110, 4998216, 6708322, 8607009, 12943417, 16632464, 6750208, 11141120, 15532032, 9938363, 15859189 } };

	/**
	 * Only re-applies soundOn; callers flip soundOn first.
	 */
	private void toggleSound() {
		applySound();
	}

	/**
	 * Used when the app is hidden; soundOn is left alone so applySound can resume the tune on
	 * return.
	 */
	private void stopSound() {
		try {
			if (sound != null)
				sound.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts the tune or stops it to match soundOn; any failure is only printed, and the flag is
	 * kept either way.
	 */
	private void applySound() {
		try {
			if (soundOn) {
				sound.play(0);
			} else {
				sound.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the clock that drawTimer counts down; only stage 6 starts it.
	 */
	private void resetTimer() {
		minutes = 3;
		seconds = 0;
	}

	/**
	 * Draws minutes:seconds and also ticks the clock, one second every 12 frames, which at 70 ms
	 * frames is about 840 ms. From 3:00 the first tick makes seconds -1, which wraps to 2:59. At
	 * 0:00 the next tick leaves seconds at -1 with no wrap, which is what isTimeUp looks for.
	 */
	private void drawTimer(int x, int y) {
		int color = 16777215;
		StringBuffer text = new StringBuffer();
		text.append(minutes);
		text.append(":");
		// Pads one-digit seconds, so three minutes and five seconds shows as 3:05.
		if (seconds < 10)
			text.append("0");

		text.append(seconds);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.drawString(text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
		if (frameCount % 12L == 0L && minutes >= 0 && seconds >= 0) {
			--seconds;
			if (seconds < 0 && minutes > 0) {
				seconds = 59;
				if (minutes >= 1)
					--minutes;
			}
		}

	}

	/**
	 * True only once seconds has dropped below zero with no minutes left, one tick after 0:00 was
	 * shown.
	 */
	private boolean isTimeUp() {
		return minutes <= 0 && seconds + 1 <= 0;
	}

	/**
	 * Writes all three best counts as one 12-byte record. The first save adds it; later saves
	 * overwrite record 1, the first id a record store hands out. Store and stream errors are
	 * swallowed, so a failed save is silent.
	 */
	private void saveBest() {
		try {
			saveStore = RecordStore.openRecordStore("GGXSurSave", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			for (int i = 0; i < bestScores.length; i++) {
				out.writeInt(bestScores[i]);
			}

			byte[] data = bytes.toByteArray();
			if (saveStore.getNumRecords() == 0) {
				saveStore.addRecord(data, 0, data.length);
			} else {
				saveStore.setRecord(1, data, 0, data.length);
			}

			saveStore.closeRecordStore();
		} catch (RecordStoreException e) {
			;
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Reads record 1 back in the order saveBest wrote it; any error leaves bestScores as they
	 * were.
	 */
	private void loadBest() {
		try {
			saveStore = RecordStore.openRecordStore("GGXSurSave", true);
			// With no record yet, bestScores are left as they were, zeros on a fresh start.
			if (saveStore.getNumRecords() > 0) {
				byte[] record = saveStore.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

				for (int i = 0; i < bestScores.length; i++) {
					bestScores[i] = in.readInt();
				}
			}

			saveStore.closeRecordStore();
		} catch (RecordStoreException e) {
			;
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Keeps the higher of the stored and the new count; an index outside bestScores is ignored.
	 */
	private void updateBest(int index, int value) {
		if (index < 0 || index >= bestScores.length)
			return;

		if (value > bestScores[index])
			bestScores[index] = value;

	}

	/**
	 * Counts the stage snapshots in GGXSave, which the stage list treats as the number of unlocked
	 * stages; a store error counts as none.
	 */
	private int countSaves() {
		try {
			saveStore = RecordStore.openRecordStore("GGXSave", true);
			int count = saveStore.getNumRecords();
			saveStore.closeRecordStore();
			return count;
		} catch (RecordStoreException e) {
			return 0;
		}
	}

	/**
	 * Restores the six ints writeSave stores, in the same order. A missing record raises a
	 * RecordStoreException, which is swallowed and leaves the current values, with the store left
	 * open.
	 */
	private void loadSave(int recordId) {
		try {
			saveStore = RecordStore.openRecordStore("GGXSave", true);
			byte[] record = saveStore.getRecord(recordId);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			playerHp = in.readInt();
			energy = in.readInt();
			progress = in.readInt();
			level = in.readInt();
			lifeIcons = in.readInt();
			score = in.readInt();
			saveStore.closeRecordStore();
		} catch (RecordStoreException e) {
			;
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Called when a stage finishes loading, with the stage number as record id, storing hp,
	 * energy, progress, level, lives and score. When the store holds fewer records than that id
	 * the snapshot is appended, which lands on id n only when exactly n - 1 records exist;
	 * otherwise record n is overwritten. Example: with an empty store, entering stage 1 adds
	 * record 1, and a later replay of stage 1 overwrites it.
	 */
	private void writeSave(int recordId) {
		try {
			saveStore = RecordStore.openRecordStore("GGXSave", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(playerHp);
			out.writeInt(energy);
			out.writeInt(progress);
			out.writeInt(level);
			out.writeInt(lifeIcons);
			out.writeInt(score);
			byte[] data = bytes.toByteArray();
			if (saveStore.getNumRecords() < recordId)
				saveStore.addRecord(data, 0, data.length);
			else
				saveStore.setRecord(recordId, data, 0, data.length);

			saveStore.closeRecordStore();
		} catch (RecordStoreException e) {
			;
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Drops every loaded resource and clears the stage and scene state. Score, hp, energy, level,
	 * gameId, stageNumber and best scores are kept. player is null afterwards, so a loading state
	 * must follow.
	 */
	private void resetGame() {
		resetCombo();
		logoImages = null;
		menuState = 0;
		gameOver = false;
		rainColumns = null;
		cameraX = 0;
		digitImages = null;
		gearSprite = null;
		effectSprite2 = null;
		bigBallSprite = null;
		ballSprite = null;
		effectSprite = null;
		zatoSprite = null;
		venomSprite = null;
		jSprite = null;
		axlSprite = null;
		playerSprite = null;
		player = null;
		enemies.removeAllElements();
		actors.removeAllElements();
		pendingActors.removeAllElements();
		drawList.removeAllElements();
		tileScene.reset();
		lastFacing = 0;
		scrollRemaining = 0;
		scrollEnabled = true;
		transitionActive = false;
		bgTile = null;
		transitionParticles = null;
		transitionType = -1;
		stageData = null;
		stageStopXs = null;
		targetX = 0;
		stageIndex = 0;
		spawning = false;
		triggered = false;
		spawnedCount = 0;
		trapCooldown = 0;
		trapMaxX = 0;
		trapMinX = 0;
		trapCount = 0;
		inTrap = false;
		sideActorB = null;
		sideActorA = null;
		mainActor = null;
		battleStep = 0;
		spriteData1 = null;
		hudData = null;
		opData = null;
		menuData = null;
		stageSelectData = null;
		tx2Image = null;
		tx1Image = null;
		hudImage = null;
		portraitImage4 = null;
		selectTitleImage = null;
		bossImage1 = null;
		portraitImage1 = null;
		portraitImage2 = null;
		portraitImage3 = null;
		bossImage2 = null;
		shadowImage = null;
		uiImage = null;
		gameOpImage = null;
		titleTextImage = null;
		bgImage = null;
		circleImage = null;
		introImage = null;
		gameOverImage = null;
		counterLabelA = null;
		counterLabelB = null;
		timerStarted = false;
		hasVisibleEnemies = false;
		Sprite.clearCache();
		selectedStage = 0;
		selectedIndex = 0;
		menuPositions = null;
		blink = false;
		pager.clear();
	}

	/**
	 * Builds the empty collections, the font, the text pager and the tone, loads the font sheet
	 * every state uses, enters the logo state and starts the frame thread last, after all fields
	 * are set.
	 */
	public GameScreen(MainMidlet midlet) {
		useOffscreen = false;
		keyQueue = new int[4];
		// Handed to RankingCanvas as is.
		gameId = 127;
		enemies = new Vector();
		actors = new Vector();
		pendingActors = new Vector();
		drawList = new Vector();
		tileScene = new TileScene((byte) 0);
		scrollEnabled = true;
		transitionType = -1;
		textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		pager = new TextPager(textFont.getHeight(), 0);
		bottomMargin = 30;
		// A new game starts at the hp that getMaxHp returns for (0, 0), the same value the hud
		// treats as full.
		playerHp = Player.getMaxHp(0, 0);
		energy = 100;
		bestScores = new int[3];
		pulseStep = 10;
		soundOn = true;
		// Byte image of the tone played as background music; its length and contents are used as
		// is.
		byte[] midi = new byte[59];
		midi[0] = 2;
		midi[1] = 74;
		midi[2] = 58;
		midi[3] = 64;
		midi[4] = 4;
		midi[6] = 71;
		midi[7] = 28;
		midi[8] = -126;
		midi[9] = -87;
		midi[10] = 48;
		midi[11] = -62;
		midi[12] = -19;
		midi[13] = 42;
		midi[14] = -46;
		midi[15] = 108;
		midi[16] = 42;
		midi[17] = -109;
		midi[18] = 12;
		midi[19] = 46;
		midi[20] = -46;
		midi[21] = -83;
		midi[22] = 46;
		midi[23] = -61;
		midi[24] = 9;
		midi[25] = 56;
		midi[26] = -61;
		midi[27] = 77;
		midi[28] = 48;
		midi[29] = -46;
		midi[30] = -20;
		midi[31] = 42;
		midi[32] = 66;
		midi[33] = -124;
		midi[34] = 42;
		midi[35] = -109;
		midi[36] = 12;
		midi[37] = 46;
		midi[38] = -46;
		midi[39] = -83;
		midi[40] = 38;
		midi[41] = -62;
		midi[42] = -87;
		midi[43] = 48;
		midi[44] = -62;
		midi[45] = -19;
		midi[46] = 42;
		midi[47] = -46;
		midi[48] = -20;
		midi[49] = 48;
		midi[50] = -109;
		midi[51] = -116;
		midi[52] = 52;
		midi[53] = -45;
		midi[54] = 13;
		midi[55] = 52;
		midi[56] = -61;
		midi[57] = -127;
		midiData = midi;
		this.midlet = midlet;
		// The swap makes all later layout use the turned size, and the ground band is moved so it
		// still ends at the new bottom edge.
		if (useOffscreen) {
			int swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
			offscreenImage = Image.createImage(screenWidth, screenHeight);
			Player.groundTop = screenHeight - Player.groundHeight;
			Player.groundBottom = screenHeight;
		}

		// The view is the whole screen; the cutscene text box sits rightMargin pixels from the
		// left.
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		rightMargin = screenWidth - 45;
		titleFontImage = GfxUtil.loadImage("/ziti_3.png");
		sidData = GfxUtil.loadSid("/5.sid");
		// midiData must be a tone sequence in this format.
		sound = new Sound(midiData, Sound.FORMAT_TONE);
		// The logo images are loaded before state 23 is set, so the first paint can draw them.
		handleState((byte) 23);
		state = 23;
		running = true;
		initialized = true;
		new Thread(this).start();
	}

	/**
	 * Creates the sprite for one fighter kind and stores it in that kind's field; kind 3 also
	 * loads two more sprites and 57 loads the gear sprite for kind-5 rows. With a positive palette
	 * the raw image is loaded and recolored through the matching table; otherwise the sprite loads
	 * as stored. Other kinds load nothing.
	 */
	private void loadSprites(byte kind, int palette) {
		switch (kind) {
		case 0:
			playerSprite = new Sprite("/ky.j10");
			break;
		case 1:
			axlSprite = new Sprite();
			if (palette > 0) {
				axlSprite.loadRaw("/axl.j10");
				axlSprite.applyPalette(paletteAxl, palette);
			} else {
				axlSprite.load("/axl.j10");
			}
			break;
		case 2:
			jSprite = new Sprite();
			if (palette > 0) {
				jSprite.loadRaw("/j.j10");
				jSprite.applyPalette(paletteJ, palette);
			} else {
				jSprite.load("/j.j10");
			}
			break;
		case 3:
			venomSprite = new Sprite("/venom.j10");
			ballSprite = new Sprite("/ball.j10");
			bigBallSprite = new Sprite("/bigball.j10");
			break;
		case 4:
			zatoSprite = new Sprite("/zato.j10");
			break;
		case 57:
			gearSprite = new Sprite("/gear.j10");
		}

	}

	/**
	 * Adds kill progress toward the next level and does nothing at level 3, which survival sets up
	 * front. Reaching 200 resets progress, raises the level, starts the player's level-up effect
	 * and refills hp and energy. Example: 195 plus the 5 that drawWorld gives per kill makes 200,
	 * so forty kills earn a level.
	 */
	public final void addProgress(int amount) {
		if (level == 3)
			return;

		progress += amount;
		if (progress >= 200) {
			progress = 0;
			++level;
			player.levelUpEffect = true;
			player.levelUpTimer = 10;
			player.levelUpTime = player.levelUpTimer;
			playerHp = Player.getMaxHp(0, 0);
			energy = 100;
		}

	}

	/**
	 * Draws score right-aligned so its last digit ends at x = right.
	 */
	private void drawScore(int right, int y) {
		char[] digits = Integer.toString(score).toCharArray();
		int width = 0;

		for (int i = 0; i < digits.length; i++) {
			// The char '0' is 48, so digit d uses hud region 17 + d.
			int region = digits[i] - 48 + 17;
			width += hudData[region][2];
		}

		// The total width includes one pixel between digits. Example: three 10-pixel digits and
		// right = 174 give x = 174 - 32 = 142.
		int x = right - (width + (digits.length - 1) * 1);

		for (int i = 0; i < digits.length; i++) {
			int region = digits[i] - 48 + 17;
			GfxUtil.drawRegion(graphics, hudImage, x, y, hudData[region]);
			x += hudData[region][2] + 1;
		}

	}

	/**
	 * Draws the kill count with 18 pixels per digit and its label after the last digit.
	 */
	private void drawKillCount(int x, int y) {
		char[] digits = Integer.toString(killCount).toCharArray();
		int digitX = 0;

		for (int i = 0; i < digits.length; i++) {
			int digit = digits[i] - 48;
			digitX = x + i * 18;
			GfxUtil.drawImage(graphics, digitImages[digit], digitX - 10, y);
		}

		GfxUtil.drawImage(graphics, counterLabelB, digitX + 5, y + 13);
	}

	/**
	 * Capped at 999; it also refreshes comboTimer the way a combo hit does.
	 */
	private void addKill() {
		if (killCount < 999)
			++killCount;

		comboTimer = 30;
	}

	/**
	 * Shows the combo while comboTimer is positive and counts it down on each draw; on the first
	 * draw after it runs out the combo resets, so a combo breaks 30 drawn frames after its last
	 * hit.
	 */
	private void drawCombo(int x, int y) {
		if (comboTimer-- > 0) {
			char[] digits = Integer.toString(comboCount).toCharArray();
			int digitX = 0;

			for (int i = 0; i < digits.length; i++) {
				int digit = digits[i] - 48;
				digitX = x + i * 20;
				GfxUtil.drawImage(graphics, digitImages[digit], digitX - 10, y);
			}

			GfxUtil.drawImage(graphics, counterLabelA, digitX + 5, y + 13);
		} else {
			comboCount = 0;
		}

	}

	public final void resetCombo() {
		comboCount = 0;
		comboTimer = 0;
	}

	/**
	 * Each hit raises the combo and scores 100 times its new length, so the third hit in a row
	 * adds 300. Energy gains 1 up to 100. At 99 only the timer is refreshed.
	 */
	public final void addComboHit() {
		if (comboCount < 99) {
			++comboCount;
			score += 100 * comboCount;
			++energy;
			if (energy > 100)
				energy = 100;

		}

		comboTimer = 30;
	}

	/**
	 * Chance grows by 2 percent per combo hit: at a combo of 10 it is true when random(1, 100)
	 * returns 20 or less. Never true in survival or at a combo of 99.
	 */
	public final boolean rollComboChance() {
		if (state == 15)
			return false;

		if (comboCount >= 99)
			return false;

		return GfxUtil.random(1, 100) <= comboCount * 2;
	}

	/**
	 * Loads the sprites a story stage needs, once for each distinct kind in its table, along with
	 * the shared effect and item sprites.
	 */
	private void loadStage() {
		Vector kinds = new Vector();
		int row = 0;

		int index;
		// Collects each distinct kind once; the labelled continue skips a row whose kind is
		// already listed.
		out: while (row < stageData.length) {
			index = 0;

			while (true) {
				if (index >= kinds.size())
					break;
				if (((Integer) kinds.elementAt(index)).intValue() == stageData[row][0]) {
					++row;
					continue out;
				}

				++index;
			}

			kinds.addElement(new Integer(stageData[row][0]));
			++row;
		}

		jPalette = 0;
		axlPalette = 0;

		// When several rows share kind 1 or 2, the last row's column 6 wins, so each kind gets one
		// palette per stage.
		for (int i = 0; i < stageData.length; ++i) {
			if (stageData[i][0] == 1)
				axlPalette = stageData[i][6];

			if (stageData[i][0] == 2)
				jPalette = stageData[i][6];
		}

		// Shared by all fighters and items; needed before spawnStageEnemies builds items.
		effectSprite = new Sprite("/efeky01.j10");
		effectSprite2 = new Sprite("/efe0001.j10");
		itemSprite = new Sprite("/item.j10");

		// Kind 5 rows need the gear sprite, which loadSprites files under 57; kinds 6 and 7 need
		// only the item sprite already loaded.
		for (index = 0; index < kinds.size(); ++index) {
			switch (((Integer) kinds.elementAt(index)).intValue()) {
			case 1:
				loadSprites((byte) 1, axlPalette);
				break;
			case 2:
				loadSprites((byte) 2, jPalette);
				break;
			case 3:
				loadSprites((byte) 3, -1);
				break;
			case 4:
				loadSprites((byte) 4, -1);
				break;
			case 5:
				loadSprites((byte) 57, -1);
			}
		}

	}

	/**
	 * Builds the sorted list of camera stops from the x of every mode-0 row, each x once. Example:
	 * rows at x 400, 200 and 400 give stops [200, 400].
	 */
	private void buildStageMarkers() {
		Vector stops = new Vector();

		int i;
		for (int row = 0; row < stageData.length; ++row) {
			if (stageData[row][1] == 0) {
				i = 0;

				while (true) {
					if (i >= stops.size()) {
						stops.addElement(new Integer(stageData[row][2]));
						break;
					}

					if (((Integer) stops.elementAt(i)).intValue() == stageData[row][2])
						break;

					++i;
				}
			}
		}

		stageStopXs = new int[stops.size()];

		for (i = 0; i < stageStopXs.length; ++i) {
			stageStopXs[i] = ((Integer) stops.elementAt(i)).intValue();
		}

		// Exchange sort into ascending order, so stageIndex walks the stops from left to right.
		for (i = 0; i < stageStopXs.length; ++i) {
			for (int j = i + 1; j < stageStopXs.length; ++j) {
				if (stageStopXs[i] > stageStopXs[j]) {
					int swap = stageStopXs[i];
					stageStopXs[i] = stageStopXs[j];
					stageStopXs[j] = swap;
				}
			}
		}

		stageIndex = 0;
	}

	/**
	 * Sets the camera limit so the current stop can sit at the view's center: stop 200 with a
	 * 176-pixel view gives targetX 288, so the view ends at 112..288. With no stops, or all of
	 * them passed, the limit is the map width. The flash marker only shows when the stage has
	 * stops.
	 */
	private void nextStageTarget() {
		if (stageStopXs.length == 0) {
			targetX = tileScene.layerWidth(2);
		} else {
			if (stageIndex < stageStopXs.length) {
				targetX = stageStopXs[stageIndex] + (viewWidth >> 1);
			} else {
				targetX = tileScene.layerWidth(2);
			}

			flashTimer = 20;
		}

		triggered = false;
	}

	/**
	 * Spawns the current stop's wave once, when the player reaches its x. With targetX at the map
	 * width no stop is left, and the early return keeps stageStopXs[stageIndex] from being read
	 * past its end.
	 */
	private void checkStageTrigger() {
		if (targetX == tileScene.layerWidth(2))
			return;

		if (player.posX >= stageStopXs[stageIndex] && !triggered) {
			triggered = true;
			spawning = true;
			spawnStageActors();
		}

	}

	/**
	 * Once the actor list is back to spawnedCount entries and no fighter is pending, the stop is
	 * done and the next target is set; until then pending fighters are released each frame.
	 */
	private void updateStageSpawns() {
		if (actors.size() == spawnedCount && pendingActors.size() == 0 && spawning) {
			spawning = false;
			++stageIndex;
			nextStageTarget();
		} else {
			if (spawning)
				releasePendingActors();

		}
	}

	/**
	 * Releases pending fighters: mode 2 only when the field has been cleared back to spawnedCount,
	 * mode 3 once its spawnDelay has counted down one per frame. Released ones are then dropped
	 * from the pending list.
	 */
	private void releasePendingActors() {
		int i;
		if (actors.size() == spawnedCount) {
			for (i = 0; i < pendingActors.size(); ++i) {
				Player actor = (Player) pendingActors.elementAt(i);
				if (actor.spawnMode == 2 && !actor.spawned)
					enqueueActor(actor);
			}
		}

		for (i = 0; i < pendingActors.size(); ++i) {
			Player actor = (Player) pendingActors.elementAt(i);
			if (actor.spawnMode == 3 && actor.spawnDelay-- <= 0 && !actor.spawned)
				enqueueActor(actor);
		}

		for (i = 0; i < pendingActors.size(); ++i) {
			Player actor = (Player) pendingActors.elementAt(i);
			if (actor.spawned)
				pendingActors.removeElementAt(i--);
		}

	}

	/**
	 * Puts a pending fighter at the view edge it enters from: facing 1 starts at the left edge,
	 * any other facing at the right.
	 */
	private void enqueueActor(Player actor) {
		if (actor.facing == 1) {
			actor.setPosition(cameraX, actor.posY);
		} else {
			actor.setPosition(cameraX + viewWidth, actor.posY);
		}

		actor.activate();
		actors.addElement(actor);
		actor.spawned = true;
	}

	/**
	 * Places the kind 3 and kind 4 fighters at their table x from the start of the stage, with the
	 * health bar hidden until the player comes near; each one raises spawnedCount.
	 */
	private void spawnPresetActors() {
		for (int row = 0; row < stageData.length; ++row) {
			Player actor = null;
			switch (stageData[row][0]) {
			case 3:
				actor = new Player(venomSprite, (byte) 3, this, 0);
				tx2Image = GfxUtil.loadImage("/tx_3x.png");
				break;
			case 4:
				actor = new Player(zatoSprite, (byte) 4, this, 0);
				tx2Image = GfxUtil.loadImage("/tx_2x.png");
			}

			if (actor != null) {
				actor.setActionAndFacing((byte) 1, (byte) 0);
				// Lane y is groundTop plus the lane times a tenth of the ground band, with the
				// division done first. Example: a band from 100 to 205 gives steps of 10, so lane
				// 3 is y 130.
				actor.setPosition(stageData[row][2], (Player.groundBottom - Player.groundTop) / 10 * stageData[row][3] + Player.groundTop);
				actor.showHealthBar = false;
				actors.addElement(actor);
				++spawnedCount;
			}
		}

	}

	/**
	 * Builds the wave for the current stop: rows with mode 0, 2 or 3 whose x equals the stop. Mode
	 * 0 fighters enter at once; modes 2 and 3 go to pendingActors with their delay from column 5.
	 * Column 4 is the facing, and facing 1 enters from the left edge.
	 */
	private void spawnStageActors() {
		for (int row = 0; row < stageData.length; ++row) {
			if ((stageData[row][1] == 0 || stageData[row][1] == 2 || stageData[row][1] == 3)
					&& stageData[row][2] == stageStopXs[stageIndex]) {
				Player actor = null;
				switch (stageData[row][0]) {
				case 1:
					actor = new Player(axlSprite, (byte) 1, this, axlPalette);
					break;
				case 2:
					actor = new Player(jSprite, (byte) 2, this, jPalette);
				}

				if (actor != null) {
					actor.setActionAndFacing((byte) 1, (byte) stageData[row][4]);
					int spawnX = cameraX + viewWidth;
					if (stageData[row][4] == 1)
						spawnX = cameraX;

					actor.setPosition(spawnX, (Player.groundBottom - Player.groundTop) / 10 * stageData[row][3] + Player.groundTop);
					switch (stageData[row][1]) {
					case 0:
						actor.activate();
						actors.addElement(actor);
						break;
					case 2:
					case 3:
						actor.spawnMode = stageData[row][1];
						actor.spawnDelay = stageData[row][5];
						pendingActors.addElement(actor);
					}
				}
			}
		}

	}

	/**
	 * Places gears, the trap zone and items from the table. A gear moves between two points with
	 * start always the smaller value; when a row lists them the other way round, it starts at the
	 * end with direction 1.
	 */
	private void spawnStageEnemies() {
		int laneHeight = (Player.groundBottom - Player.groundTop) / 10;

		for (int row = 0; row < stageData.length; ++row) {
			Enemy enemy;
			switch (stageData[row][0]) {
			case 5:
				(enemy = new Enemy(gearSprite, (byte) 57, this)).moveAxis = stageData[row][4];
				// Axis 0 runs vertically between lanes column 3 and column 5 at a fixed x.
				if (stageData[row][4] == 0) {
					if (stageData[row][3] < stageData[row][5]) {
						enemy.startX = stageData[row][2];
						enemy.startY = Player.groundTop + laneHeight * stageData[row][3];
						enemy.endX = enemy.startX;
						enemy.endY = Player.groundTop + stageData[row][5] * laneHeight;
						// Lane 9 is stretched to groundBottom so the path reaches the band's
						// bottom edge.
						if (stageData[row][5] == 9)
							enemy.endY = Player.groundBottom;

						enemy.setPosition(enemy.startX, enemy.startY);
					} else {
						enemy.startX = stageData[row][2];
						enemy.startY = Player.groundTop + stageData[row][5] * laneHeight;
						enemy.endX = enemy.startX;
						enemy.endY = Player.groundTop + laneHeight * stageData[row][3];
						if (stageData[row][3] == 9)
							enemy.endY = Player.groundBottom;

						enemy.setPosition(enemy.endX, enemy.endY);
						enemy.direction = 1;
					}
				} else if (stageData[row][2] < stageData[row][5]) {
					enemy.startX = stageData[row][2];
					enemy.startY = Player.groundTop + laneHeight * stageData[row][3];
					enemy.endX = stageData[row][5];
					enemy.endY = enemy.startY;
					enemy.setPosition(enemy.startX, enemy.startY);
				} else {
					enemy.startX = stageData[row][5];
					enemy.startY = Player.groundTop + laneHeight * stageData[row][3];
					enemy.endX = stageData[row][2];
					enemy.endY = enemy.startY;
					enemy.setPosition(enemy.endX, enemy.endY);
					enemy.direction = 1;
				}

				enemy.setAnimation(0, (byte) 0);
				enemies.addElement(enemy);
				break;
			case 6:
				// Column 4 is how many objects may fall and columns 2 and 5 bound the zone; a
				// later kind-6 row replaces an earlier one.
				trapCount = stageData[row][4];
				trapMinX = stageData[row][2];
				trapMaxX = stageData[row][5];
				break;
			case 7:
				// Column 4 is the item type handed to the Enemy.
				enemy = new Enemy(itemSprite, (byte) 59, this);
				enemy.itemType = stageData[row][4];
				enemy.setPosition(stageData[row][2], Player.groundTop + laneHeight * stageData[row][3]);
				enemy.setAnimation(5, (byte) 0);
				enemy.action = 6;
				enemies.addElement(enemy);
			}
		}

	}

	/**
	 * While the player stands strictly inside the trap zone, drops objects near them until
	 * trapCount runs out. Leaving the zone resets the 20-frame wait, so the first drop comes at
	 * least 20 frames after each entry.
	 */
	private void updateTrap() {
		if (trapCount <= 0)
			return;

		if (player.posX > trapMinX && player.posX < trapMaxX) {
			inTrap = true;
		} else {
			inTrap = false;
			trapCooldown = 20;
		}

		// After the wait, each frame drops one object when random(0, 100) returns below 7. It
		// starts at y 0 within 30 pixels of the player and falls to a random y inside the ground
		// band, scaled for that depth.
		if (inTrap && trapCooldown-- <= 0 && GfxUtil.random(0, 100) < 7) {
			--trapCount;
			Enemy falling = new Enemy(itemSprite, (byte) 58, this);
			falling.setAnimation(5, (byte) 1);
			falling.setPosition(GfxUtil.random(player.posX - 30, player.posX + 30), 0);
			falling.targetY = GfxUtil.random(Player.groundTop + 10, Player.groundBottom - 10);
			falling.baseY = falling.targetY;
			falling.action = 4;
			falling.scale = Player.scaleForY(falling.targetY);
			enemies.addElement(falling);
		}

	}

	/**
	 * Turns on the particle backdrop that drawWorld shows in place of the map. param picks the
	 * colors, and the particles are rebuilt only when the type changes, so a repeated call keeps
	 * the current motion.
	 */
	public final void startTransition(byte type, int param) {
		transitionActive = true;
		transitionParam = param;
		if (transitionType != type) {
			transitionType = type;
			transitionParticles = new int[7][6];

			for (int i = 0; i < transitionParticles.length; ++i) {
				initParticle(i);
			}
		}

	}

	/**
	 * Only clears the active flag; the particles and type are kept for the next call.
	 */
	public final void endTransition() {
		transitionParam = 0;
		transitionActive = false;
	}

	/**
	 * Gives one particle a thickness of 1 or 2, a length of 10 to 40 and a speed of 10 to 20. Type
	 * 0 starts in the lower half to rise; type 1 starts in the left half to move right; type 2
	 * starts in the right half to move left.
	 */
	private void initParticle(int index) {
		transitionParticles[index][0] = 1;
		transitionParticles[index][1] = GfxUtil.random(1, 2);
		switch (transitionType) {
		case 0:
			transitionParticles[index][2] = GfxUtil.random(10, viewWidth - 10);
			transitionParticles[index][3] = GfxUtil.random(viewHeight >> 1, viewHeight);
			break;
		case 1:
			transitionParticles[index][2] = GfxUtil.random(0, viewWidth >> 1);
			transitionParticles[index][3] = GfxUtil.random(10, viewHeight - 10);
			break;
		case 2:
			transitionParticles[index][2] = GfxUtil.random(viewWidth >> 1, viewWidth);
			transitionParticles[index][3] = GfxUtil.random(10, viewHeight - 10);
		}

		transitionParticles[index][4] = GfxUtil.random(10, 40);
		transitionParticles[index][5] = GfxUtil.random(10, 20);
	}

	/**
	 * Clears the screen to the background of param 0, 1 or 2 and sets the line color; any other
	 * param keeps the current clip and color. Then moves every particle one step, marking it dead
	 * once it has left the view.
	 */
	private void drawTransition(Graphics g) {
		switch (transitionParam) {
		case 0:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(6475);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(8102911);
			break;
		case 1:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			break;
		case 2:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(12779520);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16755200);
		}

		for (int p = 0; p < transitionParticles.length; ++p) {
			// A particle marked dead is rebuilt here and skipped for this frame, so about seven
			// lines stay in motion.
			if (transitionParticles[p][0] == 0) {
				initParticle(p);
			} else {
				switch (transitionType) {
				case 0:
					for (int w = 0; w < transitionParticles[p][1]; ++w) {
						g.drawLine(w + transitionParticles[p][2], transitionParticles[p][3],
								w + transitionParticles[p][2],
								transitionParticles[p][3] + transitionParticles[p][4]);
					}

					transitionParticles[p][3] -= transitionParticles[p][5];
					if (transitionParticles[p][3] + transitionParticles[p][4] <= 0)
						transitionParticles[p][0] = 0;
					break;
				case 1:
					for (int w = 0; w < transitionParticles[p][1]; ++w) {
						g.drawLine(transitionParticles[p][2], transitionParticles[p][3] + w,
								transitionParticles[p][2] - transitionParticles[p][4],
								transitionParticles[p][3] + w);
					}

					transitionParticles[p][2] += transitionParticles[p][5];
					if (transitionParticles[p][2] - transitionParticles[p][4] >= viewWidth)
						transitionParticles[p][0] = 0;
					break;
				case 2:
					for (int w = 0; w < transitionParticles[p][1]; ++w) {
						g.drawLine(transitionParticles[p][2], transitionParticles[p][3] + w,
								transitionParticles[p][2] + transitionParticles[p][4],
								transitionParticles[p][3] + w);
					}

					transitionParticles[p][2] -= transitionParticles[p][5];
					if (transitionParticles[p][2] + transitionParticles[p][4] <= 0)
						transitionParticles[p][0] = 0;
				}
			}
		}

	}

	/**
	 * Loads one section of /word.txt, optionally picked by key, and pages it to fit width by
	 * height in the medium font; display then starts at page 1.
	 */
	private void openText(int section, int mode, String key, int width, int height) {
		textWidth = width;
		textHeight = height;
		pager.clear();
		pager.load("/word.txt", section, key);
		pager.layout(textFont, mode, textWidth, textHeight);
		textPos = 1;
		textLength = pager.pageCount;
	}

	/**
	 * Key 2 or UP goes back one page and stops at 1; key 8 or DOWN, fire or bit 4096 go forward
	 * and stop at the last page.
	 */
	private void updateTextScroll() {
		if (isPressed(4))
			textPos = textPos - 1 > 0 ? textPos - 1 : 1;

		if (isPressed(256) || isPressed(32) || isPressed(4096))
			textPos = textPos + 1 > textLength ? textLength : textPos + 1;

	}

	/**
	 * Draws the page textPos with the pager's own layout; the whole screen is clipped back in
	 * first because earlier drawing may have narrowed the clip.
	 */
	private void drawText(int x, int y, int lineSpacing, int color) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		pager.drawPage(graphics, textPos, x, y, lineSpacing);
	}

	/**
	 * Survival spawn: a kind 1 or kind 2 fighter with palette 2, entering from a random edge at a
	 * random depth in the ground band.
	 */
	private void spawnRandomActor() {
		Player actor = null;
		int kind = GfxUtil.random(0, 1) == 0 ? 2 : 1;
		int facing = GfxUtil.random(0, 1) == 0 ? 0 : 1;
		switch (kind) {
		case 1:
			actor = new Player(axlSprite, (byte) 1, this, 2);
			break;
		case 2:
			actor = new Player(jSprite, (byte) 2, this, 2);
		}

		if (actor != null) {
			actor.setActionAndFacing((byte) 1, (byte) facing);
			int spawnX = cameraX + viewWidth;
			if (facing == 1)
				spawnX = cameraX;

			actor.setPosition(spawnX, GfxUtil.random(Player.groundTop, Player.groundBottom));
			actor.activate();
			actors.addElement(actor);
		}

	}

	/**
	 * One band per 20 screen pixels plus one for the remainder: 208 / 20 + 1 = 11 bands, each
	 * starting 3 frames after the one above.
	 */
	private void initRain() {
		rainColumns = new int[screenHeight / 20 + 1][2];

		for (int i = 0; i < rainColumns.length; ++i) {
			rainColumns[i][1] = i * 3;
		}

	}

	/**
	 * Grows each band by 5 pixels a frame after its delay, centered in its 20-pixel slot, until
	 * the screen is black. Completion is tested before growing, so true comes one frame after the
	 * last band fills. Example: band 2 waits 6 frames, then shows 5, 10, 15 and 20 pixels.
	 */
	private boolean updateRain() {
		boolean done = true;

		int i;
		for (i = 0; i < rainColumns.length; ++i) {
			if (rainColumns[i][0] != 20)
				done = false;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);

		for (i = 0; i < rainColumns.length; ++i) {
			if (--rainColumns[i][1] <= 0) {
				graphics.fillRect(0, i * 20 + (20 - rainColumns[i][0] >> 1), screenWidth, rainColumns[i][0]);
				if (rainColumns[i][0] + 5 >= 20) {
					rainColumns[i][0] = 20;
				} else {
					rainColumns[i][0] += 5;
				}
			}
		}

		return done;
	}

	/**
	 * Advances the loading step and cycles the label dots every second frame.
	 */
	private void tickAnimation() {
		++frameTimer;
		if (frameCount % 2L == 0L)
			dotsFrame = (dotsFrame + 1) % 3;

	}

	/**
	 * Called once to set up the states 4, 7, 16, 17 and 23, and once per frame in the loading
	 * states 3, 6, 8/9 and 14. Each per-frame call ticks frameTimer and loads the group keyed by
	 * that exact value, so each group loads once and in key order.
	 */
	private void handleState(byte stateId) {
		switch (stateId) {
		// Story stage loading, spread across frames 5 to 45 of a 50-frame load.
		case 3:
			tickAnimation();
			switch (frameTimer) {
			case 5:
				resetLetterbox((byte) 1);
				circleImage = GfxUtil.loadImage("/cir.png");
				uiImage = GfxUtil.loadImage("/ui3.png");
				titleTextImage = GfxUtil.loadImage("/ziti_1.png");
				menuData = GfxUtil.loadSid("/3.sid");
				counterLabelA = GfxUtil.loadImage("/lj.png");
				hudImage = GfxUtil.loadImage("/jiemian.png");
				tx1Image = GfxUtil.loadImage("/tx_1x.png");
				shadowImage = GfxUtil.loadImage("/shadow.png");
				hudData = GfxUtil.loadSid("/0.sid");
				spriteData1 = GfxUtil.loadSid("/1.sid");
				break;
			// The map and stage table come before frame 25, which reads both.
			case 15:
				loadSceneMap("/" + stageNumber + ".m10", 0);
				stageData = GfxUtil.loadTable("/" + stageNumber + ".ini");
				break;
			case 20:
				// The player is built at frame 20, before frame 35 reads its facing.
				loadSprites((byte) 0, -1);
				player = new Player(playerSprite, (byte) 0, this, 0);
				player.setActionAndFacing((byte) 1, (byte) 1);
				player.setPosition(50, 150);
				player.controlled = true;
				break;
			// Stops are built before the first target is chosen, and sprites are loaded before
			// enemies, which need the gear and item sprites.
			case 25:
				buildStageMarkers();
				nextStageTarget();
				loadStage();
				spawnStageEnemies();
				break;
			// Preset fighters need the sprites loaded at frame 25.
			case 35:
				spawnPresetActors();
				lastFacing = player.facing;
				break;
			case 45:
				digitImages = new Image[10];

				for (int i = 0; i < digitImages.length; ++i) {
					digitImages[i] = GfxUtil.loadImage("/" + Integer.toString(i) + ".png");
				}
			}
			break;
		// Opening scene: loads the image and the opening text and starts drawIntro at phase 0.
		case 4:
			introImage = GfxUtil.loadImage("/ttt.png");
			openText(5, 1, "100", screenWidth - 30, 80);
			phaseTimer = 0;
			phase = 0;
			break;
		// Cutscene loading: portraits and hud pieces first, then at frame 30 the scene for
		// sceneMode.
		case 6:
			tickAnimation();
			switch (frameTimer) {
			case 5:
				resetLetterbox((byte) 0);
				hudImage = GfxUtil.loadImage("/jiemian.png");
				tx1Image = GfxUtil.loadImage("/tx_1x.png");
				hudData = GfxUtil.loadSid("/0.sid");
				break;
			case 10:
				spriteData1 = GfxUtil.loadSid("/1.sid");
				portraitImage1 = GfxUtil.loadImage("/stx1.png");
				portraitImage2 = GfxUtil.loadImage("/stx3.png");
				portraitImage3 = GfxUtil.loadImage("/stx2.png");
				shadowImage = GfxUtil.loadImage("/shadow.png");
				portraitImage4 = GfxUtil.loadImage("/stx4.png");
				break;
			// Each scene opens its text by key, picks the first speaker side, loads its map
			// aligned left (0) or right (1) and places its fighters. An x of -30 starts a fighter
			// off the left edge so it can walk in.
			case 30:
				switch (sceneMode) {
				case 1:
					openText(5, 1, "101", rightMargin - 12, bottomMargin - 6);
					speakerSide = 1;
					loadSceneMap("/1.m10", 0);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 1, (byte) 1);
					mainActor.setPosition(50, 150);
					loadSprites((byte) 4, -1);
					sideActorA = new Player(zatoSprite, (byte) 4, this, 0);
					sideActorA.setActionAndFacing((byte) 1, (byte) 0);
					sideActorA.setPosition(130, 150);
					break;
				case 2:
					openText(5, 1, "102", rightMargin - 12, bottomMargin - 6);
					speakerSide = 0;
					loadSceneMap("/2.m10", 0);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 2, (byte) 1);
					mainActor.setPosition(-30, 150);
					loadSprites((byte) 4, -1);
					sideActorA = new Player(zatoSprite, (byte) 4, this, 0);
					sideActorA.setActionAndFacing((byte) 1, (byte) 1);
					sideActorA.setPosition(150, 150);
					break;
				case 3:
					openText(5, 1, "103", rightMargin - 12, bottomMargin - 6);
					speakerSide = 0;
					loadSceneMap("/2.m10", 1);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 2, (byte) 1);
					mainActor.setPosition(-30, 150);
					bossImage1 = GfxUtil.loadImage("/anji_01.png");
					break;
				case 4:
					openText(5, 1, "104", rightMargin - 12, bottomMargin - 6);
					speakerSide = 0;
					loadSceneMap("/3.m10", 1);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 2, (byte) 1);
					mainActor.setPosition(-30, 150);
					loadSprites((byte) 4, -1);
					sideActorA = new Player(zatoSprite, (byte) 4, this, 0);
					sideActorA.setActionAndFacing((byte) 1, (byte) 0);
					sideActorA.setPosition(130, 150);
					loadSprites((byte) 3, -1);
					sideActorB = new Player(venomSprite, (byte) 3, this, 0);
					sideActorB.setActionAndFacing((byte) 2, (byte) 1);
					sideActorB.setPosition(-30, 150);
					break;
				case 5:
					openText(5, 1, "105", rightMargin - 12, bottomMargin - 6);
					speakerSide = 0;
					loadSceneMap("/4.m10", 1);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 1, (byte) 1);
					mainActor.setPosition(30, 150);
					loadSprites((byte) 3, -1);
					sideActorB = new Player(venomSprite, (byte) 3, this, 0);
					sideActorB.setActionAndFacing((byte) 1, (byte) 0);
					sideActorB.setPosition(110, 150);
					break;
				case 6:
					openText(5, 1, "106", rightMargin - 12, bottomMargin - 6);
					speakerSide = 0;
					loadSceneMap("/5.m10", 0);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 2, (byte) 1);
					mainActor.setPosition(-30, 150);
					bossImage1 = GfxUtil.loadImage("/baiken_01.png");
					break;
				case 7:
					openText(5, 1, "107", rightMargin - 12, bottomMargin - 6);
					speakerSide = 1;
					loadSceneMap("/5.m10", 1);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 1, (byte) 1);
					mainActor.setPosition(50, 150);
					loadSprites((byte) 3, -1);
					sideActorB = new Player(venomSprite, (byte) 3, this, 0);
					sideActorB.setActionAndFacing((byte) 14, (byte) 0);
					sideActorB.setPosition(130, 150);
					break;
				case 8:
					openText(5, 1, "108", rightMargin - 12, bottomMargin - 6);
					speakerSide = 0;
					loadSceneMap("/6.m10", 0);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 2, (byte) 1);
					mainActor.setPosition(-30, 150);
					bossImage1 = GfxUtil.loadImage("/MAY__01.png");
					bossImage2 = GfxUtil.loadImage("/faust_01.png");
					break;
				case 9:
					openText(5, 1, "109", rightMargin - 12, bottomMargin - 6);
					speakerSide = 1;
					loadSceneMap("/6.m10", 1);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 1, (byte) 1);
					mainActor.setPosition(50, 150);
					loadSprites((byte) 4, -1);
					sideActorA = new Player(zatoSprite, (byte) 4, this, 0);
					sideActorA.setActionAndFacing((byte) 1, (byte) 0);
					sideActorA.setPosition(130, 150);
					break;
				case 10:
					openText(5, 1, "201", rightMargin - 12, bottomMargin - 6);
					speakerSide = 1;
					loadSceneMap("/7.m10", 1);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 2, (byte) 1);
					mainActor.setPosition(-30, 150);
					bossImage1 = GfxUtil.loadImage("/aba_01.png");
					break;
				case 11:
					openText(5, 1, "202", rightMargin - 12, bottomMargin - 6);
					speakerSide = 1;
					loadSceneMap("/8.m10", 1);
					loadSprites((byte) 0, -1);
					mainActor = new Player(playerSprite, (byte) 0, this, 0);
					mainActor.setActionAndFacing((byte) 1, (byte) 1);
					mainActor.setPosition(50, 150);
					loadSprites((byte) 4, -1);
					sideActorA = new Player(zatoSprite, (byte) 4, this, 0);
					sideActorA.setActionAndFacing((byte) 1, (byte) 0);
					sideActorA.setPosition(130, 150);
				}
			}
			break;
		// Zeroes the loading counters; every switch into a loading state goes through here so
		// frameTimer counts from 0.
		case 7:
			frameTimer = 0;
			dotsFrame = 0;
			break;
		// Menu assets for the title and main menu, loaded at frames 5, 15 and 18 of a 20-frame
		// load.
		case 8:
		case 9:
			tickAnimation();
			switch (frameTimer) {
			case 5:
				bgImage = GfxUtil.loadImage("/ui2.png");
				uiImage = GfxUtil.loadImage("/UI.png");
				break;
			case 15:
				gameOpImage = GfxUtil.loadImage("/game_op.png");
				opData = GfxUtil.loadSid("/2.sid");
				titleTextImage = GfxUtil.loadImage("/ziti_1.png");
				menuData = GfxUtil.loadSid("/3.sid");
				break;
			case 18:
				portraitImage1 = GfxUtil.loadImage("/tx_1.png");
				portraitImage2 = GfxUtil.loadImage("/tx_3.png");
				portraitImage3 = GfxUtil.loadImage("/tx_2.png");
				selectTitleImage = GfxUtil.loadImage("/ziti_2.png");
				stageSelectData = GfxUtil.loadSid("/4.sid");
			}
			break;
		// Survival loading over 50 frames: ui, hud, the death map, the chosen fighter, both enemy
		// sprites with palette 0, and the digits.
		case 14:
			tickAnimation();
			switch (frameTimer) {
			case 5:
				spawnTimer = 120;
				resetLetterbox((byte) 1);
				circleImage = GfxUtil.loadImage("/cir.png");
				uiImage = GfxUtil.loadImage("/ui3.png");
				titleTextImage = GfxUtil.loadImage("/ziti_1.png");
				menuData = GfxUtil.loadSid("/3.sid");
				break;
			case 15:
				hudImage = GfxUtil.loadImage("/jiemian.png");
				counterLabelA = GfxUtil.loadImage("/lj.png");
				counterLabelB = GfxUtil.loadImage("/lj1.png");
				switch (characterIndex) {
				case 0:
					tx1Image = GfxUtil.loadImage("/tx_1x.png");
					break;
				case 1:
					tx1Image = GfxUtil.loadImage("/tx_3x.png");
					break;
				case 2:
					tx1Image = GfxUtil.loadImage("/tx_2x.png");
				}

				shadowImage = GfxUtil.loadImage("/shadow.png");
				hudData = GfxUtil.loadSid("/0.sid");
				spriteData1 = GfxUtil.loadSid("/1.sid");
				break;
			// With targetX at the full layer width, the camera can scroll to the map's end, since
			// survival has no stops.
			case 25:
				loadSceneMap("/death.m10", 0);
				targetX = tileScene.layerWidth(2);
				break;
			case 35:
				switch (characterIndex) {
				case 0:
					loadSprites((byte) 0, -1);
					player = new Player(playerSprite, (byte) 0, this, 0);
					player.setActionAndFacing((byte) 1, (byte) 1);
					player.setPosition(screenWidth >> 1, 150);
					player.controlled = true;
					break;
				case 1:
					loadSprites((byte) 3, -1);
					player = new Player(venomSprite, (byte) 3, this, 0);
					player.setActionAndFacing((byte) 1, (byte) 1);
					player.setPosition(screenWidth >> 1, 150);
					player.controlled = true;
					break;
				case 2:
					loadSprites((byte) 4, -1);
					player = new Player(zatoSprite, (byte) 4, this, 0);
					player.setActionAndFacing((byte) 1, (byte) 1);
					player.setPosition(50, 150);
					player.controlled = true;
				}

				loadSprites((byte) 2, 0);
				loadSprites((byte) 1, 0);
				effectSprite = new Sprite("/efeky01.j10");
				effectSprite2 = new Sprite("/efe0001.j10");
				itemSprite = new Sprite("/item.j10");
				break;
			case 45:
				lastFacing = player.facing;
				digitImages = new Image[10];

				for (int i = 0; i < digitImages.length; ++i) {
					digitImages[i] = GfxUtil.loadImage("/" + Integer.toString(i) + ".png");
				}
				break;
			// Level 3 makes addProgress return at once, so survival never levels up.
			case 49:
				playerHp = Player.getMaxHp(0, 0);
				energy = 100;
				progress = 0;
				lifeIcons = 1;
				level = 3;
			}
			break;
		// Ending text for updateMessage, starting at phase 0.
		case 16:
			openText(2, 1, null, screenWidth - 20, screenHeight - 30);
			phase = 0;
			break;
		case 17:
			gameOverImage = GfxUtil.loadImage("/jiemian_02.png");
			initRain();
			break;
		// Five logo images; paint shows them in three screens.
		case 23:
			logoImages = new Image[5];

			for (int i = 0; i < logoImages.length; ++i) {
				logoImages[i] = GfxUtil.loadImage("/logo_" + Integer.toString(i + 1) + ".png");
			}
		}

	}

	/**
	 * Loads the map with the camera at its left edge (alignMode 0) or at its right end (alignMode
	 * 1), and each layer's y is set so the layer's bottom sits on the screen's bottom. Any other
	 * alignMode leaves the x values from the last map. Also loads the sky tile drawn behind early
	 * stages.
	 */
	private void loadSceneMap(String path, int alignMode) {
		tileScene.load(path, 5, 5, 1);
		int rightEdge = tileScene.layerWidth(2) - viewWidth;

		for (int i = 0; i < scrollLayers.length; ++i) {
			scrollLayers[i][1] = tileScene.layerHeight(i) - screenHeight;
			if (alignMode == 0) {
				scrollLayers[i][0] = 0;
			} else if (alignMode == 1) {
				scrollLayers[i][0] = rightEdge;
			}
		}

		bgTile = GfxUtil.loadImage("/bgtile1.png");
	}

	/**
	 * Opening scene: the image scrolls up inside a 40-pixel window, the window flashes white for
	 * 11 frames, then the image holds while the text runs.
	 */
	private void drawIntro() {
		fillScreen(0);
		graphics.setClip(0, 24, screenWidth, 40);
		switch (phase) {
		case 0:
			// The image rises one pixel every third frame until its bottom reaches y 64, the
			// window's bottom.
			int imageY = 24 - phaseTimer;
			graphics.drawImage(introImage, 0, imageY, Graphics.TOP | Graphics.LEFT);
			if (imageY + introImage.getHeight() <= 64) {
				phaseTimer = 0;
				phase = 1;
			} else if (frameCount % 3L == 0L) {
				++phaseTimer;
			}
			break;
		case 1:
			graphics.setColor(16777215);
			graphics.fillRect(0, 24, screenWidth, 40);
			if (phaseTimer++ == 10)
				phase = 2;
			break;
		case 2:
			graphics.drawImage(introImage, 0, -10, Graphics.TOP | Graphics.LEFT);
		}

		drawText(screenWidth - textWidth >> 1, (screenHeight >> 1) - 5, 4, 16777215);
		// Fire, bit 4096, bit 8192 or the end of the text moves on to cutscene 1, which leads into
		// stage 1.
		if (isPressed(32) || isPressed(4096) || isPressed(8192) || pager.isDone()) {
			resetGame();
			handleState((byte) 7);
			sceneMode = 1;
			state = 6;
		}

	}

	/**
	 * For stages below 5 the sky tile is repeated across the width, except on frames where
	 * random(0, 100) returns 0. All map layers but the last follow, each at its own scroll offset.
	 */
	private void drawBackground() {
		if (stageNumber < 5 && GfxUtil.random(0, 100) >= 1) {
			int tileWidth = bgTile.getWidth();
			graphics.setClip(0, 0, screenWidth, screenHeight);

			for (int i = 0; i * tileWidth < screenWidth; ++i) {
				graphics.drawImage(bgTile, i * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
			}
		}

		for (int layer = 0; layer < tileScene.layerCount - 1; ++layer) {
			tileScene.drawLayer(graphics, layer, true, 0, 0, scrollLayers[layer][0], scrollLayers[layer][1], viewWidth,
					viewHeight);
		}

	}

	/**
	 * The last map layer is drawn over the fighters, and not at all while a transition covers the
	 * map.
	 */
	private void drawForeground() {
		if (!transitionActive) {
			int layer = tileScene.layerCount - 1;
			tileScene.drawLayer(graphics, layer, true, 0, 0, scrollLayers[layer][0], scrollLayers[layer][1], viewWidth,
					viewHeight);
		}

	}

	/**
	 * Blinks hud region 9 at the right edge, shown on one frame in four while the timer runs down.
	 */
	private void drawFlash() {
		if (flashTimer > 0) {
			--flashTimer;
			if (frameCount % 4L == 0L) {
				GfxUtil.drawRegion(graphics, hudImage, screenWidth - hudData[9][2] - 10, (screenHeight >> 1) - 30, hudData[9]);
			}

		}
	}

	/**
	 * Story stage frame: on game over switches to the game-over screen; otherwise draws and
	 * updates the world, then runs stop triggers, releases, traps, the marker and the end test.
	 */
	private void updateGame() {
		if (gameOver) {
			resetGame();
			handleState((byte) 17);
			previousState = state;
			state = 17;
			phase = 0;
		} else {
			drawWorld();
			checkStageTrigger();
			updateStageSpawns();
			updateTrap();
			drawFlash();
			// Shrinks any bars left from the cutscene, 4 pixels a frame.
			setLetterbox((byte) 1);
			checkStageEnd();

			for (int i = 0; i < actors.size(); ++i) {
				Player actor = (Player) actors.elementAt(i);
				if ((actor.kind == 3 || actor.kind == 4)
						&& GfxUtil.distance(player.posX, player.posY, actor.posX, actor.posY) <= 80) {
					actor.showHealthBar = true;
					hasVisibleEnemies = true;
				}
			}

		}
	}

	/**
	 * Draws the player's hp and energy bars, level pips, progress strip and life icons over hud
	 * region 0.
	 */
	private void drawHud() {
		GfxUtil.drawRegion(graphics, hudImage, 5, 5, hudData[0]);
		GfxUtil.drawImage(graphics, tx1Image, 11, 7);
		int energyWidth = 0;
		int hpWidth;
		if (playerHp == Player.getMaxHp(0, 0)) {
			hpWidth = hudData[4][2];
		} else if (playerHp <= 0) {
			hpWidth = 0;
		} else {
			// Bar width scaled in fixed point by 1024: half of max hp gives 512, so the bar shows
			// half of region 4's width.
			hpWidth = (playerHp << 10) / Player.getMaxHp(0, 0);
			hpWidth = hpWidth * hudData[4][2] >> 10;
		}

		// At 200 hp or less the bar blinks, flipping every third frame.
		if (playerHp <= 200) {
			if (frameCount % 3L == 0L)
				blink = !blink;

			if (blink)
				hpWidth = 0;
		}

		// The clip keeps only hpWidth pixels from x 40, and the image is shifted so the right end
		// of region 4 fills them; a lower hp shows a shorter run of the same region.
		graphics.setClip(40, 15, hpWidth, hudData[4][3]);
		graphics.drawImage(hudImage, 40 - (hudData[4][2] - hpWidth) - hudData[4][0], 15 - hudData[4][1], Graphics.TOP | Graphics.LEFT);
		if (energy == 100) {
			energyWidth = hudData[10][2];
		} else if (energy <= 0) {
			energyWidth = 0;
		} else {
			energyWidth = (energy << 10) / 100;
			energyWidth = energyWidth * hudData[10][2] >> 10;
		}

		graphics.setClip(39, 24, energyWidth, hudData[10][3]);
		graphics.drawImage(hudImage, 39 - (hudData[10][2] - energyWidth) - hudData[10][0], 24 - hudData[10][1], Graphics.TOP | Graphics.LEFT);
		GfxUtil.drawRegion(graphics, hudImage, 104, 23, hudData[12]);

		// One pip per level, placed side by side.
		for (int i = 0; i < level; ++i) {
			GfxUtil.drawRegion(graphics, hudImage, 106 + i * hudData[13][2], 24, hudData[13]);
		}

		// Red strip up to 12 pixels tall growing up from y 23: progress 100 gives (100 << 10) /
		// 200 = 512, so 512 * 12 >> 10 = 6 pixels.
		int progressHeight = (progress << 10) / 200;
		progressHeight = progressHeight * 12 >> 10;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(6, 11, 2, 12);
		graphics.setColor(16711680);
		graphics.fillRect(6, 23 - progressHeight, 2, progressHeight);

		// Icons 2 pixels apart.
		for (int i = 0; i < lifeIcons; ++i) {
			GfxUtil.drawRegion(graphics, hudImage, 47 + i * (hudData[15][2] + 2), 3, hudData[15]);
		}

	}

	/**
	 * Draws the hud, the stage 6 clock once started, and, once an enemy fighter has been seen, its
	 * frame, portrait and health bar in the bottom right corner.
	 */
	private void drawBossBar() {
		drawHud();
		if (timerStarted)
			drawTimer(10, 30);

		if (hasVisibleEnemies) {
			int frameX = screenWidth - 5 - hudData[1][2];
			int frameY = screenHeight - 5 - hudData[1][3];
			int barFrameX = frameX - hudData[2][2];
			int barFrameY = screenHeight - 5 - hudData[2][3];
			int barRight = frameX;
			int barY = barFrameY + 9;
			GfxUtil.drawRegion(graphics, hudImage, frameX, frameY, hudData[1]);
			GfxUtil.drawRegion(graphics, hudImage, barFrameX, barFrameY, hudData[2]);
			GfxUtil.drawImage(graphics, tx2Image, frameX + 2, frameY + 2);

			for (int i = 0; i < actors.size(); ++i) {
				Player boss = (Player) actors.elementAt(i);
				if (boss.kind == 3 || boss.kind == 4) {
					int width;
					if (boss.hp == boss.getStat((byte) 0)) {
						width = hudData[3][2];
					} else if (boss.hp <= 0) {
						width = 0;
					} else {
						// Same 1024 fixed-point scale as the hp bar; the bar is anchored at its
						// right end and shrinks toward it.
						width = (boss.hp << 10) / boss.getStat((byte) 0) * hudData[3][2] >> 10;
					}

					GfxUtil.drawClipped(graphics, hudImage, barRight - width, barY, hudData[3][0], hudData[3][1], width,
							hudData[3][3]);
				}
			}

		}
	}

	/**
	 * Picks the cutscene that follows each stage: 1 to 4 lead to scenes 2 to 5, 5 to 7, 6 to 9, 7
	 * to 10 and 8 to 11. Scenes 6 and 8 are reached from scenes 5 and 7.
	 */
	private void advanceScene() {
		resetGame();
		handleState((byte) 7);
		switch (stageNumber) {
		case 1:
			sceneMode = 2;
			state = 6;
			break;
		case 2:
			sceneMode = 3;
			state = 6;
			break;
		case 3:
			sceneMode = 4;
			state = 6;
			break;
		case 4:
			sceneMode = 5;
			state = 6;
			break;
		case 5:
			sceneMode = 7;
			state = 6;
			break;
		case 6:
			sceneMode = 9;
			state = 6;
			break;
		case 7:
			sceneMode = 10;
			state = 6;
			break;
		case 8:
			sceneMode = 11;
			state = 6;
		}

	}

	/**
	 * Works out the time bonus and goes to the bonus tally. Stage 6 subtracts 170000 ms first.
	 */
	private void endStage() {
		elapsedTime = Math.abs(System.currentTimeMillis() - startTime);
		if (stageNumber == 6)
			elapsedTime -= 170000L;

		if (elapsedTime <= 60000L) {
			timeBonus = 200000L;
		} else {
			// Above one minute, 1000 points are lost per whole second over it: 95.5 seconds loses
			// 35 seconds, giving 165000. The bonus bottoms out at 0 after 260 seconds.
			timeBonus = 200000L - (elapsedTime - 60000L) / 1000L * 1000L;
			if (timeBonus < 0L)
				timeBonus = 0L;
		}

		state = 19;
		phaseTimer = 0;
		phase = 0;
		bonusScroll = 0;
	}

	/**
	 * Per-stage end rule: reaching the map's end in stages 1, 2, 3 and 7, beating the kind-3
	 * fighter in 4 and 5, lasting out the clock in 6, and beating the kind-4 fighter in 8.
	 */
	private void checkStageEnd() {
		short goalX = tileScene.layerWidth(2);
		switch (stageNumber) {
		case 1:
		case 2:
		case 3:
		case 7:
			// Once the last stop is done and the field is empty, the marker flashes to lead the
			// player on.
			if (targetX == goalX && actors.size() == 0)
				flashTimer = 20;

			// The stage ends 30 pixels before the map's right edge.
			if (player.posX > goalX - 30)
				endStage();
			break;
		case 4:
		case 5:
			for (int i = 0; i < actors.size(); ++i) {
				Player boss = (Player) actors.elementAt(i);
				if (boss.kind == 3) {
					if (GfxUtil.distance(player.posX, player.posY, boss.posX, boss.posY) <= 100) {
						boss.showHealthBar = true;
						hasVisibleEnemies = true;
					}

					// Defeat needs hp at 0 and action 14 both, so the end waits for that action to
					// begin; the win adds 500000.
					if (boss.hp <= 0 && boss.action == 14) {
						score += 500000;
						endStage();
					}
				}
			}
			break;
		// Within 100 pixels the kind-4 fighter shows its bar, the clock starts once, and its hp is
		// refilled on every frame while in range, so stage 6 ends only when the clock runs out.
		case 6:
			for (int i = 0; i < actors.size(); ++i) {
				Player boss = (Player) actors.elementAt(i);
				if (boss.kind == 4
						&& GfxUtil.distance(player.posX, player.posY, boss.posX, boss.posY) <= 100) {
					boss.showHealthBar = true;
					hasVisibleEnemies = true;
					if (!timerStarted) {
						timerStarted = true;
						resetTimer();
					}

					boss.hp = boss.getStat((byte) 0);
				}
			}

			if (timerStarted && isTimeUp()) {
				endStage();
			}
			break;
		case 8:
			for (int i = 0; i < actors.size(); ++i) {
				Player boss = (Player) actors.elementAt(i);
				if (boss.kind == 4) {
					if (GfxUtil.distance(player.posX, player.posY, boss.posX, boss.posY) <= 100) {
						boss.showHealthBar = true;
						hasVisibleEnemies = true;
					}

					if (boss.hp <= 0 && boss.action == 14) {
						score += 500000;
						endStage();
					}
				}
			}
		}

	}

	/**
	 * Scrolls every layer by its percent of dx, then copies the last layer's x into cameraX. The
	 * last layer is kept between 0 and targetX - viewWidth. Layer 0 does not take part in the
	 * clamping and simply does not move on a clamped step. Example: dx 8 moves layer 0 by 8 * 70 /
	 * 100 = 5 pixels.
	 */
	public final void scrollBy(int dx, int dy) {
		if (scrollEnabled) {
			int last = scrollLayers.length - 1;

			for (int i = 0; i < scrollLayers.length; ++i) {
				int step = dx * scrollLayers[i][2] / 100;
				// A step that would take the camera past 0 snaps it to 0; a step that would take
				// it past the limit snaps it to the limit.
				if (dx < 0 && scrollLayers[last][0] < Math.abs(step)) {
					if (i != 0)
						scrollLayers[i][0] = 0;
				} else if (dx > 0 && targetX - scrollLayers[last][0] - viewWidth < dx) {
					if (i != 0)
						scrollLayers[i][0] = targetX - viewWidth;
				} else {
					scrollLayers[i][0] += step;
				}
			}

			cameraX = scrollLayers[last][0];
		}
	}

	/**
	 * While scrollEnabled is false, scrollBy, followPlayerCamera and edgeScroll all do nothing.
	 */
	public final void lockScroll() {
		scrollEnabled = false;
	}

	public final void unlockScroll() {
		scrollEnabled = true;
	}

	/**
	 * When the player turns toward the far side of the view center, owes a pan of twice the
	 * distance to the center and pays it out 8 pixels a frame in the new facing's direction
	 * (facing 0 pans with negative dx). Example: center 100 and player at 70 owe 60, paid as seven
	 * steps of 8 and one of 4.
	 */
	private void followPlayerCamera() {
		if (scrollEnabled) {
			int centerX = cameraX + (viewWidth >> 1);
			if (player.facing != lastFacing) {
				lastFacing = player.facing;
				if (lastFacing == 0 && player.posX < centerX || lastFacing == 1 && player.posX > centerX) {
					scrollRemaining = Math.abs(centerX - player.posX) << 1;
				} else {
					scrollRemaining = 0;
				}
			} else if (scrollRemaining != 0) {
				if (lastFacing == 0) {
					if (scrollRemaining >= 8) {
						scrollBy(-8, 0);
						scrollRemaining -= 8;
					} else {
						scrollBy(-scrollRemaining, 0);
						scrollRemaining = 0;
					}
				} else if (scrollRemaining >= 8) {
					scrollBy(8, 0);
					scrollRemaining -= 8;
				} else {
					scrollBy(scrollRemaining, 0);
					scrollRemaining = 0;
				}
			}
		}
	}

	/**
	 * While no turn pan is owed and the player's action is 1, pans 3 pixels a frame in the facing
	 * direction until the player is more than 30 pixels past the center on the far side.
	 */
	private void edgeScroll() {
		if (scrollEnabled) {
			int centerX = cameraX + (viewWidth >> 1);
			int leftEdge = centerX - 30;
			int rightEdge = centerX + 30;
			if (scrollRemaining == 0) {
				switch (player.action) {
				case 1:
					if (player.facing == 0 && player.posX < rightEdge)
						scrollBy(-3, 0);
					else if (player.facing == 1 && player.posX > leftEdge)
						scrollBy(3, 0);
				}

			}
		}
	}

	/**
	 * Clears the screen and draws a progress bar of frameTimer out of total with the loading label
	 * above it.
	 */
	private void drawLoading(int total) {
		fillScreen(0);
		int barWidth = screenWidth - 30;
		int barY = screenHeight - 10 - 2;
		GfxUtil.drawProgressBar(graphics, 5242880, 0, 16711680, screenWidth - barWidth >> 1, barY, barWidth, 10, total,
				frameTimer);
		Font font = Font.getDefaultFont();
		// Centered on the widest of the three labels, so the text does not shift as dots are
		// added.
		int labelX = screenWidth - font.stringWidth("载入中...") >> 1;
		int labelY = barY - font.getHeight() - 3;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16711680);
		switch (dotsFrame) {
		case 0:
			graphics.drawString("载入中.", labelX, labelY, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			graphics.drawString("载入中..", labelX, labelY, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			graphics.drawString("载入中...", labelX, labelY, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Scripted cutscenes keyed by sceneMode, with battleStep as the step within each. Nothing
	 * advances until the letterbox is fully open. speakerSide picks the speaker: 0 gives the left
	 * portrait with text at 45, 1 the right portrait with text at 6.
	 */
	private void updateBattle() {
		// nextStage and toEnding collect this frame's outcome; they are acted on after the scene
		// switch so all scenes share the same exit.
		boolean nextStage = false;
		boolean toEnding = false;
		int textColor = 16711680;
		drawBattleScene();
		// Nothing advances while the bars grow; from 0 they take nine frames to reach 33 at 4
		// pixels a frame.
		if (isLetterboxOpen()) {
			switch (sceneMode) {
			case 1:
			case 9:
				switch (battleStep) {
				case 0:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(2);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						// On the last page the fighter turns away and walks off; on earlier pages
						// a new speaker flips the portrait side.
						if (pager.isLastPage(textPos)) {
							battleStep = 1;
							sideActorA.setActionAndFacing((byte) 2, (byte) 1);
						} else {
							if (pager.startsNewSpeaker(textPos + 1))
								speakerSide = (speakerSide + 1) % 2;

							++textPos;
						}
					}
					break;
				case 1:
					// The scene ends once the fighter has walked past the view's right edge.
					if (sideActorA.posX > cameraX + viewWidth) {
						nextStage = true;
					} else {
						sideActorA.move(sideActorA.getStat((byte) 2), 0);
					}
				}
				break;
			case 2:
				switch (battleStep) {
				case 0:
					// The main fighter walks in until x 50, then stands and the talk starts.
					if (mainActor.posX >= 50) {
						battleStep = 1;
						mainActor.setAction((byte) 1);
					} else {
						mainActor.move(mainActor.getStat((byte) 2), 0);
					}
					break;
				case 1:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(2);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						if (pager.isLastPage(textPos)) {
							battleStep = 2;
							sideActorA.setActionAndFacing((byte) 2, (byte) 1);
						} else {
							if (pager.startsNewSpeaker(textPos + 1))
								speakerSide = (speakerSide + 1) % 2;

							++textPos;
						}
					}
					break;
				case 2:
					if (sideActorA.posX > cameraX + viewWidth) {
						nextStage = true;
					} else {
						sideActorA.move(sideActorA.getStat((byte) 2), 0);
					}
				}
				break;
			case 3:
			case 6:
			case 8:
			case 10:
				switch (battleStep) {
				case 0:
					if (mainActor.posX >= 50) {
						battleStep = 1;
						mainActor.setAction((byte) 1);
					} else {
						mainActor.move(mainActor.getStat((byte) 2), 0);
					}
					break;
				case 1:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(3);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						if (pager.isLastPage(textPos)) {
							nextStage = true;
						} else {
							if (pager.startsNewSpeaker(textPos + 1))
								speakerSide = (speakerSide + 1) % 2;

							++textPos;
						}
					}
				}
				break;
			case 4:
				switch (battleStep) {
				case 0:
					if (mainActor.posX >= 45) {
						battleStep = 1;
						mainActor.setAction((byte) 1);
					} else {
						mainActor.move(mainActor.getStat((byte) 2), 0);
					}
					break;
				case 1:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						// -1 matches no portrait, so only the bar is drawn.
						drawBottomBar(-1);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						if (pager.isLastPage(textPos)) {
							battleStep = 2;
							mainActor.setAction((byte) 2);
						} else {
							if (pager.startsNewSpeaker(textPos + 1))
								speakerSide = (speakerSide + 1) % 2;

							++textPos;
						}
					}
					break;
				case 2:
					// After the talk the main fighter walks to x 100 and starts action 11; at its
					// fifth frame the kind-4 fighter is marked dead.
					if (mainActor.posX >= 100) {
						battleStep = 3;
						mainActor.setAction((byte) 11);
					} else {
						mainActor.move(mainActor.getStat((byte) 2), 0);
					}
					break;
				case 3:
					if (mainActor.isAnimationFinished()) {
						battleStep = 4;
						mainActor.setAction((byte) 1);
					} else if (mainActor.frameIndex == 4) {
						sideActorA.dead = true;
					}
					break;
				case 4:
					// The kind-3 fighter walks in from x -30 to x 30.
					if (sideActorB.posX >= 30) {
						battleStep = 5;
						sideActorB.setAction((byte) 1);
						battleTimer = 10;
					} else {
						sideActorB.move(sideActorB.getStat((byte) 2), 0);
					}
					break;
				case 5:
					// Prompt window: battleTimer counts 10 down to -1, so fire must come within 11
					// frames. Fire picks step 6, which has no hit; running out picks step 7, which
					// hits the main fighter.
					int promptColor = 16777215;
					if (battleTimer-- < 0) {
						battleStep = 7;
						sideActorB.setAction((byte) 9);
					} else if (isPressed(32)) {
						promptColor = 16711680;
						battleStep = 6;
						sideActorB.setAction((byte) 9);
					}

					if (frameCount % 2L == 0L) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(promptColor);
						graphics.drawString("按开火键 !", screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
					}
					break;
				case 6:
					// Once the charging fighter passes 20 pixels short of the main fighter, the
					// screen flashes white and it jumps to the far side.
					if (sideActorB.posX > mainActor.posX - 20) {
						fillScreen(16777215);
						sideActorB.posX = viewWidth - 20;
					}

					if (sideActorB.posX >= viewWidth - 20) {
						battleStep = 9;
						sideActorB.setActionAndFacing((byte) 1, (byte) 0);
						openText(5, 1, "114", rightMargin - 12, bottomMargin - 6);
						speakerSide = 1;
					} else {
						sideActorB.move(10, 0);
					}
					break;
				case 7:
					if (sideActorB.posX > mainActor.posX - 20) {
						fillScreen(16777215);
						sideActorB.posX = viewWidth - 20;
					}

					if (sideActorB.posX == viewWidth - 20) {
						battleStep = 8;
						sideActorB.setActionAndFacing((byte) 1, (byte) 0);
						mainActor.applyHit(6, 2, (byte) 3);
						openText(5, 1, "114", rightMargin - 12, bottomMargin - 6);
						speakerSide = 1;
						// Target hp is the current hp minus half of max, at least 1. Example: full
						// hp 1000 gives a target of 500.
						battleTimer = playerHp - Player.getMaxHp(0, 0) / 2;
						if (battleTimer < 1)
							battleTimer = 1;
					} else {
						sideActorB.move(10, 0);
					}
					break;
				case 8:
					// Drains 10 hp a frame until the next step would reach the target, then sets
					// the target exactly.
					if (playerHp - 10 <= battleTimer) {
						playerHp = battleTimer;
						battleStep = 9;
						drawHud();
					} else {
						playerHp -= 10;
						drawHud();
					}
					break;
				case 9:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(1);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						if (pager.isLastPage(textPos)) {
							nextStage = true;
						} else {
							if (pager.startsNewSpeaker(textPos + 1))
								speakerSide = (speakerSide + 1) % 2;

							++textPos;
						}
					}
					break;
				default:
					break;
				}
				break;
			case 5:
				switch (battleStep) {
				case 0:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(1);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						if (pager.isLastPage(textPos)) {
							battleStep = 1;
							sideActorB.setActionAndFacing((byte) 2, (byte) 1);
						} else {
							if (pager.startsNewSpeaker(textPos + 1))
								speakerSide = (speakerSide + 1) % 2;

							++textPos;
						}
					}
					break;
				case 1:
					// The kind-3 fighter walks to the right edge, then a second talk starts.
					if (sideActorB.posX >= viewWidth - 20) {
						battleStep = 2;
						sideActorB.setActionAndFacing((byte) 1, (byte) 1);
						openText(5, 1, "115", rightMargin - 12, bottomMargin - 6);
						speakerSide = 1;
					} else {
						sideActorB.move(sideActorB.getStat((byte) 2), 0);
					}
					break;
				case 2:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(1);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						// Scene 5 leads straight into scene 6 instead of a stage.
						if (pager.isLastPage(textPos)) {
							resetGame();
							handleState((byte) 7);
							sceneMode = 6;
							state = 6;
							return;
						}

						if (pager.startsNewSpeaker(textPos + 1))
							speakerSide = (speakerSide + 1) % 2;

						++textPos;
					}
				}
				break;
			case 7:
				switch (battleStep) {
				case 0:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(1);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						if (pager.isLastPage(textPos)) {
							battleStep = 1;
							battleTimer = 15;
							// The fighter fades for 15 frames and is then marked dead.
							sideActorB.fading = true;
						} else {
							if (pager.startsNewSpeaker(textPos + 1))
								speakerSide = (speakerSide + 1) % 2;

							++textPos;
						}
					}
					break;
				case 1:
					if (battleTimer-- <= 0) {
						sideActorB.dead = true;
						openText(5, 1, "117", rightMargin - 12, bottomMargin - 6);
						speakerSide = 0;
						battleStep = 2;
					}
					break;
				case 2:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(1);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						// Scene 7 leads straight into scene 8 instead of a stage.
						if (pager.isLastPage(textPos)) {
							resetGame();
							handleState((byte) 7);
							sceneMode = 8;
							state = 6;
							return;
						}

						if (pager.startsNewSpeaker(textPos + 1))
							speakerSide = (speakerSide + 1) % 2;

						++textPos;
					}
				}
				break;
			case 11:
				switch (battleStep) {
				case 0:
					if (speakerSide == 0) {
						drawBottomBar(0);
						drawText(45, screenHeight - textHeight, 1, textColor);
					} else {
						drawBottomBar(2);
						drawText(6, screenHeight - textHeight, 1, textColor);
					}

					if (isPressed(256) || isPressed(32)) {
						if (pager.isLastPage(textPos)) {
							battleStep = 1;
							// The last scene fades the kind-4 fighter for 15 frames and then goes
							// to the ending.
							battleTimer = 15;
							sideActorA.fading = true;
						} else {
							if (pager.startsNewSpeaker(textPos + 1))
								speakerSide = (speakerSide + 1) % 2;

							++textPos;
						}
					}
					break;
				case 1:
					if (battleTimer-- <= 0)
						toEnding = true;
				}
			}

			// Each scene that ends this way opens the next story stage.
			if (nextStage) {
				resetGame();
				handleState((byte) 7);
				++stageNumber;
				state = 3;
			}

			// Bit 8192 skips: scene 11 goes to the ending and most scenes to the next stage. Scene
			// 4 before step 4 jumps to the prompt setup with the kind-4 fighter gone, and past
			// step 7 goes to the stage; during steps 4 to 7 the skip does nothing.
			if (isPressed(8192))
				if (sceneMode == 11) {
					toEnding = true;
				} else if (sceneMode != 4) {
					resetGame();
					handleState((byte) 7);
					++stageNumber;
					state = 3;
				} else if (battleStep < 4) {
					mainActor.posX = 100;
					mainActor.setAction((byte) 1);
					sideActorA.dead = true;
					battleStep = 4;
				} else if (battleStep > 7) {
					resetGame();
					handleState((byte) 7);
					++stageNumber;
					state = 3;
				}

			// Leads to the ending text.
			if (toEnding) {
				resetGame();
				handleState((byte) 16);
				state = 16;
			}

		}
	}

	/**
	 * Mode 0 grows the bars 4 pixels a frame to 33; mode 1 shrinks them 4 a frame and stops
	 * drawing once the next step would reach 0 or less. From 33 that runs 29, 25 and so on to 1,
	 * and the height then stays at 1 undrawn.
	 */
	private void setLetterbox(byte mode) {
		switch (mode) {
		case 0:
			if (letterboxHeight + 4 < 33) {
				letterboxHeight += 4;
			} else {
				letterboxHeight = 33;
			}
			break;
		case 1:
			if (letterboxHeight - 4 > 0) {
				letterboxHeight -= 4;
			} else {
				return;
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, letterboxHeight);
		graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
	}

	/**
	 * Sets the bars at once: 0 before a cutscene so they grow in, 33 before a stage so they shrink
	 * away.
	 */
	private void resetLetterbox(byte mode) {
		switch (mode) {
		case 0:
			letterboxHeight = 0;
			break;
		case 1:
			letterboxHeight = 33;
		}

	}

	private boolean isLetterboxOpen() {
		return letterboxHeight == 33;
	}

	/**
	 * Draws a cutscene frame: map layers, each present fighter with its animation advanced, still
	 * images standing on y 150, then the growing bars.
	 */
	private void drawBattleScene() {
		fillScreen(16777215);
		drawBackground();
		if (mainActor != null) {
			mainActor.draw(graphics);
			mainActor.updateAnimation();
		}

		if (sideActorA != null) {
			sideActorA.draw(graphics);
			sideActorA.updateAnimation();
		}

		if (sideActorB != null) {
			sideActorB.draw(graphics);
			sideActorB.updateAnimation();
		}

		if (bossImage1 != null) {
			GfxUtil.drawImage(graphics, bossImage1, 110, 150 - bossImage1.getHeight());
		}

		if (bossImage2 != null) {
			GfxUtil.drawImage(graphics, bossImage2, 125, 150 - bossImage2.getHeight());
		}

		setLetterbox((byte) 0);
	}

	/**
	 * Builds the dialog bar from region 6 on the left, region 8 repeated, and region 7 on the
	 * right. Portrait 0 goes at the left and 1 to 3 at the right; any other value draws none.
	 */
	private void drawBottomBar(int portrait) {
		int barY = screenHeight - hudData[6][3];
		GfxUtil.drawRegion(graphics, hudImage, 0, barY, hudData[6]);

		for (int i = 0; hudData[6][2] + i * hudData[8][2] < screenWidth - hudData[7][2]; ++i) {
			GfxUtil.drawRegion(graphics, hudImage, hudData[6][2] + i * hudData[8][2], barY, hudData[8]);
		}

		GfxUtil.drawRegion(graphics, hudImage, screenWidth - hudData[7][2], barY, hudData[7]);
		int portraitX = screenWidth - 42;
		barY += 4;
		switch (portrait) {
		case 0:
			GfxUtil.drawImage(graphics, portraitImage1, 10, barY);
			break;
		case 1:
			GfxUtil.drawImage(graphics, portraitImage2, portraitX, barY);
			break;
		case 2:
			GfxUtil.drawImage(graphics, portraitImage3, portraitX, barY);
			break;
		case 3:
			GfxUtil.drawImage(graphics, portraitImage4, portraitX, barY);
		}

	}

	/**
	 * Title screen: the prompt is hidden every fifth frame, and any newly pressed key opens the
	 * main menu.
	 */
	private void updateTitle() {
		pulseValue += pulseStep;
		if (pulseValue > 255) {
			pulseValue = 255;
			pulseStep = -pulseStep;
		} else if (pulseValue < 0) {
			pulseValue = 0;
			pulseStep = -pulseStep;
		}

		fillScreen(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(uiImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		if (frameCount % 5L != 0L) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16579836);
			graphics.drawString("按任意键开始", screenWidth >> 1, screenHeight - 30, Graphics.BASELINE | Graphics.HCENTER);
		}

		if (anyPressed())
			state = 9;

	}

	/**
	 * A carousel over mainMenuItems: left/right wrap, and fire blinks the item while arrowTimer
	 * counts down from 8 before the item runs. opData holds two regions per item, at index*2 and
	 * index*2+1.
	 */
	private void updateMenu() {
		GfxUtil.drawImage(graphics, uiImage, 0, 0);
		// Centered: the shift binds after the subtraction, so this is (screenWidth - width) / 2.
		int itemX = screenWidth - opData[0][2] >> 1;
		int itemY = screenHeight - 45;
		if (menuState == 1) {
			// After fire the item blinks between its two regions while arrowTimer runs down from
			// 8, then the item runs with menuState 2.
			if (arrowTimer-- < 0) {
				menuState = 2;
			} else {
				if (frameCount % 2L == 0L)
					arrowBlink = !arrowBlink;

				if (arrowBlink) {
					GfxUtil.drawRegion(graphics, gameOpImage, itemX, itemY, opData[selectedIndex << 1]);
				} else {
					GfxUtil.drawRegion(graphics, gameOpImage, itemX, itemY, opData[(selectedIndex << 1) + 1]);
				}
			}
		} else {
			GfxUtil.drawRegion(graphics, gameOpImage, itemX, itemY, opData[selectedIndex << 1]);
		}

		int arrowY = itemY + (opData[0][3] >> 1);
		short itemWidth = opData[0][2];
		graphics.setClip(0, 0, screenWidth, screenHeight);
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		int arrowX = (screenWidth - itemWidth >> 1) - 5 - 10;
		// A left or right press nudges that arrow 2 pixels on blinking frames while arrowTimer
		// runs down from 5; arrowTimer is shared with the fire countdown.
		if (arrowLeft && arrowTimer-- > 0 && menuState == 0) {
			if (frameCount % 2L == 0L)
				arrowBlink = !arrowBlink;
		} else {
			arrowBlink = false;
		}

		if (arrowBlink)
			arrowX -= 2;

		directGraphics.fillTriangle(arrowX, arrowY, arrowX + 5, arrowY - 5, arrowX + 5, arrowY + 5, -244411);
		arrowX = (screenWidth - itemWidth >> 1) + itemWidth + 5 + 10;
		if (arrowRight && arrowTimer-- > 0 && menuState == 0) {
			if (frameCount % 2L == 0L)
				arrowBlink = !arrowBlink;
		} else {
			arrowBlink = false;
		}

		if (arrowBlink)
			arrowX += 2;

		directGraphics.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY - 5, arrowX - 5, arrowY + 5, -244411);
		if (menuState == 0) {
			if (isPressed(16)) {
				inDialog = false;
				// Left and right wrap around the eight items.
				selectedIndex = selectedIndex == 0 ? mainMenuItems.length - 1 : selectedIndex - 1;
				arrowLeft = true;
				arrowRight = false;
				arrowTimer = 5;
			} else if (isPressed(64)) {
				inDialog = false;
				selectedIndex = selectedIndex == mainMenuItems.length - 1 ? 0 : selectedIndex + 1;
				arrowRight = true;
				arrowLeft = false;
				arrowTimer = 5;
			} else if (isPressed(32) || isPressed(4096)) {
				inDialog = false;
				menuState = 1;
				arrowTimer = 8;
			}
		}

		// menuState returns to 0 first, so the menu is ready again if the action leaves state 9.
		if (menuState == 2) {
			menuState = 0;
			switch (mainMenuItems[selectedIndex]) {
			case 0:
				// New story game: full hp and energy, level 0, three lives, score 0, then the
				// opening scene with stageNumber 0, which cutscene 1 raises to 1.
				stageNumber = 0;
				handleState((byte) 4);
				state = 4;
				playerHp = Player.getMaxHp(0, 0);
				energy = 100;
				progress = 0;
				level = 0;
				lifeIcons = 3;
				score = 0;
				break;
			// Survival: loads the best counts and lays out three portrait slots, the top one at
			// the center 40 pixels down and the others 37 pixels to each side and 63 lower.
			// Targets start equal to positions, so nothing moves until a key turns the carousel.
			case 1:
				loadBest();
				state = 13;
				menuPositions = new int[3][4];
				characterIndex = 0;
				menuPositions[0][0] = screenWidth >> 1;
				menuPositions[0][1] = 40;
				menuPositions[1][0] = menuPositions[0][0] - 37;
				menuPositions[1][1] = menuPositions[0][1] + 63;
				menuPositions[2][0] = menuPositions[0][0] + 37;
				menuPositions[2][1] = menuPositions[0][1] + 63;

				for (int i = 0; i < menuPositions.length; ++i) {
					menuPositions[i][2] = menuPositions[i][0];
					menuPositions[i][3] = menuPositions[i][1];
				}
				break;
			// Stage list: counts saved snapshots to know how many stages are open.
			case 2:
				state = 18;
				selectedStage = 0;
				page = 0;
				recordCount = countSaves();
				break;
			case 3:
				openRankScreen();
				break;
			case 4:
				state = 11;
				openText(0, 1, null, screenWidth - 40, screenHeight - 60);
				break;
			case 5:
				state = 12;
				break;
			case 6:
				state = 22;
				openText(1, 1, null, screenWidth - 40, screenHeight - 60);
				break;
			case 7:
				running = false;
			}
		}

	}

	/**
	 * inDialog keeps hideNotify from pausing while the ranking canvas shows, and clearing the key
	 * state drops any key still held so it does not act again when control returns.
	 */
	private void openRankScreen() {
		inDialog = true;
		clearKeyState();
		new RankingCanvas(Display.getDisplay(midlet), this).showRanking(gameId);
	}

	/**
	 * Same as openRankScreen but for submitting the current score.
	 */
	private void openSaveScreen() {
		inDialog = true;
		clearKeyState();
		new RankingCanvas(Display.getDisplay(midlet), this).showResult(gameId, score);
	}

	/**
	 * Draws the three pause rows centered on the screen and handles the cursor, sound toggling and
	 * leaving.
	 */
	private void drawPauseMenu() {
		GfxUtil.drawImage(graphics, uiImage, screenWidth - uiImage.getWidth() >> 1, screenHeight - uiImage.getHeight() >> 1);
		// The first row starts one row height plus 4 above a row centered on the middle, and rows
		// are 4 pixels apart.
		int itemY = (screenHeight >> 1) - (menuData[0][3] >> 1) - 4 - menuData[0][3];

		int labelX;
		int valueX;
		for (int i = 0; i < pauseMenuItems.length; ++i) {
			switch (pauseMenuItems[i]) {
			case 10:
				valueX = screenWidth - menuData[0][2] >> 1;
				GfxUtil.drawRegion(graphics, titleTextImage, valueX, itemY, menuData[selectedIndex == i ? 7 : 1]);
				break;
			case 11:
				labelX = (screenWidth >> 1) - 3;
				valueX = (screenWidth >> 1) + 11;
				if (selectedIndex == i) {
					GfxUtil.drawRegion(graphics, titleTextImage, labelX - menuData[0][2], itemY, menuData[8]);
					if (soundOn) {
						GfxUtil.drawRegion(graphics, titleTextImage, valueX, itemY, menuData[9]);
					} else {
						GfxUtil.drawRegion(graphics, titleTextImage, valueX, itemY, menuData[10]);
					}
				} else {
					GfxUtil.drawRegion(graphics, titleTextImage, labelX - menuData[0][2], itemY, menuData[2]);
					if (soundOn) {
						GfxUtil.drawRegion(graphics, titleTextImage, valueX, itemY, menuData[3]);
					} else {
						GfxUtil.drawRegion(graphics, titleTextImage, valueX, itemY, menuData[4]);
					}
				}
				break;
			case 12:
				valueX = screenWidth - sidData[0][2] >> 1;
				GfxUtil.drawRegion(graphics, titleFontImage, valueX, itemY, sidData[selectedIndex == i ? 0 : 1]);
			}

			itemY += 4 + menuData[0][3];
		}

		// Up and down wrap over the three rows.
		if (isPressed(4)) {
			int previous;
			if (selectedIndex == 0)
				previous = pauseMenuItems.length - 1;
			else
				previous = selectedIndex - 1;

			selectedIndex = previous;
		} else if (isPressed(256)) {
			int next;
			if (selectedIndex == pauseMenuItems.length - 1)
				next = 0;
			else
				next = selectedIndex + 1;

			selectedIndex = next;
		} else if ((isPressed(16) || isPressed(64)) && pauseMenuItems[selectedIndex] == 11) {
			soundOn = !soundOn;
			toggleSound();
		} else if (isPressed(32) || isPressed(4096)) {
			switch (pauseMenuItems[selectedIndex]) {
			case 10:
				state = previousState;
				return;
			case 11:
				soundOn = !soundOn;
				toggleSound();
			// The sound row falls through to default, which just returns and stays paused.
			default:
				return;
			case 12:
				// Leaving survival from pause still records and saves the kill count; story
				// progress is kept by the snapshot made at stage start.
				if (previousState == 15) {
					updateBest(characterIndex, killCount);
					saveBest();
				}

				resetGame();
				handleState((byte) 7);
				state = 20;
			}
		} else if (isPressed(8192)) {
			state = previousState;
		}

	}

	/**
	 * Sound option screen: bit 8192 returns to the menu, and left, right, fire or bit 4096 flips
	 * sound.
	 */
	private void drawOptions() {
		drawMenuBackdrop();
		GfxUtil.drawRegion(graphics, gameOpImage, screenWidth - opData[10][2] >> 1, 3, opData[10]);
		int itemY = screenHeight - menuData[0][3] >> 1;
		int labelX = (screenWidth >> 1) - 3;
		int valueX = (screenWidth >> 1) + 9;
		GfxUtil.drawRegion(graphics, titleTextImage, labelX - menuData[0][2], itemY, menuData[8]);
		if (soundOn) {
			GfxUtil.drawRegion(graphics, titleTextImage, valueX, itemY, menuData[9]);
		} else {
			GfxUtil.drawRegion(graphics, titleTextImage, valueX, itemY, menuData[10]);
		}

		if (isPressed(8192)) {
			state = 9;
		} else if (isPressed(16) || isPressed(64) || isPressed(4096) || isPressed(32)) {
			soundOn = !soundOn;
			toggleSound();
		}

	}

	/**
	 * Scrolling text screen for section 1 of the word file, with the title region opData[12].
	 */
	private void drawAbout() {
		drawMenuBackdrop();
		GfxUtil.drawRegion(graphics, gameOpImage, screenWidth - opData[12][2] >> 1, 3, opData[12]);
		drawText(screenWidth - textWidth >> 1, 35, 1, 16777215);
		updateTextScroll();
		if (isPressed(8192))
			state = 9;

	}

	/**
	 * Scrolling text screen for section 0, with the title region opData[8].
	 */
	private void drawHelp() {
		drawMenuBackdrop();
		GfxUtil.drawRegion(graphics, gameOpImage, screenWidth - opData[8][2] >> 1, 3, opData[8]);
		drawText(screenWidth - textWidth >> 1, 35, 1, 16777215);
		updateTextScroll();
		if (isPressed(8192))
			state = 9;

	}

	/**
	 * Menu background with two corner labels; help and about use the font sheet for the left one
	 * and other screens the title text.
	 */
	private void drawMenuBackdrop() {
		GfxUtil.drawImage(graphics, bgImage, 0, 0);
		if (state == 11 || state == 22) {
			GfxUtil.drawRegion(graphics, titleFontImage, 0, screenHeight - sidData[2][3] - 2, sidData[2]);
		} else {
			GfxUtil.drawRegion(graphics, titleTextImage, 0, screenHeight - menuData[11][3] - 2, menuData[11]);
		}

		GfxUtil.drawRegion(graphics, titleTextImage, screenWidth - menuData[6][2], screenHeight - menuData[6][3] - 2,
				menuData[6]);
	}

	/**
	 * Lists four stage names per page, bright for stages with a snapshot and dim for locked ones,
	 * with side arrows at the cursor and a blinking arrow toward the other page. Fire on an open
	 * stage restores its snapshot and loads it.
	 */
	private void drawStageList() {
		drawMenuBackdrop();
		GfxUtil.drawRegion(graphics, selectTitleImage, screenWidth - stageSelectData[1][2] >> 1, 3, stageSelectData[1]);
		// Eight names make two pages of four.
		int perPage = stageNames.length / 2;
		Font font = Font.getDefaultFont();
		int lineHeight = font.getHeight();
		// Centers the block of four lines with 5-pixel gaps. Example: a 16-pixel font makes the
		// block 79 tall, so top = (208 - 79) / 2 = 64.
		int top = screenHeight - (perPage * lineHeight + (perPage - 1) * 5) >> 1;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int lineY = top;

		for (int line = 0; line < perPage; ++line) {
			int nameIndex = line + page * perPage;
			int nameX = screenWidth - font.stringWidth(stageNames[nameIndex]) >> 1;
			if (nameIndex < recordCount) {
				graphics.setColor(16532805);
			} else {
				graphics.setColor(8922405);
			}

			graphics.drawString(stageNames[nameIndex], nameX, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += lineHeight + 5;
		}

		// Cursor y is the middle of the selected line on the shown page.
		int cursorY = top + (selectedStage - page * perPage) * (lineHeight + 5) + (lineHeight >> 1);
		int maxWidth = 0;

		for (int i = 0; i < stageNames.length; ++i) {
			int width = font.stringWidth(stageNames[i]);
			if (width > maxWidth)
				maxWidth = width;
		}

		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		// The arrows sit outside the widest name so they do not move as the cursor changes lines.
		int arrowX = (screenWidth - maxWidth >> 1) - 3 - 10;
		directGraphics.fillTriangle(arrowX, cursorY, arrowX + 5, cursorY - 5, arrowX + 5, cursorY + 5, -244411);
		arrowX = (screenWidth - maxWidth >> 1) + maxWidth + 3 + 10;
		directGraphics.fillTriangle(arrowX, cursorY, arrowX - 5, cursorY - 5, arrowX - 5, cursorY + 5, -244411);
		if (frameCount % 4L == 0L)
			blink = !blink;

		if (page == 0) {
			int centerX = screenWidth >> 1;
			int arrowY;
			if (blink) {
				arrowY = lineY - 5 + 3 + 10 + 3;
			} else {
				arrowY = lineY - 5 + 3 + 10;
			}

			directGraphics.fillTriangle(centerX, arrowY, centerX - 5, arrowY - 5, centerX + 5, arrowY - 5, -244411);
		} else if (page == 1) {
			int centerX = screenWidth >> 1;
			int arrowY;
			if (blink) {
				arrowY = top - 3 - 10 - 3;
			} else {
				arrowY = top - 3 - 10;
			}

			directGraphics.fillTriangle(centerX, arrowY, centerX - 5, arrowY + 5, centerX + 5, arrowY + 5, -244411);
		}

		// Moving down from the last line of page 0 (stage index 4) turns to page 1.
		if (isPressed(256)) {
			++selectedStage;
			if (selectedStage > stageNames.length - 1)
				selectedStage = stageNames.length - 1;

			if (selectedStage % perPage == 0 && selectedStage != stageNames.length - 1)
				++page;
		}

		// Moving up from index 4 to 3 turns back to page 0, since (3 + 1) % 4 is 0.
		if (isPressed(4)) {
			--selectedStage;
			if (selectedStage < 0)
				selectedStage = 0;

			if ((selectedStage + 1) % perPage == 0 && selectedStage != 0)
				--page;
		}

		if (isPressed(8192))
			state = 9;

		// Records are numbered from 1, so list index 0 is record 1; a stage needs a record at or
		// below the saved count.
		int chosenStage = selectedStage + 1;
		if ((isPressed(32) || isPressed(4096)) && chosenStage <= recordCount) {
			resetGame();
			stageNumber = chosenStage;
			loadSave(chosenStage);
			handleState((byte) 7);
			state = 3;
		}

	}

	/**
	 * Portrait carousel: each portrait slides to its target slot, and only once all three have
	 * settled does it draw the best count, the highlight frame and accept keys.
	 */
	private void drawFighterSelect() {
		drawMenuBackdrop();
		GfxUtil.drawRegion(graphics, selectTitleImage, screenWidth - stageSelectData[0][2] >> 1, 3, stageSelectData[0]);
		GfxUtil.drawImage(graphics, portraitImage1, menuPositions[0][0] - (portraitImage1.getWidth() >> 1), menuPositions[0][1]);
		GfxUtil.drawImage(graphics, portraitImage2, menuPositions[1][0] - (portraitImage2.getWidth() >> 1), menuPositions[1][1]);
		GfxUtil.drawImage(graphics, portraitImage3, menuPositions[2][0] - (portraitImage3.getWidth() >> 1), menuPositions[2][1]);
		boolean settled = true;

		for (int i = 0; i < menuPositions.length; ++i) {
			if (!stepTowardTarget(menuPositions[i]))
				settled = false;
		}

		if (settled) {
			int textLineY = screenHeight - 30;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("最高杀敌数 : " + Integer.toString(bestScores[characterIndex]), screenWidth >> 1, textLineY,
					Graphics.BASELINE | Graphics.HCENTER);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.drawRect(menuPositions[characterIndex][0] - (portraitImage1.getWidth() >> 1),
					menuPositions[characterIndex][1], portraitImage1.getWidth(), portraitImage1.getHeight());
			graphics.setColor(16532805);
			graphics.drawRect(menuPositions[characterIndex][0] - (portraitImage1.getWidth() >> 1) - 1,
					menuPositions[characterIndex][1] - 1, portraitImage1.getWidth() + 2, portraitImage1.getHeight() + 2);
			int savedX = 0;
			int savedY = 0;
			// Left gives each slot the next slot's target and the last slot the first's saved
			// target, so every portrait moves one place around the triangle. characterIndex steps
			// back so it keeps naming the portrait headed for the top slot.
			if (isPressed(16)) {
				for (int i = 0; i < menuPositions.length; ++i) {
					int next = i == menuPositions.length - 1 ? 0 : i + 1;
					if (i == 0) {
						savedX = menuPositions[i][2];
						savedY = menuPositions[i][3];
						menuPositions[i][2] = menuPositions[next][2];
						menuPositions[i][3] = menuPositions[next][3];
					} else if (i == menuPositions.length - 1) {
						menuPositions[i][2] = savedX;
						menuPositions[i][3] = savedY;
					} else {
						menuPositions[i][2] = menuPositions[next][2];
						menuPositions[i][3] = menuPositions[next][3];
					}
				}

				if (characterIndex == 0) {
					characterIndex = menuPositions.length - 1;
				} else {
					--characterIndex;
				}
			} else if (isPressed(64)) {
				// Right turns the targets the other way and steps characterIndex forward.
				for (int i = menuPositions.length - 1; i >= 0; --i) {
					int previous = i == 0 ? menuPositions.length - 1 : i - 1;
					if (i == menuPositions.length - 1) {
						savedX = menuPositions[i][2];
						savedY = menuPositions[i][3];
						menuPositions[i][2] = menuPositions[previous][2];
						menuPositions[i][3] = menuPositions[previous][3];
					} else if (i == 0) {
						menuPositions[i][2] = savedX;
						menuPositions[i][3] = savedY;
					} else {
						menuPositions[i][2] = menuPositions[previous][2];
						menuPositions[i][3] = menuPositions[previous][3];
					}
				}

				if (characterIndex == menuPositions.length - 1) {
					characterIndex = 0;
				} else {
					++characterIndex;
				}
			} else if (isPressed(32) || isPressed(4096)) {
				killCount = 0;
				resetGame();
				handleState((byte) 7);
				state = 14;
			}
		}

		if (isPressed(8192))
			state = 9;

	}

	/**
	 * Moves a portrait one step from [0],[1] toward [2],[3], about 25/1024 of the distance
	 * GfxUtil.axisDelta reports on each axis, and at least 1 pixel on a non-zero axis. Example: a
	 * delta of 100 gives 2500 >> 10 = 2; a delta of 20 gives 1. Returns true once the target is
	 * reached.
	 */
	private static boolean stepTowardTarget(int[] pos) {
		int deltaY = GfxUtil.axisDelta(pos[0], pos[1], pos[2], pos[3], 1);
		int deltaX = GfxUtil.axisDelta(pos[0], pos[1], pos[2], pos[3], 2);
		byte direction = GfxUtil.direction(pos[0], pos[1], pos[2], pos[3]);
		int scaledX = 25 * deltaX;
		int scaledY = 25 * deltaY;
		int stepX;
		if (scaledX != 0 && scaledX < 1024) {
			stepX = 1;
		} else {
			stepX = scaledX >> 10;
		}

		int stepY;
		if (scaledY != 0 && scaledY < 1024) {
			stepY = 1;
		} else {
			stepY = scaledY >> 10;
		}

		// Each direction code moves x and y by the signs it stands for, then pulls back an axis
		// that overshot.
		switch (direction) {
		case 22:
			pos[0] -= stepX;
			pos[1] += stepY;
			if (pos[0] < pos[2])
				pos[0] = pos[2];
			else if (pos[1] > pos[3])
				pos[1] = pos[3];
			break;
		case 23:
			pos[0] += stepX;
			pos[1] += stepY;
			if (pos[0] > pos[2])
				pos[0] = pos[2];
			else if (pos[1] > pos[3])
				pos[1] = pos[3];
			break;
		case 20:
			pos[0] += stepX;
			pos[1] -= stepY;
			if (pos[0] > pos[2])
				pos[0] = pos[2];
			else if (pos[1] < pos[3])
				pos[1] = pos[3];
			break;
		case 21:
			pos[0] -= stepX;
			pos[1] -= stepY;
			if (pos[0] < pos[2])
				pos[0] = pos[2];
			else if (pos[1] < pos[3])
				pos[1] = pos[3];
		}

		return pos[0] == pos[2] && pos[1] == pos[3];
	}

	/**
	 * Survival frame: spawns two random fighters once spawnTimer passes below 0, which with the
	 * reset to 120 is every 122 frames, then draws and updates the world or ends the run.
	 */
	private void updatePlaying() {
		if (spawnTimer-- < 0) {
			spawnTimer = 120;
			spawnRandomActor();
			spawnRandomActor();
		}

		// A lost survival run records and saves the kill count before the game-over screen.
		if (gameOver) {
			previousState = state;
			updateBest(characterIndex, killCount);
			saveBest();
			resetGame();
			handleState((byte) 17);
			state = 17;
			phase = 0;
		} else {
			drawWorld();
		}
	}

	/**
	 * Draws the world back to front, then updates it and reads input, so each frame shows
	 * positions from before this frame's update.
	 */
	private void drawWorld() {
		fillScreen(16777215);
		if (transitionActive) {
			drawTransition(graphics);
		} else {
			drawBackground();
		}

		int i;
		// Fighters in action 40 get an underlay drawn before any sorted object.
		for (i = 0; i < actors.size(); ++i) {
			Player actor = (Player) actors.elementAt(i);
			if (actor.action == 40)
				actor.drawUnderlay(graphics);
		}

		drawList.removeAllElements();

		for (i = 0; i < actors.size(); ++i) {
			drawList.addElement(actors.elementAt(i));
		}

		for (i = 0; i < enemies.size(); ++i) {
			drawList.addElement(enemies.elementAt(i));
		}

		drawList.addElement(player);

		// sort by y so lower objects are drawn on top
		for (i = 0; i < drawList.size(); ++i) {
			for (int j = i + 1; j < drawList.size(); ++j) {
				GameObject lower = (GameObject) drawList.elementAt(j);
				GameObject upper = (GameObject) drawList.elementAt(i);
				if (lower.posY < upper.posY) {
					drawList.setElementAt(upper, j);
					drawList.setElementAt(lower, i);
				}
			}
		}

		// Kinds up to 4 are fighters; any other kind except 54 and 55 is drawn as an Enemy in the
		// sorted pass.
		for (i = 0; i < drawList.size(); ++i) {
			GameObject object = (GameObject) drawList.elementAt(i);
			if (!object.dead)
				if (object.kind <= 4) {
					((Player) object).draw(graphics);
				} else {
					switch (object.kind) {
					case 54:
					case 55:
						break;
					default:
						((Enemy) object).draw(graphics);
					}
				}
		}

		// Kinds 54 and 55 are drawn after all sorted objects, above them but below the foreground
		// layer.
		for (i = 0; i < enemies.size(); ++i) {
			Enemy enemy = (Enemy) enemies.elementAt(i);
			switch (enemy.kind) {
			case 54:
			case 55:
				enemy.draw(graphics);
				break;
			default:
			}
		}

		drawForeground();

		// A dead fighter counts as a kill in survival or 20000 points in story, plus 5 progress,
		// and is removed. Living ones run their AI and animation.
		for (i = 0; i < actors.size(); ++i) {
			Player actor = (Player) actors.elementAt(i);
			if (actor.dead) {
				if (state == 15)
					addKill();
				else
					score += 20000;

				addProgress(5);
				actors.removeElementAt(i--);
			} else {
				actor.updateAi();
				actor.updateAnimation();
			}
		}

		for (i = 0; i < enemies.size(); ++i) {
			Enemy enemy = (Enemy) enemies.elementAt(i);
			if (enemy.dead) {
				enemies.removeElementAt(i--);
			} else {
				enemy.update();
				enemy.updateAnimation();
			}
		}

		// Held directions walk and win over attacks. Only one newly pressed attack key is read per
		// frame, and special attacks need 20 or 80 energy depending on the fighter.
		if (isHeld(16)) {
			player.walk((byte) 0);
		} else if (isHeld(64)) {
			player.walk((byte) 1);
		} else if (isHeld(4)) {
			player.walk((byte) 2);
		} else if (isHeld(256)) {
			player.walk((byte) 3);
		} else if (isPressed(32)) {
			switch (player.kind) {
			case 0:
				player.attack((byte) 1);
				break;
			case 3:
				player.attack((byte) 5);
				break;
			case 4:
				player.attack((byte) 8);
			}
		} else if (isPressed(2)) {
			switch (player.kind) {
			case 0:
				player.attack((byte) 2);
				break;
			case 3:
				if (energy >= 20)
					player.attack((byte) 6);
				break;
			case 4:
				if (energy >= 20)
					player.attack((byte) 9);
			}
		} else if (isPressed(8)) {
			switch (player.kind) {
			case 0:
				if (energy >= 20)
					player.attack((byte) 3);
			}
		} else if (isPressed(1)) {
			switch (player.kind) {
			case 0:
				if (energy >= 80)
					player.attack((byte) 11);
				break;
			case 3:
				if (energy >= 80)
					player.attack((byte) 7);
				break;
			case 4:
				if (energy >= 80)
					player.attack((byte) 10);
			}
		} else if (player.isIdleReady()) {
			player.setAction((byte) 1);
		}

		if (pendingKey == KEY_NUM3) {
			pendingKey = -1;
			player.attack((byte) 4);
		}

		// The player updates after input, then the camera follows the new position.
		player.updatePlayer();
		player.updateAnimation();
		followPlayerCamera();
		edgeScroll();
		drawBossBar();
		// Story shows combo and score, survival shows the kill count.
		if (state == 1) {
			drawCombo(screenWidth - 55, 30);
			drawScore(screenWidth - 2, 2);
		} else if (state == 15) {
			drawKillCount(screenWidth - 70, 30);
		}

		// Bit 4096 pauses and remembers this state for resuming.
		if (isPressed(4096)) {
			selectedIndex = 0;
			previousState = state;
			state = 10;
		}

	}

	/**
	 * Game over: the black wipe, then the image drops 3 pixels every second frame while the timer
	 * runs, then waits for fire, bit 4096 or bit 8192.
	 */
	private void updateGameOver() {
		int imageY = screenHeight - gameOverImage.getHeight() >> 1;
		switch (phase) {
		case 0:
			if (updateRain()) {
				phase = 1;
				phaseTimer = 7;
			}
			break;
		case 1:
			if (phaseTimer-- > 0) {
				if (frameCount % 2L == 0L)
					imageY += 3;

				GfxUtil.drawImage(graphics, gameOverImage, screenWidth - gameOverImage.getWidth() >> 1, imageY);
			} else {
				phase = 2;
			}
			break;
		case 2:
			GfxUtil.drawImage(graphics, gameOverImage, screenWidth - gameOverImage.getWidth() >> 1, imageY);
			if (isPressed(32) || isPressed(4096) || isPressed(8192)) {
				// Only a story run (previous state 1) offers its score for upload.
				if (previousState == 1)
					openSaveScreen();

				resetGame();
				handleState((byte) 7);
				state = 21;
			}
		}

	}

	/**
	 * Ending: two lines appear 10 and 20 frames apart, then the text runs until a key or its end,
	 * after which the score upload opens and the title reloads.
	 */
	private void updateMessage() {
		fillScreen(0);
		int firstLineY = (screenHeight >> 1) - 5;
		int secondLineY = firstLineY + Font.getDefaultFont().getHeight() + 5;
		switch (phase) {
		case 0:
			phaseTimer = 10;
			phase = 1;
			break;
		case 1:
			graphics.setColor(16777215);
			graphics.drawString("正义......", screenWidth >> 1, firstLineY, Graphics.TOP | Graphics.HCENTER);
			if (phaseTimer-- <= 0) {
				phase = 2;
				phaseTimer = 20;
			}
			break;
		case 2:
			graphics.setColor(16777215);
			graphics.drawString("正义......", screenWidth >> 1, firstLineY, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("是什么 ?", screenWidth >> 1, secondLineY, Graphics.TOP | Graphics.HCENTER);
			if (phaseTimer-- <= 0)
				phase = 3;
			break;
		case 3:
			drawText(screenWidth - textWidth >> 1, screenHeight - textHeight >> 1, 4, 16777215);
			if (isPressed(32) || isPressed(4096) || isPressed(8192) || pager.isDone()) {
				openSaveScreen();
				resetGame();
				handleState((byte) 7);
				state = 21;
			}
		}

	}

	/**
	 * Bonus tally: a black band opens 5 pixels a frame from the middle up to 30 each way, then the
	 * digits settle from right to left while fire, bit 4096 or bit 8192 adds the bonus and moves
	 * to the next scene.
	 */
	private void updateBonusTally() {
		switch (phase) {
		case 0:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, (screenHeight >> 1) - bonusScroll, screenWidth, bonusScroll << 1);
			bonusScroll += 5;
			if (bonusScroll >= 30) {
				phase = 1;
				String bonusText = Long.toString(timeBonus);
				String maxText = Integer.toString(200000);
				char[] chars = bonusText.toCharArray();
				// Six slots, the width of 200000, filled from the right with zero padding: 5000
				// shows as 005000. The rightmost digit settles at once and each one to its left 5
				// frames later.
				scoreDigits = new int[maxText.length()][2];
				int digitIndex = scoreDigits.length - 1;
				int charIndex = chars.length - 1;

				// digits are right-aligned and reveal one after another
				while (digitIndex >= 0) {
					if (charIndex < 0)
						scoreDigits[digitIndex][0] = 0;
					else
						scoreDigits[digitIndex][0] = chars[charIndex] - 48;

					scoreDigits[digitIndex][1] = 5 * (scoreDigits.length - 1 - digitIndex);
					--digitIndex;
					--charIndex;
				}
			}
			break;
		case 1:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, (screenHeight >> 1) - bonusScroll, screenWidth, bonusScroll << 1);
			graphics.setColor(16777215);
			graphics.drawString("过关奖励分数", screenWidth >> 1, (screenHeight >> 1) - Font.getDefaultFont().getHeight() - 2,
					Graphics.TOP | Graphics.HCENTER);
			// Centered by the width of the digit 0 region; the actual spacing uses each drawn
			// digit's width plus 2.
			int digitX = screenWidth - scoreDigits.length * hudData[17][2] >> 1;
			int digitY = (screenHeight >> 1) + 2;

			for (int i = 0; i < scoreDigits.length; ++i) {
				int region;
				if (--scoreDigits[i][1] <= 0) {
					region = 17 + scoreDigits[i][0];
					GfxUtil.drawRegion(graphics, hudImage, digitX, digitY, hudData[region]);
				} else {
					region = GfxUtil.random(0, 9) + 17;
					GfxUtil.drawRegion(graphics, hudImage, digitX, digitY, hudData[region]);
				}

				digitX += 2 + hudData[region][2];
			}

			if (isPressed(32) || isPressed(4096) || isPressed(8192)) {
				// The long bonus is added to the int score.
				score = (int) (score + timeBonus);
				advanceScene();
			}
		}
	}

	/**
	 * Runs one frame of the current state. Game logic runs here too, so a state change made in one
	 * branch takes effect on the next frame.
	 */
	public final void paint(Graphics screenGraphics) {
		if (initialized) {
			if (useOffscreen) {
				graphics = offscreenImage.getGraphics();
			} else {
				graphics = screenGraphics;
			}

			switch (state) {
			case 1:
				updateGame();
				break;
			// Stage loading: on its 50th frame it saves the snapshot for this stage, starts the
			// stage clock and enters play.
			case 3:
				drawLoading(50);
				handleState((byte) 3);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16711680);
				graphics.drawString(stageNames[stageNumber - 1], screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.BASELINE | Graphics.HCENTER);
				if (frameTimer == 50) {
					writeSave(stageNumber);
					state = 1;
					startTime = System.currentTimeMillis();
				}
				break;
			case 4:
				drawIntro();
				break;
			case 5:
				updateBattle();
				break;
			case 6:
				drawLoading(50);
				handleState((byte) 6);
				if (frameTimer == 50)
					state = 5;
				break;
			case 8:
				updateTitle();
				break;
			case 9:
				updateMenu();
				break;
			case 10:
				drawPauseMenu();
				break;
			case 11:
				drawHelp();
				break;
			case 12:
				drawOptions();
				break;
			case 13:
				drawFighterSelect();
				break;
			case 14:
				drawLoading(50);
				handleState((byte) 14);
				if (frameTimer == 50)
					state = 15;
				break;
			case 15:
				updatePlaying();
				break;
			case 16:
				updateMessage();
				break;
			case 17:
				updateGameOver();
				break;
			case 18:
				drawStageList();
				break;
			case 19:
				updateBonusTally();
				break;
			case 20:
				// States 20 and 21 both load the menu assets over 20 frames and restart the tune;
				// 20 goes on to the main menu, 21 to the title.
				drawLoading(20);
				handleState((byte) 8);
				if (frameTimer == 20) {
					applySound();
					state = 9;
				}
				break;
			case 21:
				drawLoading(20);
				handleState((byte) 8);
				if (frameTimer == 20) {
					applySound();
					state = 8;
				}
				break;
			case 22:
				drawAbout();
				break;
			// Logo screens: the first shows at once, each later one sleeps 2 seconds inside paint
			// before drawing, and after the third screen the title loading starts.
			case 23:
				if (logoStep > 0) {
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e) {
						;
					}

					if (logoStep == 3) {
						handleState((byte) 7);
						state = 21;
						return;
					}
				}

				fillScreen(16777215);
				switch (logoStep) {
				case 0:
					graphics.drawImage(logoImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 1:
					graphics.drawImage(logoImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					graphics.drawImage(logoImages[3], 2, 2, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					graphics.drawImage(logoImages[2], screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
					graphics.drawImage(logoImages[4], screenWidth >> 1, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
				}

				++logoStep;
				break;
			// Suspended screen: fire restores sound and returns to the state saved by hideNotify.
			case 24:
				fillScreen(0);
				graphics.setColor(16777215);
				graphics.drawString("按5键返回", screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
				if (isPressed(32)) {
					fillScreen(0);
					applySound();
					state = pausedState;
				}
				break;
			default:
				break;
			}

			// The off-screen frame is drawn turned onto the real screen.
			if (useOffscreen) {
				DirectUtils.getDirectGraphics(screenGraphics).drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
			}

		}
	}

	/**
	 * Frame loop: one key snapshot, one synchronous paint, then sleep off the rest of
	 * frameDelayMs. A frame that runs long is not made up. When running ends the midlet is
	 * destroyed.
	 */
	public final void run() {
		while (running) {
			frameStartTime = System.currentTimeMillis();
			++frameCount;
			pollKeys();
			repaintAndSync();
			frameTime = System.currentTimeMillis() - frameStartTime;
			if (frameTime < frameDelayMs) {
				try {
					Thread.sleep(frameDelayMs - frameTime);
					lastPaintTime += frameDelayMs - frameTime;
				} catch (InterruptedException e) {
					;
				}
			}
		}

		midlet.notifyDestroyed();
	}

	/**
	 * serviceRepaints waits for paint to finish, so the logic in paint never overlaps the next
	 * poll.
	 */
	private void repaintAndSync() {
		repaint();
		serviceRepaints();
		lastPaintTime = System.currentTimeMillis();
	}

	/**
	 * Key codes -11 and -8 are ignored; every other code becomes a bit in keyMask.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode != -11 && keyCode != -8) {
			pressKey(mapKeyCode(keyCode));
		}

	}

	/**
	 * Key 3 also arms pendingKey, so its attack fires on release.
	 */
	public final void keyReleased(int keyCode) {
		releaseKey(mapKeyCode(keyCode));
		if (keyCode == KEY_NUM3)
			pendingKey = KEY_NUM3;

	}

	public final void showNotify() {
	}

	/**
	 * Moving away mid-play opens the pause menu first, so returning lands there; the suspended
	 * screen remembers that state and the music stops. Nothing happens while a ranking dialog is
	 * up.
	 */
	public final void hideNotify() {
		if (state != 24 && !inDialog) {
			if (state == 1 || state == 15) {
				previousState = state;
				state = 10;
			}

			pausedState = state;
			stopSound();
			state = 24;
		}

	}

	/**
	 * Clip is reset first, since earlier drawing may have narrowed it.
	 */
	private void fillScreen(int color) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private boolean isHeld(int key) {
		return (heldKeys & key) != 0;
	}

	private boolean isPressed(int key) {
		return (pressedKeys & key) != 0;
	}

	/**
	 * True on the frame any key goes down.
	 */
	private boolean anyPressed() {
		return pressedKeys != 0;
	}

	/**
	 * Drops every key record and the queue, so a key still held when a dialog opened does not act
	 * when control returns.
	 */
	private void clearKeyState() {
		heldKeys = 0;
		pressedKeys = 0;
		repeatKeys = 0;
		candidateKeys = 0;
		keyDelay = 0;
		keyMask = 0;

		for (int i = 0; i < keyQueue.length; ++i) {
			keyQueue[i] = 0;
		}

		keyQueueTail = 0;
		keyQueueHead = 0;
	}

	/**
	 * Takes one snapshot, or the live mask when the queue is empty, and works out the new presses.
	 * Example: held 16, snapshot 48 gives pressedKeys 32. Pressing the same set again within four
	 * frames marks it in repeatKeys.
	 */
	private void pollKeys() {
		int keys = dequeueKey();
		pressedKeys = ~heldKeys & keys;
		heldKeys = keys;
		++keyDelay;
		if (pressedKeys != 0) {
			if (candidateKeys != 0 && keyDelay < 4 && candidateKeys == pressedKeys) {
				repeatKeys = pressedKeys;
				candidateKeys = 0;
			} else {
				keyDelay = 0;
				repeatKeys = 0;
				candidateKeys = pressedKeys;
			}
		} else if (repeatKeys != 0) {
			repeatKeys = 0;
		}

	}

	/**
	 * Each key event stores a whole-mask snapshot rather than a single key, so pollKeys always
	 * sees a full state.
	 */
	private void pressKey(int key) {
		keyMask |= key;
		enqueueKey(keyMask);
	}

	private void releaseKey(int key) {
		keyMask &= ~key;
		enqueueKey(keyMask);
	}

	/**
	 * Returns false and drops the snapshot when the buffer is full.
	 */
	private final boolean enqueueKey(int keys) {
		if ((keyQueueHead + 1) % keyQueue.length == keyQueueTail)
			return false;

		keyQueue[keyQueueHead] = keys;
		keyQueueHead = (keyQueueHead + 1) % keyQueue.length;
		return true;
	}

	/**
	 * An empty queue returns the live mask, so held keys stay held.
	 */
	private int dequeueKey() {
		if (keyQueueHead == keyQueueTail)
			return keyMask;

		int keys = keyQueue[keyQueueTail];
		keyQueueTail = (keyQueueTail + 1) % keyQueue.length;
		return keys;
	}

	/**
	 * Turns a key code into one input bit: 0 gives 1, 1 gives 2, 2 or UP 4, 3 gives 8, 4 or LEFT
	 * 16, 5 or FIRE 32, 6 or RIGHT 64, 7 gives 128, 8 or DOWN 256, 9 gives 512, star 1024, pound
	 * 2048, the keyCodesLeft codes 4096 and the keyCodesRight codes 8192; anything else 0. With
	 * useOffscreen the four directions are turned a quarter to match the rotated frame.
	 */
	private short mapKeyCode(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (keyCode == KEY_NUM0) {
			return 1;
		} else if (keyCode == KEY_NUM1) {
			return 2;
		} else if (keyCode != KEY_NUM2 && gameAction != UP) {
			if (keyCode == KEY_NUM3) {
				return 8;
			} else if (keyCode != KEY_NUM4 && gameAction != LEFT) {
				if (keyCode != KEY_NUM5 && gameAction != FIRE) {
					if (keyCode != KEY_NUM6 && gameAction != RIGHT) {
						if (keyCode == KEY_NUM7) {
							return 128;
						} else if (keyCode != KEY_NUM8 && gameAction != DOWN) {
							if (keyCode == KEY_NUM9) {
								return 512;
							} else if (keyCode == KEY_STAR) {
								return 1024;
							} else if (keyCode == KEY_POUND) {
								return 2048;
							} else {
								for (int i = 0; i < keyCodesLeft.length; ++i) {
									if (keyCode == keyCodesLeft[i])
										return 4096;
								}

								for (int i = 0; i < keyCodesRight.length; ++i) {
									if (keyCode == keyCodesRight[i])
										return 8192;
								}

								return 0;
							}
						} else {
							return (short) (useOffscreen ? 64 : 256);
						}
					} else {
						return (short) (useOffscreen ? 4 : 64);
					}
				} else {
					return 32;
				}
			} else {
				return (short) (useOffscreen ? 256 : 16);
			}
		} else {
			return (short) (useOffscreen ? 16 : 4);
		}
	}
}
