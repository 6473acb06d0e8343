package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import midlet.AppMid;

/**
 * Test-only MIDlet: it is not a way to play. In the test's JVM only, it sets by reflection the
 * state that a passed protection check leaves (the splash finished, ticks 2048, the three checked
 * string-table slots agreeing with their constants, both sides set), then enters the game through
 * AppMid's own startMain().
 */
public class TestMid extends AppMid {
    static boolean destroyed; // destroyApp was called (AppMid.exit / exitApp)

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        super.destroyApp(unconditional);
    }

    protected void startApp() {
        try {
            set("midlet", this);
            set("ticks", new Long(2048L));
            set("runState", new Integer(1));
            String[] table = (String[]) get("stringTable");
            Method hash = GameCanvas.class.getDeclaredMethod("hashString", new Class[] {String.class});
            hash.setAccessible(true);
            int[] slots = {18, 17, 6};
            String[] names = {"checksum18", "checksum17", "checksum6"};
            for (int i = 0; i < 3; i++) {
                table[slots[i]] = "t" + slots[i];
                long value = ((Integer) hash.invoke(null, new Object[] {table[slots[i]]})).intValue() - 2048L;
                set(names[i], names[i].equals("checksum17") ? (Object) new Long(value) : (Object) new Integer((int) value));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        startMain();
        try {
            set("runState", new Integer(2)); // as the splash canvas's hideNotify leaves it
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
