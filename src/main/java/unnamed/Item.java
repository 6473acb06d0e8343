/*
 * Models one inventory stack whose numeric type code fixes all its derived stats in the
 * constructor. Range checks on the code pick a tier, category and sub-level, and lookup tables
 * fill power, cost, craft cost and effect. The count field tracks the stack size, applyEffect
 * spends one unit on a Hero for consumable codes, and the draw methods render its icon, name and
 * description.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {
	private Image[] images;

    public int type;

    public int tier;
    public int category;
    public int subLevel;

    public int bonus;
    public int power;
    public int effect;
    public int cost;
    public int craftCost;

    public int count = 1;

    private int frameIndex;

    /**
     * Both tables are indexed directly by codes 0-9; entries 0-4 serve category 0 and entries 5-9
     * serve category 1.
     */
    private static int[] powerTable = {15, 30, 50, 70, 100, 10, 20, 40, 60, 80};
	private static int[] costTable = {50, 60, 70, 80, 90, 60, 70, 80, 90, 100};

	/**
	 * Indexed by code minus 10 for codes 10-23, as is craftTable; e.g. code 12 gets effect 21,
	 * craft cost 7 and power 21/2 = 10.
	 */
	private static int[] effectTable = {10, 15, 21, 28, 36, 45, 60, 5, 10, 16, 23, 31, 40, 50};

	private static int[] craftTable = {0, 5, 7, 9, 12, 16, 20, 5, 7, 10, 14, 18, 24, 30};

    public Item(int type, Image[] images) {
        this.type = type;
        this.images = images;
        // Sub-level counts from 1 within each band (0-4, 5-9, 10-16, 17-23); e.g. code 13 gives
        // 13-10+1 = 4, and codes 24 and up give 0.
        subLevel = type < 5 ? type + 1 : type < 10 ? (type - 5) + 1 : type < 17 ? (type - 10) + 1 : type < 24 ? (type - 17) + 1 : 0;
        tier = type < 10 ? 0 : type < 24 ? 1 : type < 27 ? 2 : type < 30 ? 3 : type < 32 ? 4 : type < 34 ? 5 : type < 39 ? 6 : type < 46 ? 7 : 8;
        category = type < 5 ? 0 : type < 10 ? 1 : type < 17 ? 0 : type < 24 ? 1 : 2;

        power = 0;
        if (type >= 0 && type < 10) {
            power = powerTable[type];
        } else if (type < 24) {
            power = effectTable[type - 10] / 2; // 防具每级强化
        } else if (type == 24) {
            power = 60;
        } else if (type == 25) {
            power = 160;
        } else if (type == 26) {
            power = 400;
        } else if (type == 30) {
            power = 50;
        }

        cost = 0;
        if (type >= 0 && type < 10) {
            cost = costTable[type];
        }

        craftCost = 0;
        if (type >= 10 && type - 10 < craftTable.length) {
            craftCost = craftTable[type - 10];
        }

        effect = 0;
        if (type >= 10 && type - 10 < effectTable.length) {
            effect = effectTable[type - 10];
        } else if (type == 27) {
			effect = 20;
		} else if (type == 28) {
			effect = 60;
		} else if (type == 29) {
			effect = 150;
		}

        // Codes above 46 share frame 46.
        frameIndex = type > 46 ? 46 : type;
    }

    public final void addCount(int amount) {
        count += amount;
    }

    public final void consume(int amount) {
        count -= amount;
    }

    /**
     * HP codes heal by power and MP codes restore by effect; any other code changes nothing and
     * keeps its count.
     */
    public final void applyEffect(Hero hero) {
        switch (type) {
            case 24:
            case 25:
            case 26:
            case 30:
                hero.gainHp(power);
                consume(1);
                break;
            case 27:
            case 28:
            case 29:
                hero.gainMp(effect);
                consume(1);
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                hero.addStat(type);
                consume(1);
                break;
        }
    }

    /**
     * consume never clamps, so count can fall below zero.
     */
    public final boolean isExhausted() {
        return count <= 0;
    }

    public final void drawIcon(Graphics g, int x, int y) {
        g.drawImage(images[frameIndex], x, y, 0);
    }

    public final void drawLabel(Graphics g, int x, int y) {
        g.setColor(0xE6B664);
        if (bonus == 0) {
            // Column 0 of the item's row in itemTable holds its name; anchor 33 is HCENTER|BOTTOM.
            g.drawString(GameData.itemTable[type][0], x, y, 33);
        } else {
            g.drawString(GameData.itemTable[type][0] + "+" + bonus, x, y, 33);
        }
    }

    public final void drawDescription(Graphics g, int x) {
        Ui.drawScrollingText(g, GameData.itemTable[type][1], 6, 192, 2, false);
    }
}
