/*
 * Holds a character's position, a saved copy of that position and its animation state. It draws
 * the current frame by passing the frame's part index and the attached image to Sprite.draw.
 * setSprite must run before any frame or draw call, because those calls read sprite.animations.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 角色类
public class Actor {
    
    public int x, y;               // 当前位置
    public int savedX, savedY;     // 保存的位置
    public boolean defeated;
    public boolean alive;
    public Sprite sprite;          // 精灵
    public Image image;            // 图片
    public int animIndex;          // 动画索引
    public int frame;              // 当前帧
    public boolean animFinished;   // 动画是否完成
    
    // 设置精灵和图片
    public final void setSprite(Sprite sprite, Image image) {
        this.sprite = sprite;
        this.image = image;
    }
    
    // 设置动画
    public final void setAnimation(int animIndex) {
        // Restarts at frame 0 only when switching to a different animation; selecting the current
        // one again keeps its frame.
        if (this.animIndex != animIndex) {
            frame = 0;
        }
        this.animIndex = animIndex;
        animFinished = false;
    }
    
    // 前进一帧
    public final void advanceFrame() {
        frame++;
        animFinished = false;
        // Frame entries start at index 4 of the animation row, so a row of length 7 has frames
        // 0..2, and stepping to 3 wraps to 0 and marks the cycle finished.
        if (frame > sprite.animations[animIndex].length - 4 - 1) {
            frame = 0;
            animFinished = true;
        }
    }
    
    // 获取当前帧
    public final int currentFrame() {
        return sprite.animations[animIndex][4 + frame];
    }
    
    // 在指定位置绘制
    public final void drawAt(Graphics g, int x, int y) {
        sprite.draw(g, image, x, y, currentFrame());
    }
    
    // 绘制
    public void draw(Graphics g) {
        sprite.draw(g, image, x, y, currentFrame());
    }
    
    // 保存位置
    public final void savePosition() {
        savedX = x;
        savedY = y;
    }
    
    // 恢复位置
    public final void restorePosition() {
        x = savedX;
        y = savedY;
    }
    
    // 设置位置
    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }
}
