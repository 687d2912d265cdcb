/*
 * Holds one mission script read from a stream: title, goal and reward text, a state, a list of
 * four-int conditions, item ids and a sequence of command panels. read builds all of these and
 * must run before the other methods, which use conditions and commands directly. checkConditions
 * tests the conditions against a caller-supplied values array, the current unit, the bag and the
 * game flags. The script then runs through draw and handleKey, which share step: each calls
 * advance when the current command reports done, and an option menu command can instead reassign
 * step to jump.
 */
package app.dialog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;
import elrofen.GameUtils;

/**
 * A script of commands guarded by conditions. The step indexes the command currently shown.
 */
public class Mission {
    public String title;
    public String goal;
    public String reward;
    /**
     * Shared by draw, handleKey and advance; within this class it stays between 0 and
     * commands.length - 1, except for the value 100 set when an option menu is cancelled.
     */
    public int step;
    GameMap game;
    /**
     * Script commands in run order; each entry's type field decides how draw, handleKey and
     * drawCommands treat it.
     */
    BasePanel[] commands;
    /**
     * Each row holds exactly four ints as read by read; an empty array makes checkConditions
     * return true and isQuest return false.
     */
    int[][] conditions;
    /**
     * Read as a short count followed by that many shorts.
     */
    public short[] items;
    /**
     * Set only by read; isActive tests it against 2.
     */
    int state;

    public Mission(GameMap game) {
        this.game = game;
    }

    public boolean isQuest() {
        // Needs read to have run first, since conditions is only assigned there.
        return this.conditions.length > 0;
    }

    public void drawDetails(Graphics g, int x, int y) {
        // The box is drawn from the shifted x, so its width 240 - 2x keeps equal margins; e.g. an
        // x of 0 becomes 10 and gives a 220-wide box four lines tall, starting half a line above
        // the title baseline.
        x += 10;
        y += 20;
        g.setColor(11246960);
        g.drawRect(x, y - GameUtils.lineHeight / 2, 240 - x * 2, GameUtils.lineHeight * 4);
        g.setColor(16711680);
        g.drawString(this.title, x, y, 0);
        g.setColor(0);
        g.drawString("目標:" + this.goal, x, y + GameUtils.lineHeight, 0);
        g.drawString("獎勵:" + this.reward, x, y + GameUtils.lineHeight * 2, 0);
    }

    public int drawCommands(Graphics g, int x, int y, int width) {
        int startY = y;

        // Only type 1 text panels are drawn, each stacked below the last by its wrapped line
        // count; other command types are skipped and add no height.
        for(int i = 0; i < this.commands.length; ++i) {
            int lines;
            switch(this.commands[i].type) {
            case 1:
                lines = ((TextPanel)this.commands[i]).drawWrapped(g, x, y);
                y += lines * GameUtils.lineHeight;
            }
        }

        // The clip is reset to the full 240 by 320 area afterwards, and the result is the total
        // height drawn in pixels, e.g. two panels of 3 and 2 lines give 5 line heights.
        g.setClip(0, 0, 240, 320);
        return y - startY;
    }

    public boolean isEndMarker() {
        // True for a goal such as "/end" or "/quest end"; a goal not starting with a slash is
        // never a marker.
        return this.goal.startsWith("/") && this.goal.endsWith("end");
    }

    public boolean draw(Graphics g) {
        // A step at or past the end, such as the value 100 set when an option menu is cancelled,
        // ends the script and rewinds to 0.
        if (this.step >= this.commands.length) {
            this.step = 0;
            return true;
        } else {
            // A command whose draw returns true is finished; the result is then true only when it
            // was the last command, and false while the script continues.
            return this.commands[this.step].draw(g) ? this.advance() : false;
        }
    }

