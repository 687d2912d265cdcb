/*
 * Holds a label and a list of ints read from a stream; only the label is drawn here.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TextInfo
{
    String label;
    public int[] values;
    static String[] unitNames = { "點", "%", "點 / 秒", "% / 秒" };
    
    public void drawLabel(Graphics g, int x, int y)
    {
        g.setColor(0);
        g.drawString(label, x, y, 0);
    }
    
    public void load(DataInputStream input)
    {
        try
        {
            label = input.readUTF();
            // Stream order is the label, a count, then that many ints; on a read error the fields
            // read so far are kept.
            int count = input.readInt();
            values = new int[count];
            
            for (int index = 0; index < count; ++index)
            {
                values[index] = input.readInt();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
