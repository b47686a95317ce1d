/*
 * Checks the touch layout. After layoutMode is set to 2 and sizeChanged reports a 640 by 360
 * canvas, pointer presses at fixed spots step the main-menu cursor the way the arrow keys do.
 * After the size switches to 240 by 320 portrait, a press no longer moves the cursor. The cursor
 * is read through MainMenuTest.cursor, so the main menu (mode 8) must be on screen first.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Layout 2 (touch, 640x360): pointer presses map to keys; a portrait screen is refused. */
public class LayoutTest {
    /**
     * sizeChanged is not public, so it is found with getDeclaredMethod and opened with
     * setAccessible before the call; the canvas is the singleton that getInstance returns on the
     * class the Emulator loads.
     */
    static void resize(int width, int height) throws Exception {
        Object canvas = Emulator.type("Main.GameCanvas").getMethod("getInstance").invoke(null);
        Method sizeChanged = canvas.getClass().getDeclaredMethod("sizeChanged", int.class, int.class);
        sizeChanged.setAccessible(true);
        sizeChanged.invoke(canvas, Integer.valueOf(width), Integer.valueOf(height));
    }

    /**
     * Waits up to 2000 ms for inputEnabled before pressing, then sleeps after the press and after
     * the release so the game loop sees them as two separate events.
     */
    static void touch(int x, int y) throws Exception {
        Emulator.waitFor("inputEnabled", Boolean.TRUE, 2000);
        Emulator.access().getDisplayAccess().pointerPressed(x, y);
        Thread.sleep(150);
        Emulator.access().getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(100);
    }

    @Test
    public void touchButtonsActAsKeysAndPortraitIsRefused() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForMode(8, 15000));
        Emulator.set("layoutMode", Byte.valueOf((byte) 2));
        resize(640, 360);
        int cursor = MainMenuTest.cursor();
        // The right-arrow spot moves the cursor one entry, with (cursor + 1) % 6 wrapping, so from
        // entry 5 it lands on 0.
        touch(150, 165);
        assertEquals("the right-arrow button", (cursor + 1) % 6, MainMenuTest.cursor());
        touch(30, 170);
        assertEquals("the left-arrow button", cursor, MainMenuTest.cursor());

        resize(240, 320);
        // Only a press, with no release and no wait for input: in portrait it must not be acted
        // on, and the 300 ms sleep gives the loop time to show that it ignored it.
        Emulator.access().getDisplayAccess().pointerPressed(150, 165);
        Thread.sleep(300);
        assertEquals("no game step runs in portrait", cursor, MainMenuTest.cursor());
    }
}
