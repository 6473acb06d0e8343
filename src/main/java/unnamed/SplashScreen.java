/*
 * Paints a white screen each frame and, on the first update, routes to screen 2 if the loader is
 * ready, otherwise screen 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen {

  private byte state;
  private Loader loader = null;
  private byte frameCount;
  private GameCanvas router;

  public SplashScreen(GameCanvas router) {
    this.loader = Loader.getInstance();
    this.router = router;
    // Starting in state 2 makes the first update switch screens, while states 0 and 1 do nothing.
    state = 2;
  }

  public final void paint(Graphics g) {
    // As a byte, the counter wraps from 127 to -128.
    frameCount = (byte) (frameCount + 1);
    g.setColor(-1);
    g.fillRect(0, 0, 240, 320);
  }

  public final void update() {
    switch (state) {
    case 0:
    case 1:
      return;
    case 2:
      router.setScreen((byte) 2);
      // Pick the next screen depending on whether the loader is ready
      if (loader.isLoaded()) {
        router.setScreen((byte) 2);
      } else {
        router.setScreen((byte) 1);
      }
      GameCanvas.clearKeys();
      return;
    }
  }
}
