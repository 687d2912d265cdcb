/*
 * Describes a learnable skill loaded from a stream: name, description, element, kind and a list of
 * per-level ItemRequirement records. Most level getters and the cost checks index levels with a
 * zero-based level and delegate to that record. The growth rules compare a value against
 * LEVEL_THRESHOLDS, chosen by typeIndex and level. Negative levels stand for a skill not yet
 * learned: drawName shows them as (-), and the threshold methods treat them as level 0.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.battle.BattleUnit;
import elrofen.GameUtils;

public class Skill
{
    /**
     * Rows are picked by typeIndex and columns by level; for example type 1 at level 2 needs 2400.
     */
    static final int[][] LEVEL_THRESHOLDS = { { 100, 500, 2500, 12500, 62500 }, { 200, 600, 2400, 12000, 72000 },
            { 300, 1200, 4800, 19200, 76800 } };
    static final String[] TYPE_NAMES = { "主動型", "輔助型", "被動型" };
    public String name;
    public String description;
    public int attribute;
    int reserved;
    public int baseCost;
    int spare3;
    public int controllerMode;
    public int typeIndex; /* 0 = 主動, 1 = 輔助, 2 = 被動 */
    public int iconIndex;
    public int animKind;
    public ItemRequirement[] levels;
    long textScrollTime;
    long descScrollTime;
    
    public int getLevelValue(int stat, int level, int unit)
    {
        return levels[level].getEffectValue(stat, unit);
    }
    
    public boolean isCursorTargeted()
    {
        return controllerMode == 4;
    }
    
    public int getLevelChance(int level)
    {
        return levels[level].chance;
    }
    
    public int getLevelCost(int level)
    {
        return levels[level].useCount;
    }
    
    /**
     * cooldown is stored in seconds. Example: 2 gives 2000.
     */
    public int getLevelCooldownMs(int level)
    {
        return levels[level].cooldown * 1000;
    }
    
    public int getLevelRange(int level)
    {
        return levels[level].range;
    }
    
    public int getLevelLong(int level)
    {
        return levels[level].type;
    }
    
    public int[][] getLevelBonuses(int level)
    {
        return levels[level].getUsageBonuses();
    }
    
    public boolean canAffordLevel(BattleUnit unit, int level)
    {
        return levels[level].canAfford(unit);
    }
    
    public void payLevel(BattleUnit source, int level)
    {
        levels[level].pay(source);
    }
    
    public int getLevelAmount(int level)
    {
        return levels[level].getUseCount();
    }
    
    public boolean isActive()
    {
        // True for types 0 and 1 as labeled on typeIndex, false for type 2.
        return typeIndex < 2;
    }
    
    public void drawName(Graphics g, int level, int x, int y, boolean showLevel)
    {
        g.setColor(0);
        
        if (showLevel)
        {
            if (level < 0)
            {
                g.drawString("(-)" + name, x, y, 0);
            }
            else
            {
                // Levels are zero-based, so level 0 shows as LV1.
                g.drawString("LV" + (level + 1) + " " + name, x, y, 0);
            }
        }
        else
        {
            g.drawString(name, x, y, 0);
        }
    }
    
    public void drawIcon(Image[] images, Graphics g, int x, int y)
    {
        // Icons load lazily into the caller's array under iconIndex, so later calls reuse the same
        // Image.
        if (images[iconIndex] == null)
        {
            images[iconIndex] = GameUtils.loadImage(String.valueOf(iconIndex), 5);
        }
        
        g.drawImage(images[iconIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    public boolean isLastLevel(int level)
    {
        return level >= levels.length - 1;
    }
    
    public int getThreshold(int level)
    {
        if (level < 0)
        {
            level = 0;
        }
        
        return LEVEL_THRESHOLDS[typeIndex][level];
    }
    
    public boolean canLevelUp(int level, int value)
    {
        if (level < 0)
        {
            level = 0;
        }
        
        // Both a high enough value and a higher level are needed: type 0 at level 1 with value 500
        // passes only if levels has more than two entries.
        return value >= LEVEL_THRESHOLDS[typeIndex][level] && level < levels.length - 1;
    }
    
    public int getNextThreshold(int level)
    {
        if (level < 0)
        {
            level = 0;
        }
        
        // Returns -1 at the last level, so callers can tell that no further threshold exists.
        return level >= levels.length - 1 ? -1 : LEVEL_THRESHOLDS[typeIndex][level];
    }
    
    public void drawDetail(Graphics g, int level, int x, int y)
    {
        g.setColor(0);
        
        String text = TYPE_NAMES[typeIndex];
        
        // Attribute 7 leaves out the element part, so only the type name is shown.
        if (attribute != 7)
        {
            text = text + GameUtils.ELEMENT_NAMES[attribute] + "屬性" + "  ";
        }
        
        // When drawScrollingText returns true, the stored start time becomes now and that line's
        // scroll timing starts over; the two lines keep separate times.
        if (GameUtils.drawScrollingText(g, text, textScrollTime, x, y, 240 - 2 * x, 200, true))
        {
            textScrollTime = System.currentTimeMillis();
        }
        
        y += GameUtils.lineHeight;
        
        if (level < 0)
        {
            int padding = 0;
        }
        
        if (GameUtils.drawScrollingText(g, description, descScrollTime, x, y, 240 - 2 * x, 200, true))
        {
            descScrollTime = System.currentTimeMillis();
        }
    }
    
    public void load(DataInputStream input)
    {
        try
        {
            // The field order here is the stream format; the level count and the level records
            // follow the ten leading fields.
            name = input.readUTF();
            description = input.readUTF();
            attribute = input.readInt();
            reserved = input.readInt();
            baseCost = input.readInt();
            spare3 = input.readInt();
            controllerMode = input.readInt();
            typeIndex = input.readInt();
            iconIndex = input.readInt();
            animKind = input.readInt();
            
            int count = input.readInt();
            levels = new ItemRequirement[count];
            
            for (int index = 0; index < count; ++index)
            {
                levels[index] = new ItemRequirement();
                levels[index].load(input);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
