/*
 * Starts a second GameMidlet beside the one Emulator boots, with the static showStartForm switched
 * on. It drives the start form by calling commandAction directly with the form's own commands. The
 * two text fields feed newGamePack and the jq entry of saveData. The first test also plays the
 * typed map to check a fresh game's setup.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The start form: off as shipped; with the flag set, a second GameMidlet asks for pack and story value. */
public class FormTest {
    static Object formMidlet(String pack, String story) throws Exception {
        Emulator.start();
        Class type = Emulator.type("Main.GameMidlet");
        java.lang.reflect.Field flag = type.getDeclaredField("showStartForm");
        flag.setAccessible(true);
        // showStartForm is static, so the change holds for every later GameMidlet in this JVM,
        // including the other test's.
        flag.setBoolean(null, true);
        Object midlet = type.getConstructor().newInstance();
        Form form = (Form) Emulator.get("Main.GameMidlet", midlet, "startForm");
        // Gives the new MIDlet 300 ms to put its form on the display before the check.
        Thread.sleep(300);
        assertTrue("the form shows " + Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).getCurrent(), Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).getCurrent() == form);
        ((TextField) form.get(0)).setString(pack);
        ((TextField) form.get(1)).setString(story);
        return midlet;
    }

    static void command(Object midlet, String name) throws Exception {
        Command command = (Command) Emulator.get("Main.GameMidlet", midlet, name);
        midlet.getClass().getMethod("commandAction", Command.class, Displayable.class)
                .invoke(midlet, command, Emulator.get("Main.GameMidlet", midlet, "startForm"));
    }

    @Test
    public void okStartsTheTypedPackAndBackDoesNothing() throws Exception {
        Object midlet = formMidlet("k1.p", "7");
        command(midlet, "backCommand");
        // Whichever test runs first, newGamePack reads k3.p before ok, since empty fields also
        // give k3.p.
        assertEquals("k3.p", Emulator.get("Main.GameMidlet", null, "newGamePack"));
        command(midlet, "okCommand");
        assertEquals("k1.p", Emulator.get("Main.GameMidlet", null, "newGamePack"));
        assertEquals("7", ((java.util.Hashtable) Emulator.get("saveData")).get("jq"));
        Emulator.press(MainMenuTest.SOFT_RIGHT); // the form hid the canvas of the test's first MIDlet, which paused the game
        assertTrue("the typed map is shown", Emulator.waitForMode(2, 20000));
        Emulator.finishScript();
        assertEquals("k1.p", Emulator.get("currentMap"));
        assertEquals("a new game's story value is the typed one", "7", ((java.util.Hashtable) Emulator.get("saveData")).get("jq"));
        assertEquals("a new game's gold", Integer.valueOf(100), Emulator.get("gold"));
        assertEquals("a new game's first pet", "guai32", Emulator.get(null, ((Object[]) Emulator.get("pets"))[0], "label"));
        assertEquals("player", Emulator.get(null, Emulator.player(), "label"));
        // Holding UP for 400 ms must lower posY, which shows that the map takes input after the
        // form.
        int y = Emulator.playerY();
        Emulator.hold(VillageTest.UP, 400);
        assertTrue("up moves the player", Emulator.playerY() < y);
    }

    @Test
    public void okWithEmptyFieldsTakesTheDefaults() throws Exception {
        Object midlet = formMidlet("", "");
        command(midlet, "okCommand");
        assertEquals("k3.p", Emulator.get("Main.GameMidlet", null, "newGamePack"));
        // An empty story field becomes "0" in saveData.
        assertEquals("0", ((java.util.Hashtable) Emulator.get("saveData")).get("jq"));
    }
}