    public boolean handleKey(int key) {
        // A true result from onKey means the command is done. An option menu (type 7) jumps
        // instead of advancing, and handleKey returns false after the jump.
        if (this.commands[this.step].onKey(key)) {
            // Any other command type just moves to the next one, with the same end-of-script
            // result as draw.
            if (this.commands[this.step].type != 7) {
                return this.advance();
            }

            // an option menu jumps to the chosen command; a negative choice stops the script
            this.step = ((OptionMenu)this.commands[this.step]).selectedValue();
            if (this.step < 0) {
                this.game.overlayActive = false;
                // Any value at or past the command count makes the next draw report the end and
                // reset the step to 0.
                this.step = 100;
            } else if (this.step >= this.commands.length) {
                // A choice at or past the command count restarts from the first command without
                // ending the script, unlike a negative choice.
                this.step = 0;
            }
        }

        return false;
    }

    /**
     * Returns true only after the last command. The step wraps to 0, so the script can run
     * again.
     */
    boolean advance() {
        ++this.step;
        if (this.step >= this.commands.length) {
            this.step = 0;
            return true;
        } else {
            return false;
        }
    }

    public boolean isActive() {
        return this.state == 2;
    }

    public int getProgress() {
        // Looks for the first condition whose source is 0 and returns its index when below 10, or
        // the index minus 4 when 14 or more, e.g. 15 gives 11; indexes 10 to 13 are passed over,
        // and -1 means nothing matched.
        for(int i = 0; i < this.conditions.length; ++i) {
            if (this.conditions[i][0] == 0) {
                if (this.conditions[i][3] < 10) {
                    return this.conditions[i][3];
                }

                if (this.conditions[i][3] >= 14) {
                    return this.conditions[i][3] - 4;
                }
            }
        }

        return -1;
    }

