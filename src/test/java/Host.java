import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet in MicroEmulator the way Headless does (record stores in memory), and drives
 * it with the device's key codes. The MIDlet's classes come from MicroEmulator's own loader, so
 * its fields are reached by name.
 */
public class Host {
    public static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public final MIDlet midlet;
    public final RecordStoreManager records;

    /** Starts a MIDlet under the given device locale, reusing the record stores of an earlier start. */
    public Host(String locale, RecordStoreManager records, String... jadLines) throws Exception {
        this(locale, records, J2SEDevice.class, jadLines);
    }

    public Host(String locale, RecordStoreManager records, Class<?> device, String... jadLines) throws Exception {
        Locale.setDefault(new Locale(locale));
        MIDletBridge.setCurrentMIDlet(null);
        String jad = "Solitaire.jad";
        if (jadLines.length > 0) {
            java.io.File file = java.io.File.createTempFile("solitaire", ".jad");
            file.deleteOnExit();
            List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(new java.io.File(jad).toPath()));
            lines.addAll(Arrays.asList(jadLines));
            java.nio.file.Files.write(file.toPath(), lines);
            jad = file.getPath();
        }
        Common common = (Common) field(new Headless(), "emulator");
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory",
                "--device", "org/microemu/device/large/device.xml",
                "--appclasspath", "target/classes", "--propertiesjad", jad, "JAMDATSolitaire2")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                device);
        if (records != null) {
            common.setRecordStoreManager(records);
        }
        this.records = common.getRecordStoreManager();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    public Host() throws Exception {
        this("en", null);
    }

    /** Starts the MIDlet in English, skips the intro with a key and waits for the main menu. */
    public static Host menu() throws Exception {
        return new Host().skipIntro().waitState(9);
    }

    public Host skipIntro() throws Exception {
        until("the intro", () -> (Boolean) get("initialized") && (Boolean) staticField("ResourceCanvas", "inputReady"));
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(FIRE);
        return this;
    }

    /** From the main menu: Play, then the game's digit, until its deal is laid out. */
    public Host play(int game) throws Exception {
        keys('1', '1' + game);
        return waitBoard().dealt();
    }

    /** Waits until the board has finished dealing. */
    public Host dealt() throws Exception {
        waitBoard();
        until("the deal", () -> (Integer) get("game.screenState") == 1);
        return this;
    }

    public static final int SPADE = 256, HEART = 512, CLUB = 1280, DIAMOND = 1536, UP_FACE = 12288;

    /** A face-up card of the board's encoding. */
    public static int card(int rank, int suit) {
        return rank | suit | UP_FACE;
    }

    public int[] pile(int pile) throws Exception {
        int[] cards = (int[]) ((int[][]) get("game.piles"))[pile];
        return Arrays.copyOfRange(cards, 1, 1 + ((int[]) get("game.pileSize"))[pile]);
    }

    /** Lays the cards, bottom first, on a pile through the board's fields, and refreshes its flags. */
    public Host lay(int pile, int... cards) throws Exception {
        synchronized (staticField("GameMidlet", "lock")) {
            int[] row = ((int[][]) get("game.piles"))[pile];
            System.arraycopy(cards, 0, row, 1, cards.length);
            ((int[]) get("game.pileSize"))[pile] = cards.length;
            ((int[]) get("game.visibleSize"))[pile] = cards.length;
            call("game", "layoutPile", pile, false);
            call("game", "refreshPileFlags");
        }
        return this;
    }

    /** Puts the cursor on a card and presses fire, to pick up there or to drop there. */
    public Host fire(int pile, int index) throws Exception {
        set("game.cursorPile", pile);
        set("game.cursorIndex", index);
        return keys(FIRE);
    }

    /** The next start of the MIDlet on the same record stores. */
    public Host restart() throws Exception {
        stop();
        return new Host("en", records);
    }

    public void stop() throws Exception {
        synchronized (staticField("GameMidlet", "lock")) {
            if (!(Boolean) get("destroyed")) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
        }
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for the menu to reach a state, or fails after 10 s. */
    public Host waitState(int state) throws Exception {
        until("menu state " + state, () -> get("menu") != null && (Integer) get("menu.m_state") == state
                && get("currentScreen") == get("menu") && settled());
        return this;
    }

    public Host waitBoard() throws Exception {
        until("the board", () -> get("game") != null && get("currentScreen") == get("game") && settled());
        return this;
    }

    private boolean settled() throws Exception {
        return (Boolean) staticField("GameMidlet", "commandsAllowed") && !(Boolean) get("paused")
                && get("nextScreen") == get("currentScreen");
    }

    /** Presses and releases each key, waiting until the MIDlet has handled it. */
    public Host keys(int... codes) throws Exception {
        for (int code : codes) {
            until("input", this::settled);
            // the canvas's own handlers, called at once rather than through the host's event thread
            Object canvas = get("currentScreen");
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
            waitFor("the key handled", () -> (Integer) get("queueSize") == 0);
            synchronized (staticField("GameMidlet", "lock")) {
                // the main loop handles each event while it holds this lock
            }
        }
        return this;
    }

    /** Reads a dotted path of fields from the MIDlet, e.g. "game.piles". */
    public Object get(String path) throws Exception {
        Object value = midlet;
        for (String name : path.split("\\.")) {
            value = field(value, name);
        }
        return value;
    }

    public void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? midlet : get(path.substring(0, dot));
        find(owner.getClass(), path.substring(dot + 1)).set(owner, value);
    }

    public Object call(String path, String method, Object... args) throws Exception {
        Object owner = path.isEmpty() ? midlet : get(path);
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    synchronized (staticField("GameMidlet", "lock")) {
                        return m.invoke(owner, args);
                    }
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public Object staticField(String className, String name) throws Exception {
        return find(midlet.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    public static Object field(Object owner, String name) throws Exception {
        return find(owner.getClass(), name).get(owner);
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits for a condition that is read while the main loop is between events and frames. */
    public void until(String what, Condition condition) throws Exception {
        Object lock = staticField("GameMidlet", "lock");
        waitFor(what, () -> {
            synchronized (lock) {
                return condition.holds();
            }
        });
    }

    /** The value a proxy answers for a method it has nothing to say to. */
    public static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == long.class || type == float.class) {
            return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
        }
        return null;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (NullPointerException | ClassCastException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
