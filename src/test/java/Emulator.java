import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet once in MicroEmulator, as the program is run, and reaches the game's classes
 * through the MIDlet's own class loader (MicroEmulator loads them itself, so they are not the
 * test's copies).
 */
final class Emulator {

    private static ClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--propertiesjad", "program.jad", "GloftNV3M"});
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int state() throws Exception {
        return field("state");
    }

    /** Calls the static method of that name and number of arguments. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** Stops the frame loop between frames, so a test can use the game's shared reader alone. */
    static void pause() throws Exception {
        call("Board", "pauseGame");
    }

    static void resume() throws Exception {
        Object board = get("Board", "instance");
        Method m = board.getClass().getDeclaredMethod("resumeGame");
        m.setAccessible(true);
        m.invoke(board);
    }

    /** Makes an instance with the constructor of that number of arguments. */
    static Object create(String cls, Object... args) throws Exception {
        for (java.lang.reflect.Constructor c : loader.loadClass(cls).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    /** Calls the instance method of that name and number of arguments. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_5 = 53;

    /** Holds a phone key down for the milliseconds. */
    static void hold(int keyCode, int millis) throws Exception {
        Object board = get("Board", "instance");
        invoke(board, "keyPressed", keyCode);
        Thread.sleep(millis);
        invoke(board, "keyReleased", keyCode);
        Thread.sleep(300);
    }

    /** Presses and releases a phone key, as the host reports it to the canvas, a few frames apart. */
    static void press(int keyCode) throws Exception {
        Object board = get("Board", "instance");
        invoke(board, "keyPressed", keyCode);
        Thread.sleep(300);
        invoke(board, "keyReleased", keyCode);
        Thread.sleep(300);
    }

    /** Starts the game and passes the title ("Press 5 to continue") to the main menu, state 6. */
    static boolean toMainMenu() throws Exception {
        start();
        if (!reach(5)) {
            return false;
        }
        press(KEY_5);
        return reach(6);
    }

    static int field(String name) throws Exception {
        return field("Board", name).getInt(null);
    }

    /** The id of the menu entry under the cursor (the top bits of an entry are flags). */
    static int entry() throws Exception {
        return ((int[]) get("Board", "menuItems"))[field("cursor")] & 0xFFFFFFF;
    }

    /** Moves the cursor down, wrapping, to the menu entry and selects it. */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < 8 && entry() != entry; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Answers the open yes / no prompt with yes (choice 1). */
    static void answerYes() throws Exception {
        Thread.sleep(1000);
        if (field("dialogParam") != 1) {
            press(UP);
        }
        press(SELECT);
    }

    /** The phone's 176 x 220 screen as the player sees it, once two looks 300 ms apart agree. */
    static int[] screen() throws Exception {
        int[] last = null;
        for (int i = 0; i < 20; i++, Thread.sleep(300)) {
            BufferedImage image = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                    .getDeviceDisplay()).getDisplayImage()).getImage();
            int[] pixels = image.getRGB(0, 0, 176, 220, null, 0, 176);
            if (Arrays.equals(pixels, last)) {
                break;
            }
            last = pixels;
        }
        return last;
    }

    /** Waits up to 20 seconds for the frame loop to reach the state. */
    static boolean reach(int state) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (state() == state) {
                return true;
            }
        }
        return false;
    }
}
