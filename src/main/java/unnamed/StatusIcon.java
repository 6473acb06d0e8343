/*
 * Holds one status effect with a kind, an amount, a value and a turn count, and draws the kind as
 * a single coloured glyph.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusIcon {
    public int value;
    public int turnsLeft;
    public int amount;
    public int kind;

    /**
     * For kind 0 a zero amount becomes 1; other kinds keep the amount given. Every effect starts
     * with 3 turns left.
     */
    public StatusIcon(int index, int amount, int kind, int value) {
        this.value = value;
        this.turnsLeft = 3;
        if (kind == 0) {
            if (amount == 0) {
                this.amount = 1;
            } else {
                this.amount = amount;
            }
        } else {
            this.amount = amount;
        }

        this.kind = kind;
    }

    /**
     * Anchor 33 places the glyph's bottom centre 3 pixels above (x, y). Each kind has its own
     * colour, and kinds other than 0 to 2 draw nothing.
     */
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
