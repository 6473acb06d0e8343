package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusIcon {
    public int value;
    public int spacing;
    public int duration;
    public int kind;

    public StatusIcon(int index, int duration, int kind, int value) {
        this.value = value;
        this.spacing = 3;
        if (kind == 0) {
            if (duration == 0) {
                this.duration = 1;
            } else {
                this.duration = duration;
            }
        } else {
            this.duration = duration;
        }

        this.kind = kind;
    }

    public final void drawStatus(Graphics graphics, int x, int y) {
        graphics.setColor(-1);
        switch(this.kind) {
            case 0:
                graphics.setColor(58112);
                graphics.drawString("毒", x, y - 3, 33);
                break;
            case 1:
                graphics.setColor(5222143);
                graphics.drawString("眠", x, y - 3, 33);
                break;
            case 2:
                graphics.setColor(16711680);
                graphics.drawString("血", x, y - 3, 33);
        }

    }
}
