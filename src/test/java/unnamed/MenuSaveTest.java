package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEMutableImage;

/** The in-game menu, saving and loading, pause and the ending (behind the protection check). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {
    static Camera cam() {
        return Game.canvas.player;
    }

    static Hero hero(int i) {
        return Game.canvas.heroes[i];
    }

    static int at(Object owner, String field) {
        return ((Number) Game.get(owner, field)).intValue();
    }

    static MenuScreen title() {
        return (MenuScreen) Game.get(Game.canvas, "menuScreen");
    }

    static void screen(int s) {
        // Also waits out the loading bar, so no key reaches a map or save that is still loading.
        Game.waitFor("screen " + s, () -> GameCanvas.screenState == s && !LoadingBar.getInstance().isActive());
        Game.frames(1); // the frame that switched has ended
    }

    static void taps(int... keys) {
        for (int k : keys) {
            Game.tap(k);
        }
    }

    /** Holds the key until the screen shows. */
    static void walk(int key, int s) {
        Game.press(key);
        screen(s);
        // Released only once the screen shows, so the hero stops there and does not walk on.
        Game.canvas.keyReleased(key);
    }

    /** Moves the party to map 1 from the menu, where the world stands still. */
    static void toMap1() {
        // The menu is opened first so nothing moves while map 1 loads under it; screen(5) then
        // waits for the load to end.
        Game.tap(Game.SOFT_LEFT);
        cam().loadMap(1);
        screen(5);
    }

    /** Taps key until the condition holds (at most 20 taps). */
    static void tapUntil(int key, java.util.function.BooleanSupplier done) {
        // Bounded at 20 taps so a selection that never comes fails the assert below instead of
        // looping forever.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Game.tap(key);
        }
        assertTrue(done.getAsBoolean());
    }

    static void choose(int item) {
        tapUntil(Game.RIGHT, () -> at(title(), "selectedItem") == item);
        Game.tap(Game.FIRE);
    }

    static void newGame() {
        Game.title();
        choose(0);
        screen(16);
        // Fire goes on through the tips (screen 16) until the map, screen 3, shows.
        tapUntil(Game.FIRE, () -> GameCanvas.screenState == 3);
    }

    /** Menu page n from the map (left soft key, then right). */
    static void menuPage(int n) {
        // Only the map needs the left soft key; from the menu (screen 5) the page is reached
        // directly.
        if (GameCanvas.screenState == 3) {
            Game.tap(Game.SOFT_LEFT);
        }
        assertEquals(5, GameCanvas.screenState);
        tapUntil(Game.RIGHT, () -> at(Game.canvas, "menuPage") == n);
    }

    /** System page row (down from row 0), then fire. */
    static void systemRow(int row) {
        menuPage(5);
        for (int i = 0; i < row; i++) {
            Game.tap(Game.DOWN);
        }
        Game.tap(Game.FIRE);
    }

    static String lastMessage() {
        // A queued message is the latest one said; with the queue empty the text on show is read
        // from the message box.
        if (!GameCanvas.messages.isEmpty()) {
            return (String) GameCanvas.messages.lastElement();
        }
        return ((TextBox) Game.get(GameCanvas.class, "messageBox")).text;
    }

    static boolean[] slots() {
        return (boolean[]) Game.get(Game.canvas, "saveExists");
    }

    /** What a save holds: map, silver, rank, story stage, quest, chests, quests done; heroes; bag. */
    static String state() {
        Camera c = cam();
        StringBuilder b = new StringBuilder(Arrays.asList(c.mapId, c.gold, c.rank, c.storyStage, c.quest == null ? "-"
                : c.quest.questId + Arrays.toString(c.quest.progress), c.npcFlags[0][0], c.switches[0]).toString());
        for (Npc n : c.npcs) {
            // Chests are NPCs of kind 10, and animIndex 1 marks an open one, so opened chests are
            // part of the compared state.
            b.append(n != null && n.kind == 10 ? " chest" + n.animIndex : "");
        }
        for (Hero h : Game.canvas.heroes) {
            b.append(Arrays.asList(h.x, h.y, h.level, h.hp, h.mp, h.exp, Game.get(h, "skillPoints"),
                    Arrays.toString(h.skillLevels), h.gear[0].type, h.gear[0].bonus, h.gear[1].type));
        }
        for (Object o : Game.canvas.items) {
            b.append(Arrays.asList(((Item) o).type, ((Item) o).count, ((Item) o).bonus));
        }
        return b.toString();
    }

    /**
     * Written by e_ and read by f_ and g_; the NAME_ASCENDING order of the tests is what makes
     * this work.
     */
    static String saved;

    /** The canvas as it draws now. */
    static BufferedImage paint() {
        // 240x320 is the device size the headless emulator is started with.
        Image img = Image.createImage(240, 320);
        Game.canvas.paint(img.getGraphics());
        return (BufferedImage) ((J2SEMutableImage) img).getImage();
    }

    @Test
    public void a_neverSavedGameLeavesBothSlotsEmptyAfterABattle() {
        Game.start();
        newGame();
        toMap1();
        Game.between(() -> hero(0).setPosition(168, 328));
        Game.tap(Game.SOFT_RIGHT);
        // With the counter raised, the walk to the right ends in a battle, screen 11.
        hero(0).encounterCounter = 100;
        walk(Game.RIGHT, 11);
        Game.waitFor("the battle", () -> Game.canvas.fight != null);
        FightScene fight = Game.canvas.fight;
        // Every monster is marked defeated, so the fight reaches victory (phase 2) without any
        // input.
        for (Monster m : (Monster[]) Game.get(fight, "monsters")) {
            m.defeated = true;
        }
        Game.waitFor("victory", () -> at(fight, "scenePhase") == 2);
        tapUntil(Game.FIRE, () -> GameCanvas.screenState != 11);
        // Screen 19 can follow a victory; the right soft key closes it before the menu is used.
        if (GameCanvas.screenState == 19) {
            Game.tap(Game.SOFT_RIGHT);
        }
        systemRow(4); // back to the title
        screen(2);
        choose(1);
        // Screen 7 lists the slots. Both stay empty because a battle never writes a save.
        assertEquals(7, at(title(), "screenState"));
        assertFalse(slots()[0]);
        assertFalse(slots()[1]);
        Game.tap(Game.SOFT_RIGHT);
    }

    @Test
    public void b_menuPagesPartyEquipmentQuestAndSystem() {
        newGame();
        // From the map the right soft key opens the menu on page 4, while the left one opens page
        // 0.
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(5, GameCanvas.screenState);
        assertEquals(4, at(Game.canvas, "menuPage"));
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenState);
        Game.tap(Game.SOFT_LEFT);
        assertEquals(0, at(Game.canvas, "menuPage"));
        // Down then fire picks hero 1 and opens that hero's sub page 1.
        taps(Game.DOWN, Game.FIRE);
        assertEquals(1, at(Game.canvas, "heroIndex"));
        assertEquals(1, at(Game.canvas, "subPage"));
        // equipment: the warrior takes the better sword from the bag, the old one goes back in
        Game.canvas.items.addElement(new Item(3, Game.canvas.equipIcons));
        int attack = hero(0).attack;
        taps(Game.RIGHT, Game.FIRE);
        assertEquals(3, hero(0).gear[0].type);
        assertTrue(hero(0).attack > attack);
        // Type 0 is the sword the warrior had before, and it is back in the bag.
        assertEquals(0, Game.canvas.findItem(0).type);
        taps(Game.LEFT, Game.LEFT); // wraps to the system page
        assertEquals(5, at(Game.canvas, "menuPage"));
        // Two rows down is the music row, which fire toggles.
        taps(Game.DOWN, Game.DOWN);
        boolean music = Loader.getInstance().isMusicOn();
        Game.tap(Game.FIRE);
        assertEquals(!music, Loader.getInstance().isMusicOn());
        taps(Game.FIRE, Game.DOWN, Game.FIRE); // help
        assertEquals(2, GameCanvas.screenState);
        assertEquals(6, at(title(), "screenState"));
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(5, GameCanvas.screenState);
        assertEquals(5, at(Game.canvas, "menuPage"));
        taps(Game.UP, Game.UP, Game.UP, Game.FIRE); // back to the game
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void c_skillUpgradeStopsAtTheBattlesTopLevel() {
        Game.set(hero(0), "skillPoints", 20);
        hero(0).skillLevels[1] = 2;
        menuPage(2);
        // Level 2 to 3 costs 5 points (20 to 15). The second fire at level 3 must cost nothing.
        Game.tap(Game.FIRE);
        assertEquals(3, hero(0).skillLevels[1]);
        Game.tap(Game.FIRE);
        assertEquals(3, hero(0).skillLevels[1]);
        assertEquals("技能已满", lastMessage());
        assertEquals(15, at(hero(0), "skillPoints"));
        Game.tap(Game.SOFT_RIGHT);
    }

    @Test
    public void d_bagUsesDiscardsAndRefusesItems() {
        // The bag is emptied so the rows are known: row 0 the revive item, row 1 material 39.
        Game.canvas.items.removeAllElements();
        Item revive = new Item(30, Game.canvas.equipIcons);
        // With the one added there are two, so a single use leaves the item in the bag with count
        // 1.
        revive.addCount(1);
        Game.canvas.items.addElement(revive);
        Game.canvas.items.addElement(new Item(39, Game.canvas.equipIcons));
        hero(1).hp = 10;
        menuPage(3);
        taps(Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE); // use on the wizard
        // Using it on the wizard heals 50, from 10 to 60.
        assertEquals(60, hero(1).hp);
        assertEquals(1, revive.count);
        taps(Game.DOWN, Game.FIRE, Game.FIRE); // use the material: not here
        assertEquals("现在不可以使用！", lastMessage());
        assertNotNull(Game.canvas.findItem(39));
        // Fire, then down, then fire picks discard, which takes the item out of the bag.
        taps(Game.FIRE, Game.DOWN, Game.FIRE); // discard
        assertNull(Game.canvas.findItem(39));
        paint(); // the bag page still draws
        Game.tap(Game.SOFT_RIGHT);
    }

    @Test
    public void e_savePointSavesToASlotAndAsksBeforeOverwriting() {
        Game.press(Game.LEFT); // open the village chest on the way
        Game.waitFor("the chest", () -> cam().npcFlags[0][0]);
        Game.canvas.keyReleased(Game.LEFT);
        walk(Game.RIGHT, 14);
        taps(Game.FIRE, Game.FIRE); // 存储游戏, slot 0 is empty: saved at once
        assertTrue(slots()[0]);
        int[] levels = (int[]) Game.get(Game.canvas, "slotLevels");
        assertEquals(0, ((int[]) Game.get(Game.canvas, "locationIds"))[0]);
        // Both heroes are still at level 1 in the first save.
        assertEquals("1 1", levels[0] + " " + levels[1]);
        assertNotNull(Game.get(Game.canvas, "timeStr0"));
        Camera c = cam();
        // Everything a save holds is changed, so the overwrite can be told apart from the first
        // save.
        c.gold = 4321;
        c.rank = 2;
        c.storyStage = 5;
        c.switches[0] = true;
        c.quest = new Quest(3, Game.canvas);
        c.quest.progress[0] = 4;
        for (int i = 0; i < 2; i++) {
            // This gives levels 7 and 5, the "7 5" checked below.
            hero(i).level = 7 - 2 * i;
            hero(i).hp = 33 + i;
            hero(i).mp = 4 + i;
            hero(i).exp = 12 + i;
            hero(i).skillLevels[2] = 2;
            hero(i).gear[0].bonus = 1 + i;
        }
        Item potions = new Item(25, Game.canvas.equipIcons);
        potions.addCount(2);
        Game.canvas.items.addElement(potions);
        Game.tap(Game.FIRE);
        assertTrue((Boolean) Game.get(Game.canvas, "askOverwrite"));
        Game.tap(Game.SOFT_RIGHT); // no: the slot keeps the first save
        Game.canvas.loadAllSaves();
        // levels is the array fetched earlier, and the check after the overwrite relies on it
        // being refilled in place.
        assertEquals(1, levels[0]);
        taps(Game.FIRE, Game.SOFT_LEFT);
        assertEquals("7 5", levels[0] + " " + levels[1]);
        saved = state();
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void f_loadingFromTheTitleRestoresTheSave() {
        systemRow(4);
        screen(2);
        choose(1); // 继续游戏
        Game.tap(Game.FIRE); // slot 0
        screen(3);
        assertEquals(saved, state());
        // The village chest opened in e_ must still be open after the load.
        assertTrue(saved, saved.contains("chest1"));
    }

    @Test
    public void g_aNewGameSeesTheSlotsAndItsSystemPageLoadsOne() {
        systemRow(4);
        newGame();
        walk(Game.RIGHT, 14);
        // Slot 0 is already known to a new game that has never loaded, so saving asks first.
        taps(Game.FIRE, Game.FIRE);
        assertTrue(slots()[0]);
        assertTrue("asks before overwriting", (Boolean) Game.get(Game.canvas, "askOverwrite"));
        // Both "no" and leaving the save point keep slot 0 as e_ left it.
        taps(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        toMap1();
        systemRow(1);
        Game.tap(Game.FIRE); // slot 0
        screen(3);
        assertEquals(saved, state());
    }

    @Test
    public void h_pauseResumesWhereItWasEvenAfterASecondHide() {
        menuPage(2);
        // Two hides in a row must not make the pause screen (7) remember itself as the screen to
        // return to.
        Game.canvas.hideNotify();
        Game.canvas.hideNotify();
        Game.frames(2);
        assertEquals(7, GameCanvas.screenState);
        Game.tap(Game.SOFT_LEFT); // 继续
        assertEquals(5, GameCanvas.screenState);
        assertEquals(2, at(Game.canvas, "menuPage"));
        Game.canvas.hideNotify();
        Game.tap(Game.SOFT_RIGHT); // 退出 asks
        // Screen 9 asks before quitting; its "返回" goes back to the menu page that was open before
        // the pause.
        assertEquals(9, GameCanvas.screenState);
        Game.canvas.hideNotify();
        Game.tap(Game.SOFT_RIGHT); // 返回
        assertEquals(5, GameCanvas.screenState);
        assertEquals(2, at(Game.canvas, "menuPage"));
        Game.tap(Game.SOFT_RIGHT);
    }

    @Test
    public void i_finishingTheLastQuestShowsTheEndingThenTheTitle() {
        Game.tap(Game.SOFT_LEFT); // the world stands still while the last quest is done and the hero moved
        // Stage 7 with quest 27 completed is the state in which handing in starts the ending,
        // screen 18.
        cam().storyStage = 7;
        cam().quest = new Quest(27, Game.canvas);
        cam().quest.progress[0] = 1;
        cam().quest.checkCompleted();
        Game.between(() -> hero(0).setPosition(168, 88)); // just below the quest giver
        Game.tap(Game.SOFT_RIGHT);
        walk(Game.UP, 12);
        Game.tap(Game.FIRE); // 完成任务
        assertEquals(18, GameCanvas.screenState);
        TextBox text = (TextBox) Game.get(Game.canvas, "endingText");
        Game.waitFor("typing", () -> text.charIndex > 10);
        BufferedImage shown = paint();
        int white = 0;
        // Scans one text row at y 185 across the width; a pixel counts as light when each channel
        // is at least 0x80.
        for (int y = 185; y < 185 + GameData.fontHeight; y++) {
            for (int x = 5; x < 235; x++) {
                white += (shown.getRGB(x, y) & 0x808080) == 0x808080 ? 1 : 0; // light grey to white
            }
        }
        assertTrue("the typed text shows under the CG", white > 20);
        // Row 1 of the ending is the "游戏结束" choice, and fire on it returns to the title's main
        // menu (state 1).
        Game.waitFor("游戏结束", () -> at(Game.canvas, "cursorRow") == 1);
        Game.tap(Game.FIRE);
        screen(2);
        assertEquals(1, at(title(), "screenState"));
    }

    @Test
    public void z_exitFromThePauseAsksThenEndsTheMidlet() {
        Game.canvas.hideNotify();
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(9, GameCanvas.screenState);
        assertFalse(TestMid.destroyed);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the MIDlet to end", () -> TestMid.destroyed);
    }
}
