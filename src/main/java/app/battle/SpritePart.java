/*
 * Draws one rectangular region of a sheet image at an offset from a frame origin with a drawRegion
 * transform, and can mirror itself horizontally. Images are cached in GameMap.tileImages by
 * animMapIndex and partIndex and loaded by name on first use.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.item.GameMap;
import elrofen.GameUtils;

//精靈的單個圖片片段與變換
//存儲片段的圖片索引、偏移、來源區域和變換
public class SpritePart {
    int partIndex;
    int offsetX, offsetY;
    int srcX, srcY;
    int srcW, srcH;
    int mirror;

    //水平鏡像時對應的變換：ROTATE_MAP[變換索引]
    static int[] ROTATE_MAP = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
    //鏡像旗標：如果爲1，圖片已旋轉90/270度，因此寬/高交換
    static int[] QUARTER_TURN = {0, 0, 0, 0, 1, 1, 1, 1};

    // 從輸入資料流載入精靈部件資料
    public void load(DataInputStream din, boolean at) {
        try {
            partIndex = din.readInt();
            offsetX = din.readInt();
            offsetY = din.readInt();
            srcX = din.readInt();
            srcY = din.readInt();
            srcW = din.readInt();
            srcH = din.readInt();
            mirror = din.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void draw(Graphics g, int originX, int originY, int layer, boolean flipped, int animMapIndex) {
        Image img = getImage(animMapIndex);
        if (flipped) {
            // Mirroring swaps the transform through ROTATE_MAP and places the part on the other
            // side of originX, using srcH as on-screen width for quarter turns. Example: origin
            // 100, offsetX 10, srcW 16 draws unflipped from 110 to 126 and flipped from 74 to 90.
            int flippedTransform = ROTATE_MAP[mirror];
            int x;
            if (QUARTER_TURN[mirror] == 1) {
                x = originX - (offsetX + srcH);
            } else {
                x = originX - (offsetX + srcW);
            }
            // Only x is mirrored; y uses the plain offset. A part without its image is skipped.
            if (img != null) {
                g.drawRegion(img, srcX, srcY, srcW, srcH, flippedTransform, x, offsetY + originY, 0);
            }
        } else {
            drawPart(g, img, originX, originY, mirror);
        }
    }

    // 如果尚未暫存，將精靈圖片部件載入快取。
    public Image getImage(int animMapIndex) {
        // The cache slot is filled on first use and reused by every part with the same indices.
        if (GameMap.tileImages[animMapIndex][partIndex] == null) {
            GameMap.tileImages[animMapIndex][partIndex] = GameUtils.loadImage(GameMap.tileNames[animMapIndex][partIndex], animMapIndex);
        }
        return GameMap.tileImages[animMapIndex][partIndex];
    }

    // 在螢幕上繪製單個精靈片部件，套用指定旋轉
    void drawPart(Graphics g, Image img, int screenX, int screenY, int rotateby) {
        if (img != null) {
            // Any exception from drawRegion, such as a region outside the image, is printed and
            // the part is skipped.
            try {
                g.drawRegion(img, srcX, srcY, srcW, srcH, rotateby, offsetX + screenX, offsetY + screenY, 0);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }
}
