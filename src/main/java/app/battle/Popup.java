/*
 * Shows one timed battle effect chosen by type: floating damage or MP digits, a sliding map-name
 * banner, level-up and item text boxes, short messages, or a copied effect animation. The
 * constructor prepares what the type needs, lazily loading the two shared digit images, copying
 * the animation numbered value from GameMap.roles[13], and logging hits or dodges through
 * GameMap.addMessage. render is called once per frame and returns true when the popup is done, so
 * the caller can drop it. Several types reuse x and value for data that is not a position.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.item.GameMap;
import elrofen.GameCanvas;
import elrofen.GameUtils;

//浮動數字和效果顯示
//類型：傷害數字、MP變化、動畫、文字訊息
public class Popup {
    /**
     * Reset at each banner phase change, so it is not always the creation time.
     */
    long startTime;
    /**
     * For type 25 this is a render counter rather than milliseconds.
     */
    int duration;
    public int type;
    static final int K_LEVEL_UP = 11;
    static final int K_BANNER = 10;

    public int value;
    /**
     * Upward offset of each digit in pixels, one slot per character of value; drawDigits raises
     * each to at most 20.
     */
    int[] digitOffsets;
    int x, y;
    Animation anim;
    static Image numberImage;
    static Image mpImage;
    String text;
    GameMap game;
    public BattleUnit target;

    public BattleUnit source;

    int phase;

    public Popup(int dur, int type, int value, int x, int y, String txt, GameMap engine, BattleUnit tgt, BattleUnit src) {
        game = engine;
        this.type = type;
        this.value = value;
        duration = dur;
        this.x = x;
        this.y = y;
        startTime = System.currentTimeMillis();
        text = txt;
        target = tgt;
        source = src;
        switch (this.type) {
            case K_BANNER:
                this.x = GameUtils.SCREEN_WIDTH;
                this.y = 10;
                this.duration = 3000;
                break;
            case 0:
            case 3:
                if (numberImage == null) {
                    numberImage = GameUtils.loadImage("534", 3);
                }
                // The length counts a minus sign, so -35 gets three slots while drawDigits draws
                // two digits.
                digitOffsets = new int[String.valueOf(value).length()];
                if (target != null) {
                    // When the current unit is hit the message names the source with flag 1;
                    // otherwise it names the target with flag 0.
                    if (target.equals(game.currentUnit())) {
                        if (source != null) {
                            game.addMessage(source.displayName, this.value, 1);
                        }
                    } else {
                        game.addMessage(target.displayName, this.value, 0);
                    }
                }
                break;
            case 5:
            case 1:
                anim = new Animation();
                // A fresh Animation over shared frames, so this popup's playback position does not
                // disturb the template action.
                anim.copyFrom(GameMap.roles[13].getAction(value));
                // Only the miss effect (69) is a dodge for the log; 63 marks the attacker's crit.
                if (target != null && value == 69) {
                    if (target.equals(engine.currentUnit())) {
                        if (source != null) {
                            game.addMessage(source.displayName, 0, 1);
                        }
                    } else {
                        game.addMessage(target.displayName, 0, 0);
                        // Only a target other than the current unit is marked dodged.
                        target.dodged = true;
                    }
                }
                break;
            case 2:
                if (mpImage == null) {
                    mpImage = GameUtils.loadImage("533", 3);
                }
                digitOffsets = new int[String.valueOf(value).length()];
                break;
        }
    }

    // 繪製此彈出窗口（動畫、文字等）
    public boolean render(Graphics g) {
        switch (type) {
            case K_BANNER:
                if (System.currentTimeMillis() - startTime > duration) {
                    return true;
                }
                // x2 is SCREEN_WIDTH minus half the free space: with 240 and an 80 px name x2 is
                // 160, so in phase 1 the text sits at 240 - 160 = 80, centred, and at the end of
                // phase 2 at -80, off screen.
                int x2 = GameUtils.SCREEN_WIDTH - (GameUtils.SCREEN_WIDTH - GameUtils.smallFont.stringWidth(game.mapNames[game.mapId]) >> 1);
                int x1 = 0;

                // The phases last 500, 2000 and 500 ms, and each one restarts the clock. Phase 0
                // moves x1 from 0 to x2, sliding the text in to the centre; phase 1 holds it there;
                // phase 2 moves x1 from x2 to twice x2, carrying the text off to the left.
                if (phase == 0) {
                    x1 = (int) (x2 * (System.currentTimeMillis() - startTime) / 500);
                    if (System.currentTimeMillis() - startTime > 500) {
                        phase = 1;
                        startTime = System.currentTimeMillis();
                    }
                } else if (phase == 1) {
                    if (System.currentTimeMillis() - startTime > 2000) {
                        phase = 2;
                        startTime = System.currentTimeMillis();
                    }
                    x1 = x2;
                } else if (phase == 2) {
                    x1 = x2 + (int) (x2 * (System.currentTimeMillis() - startTime) / 500);
                    if (System.currentTimeMillis() - startTime > 500) {
                        return true;
                    }
                }
                GameUtils.drawOutlinedText(g, game.mapNames[game.mapId], GameUtils.COLOR_GREEN, GameUtils.COLOR_BLACK, x - x1, y);
                break;
            case K_LEVEL_UP:
                if (System.currentTimeMillis() - startTime > duration) {
                    return true;
                }
                // The level comes from value and the ability points from the x field, not a
                // position.
                GameCanvas.drawTextBox(g, new StringBuilder().append("升為").append(this.value).append("級/").append("獲得").append(x).append("點能力點").toString(), 50);
                break;
            case 12:
                if (System.currentTimeMillis() - startTime > duration) {
                    return true;
                }
                // Type 12 shows text as the gained item's name and takes value as the icon image
                // index.
                int textRowWidth = GameUtils.smallFont.stringWidth(text) + 60;
                // This is (240 - textRowWidth - 40) >> 1: an 80 px text gives 140 and textBoxX 30.
                int textBoxX = GameUtils.SCREEN_WIDTH - (textRowWidth + 40) >> 1;
                int textBoxY = 0;
                GameCanvas.drawFrame(g, textBoxX, textBoxY, textRowWidth + 20, 50);
                textBoxX += 15;
                // Icons are loaded once into the shared cache. They are keyed by value here and by
                // the item's iconIndex for type 13.
                if (GameMap.itemIcons[value] == null) {
                    GameMap.itemIcons[value] = GameUtils.loadImage(String.valueOf(value), 4);
                }
                g.drawImage(GameMap.itemIcons[value], textBoxX, textBoxY + 19, 0);
                g.drawString(new StringBuilder().append("獲得").append(this.text).toString(), textBoxX + 40, textBoxY + 25, 0);
                break;
            case 13:
                if (System.currentTimeMillis() - startTime > duration) {
                    return true;
                }
                // Type 13 treats value as an index into GameMap.itemInfos; the sign of x picks
                // lose or gain.
                int itemRowWidth = GameUtils.smallFont.stringWidth(GameMap.itemInfos[value].name) + 100;
                int itemBoxX = GameUtils.SCREEN_WIDTH - (itemRowWidth + 40) >> 1;
                int itemBoxY = 0;
                GameCanvas.drawFrame(g, itemBoxX, itemBoxY, itemRowWidth + 20, 50);
                itemBoxX += 15;
                int iconIndex = GameMap.itemInfos[value].iconIndex;
                if (GameMap.itemIcons[iconIndex] == null) {
                    GameMap.itemIcons[iconIndex] = GameUtils.loadImage(String.valueOf(iconIndex), 4);
                }
                g.drawImage(GameMap.itemIcons[iconIndex], itemBoxX, itemBoxY + 19, 0);
                if (x < 0) {
                    g.drawString(new StringBuilder().append("失去").append(GameMap.itemInfos[value].name).toString(), itemBoxX + 35, itemBoxY + 25, 0);
                } else {
                    g.drawString(new StringBuilder().append("獲得").append(GameMap.itemInfos[value].name).toString(), itemBoxX + 35, itemBoxY + 25, 0);
                }
                break;
            case 25:
                g.setColor(GameUtils.COLOR_BLUE);
                // Anchor 17 is HCENTER|TOP, so the text is centred on x.
                g.drawString(new StringBuilder().append("MP+").append(this.value).toString(), x, y, 17);
                // Rises one pixel per render; starting from a duration of 0 it ends on the 21st
                // call.
                y--;
                duration++;
                if (duration > 20) {
                    return true;
                }
                break;
            case 2:
                // mpImage is a strip of 14 digit cells, so width / 28 is half a cell and the
                // number is centred on x.
                if (drawDigits(g, mpImage, value, x - String.valueOf(value).length() * mpImage.getWidth() / 28, y)) {
                    return true;
                }
                break;
            case 3:
            case 0:
                // Damage digits wait duration ms before appearing, then rise like the MP digits.
                if (System.currentTimeMillis() - startTime > duration) {
                    if (drawDigits(g, numberImage, value, x - String.valueOf(value).length() * numberImage.getWidth() / 28, y)) {
                        return true;
                    }
                }
                break;
            case 15:
                if (System.currentTimeMillis() - startTime > duration) {
                    return true;
                }
                switch (value) {
                    case 18:
                        GameCanvas.drawMessage(g, "技能冷卻中");
                        break;
                    case 19:
                        // For value 19, x is an index into GameUtils.STAT_NAMES.
                        GameCanvas.drawMessage(g, new StringBuilder().append(GameUtils.STAT_NAMES[x]).append("不足").toString());
                        break;
                    case 20:
                        GameCanvas.drawMessage(g, "無目標或距離太遠");
                        break;
                }
                break;
            case 5:
            case 1:
                if (target != null) {
                    // Follows the target each frame, half a tile above its screen point.
                    x = target.getScreenX();
                    y = target.getScreenY() - GameUtils.tileSize / 2;
                }
                // Mode 1 with restartAt 0 plays through once and reports 1 after the last frame.
                if (anim.draw(g, x, y, 1, 0, 0, 0, 0, null) == 1) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    //繪製帶有位移動畫的數字（用於傷害/MP數字）
    //每個數字逐步上移到目標偏移
    public boolean drawDigits(Graphics g, Image img, int number, int x, int y) {
        // Negatives are drawn as their magnitude; no minus glyph is drawn.
        if (number < 0) {
            number = -number;
        }
        int digitWidth = img.getWidth() / 14;
        int digitHeight = img.getHeight();
        String text = "" + number;
        //每個數字
        for (int i = 0; i < text.length(); i++) {
            int digit = Integer.parseInt(text.substring(i, i + 1));
            // The clip shows one cell and the image is shifted left by digit cells, so only that
            // digit's glyph appears.
            g.setClip(x + i * digitWidth, y - digitOffsets[i], digitWidth, digitHeight);
            //繪製該數字
            g.drawImage(img, x + i * digitWidth - digitWidth * digit, y - digitOffsets[i], 0);
            // With three digits the steps are 4, 3 and 2 px per call, so the last digit reaches 20
            // after 10 calls.
            digitOffsets[i] += text.length() - i + 1;  // 越靠前的數字移動越快
            if (digitOffsets[i] > 20) {
                digitOffsets[i] = 20;  // 達到目標偏移
            }
        }
        // The last digit moves slowest, so its reaching 20 ends the popup.
        g.setClip(0, 0, GameUtils.SCREEN_WIDTH, GameUtils.SCREEN_HEIGHT);
        // The full-screen clip is restored just above before this test, so later drawing is not
        // confined to the last digit cell.
        if (digitOffsets[text.length() - 1] >= 20) {
            return true;
        }
        return false;
    }
}
