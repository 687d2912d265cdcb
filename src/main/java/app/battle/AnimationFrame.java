/*
 * Holds one frame of a sprite animation: a set of sprite-part layers drawn at a shared origin,
 * plus rectangles that can be outlined as hit boxes. load fills the frame from a stream. draw
 * renders it and reports whether the frame's duration has run out since lastTick, and draw itself
 * resets lastTick each time it reports completion. copyFrom makes another frame share this one's
 * layer and rectangle arrays.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elrofen.GameUtils;

public class AnimationFrame {
   private int width;
   private int height;
   private int duration;
   private int layerCount;
   int subCount;
   long lastTick;
   SpritePart[] layers;
   Rect[] subs;

   /**
    * Only the array references are copied, so both frames use the same SpritePart and Rect
    * objects. lastTick is not copied, so each frame keeps its own timing.
    */
   public void copyFrom(AnimationFrame other) {
      this.width = other.width;
      this.height = other.height;
      this.layerCount = other.layerCount;
      this.duration = other.duration;
      this.subCount = other.subCount;
      this.layers = other.layers;
      this.subs = other.subs;
   }

   public int getDuration() {
      return this.duration;
   }

   /**
    * Adds one to counts at each layer's partIndex, so counts must be long enough for every part
    * index. Requires layers to be set, which load skips when layerCount is 0 or less.
    */
   public void countLayerUse(byte[] counts) {
      for(int i = 0; i < this.layers.length; ++i) {
         ++counts[this.layers[i].partIndex];
      }

   }

   /**
    * Returns true when the frame is done and the caller may move on; a frame with no layers counts
    * as done at once. mirror reaches the layers only as the test mirror == 1. Example: with
    * duration 100 and lastTick 1000, a call at 1080 returns false, while a call at 1101 returns
    * true and sets lastTick to 1101.
    */
   public boolean draw(Graphics g, int x, int y, int mirror, int mode, Image image, int force) {
      if(this.layers == null) {
         return true;
      } else {
         int i;
         for(i = 0; i < this.layers.length; ++i) {
            this.layers[i].draw(g, x, y, 1, mirror == 1, 2);
         }

         if(GameUtils.showHitBoxes) {
            for(i = 0; i < this.subs.length; ++i) {
               this.subs[i].drawOutline(g, x, y);
            }
         }

         // frame finished once its duration has elapsed, or immediately when forced
         if(force <= 0 && System.currentTimeMillis() - this.lastTick <= this.duration) {
            return false;
         } else {
            this.lastTick = System.currentTimeMillis();
            return true;
         }
      }
   }

   /**
    * Stream layout is five ints (layer count, duration, width, height, rectangle count), then each
    * layer's data, then each rectangle's data. An IOException is only printed, which can leave the
    * frame partly filled.
    */
   public void load(DataInputStream stream) {
      try {
         this.layerCount = stream.readInt();
         this.duration = stream.readInt();
         this.width = stream.readInt();
         this.height = stream.readInt();
         this.subCount = stream.readInt();
         if(this.layerCount > 0) {
            this.layers = new SpritePart[this.layerCount];

            for(int i = 0; i < this.layerCount; ++i) {
               this.layers[i] = new SpritePart();
               this.layers[i].load(stream, false);
            }
         }

         this.subs = new Rect[this.subCount];

         for(int i = 0; i < this.subCount; ++i) {
            this.subs[i] = new Rect();
            this.subs[i].load(stream);
         }
      } catch (IOException e) {
         System.out.println(new StringBuffer().append(e).append("error in Frame.loadFrame").toString());
      }

   }

   /**
    * type 0 returns the first rectangle whose isEmpty is true, and type 1 the first whose isFull
    * is true. Any other type, or no match, gives null.
    */
   public Rect findSub(int type) {
      for(int i = 0; i < this.subs.length; ++i) {
         if(type == 0) {
            if(this.subs[i].isEmpty()) {
               return this.subs[i];
            }
         } else if(type == 1 && this.subs[i].isFull()) {
            return this.subs[i];
         }
      }

      return null;
   }
}
