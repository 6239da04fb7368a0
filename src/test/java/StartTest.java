import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppShowsTheCanvasAndTheLoaderReachesTheFirstState() throws Exception {
        Emulator.start("plain.jad");
        assertTrue(Emulator.canvas.isShown());
        // The loader thread loads the tables, fonts and sprites, then enters state 54.
        long end = System.currentTimeMillis() + 15000;
        while (!((Boolean) Emulator.get("ready")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(((Boolean) Emulator.get("ready")).booleanValue());
        assertNotEquals(0, Emulator.state());
    }
}
