/*
 * Drives the owning Camera's canvas: it flushes pending repaints once, then requests a repaint
 * about every 90 ms while the camera reports it is running; an interrupt only prints its trace.
 */
package unnamed;

final class RepaintThread extends Thread {
   private Camera owner;

   private RepaintThread(Camera owner) {
      this.owner = owner;
   }

   public final void run() {
      Camera.getCanvas(this.owner).serviceRepaints();

      while (Camera.isRunning(this.owner)) {
         Camera.getCanvas(this.owner).repaint();

         try {
            Thread.sleep(90L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   RepaintThread(Camera owner, RepaintThread accessMarker) {
      this(owner);
   }
}
