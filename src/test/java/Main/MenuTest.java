/*
 * Exercises the game menu on the village map, its panels and the shop. The tests run in name order
 * because each one leaves state that a later one reads: the herbs bought in e are what f sells,
 * and d and da edit petSlots and the pets in place. start reuses VillageTest.newGame and finishes
 * the intro script so that keys reach the menu. Dialogs are told apart by the integer
 * activeDialog: -1 none, 5 the game menu, 6 to 12 its panels, 14 and 21 the shop's buy and sell
 * screens.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu on the village map, its panels, and the shop, driven by keys as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, DOWN = -2, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        VillageTest.newGame();
        Emulator.finishScript();
    }

    static Object dialog() throws Exception {
        return Emulator.get("activeDialog");
    }

    /** Soft-left opens the game menu (dialog 5); fire on entry n opens panel 6 + n. */
    static void open(int entry) throws Exception {
        Emulator.press(SOFT_LEFT);
        assertEquals(Integer.valueOf(5), dialog());
        for (int i = 0; i < entry; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
        assertEquals(Integer.valueOf(6 + entry), dialog());
    }

    static void close() throws Exception {
        // Dialogs close one level per soft-right, so at most three presses are tried before the
        // assert requires no dialog at all (-1).
        for (int i = 0; i < 3 && !Integer.valueOf(-1).equals(dialog()); i++) {
            Emulator.press(SOFT_RIGHT);
        }
        assertEquals(Integer.valueOf(-1), dialog());
    }

    static Object pet(int i) throws Exception {
        // pets is an array of places; a place whose label is "-1" counts as empty, as da and
        // RulesTest set it.
        return ((Object[]) Emulator.get("pets"))[i];
    }

    static int count(String list) throws Exception {
        return ((Vector) Emulator.get(list)).size();
    }

    /** Puts one treasure of the given item id into the treasure bag. */
    static void addTreasure(int id) throws Exception {
        ((Vector) Emulator.get("treasures")).addElement(Emulator.type("Main.ItemStack")
                .getConstructor(int.class, int.class).newInstance(Integer.valueOf(id), Integer.valueOf(1)));
    }

    @Test
    public void a_eachPanelOfTheGameMenuOpensAndSoftRightComesBack() throws Exception {
        // Entries 0 to 6 open panels 6 to 12, and each must step back one level per soft-right:
        // first to the menu (5), then to none (-1).
        for (int entry = 0; entry < 7; entry++) {
            open(entry);
            Emulator.press(SOFT_RIGHT);
            assertEquals("panel " + (6 + entry) + " goes back", Integer.valueOf(5), dialog());
            Emulator.press(SOFT_RIGHT);
            assertEquals(Integer.valueOf(-1), dialog());
        }
    }

    @Test
    public void aa_upAndDownPageThroughThePetsSkills() throws Exception {
        open(1);
        // With a single skill the skill list has only one page, so DOWN wraps the cursor back to
        // 0.
        Emulator.press(DOWN);
        assertEquals("one skill: the cursor wraps", Integer.valueOf(0), Emulator.get("menuCursor"));
        close();
    }

    @Test
    public void ab_theMonsterBookDescribesTheEntryUnderTheCursor() throws Exception {
        open(5);
        // After one DOWN the monster book must show the description column (2) of monsterBook row
        // 31, taken from the table rather than written out.
        Emulator.press(DOWN);
        String[][] book = (String[][]) Emulator.get("Main.GameData", null, "monsterBook");
        assertEquals(book[31][2], shownText());
        close();
    }

    static String shownText() throws Exception {
        // Reads GameUtil.lines, a different array from the debugLines that MainMenuTest reads.
        return ((String[]) Emulator.get("game.render.GameUtil", null, "lines"))[0];
    }

    @Test
    public void ac_fireShowsTheSkillsTextOverThePetCard() throws Exception {
        open(1);
        Emulator.press(FIRE);
        String[][] skills = (String[][]) Emulator.get("Main.GameData", null, "SKILL_TABLE");
        // The row read is 5 times the pet's element type, so element 2 reads row 10, and column 2
        // holds the text.
        String text = skills[5 * BattleTest.stat(pet(0), "elementType")][2];
        // The first shown line must be a prefix of the full skill text, so it is compared with
        // startsWith.
        assertTrue(text, text.startsWith(shownText()));
        Emulator.press(SOFT_RIGHT);
        assertEquals("soft-right takes the text away", Boolean.FALSE, Emulator.get("skillTextShown"));
        close();
    }

    @Test
    public void ad_afterTheLastOfAStackTheNextRowIsDescribed() throws Exception {
        // The bag holds a single item 0 and then an item 8; two FIREs use up the item 0, and the
        // description of item 8 (ITEM_TABLE column 1) must take its place.
        BattleTest.addItem(0);
        BattleTest.addItem(8);
        open(3);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        String text = ((String[][]) Emulator.get("Main.GameData", null, "ITEM_TABLE"))[8][1];
        assertTrue(text, text.startsWith(shownText()));
        close();
        ((Vector) Emulator.get("items")).removeAllElements();
    }

    @Test
    public void b_aHerbFromTheBagHealsThePet() throws Exception {
        BattleTest.addItem(0);
        // Hit points are set to 10 so any heal shows as a rise; the herb is the only item, so the
        // bag is empty after it is used.
        BattleTest.setStat(pet(0), "hitPoints", 10);
        open(3);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        assertTrue("healed", BattleTest.stat(pet(0), "hitPoints") > 10);
        assertEquals("used up", 0, count("items"));
        close();
    }

    @Test
    public void c_aTreasureIsEquippedAndTakenOffAfterATeamSelect() throws Exception {
        // Treasure 22 goes into the bag, and the team panel (2) is opened and closed before the
        // treasure panel (4).
        addTreasure(22);
        open(2);
        close();
        // Max HP is read before the treasure is equipped, so the +5% is checked with integer
        // division; for example, 187 gives 187 + 187 * 5 / 100 = 187 + 9 = 196.
        int hp = BattleTest.stat(pet(0), "maxHitPoints");
        open(4);
        // Two FIREs on the row below the first equip treasure 22 on pet 0; the next two FIREs take
        // it off, restoring -1 and the old max HP.
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        assertEquals("equipped", 22, BattleTest.stat(pet(0), "equippedItem"));
        assertEquals("max HP +5%", hp + hp * 5 / 100, BattleTest.stat(pet(0), "maxHitPoints"));
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        assertEquals("taken off", -1, BattleTest.stat(pet(0), "equippedItem"));
        assertEquals(hp, BattleTest.stat(pet(0), "maxHitPoints"));
        close();
    }

    @Test
    public void d_theTeamCannotBeLeftEmpty() throws Exception {
        open(2);
        // petSlots is read once and held, so the asserts below see the game's changes to this same
        // array; slots[i][0] is the pet index in slot i, and -1 means empty.
        int[][] slots = (int[][]) Emulator.get("petSlots");
        // Each RIGHT steps slot 0 on: first to pet 1, then to empty.
        Emulator.press(RIGHT);
        assertEquals("the second pet takes the slot", 1, slots[0][0]);
        Emulator.press(RIGHT);
        assertEquals("the slot is emptied", -1, slots[0][0]);
        // Leaving with every slot empty shows the refusal message and keeps panel 8 open; one more
        // RIGHT refills the slot, and soft-right then returns to the menu (5).
        Emulator.press(SOFT_RIGHT);
        assertEquals("战斗位置不能全空", Emulator.get("message"));
        assertEquals(Integer.valueOf(8), dialog());
        Emulator.press(RIGHT);
        Emulator.press(SOFT_RIGHT);
        assertEquals(Integer.valueOf(5), dialog());
        close();
    }

    @Test
    public void da_theTeamSelectFindsTheSlotsPetPastAnEmptyPlace() throws Exception {
        // pets 0, 2 and 3 with an empty place at 1; slot 1 holds pet 2
        Object[] pets = (Object[]) Emulator.get("pets");
        // fillEmptySlot is not public on the scene, so it is reached through RulesTest.call by
        // name and argument count.
        RulesTest.call("fillEmptySlot", pets, pet(1));
        RulesTest.call("fillEmptySlot", pets, pet(1));
        // Setting pet 1's label to "-1" is what makes its place count as empty.
        Emulator.set(null, pet(1), "label", "-1");
        int[][] slots = (int[][]) Emulator.get("petSlots");
        // Slot 1 holds both the pet index (2) and that pet's modelNumber, kept in step as the game
        // keeps them.
        slots[1][0] = 2;
        slots[1][1] = BattleTest.stat(pet(2), "modelNumber");
        open(2);
        Emulator.press(DOWN);
        // DOWN selects slot 1; from pet 2 the next pet is 3, which the game must find even though
        // place 1 before it is empty.
        Emulator.press(RIGHT);
        assertEquals("the next pet takes slot 1", 3, slots[1][0]);
        close();
    }

    /** Talks to the granny in the village and picks buy (0) or sell (1) in her choice. */
    static void shop(int choice) throws Exception {
        // The granny stands at column 16, row 5, and choose talks to her from the tile below.
        VillageTest.choose(16, 5, choice);
    }

    @Test
    public void e_theShopSellsForGoldAndRefusesWhenThereIsTooLittle() throws Exception {
        // Starts with 100 gold, so two herbs at 20 each leave 60.
        Emulator.set("gold", Integer.valueOf(100));
        shop(0);
        assertEquals(Integer.valueOf(14), dialog());
        // One RIGHT and two soft-lefts on the buy screen must take 40 gold and leave one stack in
        // the bag.
        Emulator.press(RIGHT);
        Emulator.press(SOFT_LEFT);
        Emulator.press(SOFT_LEFT);
        assertEquals("two herbs at 20", Integer.valueOf(60), Emulator.get("gold"));
        assertEquals(1, count("items"));
        Emulator.press(DOWN);
        // Nine RIGHTs on the next row ask for more than 60 gold covers, so the purchase is refused
        // with a message and the gold is unchanged.
        for (int i = 0; i < 9; i++) {
            Emulator.press(RIGHT);
        }
        Emulator.press(SOFT_LEFT);
        Emulator.press(SOFT_LEFT);
        assertEquals("金钱不足！", Emulator.get("message"));
        assertEquals(Integer.valueOf(60), Emulator.get("gold"));
        close();
    }

    @Test
    public void f_theShopBuysBackFromTheBag() throws Exception {
        shop(1);
        assertEquals(Integer.valueOf(21), dialog());
        // One soft-left on the sell screen (21) sells one of the herbs bought in e for 10, half of
        // its price of 20, so 60 becomes 70.
        Emulator.press(SOFT_LEFT);
        assertEquals("one herb sold for 10", Integer.valueOf(70), Emulator.get("gold"));
        close();
    }
}
