/*
 * Holds a source rectangle within an image, plus anchor and scale fields, all read from a stream,
 * and draws that rectangle through GameUtils.drawImageClipped.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elrofen.GameUtils;

/**
 * 貼圖檔
 */
public class Sprite
{
    private int srcX;
    private Image image;
    private int srcY;
    private int srcWidth;
    private int srcHeight;
    private int anchorX;
    private int anchorY;
    private int scaleMode;
    
    public void draw(Graphics g, int x, int y, int scale)
    {
        // Only the size of scale reaches the drawing call, so -2 draws the same as 2.
        int abs = Math.abs(scale);
        
        try
        {
            // The image is loaded on first draw; any exception while loading or drawing is printed
            // and the sprite is skipped.
            if (image == null)
            {
                loadImage();
            }
            
            GameUtils.drawImageClipped(g, image, srcX, srcY, srcWidth, srcHeight, x, y, abs);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void loadImage()
    {
    }
    
    public void load(DataInputStream input)
    {
        try
        {
            // Stream order is source x, y, width, height, then anchor x, y, then scale mode.
            srcX = input.readInt();
            srcY = input.readInt();
            srcWidth = input.readInt();
            srcHeight = input.readInt();
            anchorX = input.readInt();
            anchorY = input.readInt();
            scaleMode = input.readInt();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
