import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the real MIDlet in MicroEmulator inside the test JVM (one game per JVM: the game keeps its
 * state in static fields), sends keys through its canvas and reads its state.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static GameCanvas canvas;
    /** What MicroEmulator logs, platform requests among it. */
    static final StringBuffer log = new StringBuffer();

    /** Starts the game with the attributes of a JAD under src/test/resources, once per JVM. */
    static void start(String jad) throws Exception {
        if (midlet != null) {
            return;
        }
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128",
                "--propertiesjad", "src/test/resources/" + jad, "AppTHQpeve"});
        for (int i = 0; i < 500 && canvas == null; i++) {
            Thread.sleep(20);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && MIDletBridge.getMIDletContext(m) != null && Display.getDisplay(m).getCurrent() instanceof GameCanvas) {
                midlet = m;
                canvas = (GameCanvas) Display.getDisplay(m).getCurrent();
            }
        }
        if (canvas == null) {
            throw new IllegalStateException("the game did not show its canvas");
        }
    }

    /** Starts the game and waits until it is in the given state. */
    static void startIn(String jad, int state) throws Exception {
        start(jad);
        await(state, 20000);
    }

    static void key(int code) throws InterruptedException {
        canvas.keyPressed(code);
        Thread.sleep(90);
        canvas.keyReleased(code);
        Thread.sleep(150);
    }

    /** Keys for a cheat or debug code such as "*787#". */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    static int state() throws Exception {
        return ((Integer) get("currentState")).intValue();
    }

    /** Waits until the game is in the given state; fails after the timeout. */
    static void await(int state, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", expected " + state);
            }
            Thread.sleep(30);
        }
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = AppTHQpeve.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static method of the game by name, under the game's lock. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : AppTHQpeve.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                synchronized (get("lock")) {
                    return m.invoke(midlet, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Record 1 of a record store (empty for an empty record), or null when there is no store. */
    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecordSize(1) == 0 ? new byte[0] : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception none) {
            return null;
        }
    }

    /** What MicroEmulator's 128 x 128 screen shows. */
    static int[] screen() {
        Image img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] px = new int[128 * 128];
        img.getRGB(px, 0, 128, 0, 0, 128, 128);
        return px;
    }

    /** Waits up to 2 s for the game to ask the device to open the URL; false if it never does. */
    static boolean platformRequested(String url) throws InterruptedException {
        for (int i = 0; i < 40 && log.indexOf("following URL: " + url) < 0; i++) {
            Thread.sleep(50);
        }
        return log.indexOf("following URL: " + url) >= 0;
    }

    /** Paints the whole canvas anew into an image of the canvas size. */
    static int[] paint() throws Exception {
        int w = canvas.getWidth(), h = canvas.getHeight();
        Image img = Image.createImage(w, h);
        synchronized (get("lock")) {
            call("requestRepaint", Boolean.TRUE);
            canvas.paint(img.getGraphics());
        }
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }
}
