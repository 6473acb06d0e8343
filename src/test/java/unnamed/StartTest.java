package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start to the title menu, and the title menu's items (behind the protection check). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static final Vector<Integer> screens = new Vector<>();

    @BeforeClass
    public static void startRecordingScreens() {
        // Polls screenState and keeps only the changes, so a state that lasts less than one poll
        // can be missed.
        Thread recorder = new Thread(() -> {
            while (true) {
                int s = GameCanvas.screenState;
                if (screens.isEmpty() || screens.lastElement() != s) {
                    screens.add(s);
                }
                Thread.yield();
            }
        });
        recorder.setDaemon(true);
        recorder.start();
        Game.start();
    }

    static MenuScreen menu() {
        return (MenuScreen) Game.get(Game.canvas, "menuScreen");
    }

    static int state() {
        return ((Number) Game.get(menu(), "screenState")).intValue();
    }

    static void choose(int item) {
        while (((Number) Game.get(menu(), "selectedItem")).intValue() != item) {
            Game.tap(Game.RIGHT);
        }
        Game.tap(Game.FIRE);
    }

    @Test
    public void a_loadingScreenThenTitle() {
        // Waits until the title (2) is the latest state and loading (1) has been seen.
        Game.waitFor("title after loading", () -> screens.contains(1) && screens.lastElement() == 2);
        assertEquals(0, (int) screens.firstElement()); // SplashScreen may pass 2 on its way to 1
        // Loading must end before the title comes for the last time.
        assertTrue(screens.toString(), screens.lastIndexOf(1) < screens.lastIndexOf(2));
        assertTrue(Loader.getInstance().isLoaded());
    }

    @Test
    public void b_introTypesThreePagesThenSkip() {
        TextBox box = (TextBox) Game.get(menu(), "textBox");
        // The next page starts only after the first page is fully typed.
        Game.waitFor("first text half typed", () -> box.text != null && box.revealed == box.text.length());
        String first = box.text;
        Game.waitFor("second page", () -> ((Number) Game.get(MenuScreen.class, "introStep")).intValue() == 1
                && box.text != first && box.revealed > 0);
        assertEquals(0, state());
        // Skipping is refused while the text still animates.
        Game.waitFor("skip allowed", () -> !((Boolean) Game.get(menu(), "animating")).booleanValue());
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(1, state());
    }

    @Test
    public void c_menuCyclesAndOpensAboutAndHelp() {
        Game.title();
        choose(3);
        assertEquals(4, state());
        Game.tap(Game.SOFT_RIGHT);
        choose(4);
        assertEquals(3, state());
        TextBox help = (TextBox) Game.get(menu(), "textBox");
        assertTrue(help.lineCount > 10);
        // The help starts at y 30 and must end by 283, above the soft-key buttons.
        assertTrue("help fits above the buttons", 30 + help.lineCount * GameData.fontHeight <= 283);
        Game.tap(Game.SOFT_LEFT);
        assertEquals(1, state());
        // Left from help (item 4) moves to item 3.
        Game.tap(Game.LEFT);
        assertEquals(3, ((Number) Game.get(menu(), "selectedItem")).intValue());
    }

    @Test
    public void d_musicSettingSurvivesRestart() {
        Game.title();
        choose(2);
        assertEquals(2, state());
        assertTrue(Loader.getInstance().isMusicOn());
        Game.tap(Game.SOFT_LEFT);
        assertFalse(Loader.getInstance().isMusicOn());
        Game.set(Loader.class, "instance", null); // a restarted MIDlet builds a new Loader
        assertFalse(Loader.getInstance().isMusicOn());
        // The menu keeps its own Loader, so it is given the new one for the toggle to reach it.
        Game.set(menu(), "settings", Loader.getInstance());
        Game.tap(Game.SOFT_LEFT);
        assertTrue(Loader.getInstance().isMusicOn());
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(1, state());
    }

    @Test
    public void e_continueShowsSlots() {
        Game.title();
        choose(1);
        assertEquals(7, state());
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(1, state());
    }

    @Test
    public void f_exitAsksThenEndsTheMidlet() {
        Game.title();
        choose(5);
        assertEquals(5, state());
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(1, state());
        assertFalse(TestMid.destroyed);
        choose(5);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the MIDlet to end", () -> TestMid.destroyed);
    }
}
