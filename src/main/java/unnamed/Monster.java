package unnamed;

import javax.microedition.lcdui.Graphics;

// 战斗中的怪物
public final class Monster extends Actor {

    /**
     * Kinds 0..13 take lane 0, 14..17 lane 1 and 18..20 lane 2, so kinds 16 and 17 share lane 1
     * with the big monsters.
     */
    public int kind;             // 种类 0..20（16..20为头目）
    public int lane;             // 站位表：0小怪，1大怪，2单个头目
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int damageRate;       // 受到伤害的百分比
    public int agility;          // 闪避
    public int actionGauge;      // >=1000 可以行动
    public int actionState;      // 1 自己行动，2 被攻击，3 旁观
    public int[] skillIds;       // 技能号+1
    public int[] skillLevels;
    public Skill skillEffect;
    public StatusIcon[] statusEffects = new StatusIcon[2];
    public int[] drops;
    public int[] dropRates;
    private int exp;

    // 每种怪物：生命%，攻击%，防御，敏捷，伤害率，经验
    private static final int[][] stats = {
            {100, 100, 2, 3, 100, 6}, {120, 110, 3, 6, 100, 7}, {110, 110, 3, 5, 100, 8}, {130, 115, 5, 6, 100, 9},
            {120, 120, 4, 8, 100, 9}, {140, 120, 6, 8, 90, 10}, {130, 120, 5, 9, 100, 11}, {140, 125, 6, 10, 100, 12},
            {150, 120, 8, 8, 90, 12}, {140, 125, 6, 12, 100, 14}, {150, 125, 8, 12, 100, 15}, {160, 130, 9, 10, 90, 16},
            {170, 125, 10, 10, 100, 15}, {170, 130, 10, 12, 100, 18}, {220, 140, 12, 10, 90, 25}, {240, 145, 14, 12, 90, 28},
            {450, 130, 10, 10, 100, 70}, {450, 125, 6, 8, 100, 60}, {500, 130, 10, 12, 100, 80},
            {550, 135, 12, 14, 90, 90}, {650, 140, 15, 16, 80, 99}};
    // 技能号（只用10..16，19睡眠，20中毒）
    private static final int[][] skills = {{}, {}, {10}, {14}, {12}, {19}, {20}, {11}, {10, 12}, {15, 19}, {13, 20},
            {11, 14}, {10, 12}, {11, 16}, {14, 16}, {11, 14}, {14, 16}, {11, 14}, {14, 16, 19}, {13, 16, 20},
            {14, 16, 19, 20}};
    // 掉落物品及几率%（含任务物品，62..65为银两）
    private static final int[][] dropTable = {{46, 24}, {47, 62}, {48, 27}, {49, 62}, {50, 24}, {51, 63}, {52, 25},
            {54, 63}, {53, 28}, {55, 26}, {57, 41}, {41, 42}, {58, 64}, {43, 59}, {60, 64}, {61, 65}, {64, 29},
            {63, 30}, {64, 26}, {65, 29}, {65, 31}};
    private static final int[][] rateTable = {{30, 20}, {25, 20}, {30, 15}, {15, 25}, {30, 15}, {35, 10}, {35, 15},
            {35, 10}, {15, 15}, {35, 10}, {10, 30}, {30, 5}, {20, 10}, {5, 10}, {40, 10}, {40, 5}, {50, 50},
            {60, 40}, {60, 40}, {60, 40}, {60, 40}};
    // 头目16..20的等级
    private static final int[] bossLevels = {13, 8, 17, 24, 34};

    public Monster(int kind, Hero[] heroes, Camera player) {
        this.kind = kind;
        this.lane = kind < 14 ? 0 : kind < 18 ? 1 : 2;
        int map = player.getMapId();
        // Kinds 16..20 index bossLevels by kind - 16. The rest scale with the map: map 9 gives 9 +
        // 1 = 10, and map 0 is lifted to level 1.
        this.level = kind > 15 ? bossLevels[kind - 16] : Math.max(1, map + map / 8);
        int[] s = stats[kind];
        // Integer maths truncates: kind 16 at level 13 gets (55 + 120) * 450 / 100 = 787.
        this.maxHp = this.hp = (55 + 10 * (this.level - 1)) * s[0] / 100;
        // Kind 1 at level 10 gets 32 * 110 / 100 = 35.
        this.attack = (22 + this.level) * s[1] / 100;
        // About one and a half per level plus the kind's base: kind 0 at level 10 gets 10 + 5 + 2
        // = 17.
        this.defense = this.level + this.level / 2 + s[2];
        this.agility = this.level / 2 + s[3];
        this.damageRate = s[4];
        this.exp = s[5];
        this.skillIds = new int[skills[kind].length];
        this.skillLevels = new int[this.skillIds.length];
        for (int i = 0; i < this.skillIds.length; ++i) {
            this.skillIds[i] = skills[kind][i] + 1;
            // One more skill level every 20 monster levels: level 19 gives 1 and level 20 gives 2.
            this.skillLevels[i] = 1 + this.level / 20;
        }
        // The rows are shared, not copied, so writing into drops or dropRates changes them for
        // every later monster of this kind.
        this.drops = dropTable[kind];
        this.dropRates = rateTable[kind];
        this.alive = true;
    }

    // 打败后英雄得到的经验
    public final int calcExp(Hero hero, int level) {
        // Base exp plus the level gap, never below 1. Base 6 at level 1 gives 3 against a level 4
        // hero and 1 against a level 10 hero.
        int e = this.exp + level - hero.level;
        return e < 1 ? 1 : e;
    }

