/*
 * Checks the MIDlet's saving and Continue logic across ordered test methods that share one running
 * MIDlet. b_ plays one patient and checks the pevegd and pevepevegf records, and c_ quits,
 * overwrites the live values and reloads pevegd to show that Continue restores them. d_ shows
 * Continue starting a fresh game after a new game or after a finished one, and e_ checks that Exit
 * writes both records. Each method reaches the menu or the game through GameTest helpers, and
 * quit() brings it back to the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving between patients, Continue from the main menu, and the fresh game when nothing is saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
    /**
     * These fields are static so the points and difficulty read in b_ survive to c_, because JUnit
     * makes a new instance for each test method.
     */
    static int progress, difficulty;

    @Test
    public void a_continueWithoutASavedGameStartsAFreshOne() throws Exception {
        GameTest.mainMenu();
        // These values differ from a fresh game's, so assertFresh can tell that Continue with
        // nothing saved reset them.
        Emulator.set("gamePoints", 555);
        Emulator.set("difficulty", (byte) 7);
        Emulator.set("patientsLeft", (byte) 2);
        GameTest.choose(1); // Continue
        Emulator.await(8, 2000);
        GameTest.reach(24, 8000);
        assertFresh();
    }

    @Test
    public void b_betweenPatientsTheGameIsSaved() throws Exception {
        GameTest.patient(true);
        GameTest.reach(24, 10000);
        assertEquals(4, GameTest.num("patientsLeft"));
        progress = GameTest.num("gamePoints");
        difficulty = GameTest.num("difficulty");
        assertTrue(progress > 0);
        // In gd, bytes 0 and 1 hold the flags and byte 2 holds the patients left, 4. The gf record
        // is 6 bytes long, with the difficulty at byte 1 and the points as an int starting at byte
        // 2.
        byte[] gd = Emulator.record("pevegd");
        assertEquals("progress flag", 1, gd[0]);
        assertEquals("saved game flag", 1, gd[1]);
        assertEquals(4, gd[2]);
        byte[] gf = Emulator.record("pevepevegf");
        assertEquals(6, gf.length);
        assertEquals(difficulty, gf[1]);
        assertEquals(progress, GameTest.readInt(gf, 2));
    }

    @Test
    public void c_quitAndContinueRestoresTheGame() throws Exception {
        quit();
        // Overwrites the live values so that only the reload of pevegd below can bring back the
        // saved ones.
        Emulator.set("gamePoints", 0);
        Emulator.set("difficulty", (byte) (difficulty + 3));
        Emulator.set("patientsLeft", (byte) 5);
        // a restart would load "gd" while booting (state 54); one JVM cannot restart the MIDlet
        Emulator.call("loadRecord", "gd");
        GameTest.choose(1);
        Emulator.await(8, 2000);
        GameTest.reach(24, 8000);
        assertEquals(progress, GameTest.num("gamePoints"));
        assertEquals(difficulty, GameTest.num("difficulty"));
        assertEquals(4, GameTest.num("patientsLeft"));
        assertTrue(GameTest.bool("examMode"));
    }

    @Test
    public void d_continueNeverRestoresAReplacedOrFinishedGame() throws Exception {
        // a new game, left during its first patient: nothing of the older game comes back
        quit();
        GameTest.choose(0);
        GameTest.reach(24, 8000);
        quit();
        GameTest.choose(1);
        GameTest.reach(24, 8000);
        assertFresh();
        // a finished game (last patient, final score, high scores): Continue starts afresh
        Emulator.set("patientsLeft", (byte) 1);
        GameTest.patient(true);
        // State 52 follows the last patient; FIRE leads on to state 42, and the right soft key
        // goes back to the main menu.
        GameTest.reach(52, 10000);
        Emulator.key(Emulator.FIRE);
        GameTest.reach(42, 8000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(1, 2000);
        GameTest.choose(1);
        GameTest.reach(24, 8000);
        assertFresh();
    }

    @Test
    public void e_exitSavesTheGame() throws Exception {
        quit();
        // Both stores are removed so that the polling below succeeds only after Exit has written
        // pevegd again.
        RecordStore.deleteRecordStore("pevegd");
        RecordStore.deleteRecordStore("pevepevegf");
        int patients = GameTest.num("patientsLeft");
        GameTest.choose(43); // Exit
        long end = System.currentTimeMillis() + 3000;
        while (Emulator.record("pevegd") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(patients, Emulator.record("pevegd")[2]);
        assertEquals(6, Emulator.record("pevepevegf").length);
    }

    /**
     * The values a fresh game starts with: no points, five patients and difficulty 0.
     */
    static void assertFresh() throws Exception {
        assertEquals(0, GameTest.num("gamePoints"));
        assertEquals(5, GameTest.num("patientsLeft"));
        assertEquals(0, GameTest.num("difficulty"));
    }

    /** Right soft key, then "Main menu" in the menu over the clinic. */
    static void quit() throws Exception {
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(32, 2000);
        GameTest.choose(33);
        Emulator.await(1, 2000);
    }
}
