import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Yes on the more-games screen asks the phone to open the JAD's address, and the game ends. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheAddressAndExits() throws Exception {
        List<String> asked = new ArrayList<>();
        Message.addListener((level, title, text, error) -> asked.add(title + text));
        Phone.start();
        Phone.toMainMenu();
        Phone.press('6');
        Phone.press('6');
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the request for the address", () -> asked.toString().contains("http://localhost:8765/more"));
        assertFalse(GameContext.running);
    }
}
