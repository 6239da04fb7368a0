/*
 * Starts a JAD whose language options leave Italian as the only usable language. It checks that
 * the MIDlet reaches the main menu without passing the language list, uses Italian texts, saves no
 * language record and offers no Language entry in its options.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** A JAD that offers one known language: no language list, no Language option. */
public class OneLanguageTest {
    @Test
    public void startGoesStraightToTheMenuInThatLanguage() throws Exception {
        Emulator.start("onelanguage.jad"); // Multi-Language-Options: xx,it
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 seconds and fails at once if state 73, the language list,
        // ever appears.
        while (Emulator.state() != 1 && System.currentTimeMillis() < end) {
            assertNotEquals("language list", 73, Emulator.state());
            Thread.sleep(20);
        }
        assertEquals(1, Emulator.state());
        assertEquals(1, Emulator.get("languageCount"));
        assertEquals("it", Emulator.get("languageCode"));
        assertEquals("Nuova partita", ((String[]) Emulator.get("stringTable"))[23]);
        assertEquals("Selez.", Emulator.call("getLocalizedText", 1));
        assertFalse(Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains("pevela"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.await(2, 2000);
        // listCells is cut to listLength so that only the shown option items are compared.
        int[] items = Arrays.copyOf((int[]) Emulator.get("listCells"), (Integer) Emulator.get("listLength"));
        assertArrayEquals(new int[] {9, 32}, items); // Reset data, Sound; no Language
    }
}
