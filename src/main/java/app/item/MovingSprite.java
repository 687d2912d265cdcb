/*
 * Moves a small image straight in one of four directions, step pixels per draw call, and draws a
 * region of its image chosen by the axis of movement. draw does both the move and the painting. It
 * clears active once the sprite passes the screen bounds, so callers can stop drawing it when
 * active is false.
 */
package app.item;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elrofen.GameUtils;

public class MovingSprite
{
    private int x;
    private int y;
    int step;
    int frameIndex;
    private int[][] regions;
    int currentRegion;
    Image image;
    boolean active;
    private int direction;
    
    public MovingSprite()
    {
        step = 6;
        frameIndex = 4;
        // Each row holds four numbers passed in order to GameUtils.drawImageRegion; draw picks row
        // 0 for vertical moves and row 1 for horizontal ones.
        regions = new int[][] { { 5, 0, 7, 12 }, { 0, 12, 12, 7 }, { 12, 2, 16, 15 }, { 28, 0, 19, 19 } };
        active = false;
    }
    
    public void draw(Graphics g, int baseX, int baseY)
    {
        // Directions 0 and 1 add and subtract step on y, and 2 and 3 subtract and add it on x; any
        // other value leaves both position and region unchanged.
        switch (direction)
        {
            case 0:
            {
                currentRegion = 0;
                y += step;
                break;
            }
            case 1:
            {
                currentRegion = 0;
                y -= step;
                break;
            }
            case 2:
            {
                currentRegion = 1;
                x -= step;
                break;
            }
            case 3:
            {
                currentRegion = 1;
                x += step;
                break;
            }
        }
        
        GameUtils.drawImageRegion(g, image, regions[currentRegion][0], regions[currentRegion][1],
                regions[currentRegion][2], regions[currentRegion][3], x + baseX, y + baseY);
        
        // Deactivate once the sprite leaves the screen area
        if (x + baseX < -20 || x + baseX > 260 || y + baseY < -20 || y + baseY > 340)
        {
            // Example: with x=250 and baseX=5, direction 3 moves x to 256; since 261 exceeds 260,
            // the sprite turns inactive after this last draw.
            active = false;
        }
    }
    
    public int getX()
    {
        return x;
    }
    
    public int getY()
    {
        return y;
    }
    
    public void setX(int newX)
    {
        x = newX;
    }
    
    public void setY(int newY)
    {
        y = newY;
    }
    
    public int getDirection()
    {
        return direction;
    }
    
    public void setDirection(int newDirection)
    {
        direction = newDirection;
    }
    
    public int getFrameIndex()
    {
        return frameIndex;
    }
    
    public void setFrameIndex(int newFrameIndex)
    {
        frameIndex = newFrameIndex;
    }
}
