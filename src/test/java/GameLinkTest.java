/*
 * Starts from a JAD that enables the game link and leaves the language screen with FIRE. It checks
 * that the main menu lists a "Play more" item, that selecting it requests the JAD's URL from the
 * platform, and that the game stays in state 1. menu() reads each item's text through the
 * emulator.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameLinkEnabled: TRUE with GameLinkName-en and GameUrl-en (gamelink.jad). */
public class GameLinkTest {
    static String[] menu() throws Exception {
        String[] items = new String[(Integer) Emulator.get("listLength")];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) Emulator.call("getItemText", i);
        }
        return items;
    }

    @Test
    public void linkItemShowsTheJadNameAndOpensTheJadUrl() throws Exception {
        Emulator.startIn("gamelink.jad", 73);
        Emulator.key(Emulator.FIRE);
        Emulator.await(1, 10000);
        assertArrayEquals(new String[] {"New game", "Continue", "Options", "Help", "High scores", "About",
                "Play more", "Exit"}, menu());
        // Six DOWN presses move the cursor from "New game" to index 6, "Play more".
        for (int i = 0; i < 6; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.log.toString(), Emulator.platformRequested("http://localhost/games"));
        assertEquals(1, Emulator.state());
    }
}
