import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules under the jobs: hit grading, target placement, mini-game timer and end, high-score order,
 * the saved game record. A mini game runs; each check holds the game's lock (no tick in between)
 * and sets its mode up as command 6 does.
 */
public class GameRulesTest {
    static Object lock;

    @BeforeClass
    public static void intoAMiniGame() throws Exception {
        GameTest.mainMenu();
        GameTest.choose(0);
        GameTest.reach(24, 8000);
        GameTest.startMiniGame(0);
        lock = Emulator.get("lock");
    }

    @Test
    public void hitsAreGradedByAimPressesAndAngle() throws Exception {
        synchronized (lock) {
            mode(1);
            int ring = (GameState.hitRadius >> 12) * 3 / 4; // in the hit ellipse, not its inner half
            // mode 1: the cursor coasting (FIRE up) onto a target; presses before the hit
            assertEquals(string(177), grade(0, 1)); // centre, one press: 5 + 2
            assertEquals(string(176), grade(ring, 1)); // 5
            assertEquals(string(175), grade(ring, 2)); // each extra press costs 1: 3
            assertEquals(string(174), grade(ring, 3)); // 2
            assertEquals(string(173), grade(ring, 9)); // never below 1
            assertNull(grade((GameState.hitRadius >> 12) + 1, 1)); // outside: no hit
            mode(1);
            setPrivate("energyDepleted", true); // swung too long without a press: 1 less
            assertEquals(6, hit(0, 1));
            // modes 3 and -1: the follow-up shot is FIRE at the right cannon angle
            assertEquals(7, followUp(320));
            assertEquals(5, followUp(290));
            assertEquals(-1, followUp(200));
            mode(1);
        }
    }

    @Test
    public void targetsAndCursorArePlacedInsideTheFieldApart() throws Exception {
        synchronized (lock) {
            for (int m = -5; m <= 4; m++) {
                for (int k = 0; m != 0 && k < 30; k++) {
                    mode(m);
                    int minY = 14 + (AppTHQpeve.getSpriteHeight(AppTHQpeve.avatarId) >> 2);
                    int cx = GameState.cursorX >> 12, cy = GameState.cursorY >> 12, r = GameState.hitRadius >> 12;
                    assertTrue("cursor", cx >= 0 && cx <= 128 && cy >= minY && cy <= 128);
                    for (int i = 0; i < GameState.targetCount; i++) {
                        int x = GameState.targetCenterX[i] >> 12, y = GameState.targetCenterY[i] >> 12;
                        assertTrue("mode " + m + " target " + x + "," + y, x >= 0 && x <= 128 && y >= minY && y <= 128);
                        // the cursor starts outside every hit ellipse (half-width r, half-height r/2)
                        long dx = cx - x, dy = cy - y, h = r / 2;
                        assertTrue("mode " + m, h * h * dx * dx + r * r * dy * dy > r * r * h * h);
                        for (int j = 0; j < i && (m == 1 || m == -3 || m == -5); j++) {
                            long ex = GameState.targetCenterX[i] - GameState.targetCenterX[j], ey = GameState.targetCenterY[i] - GameState.targetCenterY[j];
                            long d = 2L * GameState.hitRadius;
                            assertTrue("mode " + m + " targets overlap", ex * ex + ey * ey > d * d);
                        }
                    }
                }
            }
        }
    }

    @Test
    public void timerCountsDownAndTheMiniGameEndsWhenAllAreHitOrAtSixtySeconds() throws Exception {
        synchronized (lock) {
            mode(1);
            step(0);
            assertEquals("01:00", GameTest.timer());
            step(1000);
            assertEquals("00:59", GameTest.timer());
            for (int i = 0; i < GameState.targetCount; i++) {
                GameState.cursorX = GameState.targetCenterX[i];
                GameState.cursorY = GameState.targetCenterY[i];
                step(30500);
            }
            assertEquals(30500, GameState.endTime);
            assertEquals(string(178), GameState.statusText);
            step(31700);
            assertEquals("the timer stops", "00:29", GameTest.timer());
            step(30500 + 1900); // mode 1 ends 1200 + 700 ms after endTime
            assertEquals(-1, GameTest.num("pendingCell"));
            step(30500 + 1901);
            assertTrue(GameState.miniGameFinished);
            assertEquals("event 49: mini game over", 49, GameTest.num("pendingCell"));
            // time out with targets left: the end is after 60 s
            mode(1);
            step(60000);
            assertEquals(0, GameState.endTime);
            step(60060);
            assertEquals(60060, GameState.endTime);
            assertEquals(string(182), GameState.statusText);
            mode(1);
        }
    }

