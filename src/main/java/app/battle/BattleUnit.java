package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;
import app.item.Gear;
import app.item.ItemInfo;
import app.item.Skill;
import app.item.StatBonus;
import elrofen.GameCanvas;
import elrofen.GameUtils;

/**
 * A unit on the map: the player, an NPC or a monster. It stands on tile (tileY, tileX) of
 * GameMap.tileData, whose layer 2 holds its index in GameMap.units plus one, and is drawn through
 * its own copy of a Role template. Directions are 0 down (row+1), 1 up (row-1), 2 left (col-1) and
 * 3 right (col+1), the values GameMap.handleKey puts in heldKey.
 */
public class BattleUnit {

    /**
     * Role index for each role type (GameCanvas.selectedProfession, 0 to 9). Roles 0 to 9 are the
     * ten class models; loadRoleData keeps all of them on the job-change maps.
     */
    public static int[] roleIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    /**
     * Texts of the special rows (unit 2) of gear and item effects, indexed by the row's amount.
     * The tree holds no text table of its own for these, so the trigger names stand in.
     */
    public static String[] skillDescriptions = GameUtils.TRIGGER_NAMES;

    static final int[] DY = { 1, -1, 0, 0 };
    static final int[] DX = { 0, 0, -1, 1 };
    /**
     * Stats that recalculateStats keeps: EXP, AP, HP, MP, LV, gold, transform flags, ability
     * points and profession. All others are rebuilt.
     */
    static final int[] KEPT_STATS = { 0, 1, 17, 18, 20, 31, 42, 43, 45, 46 };
    static final int STAT_COUNT = GameUtils.STAT_NAMES.length;
    static final int ATTR_COUNT = GameUtils.ATTRIBUTE_NAMES.length;

    public GameMap game;
    Role role;
    public String displayName;
    public int tileX;
    public int tileY;
    /** Screen offset from the tile while a step is drawn. */
    public int offsetX;
    public int offsetY;
    /** Index in GameMap.units. */
    public int unitIndex;
    public int targetIndex;
    /** Mission indices tried when the player walks into this unit. */
    public int[] pendingTargets;
    /** 0 idle, 1 stepping, 2 attacking, 3 removed from the map, 4 casting, 8 playing an event. */
    public int state;
    public boolean dead;
    /** True while stunned (stats[36] > 0); the player can't walk then. */
    public boolean stunned;
    /** Provoked by a skill: the monster chases the player. */
    public boolean provoked;
    /** Dodged an attack of the player: the monster chases the player. */
    public boolean dodged;
    public boolean selected;
    public long lastStepMs;
    public long lastActionMs;
    int facing;
    int stepDX;
    int stepDY;
    long eventEndMs;
    long lastRegenMs;
    int pendingSkill = -1;
    int pendingLevel;
    int pendingSlot;

    /** Equipment: 0 head, 1 clothes, 2 pants, 3 gloves, 4 shoes, 5 shield, 6 weapon. */
    public Gear[] slots = new Gear[7];
    /** Attribute levels: 1 plus the points raised. */
    public int[] baseAttributes = new int[ATTR_COUNT];
    /** Effective attributes, rebuilt by recalculateStats. */
    public int[] attributes = new int[ATTR_COUNT];
    public int[] stats = new int[STAT_COUNT];
    /** {skill id, level}; level -1 is not learned. */
    public Vector activeSkills = new Vector();
    /** {StatBonus id, start ms, duration ms, last tick ms}. */
    public Vector activeEffects = new Vector();

    /** Bonuses of the equipped gear, added by applyGear. */
    int[] gearAttr = new int[ATTR_COUNT];
    int[] gearAttrPct = new int[ATTR_COUNT];
    int[] gearStat = new int[STAT_COUNT];
    int[] gearStatPct = new int[STAT_COUNT];

    /**
     * Builds a unit at (row, col) from a role template. Combat roles (version 3) give their 15
     * stats as stats[0] to stats[14] and their second value as the HP limit. roleType is the
     * player's type; map units pass 0.
     */
    public BattleUnit(GameMap game, Role template, int row, int col, int roleType) {
        this.game = game;
        this.role = new Role(game);
        this.role.copyFrom(template, 0, 0);
        this.displayName = template.name;
        this.tileY = row;
        this.tileX = col;
        for (int i = 0; i < ATTR_COUNT; ++i) {
            this.baseAttributes[i] = 1;
        }
        for (int i = 0; i < template.stats.length; ++i) {
            this.stats[i] = template.stats[i];
        }
        this.stats[28] = template.maxHp;
        this.stats[17] = this.stats[28];
        this.stats[20] = 1;
        this.stats[46] = roleType;
        this.stand();
    }

