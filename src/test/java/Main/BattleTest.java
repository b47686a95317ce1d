/*
 * Drives one battle scenario after another on the training ground through Emulator, reading and
 * writing game fields by reflection. The tests run in name order and depend on each other: the
 * challenger fight started in a_ carries on through the skill, item and capture tests, and the
 * caught monster is later switched in, deposited, withdrawn and released. Helpers wait for the
 * player's turn, pick ring actions, toughen fighters so fights last, and read messages until the
 * map returns. EventTest starts from toTheTrainingGround too.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles on the training ground (k1.p): the challenger's fight, every action, winning. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * SOFT_LEFT and SOFT_RIGHT are the same negative codes that EventTest presses as -6 and -7.
     */
    static final int FIRE = VillageTest.FIRE, UP = VillageTest.UP, DOWN = VillageTest.DOWN, RIGHT = VillageTest.RIGHT;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Walks up from (10, 2) until dialog 4 opens, then picks talk option 3. It then waits for mode
     * 0 and after it mode 2, on which the current map must be k1.p.
     */
    @BeforeClass
    public static void toTheTrainingGround() throws Exception {
        VillageTest.newGame();
        Emulator.finishScript();
        VillageTest.placePlayer(10, 2);
        Emulator.hold(UP, 800);
        assertTrue(Emulator.waitFor("activeDialog", Integer.valueOf(4), 3000));
        VillageTest.talk(3);
        Emulator.press(FIRE);
        assertTrue(Emulator.waitForMode(0, 3000));
        assertTrue(Emulator.waitForMode(2, 10000));
        Emulator.finishScript();
        assertEquals("k1.p", Emulator.get("currentMap"));
    }

    /**
     * activePet picks a row of petSlots, and that row's first column indexes pets; a slot holding
     * -1 would throw ArrayIndexOutOfBoundsException here.
     */
    static Object pet() throws Exception {
        Object[] pets = (Object[]) Emulator.get("pets");
        int[][] slots = (int[][]) Emulator.get("petSlots");
        return pets[slots[((Integer) Emulator.get("activePet")).intValue()][0]];
    }

    static Object enemy() throws Exception {
        return Emulator.get("activeFighter");
    }

    /**
     * getField only sees public fields, unlike Emulator.get, which also reaches private ones
     * through setAccessible.
     */
    static int stat(Object sprite, String field) throws Exception {
        return sprite.getClass().getField(field).getInt(sprite);
    }

    static void setStat(Object sprite, String field, int value) throws Exception {
        sprite.getClass().getField(field).setInt(sprite, value);
    }

    /** Waits for the player's turn: the action ring is up, past its opening animation. */
    static void waitForTurn() throws Exception {
        // Polls 200 times at 50 ms, about ten seconds, and needs every condition at once: mode 4,
        // fleeFlag true, no dialog, a ring whose first sprite has a requestedState other than 0,
        // and no message on screen.
        for (int i = 0; i < 200; i++) {
            Object[] ring = (Object[]) Emulator.get("activeSprites");
            if (Emulator.mode() == 4 && Boolean.TRUE.equals(Emulator.get("fleeFlag"))
                    && Integer.valueOf(-1).equals(Emulator.get("activeDialog")) && ring != null && ring[0] != null
                    && stat(ring[0], "requestedState") != 0 && !Boolean.TRUE.equals(Emulator.get("messageShown"))) {
                return;
            }
            Thread.sleep(50);
        }
        // The failure text carries the mode, dialog and message, so a stuck fight can be told
        // apart from a slow one.
        throw new AssertionError("no turn for the player: mode " + Emulator.mode() + " dialog "
                + Emulator.get("activeDialog") + " message " + Emulator.get("message"));
    }

    /** Picks action 1..6 on the ring (it opens on 1) with right presses, then fire. */
    static void action(int n) throws Exception {
        waitForTurn();
        // a status that an enemy's skill left (they last their rounds) could forbid the action
        RulesTest.call("resetFighter", pet());
        // n - 1 RIGHT presses move from action 1 to action n; for n of 1, fire is pressed at once.
        for (int i = 1; i < n; i++) {
            Emulator.press(RIGHT);
        }
        Emulator.press(FIRE);
    }

    /** Next to the challenger, facing him: a walk could meet a random encounter first. */
    static void startChallenge() throws Exception {
        // Choice 0 of the talk at (5, 14) starts the fight, and mode 3 must come before battle
        // mode 4.
        VillageTest.choose(5, 14, 0);
        assertTrue("the fight loads", Emulator.waitForMode(3, 3000));
        assertTrue(Emulator.waitForMode(4, 10000));
    }

    /** Raises the vitality and rebuilds the stats as a level-up does, with full HP and MP. */
    static void toughen(Object sprite) throws Exception {
        // computeStats after the vitality change makes the maxima follow it, so the HP and MP
        // refill below reads the new values.
        setStat(sprite, "baseVitality", 100);
        RulesTest.call("computeStats", sprite);
        setStat(sprite, "hitPoints", stat(sprite, "maxHitPoints"));
        setStat(sprite, "manaPoints", stat(sprite, "maxManaPoints"));
    }

    static void addItem(int id) throws Exception {
        // addUsableItem is reached with getDeclaredMethod and setAccessible, so it is found only
        // if the scene's own class declares it.
        java.lang.reflect.Method add = Emulator.scene().getClass().getDeclaredMethod("addUsableItem", int.class);
        add.setAccessible(true);
        add.invoke(Emulator.scene(), Integer.valueOf(id));
    }

    @Test
    public void a_theChallengerStartsAFightAndAnAttackHurtsTheEnemyWhoHitsBack() throws Exception {
        // Level 10 is set before the challenge starts; bb_ puts the pet back to this level after
        // its tier-2 cast.
        setStat(((Object[]) Emulator.get("pets"))[0], "fighterLevel", 10);
        startChallenge();
        // sturdy fighters, so that the fight lasts until every action has been tried
        toughen(enemy());
        toughen(pet());
        assertEquals("guai7", Emulator.get(null, enemy(), "label"));
        // HP and the round count are read before the action, so the attack and the enemy's reply
        // each show up as a change.
        int enemyHp = stat(enemy(), "hitPoints");
        int turns = ((Integer) Emulator.get("petStatusRounds")).intValue();
        action(1);
        // Action 1 opens panel 13, and the fire press below takes its first entry, the attack.
        assertEquals("the attack and skill panel", Integer.valueOf(13), Emulator.get("activeDialog"));
        Emulator.press(FIRE);
        waitForTurn();
        assertTrue("the attack hurt", stat(enemy(), "hitPoints") < enemyHp);
        assertTrue("the enemy took its turn", ((Integer) Emulator.get("petStatusRounds")).intValue() > turns);
    }

    @Test
    public void b_aSkillSpendsMpAndTooLittleMpIsRefused() throws Exception {
        // One DOWN press moves past the attack to the tier-1 skill, whose cost is checked as an
        // exact drop of 6 MP.
        int mp = stat(pet(), "manaPoints");
        action(1);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        waitForTurn();
        assertEquals("the tier-1 skill costs 6 MP", mp - 6, stat(pet(), "manaPoints"));

        // 2 MP is below the 6 MP the skill costs, so the cast must be refused and the MP left as
        // it was.
        setStat(pet(), "manaPoints", 2);
        action(1);
        // Pressing DOWN until listIndex is 1 lands on the skill wherever the cursor starts.
        while (!Integer.valueOf(1).equals(Emulator.get("listIndex"))) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
        assertEquals("法术不足", Emulator.get("message"));
        assertEquals("the panel stays", Integer.valueOf(13), Emulator.get("activeDialog"));
        assertEquals(2, stat(pet(), "manaPoints"));
        // Soft-right closes the panel, so the next test begins from the ring.
        Emulator.press(SOFT_RIGHT);
        assertEquals(Integer.valueOf(-1), Emulator.get("activeDialog"));
    }

    @Test
    public void ba_theSkillMenuDescribesTheSkillUnderTheCursor() throws Exception {
        action(1);
        Emulator.press(DOWN);
        // SKILL_TABLE is a static of GameData. The row is the second byte of the active pet's
        // petSkills entry, and column 2 is compared with the text the menu shows.
        String[][] skills = (String[][]) Emulator.get("Main.GameData", null, "SKILL_TABLE");
        int slot = ((int[][]) Emulator.get("petSlots"))[((Integer) Emulator.get("activePet")).intValue()][0];
        String text = skills[((byte[][]) Emulator.get("petSkills"))[slot][1]][2];
        // The shown text only has to be a prefix of the table's text.
        assertTrue(text, text.startsWith(MenuTest.shownText()));
        Emulator.press(SOFT_RIGHT);
    }

    @Test
    public void bb_aStatusFromThePetsSkillStaysOnTheEnemyAndTheFightGoesOn() throws Exception {
        // level 30 learns the tier-2 skill, whose status is made certain for this cast
        setStat(pet(), "fighterLevel", 30);
        RulesTest.call("buildMatchTable");
        String[][] skills = (String[][]) Emulator.get("Main.GameData", null, "SKILL_TABLE");
        // Rows come five to an element type, so elementType 1 gives row 5 * 1 + 2 = 7 for the
        // tier-2 skill.
        String[] row = skills[5 * stat(pet(), "elementType") + 2];
        String chance = row[5];
        // Column 5 holds the status chance as a percent string; the old value is put back right
        // after the cast so later tests see the table unchanged.
        row[5] = "100%";
        setStat(pet(), "manaPoints", 100);
        action(1);
        Emulator.press(DOWN);
        // Two DOWN presses go past the attack and the tier-1 skill to the tier-2 skill.
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        waitForTurn();
        row[5] = chance;
        setStat(pet(), "fighterLevel", 10);
        // The match table is rebuilt after the level goes back to 10, just as it was rebuilt after
        // the raise to 30.
        RulesTest.call("buildMatchTable");
        assertTrue("the enemy's status picture", Emulator.get("enemyStatusImage") != null);
        // The enemy's status is cleared once it has been seen, so it cannot affect the actions of
        // later tests.
        RulesTest.call("resetFighter", enemy());
    }

    @Test
    public void c_aHealingItemHealsThePet() throws Exception {
        // The used-up check below expects an empty items vector afterwards, so this item must be
        // the only usable one in the bag.
        addItem(1);
        setStat(pet(), "hitPoints", 10);
        action(3);
        assertEquals("the bag", Integer.valueOf(9), Emulator.get("activeDialog"));
        Emulator.press(FIRE);
        // RIGHT moves the card so the check can tie the card shown (aliveIndices at petCursor) to
        // petIndex; LEFT then returns to the first card before the item is given.
        Emulator.press(RIGHT);
        int[] card = (int[]) Emulator.get("aliveIndices");
        assertEquals("the card shows the pet the item goes to", Emulator.get("petIndex"),
                Integer.valueOf(card[((Integer) Emulator.get("petCursor")).intValue()]));
        Emulator.press(VillageTest.LEFT);
        Emulator.press(FIRE);
        waitForTurn();
        // The 20 HP slack allows for the enemy's turn: with 500 max HP, the pet must end at 10 +
        // 200 - 20 = 190 or more.
        assertTrue("healed 40%", stat(pet(), "hitPoints") >= 10 + stat(pet(), "maxHitPoints") * 40 / 100 - 20);
        assertEquals("used up", 0, ((Vector) Emulator.get("items")).size());
    }

    @Test
    public void d_aCaptureItemPutsTheMonsterInTheBag() throws Exception {
        // Item 20 is added with the enemy at 1 HP, and the expected message must be among those
        // read until the map returns.
        addItem(20);
        setStat(enemy(), "hitPoints", 1);
        action(3);
        Emulator.press(FIRE);
        assertTrue(endOfFight().indexOf("抓取成功") != -1);
        assertTrue(caught() > 0);
    }

    /** Reads and dismisses the messages until the fight is over; returns them. */
    static String endOfFight() throws Exception {
        StringBuffer said = new StringBuffer();
        // Stops after 400 rounds of 50 ms, or as soon as the mode leaves 4; each shown message is
        // appended before fire dismisses it.
        for (int i = 0; i < 400 && Emulator.mode() == 4; i++) {
            if (Boolean.TRUE.equals(Emulator.get("messageShown"))) {
                said.append(Emulator.get("message"));
                Emulator.press(FIRE);
            }
            Thread.sleep(50);
        }
        // The map must come back within 15 s, and the failure text lists every message read, to
        // show where the fight stopped.
        assertTrue("back on the map after " + said, Emulator.waitForMode(2, 15000));
        return said.toString();
    }

    /**
     * Returns the first index in pets labelled guai7, or -1 when the team has none.
     */
    static int caught() throws Exception {
        Object[] pets = (Object[]) Emulator.get("pets");
        for (int i = 0; i < pets.length; i++) {
            if ("guai7".equals(Emulator.get(null, pets[i], "label"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void e_switchingPetsBringsInAnother() throws Exception {
        Emulator.finishScript();
        int[][] slots = (int[][]) Emulator.get("petSlots");
        // Team slot 1 is pointed at the caught monster, with 7 in its second column, so the switch
        // panel has a second pet to bring in.
        slots[1][0] = caught();
        slots[1][1] = 7;
        toughen(((Object[]) Emulator.get("pets"))[caught()]);
        startChallenge();
        Object before = pet();
        // Action 5 opens dialog 70, and RIGHT moves to the second team member before fire
        // confirms.
        action(5);
        assertEquals(Integer.valueOf(70), Emulator.get("activeDialog"));
        Emulator.press(RIGHT);
        Emulator.press(FIRE);
        waitForTurn();
        // The pets are compared by identity, since pet() returns the objects held in the pets
        // array.
        assertFalse("another pet fights", before == pet());
    }

    @Test
    public void f_fleeingEndsTheFight() throws Exception {
        // Action 4 flees; the message is checked straight after the press, before endOfFight
        // dismisses it.
        action(4);
        assertEquals("逃跑成功", Emulator.get("message"));
        endOfFight();
    }

    @Test
    public void fa_theKeepersWithdrawListOpensWithoutTheQuestion() throws Exception {
        Emulator.finishScript();
        // by the keeper, right of the view's centre, as a map's setup pans the camera (opcode 42)
        VillageTest.placePlayer(14, 15);
        RulesTest.call("panCameraToPlayer");
        Object[] storage = (Object[]) Emulator.get("storage");
        // Withdraw is choice 2 and opens dialog 18.
        keeper(2, 18);
        // After one SOFT_LEFT press storage[0] still holds its pet; only after the second press
        // and closing the panel does its label read "-1".
        Emulator.press(SOFT_LEFT);
        assertEquals("the first press asks", "guai11", Emulator.get(null, storage[0], "label"));
        Emulator.press(SOFT_LEFT);
        MenuTest.close();
        assertEquals("the second withdraws", "-1", Emulator.get(null, storage[0], "label"));
    }

    /** Walks to and fro on the training ground until a random encounter starts a battle. */
    static void encounter() throws Exception {
        Emulator.finishScript();
        VillageTest.placePlayer(10, 10);
        // Alternates 500 ms holds to the right and left from (10, 10), for at most 60 steps, and
        // stops once the mode leaves 2.
        for (int i = 0; i < 60 && Emulator.mode() == 2; i++) {
            Emulator.hold(i % 2 == 0 ? RIGHT : VillageTest.LEFT, 500);
        }
        assertTrue("a random encounter", Emulator.waitForMode(4, 10000));
    }

    @Test
    public void g_winningGivesExpAndGold() throws Exception {
        encounter();
        toughen(pet());
        // toughen only touches vitality, HP and MP, so exp and gold are still the values from
        // before the fight.
        int exp = stat(pet(), "expPoints");
        int gold = ((Integer) Emulator.get("gold")).intValue();
        setStat(enemy(), "hitPoints", 1);
        action(1);
        Emulator.press(FIRE);
        String said = endOfFight();
        assertTrue(said, said.indexOf("经验") != -1);
        // A level-up may lower expPoints, so either a rise or the second expected message passes.
        assertTrue("exp " + said, stat(pet(), "expPoints") > exp || said.indexOf("升级") != -1);
        assertTrue("gold", ((Integer) Emulator.get("gold")).intValue() > gold);
    }

    @Test
    public void ga_anEquippedTreasureKeepsItsBonusAfterAWonBattle() throws Exception {
        encounter();
        Object pet = pet();
        // level 30 needs more exp than this fight gives, so no level-up changes the stats
        setStat(pet, "fighterLevel", 30);
        setStat(pet, "expPoints", 0);
        toughen(pet);
        // Treasure 22 is added and applied to the pet through applyItem, and hp is read
        // afterwards, so it includes the bonus the check must find unchanged.
        MenuTest.addTreasure(22);
        RulesTest.call("applyItem", pet, null, Integer.valueOf(22), Integer.valueOf(0));
        int hp = stat(pet, "maxHitPoints");
        toughen(enemy());
        // One full exchange comes first; then the enemy is set to 1 HP, so the second attack ends
        // the fight.
        action(1);
        Emulator.press(FIRE);
        waitForTurn();
        setStat(enemy(), "hitPoints", 1);
        action(1);
        Emulator.press(FIRE);
        endOfFight();
        assertEquals("the +5% stands", hp, stat(pet, "maxHitPoints"));
        // Applies item 21 once the check is done; its effect is not asserted.
        RulesTest.call("applyItem", pet, null, Integer.valueOf(21), Integer.valueOf(0));
    }

    @Test
    public void h_losingTheWholeTeamEndsTheFight() throws Exception {
        encounter();
        Object[] pets = (Object[]) Emulator.get("pets");
        // an empty place before the last pets, as a released or deposited pet leaves it
        Object reserve = pets[1];
        pets[1] = pets[5];
        pets[5] = reserve;
        loseTheFight();
        assertTrue("on k1.p the pets are healed", Emulator.waitForMode(2, 15000));
        // Healing on the return to k1.p is checked on pets[5], the pet that now sits after the
        // empty place.
        assertEquals("the pet after the empty place too", stat(pets[5], "maxHitPoints"), stat(pets[5], "hitPoints"));
        pets[5] = pets[1];
        pets[1] = reserve;
    }

    /** Attacks with the team at 1 HP until the toughened enemy beats it (a blow may miss). */
    static void loseTheFight() throws Exception {
        // Every entry in pets, not only the active pet, goes to 1 HP so the whole team can fall.
        for (Object p : (Object[]) Emulator.get("pets")) {
            setStat(p, "hitPoints", 1);
        }
        toughen(enemy());
        // The first wait of 0 ms returns false at once, so at least one attack is made. There are
        // up to five attacks, and each is followed by a wait of up to 8 s for the message.
        for (int i = 0; !Emulator.waitFor("message", "队伍全灭！", i == 0 ? 0 : 8000) && i < 5; i++) {
            action(1);
            Emulator.press(FIRE);
        }
        assertEquals("队伍全灭！", Emulator.get("message"));
    }

    /** Talks to the pet keeper and picks release (0), deposit (1) or withdraw (2). */
    static void keeper(int choice, int dialog) throws Exception {
        // The keeper stands at (14, 14); the tests expect dialog 16 for release, 17 for deposit
        // and 18 for withdraw.
        VillageTest.choose(14, 14, choice);
        assertTrue(Emulator.waitFor("activeDialog", Integer.valueOf(dialog), 3000));
    }

    /** Moves the panel's cursor to the guai7, confirms twice, and leaves the panel. */
    static void pickTheCaughtOne(Object[] list) throws Exception {
        // At most ten RIGHT presses move the cursor. The label is read from list at
        // aliveIndices[petCursor], so list must be the array the panel shows.
        for (int i = 0; i < 10 && !"guai7".equals(Emulator.get(null,
                list[((int[]) Emulator.get("aliveIndices"))[((Integer) Emulator.get("petCursor")).intValue()]], "label")); i++) {
            Emulator.press(RIGHT);
        }
        // Two SOFT_LEFT presses: the first asks and the second confirms, as fa_ shows for
        // withdraw.
        Emulator.press(SOFT_LEFT);
        Emulator.press(SOFT_LEFT);
    }

    static boolean stored() throws Exception {
        boolean found = false;
        for (Object p : (Object[]) Emulator.get("storage")) {
            // The |= keeps scanning every stored entry instead of stopping at the first match.
            found |= "guai7".equals(Emulator.get(null, p, "label"));
        }
        return found;
    }

    @Test
    public void i_theKeeperTakesInGivesBackAndReleasesPets() throws Exception {
        Emulator.finishScript();
        keeper(1, 17);
        pickTheCaughtOne((Object[]) Emulator.get("pets"));
        assertTrue("deposited", caught() == -1 && stored());
        // Depositing also empties team slot 1, which e_ pointed at the caught monster.
        assertEquals("and out of the team", -1, ((int[][]) Emulator.get("petSlots"))[1][0]);
        MenuTest.close();

        keeper(2, 18);
        pickTheCaughtOne((Object[]) Emulator.get("storage"));
        assertTrue("withdrawn", caught() != -1 && !stored());
        MenuTest.close();

        keeper(0, 16);
        pickTheCaughtOne((Object[]) Emulator.get("pets"));
        assertTrue("released", caught() == -1 && !stored());
        MenuTest.close();
    }

    @Test
    public void j_theEventPanelOffersTheSpellForGold() throws Exception {
        Emulator.finishScript();
        Emulator.press(35); // a key other than fire puts the keeper's message away
        startChallenge();
        toughen(enemy());
        toughen(pet());
        // 500 gold is refused. The try with 12000 gold leaves 2000, so the spell costs 10000.
        Emulator.set("gold", Integer.valueOf(500));
        action(6);
        assertEquals(Integer.valueOf(72), Emulator.get("activeDialog"));
        assertEquals(Integer.valueOf(7), Emulator.get("actionCode2"));
        Emulator.press(SOFT_RIGHT);
        assertEquals("declined", Integer.valueOf(-1), Emulator.get("activeDialog"));
        action(6);
        Emulator.press(SOFT_LEFT);
        assertEquals("too little gold", Integer.valueOf(500), Emulator.get("gold"));
        assertTrue(stat(enemy(), "hitPoints") > 0);

        Emulator.set("gold", Integer.valueOf(12000));
        action(6);
        Emulator.press(SOFT_LEFT);
        assertEquals(Integer.valueOf(2000), Emulator.get("gold"));
        // The spell ends the fight, so the end messages include the exp message, as in g_.
        assertTrue(endOfFight().indexOf("经验") != -1);
    }

    @Test
    public void k_theBattleAfterTheSpellsIsFoughtWithoutIt() throws Exception {
        Emulator.finishScript();
        startChallenge();
        toughen(enemy());
        toughen(pet());
        action(1);
        Emulator.press(FIRE);
        waitForTurn();
        // This test runs after j_, so an attack that leaves the enemy alive shows that the spell
        // no longer acts.
        assertTrue("an attack does not take the whole HP", stat(enemy(), "hitPoints") > 0);
        action(4);
        endOfFight();
    }
}
