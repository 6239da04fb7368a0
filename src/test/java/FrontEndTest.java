/*
 * Drives the main menu and option pages of the running game through key presses, then checks the
 * game's static fields, its record stores and the screen. Every test starts from the main menu,
 * state 1, which the @Before method reaches by picking the first language or by backing out of a
 * page that a failed test left open. The tests run in name order and share one game started from
 * plain.jad, so a test that changes the language, the sound or a record sets it back before it
 * ends. point and open move the list cursor with UP and DOWN and confirm with FIRE. assertRedrawn
 * polls the emulator screen, since the screen may not yet show a change when the key call returns.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front-end pages of the main menu and the options, through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @Before
    public void inMainMenu() throws Exception {
        Emulator.start("plain.jad");
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s; in states other than those listed it presses nothing
        // and only waits, for example through loading.
        for (int s; (s = Emulator.state()) != 1 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (s == 73) {
                Emulator.key(Emulator.FIRE); // English on the first start
            } else if (s == 2 || s == 3 || s == 4 || s == 42 || s == 62) {
                // RIGHT_SOFT backs out of each of these pages; from state 3 it lands on state 2,
                // so the loop presses it a second time.
                Emulator.key(Emulator.RIGHT_SOFT); // after a failed test
            }
        }
        assertEquals(1, Emulator.state());
    }

    /** Moves the cursor of the list of a state onto a cell and returns its row. */
    static int point(int state, int cell) throws Exception {
        int[] items = (int[]) Emulator.get("listCells");
        int row = -1;
        // Only the first listLength entries count, and when a cell appears more than once the last
        // matching row wins.
        for (int i = 0; i < (Integer) Emulator.get("listLength"); i++) {
            row = items[i] == cell ? i : row;
        }
        assertTrue("cell " + cell + " listed", row >= 0);
        int[] cursor = (int[]) Emulator.get("listPositions");
        // The cap of 20 presses ends the loop even if the cursor never reaches the row; the method
        // returns the row, not where the cursor stopped.
        for (int n = 0; n < 20 && cursor[state] != row; n++) {
            Emulator.key(cursor[state] > row ? Emulator.UP : Emulator.DOWN);
        }
        return row;
    }

    static void open(int cell, int state) throws Exception {
        point(Emulator.state(), cell);
        Emulator.key(Emulator.FIRE);
        Emulator.await(state, 8000);
    }

    static String string(int id) throws Exception {
        return (String) Emulator.call("getString", id);
    }

    static void assertRedrawn(int[] before) throws Exception {
        for (int n = 0; n < 20 && Arrays.equals(before, Emulator.screen()); n++) {
            Thread.sleep(50);
        }
        assertFalse("the screen shows the change", Arrays.equals(before, Emulator.screen()));
    }

    static boolean musicPlaying(boolean orHeld) throws Exception {
        // Counts only while channel 0 holds sample 0, which the tests treat as the title music;
        // orHeld is passed on, so a sample held by pause(true) counts too.
        CacheSlot slot = (CacheSlot) ((Object[]) Emulator.get("channels"))[0];
        return slot.getSample() != null && slot.getSample().sampleId == 0 && slot.isPlaying(orHeld);
    }

    @Test
    public void a_languageFromTheOptions() throws Exception {
        open(2, 2);
        // Options (cell 2) opens state 2, and its language item (cell 8) opens the language list,
        // state 73.
        open(8, 73);
        assertEquals(0, Emulator.get("languageCursor")); // the cursor starts on the current language
        assertEquals("Italiano", Emulator.call("getItemText", 4));
        // Four DOWN presses from row 0 reach row 4, the Italiano item checked above.
        for (int i = 0; i < 4; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.await(1, 8000);
        assertEquals("it", Emulator.get("languageCode"));
        // saveRecord prefixes the store name with "peve", so record "la" is read from pevela. Its
        // byte 0 is the language index, 4 here.
        assertEquals(4, Emulator.record("pevela")[0]);
        assertEquals("Nuova partita", string(23));
        assertEquals("Selez.", Emulator.call("getLocalizedText", 1));
        assertEquals("Esci", Emulator.call("getLocalizedText", 2));
        assertEquals("In pausa", Emulator.call("getLocalizedText", 0));
        assertEquals("Riprendi", Emulator.call("getLocalizedText", 3));
    }

    @Test
    public void b_soundOptionTogglesTheTitleMusicAndIsSaved() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 s, because the title music may not have started yet when the menu appears.
        while (!musicPlaying(false) && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        assertTrue("title music in the main menu", musicPlaying(false));
        open(2, 2);
        // Cell 32 is the sound item. Its text fills {0} of string 55 with string 186 while the
        // sound is on, and with string 187 after the change.
        int row = point(2, 32);
        assertEquals(string(55).replace("{0}", string(186)), Emulator.call("getItemText", row));
        int[] before = Emulator.screen();
        Emulator.key(Emulator.LEFT_SOFT); // "Change"
        assertFalse(((boolean[]) Emulator.get("soundEnabled"))[1]);
        assertEquals(0, ((int[]) Emulator.get("channelVolumes"))[1]);
        assertFalse(musicPlaying(false));
        assertEquals(string(55).replace("{0}", string(187)), Emulator.call("getItemText", row));
        assertRedrawn(before);

        Emulator.call("saveRecord", "gd"); // as Exit, a new game or a reset does
        // Byte 72 of the pevegd record holds the sound flag, which is 0 because the sound was off
        // when the record was saved.
        assertEquals(0, Emulator.record("pevegd")[72]);
        Emulator.key(Emulator.FIRE);
        assertTrue(((boolean[]) Emulator.get("soundEnabled"))[1]);
        assertTrue(musicPlaying(false));
        // Loading the record that was saved while the sound was off turns it off again and stops
        // the music. This shows that loadRecord restores the flag.
        Emulator.call("loadRecord", "gd");
        assertFalse(((boolean[]) Emulator.get("soundEnabled"))[1]);
        assertFalse(musicPlaying(false));
        // Turns the sound back on for the later tests; RIGHT_SOFT then leaves the options page for
        // the main menu.
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(1, 2000);
    }

    @Test
    public void c_resetDataAsksThenWipesBothRecords() throws Exception {
        // Takes the same lock that Emulator.call uses, so the three fields change together as far
        // as the game sees them.
        synchronized (Emulator.get("lock")) {
            ((int[]) Emulator.get("highScores"))[0] = 999;
            Emulator.set("gameInProgress", true);
            Emulator.set("anyPatientDone", true);
        }
        Emulator.call("saveRecord", "gd");
        Emulator.call("saveRecord", "pevegf");
        open(2, 2);
        open(9, 3);
        // The first answer, No, returns to the options page with nothing wiped; the second attempt
        // confirms with FIRE.
        Emulator.key(Emulator.RIGHT_SOFT); // No
        Emulator.await(2, 2000);
        open(9, 3);
        Emulator.key(Emulator.FIRE); // Yes
        Emulator.await(1, 8000);
        // After the wipe, the first high score is back to 72, and pevegd holds 0 at byte 1 and 72
        // at byte 16. The "pevegf" save, stored as pevepevegf, remains as an empty record;
        // record() returns null only when no store exists.
        assertEquals(72, ((int[]) Emulator.get("highScores"))[0]);
        assertEquals(false, Emulator.get("gameInProgress"));
        byte[] gd = Emulator.record("pevegd");
        assertEquals(0, gd[1]);
        assertEquals(72, gd[16]);
        assertEquals(0, Emulator.record("pevepevegf").length);
    }

    @Test
    public void d_helpPagesThroughLayerZero() throws Exception {
        open(3, 4);
        assertSame(((Object[]) Emulator.get("layers"))[0], Emulator.get("activeLayer"));
        assertEquals(string(71), Layer.getLabel());
        int[] slots = (int[]) Emulator.get("slotCells");
        assertTrue(Layer.canScrollDown());
        assertFalse(Layer.canScrollUp());
        // Slot 5 holds cell 14 while the layer can scroll down, and -128 once the last page shows,
        // matching what Layer.getState returns.
        assertEquals(14, slots[5]); // "More"
        int[] before = Emulator.screen();
        // LEFT_SOFT turns one page, after which scrolling up becomes possible; FIRE then turns the
        // remaining pages, at most 10 of them.
        Emulator.key(Emulator.LEFT_SOFT);
        assertTrue(Layer.canScrollUp());
        assertRedrawn(before);
        for (int n = 0; n < 10 && Layer.canScrollDown(); n++) {
            Emulator.key(Emulator.FIRE);
        }
        assertFalse(Layer.canScrollDown());
        assertEquals(-128, slots[5]);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(1, 2000);
    }

    @Test
    public void e_aboutShowsVersionAndNameOfTheJad() throws Exception {
        open(5, 62);
        // String 82 fills {0} with the version and {1} with the MIDlet name, both read from
        // plain.jad.
        assertEquals(string(82).replace("{0}", "1.0.0").replace("{1}", "AppTHQpeve"), Layer.getLabel());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(1, 2000);
    }

    @Test
    public void f_highScoresShowTheTable() throws Exception {
        synchronized (Emulator.get("lock")) {
            ((int[]) Emulator.get("highScores"))[0] = 500;
            ((byte[]) Emulator.get("highScoreNameFlags"))[0] = 0;
        }
        open(4, 42);
        // The label splits on '|' into a heading (string 83) and ten rows built from string 84,
        // where {0} is the rank, {1} the name and {2} the score. Row 1 shows the 500 set above
        // under gameTitle; row 10 shows string 85 with a score of 30.
        String[] rows = Layer.getLabel().split("\\|");
        assertEquals(11, rows.length);
        assertEquals(string(83), rows[0]);
        String row = string(84);
        assertEquals(row.replace("{0}", "1").replace("{1}", (String) Emulator.get("gameTitle")).replace("{2}", "500"), rows[1]);
        assertEquals(row.replace("{0}", "10").replace("{1}", string(85)).replace("{2}", "30"), rows[10]);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(1, 2000);
    }

    @Test
    public void g_savedLanguageOutOfRangeShowsTheListAgain() throws Exception {
        // Index 9 lies beyond the language list. Code 103 then returns the game to the list, state
        // 73, with the cursor on 0, and FIRE there saves English as index 0.
        Emulator.set("currentLanguage", 9);
        Emulator.call("saveRecord", "la");
        Emulator.call("processCode", 103); // what loading ends with
        assertEquals(73, Emulator.state());
        assertEquals(0, Emulator.get("languageCursor"));
        Emulator.key(Emulator.FIRE);
        Emulator.await(1, 8000);
        assertEquals("en", Emulator.get("languageCode"));
        assertEquals(0, Emulator.record("pevela")[0]);
    }

    @Test
    public void h_recordsRoundTrip() throws Exception {
        // Everything runs under one lock, so the game cannot save or change these fields between
        // the sets and the checks.
        Object lock = Emulator.get("lock");
        synchronized (lock) {
            Emulator.set("currentLanguage", 3);
            Emulator.call("saveRecord", "la");
            Emulator.set("currentLanguage", 0);
            Emulator.call("loadRecord", "la");
            assertEquals(3, Emulator.get("currentLanguage"));
            Emulator.set("currentLanguage", 0);
            // Saves index 0 again so that the stored language is English once more.
            Emulator.call("saveRecord", "la");

            int[] times = (int[]) Emulator.get("highScores");
            // Each entry holds a name, the value to save and a different value to set before
            // loading. For example, 0x01020304 checks every byte of an int and -5 checks the sign.
            Object[][] fields = {{"anyPatientDone", true, false}, {"gameInProgress", true, false},
                    {"patientsLeft", (byte) 3, (byte) 5}, {"unlockNoticeSeen", true, false},
                    {"patientKind", 0x01020304, 0}, {"animStep", -5, 0}};
            for (Object[] f : fields) {
                Emulator.set((String) f[0], f[1]);
            }
            times[9] = -2;
            ((byte[]) Emulator.get("highScoreNameFlags"))[9] = 0;
            ((boolean[]) Emulator.get("examsEverPlayed"))[3] = true;
            ((boolean[]) Emulator.get("treatmentsEverPlayed"))[4] = true;
            ((boolean[]) Emulator.get("tutorialSeen"))[0] = true;
            ((byte[]) Emulator.get("firstFigureLook"))[4] = 7;
            ((byte[]) Emulator.get("secondFigureLook"))[2] = 9;
            Emulator.call("saveRecord", "gd");
            assertEquals(86, Emulator.record("pevegd").length);
            // The fields are reset and then given other values, so each assertion below passes
            // only if loadRecord restores what was saved.
            Emulator.call("resetGdFields");
            for (Object[] f : fields) {
                Emulator.set((String) f[0], f[2]);
            }
            Emulator.call("loadRecord", "gd");
            for (Object[] f : fields) {
                assertEquals((String) f[0], f[1], Emulator.get((String) f[0]));
            }
            assertEquals(-2, times[9]);
            assertEquals(0, ((byte[]) Emulator.get("highScoreNameFlags"))[9]);
            assertTrue(((boolean[]) Emulator.get("examsEverPlayed"))[3]);
            assertTrue(((boolean[]) Emulator.get("treatmentsEverPlayed"))[4]);
            assertTrue(((boolean[]) Emulator.get("tutorialSeen"))[0]);
            assertEquals(7, ((byte[]) Emulator.get("firstFigureLook"))[4]);
            assertEquals(9, ((byte[]) Emulator.get("secondFigureLook"))[2]);
        }
    }

    @Test
    public void i_dialogTextKeepsTheAlignmentOfEachParagraph() throws Exception {
        // a centred heading over plain body text, drawn as drawDialogText draws its text
        Image img = Image.createImage(128, 40);
        // Draws "{c}Hi|Body" into a new mutable image, which starts white. The '|' splits the text
        // into two paragraphs, and only the first carries {c}.
        Emulator.call("drawWrappedText", img.getGraphics(), 0, 0, 128, 40, "{c}Hi|Body", 0, 0, Graphics.TOP | Graphics.LEFT);
        int h = (Integer) Emulator.call("getFontHeight", 0);
        int[] px = new int[128 * 40];
        img.getRGB(px, 0, 128, 0, 0, 128, 40);
        int[] left = {128, 128};
        for (int i = 0; i < 2 * h * 128; i++) {
            if (px[i] != 0xFFFFFFFF) {
                left[i / 128 / h] = Math.min(left[i / 128 / h], i % 128);
            }
        }
        assertTrue("heading centred at " + left[0], left[0] > 40);
        assertTrue("body on the left at " + left[1], left[1] < 10);
    }
}
