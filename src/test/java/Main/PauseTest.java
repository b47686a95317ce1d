/*
 * Checks that pauseApp on the application and hideNotify on the canvas both set gamePaused, that
 * while paused only soft-right is acted on, and that the main menu takes keys again after
 * resuming. start waits for the main menu so the cursor can show whether a key got through.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hiding the game pauses it; the pause screen's soft-right resumes it. */
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForMode(8, 15000));
    }

    @Test
    public void pauseAppPausesAndSoftRightResumes() throws Exception {
        Emulator.access().pauseApp();
        assertTrue(MainMenuTest.flag("gamePaused"));
        // RIGHT would move the menu cursor if it reached the menu; here it must leave the game
        // paused.
        Emulator.press(MainMenuTest.RIGHT);
        assertTrue("other keys leave it paused", MainMenuTest.flag("gamePaused"));
        int cursor = MainMenuTest.cursor();
        Emulator.press(MainMenuTest.SOFT_RIGHT);
        assertFalse(MainMenuTest.flag("gamePaused"));
        Emulator.press(MainMenuTest.RIGHT);
        // The first key after resuming is not swallowed: the cursor moves by one and wraps at six.
        assertEquals("the menu takes keys again", (cursor + 1) % 6, MainMenuTest.cursor());
    }

    @Test
    public void hidingTheCanvasPausesTheGame() throws Exception {
        // hideNotify is called directly, as the MIDP platform calls it on a Canvas that leaves the
        // screen.
        Object canvas = Emulator.type("Main.GameCanvas").getMethod("getInstance").invoke(null);
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertTrue(MainMenuTest.flag("gamePaused"));
        Emulator.press(MainMenuTest.SOFT_RIGHT);
        assertFalse(MainMenuTest.flag("gamePaused"));
    }
}
