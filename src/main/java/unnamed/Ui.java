/*
 * Static drawing helpers for a 240x320 screen: wrapped and scrolling text, clipped sprite-sheet
 * images, nine-patch frames, buttons, digit strips, a pulsing panel and a progress marker, plus a
 * random range and a point-in-rectangle test. The static initializer loads the images once; a
 * failed load prints a message and leaves that field null. Several helpers read
 * GameCanvas.blinkTick to animate, and many reset the clip to the full screen after drawing. One
 * static scroll offset is shared by every drawScrollingText call.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// UI工具类
public final class Ui {
    
    private static Random random;
    private static Image yesNoImage;
    public static Image arrowImage;
    public static Image pressImage;
    /**
     * Pixel scroll position kept between frames by drawScrollingText; nothing resets it when a
     * different text is shown.
     */
    private static int scrollOffset;
    
    static {
        random = new Random();
        yesNoImage = loadImage("/ui/yes_no"); // 加载是否对话框图片
        arrowImage = loadImage("/ui/arrow"); // 加载箭头图片
        pressImage = loadImage("/ui/press"); // 加载按压提示图片
    }
    
    // 绘制按压提示
    public static final void drawPressHint(Graphics g, int xOffset, int yOffset) {
        // Anchor 20 is TOP|LEFT, and the hint moves 0 to 2 pixels down and right as blinkTick % 3
        // changes.
        g.drawImage(pressImage, 200 + GameCanvas.blinkTick % 3, 260 + GameCanvas.blinkTick % 3, 20);
    }
    
    // 绘制是否选择标记
    public static void drawYesNoMarker(Graphics g, int xOffset, int y, int selection) {
        // The image is a strip of 14-pixel cells; a 14x12 clip at x 160 shows the cell at the
        // index selection, so selection 1 shifts the strip 14 pixels left.
        g.setClip(160, y, 14, 12);
        g.drawImage(yesNoImage, 160 - selection * 14, y, 20);
        g.setClip(0, 0, 240, 320);
    }
    
    // 绘制箭头
    public static void drawArrow(Graphics g, int xOffset, int yOffset, int direction) {
        // The arrow image holds four equal-width cells side by side, and direction selects which
        // cell shows through the clip.
        int arrowWidth = arrowImage.getWidth() / 4;
        g.setClip(xOffset, yOffset, arrowWidth, arrowImage.getHeight());
        g.drawImage(arrowImage, xOffset - direction * arrowWidth, yOffset, 20);
        g.setClip(0, 0, 240, 320);
    }
    
    // 绘制换行文本
    public static final void drawWrappedText(Graphics g, String text, int maxChars, int yOffset) {
        int textLength = text.length();
        int lines = text.length() / maxChars;
        // Centres a full row of maxChars characters: >> binds looser than -, so this is (240 -
        // rowWidth) / 2.
        int startX = 240 - GameData.charWidth * maxChars >> 1;
        
        if (textLength == 0) {
            return;
        }
        
        // Text shorter than one row is centred on its own width. Longer text uses the full-row
        // start so the rows line up; text of exactly maxChars characters falls to the next branch
        // as one row.
        if (textLength < maxChars) {
            drawSubText(g, text, 0, textLength, 240 - GameData.charWidth * textLength >> 1, yOffset, 0);
            return;
        }
        
        if (textLength % maxChars == 0) {
            for (int i = 0; i < lines; i++) {
                drawSubText(g, text, i * maxChars, maxChars, startX, yOffset + i * GameData.fontHeight, 0);
            }
            return;
        }
        
        // For 25 characters with maxChars 10, two full rows are drawn and then the remaining 5
        // characters on the third row.
        if (textLength % maxChars != 0) {
            int i;
            for (i = 0; i < lines; i++) {
                drawSubText(g, text, i * maxChars, maxChars, startX, yOffset + i * GameData.fontHeight, 0);
            }
            drawSubText(g, text, lines * maxChars, textLength - lines * maxChars, startX, yOffset + i * GameData.fontHeight, 0);
        }
    }
    
    // 绘制滚动文本
    public static final void drawScrollingText(Graphics g, String text, int maxChars, int yOffset, int maxLines, boolean autoScroll) {
        int textLength = text.length();
        if (textLength == 0) return;
        
        int lines = textLength / maxChars;
        int startX = 240 - GameData.charWidth * maxChars >> 1;
        
        // Rounds up for a partial last row; 25 characters at 10 per row give 3 rows.
        if (textLength % maxChars != 0) {
            lines++;
        }
        
        // Clipping and scrolling apply only when the rows exceed maxLines; otherwise the layout
        // matches drawWrappedText.
        if (maxLines < lines) {
            int clipHeight = GameData.fontHeight * maxLines;
            g.setClip(0, yOffset + 3, 240, clipHeight);
            
            // In auto-scroll mode the text starts one window height lower, so it enters from the
            // bottom of the window.
            int offset = autoScroll ? clipHeight - 0 : 0;
            
            if (textLength % maxChars == 0) {
                for (int i = 0; i < lines; i++) {
                    drawSubText(g, text, i * maxChars, maxChars, startX, 
                        yOffset + i * GameData.fontHeight - scrollOffset + offset, 0);
                }
            } else if (textLength % maxChars != 0) {
                int i;
                for (i = 0; i < lines - 1; i++) {
                    drawSubText(g, text, i * maxChars, maxChars, startX, 
                        yOffset + i * GameData.fontHeight - scrollOffset + offset, 0);
                }
                drawSubText(g, text, (lines - 1) * maxChars, textLength - (lines - 1) * maxChars, 
                    startX, yOffset + i * GameData.fontHeight - scrollOffset + offset, 0);
            }
            
            if (autoScroll) {
                // Advances one pixel per call, or two while fire is held, and wraps to 0 after
                // twice the total text height; 3 rows of 12-pixel font wrap at 72.
                if (scrollOffset < (lines * GameData.fontHeight << 1)) {
                    scrollOffset++;
                    if (GameCanvas.fireKey) {
                        scrollOffset++;
                    }
                } else {
                    scrollOffset = 0;
                }
            } else {
                // In manual mode each key press moves one whole row. The arrows bob with blinkTick
                // % 5 and sit below the window and 11 pixels above it.
                int downArrowY = yOffset + maxLines * GameData.fontHeight + GameCanvas.blinkTick % 5;
                int upArrowY = yOffset - 11 - GameCanvas.blinkTick % 5;
                
                // At the top only scrolling down is possible. Scrolling down stops once the offset
                // reaches (lines - maxLines) rows, for example 24 for 5 rows, a window of 3 and a
                // 12-pixel font. The up arrow shows whenever the offset is non-zero.
                if (scrollOffset == 0) {
                    if (GameCanvas.downKey) {
                        scrollOffset += GameData.fontHeight;
                    }
                    // Arrow cells are 11x11: the cell at x 11 is drawn in the down-arrow spot and
                    // the cell at x 0 in the up-arrow spot.
                    drawClippedImage(g, arrowImage, 115, downArrowY, 11, 0, 11, 11);
                } else {
                    if (scrollOffset < (lines - maxLines) * GameData.fontHeight) {
                        if (GameCanvas.downKey) {
                            scrollOffset += GameData.fontHeight;
                        } else if (GameCanvas.upKey) {
                            scrollOffset -= GameData.fontHeight;
                        }
                        drawClippedImage(g, arrowImage, 115, downArrowY, 11, 0, 11, 11);
                    } else if (GameCanvas.upKey) {
                        scrollOffset -= GameData.fontHeight;
                    }
                    drawClippedImage(g, arrowImage, 115, upArrowY, 0, 0, 11, 11);
                }
            }
            
            g.setClip(0, 0, 240, 320);
        } else if (textLength < maxChars) {
            drawSubText(g, text, 0, textLength, 240 - GameData.charWidth * textLength >> 1, yOffset, 0);
        } else if (textLength % maxChars == 0) {
            for (int i = 0; i < lines; i++) {
                drawSubText(g, text, i * maxChars, maxChars, startX, yOffset + i * GameData.fontHeight, 0);
            }
        } else if (textLength % maxChars != 0) {
            int i;
            for (i = 0; i < lines - 1; i++) {
                drawSubText(g, text, i * maxChars, maxChars, startX, yOffset + i * GameData.fontHeight, 0);
            }
            drawSubText(g, text, (lines - 1) * maxChars, textLength - (lines - 1) * maxChars, startX, yOffset + i * GameData.fontHeight, 0);
        }
    }
    
    // 绘制文字
    public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
        // Only this one label blinks, switching between white and gold every three ticks; all
        // other text is gold.
        if (text.equals("0键换人")) {
            if (GameCanvas.blinkTick / 3 % 2 == 0) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xE6B664);
            }
        } else {
            g.setColor(0xE6B664);
        }
        g.drawString(text, x, y, anchor);
    }
    
    // 绘制深色文字
    public static final void drawDarkText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0x1EA03C);
        g.drawString(text, x, y, anchor);
    }
    
    // 绘制明亮文字
    public static final void drawLightText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0x379EE7);
        g.drawString(text, x, y, 20);
    }
    
    // 绘制子字符串
    private static final void drawSubText(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
        g.setColor(0x1EA03C);
        // MIDP treats anchor 0 as TOP|LEFT.
        g.drawSubstring(text, offset, length, x, y, 0);
    }
    
    // 绘制文字（固定X坐标）
    public static final void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0x1EA03C);
        g.drawString(text, 53, y, anchor);
    }
    
    // 生成随机数
    public static int randomRange(int min, int max) {
        // Returns a value from min to max inclusive and swaps reversed bounds; (5, 2) becomes
        // abs(nextInt()) % 4 + 2, giving 2..5.
        if (max == min) {
            return min;
        } else {
            if (max < min) {
                int temp = max;
                max = min;
                min = temp;
            }
            return Math.abs(random.nextInt()) % (max - min + 1) + min;
        }
    }
    
    // 绘制平铺框架
    public static void drawTiledFrame(Graphics g, Image[] tiles, int startX, int startY, int width, int height) {
        // Sizes below 8 are raised to 8, and the grid has width/8 + 2 columns and height/8 + 1
        // rows; width 24 and height 12 give 5 columns and 2 rows.
        int frameWidth = width < 8 ? 8 : width;
        int frameHeight = height < 8 ? 8 : height;
        int colCount = frameWidth / 8 + 2;
        int rowCount = frameHeight / 8 + 1;
        int xOffset = 0;
        int yOffset = 0;
        
        // Frames that start beyond x 15 are shifted 15 pixels left, so a frame at 194 starts at
        // 179.
        if (startX > 15) {
            startX -= 15;
        }
        
        // tiles is a row-major nine-patch: corners 0, 2, 6 and 8, edges 1, 3, 5 and 7, centre 4.
        // xOffset grows by each drawn tile's width except in the last column, which ends the row.
        // Row height comes from tile 0 for the first row and tile 3 after that.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (row == 0 && col == 0) {
                    g.drawImage(tiles[0], startX + xOffset, startY + yOffset, 20);
                    xOffset += tiles[0].getWidth();
                } else if (row == rowCount - 1 && col == 0) {
                    g.drawImage(tiles[6], startX + xOffset, startY + yOffset, 20);
                    xOffset += tiles[6].getWidth();
                } else if (row == 0 && col == colCount - 1) {
                    g.drawImage(tiles[2], startX + xOffset, startY + yOffset, 20);
                } else if (row == rowCount - 1 && col == colCount - 1) {
                    g.drawImage(tiles[8], startX + xOffset, startY + yOffset, 20);
                } else if (row == 0) {
                    g.drawImage(tiles[1], startX + xOffset, startY + yOffset, 20);
                    xOffset += tiles[1].getWidth();
                } else if (col == 0) {
                    g.drawImage(tiles[3], startX + xOffset, startY + yOffset, 20);
                    xOffset += tiles[3].getWidth();
                } else if (col == colCount - 1) {
                    g.drawImage(tiles[5], startX + xOffset, startY + yOffset, 20);
                } else if (row == rowCount - 1) {
                    g.drawImage(tiles[7], startX + xOffset, startY + yOffset, 20);
                    xOffset += tiles[7].getWidth();
                } else {
                    g.drawImage(tiles[4], startX + xOffset, startY + yOffset, 20);
                    xOffset += tiles[4].getWidth();
                }
            }
            
            if (row == 0) {
                yOffset += tiles[0].getHeight();
            } else {
                yOffset += tiles[3].getHeight();
            }
            xOffset = 0;
        }
    }
    
    // 绘制确认和返回按钮
    public static final void drawConfirmBackButtons(Graphics g) {
        // Both frames are two characters wide and one line tall; the labels use anchors 36
        // (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT).
        drawTiledFrame(g, GameCanvas.instance.choiceIcons, 0, 283, 2 * GameData.charWidth, GameData.fontHeight);
        drawText(g, "确定", 15, 313, 36);
        drawTiledFrame(g, GameCanvas.instance.choiceIcons, 194, 283, 2 * GameData.charWidth, GameData.fontHeight);
        drawText(g, "返回", 230, 313, 40);
    }
    
    // 绘制返回按钮
    public static final void drawBackButton(Graphics g) {
        drawTiledFrame(g, GameCanvas.instance.choiceIcons, 197, 285, 2 * GameData.charWidth, GameData.fontHeight);
        drawText(g, "返回", 230, 313, 40);
    }
    
    // 绘制裁剪图片
    public static final void drawClippedImage(Graphics g, Image img, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Saves and restores the caller's clip so the call can be nested inside other clipping,
        // such as in Sprite.draw. The image is shifted so its (clipX, clipY) pixel lands at (x,
        // y), and only a clipWidth by clipHeight area shows.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(x, y, clipWidth, clipHeight);
        g.drawImage(img, x - clipX, y - clipY, 0);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
    
    // 绘制数字
    public static void drawDigits(Graphics g, Image digitsImg, int xOffset, int yOffset, String digits, int digitWidth, int digitHeight) {
        for (int i = 0; i < digits.length(); i++) {
            char digitChar = digits.charAt(i);
            // Each character is parsed as one decimal digit, and a non-digit throws
            // NumberFormatException. The strip is shifted so digit n fills the i-th cell; for "42"
            // with width 8, the second cell shows the strip from x 16.
            int digitValue = Integer.parseInt(new StringBuffer().append(digitChar).toString());
            g.setClip(xOffset + i * digitWidth, yOffset, digitWidth, digitHeight);
            g.drawImage(digitsImg, xOffset - digitValue * digitWidth + i * digitWidth, yOffset, 20);
        }
        g.setClip(0, 0, 240, 320);
    }
    
    // 加载图片
    public static final Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer("load image error!").append(path).toString());
        }
        return img;
    }
    
    // 检查点是否在矩形内
    public static final boolean contains(int pointX, int pointY, Rect rect) {
        int rectX = rect.getX();
        int rectY = rect.getY();
        // All edges count as inside, so a rectangle at x 0 with width 10 contains x 0 through 10.
        return pointX >= rectX && pointY >= rectY && 
               pointX <= rectX + rect.getWidth() && 
               pointY <= rect.getHeight() + rectY;
    }
    
    // 绘制圆角面板
    public static void drawRoundPanel(Graphics g, int x, int y, int width, int height) {
        int color = 0;
        // The colour cycles over 18 ticks and changes every 2, going from the brightest brown to
        // the darkest and back.
        switch ((GameCanvas.blinkTick / 2) % 9) {
            case 0:
            case 1:
                color = 0x7A3200;
                break;
            case 2:
                color = 0x632900;
                break;
            case 3:
                color = 0x532400;
                break;
            case 4:
            case 5:
            case 6:
                color = 0x461F00;
                break;
            case 7:
                color = 0x532400;
                break;
            case 8:
                color = 0x632900;
                break;
        }
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, 2, 2);
    }
    
    // 绘制进度条
    public static void drawProgressBar(Graphics g, int xOffset, int yOffset, int width, int height, int progress, int total) {
        // A total of 0 is treated as 1 so the division below cannot fail.
        if (total == 0) {
            total = 1;
        }
        xOffset++;
        g.setClip(0, 0, 240, 320);
        g.setColor(0xE6B664);
        // The 8-pixel marker travels over height - 10 pixels; height 110 at 50 of 100 puts it at
        // yOffset + 50.
        height -= 10;
        int offset = 0;
        if (progress == total) {
            offset = yOffset + height;
        } else {
            offset = yOffset + height * progress / total;
        }
        g.fillRect(xOffset, offset, 5, 8);
    }
    
    // 私有构造函数，防止实例化
    private Ui() {
    }
}
