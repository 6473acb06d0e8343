package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game and walking the world: one game, each test goes on from where the last one stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static final Vector<Integer> screens = new Vector<>();
    static final Vector<String> shown = new Vector<>(); // the messages as the screen shows them

    @BeforeClass
    public static void newGameFromTheTitle() throws Exception {
        Field box = GameCanvas.class.getDeclaredField("messageBox");
        box.setAccessible(true);
        Thread recorder = new Thread(() -> {
            Object last = null;
            while (true) {
                int s = GameCanvas.screenState;
                if (screens.isEmpty() || screens.lastElement() != s) {
                    screens.add(s);
                }
                try {
                    Object b = box.get(null);
                    if (b != last && b != null) {
                        shown.add(((TextBox) b).text);
                    }
                    last = b;
                    Thread.sleep(1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        recorder.setDaemon(true);
        recorder.start();
        Game.title();
        Game.tap(Game.FIRE); // the first item, start
    }

    static Hero hero(int i) {
        return Game.canvas.heroes[i];
    }

    static Camera cam() {
        return Game.canvas.player;
    }

    static String at(int i) {
        return hero(i).x + "," + hero(i).y;
    }

    static String view() {
        return cam().getViewX() + "," + cam().getViewY();
    }

    static void loaded() {
        Game.waitFor("the map", () -> !LoadingBar.getInstance().isActive());
        Game.frames(1);
    }

    /** Holds the key until hero 0 has moved one step (or the screen changed). */
    static void step(int key) {
        int x = hero(0).x, y = hero(0).y, s = GameCanvas.screenState;
        Game.press(key);
        Game.waitFor("a step", () -> hero(0).x != x || hero(0).y != y || GameCanvas.screenState != s);
        Game.canvas.keyReleased(key);
        Game.frames(1);
    }

    /** Holds the key until something stops the hero. */
    static void walk(int key) {
        Game.press(key);
        int x, y;
        do {
            x = hero(0).x;
            y = hero(0).y;
            Game.frames(2);
        } while (hero(0).x != x || hero(0).y != y);
        Game.canvas.keyReleased(key);
        Game.frames(1);
    }

    @Test
    public void a_newGameShowsEachTipOnceThenTheVillage() {
        Game.waitFor("the tips", () -> GameCanvas.screenState == 16);
        loaded();
        Vector<String> tips = new Vector<>();
        tips.add(Game.canvas.popupBox.text);
        while (GameCanvas.screenState == 16) {
            Game.tap(Game.FIRE);
            if (GameCanvas.screenState == 16) {
                tips.add(Game.canvas.popupBox.text);
            }
        }
        assertEquals("a new tip for each key", Arrays.asList(GameData.helpTips), tips);
        assertEquals(3, GameCanvas.screenState);
        Game.waitFor("the village's name", () -> shown.contains(GameData.floorNames[0]));
        assertEquals(0, cam().mapId);
        int[][] gear = {{0, 10}, {5, 17}};
        for (int i = 0; i < 2; i++) {
            assertEquals(1, hero(i).level);
            assertEquals(gear[i][0], hero(i).gear[0].type);
            assertEquals(gear[i][1], hero(i).gear[1].type);
            assertEquals(hero(i).maxHp, hero(i).hp);
            assertEquals("160,128", at(i));
        }
        assertEquals("[菜单, 0键回城, 任务]", Arrays.toString((String[]) Game.get(Game.canvas, "optionLabels")));
    }

    @Test
    public void b_walksEightWaysWithTheSecondHeroFollowing() {
        int[] keys = {Game.UP, '8', '2', Game.DOWN, Game.LEFT, '6', '4', Game.RIGHT, '1', '9', '3', '7'};
        int[][] moves = {{0, -8}, {0, 8}, {0, -8}, {0, 8}, {-8, 0}, {8, 0}, {-8, 0}, {8, 0},
            {-8, -8}, {8, 8}, {8, -8}, {-8, 8}};
        Vector<String> trail = new Vector<>(Collections.singletonList(at(0)));
        for (int k = 0; k < keys.length; k++) {
            int x = hero(0).x, y = hero(0).y;
            step(keys[k]);
            assertEquals("key " + keys[k], moves[k][0] + "," + moves[k][1], (hero(0).x - x) + "," + (hero(0).y - y));
            trail.add(at(0));
            assertEquals("three steps behind", trail.get(Math.max(0, trail.size() - 4)), at(1));
        }
    }

    @Test
    public void c_npcOpensOnceAndLeavesTheHeroOutsideAndWallsBlock() {
        int before = screens.size();
        Game.press('3'); // up-right from the start into the healer at cell (14,4)
        Game.waitFor("the healer", () -> GameCanvas.screenState == 12);
        Game.canvas.keyReleased('3');
        Game.frames(1);
        assertEquals(1, GameCanvas.subMenu);
        assertEquals("back before the healer's cell", "216,72", at(0));
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE); // leave
        Game.frames(5);
        assertEquals(3, GameCanvas.screenState);
        Game.waitFor("the recorder to see the map", () -> screens.lastElement() == 3);
        assertEquals("[3, 12, 3]", screens.subList(before - 1, screens.size()).toString());
        walk(Game.UP);
        assertEquals("stopped by the wall in row 0", "216,24", at(0));
    }

    @Test
    public void d_viewFollowsTheHeroAndStopsAtTheMapEdges() {
        walk('9'); // down-right to the right wall
        assertEquals("456,264", at(0));
        assertEquals("240,104", view()); // 480 px wide map: the view stops at 480-240
        walk(Game.DOWN);
        assertEquals("456,616", at(0));
        assertEquals("240,320", view()); // 640 px high map: the view stops at 640-320
        assertTrue("the bar moves out of the hero's way", Camera.active);
    }

    @Test
    public void e_mapObjectsBlock() {
        Game.press(Game.LEFT);
        Game.waitFor("below the house at cell (25,30)", () -> hero(0).x <= 408);
        Game.canvas.keyReleased(Game.LEFT);
        Game.frames(1);
        walk(Game.UP);
        assertEquals("stopped by the house's lower half", 504, hero(0).y);
    }

    @Test
    public void f_exitLoadsTheLinkedMapAtItsArrivalCell() {
        walk(Game.RIGHT);
        while (hero(0).y != 328) { // the row of the exit at cell (29,20)
            step(hero(0).y > 328 ? Game.UP : Game.DOWN);
        }
        Game.press(Game.RIGHT);
        Game.waitFor("map 1", () -> cam().mapId == 1);
        Game.canvas.keyReleased(Game.RIGHT);
        loaded();
        assertEquals("168,616", at(0)); // arrival 9 at cell (10,38)
        assertEquals("168,616", at(1));
        assertEquals("48,320", view());
        Game.waitFor("the map's name", () -> shown.contains(GameData.floorNames[1]));
    }

    @Test
    public void g_rankGateRefusesAMapBeyondTheRankOnce() {
        Game.between(() -> hero(0).setPosition(168, 24)); // below the exit to map 2 at cell (10,0), which needs rank 1
        Game.frames(1);
        step(Game.UP);
        step(Game.UP);
        assertEquals(8, hero(0).y);
        Game.frames(10);
        assertEquals(1, cam().mapId);
        Game.waitFor("the refusal", () -> shown.contains("无法进入！"));
        assertEquals("shown once", 1, Collections.frequency(shown, "无法进入！"));
        cam().rank = 1;
        Game.waitFor("map 2", () -> cam().mapId == 2);
        loaded();
        assertEquals("120,24", at(0)); // arrival 6 at cell (7,1)
        assertEquals("120,24", at(1));
    }

    @Test
    public void h_key0AsksThenReturnsToTheVillage() {
        Game.tap('0');
        assertEquals(15, GameCanvas.screenState);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(2, cam().mapId);
        Game.tap('0');
        Game.tap(Game.SOFT_LEFT);
        loaded();
        assertEquals(3, GameCanvas.screenState);
        assertEquals(0, cam().mapId);
        assertEquals("160,128", at(0));
        assertEquals("160,128", at(1));
        assertEquals("40,0", view());
    }

    @Test
    public void i_aMapWithFifteenNpcsLoadsThemAll() {
        int[] tilesets = (int[]) Game.get(Camera.class, "mapNumbers");
        int kept = tilesets[1];
        tilesets[1] = 0; // map 1 is then the test's map_1_0.promap: fifteen NPC markers, arrival 9 at cell (7,2)
        try {
            Game.between(() -> hero(0).setPosition(440, 328));
            Game.press(Game.RIGHT);
            Game.waitFor("map 1", () -> cam().mapId == 1);
            Game.canvas.keyReleased(Game.RIGHT);
            loaded();
            assertEquals("120,40", at(0));
            assertEquals(15, Arrays.asList(cam().npcs).stream().filter(n -> n != null).count());
            boolean[] all = new boolean[1];
            Game.between(() -> all[0] = Arrays.asList(cam().actors).containsAll(Arrays.asList(cam().npcs)));
            assertTrue("each NPC has its actor slot", all[0]);
        } finally {
            tilesets[1] = kept;
        }
        Game.tap('0');
        Game.tap(Game.SOFT_LEFT);
        loaded();
        assertEquals(0, cam().mapId);
    }
}
