/*
 * Calls the battle scene's non-public rule methods by name on Emulator.scene after a new game with
 * its intro script finished, and checks their results through fields. It covers damage by element,
 * dodging, status effects and their rounds, experience sharing, capture, and stat scaling. sprite
 * builds a separate Actor with fixed stats so the arithmetic behind each assert can be traced. The
 * tests change the shared pets, gold and bag and never restore them.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle rules that the fights rest on, called on the running scene as the battle calls them. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        VillageTest.newGame();
        Emulator.finishScript();
    }

    static Object call(String name, Object... args) throws Exception {
        // Always targets the scene object that Emulator.scene returns at the time of the call.
        return invoke(Emulator.scene(), name, args);
    }

    /** The target's method of that name and number of arguments, called with them. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count only, taking whichever declared method reflection
        // lists first; inherited methods are not searched, and the argument types are left for
        // invoke to check.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        // Thrown when no declared method has that name and argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Stats are fixed so the damage arithmetic is easy to trace: 5000 HP so no blow is fatal,
     * attack 40 and rank 5, with the label also used as the name.
     */
    static Object sprite(String label, int element) throws Exception {
        Object s = Emulator.type("game.render.Actor").getConstructor().newInstance();
        Emulator.set(null, s, "label", label);
        BattleTest.setStat(s, "elementType", element);
        BattleTest.setStat(s, "hitPoints", 5000);
        BattleTest.setStat(s, "maxHitPoints", 5000);
        BattleTest.setStat(s, "attackStat", 40);
        BattleTest.setStat(s, "fighterRank", 5);
        BattleTest.setStat(s, "luckStat", -8);
        Emulator.set(null, s, "catchRatio", "-1");
        Emulator.set(null, s, "name", label);
        return s;
    }

    static int damage(int attackerElement, int defenderElement) throws Exception {
        // autoLevel off and baseAttack 10 fix the inputs of resolveAttack; its result is read from
        // damageValue.
        Emulator.set("autoLevel", Boolean.FALSE);
        Emulator.set("baseAttack", Integer.valueOf(10));
        call("resolveAttack", sprite("guai1", attackerElement), sprite("guai2", defenderElement));
        return ((Integer) Emulator.get("damageValue")).intValue();
    }

    @Test
    public void theElementTableScalesTheDamage() throws Exception {
        // 40 * ratio * (10 + 5 * 3) / 10, no defense
        assertEquals("plain", 100, damage(0, 0));
        // The ratio works on the attack first: 150 = 60 * 25 / 10, and 60 is one and a half times
        // 40.
        assertEquals("water on fire", 150, damage(2, 1));
        assertEquals("fire on water: 40 * 2 / 3 truncates to 26", 65, damage(1, 2));
    }

    @Test
    public void aDodgedBlowTakesNothing() throws Exception {
        // activeSprites must have an Actor in place 0 before resolveAttack runs, so a one-element
        // Actor array is built when the array is missing or its first place is empty.
        Object[] ring = (Object[]) Emulator.get("activeSprites");
        if (ring == null || ring[0] == null) {
            Object[] sprites = (Object[]) java.lang.reflect.Array.newInstance(Emulator.type("game.render.Actor"), 1);
            sprites[0] = sprite("ui_fight", 0);
            Emulator.set("activeSprites", sprites);
        }
        Object target = sprite("guai2", 0);
        // Evasion 800 sets up the dodge, and a dodged blow must leave the 5000 hit points that
        // sprite gave the target.
        BattleTest.setStat(target, "evasionStat", 800);
        call("resolveAttack", sprite("guai1", 0), target);
        assertTrue(((Boolean) Emulator.get(null, target, "dodged")).booleanValue());
        assertEquals(5000, BattleTest.stat(target, "hitPoints"));
    }

    @Test
    public void paralysisLastsItsRoundsStopsTheActionsAndItsHerbCuresIt() throws Exception {
        Object pet = ((Object[]) Emulator.get("pets"))[0];
        // as the enemy's tier-4 paralysing skill does (chooseSkill), then the battle's frame check
        Emulator.set("enemyAnimFrame", Integer.valueOf(4));
        // Status 0 is the one the herb message below reports cured; stepBattle runs after
        // actionCode is reset to -1, and the first argument is passed as null.
        call("applyStatus", pet, Integer.valueOf(0));
        Emulator.set("actionCode", Integer.valueOf(-1));
        call("stepBattle", null, pet, sprite("guai2", 0));
        assertEquals("lasts to the pet's turn", 0, BattleTest.stat(pet, "currentStatus"));
        assertFalse(((Boolean) Emulator.get(null, pet, "actionEnabled")).booleanValue());
        // With petStatusRounds at 9, the next step must find the status run out and clear it to
        // -1.
        Emulator.set("petStatusRounds", Integer.valueOf(9));
        call("stepBattle", null, pet, sprite("guai2", 0));
        assertEquals("worn off after its rounds", -1, BattleTest.stat(pet, "currentStatus"));

        call("applyStatus", pet, Integer.valueOf(0));
        // Item 11 in mode 0 on the paralysed pet must set the cure message, clear the status and
        // turn its actions back on.
        call("applyItem", pet, null, Integer.valueOf(11), Integer.valueOf(0));
        assertEquals("麻痹解除", Emulator.get("message"));
        assertEquals(-1, BattleTest.stat(pet, "currentStatus"));
        assertTrue(((Boolean) Emulator.get(null, pet, "actionEnabled")).booleanValue());
    }

    @Test
    public void aStatusOnTheEnemyOutlastsTheHitThatFollows() throws Exception {
        Object pet = ((Object[]) Emulator.get("pets"))[0];
        Object enemy = sprite("guai2", 0);
        // as the pet's tier-4 petrifying skill puts it on the enemy, then the hit and the frame check
        Emulator.set("enemyAnimFrame", Integer.valueOf(4));
        // Status 4 is applied through the scaled variant; the following hit and frame check must
        // not clear it.
        call("applyStatusScaled", enemy, Integer.valueOf(4));
        Emulator.set("autoLevel", Boolean.FALSE);
        call("resolveAttack", pet, enemy);
        Emulator.set("actionCode", Integer.valueOf(-1));
        call("stepBattle", null, pet, enemy);
        assertEquals("still petrified", 4, BattleTest.stat(enemy, "currentStatus"));
    }

    @Test
    public void aReservePetWithTheShareTreasureGetsItsPartOfTheExp() throws Exception {
        Object[] pets = (Object[]) Emulator.get("pets");
        // Treasure 26, applied to pets[1] in mode 1, is what gives a reserve pet its share of
        // experience.
        MenuTest.addTreasure(26);
        call("applyItem", pets[1], null, Integer.valueOf(26), Integer.valueOf(1));
        // a battle starts by resetting every pet's status
        call("resetFighter", pets[1]);
        Object enemy = sprite("guai5", 0);
        BattleTest.setStat(enemy, "fighterRank", 1);
        BattleTest.setStat(enemy, "fighterLevel", 10);
        BattleTest.setStat(enemy, "modelNumber", 5);
        int gold = ((Integer) Emulator.get("gold")).intValue();
        call("distributeExp", pets[0], enemy);
        assertEquals("the fighter: (1 * 4 - 1) * 10 + 17", 47, BattleTest.stat(pets[0], "expGained"));
        // The reserve gets 40% of the fighter's 47, truncated: 47 * 40 / 100 = 18.
        assertEquals("the reserve: 40%", 18, BattleTest.stat(pets[1], "expGained"));
        // pets[5] is an empty place in this game, and it must stay at 0.
        assertEquals("an empty place gets nothing", 0, BattleTest.stat(pets[5], "expGained"));
        assertTrue("gold", ((Integer) Emulator.get("gold")).intValue() > gold);
    }

    @Test
    public void aCaptureFailsWhenTheRollIsOverTheRate() throws Exception {
        Object wild = sprite("guai4", 0);
        // full HP and level 20 put the net's rate below zero, so no roll is under it
        BattleTest.setStat(wild, "fighterLevel", 20);
        // autoFight is false before the throw and must still be false after the failed catch, so
        // the fight is not ended.
        Emulator.set("autoFight", Boolean.FALSE);
        // Item 17 is the capture net that the village chest gives (VillageTest checks itemId 17).
        call("applyItem", ((Object[]) Emulator.get("pets"))[0], wild, Integer.valueOf(17), Integer.valueOf(0));
        assertEquals("guai4抓取失败！", Emulator.get("message"));
        assertFalse("the fight goes on", ((Boolean) Emulator.get("autoFight")).booleanValue());
        // No place in the bag may have taken the wild one's label.
        for (Object p : (Object[]) Emulator.get("pets")) {
            assertFalse("guai4".equals(Emulator.get(null, p, "label")));
        }
    }

    @Test
    public void aStatusScalesTheStatsThatItsRatiosName() throws Exception {
        Object fighter = sprite("guai2", 0);
        BattleTest.setStat(fighter, "fighterLevel", 10);
        call("resetFighter", fighter);
        call("computeStats", fighter);
        assertEquals("speed is always halved: ((0 + 0 - 3) * 9 / 20 + 16) / 2", 7, BattleTest.stat(fighter, "speedStat"));
        // Defense and luck are read before any status is applied so the changes can be compared
        // against them.
        int defense = BattleTest.stat(fighter, "defenseStat"), luck = BattleTest.stat(fighter, "luckStat");
        call("applyStatus", fighter, Integer.valueOf(2));
        assertEquals("frozen: the same half", 7, BattleTest.stat(fighter, "speedStat"));
        // Defense is scaled by 125 / 100 with truncation, so 30 becomes 37.
        call("applyStatus", fighter, Integer.valueOf(4));
        assertEquals("petrified: defense 125/100", defense * 125 / 100, BattleTest.stat(fighter, "defenseStat"));
        assertEquals("luck stays", luck, BattleTest.stat(fighter, "luckStat"));
    }

    @Test
    public void aCaptureWithAFullBagGoesToStorage() throws Exception {
        Object[] pets = (Object[]) Emulator.get("pets");
        // Every empty place ("-1") is given a pet label so the bag is full and a catch has nowhere
        // to go but storage.
        for (int i = 0; i < pets.length; i++) {
            if ("-1".equals(Emulator.get(null, pets[i], "label"))) {
                Emulator.set(null, pets[i], "label", "guai3");
            }
        }
        Object wild = sprite("guai4", 0);
        // at 1 HP the catch is certain
        BattleTest.setStat(wild, "hitPoints", 1);
        // Item 20 on a wild one at 1 HP: the message must contain the full-bag notice, and some
        // entry of storage must carry the label guai4.
        call("applyItem", pets[0], wild, Integer.valueOf(20), Integer.valueOf(0));
        assertTrue((String) Emulator.get("message"), ((String) Emulator.get("message")).indexOf("背包已满") != -1);
        boolean stored = false;
        for (Object p : (Object[]) Emulator.get("storage")) {
            stored |= "guai4".equals(Emulator.get(null, p, "label"));
        }
        assertTrue(stored);
    }
}
