/*
 * Holds one character's actions as Animation objects plus, for version 3 data, stats, an effect
 * table and a drop table. A template is read by load, and copyFrom makes a placed instance that
 * shares the template's arrays. move picks the action whose playMode matches the direction and
 * whose loopFrame fits the last move, sets flip for mirrored sides, then steps posX or posY and
 * undoes the step when GameMap.tileCost is nonzero. draw hands the current action its animState as
 * play mode and defaultAction as still frame, and restarts the action when it completes.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;
import elrofen.GameUtils;

// 角色動畫容器類 - 儲存動作動畫與角色資料
// 版本 3 格式另含：兩個數值、兩張資料表、屬性
// 支援依方向選擇動作動畫與移動
public class Role {

    GameMap engine;  // 遊戲場景參考

    public int posX, posY;  // 角色位置（像素）
    private int actionIndex;  // 當前播放的動作索引
    private byte flip;  // 水平翻轉旗標
    private int actionCount;  // 總動作數
    private Animation[] actions;  // 動作動畫陣列
    private byte animState = 0;  // 動畫狀態（0=循環播放，3=重設）
    public boolean enabled;
    public boolean active;
    private int tick;
    public int layer;  // 渲染層
    int counter;
    public int range = 5;
    public long tickCount;
    int hitCount;
    int status;
    public boolean hidden;
    public boolean flagged;
    private int level;
    private int defaultSpeed = 100;
    private int speed = defaultSpeed;
    long lastTimeMs;  // 上次設定 tick 的時間
    public boolean locked;
    long startTime;

    byte[][] frameData;

    int moveStep;  // 每步移動的像素數
    boolean finished;  // 當前動作動畫是否播放完畢

    String name;  // 角色名稱
    int[][] effectTable;
    int[][] dropTable;  // 掉落表：[1]=物品ID、[2]=掉落率、[3]=數量
    int[] stats = new int[15];  // 角色屬性陣列
    // 資料格式版本
    public int version;
    int flags;

    public Role(GameMap parent) {
        engine = parent;
    }

    public void setLayer(int l) {
        layer = l;
    }

    public void setTick(int newTick) {
        tick = newTick;
        lastTimeMs = System.currentTimeMillis();
    }

    public int getActionCount() {
        return actions.length;
    }

    public int getHitCount() {
        return hitCount;
    }

    public void reset() {
        // moveState -1 makes the next move call search for an action again; animState 3 makes draw
        // show defaultAction as a still frame, which Animation reports as done on every call.
        moveState = -1;
        animState = 3;
    }

    // 根據方向移動角色並選擇對應動畫
    public void move(int direction, boolean isHero, int layer) {
        if (moveState != direction) {
            for (int i = 0; i < actions.length; i++) {
                // An action fits when its playMode equals the direction and its loopFrame is -1,
                // equals lastMove, or is the other of 2 and 3; a left or right action also serves
                // the opposite side. The first fitting action in array order wins, and if none
                // fits moveState keeps its old value, so the step below goes the old way.
                if (((actions[i].playMode == direction) && (actions[i].loopFrame == -1 || actions[i].loopFrame == lastMove || (actions[i].loopFrame == 2 && lastMove == 3) || (lastMove == 2 && actions[i].loopFrame == 3))) || (actions[i].playMode == 2 && direction == 3) || (actions[i].playMode == 3 && direction == 2)) {
                    moveState = direction;
                    if (direction == 20) {
                        // Direction 20 only records the time; the switch below has no case for it,
                        // so the role does not move.
                        lastAttackTime = System.currentTimeMillis();
                    }
                    prevIndex = actionIndex;
                    actionIndex = i;
                    restartAction();
                    // 如果需要則為左/右移動啟用翻轉
                    if (((actions[i].playMode != direction) && (direction == 2 || direction == 3)) || (actions[i].loopFrame == 2 && lastMove == 3) || (lastMove == 2 && actions[i].loopFrame == 3)) {
                        flip = 1;
                        break;
                    } else {
                        //禁用左/右移動的翻轉
                        flip = 0;
                    }
                    break;
                }
            }
        }

        // speedMode 2 halves the step with a floor of 1: moveStep 5 gives 2, and moveStep 1 gives
        // 1.
        int step = moveStep;
        if (speedMode == 2) {
            step = moveStep / 2;
            if (step < 1) {
                step = 1;
            }
        }

        // 實際移動角色
        switch (moveState) {
            case 0:  // 向下
                lastMove = 0;
                animState = 0;
                posY += step;
                // Each case steps first, then tests the new position on the layer argument and
                // steps back when the cost is nonzero, so a blocked move leaves the role where it
                // was.
                if (engine.tileCost(layer, posY, posX) != 0) {
                    posY -= step;
                }
                break;

            case 1:  // 向上
                lastMove = 1;
                animState = 0;
                posY -= step;
                if (engine.tileCost(layer, posY, posX) != 0) {
                    posY += step;
                }
                break;

            case 2:  // 向左
                lastMove = 2;
                posX -= step;
                animState = 0;
                if (engine.tileCost(layer, posY, posX) != 0) {
                    posX += step;
                }
                break;

            case 3:  // 向右
                lastMove = 3;
                posX += step;
                animState = 0;
                if (engine.tileCost(layer, posY, posX) != 0) {
                    posX -= step;
                }
                break;
        }
    }

    /**
     * Returns the currently indexed animation to its restart frame and restarts its timer.
     */
    public void restartAction() {
        actions[actionIndex].reset();
    }

    // 為當前動作設定幀資料
    public void countLayerUse(byte[] data) {
        actions[actionIndex].countLayerUse(data);
    }

    // 使用當前幀動畫渲染角色
    public boolean draw(Graphics g, int cameraX, int cameraY, int restartFrame) {
        // animState is passed as the Animation play mode and defaultAction as its still frame; on
        // completion the action is restarted at once, and finished holds only until the next draw
        // call.
        if (actions[actionIndex].draw(g, posX + cameraX, posY + cameraY, this.animState, defaultAction, flip, restartFrame, 0, null) == 1) {
            finished = true;
            restartAction();
            return true;
        } else {
            finished = false;
            return false;
        }
    }

    public int getTick() {
        return tick;
    }

    public void setAction(int ca, int as, int fl) {
        // Negative arguments leave each setting as it was.
        if (ca >= 0) {
            // restartAction runs before actionIndex changes, so it resets the action being left.
            if (actionIndex != ca) {
                restartAction();
            }
            actionIndex = ca;
        }
        if (as >= 0) {
            animState = (byte) as;
        }
        if (fl >= 0) {
            flip = (byte) fl;
        }
    }

    // 根據翻轉旗標調整方向
    public int adjustDir(int dir) {
        // A left direction reads as right while the role is flipped; other directions pass
        // through.
        if (dir == 2) {
            if (flip == 1) {
                dir = 3;
            }
        }
        return dir;
    }

    public int getLevel() {
        return level;
    }

    public void onLevelChange(int newLevel) {
    }

    // 從掉落表中選取掉落物品（機率系統）
    int[] pickDrop() {
        // Rates add up as percentages, and one roll from 0 to 99 is checked against the running
        // sum. With rates 10 and 30, a roll below 10 takes the first entry and a roll from 10 to
        // 39 the second. Returns null when there is no table or the roll passes every entry.
        if (dropTable != null) {
            int r = 0;
            int roll = GameUtils.randomInt(0, 99);
            for (int i = 0; i < dropTable.length; i++) {
                r += dropTable[i][2];  // 累積掉落率
                if (roll < r) {
                    return new int[]{dropTable[i][1], dropTable[i][3]};  // [物品ID, 數量]
                }
            }
        }
        return null;
    }

    // 從輸入串流載入角色資料
    public void load(DataInputStream din) {
        try {
            // Stream order is version, name, action count, then each animation. Only version 3
            // goes on to read flags, maxHp, the effect rows of 5 ints, the drop rows of 6 ints,
            // one more int and 15 stats. An IOException is printed and leaves the role partly
            // loaded.
            version = din.readInt();
            name = din.readUTF();
            //載入動畫表
            actionCount = din.readInt();
            actions = new Animation[actionCount];
            for (int i = 0; i < actionCount; i++) {
                actions[i] = new Animation();
                actions[i].load(din);
            }

            // Without version 3, dropTable stays null and pickDrop always gives null.
            if (version == 3) {
                // 載入版本 3 格式的額外資料
                flags = din.readInt();
                maxHp = din.readInt();
                //效果
                effectTable = new int[din.readInt()][5];
                for (int i = 0; i < effectTable.length; i++) {
                    for (int j = 0; j < effectTable[i].length; j++) {
                        effectTable[i][j] = din.readInt();
                    }
                }
                //掉落
                dropTable = new int[din.readInt()][6];
                // Each drop row is 6 ints; pickDrop reads only columns 1, 2 and 3.
                for (int i = 0; i < dropTable.length; i++) {
                    for (int j = 0; j < dropTable[i].length; j++) {
                        dropTable[i][j] = din.readInt();
                    }
                }
                din.readInt();
                for (int i = 0; i < stats.length; i++) {
                    stats[i] = din.readInt();
                }
            }
        } catch (IOException e) {
            System.out.println(e + "error in ROLE.loadRole");
        }
    }

    int maxHp;

    // 從另一個角色的範本複製屬性
    public void copyFrom(Role src, int y, int x) {
        // Arrays and tables are assigned, not cloned, so every copy shares actions, stats and
        // tables with src; y is the second argument and x the third.
        name = src.name;
        actionCount = src.actionCount;
        actions = src.actions;
        moveStep = src.moveStep;
        posX = x;
        posY = y;
        animState = src.animState;
        version = src.version;
        flags = src.flags;
        maxHp = src.maxHp;
        effectTable = src.effectTable;
        dropTable = src.dropTable;
        stats = src.stats;
        layer = src.layer;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public void setX(int x) {
        posX = x;
    }

    public void setY(int y) {
        posY = y;
    }

    public int getActionIndex() {
        return actionIndex;
    }

    public Animation getAction(int action) {
        return actions[action];
    }

    public void setMoveStep(int step) {
        // The byte cast keeps only the low 8 bits: 200 becomes -56.
        moveStep = (byte) step;
    }

    int moveState = -1;
    int lastMove;
    int prevIndex;

    int defaultAction;
    long lastAttackTime;

    public int getAnimState() {
        return animState;
    }

    public Rect getHitBox(int index) {
        // Never returns null: with no actions, an index past the end or no sub box, it gives a
        // zero-size Rect whose type is the requested index.
        if (actions.length > 0) {
            if (actionIndex < actions.length) {
                Rect b = actions[actionIndex].getHitBox(index);
                if (b == null) {
                    b = new Rect(index, 0, 0, 0, 0);
                }
                return b;
            }
        }
        return new Rect(index, 0, 0, 0, 0);
    }

    public byte getFlip() {
        return flip;
    }

    public int getCurrentFrame() {
        return actions[actionIndex].getFrameIndex();
    }

    public int getSpeedMode() {
        return speedMode;
    }
    // 速度模式：為 2 時移動步長減半
    int speedMode;

    int zOrder;
    private int frameStep;
}
