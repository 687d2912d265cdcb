/*
 * Runs one scripted unit event from draw. Mode 2 builds a BattleUnit from GameMap.roles[target] at
 * row and column, appends it to host.units and marks its cell, finishing in that call. Mode 0
 * moves the unit found by host.unitAt(target) toward the cell on each draw until moveToward
 * returns true, then ends its action.
 */
package app.dialog;

import app.battle.BattleUnit;
import app.item.GameMap;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * 触发事件：生成或移动单位
 */
public class TriggerPanel extends BasePanel {
    int mode;
    int target;
    int row;
    int column;
    int pendingTarget;
    
    public TriggerPanel(GameMap g) {
        type = BasePanel.trigger;
                host = g;
    }
    
    public boolean draw(Graphics g) {
        if (mode == 2) {
            BattleUnit unit = new BattleUnit(host, GameMap.roles[target], row, column, 0);
            // Taken before addElement, so it equals the unit's position in units.
            unit.unitIndex = host.units.size();
            // A negative pendingTarget means the unit gets no pending target.
            if (pendingTarget >= 0) {
                unit.pendingTargets = new int[1];
                unit.pendingTargets[0] = pendingTarget;
            }
            // Cells hold the unit's index + 1, matching unitIndex, so no placed unit stores 0.
            host.tileData[2][row][column] = host.units.size() + 1;
            host.units.addElement(unit);
            return true;
        } else if (mode == 0) {
            BattleUnit mover = host.unitAt(target);
            if (mover.moveToward(row, column, false)) {
                mover.endAction(0);
                return true;
            }
            return false;
        }
        return false;
    }
    
    public void load(DataInputStream in) {
        try {
            mode = in.readInt();
            target = in.readInt();
            row = in.readInt();
            column = in.readInt();
            pendingTarget = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