    // 每帧调用：死亡、受伤动画，以及自己的回合
    public final void attackHeroes(Hero[] heroes, FightScene fight) {
        // Death is handled first. Animation 4 is set only once so it is not restarted each frame,
        // and the empty gauge keeps the monster from acting.
        if (this.hp <= 0) {
            this.hp = 0;
            if (this.animIndex != 4) {
                this.setAnimation(4);
            }
            this.actionGauge = 0;
            return;
        }
        if (this.animIndex == 3 && this.animFinished) {
            this.setAnimation(0);
        }
        // Only the acting monster goes on; the others only finish their animations.
        if (this.actionState != 1) {
            return;
        }
        Hero h = heroes[fight.activeHero];
        // Timeline by fight frame: the message at 4; during 13..15 a small monster making a plain
        // attack steps 50 px left of the hero; the animation starts at 16.
        if (fight.frameCount == 4) {
            fight.showMessage(this.skillEffect == null ? GameData.enemyNames[this.kind] + "的攻击"
                    : GameData.skillNames[this.skillEffect.type]);
        } else if (fight.frameCount > 12 && fight.frameCount < 16 && this.skillEffect == null && this.lane == 0) {
            this.setPosition(h.screenX - 50, h.screenY);
        } else if (fight.frameCount == 16) {
            this.setAnimation(this.skillEffect == null ? 1 : 2);
        }

        if (this.skillEffect == null) {
            if (this.animIndex == 1) {
                // The blow lands on frame 3 of the attack animation, and the turn ends when the
                // animation does.
                if (this.frame == 3) {
                    this.strike(h, fight);
                }
                if (this.animFinished) {
                    this.endTurn(fight);
                }
            }
        } else if (this.animIndex == 2) {
            if (this.frame == 3) {
                this.skillEffect.activateSprites();
            }
            // Cleared before endTurn, so the next turn is a plain attack unless a skill is set
            // again.
            if (this.skillEffect.sprites == null) {
                this.skillEffect = null;
                this.endTurn(fight);
            } else if (this.skillEffect.sprites[0].alive && this.skillEffect.isTriggered()) {
                // Tier 1 hits every hero and other tiers only the active one; strike skips
                // defeated heroes.
                if (this.skillEffect.tier == 1) {
                    for (int i = 0; i < heroes.length; ++i) {
                        this.strike(heroes[i], fight);
                    }
                } else {
                    this.strike(h, fight);
                }
            }
        }
    }

    // 攻击一个英雄：普通攻击或技能（伤害 = 攻击*price/100+value）
    private void strike(Hero h, FightScene fight) {
        if (h.defeated) {
            return;
        }
        Skill s = this.skillEffect;
        // Clamped to 5..95. Level 10 against agility 20 gives 75, and no agility brings it below
        // 5.
        int chance = 85 + this.level - h.agility + (s != null ? s.hitBonus : 0);
        if (Ui.randomRange(0, 99) >= (chance < 5 ? 5 : chance > 95 ? 95 : chance)) {
            fight.addHitEffect(h.screenX, h.screenY);
            return;
        }
        h.setAnimation(5);
        // Status skills do no damage. Type 19 gives sleep and any other type a poison of a tenth
        // of max hp, replacing whatever slot 1 held.
        if (s != null && s.tier == 4) {
            h.statusEffects[1] = s.type == 19 ? new StatusIcon(3, 0, 1, 0) : new StatusIcon(3, h.maxHp / 10, 0, 0);
            return;
        }
        // Attack 40 against defense 25 leaves 15 before the random part is taken off; anything
        // below 1 becomes 1.
        int damage = (s == null ? this.attack : this.attack * s.attackPercent / 100 + s.bonusDamage) - h.defense
                - Ui.randomRange(0, this.level / 10);
        damage = damage <= 0 ? 1 : damage;
        h.hp = h.hp > damage ? h.hp - damage : 0;
        fight.addNumberEffect(0, damage, h.screenX, h.screenY - 20);
        // Any hit wakes a sleeping hero.
        if (h.statusEffects[1] != null && h.statusEffects[1].kind == 1) {
            h.statusEffects[1] = null;
        }
    }

    private void endTurn(FightScene fight) {
        this.setAnimation(0);
        this.actionGauge = 0;
        fight.nextTurn();
    }

    // 敌方回合开始：中毒扣血，睡眠跳过回合
    public final void applyStatus(FightScene fight) {
        StatusIcon s = this.statusEffects[1];
        if (s == null) {
            return;
        }
        if (s.kind == 0) {
            // Not clamped here; attackHeroes sets hp to 0 on its next call.
            this.hp -= s.amount;
            fight.addNumberEffect(0, s.amount, this.x, this.y - 20);
            if (this.hp <= 0) {
                this.setAnimation(4);
                this.actionGauge = 0;
            }
        } else if (s.kind == 1) {
            // Takes back the 1000 that earned the turn, so the turn is lost.
            this.actionGauge -= 1000;
        }
        if (--s.turnsLeft == 0) {
            this.statusEffects[1] = null;
        }
    }

    public final void draw(Graphics g) {
        super.draw(g);
        for (int i = 0; i < this.statusEffects.length; ++i) {
            if (this.statusEffects[i] != null) {
                this.statusEffects[i].drawStatus(g, this.x, this.y - 30);
            }
        }
    }
}
