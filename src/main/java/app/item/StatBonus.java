/*
 * Holds a named bonus read from a stream: an element type, a duration in seconds and two tables of
 * stat bonuses. drawBonuses turns both tables into one line of text. Primary rows are named from
 * GameUtils.ATTRIBUTE_NAMES and secondary rows from GameUtils.STAT_NAMES.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import elrofen.GameUtils;

public class StatBonus
{
    String label;
    public int attrType;
    int level;
    private int seconds;
    int extra;
    /**
     * [][0] = 屬性, [][1] = 數量, [][2] = 0, 1, 2, 3 (點, %, 點/秒, %/秒)
     */
    public int[][] primaryBonuses;
    /**
     * Uses the same three-column layout as primaryBonuses.
     */
    public int[][] secondaryBonuses;
    static String[] unitNames = { "點", "%", "點 / 秒", "% / 秒" };
    
    public void drawLabel(Graphics g, int x, int y)
    {
        g.setColor(0);
        
        g.drawString(label, x, y, 0);
    }
    
    public void drawBonuses(Graphics g, int x, int y)
    {
        String s = "";
        
        // attrType 7 leaves out the element prefix.
        if (attrType != 7)
        {
            s = String.valueOf(s) + GameUtils.ELEMENT_NAMES[attrType] + "屬性" + "  ";
        }
        
        if (primaryBonuses != null)
        {
            for (int index = 0; index < primaryBonuses.length; ++index)
            {
                // Example: row {2, 5, 1} appends ATTRIBUTE_NAMES[2] followed by " + 5%,". Every
                // entry ends with a comma, the last one included.
                s = String.valueOf(s) + GameUtils.ATTRIBUTE_NAMES[primaryBonuses[index][0]] + " + " + primaryBonuses[index][1] + unitNames[primaryBonuses[index][2]] + ",";
            }
        }
        
        if (secondaryBonuses != null)
        {
            for (int index = 0; index < secondaryBonuses.length; ++index)
            {
                s = String.valueOf(s) + GameUtils.STAT_NAMES[secondaryBonuses[index][0]] + " + " + secondaryBonuses[index][1] + unitNames[secondaryBonuses[index][2]] + ",";
            }
        }
        
        g.drawString(s, x, y, 0);
    }
    
    public int getCooldownMs()
    {
        // Example: 3 seconds gives 3000.
        return seconds * 1000;
    }
    
    public void load(DataInputStream input)
    {
        try
        {
            label = input.readUTF();
            attrType = input.readInt();
            level = input.readInt();
            seconds = input.readInt();
            extra = input.readInt();
            
            // Each table is a count followed by that many rows of three ints, read row by row; a
            // count of 0 gives an empty table, not null.
            int count = input.readInt();
            primaryBonuses = new int[count][3];
            
            int row;
            for (row = 0; row < count; ++row)
            {
                for (int column = 0; column < primaryBonuses[row].length; ++column)
                {
                    primaryBonuses[row][column] = input.readInt();
                }
            }
            
            count = input.readInt();
            secondaryBonuses = new int[count][3];
            
            for (row = 0; row < count; ++row)
            {
                for (int column = 0; column < secondaryBonuses[row].length; ++column)
                {
                    secondaryBonuses[row][column] = input.readInt();
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
