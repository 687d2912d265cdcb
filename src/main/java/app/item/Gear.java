/*
 * Represents one piece of equipment: shared template data (name, price, tier, element category,
 * job mask, attribute rows) plus per-copy state (durability, upgrade level, gem holes). copyFrom
 * builds a copy from a template and shares its attribute arrays; levelUp and attachGem then change
 * only this copy, and attachGem does so by building new arrays. drawCard, drawDetailPanel and
 * drawSummary render the same state as an icon, a multi-line panel and two scrolling lines,
 * reading labels from GameUtils and BattleUnit tables. write and readFrom with withState true
 * store and restore the whole item in one fixed field order.
 */
package app.item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.battle.BattleUnit;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import elrofen.GameCanvas;
import elrofen.GameUtils;

public class Gear {
	public String name;
	public int value;
	public int holeCount;
	public int tier;
	public int category;
	public int imageIndex;
	int jobMask;
	/**
	 * Rows of {attribute index, amount, unit}: unit 0 adds points, 1 adds a percentage, and 2
	 * makes the amount an index into BattleUnit.skillDescriptions.
	 */
	public int[][] attributes;
	/**
	 * Same row layout as attributes, but column 0 indexes GameUtils.STAT_NAMES rather than
	 * ATTRIBUTE_NAMES.
	 */
	public int[][] extraAttributes;

	public int level;
	public int durability = 100;
	/**
	 * Written only by levelUp as {stat index, bonus, 0}; it stays null until the first level-up.
	 */
	public int[] levelStats;

	public static final int slotCount = 5;
	/**
	 * One entry per hole: 0 means empty, and any other value is a gem's index into
	 * GameMap.itemInfos.
	 */
	int[] gemIds;


	/**
	 * Indexed by the unit column of an attribute row; only units 0 and 1 reach it, because unit 2
	 * is rendered as a skill description.
	 */
	static final String[] unitSuffixes = {"點", "%"};
	GameMap game;

	/**
	 * Indexed by level 1 to 10. Entry 0 is never read, because the level tag is drawn only when
	 * level > 0.
	 */
	static final int[] levelColors = {
		0,
		0x05d636,
		0x03b42d,
		0x038b23,
		0x03731d,

		0x596cf7,
		0x051ed8,
		0xf0e208,
		0xf58909,
		0xec5d0f,
		0xe7380f};

	/**
	 * Scroll start times, one per scrolling line, so the name line and the attribute line in
	 * drawSummary scroll independently.
	 */
	long attrTimestamp;
	long nameTimestamp;

	public void copyFrom(Gear g, boolean holesRandom) {
		value = g.value;

		// The hole count can be rolled anew for each copy, so copies of one template can differ in
		// sockets.
		if(holesRandom) {
			holeCount = GameUtils.randomInt(0, g.holeCount);
		}
		else {
			holeCount = g.holeCount;
		}

		// gemIds is allocated only when there are holes; a zero-hole copy keeps its previous
		// gemIds, which is null on a fresh Gear, and every reader checks for that.
		if(holeCount > 0) {
			gemIds = new int[holeCount];
		}

		tier = g.tier;
		jobMask = g.jobMask;
		category = g.category;
		// These are array references shared with the template, so rows must never be edited in
		// place; attachGem replaces the arrays instead.
		attributes = g.attributes;
		extraAttributes = g.extraAttributes;
		imageIndex = g.imageIndex;
		level = g.level;
		name = g.name;
	}

	public Gear(GameMap game) {
		this.game = game;
	}

	/**
	 * Picks the stat that levelUp raises: tiers below 6 give 4, tiers 6 to 9 give 2, and any
	 * higher tier gives 3.
	 */
	public int getUpgradeStat() {
		if(tier < 6) {
			return 4;
		}
		else if(tier >= 6 && tier < 10) {
			return 2;
		}
		else {
			return 3;
		}
	}

