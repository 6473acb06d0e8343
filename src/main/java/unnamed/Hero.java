/*
 * Models one of two playable heroes across the overworld, battles and menus. The constructor
 * either reads the hero's base attributes, position, level, skills and gear from record 3+heroType
 * of a per-slot RecordStore, or builds a fresh level-1 hero. recalcStats then derives every combat
 * number from base attributes, level, gear and the buff slot. On the map, act() lets the type-0
 * hero read keys, move, trigger doors, battles, NPCs and tile events, and record its steps in a
 * static five-entry trail that the other hero replays from behind. In battle, attackMonsters()
 * advances attack, skill, item and flee timelines keyed on FightScene.frameCount and the current
 * animation frame, with canHit, strikeMonster, healHero and useItem applying results; the draw and
 * menu methods share the static selectedIndex cursor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Hero extends Actor {
    /**
     * Pixels moved per axis in one act() call; a diagonal key moves 8 on both axes at once.
     */
    private byte moveStep = 8;
    /**
     * Counts act() calls in which the lead hero's position changed; compared with
     * encounterThreshold and reset to 0 when a random battle starts.
     */
    public byte encounterCounter;
    public int level;
    public int mp;
    public int maxMp;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int hitRate;
    public int agility;
    private int baseStrength;
    private int baseAgility;
    private int baseIntellect;
    private int baseLuck;
    private int strengthStat;
    private int agilityStat;
    private int intellectStat;
    private int luckStat;
    /**
     * 0 or 1; picks starting gear, base attributes, growth rates, the skill id table, the save
     * record (3+heroType), the sprite files and whether act() reads keys or follows the trail.
     */
    public int heroType;
    /**
     * Set to 1000 by every recalcStats call and to 0 when a battle action finishes; a slot-1
     * status of kind 1 subtracts 1000 per turn.
     */
    public int actionGauge;
    public int skillSlot;
    /**
     * Battle action chosen elsewhere; attackMonsters treats 1, 4, 6 and 7 as attack or skill, 8
     * and 11 as item-style casts, 9 as a successful flee and 10 as a failed flee.
     */
    public int actionState;
    public int screenX;
    public int screenY;
    /**
     * Slot 0 feeds attack, hit rate and max MP; slot 1 feeds defense, agility and max HP;
     * changeGearSelection indexes it by Item.tier.
     */
    public Item[] gear = new Item[2];
    /**
     * Starts at 5, gains 1 per level, is capped at 9999 in levelUp, and each skill upgrade costs
     * 5.
     */
    private int skillPoints = 5;
    public int expNeeded;
    public int exp;
    public Skill skillEffect;
    /**
     * Replaced by the shared GameData table for the class in recalcStats; read at index 1 and up
     * by the skill menu and levelUp.
     */
    public byte[] skillIds = new byte[7];
    /**
     * Per-slot skill levels from 0 to 3, where 0 means not learned; skillCount stops at the first
     * 0, so learned slots must stay contiguous from index 0.
     */
    public byte[] skillLevels = new byte[7];
    /**
     * Slot 0 holds a buff (kind 2 raises attack by 15% and lowers max HP by 5% per point of
     * value); slot 1 holds an ailment (kind 0 drains HP each turn, kind 1 drains the action
     * gauge).
     */
    public StatusIcon[] statusEffects = new StatusIcon[2];
    /**
     * A 14x8 box that getAttackBox re-centres on the hero's position before each collision test.
     */
    private Rect attackBox;
    private GameCanvas game;
    /**
     * Static ring shared by both heroes: the last five lead-hero positions, written at
     * historyIndex % 5.
     */
    private static int[][] moveHistory = new int[5][2];
    /**
     * Grows without wrapping as the lead hero steps; reset to 0 whenever the trail is cleared.
     */
    private static int historyIndex;
    /**
     * True when the lead hero's position changed in its last act(); the follower reads it to
     * switch to a standing pose.
     */
    private static boolean moved;
    /**
     * Steps still needed before a random battle; re-rolled from encounterRates after each one.
     */
    private static int encounterThreshold = 10;

    /**
     * Indexed by game.player.mapId; each pair is the {min, max} range for the next
     * encounterThreshold, and a -1 first value turns random battles off on that map.
     */
    private static int[][] encounterRates = new int[][]{
			{-1, -1}, {15, 25}, {15, 25}, {15, 25}, {15, 25}, {15, 25},
			{-1, -1}, {15, 25}, {15, 25}, {15, 25}, {15, 25},
			{-1, -1}, {12, 22}, {12, 22}, {12, 22}, {12, 22}, {-1, -1},
			{12, 22}, {12, 22}, {12, 22}, {12, 22}, {12, 22},
			{-1, -1}, {10, 20}, {10, 20}, {-1, -1}, {10, 18}, {-1, -1},
			{10, 18}, {-1, -1}, {8, 16}, {-1, -1}
    };

    /**
     * Indexed by camera.mapId; each entry is {door tile, target map}. Standing on that tile loads
     * the target map when the rank allows it.
     */
    private static int[][][] spawnTable = {
			{{4, 1}}, {{2, 0}, {1, 2}, {11, 7}, {12, 23}}, {{1, 1}, {4, 3}, {14, 7}},
			{{2, 2}, {1, 4}}, {{1, 3}, {14, 5}}, {{3, 4}, {1, 6}},
			{{1, 5}, {11, 17}}, {{3, 2}, {4, 8}, {14, 1}}, {{1, 7}, {3, 9}},
			{{1, 8}, {4, 10}}, {{1, 9}, {11, 11}}, {{1, 10}, {4, 12}},
			{{4, 11}, {14, 13}}, {{1, 12}, {11, 14}}, {{1, 13}, {11, 15}},
			{{1, 14}, {4, 16}}, {{1, 15}}, {{1, 18}, {4, 6}},
			{{1, 17}, {3, 19}}, {{1, 20}, {14, 18}}, {{1, 19}, {2, 21}},
			{{1, 22}, {4, 20}}, {{4, 21}}, {{13, 1}, {1, 24}}, {{3, 23}, {1, 25}},
			{{3, 24}, {1, 26}}, {{3, 25}, {1, 27}}, {{3, 26}, {1, 28}},
			{{3, 27}, {1, 29}}, {{3, 28}, {1, 30}}, {{3, 29}, {1, 31}},
			{{3, 30}}
    };

    /**
     * Indexed by camera.rank: the highest target map id a door may lead to. At rank 1 the limit is
     * 6, so a door to map 7 is refused.
     */
    private static int[] rankMapLimits = new int[]{1, 6, 16, 22, 41};
    /**
     * Indexed by camera.rank and shown when a door is refused.
     */
    private static String[] messages = new String[]{"无法进入！", "无法进入！", "无法进入！", "无法进入！"};
    /**
     * Keeps the refusal message from repeating every frame; cleared once the hero stands on a tile
     * that is neither a door nor tile 15.
     */
    private static boolean warned;
    /**
     * Cursor shared by the equipment and skill menus, so switching menus keeps its value.
     */
    public static int selectedIndex;
    public static String[] classNames = new String[]{"力士", "巫师"};

	/**
	 * With GameCanvas.needReload set, restores the hero from record 3+heroType of store "fs"+slot;
	 * otherwise creates a level-1 hero with class defaults. Either path ends by loading the sprite
	 * and clearing the static trail.
	 */
	public Hero(int heroClass, GameCanvas gc) {
        this.game = gc;
        this.heroType = heroClass;

        if(GameCanvas.needReload) {
            if(GameCanvas.needReload) {
                RecordStore recordStore = null;
                try {
					recordStore = RecordStore.openRecordStore("fs"
							+ game.getSaveSlot(), true);

					// An empty store skips loading and leaves every field at its initial value,
					// with alive still false.
					if (recordStore.getNumRecords() != 0) {
						byte[] buffer = recordStore.getRecord(3 + heroType);
						ByteArrayInputStream bais = new ByteArrayInputStream(
								buffer);
						DataInputStream dis = new DataInputStream(bais);
						// Fields are read in exactly the order save() writes them; changing one
						// method without the other corrupts every later field.
						baseStrength = dis.readInt();
						baseAgility = dis.readInt();
						baseIntellect = dis.readInt();
						baseLuck = dis.readInt();
						// The saved position is seeded as well, so a restorePosition before the
						// first move goes back to the loaded spot.
						savedX = x = dis.readInt();
						savedY = y = dis.readInt();
						animIndex = dis.readInt();
						level = dis.readInt();
						hp = dis.readInt();
						mp = dis.readInt();
						exp = dis.readInt();
						skillPoints = dis.readInt();

						// Seven skill levels follow, one byte each, in slot order.
						for (int i = 0; i < skillLevels.length; ++i) {
							skillLevels[i] = dis.readByte();
						}

						// Each gear slot starts with a presence flag, followed by the item type
						// and bonus bytes when present.
						if(dis.readBoolean()) {
                            gear[0] = new Item(dis.readByte(), game.equipIcons);
                            gear[0].bonus = dis.readByte();
                        }

                        if(dis.readBoolean()) {
                            gear[1] = new Item(dis.readByte(), game.equipIcons);
                            gear[1].bonus = dis.readByte();
                        }

                        alive = true;
                        bais.close();
                        dis.close();
                        recordStore.closeRecordStore();
					} else {
						recordStore.closeRecordStore();
					}
				} catch (Exception e) {
					System.out.println("load hero rms error");
				}
            }

            // Derived stats are not stored, so they are rebuilt from base attributes, level and
            // gear; the loaded hp and mp are kept as read.
            this.recalcStats();
        } else {
            this.level = 1;
            if(heroType == 0) {
                gear[0] = new Item(0, gc.equipIcons);
                gear[1] = new Item(10, gc.equipIcons);
            } else {
                gear[0] = new Item(5, gc.equipIcons);
                gear[1] = new Item(17, gc.equipIcons);
            }

            // Base attributes per class; any other heroType keeps zeros.
            switch(this.heroType) {
                case 0:
                    this.baseStrength = 11;
                    this.baseAgility = 17;
                    this.baseIntellect = 7;
                    this.baseLuck = 5;
                    break;
                case 1:
                    this.baseStrength = 11;
                    this.baseAgility = 11;
                    this.baseIntellect = 7;
                    this.baseLuck = 13;
                    break;
                default:
                    break;
            }

            // recalcStats must run before hp and mp are set, because it is what fills maxHp and
            // maxMp.
            this.recalcStats();
            this.exp = 0;
            this.x = 120;
            this.y = 200;
            this.alive = true;
            this.initSkills();
            this.hp = maxHp;
            this.mp = maxMp;
        }

        this.loadSprite();
        // Clearing the trail stops the follower from jumping to positions left over from an
        // earlier map or hero.
        moveHistory = new int[5][2];
        historyIndex = 0;
    }
	/**
	 * Rebuilds all derived stats. For a new type-0 hero (strength 11, intellect 7, luck 5, level
	 * 1) without gear: attack = 1+5+5 = 11, agility = 1+3+2 = 6, hitRate = 80+0+3+0 = 83, maxMp =
	 * 1+10+0 = 11. It also resets actionGauge to 1000.
	 */
	public final void recalcStats() {
        this.strengthStat = calcStrength();
        this.agilityStat = calcAgility();
        this.intellectStat = calcIntellect();
        this.luckStat = calcLuck();
        this.attack = getAttack();
        this.defense = getDefense();
        // Agility grows from intellectStat plus the slot-1 item's craftCost, and is capped at 127.
        this.agility = (this.gear[1] != null?this.gear[1].craftCost:0) + 1 + this.intellectStat / 2
                + (this.intellectStat / 4 << 1);

        if(this.agility > 127) {
            this.agility = 127;
        }

        // Hit rate grows from level and intellectStat plus the slot-0 item's subLevel, and is
        // capped at 255; canHit later clamps the final chance to 5..95.
        this.hitRate = (this.gear[0] != null?this.gear[0].subLevel:0) + 80 + this.level / 2
                + this.intellectStat / 2 + (this.intellectStat / 11 << 2);
        if(this.hitRate > 255) {
            this.hitRate = 255;
        }

        this.maxHp = calcMaxHp();
        // Max MP grows from luck plus the slot-0 item's power times bonus, and is capped at 999.
        this.maxMp = this.level + (this.luckStat << 1) + (this.luckStat / 11 << 3)
                + (this.gear[0] != null?this.gear[0].power * this.gear[0].bonus:0);
        if(this.maxMp > 999) {
            this.maxMp = 999;
        }

        this.expNeeded = this.calcExpNeeded();
        this.attackBox = new Rect(0, 0, 0, 0, -1);
        this.attackBox = new Rect(0, 0, 14, 8, -1);
        // Assigns the shared GameData array itself, so skill ids are common to every hero of that
        // class.
        if(this.heroType == 0) {
            this.skillIds = GameData.warriorSkillIds;
        } else if(this.heroType == 1) {
            this.skillIds = GameData.wizardSkillIds;
        }

        this.actionGauge = 1000;
    }

    /**
     * Marks slots 0 and 1 as learned at level 1 and the rest as unlearned, which skillCount and
     * upgradeSkill depend on.
     */
    private void initSkills() {
        for(int i = 0; i < this.skillLevels.length; ++i) {
            if(i == 0 || i == 1) {
                this.skillLevels[i] = 1;
            } else {
                this.skillLevels[i] = 0;
            }
        }

    }

    /**
     * Slot-1 effect plus power times bonus, plus 1 + baseAgility/2. It uses the base attribute
     * rather than the level-scaled one, so levels do not raise it; baseAgility 17 adds 9.
     */
    public final int getDefense() {
        int value = 0;
        if(this.gear[1] != null) {
            value = this.gear[1].effect + this.gear[1].power * this.gear[1].bonus;
        }

        value += 1 + this.baseAgility / 2;
        return value;
    }

    /**
     * Same formula with one extra bonus step, giving the value after an upgrade. With power 3 and
     * bonus 2, the gear part goes from 6 to 9.
     */
    public final int getMaxDefense() {
        int value = 0;
        if(this.gear[1] != null) {
            value = this.gear[1].effect + this.gear[1].power * (this.gear[1].bonus + 1);
        }

        value += 1 + this.baseAgility / 2;
        return value;
    }

    /**
     * Slot-0 cost plus power times bonus, plus 1 + strength/2 + (strength/11)*5. Strength 22 gives
     * 1+11+10 = 22. A kind-2 buff of value 2 then adds 30%, so 100 becomes 130; the result is
     * capped at 999.
     */
    public final int getAttack() {
        int ans = 0;
        if(this.gear[0] != null) {
            ans = this.gear[0].cost + this.gear[0].power * this.gear[0].bonus;
        }

        ans += 1 + this.strengthStat / 2 + this.strengthStat / 11 * 5;
        if(this.statusEffects[0] != null && this.statusEffects[0].kind == 2) {
            ans += ans * (this.statusEffects[0].value * 15) / 100;
        }

        if(ans > 999) {
            ans = 999;
        }

        return ans;
    }

    /**
     * Returns 0 whenever GameCanvas.verifyChecksum1() is true; otherwise mirrors getAttack with
     * the slot-0 bonus raised by one.
     */
    public final int getMaxAttack() {
    	if (GameCanvas.verifyChecksum1() == true) {
			return 0;
		} else {
        	int ans = 0;
        	if(this.gear[0] != null) {
            	ans = this.gear[0].cost + this.gear[0].power * (this.gear[0].bonus + 1);
        	}

        	ans += 1 + this.strengthStat / 2 + this.strengthStat / 11 * 5;
        	if(this.statusEffects[0] != null && this.statusEffects[0].kind == 2) {
            	ans += ans * (this.statusEffects[0].value * 15) / 100;
       		}

        	if(ans > 999) {
            	ans = 999;
        	}
			return ans;
		}
    }

    /**
     * level + 3*baseAgility + (baseAgility/3)*12 + slot-1 power*bonus. Level 1 with baseAgility 17
     * and no gear gives 1+51+60 = 112; a kind-2 buff of value 2 removes 10%, giving 101.
     */
    private int calcMaxHp() {
        int value = 0;
        if(this.gear[1] != null) {
            value = this.gear[1].power * this.gear[1].bonus;
        }

        value = this.level + this.baseAgility * 3 + this.baseAgility / 3 * 12 + value;
        if(this.statusEffects[0] != null && this.statusEffects[0].kind == 2) {
            value -= value * (this.statusEffects[0].value * 5) / 100;
        }

        if(value > 999) {
            value = 999;
        }

        return value;
    }

    /**
     * 50 points per block of ten levels: levels 1-10 need 50, levels 11-20 need 100, level 99
     * needs 500.
     */
    private int calcExpNeeded() {
        int expNeeded = ((this.level - 1) / 10 + 1) * 50;
        if(expNeeded > 999) {
            expNeeded = 999;
        }

        return expNeeded;
    }

    /**
     * Adds 0.7 per level above 1, truncated: base 11 at level 11 gives (110+70)/10 = 18. Capped at
     * 255.
     */
    private int calcStrength() {
        int stat = (this.baseStrength * 10 + 7 * (this.level - 1)) / 10;
        if(stat > 255) {
            stat = 255;
        }

        return stat;
    }

    /**
     * Type 0 gains 0.8 per level and other types gain 0.4, using tenths to keep integer math. Base
     * 17 at level 6 for type 0 gives (170+40)/10 = 21.
     */
    private int calcAgility() {
        int growth = 0;
        if(this.heroType == 0) {
            growth = 8;
        } else {
            growth = 4;
        }

        int stat = (this.baseAgility * 10 + growth * (this.level - 1)) / 10;
        if(stat > 255) {
            stat = 255;
        }

        return stat;
    }

    /**
     * Adds 0.5 per level; base 7 at level 3 gives (70+10)/10 = 8.
     */
    private int calcIntellect() {
        int stat = (this.baseIntellect * 10 + 5 * (this.level - 1)) / 10;
        if(stat > 255) {
            stat = 255;
        }

        return stat;
    }

    /**
     * The reverse of calcAgility: type 0 gains 0.4 per level and other types gain 0.8.
     */
    private int calcLuck() {
        int growth = 0;
        if(this.heroType == 0) {
            growth = 4;
        } else {
            growth = 8;
        }

        int stat = (this.baseLuck * 10 + growth * (this.level - 1)) / 10;
        if(stat > 255) {
            stat = 255;
        }

        return stat;
    }

    /**
     * Returns the same Rect instance each time, moved so its 14x8 area is centred on x,y.
     */
    private Rect getAttackBox() {
        this.attackBox.setX(this.x - 7);
        this.attackBox.setY(this.y - 4);
        return this.attackBox;
    }

    /**
     * Undoes this call's move as soon as the box overlaps any tile object that has a region; the
     * loop keeps testing the rest against the restored position.
     */
    private void checkHits(MapTile[] tileObjects) {
        int i = 0;
        for(int n = tileObjects.length; i < n; ++i) {
            if(tileObjects[i] != null) {
                Rect region = tileObjects[i].getRegion();
                if(region != null && Hero.this.getAttackBox().intersects(tileObjects[i].getRegion())) {
                    Hero.this.restorePosition();
                }
            }
        }

    }

    /**
     * Switches to screen 12, stores the dialog index in GameCanvas.subMenu, and opens a 200-wide
     * TextBox at (20,275) sized for two font lines plus 5 pixels, scrolled to the top.
     */
    private void showEvent(int dialogIndex) {
        this.game.setScreen((byte)12);
        GameCanvas.subMenu = dialogIndex;
        GameCanvas.dialogBox = new TextBox(GameData.npcDialogue[dialogIndex],
				20, 275, 200, 2007100, this.game);
        GameCanvas.dialogBox.layout(GameCanvas.dialogBox.width,
				2 * GameData.fontHeight + 5);
        GameCanvas.dialogBox.scroll = 0;
    }

    /**
     * Runs once per frame on the map. The type-0 hero handles input, the camera, tiles, NPCs,
     * events, collisions, step counting and random battles, returning early after a map change.
     * The other hero only replays the trail, which relies on the lead hero's act() having updated
     * historyIndex and moved.
     */
    public final void act(Camera camera, TileMap tiles) {
        if(this.heroType == 0) {
            // Saving first lets any block found later in this call send the hero back to where the
            // frame began.
            this.savePosition();
            // With no key held, walking animations 4-7 turn into the matching standing poses 0-3.
            if(!GameCanvas.anyKey) {
                switch(animIndex) {
                    case 4:
                    	this.setAnimation(0);
                        break;
                    case 5:
                    	this.setAnimation(1);
                        break;
                    case 6:
                    	this.setAnimation(2);
                        break;
                    case 7:
                    	this.setAnimation(3);
                        break;
                    default:
                        break;
                }
            }

            switch(animIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Keys 3, 1, 9 and 7 move diagonally while arrow keys move on one axis. Key 3
                    // goes right and up, key 1 left and up, key 9 right and down, key 7 left and
                    // down; each axis is clamped to 0..camera pixel size.
                    if(GameCanvas.key3 || GameCanvas.upKey) {
                        this.setAnimation(4);
                        if(GameCanvas.key3) {
                            this.x = this.x + this.moveStep > camera.getPixelWidth()
									? camera.getPixelWidth() : this.x + this.moveStep;
                        }

                        this.y = this.y - this.moveStep < 0 ? 0 : this.y - this.moveStep;
                    } else if(GameCanvas.key1 || GameCanvas.leftKey) {
                        this.setAnimation(5);
                        if(GameCanvas.key1) {
                            this.y = this.y - this.moveStep < 0 ? 0 : this.y - this.moveStep;
                        }

                        this.x = this.x - this.moveStep < 0 ? 0 : this.x - this.moveStep;
                    } else if(GameCanvas.key9 || GameCanvas.rightKey) {
                        this.setAnimation(6);
                        if(GameCanvas.key9) {
                            this.y = this.y + this.moveStep > camera.getPixelHeight()
									? camera.getPixelHeight() : this.y + this.moveStep;
                        }

                        this.x = this.x + this.moveStep > camera.getPixelWidth()
								? camera.getPixelWidth() : this.x + this.moveStep;
                    } else if(GameCanvas.key7 || GameCanvas.downKey) {
                        this.setAnimation(7);
                        if(GameCanvas.key7) {
                            this.x = this.x - this.moveStep < 0 ? 0 : this.x - this.moveStep;
                        }

                        this.y = this.y + this.moveStep > camera.getPixelHeight()
								? camera.getPixelHeight() : this.y + this.moveStep;
					}
                    break;
                default:
                    break;
            }

			// The view follows only while the hero is at least 120 px from the left and right map
			// edges and 160 px from the top and bottom, which keeps it inside the map near
			// borders.
			if (this.x >= 120
					&& this.x <= camera.getPixelWidth() - 120) {
				camera.setViewX(this.x - 120);
			}

			if (this.y >= 160
					&& this.y <= camera.getPixelHeight() - 160) {
				camera.setViewY(this.y - 160);
			}

			// Converts pixels to tile cells by shifting right 4, so tiles are 16 px square.
			byte tile = tiles.getTile(this.x >> 4, this.y >> 4);
			if (tile > 0 && tile < 5 || tile > 10 && tile < 15) {
				// door tiles lead to another map if the current chapter allows it
				for (int i = 0; i < spawnTable[camera.mapId].length; ++i) {
					// Uses the first entry matching the tile; the break after it keeps a refused
					// door from reaching later entries.
					if (spawnTable[camera.mapId][i][0] == tile) {
						if (rankMapLimits[camera.rank] >= spawnTable[camera.mapId][i][1]) {
							// spawnMode records which door was used, and the trail is cleared
							// before the map load; the early return skips every other check this
							// frame.
							camera.spawnMode = tile;
							moveHistory = new int[5][2];
							historyIndex = 0;
							camera.loadMap(spawnTable[camera.mapId][i][1]);
							GameCanvas.addMessage(GameData.floorNames[camera.mapId]);
							return;
						}
						if (!warned) {
							warned = true;
							GameCanvas.addMessage(messages[camera.rank]);
						}
						break;
					}
				}
			} else if (tile == 15) {
				int encounter = camera.findEncounterId();
				if (encounter != -1) {
					this.game.fight = new FightScene(this.game, encounter,
							true);
					this.game.setScreen((byte) 11);
					camera.refreshActors();
				}
			} else {
				warned = false;
			}

			Npc[] npcs = camera.npcs;
			int npcCount = npcs.length;

			for (int i = 0; i < npcCount; ++i) {
				// Only NPC kinds 10 and 13 react to contact, and both block movement afterwards.
				if (npcs[i] != null
						&& (npcs[i].kind == 10 || npcs[i].kind == 13)) {
					Npc npc = npcs[i];
					if (npc.getBounds() != null
							&& this.getAttackBox().intersects(npc.getBounds())) {
						if (npcs[i].kind == 10) {
							// Only an NPC still on animation 0 pays out; the flag and switch to
							// animation 1 make the reward happen once.
							if (npc.animIndex == 0) {
								camera.npcFlags[camera.mapId][npc.index] = true;
								npc.setAnimation(1);
								// Rewards come from the row for mapId/10 (map 23 uses row 2), one
								// entry chosen at random.
								int reward = GameData.chestRewards[camera.mapId / 10][Ui.randomRange(0, GameData.chestRewards[camera.mapId / 10].length - 1)];
								String rewardName;
								// Values below 100 are item ids that stack onto an existing Item
								// or add a new one; 100 and above are gold amounts added to
								// camera.gold.
								if (reward < 100) {
									Item item;
									if ((item = this.game.findItem(reward)) == null) {
										this.game.items.addElement(new Item(reward, this.game.equipIcons));
									} else {
										item.addCount(1);
									}

									rewardName = GameData.itemTable[reward][0];
								} else {
									rewardName = reward + "金币";
									camera.gold += reward;
								}

								GameCanvas.addMessage("获得" + rewardName);
							}
						} else if (npcs[i].kind == 13) {
							this.game.setScreen((byte) 14);
							GameCanvas.clearKeys();
						}

						this.restorePosition();
					}
				}
			}

			// Event codes come from the attack box's tile: 5 only blocks, 20 depends on
			// camera.storyStage, 21-26 map to event index 1-6, and 33 sets screenState 14. Each
			// event also restores the position so the hero does not stay on the trigger.
			int tileEvent = this.getAttackBox().getBlockingTile(tiles);
			switch (tileEvent) {
				case 5:
					this.restorePosition();
					break;
				case 20:
					if (camera.storyStage == 0) {
						this.game.setScreen((byte) 17);
						GameCanvas.showDialog(GameData.npcRoleNames[0], GameData.chiefDialogue[0]);
					} else {
						this.showEvent(0);
					}

					this.restorePosition();
					GameCanvas.clearKeys();
					break;
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
					int eventIndex = tileEvent - 20;
					// Event index 2 shows a random elder line instead of a scripted dialog.
					if (eventIndex == 2) {
						GameCanvas.showDialogWithFlag(
								GameData.npcRoleNames[eventIndex],
								GameData.elderDialogue[Ui.randomRange(0, GameData.elderDialogue.length - 1)],
								true);
						GameCanvas.clearKeys();
					} else {
						this.showEvent(eventIndex);
					}

					this.restorePosition();
					GameCanvas.clearKeys();
					break;
				case 33:
					GameCanvas.screenState = 14;
					this.restorePosition();
					GameCanvas.clearKeys();
					break;
				default:
					break;
			}

			// Tile-object collisions are checked last, after events have already had their chance
			// to restore the position.
			this.checkHits(camera.tiles);
			// Because blocked steps were restored above, only real moves count towards encounters
			// and get added to the trail.
			if (this.x == this.savedX
					&& this.y == this.savedY) {
				moved = false;
			} else {
				++this.encounterCounter;
				// Pre-incrementing stores the first step at index 1; the follower waits until
				// historyIndex reaches 4 and then stays three entries behind.
				++historyIndex;
				moveHistory[historyIndex % 5][0] = this.x;
				moveHistory[historyIndex % 5][1] = this.y;
				moved = true;
			}

			// When the step count reaches the threshold on a map whose rate is not -1, a new
			// threshold is drawn in [min, max], the counter resets and a random FightScene opens
			// on screen 11.
			if (this.encounterCounter >= encounterThreshold
					&& encounterRates[this.game.player.mapId][0] != -1) {
				encounterThreshold = Ui.randomRange(
						encounterRates[this.game.player.mapId][0],
						encounterRates[this.game.player.mapId][1]);

				this.encounterCounter = 0;
				this.game.setScreen((byte) 11);
				this.game.fight = new FightScene(this.game);
			}

			// Camera.active is set only while the hero is more than 285 px below the top of the
			// view.
			if (this.y
					- camera.getViewY() > 285) {
				Camera.active = true;
			} else {
				Camera.active = false;
			}
		} else {
			// the second hero walks along the first hero's recorded trail
			int trailIndex = historyIndex - 3;
			if (trailIndex > 0) {
				this.x = moveHistory[trailIndex % 5][0];
				this.y = moveHistory[trailIndex % 5][1];
			}

			switch (animIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// The previous trail entry is compared with the current position, and the
					// follower faces the direction it last moved; anim 7 means y grew, 5 means x
					// shrank, 6 means x grew and 4 means y shrank.
					--trailIndex;
					if (trailIndex < 0) {
						return;
					}

					if (this.x <= moveHistory[trailIndex % 5][0]
							&& this.y > moveHistory[trailIndex % 5][1]) {
						this.setAnimation(7);
					} else if (this.x < moveHistory[trailIndex % 5][0]
							&& this.y <= moveHistory[trailIndex % 5][1]) {
						this.setAnimation(5);
					} else if (this.x > moveHistory[trailIndex % 5][0]
							&& this.y >= moveHistory[trailIndex % 5][1]) {
						this.setAnimation(6);
					} else if (this.x >= moveHistory[trailIndex % 5][0]
							&& this.y < moveHistory[trailIndex % 5][1]) {
						this.setAnimation(4);
					}
					break;
				default:
					break;
			}

			// If the lead hero stood still this frame, the follower drops into the standing pose
			// for its direction.
			if (!moved) {
				switch (animIndex) {
					case 4:
						this.setAnimation(0);
						break;
					case 5:
						this.setAnimation(1);
						break;
					case 6:
						this.setAnimation(2);
						break;
					case 7:
						this.setAnimation(3);
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Called per battle turn. A kind-2 buff in slot 0 recomputes attack and max HP and counts
     * down. A kind-0 ailment in slot 1 deals its amount as damage and shows the number, while kind
     * 1 drains 1000 from actionGauge. A slot is cleared only when its turnsLeft reaches 0, and
     * other kinds are not counted down.
     */
    public final void applyStatus(FightScene fight) {
        if(this.statusEffects[0] != null) {
            switch(this.statusEffects[0].kind) {
                case 2:
                    this.attack = this.getAttack();
                    this.maxHp = this.calcMaxHp();
                    this.statusEffects[0].turnsLeft--;
                    break;
                default:
                    break;
            }

            if(this.statusEffects[0].turnsLeft == 0) {
                this.statusEffects[0] = null;
            }
        }

        if(this.statusEffects[1] != null) {
            switch(this.statusEffects[1].kind) {
                case 0:
                    this.hp -= this.statusEffects[1].amount;
                    this.statusEffects[1].turnsLeft--;
                    if(this.hp <= 0) {
                        this.setAnimation(3);
                    }
                    fight.addNumberEffect(0, this.statusEffects[1].amount, this.screenX, this.screenY);
                    break;
                case 1:
                    this.actionGauge -= 1000;
                    this.statusEffects[1].turnsLeft--;
                    break;
                default:
                    break;
            }

            if(this.statusEffects[1].turnsLeft == 0) {
                this.statusEffects[1] = null;
            }
        }

    }

    /**
     * Drives one frame of this hero's battle action. The phases run on gs.frameCount: frame 4
     * shows the action name, frames 13-15 set the screen position, frame 16 picks the animation or
     * flee result, and frame 24 ends a flee. The current animation then applies effects on set
     * frames and, when done, zeroes actionGauge and calls gs.nextTurn.
     */
    public final void attackMonsters(Monster[] monsters, FightScene gs) {
        if(this.heroType == 0) {
            if(gs.frameCount > 12 && gs.frameCount < 16) {
                switch(this.actionState) {
                    case 1:
                        switch(this.skillSlot) {
                            case 0:
                                // A basic type-0 attack stands 60 px to the right of the target;
                                // every other action uses the fixed cast spot.
                                this.screenX = monsters[gs.targetIndex].x + 60;
                                this.screenY = monsters[gs.targetIndex].y;
                                break;
                            default:
                                this.screenX = 180;
                                this.screenY = 158;
                                break;
                        }
                        break;
                    case 7:
                        this.screenX = 180;
                        this.screenY = 158;
                        break;
                    case 8:
                        this.screenX = 180;
                        this.screenY = 158;
                        break;
                    case 9:
                        this.screenX += 20;
                        break;
                    case 10:
                        this.screenX += 5;
                        break;
                    default:
                        break;
                }
            } else if(gs.frameCount == 4 && (this.actionState == 1 || this.actionState == 4 || this.actionState == 7 || this.actionState == 6 || this.actionState == 9 || this.actionState == 10)) {
                if(this.skillEffect == null) {
                    if(this.actionState != 9 && this.actionState != 10) {
                        gs.showMessage("力士的攻击");
                    } else {
                        gs.showMessage("力士的逃跑");
                    }
                } else {
                    gs.showMessage("" + GameData.skillNames[this.skillEffect.type]);
                }
            } else if(gs.frameCount == 16) {
                if(this.actionState == 1 || this.actionState == 6 || this.actionState == 4 || this.actionState == 7) {
                    if(this.skillSlot == 0) {
                        this.setAnimation(4);
                        this.screenX = gs.monsters[gs.targetIndex].x;
                    } else if(this.skillSlot == 3) {
                        this.screenX = 120;
                        this.screenY = 158;
                        switch(this.skillEffect.level) {
                            case 0:
                                this.setAnimation(7);
                                break;
                            case 1:
                                this.setAnimation(8);
                                break;
                            default:
                                this.setAnimation(9);
                                break;
                        }
                    } else {
                        this.setAnimation(6);
                    }
                } else if(this.actionState == 8 || this.actionState == 11) {
                    this.setAnimation(6);
                } else if(this.actionState == 9) {
                    gs.showMessage("逃跑成功");
                } else if(this.actionState == 10) {
                    gs.showMessage("逃跑失败");
                    this.screenX -= 15;
                }
            } else if(gs.frameCount == 24) {
                // A successful flee ends the battle through gs.resetGame and goes to screen 3; a
                // failed one only ends the turn.
                if(this.actionState == 9) {
                    this.actionGauge = 0;
                    gs.resetGame();
                    this.game.setScreen((byte)3);
                } else if(this.actionState == 10) {
                    this.actionGauge = 0;
                    gs.nextTurn();
                }
            }

            switch(this.animIndex) {
                case 4:
                    // On frame 11 of the swing, every standing monster with actionState 2 gets its
                    // own hit roll.
                    if(this.frame == 11) {
                        for(int i = 0; i < monsters.length; ++i) {
                            Monster m = monsters[i];
                            if(!m.defeated && m.actionState == 2) {
                                boolean hit = this.canHit(m, gs);
                                if(hit) {
                                    this.strikeMonster(m, gs);
                                }
                            }
                        }
                    }

                    if(this.animFinished) {
                        this.setAnimation(0);
                        this.actionGauge = 0;
                        gs.nextTurn();
                    }
                    break;
                case 5:
                    if(this.animFinished) {
                        this.setAnimation(0);
                    }
                    break;
                case 6:
                    // Frames 10-11 loop while the cast continues, so the animation holds until the
                    // skill or item effect finishes.
                    if(this.frame == 12) {
                        this.frame = 10;
                    }

                    if(this.actionState == 11) {
                        // On frame 11 the item effect starts; when its frame reaches 3 the item is
                        // applied to heroes[targetIndex] and one is consumed, with an empty stack
                        // removed from the inventory.
                        if(this.frame == 11) {
                            gs.itemEffect.alive = true;
                        }

                        if(gs.itemEffect.frame == 3) {
                            useItem(gs.heroes[gs.targetIndex], gs);
                            gs.selectedItem.consume(1);
                            if(gs.selectedItem.count <= 0) {
                                gs.game.items.removeElement(gs.selectedItem);
                            }
                        }

                        if(gs.itemEffect.animFinished) {
                            gs.itemEffect = null;
                            this.actionGauge = 0;
                            gs.nextTurn();
                        }
                    } else if(this.actionState == 8) {
                        this.actionGauge = 0;
                    } else {
                        // On frame 9 the skill's sprites start and its MP cost is paid.
                        // applyBattleSkill then runs every frame while the first sprite is alive,
                        // and the turn ends once skillEffect.sprites is null.
                        if(this.frame == 9 && this.skillEffect != null) {
                            this.skillEffect.activateSprites();
                            this.mp -= this.skillEffect.mpCost;
                        }

                        if(this.skillEffect.sprites != null && this.skillEffect.sprites[0] != null && this.skillEffect.sprites[0].alive) {
                            applyBattleSkill(this.skillEffect, gs, monsters);
                        }

                        if(this.skillEffect.sprites == null) {
                            this.skillEffect = null;
                            this.setAnimation(0);
                            this.actionGauge = 0;
                            gs.nextTurn();
                        }
                    }
                    break;
                case 7:
                    // Animation 7 loops frames 13-14 and starts the skill on frame 5; animations 8
                    // and 9 start it on frame 3.
                    if(this.frame == 15) {
                        this.frame = 13;
                    }

                    if(this.actionState == 8) {
                        this.actionGauge = 0;
                    } else {
                        if(this.frame == 5 && this.skillEffect != null) {
                            this.skillEffect.activateSprites();
                            this.mp -= this.skillEffect.mpCost;
                        }

                        if(this.skillEffect.sprites != null && this.skillEffect.sprites[0] != null && this.skillEffect.sprites[0].alive) {
                            applyBattleSkill(this.skillEffect, gs, monsters);
                        }

                        if(this.skillEffect.sprites == null) {
                            this.skillEffect = null;
                        }

                        if(this.skillEffect == null) {
                            this.setAnimation(0);
                            this.actionGauge = 0;
                            gs.nextTurn();
                        }
                    }
                    break;
                case 8:
                    if(this.actionState == 8) {
                        this.actionGauge = 0;
                    } else {
                        if(this.frame == 3 && this.skillEffect != null) {
                            this.skillEffect.activateSprites();
                            this.mp -= this.skillEffect.mpCost;
                        }

                        if(this.skillEffect.sprites != null && this.skillEffect.sprites[0] != null && this.skillEffect.sprites[0].alive) {
                            applyBattleSkill(this.skillEffect, gs, monsters);
                        }

                        if(this.skillEffect.sprites == null) {
                            this.skillEffect = null;
                            this.setAnimation(0);
                            this.actionGauge = 0;
                            gs.nextTurn();
                        }
                    }
                    break;
                case 9:
                    if(this.actionState == 8) {
                        this.actionGauge = 0;
                    } else {
                        if(this.frame == 3 && this.skillEffect != null) {
                            this.skillEffect.activateSprites();
                            this.mp -= this.skillEffect.mpCost;
                        }

                        if(this.skillEffect.sprites != null && this.skillEffect.sprites[0] != null && this.skillEffect.sprites[0].alive) {
                            applyBattleSkill(this.skillEffect, gs, monsters);
                        }

                        if(this.skillEffect.sprites == null) {
                            this.skillEffect = null;
                            this.setAnimation(0);
                            this.actionGauge = 0;
                            gs.nextTurn();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if(this.heroType == 1) {
            if(gs.frameCount > 12 && gs.frameCount < 16) {
                switch(this.actionState) {
                    case 1:
                        switch(this.skillSlot) {
                            case 0:
                                break;
                            default:
                                this.screenX = 200;
                                this.screenY = 183;
                                break;
                        }
                        break;
                    case 7:
                        this.screenX = 200;
                        this.screenY = 183;
                        break;
                    case 8:
                        this.screenX = 200;
                        this.screenY = 183;
                        break;
                    case 9:
                        this.screenX += 20;
                        break;
                    case 10:
                        this.screenX += 5;
                        break;
                    default:
                        break;
                }
            } else if(gs.frameCount == 4 && (this.actionState == 1 || this.actionState == 4 || this.actionState == 7 || this.actionState == 6 || this.actionState == 9 || this.actionState == 10)) {
                if(this.skillEffect == null) {
                    if(this.actionState != 9 && this.actionState != 10) {
                        gs.showMessage("");
                    } else {
                        gs.showMessage("巫师逃跑");
                    }
                } else {
                    gs.showMessage("" + GameData.skillNames[this.skillEffect.type]);
                }
            } else if(gs.frameCount == 16) {
                if(this.actionState == 1 || this.actionState == 6 || this.actionState == 4 || this.actionState == 7) {
                    if(this.skillSlot == 0) {
                        this.setAnimation(4);
                    } else if(this.skillLevels[this.skillSlot] < 3) {
                        this.setAnimation(6);
                    } else {
                        this.setAnimation(7);
                    }
                } else if(this.actionState == 8 || this.actionState == 11) {
                    this.setAnimation(6);
                } else if(this.actionState == 9) {
                    gs.showMessage("逃跑成功");
                } else if(this.actionState == 10) {
                    gs.showMessage("逃跑失败");
                    this.screenX -= 15;
                }
            } else if(gs.frameCount == 24) {
                if(this.actionState == 9) {
                    this.actionGauge = 0;
                    gs.resetGame();
                    this.game.setScreen((byte)3);
                } else if(this.actionState == 10) {
                    this.actionGauge = 0;
                    gs.nextTurn();
                }
            }

            switch(this.animIndex) {
                case 4:
                    // The wizard's basic attack also runs through skillEffect, so it expects a
                    // skill to be set. Its single target gets a hit roll when the first sprite
                    // reaches frame 8.
                    if(this.frame == 10 && this.skillEffect != null) {
                        this.skillEffect.activateSprites();
                        this.mp -= this.skillEffect.mpCost;
                    }

                    if(this.skillEffect.sprites != null && this.skillEffect.sprites[0] != null && this.skillEffect.sprites[0].frame == 8) {
                        Monster m = monsters[gs.targetIndex];
                        boolean hit = this.canHit(m, gs);
                        if(hit) {
                            this.strikeMonster(m, gs);
                        }
                    }

                    if(this.skillEffect.sprites == null) {
                        this.skillEffect = null;
                    }

                    if(this.skillEffect == null) {
                        this.setAnimation(0);
                        this.actionGauge = 0;
                        gs.nextTurn();
                    }
                    break;
                case 5:
                    if(this.animFinished) {
                        this.setAnimation(0);
                    }
                    break;
                case 6:
                case 7:
                    if(this.frame == 15) {
                        this.frame = 13;
                    }

                    if(this.actionState == 11) {
                        if(this.frame == 11) {
                            gs.itemEffect.alive = true;
                        }

                        if(gs.itemEffect.frame == 3) {
                            useItem(gs.heroes[gs.targetIndex], gs);
                            gs.selectedItem.consume(1);
                            if(gs.selectedItem.count <= 0) {
                                gs.game.items.removeElement(gs.selectedItem);
                            }
                        }

                        if(gs.itemEffect.animFinished) {
                            gs.itemEffect = null;
                            this.actionGauge = 0;
                            gs.nextTurn();
                        }
                    } else if(this.actionState == 8) {
                        this.actionGauge = 0;
                    } else {
                        if(this.frame == 11 && this.skillEffect != null) {
                            this.skillEffect.activateSprites();
                            this.mp -= this.skillEffect.mpCost;
                        }

                        if(this.skillEffect.sprites != null && this.skillEffect.sprites[0] != null && this.skillEffect.sprites[0].alive) {
                            applyBattleSkill(this.skillEffect, gs, monsters);
                        }

                        if(this.skillEffect.sprites == null) {
                            this.skillEffect = null;
                        }

                        if(this.skillEffect == null) {
                            this.setAnimation(0);
                            this.actionGauge = 0;
                            gs.nextTurn();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Checked after every branch, so damage taken from any source leaves the hero downed on
        // animation 3.
        if(this.hp <= 0) {
            this.setAnimation(3);
            this.defeated = true;
        }

    }

    /**
     * Applies a skill only on frames where skill.isTriggered() is true. Tiers 0 and 4 affect the
     * current target, tiers 1 and 5 every monster with its own roll, and tiers 2 and 3 heroes. In
     * tiers 2 and 3, type 9 heals and type 5 sets a slot-0 buff, and from level 2 both reach every
     * hero still standing.
     */
    private void applyBattleSkill(Skill skill, FightScene gs, Monster[] monsters) {
        Monster m = null;
        switch(skill.tier) {
            case 0:
            case 4:
                if(skill.type == 4) {
                    if(skill.isTriggered()) {
                        m = monsters[gs.targetIndex];
                        boolean hit = this.canHit(m, gs);
                        if(hit) {
                            this.strikeMonster(m, gs);
                        }
                    }
                } else if(skill.isTriggered()) {
                    m = monsters[gs.targetIndex];
                    // Types 19 and 20 make no hit roll: they always play the hurt animation and
                    // put a status in the target's slot 1 in place of damage.
                    if(skill.type == 19) {
                        m.setAnimation(3);
                        m.statusEffects[1] = new StatusIcon(3, 0, 1, 0);
                        System.out.println("---->" + m.statusEffects[1].kind);
                    } else if(skill.type == 20) {
                        m.setAnimation(3);
                        m.statusEffects[1] = new StatusIcon(3, m.maxHp / 10, 0, 0);
                    } else {
                        boolean hit = this.canHit(m, gs);
                        if(hit) {
                            this.strikeMonster(m, gs);
                        }
                    }
                }
                break;
            case 1:
                if(skill.isTriggered()) {
                    for(int i = 0; i < monsters.length; ++i) {
                        m = monsters[i];
                        boolean hit = this.canHit(m, gs);
                        if(hit) {
                            this.strikeMonster(m, gs);
                        }
                    }
                }
                break;
            case 2:
            case 3:
                if(skill.isTriggered()) {
                    Hero h = gs.heroes[gs.targetIndex];
                    int j;
                    if(skill.type == 9) {
                        if(skill.level < 2) {
                            healHero(h, gs);
                        } else {
                            for(j = 0; j < gs.heroes.length; ++j) {
                                if(!gs.heroes[j].defeated) {
                                    healHero(gs.heroes[j], gs);
                                }
                            }
                        }
                    } else if(skill.type == 5) {
                        if(skill.level < 2) {
                            h.statusEffects[0] = new StatusIcon(3, 0, 2, 0);
                        } else {
                            for(j = 0; j < gs.heroes.length; ++j) {
                                if(!gs.heroes[j].defeated) {
                                    gs.heroes[j].statusEffects[0] = new StatusIcon(3, 0, 2, 0);
                                }
                            }
                        }
                    }
                }
                break;
            case 5:
                if(skill.type == 18) {
                    if(skill.isTriggered()) {
                        for(int i = 0; i < monsters.length; ++i) {
                            m = monsters[i];
                            boolean hit = this.canHit(m, gs);
                            if(hit) {
                                this.strikeMonster(m, gs);
                            }
                        }
                    }
                } else if(skill.isTriggered()) {
                    for(int i = 0; i < monsters.length; ++i) {
                        m = monsters[i];
                        boolean hit = this.canHit(m, gs);
                        if(hit) {
                            this.strikeMonster(m, gs);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Clears the trail, loads map 0, puts this hero and camera.actors[1] at (160,128), centres the
     * camera and returns to screen 3.
     */
    public final void returnToVillage(Camera camera) {
        moveHistory = new int[5][2];
        historyIndex = 0;
        camera.loadMap(0);
        this.x = 160;
        camera.actors[1].x = 160;
        this.y = 128;
        camera.actors[1].y = 128;
        camera.centerOn(this.x, this.y);
        this.game.setScreen((byte)3);
    }

    /**
     * Sets up battle positions per class and clears the chosen action; a downed hero keeps
     * animation 3.
     */
    public final void reset() {
        if(this.animIndex != 3) {
            this.setAnimation(0);
        }

        this.frame = 0;
        this.actionState = 0;
        this.skillSlot = 0;
        switch(this.heroType) {
            case 0:
                this.screenX = 192;
                this.screenY = 159;
                break;
            case 1:
                this.screenX = 215;
                this.screenY = 182;
                break;
            default:
                break;
        }

        this.alive = true;
    }

    /**
     * Loads the hero_(type+2) image and sprite pair in place of the normal one.
     */
    public final void loadLargeSprite() {
        this.sprite = null;
        Image img = Ui.loadImage("/hero/hero_" + (this.heroType + 2));
        this.sprite = new Sprite("/hero/hero_" + (this.heroType + 2) + ".sprite");
        this.image = img;
    }

    /**
     * Load failures are swallowed; the sprite was set to null first, so it stays null when loading
     * throws.
     */
    public final void loadSprite() {
        try {
            this.sprite = null;
            Image img = Ui.loadImage("/hero/hero_" + this.heroType);
            this.sprite = new Sprite("/hero/hero_" + this.heroType + ".sprite");
            this.image = img;
        } catch(Exception e) {
            ;
        }

    }

    /**
     * Chance = hitRate (+ the skill's hitBonus) - monster agility, clamped to 5..95, and the hit
     * lands when Ui.randomRange(0, 99) is below it. hitRate 83 against agility 20 gives 63. A
     * defeated monster returns false with no miss effect.
     */
    private boolean canHit(Monster m, FightScene gs) {
        if(m.defeated) {
            return false;
        } else {
            boolean hit = false;
            int hitBonus = 0;
            if(this.skillEffect != null) {
                hitBonus = this.hitRate + this.skillEffect.hitBonus - m.agility;
            } else {
                hitBonus = this.hitRate - m.agility;
            }

            hitBonus = hitBonus < 5 ? 5 : hitBonus;
            hitBonus = hitBonus > 95 ? 95 : hitBonus;
            int hitNum = Ui.randomRange(0, 99);
            if(hitNum < hitBonus) {
                hit = true;
            }

            if(!hit) {
                gs.addHitEffect(m.x, m.y);
            }

            return hit;
        }
    }

    /**
     * Base = (attack*attackPercent/100 + bonusDamage - defense) * damageRate/100, minus a random
     * 0..level/10, with a floor of 1. Attack 50, defense 20, rate 100 at level 15 gives 30 minus
     * 0..1. It also adds to gs.totalDamage and a hit removes a kind-1 status from slot 1.
     */
    private void strikeMonster(Monster m, FightScene gs) {
        m.setAnimation(3);
        int damage = Ui.randomRange(0, this.level / 10);
        if(this.skillEffect != null) {
            damage = (this.attack * this.skillEffect.attackPercent / 100 + this.skillEffect.bonusDamage
                    - m.defense) * m.damageRate / 100 - damage;
        } else {
            damage = (this.attack - m.defense) * m.damageRate / 100 - damage;
        }

        damage = damage <= 0 ? 1 : damage;
        gs.addNumberEffect(0, damage, m.x, m.y - 20);
        m.hp -= damage;
        gs.totalDamage += damage;
        if(damage > 0 && m.statusEffects[1] != null && m.statusEffects[1].kind == 1) {
            m.statusEffects[1] = null;
        }

    }

    /**
     * Uses the same attack-based formula as strikeMonster without subtracting any defense, floors
     * at 1, caps the target at maxHp and lowers gs.totalDamage by the full amount.
     */
    private void healHero(Hero h, FightScene gs) {
        int amount = Ui.randomRange(0, this.level / 10);
        if(this.skillEffect != null) {
            amount = this.attack * this.skillEffect.attackPercent / 100 + this.skillEffect.bonusDamage
                    - amount;
        } else {
            amount = this.attack - amount;
        }

        amount = amount <= 0 ? 1 : amount;
        gs.addNumberEffect(0, amount, h.screenX, h.screenY - 20);
        gs.totalDamage -= amount;
        h.hp += amount;
        h.hp = h.hp > h.maxHp ? h.maxHp : h.hp;
    }
	/**
	 * Types 24-26 restore HP by the item's power and types 27-29 restore MP by its effect, both
	 * skipping downed heroes. Type 30 revives with 50 HP, type 31 revives and fills HP and MP, and
	 * types 32-33 clear slot 1.
	 */
	private static void useItem(Hero h, FightScene gs) {
        switch(gs.selectedItem.type) {
            case 24:
            case 25:
            case 26:
                if(!h.defeated) {
                    h.gainHp(gs.selectedItem.power);
                    gs.addNumberEffect(0, gs.selectedItem.power, h.screenX, h.screenY);
                    gs.totalDamage -= gs.selectedItem.power;
                }
                break;
            case 27:
            case 28:
            case 29:
                if(!h.defeated) {
                    h.gainMp(gs.selectedItem.effect);
                    gs.addNumberEffect(1, gs.selectedItem.effect, h.screenX, h.screenY);
                }
                break;
            case 30:
                h.defeated = false;
                h.gainHp(50);
                gs.addNumberEffect(0, 50, h.screenX, h.screenY);
                break;
            case 31:
                h.defeated = false;
                // The number shown is the HP missing before the refill, so it matches the amount
                // actually restored.
                gs.addNumberEffect(0, h.maxHp - h.hp, h.screenX, h.screenY);
                h.gainHp(h.maxHp);
                h.gainMp(h.maxMp);
                break;
            case 32:
            case 33:
                h.statusEffects[1] = null;
                break;
            default:
                break;
        }

    }

    /**
     * Caps only at maxHp; negative amounts pass through with no lower limit.
     */
    public final void gainHp(int amt) {
        this.hp += amt;
        if(this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

    }

    public final void gainMp(int amt) {
        this.mp += amt;
        if(this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

    }
	/**
	 * Status page: the background is centred at (120,160), and the four level-scaled attributes,
	 * exp over expNeeded, level and both gear slots are drawn at fixed places.
	 */
	public final void draw(
			Graphics g,
			Image[] pages,
			NumberDrawer number) {

        g.drawImage(pages[0], 120, 160, 3);

        if(heroType == 1) {
            g.drawImage(pages[1], 39, 85, 20);
            g.drawImage(pages[2], 153, 94, 20);
        }

        number.setValue(strengthStat, 90, 164, 0);
        number.draw(g);
        number.setValue(agilityStat, 174, 164, 0);
		number.draw(g);
		number.setValue(luckStat, 90, 177, 0);
		number.draw(g);
		number.setValue(intellectStat, 174, 177, 0);
		number.draw(g);

		number.setValue(exp, 145, 128, 0);
		number.draw(g);

        String expStr = exp + "";
        // Spacing assumes 8 px per digit: for exp 37, the separator image goes at 145+16 = 161 and
        // expNeeded at 145+24 = 169.
        g.drawImage(GameCanvas.bannerImage,  145 + (expStr.length() << 3), 128, 20);
        number.setValue(expNeeded, 145 + ((expStr.length() + 1) << 3), 128, 0);
        number.draw(g);
        number.setValue(level, 150, 113, 0);
        number.draw(g);

        if(gear[0] != null) {
            gear[0].drawIcon(g, 69, 201);
            gear[0].drawLabel(g, 120, 220);
        }

        if(gear[1] != null) {
            gear[1].drawIcon(g, 69, 225);
            gear[1].drawLabel(g, 120, 244);
        }

    }

	/**
	 * Equipment page: current combat stats and gear, then a two-row scrolling list of items this
	 * hero can equip, with selectedIndex highlighted.
	 */
	public final void drawEquipment(Graphics g, Image[] pages,
			NumberDrawer nd) {
        g.drawImage(pages[0], 120, 160, 3);
        g.drawImage(pages[6 + this.heroType], 47, 94, 20);
        nd.value = this.attack;
        nd.setPosition(124, 90);
        nd.draw(g);
        nd.value = this.defense;
        nd.setPosition(124, 104);
        nd.draw(g);
        nd.value = this.hitRate;
        nd.setPosition(124, 116);
        nd.draw(g);
        nd.value = this.agility;
        nd.setPosition(124, 130);
        nd.draw(g);
        if(gear[0] != null) {
            gear[0].drawIcon(g, 51, 146);
            gear[0].drawLabel(g, 110, 163);
        }

        if(gear[1] != null) {
            gear[1].drawIcon(g, 51, 170);
            gear[1].drawLabel(g, 110, 187);
        }

        Item[] choices = this.collectGear();
        if(choices == null) {
            ;
        } else {
            // From the third item on, the window starts one row above the cursor, so the selection
            // sits on the lower row. With selectedIndex 3 the rows show items 2 and 3.
            int startIdx = selectedIndex >= 2 ? selectedIndex - 1 : 0;
            int endIdx = choices.length <= 2 ? choices.length - 1 : startIdx + 1;

            // 绘制高亮
            Ui.drawRoundPanel(g, 74, 196 + 24 * (selectedIndex - startIdx), 110, 20);

            // 绘制图标和标签
            for(int i = startIdx; i <= endIdx; ++i) {
                choices[i].drawIcon(g, 52, 198 + 24 * (i - startIdx));
                choices[i].drawLabel(g, 109, 215 + 24 * (i - startIdx));
            }

            // 绘制滚动条
            Ui.drawProgressBar(g, 188, 201, 5, 35, selectedIndex, choices.length - 1);
        }
    }

    /**
     * Up and down move the cursor within the list. Fire puts the old item in the chosen item's
     * tier slot back into the inventory, equips the chosen one, removes it from the inventory and
     * rebuilds stats.
     */
    public final void changeGearSelection() {
        Item[] choices = this.collectGear();
        if(choices == null) {
            ;
        } else {
            if(GameCanvas.upKey) {
                --selectedIndex;
                selectedIndex = selectedIndex > 0 ? selectedIndex : 0;
            } else if(GameCanvas.downKey) {
                ++selectedIndex;
                selectedIndex = selectedIndex < choices.length ? selectedIndex : choices.length - 1;
            } else if(GameCanvas.fireKey) {
                Item chosen = choices[selectedIndex];
                this.game.items.addElement(this.gear[chosen.tier]);
                this.gear[chosen.tier] = chosen;
                this.game.items.removeElement(chosen);
                this.recalcStats();
            }
        }

    }

    /**
     * Two passes over game.items: first count entries with type below 24 and category equal to
     * heroType, then fill an array of that size in inventory order. Returns null when none match.
     */
    private Item[] collectGear() {
        Item[] choices = null;
        int count = 0;

        int i;
        for(i = 0; i < this.game.items.size(); ++i) {
            Item item = (Item)this.game.items.elementAt(i);
            if(item.type < 24 && item.category == this.heroType) {
                ++count;
            }
        }

        if(count == 0) {
            return null;
        } else {
            choices = new Item[count];

            for(i = 0; i < this.game.items.size(); ++i) {
                Item item = (Item)this.game.items.elementAt(i);
                if(item.type < 24 && item.category == this.heroType) {
                    for(int j = 0; j < choices.length; ++j) {
                        if(choices[j] == null) {
                            choices[j] = item;
                            break;
                        }
                    }
                }
            }

            return choices;
        }
    }

    /**
     * Skill page: up to three learned skills from slot 1 onward. Above index 2 the window starts
     * at selectedIndex-2, so selectedIndex 4 shows slots 3-5 with the cursor on the last row.
     * Icons and descriptions are read at heroType*6 + index.
     */
    public final void draw(Graphics g, Image[] pages, Image[] skillIcons, NumberDrawer number) {
        g.drawImage(pages[0], 120, 160, 3);
        int startIdx = 0;
        int cursorRow = 0;
        if(selectedIndex > 2) {
            startIdx = selectedIndex - 2;
            cursorRow = selectedIndex - startIdx;
        } else {
            cursorRow = selectedIndex;
        }

        int maxSkills = 0;
        if(this.skillCount() < 3) {
            maxSkills = this.skillCount();
        } else {
            maxSkills = startIdx + 3;
        }

        g.setFont(GameData.largeFont);
        Ui.drawRoundPanel(g, 73, 93 + cursorRow * 23, 70, 20);

        for(int i = startIdx; i < maxSkills; ++i) {
            g.drawString(GameData.skillNames[this.skillIds[i + 1]], 108, 112 + (i - startIdx) * 24, 33);
            Ui.drawText(g, GameData.skillNames[this.skillIds[i + 1]], 108, 112 + (i - startIdx) * 24, 33);
            g.drawImage(skillIcons[this.heroType * 6 + i], 51, 95 + (i - startIdx) * 24, 20);
            if(this.skillLevels[i + 1] >= 3) {
                Ui.drawText(g, "满级", 166, 112 + (i - startIdx) * 23, 33);
            } else {
                Ui.drawText(g, this.skillLevels[i + 1] + "", 166, 112 + (i - startIdx) * 23, 33);
            }
        }

        Ui.drawProgressBar(g, 188, 98, 5, 61, selectedIndex, this.skillCount() - 1);
        g.drawImage(pages[1 + this.heroType], 60, 168, 20);
        // The fixed 5 drawn here is the same cost upgradeSkill charges, shown beside the current
        // skillPoints.
        number.setValue(5, 180, 172, 0);
        number.draw(g);
        number.setValue(skillPoints, 180, 196, 0);
        number.draw(g);
        Ui.drawText(g, GameData.skillDescriptions[this.heroType * 6 + selectedIndex], 45, 217, 20);
    }

    /**
     * Fire spends 5 points to raise the skill in slot selectedIndex+1 by one, but only from level
     * 1 or 2. An unlearned skill or one at level 3 just shows a message and keeps the points.
     */
    public final void upgradeSkill() {
        if(GameCanvas.upKey) {
            --selectedIndex;
            selectedIndex = selectedIndex > 0 ? selectedIndex : 0;
        } else if(GameCanvas.downKey) {
            ++selectedIndex;
            selectedIndex = selectedIndex < this.skillCount() ? selectedIndex : this.skillCount() - 1;
        } else if(GameCanvas.fireKey) {
            if(this.skillPoints >= 5) {
                if(this.skillLevels[selectedIndex + 1] < 3 && this.skillLevels[selectedIndex + 1] > 0) {
                    ++this.skillLevels[selectedIndex + 1];
                    this.skillPoints -= 5;
                    GameCanvas.addMessage("技能升级");
                } else if(this.skillLevels[selectedIndex + 1] <= 0) {
                    GameCanvas.addMessage("技能没有领悟");
                } else {
                    GameCanvas.addMessage("技能已满");
                }
            } else {
                GameCanvas.addMessage("点数不足");
            }
        }

    }

    /**
     * Returns the index of the first unlearned slot minus 1, which is the number of learned slots
     * after slot 0. Levels {1,1,1,0,...} give 2, and all seven learned give 6.
     */
    public final int skillCount() {
        for(int i = 0; i < this.skillLevels.length; ++i) {
            if(this.skillLevels[i] == 0) {
                return i - 1;
            }
        }

        return this.skillLevels.length - 1;
    }

    /**
     * Raises at most one level per call, up to 99, once exp reaches expNeeded, then refills HP and
     * MP. The rest of exp is taken by modulo, so 130 exp against a need of 50 leaves 30.
     */
    public final void levelUp() {
        if(this.exp < this.expNeeded) {
            return;
        }

        if(this.level < 99) {
            ++this.level;
            ++this.skillPoints;
            if(this.skillPoints > 9999) {
                this.skillPoints = 9999;
            }

            this.strengthStat = this.calcStrength();
            this.agilityStat = this.calcAgility();
            this.intellectStat = this.calcIntellect();
            this.luckStat = this.calcLuck();
            this.exp %= this.expNeeded;
            this.recalcStats();
            this.hp = this.maxHp;
            this.mp = this.maxMp;
            this.expNeeded = this.calcExpNeeded();
            // new skills are learned at levels 5, 10, 15, 20 and 25
            switch (this.level) {
                case 5:
                    this.skillLevels[2] = 1;
                    GameCanvas.addMessage(classNames[this.heroType] + "领悟:" + GameData.skillNames[this.skillIds[2]]);
                    break;
                case 10:
                    this.skillLevels[3] = 1;
                    GameCanvas.addMessage(classNames[this.heroType] + "领悟:" + GameData.skillNames[this.skillIds[3]]);
                    break;
                case 15:
                    this.skillLevels[4] = 1;
                    GameCanvas.addMessage(classNames[this.heroType] + "领悟:" + GameData.skillNames[this.skillIds[4]]);
                    break;
                case 20:
                    this.skillLevels[5] = 1;
                    GameCanvas.addMessage(classNames[this.heroType] + "领悟:" + GameData.skillNames[this.skillIds[5]]);
                    break;
                case 25:
                    this.skillLevels[6] = 1;
                    GameCanvas.addMessage(classNames[this.heroType] + "领悟:" + GameData.skillNames[this.skillIds[6]]);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Full restore of HP and MP, clears defeated and returns to the standing pose.
     */
    public final void resetHp() {
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.defeated = false;
        this.setAnimation(0);
    }

    /**
     * Draws the battle sprite at its screen position and any status icons 30 px above it, and
     * nothing at all while alive is false.
     */
    public final void draw(Graphics g) {
        if(!alive) {
            return;
        }
        this.drawAt(g, this.screenX, this.screenY);

        for(int i = 0; i < this.statusEffects.length; ++i) {
            if(this.statusEffects[i] != null) {
                this.statusEffects[i].drawStatus(g, this.screenX, this.screenY - 30);
            }
        }

    }

    /**
     * Writes the same field order the constructor reads. When the store has fewer than 3+heroType
     * records, addRecord takes the next RMS record id, so it lands on 3+heroType only if the lower
     * records already exist.
     */
    public final void save() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("fs" + this.game.getSaveSlot(), true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.baseStrength);
            dos.writeInt(this.baseAgility);
            dos.writeInt(this.baseIntellect);
            dos.writeInt(this.baseLuck);
            dos.writeInt(this.x);
            dos.writeInt(this.y);
            dos.writeInt(animIndex);
            dos.writeInt(this.level);
            dos.writeInt(this.hp);
            dos.writeInt(this.mp);
            dos.writeInt(this.exp);
            dos.writeInt(this.skillPoints);

            for(int i = 0; i < this.skillLevels.length; ++i) {
                dos.writeByte(this.skillLevels[i]);
            }

            if(this.gear[0] == null) {
                dos.writeBoolean(false);
            } else {
                dos.writeBoolean(true);
                dos.writeByte(this.gear[0].type);
                dos.writeByte(this.gear[0].bonus);
            }

            if(this.gear[1] == null) {
                dos.writeBoolean(false);
            } else {
                dos.writeBoolean(true);
                dos.writeByte(this.gear[1].type);
                dos.writeByte(this.gear[1].bonus);
            }

            byte[] record = baos.toByteArray();
            if(recordStore.getNumRecords() < 3 + this.heroType) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(3 + this.heroType, record, 0, record.length);
            }

            baos.close();
            dos.close();
            recordStore.closeRecordStore();
        } catch(Exception e) {
            System.out.println("save hero rms error");
        }

    }

    /**
     * keyCode minus 33 chooses the attribute: 1 raises strength, 2 intellect, 3 agility, 4 luck
     * and 5 all four (keyCode 34 raises strength). Each is capped at 255, and recalcStats then
     * rebuilds derived stats and resets actionGauge.
     */
    public final void addStat(int keyCode) {
        switch(keyCode - 33) {
            case 1:
                ++this.baseStrength;
                break;
            case 2:
                ++this.baseIntellect;
                break;
            case 3:
                ++this.baseAgility;
                break;
            case 4:
                ++this.baseLuck;
                break;
            case 5:
                ++this.baseStrength;
                ++this.baseAgility;
                ++this.baseIntellect;
                ++this.baseLuck;
                break;
            default:
                break;
        }

        if(this.baseStrength > 255) {
            this.baseStrength = 255;
        }

        if(this.baseAgility > 255) {
            this.baseAgility = 255;
        }

        if(this.baseIntellect > 255) {
            this.baseIntellect = 255;
        }

        if(this.baseLuck > 255) {
            this.baseLuck = 255;
        }

        this.recalcStats();
    }
}
