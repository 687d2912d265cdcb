/*
 * Base for dialog steps that are read from a stream by load, then driven by draw and onKey; the
 * defaults draw nothing, ignore keys and read nothing.
 */
package app.dialog;

import app.item.GameMap;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public class BasePanel {
    public static final int text = 1;
    public static final int effect = 2;
    public static final int variable = 3;
    public static final int select = 4;
    public static final int reward = 5;
    public static final int animation = 6;
    public static final int option = 7;
    public static final int other = 8;
    public static final int mission = 9;
    public static final int trigger = 10;
    /**
     * Kind tag; each subclass shown sets it to one of the constants above in its constructor.
     */
    int type;
    GameMap host;
    
    public BasePanel(GameMap g) {
        host = g;
    }
    
    public BasePanel() {
    }
    
    public boolean draw(Graphics g) {
        return false;
    }
    
    public void drawExtra(Graphics g, int x, int y) {        
    }
    
    public boolean onKey(int k) {
        return false;
    }
    
    public void load(DataInputStream in) {
    }
}
