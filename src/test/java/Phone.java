import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside the test JVM, as its JAD describes it, and works it
 * through the canvas's keys. Each test class runs in a JVM of its own (see the pom).
 */
class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static CMidlet midlet;
    static GameContext game;

    static void start() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "CMidlet", "--propertiesjad", "src/main/jad/game.jad" });
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof CMidlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameContext);
        midlet = (CMidlet) MIDletBridge.getCurrentMIDlet();
        game = (GameContext) Display.getDisplay(midlet).getCurrent();
    }

    /** From the start to the main menu: the logo, the sound prompt (yes), any key. */
    static void toMainMenu() throws Exception {
        waitFor("the sound prompt", () -> field(menu(), "player") != null && (int) field(field(menu(), "player"), "frames") >= 30);
        press(LEFT_SOFT);
        waitFor("the title", () -> (byte) field(menu(), "state") == 2);
        press('0');
        waitFor("the main menu", () -> (byte) field(menu(), "state") == 3);
    }

    /** New game from the main menu with no save, through the story to play. */
    static void toPlay() throws Exception {
        press(LEFT_SOFT);
        waitFor("the story", () -> menu() == null && (int) field(game, "loadStep") < 0 && GameScreen2.state == 6);
        while (GameScreen2.state == 6) {
            press(LEFT_SOFT);
        }
        waitFor("play", () -> GameScreen2.state == 0 && !(boolean) field(game.gameScreen, "inTransition"));
    }

    static GameScreen menu() {
        return (GameScreen) field(game, "menu");
    }

    /** A key pressed and let go, then two frames for the game to take it. */
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    /** The phone's key code for an arrow or OK. */
    static int arrow(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(75L * count);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}
