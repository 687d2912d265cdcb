/*
 * Keeps battle units in a Vector in insertion order and offers lookups by index, name suffix, tile
 * position and selection state.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//戰鬥單位列表的容器
public class SpriteList {

    Vector pending = new Vector();
    //單位列表
    Vector sprites = new Vector();

    int cursor;

    public void addSprite(BattleUnit s) {
        sprites.addElement(s);
    }

    /**
     * Vector.removeElement drops only the first equal element, so a unit added twice stays once.
     */
    public void removeSprite(BattleUnit s) {
        sprites.removeElement(s);
    }

    //取得指定索引的精靈（僅在已選取時）
    public BattleUnit getActive(int index) {
        // An index outside the Vector throws instead of returning null; an unselected unit gives
        // null.
        BattleUnit s = (BattleUnit) sprites.elementAt(index);
        if (s.selected) {
            return s;
        } else {
            return null;
        }
    }

    //使用識別碼字串搜尋並傳回精靈
    public BattleUnit findByName(String id) {
        for (int c = 0; c < sprites.size(); c++) {
            BattleUnit s = (BattleUnit) sprites.elementAt(c);
            // Matches by suffix of the display name, so the first unit in order whose name ends
            // with id wins.
            if (s.getDisplayName().endsWith(id)) {
                return s;
            }
        }
        return null;
    }

    //如果所有精靈均已選取，則傳回 true，否則為 false。
    public boolean allActive() {
        // An empty list counts as not all selected.
        if (sprites.size() < 1) {
            return false;
        }
        for (int c = 0; c < sprites.size(); c++) {
            BattleUnit s = (BattleUnit) sprites.elementAt(c);
            if (!s.selected) {
                return false;
            }
        }
        return true;
    }

    public void drawAll(Graphics g, int posX, int posY) {
        for (int c = 0; c < sprites.size(); c++) {
            BattleUnit s = (BattleUnit) sprites.elementAt(c);
        }
    }

    public boolean updateAll() {
        for (int c = 0; c < sprites.size(); c++) {
            BattleUnit s = (BattleUnit) sprites.elementAt(c);
        }
        return true;
    }

    public void tickAll() {
        for (int c = 0; c < sprites.size(); c++) {
            BattleUnit s = (BattleUnit) sprites.elementAt(c);
        }
    }

    public BattleUnit getSpriteAt(int layerType) {
        if (layerType >= 0 && layerType < sprites.size()) {
            BattleUnit s = (BattleUnit) sprites.elementAt(layerType);
        }
        return null;
    }

    public BattleUnit getSprite(int index) {
        // Unlike getActive, a bad index gives null here.
        if (index >= 0 && index < sprites.size()) {
            BattleUnit s = (BattleUnit) sprites.elementAt(index);
            return s;
        }
        return null;
    }

    public BattleUnit findByPosition(int mapX, int mapY) {
        for (int c = 0; c < sprites.size(); c++) {
            BattleUnit s = (BattleUnit) sprites.elementAt(c);
            // Compares tile coordinates, not pixels; the earliest added unit on that tile is
            // returned.
            if (s.tileX == mapX && s.tileY == mapY) {
                return s;
            }
        }
        return null;
    }

    public BattleUnit findNearby(int layerType, int layerType1) {
        for (int c = 0; c < sprites.size(); c++) {
            BattleUnit s = (BattleUnit) sprites.elementAt(c);
        }
        return null;
    }

    public void drawLayer(Graphics g, int layerType, int block, int region) {
    }

    public int countSprites(Graphics g, int list, int block, int region, int len) {
        return sprites.size();
    }

    public BattleUnit getSpriteAtOffset(int index, int offset) {
        for (int c = 0; c < sprites.size(); c++) {
            // Returns the element at index - offset, so index 5 with offset 2 gives element 3;
            // null when that falls outside the list.
            if (offset + c == index) {
                BattleUnit s = (BattleUnit) sprites.elementAt(c);
                return s;
            }
        }
        return null;
    }

    public int size() {
        return sprites.size();
    }

    /**
     * size and getSize give the same count.
     */
    public int getSize() {
        return sprites.size();
    }
}
