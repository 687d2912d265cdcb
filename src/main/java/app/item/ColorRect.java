/*
 * Stores a colored rectangle in unscaled local units, either read from a stream or built in code,
 * and fills it scaled and offset at draw time.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import elrofen.GameUtils;

public class ColorRect
{
    int red;
    int green;
    int blue;
    int x;
    int y;
    int width;
    int height;
    
    public void setColor(int r, int g, int b)
    {
        red = r;
        green = g;
        blue = b;
    }
    
    public ColorRect()
    {
    }
    
    public String toColorString()
    {
        return "R=" + red + "G=" + green + "B=" + blue;
    }
    
    /**
     * Arguments come in red, blue, green order: the second sets blue and the third sets green.
     */
    public ColorRect(int r, int b, int g, int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        red = r;
        green = g;
        blue = b;
    }
    
    public ColorRect(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }
    
    public void draw(Graphics g, int baseX, int baseY, int scale)
    {
        g.setColor(red, green, blue);
        // Position and size are both multiplied by scale; for example x=3, width=5, scale 2 and
        // baseX 10 fill from 16 with a width of 10.
        g.fillRect(baseX + x * scale, baseY + y * scale, width * scale, height * scale);
    }
    
    public void load(DataInputStream input)
    {
        try
        {
            // Stream order is red, green, blue, then x, y, width, height.
            red = input.readInt();
            green = input.readInt();
            blue = input.readInt();
            
            x = input.readInt();
            y = input.readInt();
            width = input.readInt();
            height = input.readInt();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    public boolean containsPoint(int px, int py)
    {
        // The point is tested as a 1x1 box against the unscaled rectangle, so callers must pass
        // coordinates in the same local units.
        return GameUtils.rectsIntersect(px, py, 1, 1, x, y, width, height);
    }
}
