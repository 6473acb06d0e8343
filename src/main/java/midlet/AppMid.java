package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Loader;
import unnamed.MenuCommand;

// 游戏MIDlet入口
public class AppMid extends MIDlet {

    public static AppMid instance;
    private GameCanvas game; // 游戏画布
    private boolean started; // 是否已启动

    public AppMid() {
        instance = this;
    }

    // 启动：先建闪屏（保护检查）画布并启动其线程，仅首次
    protected void startApp() {
        if (this.started) {
            if (this.game != null) {
                Display.getDisplay(this).setCurrent(this.game);
            }
            return;
        }
        this.started = true;
        GameCanvas splash = new GameCanvas(this);
        splash.startThread();
    }

    // 闪屏结束
    public void splashFinished() {
    }

    // 进入游戏画布
    public void startMain() {
        this.game = new GameCanvas();
        Display.getDisplay(this).setCurrent(this.game);
    }

    // 标题菜单的其他命令
    public void handleCommand(MenuCommand command) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void exitApp() {
        exit();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Loader.getInstance().stopMusic();
        Loader.getInstance().save();
    }
}
