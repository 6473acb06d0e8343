package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village NPCs: chief's story and quests, healer, elder, shops, smith, chests (one new game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTest {
    static GameCanvas g;
    static Camera cam;
    /**
     * Records every message ever queued; the queue itself is emptied as messages are shown.
     */
    static final Vector<Object> said = new Vector<>();

    @BeforeClass
    public static void newGame() {
        MenuScreen m = Game.title();
        g = Game.canvas;
        // Right steps through the items and comes back round, so the loop reaches item 0.
        while (num(m, "selectedItem") != 0) {
            Game.tap(Game.RIGHT);
        }
        Game.tap(Game.FIRE);
        Game.waitFor("tips", () -> GameCanvas.screenState == 16);
        while (GameCanvas.screenState != 3) {
            Game.tap(Game.FIRE);
        }
        cam = g.player;
        // Swaps in a Vector that copies each addElement into said, so the tests can check messages
        // already shown.
        GameCanvas.messages = new Vector() {
            public synchronized void addElement(Object o) {
                said.add(o);
                super.addElement(o);
            }
        };
    }

    static int num(Object o, String f) {
        return ((Number) Game.get(o, f)).intValue();
    }

    static void screen(int s) {
        Game.waitFor("screen " + s, () -> GameCanvas.screenState == s);
    }

    /** Puts hero 0 two cells from the NPC cell and walks into it with the key until the condition holds. */
    static void touch(int col, int row, int key, BooleanSupplier until) {
        // The hero starts two cells back from the NPC, away from the key's direction. For example
        // (10, 4) with UP gives (168, 104): 16-pixel cells and +8 to centre.
        int d = key == Game.UP || key == Game.LEFT ? 2 : -2;
        boolean v = key == Game.UP || key == Game.DOWN;
        Game.between(() -> g.heroes[0].setPosition(16 * (col + (v ? 0 : d)) + 8,
                16 * (row + (v ? d : 0)) + 8));
        Game.press(key);
        Game.waitFor("touch " + col + "," + row, until);
        g.keyReleased(key);
        // Two frames let the screen switch caused by touching finish.
        Game.frames(2);
    }

    static void chief() {
        touch(10, 4, Game.UP, () -> GameCanvas.screenState != 3);
    }

    static Npc npc(int kind) {
        for (Npc n : cam.npcs) {
            if (n != null && n.kind == kind) {
                return n;
            }
        }
        throw new AssertionError("no npc " + kind);
    }

    /** The colour at the middle of the chief's banner: grey no quest, green done, orange running. */
    static int banner() {
        Image img = Image.createImage(240, 320);
        Npc n = npc(0);
        n.drawBanner(img.getGraphics(), cam);
        int[] px = new int[1];
        // Samples the point 56 pixels above the chief, in screen coordinates after the view
        // offset.
        img.getRGB(px, 0, 1, n.x - cam.getViewX(), n.y - 56 - cam.getViewY(), 1, 1);
        // Alpha is masked off so only the colour is compared.
        return px[0] & 0xffffff;
    }

    static String dialog() {
        return ((TextBox) Game.get(GameCanvas.class, "dialogBox")).text;
    }

    @Test
    public void a_chiefTellsStoryThenOpensQuestMenu() {
        assertEquals(0x808080, banner());
        chief();
        assertEquals(17, GameCanvas.screenState);
        assertEquals(GameData.chiefDialogue[0], dialog());
        Game.tap(Game.FIRE);
        assertEquals(1, cam.storyStage);
        Game.tap(Game.FIRE);
        assertEquals(GameData.chiefDialogue[1], dialog());
        Game.tap(Game.FIRE);
        Game.frames(3);
        assertEquals("the quest menu waits for its own key", 12, GameCanvas.screenState);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        screen(3);
    }

    @Test
    public void b_questBoardAtRankZeroAcceptsQuestZero() {
        chief();
        Game.tap(Game.FIRE);
        screen(13);
        Game.tap(Game.DOWN);
        // At rank 0 the board holds only quest 0, so down stays on row 0.
        assertEquals("only quest 0 at rank 0", 0, num(g, "cursorRow"));
        Game.tap(Game.FIRE);
        // The left soft key accepts the quest picked with fire.
        Game.tap(Game.SOFT_LEFT);
        screen(3);
        assertEquals(0, cam.quest.questId);
        assertEquals(GameData.chiefDialogue[2], dialog());
        Game.tap(Game.FIRE);
        assertEquals(0xf0a000, banner());
    }

    @Test
    public void c_wonBattleCountsKills() {
        // One more kill after 5 makes 6, which completes quest 0.
        cam.quest.progress[0] = 5;
        g.fight = new FightScene(g, 0, true);
        g.setScreen((byte) 11);
        Game.waitFor("battle", () -> num(g.fight, "scenePhase") == 1);
        ((Monster[]) Game.get(g.fight, "monsters"))[0].defeated = true;
        while (GameCanvas.screenState == 11) {
            Game.tap(Game.FIRE);
        }
        if (GameCanvas.screenState == 19) {
            Game.tap(Game.SOFT_RIGHT);
        }
        screen(3);
        assertEquals(6, cam.quest.progress[0]);
        assertTrue(cam.quest.completed);
        assertTrue(said.contains("任务完成！"));
        assertEquals(0x40d040, banner());
    }

    @Test
    public void d_handInGivesRewardsRankAndStory() {
        Hero h = g.heroes[0];
        // The hero is one point short of the next level, so the reward's experience raises the
        // level by one.
        h.exp = h.expNeeded - 1;
        int level = h.level, gold = cam.gold;
        int potions = g.findItem(24) == null ? 0 : g.findItem(24).count;
        chief();
        Game.tap(Game.FIRE);
        screen(3);
        assertEquals(level + 1, h.level);
        assertEquals(gold + 50, cam.gold);
        assertEquals(potions + 2, g.findItem(24).count);
        assertEquals("获得银两50", Game.get(GameCanvas.class, "toastLine2"));
        assertTrue(cam.switches[0]);
        assertEquals(1, cam.rank);
        assertNull(cam.quest);
        // the boss quest 10, handed in at story stage 4, raises the rank to 2 and tells the next line
        cam.quest = new Quest(10, g);
        cam.quest.completed = true;
        cam.storyStage = 4;
        chief();
        Game.tap(Game.FIRE);
        screen(3);
        assertEquals(GameData.chiefDialogue[4], dialog());
        Game.tap(Game.FIRE);
        assertEquals(2, cam.rank);
        assertEquals(5, cam.storyStage);
        assertTrue(cam.switches[10]);
        // quest 20 takes 10 of item 41 and 1 of item 42: no more than it asks, and none that the bag's shift skips
        g.items.removeIf(o -> ((Item) o).type == 41 || ((Item) o).type == 42);
        Item one = new Item(42, g.equipIcons), many = new Item(41, g.equipIcons);
        many.addCount(11);
        g.items.addElement(one);
        g.items.addElement(many);
        cam.quest = new Quest(20, g);
        chief();
        Game.tap(Game.FIRE);
        screen(3);
        assertNull(cam.quest);
        assertFalse(g.items.contains(one));
        // 1 plus 11 added makes 12, and the hand-in takes the 10 asked.
        assertEquals("12 less the 10 asked", 2, many.count);
        assertTrue(g.items.contains(many));
    }

    @Test
    public void e_questBoardGateBagProgressAndReplace() {
        Item hides = new Item(46, g.equipIcons);
        // 1 plus 2 makes 3 hides, which counts at once as progress 3 of 5.
        hides.addCount(2);
        g.items.addElement(hides);
        chief();
        Game.tap(Game.FIRE);
        screen(13);
        // Up from row 0 wraps to the last row, 15 at rank 2.
        Game.tap(Game.UP);
        assertEquals("rank 2 opens quests 0..15", 15, num(g, "cursorRow"));
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.tap(Game.SOFT_LEFT);
        screen(3);
        assertEquals(1, cam.quest.questId);
        assertEquals("3 of 5 hides in the bag", 3, cam.quest.progress[0]);
        chief();
        Game.tap(Game.FIRE);
        screen(13);
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.tap(Game.SOFT_LEFT);
        assertTrue("asks before replacing", (Boolean) Game.get(g, "askOverwrite"));
        // "No" keeps the board open and the current quest; the fire and two left soft keys below
        // accept and replace.
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(13, GameCanvas.screenState);
        assertEquals(1, cam.quest.questId);
        Game.tap(Game.FIRE);
        Game.tap(Game.SOFT_LEFT);
        Game.tap(Game.SOFT_LEFT);
        screen(3);
        assertEquals(2, cam.quest.questId);
    }

    @Test
    public void f_healerRestoresBothHeroes() {
        g.heroes[0].hp = g.heroes[1].mp = 1;
        touch(14, 4, Game.UP, () -> GameCanvas.screenState == 12);
        assertEquals(1, GameCanvas.subMenu);
        Game.tap(Game.FIRE);
        screen(3);
        assertEquals(g.heroes[0].maxHp, g.heroes[0].hp);
        assertEquals(g.heroes[1].maxMp, g.heroes[1].mp);
        assertEquals("伤势都治好了，要小心。", dialog());
        Game.tap(Game.FIRE);
    }

    @Test
    public void g_elderSaysARandomLine() {
        touch(18, 4, Game.UP, () -> num(GameCanvas.class, "dialogTimer") > 0);
        assertEquals(3, GameCanvas.screenState);
        assertEquals("老人", Game.get(GameCanvas.class, "dialogTitle"));
        assertTrue(java.util.Arrays.asList(GameData.elderDialogue).contains(dialog()));
        Game.tap(Game.FIRE);
    }

    static void paint() {
        g.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void h_shopsBuyAndSell() {
        cam.gold = 50;
        touch(6, 12, Game.UP, () -> GameCanvas.screenState == 12);
        assertEquals(3, GameCanvas.subMenu);
        Game.tap(Game.FIRE);
        screen(10);
        // 50 silver is not enough; at 1000 one buy leaves 900, so the iron blade costs 100.
        Game.tap(Game.FIRE);
        assertTrue(said.contains("金钱不足"));
        cam.gold = 1000;
        int size = g.items.size();
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        assertEquals(900, cam.gold);
        assertEquals(size + 1, g.items.size());
        assertTrue(said.contains("获得铁刀X1"));
        // The bag is filled up to 99 so the next buy hits the limit, and setSize then restores the
        // bag.
        while (g.items.size() < 99) {
            g.items.addElement(new Item(39, g.equipIcons));
        }
        Game.tap(Game.FIRE);
        assertTrue(said.contains("背包已经是上限"));
        g.items.setSize(size);
        Game.tap(Game.SOFT_RIGHT);
        screen(3);
        Vector bag = g.items;
        // An empty bag must give one "没有任何道具！" message, not one for each tap.
        g.items = new Vector();
        touch(6, 12, Game.UP, () -> GameCanvas.screenState == 12);
        Game.tap(Game.DOWN);
        int n = said.size();
        Game.tap(Game.FIRE);
        assertEquals("nothing to sell, said once", "[没有任何道具！]", said.subList(n, said.size()).toString());
        // selling a quest item (jade 49, price 20) for a quarter
        g.items = bag;
        bag.insertElementAt(new Item(49, g.equipIcons), 0);
        Game.tap(Game.FIRE);
        screen(10);
        Game.tap(Game.FIRE);
        paint();
        Game.tap(Game.FIRE);
        // A quarter of jade's price 20 is 5, so 900 becomes 905.
        assertEquals(905, cam.gold);
        assertNull(g.findItem(49));
        Game.tap(Game.SOFT_RIGHT);
        screen(3);
    }

    @Test
    public void i_smithUpgradesWeaponAndArmour() {
        Hero h = g.heroes[0], w = g.heroes[1];
        w.gear[1] = new Item(18, g.equipIcons);
        int attack = h.getAttack(), defense = w.getDefense();
        touch(18, 12, Game.UP, () -> GameCanvas.screenState == 12);
        Game.tap(Game.FIRE);
        screen(10);
        Game.tap(Game.FIRE);
        Game.tap(Game.SOFT_LEFT);
        assertTrue(said.contains("材料不足"));
        // Leaves exactly 3 copper and 1 iron in the bag.
        g.items.removeIf(o -> ((Item) o).type == 39 || ((Item) o).type == 40);
        Item copper = new Item(39, g.equipIcons), iron = new Item(40, g.equipIcons);
        copper.addCount(2);
        g.items.addElement(copper);
        g.items.addElement(iron);
        Game.tap(Game.SOFT_LEFT);
        assertEquals("one copper ore used", 2, copper.count);
        Game.tap(Game.SOFT_RIGHT);
        // The right soft key is ignored while the upgrade bar fills, so the screen stays at 10.
        assertEquals("no leaving while the bar fills", 10, GameCanvas.screenState);
        Game.waitFor("upgrade", () -> h.gear[0].bonus == 1);
        assertEquals(attack + h.gear[0].power, h.getAttack());
        // the wizard's robe 18 needs 2 copper and 1 iron
        Game.tap(48);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        paint();
        Game.tap(Game.SOFT_LEFT);
        Game.waitFor("armour upgrade", () -> w.gear[1].bonus == 1);
        assertEquals(defense + 5, w.getDefense());
        // The robe upgrade uses the 2 copper left and the iron, so both stacks leave the bag.
        assertFalse(g.items.contains(copper) || g.items.contains(iron));
        // from a hero without gear back to the wizard with both: fire asks for the weapon's materials
        Item[] kept = h.gear;
        h.gear = new Item[2];
        Game.tap(48);
        Game.tap(48);
        Game.tap(Game.FIRE);
        // The hero without gear has nothing to upgrade, and the selection must come back to the
        // weapon.
        assertEquals(0, num(Game.get(g, "shopScreen"), "selectedIndex"));
        paint();
        Game.tap(Game.SOFT_RIGHT);
        h.gear = kept;
        Game.tap(Game.SOFT_RIGHT);
        screen(3);
    }

    static void walkTo(int x, int y, int key, int map) {
        Game.between(() -> g.heroes[0].setPosition(x, y));
        Game.press(key);
        arrive(map);
        g.keyReleased(key);
    }

    static void arrive(int map) {
        Game.waitFor("map " + map, () -> cam.mapId == map && !LoadingBar.getInstance().isActive());
    }

    @Test
    public void j_chestsOpenOnceEachUntilTheVillageResets() {
        int n = said.size();
        touch(4, 8, Game.LEFT, () -> npc(10).animIndex == 1);
        assertTrue(said.get(n).toString().startsWith("获得"));
        assertTrue(cam.npcFlags[0][npc(10).index]);
        Game.between(() -> g.heroes[0].setPosition(104, 136));
        // From x 104 the open chest stops the hero at 96.
        Game.hold(Game.LEFT, 6);
        assertEquals("bumps the open chest", 96, g.heroes[0].x);
        assertEquals("no second loot", n + 1, said.size());
        walkTo(440, 328, Game.RIGHT, 1);
        assertEquals("the next map's chest is its own", 0, npc(10).animIndex);
        touch(5, 20, Game.LEFT, () -> npc(10).animIndex == 1);
        walkTo(168, 40, Game.UP, 2);
        // Leaving map 1 and coming back keeps its chest open; only the village resets the flags.
        walkTo(120, 24, Game.UP, 1);
        assertEquals("stays open", 1, npc(10).animIndex);
        Game.tap(48);
        Game.tap(Game.SOFT_LEFT);
        arrive(0);
        assertEquals("the village resets the chests", 0, npc(10).animIndex);
        assertFalse(cam.npcFlags[1][0]);
    }
}
