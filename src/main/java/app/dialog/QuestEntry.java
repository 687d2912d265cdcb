/*
 * Holds one quest log entry: a kind, title, goal and reward text, optional progress steps of
 * {kind, id, amount} and reward item ids. When steps exist, draw rebuilds the goal text on each
 * call from the current bag and flags; without steps the stored goal is shown. Goal and reward are
 * passed to drawScrollingText, each with its own scroll start time. read and write use the same
 * field order, and the goal is only in the stream when there are no steps, since otherwise it is
 * rebuilt.
 */
package app.dialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;
import elrofen.GameUtils;

public class QuestEntry {
    public String title;
    String goal;
    String reward;
    Vector steps = new Vector();
    GameMap game;
    /**
     * Start times for the scrolling text, reset to the current time whenever drawScrollingText
     * returns true.
     */
    long goalScrollStart;
    long rewardScrollStart;
    public short[] rewardIds;
    public byte kind;

    public QuestEntry(GameMap game) {
        this.game = game;
    }

    public void setup(byte kind, String title, String goal, String reward, short[] rewardIds) {
        this.kind = kind;
        this.title = title;
        this.goal = goal;
        this.reward = reward;
        // A null array leaves rewardIds unchanged; otherwise the ids are copied element by
        // element, so later changes to the caller's array do not reach this entry.
        if (rewardIds != null) {
            this.rewardIds = new short[rewardIds.length];

            for(int i = 0; i < this.rewardIds.length; ++i) {
                this.rewardIds[i] = rewardIds[i];
            }
        }

    }

    public void addStep(int kind, int id, int amount) {
        // Kind selects how draw measures progress: 2 for a single item, 3 for an item category and
        // 4 for a game flag.
        int[] step = new int[]{kind, id, amount};
        this.steps.addElement(step);
    }

    public void draw(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(11246960);
        g.drawRect(x, y - GameUtils.lineHeight / 2, 240 - x * 2, GameUtils.lineHeight * 4);
        g.setColor(16711680);
        g.drawString(this.title, x, y, 0);
        g.setColor(0);
        // with steps, the goal text is rebuilt from the current progress
        if (!this.steps.isEmpty()) {
            this.goal = "";
        }

        for(int i = 0; i < this.steps.size(); ++i) {
            int[] step = (int[]) this.steps.elementAt(i);
            int count;
            switch(step[0]) {
            // Shows the amount in the first bag entry with the item id against the target, e.g.
            // the name then 3/5; step texts are joined with no separator.
            case 2:
                count = 0;

                for(int j = 0; j < this.game.bag.size(); ++j) {
                    int[] entry = (int[]) this.game.bag.elementAt(j);
                    if (entry[0] == step[1]) {
                        count = entry[1];
                        break;
                    }
                }

                this.goal = this.goal + GameMap.itemInfos[step[1]].name + count + "/" + step[2];
                break;
            // Sums the amounts of every bag entry whose item category is the step id.
            case 3:
                count = 0;

                for(int j = 0; j < this.game.bag.size(); ++j) {
                    int[] entry = (int[]) this.game.bag.elementAt(j);
                    if (GameMap.itemInfos[entry[0]].category == step[1]) {
                        count += entry[1];
                    }
                }

                this.goal = this.goal + GameUtils.ITEM_NAMES[step[1]] + count + "/" + step[2];
                break;
            // Shows the flag value at the step id against the target.
            case 4:
                this.goal = this.goal + GameMap.nameTable[step[1]] + this.game.flags[step[1]] + "/" + step[2];
            }
        }

        g.drawString("目標:", x, y + GameUtils.lineHeight, 0);
        g.drawString("獎勵:", x, y + GameUtils.lineHeight * 2, 0);
        g.setColor(255);
        // The text area starts two line heights right of x to leave room for the labels, and is
        // narrowed by the same amount.
        int textWidth = 240 - x * 2 - GameUtils.lineHeight * 2;
        int textX = x + GameUtils.lineHeight * 2;
        if (GameUtils.drawScrollingText(g, this.goal, this.goalScrollStart, textX, y + GameUtils.lineHeight, textWidth, 200, true)) {
            this.goalScrollStart = System.currentTimeMillis();
        }

        if (GameUtils.drawScrollingText(g, this.reward, this.rewardScrollStart, textX, y + GameUtils.lineHeight * 2, textWidth, 200, true)) {
            this.rewardScrollStart = System.currentTimeMillis();
        }

    }

    public void read(DataInputStream stream) {
        try {
            this.kind = stream.readByte();
            this.title = stream.readUTF();
            this.reward = stream.readUTF();
            // The step count is a single byte, as write produces it.
            byte stepCount = stream.readByte();
            this.steps.removeAllElements();

            for(int i = 0; i < stepCount; ++i) {
                int[] step = new int[3];

                for(int j = 0; j < step.length; ++j) {
                    step[j] = stream.readInt();
                }

                this.steps.addElement(step);
            }

            // The goal is only present when there are no steps, matching write.
            if (this.steps.size() < 1) {
                this.goal = stream.readUTF();
            }

            int rewardCount = stream.readByte();
            // A count of zero leaves any previous rewardIds in place.
            if (rewardCount > 0) {
                this.rewardIds = new short[rewardCount];

                for(int i = 0; i < this.rewardIds.length; ++i) {
                    this.rewardIds[i] = stream.readShort();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void write(DataOutputStream stream) {
        try {
            stream.writeByte(this.kind);
            stream.writeUTF(this.title);
            stream.writeUTF(this.reward);
            stream.writeByte(this.steps.size());

            for(int i = 0; i < this.steps.size(); ++i) {
                int[] step = (int[]) this.steps.elementAt(i);

                for(int j = 0; j < step.length; ++j) {
                    stream.writeInt(step[j]);
                }
            }

            if (this.steps.size() < 1) {
                stream.writeUTF(this.goal);
            }

            // A null rewardIds is written as a count of zero.
            if (this.rewardIds == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(this.rewardIds.length);

                for(int i = 0; i < this.rewardIds.length; ++i) {
                    stream.writeShort(this.rewardIds[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
