import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The keypad debug codes and the small-screen text, with the plain JAD (no JAD switches). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugCodesTest {
    static final int RED = 0xFFFF0000;
    /** The shipped /$check with system fonts (13 px high): the soft keys and the loading text do not fit their 12-px boxes. */
    static final String REPORT = "33=0:5; 34=0:5; 35=0:5; 37=0:5; 41=0:5; 76=0:5";

    /** Waits up to 3 s for the screen pixel (x, y) to be (or not to be) the colour. */
    static void awaitPixel(int x, int y, int argb, boolean is) throws Exception {
        for (int i = 0; i < 60 && (Emulator.screen()[y * 128 + x] == argb) != is; i++) {
            Thread.sleep(50);
        }
        assertEquals(Integer.toHexString(Emulator.screen()[y * 128 + x]), is, Emulator.screen()[y * 128 + x] == argb);
    }

    /** Resizes MicroEmulator's resizable display and tells the canvas, as a rotated device does. */
    static void resize(int w, int h) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, w, h));
        display.setDisplayPaintable(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    /** Pixels that differ from the colour of the first one. */
    static int marks(int[] px) {
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            n += px[i] != px[0] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_stringCheckShowsItsReportAndClearsIt() throws Exception {
        Emulator.startIn("plain.jad", 73);
        Emulator.key(Emulator.FIRE);
        Emulator.await(1, 10000);
        Emulator.type("*787#");
        assertEquals(REPORT, Emulator.get("checkReport"));
        awaitPixel(64, 100, RED, true);      // the report, on red
        assertEquals("strings reloaded after the check", "New game", Emulator.call("getItemText", 0));

        Emulator.type("*787#");
        assertNull(Emulator.get("checkReport"));
        awaitPixel(64, 100, RED, false);
    }

    @Test
    public void b_fontPreviewFindsNoGlyphFontInTheShippedFontsAndEndsOff() throws Exception {
        Emulator.type("*3682#");
        Emulator.type("*3682#");
        Emulator.type("*3688#");
        assertEquals(1, Emulator.get("glyphPreviewScroll"));
        // /fnt has three system-font styles only: the cycle skips all three and turns off.
        Emulator.type("*368#");
        assertEquals(-1, Emulator.get("glyphPreviewFont"));
        assertNull(Emulator.get("glyphPreviewText"));
        assertEquals(0, Emulator.get("glyphPreviewScroll"));
    }

    @Test
    public void c_codesCountOnlyAfterAStar() throws Exception {
        Emulator.type("787#");              // no '*'
        assertNull(Emulator.get("checkReport"));
        Emulator.type("*1787#");            // another code
        assertNull(Emulator.get("checkReport"));
        Emulator.type("*7*787#");           // a second '*' starts again
        assertEquals(REPORT, Emulator.get("checkReport"));
        Emulator.type("*787#");
        assertNull(Emulator.get("checkReport"));
    }

    @Test
    public void d_smallScreenShowsTheRotateTextUntilTheSizeFitsAgain() throws Exception {
        Emulator.set("checkReport", null);
        int[] menu = Emulator.paint();
        resize(160, 100);                   // landscape: 128 x 128 does not fit
        int[] english = Emulator.paint();
        assertEquals(160 * 100, english.length);
        assertTrue("the rotate text is visible", marks(english) > 30);
        Emulator.set("languageCode", "it");   // the text follows the current language
        int[] italian = Emulator.paint();
        Emulator.set("languageCode", "en");
        assertFalse(java.util.Arrays.equals(english, italian));

        resize(128, 128);
        assertArrayEquals("the menu is back", menu, Emulator.paint());
    }

    @Test
    public void e_cheatCodesDoNothingWithoutTheAttribute() throws Exception {
        while (((int[]) Emulator.get("listPositions"))[1] > 0) {
            Emulator.key(Emulator.UP);
        }
        Emulator.key(Emulator.FIRE);        // New game
        Emulator.await(24, 10000);
        assertFalse((Boolean) Emulator.get("cheatsEnabled"));
        Emulator.type("*4483#");
        assertEquals(30, Emulator.get("examBar"));
        assertEquals(30, Emulator.get("treatmentBar"));
        assertFalse((Boolean) Emulator.get("cheatUsed"));
    }

    @Test(timeout = 30000)
    public void f_stringCheckEndsWhenTheStringsFileIsMissing() throws Exception {
        Emulator.set("languageCode", "xx");   // a language with no strings file
        try {
            Emulator.type("*787#");
        } finally {
            Emulator.set("languageCode", "en");
        }
        assertEquals(REPORT, Emulator.get("checkReport"));
        Emulator.type("*787#");
    }
}
