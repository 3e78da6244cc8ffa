import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 4, 6-9: the front end, from the start to the exit, in the order a player goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void job1_introSoundPromptTitleMenu() throws Exception {
        Phone.toMainMenu();
        assertTrue("yes on the prompt turns the sound on", GameContext.soundOn);
        assertEquals(0, Phone.menu().selectedIndex);
    }

    @Test
    public void job2_menuMovesWithWrap() throws Exception {
        Phone.press(Phone.arrow(Phone.LEFT));
        assertEquals("left from the first entry wraps to the last", 6, Phone.menu().selectedIndex);
        Phone.press('6');
        assertEquals(0, Phone.menu().selectedIndex);
        Phone.press(Phone.arrow(Phone.RIGHT));
        assertEquals(1, Phone.menu().selectedIndex);
    }
}
