/*
 * Walks the front end in one emulator run, each test starting where the previous one left the main
 * menu. NAME_ASCENDING together with the t1 to t7 prefixes fixes that order. The state is read
 * from the menu object's "state" field through Phone. In that field, 3 is the main menu, 9 is
 * shown by continue with no save, 7 is more games and 12 is the last screen. The right soft key
 * returns each sub-screen to 3, except the last screen, where it ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end, from the start to the exit, in the order a player goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    @BeforeClass
    public static void boot() throws Exception {
        // One emulator start serves every test of the class, so a test failing mid-way leaves the
        // next on a different screen.
        Phone.start();
    }

    @Test
    public void t1_introSoundPromptTitleMenu() throws Exception {
        Phone.toMainMenu();
        assertTrue("yes on the prompt turns the sound on", GameContext.soundOn);
        assertEquals(0, Phone.menu().selectedIndex);
    }

    @Test
    public void t2_menuMovesWithWrap() throws Exception {
        // Left from entry 0 wraps to entry 6, the last of seven; '6' then steps forward and wraps
        // back to 0.
        Phone.press(Phone.arrow(Phone.LEFT));
        assertEquals("left from the first entry wraps to the last", 6, Phone.menu().selectedIndex);
        Phone.press('6');
        assertEquals(0, Phone.menu().selectedIndex);
        Phone.press(Phone.arrow(Phone.RIGHT));
        assertEquals(1, Phone.menu().selectedIndex);
    }

    private static byte state() {
        return (byte) Phone.field(Phone.menu(), "state");
    }

    /** Moves the cursor to an entry (0 new game ... 6 exit) and confirms it. */
    private static void open(int entry) throws Exception {
        // Relies on '6' stepping forward with wrap, so any entry from 0 to 6 is reached within
        // seven presses.
        while (Phone.menu().selectedIndex != entry) {
            Phone.press('6');
        }
        Phone.press('5');
    }

    @Test
    public void t3_continueWithNoSave() throws Exception {
        open(1);
        // The assertion text is the message the screen shows in this state.
        assertEquals("无存档", 9, state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, state());
    }

    @Test
    public void t4_moreGamesNoReturns() throws Exception {
        open(2);
        assertEquals(7, state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, state());
    }

    @Test
    public void t5_soundToggles() throws Exception {
        open(3);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameContext.soundOn);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameContext.soundOn);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, state());
    }

    @Test
    public void t6_helpAndAboutPageAndReturn() throws Exception {
        // Entries 4 and 5 are help and about; the same page keys are checked on each.
        for (int entry = 4; entry <= 5; entry++) {
            open(entry);
            // Two frames let the text box fill before its pages are read.
            Phone.frames(2);
            TextBox text = Phone.game.textBox;
            assertFalse("the text is shown", text.isEmpty());
            // '8' and down each turn a page forward, and the check expects them to reach the last
            // page; '2' and up then go back to page 1.
            Phone.press('8');
            Phone.press(Phone.arrow(Phone.DOWN));
            assertEquals(text.pageCount(), text.currentPage());
            Phone.press('2');
            Phone.press(Phone.arrow(Phone.UP));
            assertEquals(1, text.currentPage());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(3, state());
        }
    }

    @Test
    public void t7_exitConfirmLastScreenEnds() throws Exception {
        // The right soft key first declines the exit and returns to the menu; only the left soft
        // key leads on to state 12.
        open(6);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no returns", 3, state());
        open(6);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the last screen", 12, state());
        Phone.press(Phone.RIGHT_SOFT);
        // After the last screen the game loop's flag is false and the emulator no longer holds
        // this MIDlet.
        assertFalse("the loop ends", GameContext.running);
        assertTrue("the MIDlet is gone", MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
