/*
 * Lazily created shared object that draws a timed progress bar: start records the current time
 * only while inactive, and each drawProgress call fills the bar by elapsed time, switching itself
 * off once 4000 ms have passed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 加载进度条类 - 单例模式
public final class LoadingBar {
    
    private static LoadingBar instance = null; // 单例实例
    private int startTime; // 开始时间
    private boolean active = false; // 是否激活
    
    // 获取单例实例
    public static LoadingBar getInstance() {
        if (instance == null) {
            instance = new LoadingBar();
        }
        return instance;
    }
    
    // 绘制进度
    public final void drawProgress(Graphics g, int offset) {
        int elapsed = (int) (GameCanvas.now() - startTime);
        
        if (elapsed >= 4000) {
            active = false;
            return;
        }
        
        g.setColor(0xFFFFFF);
        // Elapsed 0 to 4000 ms maps onto 0 to 160 px, e.g. 1000 ms gives 1000*160/4000 = 40 px.
        g.fillRect(40, 280, elapsed * 160 / 4000, 4);
        g.setColor(0xFF0000);
        g.drawRect(40, 280, 160, 4);
    }
    
    // 检查是否激活
    public final boolean isActive() {
        return active;
    }
    
    // 开始进度条
    public final void start(boolean reset) {
        if (active) {
            return;
        }
        active = true;
        startTime = (int) GameCanvas.now();
    }
    
    // 私有构造函数
    private LoadingBar() {
    }
}
