/*
 * The full-screen canvas and its game thread. The constructor fills the shared statics (screen
 * size, font, JAD addresses), builds the screens and starts the thread. Each loop turn runs step
 * under the canvas lock, then repaints and waits for that paint before sleeping. Screen changes
 * requested through goToState are applied only at the start of the next step. While the loading
 * bar runs, or a change is still pending, key presses and releases are dropped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.core.BaseEntity;
import engine.core.Camera;

/**
 * The full-screen canvas. While running, its loop switches screens, steps
 * the loading bar, moves the actors in play and repaints. Paint and keys go to the current screen:
 * the front end (GameScreen) or the game (GameScreen2, its talk screen while softKeyMode is 4).
 */
public class GameContext extends Canvas implements Runnable {

    static int screenWidth;
    static int screenHeight;
    static Font font;
    /** Addresses from the JAD: 0 the score server, 1 the more-games page. */
    static String[] addresses = new String[2];
    static boolean soundOn;
    static boolean running;
    /** 3 play, 4 townsfolk talk. */
    static int softKeyMode = 3;
    static final int tileSize = 16;

    /**
     * Indexed by the left and right bytes passed to drawSoftKeys; a negative index draws nothing
     * on that side.
     */
    private static final String[] SOFT_KEYS = { "确定", "返回", "是", "否", "", "", "切换", "菜单" };
    /**
     * loadStep runs from 0 to 10, so the loading bar lasts 11 frames: a new game starts on step 3
     * and the level is entered on step 6.
     */
    private static final int LOAD_STEPS = 10;
    private static final int FRAME_MILLIS = 70;
    private static GameContext current;

    TextBox textBox = new TextBox();
    GameScreen2 gameScreen;
    GameState hero;
    Tower enemies;
    BaseEntity backLayer = new BaseEntity(false);
    BaseEntity frontLayer = new BaseEntity(false);
    Camera viewport = new Camera();
    Dialog dialog = new Dialog();
    ScoreBoard scoreBoard = new ScoreBoard(this);
    boolean moreGamesEnabled;

    private final CMidlet midlet;
    private GameScreen menu;
    /**
     * -1 means no change is waiting; any other value also blocks the key handlers until step
     * consumes it.
     */
    private byte pendingScreen = -1;
    private int loadStep = -1;
    private boolean loadingGame;

    GameContext(CMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        // Kept so the static goToState can reach this instance.
        current = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        addresses[0] = midlet.getAppProperty("Score-URL");
        addresses[1] = midlet.getAppProperty("More-Games-URL");
        moreGamesEnabled = addresses[1] != null;
        softKeyMode = 3;
        viewport.setBounds(0, 0, screenWidth / 2, screenHeight / 2, 1, 1);
        gameScreen = new GameScreen2(this);
        hero = new GameState(true, this);
        enemies = new Tower(true, this);
        menu = new GameScreen();
        menu.init(this, midlet, new IntroPlayer());
        running = true;
        // Started last, so step never sees a half-built canvas.
        new Thread(this).start();
    }

    /** 2 opens the main menu, 3 loads the game (a new or saved game from the menu, else the level). */
    static void goToState(byte screen) {
        // Takes effect on the next step, under the lock, so a call from a key handler never
        // switches screens partway through a frame.
        current.pendingScreen = screen;
    }

    static void drawSoftKeys(Graphics g, byte left, byte right, int color) {
        g.setColor(color);
        if (left >= 0) {
            g.drawString(SOFT_KEYS[left], 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right >= 0) {
            g.drawString(SOFT_KEYS[right], screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    void paintBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void run() {
        while (running) {
            // paint and the key handlers are synchronized on the same canvas, so none of them sees
            // a step half done.
            synchronized (this) {
                step();
            }
            repaint();
            // Blocks until the paint has run, so every step is drawn before the sleep.
            serviceRepaints();
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the game thread.
                return;
            }
        }
    }

    private void step() {
        if (pendingScreen == 3) {
            // True only when the load comes from the menu; from a door, menu is already null and
            // only the level is entered again.
            loadingGame = menu != null;
            if (menu != null) {
                menu.release();
                menu = null;
            }
            // Starts the bar over at 0, even if a load is already running.
            loadStep = 0;
        } else if (pendingScreen == 2) {
            gameScreen.releaseResources();
            softKeyMode = 3;
            menu = new GameScreen();
            menu.init(this, midlet, null);
        }
        // Cleared on every step, so each request is acted on once.
        pendingScreen = -1;
        if (loadStep >= 0) {
            if (loadStep == 3 && loadingGame) {
                gameScreen.startNewGame();
            } else if (loadStep == 6) {
                // A door leaves the screen in its fade state; the level it leads to is played.
                GameScreen2.state = GameScreen2.STATE_PLAY;
                for (int i = 0; i < BaseEntity.SLOTS; i++) {
                    enemies.clearUnitState(i);
                }
                gameScreen.enterLevel();
            }
            // On step 10 the counter becomes 11, which is over LOAD_STEPS, so it returns to -1 and
            // normal play and input resume.
            if (++loadStep > LOAD_STEPS) {
                loadStep = -1;
            }
        } else if (menu == null && softKeyMode == 3 && GameScreen2.state == GameScreen2.STATE_PLAY) {
            // Reset before the enemies update, so a value from an earlier frame never carries
            // over.
            Tower.nearbyTalk = -1;
            for (int i = 0; i < enemies.count(); i++) {
                if (!enemies.isRemoved(i)) {
                    enemies.updateUnit(i);
                }
            }
            // The hero moves after every enemy in the same frame.
            hero.update();
        }
    }

    protected synchronized void paint(Graphics g) {
        g.setFont(font);
        // The loading bar hides every other screen while loadStep is 0 or more.
        if (loadStep >= 0) {
            gameScreen.drawProgressBar(g, loadStep, LOAD_STEPS);
        } else if (menu != null) {
            menu.render(g);
        } else if (softKeyMode == 4) {
            gameScreen.paintDialogScreen(g);
        } else {
            gameScreen.paint(g);
        }
    }

    /** Soft keys and digits pass as they are; any other key as its game action. */
    private int keyCode(int key) {
        // The soft keys -6 and -7 and the digits '0' to '9' reach the screens unchanged; any other
        // key, such as an arrow, becomes its game action.
        return key == -6 || key == -7 || (key >= '0' && key <= '9') ? key : getGameAction(key);
    }

    protected synchronized void keyPressed(int key) {
        if (loadStep >= 0 || pendingScreen >= 0) {
            return;
        }
        key = keyCode(key);
        if (menu != null) {
            menu.handleKey(key);
        } else if (softKeyMode == 4) {
            gameScreen.handleTalkKey(key);
        } else {
            gameScreen.handleKey(key);
        }
    }

    protected synchronized void keyReleased(int key) {
        if (loadStep >= 0 || pendingScreen >= 0) {
            return;
        }
        key = keyCode(key);
        if (menu != null) {
            menu.onKeyRelease(key);
        } else if (softKeyMode == 3) {
            gameScreen.handleKeyRelease(key);
        }
    }
}