    // each condition is {source, comparison, value, index}
    public boolean checkConditions(int[] values) {
        // All conditions must pass: the first failure returns false, so an empty list passes.
        // Comparison 0 needs equality, 1 at least the value, 2 at most, 3 strictly greater and 4
        // strictly less, since each case returns false on the opposite. An unknown comparison or
        // source lets that condition pass.
        for(int i = 0; i < this.conditions.length; ++i) {
            int count;
            switch(this.conditions[i][1]) {
            // Sources: 0 reads values at the index, 1 the current unit's stat at the index, 2
            // looks for a bag entry with that item id, 3 counts bag entries whose item category
            // equals the index, and 4 reads game.flags at the index. For example {0, 0, 7, 3}
            // passes only when values[3] is 7.
            case 0:
                if (this.conditions[i][0] == 0) {
                    if (values[this.conditions[i][3]] != this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 1) {
                    if (this.conditions[i][3] == 46) {
                        // Stat 46 is mapped through professionOf before the comparison.
                        if (GameMap.professionOf[this.game.currentUnit().stats[46]] != this.conditions[i][2]) {
                            return false;
                        }
                    } else if (this.game.currentUnit().stats[this.conditions[i][3]] != this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 2) {
                    // Bag entries are {item id, amount}; one entry with the id and an amount equal
                    // to the value is enough, and a missing item fails.
                    count = 0;

                    for(int j = 0; j < this.game.bag.size(); ++j) {
                        int[] entry = (int[])this.game.bag.elementAt(j);
                        if (entry[0] == this.conditions[i][3] && entry[1] == this.conditions[i][2]) {
                            count = 1;
                            break;
                        }
                    }

                    if (count == 0) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 3) {
                    count = 0;

                    for(int j = 0; j < this.game.bag.size(); ++j) {
                        int[] entry = (int[])this.game.bag.elementAt(j);
                        // Here the number of matching entries is compared, not their amounts.
                        if (GameMap.itemInfos[entry[0]].category == this.conditions[i][3]) {
                            ++count;
                        }
                    }

                    if (count != this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 4 && this.game.flags[this.conditions[i][3]] != this.conditions[i][2]) {
                    return false;
                }
                break;
            case 1:
                if (this.conditions[i][0] == 0) {
                    if (values[this.conditions[i][3]] < this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 1) {
                    if (this.conditions[i][3] == 46) {
                        if (GameMap.professionOf[this.game.currentUnit().stats[46]] < this.conditions[i][2]) {
                            return false;
                        }
                    } else if (this.game.currentUnit().stats[this.conditions[i][3]] < this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 2) {
                    count = 0;

                    for(int j = 0; j < this.game.bag.size(); ++j) {
                        int[] entry = (int[])this.game.bag.elementAt(j);
                        // Passes if any single entry of the item has at least the value; amounts
                        // from separate entries of the same id are not added together.
                        if (entry[0] == this.conditions[i][3] && entry[1] >= this.conditions[i][2]) {
                            count = 1;
                            break;
                        }
                    }

                    if (count == 0) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 3) {
                    // With comparison 1 the amounts of matching entries are summed rather than the
                    // entries counted, e.g. entries holding 3 and 4 of the category pass a value
                    // of 6.
                    count = 0;

                    for(int j = 0; j < this.game.bag.size(); ++j) {
                        int[] entry = (int[])this.game.bag.elementAt(j);
                        if (GameMap.itemInfos[entry[0]].category == this.conditions[i][3]) {
                            count += entry[1];
                        }
                    }

                    if (count < this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 4 && this.game.flags[this.conditions[i][3]] < this.conditions[i][2]) {
                    return false;
                }
                break;
            case 2:
                if (this.conditions[i][0] == 0) {
                    if (values[this.conditions[i][3]] > this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 1) {
                    if (this.conditions[i][3] == 46) {
                        if (GameMap.professionOf[this.game.currentUnit().stats[46]] > this.conditions[i][2]) {
                            return false;
                        }
                    } else if (this.game.currentUnit().stats[this.conditions[i][3]] > this.conditions[i][2]) {
                        return false;
                    }
                } else {
                    int[] entry;
                    if (this.conditions[i][0] == 2) {
                        count = 0;

                        for(int j = 0; j < this.game.bag.size(); ++j) {
                            entry = (int[])this.game.bag.elementAt(j);
                            // Passes if any single entry of the item holds no more than the value.
                            if (entry[0] == this.conditions[i][3] && entry[1] <= this.conditions[i][2]) {
                                count = 1;
                                break;
                            }
                        }

                        if (count == 0) {
                            return false;
                        }
                    } else if (this.conditions[i][0] == 3) {
                        count = 0;

                        for(int j = 0; j < this.game.bag.size(); ++j) {
                            entry = (int[])this.game.bag.elementAt(j);
                            // Counts entries in the category, so the value is a limit on how many
                            // entries match.
                            if (GameMap.itemInfos[entry[0]].category == this.conditions[i][3]) {
                                ++count;
                            }
                        }

                        if (count > this.conditions[i][2]) {
                            return false;
                        }
                    } else if (this.conditions[i][0] == 4 && this.game.flags[this.conditions[i][3]] > this.conditions[i][2]) {
                        return false;
                    }
                }
                break;
            case 3:
                if (this.conditions[i][0] == 0) {
                    if (values[this.conditions[i][3]] <= this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 1) {
                    if (this.conditions[i][3] == 46) {
                        if (GameMap.professionOf[this.game.currentUnit().stats[46]] <= this.conditions[i][2]) {
                            return false;
                        }
                    } else if (this.game.currentUnit().stats[this.conditions[i][3]] <= this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 2) {
                    count = 0;

                    for(int j = 0; j < this.game.bag.size(); ++j) {
                        int[] entry = (int[])this.game.bag.elementAt(j);
                        if (entry[0] == this.conditions[i][3] && entry[1] > this.conditions[i][2]) {
                            count = 1;
                            break;
                        }
                    }

                    if (count == 0) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 3) {
                    count = 0;

                    for(int j = 0; j < this.game.bag.size(); ++j) {
                        int[] entry = (int[])this.game.bag.elementAt(j);
                        if (GameMap.itemInfos[entry[0]].category == this.conditions[i][3]) {
                            ++count;
                        }
                    }

                    if (count <= this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 4 && this.game.flags[this.conditions[i][3]] <= this.conditions[i][2]) {
                    return false;
                }
                break;
            case 4:
                if (this.conditions[i][0] == 0) {
                    if (values[this.conditions[i][3]] >= this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 1) {
                    if (this.conditions[i][3] == 46) {
                        if (GameMap.professionOf[this.game.currentUnit().stats[46]] >= this.conditions[i][2]) {
                            return false;
                        }
                    } else if (this.game.currentUnit().stats[this.conditions[i][3]] >= this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 2) {
                    count = 0;

                    for(int j = 0; j < this.game.bag.size(); ++j) {
                        int[] entry = (int[])this.game.bag.elementAt(j);
                        if (entry[0] == this.conditions[i][3] && entry[1] < this.conditions[i][2]) {
                            count = 1;
                            break;
                        }
                    }

                    if (count == 0) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 3) {
                    count = 0;

                    for(int j = 0; j < this.game.bag.size(); ++j) {
                        int[] entry = (int[])this.game.bag.elementAt(j);
                        if (GameMap.itemInfos[entry[0]].category == this.conditions[i][3]) {
                            ++count;
                        }
                    }

                    if (count >= this.conditions[i][2]) {
                        return false;
                    }
                } else if (this.conditions[i][0] == 4 && this.game.flags[this.conditions[i][3]] >= this.conditions[i][2]) {
                    return false;
                }
            }
        }

        return true;
    }

    public void read(DataInputStream stream) {
        try {
            // Fields come in a fixed stream order: title, goal and reward as UTF strings, state, a
            // condition count with four ints per condition, a short item count with one short per
            // item, then a command count; the data must follow this order exactly.
            this.title = stream.readUTF();
            this.goal = stream.readUTF();
            this.reward = stream.readUTF();
            this.state = stream.readInt();
            int count = stream.readInt();
            this.conditions = new int[count][4];

            for(int i = 0; i < count; ++i) {
                for(int j = 0; j < this.conditions[i].length; ++j) {
                    this.conditions[i][j] = stream.readInt();
                }
            }

            this.items = new short[stream.readShort()];

            for(int i = 0; i < this.items.length; ++i) {
                this.items[i] = stream.readShort();
            }

            this.commands = new BasePanel[stream.readInt()];

            for(int i = 0; i < this.commands.length; ++i) {
                // Each command is a type int followed by the command's own data, which its load
                // reads right away; the type numbers match the type field the shown command
                // constructors set, e.g. 4 for AnimationCommand.
                int commandType = stream.readInt();
                switch(commandType) {
                case 1:
                    this.commands[i] = new TextPanel(this.game);
                    break;
                case 2:
                    this.commands[i] = new VariableCommand(this.game);
                    break;
                case 3:
                    break;
                case 4:
                    this.commands[i] = new AnimationCommand(this.game);
                    break;
                case 5:
                    this.commands[i] = new RewardPanel(this.game);
                    break;
                case 6:
                    this.commands[i] = new SelectCommand(this.game);
                    break;
                case 7:
                    this.commands[i] = new OptionMenu(this.game);
                    break;
                case 8:
                    this.commands[i] = new ForgePanel(this.game, this);
                    break;
                case 9:
                    this.commands[i] = new EffectPanel(this.game);
                    break;
                case 10:
                    this.commands[i] = new TriggerPanel(this.game);
                    break;
                default:
                    System.out.println("error trigger cmd type=" + commandType);
                }

                this.commands[i].load(stream);
            }
        } catch (IOException e) {
            // A read error is only printed, so fields after the failing read keep whatever they
            // held before.
            e.printStackTrace();
        }

    }
}
