/*
 * Plays one new game in name order, since each test starts where the last one left the player: on
 * the village map k3.p, then on k1.p and l0.p. newGame starts the emulator, picks entry 0 of the
 * main menu and waits for map mode 2; MenuTest, RulesTest and SaveTest reuse it for their setup.
 * Positions are 16-pixel tiles, with posX and posY at the tile centre, col * 16 + 8. talk, talkTo
 * and choose wait on activeDialog, 4 for the dialogue panel and 3 for a choice. finishScript is
 * called before the player is moved.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game in the village (k3.p), played in order: the tables and the map load, the player
 * walks, talks, is stopped by walls, water and ledges, rides, and leaves by the gate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {
    /**
     * RIDE is 48, the code of the 0 number key.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, RIDE = 48;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForMode(8, 15000));
        MainMenuTest.goTo(0);
        Emulator.press(FIRE);
        assertTrue("the first map is shown", Emulator.waitForMode(2, 20000));
    }

    /** Puts the player on a tile of the map, as the setup script's placement does. */
    static void placePlayer(int col, int row) throws Exception {
        Object player = Emulator.player();
        // The position is set to the tile centre, so column 10 gives x = 10 * 16 + 8 = 168.
        player.getClass().getField("posX").setInt(player, col * 16 + 8);
        player.getClass().getField("posY").setInt(player, row * 16 + 8);
        // The sleep gives the game loop time to pick up the new position.
        Thread.sleep(200);
    }

    /** Fire next to someone: waits for the dialogue panel (4) or the choice (3) to open. */
    static void talk(int dialog) throws Exception {
        Emulator.press(FIRE);
        // Fails if the expected dialog has not opened within three seconds.
        assertTrue(Emulator.waitFor("activeDialog", Integer.valueOf(dialog), 3000));
    }

    /** Fire facing the person at (col, row), from the tile south of them. */
    static void talkTo(int col, int row) throws Exception {
        Emulator.finishScript();
        placePlayer(col, row + 1);
        Emulator.press(UP);
        talk(4);
    }

    /** Talks to the person at (col, row) and picks entry n of the choice they offer. */
    static void choose(int col, int row, int n) throws Exception {
        talkTo(col, row);
        // The dialogue panel must give way to the choice (3) before DOWN moves through it; entry 0
        // needs no presses.
        talk(3);
        for (int i = 0; i < n; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
    }

    static String dialogueText() throws Exception {
        // dialogueText is a char array; it is turned into a String for the prefix checks.
        return new String((char[]) Emulator.get("dialogueText"));
    }

    static String saved(String key) throws Exception {
        return (String) ((java.util.Hashtable) Emulator.get("saveData")).get(key);
    }

    @Test
    public void a_newGameLoadsTheTablesAndTheFirstMap() throws Exception {
        assertEquals("k3.p", Emulator.get("currentMap"));
        assertEquals(Integer.valueOf(100), Emulator.get("gold"));
        String[][] items = (String[][]) Emulator.get("Main.GameData", null, "ITEM_TABLE");
        assertNotNull("item3.t loaded", items[0][0]);
        Object[] pets = (Object[]) Emulator.get("pets");
        assertEquals("guai32", Emulator.get(null, pets[0], "label"));
        // Counts the actors labelled player, so a setup script that ran twice would show as 2.
        int players = 0;
        for (Object actor : (Object[]) Emulator.get("actors")) {
            players += "player".equals(Emulator.get(null, actor, "label")) ? 1 : 0;
        }
        assertEquals("the setup script ran once", 1, players);
    }

    @Test
    public void b_theIntroDialogueWaitsForFire() throws Exception {
        // Allows up to 8 s for the intro dialogue; 500 ms later it must still be open, and only
        // after finishScript must jq read 1.
        assertTrue(Emulator.waitFor("activeDialog", Integer.valueOf(4), 8000));
        Thread.sleep(500);
        assertEquals("still waiting", Integer.valueOf(4), Emulator.get("activeDialog"));
        Emulator.finishScript();
        assertEquals("1", saved("jq"));
    }

    @Test
    public void c_arrowKeysWalkAndTheCameraFollows() throws Exception {
        int y = Emulator.playerY();
        Object camera = Emulator.get("hero");
        // The camera is the hero field; its scrollY must fall as the player walks up.
        int scroll = ((Integer) Emulator.get(null, camera, "scrollY")).intValue();
        Emulator.hold(UP, 1000);
        assertTrue("walked up", Emulator.playerY() < y);
        assertTrue("the camera followed", ((Integer) Emulator.get(null, camera, "scrollY")).intValue() < scroll);
    }

    @Test
    public void ca_aLayerWithoutTilesStillScrollsOnceATiledLayerIsBuilt() throws Exception {
        // A plain layer is built first and a tiled one after it; the plain layer must then still
        // scroll to 4.
        java.lang.reflect.Constructor layer = Emulator.type("game.render.ScrollLayer").getConstructors()[0];
        Object plain = layer.newInstance(0, 0, 240, 320, 16, 16, 0, false);
        layer.newInstance(0, 0, 240, 320, 16, 16, 0, true);
        RulesTest.invoke(plain, "scroll", 4, 4);
        assertEquals(Integer.valueOf(4), Emulator.get(null, plain, "scrollX"));
    }

    @Test
    public void cb_aStatePastTheLastAnimationIsRefused() throws Exception {
        Object sprite = RulesTest.invoke(Emulator.player(), "copy");
        int states = ((Short) Emulator.get(null, sprite, "stateCount")).intValue();
        // stateCount is one past the last state; after setState with it and advanceFrame, state
        // must be below stateCount.
        RulesTest.invoke(sprite, "setState", states, true);
        RulesTest.invoke(sprite, "advanceFrame", true);
        assertTrue(((Short) Emulator.get(null, sprite, "state")).intValue() < states);
    }

    @Test
    public void cc_aSpriteOtherThanThePlayerIsNotStoppedByItsOwnBox() throws Exception {
        Class type = Emulator.type("game.render.Actor");
        // The array is two longer than playerIndex, so the last sprite, the walker, is not the
        // player.
        Object[] sprites = (Object[]) java.lang.reflect.Array.newInstance(type, ((Integer) Emulator.get("playerIndex")).intValue() + 2);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = type.newInstance();
        }
        int walker = sprites.length - 1;
        ((java.util.Vector) Emulator.get(null, sprites[walker], "vector")).addElement(new int[] {0, 0, 16, 16, 0});
        Object manager = Emulator.type("game.render.SpriteLayerManager").newInstance();
        RulesTest.invoke(manager, "setSprites", (Object) sprites);
        // The walker's only box is its own, so checkSpriteHits must report no hit.
        assertEquals(Boolean.FALSE, RulesTest.invoke(manager, "checkSpriteHits", walker));
    }

    @Test
    public void cd_aQuarterTurnedPartIsPlacedByItsHeight() throws Exception {
        Class image = Emulator.type("javax.microedition.lcdui.Image");
        Object[] images = (Object[]) java.lang.reflect.Array.newInstance(image, 2);
        // Image 1 is 8 wide and 16 high; image 0 stays null.
        images[1] = image.getMethod("createImage", int.class, int.class).invoke(null, 8, 16);
        Object parts = Emulator.type("game.render.SpriteList").getConstructor(int.class).newInstance(1);
        // an 8 by 16 part of image 1 with transform 6, drawn 2 right and 3 down of the sprite
        RulesTest.invoke(parts, "add", 0, 0, 8, 16, 1, 6);
        Object sprite = Emulator.type("game.render.Actor").newInstance();
        Emulator.set(null, sprite, "images", images);
        Emulator.set(null, sprite, "spriteSet", parts);
        Emulator.set(null, sprite, "frames", new short[][][] {{{0, 2, 3}}});
        Emulator.set(null, sprite, "posX", 100);
        Emulator.set(null, sprite, "posY", 50);
        Object screen = image.getMethod("createImage", int.class, int.class).invoke(null, 240, 320);
        RulesTest.invoke(sprite, "drawFollowing", image.getMethod("getGraphics").invoke(screen), false);
        // In MIDP's Sprite constants, 6 is TRANS_ROT270, a quarter turn, so the part is shifted
        // left by its height: x = 100 + 2 - 16 = 86, while y = 50 + 3 = 53.
        assertEquals("left by the height", Integer.valueOf(100 + 2 - 16), Emulator.get(null, sprite, "partX"));
        assertEquals(Integer.valueOf(50 + 3), Emulator.get(null, sprite, "partY"));
    }

    @Test
    public void d_talkingPlaysDialogueWithAFaceAndAChoiceChangesTheNextTalk() throws Exception {
        // The elder is reached by walking up from (10, 10) before FIRE opens the talk.
        placePlayer(10, 10);
        Emulator.hold(UP, 600);
        talk(4);
        assertEquals("the elder's face", Integer.valueOf(1), Emulator.get("faceIndex"));
        assertTrue(dialogueText().startsWith("孩子，小虎一早出门"));
        talk(3);
        // FIRE takes the first entry of the choice; the save key ask then reads 1, and the elder's
        // next talk starts with a different line.
        Emulator.press(FIRE);
        Emulator.finishScript();
        assertEquals("1", saved("ask"));

        Emulator.hold(UP, 300);
        talk(4);
        assertTrue("the elder says the next line", dialogueText().startsWith("小虎应该就在"));
        Emulator.finishScript();
    }

    @Test
    public void da_holdingUpIntoTheGateKeepsThePlayerOnTheMapAndTheGameGoesOn() throws Exception {
        placePlayer(10, 2);
        // Walking into the gate opens its dialogue (4) instead of leaving the map; the second
        // entry of its choice declines, and the player must be able to walk again afterwards.
        Emulator.hold(UP, 1500);
        assertEquals(Integer.valueOf(4), Emulator.get("activeDialog"));
        assertTrue("on the map", Emulator.playerY() > 0);
        talk(3);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.finishScript();
        int y = Emulator.playerY();
        Emulator.hold(DOWN, 600);
        assertTrue("walks again", Emulator.playerY() > y);
    }

    @Test
    public void db_theChestGivesItsNetsOnce() throws Exception {
        // Twice from the tile south of the chest at (3, 8): the first opening gives two nets of id
        // 17, and the second finds the chest empty.
        for (int i = 0; i < 2; i++) {
            Emulator.finishScript();
            placePlayer(3, 9);
            Emulator.press(UP);
            Emulator.press(FIRE);
            Thread.sleep(300);
            assertEquals(i == 0 ? "得到捕兽网x2！" : "宝箱是空的。", Emulator.get("message"));
        }
        Object nets = ((java.util.Vector) Emulator.get("items")).elementAt(0);
        assertEquals(17, nets.getClass().getField("itemId").getInt(nets));
        assertEquals(2, nets.getClass().getField("count").getInt(nets));
        Emulator.finishScript();
    }

    @Test
    public void e_waterAndLedgesStopThePlayerWithTheirMessage() throws Exception {
        placePlayer(7, 14);
        Emulator.hold(UP, 1200);
        // Starting from row 14, the player must stay below row 12's centre, 12 * 16 + 8 = 200.
        assertTrue("stopped below the water", Emulator.playerY() > 12 * 16 + 8);
        assertTrue(((String) Emulator.get("message")).startsWith("水好深"));

        // The same check from (16, 13) against the ledge: y must stay over 11 * 16 + 8 = 184.
        placePlayer(16, 13);
        Emulator.hold(UP, 1200);
        assertTrue("stopped below the ledge", Emulator.playerY() > 11 * 16 + 8);
        assertTrue(((String) Emulator.get("message")).startsWith("这么高"));
    }

    @Test
    public void f_ridingTheRightPetCrossesTheLedge() throws Exception {
        Object[] pets = (Object[]) Emulator.get("pets");
        // pets[1] gets modelNumber 20 before RIDE, and that model is what lets the player past the
        // ledge.
        pets[1].getClass().getField("modelNumber").setInt(pets[1], 20);
        placePlayer(16, 13);
        Emulator.press(RIDE);
        Emulator.hold(UP, 1200);
        // Past the ledge means above 11 * 16 = 176, the top of row 11.
        assertTrue("crossed the ledge", Emulator.playerY() < 11 * 16);
    }

    @Test
    public void g_theGateLoadsTheNextMapThroughTheLoadingScreen() throws Exception {
        Emulator.press(RIDE);
        placePlayer(10, 2);
        Emulator.hold(UP, 800);
        assertTrue(Emulator.waitFor("activeDialog", Integer.valueOf(4), 3000));
        assertTrue(dialogueText().startsWith("要去村外的训练场吗"));
        talk(3);
        Emulator.press(FIRE);
        // Loading mode 0 must appear before the map mode 2 of the next map.
        assertTrue("loading screen", Emulator.waitForMode(0, 3000));
        assertTrue(Emulator.waitForMode(2, 10000));
        assertEquals("k1.p", Emulator.get("currentMap"));
    }

    @Test
    public void h_theBigMapLoadsAnOpenDestinationAndRefusesAClosedOne() throws Exception {
        Emulator.finishScript();
        placePlayer(11, 19);
        Emulator.hold(UP, 300);
        talk(4);
        assertTrue(dialogueText().startsWith("训练场"));
        talk(3);
        Emulator.press(FIRE);
        // Mode 5 is the big map; after one RIGHT, soft-left (-6) on that destination only shows
        // the closed message and stays in mode 5.
        assertTrue("the big map", Emulator.waitForMode(5, 3000));
        Emulator.press(RIGHT);
        Emulator.press(-6);
        assertEquals("该场景未开启", Emulator.get("message"));
        assertEquals(5, Emulator.mode());
        // At most six RIGHTs bring mapIndex back to 0, an open destination whose soft-left loads
        // l0.p.
        for (int i = 0; i < 6 && !Integer.valueOf(0).equals(Emulator.get("mapIndex")); i++) {
            Emulator.press(RIGHT);
        }
        Emulator.press(-6);
        assertTrue(Emulator.waitForMode(2, 10000));
        assertEquals("l0.p", Emulator.get("currentMap"));
    }

    @Test
    public void i_aCaughtCrabCarriesThePlayerAcrossWater() throws Exception {
        BattleTest.encounter();
        assertEquals("guai12", Emulator.get(null, BattleTest.enemy(), "label"));
        // a weakened crab is caught for certain
        BattleTest.setStat(BattleTest.enemy(), "hitPoints", 1);
        // The catch is made through BattleTest.action(3) and FIRE, and the end-of-fight text must
        // report a successful capture.
        BattleTest.action(3);
        Emulator.press(FIRE);
        assertTrue(BattleTest.endOfFight().indexOf("抓取成功") != -1);
        // Each RIDE press changes selectedPetIndex; up to four presses are tried until place 2 is
        // selected.
        for (int i = 0; i < 4 && !Integer.valueOf(2).equals(Emulator.get("selectedPetIndex")); i++) {
            Emulator.press(RIDE);
        }
        placePlayer(6, 5);
        // The mode must stay 2, meaning no fight started, and y must end above 2 * 16 = 32.
        Emulator.hold(UP, 900);
        assertEquals("no fight on the way", 2, Emulator.mode());
        assertTrue("crossed the water", Emulator.playerY() < 2 * 16);
    }

    @Test
    public void j_losingOffTheTrainingGroundEndsAtTheMainMenu() throws Exception {
        BattleTest.encounter();
        BattleTest.loseTheFight();
        // FIRE through at most 20 messages of the lost fight before the main menu must appear.
        for (int i = 0; i < 20 && Boolean.TRUE.equals(Emulator.get("messageShown")); i++) {
            Emulator.press(FIRE);
        }
        assertTrue("the main menu", Emulator.waitForMode(8, 5000));
        // goTo asserts that the main menu takes keys, and it leaves the cursor on entry 1.
        MainMenuTest.goTo(1);
    }
}
