/*
 * Checks the main menu's exit item. Fire opens a confirmation, and soft-right closes it with the
 * same MIDlet still current and mode 8 kept. A second fire and then soft-left must end the MIDlet.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu asks first; it runs in a JVM of its own, as it ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksAndEndsTheMidletOnlyWhenConfirmed() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForMode(8, 15000));
        MainMenuTest.goTo(5);
        Emulator.press(MainMenuTest.FIRE);
        assertTrue(MainMenuTest.flag("showExitDialog"));
        Emulator.press(MainMenuTest.SOFT_RIGHT);
        assertFalse("soft-right declines", MainMenuTest.flag("showExitDialog"));
        assertSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(8, Emulator.mode());

        Emulator.press(MainMenuTest.FIRE);
        // Only the key press is sent; 300 ms later the current MIDlet must differ from the one
        // start found.
        Emulator.down(MainMenuTest.SOFT_LEFT);
        Thread.sleep(300);
        assertNotSame("the MIDlet has ended", Emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
