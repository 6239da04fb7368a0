import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.jar.Attributes;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** Multi-Language-Options: fr,xx,de (languages.jad) limits the language list to French and German. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageOptionsTest {

    /** Sets (or removes, with null) an attribute of the running MIDlet's JAD. */
    static void jad(String name, String value) throws Exception {
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        Attributes attributes = ((JadProperties) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        if (value == null) {
            attributes.remove(new Attributes.Name(name));
        } else {
            attributes.putValue(name, value);
        }
    }

    /** Condition 23 as at start-up with no saved language: true when the list must be shown. */
    static boolean languageSetUp(String options) throws Exception {
        jad("Multi-Language-Options", options);
        try {
            RecordStore.deleteRecordStore("pevela");
        } catch (Exception none) {
        }
        return ((Boolean) Emulator.call("checkCondition", 23)).booleanValue();
    }

    @Test
    public void a_listHoldsTheListedLanguagesInTheirOrder() throws Exception {
        Emulator.startIn("languages.jad", 73);
        assertEquals(2, Emulator.get("languageCount"));
        assertEquals("Fran\u00e7ais", Emulator.call("getItemText", 0));
        assertEquals("Deutsch", Emulator.call("getItemText", 1));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.await(1, 10000);
        assertEquals("de", Emulator.get("languageCode"));
        assertEquals("Neues Spiel", Emulator.call("getItemText", 0));
    }

    @Test
    public void b_languageSetUpRules() throws Exception {
        // The saved choice (row 1 of the list) is applied without the list.
        assertFalse((Boolean) Emulator.call("checkCondition", 23));
        assertEquals("de", Emulator.get("languageCode"));

        assertTrue("no attribute: all five", languageSetUp(null));
        assertEquals(5, Emulator.get("languageCount"));

        System.setProperty("microedition.locale", "es-ES");
        assertTrue("the locale preselects, the list still shows", languageSetUp("fr,es"));
        assertEquals("es", Emulator.get("languageCode"));
        System.clearProperty("microedition.locale");
    }
}
