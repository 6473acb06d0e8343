package unnamed;

import javax.microedition.lcdui.Graphics;

// 文本框：按像素宽度和 '\n' 换行，可逐字显示；layout 之后是对话窗口，超出的文字自动滚动
public final class TextBox {

    public String text = "";
    public int x;
    private int y;
    public int width;
    private int color;
    private GameCanvas owner;

    public int lineCount; // 换行后的行数
    public int rowCount; // 占用的行数（窗口中为可见行数）
    public int revealed; // show 之后的帧数，每字 2 帧，不封顶
    public int charIndex; // drawTyped 已显示的字数
    public int mode; // 1 = 对话窗口
    public int scroll; // 窗口滚动的帧数

    private int visibleHeight;
    private boolean typing;
    private int[] lineStart;
    private int[] lineEnd;

    public TextBox(String text, int x, int y, int width, int color, GameCanvas owner) {
        this.owner = owner;
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.color = color;
        this.wrap();
    }

    public TextBox(GameCanvas owner) {
        this("", 0, 0, 0, -1, owner);
    }

    // 换上新文字并逐字显示
    public final void show(String text, int width, int y, int x, int color) {
        this.text = text;
        this.width = width;
        this.y = y;
        this.x = x;
        this.color = color;
        this.revealed = 0;
        this.charIndex = 0;
        this.scroll = 0;
        this.typing = true;
        this.wrap();
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // 对话窗口：按 width 重新换行，只显示 visibleHeight 像素高
    public final void layout(int width, int visibleHeight) {
        this.width = width;
        this.visibleHeight = visibleHeight;
        this.mode = 1;
        this.wrap();
    }

    public final void draw(Graphics g) {
        int shown = this.text.length();
        if (this.typing) {
            // Two frames per character, so 10 characters take 20 frames.
            if (this.revealed >> 1 < shown) {
                shown = this.revealed >> 1;
            }
            this.revealed++;
        }
        this.drawLines(g, shown);
    }

    // 每次多显示一个字，停在全文长度
    public final void drawTyped(Graphics g) {
        // Independent of revealed: one more character per call.
        if (this.charIndex < this.text.length()) {
            this.charIndex++;
        }
        this.drawLines(g, this.charIndex);
    }

    // 整页（帮助、关于）：整屏宽的边框加文字
    public final void paint(Graphics g) {
        Ui.drawTiledFrame(g, this.owner.choiceIcons, 0, this.y - 10, 208, this.lineCount * GameData.fontHeight);
        this.draw(g);
    }

    private void wrap() {
        int len = this.text.length();
        // Each character closes at most one line, so len + 1 entries suffice. Empty text gives no
        // lines.
        this.lineStart = new int[len + 1];
        this.lineEnd = new int[len + 1];
        int n = 0;
        int start = 0;
        int w = 0;
        for (int i = 0; i < len; i++) {
            char c = this.text.charAt(i);
            int cw = c == '\n' ? 0 : GameData.smallFont.charWidth(c);
            // The i > start test keeps at least one character on a line even when that character
            // is wider than width. The '\n' belongs to neither line, and a trailing one adds no
            // empty line.
            if (c == '\n' || (w + cw > this.width && i > start)) {
                this.lineStart[n] = start;
                this.lineEnd[n++] = i;
                start = c == '\n' ? i + 1 : i;
                w = 0;
            }
            w += cw;
        }
        if (start < len) {
            this.lineStart[n] = start;
            this.lineEnd[n++] = len;
        }
        this.lineCount = n;
        // visibleHeight stays 0 until layout, so outside window mode rowCount equals lineCount.
        int rows = this.visibleHeight / GameData.fontHeight;
        this.rowCount = this.mode == 1 && n > rows ? rows : n;
    }

    // 画前 chars 个字；窗口中先停 40 帧，再每 2 帧上移 1 像素，到底停 40 帧后从头开始
    private void drawLines(Graphics g, int chars) {
        int fh = GameData.fontHeight;
        int top = this.y;
        // The full-screen clip is set before and after drawing, so the window's clip never leaks
        // into other drawing.
        g.setClip(0, 0, 240, 320);
        if (this.mode == 1 && this.lineCount > this.rowCount) {
            int max = (this.lineCount - this.rowCount) * fh;
            // With two hidden 12 px lines, max is 24. The text holds for about 40 frames, moves up
            // for 48 and rests about 40, and scroll restarts at 130.
            int offset = (this.scroll >> 1) - 20;
            top -= offset < 0 ? 0 : offset > max ? max : offset;
            if (++this.scroll >> 1 > max + 40) {
                this.scroll = 0;
            }
            g.setClip(this.x, this.y, this.width, this.visibleHeight);
        }
        g.setFont(GameData.smallFont);
        g.setColor(this.color);
        for (int i = 0; i < this.lineCount && this.lineStart[i] < chars; i++) {
            int end = this.lineEnd[i] < chars ? this.lineEnd[i] : chars;
            // Anchor 20 is TOP | LEFT.
            g.drawSubstring(this.text, this.lineStart[i], end - this.lineStart[i], this.x, top + i * fh, 20);
        }
        g.setClip(0, 0, 240, 320);
    }
}
