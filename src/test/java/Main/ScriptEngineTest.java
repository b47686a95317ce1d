/*
 * Builds a ScriptEngine from one script whose commands are separated by ^ and whose arguments are
 * separated by |. Assigning it to the battle field lets the game's own loop run it. Progress is
 * followed through the keys stored in saveData, the lastCommand field, and the engine's finished
 * flag. Each test restarts the emulator and waits for the main menu, so the two scripts run on
 * fresh games.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The script engine's branches, run by the game's own loop (updateMode steps FightScene.battle). */
public class ScriptEngineTest {
    static Hashtable saved() throws Exception {
        return (Hashtable) Emulator.get("saveData");
    }

    @Test
    public void conditionsSkipToTheirEndEndJumpsOutAndAKeyWaitHoldsUntilItsKey() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForMode(8, 15000));
        // In order: n is set to 5; n>=5 holds, so a is set; n!=5 fails, so b's block is skipped to
        // its 6; m was never saved, so e's block is skipped; then come the key wait, c, code 15,
        // and d, which must never be set.
        String script = "7|n=5^5|n>=5^7|a=1^6^5|n!=5^7|b=1^6^5|m=1^7|e=1^6^51|49|按1键继续^7|c=1^15^7|d=1";
        Object engine = Emulator.type("Main.ScriptEngine").getConstructor(byte[][].class, String[].class)
                .newInstance(new byte[][] {script.getBytes("UTF-8")}, new String[] {"test"});
        // The constructor takes one byte array per script, in UTF-8, and a matching array of
        // names.
        Emulator.set("battle", engine);

        assertTrue("the wait is reached", Emulator.waitFor("lastCommand", "49", 3000));
        assertEquals("a true two-character test runs its block", "1", saved().get("a"));
        assertNull("a false test skips to its end", saved().get("b"));
        assertNull("an unsaved key counts as false", saved().get("e"));

        // 50 is the code of the 2 key, not the awaited 1 key (49).
        Emulator.press(50);
        assertEquals("another key shows the hint", "按1键继续", Emulator.get("message"));
        assertNull("and does not release the wait", saved().get("c"));

        Emulator.press(49);
        assertTrue(Emulator.waitFor("Main.ScriptEngine", "finished", Boolean.TRUE, 3000));
        assertEquals("its key releases it", "1", saved().get("c"));
        assertNull("15 ends the script", saved().get("d"));
        assertFalse(saved().containsKey("d"));
    }

    @Test
    public void theEndInstructionFinishesTheScript() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForMode(8, 15000));
        Object engine = Emulator.type("Main.ScriptEngine").getConstructor(byte[][].class, String[].class)
                .newInstance(new byte[][] {"7|g=1^47^7|h=1".getBytes("UTF-8")}, new String[] {"test"});
        Emulator.set("battle", engine);

        // Polls for g at most 150 times, 20 ms apart, about three seconds in all.
        for (int i = 0; i < 150 && saved().get("g") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("the script runs up to the end", "1", saved().get("g"));
        assertTrue("47 finishes the script", Emulator.waitFor("Main.ScriptEngine", "finished", Boolean.TRUE, 3000));
        assertNull("and skips the rest", saved().get("h"));
    }
}
