package Main;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator once per test JVM. The game's classes are the ones that
 * MicroEmulator's MIDlet class loader defined, so their statics are reached through it.
 */
final class Emulator {
    private static ClassLoader loader;
    static MIDlet midlet;

    static synchronized void start() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320", "Main.GameMidlet"});
            for (int i = 0; i < 200 && midlet == null; i++) {
                midlet = MIDletBridge.getCurrentMIDlet();
                Thread.sleep(50);
            }
            loader = midlet.getClass().getClassLoader();
        }
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Object get(String field) throws Exception {
        return get("Main.FightScene", null, field);
    }

    static Object get(String className, Object target, String field) throws Exception {
        Class c = target == null ? type(className) : target.getClass();
        Field f = findField(c, field);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(String field, Object value) throws Exception {
        Field f = findField(type("Main.FightScene"), field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Field findField(Class c, String field) throws NoSuchFieldException {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    static int mode() throws Exception {
        return ((Integer) get("gameMode")).intValue();
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Presses and releases a key on the device's display, which hands it to GameCanvas. */
    static void press(int keyCode) throws Exception {
        down(keyCode);
        access().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Presses a key and waits a few frames, without releasing it. */
    static void down(int keyCode) throws Exception {
        waitFor("inputEnabled", Boolean.TRUE, 2000);
        access().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the FightScene static equals the value; returns whether it did in time. */
    static boolean waitFor(String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (value.equals(get(field))) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static boolean waitForMode(int mode, long millis) throws Exception {
        return waitFor("gameMode", Integer.valueOf(mode), millis);
    }
}
