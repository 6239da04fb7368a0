import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Enable-Cheats: TRUE (cheats.jad): the keypad codes act in the states that name them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {

    static int num(String field) throws Exception {
        return ((Integer) Emulator.get(field)).intValue();
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) Emulator.get(field)).booleanValue();
    }

    /** Waits until the round is back in the clinic (exams 24 or treatments 45). */
    static void awaitClinic() throws Exception {
        for (int i = 0; i < 300 && Emulator.state() != 24 && Emulator.state() != 45; i++) {
            Thread.sleep(50);
        }
        assertTrue("state " + Emulator.state(), Emulator.state() == 24 || Emulator.state() == 45);
    }

    @Test
    public void a_clinicCodesRaiseTheBars() throws Exception {
        Emulator.startIn("cheats.jad", 73);
        Emulator.key(Emulator.FIRE);        // language list: Select
        Emulator.await(1, 10000);
        Emulator.key(Emulator.FIRE);        // New game
        Emulator.await(24, 10000);
        assertEquals(30, num("examBar"));
        assertEquals(30, num("treatmentBar"));
        assertFalse(flag("cheatUsed"));

        Emulator.type("*4483#");            // +10 on both bars
        assertEquals(40, num("examBar"));
        assertEquals(40, num("treatmentBar"));
        assertTrue("a used code is remembered", flag("cheatUsed"));

        Emulator.type("*6674#");            // clinic only: both options taken
        assertTrue(flag("firstFindingFound") && flag("secondFindingFound"));

        Emulator.type("*3948#");            // a mini-game code does nothing in the clinic
        assertEquals(24, Emulator.state());
        assertEquals(0, GameState.roundScore);
    }

    @Test
    public void b_miniGameCodesSetTheScoreAndEndTheGame() throws Exception {
        Emulator.key(Emulator.FIRE);        // play the highlighted exam
        Emulator.await(29, 10000);
        Emulator.type("*4483#");            // a clinic code does nothing in the mini game
        assertEquals(40, num("examBar"));
        assertEquals(29, Emulator.state());

        Emulator.type("*3948#");            // maximum score, then event 49 ends the mini game
        assertEquals(GameState.maxRoundScore, GameState.roundScore);
        assertTrue(GameState.roundScore > 0);
        Emulator.await(6, 3000);

        awaitClinic();
        Emulator.key(Emulator.FIRE);
        Emulator.await(29, 10000);
        Emulator.type("*6837#");            // score 0, then event 49
        assertEquals(0, GameState.roundScore);
        Emulator.await(6, 3000);
    }

    @Test
    public void c_unlockAllCodeSwitchesToTreatmentsAndAdds60() throws Exception {
        awaitClinic();
        int before = num("examBar");
        Emulator.type("*8732#");
        assertEquals(before + 60, num("examBar"));
        assertFalse("treatment mode", flag("examMode"));
    }
}
