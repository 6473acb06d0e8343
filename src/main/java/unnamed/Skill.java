/*
 * Builds a skill's combat numbers from its type and level and runs its effect animation. The
 * constructor sets tier and mpCost through the static tierOf and mpCostFor. It then picks
 * hitBonus, attackPercent and bonusDamage from three switches on type, some scaled by level.
 * hitsFor gives the number of hits without needing an instance. During an attack, activateSprites
 * marks the effect sprites alive, drawSprites draws and advances them each frame, and isTriggered
 * reports the frames at which the effect lands; once a drawn sprite's animation finishes,
 * drawSprites drops the sprite array and both methods stop acting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Skill {
   public int level;
   /**
    * 100 is the most common value; several types rise with level, e.g. type 4 at level 2 gives
    * 120.
    */
   public int attackPercent;
   public int bonusDamage;
   /**
    * Can be negative: types 11 and 13 give -10, type 22 gives -50, and types 19 and 20 give
    * level·5 - 30, which is -25 at level 1.
    */
   public int hitBonus;
   public int type;
   /**
    * Index 0 drives isTriggered; drawSprites sets the array to null once an animation ends.
    */
   public Actor[] sprites;
   public int mpCost;
   public int tier;
   /**
    * Made alive by activateSprites but not drawn by drawSprites.
    */
   public Actor[] overlays;

   public Skill(int type, int level, Actor[] sprites, Actor[] overlays) {
      this.type = type;
      this.level = level;
      this.tier = tierOf(this.type);
      // Computed only here, so a later change to level leaves mpCost and the other stats as they
      // were.
      this.mpCost = mpCostFor(this.type, this.level);
      int value;
      switch (this.type) {
         case 0:
         case 1:
         case 4:
         case 10:
         case 14:
         case 21:
            value = 0;
            break;
         case 2:
         case 3:
         case 7:
            value = 20;
            break;
         case 5:
         case 9:
            value = 100;
            break;
         case 6:
            // Type 6 at level 3 gives 10 + 6 = 16.
            value = 10 + (this.level << 1);
            break;
         case 8:
            value = 100;
            break;
         case 11:
         case 13:
            value = -10;
            break;
         case 12:
         case 15:
            value = 10;
            break;
         case 16:
            value = 30;
            break;
         case 17:
         case 18:
            value = 50;
            break;
         case 19:
         case 20:
            // Types 19 and 20 reach a zero hit bonus at level 6.
            value = this.level * 5 - 30;
            break;
         case 22:
            value = -50;
            break;
         default:
            value = 0;
      }

      this.hitBonus = value;
      switch (this.type) {
         case 0:
         case 1:
         case 13:
         case 14:
         case 15:
         case 16:
            value = 100;
            break;
         case 2:
            value = 100;
            break;
         case 3:
            // Type 3 at level 2 gives 50 + 125 = 175.
            value = this.level * 25 + 125;
            break;
         case 4:
            value = this.level * 10 + 100;
            break;
         case 5:
            value = this.level * 50 + 100;
            break;
         case 6:
            value = this.level * 25 + 75;
            break;
         case 7:
            value = 50;
            break;
         case 8:
            value = 300;
            break;
         case 9:
            value = 10;
            break;
         case 10:
            value = 100;
            break;
         case 11:
            value = this.level * 5 + 150;
            break;
         case 12:
            value = this.level * 5 + 100;
            break;
         case 17:
            // Type 17 rises steeply: level 2 gives 2400.
            value = this.level * 700 + 1000;
            break;
         case 18:
            value = 100;
            break;
         case 19:
         case 20:
            value = 0;
            break;
         case 21:
            value = 10;
            break;
         case 22:
            value = 10;
            break;
         default:
            value = 0;
      }

      this.attackPercent = value;
      switch (this.type) {
         case 0:
         case 1:
         case 4:
         case 5:
         case 11:
         case 19:
         case 20:
            value = 0;
            break;
         case 2:
            // Type 2 at level 3 adds 150.
            value = this.level * 50;
            break;
         case 3:
            value = 0;
            break;
         case 6:
            value = this.level * 60;
            break;
         case 7:
            value = this.level * 100;
            break;
         case 8:
            value = this.level * 250;
            break;
         case 9:
            value = this.level * 50 + 50;
            break;
         case 10:
            value = this.level * 10;
            break;
         case 12:
            value = this.level * 5;
            break;
         case 13:
            value = this.level * 10;
            break;
         case 14:
            value = this.level * 15;
            break;
         case 15:
            value = this.level * 10;
            break;
         case 16:
            value = this.level * 10;
            break;
         case 17:
            value = 500;
            break;
         case 18:
            value = this.level * 50 + 150;
            break;
         case 21:
            value = 200;
            break;
         case 22:
            // Type 22 pairs a fixed 999 with a hit bonus of -50.
            value = 999;
            break;
         default:
            value = 0;
      }

      this.bonusDamage = value;
      this.sprites = sprites;
      this.overlays = overlays;
   }

   /**
    * Unlisted types fall to tier 0; type 23 is listed here, while the constructor's switches send
    * it to their defaults.
    */
   public static int tierOf(int skill) {
      int tier;
      switch (skill) {
         case 0:
         case 1:
         case 2:
         case 4:
         case 6:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 22:
            tier = 0;
            break;
         case 3:
         case 7:
         case 8:
         case 16:
         case 23:
            tier = 1;
            break;
         case 5:
            tier = 3;
            break;
         case 9:
            tier = 2;
            break;
         case 17:
         case 18:
            tier = 5;
            break;
         case 19:
         case 20:
            tier = 4;
            break;
         default:
            tier = 0;
      }

      return tier;
   }

   /**
    * Unlisted types cost nothing; type 8 at level 2 costs 10 + 10 = 20, and type 17 at level 3
    * costs 60.
    */
   public static int mpCostFor(int skill, int level) {
      int mpCost;
      switch (skill) {
         case 0:
         case 1:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
            mpCost = 0;
            break;
         case 2:
            mpCost = 1 + level;
            break;
         case 3:
            mpCost = 4 + (level << 1);
            break;
         case 4:
            mpCost = level << 1;
            break;
         case 5:
            mpCost = 5;
            break;
         case 6:
            mpCost = 2 + level;
            break;
         case 7:
            mpCost = 4 + (level << 1);
            break;
         case 8:
            mpCost = 10 + level * 5;
            break;
         case 9:
            mpCost = 2 + (level << 1);
            break;
         case 17:
         case 18:
            mpCost = level * 20;
            break;
         case 19:
         case 20:
            mpCost = 3;
            break;
         default:
            mpCost = 0;
      }

      return mpCost;
   }

   public static int hitsFor(int skill, int level) {
      int hits;
      switch (skill) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 6:
         case 7:
         case 8:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 21:
         case 22:
            hits = 1;
            break;
         case 5:
         case 9:
            // Types 5 and 9 hit twice from level 2 on; unlisted types return 0.
            hits = level > 1 ? 2 : 1;
            break;
         case 17:
         case 18:
            hits = 1;
            break;
         case 19:
         case 20:
            hits = 1;
            break;
         default:
            hits = 0;
      }

      return hits;
   }

   /**
    * Returns true only on the frame at which the effect lands, or one of several for some types;
    * types 2, 4 and 6 choose frames by the first sprite's animIndex. Types with no case, such as
    * 0, 21 and 22, never trigger.
    */
   public final boolean isTriggered() {
      if (this.sprites != null) {
         // A null first slot reports no trigger.
         if (this.sprites[0] == null) {
            return false;
         } else {
            Actor actor = this.sprites[0];
            switch (this.type) {
               case 1:
                  if (actor.frame == 9) {
                     return true;
                  }
                  break;
               case 2:
                  switch (actor.animIndex) {
                     case 0:
                        if (actor.frame == 3) {
                           return true;
                        }
                        break;
                     case 1:
                        if (actor.frame == 7) {
                           return true;
                        }
                        break;
                     case 2:
                        if (actor.frame == 20) {
                           return true;
                        }
                  }
                  break;
               case 3:
                  if (actor.frame == 9) {
                     return true;
                  }
                  break;
               case 4:
                  switch (actor.animIndex) {
                     case 0:
                        if (actor.frame == 3 || actor.frame == 10) {
                           return true;
                        }
                        break;
                     case 1:
                        if (actor.frame == 3 || actor.frame == 10 || actor.frame == 16 || actor.frame == 20) {
                           return true;
                        }
                        break;
                     case 2:
                        // Animation 2 of type 4 has six trigger frames, against two for animation
                        // 0 and four for animation 1.
                        if (actor.frame == 10 || actor.frame == 3 || actor.frame == 20 || actor.frame == 28 || actor.frame == 44 || actor.frame == 52) {
                           return true;
                        }
                  }
                  break;
               case 5:
                  if (actor.frame == 2) {
                     return true;
                  }
                  break;
               case 6:
                  switch (actor.animIndex) {
                     case 0:
                        if (actor.frame == 7) {
                           return true;
                        }
                        break;
                     case 1:
                        if (actor.frame == 12) {
                           return true;
                        }
                        break;
                     case 2:
                        if (actor.frame == 34) {
                           return true;
                        }
                  }
                  break;
               case 7:
                  if (actor.frame == 39) {
                     return true;
                  }
                  break;
               case 8:
                  if (actor.frame == 3) {
                     return true;
                  }
                  break;
               case 9:
                  if (actor.frame == 3) {
                     return true;
                  }
                  break;
               case 10:
                  if (actor.frame == 2) {
                     return true;
                  }
                  break;
               case 11:
                  if (actor.frame == 2) {
                     return true;
                  }
                  break;
               case 12:
                  if (actor.frame == 3) {
                     return true;
                  }
                  break;
               case 13:
                  if (actor.frame == 3) {
                     return true;
                  }
                  break;
               case 14:
                  if (actor.frame == 4) {
                     return true;
                  }
                  break;
               case 15:
                  if (actor.frame == 5) {
                     return true;
                  }
                  break;
               case 16:
                  if (actor.frame == 4) {
                     return true;
                  }
                  break;
               case 17:
                  if (actor.frame == 33) {
                     return true;
                  }
                  break;
               case 18:
                  // Even frames 12 to 26 plus frame 35 give type 18 nine trigger frames per
                  // animation.
                  if (actor.frame > 10 && actor.frame < 28 && actor.frame % 2 == 0 || actor.frame == 35) {
                     return true;
                  }
                  break;
               case 19:
                  if (actor.frame == 30) {
                     return true;
                  }
                  break;
               case 20:
                  if (actor.frame == 4) {
                     return true;
                  }
                  break;
               default:
                  break;
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Stops at the first null entry, so a null among the sprites returns before any overlay is
    * activated.
    */
   public final void activateSprites() {
      if (this.sprites == null) {
         return;
      }

      for (int i = 0; i < this.sprites.length; i++) {
         if (this.sprites[i] == null) {
            return;
         }

         this.sprites[i].alive = true;
      }

      if (this.overlays == null) {
         return;
      }

      for (int i = 0; i < this.overlays.length; i++) {
         if (this.overlays[i] == null) {
            return;
         }

         this.overlays[i].alive = true;
      }
   }

   public final void drawSprites(Graphics g) {
      if (this.sprites == null) {
         return;
      }

      for (int i = 0; i < this.sprites.length; i++) {
         Actor actor;
         // Only live sprites are drawn and advanced.
         if ((actor = this.sprites[i]).alive) {
            actor.draw(g);
            actor.advanceFrame();
            if (actor.animFinished) {
               // The first sprite to finish ends the whole effect, so later sprites in the array
               // are not drawn this frame.
               this.sprites = null;
               return;
            }
         }
      }
   }
}
