/*
 * Holds one typed rectangle from an animation frame, read as five ints: type, x, y, width, height.
 * Coordinates are relative to a frame origin; drawOutline adds a base point, while contains tests
 * a point in that same relative space as a 1×1 box.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import elrofen.GameUtils;

//用於動畫碰撞檢測的矩形碰撞框
//存儲類型和座標與大小
public class Rect {
    int margin = 7;
    int type;
    int x, y;
    int width, height;

    public Rect() {
    }

    /**
     * Type 0 is reported as empty and type 1 as full; other types are neither.
     */
    public boolean isEmpty() {
        return type == 0;
    }

    public boolean isFull() {
        return type == 1;
    }

    public Rect(int t, int x, int y, int width, int height) {
        type = t;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // 繪製矩形邊框
    public void drawOutline(Graphics g, int baseX, int baseY) {
        g.setColor(GameUtils.COLOR_RED);
        g.drawRect(baseX + x, baseY + y, width, height);
    }

    // 檢查此矩形是否包含給定點
    public boolean contains(int checkX, int checkY) {
        // The point counts as a one-pixel box, so edge behaviour follows GameUtils.rectsIntersect.
        return GameUtils.rectsIntersect(checkX, checkY, 1, 1, x, y, width, height);
    }

    //從資料流載入矩形座標
    public void load(DataInputStream d) {
        try {
            type = d.readInt();
            x = d.readInt();
            y = d.readInt();
            width = d.readInt();
            height = d.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }
}
