package app.dialog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;

public class EffectPanel extends BasePanel {
    int effectId;
    int posX;
    int posY;

    public EffectPanel(GameMap host) {
        this.type = 9;
        this.host = host;
    }

    public boolean onKey(int keyCode) {
        return false;
    }

    /**
     * Plays the effect on every draw and always returns true.
     */
    public boolean draw(Graphics g) {
        this.host.enterMapAt(this.effectId, this.posX, this.posY);
        return true;
    }

    /**
     * The stream holds three ints in this order: effect id, x, y.
     */
    public void load(DataInputStream stream) {
        try {
            this.effectId = stream.readInt();
            this.posX = stream.readInt();
            this.posY = stream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
