import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The intro: the logo, then the sound prompt whose answer pollKey returns. Also opens the
 * more-games address (dispatchKey) and draws the exit's last screen (renderExitScreen), which
 * offers that address in the same way when the JAD names one.
 */
public class IntroPlayer {

    private static final int LOGO_FRAMES = 30;

    static int exitPhase;

    boolean finished;
    private int frames;
    private Image logo = RandomUtil.loadImage("img/sphinx");

    void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        if (frames < LOGO_FRAMES) {
            frames++;
            g.drawImage(logo, GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.setColor(0xFFFFFF);
        g.drawString("是否开启声音", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xFFFFFF);
    }

    /** Returns the sound choice: on for a yes key, off for the no key, else the current one. */
    boolean pollKey(int key, int yesKey, int noKey, int digitKey, int fireKey, boolean choice) {
        if (frames < LOGO_FRAMES || finished) {
            return choice;
        }
        if (key == yesKey || key == digitKey || key == fireKey) {
            finished = true;
            return true;
        }
        if (key == noKey) {
            finished = true;
            return false;
        }
        return choice;
    }

    void finish() {
        logo = null;
    }

    static void dispatchKey(int key, int yesKey, int noKey, int fireKey, int digitKey, CMidlet midlet) {
        if (key == yesKey || key == fireKey || key == digitKey) {
            try {
                midlet.platformRequest(GameContext.addresses[1]);
            } catch (ConnectionNotFoundException e) {
                // The device cannot open the address; the game ends all the same.
            }
        }
    }

    static void renderExitScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        if (exitPhase != 1) {
            return;
        }
        g.setColor(0xFFFFFF);
        if (GameContext.addresses[1] != null) {
            g.drawString("更多精彩游戏", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(GameContext.addresses[1], GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xFFFFFF);
        } else {
            g.drawString("谢谢使用", GameContext.screenWidth / 2, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            GameContext.drawSoftKeys(g, (byte) 0, (byte) -1, 0xFFFFFF);
        }
    }

    /** Returns 1 when the exit's last screen is done: yes opens the address, no just leaves. */
    static int handleKey(int key, int yesKey, int noKey, int fireKey, int digitKey, CMidlet midlet) {
        if (exitPhase != 1) {
            return 0;
        }
        if (key == yesKey || key == fireKey || key == digitKey) {
            if (GameContext.addresses[1] != null) {
                dispatchKey(key, yesKey, noKey, fireKey, digitKey, midlet);
            }
            exitPhase = 0;
            return 1;
        }
        if (key == noKey && GameContext.addresses[1] != null) {
            exitPhase = 0;
            return 1;
        }
        return 0;
    }
}
