/*
 * Script command type 6 that teaches skills from a loaded list of skill ids to the current unit.
 * In mode 0 each key press teaches the skill under the cursor and moves on, ending after the last;
 * in mode 1 keys 1 and 2 move a wrapping cursor over the list and key 5 teaches the chosen skill
 * and ends. draw always returns false, so the command only finishes through onKey.
 */
package app.dialog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;
import elrofen.GameCanvas;
import elrofen.GameUtils;

public class SelectCommand extends BasePanel {
    int mode;
    int[] choices;
    int cursor;

    public SelectCommand(GameMap host) {
        this.type = 6;
        this.host = host;
    }

    public boolean onKey(int key) {
        if (this.mode == 0) {
            // Any key teaches choices[cursor]. The command ends after the last one, so an empty
            // choices array would index out of range. The cursor starts over for the next run.
            this.host.currentUnit().trainSkill(this.choices[this.cursor], false);
            ++this.cursor;
            if (this.cursor > this.choices.length - 1) {
                this.cursor = 0;
                return true;
            }
        } else if (this.mode == 1) {
            switch(key) {
            // Moving up from the first row wraps to the last, and moving down from the last wraps
            // to the first.
            case 1:
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = this.choices.length - 1;
                }
                break;
            case 2:
                ++this.cursor;
                if (this.cursor > this.choices.length - 1) {
                    this.cursor = 0;
                }
                break;
            case 5:
                this.host.currentUnit().trainSkill(this.choices[this.cursor], false);
                return true;
            }
        }

        return false;
    }

    public boolean draw(Graphics g) {
        switch(this.mode) {
        case 0:
            GameCanvas.drawMessage(g, "學會 " + GameMap.skills[this.choices[this.cursor]].name);
            break;
        case 1: {
            int width = 140;
            int height = 160;
            // Shift binds after subtraction, so left is (240 - 140) >> 1 = 50, which centres the
            // frame.
            int left = 240 - width >> 1;
            int top = 20;
            GameCanvas.drawFrame(g, left, top, width, height);
            // The highlight sits one 20-pixel row per cursor step below the first row, e.g. cursor
            // 2 at top + 60.
            GameUtils.drawPanel(g, left + 10, top + 20 * this.cursor + 20, width - 16, 20);
            g.setColor(16777215);

            for(int row = 0; row < this.choices.length; ++row) {
                GameMap.skills[this.choices[row]].drawName(g, 0, left + 30, top + row * 20 + 20, false);
            }

            // description box below the list
            int infoHeight = 70;
            int infoX = 10;
            int infoY = 250;
            GameCanvas.drawFrame(g, infoX, infoY, 220, infoHeight);
            // The description box shows the skill under the cursor, so it follows keys 1 and 2.
            GameMap.skills[this.choices[this.cursor]].drawDetail(g, 1, infoX + 10, infoY + 15);
            break;
        }
        default:
            break;
        }

        return false;
    }

    public void load(DataInputStream stream) {
        try {
            // Stream order is mode, a choice count, then that many skill ids.
            this.mode = stream.readInt();
            int count = stream.readInt();
            this.choices = new int[count];

            for(int i = 0; i < count; ++i) {
                this.choices[i] = stream.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
