/*
 * Holds the game's shared static state and lookup tables, such as name lists indexed by integer
 * constants, stat and level tables, key pairings, colours and font metrics, along with drawing
 * helpers sized for a 240x320 screen. The text helpers measure with smallFont and lineHeight, both
 * computed once when the class loads. drawScrollingText (when asked), drawImageRegion and
 * drawImageClipped set the Graphics clip and leave it set, so later drawing stays clipped until
 * something resets it; drawDialog resets it to the full screen first. loadImage builds resource
 * paths from IMAGE_FOLDERS, while randomInt and rectsIntersect stand alone.
 */
package elrofen;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameUtils
{
	public static boolean debugEnabled = false;
	public static boolean paused;
	public static int homeIndex;
	public static final int ROW_HEIGHT = 117;
	public static final int COLUMN_WIDTH = 140;
	/**
	 * Eight rows of eight values, the same count as the eight ELEMENT_NAMES entries.
	 */
	public static final int[][] ELEMENT_RATIOS = new int[][]{{75,150,100,50,100,120,75,100},{50,75,120,75,150,75,120,100},{120,75,75,150,50,100,100,100},{150,120,50,75,75,120,75,100},{100,50,150,100,75,75,120,100},{120,50,100,120,50,25,175,120},{50,120,100,50,120,175,25,120},{100,100,100,100,100,75,75,100}};
	public static String[] KINGDOM_NAMES = new String[]{"魏國","趙國","韓國","周國"};
	public static final String[] ELEMENT_NAMES = new String[]{"金","木","水","火","土","陰","陽","無"};
	public static final String[] TRIGGER_NAMES = new String[] {"無","攻擊時","被攻擊時","施放魔法時","hp<20%","再使用一次","不走動時","購買物品時","販賣物品時","擊倒敵人時","使用單手劍攻擊時","敵人迴避攻擊時"};
	/**
	 * Each TRIGGER_ constant from 0 to 11 is the position of its label in the twelve-entry
	 * TRIGGER_NAMES array.
	 */
	public static final int TRIGGER_NONE = 0;
	public static final int TRIGGER_ATTACK = 1;
	public static final int TRIGGER_HIT = 2;
	public static final int TRIGGER_CAST = 3;
	public static final int TRIGGER_LOW_HP = 4;
	public static final int TRIGGER_REUSE = 5;
	public static final int TRIGGER_IDLE = 6;
	public static final int TRIGGER_BUY = 7;
	public static final int TRIGGER_SELL = 8;
	public static final int TRIGGER_KILL = 9;
	public static final int TRIGGER_SINGLE_SWORD = 10;
	public static final int TRIGGER_EVADE = 11;
	/**
	 * STAT_ constants are positions in STAT_NAMES, so STAT_HP = 17 selects "HP" and
	 * STAT_PROFESSION = 46 selects the last of its 47 entries.
	 */
	public static final int STAT_HP = 17;
	public static final int STAT_MP = 18;
	public static final int STAT_TRANSFORM_TIME = 19;
	public static final int STAT_LV = 20;
	public static final int STAT_RESIST_METAL = 23;
	public static final int STAT_RESIST_EARTH = 27;
	public static final int STAT_CAST_TIME = 30;
	public static final int STAT_DISCOUNT = 32;
	public static final int STAT_MARKUP = 33;
	public static final int STAT_MECH_COOLDOWN = 34;
	public static final int STAT_RESIST_YIN = 39;
	public static final int STAT_RESIST_YANG = 40;
	public static final int STAT_MAX_HP = 28;
	public static final int STAT_MAX_MP = 29;
	public static final int STAT_GOLD = 31;
	public static final int STAT_RESIST_SPELL = 35;
	public static final int STAT_STUN = 36;
	public static final int STAT_EVADE_CLOSE = 37;
	public static final int STAT_LEARN_TRANSFORM = 42;
	public static final int STAT_TRANSFORMING = 43;
	public static final int STAT_MP_REGEN = 44;
	public static final int STAT_POINTS = 45;
	public static final int STAT_PROFESSION = 46;
	public static final int STAT_CRI_SNOW = 14;
	public static final int STAT_CRI_STONE = 15;
	public static final String[] STAT_NAMES = new String[]{"EXP","AP","物理攻擊","魔法攻擊","物理防禦","魔法防禦","攻擊速度","MSPD","迴避","命中加成","暴擊傷害","爆擊率","無視DEF","無視MDEF","攻擊雪球怪CRI","攻擊石怪CRI","攻擊都步靈CRI","HP","Mp","變身持續時間","LV","反彈攻擊","將傷害轉MP","減免金屬性傷害","減免木屬性傷害","減免水屬性傷害","減免火屬性傷害","減免土屬性傷害","生命上限","魔法上限","施法時間","金錢","折扣","哄抬","機甲冷卻時間","減免法術傷害","暈眩","迴避近距離傷害","獲得額外物品","減免陰屬性傷害","減免陽屬性傷害","每秒恢復祝禱","學會變身","變身中","MP恢復速度","能力點","職業"};
	/**
	 * ATTR_ constants 0 to 5 index the six ATTRIBUTE_NAMES entries.
	 */
	public static final int ATTR_STR = 0;
	public static final int ATTR_VIT = 1;
	public static final int ATTR_AGI = 2;
	public static final int ATTR_DEX = 3;
	public static final int ATTR_INT = 4;
	public static final int ATTR_LUCK = 5;
	public static final String[] ATTRIBUTE_NAMES = new String[]{"力量","體質","敏捷","靈巧","聰慧","睿智"};
	public static final String[] EQUIPMENT_NAMES = new String[]{"頭部","衣服","褲子","手套","鞋子","盾","短刀","長劍","錘","弓","杖"};
	public static final String[] ITEM_NAMES = new String[]{"藥水","丹葯","金屬","石頭","雜物","雪","毛皮","碎片","草","零件"};
	public static String playerName = "player";
	public static int goldAmount = 20000;
	public static int savedGoldAmount = 20000;
	public static final int INITIAL_GOLD = 20000;
	/**
	 * Equal to INITIAL_GOLD, so both start values and this limit are 20000.
	 */
	public static final int MAX_GOLD = 20000;
	/**
	 * Ten rows of six values each.
	 */
	public static int[][] CLASS_STATS = new int[][] { {500,50,20,300,4,1500} ,{400,40,40,300,2,2000} ,{700,70,35,200,2,2000} ,{1000,100,30,150,1,3000} ,{200,20,10,450,5,800} ,{2500,90,45,250,3,1000} ,{2500,90,60,150,1,1000} ,{2500,90,25,400,5,1000} ,{500,50,20,300,1,1000} ,{500,50,20,300,1,1000} };
	/**
	 * Five rows, each holding six values, as many as ATTRIBUTE_NAMES has entries.
	 */
	public static int[][] GROWTH_TABLE = new int[][] { {5,5,6,4,6,5} ,{4,4,4,8,6,4} ,{7,7,4,7,4,7} ,{10,19,3,7,3,10} ,{2,2,9,2,9,2} };
	public static int selectedIndex;
	public static int pageIndex;
	public static int cursorIndex;
	public static int tileSize = 60;
	/**
	 * Marks a KEY_MAP row that has no second key code.
	 */
	public static final int NO_KEY = -100;
	static Random random = new Random();
public static final boolean FLAG_A =false;
public static final boolean FLAG_B =false;
public static final boolean FLAG_C =true;
public static final boolean FLAG_D =false;
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	public static boolean saveListOpen = false;
	public static boolean showBattleLog;
	/** Direction held on the map (0 down, 1 up, 2 left, 3 right), -1 when none. */
	public static int heldKey = -1;
	/** Highest shop category row that can be chosen. */
	public static int shopMaxRow = 4;
	public static final String saveKey = "m2qx";
	public static long startTime;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	/**
	 * The integer division happens before doubling: with a 12-pixel glyph, 240 / 12 = 20, times 2
	 * = 40, minus 4 gives 36.
	 */
	public static int charsPerLine = GameUtils.SCREEN_WIDTH / smallFont.charWidth('我') * 2 - 4;
	public static int charWidth = smallFont.charWidth('我');
	/**
	 * One pixel is added to the font height to separate lines; drawBottomBar and the scrolling
	 * clip use this value.
	 */
	public static int lineHeight = smallFont.getHeight() + 1;
	public static byte fadeMode;
	public static int spacing = 4;
	public static byte direction;
	public static byte subMode;
	public static int padding = 4;
	public static int selectedItem;
	public static int NO_SELECTION = -1;
	public static int textWidth = charWidth;
	public static final int KEY_UP = 1;
	public static final int KEY_RIGHT = 4;
	public static final int KEY_DOWN = 2;
	public static final int KEY_LEFT = 3;
	public static final int KEY_FIRE = 5;
	public static final int KEY_ACTION_7 = 7;
	public static final int KEY_ACTION_6 = 6;
	public static final int KEY_0 = 48;
	public static final int KEY_1 = 49;
	public static final int KEY_2 = 50;
	public static final int KEY_3 = 51;
	public static final int KEY_4 = 52;
	public static final int KEY_5 = 53;
	public static final int KEY_6 = 54;
	public static final int KEY_7 = 55;
	public static final int KEY_8 = 56;
	public static final int KEY_9 = 57;
	public static final int KEY_STAR = 42;
	public static final int KEY_POUND = 35;
	/**
	 * Each row pairs a key code with a second code, or with NO_KEY when there is none.
	 */
	public static int[][] KEY_MAP = {{KEY_DOWN,KEY_8},{KEY_UP,KEY_2},{KEY_LEFT,KEY_4},{KEY_RIGHT,KEY_6},{KEY_ACTION_6,NO_KEY},{KEY_ACTION_7,KEY_8},{KEY_FIRE,KEY_5},{KEY_0,NO_KEY},{KEY_1,NO_KEY},{KEY_2,NO_KEY},{KEY_3,NO_KEY},{KEY_4,NO_KEY},{KEY_5,NO_KEY},{KEY_6,NO_KEY},{KEY_7,NO_KEY},{KEY_8,NO_KEY},{KEY_9,NO_KEY},{KEY_STAR,NO_KEY},{KEY_POUND,NO_KEY},{19,NO_KEY},{20,NO_KEY}};
	/**
	 * Fifty rows of three values; the second column counts up from 5 to 54, and the third runs
	 * through the odd numbers 1 to 99.
	 */
	public static final short[][] LEVEL_TABLE = new short[][] { {6,5,1} ,{10,6,3} ,{14,7,5} ,{18,8,7} ,{22,9,9} ,{26,10,11} ,{30,11,13} ,{34,12,15} ,{38,13,17} ,{42,14,19} ,{46,15,21} ,{50,16,23} ,{54,17,25} ,{58,18,27} ,{62,19,29} ,{66,20,31} ,{70,21,33} ,{74,22,35} ,{78,23,37} ,{294,24,39} ,{308,25,41} ,{322,26,43} ,{336,27,45} ,{350,28,47} ,{364,29,49} ,{378,30,51} ,{392,31,53} ,{406,32,55} ,{420,33,57} ,{618,34,59} ,{638,35,61} ,{658,36,63} ,{678,37,65} ,{701,38,67} ,{713,39,69} ,{733,40,71} ,{753,41,73} ,{773,42,75} ,{793,43,77} ,{813,44,79} ,{833,45,81} ,{853,46,83} ,{873,47,85} ,{893,48,87} ,{913,49,89} ,{933,50,91} ,{953,51,93} ,{973,52,95} ,{993,53,97} ,{1013,54,99} };
	public static int[] ARMOR_COUNTS = new int[]{4,3,4,4};
	/**
	 * Twenty-six entries, each 5.
	 */
	public static int[] SKILL_COSTS = new int[]{5,5,5,5,5,5,5,5,5,5, 5,5,5,5,5,5,5,5,5,5, 5,5,5,5,5,5};
	public static final int OPTION_1 = 1;
	public static final int OPTION_3 = 3;
	public static final int OPTION_0 = 0;
	public static final int OPTION_2 = 2;
	public static final int OPTION_4 = 4;
	public static boolean showHitBoxes = false;
	public static boolean musicEnabled = true;
	/**
	 * The four slot arrays are parallel and take their length from slotUsed, so resizing slotUsed
	 * resizes the other three.
	 */
	public static byte slotUsed[] = new byte[5];
	public static byte slotLevel[] = new byte[slotUsed.length];
	public static String slotNames[] = new String[slotUsed.length];
	public static String slotDescriptions[] = new String[slotUsed.length];
	public static byte selectedSlot;
	public static int gameScreen = 7;
	public static int bookmarkCount;
	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_5 = 5;
	public static final int KIND_6 = 6;
	public static final int KIND_7 = 7;
	public static final int KIND_8 = 8;
	public static final int KIND_9 = 9;
	public static final int KIND_10 = 10;
	public static final int KIND_11 = 11;
	public static final int KIND_12 = 12;
	public static final int KIND_13 = 13;
	public static final int KIND_14 = 14;
	public static final int KIND_15 = 15;
	public static final int KIND_16 = 16;
	public static int hitCount;
	public static int textAnchor = 0;
	public static final int SECTION_0 = 0;
	public static final int SECTION_1 = 1;
	public static final int SECTION_2 = 2;
	public static final int SECTION_3 = 3;
	public static final int SECTION_4 = 4;
	public static final int SECTION_5 = 5;
	/**
	 * Indexed by the SECTION_ constants in loadImage; entry 3 is empty, so those images sit
	 * directly under /res/.
	 */
	static final String[] IMAGE_FOLDERS = {"tile/","build/","role/","","items/","skillicon/"};
	public static final int KEY_SOFT_LEFT = -122;
	/**
	 * Same value as NO_KEY.
	 */
	public static final int KEY_NONE = -100;
	public static int COLOR_RED = 0xff0000;
	public static int COLOR_GREEN = 0x00ff00;
	public static int COLOR_YELLOW = 0xefe70c;
	public static int COLOR_BLUE = 0x0000ff;
	public static int COLOR_GRAY = 0xaaaaaa;
	public static int COLOR_WHITE = 0xffffff;
	public static int COLOR_PURPLE = 0xa818f5;
	public static int COLOR_LIGHT_GRAY = 0xcccccc;
	public static int COLOR_BLACK = 0;
	public static int fontHeight = 24;
	public static final int KIND_12_2 = 12;
	public static final int KIND_10_2 = 10;
	public static final int KIND_11_2 = 11;
	public static final int KIND_5_2 = 5;
	public static final int KIND_23 = 23;

	/**
	 * Text wider than width scrolls left over the first text.length()*scrollDelay ms and back over
	 * the next span, then rests at x; returns true once both spans have passed. Example: 100-pixel
	 * text, width 60, 10 chars, 100 ms delay gives maxTime 1000 and delta 40; at 500 ms the text
	 * draws at x-20, at 1500 ms (1000-500)*40/1000 = 20 also gives x-20, and after 2000 ms it
	 * returns true.
	 */
	public static boolean drawScrollingText( Graphics g, String text, long startTime, int x, int y, int width, int scrollDelay, boolean resetClip )
	{
		final int maxTime = text.length() * scrollDelay;
		// Positive only when the text is wider than the box; otherwise the text is drawn in place
		// without scrolling.
		final int maxPixelDelta = smallFont.stringWidth( text ) - width;
		
		// With resetClip false, the caller's current clip is kept.
		if ( resetClip )
			g.setClip( x, y, width, lineHeight );

		if ( (System.currentTimeMillis() - startTime) > (maxTime * 2) )
		{
			g.drawString( text, x, y, Graphics.LEFT | Graphics.TOP );
			 
			return true;
		}
		else if ( maxPixelDelta > 0 )
		{
			int pixelDelta;
			// In the second span, the elapsed time past maxTime is subtracted, so the offset
			// shrinks back toward zero.
			if ( (System.currentTimeMillis() - startTime) > (maxTime) )
				pixelDelta = (int)((maxTime - ((System.currentTimeMillis() - startTime) - maxTime)) * maxPixelDelta / maxTime);
			else
				pixelDelta = (int)((System.currentTimeMillis() - startTime) * maxPixelDelta / maxTime);
			pixelDelta = x - pixelDelta;
			g.drawString( text, pixelDelta, y, Graphics.LEFT | Graphics.TOP );
		}
		else
		{
			g.drawString( text, x, y, Graphics.LEFT | Graphics.TOP );
		}

		// Elapsed time is read again here, so the result reflects the time after drawing.
		if ( (System.currentTimeMillis() - startTime) > (maxTime * 2) )
			return true;
		else
			return false;
	}

	/**
	 * nextInt() % range lies between -(range-1) and range-1, and abs folds it into 0..range-1, so
	 * the result is min..max inclusive; randomInt(3,5) yields 3, 4 or 5. Requires max >= min.
	 */
	public static int randomInt(int min, int max)
	{
    return Math.abs(random.nextInt() % (max-min+1)) + min;
	}

	/**
	 * The anchor is textAnchor, 0 unless changed, which MIDP treats as TOP|LEFT. The four
	 * offset copies in outlineColor must be drawn before the centre copy so the text stays on top.
	 */
	public static void drawOutlinedText( Graphics g, String text, int textColor, int outlineColor, int x, int y )
	{
		g.setColor( outlineColor );
		g.drawString( text, x+1, y, textAnchor );
		g.drawString( text, x-1, y, textAnchor );
		g.drawString( text, x, y+1, textAnchor );
		g.drawString( text, x, y-1, textAnchor );
		g.setColor( textColor );
		g.drawString( text, x, y, textAnchor );
	}

	/**
	 * Same outline technique as drawOutlinedText, but the anchor is passed in instead of read from
	 * textAnchor.
	 */
	public static void drawAnchoredOutlinedText( Graphics g, String text, int textColor, int outlineColor, int x, int y, int anchor )
	{
		g.setColor( outlineColor );
		g.drawString( text, x+1, y, anchor );
		g.drawString( text, x-1, y, anchor );
		g.drawString( text, x, y+1, anchor );
		g.drawString( text, x, y-1, anchor );
		g.setColor( textColor );
		g.drawString( text, x, y, anchor );
	}

	/**
	 * Apex at (x,y) with the base at x - direction*size spanning y±size; direction 1 gives a
	 * triangle pointing right, -1 pointing left.
	 */
	public static void drawTriangle( Graphics g, int x, int y, int direction, int size, int colour )
	{
		g.setColor( colour );
		g.fillTriangle( x, y, x - (direction * size), y - size, x - (direction * size), y + size );
	}

	/**
	 * A null side is skipped. Both texts sit one lineHeight above the bottom edge; the right text
	 * is placed 5 px from the right edge using the width from g's current font.
	 */
	public static void drawBottomBar( Graphics g, String leftText, String rightText )
	{
		if ( leftText != null )
			drawAnchoredOutlinedText( g, leftText, COLOR_WHITE, COLOR_BLACK, 5, SCREEN_HEIGHT - lineHeight, Graphics.TOP | Graphics.LEFT );
		if ( rightText != null )
			drawAnchoredOutlinedText( g, rightText, COLOR_WHITE, COLOR_BLACK, SCREEN_WIDTH - g.getFont().stringWidth( rightText ) - 5, SCREEN_HEIGHT - lineHeight, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Returns the top y of the box: (320-106)>>1 = 107 normally, or 15 with the shorter 64-pixel
	 * box for OPTION_2.
	 */
	public static int drawDialog( Graphics g, String message, int style )
	{
		// Clears any earlier clip so the whole box is drawn.
		g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );

	 		g.setColor( 255, 235, 174 );
 		int width = 210;
 		int height = 106;
	 		int y = (SCREEN_HEIGHT - height) >> 1;
 		if ( style == OPTION_2 )
 		{
	 			height = 64;
	 			y = 15;
 		}
 		g.fillRoundRect( (SCREEN_WIDTH - width) >> 1, y, width, height, 10, 10 );
	 		g.setColor( 149, 116, 17 );
 		g.drawRoundRect( (SCREEN_WIDTH - width) >> 1, y, width, height, 10, 10 );
 	 		// OPTION_0 places the message at a fixed y of 160; the other styles place it at the
 	 		// box's top edge. The message is always centred with smallFont widths.
 	 		if ( style == OPTION_0 )
	 		drawOutlinedText( g, message, COLOR_BLACK, COLOR_WHITE, (SCREEN_WIDTH - smallFont.stringWidth( message )) >> 1, 160 );
 		else
 			drawOutlinedText( g, message, COLOR_BLACK, COLOR_WHITE, (SCREEN_WIDTH - smallFont.stringWidth( message )) >> 1, y );

 		return y;
 	}

 		/**
 		 * Centres the box horizontally and returns y unchanged.
 		 */
 		public static int drawPanel( Graphics g, int x, int y, int width, int height )
 		{
	 			g.setColor( 0xffeeda );
 			g.fillRoundRect( (SCREEN_WIDTH - width) >> 1, y, width, height, 10, 10 );
	 			g.setColor( 0xfec139 );
 			g.drawRoundRect( (SCREEN_WIDTH - width) >> 1, y, width, height, 10, 10 );
 			
 			return y;
 		}

 
       /**
        * Path is "/res/" + folder + name + ".png", for example loadImage("a", 4) gives
        * "/res/items/a.png". On IOException it prints the path and returns null, so callers must
        * handle null.
        */
       public static Image loadImage(String name, int sectionIndex)
       {
       	Image image = null;
 
       	try
          {
           	image = Image.createImage("/res/" + IMAGE_FOLDERS[sectionIndex] + name + ".png"); 
          }
          catch (IOException ioex)
          {
       		System.out.println( "loadImg err at===/res/" + IMAGE_FOLDERS[sectionIndex] + name + ".png" ); 
          }
 
          return image;
       }

	/**
	 * The clip limits drawing to the w*h destination rectangle, and the whole image is offset so
	 * that pixel (srcX,srcY) lands at (destX,destY).
	 */
	public static void drawImageRegion(Graphics g, Image srcImage, int srcX, int srcY, int w, int h, int destX, int destY)
       {
		g.setClip( destX, destY, w, h );
		g.drawImage( srcImage, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP );
	
       }
	
       /**
        * Only a negative srcX is clamped. The drawRegion branches throw IllegalArgumentException
        * if the w*h region extends past the image. A transform outside 0..3 draws nothing.
        */
       public static void drawImageClipped(Graphics g, Image srcImage, int srcX, int srcY, int w, int h, int destX, int destY, int transform)
       {
 		int sx = srcX;
		g.setClip( destX, destY, w, h );
		if (sx < 0) sx = 0;

			// untransformed
			if (transform == 0)
			{
				// Uses drawImage like drawImageRegion, so this branch alone throws nothing for
				// regions that extend past the image.
				g.drawImage( srcImage, destX - sx, destY - srcY, Graphics.LEFT | Graphics.TOP );
			}
			// mirrored horizontally
			else if (transform == 1)
			{
				g.drawRegion( srcImage, sx, srcY, w, h, Sprite.TRANS_MIRROR, destX, destY, Graphics.LEFT | Graphics.TOP );
			}
			// mirrored vertically
			else if (transform == 2)
			{
				g.drawRegion( srcImage, sx, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, destX, destY, Graphics.LEFT | Graphics.TOP );
				
			}
			// rotated 180 degrees
			else if (transform == 3)
			{
				g.drawRegion( srcImage, sx, srcY, w, h, Sprite.TRANS_ROT180, destX, destY, Graphics.LEFT | Graphics.TOP);
				
			}
       }

	/**
	 * Any non-positive width or height gives false. Edges that only touch count as intersecting
	 * because of >=: (0,0,10,10) and (10,0,5,5) satisfy 0+10 >= 10 and return true.
	 */
	public static final boolean rectsIntersect(int x, int y, int w, int h, int x2, int y2, int w2, int h2)
	{
		if ((w > 0) && (h > 0) && (w2 > 0) && (h2 > 0))
		{
			if (
				(y2+h2 >= y) && (y+h >= y2) && (x2+w2 >= x) && (x+w >= x2)
				)
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}
}
