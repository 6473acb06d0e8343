package unnamed;

import static org.junit.Assert.*;

import java.util.IdentityHashMap;
import java.util.Vector;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles: encounters, the heroes' commands, the monsters' turns, auto battle, victory, defeat (one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameCanvas g;
    static final Vector<String> said = new Vector<>(); // battle messages as shown
    static final Vector<String> floats = new Vector<>(); // floating numbers "style:value" (-1 = miss)
    /**
     * Volatile because the test thread reads it while the recorder writes it.
     */
    static volatile int passes; // the recorder's passes

    @BeforeClass
    public static void newGame() {
        Game.title();
        g = Game.canvas;
        Game.tap(Game.FIRE);
        Game.waitFor("tips", () -> GameCanvas.screenState == 16);
        while (GameCanvas.screenState != 3) {
            Game.tap(Game.FIRE);
        }
        // A daemon thread, so it never keeps the JVM alive after the tests.
        Thread rec = new Thread(() -> { // records each message and floating number once
            FightScene scene = null;
            Object text = null;
            int timer = 0;
            IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
            for (FightScene f; true; passes++, Thread.yield()) {
                if ((f = g.fight) != null) {
                    // A new fight resets the timer, so its first message is counted.
                    if (f != scene) {
                        scene = f;
                        timer = 0;
                    }
                    // showMessage sets the text, then the timer to 8: read the timer first, so that a
                    // rise comes with its text; a half-set message (new text, old timer) counts only as
                    // it replaces a message not yet drawn (timer still 8)
                    int v = num(f, "messageTimer");
                    Object t = Game.get(f, "messageText");
                    if (v > timer || v == 8 && timer == 8 && t != text) {
                        said.add((String) t);
                    }
                    text = t;
                    timer = v;
                    // Iterates a snapshot, because the game thread changes the Vector while this
                    // runs.
                    for (Object o : ((Vector<?>) Game.get(f, "floatEffects")).toArray()) {
                        // Identity, not equality: two effects with the same style and value are
                        // both recorded, and each one only once.
                        if (seen.put(o, o) == null) {
                            floats.add(num(o, "style") + ":" + ((NumberDrawer) o).value);
                        }
                    }
                }
            }
        });
        rec.setDaemon(true);
        rec.start();
    }

    /** Waits until the recorder has made a whole pass over the battle as it stands now. */
    static void recorded() {
        int p = passes;
        // Needs p + 1, because the pass running at the call may have read the state before it
        // changed.
        Game.waitFor("the recorder", () -> passes > p + 1);
    }

    static int num(Object o, String f) {
        return ((Number) Game.get(o, f)).intValue();
    }

    static boolean is(String f) {
        return (Boolean) Game.get(g.fight, f);
    }

    static FightScene f() {
        return g.fight;
    }

    static Hero hero(int i) {
        return g.heroes[i];
    }

    static void toMap(int id, int x, int y) {
        Game.tap(Game.SOFT_LEFT); // the world stands still in the menu
        g.player.loadMap(id);
        // Moved between updates so no update puts the hero back.
        Game.between(() -> hero(0).setPosition(x, y));
        Game.waitFor("the map", () -> !LoadingBar.getInstance().isActive());
        Game.tap(Game.SOFT_RIGHT);
        Game.waitFor("map", () -> GameCanvas.screenState == 3);
    }

    /** A battle on map 1 whose monsters pass the test, given hp and attack; the heroes healed. */
    static FightScene encounter(Predicate<Monster[]> want, int hp, int attack) {
        if (f() != null) {
            win(f());
        }
        if (g.player.mapId != 1) {
            toMap(1, 168, 328);
        }
        hero(0).hp = hero(0).maxHp;
        hero(1).hp = hero(1).maxHp;
        while (true) {
            // Every try starts from the same cell with the counter at 100. A fight whose monsters
            // fail the test is won, and the loop tries again.
            Game.between(() -> hero(0).setPosition(168, 328));
            hero(0).encounterCounter = 100;
            Game.press(Game.RIGHT);
            Game.waitFor("a battle", () -> f() != null);
            g.keyReleased(Game.RIGHT);
            FightScene f = f();
            if (want.test(f.monsters)) {
                for (Monster m : f.monsters) {
                    // Set after the test, so the caller fixes the numbers whatever kinds came.
                    m.hp = m.maxHp = hp;
                    m.attack = attack;
                }
                heroesTurn();
                return f;
            }
            win(f);
        }
    }

    static void win(FightScene f) {
        for (Monster m : f.monsters) {
            // Marked defeated without touching hp. The screens after victory are tapped through:
            // FIRE while state 11 lasts, then SOFT_RIGHT if state 19 shows.
            m.defeated = true;
        }
        Game.waitFor("victory", () -> num(f, "scenePhase") == 2);
        while (GameCanvas.screenState == 11) {
            Game.tap(Game.FIRE);
        }
        if (GameCanvas.screenState == 19) {
            Game.tap(Game.SOFT_RIGHT);
        }
    }

    static boolean quiet() {
        return f() != null && num(f(), "messageTimer") == 0;
    }

    static boolean ready(int i) {
        return !hero(i).defeated && hero(i).actionGauge >= 1000;
    }

    static void heroesTurn() {
        Game.waitFor("the heroes' turn", () -> quiet() && num(f(), "scenePhase") == 1 && !is("enemyTurn")
                && num(f(), "actionStep") == 0 && (ready(0) || ready(1)));
    }

    /** The heroes that have not acted wait; the monsters act; back to the heroes' turn. */
    static void round() {
        Game.waitFor("a turn", () -> quiet() && (is("enemyTurn") || num(f(), "actionStep") == 0));
        // Both heroes pass, so the monsters act next.
        hero(0).actionGauge = hero(1).actionGauge = 0;
        Game.waitFor("the monsters' turn", () -> is("enemyTurn"));
        heroesTurn();
    }

    static void key(int k) {
        // Keys go in only while no message shows. After recorded(), said and floats hold what the
        // key caused.
        Game.waitFor("no message", BattleTest::quiet);
        Game.tap(k);
        recorded();
    }

    /** Hero i opens command c (0 attack, 1 skill, 2 item, 3 flee) and, for skills, goes to slot s. */
    static void command(int i, int c, int s) {
        heroesTurn();
        // DOWN moves the active hero, RIGHT the command and DOWN the skill slot (kept in
        // targetIndex).
        while (f().activeHero != i) {
            key(Game.DOWN);
        }
        key(Game.FIRE);
        while (num(f(), "menuSelection") != c) {
            key(Game.RIGHT);
        }
        key(Game.FIRE);
        while (c == 1 && f().targetIndex != s) {
            key(Game.DOWN);
        }
    }

    static void done(int i) {
        // The gauge drops below 1000 when the action starts; step 4 must also be over.
        Game.waitFor("hero " + i + "'s action", () -> hero(i).actionGauge < 1000 && num(f(), "actionStep") != 4);
        recorded();
    }

    /** Fires; the target (-1: all) shows its blow, a miss or the number it lost; the others are untouched. */
    static void strike(int hero, Monster[] ms, int target) {
        int[] hp = new int[ms.length];
        for (int i = 0; i < ms.length; i++) {
            hp[i] = ms[i].hp;
        }
        floats.clear();
        key(Game.FIRE);
        done(hero);
        // Lets the floating numbers appear before the last recording pass.
        Game.frames(2);
        recorded();
        for (int i = 0; i < ms.length; i++) {
            if (target == -1 || i == target) {
                // remove takes one matching entry, so each target must have its own number.
                // Unchanged hp must show as a miss.
                assertTrue(floats.toString(), floats.remove(ms[i].hp == hp[i] ? "-1:0" : "0:" + (hp[i] - ms[i].hp)));
            } else {
                assertEquals(hp[i], ms[i].hp);
            }
        }
    }

    @Test
    public void a_randomBattlesComeAtTheMapsRate() {
        hero(0).encounterCounter = 100; // the village's rate row is {-1,-1}
        Game.press(Game.RIGHT);
        Game.frames(4);
        g.keyReleased(Game.RIGHT);
        assertEquals(3, GameCanvas.screenState);
        FightScene f = encounter(m -> true, 50, 10);
        assertEquals(11, GameCanvas.screenState);
        for (Monster m : f.monsters) {
            assertTrue(m.kind == 0 || m.kind == 1);
        }
        assertEquals("[敌人出现了！, 选择对象]", said.toString());
        assertEquals("the battle sprite", 40, hero(0).image.getHeight());
    }

    @Test
    public void b_attackAndSkillsReachTheirTargets() {
        FightScene f = encounter(m -> m.length >= 2, 500, 10);
        Monster[] ms = f.monsters;
        command(0, 0, 0);
        key(Game.UP); // from the second monster to the first
        assertEquals(0, f.targetIndex);
        strike(0, ms, 0);
        // Below the heal's cost of 4, so the heal is refused and the menu stays at step 2.
        hero(1).mp = 3;
        command(1, 1, 1);
        key(Game.FIRE); // the heal costs 4
        assertEquals("魔法值不足", said.lastElement());
        assertEquals(2, num(f, "actionStep"));
        hero(1).mp = 35;
        // At 1 hp the heal's full amount shows in the lost-hp difference.
        hero(0).hp = 1;
        key(Game.FIRE); // on the warrior
        floats.clear();
        key(Game.FIRE);
        done(1);
        assertEquals(35 - 4, hero(1).mp);
        assertEquals("[0:" + (hero(0).hp - 1) + "]", floats.toString());
        assertTrue(said.contains("总治疗" + (hero(0).hp - 1)));

        round();
        hero(0).mp = 11;
        command(0, 1, 1); // one enemy
        key(Game.FIRE);
        assertEquals(1, f.targetIndex);
        strike(0, ms, 1);
        assertEquals(11 - 2, hero(0).mp);
        round();
        hero(0).skillLevels[2] = 1; // all enemies, learned at level 5
        command(0, 1, 2);
        strike(0, ms, -1);
    }

    @Test
    public void c_combinedSkillNeedsBothHeroesReady() {
        FightScene f = encounter(m -> m.length >= 2, 5000, 10);
        for (Hero h : g.heroes) {
            h.maxMp = h.mp = 99;
            for (int i = 2; i < 7; i++) {
                h.skillLevels[i] = 1; // as at level 25
            }
        }
        // Hero 1 uses up its turn first, so the combined skill must be refused.
        command(1, 0, 0);
        key(Game.FIRE);
        done(1);
        command(0, 1, 6);
        key(Game.FIRE);
        assertEquals("条件不足~", said.lastElement());
        // Two backs return to the command menu.
        key(Game.SOFT_RIGHT);
        key(Game.SOFT_RIGHT);
        round();
        command(0, 1, 6);
        strike(0, f.monsters, -1);
        // The combined skill also took hero 1's turn.
        assertFalse(ready(1));
        assertEquals(99 - Skill.mpCostFor(17, 1), hero(0).mp);
    }

    static void item(int i, int type) {
        command(i, 2, 0);
        while (((Item[]) Game.get(f(), "battleItems"))[f().targetIndex].type != type) {
            key(Game.DOWN);
        }
        key(Game.FIRE);
    }

    @Test
    public void d_itemsHealReviveAndCure() {
        // Ensures at least one potion (24), revive (30) and cures (32, 33).
        for (int t : new int[] {24, 30, 32, 33}) {
            if (g.findItem(t) == null) {
                g.items.addElement(new Item(t, g.equipIcons));
            } else {
                g.findItem(t).addCount(1);
            }
        }
        FightScene f = encounter(m -> true, 500, 10);
        item(0, 32);
        key(Game.FIRE);
        assertEquals("没有中毒！", said.lastElement());
        key(Game.SOFT_RIGHT);
        key(Game.SOFT_RIGHT);
        item(0, 33);
        key(Game.FIRE);
        assertEquals("没有沉睡！", said.lastElement());
        key(Game.SOFT_RIGHT);
        key(Game.SOFT_RIGHT);
        // Gives the wizard a status, so cure 32 has something to remove.
        hero(1).statusEffects[1] = new StatusIcon(3, 7, 0, 0);
        item(0, 32);
        while (f().targetIndex != 1) {
            key(Game.DOWN); // to the wizard
        }
        key(Game.FIRE);
        done(0);
        assertNull(hero(1).statusEffects[1]);
        // The only cure 32 was used up.
        assertNull(g.findItem(32));
        round();
        hero(1).hp = 0;
        hero(1).defeated = true;
        item(0, 30);
        // The fallen wizard is preselected as the target.
        assertEquals("the fallen hero is chosen", 1, f.targetIndex);
        floats.clear();
        key(Game.FIRE);
        done(0);
        assertFalse(hero(1).defeated);
        assertEquals(50, hero(1).hp);
        hero(0).hp = 10;
        int potions = g.findItem(24).count;
        item(1, 24);
        key(Game.FIRE);
        done(1);
        assertEquals(70, hero(0).hp);
        // floats is not cleared between the two items, so both numbers show: the revive's 50 and
        // the potion's 60.
        assertEquals("[0:50, 0:60]", floats.toString());
        assertTrue(g.findItem(24) == null ? potions == 1 : g.findItem(24).count == potions - 1);
    }

    @Test
    public void e_fleeingReturnsToTheMapSometimes() {
        encounter(m -> true, 500, 10);
        // Flight is random, so the hero that is ready keeps trying until the fight is gone.
        while (f() != null) {
            heroesTurn();
            int i = ready(0) ? 0 : 1;
            command(i, 3, 0);
            Game.waitFor("the flight", () -> f() == null || !ready(i) && num(f(), "actionStep") != 4);
        }
        assertTrue(said.contains("逃跑成功"));
        Game.waitFor("the map", () -> GameCanvas.screenState == 3);
        for (Hero h : g.heroes) {
            assertEquals("the map sprite", 24, h.image.getHeight());
        }
    }

    @Test
    public void f_bossFightHasNoEscapeAndTheBossStaysBeaten() {
        toMap(6, 120, 200);
        Game.press(Game.DOWN); // onto the trigger cell (7,14) before the boss
        Game.waitFor("the boss", () -> f() != null);
        g.keyReleased(Game.DOWN);
        FightScene f = f();
        assertEquals(1, f.monsters.length);
        assertEquals(17, f.monsters[0].kind);
        command(0, 3, 0);
        assertEquals("此战不可退缩！", said.lastElement());
        key(Game.SOFT_RIGHT);
        win(f);
        assertEquals("the boss is gone", -1, g.player.findEncounterId());
        toMap(6, 120, 200);
        assertEquals(17, g.player.findEncounterId());
    }

    /** The heroes wait; the monster acts; returns the hero that got a status, if any. */
    static Hero monstersTurn() {
        heroesTurn();
        int[] hp = {hero(0).hp, hero(1).hp};
        floats.clear();
        hero(0).actionGauge = hero(1).actionGauge = 0;
        Game.waitFor("the monsters' turn", () -> is("enemyTurn"));
        // Stops early when a status lands; floats are checked only for a plain attack.
        Game.waitFor("the end of the monsters' turn", () -> hero(0).statusEffects[1] != null
                || hero(1).statusEffects[1] != null || quiet() && !is("enemyTurn"));
        for (Hero h : g.heroes) {
            if (h.statusEffects[1] != null) {
                return h;
            }
        }
        recorded();
        int lost = hp[0] - hero(0).hp + hp[1] - hero(1).hp;
        // One monster gives one number: a miss, or the hp both heroes lost together.
        assertEquals(lost == 0 ? "[-1:0]" : "[0:" + lost + "]", floats.toString());
        return null;
    }

    @Test
    public void g_monstersHitOrMissAndPoisonAndSleepWork() {
        Monster m = encounter(ms -> ms.length == 1, 500, 40).monsters[0];
        monstersTurn();
        assertTrue(said.contains(GameData.enemyNames[m.kind] + "的攻击"));
        // Chance 85 + level - 120 falls to the floor of 5.
        hero(0).agility = hero(1).agility = 120; // misses
        monstersTurn();
        // Puts agility back to the heroes' own values.
        hero(0).recalcStats();
        hero(1).recalcStats();
        m.attack = 10;
        m.skillIds = new int[] {20 + 1}; // poison
        m.skillLevels = new int[] {1};
        Hero p;
        // The poison must hit, which is random, so the turn repeats until a hero has a status.
        while ((p = monstersTurn()) == null) {
        }
        int hp = p.hp;
        heroesTurn(); // poison works as the heroes' turn starts
        assertEquals(hp - p.maxHp / 10, p.hp);
        p.statusEffects[1] = null;
        m.skillIds = new int[0];

        hero(1).mp = 35;
        hero(1).skillLevels[2] = hero(1).skillLevels[3] = hero(1).skillLevels[4] = hero(1).skillLevels[5] = 1;
        round();
        command(1, 1, 5); // poison the monster
        key(Game.FIRE);
        key(Game.FIRE);
        done(1);
        round();
        assertEquals(450, m.hp);
        command(1, 1, 4); // sleep
        key(Game.FIRE);
        key(Game.FIRE);
        done(1);
        said.clear();
        round();
        // A sleeping monster does not announce an attack.
        assertFalse(said.toString(), said.contains(GameData.enemyNames[m.kind] + "的攻击"));
    }

    @Test
    public void h_key0TurnsAutoBattleOnAndOff() {
        encounter(m -> true, 500, 10);
        key('0');
        assertTrue(is("autoBattle"));
        Game.waitFor("the monsters' turn", () -> is("enemyTurn"));
        assertTrue(said.contains("力士的攻击"));
        assertTrue(said.contains(GameData.skillNames[hero(1).skillIds[0]]));
        // Held until auto battle is off, since a single tap may fall between checks.
        Game.press('0');
        Game.waitFor("auto battle off", () -> !is("autoBattle"));
        g.keyReleased('0');
        heroesTurn();
        Game.frames(30);
        // With auto battle off, 30 frames pass and neither hero has acted.
        assertTrue(ready(0) && ready(1));
    }

    @Test
    public void i_victoryGivesExpDropsAndQuestProgress() {
        // With 1 hp, any blow kills.
        FightScene f = encounter(m -> m.length >= 2 && m[0].kind == 0, 1, 10);
        Monster[] ms = f.monsters;
        hero(0).level = 4;
        hero(0).exp = 49;
        hero(0).skillLevels[2] = hero(0).skillLevels[3] = hero(0).skillLevels[4] = 0;
        // The fallen wizard gets no exp (820) and rises with 1 hp after the battle (828).
        hero(1).hp = 0;
        hero(1).defeated = true;
        int exp1 = hero(1).exp, gold = g.player.gold, potions = g.findItem(24) == null ? 0 : g.findItem(24).count;
        g.player.quest = new Quest(0, g); // slay six of kind 0
        int kills = 0, exp0 = 0;
        for (Monster m : ms) {
            m.drops = null;
            kills += m.kind == 0 ? 1 : 0;
            exp0 += m.calcExp(hero(0), m.level);
        }
        // Just enough kills remain for these to finish the six.
        g.player.quest.progress[0] = 6 - kills;
        ms[0].drops = new int[] {62}; // 100 silver
        ms[0].dropRates = new int[] {100};
        ms[1].drops = new int[] {24};
        ms[1].dropRates = new int[] {100};
        while (num(f, "scenePhase") == 1) {
            for (int i = 1; i < ms.length; i++) {
                // Zeroed again before each blow, so they fall with the warrior's strike.
                ms[i].hp = 0; // they fall with the warrior's blow
            }
            command(0, 0, 0);
            key(Game.FIRE);
            Game.waitFor("the blow", () -> num(f, "scenePhase") == 2 || is("enemyTurn"));
        }
        Game.waitFor("the victory message", () -> said.contains("战斗胜利！！"));
        Game.waitFor("the exp", () -> num(f, "expGain0") <= 0);
        assertEquals(5, hero(0).level);
        assertEquals(1, hero(0).skillLevels[2]);
        // From 49 exp at level 4, a gain of 7 counts as 8: 49 + 8 - 50 = 7.
        assertEquals(49 + (exp0 + 1) / 2 * 2 - 50, hero(0).exp);
        assertEquals(exp1, hero(1).exp);
        while (GameCanvas.screenState == 11) {
            Game.tap(Game.FIRE);
        }
        assertEquals(gold + 100, g.player.gold);
        assertEquals(potions + 1, g.findItem(24).count);
        assertEquals(6, g.player.quest.progress[0]);
        assertTrue(g.player.quest.completed);
        assertEquals(1, hero(1).hp);
        for (Hero h : g.heroes) {
            assertEquals("the map sprite", 24, h.image.getHeight());
        }
        assertEquals(19, GameCanvas.screenState);
        Game.tap(Game.SOFT_LEFT);
        assertEquals(5, GameCanvas.screenState);
        assertEquals("the skills page", 2, num(g, "menuPage"));
        Game.tap(Game.SOFT_RIGHT);
    }

    @Test
    public void j_defeatEndsTheGame() {
        // Attack 300 against one hero at 1 hp ends the battle in defeat.
        encounter(m -> true, 500, 300);
        hero(1).hp = 0;
        hero(1).defeated = true;
        hero(0).hp = 1;
        while (GameCanvas.screenState == 11) {
            Game.waitFor("the heroes' turn or the end", () -> GameCanvas.screenState != 11
                    || quiet() && !is("enemyTurn") && ready(0) && num(f(), "actionStep") == 0);
            // The hero is kept from acting, so the monsters finish the battle.
            hero(0).actionGauge = 0;
        }
        assertTrue(said.contains("我方全灭！"));
        assertEquals(4, GameCanvas.screenState);
        Game.tap(Game.FIRE);
        Game.waitFor("the title", () -> GameCanvas.screenState == 2);
    }
}
