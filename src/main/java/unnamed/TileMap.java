/*
 * Keeps a [row][col] grid of tile indices and draws the part that shows at the current offset,
 * with each tile a 16-pixel square; setOffset sets the scroll that draw applies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private byte[][] tiles;
    private int mapWidth;
    private int mapHeight;
    private Image[] tileImages;
    private int offsetX;
    private int offsetY;

    public TileMap(Image[] tileImages, byte[][] tiles, int mapWidth, int mapHeight) {
        this.tileImages = tileImages;
        this.tiles = tiles;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    /**
     * Coordinates outside the map are clamped to the nearest edge, so col -3 reads column 0.
     */
    public final byte getTile(int col, int row) {
        if (row > this.mapHeight - 1) {
            row = this.mapHeight - 1;
        } else if (row < 0) {
            row = 0;
        }

        if (col > this.mapWidth - 1) {
            col = this.mapWidth - 1;
        } else if (col < 0) {
            col = 0;
        }

        return this.tiles[row][col];
    }

    public final void draw(Graphics graphics) {
        // only the 16x16 tiles covering the visible area are drawn
        int startCol = -this.offsetX >> 4;
        int startRow = -this.offsetY >> 4;
        if (startCol < 0) {
            startCol = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        // Sixteen columns and twenty-two rows are drawn from the start, cut off at the map edge.
        int endCol = startCol + 15 + 1;
        int endRow = startRow + 20 + 2;
        if (endCol > this.mapWidth) {
            endCol = this.mapWidth;
        }

        if (endRow > this.mapHeight) {
            endRow = this.mapHeight;
        }

        for(int col = startCol; col < endCol; ++col) {
            for(int row = startRow; row < endRow; ++row) {
                byte tile;
                // Index 0 draws nothing, and index n draws tileImages[n-1].
                if ((tile = this.tiles[row][col]) > 0) {
                    graphics.drawImage(this.tileImages[tile - 1], this.offsetX + (col << 4), this.offsetY + (row << 4), 0);
                }
            }
        }

    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
