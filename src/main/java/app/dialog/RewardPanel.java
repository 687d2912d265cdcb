package app.dialog;

import app.item.GameMap;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import elrofen.GameCanvas;
import elrofen.GameUtils;

/**
 * 奖励获得界面
 */
public class RewardPanel extends BasePanel {
    /**
     * phase 0 shows each id in turn and grants it on the next key. phase 1 lists all ids and
     * grants only the one confirmed. useItems 0 grants gear from the items table, any other value
     * grants bag items from the itemInfos table.
     */
    int phase;
    int useItems;
    int amount;
    int[] ids;
    int index;
    int randomItemId = -1;
    
    public RewardPanel(GameMap g) {
        type = BasePanel.reward;
                host = g;
    }
    
    public boolean onKey(int k) {
        if (phase == 0) {
            if (useItems == 0) {
                host.addGear(host.items[ids[index]], false, false);
            } else {
                // id 121 stands for a random pick chosen while drawing; a loss takes item 121
                // itself, as the message names it
                if (ids[index] == 121 && amount >= 0) {
                    // randomItemId was picked in draw, so the granted item matches the one shown.
                    // Resetting it makes the next 121 entry pick again.
                    host.addItem(randomItemId, amount, false);
                    randomItemId = -1;
                } else {
                    host.addItem(ids[index], amount, false);
                }
            }
            ++index;
            // The step ends only once the last id has been granted; the next run starts over.
            if (index > ids.length - 1) {
                index = 0;
                return true;
            }
        } else if (phase == 1) {
            switch (k) {
                case 1:
                    --index;
                    if (index < 0) {
                        index = ids.length - 1;
                    }
                    break;
                case 2:
                    ++index;
                    if (index > ids.length - 1) {
                        index = 0;
                    }
                    break;
                case 5:
                    if (useItems == 0) {
                        host.addGear(host.items[ids[index]], false, false);
                    } else {
                        host.addItem(ids[index], amount, false);
                    }
                    return true;
            }
        }
        return false;
    }
    
    public boolean draw(Graphics g) {
        switch (phase) {
            case 0:
                if (useItems == 0) {
                    GameCanvas.drawMessage(g, "得到" + host.items[ids[index]].name + "X" + amount);
                } else {
                    // A negative amount changes only the message; onKey still passes amount to
                    // addItem unchanged.
                    if (amount < 0) {
                        GameCanvas.drawMessage(g, "失去" + host.itemInfos[ids[index]].name);
                    } else {
                        if (ids[index] == 121) {
                            // Pick once and keep it across repaints, so the message does not
                            // change every frame.
                            if (randomItemId < 0) {
                                randomItemId = GameUtils.randomInt(117, 140);
                            }
                            GameCanvas.drawMessage(g, "得到" + host.itemInfos[randomItemId].name + "X" + amount);
                        } else {
                            GameCanvas.drawMessage(g, "得到" + host.itemInfos[ids[index]].name + "X" + amount);
                        }
                    }
                }
                break;
            case 1:
                int w = 140;
                int h = 160;
                int x = (240 - w) >> 1;
                int y = 20;
                GameCanvas.drawFrame(g, x, y, w, h);
                GameUtils.drawPanel(g, x + 10, y + index * 20 + 20, w - 16, 20);
                g.setColor(0xFFFFFF);
                for (int i = 0; i < ids.length; ++i) {
                    if (useItems == 0) {
                        host.items[ids[i]].drawName(g, x + 30, y + 20 * i + 20);
                    } else {
                        host.itemInfos[ids[i]].drawName(g, x + 30, y + 20 * i + 20);
                    }
                }
                
                // The detail frame for the highlighted entry spans y 250 to 250 + 68 = 318.
                int m = 10;
                h = 68;
                y = 250;
                GameCanvas.drawFrame(g, m, y, 240 - m * 2, h);
                
                if (useItems == 0) {
                    host.items[ids[index]].drawSummary(g, m + 10, y + 15, host.currentUnit().stats[46]);
                } else {
                    host.itemInfos[ids[index]].drawSummary(g, m + 10, y + 15);
                }
                break;
        }
        return false;
    }
    
    public void load(DataInputStream in) {
        try {
            // Stream order is phase, useItems, amount, count, then count ids.
            phase = in.readInt();
            useItems = in.readInt();
            amount = in.readInt();
            ids = new int[in.readInt()];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = in.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
