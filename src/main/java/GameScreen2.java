/*
 * Drives one game screen as a state machine. The static state byte selects which painter paint(g)
 * calls and which handler handleKey or handleKeyRelease uses, and most handlers change screens by
 * writing state directly. startNewGame prepares the hero and board; enterLevel then loads the
 * level named by level and arrivalDoor, places the hero and starts a reveal transition. During
 * play, paintGame draws the layers and HUD and calls checkDoor each frame. An open door goes
 * through goThroughDoor and startLoadingFade, and paintTransitionStep covers the screen before
 * passing nextState to GameContext.goToState. Text screens share game.textBox: callers reset it so
 * that the next painter refills it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.graphics.sprite.SpriteSet;
import engine.map.ActorLoader;
import engine.map.Camera;

public class GameScreen2 {

	public void onHide() {
	}

	static final byte BAR_HEIGHT = 30;

	static final byte BAR_CENTER = 15;

	static final int[] PALETTE = { 0xFFFFFF, 0xFF0000 };

	static final byte FLAG_NONE = 0;

	static final byte FLAG_BASE = 0;

	static final byte GRID_ROWS = 30;

	static final byte GRID_COLS = 30;

	static final byte PAGE_SIZE = 30;

	static final byte SLOT_COUNT = 30;

	static final String SAVE_PREFIX = "jmd";

	static final byte HERO_GROUP = 3;

	static final boolean DEBUG = false;

	static final boolean CHEAT_MODE = false;

	static final boolean DEMO_MODE = false;

	static final boolean TRIAL_MODE = false;

	static final boolean SOUND_DEFAULT = true;

	static final byte FRAME_DELAY = 12;

	static final byte FRAME_TIMEOUT = 12;

	static final boolean SHOW_FPS = false;

	static final String PIN_CODE = "000";

	static final String TITLE = "\u6218\u795e\u4e4b\u95242";

	static final String SAVE_PATH = "/zszc2.dat";

	public static final String PROFILE_CODE = "N73";

	public static final String SAVE_NAME = "zszc2";

	public static final boolean SMS_ENABLED = false;

	private final byte marginSize;

	private int tickCount;

	public boolean resumeFlag;

	private final int panelWidth;

	private final int panelHeight;

	private final int panelX;

	private final int panelY;

	public Image[] menuImages;

	public SpriteSet menuSprites;

	/**
	 * Builds the hero and the board for a new run. On resume it loads the saved hero at level 1;
	 * otherwise it marks pendingState so the story is shown first.
	 */
	public void startNewGame() {
		ActorLoader.load((short) 0, "hero", 0);

		game.hero.spawn(0, 200, 399, (short) 0,
				(byte) 0, (byte) 0, false, "",
				(byte) 0, (byte) 0, (byte) 0,
				(short) 100);
		// Board.init(5) has to run before the setValue and attach calls that fill it. The hero is
		// attached under HERO_GROUP (3), the same group that paintHud and onMenuSelect read.
		Board.init(5);
		Board.setValue(3, 1);
		Board.setValue(1, 30);
		Board.attach(game.hero, HERO_GROUP);
		game.hero.setAttribute(GameState.startAttribute, 0);

		// arrivalDoor -1 makes enterLevel keep the hero's own position instead of placing it
		// beside a door.
		arrivalDoor = -1;
		level = 0;
		flagBits = 0;
		state = FLAG_BASE;

		game.enemies.reset(FLAG_BASE);

		if (resumeFlag) {
			arrivalDoor = -1;
			level = 1;
			game.hero.loadSaved();
			game.hero.respawn();
		} else {
			game.hero.setFrame(0, 164);
			game.hero.setAttribute(0, 765);
			// 100 is the marker that enterLevel checks to switch to STATE_STORY once and then
			// clear.
			pendingState = 100;
			game.hero.experience = 0;
		}
	}

	/**
	 * Drops the menu art and clears the board, so startNewGame has to run again before play.
	 */
	public void releaseResources() {
		menuImages = null;
		menuSprites = null;
		Board.clear();
		arrivalDoor = -1;
		level = 0;
		paused = false;
	}

	/**
	 * Call this after level and arrivalDoor are set. It loads the camera level, attaches the
	 * layers, places and centres the hero, refreshes every enemy slot and then starts the reveal
	 * transition.
	 */
	public void enterLevel() {
		if (pendingState == 100) {
			level = 0;
			game.hero.respawn();
			state = STATE_STORY;
			pendingState = 0;
		}

		// The level has to be loaded first, because getDoor and the toPixel conversions below read
		// it.
		Camera.loadLevel((short) level, FLAG_BASE);
		Camera.setLayers(game.backLayer, game.enemies, game.frontLayer);
		Board.attach(game.enemies, 1);

		if (arrivalDoor != -1) {
			// door[0] and door[2] give the tile row, and door[1] and door[3] give the tile column.
			short[] door = Camera.getDoor((byte) arrivalDoor);
			// Place the hero beside the door on the side given by door[4]
			if (door[4] == 2) {
				// For side 2 with door row 10, column 4 and height 2, the hero goes to column 3
				// and row 13, and the pixel Y is then lowered by one. Side 3 uses column
				// door[1]+door[3]+1 instead, so a width of 2 gives column 7.
				game.hero.moveTo(
						0,
						Camera.toPixelX((short) (door[1] - 1)),
						Camera.toPixelY((short) (door[0] + door[2] + 1)) - 1);
			} else if (door[4] == 3) {
				game.hero.moveTo(
						0,
						Camera.toPixelX((short) (door[1] + door[3] + 1)),
						Camera.toPixelY((short) (door[0] + door[2] + 1)) - 1);
			} else if (door[4] == 0) {
				// For sides 0 and 1 the column is the door's horizontal middle: door[3] >> 1
				// halves the width, so column 4 with width 4 gives column 6. Side 0 uses two rows
				// above door[0]+door[2], and side 1 uses two rows below it.
				game.hero.moveTo(0, Camera.toPixelX((short) (door[1] + (door[3] >> 1))),
						Camera.toPixelY((short) (door[0] + door[2] - 2)) - 1);
			} else if (door[4] == 1) {
				game.hero.moveTo(0, Camera.toPixelX((short) (door[1] + (door[3] >> 1))),
						Camera.toPixelY((short) (door[0] + door[2] + 2)) - 1);
			}
			// door[4] is passed so that the hero's facing follows the side just used.
			Board.refreshFacing(game.hero, HERO_GROUP, 0, FLAG_BASE,
					(byte) door[4]);
		}

		// Pixel positions are divided by tileSize to get tile coordinates. With 16-px tiles, x 200
		// gives column 12.
		game.viewport.centerOn(game.hero.unitX(0) / GameContext.tileSize,
				game.hero.unitY(0) / GameContext.tileSize, GameContext.tileSize);

		// Walks all 30 slots. Each live unit of kind 104 gets changeHealth with Tower.modeRefill.
		// game.hero.update() runs once per slot, which makes 30 calls.
		for (int i = FLAG_BASE; i < SLOT_COUNT; i++) {
			game.enemies.updateUnit(i);
			if (!game.enemies.isRemoved(i)) {
				if (KIND_ENEMY == game.enemies.unitKind(i)) {
					game.enemies.changeHealth(Tower.modeRefill, 0, i);
				}
			}
			game.hero.update();
		}

		// Clears any banner left over and zeroes the kill count that checkDoor compares with 10.
		showMessage = false;
		messageDone = false;
		Tower.levelKills = FLAG_BASE;
		startTransition();
	}

	public void refreshHero() {
		Board.setUnitAction(game.hero, HERO_GROUP, 0, (byte) 0);
	}

	/**
	 * Mode 0 uses the square-grid fade and mode 1 uses the vertical stripe wipe. startTransition
	 * gives mode 1 a starting size of 32 instead of 16.
	 */
	private byte transitionMode = FLAG_BASE;

	boolean progressShown;

	static final short FLAG_ONE = 1;

	static final short FLAG_TWO = 2;

	static final short FLAG_FOUR = 4;

	static final short FLAG_EIGHT = 8;

	/**
	 * This is static, so the current screen is shared by all instances and read by every paint and
	 * key dispatch.
	 */
	static byte state = FLAG_BASE;

	GameContext game;

	private int frameCounter;

	static final byte STATE_PLAY = 0;

	static final byte STATE_MENU = 1;

	static final byte STATE_WORLD = 2;

	public void onPause() {
	}

	static final byte STATE_FADE = 3;

	private static final byte STATE_SOUND = 4;

	private static final byte STATE_EXIT = 5;

	private static final byte STATE_STORY = 6;

	private static final byte STATE_HELP = 7;

	static final byte STATE_GAME_OVER = 8;

	static final byte STATE_ENDING = 9;

	private final byte fadeStep = 16;

	/**
	 * In mode 0 this is the side of each square; in mode 1 it is the base stripe width. It rises
	 * while covering and falls while revealing.
	 */
	private byte transitionSize = 0;

	/**
	 * True only while a reveal is running. It gates paintTransition.
	 */
	private boolean inTransition = false;

	/**
	 * Counts reveal frames. The shrinking starts only once this has passed 10, which keeps the
	 * screen covered for a moment.
	 */
	private int transitionTimer = 0;

	/**
	 * The value handed to GameContext.goToState when a cover transition finishes: 2 from
	 * fadeToMainMenu, 3 from startLoadingFade.
	 */
	private int nextState = 0;

	/**
	 * While set, play keys are ignored and the HUD is not drawn. The reveal clears it.
	 */
	public static boolean transitioning;

	/**
	 * The door index used to place the hero on arrival; -1 means no door placement.
	 */
	private int arrivalDoor;

	public int level;

	public byte pendingState;

	public boolean paused;

	/**
	 * Counts paintGame frames while the guard is up.
	 */
	static int guardTicks;

	static int guardState;

	static final short KIND_ENEMY = 104;

	static final short STAT_STEP = 3;

	static short BUILD_NUMBER = 201;

	/**
	 * Each flag is one bit of the static flagBits: OR sets it, AND with the complement clears it.
	 */
	public void setFlag(short s) {
		flagBits |= s;
	}

	public void clearFlag(short s) {
		flagBits &= ~s;
	}

	/**
	 * Returns the masked bits and not a boolean. With flagBits 0b0101, hasFlag(4) returns 4 and
	 * hasFlag(2) returns 0.
	 */
	public int hasFlag(short s) {
		return (flagBits & s);
	}

	/**
	 * Starts a reveal. In mode 0 the squares begin at 16, which is full cover on the 16-px grid;
	 * in mode 1 the stripes begin at 32.
	 */
	public void startTransition() {
		inTransition = true;
		transitionSize = fadeStep;
		transitionTimer = 0;
		if (transitionMode == FLAG_ONE) {
			transitionSize = 32;
		}
	}

	/**
	 * Starting from size 0 with state STATE_FADE, paintFadeOut grows the cover until it is full
	 * and then calls goToState(2).
	 */
	public void fadeToMainMenu() {
		transitionSize = FLAG_BASE;
		state = STATE_FADE;
		nextState = FLAG_TWO;
	}

	/**
	 * Unlike fadeToMainMenu, this sets transitioning, which hides the HUD and drops game keys until
	 * paintFadeIn finishes. It also passes 3 rather than 2 to GameContext.goToState.
	 */
	public void startLoadingFade() {
		transitioning = true;
		transitionSize = FLAG_BASE;
		state = STATE_FADE;
		nextState = STATE_FADE;
	}

	static short flagBits;

	/**
	 * Paints a loading screen for step i of j. The text box is reset only on the first call of
	 * each load, which progressShown guards.
	 */
	public void drawProgressBar(Graphics g, int i, int j) {
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		if (!progressShown) {
			progressShown = true;
			game.textBox.reset();
			if (game.textBox.isEmpty()) {
				String[] lines = new String[0];
			}
		}

		game.textBox.paint(g, 20, 20);

		// The light and dark lines at 28/21 and 27/22 px above the bottom frame a 4-px track that
		// starts 26 px up.
		g.setColor(0x9A7F50);
		g.drawLine(0, GameContext.screenHeight - 28, GameContext.screenWidth, GameContext.screenHeight - 28);
		g.drawLine(0, GameContext.screenHeight - 21, GameContext.screenWidth, GameContext.screenHeight - 21);

		g.setColor(0x21190F);
		g.drawLine(0, GameContext.screenHeight - 27, GameContext.screenWidth, GameContext.screenHeight - 27);
		g.drawLine(0, GameContext.screenHeight - 22, GameContext.screenWidth, GameContext.screenHeight - 22);

		g.setColor(0x2C2318);
		g.fillRect(0, GameContext.screenHeight - 26, GameContext.screenWidth, 4);

		g.setColor(0xE3DCCA);
		// The filled length comes from RandomUtil.scale of i, j and the screen width, drawn over
		// the dark track.
		g.fillRect(0, GameContext.screenHeight - 26, RandomUtil.scale(i,
				j, GameContext.screenWidth), 4);

		// Clearing progressShown on the last step lets the next load reset the text box again.
		if (i == j) {
			progressShown = false;
			game.textBox.reset();
		}
	}

	/**
	 * subState picks the view: 0 is a paged text page with its page counter, 1 is the dialog, and
	 * 2 is a blank screen with soft keys.
	 */
	public void paintDialogScreen(Graphics g) {
		switch (subState) {
		case 0: {
			g.setColor(0);
			g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xFFFFFF);
			int x = 20;
			int y = 20;
			int width = GameContext.screenWidth - 40;
			int height = GameContext.screenHeight - 50;
			if (game.textBox.isEmpty()) {
				// Height is trimmed to a whole number of text lines
				game.textBox.setText(game.dialog.getText(subParam), width,
						height / game.textBox.lineHeight() * game.textBox.lineHeight(), false, 0, 0xFFFFFF);
			}
			game.textBox.paint(g, x, y);
			if (game.textBox.pageCount() > 1) {
				g.drawString(game.textBox.currentPage() + " / " + game.textBox.pageCount(),
						GameContext.screenWidth / 2, y + height, 17);
			}
			break;
		}
		case 1:
			g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			game.dialog.paint(g);
			// This is checked after dialog.paint, so the finishing frame is still drawn. Setting
			// idleState before calling onMenuSelect keeps the action from firing again on the next
			// frame.
			if (game.dialog.state == game.dialog.doneState) {
				game.dialog.state = game.dialog.idleState;
				onMenuSelect(game.dialog.selectedAction);
			}
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			GameContext.drawSoftKeys(g, (byte) -1, (byte) 1, 0xFFFFFF);
			break;
		default:
			break;
		}
	}

	/**
	 * Ranges from 0 to menuCount-1. handleMenuKey wraps it at both ends.
	 */
	int menuCursor;

	int menuCount;

	public boolean doorOpen;

	/**
	 * Records the target, then starts the cover fade whose nextState is 3. The change of state
	 * stops paintGame, and with it checkDoor.
	 */
	private void goThroughDoor(int level, int door) {
		this.level = level;
		arrivalDoor = door;
		startLoadingFade();
	}

	/**
	 * Draws back to front: tiles, back layer, enemies, hero, enemy health bars and then the front
	 * layer, so front objects cover the hero.
	 */
	private void paintGame(Graphics g) {
		game.viewport.setBounds(FLAG_BASE, FLAG_BASE,
				(GameContext.screenWidth / FLAG_TWO),
				(GameContext.screenHeight / FLAG_TWO), FLAG_ONE,
				FLAG_ONE);
		game.viewport.paintTiles(g);
		game.backLayer.paint(g);
		game.enemies.paint(g);
		game.hero.paint(g);
		game.enemies.drawHealthBars(g);
		game.frontLayer.paint(g);

		if (!transitioning) {
			paintHud(g);
		}

		paintMessage(g);

		if (game.enemies.guardState() == 1) {
			// While the guard is up (1), it drops once guardTicks has passed 40 frames.
			if (guardTicks++ > 40) {
				game.enemies.setGuard(0, 0);
			}
		}

		checkDoor();
	}

	/**
	 * Each of the four layers skips slots that are removed or not visible. The layers are drawn in
	 * the same order as in paintGame.
	 */
	private void paintSprites(Graphics g) {
		Camera.paint(g);
		for (int i = FLAG_BASE; i < game.backLayer.count(); i++) {
			if (!game.backLayer.isRemoved(i) && game.backLayer.isVisible(i)) {
				game.backLayer.paintActor(g, i);
			}
		}

		for (int i = FLAG_BASE; i < game.enemies.count(); i++) {
			if (!game.enemies.isRemoved(i) && game.enemies.isVisible(i)) {
				game.enemies.paintActor(g, i);
			}
		}

		for (int i = FLAG_BASE; i < game.hero.count(); i++) {
			if (!game.hero.isRemoved(i) && game.hero.isVisible(i)) {
				game.hero.paintActor(g, i);
			}
		}

		for (int i = FLAG_BASE; i < game.frontLayer.count(); i++) {
			if (!game.frontLayer.isRemoved(i) && game.frontLayer.isVisible(i)) {
				game.frontLayer.paintActor(g, i);
			}
		}
	}

	/**
	 * Rows are 22 px apart. With menuCursor 2 the highlight bar starts at y 48, and the third
	 * label sits at y 49. Anchor 17 is HCENTER|TOP.
	 */
	private void paintMainMenu(Graphics g) {
		int cellSize = 22;
		int offsetY = 5;
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0x8A5FD0);
		g.fillRect(0, 4 + menuCursor * cellSize, GameContext.screenWidth, cellSize + 1);
		g.setColor(0xFFFFFF);
		g.drawString("\u4e0a\u4f20\u79ef\u5206", GameContext.screenWidth / 2, offsetY, 17);
		g.drawString("\u7ee7\u7eed\u6e38\u620f", GameContext.screenWidth / 2, offsetY + cellSize, 17);
		g.drawString("\u6e38\u620f\u5e2e\u52a9", GameContext.screenWidth / 2, offsetY + cellSize
				* FLAG_TWO, 17);
		g.drawString("\u97f3\u4e50\u8bbe\u7f6e", GameContext.screenWidth / 2, offsetY + cellSize
				* 3, 17);
		g.drawString("\u6e38\u620f\u9000\u51fa", GameContext.screenWidth / 2, offsetY + cellSize
				* FLAG_FOUR, 17);
		GameContext.drawSoftKeys(g, (byte) FLAG_BASE, (byte) FLAG_ONE,
				0xFFFFFF);
	}

	private void paintWorld(Graphics g) {
		paintSprites(g);
	}

	public static boolean showMessage;

	/**
	 * The index has to be 0..5 to match the six MESSAGES entries. Resetting the timer gives a
	 * repeated request its full 20 frames.
	 */
	public static void requestMessage(int i) {
		showMessage = true;
		messageIndex = i;
		messageTimer = 0;
	}

	private void paintMessage(Graphics g) {
		if (showMessage) {
			g.setColor(0);
			g.fillRect(0, 0, GameContext.screenWidth, 30);
			g.setColor(0xFFFFFF);
			// The text is centred in the 30-px band: with a 14-px font, y = 15 - 7 = 8.
			g.drawString(MESSAGES[messageIndex],
					GameContext.screenWidth >> FLAG_ONE,
					15 - (GameContext.font
							.getHeight() >> FLAG_ONE), 17);
			messageTimer++;
			if (messageTimer >= 20) {
				messageTimer = FLAG_BASE;
				showMessage = false;
				messageDone = false;
			}
		}
	}

	public static boolean messageDone;

	public static int messageIndex;

	public static byte messageTimer;

	public final byte hudColumn = 20;

	private final byte hudRow = 30;

	public static String[] MESSAGES = new String[] { "\u5347\u7ea7", "\u8bf7\u63095\u952e", "",
			"\u7b49\u7ea7\u5df2\u6ee1", "\u4fdd\u5b58\u6210\u529f", "\u602a\u7269\u5168\u6e05" };

	/**
	 * Key codes used throughout: -6 confirms, -7 goes back, 50/56/53 are the number keys 2/8/5,
	 * and 1/6/8 are the Canvas UP, DOWN and FIRE actions. The story screen is not handled here,
	 * because it advances on key release.
	 */
	public void handleKey(int i) {
		switch (state) {
		case STATE_PLAY:
			if (transitioning) {
				return;
			}
			if (i == -6) {
				// If the hero's action value is 1, it is reset to 0 before the menu opens.
				if (Board.getAction(HERO_GROUP, 0, 0) == FLAG_ONE) {
					Board.setUnitAction(game.hero, HERO_GROUP,
							0, (byte) 0);
				}
				state = STATE_MENU;
			} else {
				game.hero.keyPressed(i);
			}
			break;

		case STATE_MENU:
			handleMenuKey(i);
			break;

		case STATE_SOUND:
			handleSoundKey(i);
			break;

		case STATE_EXIT:
			handleExitKey(i);
			break;

		case STATE_HELP:
			handleHelpKey(i);
			break;

		case STATE_GAME_OVER:
			handleGameOverKey(i);
			break;

		case STATE_ENDING:
			handleEndingKey(i);
			break;

		case STATE_SCORE:
			game.scoreBoard.keyPressed(i);
			break;

		default:
			break;
		}
	}

	private void handleGameOverKey(int i) {
		if (i == -6) {
			fadeToMainMenu();
		}
	}

	/**
	 * Ignored while transitioning, just like presses, so keys released during a fade do not reach
	 * the hero.
	 */
	private void handlePlayKeyRelease(int i) {
		if (transitioning) {
			return;
		}
		game.hero.keyReleased(i);
	}

	/**
	 * Up on row 0 wraps to menuCount-1 (4), and down on row 4 wraps to 0. Confirm opens the row's
	 * screen; -7 resumes play.
	 */
	private void handleMenuKey(int i) {
		if (i == 50 || i == 1) {
			if (menuCursor == 0) {
				menuCursor = menuCount - 1;
			} else {
				menuCursor--;
			}
		} else if (i == 56 || i == 6) {
			if (menuCursor == menuCount - 1) {
				menuCursor = 0;
			} else {
				menuCursor++;
			}
		} else if (i == 53 || i == 8 || i == -6) {
			if (menuCursor == 0) {
				game.scoreBoard.page = 5;
				state = STATE_SCORE;
			} else if (menuCursor == 1) {
				state = STATE_PLAY;
			} else if (menuCursor == 2) {
				// Resetting here empties the text box, so paintHelp sets the help text again.
				game.textBox.reset();
				state = STATE_HELP;
			} else if (menuCursor == 3) {
				state = STATE_SOUND;
			} else if (menuCursor == 4) {
				state = STATE_EXIT;
			}
		} else if (i == -7) {
			state = STATE_PLAY;
		}
	}

	private void handleHelpKey(int i) {
		if (i == -7) {
			state = STATE_MENU;
		} else if (i == 50 || i == 1) {
			game.textBox.previousPage();
		} else if (i == 56 || i == 6) {
			game.textBox.nextPage();
		}
	}

	/**
	 * Reached only from handleKeyRelease. After the last page, play starts.
	 */
	private void handleStoryKey(int i) {
		if (i == -6) {
			if (game.textBox.hasNextPage()) {
				game.textBox.nextPage();
			} else {
				state = STATE_PLAY;
			}
		}
	}

	private void handleEndingKey(int i) {
		if (i == -6) {
			if (game.textBox.hasNextPage()) {
				game.textBox.nextPage();
			} else {
				fadeToMainMenu();
			}
		}
	}

	/**
	 * Only -6 toggles, and every press flips the global sound setting.
	 */
	private void handleSoundKey(int i) {
		if (i == -7) {
			state = STATE_MENU;
		} else if (i == -6) {
			GameContext.soundOn = !GameContext.soundOn;
		}
	}

	private void handleExitKey(int i) {
		if (i == -7) {
			state = STATE_MENU;
		} else if (i == -6) {
			fadeToMainMenu();
		}
	}

	private void handleBackKey(int i) {
		if (i == -7) {
			state = STATE_PLAY;
		}
	}

	public void onKey(int i) {}

	public void handleKeyRelease(int i) {
		switch (state) {
		case STATE_PLAY:
			handlePlayKeyRelease(i);
			break;

		case STATE_STORY:
			handleStoryKey(i);
			break;

		default:
			break;
		}
	}

	int subState;

	int subParam;

	/**
	 * Sets soft-key mode 3, while openTalk sets 4, and empties the text box for the next text
	 * view.
	 */
	private void closeTalk() {
		subState = 0;
		subParam = 0;
		GameContext.softKeyMode = 3;
		game.textBox.reset();
	}

	/**
	 * Returns true when this key ends the current dialog step for handleTalkKey. In state 3 a
	 * confirm advances and -7 closes; state 1 is a list, moved with up/down. State 5 ends on a
	 * confirm.
	 */
	private boolean handleDialogKey(int i) {
		switch (this.game.dialog.state) {
		case 3:
			if (i == -6 || i == 53 || i == 8) {
				this.game.dialog.advance();
			} else if (i == -7) {
				this.game.dialog.close();
				return true;
			}
			break;
		case 1:
			if (i == -6) {
				// Confirming on the cancel entry closes the dialog; any other entry is chosen.
				if (Dialog.selection == Dialog.cancelIndex) {
					this.game.dialog.state = this.game.dialog.closingState;
					Dialog.dismiss();
				} else {
					this.game.dialog.advance();
				}
			} else if (i == -7) {
				Dialog.dismiss();
				return true;
			} else if (i == 50 || i == 1) {
				this.game.dialog.selectPrevious();
			} else if (i == 56 || i == 6) {
				this.game.dialog.selectNext();
			}
			break;
		case 5:
			if (i == -6 || i == 53 || i == 8) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * subParam 0 places the hero at 222,272 and resumes play; 1 fades to the main menu. Any other
	 * value changes nothing.
	 */
	private void continueOrFinish() {
		if (this.subParam == 0) {
			this.game.hero.moveTo(0, 222, 272);
			state = STATE_PLAY;
			Board.refreshFacing(this.game.hero, HERO_GROUP,
					0, (byte) 0, (byte) 1);
		} else if (this.subParam == 1) {
			fadeToMainMenu();
		}
	}

	/**
	 * In subState 0, up/down page through the text and -7 leaves. A confirm on the last page
	 * switches to subState 1 and opens the dialog for subParam.
	 */
	public void handleTalkKey(int i) {
		switch (subState) {
		case 0:
			if (i == 50 || i == 1) {
				game.textBox.previousPage();
			} else if (i == 56 || i == 6) {
				game.textBox.nextPage();
			} else if (i == -7) {
				game.textBox.reset();
				continueOrFinish();
				closeTalk();
			} else if (i == -6 || i == 53 || i == 8) {
				if (game.textBox.hasNextPage()) {
					game.textBox.nextPage();
					return;
				}
				subState = 1;
				game.dialog.open(subParam, 0);
			}
			break;
		case 1:
			// A true result means the dialog is finished with this key. States 3 and 1 go back to
			// the text page; any other state leaves the talk.
			if (handleDialogKey(i)) {
				if (game.dialog.state != 3 && game.dialog.state != 1) {
					closeTalk();
				} else {
					game.textBox.reset();
					subState = 0;
				}
			}
			break;
		case 2:
			if (i == -7) {
				closeTalk();
			}
			break;
		default:
			break;
		}
	}

	public void onPointerDrag(int i2, int j2) {}

	public void onPointerMove(int i2, int j2) {}

	public void onPointerPress(int i3, int j3) {}

	public void onPointerRelease(int i4, int j4) {}

	static final byte STATE_SCORE = 28;

	/**
	 * Only b == 1 zeroes the four viewport offsets; any other value leaves them as they are.
	 */
	public void resetViewportMargins(byte b, int j) {
		if (b == 1) {
			game.viewport.offsetLeft = 0;
			game.viewport.offsetTop = 0;
			game.viewport.offsetRight = 0;
			game.viewport.offsetBottom = 0;
		}
	}

	public void paintSoundMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("\u97f3\u4e50\u8bbe\u7f6e", GameContext.screenWidth >> FLAG_ONE, 20, 17);
		if (!GameContext.soundOn)
			g.drawString("\u58f0\u97f3\uff1a\u5173", GameContext.screenWidth >> FLAG_ONE,
					GameContext.screenHeight >> FLAG_ONE, 17);
		else
			g.drawString("\u58f0\u97f3\uff1a\u5f00", GameContext.screenWidth >> FLAG_ONE,
					GameContext.screenHeight >> FLAG_ONE, 17);
		GameContext.drawSoftKeys(g, (byte) 6,
				(byte) FLAG_ONE, 0xFFFFFF);
	}

	/**
	 * The text area is screenHeight - 30 - fontHeight - 10 high: with a 320-px screen and a 16-px
	 * font, that is 264.
	 */
	public void paintHelp(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("\u6e38\u620f\u5e2e\u52a9", GameContext.screenWidth >> FLAG_ONE, 10, 17);
		if (game.textBox.isEmpty()) {
			game.textBox.setText("\u786e\u5b9a/\u7cfb\u7edf\u83dc\u5355\uff1a\u5de6\u8f6f\u952e\u3002\u8fd4\u56de\uff1a\u53f3\u8f6f\u952e\u3002" +
					"\u8d70\u8def\uff1a\u4e0a\u65b9\u5411\u952e/2\u952e\u3001\u4e0b\u65b9\u5411\u952e/8\u952e\u3001\u5de6\u65b9\u5411\u952e/4\u952e\u3001\u53f3\u65b9\u5411\u952e/6\u952e\u3002#r" +
					"\u653b\u51fb\uff1aOK\u952e/5\u952e", GameContext.screenWidth - 40, GameContext.screenHeight - 30
					- GameContext.font.getHeight() - 10, false, 0, 0xFFFFFF);
		}
		game.textBox.paint(g, 20, 10 + GameContext.font.getHeight());
		if (game.textBox.pageCount() > 1) {
			g.drawString(game.textBox.currentPage() + " / " + game.textBox.pageCount(),
					GameContext.screenWidth / 2, GameContext.screenHeight - 25, 17);
		}
		GameContext.drawSoftKeys(g, (byte) -1,
				(byte) FLAG_ONE, 0xFFFFFF);
	}

	private void paintExitConfirm(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0xffffff);
		g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", GameContext.screenWidth / 2, GameContext.screenHeight / 2, 33);
		GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xffffff);
	}

	/**
	 * The text is laid out only while the box is empty, so a reset is needed before another fill.
	 */
	private void paintEnding(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0xffffff);
		if (game.textBox.isEmpty()) {
			game.textBox.setText("\u514b\u9c81\u6cfd\u6325\u821e\u7740\u6218\u9524" +
					"\u62ef\u6551\u4e86\u4eba\u7c7b\uff0c" +
					"\u6e38\u620f\u7ed3\u675f\uff0c" +
					"\u611f\u8c22\u60a8\u7684\u53c2\u4e0e", GameContext.screenWidth - 40,
					GameContext.screenHeight - 30 - GameContext.font.getHeight() - 10, false, 0, 0xffffff);
		}
		game.textBox.paint(g, 20, 5);
		GameContext.drawSoftKeys(g, (byte) 0, (byte) -1, 0xffffff);
	}

	private void paintStory(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0xffffff);
		if (game.textBox.isEmpty()) {
			game.textBox.setText("\u5728\u5f88\u4e45\u5f88\u4e45" +
					"\u4ee5\u524d\uff0c" +
					"\u8fd9\u5757\u5927\u9646\u88ab\u6076\u9b54\u6240\u652f\u914d\u3002\u4eba\u4eec\u53ea\u80fd\u5728\u6076\u9b54\u7684\u8e42\u8e8f\u4e0b\u53d1\u51fa\u75db\u82e6\u7684\u547b\u541f",
					GameContext.screenWidth - 40, GameContext.screenHeight - 30 - GameContext.font.getHeight() - 10,
					false, 0, 0xffffff);
		}
		game.textBox.paint(g, 20, 5);
		GameContext.drawSoftKeys(g, (byte) 0, (byte) -1, 0xffffff);
	}

	/**
	 * The background is drawn first and the state painter next. paintTransition comes last, so its
	 * cover lies over every screen.
	 */
	public void paint(Graphics g) {
		game.paintBackground(g);
		switch (state) {
		case STATE_PLAY:
			paintGame(g);
			break;

		case STATE_MENU:
			paintMainMenu(g);
			break;

		case STATE_WORLD:
			paintWorld(g);
			break;

		case STATE_FADE:
			paintTransitionStep(g);
			break;

		case STATE_SOUND:
			paintSoundMenu(g);
			break;

		case STATE_EXIT:
			paintExitConfirm(g);
			break;

		case STATE_STORY:
			paintStory(g);
			break;

		case STATE_HELP:
			paintHelp(g);
			break;

		case STATE_GAME_OVER:
			paintGameOver(g);
			break;

		case STATE_ENDING:
			paintEnding(g);
			break;

		case STATE_SCORE:
			game.scoreBoard.paint(g);
			break;

		default:
			break;
		}
		paintTransition(g);
		frameCounter++;
	}

	// Covers the screen, then switches to nextState once fully covered
	private void paintTransitionStep(Graphics g) {
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0);
		// Any transitionMode other than 0 or 1 paints nothing on this step.
		switch (transitionMode) {
		case 0:
			paintFadeOut(g);
			break;

		case 1:
			paintWipeIn(g);
			break;

		default:
			break;
		}
	}

	public void paintGameOver(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("\u6e38\u620f\u7ed3\u675f", GameContext.screenWidth >> FLAG_ONE, GameContext.screenHeight >> FLAG_ONE, 17);
		GameContext.drawSoftKeys(g, (byte) 0,
				(byte) -1, 0xFFFFFF);
	}

	/**
	 * Draws a 102x8 outline near the bottom, with the level label at the top left.
	 */
	private void paintHud(Graphics g) {
		g.setColor(255, 255, 255);
		g.drawRect(5, GameContext.screenHeight - 35, 100 + FLAG_TWO, FLAG_EIGHT);
		GameContext.drawSoftKeys(g, (byte) 7, (byte) -1, 0xFFFFFF);
		g.drawString((new StringBuffer()).append("\u7b49\u7ea7:").append(GameState.level)
				.toString(), 2, 2, 0);
		g.setColor(173, 35, 7);
		// The fill is current value 0 over value 1, scaled to 100 px: 45 of 90 gives a 50-px bar.
		g.fillRect(6, GameContext.screenHeight - 34, Board.getValue(HERO_GROUP, 0, 0) * 100
				/ Board.getValue(HERO_GROUP, 0, 1), 6);
	}

	// Grid of black squares shrinking away to reveal the screen
	private void paintFadeIn(Graphics g) {
		// Squares are centred at 8 + 16i, so size 16 tiles the screen. The <= bound also covers a
		// partial edge cell.
		for (int i = 0; i <= GameContext.screenWidth / fadeStep; i++) {
			for (int j = 0; j <= GameContext.screenHeight / fadeStep; j++) {
				g.fillRect((8 + i * fadeStep) - transitionSize / 2,
						+(8 + j * fadeStep) - transitionSize / 2, transitionSize,
						transitionSize);
			}

		}

		// The first twelve calls draw full 16-px squares. After that, each call shrinks the
		// squares by 2 until the size drops below zero; it is then clamped to 0 and both flags
		// clear.
		if (transitionTimer > 10) {
			transitionSize -= 2;
		}
		if (transitionSize < 0) {
			transitionSize = 0;
			transitioning = false;
			inTransition = false;
		}
		transitionTimer++;
	}

	// Vertical black stripes narrowing away to reveal the screen
	private void paintWipeOut(Graphics g) {
		// Stripe i starts 16(i+1) px from the right edge and is size-i wide, and it is drawn only
		// while size-8 > i. At size 12, stripes 0 to 3 are drawn with widths 12 to 9.
		for (int i = 0; i < GameContext.screenWidth / fadeStep; i++) {
			if (transitionSize - 8 > i) {
				g.fillRect(GameContext.screenWidth - i * fadeStep - fadeStep, 0, transitionSize
						- i, GameContext.screenHeight);
			}
		}

		// The shrink runs one px per frame after the hold, so from 32 it reaches 0 and ends the
		// reveal.
		if (transitionTimer > 10) {
			transitionSize--;
		}
		if (transitionSize <= 0) {
			transitioning = false;
			inTransition = false;
		}
		transitionTimer++;
	}

	/**
	 * Runs every frame but does nothing unless startTransition has set inTransition.
	 */
	private void paintTransition(Graphics g) {
		if (!inTransition) {
			return;
		}
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0);
		switch (transitionMode) {
		case 0:
			paintFadeIn(g);
			break;

		case 1:
			paintWipeOut(g);
			break;

		default:
			break;
		}
	}

	/**
	 * Grows the cover by 2 from 0, drawing 0, 2, …, 16. When the size reaches 18 it resets and
	 * switches to nextState, so the switch happens only after a fully covered frame.
	 */
	private void paintFadeOut(Graphics g) {
		for (int i = 0; i <= GameContext.screenWidth / fadeStep; i++) {
			for (int j = 0; j <= GameContext.screenHeight / fadeStep; j++) {
				g.fillRect((8 + i * fadeStep) - transitionSize / 2,
						+(8 + j * fadeStep) - transitionSize / 2, transitionSize,
						transitionSize);
			}

		}

		transitionSize += 2;
		if (transitionSize > fadeStep) {
			transitionSize = 0;
			inTransition = false;
			GameContext.goToState((byte) nextState);
		}
	}

	/**
	 * Widens the stripes by one px per frame from 0. At 32 it resets and switches to nextState.
	 */
	private void paintWipeIn(Graphics g) {
		for (int i = 0; i < GameContext.screenWidth / fadeStep; i++) {
			if (transitionSize - 8 > i) {
				g.fillRect(GameContext.screenWidth - i * fadeStep - fadeStep, 0, transitionSize
						- i, GameContext.screenHeight);
			}
		}

		transitionSize++;
		if (transitionSize >= 32) {
			transitionSize = 0;
			inTransition = false;
			GameContext.goToState((byte) nextState);
		}
	}

	public void setLevel(short level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Action 0 saves. Action 1 raises the guard, resets the hero's action, refills value 0 to
	 * value 1 and resumes play.
	 */
	public void onMenuSelect(int i) {
		switch (i) {
		case 0:
			game.hero.saveRequest = 1;
			game.hero.saveIfRequested();
			break;
		case 1:
			game.enemies.setGuard(1, 0);
			Board.setUnitAction(game.hero, HERO_GROUP, 0, (byte) 0);
			Board.setValue(HERO_GROUP, 0, 0, Board.getValue(HERO_GROUP, 0, 1));
			state = STATE_PLAY;
			break;
		default:
			break;
		}
	}

	public void onStart() {
	}

	/**
	 * Runs every frame of paintGame. Once goThroughDoor changes state to STATE_FADE, paintGame is
	 * no longer called, so a door triggers only once.
	 */
	private void checkDoor() {
		// A negative door[0] means the hero is not on a door. Otherwise door[0] is the target
		// level and door[1] is the arrival door.
		short[] door = Camera.findDoor(game.hero.unitX(0), game.hero.unitY(0));
		doorOpen = false;
		if (door[0] >= 0) {
			// Level 0 needs 10 kills. Levels 2, 5, 8, 11, 14, 17 and 20 always open, and level 15
			// never opens. Every other level needs 10 kills.
			if (getLevel() == 0) {
				if (Tower.levelKills >= 10) {
					doorOpen = true;
				}
			} else if (getLevel() != 2 && getLevel() != 5 && getLevel() != 8
					&& getLevel() != 11 && getLevel() != 14
					&& getLevel() != 17 && getLevel() != 20) {
				if (getLevel() == 15) {
					doorOpen = false;
				} else if (Tower.levelKills >= 10) {
					doorOpen = true;
				}
			} else {
				doorOpen = true;
			}
			if (doorOpen) {
				goThroughDoor(door[0], door[1]);
			}
		}
	}

	/**
	 * Both values are cast to byte before they are stored, so 200 becomes -56.
	 */
	public void openTalk(int state2, int param) {
		subState = (byte) state2;
		subParam = (byte) param;
		game.textBox.reset();
		GameContext.softKeyMode = 4;
	}

	static final short ZERO_SHORT = 0;

	public GameScreen2(GameContext game) {
		marginSize = 5;
		resumeFlag = false;
		panelWidth = 170;
		panelHeight = 200;
		// The subtraction binds before >> 1, so a 240-px screen gives (240-170)>>1 = 35.
		panelX = GameContext.screenWidth - 170 >> 1;
		panelY = GameContext.screenHeight - 200 >> 1;
		menuCount = 5;
		frameCounter = 0;
		this.game = game;
	}

	/**
	 * After this call, any method that reads game can no longer be used.
	 */
	public void release() {
		game = null;
	}
}
