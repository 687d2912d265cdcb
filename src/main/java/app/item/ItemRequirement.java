/*
 * Holds a usable effect definition loaded from a stream: five header ints, an effects table of
 * five-int rows, usage bonuses of three ints and costs of four ints. canAfford checks the stat
 * costs against a BattleUnit and pay deducts them. Only cost rows with column 0 == 0 are checked
 * or paid; other rows appear only as item costs in drawDescription. getEffectValue finds effect
 * rows by attribute and unit.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.battle.BattleUnit;
import elrofen.GameUtils;

public class ItemRequirement {

    int type;
    int range;
    int cooldown;
    int chance;
    int useCount;
    public int[][] costs;
    public int[][] usageBonuses;
    public int[][] effects;
    static String[] suffixes;
    static String[] targetNames;
    long lastUsedTime;
    long lastUsedTime2;
    long lastMessageTime;

    public int getUseCount() {
        return useCount;
    }

    /**
     * Unit 1 matches rows whose column 2 is 1 ("%" in suffixes) and falls back to 100. Any other
     * unit matches column 2 == 0 and falls back to 0. The first matching row wins.
     */
    public int getEffectValue(final int attr, final int unit) {
        int index;
        if (unit == 1) {
            // For example, with effects {{5, 150, 1}}, getEffectValue(5, 1) returns 150 and
            // getEffectValue(5, 0) returns 0.
            for (index = 0; index < this.effects.length; ++index) {
                if (this.effects[index][0] == attr && this.effects[index][2] == 1) {
                    return this.effects[index][1];
                }
            }
            return 100;
        }
        for (index = 0; index < this.effects.length; ++index) {
            if (this.effects[index][0] == attr && this.effects[index][2] == 0) {
                return this.effects[index][1];
            }
        }
        return 0;
    }

    public int[][] getUsageBonuses() {
        return this.usageBonuses;
    }

    public boolean canAfford(final BattleUnit unit) {
        for (int i = 0; i < this.costs.length; ++i) {
            // The check stops at the first stat that falls short, shows a popup for that stat
            // index and returns false. Later rows are not checked.
            if (this.costs[i][0] == 0 && unit.stats[this.costs[i][1]] < this.costs[i][2]) {
                unit.game.addPopupText(2000, 15, 19, null, this.costs[i][1]);
                return false;
            }
        }
        return true;
    }

    public void pay(final BattleUnit unit) {
        for (int i = 0; i < this.costs.length; ++i) {
            if (this.costs[i][0] == 0) {
                // The subtraction has no floor, so calling pay without first passing canAfford can
                // leave a stat negative.
                unit.stats[this.costs[i][1]] -= this.costs[i][2];
            }
        }
    }

    /**
     * Builds one string from the effects, the use count, the usage bonuses and the costs, then
     * scrolls it on a single line.
     */
    public void drawDescription(final Graphics g, final int x, int y, final int mode) {
        String description = "";
        if (this.effects != null) {
            for (int index = 0; index < this.effects.length; ++index) {
                // Here column 2 can be 2 as well, since suffixes has a third entry, "公式".
                description = description + GameUtils.STAT_NAMES[this.effects[index][0]] + " + " + this.effects[index][1] + ItemRequirement.suffixes[this.effects[index][2]] + ",";
            }
        }
        // The use count is shown only when mode is 0 or 1, or negative.
        if (mode < 2) {
            description = description + " 作用次數" + this.useCount + ",";
        }
        if (this.usageBonuses != null) {
            for (int index = 0; index < this.usageBonuses.length; ++index) {
                description = description + this.usageBonuses[index][1] + "%使用" + GameMap.statBonuses[this.usageBonuses[index][0]].label;
            }
        }
        if (this.costs != null) {
            for (int index = 0; index < this.costs.length; ++index) {
                if (this.costs[index][0] == 0) {
                    // Stat costs name the stat from STAT_NAMES. Item costs at 401 take the name
                    // from GameMap.itemInfos, indexed by column 1.
                    description = description + "消耗" + GameUtils.STAT_NAMES[this.costs[index][1]] + this.costs[index][2];
                }
                else {
                    description = description + "消耗" + GameMap.itemInfos[this.costs[index][1]].name + this.costs[index][2];
                }
            }
        }
        // An empty string is not drawn. Every fragment added above is longer than one character,
        // so any content passes this test.
        if (description.length() > 1) {
            if (GameUtils.drawScrollingText(g, description, this.lastMessageTime, x, y, 240 - x * 2, 200, true)) {
                this.lastMessageTime = System.currentTimeMillis();
            }
            y += GameUtils.lineHeight;
        }
    }

    /**
     * Reads in a fixed order: five header ints, then each table as an int count followed by 5, 3
     * or 4 ints per row. Errors are printed and swallowed.
     */
    public void load(final DataInputStream input) {
        try {
            this.type = input.readInt();
            this.range = input.readInt();
            this.cooldown = input.readInt();
            this.chance = input.readInt();
            this.useCount = input.readInt();
            int size = input.readInt();
            this.effects = new int[size][5];
            for (int i = 0; i < size; ++i) {
                for (int index = 0; index < this.effects[i].length; ++index) {
                    this.effects[i][index] = input.readInt();
                }
            }
            size = input.readInt();
            this.usageBonuses = new int[size][3];
            for (int i = 0; i < size; ++i) {
                for (int index = 0; index < this.usageBonuses[i].length; ++index) {
                    this.usageBonuses[i][index] = input.readInt();
                }
            }
            size = input.readInt();
            this.costs = new int[size][4];
            for (int i = 0; i < size; ++i) {
                for (int index = 0; index < this.costs[i].length; ++index) {
                    this.costs[i][index] = input.readInt();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    static {
        // Indexed by column 2 of effect rows in drawDescription.
        ItemRequirement.suffixes = new String[] { "點", "%", "公式" };
        ItemRequirement.targetNames = new String[] { "自己", "作用目標" };
    }
}
