/*
 * Holds one menu particle: position, velocity, acceleration, age and a five-slot ring of past
 * positions. It is spawned at a random screen edge, heading inwards. move only changes the
 * velocity; MenuScreen applies it, records the trail, ages the particle and later overrides the
 * motion to home on the centre.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Particle {
    int posX;
    int posY;
    int velX;
    int velY;
    int accX;
    int accY;
    int age;
    int[][] trail = new int[5][2];
    /**
     * Wobble period, compared against the elapsed time divided by 100; it starts at 0, so the
     * first wobble comes once 100 units have passed.
     */
    private int wobbleInterval;
    private long lastWobbleTime;
    /**
     * Set by MenuScreen when the particle is inside the centre area, which gets it removed.
     */
    boolean removable;
    Image[] frames;

    public Particle(Image[] frames) {
        this.frames = frames;
        // enter from a random screen edge
        int side = Ui.randomRange(0, 3);
        this.lastWobbleTime = GameCanvas.now();
        switch(side) {
            case 0:
                this.posX = Ui.randomRange(30, 210);
                this.posY = Ui.randomRange(0, 30);
                this.velX = 0;
                this.velY = 5;
                break;
            case 1:
                this.posX = Ui.randomRange(30, 210);
                this.posY = 320 - Ui.randomRange(0, 30);
                this.velX = 0;
                this.velY = -5;
                break;
            case 2:
                this.posY = Ui.randomRange(30, 290);
                this.posX = Ui.randomRange(0, 30);
                this.velX = 5;
                this.velY = 0;
                break;
            case 3:
                this.posY = Ui.randomRange(30, 290);
                this.posX = 240 - Ui.randomRange(0, 30);
                this.velX = -5;
                this.velY = 0;
        }

        Ui.randomRange(0, 2);
    }

    final void move() {
        // Once the period has passed, pick a new period between 5 and 15 and new random
        // accelerations, with a wider range horizontally than vertically.
        if ((GameCanvas.now() - this.lastWobbleTime) / 100L > this.wobbleInterval) {
            this.lastWobbleTime = (int)GameCanvas.now();
            this.wobbleInterval = Ui.randomRange(5, 15);
            this.accX = Ui.randomRange(-2, 2);
            this.accY = Ui.randomRange(-1, 1);
        }

        // Velocity is clamped to ±5 on each axis.
        this.velX += this.accX;
        this.velY += this.accY;
        if (this.velX > 5) {
            this.velX = 5;
        } else if (this.velX < -5) {
            this.velX = -5;
        }

        if (this.velY > 5) {
            this.velY = 5;
        } else if (this.velY < -5) {
            this.velY = -5;
        }

    }
}