    @Test
    public void insertScoreKeepsTheTableInOrder() throws Exception {
        synchronized (lock) {
            int[] scores = (int[]) Emulator.get("highScores");
            byte[] names = (byte[]) Emulator.get("highScoreNameFlags");
            System.arraycopy(new int[] {100, 90, 80, 70, 60, 50, 40, 30, 20, 10}, 0, scores, 0, 10);
            Arrays.fill(names, (byte) 1);
            Emulator.set("vibrationOn", true);
            Emulator.call("insertScore", 50); // equal score: above the old one
            assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 50, 40, 30, 20}, scores);
            assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 0, 1, 1, 1, 1}, names);
            Emulator.call("insertScore", 19); // below the last place: no change
            Emulator.call("insertScore", 20); // equal to the last place: takes it
            Emulator.call("insertScore", 101); // top place, the last drops off
            assertArrayEquals(new int[] {101, 100, 90, 80, 70, 60, 50, 50, 40, 30}, scores);
            assertArrayEquals(new byte[] {0, 1, 1, 1, 1, 1, 0, 1, 1, 1}, names);
        }
    }

    @Test
    public void savedGameRoundTripAndTheFlagsThatGuardIt() throws Exception {
        synchronized (lock) {
            setGame(true, true, 9, 12345);
            Emulator.call("saveRecord", "pevegf");
            assertArrayEquals(new byte[] {1, 9, 0, 0, 0x30, 0x39}, Emulator.record("pevepevegf"));
            setGame(true, true, 0, 0);
            Emulator.set("cheatUsed", false);
            Emulator.call("loadRecord", "pevegf");
            assertEquals(9, GameTest.num("difficulty"));
            assertEquals(12345, GameTest.num("gamePoints"));
            assertTrue(GameTest.bool("cheatUsed"));
            // ignored unless both gd flags are set: a fresh game instead
            assertFreshAfterLoad(false, true);
            assertFreshAfterLoad(true, false);
        }
    }

    @Test
    public void theCannonIsDrawnOnTheSideTheShotGoes() throws Exception {
        synchronized (lock) {
            mode(1);
            Emulator.set("avatarOffset", 20); // cannons of opposite angles far apart
            int[] a = cannonFrame(100), b = cannonFrame(356), c = cannonFrame(228);
            long cx = 0, cy = 0;
            for (int i = 0; i < a.length; i++) {
                int side = (a[i] != b[i] && a[i] != c[i] ? 1 : 0) - (b[i] != a[i] && b[i] != c[i] ? 1 : 0);
                cx += side * (i % 128 - 64); // from the cursor: a target over one cannon shifts little
                cy += side * (i / 128 - 80);
            }
            // FIRE held at angle 100: the shot moves the cursor
            GameState.angle = 100;
            Emulator.set("heldActions", 1L << 8);
            for (int i = 0; i < 4; i++) {
                GameState.updateFrame();
            }
            Emulator.set("heldActions", 0L);
            long sx = GameState.cursorX - (64 << 12), sy = GameState.cursorY - (80 << 12);
            String both = "cannon " + cx + "," + cy + " shot " + sx + "," + sy;
            assertTrue(both, cx * sx + cy * sy > 4 * Math.abs(cx * sy - cy * sx));
            mode(1);
        }
    }

    // ---- helpers ----

    static void setGame(boolean progress, boolean saved, int difficulty, int points) throws Exception {
        Emulator.set("anyPatientDone", progress);
        Emulator.set("gameInProgress", saved);
        Emulator.set("cheatUsed", true);
        Emulator.set("difficulty", (byte) difficulty);
        Emulator.set("gamePoints", points);
    }

    static void assertFreshAfterLoad(boolean progress, boolean saved) throws Exception {
        setGame(progress, saved, 4, 777);
        Emulator.call("loadRecord", "pevegf");
        assertEquals(0, GameTest.num("gamePoints"));
        assertEquals(0, GameTest.num("difficulty"));
        assertFalse(GameTest.bool("cheatUsed"));
        assertEquals(5, GameTest.num("patientsLeft"));
    }

    /** The screen with the cursor at (64, 80) and the cannon at the angle. */
    static int[] cannonFrame(int angle) throws Exception {
        GameState.cursorX = 64 << 12;
        GameState.cursorY = 80 << 12;
        GameState.angle = angle;
        return Emulator.paint();
    }

    /** A mini game of mode m at clock 0, FIRE up, no event pending. */
    static void mode(int m) throws Exception {
        GameState.miniGameId = m;
        GameState.resetGame();
        Emulator.set("miniGameTime", 0);
        Emulator.set("heldActions", 0L);
        Emulator.set("pendingCell", -1);
    }

    /** One mini-game step (the shot and end checks of command 11) at the given clock. */
    static void step(int clock) throws Exception {
        Emulator.set("miniGameTime", clock);
        GameState.updateShots();
    }

    /** Mode 1: the grade of a shot landing dx pixels right of a target. */
    static String grade(int dx, int presses) throws Exception {
        mode(1);
        return hit(dx, presses) < 0 ? null : GameState.gradeText;
    }

    /** The points of a shot dx pixels right of target 0, or -1 for no hit. */
    static int hit(int dx, int presses) throws Exception {
        setPrivate("pressCount", presses);
        GameState.cursorX = GameState.targetCenterX[0] + (dx << 12);
        GameState.cursorY = GameState.targetCenterY[0];
        step(100);
        return GameState.hitCount == 1 ? GameState.roundScore : -1;
    }

    /** Mode 3: a first hit, then FIRE at the angle; the points of the second shot or -1. */
    static int followUp(int angle) throws Exception {
        mode(3);
        int first = hit(0, 1);
        GameState.angle = angle;
        setPrivate("pressCount", 1);
        Emulator.set("heldActions", 1L << 8); // FIRE held
        step(200);
        Emulator.set("heldActions", 0L);
        return GameState.hitCount == 2 ? GameState.roundScore - first : -1;
    }

    static String string(int id) throws Exception {
        return (String) Emulator.call("getString", id);
    }

    static void setPrivate(String name, Object value) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