    boolean isHero() {
        return this == this.game.currentUnit();
    }

    /**
     * 1 for the player, 3 for a unit with combat data (a monster), 0 for others. Only kinds 1 and 3
     * fight each other.
     */
    public int getUnitKind() {
        if (this.isHero()) {
            return 1;
        }
        return this.role.version == 3 ? 3 : 0;
    }

    /**
     * True for monsters: they are what the player targets, what findTarget picks for the player's
     * skills, and what doesn't start a talk when walked into.
     */
    public boolean isMonster() {
        return this.getUnitKind() == 3;
    }

    /** Index into GameMap.flags, the kill counter of this role. */
    public int getFlagIndex() {
        return this.role.layer;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /** Defence element: the clothes' element for the player, 7 (none) otherwise. */
    public int getElement() {
        return this.slots[1] != null ? this.slots[1].category : 7;
    }

    int attackElement() {
        return this.slots[6] != null ? this.slots[6].category : 7;
    }

    /** Percent of damage of element e that this unit shrugs off. */
    int resistance(int e) {
        if (e < 5) {
            return this.stats[GameUtils.STAT_RESIST_METAL + e];
        }
        if (e == 5) {
            return this.stats[GameUtils.STAT_RESIST_YIN];
        }
        if (e == 6) {
            return this.stats[GameUtils.STAT_RESIST_YANG];
        }
        return 0;
    }

    /** Screen point of the unit: the top corner of its tile plus the step offset. */
    public int getScreenX() {
        return (this.tileX - this.tileY) * GameUtils.tileSize / 2 + GameMap.viewX + this.offsetX;
    }

    public int getScreenY() {
        return (this.tileX + this.tileY) * GameUtils.tileSize / 4 + GameMap.viewY + this.offsetY;
    }

    boolean onScreen() {
        int x = this.getScreenX();
        int y = this.getScreenY();
        return x > 10 && x < 260 && y > 10 && y < 350;
    }

    // ===================================================================
    // Animation
    // ===================================================================

    void stand() {
        this.role.move(this.facing, false, this.role.layer);
        this.role.reset();
    }

    void playAttack() {
        this.role.move(this.facing, false, this.role.layer);
        this.role.move(20, false, this.role.layer);
        this.role.setAction(-1, 1, -1);
    }

    public void setFacing(int dir) {
        this.facing = dir;
        if (this.state == 0) {
            this.stand();
        }
    }

    public void countLayerUse(byte[] data) {
        this.role.countLayerUse(data);
    }

    /** Plays role action `action` in animState for duration ms, then ends the action. */
    public void playTimedAction(int action, byte animState, int duration) {
        this.role.setAction(action, animState, -1);
        this.state = 8;
        this.eventEndMs = System.currentTimeMillis() + duration;
    }

    /**
     * Ends the current action: the unit snaps to its tile and stands facing dir (a negative dir
     * keeps the facing).
     */
    public void endAction(int dir) {
        if (dir >= 0 && dir < 4) {
            this.facing = dir;
        }
        this.offsetX = 0;
        this.offsetY = 0;
        if (this.state != 3) {
            this.state = 0;
        }
        this.stand();
    }

    /**
     * (x, y) is the tile's drawing point, the same one its ground tile is drawn at. The role is
     * drawn about the tile's middle, the axis its left action is mirrored about for walking right.
     */
    public void draw(Graphics g, int x, int y) {
        if (GameUtils.gameScreen == 0 && !GameUtils.paused) {
            this.update();
        }
        if (this.role.draw(g, x + GameUtils.tileSize / 2 + this.offsetX, y + this.offsetY, 0) && (this.state == 2 || this.state == 4)) {
            this.endAction(-1);
        }
    }

    void update() {
        long now = System.currentTimeMillis();
        if (this.state == 3) {
            return;
        }
        if (this.isHero()) {
            if (this.dead) {
                this.game.handleDeath();
                return;
            }
            this.applyTimedEffects();
            if (now - this.lastRegenMs >= 1000L) {
                this.lastRegenMs = now;
                this.stats[17] += this.stats[41];
                this.stats[18] += this.stats[GameUtils.STAT_MP_REGEN];
                this.clampHpMp();
            }
        } else if (!this.dead) {
            this.applyTimedEffects();
            if (this.getUnitKind() == 3 && !this.stunned && this.state != 8) {
                this.think(now);
            }
        }
        if (this.state == 8 && now >= this.eventEndMs) {
            this.endAction(-1);
        }
    }

    /**
     * Monster behaviour: hit the player when next to it; chase it while on screen once provoked,
     * hit, or hurt.
     */
    void think(long now) {
        BattleUnit player = this.game.currentUnit();
        if (player == null || player.dead || player.state == 3 || this.game.overlayActive || this.state == 2) {
            return;
        }
        int dr = player.tileY - this.tileY;
        int dc = player.tileX - this.tileX;
        if (this.state != 1 && Math.abs(dr) + Math.abs(dc) == 1) {
            this.setFacing(dr > 0 ? 0 : dr < 0 ? 1 : dc < 0 ? 2 : 3);
            if (now - this.lastActionMs >= this.attackInterval()) {
                this.lastActionMs = now;
                this.targetIndex = this.game.currentUnitIndex;
                this.state = 2;
                this.playAttack();
                this.game.tryAttack(this, player.tileY, player.tileX, 0);
            }
        } else if (this.state == 1 || (this.provoked || this.dodged || this.stats[17] < this.stats[28]) && this.onScreen()) {
            this.moveToward(player.tileY, player.tileX, true);
        }
    }

    // ===================================================================
    // Movement
    // ===================================================================

    /** Milliseconds per tile; stats[7] 100 halves the base 300. */
    int stepDuration() {
        return 30000 / (100 + Math.max(this.stats[7], 0));
    }

    int attackInterval() {
        return 150000 / (100 + Math.max(this.stats[6], 0));
    }

    /**
     * Steps one tile in dir, timed from lastStepMs. The first call turns the unit and, when
     * GameMap.canInteract lets it through, moves it on the grid at once and draws it from the old
     * tile toward the new one. Returns 0 while the step runs and 1 once it is done or blocked.
     */
    public int moveStep(int dir) {
        if (this.state != 1) {
            int row = this.tileY + DY[dir];
            int col = this.tileX + DX[dir];
            if (this.state == 3 || !this.game.canInteract(this, row, col)) {
                this.setFacing(dir);
                return 1;
            }
            this.facing = dir;
            this.game.clearUnitTile(this);
            this.stepDX = (this.tileX - this.tileY - col + row) * GameUtils.tileSize / 2;
            this.stepDY = (this.tileX + this.tileY - col - row) * GameUtils.tileSize / 4;
            this.tileY = row;
            this.tileX = col;
            this.game.placeUnit(this, this.unitIndex);
            this.state = 1;
            this.role.move(dir, false, this.role.layer);
        }
        long elapsed = System.currentTimeMillis() - this.lastStepMs;
        int duration = this.stepDuration();
        if (elapsed >= duration) {
            this.offsetX = 0;
            this.offsetY = 0;
            this.state = 0;
            return 1;
        }
        this.offsetX = (int) (this.stepDX * (duration - elapsed) / duration);
        this.offsetY = (int) (this.stepDY * (duration - elapsed) / duration);
        return 0;
    }

    /**
     * Walks one step at a time toward (row, col), along the longer axis first and the other one
     * when blocked. Returns true on arrival, or once next to the tile when adjacent is set.
     */
    public boolean moveToward(int row, int col, boolean adjacent) {
        if (this.state == 1) {
            this.moveStep(this.facing);
            return false;
        }
        int dr = row - this.tileY;
        int dc = col - this.tileX;
        int distance = Math.abs(dr) + Math.abs(dc);
        if (distance == 0 || adjacent && distance == 1) {
            return true;
        }
        int vertical = dr > 0 ? 0 : 1;
        int horizontal = dc > 0 ? 3 : 2;
        this.lastStepMs = System.currentTimeMillis();
        this.moveStep(Math.abs(dr) >= Math.abs(dc) ? vertical : horizontal);
        if (this.state != 1 && dr != 0 && dc != 0) {
            this.moveStep(Math.abs(dr) >= Math.abs(dc) ? horizontal : vertical);
        }
        return false;
    }

    // ===================================================================
    // Combat
    // ===================================================================

    /**
     * The plain attack (action 0): an arrow toward the target with a bow, otherwise a melee hit
     * on the tile in front. Waits for the attack interval.
     */
    public void performAction(int action) {
        long now = System.currentTimeMillis();
        if (this.dead || this.state == 3 || this.state == 8 || now - this.lastActionMs < this.attackInterval()) {
            return;
        }
        this.lastActionMs = now;
        this.state = 2;
        this.playAttack();
        if (this.slots[6] != null && this.slots[6].tier == 9) {
            if (!this.game.spawnController(0, 0, this.unitIndex, 0, 0, GameUtils.CLASS_STATS[this.stats[46]][3], this.getUnitKind() == 3)) {
                this.game.addPopupRaw(2000, 15, 20, 0, 0);
            }
        } else {
            this.game.tryAttack(this, this.tileY + DY[this.facing], this.tileX + DX[this.facing], action);
        }
    }

    /**
     * Physical damage before the at-least-1 floor: stats[2] within 5 percent, scaled by the
     * element ratio, less the target's defence percent (stats[12] ignores part of it) and its
     * VIT, less its resistance to the element.
     */
    public int calcDamageAgainst(BattleUnit target) {
        int element = this.attackElement();
        int attack = GameUtils.randomInt(this.stats[2] * 95 / 100, this.stats[2] * 105 / 100) * GameUtils.ELEMENT_RATIOS[element][target.getElement()] / 100;
        int defence = target.stats[4] * (100 - this.stats[12]) / 100;
        int damage = attack - attack * defence / 100 - target.attributes[GameUtils.ATTR_VIT];
        return damage * (100 - target.resistance(element)) / 100;
    }

    /**
     * Hits when a roll of 0 to 100 exceeds 20 + target evasion - hit bonus. Mode 0 (melee) adds
     * the target's close-range evasion. A stunned target is always hit.
     */
    public boolean rollHit(BattleUnit target, int mode) {
        if (target.stats[GameUtils.STAT_STUN] > 0) {
            return true;
        }
        int evade = 20 + target.stats[8] - this.stats[9];
        if (mode == 0) {
            evade += target.stats[GameUtils.STAT_EVADE_CLOSE];
        }
        return GameUtils.randomInt(0, 100) > evade;
    }

    /** Restores amount HP, up to the limit (skill 14). */
    public void heal(int amount) {
        this.stats[17] += amount;
        this.clampHpMp();
    }

    /**
     * The player shows dialog 6 and is handled by GameMap.handleDeath from the next frame. A
     * monster leaves the map and drops loot; during a mission overlay that waits for endEvent.
     */
    public void onDeath() {
        boolean wasDead = this.dead;
        this.dead = true;
        if (this.isHero()) {
            if (!wasDead) {
                this.lastActionMs = System.currentTimeMillis();
                GameCanvas.pendingDialog = 6;
            }
            return;
        }
        if (this.state == 3 || this.game.overlayActive) {
            return;
        }
        this.state = 3;
        this.lastActionMs = System.currentTimeMillis();
        if (this.game.tileData[2][this.tileY][this.tileX] == this.unitIndex + 1) {
            this.game.clearUnitTile(this);
        }
        int[] drop = this.role.pickDrop();
        if (drop != null) {
            this.game.addItem(drop[0], drop[1], true);
        }
    }

    /** Key 8: the next target on screen. */
    public void nextTarget() {
        this.game.scanUnits();
    }

    // ===================================================================
    // Skills
    // ===================================================================

    /** New game: every skill is listed unlearned, stats are built and HP and MP filled. */
    public void buildSkillList() {
        this.activeSkills.removeAllElements();
        for (int i = 0; i < GameMap.skills.length; ++i) {
            this.activeSkills.addElement(new int[] { i, -1 });
        }
        this.recalculateStats();
        this.stats[17] = this.stats[28];
        this.stats[18] = this.stats[29];
    }

    int[] findSkill(int skillId) {
        for (int i = 0; i < this.activeSkills.size(); ++i) {
            int[] entry = (int[]) this.activeSkills.elementAt(i);
            if (entry[0] == skillId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * With fromList, raises the skill at index n of activeSkills one level for its AP threshold
     * (dialog 31 when AP falls short). Otherwise teaches skill id n at level 0.
     */
    public void trainSkill(int n, boolean fromList) {
        if (fromList) {
            int[] entry = (int[]) this.activeSkills.elementAt(n);
            Skill skill = GameMap.skills[entry[0]];
            int cost = skill.getNextThreshold(entry[1]);
            if (cost < 0) {
                return;
            }
            if (!skill.canLevelUp(entry[1], this.stats[1])) {
                GameCanvas.pendingDialog = 31;
                return;
            }
            this.stats[1] -= cost;
            ++entry[1];
        } else {
            int[] entry = this.findSkill(n);
            if (entry == null) {
                this.activeSkills.addElement(new int[] { n, 0 });
            } else if (entry[1] < 0) {
                entry[1] = 0;
            }
        }
        this.recalculateStats();
    }

    /**
     * Job change (ForgePanel mode 20): the choice-th advanced job of the current base class
     * becomes the profession and role type, with its role model.
     */
    public void changeJob(int choice) {
        for (int type = 3; type < GameMap.professionOf.length; ++type) {
            if (GameMap.professionOf[type] == this.stats[46] && choice-- == 0) {
                this.stats[46] = type;
                this.game.canvas.selectedProfession = type;
                if (GameMap.roles[roleIndices[type]] != null) {
                    this.role.copyFrom(GameMap.roles[roleIndices[type]], 0, 0);
                }
                this.stand();
                this.recalculateStats();
                return;
            }
        }
    }

    /** Hotkey cast of a learned skill. */
    public void castSkill(int skillId, int slot) {
        int[] entry = this.findSkill(skillId);
        if (entry != null && entry[1] >= 0) {
            this.cast(skillId, entry[1], slot);
        }
    }

    /** Hotkey use of an item id below 5: casts the skill of that id at level 0. */
    public boolean castTargetedSkill(int skillId, int slot) {
        return this.cast(skillId, 0, slot);
    }

    /**
     * Checks the hotkey's cooldown and the level's stat costs. A skill of controllerMode 4
     * first opens the target cursor and fires from firePendingSkill.
     */
    boolean cast(int skillId, int level, int slot) {
        Skill skill = GameMap.skills[skillId];
        if (this.dead || this.state == 3 || !skill.isActive()) {
            return false;
        }
        if (System.currentTimeMillis() - this.game.keyDownTimes[slot] < skill.getLevelCooldownMs(level)) {
            this.game.addPopupRaw(2000, 15, 18, 0, 0);
            return false;
        }
        if (!skill.canAffordLevel(this, level)) {
            return false;
        }
        if (skill.controllerMode == 4) {
            this.pendingSkill = skillId;
            this.pendingLevel = level;
            this.pendingSlot = slot;
            this.game.setCursor(this.tileY, this.tileX, skill.getLevelRange(level));
            return true;
        }
        return this.launch(skillId, level, slot);
    }

    boolean launch(int skillId, int level, int slot) {
        Skill skill = GameMap.skills[skillId];
        boolean targetPlayer = this.getUnitKind() == 3;
        // Mode 9 flies at the current target, which spawnController takes unchecked.
        if (skill.controllerMode == 9 && !this.game.findTarget(this.unitIndex, -1, targetPlayer)
                || !this.game.spawnController(skill.controllerMode, skill.animKind, this.unitIndex, skillId, level, -1, targetPlayer)) {
            this.game.addPopupRaw(2000, 15, 20, 0, 0);
            return false;
        }
        skill.payLevel(this, level);
        this.game.keyDownTimes[slot] = System.currentTimeMillis();
        this.lastActionMs = System.currentTimeMillis();
        this.state = 4;
        this.playAttack();
        return true;
    }

    /** Target cursor confirmed: fires the skill waiting for it at the cursor tile. */
    public void firePendingSkill() {
        if (this.pendingSkill >= 0) {
            this.launch(this.pendingSkill, this.pendingLevel, this.pendingSlot);
            this.pendingSkill = -1;
        }
    }

    // ===================================================================
    // Effects
    // ===================================================================

    /**
     * effect is {StatBonus id, chance percent, 0 self / 1 target}. Against a target the chance is
     * scaled by the element ratio. An effect already running is restarted and reports false, which
     * lets skill 2 switch it off. Returns true when a new effect starts.
     */
    public boolean triggerEffect(int[] effect, int element) {
        int chance = effect[1];
        if (effect[2] != 0) {
            chance = chance * GameUtils.ELEMENT_RATIOS[element][this.getElement()] / 100;
        }
        if (GameUtils.randomInt(0, 99) >= chance) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < this.activeEffects.size(); ++i) {
            long[] running = (long[]) this.activeEffects.elementAt(i);
            if (running[0] == effect[0]) {
                running[1] = now;
                return false;
            }
        }
        this.activeEffects.addElement(new long[] { effect[0], now, GameMap.statBonuses[effect[0]].getCooldownMs(), now });
        this.recalculateStats();
        return true;
    }

    public void removeEffect(int bonusId) {
        for (int i = this.activeEffects.size() - 1; i >= 0; --i) {
            if (((long[]) this.activeEffects.elementAt(i))[0] == bonusId) {
                this.activeEffects.removeElementAt(i);
            }
        }
        this.recalculateStats();
    }

    /**
     * Runs the per-second rows (units 2 and 3) of the running effects and drops the expired ones.
     * An HP loss that empties HP kills the unit.
     */
    public void applyTimedEffects() {
        long now = System.currentTimeMillis();
        int hp = this.stats[17];
        boolean expired = false;
        for (int i = this.activeEffects.size() - 1; i >= 0; --i) {
            long[] effect = (long[]) this.activeEffects.elementAt(i);
            int ticks = (int) ((now - effect[3]) / 1000L);
            if (ticks > 0) {
                effect[3] += ticks * 1000L;
                int[][] rows = GameMap.statBonuses[(int) effect[0]].secondaryBonuses;
                for (int j = 0; j < rows.length; ++j) {
                    if (rows[j][2] == 2) {
                        this.stats[rows[j][0]] += rows[j][1] * ticks;
                    } else if (rows[j][2] == 3) {
                        this.stats[rows[j][0]] += this.stats[limitOf(rows[j][0])] * rows[j][1] / 100 * ticks;
                    }
                }
            }
            if (now - effect[1] >= effect[2]) {
                this.activeEffects.removeElementAt(i);
                expired = true;
            }
        }
        if (expired) {
            this.recalculateStats();
        }
        this.clampHpMp();
        if (hp >= 1 && this.stats[17] < 1) {
            this.onDeath();
        }
    }

    /**
     * On-attack procs: the usage rows of each learned passive skill, on this unit or the target.
     */
    public void applyRandomEffects(BattleUnit target) {
        for (int i = 0; i < this.activeSkills.size(); ++i) {
            int[] entry = (int[]) this.activeSkills.elementAt(i);
            Skill skill = GameMap.skills[entry[0]];
            if (entry[1] >= 0 && !skill.isActive()) {
                int[][] rows = skill.getLevelBonuses(entry[1]);
                for (int j = 0; j < rows.length; ++j) {
                    (rows[j][2] == 0 ? this : target).triggerEffect(rows[j], skill.attribute);
                }
            }
        }
    }

    /**
     * Uses one item: attribute rows raise the attribute levels, stat rows add points or a percent
     * of the limit (HP and MP stay within it), and usage rows start effects.
     */
    public void applyItemEffects(int itemId) {
        ItemInfo item = GameMap.itemInfos[itemId];
        for (int i = 0; i < item.useEffects.length; ++i) {
            int[] row = item.useEffects[i];
            if (row[2] == 0) {
                this.baseAttributes[row[0]] += row[1];
            } else if (row[2] == 1) {
                this.baseAttributes[row[0]] += this.baseAttributes[row[0]] * row[1] / 100;
            }
        }
        for (int i = 0; i < item.equipEffects.length; ++i) {
            int[] row = item.equipEffects[i];
            if (row[2] == 0) {
                this.stats[row[0]] += row[1];
            } else if (row[2] == 1) {
                this.stats[row[0]] += this.stats[limitOf(row[0])] * row[1] / 100;
            }
        }
        this.recalculateStats();
        for (int i = 0; i < item.usageBonuses.length; ++i) {
            this.triggerEffect(item.usageBonuses[i], item.attribute);
        }
    }

    static int limitOf(int stat) {
        if (stat == 17) {
            return 28;
        }
        if (stat == 18) {
            return 29;
        }
        return stat;
    }

    void clampHpMp() {
        if (this.stats[17] > this.stats[28]) {
            this.stats[17] = this.stats[28];
        }
        if (this.stats[18] > this.stats[29]) {
            this.stats[18] = this.stats[29];
        }
    }

    // ===================================================================
    // Equipment
    // ===================================================================

    /**
     * Puts gear from the bag on: weapons (tier 6 and up) go to slot 6, others to the slot of their
     * tier. Whatever the slot held returns to the bag, and a two-handed weapon and a shield don't
     * go together.
     */
    public void equipItem(Gear gear) {
        int slot = gear.tier < 6 ? gear.tier : 6;
        if (this.slots[slot] != null) {
            this.unequip(slot, this.slots[slot]);
        }
        if (gear.isTwoHanded() && this.slots[5] != null) {
            this.unequip(5, this.slots[5]);
        } else if (slot == 5 && this.slots[6] != null && this.slots[6].isTwoHanded()) {
            this.unequip(6, this.slots[6]);
        }
        this.slots[slot] = gear;
        this.applyGear(gear);
        this.recalculateStats();
    }

    /** Takes gear off back into the bag; a full bag (75 cells) refuses with dialog 40. */
    public void unequip(int slot, Gear gear) {
        if (this.game.bag.size() + this.game.party.size() >= 75) {
            GameCanvas.pendingDialog = 40;
            return;
        }
        this.slots[slot] = null;
        this.addGearBonus(gear, -1);
        this.game.party.addElement(gear);
        this.recalculateStats();
    }

    /** Counts the gear's rows, enhancement included, into the gear bonuses. */
    public void applyGear(Gear gear) {
        this.addGearBonus(gear, 1);
    }

    void addGearBonus(Gear gear, int sign) {
        for (int i = 0; i < gear.attributes.length; ++i) {
            int[] row = gear.attributes[i];
            if (row[2] == 0) {
                this.gearAttr[row[0]] += sign * row[1];
            } else if (row[2] == 1) {
                this.gearAttrPct[row[0]] += sign * row[1];
            }
        }
        for (int i = 0; i < gear.extraAttributes.length; ++i) {
            int[] row = gear.extraAttributes[i];
            if (row[2] == 0) {
                this.gearStat[row[0]] += sign * row[1];
            } else if (row[2] == 1) {
                this.gearStatPct[row[0]] += sign * row[1];
            }
        }
        if (gear.levelStats != null) {
            this.gearStat[gear.levelStats[0]] += sign * gear.levelStats[1];
        }
    }

    // ===================================================================
    // Stats
    // ===================================================================

    /**
     * Rebuilds attributes and stats. The player's come from its class (CLASS_STATS: HP, MP,
     * attack, reach, starting-attribute row of GROWTH_TABLE), level, attribute levels and body
     * upgrades (GameMap.smallFlags); others' from their role. Gear, running effects and learned
     * passive skills add points and percents on top. The stats in KEPT_STATS are left as they are.
     */
    public void recalculateStats() {
        boolean hero = this.isHero();
        int[] attrAdd = new int[ATTR_COUNT];
        int[] attrPct = new int[ATTR_COUNT];
        int[] statAdd = new int[STAT_COUNT];
        int[] statPct = new int[STAT_COUNT];
        for (int i = 0; i < ATTR_COUNT; ++i) {
            attrAdd[i] = this.gearAttr[i];
            attrPct[i] = this.gearAttrPct[i];
        }
        for (int i = 0; i < STAT_COUNT; ++i) {
            statAdd[i] = this.gearStat[i];
            statPct[i] = this.gearStatPct[i];
        }
        for (int i = 0; i < this.activeEffects.size(); ++i) {
            StatBonus bonus = GameMap.statBonuses[(int) ((long[]) this.activeEffects.elementAt(i))[0]];
            addRows(bonus.primaryBonuses, attrAdd, attrPct);
            addRows(bonus.secondaryBonuses, statAdd, statPct);
        }
        for (int i = 0; i < this.activeSkills.size(); ++i) {
            int[] entry = (int[]) this.activeSkills.elementAt(i);
            if (entry[1] >= 0 && !GameMap.skills[entry[0]].isActive()) {
                addRows(GameMap.skills[entry[0]].levels[entry[1]].effects, statAdd, statPct);
            }
        }

        int job = this.stats[46];
        int level = this.stats[20];
        int[] kept = new int[KEPT_STATS.length];
        for (int i = 0; i < KEPT_STATS.length; ++i) {
            kept[i] = this.stats[KEPT_STATS[i]];
        }
        for (int i = 0; i < STAT_COUNT; ++i) {
            this.stats[i] = 0;
        }
        int[] a = this.attributes;
        if (hero) {
            int[] c = GameUtils.CLASS_STATS[job];
            int[] start = GameUtils.GROWTH_TABLE[c[4] - 1];
            byte[] body = this.game.smallFlags;
            for (int i = 0; i < ATTR_COUNT; ++i) {
                a[i] = (start[i] + this.baseAttributes[i] - 1 + body[2] + attrAdd[i]) * (100 + attrPct[i]) / 100;
            }
            this.stats[28] = c[0] + c[0] * (level - 1) / 10 + a[GameUtils.ATTR_VIT] * 10;
            this.stats[29] = c[1] + c[1] * (level - 1) / 10 + a[GameUtils.ATTR_INT] * 5;
            statPct[28] += body[1] * 5;
            statPct[29] += body[1] * 5;
            this.stats[2] = c[2] + a[GameUtils.ATTR_STR] * 2 + level;
            this.stats[3] = a[GameUtils.ATTR_INT] * 2 + level;
            this.stats[4] = a[GameUtils.ATTR_VIT] / 5 + body[0];
            this.stats[5] = a[GameUtils.ATTR_LUCK] / 5 + body[0];
            this.stats[6] = a[GameUtils.ATTR_AGI] + body[3] * 5;
            this.stats[7] = a[GameUtils.ATTR_AGI] / 2 + body[3] * 5;
            this.stats[8] = a[GameUtils.ATTR_AGI] / 4;
            this.stats[9] = a[GameUtils.ATTR_DEX] / 2;
            this.stats[10] = a[GameUtils.ATTR_STR] / 2;
            this.stats[11] = a[GameUtils.ATTR_DEX] / 5;
        } else {
            for (int i = 0; i < ATTR_COUNT; ++i) {
                a[i] = (this.baseAttributes[i] - 1 + attrAdd[i]) * (100 + attrPct[i]) / 100;
            }
            for (int i = 0; i < this.role.stats.length; ++i) {
                this.stats[i] = this.role.stats[i];
            }
            this.stats[28] = this.role.maxHp;
        }
        for (int i = 0; i < STAT_COUNT; ++i) {
            this.stats[i] = (this.stats[i] + statAdd[i]) * (100 + statPct[i]) / 100;
        }
        for (int i = 0; i < KEPT_STATS.length; ++i) {
            this.stats[KEPT_STATS[i]] = kept[i];
        }
        this.clampHpMp();
        this.stunned = this.stats[GameUtils.STAT_STUN] > 0;
    }

    /** Rows {index, amount, unit}: unit 0 adds points, unit 1 a percent; others are not static. */
    static void addRows(int[][] rows, int[] add, int[] pct) {
        for (int i = 0; i < rows.length; ++i) {
            if (rows[i][2] == 0) {
                add[rows[i][0]] += rows[i][1];
            } else if (rows[i][2] == 1) {
                pct[rows[i][0]] += rows[i][1];
            }
        }
    }

    /** Ability points needed to raise attribute i: 1, and 1 more per 10 levels of it. */
    public int attributeCost(int i) {
        return this.baseAttributes[i] / 10 + 1;
    }

    public void raiseAttribute(int i) {
        int cost = this.attributeCost(i);
        if (this.stats[45] < cost) {
            return;
        }
        this.stats[45] -= cost;
        ++this.baseAttributes[i];
        this.recalculateStats();
    }

    int levelRow() {
        int row = this.stats[20] - 1;
        if (row < 0) {
            return 0;
        }
        return row < GameUtils.LEVEL_TABLE.length ? row : GameUtils.LEVEL_TABLE.length - 1;
    }

    /** EXP the current level needs (LEVEL_TABLE column 0). */
    public int expToNextLevel() {
        return GameUtils.LEVEL_TABLE[this.levelRow()][0];
    }

    /** EXP for finding a new map at the current level (LEVEL_TABLE column 1). */
    public int newMapExp() {
        return GameUtils.LEVEL_TABLE[this.levelRow()][1];
    }

    /**
     * Adds EXP and AP. Each filled level raises LV, grants the level's ability points (LEVEL_TABLE
     * column 2) with popup 11, and after levelling HP and MP are refilled.
     */
    public void addExperience(int exp, int ap) {
        this.stats[0] += exp;
        this.stats[1] += ap;
        boolean levelled = false;
        while (this.stats[20] < GameUtils.LEVEL_TABLE.length && this.stats[0] >= this.expToNextLevel()) {
            int points = GameUtils.LEVEL_TABLE[this.levelRow()][2];
            this.stats[0] -= this.expToNextLevel();
            ++this.stats[20];
            this.stats[45] += points;
            this.game.addPopupRaw(2000, 11, this.stats[20], points, 0);
            levelled = true;
        }
        if (levelled) {
            this.recalculateStats();
            this.stats[17] = this.stats[28];
            this.stats[18] = this.stats[29];
        }
    }

    /** Price percent: buying takes off the discount (stats[32]), selling adds the markup (stats[33]). */
    public int priceRate(boolean buying) {
        if (buying) {
            return 100 - this.stats[GameUtils.STAT_DISCOUNT];
        }
        return 100 + this.stats[GameUtils.STAT_MARKUP];
    }
}
