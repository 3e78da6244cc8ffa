import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * The score upload, opened on page 5: shows the hero's score; confirm sends it to the score server
 * the JAD names (addresses[0]) and shows its answer, page 6; the right soft key goes back.
 */
public class ScoreBoard implements Runnable {

    int page;
    private String answer;
    private int score;
    private final GameContext game;

    ScoreBoard(GameContext game) {
        this.game = game;
    }

    void paint(Graphics g) {
        int middle = GameContext.screenWidth / 2;
        g.setColor(0);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("上传积分", middle, 10, Graphics.HCENTER | Graphics.TOP);
        if (page == 5) {
            score = game.hero.experience;
            g.drawString("积分：" + score, middle, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            GameContext.drawSoftKeys(g, (byte) 0, (byte) 1, 0xFFFFFF);
        } else {
            String shown = answer;
            g.drawString(shown == null ? "上传中…" : shown, middle, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            GameContext.drawSoftKeys(g, (byte) -1, (byte) 1, 0xFFFFFF);
        }
    }

    void keyPressed(int key) {
        if (key == -7) {
            GameScreen2.state = GameScreen2.STATE_MENU;
        } else if (page == 5 && (key == -6 || key == '5' || key == 8)) {
            page = 6;
            answer = null;
            new Thread(this).start();
        }
    }

    /** Sends the score and keeps the server's answer, or the failure. */
    public void run() {
        String reply = "上传失败";
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(GameContext.addresses[0] + "?score=" + score);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                in = connection.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    body.write(b);
                }
                reply = new String(body.toByteArray(), "UTF-8");
            }
        } catch (IOException e) {
            // The server is out of reach: the upload failed.
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                // Closing a dead connection.
            }
        }
        answer = reply;
    }
}
