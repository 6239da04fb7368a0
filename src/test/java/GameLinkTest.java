import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** GameLinkEnabled: TRUE with GameLinkName-en and GameUrl-en (gamelink.jad). */
public class GameLinkTest {
    static final StringBuffer log = new StringBuffer();

    static String[] menu() throws Exception {
        String[] items = new String[(Integer) Emulator.get("scrollX")];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) Emulator.call("getItemText", i);
        }
        return items;
    }

    @Test
    public void linkItemShowsTheJadNameAndOpensTheJadUrl() throws Exception {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        Emulator.startIn("gamelink.jad", 73);
        Emulator.key(Emulator.FIRE);
        Emulator.await(1, 10000);
        assertArrayEquals(new String[] {"New game", "Continue", "Options", "Help", "High scores", "About",
                "Play more", "Exit"}, menu());
        for (int i = 0; i < 6; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < 40 && log.indexOf("http://localhost/games") < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(log.toString(), log.indexOf("following URL: http://localhost/games") >= 0);
        assertEquals(1, Emulator.state());
    }
}
