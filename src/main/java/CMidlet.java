import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas on the first startApp and ends the game through a().
 */
public class CMidlet extends MIDlet {

    private GameContext game;

    protected void startApp() {
        if (game == null) {
            game = new GameContext(this);
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameContext.running = false;
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
