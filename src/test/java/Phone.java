import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts CMIDlet in MicroEmulator without a window, as org.microemu.app.Headless does, so the game
 * classes are loaded and rewritten by the emulator. Keys go in through the display, state is read
 * from the game's classes and the screen from the emulator's display image.
 */
public final class Phone {
    /**
     * Key codes as Keys.bitOf maps them: -1 to -4 the arrows, -5 fire, -6 and -7 the soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * All waits assume 80 ms per game frame.
     */
    public static final int FRAME_MS = 80;

    // The emulator keeps the context of the first start in statics, so every start shares one.
    private static final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private static final InputMethod input = new J2SEInputMethod();
    private static final FontManager fonts = new J2SEFontManager();
    /**
     * A one-slot array, because the context must exist before the display that is built from it.
     */
    private static final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
    private static final EmulatorContext context = new EmulatorContext() {
        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) {
            // Resources load through the running MIDlet's class, so they come from the emulator's
            // class loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };
    static {
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
    }
    public final MIDlet midlet;
    private final ClassLoader loader;

    public Phone() throws Exception {
        Common emulator = new Common(context);
        // Record stores are kept in memory, not on disk.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "CMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Game classes must be reached through this loader; they are the classes the emulator
        // runs, not the test's own copies.
        loader = midlet.getClass().getClassLoader();
    }

    private Field field(String cls, String name) throws Exception {
        // Class.forName with true initializes the class, so a first read can run its static
        // initializer.
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class, such as get("Game", "state"). */
    public Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public long getLong(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).longValue();
    }

    public void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** A field of an object of the game, such as the player. */
    public static Object of(Object obj, String name) throws Exception {
        // Walks up the superclasses, so fields of Actor, such as velY, are found on the player.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static int intOf(Object obj, String name) throws Exception {
        return ((Number) of(obj, name)).intValue();
    }

    private DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void down(int keyCode) {
        displayAccess().keyPressed(keyCode);
    }

    public void up(int keyCode) {
        displayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key; the game sees the press in its next frame. */
    public void press(int keyCode) throws Exception {
        down(keyCode);
        up(keyCode);
        // Down and up at once still count, because Keys holds the press until the next frame; two
        // frames let the game act on it.
        frames(2);
    }

    public void hold(int keyCode, int frames) throws Exception {
        down(keyCode);
        frames(frames);
        up(keyCode);
    }

    public void frames(int n) throws InterruptedException {
        // Sleeps n frames plus 20 ms of slack; nothing synchronizes it with the game loop.
        Thread.sleep((long) n * FRAME_MS + 20);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to the given number of frames for the check to hold. */
    public boolean waitFor(int frames, Check check) throws Exception {
        // Allows 500 ms beyond the frames, polls every 20 ms and checks once more after the
        // deadline.
        long end = System.currentTimeMillis() + (long) frames * FRAME_MS + 500;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) return true;
            Thread.sleep(20);
        }
        return check.ok();
    }

    public boolean waitForState(int frames, int state) throws Exception {
        return waitFor(frames, () -> getInt("Game", "state") == state);
    }

    /** The phone's screen as it was last painted, taken while the game does not draw. */
    public BufferedImage screen() throws Exception {
        // Copies while Game.painting is false and checks again afterwards; after 100 tries of 1 ms
        // it returns the last copy as it stands.
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100; i++) {
            if (!(Boolean) get("Game", "painting")) {
                copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
                if (!(Boolean) get("Game", "painting")) break;
            }
            Thread.sleep(1);
        }
        return copy;
    }

    public int pixel(int x, int y) throws Exception {
        // Drops alpha so colours compare as 0xRRGGBB.
        return screen().getRGB(x, y) & 0xffffff;
    }

    /**
     * Loads a chapter through the main menu's chapter list (Continue), as if chapters up to it had
     * been played, and skips its story.
     */
    public void startChapter(int chapter) throws Exception {
        if (!waitForState(60, 3)) throw new AssertionError("no main menu");
        set("Game", "progress", chapter);
        set("Game", "noSave", false);
        // With noSave false, one down reaches Continue (entry 1), whose list holds chapters up to
        // progress.
        press(DOWN);
        press(FIRE);
        for (int i = 0; i < chapter; i++) press(DOWN);
        press(FIRE);
        // The story (17) shows once the chapter has loaded; the left soft key skips it to play
        // (6).
        if (!waitForState(80, 17)) throw new AssertionError("chapter " + chapter + " did not load");
        press(LEFT_SOFT);
        if (!waitForState(10, 6)) throw new AssertionError("chapter " + chapter + " did not start");
    }

    public Object player() throws Exception {
        return get("World", "player");
    }

    /** Puts the player at a place (feet in pixels) and the camera over it, as after walking there. */
    public void teleport(int x, int y) throws Exception {
        Object player = player();
        setOf(player, "x", x << 8);
        setOf(player, "y", y << 8);
        set("World", "cameraX", Math.max(0, Math.min(x - 88, getInt("TileMap", "width") - 177)));
        set("World", "cameraY", Math.max(0, Math.min(y - 144, getInt("TileMap", "height") - 209)));
        frames(2);
    }

    public static void setOf(Object obj, String name, Object value) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(obj, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The first active actor of a type, or null. */
    public Object actor(int type) throws Exception {
        Object[] actors = (Object[]) get("World", "actors");
        int[] next = (int[]) get("World", "nextSlot");
        // Follows World's active list from activeHead through nextSlot until a negative index.
        for (int i = getInt("World", "activeHead"); i >= 0; i = next[i])
            if (intOf(actors[i], "type") == type) return actors[i];
        return null;
    }

    /** Pages through a checkpoint's dialog with the fire key until the game goes on. */
    public void talk() throws Exception {
        // State 14 is the dialog; gives up after 40 presses.
        for (int i = 0; i < 40 && getInt("Game", "state") == 14; i++) press(FIRE);
    }

    /** Calls a static method of a game class, with the game paused. */
    public Object call(String cls, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : Class.forName(cls, true, loader).getDeclaredMethods()) {
            // Takes the first method with a matching name and argument count; overloads with equal
            // counts are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Ends the game loop the way the Exit entry does. */
    public void close() throws Exception {
        set("Game", "state", -2);
        // Gives the loop time to see the state and stop before the next test starts another Phone.
        Thread.sleep(300);
    }
}
