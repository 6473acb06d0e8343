package unnamed;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/** Starts the game headless behind the protection check (TestMid) and drives its keys. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;

    static synchronized GameCanvas start() {
        if (canvas == null) {
            // A 240 x 320 device with the record store kept in memory.
            Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "unnamed.TestMid"}));
            host.setDaemon(true);
            host.start();
            waitFor("game canvas", () -> GameCanvas.instance != null);
            canvas = GameCanvas.instance;
        }
        return canvas;
    }

    /** The title menu, after the intro (skipped with the right soft key). */
    static MenuScreen title() {
        start();
        waitFor("title screen", () -> GameCanvas.screenState == 2);
        MenuScreen menu = (MenuScreen) get(canvas, "menuScreen");
        while (((Number) get(menu, "screenState")).intValue() == 0) {
            tap(SOFT_RIGHT);
        }
        return menu;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 5 ms and fails after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A change of blinkTick counts as one frame.
            final int tick = GameCanvas.blinkTick;
            waitFor("a frame", () -> GameCanvas.blinkTick != tick);
        }
    }

    static void tap(int key) {
        hold(key, 1);
    }

    static void press(int key) {
        between(() -> canvas.keyPressed(key));
    }

    /**
     * Runs the action while the game loop is held in the serviceRepaints at the end of its frame, between two updates,
     * so that no update's clearKeys() drops a key and no hero's restorePosition() undoes a move.
     */
    static void between(Runnable action) {
        // The emulator's repaint lock, reached by reflection.
        Object lock = get(get(Display.getDisplay((MIDlet) get(GameCanvas.class, "midlet")), "eventDispatcher"),
                "serviceRepaintsLock");
        waitFor("the game loop to paint", () -> {
            synchronized (lock) {
                // Spins up to 1 s for the loop to block on the lock before this try gives up.
                long end = System.currentTimeMillis() + 1000;
                Boolean parked;
                while ((parked = parked(lock)) == null && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                if (parked == Boolean.TRUE) {
                    action.run();
                }
                return parked == Boolean.TRUE; // else held inside an update (a map's loading): let it go on
            }
        });
    }

    /** Whether the game loop waits for the lock at the end of its frame, or inside an update; null while it runs. */
    static Boolean parked(Object lock) {
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            LockInfo on = t.getLockInfo();
            // Only threads blocked on this very lock, matched by identity hash.
            if (on == null || on.getIdentityHashCode() != System.identityHashCode(lock)) {
                continue;
            }
            StackTraceElement[] s = t.getStackTrace();
            // Starts at 1 so s[i - 1] exists: the frame just above GameCanvas.run tells where the
            // loop waits.
            for (int i = 1; i < s.length; i++) {
                if (s[i].getClassName().equals("unnamed.GameCanvas") && s[i].getMethodName().equals("run")) {
                    return s[i - 1].getMethodName().equals("serviceRepaints");
                }
            }
        }
        return null;
    }

    static void hold(int key, int n) {
        press(key);
        // n + 1 frames, so at least n whole updates see the key held. One more frame after release
        // lets the release be handled before the next key.
        frames(n + 1);
        canvas.keyReleased(key);
        frames(1);
    }

    static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // getDeclaredField searches only the class itself, so inherited fields cannot be
            // reached here.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
