/*
 * Boots the game once in a headless MicroEmulator and gives tests reflective reach into it. Fields
 * are looked up through the game's own class loader, key events go to the device display, and
 * polling helpers wait for fields to take expected values. start must run before any other method,
 * since type, press and the rest use the loader and midlet it sets. Instance fields that are asked
 * for without a target are read from the scene that GameCanvas runs.
 */
package Main;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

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
        // loader doubles as the started marker, so later calls return at once and every test class
        // in the JVM shares one MIDlet.
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320", "Main.GameMidlet"});
            // Polls up to 200 times at 50 ms for the MIDlet; if it never appears, getClass below
            // throws a NullPointerException.
            for (int i = 0; i < 200 && midlet == null; i++) {
                midlet = MIDletBridge.getCurrentMIDlet();
                Thread.sleep(50);
            }
            loader = midlet.getClass().getClassLoader();
        }
    }

    static Class type(String name) throws Exception {
        // Loading through the MIDlet's loader matters: the test's own loader would define separate
        // copies of the classes, with separate statics.
        return Class.forName(name, true, loader);
    }

    static Object get(String field) throws Exception {
        return get("Main.FightScene", null, field);
    }

    /** A static field, or an instance field of the running scene (GameCanvas.game). */
    static Object get(String className, Object target, String field) throws Exception {
        Class c = target == null ? type(className) : target.getClass();
        Field f = findField(c, field);
        f.setAccessible(true);
        // An instance field asked for without a target is read from the running scene, so get
        // works for FightScene fields whether they are static or not.
        if (target == null && !Modifier.isStatic(f.getModifiers())) {
            target = scene();
        }
        return f.get(target);
    }

    /** The scene GameCanvas runs (GameCanvas.game). */
    static Object scene() throws Exception {
        return get("Main.GameCanvas", get("Main.GameCanvas", null, "instance"), "game");
    }

    static void set(String field, Object value) throws Exception {
        Field f = findField(type("Main.FightScene"), field);
        f.setAccessible(true);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : scene(), value);
    }

    /** A field of the given object, or a static one of the class when target is null. */
    static void set(String className, Object target, String field, Object value) throws Exception {
        Field f = findField(target == null ? type(className) : target.getClass(), field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Field findField(Class c, String field) throws NoSuchFieldException {
        // Walks up the superclasses, since getDeclaredField only sees a class's own fields;
        // private inherited fields are found this way.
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
        // down has already waited for inputEnabled and slept 150 ms; after the release, 100 ms
        // more lets the game react.
        access().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Presses a key and waits a few frames, without releasing it. */
    static void down(int keyCode) throws Exception {
        // The result of the wait is ignored, so after 2 s the key is sent even if input never
        // became enabled.
        waitFor("inputEnabled", Boolean.TRUE, 2000);
        access().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
    }

    /** Holds a key down for a while, as a player walking does, then lets it go. */
    static void hold(int keyCode, long millis) throws Exception {
        waitFor("inputEnabled", Boolean.TRUE, 2000);
        access().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        access().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Presses fire until the running script has finished and no panel is open on the map. */
    static void finishScript() throws Exception {
        // Up to 40 fire presses (key -5), each taking at least 550 ms with the sleeps. The loop
        // stops once the script engine is finished, no dialog is open and the mode is 2.
        for (int i = 0; i < 40 && !(Boolean.TRUE.equals(get("Main.ScriptEngine", null, "finished"))
                && Integer.valueOf(-1).equals(get("activeDialog")) && mode() == 2); i++) {
            press(-5);
            Thread.sleep(300);
        }
    }

    static Object player() throws Exception {
        Object[] actors = (Object[]) get("actors");
        return actors[((Integer) get("playerIndex")).intValue()];
    }

    static int playerX() throws Exception {
        return ((Integer) get(null, player(), "posX")).intValue();
    }

    static int playerY() throws Exception {
        return ((Integer) get(null, player(), "posY")).intValue();
    }

    /** Waits until the FightScene static equals the value; returns whether it did in time. */
    static boolean waitFor(String field, Object value, long millis) throws Exception {
        return waitFor("Main.FightScene", field, value, millis);
    }

    static boolean waitFor(String className, String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The expected value's equals is called, so a null field counts as unequal, while a
            // null value throws.
            if (value.equals(get(className, null, field))) {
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
