/*
 * load reads four ints in the order mode, index, value and op. Mode 0 and the other non-1 modes
 * finish on their first draw by returning true, while mode 1 keeps returning false from draw so
 * its message stays until onKey applies the change to the current unit and ends the command.
 */
package app.dialog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;
import elrofen.GameCanvas;
import elrofen.GameUtils;

/**
 * Script command type 2. Mode 0 writes GameMap.stats at once, mode 1 shows a message and changes
 * the current unit on a key, and any other mode goes to host.runAction.
 */
public class VariableCommand extends BasePanel {
    int mode;
    int index;
    int value;
    int op;

    public VariableCommand(GameMap host) {
        this.type = 2;
        this.host = host;
    }

    public boolean onKey(int key) {
        if (this.mode == 1) {
            // Op 0 sets the stat; any other op adds the value, except that index 0 goes through
            // addExperience instead.
            if (this.op == 0) {
                this.host.currentUnit().stats[this.index] = this.value;
            } else if (this.index == 0) {
                this.host.currentUnit().addExperience(this.value, 0);
            } else {
                this.host.currentUnit().stats[this.index] += this.value;
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean draw(Graphics g) {
        if (this.mode == 0) {
            if (this.op == 0) {
                GameMap.stats[this.index] = this.value;
            } else if (this.op == 1) {
                GameMap.stats[this.index] = GameMap.stats[this.index] + this.value;
            }
        } else {
            if (this.mode == 1) {
                // The STAT_LEARN_TRANSFORM entry shows only its name; other entries append the
                // value, e.g. the stat name followed by 5.
                if (this.index == GameUtils.STAT_LEARN_TRANSFORM) {
                    GameCanvas.drawMessage(g, GameUtils.STAT_NAMES[this.index]);
                } else {
                    GameCanvas.drawMessage(g, GameUtils.STAT_NAMES[this.index] + this.value);
                }
                return false;
            }

            this.host.runAction(this.mode, this.index, this.op, this.value);
        }
        return true;
    }

    public void load(DataInputStream stream) {
        try {
            this.mode = stream.readInt();
            this.index = stream.readInt();
            this.value = stream.readInt();
            this.op = stream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
