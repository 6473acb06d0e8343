package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ProtectionTest {
    @Test
    public void realStartIsEndedByTheProtectionCheck() throws Exception {
        // The real MIDlet runs in the headless emulator with in-memory RMS at the 240x320 size.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "midlet.AppMid"}));
        // A daemon thread, so a host that never returns cannot keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        Game.waitFor("the splash canvas", () -> midlet.AppMid.instance != null);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext() != null
                && MIDletBridge.getMIDletContext().isLauncher());
        host.join(60000);
        assertNull(GameCanvas.instance);
        // Zero ticks means the game loop never ran before the MIDlet ended.
        assertEquals(0L, ((Long) TestMid.get("ticks")).longValue());
    }
}
