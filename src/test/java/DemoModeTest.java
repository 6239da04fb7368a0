import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Demo-Mode: TRUE and Demo-URL (demo.jad): demo text, "Full version" item, fixed patient and rows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoModeTest {
    @Test
    public void a_fullVersionItemOpensTheDemoUrl() throws Exception {
        Emulator.startIn("demo.jad", 73);
        Emulator.key(Emulator.FIRE);
        Emulator.await(1, 10000);

        // The demo text (string 78) is drawn under the logo, and only in demo mode.
        int[] demo = Emulator.paint();
        Emulator.set("textDirty", Boolean.FALSE);
        int[] full = Emulator.paint();
        Emulator.set("textDirty", Boolean.TRUE);
        int changed = 0;
        for (int i = 0; i < demo.length; i++) {
            if (demo[i] != full[i]) {
                changed++;
                assertTrue("y " + i / 128, i / 128 >= 17 && i / 128 < 60);
            }
        }
        assertTrue(changed > 10);

        assertEquals("Full version", Emulator.call("getItemText", 6));
        for (int i = 0; i < 6; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.log.toString(), Emulator.platformRequested("http://localhost/full"));
        assertEquals(1, Emulator.state());
        assertEquals("MicroEmulator serves it without exiting", Boolean.FALSE, Emulator.get("messageShown"));
    }

    @Test
    public void b_demoPatientIsFixedAndUsesTheDemoRows() throws Exception {
        for (int i = 0; i < 6; i++) {
            Emulator.key(Emulator.UP);
        }
        Emulator.key(Emulator.FIRE);        // New game
        Emulator.await(24, 10000);
        // A full game picks the kind from 0..3 and the row from the whole table; a few more
        // rounds (commands 41 + 18) make a chance match unlikely.
        for (int round = 0; round < 10; round++) {
            assertEquals(0, Emulator.get("patientKind"));
            int row = (Integer) Emulator.get("caseRow");
            assertTrue("row " + row, row == 2 || row == 3);
            Emulator.call("runCommand", 41);
            Emulator.call("runCommand", 18);
        }
    }
}
