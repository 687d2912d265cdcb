/*
 * Holds a sprite animation read from a stream: an array of Frame objects plus an optional looping
 * path of target points. In mode 1, draw moves to the next frame after each frame's delay and
 * moves the position one step along the path. advance instead maps a countdown onto a frame index,
 * and nextFrame and setFrame pick frames directly. load or copyFrom must run before any drawing,
 * because frames stays null until then.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Animation
{
    private int x;
    private int y;
    private int frameCount;
    private Frame[] frames;
    private int stepCount;
    /**
     * Parallel per-step arrays: step i moves x and y toward (targetX[i], targetY[i]) by
     * stepSize[i] on each frame change.
     */
    private int[] targetX;
    private int[] targetY;
    private int[] stepSize;
    private int mode;
    private byte currentFrame;
    private byte currentStep;
    int reserved;
    /**
     * Counts down in advance; totalDuration keeps the starting value so advance can work out how
     * much of the time has been used.
     */
    int remaining;
    public int speed = 1;
    int finishOnEnd;
    private long lastFrameTime;
    int totalDuration;
    /**
     * Set when mode-1 playback wraps past the last frame; nothing in this class clears it again.
     */
    private boolean finished;
    
    public void copyFrom(Animation set)
    {
        x = set.x;
        y = set.y;
        mode = set.mode;
        frameCount = set.frameCount;
        stepCount = set.stepCount;
        // The step arrays are shared with the source, not cloned, so calling setTargetX or
        // setStepSize on either object changes both.
        targetX = set.targetX;
        targetY = set.targetY;
        stepSize = set.stepSize;
        // The total is taken from the source's current remaining count, so a copy of a partly
        // played animation treats what is left as its full length.
        totalDuration = set.remaining;
        remaining = totalDuration;
        speed = set.speed;
        reserved = set.reserved;
        finishOnEnd = set.finishOnEnd;
        frames = new Frame[set.frames.length];
        
        for (int index = 0; index < frames.length; ++index)
        {
            frames[index] = new Frame();
            // Each slot ends up referring to the source's own Frame object, so per-frame state
            // such as the draw timer is shared between copies.
            frames[index] = set.frames[index];
        }
    }
    
    public void load(DataInputStream input)
    {
        try
        {
            x = input.readInt();
            y = input.readInt();
            mode = input.readInt();
            frameCount = input.readInt();
            stepCount = input.readInt();
            // Step arrays get stepCount slots, but load reads no step values; they stay 0 until
            // set through the setters.
            targetX = new int[stepCount];
            targetY = new int[stepCount];
            stepSize = new int[stepCount];
            finishOnEnd = input.readInt();
            reserved = input.readInt();
            speed = input.readInt();
            remaining = input.readInt();
            totalDuration = remaining;
            frames = new Frame[frameCount];
            
            for (int index = 0; index < frameCount; ++index)
            {
                frames[index] = new Frame();
                frames[index].load(input);
            }
        }
        catch (IOException ex)
        {
            System.out.println(String.valueOf(ex) + "error in loadTitle");
        }
    }
    
    public boolean draw(Graphics g, int baseX, int baseY, int imageSet, boolean flip)
    {
        frames[currentFrame].draw(g, x + baseX, y + baseY, imageSet);
        
        // Because lastFrameTime starts at 0, the first mode-1 call moves to the next frame at
        // once. True is returned only when this call does not move on, finishOnEnd is 1 and the
        // last frame is showing.
        if (mode == 1 && System.currentTimeMillis() - lastFrameTime > frames[currentFrame].getFrameDelay())
        {
            lastFrameTime = System.currentTimeMillis();
            advanceStep();
            ++currentFrame;
            
            if (currentFrame >= frameCount)
            {
                currentFrame = 0;
                finished = true;
            }
        }
        else if (finishOnEnd == 1 && currentFrame == frames.length - 1)
        {
            return true;
        }
        
        return false;
    }
    
    public boolean advance(int amount)
    {
        remaining -= amount;
        
        if (frames.length > 1)
        {
            // Maps time used to a frame. With 4 frames and totalDuration 100: remaining 90 gives 4
            // - 360/100 = 1, remaining 25 gives 3, and remaining 0 gives 4, which is clamped below
            // to 3.
            currentFrame = (byte) (frames.length - remaining * frames.length / totalDuration);
            
            if (currentFrame > frames.length - 1)
            {
                currentFrame = (byte) (frames.length - 1);
            }
        }
        
        if (remaining < 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public Frame getCurrentFrame()
    {
        return frames[currentFrame];
    }
    
    /**
     * Moves x and y toward the current target by stepSize without overshooting; for example x=10,
     * target 3, size 4 goes to 6, then 3. Once both coordinates match, the next step becomes
     * current, wrapping to 0 so the path loops.
     */
    private void advanceStep()
    {
        if (stepCount > 0)
        {
            if (x > targetX[currentStep])
            {
                x -= stepSize[currentStep];
                
                if (x < targetX[currentStep])
                {
                    x = targetX[currentStep];
                }
            }
            else if (x < targetX[currentStep])
            {
                x += stepSize[currentStep];
                
                if (x > targetX[currentStep])
                {
                    x = targetX[currentStep];
                }
            }
            
            if (y > targetY[currentStep])
            {
                y -= stepSize[currentStep];
                
                if (y < targetY[currentStep])
                {
                    y = targetY[currentStep];
                }
            }
            else if (y < targetY[currentStep])
            {
                y += stepSize[currentStep];
                
                if (y > targetY[currentStep])
                {
                    y = targetY[currentStep];
                }
            }
            
            if (x == targetX[currentStep] && y == targetY[currentStep])
            {
                ++currentStep;
                
                if (currentStep >= stepCount)
                {
                    currentStep = 0;
                }
            }
        }
    }
    
    public int getTargetX(int index)
    {
        return targetX[index];
    }
    
    public void setTargetX(int index, int x)
    {
        targetX[index] = x;
    }
    
    public void setTargetY(int index, int y)
    {
        targetY[index] = y;
    }
    
    public void setStepSize(int index, int size)
    {
        stepSize[index] = size;
    }
    
    public int getStepSize(int index)
    {
        return stepSize[index];
    }
    
    public int getTargetY(int index)
    {
        return targetY[index];
    }
    
    /**
     * Writes into slot stepCount and then counts it, so advanceStep includes the new step in its
     * loop.
     */
    public void addStep(int x, int y, int speed)
    {
        targetX[stepCount] = x;
        targetY[stepCount] = y;
        stepSize[stepCount] = speed;
        ++stepCount;
    }
    
    public boolean setMode(byte newMode)
    {
        mode = newMode;
        // Reports whether mode-1 playback has wrapped at least once; it says nothing about the new
        // mode.
        return finished;
    }
    
    public void shiftX(int amount)
    {
        x += amount;
    }
    
    public void nextFrame()
    {
        // Only moves forward for animations marked finishOnEnd, and stops on the last frame.
        if (finishOnEnd == 1 && currentFrame < frames.length - 1)
        {
            ++currentFrame;
        }
    }
    
    public void setFrame(byte frame)
    {
        // Indices at or past the frame count are ignored and the current frame is kept.
        if (frame < frames.length)
        {
            currentFrame = frame;
        }
    }
}
