/*
 * Shows a centred, highlighted menu and reports which entry the player confirmed. load fills
 * options with label/value pairs, onKey moves a wrapping selection and returns true on confirm or
 * cancel, and selectedValue then yields the chosen value or -1.
 */
package app.dialog;

import app.item.GameMap;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import elrofen.GameCanvas;
import elrofen.GameUtils;

/**
 * 选项菜单
 */
public class OptionMenu extends BasePanel {
    /**
     * Each row is {label, value}, both read with readUTF; the value is parsed with
     * Integer.parseInt when selectedValue is called.
     */
    String[][] options;
    int selected;

    public OptionMenu(GameMap g) {
        type = BasePanel.option;
                host = g;
    }
    
    /**
     * A cancel leaves selected at -1; this returns -1 and resets selected to 0 so the next display
     * starts on the first entry.
     */
    public int selectedValue() {
        if (selected < 0) {
            selected = 0;
            return -1;
        }
        return Integer.parseInt(options[selected][1]);
    }
    
    public boolean onKey(int k) {
        switch (k) {
            case 1:
                --selected;
                if (selected < 0) {
                    selected = options.length - 1;
                }
                break;
            case 2:
                ++selected;
                if (selected > options.length - 1) {
                    selected = 0;
                }
                break;
            case 5:
                return true;
            case 7:
                // cancelled
                selected = -1;
                return true;
        }
        return false;
    }
    
    public boolean draw(Graphics g) {
        int w = 120;
        int h = GameUtils.lineHeight * (options.length + 3);
        int x = (240 - w) >> 1;
        int y = (320 - h) >> 1;
        GameCanvas.drawFrame(g, x, y, w, h);
        
        // The highlight and the labels share a 20-pixel row pitch starting 20 pixels below the
        // frame top, so row i's highlight sits behind label i.
        GameUtils.drawPanel(g, x + 10, y + selected * 20 + 20, w - 16, 20);
        g.setColor(0);
        for (int i = 0; i < options.length; i++) {
            g.drawString(options[i][0], x + (w - g.getFont().stringWidth(options[i][0])) / 2, y + 20 * i + 20, 0);
        }
        return false;
    }
    
    public void load(DataInputStream in) {
        try {
            options = new String[in.readInt()][2];
            for (int i = 0; i < options.length; ++i) {
                for (int j = 0; j < options[i].length; ++j) {
                    options[i][j] = in.readUTF();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
