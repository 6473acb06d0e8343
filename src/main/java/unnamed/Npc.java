/*
 * Builds a map NPC from a type code and tile position, loading its sprite, a collision rectangle
 * and, for some kinds, a portrait and a three-frame banner, which are drawn relative to the
 * camera. Type 10 NPCs take sequential indices from a shared static counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// NPC对象 - 继承自Actor
public final class Npc extends Actor {
    
    public int kind; // NPC类型
    public int index; // NPC索引（仅类型10）
    public static int count; // 类型10的NPC计数器
    private Image portrait; // 头像图片
    private Image banner; // 横幅图片
    private Rect bounds; // 碰撞边界矩形
    
    // 构造函数 - 创建NPC实例
    public Npc(int npcType, int tileX, int tileY) {
        kind = npcType - 20; // 计算NPC类型偏移
        // Tiles are 16 px, so shifting by 4 and adding 8 gives the tile centre, e.g. tile 3 gives
        // 56.
        x = (tileX << 4) + 8; // 计算像素坐标
        y = (tileY << 4) + 8;
        
        // 加载NPC精灵
        if (kind == 7 || kind == 8 || kind == 9 || kind == 11 || kind == 12) {
            String spritePath = FightScene.getSpriteFile(spriteIds[kind]);
            setSprite(new Sprite(spritePath), Ui.loadImage(FightScene.getSpxPath(spriteIds[kind])));
        } else {
            String spriteName = new StringBuffer("/npc/npc_").append(kind).toString();
            String spritePath = new StringBuffer(String.valueOf(spriteName)).append(".sprite").toString();
            setSprite(new Sprite(spritePath), Ui.loadImage(spriteName));
        }
        
        // 设置碰撞边界和索引
        if (kind == 10) {
            // The static counter is not reset here, so indices follow creation order across all
            // type-10 NPCs.
            index = count++;
            bounds = new Rect(x - 16, y - 16, 32, 32, 0);
        } else if (kind == 13) {
            bounds = new Rect(x - 12, y - 8, 24, 24, 0);
        } else {
            bounds = new Rect(x - 8, y - 8, 16, 16, 0);
        }
        
        alive = true;
        
        // 加载头像和横幅
        if (kind < 7) {
            portrait = Ui.loadImage(new StringBuffer("/npc/npc_").append(kind).append("_0").toString());
        }
        if (kind == 0) {
            banner = Ui.loadImage("/npc/ts");
        }
    }
    
    // 获取碰撞边界
    public final Rect getBounds() {
        return bounds;
    }
    
    // 绘制头像
    public final void drawPortrait(Graphics g, Camera camera) {
        if (portrait == null) {
            return;
        }
        // Anchor 33 is HCENTER|BOTTOM, so the portrait sits centred 34 px above the NPC.
        g.drawImage(portrait, x - camera.getViewX(), y - 34 - camera.getViewY(), 33);
    }
    
    // 绘制横幅
    public final void drawBanner(Graphics g, Camera camera) {
        if (banner == null) {
            return;
        }
        // The banner holds three equal-width frames side by side; the clip shows one and the x
        // offset picks it.
        int bannerWidth = banner.getWidth() / 3;
        int bannerHeight = banner.getHeight();
        g.setClip(x - bannerWidth / 2 - camera.getViewX(), y - 50 - camera.getViewY() - bannerHeight, bannerWidth, bannerHeight);
        // No quest shows frame 0, a completed quest frame 1, an unfinished one frame 2.
        if (camera.quest == null) {
            g.drawImage(banner, x - bannerWidth / 2 - camera.getViewX(), y - 50 - camera.getViewY() - bannerHeight, 20);
        } else if (camera.quest.completed) {
            g.drawImage(banner, x - bannerWidth / 2 - camera.getViewX() - bannerWidth, y - 50 - camera.getViewY() - bannerHeight, 20);
        } else {
            g.drawImage(banner, x - bannerWidth / 2 - camera.getViewX() - (bannerWidth << 1), y - 50 - camera.getViewY() - bannerHeight, 20);
        }
        // Restores the full 240x320 clip for later drawing.
        g.setClip(0, 0, 240, 320);
    }
    
    // 静态NPC精灵ID数组
    public static int[] spriteIds = {0, 0, 0, 0, 0, 0, 0, 16, 17, 18, 0, 19, 20};
}
