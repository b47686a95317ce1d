/*
 * Continues from the training ground that BattleTest reaches and makes three trips on the big map,
 * in name order. Where a destination needs it, the story value is set first. travel opens the big
 * map from the sign at (11, 18), steps right until mapIndex matches and confirms with key -6. Each
 * trip expects mode 2 on its arrival map, and c_ ends in mode 8.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The big map's later destinations: a timed task, a CG screen and the way back to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    static final int FIRE = -5, SOFT_RIGHT = -7, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        BattleTest.toTheTrainingGround();
    }

    /** Sets the story value the big map's gates read. */
    static void story(String jq) throws Exception {
        ((Hashtable) Emulator.get("saveData")).put("jq", jq);
    }

    /** Opens the big map at the sign and loads destination n. */
    static void travel(int destination, String map) throws Exception {
        VillageTest.choose(11, 18, 0);
        assertTrue("the big map", Emulator.waitForMode(5, 3000));
        // At most six RIGHT presses; if mapIndex never matches, the currentMap check below fails.
        for (int i = 0; i < 6 && !Integer.valueOf(destination).equals(Emulator.get("mapIndex")); i++) {
            Emulator.press(RIGHT);
        }
        Emulator.press(-6);
        assertTrue(Emulator.waitForMode(2, 10000));
        assertEquals(map, Emulator.get("currentMap"));
    }

    @Test
    public void a_aTimedTaskRunsOutAndLoadsItsPack() throws Exception {
        story("9");
        travel(1, "l5.p");
        VillageTest.choose(5, 14, 0);
        assertTrue("the clock runs", Emulator.waitFor("taskTimerRunning", Boolean.TRUE, 3000));
        int before = ((Integer) Emulator.get("taskElapsed")).intValue();
        Thread.sleep(2500);
        assertTrue("it counts seconds", ((Integer) Emulator.get("taskElapsed")).intValue() > before);
        // taskElapsed is set straight to 30 instead of waiting the time out, after which the
        // task's pack must load as currentMap.
        Emulator.set("taskElapsed", Integer.valueOf(30));
        assertTrue(Emulator.waitFor("currentMap", "task100.pak", 10000));
        assertTrue("and stops", Emulator.waitFor("taskTimerRunning", Boolean.FALSE, 3000));
    }

    @Test
    public void b_aCgScreenShowsAndTheBackKeySkipsIt() throws Exception {
        // Waits for map mode after a_'s pack has loaded, before travelling again.
        assertTrue(Emulator.waitForMode(2, 10000));
        story("45");
        travel(2, "o0.p");
        VillageTest.talkTo(5, 14);
        Emulator.press(FIRE);
        assertTrue("the CG screen", Emulator.waitForMode(7, 3000));
        Emulator.press(SOFT_RIGHT);
        assertTrue("skipped", Emulator.waitForMode(2, 3000));
    }

    @Test
    public void c_theFarewellGoesBackToTheMainMenu() throws Exception {
        travel(3, "p0.p");
        VillageTest.choose(5, 14, 0);
        assertTrue(Emulator.waitForMode(8, 5000));
    }
}
