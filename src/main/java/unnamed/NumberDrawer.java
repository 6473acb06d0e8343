package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图片数字：属性、银两，以及战斗中飘起的伤害数字和miss
public final class NumberDrawer {

    // 样式0..3的数字条（每格8x10，数字d在x=8d），以及miss
    private static Image[] images = {Ui.loadImage("/ui/num0"), Ui.loadImage("/ui/num1"), Ui.loadImage("/ui/num2"),
            Ui.loadImage("/ui/num3"), Ui.loadImage("/fight/miss")};

    public int value;
    public boolean finished;
    private int style;           // -1 为miss
    private int x;
    private int y;
    private int offsetX;
    private int offsetY;
    private int life;

    public NumberDrawer() {
    }

    public NumberDrawer(int style, int value) {
        this.style = style;
        this.value = value;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setValue(int value, int x, int y, int style) {
        this.value = value;
        this.x = x;
        this.y = y;
        this.style = style;
    }

    public final void setOffset(int dx, int dy) {
        this.offsetX = dx;
        this.offsetY = dy;
    }

    // 开始飘字
    public final void start(int style, int x, int y, int value) {
        this.setValue(value, x, y, style);
        this.life = 0;
        this.finished = false;
    }

    public final void update() {
        if (++this.life >= 10) {
            this.finished = true;
        }
    }

    public final void draw(Graphics g) {
        this.drawAt(g, this.x, this.y);
    }

    // 飘字：逐帧上移
    public final void drawEffect(Graphics g) {
        this.drawAt(g, this.x + this.offsetX, this.y + this.offsetY - this.life * 2);
    }

    private void drawAt(Graphics g, int px, int py) {
        if (this.style < 0) {
            g.drawImage(images[4], px, py, 20);
        } else {
            Ui.drawDigits(g, images[this.style], px, py, String.valueOf(Math.abs(this.value)), 8, 10);
        }
    }
}
