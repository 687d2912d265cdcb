/*
 * Shows one piece of story dialogue and pages through long text. load reads title and text, draw
 * shows the current page and sets pageTurnPending, and the next onKey either advances page or
 * returns true after the last page, resetting page to 0. A title starting with "/" and ending in
 * "showend" instead runs a timed scrolling picture until drawSlideshow reports it finished.
 */
package app.dialog;

import app.item.GameMap;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import elrofen.GameCanvas;
import elrofen.GameUtils;

/**
 * 剧情文本
 */
public class TextPanel extends BasePanel {
    String title;
    String text;
    /**
     * Zero-based page; each page covers charsPerLine characters of text, shown as two lines of
     * half that.
     */
    private int page;
    Image picture;
    Image background;
    int scrollOffset;
    long startTime;
    static int titleHeight = 50;
    int textY = 320 - titleHeight;
    /**
     * Set by draw, so a key only turns the page after that page has been shown.
     */
    boolean pageTurnPending;
    
    public TextPanel(GameMap g) {
        type = BasePanel.text;
                host = g;
    }
    
    public boolean onKey(int k) {
        super.onKey(k);
        if (pageTurnPending) {
            pageTurnPending = false;
            // With N = text.length() and P = charsPerLine, the last page is N/P - 1 when N is an
            // exact multiple of P, and N/P otherwise. For P = 20, N = 40 ends on page 1, N = 45
            // ends on page 2, and N = 10 ends on the first key.
            if (text.length() / GameUtils.charsPerLine > 0 
                    && text.length() % GameUtils.charsPerLine == 0 
                    && page >= text.length() / GameUtils.charsPerLine - 1) {
                page = 0;
                return true;
            } else if (text.length() / GameUtils.charsPerLine < 1 
                    || page >= text.length() / GameUtils.charsPerLine) {
                page = 0;
                return true;
            } else {
                ++page;
            }
        }
        return false;
    }
    
    public void drawExtra(Graphics g, int x, int y) {        
    }
    
    /**
     * Colour marks the speaker: red with a two-space indent when untitled, orange for the player's
     * name, blue otherwise. A line is drawn once the run from c to i is wider than 190 pixels in
     * smallFont, and the rest is drawn at the last index; returns the count of lines drawn.
     */
    public int drawWrapped(Graphics g, int x, int y) {
        String msg = "";
        if (title.length() < 1) {
            g.setColor(0xFF0000);
            msg = "  " + text;
        } else {
            if (title.equals(GameUtils.playerName)) {
                g.setColor(0xF05A08);
                msg = title + ": " + text;
            } else {
                g.setColor(0xFF);
                msg = title + ": " + text;
            }
        }
        int w = 190;
        int line = 0;
        int c = 0;
        for (int i = 1; i < msg.length(); i++) {
            if (GameUtils.smallFont.stringWidth(msg.substring(c, i)) > w) {
                g.drawString(msg.substring(c, i), x, y + line * GameUtils.lineHeight, 0);
                ++line;
                c = i;
            }
            if (i == msg.length() - 1) {
                g.drawString(msg.substring(c), x, y + line * GameUtils.lineHeight, 0);
                ++line;
            }
        }
        return line;
    }
    
    boolean drawSlideshow(Graphics g) {
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 8; ++j) {
                g.drawImage(background, j * 32, i * 32, 0);
            }
        }
        int x = (240 - picture.getWidth()) >> 1;
        textY = 213;
        g.setClip(x, 20, 240, 280);
        // The picture starts at y = 299 - scrollOffset, near the bottom of the clip that spans 20
        // to 300.
        g.drawImage(picture, x, textY - scrollOffset + 106 - 20, 0);
        // Takes effect on the next frame. After 35 seconds the picture has moved up by its full
        // height; at 50 seconds both images are dropped and true is returned.
        scrollOffset = (int) (System.currentTimeMillis() - startTime) * picture.getHeight() / 35000;
        if (System.currentTimeMillis() - startTime > 50000) {
            picture = null;
            background = null;
            return true;
        }
        g.setClip(0, 0, 240, 320);
        return false;
    }
    
    public boolean draw(Graphics g) {
        int textX = 10;
        // Reset every frame because drawSlideshow moves textY to 213.
        textY = 320 - titleHeight;
        if (title.length() < 1) {
            textY = 160;
        } else if (title.startsWith("/")) {
            if (title.endsWith("name")) {
                // Overwrites the field, so later frames treat the player's name as an ordinary
                // title.
                title = GameUtils.playerName;
            } else if (title.endsWith("tip")) {
                title = "";
                textY = 160;
            } else if (title.endsWith("showend")) {
                if (picture == null) {
                    scrollOffset = 0;
                    startTime = System.currentTimeMillis();
                    background = GameUtils.loadImage("777", 3);
                    picture = GameUtils.loadImage("pw", 3);
                }
                return drawSlideshow(g);
            }
        }
        GameCanvas.drawFrame(g, 0, textY - 16, 240, titleHeight + 14);
        GameUtils.drawOutlinedText(g, title, 0xFFEEDA, 221, 10, textY - 16 - GameUtils.lineHeight);
        g.setColor(0);
        
        if (text.length() / GameUtils.charsPerLine > 0) {
            if (page < text.length() / GameUtils.charsPerLine) {
                g.drawString(text.substring(page * GameUtils.charsPerLine,
                        page * GameUtils.charsPerLine + GameUtils.charsPerLine / 2), textX, textY, 0);
                g.drawString(text.substring(page * GameUtils.charsPerLine
                        + GameUtils.charsPerLine / 2, (page + 1) * GameUtils.charsPerLine), textX, textY + GameUtils.lineHeight, 0);
            } else {
                // The last, partial page is split only when at least P/2 characters remain. With P
                // = 20 and N = 45, page 2 holds 5 characters and is drawn as one line.
                if (text.substring(page * GameUtils.charsPerLine, text.length()).length() / (GameUtils.charsPerLine / 2) > 0) {
                    g.drawString(text.substring(page * GameUtils.charsPerLine,
                            page * GameUtils.charsPerLine + GameUtils.charsPerLine / 2), textX, textY, 0);
                    g.drawString(text.substring(page * GameUtils.charsPerLine
                            + GameUtils.charsPerLine / 2, text.length()), textX, textY + GameUtils.lineHeight, 0);
                } else {
                    g.drawString(text.substring(page * GameUtils.charsPerLine, text.length()), textX, textY, 0);
                }
            }
        } else {
            if (text.length() > GameUtils.charsPerLine / 2) {
                g.drawString(text.substring(0, GameUtils.charsPerLine / 2), textX, textY, 0);
                g.drawString(text.substring(GameUtils.charsPerLine / 2, text.length()), textX, textY + GameUtils.lineHeight, 0);
            } else {
                g.drawString(text, textX, textY, 0);
            }
        }
        pageTurnPending = true;
        return false;
    }
    
    public void load(DataInputStream in) {
        try {
            title = in.readUTF();
            text = in.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
