/*
 * Holds one item's definition, read from a stream by load, and draws it in several layouts on a
 * 240x320 screen. The use-effect, equip-effect, usage-bonus and requirement tables are rows of
 * three ints. buy checks the requirement rows against the GameMap inventory before it adds the
 * item and consumes the materials. Icons are cached lazily in an Image array, and scrolling text
 * keeps its own timestamps in descriptionTime and usageTime. load must run before any draw or buy,
 * because every table stays null until then.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.battle.BattleUnit;
import elrofen.GameCanvas;
import elrofen.GameUtils;

public class ItemInfo {

    public String name;
    public int category;
    public int price;
    public int attribute;
    public int iconIndex;
    public String description;
    int reserved;
    public int[][] useEffects;
    public int[][] equipEffects;
    public int[][] usageBonuses;
    public int[][] requirements;
    static final String[] unitSuffixes;
    GameMap game;
    long usageTime;
    long descriptionTime;

    public ItemInfo(final GameMap map) {
        this.game = map;
    }

    /**
     * Returns 1 when category is below 2. It also returns 1 for category 3 when itemId is
     * below 5 and the current unit's stats[46] is 8. Ids 104 and 117 to 120 are returned unchanged.
     * Anything else returns 0.
     */
    public int getUseAction(final int itemId) {
        if (this.category < 2 || (this.category == 3 && itemId < 5 && this.game.currentUnit().stats[46] == 8)) {
            return 1;
        }
        if ((itemId >= 117 && itemId <= 120) || itemId == 104) {
            return itemId;
        }
        return 0;
    }

    public void drawName(final Graphics g, final int x, final int y) {
        g.setColor(0);
        // An anchor of 0 is treated by MIDP as TOP|LEFT, so (x, y) is the top-left corner of the
        // text.
        g.drawString(this.name, x, y, 0);
    }

    /**
     * Icons load lazily into GameMap.itemIcons on first draw. Returns the width used: 25 for the
     * icon and gap plus the name's width in smallFont. For example, a 40-pixel name gives 65.
     */
    public int drawRow(final Graphics g, final int x, final int y) {
        final Image[] icons = GameMap.itemIcons;
        if (icons[this.iconIndex] == null) {
            icons[this.iconIndex] = GameUtils.loadImage(String.valueOf(this.iconIndex), 4);
        }
        g.drawImage(icons[this.iconIndex], x, y, 0);
        g.drawString(this.name, x + 25, y, 0);
        return 25 + GameUtils.smallFont.stringWidth(this.name);
    }

    public void drawIcon(final Image[] icons, final int index, final Graphics g, final int x, final int y) {
        // Shares the lazy-load rule of drawRow but caches into the array the caller passes in, not
        // always GameMap.itemIcons.
        if (icons[this.iconIndex] == null) {
            icons[this.iconIndex] = GameUtils.loadImage(String.valueOf(this.iconIndex), 4);
        }
        // The anchor 1|0x2 is HCENTER|VCENTER, so the icon is centred on (x, y) rather than hung
        // from its corner.
        g.drawImage(icons[this.iconIndex], x, y, 1 | 0x2);
    }

    /**
     * Every requirement is checked before any is consumed, so a shortfall leaves the inventory
     * untouched and only sets pendingDialog to 24. A row with column 0 == 0 counts one item index.
     * Any other row counts a whole item type. On success one item itemId is added to the bag; a
     * full bag (dialog 40) keeps the materials.
     */
    public boolean buy(final int itemId) {
        if (this.requirements != null) {
            for (int i = 0; i < this.requirements.length; ++i) {
                if (this.requirements[i][0] == 0) {
                    if (this.game.countItem(this.requirements[i][1]) < this.requirements[i][2]) {
                        GameCanvas.pendingDialog = 24;
                        return false;
                    }
                }
                else if (this.game.countItemsOfType(this.requirements[i][1]) < this.requirements[i][2]) {
                    GameCanvas.pendingDialog = 24;
                    return false;
                }
            }
        }
        // Nothing is consumed until the new item has been placed, so a failed add returns false
        // with every material still in the inventory.
        if (!this.game.addItem(itemId, 1, true)) {
            return false;
        }
        if (this.requirements != null) {
            for (int i = 0; i < this.requirements.length; ++i) {
                if (this.requirements[i][0] == 0) {
                    // A negative count removes single items. For example, row {0, 12, 3} passes
                    // the check only when countItem(12) >= 3 and then calls addItem(12, -3,
                    // false).
                    this.game.addItem(this.requirements[i][1], -this.requirements[i][2], false);
                }
                else {
                    this.game.removeItemsOfType(this.requirements[i][1], this.requirements[i][2]);
                }
            }
        }
        return true;
    }

    /**
     * Lists each requirement as "name:owned/needed" plus a unit character, one line per row, and
     * draws nothing when requirements is null.
     */
    public void drawInfo(final Graphics g, final int x, int y) {
        if (this.requirements != null) {
            for (int i = 0; i < this.requirements.length; ++i) {
                if (this.requirements[i][0] == 0) {
                    final int count = this.game.countItem(this.requirements[i][1]);
                    // Rows that are met are drawn in black and short rows in red (0xFF0000),
                    // matching the test buy applies.
                    if (count >= this.requirements[i][2]) {
                        g.setColor(0);
                    }
                    else {
                        g.setColor(16711680);
                    }
                    // Rows naming a single item take that item's name from GameMap.itemInfos,
                    // while type rows at 135 use GameUtils.ITEM_NAMES.
                    g.drawString(GameMap.itemInfos[this.requirements[i][1]].name + ":" + count + "/" + this.requirements[i][2] + "個", x, y, 0);
                }
                else {
                    final int count = this.game.countItemsOfType(this.requirements[i][1]);
                    if (count >= this.requirements[i][2]) {
                        g.setColor(0);
                    }
                    else {
                        g.setColor(16711680);
                    }
                    g.drawString(GameUtils.ITEM_NAMES[this.requirements[i][1]] + ":" + count + "/" + this.requirements[i][2] + "個", x, y, 0);
                }
                // The extra pixel separates rows. Each row moves y down one lineHeight plus one,
                // whether or not it is met.
                y += GameUtils.lineHeight + 1;
            }
        }
    }

    public void drawDetails(final Graphics g, final int x, int y) {
        // Places the icon centred at (x+20, y+25), to the left of the text column that starts at
        // x+50.
        this.drawIcon(GameMap.itemIcons, 0, g, x + 20, y + 25);
        String name = this.name;
        g.setColor(0);
        // y is raised before the first draw, so the name sits one lineHeight below the y that was
        // passed in.
        g.drawString(name, x + 50, y += GameUtils.lineHeight, 0);
        name = "";
        g.setColor(0);
        // The resale price is half the price, scaled by priceRate(false) as a percent. The
        // halving is integer division done first. For example, price 301 at 120 gives 150 * 120 /
        // 100 = 180, shown as "150→180". When the scaled value equals the half price, only one
        // number is shown.
        final int value = this.price / 2 * this.game.currentUnit().priceRate(false) / 100;
        if (value == this.price / 2) {
            name = name + " 回收價" + value;
        }
        else {
            name = name + " 回收價" + this.price / 2 + "→" + value;
        }
        g.drawString(name, x + 50, y += GameUtils.lineHeight, 0);
        name = "";
        // An attribute of 7 leaves this line empty, but y still moves down at 165, so the layout
        // below does not shift.
        if (this.attribute != 7) {
            name = name + GameUtils.ELEMENT_NAMES[this.attribute] + "屬性";
        }
        g.drawString(name, x + 50, y += GameUtils.lineHeight, 0);
        name = "";
        // The scroll box is 240 - 2*(x+10) wide, which gives it equal margins on the 240-pixel
        // screen. The timer restarts whenever drawScrollingText returns true.
        if (GameUtils.drawScrollingText(g, this.description, this.descriptionTime, x + 10, y += GameUtils.lineHeight, 240 - (x + 10) * 2, y, true)) {
            this.descriptionTime = System.currentTimeMillis();
        }
        // Restores the full 240x320 clip before the effect lines are drawn.
        g.setClip(0, 0, 240, 320);
        g.setColor(255);
        if (this.useEffects != null) {
            for (int i = 0; i < this.useEffects.length; ++i) {
                // A row whose column 2 is 2 shows the skill text indexed by column 1. Other rows
                // show a name, the value and a unit suffix. For example, row {3, 15, 1} draws
                // ATTRIBUTE_NAMES[3] + " + 15%,".
                if (this.useEffects[i][2] == 2) {
                    name = name + BattleUnit.skillDescriptions[this.useEffects[i][1]];
                }
                else {
                    name = name + GameUtils.ATTRIBUTE_NAMES[this.useEffects[i][0]] + " + " + this.useEffects[i][1] + ItemInfo.unitSuffixes[this.useEffects[i][2]] + ",";
                }
                g.drawString(name, x + 20, y += GameUtils.lineHeight, 0);
                name = "";
            }
        }
        g.setColor(157981);
        if (this.equipEffects != null) {
            for (int i = 0; i < this.equipEffects.length; ++i) {
                if (this.equipEffects[i][2] == 2) {
                    name = name + BattleUnit.skillDescriptions[this.equipEffects[i][1]];
                }
                else if (this.equipEffects[i][2] == 0 && (this.equipEffects[i][0] == 19 || this.equipEffects[i][0] == 34)) {
                    name = name + GameUtils.STAT_NAMES[this.equipEffects[i][0]] + " + " + this.equipEffects[i][1] / 1000 + "秒,";
                }
                else {
                    name = name + GameUtils.STAT_NAMES[this.equipEffects[i][0]] + " + " + this.equipEffects[i][1] + ItemInfo.unitSuffixes[this.equipEffects[i][2]] + ",";
                }
                g.drawString(name, x + 20, y += GameUtils.lineHeight, 0);
                name = "";
            }
        }
    }

    /**
     * Packs the same data as drawDetails into fewer lines: the name, price and attribute on one
     * line, then a scrolling description, then a single scrolling string that joins every effect
     * and bonus.
     */
    public void drawSummary(final Graphics g, final int x, int y) {
        g.setColor(0);
        String text = this.name;
        // This uses the same half-price and rate formula as drawDetails. The two must be changed
        // together or the two views will show different prices.
        final int value = this.price / 2 * this.game.currentUnit().priceRate(false) / 100;
        if (value == this.price / 2) {
            text = text + " 回收價" + value;
        }
        else {
            text = text + " 回收價" + this.price / 2 + "→" + value;
        }
        if (this.attribute != 7) {
            text = text + GameUtils.ELEMENT_NAMES[this.attribute] + "屬性  ";
        }
        g.drawString(text, x, y, 0);
        y += GameUtils.lineHeight;
        if (this.description != null) {
            text = this.description;
            // The description and the effect string have separate timers, so each one restarts its
            // scroll on its own schedule.
            if (GameUtils.drawScrollingText(g, text, this.descriptionTime, x, y, 240 - x * 2, 200, true)) {
                this.descriptionTime = System.currentTimeMillis();
            }
        }
        // y moves down one line even when the description is null, so the effect text stays in a
        // fixed position.
        y += GameUtils.lineHeight;
        if (this.useEffects != null) {
            text = "";
            for (int i = 0; i < this.useEffects.length; ++i) {
                if (this.useEffects[i][2] == 2) {
                    text = text + BattleUnit.skillDescriptions[this.useEffects[i][1]];
                }
                else {
                    text = text + GameUtils.ATTRIBUTE_NAMES[this.useEffects[i][0]] + " + " + this.useEffects[i][1] + ItemInfo.unitSuffixes[this.useEffects[i][2]] + ",";
                }
            }
        }
        if (this.equipEffects != null) {
            for (int i = 0; i < this.equipEffects.length; ++i) {
                if (this.equipEffects[i][2] == 2) {
                    text = text + BattleUnit.skillDescriptions[this.equipEffects[i][1]];
                }
                else if (this.equipEffects[i][2] == 0 && (this.equipEffects[i][0] == 19 || this.equipEffects[i][0] == 34)) {
                    text = text + GameUtils.STAT_NAMES[this.equipEffects[i][0]] + " + " + this.equipEffects[i][1] / 1000 + "秒,";
                }
                else {
                    text = text + GameUtils.STAT_NAMES[this.equipEffects[i][0]] + " + " + this.equipEffects[i][1] + ItemInfo.unitSuffixes[this.equipEffects[i][2]] + ",";
                }
            }
        }
        if (this.usageBonuses != null) {
            for (int i = 0; i < this.usageBonuses.length; ++i) {
                // Each bonus row adds its column 1 as a percent, followed by the label of
                // GameMap.statBonuses indexed by column 0.
                text = text + this.usageBonuses[i][1] + "%使用" + GameMap.statBonuses[this.usageBonuses[i][0]].label;
            }
        }
        // The effect string scrolls in a box of width 240 - 2x and height 200, timed by usageTime.
        if (GameUtils.drawScrollingText(g, text, this.usageTime, x, y, 240 - x * 2, 200, true)) {
            this.usageTime = System.currentTimeMillis();
        }
    }

    /**
     * Fields are read in a fixed order. Each of the four tables starts with an int row count,
     * followed by three ints per row. A count of 0 gives an empty array, not null.
     */
    public void load(final DataInputStream input) {
        try {
            this.name = input.readUTF();
            this.category = input.readInt();
            this.price = input.readInt();
            this.attribute = input.readInt();
            this.iconIndex = input.readInt();
            // This int is read so that the stream position stays in step for the fields after it.
            this.reserved = input.readInt();
            this.description = input.readUTF();
            int size = input.readInt();
            this.useEffects = new int[size][3];
            for (int i = 0; i < size; ++i) {
                for (int index = 0; index < this.useEffects[i].length; ++index) {
                    this.useEffects[i][index] = input.readInt();
                }
            }
            size = input.readInt();
            this.equipEffects = new int[size][3];
            for (int i = 0; i < size; ++i) {
                for (int index = 0; index < this.equipEffects[i].length; ++index) {
                    this.equipEffects[i][index] = input.readInt();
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
            this.requirements = new int[size][3];
            for (int i = 0; i < size; ++i) {
                for (int index = 0; index < this.requirements[i].length; ++index) {
                    this.requirements[i][index] = input.readInt();
                }
            }
        }
        catch (IOException e) {
            // The exception is printed and swallowed. Fields read before the failure keep their
            // new values, and the rest keep their old ones.
            e.printStackTrace();
        }
    }

    static {
        // Indexed by column 2 of use and equip effect rows: 0 gives "點" and 1 gives "%".
        unitSuffixes = new String[] { "點", "%" };
    }
}
