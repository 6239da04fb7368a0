/*
 * Drives the in-game menus by key presses, in name order, and each test continues from the state
 * the previous one leaves. Menu 32 opens over the clinic and menu 33 over a running mini game;
 * while menu 33 is shown the mini-game clock stops. Hiding the canvas pauses the game, and the
 * pause lasts until the left soft key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus over the clinic (32) and over the mini game (33), and the system pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {

    @Test
    public void a_menuOverTheClinic() throws Exception {
        GameTest.mainMenu();
        GameTest.choose(0);
        GameTest.reach(24, 8000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(32, 2000);
        // Resume, How to play, Sound, Main menu
        assertArrayEquals(new int[] {13, 16, 32, 33}, GameTest.items());
        GameTest.choose(16);
        Emulator.await(4, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(32, 2000);
        // The sound flag is read before Sound is chosen, so the check can show that it flips while
        // the menu stays open.
        boolean sound = ((boolean[]) Emulator.get("soundEnabled"))[1];
        GameTest.choose(32);
        assertEquals(!sound, ((boolean[]) Emulator.get("soundEnabled"))[1]);
        assertEquals(32, Emulator.state());
        GameTest.choose(13);
        Emulator.await(24, 2000);
        assertEquals(5, GameTest.num("patientsLeft"));
    }

    @Test
    public void b_menuOverTheMiniGameHoldsItsClock() throws Exception {
        GameTest.startMiniGame(1);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(33, 2000);
        // Resume, How to play, Sound, Main menu
        assertArrayEquals(new int[] {13, 16, 32, 33}, GameTest.items());
        // The clock is sampled while the menu is up; if it is unchanged 300 ms later, the menu
        // holds it.
        int clock = GameTest.num("miniGameTime");
        Thread.sleep(300);
        assertEquals(clock, GameTest.num("miniGameTime"));
        GameTest.choose(13);
        Emulator.await(29, 2000);
        // Test a left the game in exam mode, so row 1 runs mini game 2 (row + 1).
        assertEquals(2, GameState.miniGameId);
        Thread.sleep(200);
        assertTrue(GameTest.num("miniGameTime") > clock);
        // Main menu leaves the mini game
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(33, 2000);
        GameTest.choose(33);
        Emulator.await(1, 2000);
        // Here -1000 means that no mini game runs.
        assertEquals(-1000, GameState.miniGameId);
    }

    @Test
    public void c_hidingTheCanvasPausesTheGame() throws Exception {
        // Test b ends on the main menu, so cell 0 starts a new game here.
        GameTest.choose(0);
        GameTest.reach(24, 8000);
        GameTest.startMiniGame(0);
        Display display = Display.getDisplay(Emulator.midlet);
        display.setCurrent(new Form("other"));
        long end = System.currentTimeMillis() + 3000;
        // The pause follows the display change, so the state is polled for up to 3 s until it
        // reads 2.
        while (GameTest.num("gameState") != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, GameTest.num("gameState"));
        display.setCurrent(Emulator.canvas);
        // The clocks are sampled only after the canvas has been back for a while, so the following
        // checks show that the pause outlasts the canvas's return.
        Thread.sleep(600);
        int clock = GameTest.num("miniGameTime");
        int elapsed = (Integer) Emulator.call("getElapsed");
        Thread.sleep(400);
        // still paused after the canvas is back: neither clock runs, other keys do nothing
        assertEquals(2, GameTest.num("gameState"));
        // While the game is paused the right soft key does not open menu 33, so the state stays
        // 29.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(29, Emulator.state());
        assertEquals(clock, GameTest.num("miniGameTime"));
        assertEquals(elapsed, ((Integer) Emulator.call("getElapsed")).intValue());
        // the left soft key resumes
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(1, GameTest.num("gameState"));
        Thread.sleep(200);
        assertTrue(GameTest.num("miniGameTime") > clock);
        assertTrue((Integer) Emulator.call("getElapsed") > elapsed);
        assertEquals(29, Emulator.state());
    }
}
