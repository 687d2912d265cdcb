/*
 * Script command type 4: load reads three ints in the order slot, action and duration, and draw
 * looks up the unit at that slot in GameMap.units and starts its timed action for that duration.
 */
package app.dialog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.battle.BattleUnit;
import app.item.GameMap;

public class AnimationCommand extends BasePanel {
    int slot;
    int action;
    int duration;

    public AnimationCommand(GameMap host) {
        this.type = 4;
        this.host = host;
    }

    public boolean draw(Graphics g) {
        BattleUnit unit = (BattleUnit)GameMap.units.elementAt(this.slot);
        unit.playTimedAction(this.action, (byte)0, this.duration);
        // Returning true marks the command done on its first draw, so the script moves on without
        // waiting for the action to finish.
        return true;
    }

    /**
     * Stream order is slot, action, duration.
     */
    public void load(DataInputStream stream) {
        try {
            this.slot = stream.readInt();
            this.action = stream.readInt();
            this.duration = stream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
