/*
 * Runs one turn-based battle between the player's two heroes and one to three monsters on a
 * 240×320 screen. A constructor builds the encounter, either drawn at random from the current
 * map's row of formationTable or as one fixed monster. After that the game loop calls paint and
 * update every frame. paint draws the current phase, counts frameCount up and runs down the
 * message timer. update reads the GameCanvas key flags and steps a state machine kept in
 * scenePhase (intro, fighting, victory) and actionStep. While a message is on screen update
 * returns at once, so showMessage also pauses the battle for eight frames.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightScene {

    private Image backgroundImage;
    private Image pointerImage;
    private Image[] fightImages;
    /**
     * Phase of the scene: 0 is the intro that slides the background in, 1 is the fight itself, 2
     * is the victory panel. paint and update both branch on it.
     */
    private byte scenePhase;
    /**
     * Sub-step of the intro phase: 0 slides the background down, 1 shows heroes and then monsters
     * before the first message.
     */
    private byte introStep;
    /**
     * Step within the current side's turn. On the heroes' side: 0 choose hero, 1 command menu, 2
     * submenu, 3 choose target, 4 action playing out. On the enemy side: 0 pick the acting
     * monster, 1 pick its move, 2 play it out.
     */
    private byte actionStep;
    /**
     * Index of the hero taking the turn; during the enemy turn it holds the hero the monster
     * targets.
     */
    public byte activeHero;
    /**
     * Column of the command menu, 0 to 3. Submenus and target handling branch on it.
     */
    private byte menuSelection;
    /**
     * Shared cursor value whose meaning depends on the step. It can be a monster or hero target,
     * the 1-based slot in the skill list, the row in the item list, or the acting monster during
     * the enemy turn.
     */
    public byte targetIndex;
    /**
     * Tier of the chosen skill, taken from Skill.tierOf. moveCursorToMenu puts it back to 0, so a
     * plain attack always runs with tier 0.
     */
    private byte skillType;
    private boolean enemyTurn;
    /**
     * Set only by the fixed-monster constructor. It makes menu option 3 show a refusal message
     * instead of acting.
     */
    private boolean noEscape;
    /**
     * Counted up once per paint call and reset to 0 where an animation or delay needs to be timed
     * from that point.
     */
    public int frameCount;
    /**
     * Running sum reported by nextTurn: a positive total is shown as damage, a negative one as
     * healing. Both constructors replace the initial -1 with 0.
     */
    public int totalDamage = -1;
    /**
     * The pointer is drawn at these coordinates with its bottom edge centred. hideCursor parks it
     * at -10, -10, off screen.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Experience still to be handed to hero 0 on the victory panel. It is filled in update and
     * drained 2 per frame by drawVictoryPanel.
     */
    private int expGain0;
    private int expGain1;
    /**
     * Drop slots won in this battle; -1 marks an empty slot. There are three slots for at most
     * three monsters, each dropping at most one item.
     */
    private int[] rewardItems = {-1, -1, -1};
    public Item selectedItem;
    /**
     * Items offered in the battle item menu, taken from game.getEquipment and read again at every
     * nextTurn.
     */
    private Item[] battleItems;
    /**
     * Number of paint calls the current message stays up. update does nothing while it is above
     * zero.
     */
    private int messageTimer;
    /**
     * NumberDrawer effects for floating numbers and hits. drawFloatTexts removes each one once it
     * reports finished.
     */
    private Vector floatEffects;
    private String messageText;
    Hero[] heroes;
    Monster[] monsters;
    /**
     * Animation of a used item. drawHeroSide draws it only while its alive flag is set.
     */
    Actor itemEffect;
    /**
     * Three actors shown on the victory panel. Slots 0 and 1 are the level-up animations for each
     * hero, and slot 2 plays all the time.
     */
    private Actor[] levelUpActors;
    GameCanvas game;
    private Camera player;
    /**
     * One row per map id. Each entry is a monster kind plus one, so 15 means kind 14. Entries of
     * 15 or more belong to the large group that initMonsters handles apart. For example, row 26 is
     * {15, 16}, so only kinds 14 and 15 in the large formation can appear there.
     */
    private static int[][] formationTable = {new int[0], {1, 2}, {1, 2, 3}, {2, 3, 5}, {3, 4, 5}, {3, 4, 5, 6},
            {4, 5, 6}, {1, 9}, {1, 2, 9}, {1, 2, 7, 9}, {2, 7, 9}, new int[0], {7, 8, 9}, {7, 8, 9}, {7, 8, 9, 13},
            {7, 8, 13}, new int[0], {5, 6, 10, 11, 12}, {5, 6, 10, 11, 12, 14}, {5, 6, 10, 11, 12, 14},
            {5, 6, 10, 11, 12, 14}, {5, 6, 10, 11, 12, 14}, new int[0], {10, 11, 12, 14, 15, 16},
            {10, 11, 12, 14, 15, 16}, new int[0], {15, 16}, new int[0], {15, 16}, new int[0], {15, 16}, new int[0]};
    /**
     * Screen positions for formation 0, one per monster slot. Slot 2 also anchors the tier 1 and
     * tier 5 skill effects.
     */
    private static int[][] smallPositions = {{64, 158}, {48, 175}, {88, 169}};
    /**
     * Screen positions for formation 1, which allows at most two monsters.
     */
    private static int[][] largePositions = {{82, 158}, {49, 177}};
    /**
     * The single position used when a fixed monster reports lane 2.
     */
    private static int[][] bossPositions = {{80, 161}};
    /**
     * Selects the position table: 0 small, 1 large, 2 boss. nextTurn reads it again to put
     * monsters back in place.
     */
    private int formation;
    /**
     * Static, so it is shared across scenes. It is set when any hero levels up on the victory
     * panel, picks screen 19 over screen 3 on leaving, and is cleared on that exit.
     */
    private static boolean leveledUp;
    /**
     * When set, handleTurnInput picks the heroes' moves without input. Key 0 turns it on during
     * the heroes' turn and off during the enemy turn.
     */
    private boolean autoBattle;
    /**
     * Digit displays for the two pending experience gains on the victory panel, made once the
     * battle is won.
     */
    private NumberDrawer expCounter0;
    private NumberDrawer expCounter1;

    /**
     * Builds a random encounter for the player's current map, with music track 2. Heroes get their
     * large battle sprites here; resetGame swaps them back with loadSprite when the battle ends.
     * The order matters: the cursor and monsters need the heroes' screen positions, so heroes are
     * reset first.
     */
    public FightScene(GameCanvas game) {
        this.game = game;
        this.player = game.getPlayer();
        GameCanvas.clearMessages();
        this.game.sound.playTrack(2);
        this.heroes = this.player.heroes;

        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].reset();
            this.heroes[i].loadLargeSprite();
        }

        this.loadFightImages(this.getBackgroundId());
        this.floatEffects = new Vector();
        // activeHero still has its default 0 here, so the pointer starts 5 pixels left of and 30
        // above hero 0.
        this.cursorX = this.heroes[this.activeHero].screenX - 5;
        this.cursorY = this.heroes[this.activeHero].screenY - 30;
        this.initMonsters();
        this.battleItems = game.getEquipment();
        this.totalDamage = 0;
    }

    /**
     * Builds a battle against one given monster kind, with music track 3 and escape forbidden. The
     * monster's own lane chooses the position table, so a boss can use bossPositions, which
     * initMonsters never selects.
     */
    public FightScene(GameCanvas game, int monsterKind, boolean fixed) {
        this.noEscape = true;
        this.game = game;
        GameCanvas.clearMessages();
        this.game.sound.playTrack(3);
        this.player = game.getPlayer();
        this.heroes = this.player.heroes;

        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].reset();
            this.heroes[i].loadLargeSprite();
        }

        this.loadFightImages(this.getBackgroundId());
        this.floatEffects = new Vector();
        this.cursorX = this.heroes[this.activeHero].screenX - 5;
        this.cursorY = this.heroes[this.activeHero].screenY - 30;
        this.monsters = new Monster[1];
        this.monsters[0] = new Monster(monsterKind, this.heroes, this.player);
        // A lane other than 0, 1 or 2 leaves the monster's position as Monster set it.
        this.formation = this.monsters[0].lane;
        switch (this.formation) {
            case 0:
                this.monsters[0].setPosition(smallPositions[0][0], smallPositions[0][1]);
                break;
            case 1:
                this.monsters[0].setPosition(largePositions[0][0], largePositions[0][1]);
                break;
            case 2:
                this.monsters[0].setPosition(bossPositions[0][0], bossPositions[0][1]);
                break;
            default:
                break;
        }

        this.loadMonsterSprites();
        this.battleItems = game.getEquipment();
        this.totalDamage = 0;
    }

    /**
     * Maps the map id to a background number. Map 1 gives 0; maps 2–6 and 17–22 give 1; maps 7–16
     * give 2; all other ids, such as 0 or 23, give 3. For example, map 18 loads "/fight/back_1".
     */
    private int getBackgroundId() {
        if (this.player.mapId == 1) {
            return 0;
        } else if (this.player.mapId > 1 && this.player.mapId < 7 || this.player.mapId > 16 && this.player.mapId < 23) {
            return 1;
        } else if (this.player.mapId > 6 && this.player.mapId < 17) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Rolls the encounter from the map's formationTable row. It first decides whether the small or
     * the large group appears, then picks a count and draws each monster's kind from that group's
     * entries, placing each in the matching position table. For example, row 23 {10, 11, 12, 14,
     * 15, 16} holds both groups: group 0 gives one to three monsters drawn from kinds 9, 10, 11
     * and 13, while group 1 gives one or two drawn from kinds 14 and 15.
     */
    private void initMonsters() {
        // kinds above 14 form the second monster group
        int hasLarge = 0;
        for (int i = 0; i < formationTable[this.player.getMapId()].length; ++i) {
            if (formationTable[this.player.getMapId()][i] - 1 > 13) {
                hasLarge = 1;
                break;
            }
        }

        // Stays 1 only when every entry is 15 or more, which forces the large group.
        int allLarge = 1;
        for (int i = 0; i < formationTable[this.player.getMapId()].length; ++i) {
            if (formationTable[this.player.getMapId()][i] - 1 < 14) {
                allLarge = 0;
                break;
            }
        }

        // With only small kinds the roll is randomRange(0, 0), so group 0; with only large kinds
        // it is randomRange(1, 1); with a mixed row either group is possible.
        int group = Ui.randomRange(allLarge, hasLarge);
        int[] kinds;
        int count;
        if (group == 0) {
            int matching = 0;
            for (int i = 0; i < formationTable[this.player.getMapId()].length; ++i) {
                if (formationTable[this.player.getMapId()][i] - 1 < 14) {
                    ++matching;
                }
            }

            int[] picked = null;
            if (matching != 0) {
                picked = new int[matching];
                int n = 0;
                for (int i = 0; i < formationTable[this.player.getMapId()].length; ++i) {
                    if (formationTable[this.player.getMapId()][i] - 1 < 14) {
                        picked[n] = formationTable[this.player.getMapId()][i];
                        ++n;
                    }
                }
            }

            kinds = picked;
            // One to three small monsters, which fits the three slots of smallPositions.
            count = Ui.randomRange(1, 3);
        } else {
            int matching = 0;
            for (int i = 0; i < formationTable[this.player.getMapId()].length; ++i) {
                if (formationTable[this.player.getMapId()][i] - 1 > 13) {
                    ++matching;
                }
            }

            int[] picked = null;
            if (matching != 0) {
                picked = new int[matching];
                int n = 0;
                for (int i = 0; i < formationTable[this.player.getMapId()].length; ++i) {
                    if (formationTable[this.player.getMapId()][i] - 1 > 13) {
                        picked[n] = formationTable[this.player.getMapId()][i];
                        ++n;
                    }
                }
            }

            kinds = picked;
            // One or two large monsters, which fits the two slots of largePositions.
            count = Ui.randomRange(1, 2);
        }

        // The group number doubles as the formation, so group 0 uses smallPositions and group 1
        // uses largePositions.
        this.formation = group;
        this.monsters = new Monster[count];

        for (int i = 0; i < this.monsters.length; ++i) {
            // Each slot draws its kind on its own, so one encounter can repeat a kind;
            // loadMonsterSprites relies on this to share images.
            int kind = kinds[Ui.randomRange(0, kinds.length - 1)];
            // formationTable stores kind plus one, hence the subtraction.
            this.monsters[i] = new Monster(kind - 1, this.heroes, this.player);
            switch (this.formation) {
                case 0:
                    this.monsters[i].setPosition(smallPositions[i][0], smallPositions[i][1]);
                    break;
                case 1:
                    this.monsters[i].setPosition(largePositions[i][0], largePositions[i][1]);
                    break;
                case 2:
                    this.monsters[i].setPosition(bossPositions[i][0], bossPositions[i][1]);
                    break;
                default:
                    break;
            }
        }

        this.loadMonsterSprites();
    }

    /**
     * Gives each monster its sprite and image. A monster whose kind already appeared at a lower
     * index reuses that monster's objects instead of loading them again. For example, kinds {3, 5,
     * 3} load two sets, and slot 2 shares with slot 0. Sprite data comes from getSpriteFile and
     * the image from getSpxPath.
     */
    private void loadMonsterSprites() {
        for (int i = 0; i < this.monsters.length; ++i) {
            Monster monster = this.monsters[i];
            if (i == 0) {
                // Slot 0 has no earlier monster to share with, so it always loads its own.
                String spriteFile = getSpriteFile(monster.kind);
                Image image = Ui.loadImage(getSpxPath(monster.kind));
                monster.setSprite(new Sprite(spriteFile), image);
            } else if (this.findSameKindIndex(monster, i) != -1) {
                // monsters of the same kind share the loaded sprite
                monster.setSprite(this.monsters[this.findSameKindIndex(monster, i)].sprite,
                        this.monsters[this.findSameKindIndex(monster, i)].image);
            } else {
                String spriteFile = getSpriteFile(monster.kind);
                Image image = Ui.loadImage(getSpxPath(monster.kind));
                monster.setSprite(new Sprite(spriteFile), image);
            }
        }
    }

    /**
     * Scans only the indices below count, so it finds the earliest earlier monster of the same
     * kind, or -1 if there is none.
     */
    private int findSameKindIndex(Monster monster, int count) {
        for (int i = 0; i < count; ++i) {
            if (monster.kind == this.monsters[i].kind) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Loads the chosen background, the pointer and twelve frame images "/fight/fight_0" to
     * "/fight/fight_11". The HUD, menus, message box and victory panel all index into fightImages
     * by fixed number, so the count of 12 must cover the highest index used, which is 11.
     */
    private void loadFightImages(int backgroundId) {
        this.backgroundImage = Ui.loadImage("/fight/back_" + backgroundId);
        this.pointerImage = Ui.loadImage("/fight/pointer");
        this.fightImages = new Image[12];

        for (int i = 0; i < this.fightImages.length; ++i) {
            this.fightImages[i] = Ui.loadImage("/fight/fight_" + i);
        }

    }

    /**
     * Draws one frame and advances frameCount and the message timer. In the intro phase it also
     * moves introStep and scenePhase along, so the intro's timing lives here rather than in
     * update. Anchors follow Graphics: 20 is top-left, 17 top-centre, 33 bottom-centre, 3 centre.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // This header image is drawn in every phase before the phase's own content.
        g.drawImage(this.fightImages[11], 120, 0, 17);
        switch (this.scenePhase) {
            case 0:
                switch (this.introStep) {
                    case 0:
                        // The background slides down 30 pixels per frame. At frameCount 1 its top
                        // is at 68 minus its height, and at frameCount 2 it is 30 lower. It is not
                        // drawn at frameCount 0.
                        if (this.frameCount >= 1) {
                            g.drawImage(this.backgroundImage, 0,
                                    -this.backgroundImage.getHeight() + (this.frameCount - 1) * 30 + 68, 20);
                        }

                        // Once frameCount reaches 3 the slide ends: frameCount restarts and every
                        // hero is set to animation 0 for the next step.
                        if (this.frameCount >= 3) {
                            this.introStep = 1;
                            this.frameCount = 0;

                            for (int i = 0; i < this.heroes.length; ++i) {
                                this.heroes[i].setAnimation(0);
                            }
                        }
                        break;
                    case 1:
                        g.drawImage(this.backgroundImage, 0, 68, 20);

                        for (int i = 0; i < this.heroes.length; ++i) {
                            this.heroes[i].advanceFrame();
                            this.heroes[i].draw(g);
                        }

                        // Monsters appear only from the fifth frame of this step, after the
                        // heroes.
                        if (this.frameCount > 4) {
                            for (int i = 0; i < this.monsters.length; ++i) {
                                this.monsters[i].advanceFrame();
                                this.monsters[i].draw(g);
                            }
                        }

                        if (this.frameCount == 8) {
                            this.showMessage("敌人出现了！");
                        }

                        // The fight phase starts only once the message shown at frame 8 has run
                        // out its 8 frames.
                        if (this.frameCount > 8 && this.messageTimer == 0) {
                            this.scenePhase = 1;
                            this.showMessage("选择对象");
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                g.drawImage(this.backgroundImage, 0, 68, 20);
                // Whichever side is acting is drawn last, so its attack animations sit on top of
                // the other side.
                if (this.enemyTurn) {
                    this.drawHeroSide(g);
                    this.drawMonsterSide(g);
                } else {
                    this.drawMonsterSide(g);
                    this.drawHeroSide(g);
                }

                this.drawFloatTexts(g);
                this.drawHud(g);
                // Skill submenu. Rows are 24 pixels apart and the clip shows about three of them.
                // With targetIndex above 3 the list scrolls so the chosen slot stays on the third
                // row. For example, slot 5 gives scroll 2, and it is drawn at row 5 − 2 − 1 = 2,
                // which is y + 48, the same place as the highlight.
                if (this.actionStep == 2 && this.menuSelection == 1) {
                    int x = (240 - this.fightImages[9].getWidth()) / 2;
                    int y = 320 - this.fightImages[9].getHeight() - 50;
                    g.drawImage(this.fightImages[9], x, y, 20);
                    x += 39;
                    y += 15;
                    int scroll = 0;
                    if (this.targetIndex > 3) {
                        scroll = this.targetIndex - 3;
                        Ui.drawRoundPanel(g, x, y + 48, 90, 20);
                    } else {
                        Ui.drawRoundPanel(g, x, y + (this.targetIndex - 1) * 24, 90, 20);
                    }

                    g.setClip(x - 40, y, 130, 66);
                    x += 11;
                    y += 2;

                    // Skill slots run from 1 to skillCount; slot 0 is not listed in this menu.
                    for (int slot = 1; slot <= this.heroes[this.activeHero].skillCount(); ++slot) {
                        Ui.drawText(g, GameData.skillNames[this.heroes[this.activeHero].skillIds[slot]], x,
                                y + (slot - scroll - 1) * 24, 20);
                        // Each hero owns six consecutive skill icons, so hero 1's slot 2 uses icon
                        // 1 × 6 + 2 − 1 = 7. The description table below is indexed the same way.
                        g.drawImage(this.game.skillIcons[this.activeHero * 6 + slot - 1], 66,
                                192 + (slot - scroll - 1) * 24, 20);
                        Ui.drawLightText(g, "" + Skill.mpCostFor(this.heroes[this.activeHero].skillIds[slot],
                                this.heroes[this.activeHero].skillLevels[slot]), x + 60, y + (slot - scroll - 1) * 24, 20);
                    }

                    // The clip is reset before the description so the text at the top of the
                    // screen is not cut off.
                    g.setClip(0, 0, 240, 320);
                    Ui.drawText(g, GameData.skillDescriptions[this.activeHero * 6 + this.targetIndex - 1], 5, 5, 20);
                    // Each of these breaks ends the whole phase 1 case, so at most one of the
                    // submenu, target info and auto-battle hint is drawn in this branch.
                    break;
                }

                if (this.actionStep == 2 && this.menuSelection == 2) {
                    this.drawItemMenu(g);
                    break;
                }

                // Target info is shown while a monster or hero target is being chosen for tier 0,
                // 3 or 4.
                if (this.actionStep == 3 && (this.skillType == 0 || this.skillType == 3 || this.skillType == 4)) {
                    this.drawTargetInfo(g);
                    break;
                }

                if (this.autoBattle) {
                    Ui.drawText(g, "敌方行动时0键关闭自动战斗", 120, 65, 33);
                    break;
                }

                Ui.drawText(g, "己方行动时0键开启自动战斗", 120, 65, 33);
                break;
            case 2:
                g.drawImage(this.backgroundImage, 0, 68, 20);
                if (this.enemyTurn) {
                    this.drawHeroSide(g);
                    this.drawMonsterSide(g);
                } else {
                    this.drawMonsterSide(g);
                    this.drawHeroSide(g);
                }

                this.drawFloatTexts(g);
                this.drawHud(g);
                // The victory panel and rewards wait until 10 frames after the phase switch, which
                // leaves time for the victory message.
                if (this.frameCount > 4 && this.frameCount >= 10) {
                    this.drawVictoryPanel(g, 0);
                    this.drawRewards(g, 0);
                }
                break;
            default:
                break;
        }

        // When auto-battle is on, this banner takes the place of the target info at the top of the
        // screen.
        if (this.autoBattle) {
            g.setColor(15119972);
            g.setFont(GameData.smallFont);
            g.drawString("自动战斗中", 120, 5, 17);
        } else if (this.actionStep == 3 && (this.skillType == 0 || this.skillType == 3 || this.skillType == 4)) {
            this.drawTargetInfo(g);
        }

        // Every paint call with a message up uses one frame of its time, and update stays idle
        // until the count reaches 0.
        if (this.messageTimer > 0) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.fightImages[3], 120, 45, 17);
            g.setColor(15119972);
            g.setFont(GameData.smallFont);
            g.drawString(this.messageText, 120, 50, 17);
            --this.messageTimer;
        }

        ++this.frameCount;
    }

    /**
     * Shows the class name and hp of the selected hero when an item is being targeted or an ally
     * skill of tier 2 or 3 is chosen. In all other cases it shows the name and hp of the monster
     * at targetIndex, so targetIndex must be valid for the array chosen.
     */
    private void drawTargetInfo(Graphics g) {
        if (this.menuSelection == 2 || this.skillType == 2 || this.skillType == 3) {
            Ui.drawText(g, Hero.classNames[this.heroes[this.targetIndex].heroType], 120, 5, 17);
            Ui.drawDarkText(g, "生命：" + this.heroes[this.targetIndex].hp, 120, 5 + GameData.fontHeight, 17);
            return;
        }
        Ui.drawText(g, GameData.enemyNames[this.monsters[this.targetIndex].kind], 120, 5, 17);
        Ui.drawDarkText(g, "生命：" + this.monsters[this.targetIndex].hp, 120, 5 + GameData.fontHeight, 17);
    }

    /**
     * Pays out each filled drop slot. Item ids 62 to 65 become 100, 200, 500 or 1000 gold. Any
     * other id is added as a new Item, or raises the count of the one already held.
     */
    private void applyRewards() {
        for (int i = 0; i < this.rewardItems.length; ++i) {
            if (this.rewardItems[i] != -1) {
                if (this.rewardItems[i] == 62) {
                    this.player.gold += 100;
                } else if (this.rewardItems[i] == 63) {
                    this.player.gold += 200;
                } else if (this.rewardItems[i] == 64) {
                    this.player.gold += 500;
                } else if (this.rewardItems[i] == 65) {
                    this.player.gold += 1000;
                } else if (this.game.items.size() > 99) {
                    GameCanvas.addMessage("背包已经上限");
                } else if (this.game.findItem(this.rewardItems[i]) == null) {
                    Item item = new Item(this.rewardItems[i], this.game.equipIcons);
                    this.game.items.addElement(item);
                } else {
                    Item item = this.game.findItem(this.rewardItems[i]);
                    item.addCount(1);
                }
            }
        }

    }

    /**
     * Lists the filled reward slots on a panel centred at 120, 140 and returns without drawing
     * when all three slots are empty. Each slot keeps its own row, 24 pixels apart, so an empty
     * slot leaves a gap.
     */
    private void drawRewards(Graphics g, int mode) {
        g.setClip(0, 0, 240, 320);
        if (this.rewardItems[0] == -1 && this.rewardItems[1] == -1 && this.rewardItems[2] == -1) {
            return;
        }
        g.drawImage(this.fightImages[9], 120, 140, 3);

        for (int i = 0; i < this.rewardItems.length; ++i) {
            if (this.rewardItems[i] != -1) {
                // Ids above 46 all share icon 46, so the gold rewards 62 to 65 use that one icon.
                int icon = this.rewardItems[i] > 46 ? 46 : this.rewardItems[i];
                g.drawImage(this.game.equipIcons[icon], 65, 108 + i * 24, 20);
                Ui.drawText(g, GameData.itemTable[this.rewardItems[i]][0], 128, 124 + i * 24, 33);
            }
        }
    }

    /**
     * Runs the experience tally. Each frame, a hero without an active level-up animation takes 2
     * from its pending gain. Reaching expNeeded levels the hero up and starts its animation slot,
     * which pauses the tally for that hero until the animation finishes. The bars and counters are
     * drawn after the loop, and the key hint appears once both gains are used up.
     */
    private void drawVictoryPanel(Graphics g, int mode) {
        if (GameCanvas.verifyChecksum1()) {
            return;
        }
        g.drawImage(this.fightImages[10], 120, 30, 3);

        for (int i = this.levelUpActors.length - 1; i > -1; --i) {
            if (!this.levelUpActors[i].alive) {
                if (i == 0) {
                    if (this.expGain0 > 0) {
                        // The gain drops by 2 even when the hero is defeated, so the panel still
                        // finishes, but a defeated hero's exp does not grow. An odd gain ends at
                        // -1, which the <= 0 checks allow.
                        this.expGain0 -= 2;
                        if (!this.heroes[0].defeated) {
                            this.heroes[0].exp += 2;
                            if (this.heroes[0].exp >= this.heroes[0].expNeeded) {
                                this.heroes[0].levelUp();
                                this.levelUpActors[i].alive = true;
                                leveledUp = true;
                            }
                        }
                    }
                } else if (i == 1 && this.expGain1 > 0) {
                    this.expGain1 -= 2;
                    if (!this.heroes[1].defeated) {
                        this.heroes[1].exp += 2;
                        if (this.heroes[1].exp >= this.heroes[1].expNeeded) {
                            this.heroes[1].levelUp();
                            this.levelUpActors[i].alive = true;
                            leveledUp = true;
                        }
                    }
                }
            } else {
                Actor actor = this.levelUpActors[i];
                actor.sprite.draw(g, actor.image, actor.x, actor.y, actor.currentFrame());
                this.levelUpActors[i].advanceFrame();
                // Slot 2 is never switched off here, so its animation keeps looping for as long as
                // the panel is shown.
                if (i != 2 && this.levelUpActors[i].animFinished) {
                    this.levelUpActors[i].alive = false;
                }
            }
        }

        // This fill covers the part of the 50-pixel bar not yet earned. For exp 30 of 60 it starts
        // at x 131 and is 25 pixels wide, hiding the right half.
        g.setColor(5316098);
        g.fillRect(106 + 50 * this.heroes[0].exp / this.heroes[0].expNeeded, 59,
                50 - 50 * this.heroes[0].exp / this.heroes[0].expNeeded, 2);
        g.fillRect(106 + 50 * this.heroes[1].exp / this.heroes[1].expNeeded, 77,
                50 - 50 * this.heroes[1].exp / this.heroes[1].expNeeded, 2);
        this.expCounter0.draw(g);
        this.expCounter1.draw(g);
        // update checks its own conditions before leaving this phase; this hint only tells the
        // player a key will now work.
        if (this.frameCount > 20 && this.expGain0 <= 0 && this.expGain1 <= 0) {
            Ui.drawPressHint(g, 200, 260);
        }
    }

    /**
     * Draws the bottom panel for the active hero: portrait, hp and mp bars, numbers, and in phase
     * 1 the bobbing pointer. The menu strip appears only while the heroes are choosing a command.
     */
    private void drawHud(Graphics g) {
        if (this.actionStep == 1 && !this.enemyTurn) {
            g.drawImage(this.fightImages[6], 60, 263, 20);
        }

        g.drawImage(this.fightImages[7], 0, 320 - this.fightImages[7].getHeight(), 20);
        g.drawImage(this.fightImages[this.heroes[this.activeHero].heroType + 4], 0, 249, 20);
        g.drawImage(this.fightImages[2], 71, 293, 20);
        g.drawImage(this.fightImages[2], 71, 306, 20);
        g.drawImage(this.fightImages[8], 56, 288, 20);
        // Each bar is 80 pixels wide and built from one-pixel columns. For example, hp 50 of 200
        // gives 50 × 80 / 200 = 20 columns. Multiplying before dividing keeps partial values, and
        // the result is 0 when hp is 0.
        int hpBar = this.heroes[this.activeHero].hp * 80 / this.heroes[this.activeHero].maxHp;

        for (int i = 0; i < hpBar; ++i) {
            g.drawImage(this.fightImages[0], i + 71, 293, 20);
        }

        int mpBar = this.heroes[this.activeHero].mp * 80 / this.heroes[this.activeHero].maxMp;

        for (int i = 0; i < mpBar; ++i) {
            g.drawImage(this.fightImages[1], i + 71, 306, 20);
        }

        g.setColor(15119972);
        g.setFont(GameData.largeFont);
        g.drawString("" + this.heroes[this.activeHero].hp + "/" + this.heroes[this.activeHero].maxHp, 182, 287, 17);
        g.drawString("" + this.heroes[this.activeHero].mp + "/" + this.heroes[this.activeHero].maxMp, 182, 300, 17);
        if (this.scenePhase == 1) {
            // frameCount % 5 lifts the pointer by 0 to 4 pixels in a repeating cycle, which makes
            // it bob.
            g.drawImage(this.pointerImage, this.cursorX, this.cursorY - this.frameCount % 5, 33);
        }

    }

    /**
     * Draws each hero, steps its animation and draws its skill effect sprites, then the item
     * effect while it is alive. The hero is drawn before its frame advances, so a change made
     * during update shows on this frame.
     */
    private void drawHeroSide(Graphics g) {
        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].draw(g);
            this.heroes[i].advanceFrame();
            if (this.heroes[i].skillEffect != null) {
                this.heroes[i].skillEffect.drawSprites(g);
            }
        }

        if (this.itemEffect == null) {
            return;
        }

        if (this.itemEffect.alive) {
            this.itemEffect.draw(g);
            this.itemEffect.advanceFrame();
        }

    }

    /**
     * Draws the overlay actors of hero skills first so they sit under the monsters, then every
     * monster still standing with its own skill effect.
     */
    private void drawMonsterSide(Graphics g) {
        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i].skillEffect != null) {
                Skill effect = this.heroes[i].skillEffect;
                if (effect.overlays != null) {
                    for (int j = 0; j < effect.overlays.length; ++j) {
                        Actor actor = effect.overlays[j];
                        if (actor != null && actor.alive) {
                            actor.draw(g);
                            actor.advanceFrame();
                        }
                    }
                }
            }
        }

        for (int i = 0; i < this.monsters.length; ++i) {
            if (!this.monsters[i].defeated) {
                // A monster whose animation 4 has played through is marked defeated here. It is
                // still drawn this frame and then skipped from the next; the victory check in
                // update relies on this flag.
                if (this.monsters[i].animIndex == 4 && this.monsters[i].animFinished) {
                    this.monsters[i].defeated = true;
                }

                this.monsters[i].draw(g);
                this.monsters[i].advanceFrame();
                if (this.monsters[i].skillEffect != null) {
                    this.monsters[i].skillEffect.drawSprites(g);
                }
            }
        }

    }

    /**
     * Updates and draws every floating number. Finished ones are removed during the walk, and the
     * i-- keeps the element that slides into the freed index from being skipped.
     */
    private void drawFloatTexts(Graphics g) {
        for (int i = 0; i < this.floatEffects.size(); ++i) {
            NumberDrawer effect = (NumberDrawer) this.floatEffects.elementAt(i);
            effect.update();
            effect.drawEffect(g);
            if (effect.finished) {
                this.floatEffects.removeElementAt(i--);
            }
        }

    }

    /**
     * Draws the item list as a window of up to three rows that follows targetIndex, plus the
     * description of the highlighted item. With 5 items and targetIndex 4, first is 2 and end is
     * 5, so rows 2 to 4 show and the highlight falls on the third row.
     */
    private void drawItemMenu(Graphics g) {
        int x = (240 - this.fightImages[9].getWidth()) / 2;
        int y = 320 - this.fightImages[9].getHeight() - 50;
        g.drawImage(this.fightImages[9], x, y, 20);
        int first = 0;
        if (this.targetIndex > 2) {
            first = this.targetIndex - 2;
        }

        int end = this.battleItems.length < 4 ? this.battleItems.length : (this.targetIndex > 2 ? this.targetIndex + 1 : 3);
        // The highlight is drawn before the empty check, so it appears even with no items; the
        // description below needs a valid targetIndex.
        Ui.drawRoundPanel(g, 87, 189 + (this.targetIndex - first) * 24, 90, 20);
        if (this.battleItems.length == 0) {
            return;
        }

        for (int i = first; i < end; ++i) {
            Item item = this.battleItems[i];
            item.drawLabel(g, 110, 208 + (i - first) * 24);
            g.drawString("" + item.count, 165, 191 + (i - first) * 24, 24);
            item.drawIcon(g, 65, 190 + (i - first) * 24);
        }

        Ui.drawText(g, GameData.itemTable[this.battleItems[this.targetIndex].type][1], 5, 5, 20);
    }

    /**
     * Advances the battle one step per frame unless a message is showing. Phase 1 checks for
     * victory, then defeat, then runs the enemy turn or the heroes' input. Phase 2 waits for a key
     * to pay rewards and leave the scene. Key flags are cleared at the end of every pass that gets
     * this far, so each press acts once.
     */
    public final void update() {
        if (this.messageTimer > 0) {
            return;
        }
        switch (this.scenePhase) {
            case 1: {
                boolean victory = true;
                for (int i = 0; i < this.monsters.length; ++i) {
                    if (!this.monsters[i].defeated) {
                        victory = false;
                        break;
                    }
                }

                // No victory is declared while a hero action is still playing out, so the
                // finishing blow animates first.
                if (victory && this.actionStep == 4) {
                    victory = false;
                }

                // nextTurn runs first so heroes and monsters are reset and the total damage
                // message appears before the victory one replaces it.
                if (victory) {
                    this.nextTurn();
                    this.scenePhase = 2;
                    this.frameCount = 0;
                    int dropCount = 0;

                    // Each monster with drops makes one roll and adds at most one item. Two drops
                    // use cumulative rates: with dropRates {30, 20}, rolls 0–29 give the first
                    // item, 30–49 the second, and higher rolls nothing.
                    for (int i = 0; i < this.monsters.length; ++i) {
                        Monster monster = this.monsters[i];
                        if (monster.drops != null) {
                            int roll = Ui.randomRange(0, 99);
                            if (monster.drops.length == 1) {
                                if (monster.dropRates[0] > roll) {
                                    this.rewardItems[dropCount] = monster.drops[0];
                                    ++dropCount;
                                }
                            } else if (monster.drops.length == 2) {
                                if (monster.dropRates[0] > roll) {
                                    this.rewardItems[dropCount] = monster.drops[0];
                                    ++dropCount;
                                } else if (monster.dropRates[0] + monster.dropRates[1] > roll) {
                                    this.rewardItems[dropCount] = monster.drops[1];
                                    ++dropCount;
                                }
                            }
                        }
                    }

                    // Each hero's gain is the sum of calcExp over all monsters of the battle,
                    // whether or not that hero is still standing.
                    for (int i = 0; i < this.monsters.length; ++i) {
                        if (this.monsters[i] != null) {
                            this.expGain0 += this.monsters[i].calcExp(this.heroes[0], this.monsters[i].level);
                        }
                    }

                    for (int i = 0; i < this.monsters.length; ++i) {
                        if (this.monsters[i] != null) {
                            this.expGain1 += this.monsters[i].calcExp(this.heroes[1], this.monsters[i].level);
                        }
                    }

                    // Gains are capped at 99 before the digit displays are built from them.
                    if (this.expGain0 > 99) {
                        this.expGain0 = 99;
                    }

                    if (this.expGain1 > 99) {
                        this.expGain1 = 99;
                    }

                    this.expCounter0 = new NumberDrawer(2, this.expGain0);
                    this.expCounter0.setPosition(162, 54);
                    this.expCounter1 = new NumberDrawer(2, this.expGain1);
                    this.expCounter1.setPosition(162, 73);
                    this.showMessage("战斗胜利！！");
                    Sprite levelUpSprite = new Sprite("/fight/levelup.sprite");
                    this.levelUpActors = new Actor[3];

                    for (int i = 0; i < this.levelUpActors.length; ++i) {
                        this.levelUpActors[i] = new Actor();
                        this.levelUpActors[i].setSprite(levelUpSprite, Ui.loadImage("/fight/levelup"));
                        this.levelUpActors[i].setAnimation(i);
                        this.levelUpActors[i].setPosition(120, 90);
                        // Only the looping slot 2 starts visible; slots 0 and 1 wait for a
                        // level-up.
                        if (i == 2) {
                            this.levelUpActors[i].alive = true;
                        }
                    }
                    break;
                }

                boolean defeat;
                // Defeat is not checked while a hero action plays out or while the enemy's attack
                // is being resolved (enemy step 2), so a killing blow animates before the result.
                if (this.actionStep == 4 && !this.enemyTurn) {
                    defeat = false;
                } else if (this.actionStep != 2 || !this.enemyTurn) {
                    defeat = true;
                    for (int i = 0; i < this.heroes.length; ++i) {
                        if (!this.heroes[i].defeated) {
                            defeat = false;
                            break;
                        }
                    }

                    if (defeat) {
                        this.showMessage("我方全灭！");
                    }
                } else {
                    defeat = false;
                }

                if (defeat) {
                    this.hideCursor();
                    // frameCount is not reset when defeat is detected, so the 40 frames count from
                    // its last reset; the message shown meanwhile holds update idle for its first
                    // 8 frames.
                    if (this.frameCount >= 40) {
                        this.resetGame();
                        this.game.setScreen((byte) 4);
                    }

                    return;
                }

                if (this.enemyTurn) {
                    // Key 0 during the enemy turn is the only way back to manual control.
                    if (this.autoBattle && GameCanvas.key0) {
                        this.autoBattle = false;
                        GameCanvas.clearKeys();
                    }

                    // The enemy turn lasts while any standing monster still has a full gauge of
                    // 1000 or more; attackHeroes is expected to lower it.
                    boolean enemiesDone = true;
                    for (int i = 0; i < this.monsters.length; ++i) {
                        Monster monster = this.monsters[i];
                        if (monster != null && !monster.defeated && monster.actionGauge >= 1000) {
                            enemiesDone = false;
                            break;
                        }
                    }

                    // Handing over to the heroes refills every standing hero's gauge, then applies
                    // each hero's status effects.
                    if (enemiesDone) {
                        this.enemyTurn = false;
                        this.actionStep = 0;
                        this.activeHero = 0;
                        this.menuSelection = 0;
                        this.targetIndex = 0;
                        this.skillType = 0;

                        for (int i = 0; i < this.heroes.length; ++i) {
                            if (this.heroes[i] != null && !this.heroes[i].defeated) {
                                this.heroes[i].actionGauge = 1000;
                                this.heroes[i].applyStatus(this);
                            }
                        }

                        this.setStances(-1);
                    } else {
                        switch (this.actionStep) {
                            case 0:
                                // Picks the first ready monster. Later indices are read only when
                                // the earlier ones are not ready, and the check above guarantees a
                                // ready one exists, so a short array is not overrun.
                                if (this.monsters[0].actionGauge >= 1000 && !this.monsters[0].defeated) {
                                    this.targetIndex = 0;
                                } else if (this.monsters[1].actionGauge >= 1000 && !this.monsters[1].defeated) {
                                    this.targetIndex = 1;
                                } else if (this.monsters[2].actionGauge >= 1000 && !this.monsters[2].defeated) {
                                    this.targetIndex = 2;
                                }

                                ++this.actionStep;
                                break;
                            case 1: {
                                Monster attacker = this.monsters[this.targetIndex];
                                // a roll equal to the skill count means a plain attack
                                int skillSlot = Ui.randomRange(0, attacker.skillIds.length);
                                if (skillSlot == attacker.skillIds.length) {
                                    // With two heroes, Math.abs(i − 1) swaps 0 and 1, so a
                                    // defeated pick moves to the other hero.
                                    this.activeHero = (byte) Ui.randomRange(0, this.heroes.length - 1);
                                    if (this.heroes[this.activeHero].defeated) {
                                        this.activeHero = (byte) Math.abs(this.activeHero - 1);
                                    }

                                    this.heroes[this.activeHero].actionState = 2;
                                    attacker.actionState = 1;
                                } else {
                                    // Monster skill ids are stored one higher than the ids Skill
                                    // uses, hence the − 1 here and below.
                                    this.skillType = (byte) Skill.tierOf(attacker.skillIds[skillSlot] - 1);
                                    switch (this.skillType) {
                                        // Single-target tiers mark one random standing hero with
                                        // state 2, the same value a hero's attack puts on its
                                        // monster target, and the attacker with state 1.
                                        case 0:
                                        case 4:
                                            this.activeHero = (byte) Ui.randomRange(0, this.heroes.length - 1);
                                            if (this.heroes[this.activeHero].defeated) {
                                                this.activeHero = (byte) Math.abs(this.activeHero - 1);
                                            }

                                            this.heroes[this.activeHero].actionState = 2;
                                            attacker.actionState = 1;
                                            break;
                                        // Tier 1 marks every hero as a target.
                                        case 1:
                                            for (int i = 0; i < this.heroes.length; ++i) {
                                                this.heroes[i].actionState = 2;
                                            }

                                            attacker.actionState = 1;
                                            break;
                                        // Other tiers set no target state here; only the effect
                                        // below is built for them.
                                        default:
                                            break;
                                    }

                                    int skillId = attacker.skillIds[skillSlot] - 1;
                                    int skillLevel = attacker.skillLevels[skillSlot];
                                    attacker.skillEffect = this.createEnemySkillEffect(skillId, skillLevel);
                                }

                                ++this.actionStep;
                                this.frameCount = 0;
                                // The targeted hero is skipped in setStances and given the active
                                // stance, so it can face the attacker.
                                this.setStances(this.activeHero);
                                this.setActiveStance(this.activeHero);
                                break;
                            }
                            case 2:
                                // Both sides are ticked so whichever actors hold an action state
                                // play it out; this repeats each frame until the enemy turn ends.
                                for (int i = 0; i < this.heroes.length; ++i) {
                                    if (!this.heroes[i].defeated) {
                                        this.heroes[i].attackMonsters(this.monsters, this);
                                    }
                                }

                                for (int i = 0; i < this.monsters.length; ++i) {
                                    if (!this.monsters[i].defeated) {
                                        this.monsters[i].attackHeroes(this.heroes, this);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    this.hideCursor();
                    break;
                }

                this.handleTurnInput();
                break;
            }
            case 2:
                // Leaving needs any key, more than 30 frames on the panel and both experience
                // tallies finished.
                if (GameCanvas.anyKey && this.frameCount > 30 && this.expGain0 <= 0 && this.expGain1 <= 0) {
                    this.game.sound.playTrack(1);
                    this.applyRewards();
                    this.recordBattleResult();
                    this.resetGame();
                    if (leveledUp) {
                        this.game.setScreen((byte) 19);
                        leveledUp = false;
                        break;
                    }
                    this.game.setScreen((byte) 3);
                    leveledUp = false;
                }
                break;
            default:
                break;
        }

        GameCanvas.clearKeys();
    }

    /**
     * Ends the battle for both the win and the loss paths. It restores the heroes' normal sprites,
     * sets gauges to 1000, brings defeated heroes back at 1 hp, clears both status slots, removes
     * the scene from game.fight and starts track 1.
     */
    public final void resetGame() {
        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].loadSprite();
            this.heroes[i].actionGauge = 1000;
            if (this.heroes[i].defeated) {
                this.heroes[i].hp = 1;
                this.heroes[i].defeated = false;
            }

            this.heroes[i].statusEffects[0] = null;
            this.heroes[i].statusEffects[1] = null;
        }

        this.game.fight = null;
        this.game.sound.playTrack(1);
    }

    /**
     * Gives every standing hero other than activeIndex an idle stance: animation 2 when hp is
     * below a third of maxHp, otherwise 0. With maxHp 90 the limit is 30, so hp 29 gives 2 and hp
     * 30 gives 0. Pass -1 to include every hero.
     */
    private void setStances(int activeIndex) {
        for (int i = 0; i < this.heroes.length; ++i) {
            if (!this.heroes[i].defeated && i != activeIndex) {
                if (this.heroes[i].hp < this.heroes[i].maxHp / 3) {
                    this.heroes[i].setAnimation(2);
                } else {
                    this.heroes[i].setAnimation(0);
                }
            }
        }

    }

    /**
     * Animation 1 marks the hero who is choosing or acting; a defeated hero keeps its animation.
     */
    private void setActiveStance(int index) {
        if (this.heroes[index].defeated) {
            return;
        }

        this.heroes[index].setAnimation(1);
    }

    /**
     * Builds the effect for a monster's skill on the heroes. The tier picks how many actors there
     * are and where they sit, and the Skill object takes both arrays. Every actor shares one
     * sprite and image loaded from "/skill/skill_" + skillId.
     */
    private Skill createEnemySkillEffect(int skillId, int skillLevel) {
        Actor[] actors = null;
        Actor[] extraActors = null;
        int hits = Skill.hitsFor(skillId, skillLevel);
        int type = Skill.tierOf(skillId);
        String spriteFile = "/skill/skill_" + skillId + ".sprite";
        Image image = Ui.loadImage("/skill/skill_" + skillId);
        Sprite sprite = new Sprite(spriteFile);

        switch (type) {
            case 0:
                // Tier 0 places all hits on the targeted hero; extraActors is sized to match but
                // left empty.
                actors = new Actor[hits];
                extraActors = new Actor[hits];

                for (int i = 0; i < actors.length; ++i) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[this.activeHero].screenX, this.heroes[this.activeHero].screenY);
                    actors[i] = actor;
                }
                break;
            case 1:
                // Tier 1 uses one actor at hero 0's position, 5 pixels higher.
                actors = new Actor[1];
                extraActors = new Actor[1];

                for (int i = 0; i < actors.length; ++i) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[0].screenX, this.heroes[0].screenY - 5);
                    actors[i] = actor;
                }
                break;
            case 2:
                // With fewer than two hits the effect lands on the targeted hero alone; otherwise
                // one actor sits on each hero by index.
                actors = new Actor[hits];
                extraActors = new Actor[hits];
                if (hits < 2) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[this.activeHero].screenX, this.heroes[this.activeHero].screenY);
                    actors[0] = actor;
                    break;
                }

                for (int i = 0; i < this.heroes.length; ++i) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[i].screenX, this.heroes[i].screenY);
                    actors[i] = actor;
                }
                break;
            case 3:
                actors = new Actor[hits];
                extraActors = new Actor[hits];
                if (hits < 2) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[this.activeHero].screenX, this.heroes[this.activeHero].screenY);
                    actors[0] = actor;
                    break;
                }

                for (int i = 0; i < this.heroes.length; ++i) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[i].screenX, this.heroes[i].screenY);
                    actors[i] = actor;
                }
                break;
            case 4:
                actors = new Actor[hits];
                extraActors = new Actor[hits];
                if (hits >= 2) {
                    for (int i = 0; i < this.heroes.length; ++i) {
                        Actor actor = new Actor();
                        actor.setSprite(sprite, image);
                        actor.setPosition(this.heroes[i].screenX, this.heroes[i].screenY);
                        actors[i] = actor;
                    }
                } else {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[this.activeHero].screenX, this.heroes[this.activeHero].screenY);
                    actors[0] = actor;
                }

                // Skill 19 adds a second layer of actors playing animation 1. In the single-hit
                // case this layer sits at monsters[targetIndex], which during the enemy turn is
                // the acting monster.
                if (skillId == 19) {
                    if (hits < 2) {
                        Actor actor = new Actor();
                        actor.setSprite(sprite, image);
                        actor.setPosition(this.monsters[this.targetIndex].x, this.monsters[this.targetIndex].y);
                        actor.setAnimation(1);
                        extraActors[0] = actor;
                        break;
                    }

                    for (int i = 0; i < this.heroes.length; ++i) {
                        Actor actor = new Actor();
                        actor.setSprite(sprite, image);
                        actor.setPosition(this.heroes[i].screenX, this.heroes[i].screenY);
                        actor.setAnimation(1);
                        extraActors[i] = actor;
                    }
                }
                break;
            // Tier 5 fills only slot 0, placed 20 pixels left of and 5 above the third small
            // monster position; the other slots stay null.
            case 5: {
                actors = new Actor[hits];
                extraActors = new Actor[hits];
                Actor actor = new Actor();
                actor.setSprite(sprite, image);
                actor.setPosition(smallPositions[2][0] - 20, smallPositions[2][1] - 5);
                actors[0] = actor;
                break;
            }
            default:
                break;
        }

        return new Skill(skillId, skillLevel, actors, extraActors);
    }

    /**
     * Builds the effect for a hero's skill. It mirrors createEnemySkillEffect but places actors on
     * the monster side for tiers 0, 1 and 4 and on the heroes for the ally tiers 2 and 3. targets
     * is read only by tier 0; tier 4 uses this.monsters directly.
     */
    private Skill createSkillEffect(int skillId, int skillLevel, Monster[] targets) {
        Actor[] actors = null;
        Actor[] extraActors = null;
        int hits = Skill.hitsFor(skillId, skillLevel);
        int type = Skill.tierOf(skillId);
        String spriteFile = "/skill/skill_" + skillId + ".sprite";
        Image image = Ui.loadImage("/skill/skill_" + skillId);
        Sprite sprite = new Sprite(spriteFile);

        switch (type) {
            case 0:
                actors = new Actor[hits];
                extraActors = new Actor[hits];

                for (int i = 0; i < actors.length; ++i) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(targets[this.targetIndex].x, targets[this.targetIndex].y);
                    // For skills 2, 4 and 6 the animation cycles with level: levels 1, 2 and 3
                    // play animations 0, 1 and 2, and level 4 starts over at 0.
                    switch (skillId) {
                        case 2:
                        case 4:
                        case 6:
                            switch ((skillLevel - 1) % 3) {
                                case 0:
                                    actor.setAnimation(0);
                                    break;
                                case 1:
                                    actor.setAnimation(1);
                                    break;
                                default:
                                    actor.setAnimation(2);
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    actors[i] = actor;
                }

                // Skill 6 adds a matching set of actors playing animation 3 on the same target.
                if (skillId == 6) {
                    for (int i = 0; i < extraActors.length; ++i) {
                        Actor actor = new Actor();
                        actor.setSprite(sprite, image);
                        actor.setAnimation(3);
                        actor.setPosition(targets[this.targetIndex].x, targets[this.targetIndex].y);
                        extraActors[i] = actor;
                    }
                }
                break;
            case 1:
                actors = new Actor[1];
                extraActors = new Actor[1];

                for (int i = 0; i < actors.length; ++i) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    // Tier 1 hits every monster with one actor near the third small monster
                    // position, whatever the formation.
                    actor.setPosition(smallPositions[2][0] - 20, smallPositions[2][1] - 5);
                    actors[i] = actor;
                }
                break;
            case 2:
                actors = new Actor[hits];
                extraActors = new Actor[hits];
                if (hits < 2) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    // For tiers 2 and 3, targetIndex holds a hero index, chosen in step 3.
                    actor.setPosition(this.heroes[this.targetIndex].screenX, this.heroes[this.targetIndex].screenY);
                    actors[0] = actor;
                    break;
                }

                for (int i = 0; i < this.heroes.length; ++i) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[i].screenX, this.heroes[i].screenY);
                    actors[i] = actor;
                }
                break;
            case 3:
                actors = new Actor[hits];
                extraActors = new Actor[hits];
                if (hits < 2) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[this.targetIndex].screenX, this.heroes[this.targetIndex].screenY);
                    actors[0] = actor;
                    break;
                }

                for (int i = 0; i < this.heroes.length; ++i) {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.heroes[i].screenX, this.heroes[i].screenY);
                    actors[i] = actor;
                }
                break;
            case 4:
                // An area version has one actor per monster, so the arrays follow monsters.length
                // rather than the hit count; a single hit uses hits slots and fills only slot 0.
                actors = new Actor[hits < 2 ? hits : this.monsters.length];
                extraActors = new Actor[actors.length];
                if (hits >= 2) {
                    for (int i = 0; i < this.monsters.length; ++i) {
                        Actor actor = new Actor();
                        actor.setSprite(sprite, image);
                        actor.setPosition(this.monsters[i].x, this.monsters[i].y);
                        actors[i] = actor;
                    }
                } else {
                    Actor actor = new Actor();
                    actor.setSprite(sprite, image);
                    actor.setPosition(this.monsters[this.targetIndex].x, this.monsters[this.targetIndex].y);
                    actors[0] = actor;
                }

                if (skillId == 19) {
                    if (hits < 2) {
                        Actor actor = new Actor();
                        actor.setSprite(sprite, image);
                        actor.setPosition(this.monsters[this.targetIndex].x, this.monsters[this.targetIndex].y);
                        actor.setAnimation(1);
                        extraActors[0] = actor;
                        break;
                    }

                    for (int i = 0; i < this.monsters.length; ++i) {
                        Actor actor = new Actor();
                        actor.setSprite(sprite, image);
                        actor.setPosition(this.monsters[i].x, this.monsters[i].y);
                        actor.setAnimation(1);
                        extraActors[i] = actor;
                    }
                }
                break;
            case 5: {
                actors = new Actor[hits];
                extraActors = new Actor[hits];
                Actor actor = new Actor();
                actor.setSprite(sprite, image);
                actor.setPosition(smallPositions[2][0] - 20, smallPositions[2][1] - 5);
                actors[0] = actor;
                break;
            }
            default:
                break;
        }

        return new Skill(skillId, skillLevel, actors, extraActors);
    }

    /**
     * Runs the heroes' side of a turn. It hands the turn to the monsters once no standing hero has
     * a full gauge; otherwise it either plays automatically or advances the menu by one step for
     * the keys pressed this frame. Step 4 ticks both sides until their actions lower the gauges.
     */
    private void handleTurnInput() {
        boolean heroesDone = true;
        for (int i = 0; i < this.heroes.length; ++i) {
            Hero hero = this.heroes[i];
            if (hero != null && !hero.defeated && hero.actionGauge >= 1000) {
                heroesDone = false;
                break;
            }
        }

        // The hand-over mirrors the enemy side: monster gauges are refilled, statuses applied and
        // every hero's stance reset.
        if (heroesDone) {
            this.enemyTurn = true;
            this.actionStep = 0;
            this.activeHero = 0;
            this.menuSelection = 0;
            this.targetIndex = 0;
            this.skillType = 0;

            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] != null && !this.monsters[i].defeated) {
                    this.monsters[i].actionGauge = 1000;
                    this.monsters[i].applyStatus(this);
                }
            }

            this.setStances(-1);
            return;
        }

        if (this.autoBattle) {
            if (this.actionStep == 0) {
                // Hero 0 acts if its gauge is still full, otherwise hero 1.
                this.activeHero = (byte) (this.heroes[0].actionGauge < 1000 ? 1 : 0);
                this.actionStep = 1;
            } else if (this.actionStep == 1) {
                // The auto target is always the lowest-indexed monster still standing.
                for (int i = 0; i < this.monsters.length; ++i) {
                    if (!this.monsters[i].defeated) {
                        this.targetIndex = (byte) i;
                        break;
                    }
                }

                // Hero 0 makes a plain attack with no effect object; hero 1 acts through the skill
                // in its current skillSlot.
                if (this.activeHero == 0) {
                    this.actionStep = 4;
                    this.frameCount = 0;
                    this.heroes[this.activeHero].actionState = 1;
                    this.monsters[this.targetIndex].actionState = 2;
                    this.hideCursor();
                } else {
                    this.actionStep = 4;
                    this.frameCount = 0;
                    this.heroes[this.activeHero].actionState = 1;
                    this.monsters[this.targetIndex].actionState = 2;
                    this.heroes[this.activeHero].skillEffect = this.createSkillEffect(
                            this.heroes[this.activeHero].skillIds[this.heroes[this.activeHero].skillSlot],
                            this.heroes[this.activeHero].skillLevels[this.heroes[this.activeHero].skillSlot],
                            this.monsters);
                }
            } else if (this.actionStep == 4) {
                for (int i = 0; i < this.heroes.length; ++i) {
                    if (!this.heroes[i].defeated) {
                        this.heroes[i].attackMonsters(this.monsters, this);
                    }
                }

                for (int i = 0; i < this.monsters.length; ++i) {
                    if (!this.monsters[i].defeated) {
                        this.monsters[i].attackHeroes(this.heroes, this);
                    }
                }
            }

            this.hideCursor();
            return;
        }

        switch (this.actionStep) {
            case 0:
                // Up or down switches between the two heroes, skipping a defeated one; fire opens
                // the command menu only for a hero whose gauge is still full.
                if (!GameCanvas.upKey && !GameCanvas.downKey) {
                    if (GameCanvas.fireKey) {
                        if (this.heroes[this.activeHero].actionGauge >= 1000) {
                            this.actionStep = 1;
                            this.moveCursorToMenu();
                            this.menuSelection = 0;
                        } else {
                            this.showMessage("已经完成行动~");
                        }
                    }
                } else {
                    this.activeHero = (byte) (this.activeHero == 0 ? 1 : 0);
                    if (this.heroes[this.activeHero].defeated) {
                        this.activeHero = (byte) (this.activeHero == 0 ? 1 : 0);
                    }

                    this.moveCursorToHero();
                }

                // Stances and cursor are refreshed every frame of this step, including frames with
                // no key pressed.
                this.setStances(this.activeHero);
                this.setActiveStance(this.activeHero);
                this.moveCursorToHero();
                break;
            case 1:
                if (GameCanvas.leftKey) {
                    // The post-decrement compares the old value, so 2 becomes 1 while 0 wraps to
                    // 3. The right key below wraps 3 to 0 the same way.
                    this.menuSelection = this.menuSelection-- > 0 ? this.menuSelection : 3;
                } else if (GameCanvas.rightKey) {
                    this.menuSelection = this.menuSelection++ < 3 ? this.menuSelection : 0;
                } else if (!GameCanvas.fireKey && !GameCanvas.softKeyLeft) {
                    if (GameCanvas.softKeyRight) {
                        this.moveCursorToHero();
                        this.actionStep = 0;
                        this.menuSelection = 0;
                        return;
                    }
                } else {
                    if (this.menuSelection == 3 && this.noEscape) {
                        this.showMessage("此战不可退缩！");
                        GameCanvas.clearKeys();
                        return;
                    }

                    this.actionStep = 2;
                    if (this.menuSelection == 1) {
                        // Skill rows are 1-based, so the list opens on slot 1.
                        this.targetIndex = 1;
                    }
                }

                this.setStances(this.activeHero);
                this.setActiveStance(this.activeHero);
                this.moveCursorToMenu();
                break;
            case 2:
                switch (this.menuSelection) {
                    case 0:
                        // A plain attack needs no submenu and goes straight to choosing a monster.
                        // nextAliveTarget starts from index 0, so with several monsters standing
                        // the first pick is index 1.
                        this.actionStep = 3;
                        this.nextAliveTarget();
                        this.moveCursorToMonster();
                        break;
                    case 1:
                        // Up and down wrap within slots 1 to skillCount: moving up from 1 goes to
                        // the last skill.
                        if (GameCanvas.upKey) {
                            this.targetIndex = (byte) (this.targetIndex-- > 1 ? this.targetIndex
                                    : this.heroes[this.activeHero].skillCount());
                            break;
                        }
                        if (GameCanvas.downKey) {
                            this.targetIndex = this.targetIndex++ < this.heroes[this.activeHero].skillCount()
                                    ? this.targetIndex : 1;
                            break;
                        }
                        if (GameCanvas.fireKey) {
                            // The mp cost is checked before the tier is read. The hero's mp is not
                            // changed here, which leaves any spending to the action itself.
                            if (this.heroes[this.activeHero].mp >= Skill.mpCostFor(
                                    this.heroes[this.activeHero].skillIds[this.targetIndex],
                                    this.heroes[this.activeHero].skillLevels[this.targetIndex])) {
                                this.skillType = (byte) Skill.tierOf(this.heroes[this.activeHero].skillIds[this.targetIndex]);
                                switch (this.skillType) {
                                    case 0:
                                    case 4:
                                        this.actionStep = 3;
                                        // The chosen slot is stored in skillSlot before
                                        // targetIndex is reused as the target.
                                        this.heroes[this.activeHero].skillSlot = this.targetIndex;
                                        this.targetIndex = 0;
                                        this.nextAliveTarget();
                                        this.moveCursorToMonster();
                                        break;
                                    case 1:
                                        // Tier 1 needs no target: every standing monster is marked
                                        // and the action starts at once.
                                        this.actionStep = 4;
                                        this.frameCount = 0;
                                        this.heroes[this.activeHero].actionState = 1;
                                        this.heroes[this.activeHero].skillSlot = this.targetIndex;

                                        for (int i = 0; i < this.monsters.length; ++i) {
                                            if (!this.monsters[i].defeated) {
                                                this.monsters[i].actionState = 2;
                                            }
                                        }

                                        this.heroes[this.activeHero].skillEffect = this.createSkillEffect(
                                                this.heroes[this.activeHero].skillIds[this.heroes[this.activeHero].skillSlot],
                                                this.heroes[this.activeHero].skillLevels[this.heroes[this.activeHero].skillSlot],
                                                this.monsters);
                                        this.hideCursor();
                                        break;
                                    case 2:
                                    case 3:
                                        // Ally tiers start target selection on hero 0.
                                        this.actionStep = 3;
                                        this.heroes[this.activeHero].skillSlot = this.targetIndex;
                                        this.targetIndex = 0;
                                        this.moveCursorToTargetHero();
                                        break;
                                    case 5: {
                                        // a combined skill needs both heroes alive and ready
                                        boolean ready = true;
                                        for (int i = 0; i < this.heroes.length; ++i) {
                                            if (this.heroes[i].defeated) {
                                                ready = false;
                                                break;
                                            }

                                            if (this.heroes[i].actionGauge < 1000) {
                                                ready = false;
                                                break;
                                            }
                                        }

                                        if (ready) {
                                            this.actionStep = 4;
                                            this.frameCount = 0;
                                            // A combined skill gives the acting hero state 7 and
                                            // the partner state 8; 1 − activeHero names the other
                                            // of the two heroes.
                                            this.heroes[this.activeHero].actionState = 7;
                                            this.heroes[1 - this.activeHero].actionState = 8;
                                            this.heroes[this.activeHero].skillSlot = this.targetIndex;

                                            for (int i = 0; i < this.monsters.length; ++i) {
                                                if (!this.monsters[i].defeated) {
                                                    this.monsters[i].actionState = 2;
                                                }
                                            }

                                            this.heroes[this.activeHero].skillEffect = this.createSkillEffect(
                                                    this.heroes[this.activeHero].skillIds[this.heroes[this.activeHero].skillSlot],
                                                    this.heroes[this.activeHero].skillLevels[this.heroes[this.activeHero].skillSlot],
                                                    this.monsters);
                                        } else {
                                            this.showMessage("条件不足~");
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }

                            // Reached only when the mp check fails, since every tier branch ends
                            // with break.
                            this.showMessage("魔法值不足");
                            break;
                        }
                        // Backing out clears skillSlot so a later plain attack does not use the
                        // skill left in it.
                        if (GameCanvas.softKeyRight) {
                            this.heroes[this.activeHero].skillSlot = 0;
                            this.actionStep = 1;
                            this.targetIndex = 0;
                            this.moveCursorToMenu();
                        }
                        break;
                    case 2:
                        // Up and down wrap over the item list; confirming keeps the item and moves
                        // to choosing a hero.
                        if (this.battleItems.length > 0) {
                            if (GameCanvas.upKey) {
                                this.targetIndex = (byte) (this.targetIndex-- > 0 ? this.targetIndex
                                        : this.battleItems.length - 1);
                            } else if (GameCanvas.downKey) {
                                this.targetIndex = this.targetIndex++ < this.battleItems.length - 1
                                        ? this.targetIndex : 0;
                            } else if (GameCanvas.fireKey) {
                                this.selectedItem = this.battleItems[this.targetIndex];
                                this.actionStep = 3;
                                this.targetIndex = 0;
                                // For tier 4 items the target starts on the first defeated hero,
                                // and stays on hero 0 if none is down.
                                if (this.selectedItem.tier == 4) {
                                    for (int i = 0; i < this.heroes.length; ++i) {
                                        if (this.heroes[i].defeated) {
                                            this.targetIndex = (byte) i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (GameCanvas.softKeyRight) {
                            this.selectedItem = null;
                            this.actionStep = 1;
                            this.targetIndex = 0;
                            this.moveCursorToMenu();
                        }
                        break;
                    // Option 3 acts straight away: the acting hero takes state 9 or 10 at random,
                    // the partner and every monster take state 3.
                    case 3:
                        if (Ui.randomRange(0, 1) == 1) {
                            this.heroes[this.activeHero].actionState = 9;
                        } else {
                            this.heroes[this.activeHero].actionState = 10;
                        }

                        this.heroes[1 - this.activeHero].actionState = 3;

                        for (int i = 0; i < this.monsters.length; ++i) {
                            this.monsters[i].actionState = 3;
                        }

                        this.actionStep = 4;
                        this.frameCount = 0;
                        break;
                    default:
                        break;
                }

                this.setStances(this.activeHero);
                this.setActiveStance(this.activeHero);
                break;
            case 3:
                switch (this.menuSelection) {
                    case 0:
                        // Up or right picks the previous standing monster, down or left the next;
                        // for menuSelection 0 skillType is 0 here, so only the monster cases
                        // apply.
                        if (!GameCanvas.upKey && !GameCanvas.rightKey) {
                            if (!GameCanvas.downKey && !GameCanvas.leftKey) {
                                if (GameCanvas.fireKey) {
                                    // Hero 0 attacks without an effect object, while hero 1 builds
                                    // one from skill slot 0, which holds its plain attack.
                                    if (this.activeHero == 0) {
                                        this.actionStep = 4;
                                        this.frameCount = 0;
                                        this.heroes[this.activeHero].skillSlot = 0;
                                        this.heroes[this.activeHero].actionState = 1;
                                        this.monsters[this.targetIndex].actionState = 2;
                                        this.hideCursor();
                                    } else {
                                        this.actionStep = 4;
                                        this.frameCount = 0;
                                        this.heroes[this.activeHero].skillSlot = 0;
                                        this.heroes[this.activeHero].actionState = 1;
                                        this.monsters[this.targetIndex].actionState = 2;
                                        this.heroes[this.activeHero].skillEffect = this.createSkillEffect(
                                                this.heroes[this.activeHero].skillIds[this.heroes[this.activeHero].skillSlot],
                                                this.heroes[this.activeHero].skillLevels[this.heroes[this.activeHero].skillSlot],
                                                this.monsters);
                                        this.hideCursor();
                                    }
                                } else if (GameCanvas.softKeyRight) {
                                    this.actionStep = 1;
                                    this.heroes[this.activeHero].skillSlot = 0;
                                    this.moveCursorToMenu();
                                }
                            } else {
                                switch (this.skillType) {
                                    case 0:
                                    case 4:
                                        this.nextAliveTarget();
                                        break;
                                    case 2:
                                    case 3:
                                        this.targetIndex = this.targetIndex++ < this.heroes.length - 1
                                                ? this.targetIndex : 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            switch (this.skillType) {
                                case 0:
                                case 4:
                                    this.prevAliveTarget();
                                    break;
                                case 2:
                                case 3:
                                    this.targetIndex = (byte) (this.targetIndex-- > 0 ? this.targetIndex
                                            : this.heroes.length - 1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        this.moveCursorToMonster();
                        break;
                    case 1:
                        if (!GameCanvas.upKey && !GameCanvas.rightKey) {
                            if (!GameCanvas.downKey && !GameCanvas.leftKey) {
                                // Confirming builds the effect from the stored skillSlot, then
                                // marks the actors by tier.
                                if (GameCanvas.fireKey) {
                                    this.actionStep = 4;
                                    this.frameCount = 0;
                                    this.heroes[this.activeHero].skillEffect = this.createSkillEffect(
                                            this.heroes[this.activeHero].skillIds[this.heroes[this.activeHero].skillSlot],
                                            this.heroes[this.activeHero].skillLevels[this.heroes[this.activeHero].skillSlot],
                                            this.monsters);
                                    switch (this.skillType) {
                                        case 0:
                                        case 4:
                                            this.heroes[this.activeHero].actionState = 1;
                                            this.monsters[this.targetIndex].actionState = 2;
                                            break;
                                        case 2:
                                        case 3:
                                            // A hero aiming an ally skill at itself takes state 6
                                            // and the partner 3; aimed at the partner the pair
                                            // take 4 and 5. Monsters take 3 either way.
                                            if (this.activeHero == this.targetIndex) {
                                                this.heroes[this.activeHero].actionState = 6;
                                                this.heroes[1 - this.activeHero].actionState = 3;
                                            } else {
                                                this.heroes[this.activeHero].actionState = 4;
                                                this.heroes[1 - this.activeHero].actionState = 5;
                                            }

                                            for (int i = 0; i < this.monsters.length; ++i) {
                                                Monster monster = this.monsters[i];
                                                if (monster != null && !monster.defeated) {
                                                    monster.actionState = 3;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    this.hideCursor();
                                } else if (GameCanvas.softKeyRight) {
                                    this.actionStep = 1;
                                    this.selectedItem = null;
                                    this.moveCursorToMenu();
                                }
                            } else {
                                switch (this.skillType) {
                                    case 0:
                                    case 4:
                                        this.nextAliveTarget();
                                        break;
                                    case 2:
                                    case 3:
                                        this.targetIndex = this.targetIndex++ < this.heroes.length - 1
                                                ? this.targetIndex : 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            switch (this.skillType) {
                                case 0:
                                case 4:
                                    this.prevAliveTarget();
                                    break;
                                case 2:
                                case 3:
                                    this.targetIndex = (byte) (this.targetIndex-- > 0 ? this.targetIndex
                                            : this.heroes.length - 1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The pointer follows a monster for tiers 0 and 4 and a hero for tiers 2
                        // and 3; other tiers leave it where it is.
                        if (this.skillType != 0 && this.skillType != 4) {
                            if (this.skillType != 2 && this.skillType != 3) {
                                break;
                            }
                            this.moveCursorToTargetHero();
                            break;
                        }
                        this.moveCursorToMonster();
                        break;
                    case 2:
                        if (!GameCanvas.upKey && !GameCanvas.downKey) {
                            if (GameCanvas.fireKey) {
                                // Item types 32 and 33 need a matching status in slot 1 of the
                                // target, kind 0 and kind 1 respectively. Without it a message is
                                // shown and selection goes on.
                                if (this.selectedItem.type == 32) {
                                    if (this.heroes[this.targetIndex].statusEffects[1] == null
                                            || this.heroes[this.targetIndex].statusEffects[1].kind != 0) {
                                        this.showMessage("没有中毒！");
                                        return;
                                    }
                                } else if (this.selectedItem.type == 33
                                        && (this.heroes[this.targetIndex].statusEffects[1] == null
                                        || this.heroes[this.targetIndex].statusEffects[1].kind != 1)) {
                                    this.showMessage("没有沉睡！");
                                    return;
                                }

                                // Every item use plays the skill 9 animation on the target hero.
                                this.itemEffect = new Actor();
                                Sprite sprite = new Sprite("/skill/skill_9.sprite");
                                Image image = Ui.loadImage("/skill/skill_9");
                                this.itemEffect.setSprite(sprite, image);
                                this.itemEffect.setPosition(this.heroes[this.targetIndex].screenX,
                                        this.heroes[this.targetIndex].screenY);

                                for (int i = 0; i < this.monsters.length; ++i) {
                                    this.monsters[i].actionState = 3;
                                }

                                // The target takes state 12 and the user 11; if they are the same
                                // hero, the user's state is the one that remains.
                                this.heroes[this.targetIndex].actionState = 12;
                                this.heroes[this.activeHero].actionState = 11;
                                this.actionStep = 4;
                                this.frameCount = 0;
                            } else if (GameCanvas.softKeyRight) {
                                this.actionStep = 1;
                                this.targetIndex = 0;
                                this.selectedItem = null;
                                this.moveCursorToMenu();
                            }
                        } else {
                            this.targetIndex = (byte) (this.targetIndex-- > 0 ? this.targetIndex
                                    : this.heroes.length - 1);
                        }

                        this.moveCursorToTargetHero();
                        break;
                    default:
                        break;
                }

                this.setStances(this.activeHero);
                this.setActiveStance(this.activeHero);
                break;
            case 4:
                // The chosen action plays out over several frames; gauges fall inside these calls,
                // which lets the check at the top end the turn.
                for (int i = 0; i < this.heroes.length; ++i) {
                    if (!this.heroes[i].defeated) {
                        this.heroes[i].attackMonsters(this.monsters, this);
                    }
                }

                for (int i = 0; i < this.monsters.length; ++i) {
                    if (!this.monsters[i].defeated) {
                        this.monsters[i].attackHeroes(this.heroes, this);
                    }
                }

                this.hideCursor();
                break;
            default:
                break;
        }

        // Key 0 starts auto-battle only when no action is playing, and drops any half-made choice
        // so the automatic steps start clean.
        if (!this.autoBattle && this.actionStep != 4 && GameCanvas.key0) {
            this.autoBattle = true;
            this.activeHero = (byte) (this.heroes[0].actionGauge < 1000 ? 1 : 0);
            this.targetIndex = 0;
            this.menuSelection = 0;
            this.actionStep = 0;
            this.selectedItem = null;
            GameCanvas.clearKeys();
        }
    }

    /**
     * Steps targetIndex backward with wrap until it lands on a standing monster. At least one must
     * be standing or this loops for ever; the victory check in update keeps that true while
     * targets are chosen.
     */
    private void prevAliveTarget() {
        do {
            this.targetIndex = (byte) (this.targetIndex-- > 0 ? this.targetIndex : this.monsters.length - 1);
        } while (this.monsters[this.targetIndex].defeated);

    }

    /**
     * The forward counterpart of prevAliveTarget, with the same need for a standing monster. With
     * three monsters and index 1 defeated, starting at 0 it moves to 2.
     */
    private void nextAliveTarget() {
        do {
            this.targetIndex = this.targetIndex++ < this.monsters.length - 1 ? this.targetIndex : 0;
        } while (this.monsters[this.targetIndex].defeated);

    }

    /**
     * Counts every monster of the battle toward an unfinished quest by kind, then lets the quest
     * sync and check completion.
     */
    private void recordBattleResult() {
        if (this.player.quest != null && !this.player.quest.completed) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] != null) {
                    this.player.quest.addProgress(this.monsters[i].kind);
                }
            }

            this.player.quest.syncProgress();
            this.player.quest.checkCompleted();
        }
    }

    /**
     * Closes one side's action round and prepares the next. It resets both heroes, reports the
     * total damage or healing, and marks monsters that played their animation 4 as defeated while
     * returning the others to idle. Monsters are put back in their formation slots and the menu
     * state is reset; the next hero is the first whose gauge is still full.
     */
    public final void nextTurn() {
        this.heroes[0].reset();
        this.heroes[1].reset();
        // Zero shows nothing, so a round without hits or heals adds no message.
        if (this.totalDamage > 0) {
            this.showMessage("总伤害" + this.totalDamage);
        } else if (this.totalDamage < 0) {
            this.showMessage("总治疗" + Math.abs(this.totalDamage));
        }

        this.totalDamage = 0;

        for (int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].animIndex == 4) {
                this.monsters[i].defeated = true;
            } else {
                this.monsters[i].setAnimation(0);
            }

            this.monsters[i].actionState = 0;
            // Defeated monsters are also marked alive; drawing and targeting check defeated, not
            // this flag.
            this.monsters[i].alive = true;
            switch (this.formation) {
                case 0:
                    this.monsters[i].setPosition(smallPositions[i][0], smallPositions[i][1]);
                    break;
                case 1:
                    this.monsters[i].setPosition(largePositions[i][0], largePositions[i][1]);
                    break;
                case 2:
                    this.monsters[i].setPosition(bossPositions[i][0], bossPositions[i][1]);
                    break;
                default:
                    break;
            }
        }

        this.menuSelection = 0;
        this.targetIndex = 0;
        this.skillType = 0;
        // Hero 0 goes first unless it has already acted this turn.
        this.activeHero = (byte) (this.heroes[0].actionGauge < 1000 ? 1 : 0);
        this.actionStep = 0;
        this.selectedItem = null;
        // The equipment list is read again, since items may have been used up during the round.
        this.battleItems = this.game.getEquipment();
        this.moveCursorToHero();
    }

    private void moveCursorToMonster() {
        if (GameCanvas.verifyChecksum0()) {
            return;
        }

        // The pointer sits 5 pixels left of and 30 above the target, the same offsets the hero
        // cursor methods use.
        this.cursorX = this.monsters[this.targetIndex].x - 5;
        this.cursorY = this.monsters[this.targetIndex].y - 30;
    }

    private void moveCursorToHero() {
        this.cursorX = this.heroes[this.activeHero].screenX - 5;
        this.cursorY = this.heroes[this.activeHero].screenY - 30;
    }

    private void moveCursorToTargetHero() {
        this.cursorX = this.heroes[this.targetIndex].screenX - 5;
        this.cursorY = this.heroes[this.targetIndex].screenY - 30;
    }

    private void moveCursorToMenu() {
        // Menu columns are 41 pixels apart, so option 3 sits at x 203.
        this.cursorX = 80 + this.menuSelection * 41;
        this.cursorY = 260;
        // Clearing skillType here is what makes a plain attack chosen from the menu run as tier 0.
        this.skillType = 0;
    }

    private void hideCursor() {
        this.cursorX = -10;
        this.cursorY = -10;
    }

    /**
     * A new message replaces any one still showing and restarts the 8-frame count, which also
     * holds update for those frames.
     */
    public final void showMessage(String text) {
        this.messageText = text;
        this.messageTimer = 8;
    }

    /**
     * Queues a floating number that starts at x, y with a 10-pixel upward offset; drawFloatTexts
     * animates it and drops it when finished.
     */
    public final void addNumberEffect(int type, int value, int x, int y) {
        if (GameCanvas.verifyChecksum1()) {
            return;
        }
        NumberDrawer effect = new NumberDrawer(type, value);
        effect.setOffset(0, -10);
        effect.setPosition(x, y);
        this.floatEffects.addElement(effect);
    }

    /**
     * Queues a hit marker with no value at x, y, started at once with type -1.
     */
    public final void addHitEffect(int x, int y) {
        NumberDrawer effect = new NumberDrawer();
        effect.setOffset(0, -10);
        effect.setPosition(x, y);
        effect.start(-1, x, y, 0);
        this.floatEffects.addElement(effect);
    }

    /**
     * Returns the image path for a monster kind, or null for kinds outside 0–20. Kinds 0 to 11 run
     * through four families in order, so kind 6 gives "/spx/spr_2_1". This pairs with
     * getSpriteFile, which returns "/spx/spr_2.sprite" for the same kind.
     */
    public static String getSpxPath(int kind) {
        switch (kind) {
            case 0:
                return "/spx/spr_0_0";
            case 1:
                return "/spx/spr_1_0";
            case 2:
                return "/spx/spr_2_0";
            case 3:
                return "/spx/spr_3_0";
            case 4:
                return "/spx/spr_0_1";
            case 5:
                return "/spx/spr_1_1";
            case 6:
                return "/spx/spr_2_1";
            case 7:
                return "/spx/spr_3_1";
            case 8:
                return "/spx/spr_0_2";
            case 9:
                return "/spx/spr_1_2";
            case 10:
                return "/spx/spr_2_2";
            case 11:
                return "/spx/spr_3_2";
            case 12:
                return "/spx/spr_0_3";
            case 13:
                return "/spx/spr_0_4";
            case 14:
                return "/spx/spr_5_0";
            case 15:
                return "/spx/spr_4_0";
            case 16:
                return "/spx/spr_5_1";
            case 17:
                return "/spx/spr_4_1";
            case 18:
                return "/spx/spr_6_0";
            case 19:
                return "/spx/spr_7_0";
            case 20:
                return "/spx/spr_8_0";
            default:
                return null;
        }
    }

    /**
     * Returns the animation data for a monster kind, shared by every kind in the same family, or
     * null for kinds outside 0–20. Kinds that share a file differ only in the image chosen by
     * getSpxPath.
     */
    public static String getSpriteFile(int kind) {
        switch (kind) {
            case 0:
            case 4:
            case 8:
            case 12:
            case 13:
                return "/spx/spr_0.sprite";
            case 1:
            case 5:
            case 9:
                return "/spx/spr_1.sprite";
            case 2:
            case 6:
            case 10:
                return "/spx/spr_2.sprite";
            case 3:
            case 7:
            case 11:
                return "/spx/spr_3.sprite";
            case 14:
            case 16:
                return "/spx/spr_5.sprite";
            case 15:
            case 17:
                return "/spx/spr_4.sprite";
            case 18:
                return "/spx/spr_6.sprite";
            case 19:
                return "/spx/spr_7.sprite";
            case 20:
                return "/spx/spr_8.sprite";
            default:
                return null;
        }
    }
}