	public boolean isTwoHanded() {
		if(tier >= 7 && tier <= 9) {
			return true;
		}
		else {
			return false;
		}
	}

	public void drawName(Graphics g, int x, int y) {
		g.setColor(0);
		g.drawString(name, x, y, 0);
	}

	public void drawCard(Image[] icons, Graphics g, int x, int y) {
		if(icons[imageIndex] == null) {
			icons[imageIndex] = GameUtils.loadImage(String.valueOf(imageIndex), 4);
		}

		g.drawImage(icons[imageIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);

		if(gemIds != null) {
			for(int i = 0; i < gemIds.length; i++) {
				if(gemIds[i] > 0) {
					g.setColor(0x00ff00);
					g.fillRect(x + 10, y + i * 6 - 8, 5, 5);
				}

				g.setColor(0x0000ff);
				g.drawRect(x + 10, y + i * 6 - 8, 5, 5);
			}
		}

		if(level > 0) {
			// level also indexes levelColors, so it has to stay within that table.
			GameUtils.drawOutlinedText(g, "+" + level, levelColors[level], 0x875df2, x - 15, y);
		}

		if(durability < 1) {
			GameUtils.drawOutlinedText(g, "損壞", 0xff0000, -1, x - 15, y - 10);
		}

		g.setColor(0xab9d70);
	}

	/**
	 * Tests bit cls of jobMask. Example: jobMask 5 has bits 0 and 2 set, so cls 1 returns false
	 * and cls 2 returns true.
	 */
	public boolean isJobAllowed(int cls) {
		if((jobMask & (1 << cls)) < 1) {
			return false;
		}

		return true;
	}

	public boolean levelUp() {
		int index = getUpgradeStat();

		// Once level is 10 nothing changes, and pendingDialog is set to 50: drawCard's
		// levelColors has colours up to level 10.
		if(level > 9) {
			GameCanvas.pendingDialog = 50;
			return false;
		}

		if(levelStats == null) {
			levelStats = new int[3];
		}

		// Level is raised before the bonus is computed, so the bonus already counts the new level.
		// Example: a tier-7 item going to level 3 gets stat 2 with bonus 3 * 5 = 15, giving {2,
		// 15, 0}.
		level++;
		levelStats[0] = index;

		if(index == 4) {
			levelStats[1] = level * 1;
		}
		else {
			levelStats[1] = level * 5;
		}

		levelStats[2] = 0;

		return true;
	}

	/**
	 * Puts gemId into the first empty hole and appends that gem's itemInfos rows (useEffects to
	 * attributes, equipEffects to extraAttributes) after this item's own rows. With no holes, or
	 * all holes full, it sets pendingDialog to 30 and returns false
	 * with nothing changed.
	 */
	public boolean attachGem(int gemId) {
		int i;

		if(gemIds == null || gemIds.length < 1) {
			GameCanvas.pendingDialog = 30;
			return false;
		}

		// Leaves i at the first empty hole, or at gemIds.length when every hole is filled.
		for(i = 0; i < gemIds.length; i++) {
			if(gemIds[i] == 0) {
				gemIds[i] = gemId;
				break;
			}
		}

		if(i >= gemIds.length) {
			GameCanvas.pendingDialog = 30;
			return false;
		}

		// Every new row has 3 columns whatever the source row length. q counts the copied rows, so
		// the gem's rows start right after the item's own rows.
		int[][] arr = new int[attributes.length + GameMap.itemInfos[gemIds[i]].useEffects.length][3];

		int q = 0;

		for(int j = 0; j < attributes.length; j++) {
			for(int k = 0; k < attributes[j].length; k++) {
				arr[j][k] = attributes[j][k];
			}

			q++;
		}

		for(int j = 0; j < GameMap.itemInfos[gemIds[i]].useEffects.length; j++) {
			for(int k = 0; k < GameMap.itemInfos[gemIds[i]].useEffects[j].length; k++) {
				arr[q + j][k] = GameMap.itemInfos[gemIds[i]].useEffects[j][k];
			}
		}

		attributes = arr;

		arr = new int[extraAttributes.length + GameMap.itemInfos[gemIds[i]].equipEffects.length][3];

		q = 0;

		for(int j = 0; j < extraAttributes.length; j++) {
			for(int k = 0; k < extraAttributes[j].length; k++) {
				arr[j][k] = extraAttributes[j][k];
			}

			q++;
		}

		for(int j = 0; j < GameMap.itemInfos[gemIds[i]].equipEffects.length; j++) {
			for(int k = 0; k < GameMap.itemInfos[gemIds[i]].equipEffects[j].length; k++) {
				arr[q + j][k] = GameMap.itemInfos[gemIds[i]].equipEffects[j][k];
			}
		}

		extraAttributes = arr;

		return true;
	}

	public void drawHoles(Graphics g, int x, int y) {
		int k;

		if(gemIds == null) {
			return;
		}

		for(k = 0; k < gemIds.length; k++) {
			g.setColor(0);
			// Each hole gets one line-high box that is 240 - 2 * x wide, which leaves a margin of
			// x on both sides of the 240-pixel screen.
			g.drawRect(x, y + GameUtils.lineHeight * k, 240 - 2 * x, GameUtils.lineHeight);

			if(gemIds[k] > 0) {
				g.setColor(0x0000ff);
				GameMap.itemInfos[gemIds[k]].drawName(g, x, y + GameUtils.lineHeight * k);
			}
			else {
				g.drawString("空", x, y + GameUtils.lineHeight * k, 0);
			}
		}
	}

	public void drawDetailPanel(Graphics g, int x, int y, int cls) {
		String s = name;

		drawCard(GameMap.itemIcons, g, x + 20, y + 30);

		g.setColor(0);

		if((jobMask & (1 << cls)) < 1) {
			s = s + " 職業不符合";
			g.setColor(0xff0000);
		}

		// When drawScrollingText returns true, nameTimestamp is restarted so that the next pass
		// scrolls from the start.
		if(GameUtils.drawScrollingText(g, s, nameTimestamp, x + 50, y, 240 - x * 2, 200, true)) {
			nameTimestamp = System.currentTimeMillis();
		}

		g.setColor(0);
		s = "";

		// Resets the clip to the full 240 x 320 screen, so the following lines are not cut off by
		// any clip left behind by the scrolling name.
		g.setClip(0, 0, 240, 320);

		if(isTwoHanded()) {
			s = s + " 雙手";
			g.setColor(0x0000ff);
			// Each line advances y by one line height before it is drawn, so optional lines that
			// are skipped leave no gaps.
			g.drawString(s, x + 50, y += GameUtils.lineHeight, 0);
			s = "";
		}

		if(holeCount > 0) {
			s = s + holeCount + "洞  ";
			g.drawString(s, x + 50, y += GameUtils.lineHeight, 0);
			s = "";
		}

		// value / 2 is divided before scaling. Example: value 300 with priceRate 80 gives 150 *
		// 80 / 100 = 120, shown as "150→120".
		int resale = value / 2 * game.currentUnit().priceRate(false) / 100;

		if(resale == value / 2) {
			s = s + " 回收價" + resale;
		}
		else {
			s = s + " 回收價" + (value / 2) + "→" + resale;
		}

		g.drawString(s, x + 50, y += GameUtils.lineHeight, 0);
		s = "";
		s = s + "耐久" + durability + "%";

		g.drawString(s, x + 50, y += GameUtils.lineHeight, 0);

		s = "";

		g.setColor(0x0000ff);

		if(attributes != null) {
			for(int i = 0; i < attributes.length; i++) {
				if(attributes[i][2] == 2) {
					s = s + BattleUnit.skillDescriptions[attributes[i][1]];
				}
				else {
					s = s + GameUtils.ATTRIBUTE_NAMES[attributes[i][0]] + " + " + attributes[i][1] + unitSuffixes[attributes[i][2]] + ",";
				}

				g.drawString(s, x + 20, y += GameUtils.lineHeight, 0);
				s = "";
			}
		}

		g.setColor(0x02691d);

		if(extraAttributes != null) {
			for(int i = 0; i < extraAttributes.length; i++) {
				if(extraAttributes[i][2] == 2) {
					s = s + BattleUnit.skillDescriptions[extraAttributes[i][1]];
				}
				else {
					// Stats 19 and 34 with unit 0 are shown in seconds, with the amount divided by
					// 1000. Example: 5000 becomes "5秒".
					if(extraAttributes[i][2] == 0 && (extraAttributes[i][0] == 19 || extraAttributes[i][0] == 34)) {
						s = s + GameUtils.STAT_NAMES[extraAttributes[i][0]] + " + " + (extraAttributes[i][1] / 1000) + "秒,";
					}
					else {
						s = s + GameUtils.STAT_NAMES[extraAttributes[i][0]] + " + " + extraAttributes[i][1] + unitSuffixes[extraAttributes[i][2]] + ",";
					}
				}

				g.drawString(s, x + 20, y += GameUtils.lineHeight, 0);

				s = "";
			}
		}

		g.setColor(0xa48e17);

		if(levelStats != null) {
			s = s + GameUtils.STAT_NAMES[levelStats[0]] + " + " + levelStats[1];
			// Drawn one line below the last attribute row without advancing y, so it must remain
			// the final line of the panel.
			g.drawString(s, x + 20, y + GameUtils.lineHeight, 0);
			s = "";
		}
	}

	public void drawSummary(Graphics g, int x, int y, int cls) {
		String s = name;

		g.setColor(0);

		if((jobMask & (1 << cls)) < 1) {
			s = s + " 職業不符合";
			g.setColor(0xff0000);
		}

		if(isTwoHanded()) {
			s = s + " 雙手";
			g.setColor(0x0000ff);
		}

		if(holeCount > 0) {
			s = s + holeCount + "洞  ";
		}

		// Same resale calculation as drawDetailPanel: half the value is scaled by the current
		// unit's price rate, and the arrow form appears only when the rate changes the price.
		int i = value / 2 * game.currentUnit().priceRate(false) / 100;

		if(i == value / 2) {
			s = s + " 回收價" + i;
		}
		else {
			s = s + " 回收價" + (value / 2) + "→" + i;
		}

		s = s + "耐久" + durability + "%";

		if(GameUtils.drawScrollingText(g, s, nameTimestamp, x, y, 240 - x * 2, 200, true)) {
			nameTimestamp = System.currentTimeMillis();
		}

		y += GameUtils.lineHeight;

		s = "";

		g.setColor(0);

		// Category 7 gets no element label. Any other category indexes GameUtils.ELEMENT_NAMES.
		if(category != 7) {
			s = s + GameUtils.ELEMENT_NAMES[category] + "屬性  ";
		}

		// All attribute, extra-attribute and level rows are joined into a single string, which is
		// drawn as the second scrolling line.
		if(attributes != null) {
			for(i = 0; i < attributes.length; i++) {
				if(attributes[i][2] == 2) {
					s = s + BattleUnit.skillDescriptions[attributes[i][1]];
				}
				else {
					s = s + GameUtils.ATTRIBUTE_NAMES[attributes[i][0]] + " + " + attributes[i][1] + unitSuffixes[attributes[i][2]] + ",";
				}
			}
		}

		if(extraAttributes != null) {
			for(i = 0; i < extraAttributes.length; i++) {
				if(extraAttributes[i][2] == 2) {
					s = s + BattleUnit.skillDescriptions[extraAttributes[i][1]];
				}
				else {
					if(extraAttributes[i][2] == 0 && (extraAttributes[i][0] == 19 || extraAttributes[i][0] == 34)) {
						s = s + GameUtils.STAT_NAMES[extraAttributes[i][0]] + " + " + (extraAttributes[i][1] / 1000) + "秒,";
					}
					else {
						s = s + GameUtils.STAT_NAMES[extraAttributes[i][0]] + " + " + extraAttributes[i][1] + unitSuffixes[extraAttributes[i][2]] + ",";
					}
				}
			}
		}

		if(levelStats != null) {
			s = s + GameUtils.STAT_NAMES[levelStats[0]] + " + " + levelStats[1];
		}

		if(GameUtils.drawScrollingText(g, s, attrTimestamp, x, y, 240 - x * 2, 200, true)) {
			attrTimestamp = System.currentTimeMillis();
		}
	}

	/**
	 * withState must match how the data was written. write always writes durability, level,
	 * levelStats and gem ids, so its output has to be read back with withState true.
	 */
	public void readFrom(DataInputStream in, boolean withState) {
		try {
			name = in.readUTF();
			tier = in.readInt();
			value = in.readInt();
			category = in.readInt();
			holeCount = in.readInt();
			imageIndex = in.readInt();
			jobMask = in.readInt();

			// With withState false, durability, level, levelStats and gemIds keep the values they
			// had before the call (durability starts at 100 on a new Gear).
			if(withState) {
				durability = in.readInt();
				level = in.readByte();

				// levelStats is read only when level > 0, while write writes it whenever it is
				// non-null. Both must hold together for a round trip.
				if(level > 0) {
					levelStats = new int[3];

					for(int k = 0; k < levelStats.length; k++) {
						levelStats[k] = in.readInt();
					}
				}

				// holeCount ints are read here, but write writes gemIds.length, so the two have
				// to be equal.
				if(holeCount >= 0) {
					gemIds = new int[holeCount];

					for(int k = 0; k < gemIds.length; k++) {
						gemIds[k] = in.readInt();
					}
				}
			}

			// The attribute count is read after the state block in both modes, which matches the
			// order used by write.
			int i = in.readInt();

			try {
				attributes = new int[i][3];
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			for(int k = 0; k < i; k++) {
				for(int l = 0; l < attributes[k].length; l++) {
					attributes[k][l] = in.readInt();
				}
			}

			i = in.readInt();
			extraAttributes = new int[i][3];

			for(int k = 0; k < i; k++) {
				for(int l = 0; l < extraAttributes[k].length; l++) {
					extraAttributes[k][l] = in.readInt();
				}
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the fields in the order that readFrom with withState true reads them. attributes and
	 * extraAttributes must be non-null here, because their lengths are written without a check.
	 */
	public void write(DataOutputStream out) {
		try {
			out.writeUTF(name);
			out.writeInt(tier);
			out.writeInt(value);
			out.writeInt(category);
			out.writeInt(holeCount);
			out.writeInt(imageIndex);
			out.writeInt(jobMask);
			out.writeInt(durability);
			out.writeByte(level);

			if(levelStats != null) {
				for(int k = 0; k < levelStats.length; k++) {
					out.writeInt(levelStats[k]);
				}
			}

			if(gemIds != null) {
				for(int k = 0; k < gemIds.length; k++) {
					out.writeInt(gemIds[k]);
				}
			}

			out.writeInt(attributes.length);

			for(int k = 0; k < attributes.length; k++) {
				// Each row is written as exactly 3 ints, which matches the 3-column rows that
				// readFrom allocates.
				for(int arr[] = attributes[k], l = 0; l < 3; l++) {
					out.writeInt(arr[l]);
				}
			}

			out.writeInt(extraAttributes.length);

			for(int k = 0; k < extraAttributes.length; k++) {
				for(int arr[] = extraAttributes[k], l = 0; l < 3; l++) {
					out.writeInt(arr[l]);
				}
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
}
