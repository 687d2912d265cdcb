package app.dialog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;

public class EffectPanel extends BasePanel {
    int mapId;
    int row;
    int column;

    public EffectPanel(GameMap host) {
        this.type = 9;
        this.host = host;
    }

    public boolean onKey(int keyCode) {
        return false;
    }

    /**
     * Warps to the map on every draw and always returns true.
     */
    public boolean draw(Graphics g) {
        this.host.enterMapAt(this.mapId, this.row, this.column);
        return true;
    }

    /**
     * The stream holds three ints in this order: map id, row, column.
     */
    public void load(DataInputStream stream) {
        try {
            this.mapId = stream.readInt();
            this.row = stream.readInt();
            this.column = stream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
