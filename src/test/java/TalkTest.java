/*
 * Drives the game through a phone harness in name order, so each test starts where the one before
 * left it: t1 saves during a townsperson talk, t2 heals there, t3 leaves or backs out, t4 loses to
 * an enemy, t5 continues from t1's save, t6 starts a new game over that save, and t7 ends the game
 * from level 15. The game boots once for the whole class and goes from the main menu into play.
 * The talk helper leaves each of the first three tests at the talk's choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Townsfolk talk with save and heal, continue, game over and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.toPlay();
    }

    /** Beside the townsperson of level 0, 5 opens the talk; confirm past its text to the choice. */
    private static void talk() throws Exception {
        Phone.waitFor("play", () -> GameContext.softKeyMode == 3 && GameScreen2.state == 0);
        // Puts hero unit 0 on the talk spot; t5 expects this same spot back from the save.
        Phone.game.hero.moveTo(0, 222, 255);
        Phone.waitFor("请按5键", () -> GameScreen2.showMessage && GameScreen2.messageIndex == 1);
        Phone.press('5');
        // Mode 4 is asserted at once so a press of 5 that did not open the talk fails here.
        assertEquals(4, GameContext.softKeyMode);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.game.dialog.state);
    }

    @Test
    public void t1_saveFromTheTalk() throws Exception {
        // A first byte of -1 means no record yet, so this test needs an empty store; t5 and t6
        // depend on the record written here.
        assertEquals(-1, RecordReader.readRecord((byte) 1, 1)[0]);
        talk();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the end of the talk", () -> Phone.game.dialog.state == Phone.game.dialog.idleState);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("back in play", 3, GameContext.softKeyMode);
        assertEquals("保存成功", GameScreen2.MESSAGES[GameScreen2.messageIndex]);
        assertTrue(RecordReader.readRecord((byte) 1, 1)[0] != -1);
    }

    @Test
    public void t2_healFromTheTalk() throws Exception {
        // Sets the value at 3,0,0 to 100 so the wait below can see it reach the value at 3,0,1.
        Board.setValue(3, 0, 0, 100);
        talk();
        // 8 picks the heal choice, which LEFT_SOFT then confirms.
        Phone.press('8');
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the heal", () -> Board.getValue(3, 0, 0) == Board.getValue(3, 0, 1));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, GameContext.softKeyMode);
    }

    @Test
    public void t3_leaveOrGoBack() throws Exception {
        talk();
        Phone.press(Phone.arrow(Phone.UP));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("leave closes the talk", Phone.game.dialog.closingState, Phone.game.dialog.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, GameContext.softKeyMode);
        talk();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back from the choice shows the text", 0, Phone.game.gameScreen.subState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameContext.softKeyMode);
        assertEquals(272, Phone.game.hero.unitY(0));
    }

    @Test
    public void t4_gameOverLeadsToTheMainMenu() throws Exception {
        Tower enemies = Phone.game.enemies;
        // With the value at 2, the hero is moved beside enemy unit 1 on every poll, so contact
        // keeps happening until game over.
        Board.setValue(3, 0, 0, 2);
        Phone.waitFor("game over", () -> {
            Phone.game.hero.moveTo(0, enemies.unitX(1), enemies.unitY(1) + 20);
            return GameScreen2.state == GameScreen2.STATE_GAME_OVER;
        });
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menu() != null && (byte) Phone.field(Phone.menu(), "state") == 3);
    }

    @Test
    public void t5_continueResumesTheSave() throws Exception {
        Phone.press('6');
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("play", () -> GameScreen2.state == 0 && (int) Phone.field(Phone.game, "loadStep") < 0);
        assertEquals(0, Phone.game.gameScreen.getLevel());
        assertEquals(222, Phone.game.hero.unitX(0));
        assertEquals(255, Phone.game.hero.unitY(0));
        // 765 is the value from t1's save, not the 2 set in t4, so it shows the save was restored.
        assertEquals(765, Board.getValue(3, 0, 0));
    }

    @Test
    public void t6_newGameOverASaveAsksFirst() throws Exception {
        GameContext.goToState((byte) 2);
        Phone.waitFor("the main menu", () -> Phone.menu() != null);
        Phone.press(Phone.LEFT_SOFT);
        // A save exists since t1, so new game asks first; RIGHT_SOFT declines back to state 3,
        // then two LEFT_SOFT presses accept.
        assertEquals("the overwrite prompt", 10, (byte) Phone.field(Phone.menu(), "state"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, (byte) Phone.field(Phone.menu(), "state"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the story", () -> GameScreen2.state == 6 && (int) Phone.field(Phone.game, "loadStep") < 0);
        // 399 is the new game's start, unlike the saved 255.
        assertEquals(399, Phone.game.hero.unitY(0));
    }

    @Test
    public void t7_theLastUnitEndsTheGame() throws Exception {
        // Leaves the story that t6 ended in.
        Phone.press(Phone.LEFT_SOFT);
        Phone.game.gameScreen.setLevel((short) 15);
        GameContext.goToState((byte) 3);
        Phone.waitFor("level 15's last unit", () -> Phone.game.enemies.unitLevel(0) == 30 && GameScreen2.state == 0
                && (int) Phone.field(Phone.game, "loadStep") < 0);
        // One hit of 20000 on unit 1 must reach the ending at once, since the state is checked
        // with no wait.
        Phone.game.enemies.changeHealth(1, 20000, 0);
        assertEquals(GameScreen2.STATE_ENDING, GameScreen2.state);
        // Lets two frames pass before the ending takes the key.
        Phone.frames(2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menu() != null);
    }
}
