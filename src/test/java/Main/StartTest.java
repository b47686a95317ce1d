/*
 * Starts the game and checks that it is in splash mode 12 right after start, then reaches the main
 * menu's mode 8 within 15 seconds.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashGivesWayToMainMenu() throws Exception {
        Emulator.start();
        assertEquals("splash", 12, Emulator.mode());
        assertTrue("splash (12) then main menu (8)", Emulator.waitForMode(8, 15000));
        assertEquals(8, Emulator.mode());
    }
}
