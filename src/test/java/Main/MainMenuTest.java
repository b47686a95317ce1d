/*
 * Drives the main menu (mode 8) with key codes through Emulator.press and reads its state back by
 * field name. It covers the cursor over six entries, the sound, help and about panels, and the
 * exit prompt. start runs once for the class, so all tests share one running game, and each test
 * first moves the cursor with goTo rather than assume where it is. cursor, goTo, flag and the key
 * constants are reused by the other test classes.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's entries, driven by keys through GameCanvas as a player would. */
public class MainMenuTest {
    /**
     * Negative values are the device key codes the game reads for fire, the two soft keys and the
     * arrows.
     */
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForMode(8, 15000));
    }

    static int cursor() throws Exception {
        return ((Integer) Emulator.get("menuCursor")).intValue();
    }

    static void goTo(int entry) throws Exception {
        // At most six presses, one full turn of the menu, so an entry the cursor never reaches
        // fails the assert below instead of looping forever.
        for (int i = 0; i < 6 && cursor() != entry; i++) {
            Emulator.press(RIGHT);
        }
        assertEquals(entry, cursor());
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Emulator.get(name)).booleanValue();
    }

    @Test
    public void leftAndRightCycleThroughTheSixEntries() throws Exception {
        goTo(0);
        Emulator.press(LEFT);
        assertEquals(5, cursor());
        Emulator.press(RIGHT);
        assertEquals(0, cursor());
        Emulator.press(RIGHT);
        assertEquals(1, cursor());
    }

    @Test
    public void keySevenLeavesTheGoldAlone() throws Exception {
        Object gold = Emulator.get("gold");
        // 55 is the key code of the 7 number key, the ASCII value of '7'; the gold must be the
        // same object value before and after.
        Emulator.press(55);
        assertEquals(gold, Emulator.get("gold"));
    }

    @Test
    public void soundDialogTurnsTheMusicOnAndOff() throws Exception {
        goTo(2);
        Emulator.press(FIRE);
        assertTrue(flag("musicMenuOpen"));
        // Soft-right in the sound panel closes it with the music off and the first MIDI player
        // slot empty; soft-left after reopening it closes it with the music on and the slot filled
        // again.
        Emulator.press(SOFT_RIGHT);
        assertFalse(flag("musicMenuOpen"));
        assertFalse(flag("musicOn"));
        assertNull(players()[0]);
        Emulator.press(FIRE);
        Emulator.press(SOFT_LEFT);
        assertFalse(flag("musicMenuOpen"));
        assertTrue(flag("musicOn"));
        assertNotNull(players()[0]);
    }

    static String shownText() throws Exception {
        // Reads the first entry of the static debugLines array in GameUtil, which holds the text
        // of the open panel.
        return ((String[]) Emulator.get("game.render.GameUtil", null, "debugLines"))[0];
    }

    static Object[] players() throws Exception {
        return (Object[]) Emulator.get("Main.MidiPlayer", null, "players");
    }

    @Test
    public void helpShowsItsTextAndClosesOnAKey() throws Exception {
        goTo(3);
        Emulator.press(FIRE);
        assertTrue(flag("helpOpen"));
        assertTrue(shownText().startsWith("游戏设计"));
        // The pause shows that help is not closed by time alone, only by a key.
        Thread.sleep(200);
        assertTrue("help stays open until a key", flag("helpOpen"));
        Emulator.press(SOFT_RIGHT);
        assertFalse(flag("helpOpen"));
        // Closing help leaves the game in the main menu, mode 8.
        assertEquals(8, Emulator.mode());
    }

    @Test
    public void aboutShowsItsTextAndClosesOnAKey() throws Exception {
        goTo(4);
        Emulator.press(FIRE);
        // The about panel is tracked by resetPending, and a single FIRE clears it.
        assertTrue(flag("resetPending"));
        assertTrue(shownText().startsWith("游戏关于"));
        Emulator.press(FIRE);
        assertFalse(flag("resetPending"));
    }

    @Test
    public void theExitPromptAfterHelpShowsItsOwnQuestion() throws Exception {
        // Help is opened and closed first, so the exit prompt must replace the help text in
        // debugLines with its own question.
        goTo(3);
        Emulator.press(FIRE);
        Emulator.press(SOFT_RIGHT);
        goTo(5);
        Emulator.press(FIRE);
        assertTrue(flag("showExitDialog"));
        assertEquals("确定退出？", shownText());
        Emulator.press(SOFT_RIGHT);
        assertFalse(flag("showExitDialog"));
    }
}
