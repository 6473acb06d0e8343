/*
 * Places a map decoration image on a 16-pixel grid and gives some kinds a collision rectangle over
 * the lower part of the image. The constructor loads the image, derives the pixel position from
 * column and row, and sizes the rectangle. getRegion moves that same rectangle object to the
 * tile's current position on every call. draw paints the image relative to the camera view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapTile extends Actor {
   private int width;
   private int height;
   public int kind;
   private Rect region;

   public MapTile(int eventCode, int column, int row) {
      // Event codes from 60 upward become kinds from 0; code 67 reuses image 66.
      this.kind = eventCode - 60;
      if (eventCode == 67) {
         this.image = Ui.loadImage("/map/66");
      } else {
         this.image = Ui.loadImage(new StringBuffer("/map/").append(eventCode).toString());
      }

      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
      if (this.kind < 4) {
         // Centres the image on the right edge of its cell: column 2 with a 20-pixel-wide image
         // gives 48 - 10 = 38. Kinds from 4 upward, except 13, sit 8 pixels further left.
         this.x = (column + 1 << 4) - this.width / 2;
      } else if (this.kind == 13) {
         this.x = (column + 1 << 4) - this.width / 2;
      } else {
         this.x = (column + 1 << 4) - this.width / 2 - 8;
      }

      // Puts the image's bottom edge on the bottom of the row.
      this.y = (row + 1 << 4) - this.height;
      Rect rect = null;
      switch (this.kind) {
         case 0:
         case 2:
         case 3:
         case 17:
         case 28:
            rect = new Rect(0, 0, this.width, this.height / 3, this.kind);
            break;
         case 1:
         case 4:
         case 14:
         case 15:
         case 24:
         case 25:
         case 32:
            rect = new Rect(0, 0, this.width, this.height / 2, this.kind);
            break;
         case 26:
         case 27:
         case 30:
            rect = new Rect(0, 0, this.width, this.height, this.kind);
      }

      // Kinds outside the three groups get no region, so getRegion returns null for them.
      this.region = rect;
   }

   public final Rect getRegion() {
      if (this.region == null) {
         return null;
      } else {
         // The returned object is shared and rewritten on each call, so callers see it move with
         // the tile.
         this.region.setX(this.x);
         switch (this.kind) {
            case 0:
            case 2:
            case 3:
            case 17:
            case 28:
               // Aligns the rectangle with the image's bottom third: a 30-pixel image gives a
               // 10-pixel rectangle starting 20 below y.
               this.region.setY(this.y + (2 * this.height) / 3);
               break;
            case 1:
            case 4:
            case 14:
            case 15:
            case 24:
            case 25:
            case 32:
               this.region.setY(this.y + this.height / 2);
               break;
            case 26:
            case 27:
            case 30:
               this.region.setY(this.y);
         }

         return this.region;
      }
   }

   public final int getHeight() {
      return this.height;
   }

   public final void draw(Graphics g, Camera camera) {
      if (this.kind == 7) {
         // Transform 2 is Sprite.TRANS_MIRROR, so kind 7 is drawn flipped horizontally; anchor 20
         // is TOP|LEFT.
         g.drawRegion(this.image, 0, 0, this.width, this.height, 2, this.x - camera.getViewX(), this.y - camera.getViewY(), 20);
      } else {
         g.drawImage(this.image, this.x - camera.getViewX(), this.y - camera.getViewY(), 20);
      }
   }
}
