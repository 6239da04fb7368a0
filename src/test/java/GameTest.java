import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A whole game of five patients driven by keys: new game, clinic carousel, the nine mini games,
 * case result, final score, high-score entry. Mini games are fast-forwarded through their clock
 * (scoreTotal). The static helpers serve the other game tests too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final Set<Integer> modesPlayed = new HashSet<Integer>();
    static int[] hudPatient1;

    @Test
    public void a_newGameStartsTheFirstPatient() throws Exception {
        mainMenu();
        assertNull(Emulator.record("pevegd"));
        Emulator.set("gamePoints", 777);
        Emulator.set("patientsLeft", (byte) 2);
        choose(0); // New game
        reach(24, 8000);
        assertEquals(5, num("patientsLeft"));
        assertEquals(0, num("gamePoints"));
        assertEquals("saved game flag in gd", 1, Emulator.record("pevegd")[1]);
        assertTrue(bool("examMode"));
        assertEquals(30, num("examBar"));
        // the case row: exam targets rows 1 and 2, treatment targets rows 0 and 1
        assertEquals(1, num("firstFindingRow"));
        assertEquals(2, num("secondFindingRow"));
        assertEquals(0, num("firstTreatmentRow"));
        assertEquals(1, num("secondTreatmentRow"));
        // the HUD shows "1/5" (6 - patientIndex) while no mini game runs
        assertEquals(-1000, GameState.miniGameId);
        hudPatient1 = hudCounter();
        // carousel: 4 exam rows, RIGHT/LEFT move it and stop at the ends
        assertEquals(0, num("examRow"));
        for (int i = 0; i < 4; i++) {
            Emulator.key(Emulator.RIGHT);
        }
        assertEquals(3, num("examRow"));
        Emulator.key(Emulator.LEFT);
        assertEquals(2, num("examRow"));
    }

    @Test
    public void b_firstPatientPlaysAllNineMiniGames() throws Exception {
        // exams: rows 1 and 2 are the findings, 0 and 3 are not; both findings end mode A
        startMiniGame(1);
        // the cannon swings while FIRE is up; FIRE shoots the cursor off along its angle
        int angle = GameState.angle;
        for (int i = 0; i < 300 && (GameState.angle < 32 || GameState.angle > 224); i++) {
            Thread.sleep(10);
        }
        assertNotEquals(angle, GameState.angle);
        int x = GameState.cursorX, y = GameState.cursorY;
        Emulator.key(Emulator.FIRE);
        assertTrue(GameState.cursorY < y && x != GameState.cursorX);
        int points = finish(true);
        assertTrue(points > 0);
        assertEquals("won: points into the exam bar", 30 + points, num("examBar"));
        play(0, false);
        assertEquals("timed out: the bar loses 10", 20 + points, num("examBar"));
        play(3, false);
        play(2, false);
        reach(45, 5000);
        assertFalse(bool("examMode"));
        assertEquals("treatments start on the first target", 0, num("treatmentRow"));
        // treatments: rows 0 and 1 are the targets
        play(2, false);
        play(3, false);
        play(4, false);
        play(0, true);
        assertEquals(45, Emulator.state());
        play(1, true);
        reach(7, 5000);
        assertEquals(new HashSet<Integer>(Arrays.asList(-5, -4, -3, -2, -1, 1, 2, 3, 4)), modesPlayed);
    }

    @Test
    public void c_caseResultLeadsToTheNextPatient() throws Exception {
        assertEquals(7, Emulator.state());
        assertNull("exams without findings: no bonus", GameState.lastLabel);
        int bars = num("treatmentBar") / 10 * 10 + num("examBar") / 10 * 10;
        reach(24, 15000);
        assertEquals(bars, num("gamePoints"));
        assertEquals(4, num("patientsLeft"));
        assertFalse("the HUD shows 2/5", Arrays.equals(hudPatient1, hudCounter()));
        assertTrue(bool("examMode"));
        int row = num("examRow");
        assertTrue("carousel row " + row, row >= 0 && row <= 3);
    }

    @Test
    public void d_fivePatientsEndOnTheFinalScorePage() throws Exception {
        int before = 0;
        for (int patient = 2; patient <= 5; patient++) {
            reach(24, 15000);
            assertEquals(6 - patient, num("patientsLeft"));
            before = num("gamePoints");
            patient(true);
            assertTrue("bonus label: " + GameState.lastLabel, ("" + GameState.lastLabel).matches("Points \\+\\d"));
        }
        reach(52, 15000);
        int score = num("gamePoints") / 10;
        assertTrue(score > before / 10);
        assertTrue(Layer.getLabel(), Layer.getLabel().matches("Score: " + score + " Rank \\d+\\."));
    }

    @Test
    public void e_fireEntersTheScoreIntoTheHighScores() throws Exception {
        int score = num("gamePoints") / 10;
        int[] before = ((int[]) Emulator.get("highScores")).clone();
        Emulator.key(Emulator.FIRE);
        reach(42, 8000);
        int rank = 0;
        while (rank < 9 && before[rank] > score) {
            rank++;
        }
        assertTrue("score " + score + " enters the table", score >= before[9]);
        assertEquals(score, ((int[]) Emulator.get("highScores"))[rank]);
        assertTrue(Layer.getLabel(), Layer.getLabel().matches(".*\\|" + (rank + 1) + "\\. [^|]+ " + score + "(\\|.*|$)"));
        assertEquals("saved in gd", score, readInt(Emulator.record("pevegd"), 13 + 4 * rank));
        Emulator.key(Emulator.RIGHT_SOFT);
        reach(1, 3000);
    }

    // ---- helpers ----

    /** Starts the game if needed and goes to the main menu, choosing the language if asked. */
    static void mainMenu() throws Exception {
        Emulator.start("plain.jad");
        for (int i = 0; i < 1000 && Emulator.state() != 1 && Emulator.state() != 73; i++) {
            hurry();
            Thread.sleep(20);
        }
        if (Emulator.state() == 73) {
            Emulator.key(Emulator.FIRE);
        }
        reach(1, 8000);
    }

    /** Emulator.await that fast-forwards the loader's 1 s minimum and the animations of 6 and 7. */
    static void reach(int state, long timeoutMillis) throws Exception {
        poll(state, true, timeoutMillis);
    }

    /** Waits until the game is (in) or is no longer (!in) in the state, fast-forwarding. */
    static void poll(int state, boolean in, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while ((Emulator.state() == state) != in) {
            assertTrue("state " + Emulator.state() + " / " + state, System.currentTimeMillis() < end);
            hurry();
            Thread.sleep(20);
        }
    }

    private static int hurriedState, hurried;

    static void hurry() throws Exception {
        synchronized (Emulator.get("lock")) {
            int s = Emulator.state();
            hurried = s == hurriedState ? hurried : 0;
            hurriedState = s;
            if (bool("loadStarted")) {
                long now = System.currentTimeMillis();
                Emulator.set("loadStartTime", Math.min((Long) Emulator.get("loadStartTime"), now - 1000));
            }
            if ((s == 6 || s == 7) && (hurried += 500) <= 6000) {
                // the game clock (SharedState) moves on 500 ms
                Object clock = Emulator.get("sharedState");
                Field base = SharedState.class.getDeclaredField("base");
                base.setAccessible(true);
                base.setLong(clock, base.getLong(clock) - 500);
            }
        }
    }

    /** In a list state, moves the cursor to the item of the given cell and presses FIRE. */
    static void choose(int cell) throws Exception {
        int s = Emulator.state(), index = items().length;
        while (--index >= 0 && items()[index] != cell) {
        }
        assertTrue("cell " + cell + " in the list of state " + s, index >= 0);
        for (int i = 0; i < 20 && cursor(s) != index; i++) {
            Emulator.key(cursor(s) < index ? Emulator.DOWN : Emulator.UP);
        }
        Emulator.key(Emulator.FIRE);
    }

    /** The cells of the current list. */
    static int[] items() throws Exception {
        return Arrays.copyOf((int[]) Emulator.get("listCells"), num("listLength"));
    }

    static int cursor(int state) throws Exception {
        return ((int[]) Emulator.get("listPositions"))[state];
    }

    /** In the clinic, moves the carousel to a row and picks it: its mini game starts. */
    static void startMiniGame(int row) throws Exception {
        boolean exams = bool("examMode");
        String field = exams ? "examRow" : "treatmentRow";
        for (int i = 0; i < 10 && num(field) != row; i++) {
            Emulator.key(num(field) < row ? Emulator.RIGHT : Emulator.LEFT);
        }
        Emulator.key(Emulator.FIRE);
        reach(29, 8000);
        assertEquals(exams ? row + 1 : -(row + 1), GameState.miniGameId);
        modesPlayed.add(GameState.miniGameId);
        assertEquals("01:00", timer());
    }

    /** Plays a patient: the two findings, then the two treatments (hit); ends in the result 7. */
    static void patient(boolean hitExams) throws Exception {
        play(1, hitExams);
        play(2, hitExams);
        reach(45, 5000);
        play(0, true);
        play(1, true);
        reach(7, 5000);
    }

    /** Plays a row, hitting all targets or running out the clock; returns the points. */
    static int play(int row, boolean hit) throws Exception {
        startMiniGame(row);
        return finish(hit);
    }

    /**
     * Hits all targets (the cursor is put on the next one; a follow-up shot is FIRE at the right
     * cannon angle) or runs the clock out, then runs the clock on to the end of the mini game.
     */
    static int finish(boolean hit) throws Exception {
        if (!hit) {
            setClock(30000);
            Thread.sleep(150);
            assertEquals("00:29", timer());
            setClock(59900);
        }
        for (int i = 0; i < 300 && Emulator.state() == 29; i++) {
            boolean fire = false;
            synchronized (Emulator.get("lock")) {
                int next = GameState.hitCount, now = num("miniGameTime");
                if (GameState.endTime != 0) {
                    setClock(Math.max(now, GameState.endTime + 4500));
                } else if (hit) {
                    if (next == GameState.targetCount || GameState.miniGameId == -3) {
                        setClock(Math.min(now + 500, 59000)); // -5: follow-up window; -3: blinking
                    }
                    if (next < GameState.targetCount && GameState.isSpecialStage() && next > 0) {
                        fire = GameState.angle >= 290 && GameState.angle <= 320;
                    } else if (next < GameState.targetCount) {
                        GameState.cursorX = GameState.targetCenterX[next];
                        GameState.cursorY = GameState.targetCenterY[next];
                    }
                }
            }
            if (fire) {
                Emulator.canvas.keyPressed(Emulator.FIRE);
                Thread.sleep(130);
                Emulator.canvas.keyReleased(Emulator.FIRE);
            }
            Thread.sleep(30);
        }
        assertEquals(hit ? "All done!" : "Time up!", GameState.statusText);
        Emulator.await(6, 3000);
        int points = GameState.roundScore;
        poll(6, false, 8000);
        return points;
    }

    static void setClock(int ms) throws Exception {
        synchronized (Emulator.get("lock")) {
            Emulator.set("miniGameTime", ms);
        }
    }

    static String timer() {
        return GameState.getTimerPrefix() + new String(GameState.timerDigits);
    }

    /** The pixels of the HUD's middle box (patient counter or timer), after a repaint. */
    static int[] hudCounter() throws Exception {
        Thread.sleep(150);
        int[] rgb = new int[42 * 14];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()
                .getRGB(rgb, 0, 42, 43, 0, 42, 14);
        return rgb;
    }

    static int readInt(byte[] b, int p) {
        return b[p] << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | b[p + 3] & 0xff;
    }

    static int num(String field) throws Exception {
        return ((Number) Emulator.get(field)).intValue();
    }

    static boolean bool(String field) throws Exception {
        return ((Boolean) Emulator.get(field)).booleanValue();
    }
}
