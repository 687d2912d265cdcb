package app.item;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.battle.Rect;
import app.battle.SpritePart;
import elrofen.GameUtils;

public class Frame
{
    private int spare;
    private int pending = 0;
    private int tick = 0;
    private int rectCount;
    private int offsetX;
    private int offsetY;
    private int[] sizes;
    private Image[] images;
    private int[] widths;
    private int[] heights;
    private int[] pointsX;
    private int[] pointsY;
    private int[] baseValues;
    private int[] altValues;
    private byte[] rawData;
    private int frameDelay = 1;
    private int flagValue;
    private int marker;
    private int width;
    private int height;
    private int originX;
    private int duration;
    SpritePart[] rects;
    Rect[] hitBoxes;
    long lastTime;
    
    /**
     * Reads one frame record. The field order here is the stream format, so the next record starts
     * right after the last hit box. On an exception the trace is printed and the fields read so far
     * are kept.
     */
    public void load(DataInputStream input)
    {
        try
        {
            rectCount = input.readInt();
            offsetX = input.readInt();
            offsetY = input.readInt();
            flagValue = input.readInt();
            frameDelay = input.readInt();
            width = input.readInt();
            height = input.readInt();
            originX = input.readInt();
            duration = input.readInt();
            rects = new SpritePart[rectCount];
            
            for (int index = 0; index < rectCount; ++index)
            {
                rects[index] = new SpritePart();
                // Every part loaded inside a frame gets the true flag.
                rects[index].load(input, true);
            }
            
            int count = input.readInt();
            hitBoxes = new Rect[count];
            
            for (int index = 0; index < count; ++index)
            {
                hitBoxes[index] = new Rect();
                hitBoxes[index].load(input);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public int getFrameDelay()
    {
        return frameDelay;
    }
    
    /**
     * Returns null when the frame has no hit boxes.
     */
    public Rect getFirstHitBox()
    {
        if (hitBoxes.length > 0)
        {
            return hitBoxes[0];
        }
        
        return null;
    }
    
    /**
     * Draws all parts shifted by offsetX/offsetY. Returns true at most once per frameDelay ms, and
     * only when imageSet is 0; on that tick the hit box outlines are not drawn.
     */
    public boolean draw(Graphics g, int x, int y, int imageSet)
    {
        for (int index = 0; index < rects.length; ++index)
        {
            rects[index].draw(g, x + offsetX, y + offsetY, 1, false, imageSet);
        }
        
        if (imageSet == 0 && System.currentTimeMillis() - lastTime > frameDelay)
        {
            lastTime = System.currentTimeMillis();
            return true;
        }
        
        if (GameUtils.showHitBoxes)
        {
            // setClip replaces any earlier clip, so the outlines can cover the full 240x320 area.
            g.setClip(0, 0, GameUtils.SCREEN_WIDTH, GameUtils.SCREEN_HEIGHT);
            
            g.setColor(GameUtils.COLOR_GREEN);
            
            for (int index = 0; index < hitBoxes.length; ++index)
            {
                hitBoxes[index].drawOutline(g, x, y);
            }
        }
        
        return false;
    }
    
    public int getFirstAlt()
    {
        return altValues[0];
    }
    
    public int getFirstBase()
    {
        return baseValues[0];
    }
    
    public int getDuration()
    {
        return duration;
    }
    
    public int getWidth()
    {
        return width;
    }
    
    public int getOriginX()
    {
        return originX;
    }
    
    public int getHeight()
    {
        return height;
    }
    
    public int getMarker()
    {
        return marker;
    }
}
