/*
 * Drives one emulated MIDlet through a first start and its main menu, checking the loaded
 * resources, the preselected language, the German string table, cursor movement, default values
 * for missing records and Exit. NAME_ASCENDING runs the methods a_ to e_ against the same running
 * MIDlet, so each relies on what the one before left behind: a_ picks German, c_ leaves the menu
 * cursor on Exit, and e_ ends the MIDlet. The microedition.locale property set in a_ is never
 * cleared, so it still holds for the later methods.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up, language list, main menu and Exit, on a first start (empty record store). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Reads the cursor kept for the given state number from listPositions; cursor(1) is the main
     * menu's cursor.
     */
    static int cursor(int state) throws Exception {
        return ((int[]) Emulator.get("listPositions"))[state];
    }

    /**
     * Deleting an absent store throws; the exception is swallowed, so afterwards the store is gone
     * whether or not it existed.
     */
    static void deleteStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception absent) {
        }
    }

    @Test
    public void a_startLoadsEverythingShowsTheLanguageListThenTheMenu() throws Exception {
        // Set before start so that the language list preselects German, row 1, as checked below.
        System.setProperty("microedition.locale", "de-DE");
        Emulator.start("plain.jad");
        Emulator.key(Emulator.FIRE); // a key during the splash does nothing
        Emulator.await(73, 20000);
        // Both counters must be equal and non-zero, meaning loading ran and reached its end.
        int[] progress = (int[]) Emulator.get("loadProgress");
        assertTrue(progress[0] > 0);
        assertEquals(progress[0], progress[1]);
        String[] strings = (String[]) Emulator.get("stringTable");
        for (int i = 0; i < strings.length; i++) {
            assertNotNull("string " + i, strings[i]);
        }
        byte[] wanted = (byte[]) Emulator.get("imageNeeded");
        Object[] images = (Object[]) Emulator.get("images");
        int loaded = 0;
        // An image whose imageNeeded flag is non-zero must be loaded, and at least one image must
        // be loaded in all.
        for (int i = 0; i < wanted.length; i++) {
            assertTrue("image " + i, wanted[i] == 0 || images[i] != null);
            loaded += images[i] != null ? 1 : 0;
        }
        assertTrue(loaded > 0);
        assertNotNull(((Object[]) Emulator.get("soundData"))[0]);
        // five languages, the phone's language (de-DE) preselected
        assertEquals(5, Emulator.get("languageCount"));
        assertEquals(1, Emulator.get("languageCursor"));
        // Two UPs from row 1 stop at row 0, so the cursor never goes above the first row.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        assertEquals(0, Emulator.get("languageCursor"));
        Emulator.key(Emulator.DOWN);
        assertEquals(1, Emulator.get("languageCursor"));
        Emulator.key(Emulator.FIRE);
        Emulator.await(1, 8000);
        assertEquals("de", Emulator.get("languageCode"));
        // Choosing German stores its row, 1, as the first byte of the pevela record.
        assertEquals(1, Emulator.record("pevela")[0]);
    }

    @Test
    public void b_stringsAndBuiltInTextsAreThoseOfTheChosenLanguage() throws Exception {
        String[] strings = (String[]) Emulator.get("stringTable");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("res/strings.txt"), "UTF-8"));
        int checked = 0;
        for (String line; (line = in.readLine()) != null;) {
            line = line.split("#", 2)[0].trim();
            if (line.length() == 0) {
                continue;
            }
            String[] cols = line.split(" \\| ");
            // After anything from '#' is cut, each non-blank line is split on ' | '; the first
            // column is the index, and the German text is the second column on a two-column line
            // or the third otherwise, so a line 'n | a | b' checks that strings[n] equals 'b'.
            String german = (cols.length == 2 ? cols[1] : cols[2]).trim();
            assertEquals("string " + cols[0], german, strings[Integer.parseInt(cols[0].trim())]);
            checked++;
        }
        in.close();
        // Exactly 191 lines must be checked, so adding or removing an entry in strings.txt needs
        // this count changed.
        assertEquals(191, checked);
        // Indices 0 to 3 of getLocalizedText are texts that do not come from strings.txt, here in
        // German.
        assertEquals("Pausiert", Emulator.call("getLocalizedText", 0));
        assertEquals("W\u00e4hlen", Emulator.call("getLocalizedText", 1));
        assertEquals("Been.", Emulator.call("getLocalizedText", 2));
        assertEquals("Weiter", Emulator.call("getLocalizedText", 3));
    }

    @Test
    public void c_listCursorSelectAndBack() throws Exception {
        // a_ left the main menu showing with its cursor on row 0, and UP there keeps it at 0.
        assertEquals(0, cursor(1));
        Emulator.key(Emulator.UP);
        assertEquals(0, cursor(1));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(2, cursor(1));
        Emulator.key(Emulator.FIRE); // Options
        Emulator.await(2, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(1, 2000);
        // After Options and the right soft key, the menu comes back with its cursor still on row
        // 2.
        assertEquals(2, cursor(1));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.LEFT_SOFT); // Help
        Emulator.await(4, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.await(1, 2000);
        // Five DOWNs from row 3 would reach row 8 but stop at row 6, the last of the seven items;
        // its cell, 43, is Exit, and the cursor is left there for e_.
        for (int i = 0; i < 5; i++) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(6, cursor(1)); // stops at the last item, Exit
        assertEquals(43, ((int[]) Emulator.get("listCells"))[6]);
        assertEquals(7, Emulator.get("listLength"));
    }

    @Test
    public void d_missingRecordsGiveTheDefaults() throws Exception {
        // Makes pevegd exist with no records and removes pevepevegf, so both loads below find
        // nothing to read.
        deleteStore("pevegd");
        RecordStore.openRecordStore("pevegd", true).closeRecordStore(); // a store without records
        deleteStore("pevepevegf");
        int[] times = (int[]) Emulator.get("highScores");
        byte[] names = (byte[]) Emulator.get("highScoreNameFlags");
        // Non-default values are written under the game's lock, and the loads must overwrite every
        // one of them.
        synchronized (Emulator.get("lock")) {
            times[0] = 5;
            names[0] = 0;
            Emulator.set("patientsLeft", (byte) 2);
            Emulator.set("gamePoints", 77);
            Emulator.set("cheatUsed", true);
        }
        // The store name gets the prefix peve: 'gd' reads pevegd, 'pevegf' reads pevepevegf and
        // 'la' reads pevela.
        Emulator.call("loadRecord", "gd");
        Emulator.call("loadRecord", "pevegf");
        assertArrayEquals(new int[] {72, 68, 65, 62, 60, 57, 54, 50, 41, 30}, times);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, names);
        assertEquals((byte) 5, Emulator.get("patientsLeft"));
        assertEquals(0, Emulator.get("gamePoints"));
        assertEquals(false, Emulator.get("cheatUsed"));

        deleteStore("pevela");
        Emulator.call("loadRecord", "la");
        // With no language record the language is -1; condition 23 then asks for the list and
        // preselects row 1, German, from the de-DE locale that a_ set.
        assertEquals(-1, Emulator.get("currentLanguage"));
        assertEquals(true, Emulator.call("checkCondition", 23)); // the language list is needed
        assertEquals(1, Emulator.get("currentLanguage"));
    }

    @Test
    public void e_exitSavesAndEndsTheMidlet() throws Exception {
        ((int[]) Emulator.get("highScores"))[0] = 123;
        assertEquals(6, cursor(1));
        // FIRE on Exit should save and destroy the MIDlet; destroyed is polled every 30 ms for up
        // to 3 seconds.
        Emulator.key(Emulator.FIRE);
        long end = System.currentTimeMillis() + 3000;
        while (!((Boolean) Emulator.get("destroyed")) && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        assertEquals(true, Emulator.get("destroyed"));
        assertEquals(0, Emulator.state());
        assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
        byte[] gd = Emulator.record("pevegd");
        assertEquals(86, gd.length);
        // Bytes 13 to 16 of the 86-byte pevegd record form a big-endian int, so 123 is stored as
        // 0, 0, 0, 123; the & 255 masks keep a byte above 127 from sign-extending.
        assertEquals(123, (gd[13] << 24) | (gd[14] & 255) << 16 | (gd[15] & 255) << 8 | gd[16] & 255);
    }
}
