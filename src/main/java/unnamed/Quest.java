/*
 * Tracks one quest's goals and pays its reward. The constructor copies the quest's rows from
 * parallel static tables. Each goal has a kind, a target id and a required count: kind 0 counts
 * enemy kills fed through addProgress, and kind 1 counts items held, read from the game's item
 * list by syncProgress. Neither update sets completed, so checkCompleted must be called after
 * progress changes. applyReward takes the required items and grants experience, gold and an item
 * from rewardTable, and the draw methods show the quest text and each goal's progress.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Quest {
   /**
    * Each row holds experience, gold, reward item type and reward item count; quest 0 gives 10
    * experience, 50 gold and two of item 24.
    */
   public static int[][] rewardTable;
   private GameCanvas game;
   private TextBox panel;
   public int questId;
   private int[] targetKind;
   private int[] targetIds;
   private int[] requiredCounts;
   /**
    * Parallel to requiredCounts; a value may exceed its requirement and is shown as is.
    */
   public int[] progress;
   public boolean completed;
   private static int[][] kindTable;
   private static int[][] targetTable;
   private static int[][] countTable;

   public Quest(int questId, GameCanvas game) {
      GameCanvas.addMessage("接受任务");
      this.questId = questId;
      this.game = game;
      this.targetKind = kindTable[questId];
      this.targetIds = targetTable[questId];
      this.requiredCounts = countTable[questId];
      this.progress = new int[this.requiredCounts.length];
      this.panel = new TextBox(GameData.questTexts[questId][1], 0, 0, 160, 2007100, game);
      // Items already held count at once, so an item quest can be complete as soon as it is
      // accepted.
      this.syncProgress();
      this.checkCompleted();
   }

   public final void addProgress(int enemyId) {
      for (int i = 0; i < this.requiredCounts.length; i++) {
         // Kill goals add one per call; an id that matches several kill goals advances each of
         // them.
         if (this.targetKind[i] == 0 && this.targetIds[i] == enemyId) {
            this.progress[i]++;
         }
      }
   }

   public final void syncProgress() {
      for (int i = 0; i < this.game.items.size(); i++) {
         Item item = (Item)this.game.items.elementAt(i);

         for (int target = 0; target < this.requiredCounts.length; target++) {
            if (this.targetKind[target] == 1 && this.targetIds[target] == item.type) {
               // Overwrites the goal with the current held count instead of adding to it, and only
               // the first goal matching each item is set.
               this.progress[target] = item.count;
               break;
            }
         }
      }
   }

   public final void checkCompleted() {
      for (int i = 0; i < this.requiredCounts.length; i++) {
         // Any goal short of its count keeps the quest incomplete; the completion message is added
         // on every call that finds all goals met.
         if (this.progress[i] < this.requiredCounts[i]) {
            this.completed = false;
            return;
         }
      }

      GameCanvas.addMessage("任务完成！");
      this.completed = true;
   }

   public final void applyReward() {
      for (int i = 0; i < this.game.items.size(); i++) {
         Item item = (Item)this.game.items.elementAt(i);

         for (int target = 0; target < this.requiredCounts.length; target++) {
            if (this.targetKind[target] == 1 && this.targetIds[target] == item.type) {
               // Removes exactly the required amount from the item, not the whole stack.
               item.consume(this.requiredCounts[target]);
               if (item.isExhausted()) {
                  // Steps the index back after a removal so the element that shifts into slot i is
                  // not skipped.
                  this.game.items.removeElementAt(i--);
               }
               break;
            }
         }
      }

      for (int hero = 0; hero < this.game.heroes.length; hero++) {
         this.game.heroes[hero].exp = this.game.heroes[hero].exp + rewardTable[this.questId][0];
         // Each hero gets at most one levelUp per reward, even if the experience gained covers
         // more than one level.
         if (this.game.heroes[hero].exp >= this.game.heroes[hero].expNeeded) {
            if (this.game.heroes[hero].heroType == 0) {
               GameCanvas.addMessage("力士升级！");
            } else {
               GameCanvas.addMessage("巫师升级！");
            }

            this.game.heroes[hero].levelUp();
         }
      }

      this.game.player.gold = this.game.player.gold + rewardTable[this.questId][1];
      Item reward;
      if ((reward = this.game.findItem(rewardTable[this.questId][2])) == null) {
         (reward = new Item(rewardTable[this.questId][2], this.game.equipIcons)).addCount(rewardTable[this.questId][3] - 1);
         this.game.items.addElement(reward);
      } else {
         reward.addCount(rewardTable[this.questId][3]);
      }
   }

   public final void drawIcon(Graphics g, int x, int y) {
      // Draws the quest's first text at the fixed point 120, 88.
      Ui.drawWrappedText(g, GameData.questTexts[this.questId][0], 120, 88);
   }

   public final void drawProgress(Graphics g, int pageX, int pageY) {
      this.panel.setPosition(40, 110);
      this.panel.draw(g);

      for (int i = 0; i < this.requiredCounts.length; i++) {
         String name = null;
         if (this.targetKind[i] == 0) {
            name = GameData.enemyNames[this.targetIds[i]];
         } else {
            name = GameData.itemTable[this.targetIds[i]][0];
         }

         // Each goal line sits below the panel's text rows plus one blank row: with 3 rows and a
         // 12-pixel font, goal 0 is at 110 + 4·12 = 158.
         Ui.drawDarkText(g, new StringBuffer(String.valueOf(name)).append(":").append(this.progress[i])
               .append("/").append(this.requiredCounts[i]).toString(), 40, 110 + (this.panel.rowCount + 1 + i) * GameData.fontHeight, 20);
      }
   }

   static {
      // Rows are indexed by quest id and must line up with targetTable and countTable entry for
      // entry; new int[1] is a single kill goal. Quest 6 needs 5 kills of enemy 4 and 3 held of
      // item 50.
      Quest.kindTable = new int[][]{new int[1], {1}, {1}, new int[1], {1}, {1}, {0, 1}, new int[1], new int[1], {1}, new int[1],
            {1}, {0, 1}, {1}, {1}, new int[1], new int[1], {0, 1}, new int[1], {1}, {1, 1}, {1, 1}, new int[1], new int[1], {1, 1}, {1},
            {1, 1, 1, 1}, new int[1]};
      Quest.targetTable = new int[][]{new int[1], {46}, {47}, {2}, {48}, {49}, {4, 50}, {5}, {5}, {51}, {17}, {54}, {6, 52}, {53},
            {58}, {18}, {19}, {9, 55}, {10}, {57}, {41, 42}, {41, 43}, {14}, {15}, {60, 61}, {59}, {46, 50, 58, 59}, {20}};
      Quest.countTable = new int[][]{{6}, {5}, {3}, {10}, {5}, {1}, {5, 3}, {5}, {10}, {10}, {1}, {10}, {15, 10}, {1}, {1}, {1}, {1},
            {10, 10}, {20}, {1}, {10, 1}, {10, 1}, {50}, {50}, {20, 20}, {1}, {1, 1, 1, 1}, {1}};
      Quest.rewardTable = new int[][]{{10, 50, 24, 2}, {20, 0, 27, 2}, {20, 50, 30, 1}, {25, 50, 24, 5}, {20, 50, 27, 5}, {40, 0, 25, 2},
            {30, 50, 28, 2}, {40, 100, 39, 1}, {40, 150, 25, 5}, {50, 100, 28, 5}, {50, 150, 40, 1}, {80, 200, 26, 2}, {120, 150, 29, 2},
            {100, 200, 41, 1}, {500, 0, 41, 3}, {150, 300, 42, 1}, {150, 300, 43, 1}, {200, 500, 26, 5}, {200, 500, 29, 5}, {300, 800, 31, 1},
            {100, 100, 44, 1}, {100, 100, 45, 1}, {300, 0, 36, 1}, {300, 0, 37, 1}, {100, 500, 35, 1}, {200, 200, 34, 1},
            {1000, 0, 38, 1}, new int[4], new int[1], new int[1]};
   }
}
