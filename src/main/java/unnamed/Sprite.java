/*
 * Loads sprite data from a binary resource through DataInputStream and draws one frame by copying
 * rectangles out of a shared image. The stream holds three tables in order: source rectangles,
 * parts that place those rectangles at offsets, and animations whose frame entries are part
 * indices. Actor reads the animations table directly and passes those indices to draw. Any read
 * error is caught and printed, and tables not yet read stay null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵动画类
public final class Sprite {
    
    // 动画帧数据
    int[][] animations;
    private int animCount; // 动画数量
    private int[][] sourceRects; // 源矩形数据
    private int sourceCount; // 源矩形数量
    private int[][] partTable; // 纹理部件表
    private int partCount; // 纹理部件数量
    
    // 构造函数
    public Sprite(String spritePath) {
        load(spritePath);
    }
    
    // 加载精灵数据
    private void load(String spritePath) {
        try {
            InputStream inputStream = GameCanvas.getResourceStream(getClass(), spritePath);
            DataInputStream dataInput = new DataInputStream(inputStream);
            
            // 跳过文件头
            dataInput.readInt();
            dataInput.readByte();
            dataInput.readByte();
            
            // 读取源矩形
            sourceCount = dataInput.readInt();
            sourceRects = new int[sourceCount][4];
            for (int i = 0; i < sourceCount; i++) {
                // Each source rectangle is four ints that draw passes on as the image x, image y,
                // width and height of the piece to copy.
                sourceRects[i][0] = dataInput.readInt();
                sourceRects[i][1] = dataInput.readInt();
                sourceRects[i][2] = dataInput.readInt();
                sourceRects[i][3] = dataInput.readInt();
            }
            
            // 读取纹理部件表
            partCount = dataInput.readInt();
            partTable = new int[partCount][];
            for (int i = 0; i < partCount; i++) {
                int clipCount = dataInput.readInt();
                int rectCount = dataInput.readInt();
                int pointCount = dataInput.readInt();
                // Each part row is an 8-int header (size, the three counts, four more ints)
                // followed by 4 ints per clip, 4 per rect and 2 per point; for example, 2 clips, 1
                // rect and 3 points give 8 + 8 + 4 + 6 = 26 ints.
                int size = 8 + (clipCount << 2) + (rectCount << 2) + (pointCount << 1);
                partTable[i] = new int[size];
                partTable[i][0] = size;
                partTable[i][1] = clipCount;
                partTable[i][2] = rectCount;
                partTable[i][3] = pointCount;
                partTable[i][4] = dataInput.readInt();
                partTable[i][5] = dataInput.readInt();
                partTable[i][6] = dataInput.readInt();
                partTable[i][7] = dataInput.readInt();
                int offset = 8;
                
                // 读取部件数据
                for (int j = 0; j < clipCount; j++) {
                    // draw reads the first three ints of each clip as a source rectangle index and
                    // an x and y offset.
                    partTable[i][offset + 0] = dataInput.readInt();
                    partTable[i][offset + 1] = dataInput.readInt();
                    partTable[i][offset + 2] = dataInput.readInt();
                    partTable[i][offset + 3] = dataInput.readInt();
                    offset += 4;
                }
                for (int j = 0; j < rectCount; j++) {
                    partTable[i][offset + 0] = dataInput.readInt();
                    partTable[i][offset + 1] = dataInput.readInt();
                    partTable[i][offset + 2] = dataInput.readInt();
                    partTable[i][offset + 3] = dataInput.readInt();
                    offset += 4;
                }
                for (int j = 0; j < pointCount; j++) {
                    partTable[i][offset + 0] = dataInput.readInt();
                    partTable[i][offset + 1] = dataInput.readInt();
                    offset += 2;
                }
            }
            
            // 读取动画数据
            animCount = dataInput.readInt();
            animations = new int[animCount][];
            for (int i = 0; i < animCount; i++) {
                int frameCount = dataInput.readInt();
                int type = dataInput.readByte();
                // After a 4-int header, type 1 stores two ints per frame and other types store
                // one; 5 frames give 14 or 9 ints. Actor.advanceFrame takes the row length minus 4
                // as its frame count, so for type 1 it steps through each stored int as a separate
                // frame.
                int size = type == 1 ? 4 + (frameCount << 1) : frameCount + 4;
                animations[i] = new int[size];
                animations[i][0] = size;
                animations[i][1] = frameCount;
                animations[i][2] = type;
                animations[i][3] = dataInput.readInt();
                int offset = 4;
                
                if (type == 1) {
                    for (int j = 0; j < frameCount; j++) {
                        animations[i][offset] = dataInput.readInt();
                        animations[i][offset + 1] = dataInput.readInt();
                        offset += 2;
                    }
                } else {
                    for (int j = 0; j < frameCount; j++) {
                        animations[i][offset] = dataInput.readInt();
                        offset++;
                    }
                }
            }
            inputStream.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 绘制精灵
    public final void draw(Graphics g, Image img, int x, int y, int sub) {
        // Only the clip entries of the part are drawn. Each clip copies its source rectangle so
        // that its top-left corner lands at (x, y) plus the clip's offset.
        int clipCount = partTable[sub][1];
        int offset = 8;
        
        for (int i = 0; i < clipCount; i++) {
            int sourceRect = partTable[sub][offset + 0];
            Ui.drawClippedImage(g, img, 
                partTable[sub][offset + 1] + x, 
                partTable[sub][offset + 2] + y, 
                sourceRects[sourceRect][0], 
                sourceRects[sourceRect][1], 
                sourceRects[sourceRect][2], 
                sourceRects[sourceRect][3]);
            offset += 4;
        }
    }
}
