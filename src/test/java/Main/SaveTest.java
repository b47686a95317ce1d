/*
 * Runs in name order on one game: a saves into slot two, b overwrites that slot after a confirm,
 * and c goes back to the main menu and continues from slot two. Slot labels are read from the
 * placeholders array. Gold is set to a different value before each step so the check in c shows
 * which save was loaded: 777 from b, not 555 from a or the 1 set just before leaving.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving from the system menu, and 继续游戏 on the main menu bringing the game back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, DOWN = -2;

    @BeforeClass
    public static void start() throws Exception {
        // The same setup as MenuTest: a new game with its intro script finished.
        MenuTest.start();
    }

    /** Opens the system menu's entry: 0 save, 1 load, 4 back to the main menu. */
    static void system(int entry) throws Exception {
        // Any running script is finished first so soft-left reaches the game menu, whose entry 6
        // is the system menu.
        Emulator.finishScript();
        MenuTest.open(6);
        for (int i = 0; i < entry; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
    }

    static String[] slots() throws Exception {
        return (String[]) Emulator.get("placeholders");
    }

    @Test
    public void a_aGameSavedInSlotTwoShowsItsLabel() throws Exception {
        Emulator.set("gold", Integer.valueOf(555));
        system(0);
        assertTrue(((Boolean) Emulator.get("overwriteMode")).booleanValue());
        // One DOWN picks slot two (index 1), so slot one must still read as empty afterwards.
        Emulator.press(DOWN);
        Emulator.press(SOFT_LEFT);
        assertEquals("保存成功", Emulator.get("message"));
        assertEquals("存档二", slots()[1]);
        assertEquals("空", slots()[0]);
    }

    @Test
    public void b_aUsedSlotAsksBeforeItIsOverwritten() throws Exception {
        Emulator.set("gold", Integer.valueOf(777));
        // There is no system(0) call here, so b starts from the screens a left open.
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(SOFT_LEFT);
        assertTrue("asks", ((Boolean) Emulator.get("confirmOverwrite")).booleanValue());
        // Refusing the overwrite with soft-right must leave the save screen open for the save that
        // follows.
        Emulator.press(SOFT_RIGHT);
        assertTrue(((Boolean) Emulator.get("overwriteMode")).booleanValue());
        Emulator.press(SOFT_LEFT);
        Emulator.press(SOFT_LEFT);
        assertEquals("保存成功", Emulator.get("message"));
        // Waits for the success message to go away so MenuTest.close can back out of the menus.
        assertTrue(Emulator.waitFor("messageShown", Boolean.FALSE, 3000));
        MenuTest.close();
    }

    @Test
    public void c_continueOnSlotTwoBringsTheGameBack() throws Exception {
        Emulator.set("gold", Integer.valueOf(1));
        // The player is moved to tile (3, 3) after the save, so an x other than 3 * 16 + 8 = 56
        // after loading shows the saved position was restored.
        VillageTest.placePlayer(3, 3);
        system(4);
        Emulator.press(SOFT_LEFT);
        assertTrue(Emulator.waitForMode(8, 5000));
        MainMenuTest.goTo(1);
        Emulator.press(FIRE);
        // After two UP presses (-1) the selected slot is an empty one, and loading it must keep
        // the main menu (mode 8).
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(SOFT_LEFT);
        assertEquals("an empty slot stays", Integer.valueOf(8), Integer.valueOf(Emulator.mode()));
        Emulator.press(DOWN);
        Emulator.press(SOFT_LEFT);
        // Mode 2 is the map, reached once slot two has loaded.
        assertTrue(Emulator.waitForMode(2, 20000));
        assertEquals(Integer.valueOf(777), Emulator.get("gold"));
        assertEquals("k3.p", Emulator.get("currentMap"));
        assertTrue("the position", Emulator.playerX() != 3 * 16 + 8);
    }
}
