/*
 * Drives the in-game menu, which the left soft key opens during play, in the order NAME_ASCENDING
 * fixes. The tests cover moving with wrap, continue, help, sound, score upload and exit. As the
 * choose calls show, the entries are 0 upload, 1 continue, 2 help, 3 sound and 4 exit. The boot
 * brings the game into play first through Phone.toMainMenu and Phone.toPlay. The upload is tried
 * twice: once with no server, expecting a failure, then against a stub score server started as a
 * separate process, expecting its answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu and the score upload. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.toPlay();
    }

    private static void choose(int entry) throws Exception {
        // '8' moves the cursor down one entry with wrap, so five presses reach any of the five
        // entries; the assert fails the test if the cursor never gets there.
        for (int i = 0; i < 5 && Phone.game.gameScreen.menuCursor != entry; i++) {
            Phone.press('8');
        }
        assertEquals(entry, Phone.game.gameScreen.menuCursor);
        Phone.press('5');
    }

    @Test
    public void t1_menuMovesWithWrapAndContinues() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(GameScreen2.STATE_MENU, GameScreen2.state);
        Phone.press(Phone.arrow(Phone.UP));
        // Up from entry 0 wraps to entry 4, and '8' wraps back to 0.
        assertEquals("up from the first entry wraps to the last", 4, Phone.game.gameScreen.menuCursor);
        Phone.press('8');
        assertEquals(0, Phone.game.gameScreen.menuCursor);
        choose(1);
        assertEquals("continue returns to play", 0, GameScreen2.state);
    }

    @Test
    public void t2_helpAndSound() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        choose(2);
        Phone.frames(2);
        // The help text opens on page 1.
        assertEquals(1, Phone.game.textBox.currentPage());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(GameScreen2.STATE_MENU, GameScreen2.state);
        choose(3);
        boolean sound = GameContext.soundOn;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(!sound, GameContext.soundOn);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(GameScreen2.STATE_MENU, GameScreen2.state);
    }

    @Test
    public void t3_uploadScoreFailsThenGetsTheServersAnswer() throws Exception {
        // Gives the hero a score to upload.
        Phone.game.hero.experience = 42;
        choose(0);
        // Upload opens page 5 of the score board; its left soft key sends the score.
        assertEquals(5, Phone.game.scoreBoard.page);
        Phone.press(Phone.LEFT_SOFT);
        // The answer appears some time after the key, so the field is polled for up to fifteen
        // seconds.
        Phone.waitFor("the failure", () -> "上传失败".equals(Phone.field(Phone.game.scoreBoard, "answer")));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(GameScreen2.STATE_MENU, GameScreen2.state);
        // Starts the stub in its own JVM with the java launcher's single-file source mode,
        // relative to the working directory; inheritIO puts its output in the test log.
        Process server = new ProcessBuilder("java", "stubs" + File.separator + "ScoreServer.java").inheritIO().start();
        try {
            // Polls until a connection to the stub's local port succeeds, so the upload does not
            // run before the server listens.
            Phone.waitFor("the score server", () -> {
                try (Socket socket = new Socket("127.0.0.1", 8765)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            choose(0);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("the server's answer", () -> Phone.field(Phone.game.scoreBoard, "answer") != null);
            // With one score stored, the answer reports rank 1 out of 1 player.
            assertEquals("第1名 / 共1人", Phone.field(Phone.game.scoreBoard, "answer"));
        } finally {
            // The stub is stopped even when a check fails, which frees its port.
            server.destroy();
        }
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void t4_thenExitToTheMainMenu() throws Exception {
        choose(4);
        Phone.press(Phone.RIGHT_SOFT);
        // As on the main menu, the right soft key declines the exit.
        assertEquals("no returns to the menu", GameScreen2.STATE_MENU, GameScreen2.state);
        choose(4);
        Phone.press(Phone.LEFT_SOFT);
        // Leaving play brings the main menu object back, and unlike the main menu's exit the game
        // keeps running.
        Phone.waitFor("the main menu", () -> Phone.menu() != null);
        assertNotNull(Phone.menu());
        assertTrue(GameContext.running);
    }
}
