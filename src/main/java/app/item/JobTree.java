/*
 * Draws the world-map screen and holds the node table it uses. readNodes must be called first: it
 * loads each node as {id, x, y, type} plus a list of slot markers. drawMap draws those nodes as
 * diamonds in a clipped upper panel that is panned by offsetX and offsetY, highlights nodes that a
 * quest rewards, and draws a lower minimap with event points and the current unit. resetView and
 * moveCursor are the only methods that set the pan offsets.
 */
package app.item;

import java.io.DataInputStream;
import java.io.IOException;

import app.dialog.QuestEntry;
import javax.microedition.lcdui.Graphics;
import elrofen.GameUtils;

public class JobTree {
	short[][] nodes;
	String label;
	int offsetX;
	int offsetY;
	GameMap game;
	/**
	 * Indexed by node type, which is column 3 of a node row.
	 */
	final int[] nodeColors = {0x0b94f3, 0, 0xdd7b07, 0x7204ef};
	static final int BOX_SIZE = 100;
	static final int SCREEN_WIDTH = 240;
	static final int PANEL_HEIGHT = 200;
	/**
	 * Corners of a 100 x 50 diamond, listed top, left, bottom, right and back to top, so four
	 * consecutive pairs give the four edges.
	 */
	static final int[][] DIAMOND_OFFSETS_SMALL = { {0, 0}, {-50, 25}, {0, 50}, {50, 25}, {0, 0}};
	/**
	 * The same diamond shape scaled to 240 x 120, drawn around (120, 200) as the minimap frame.
	 */
	static final int[][] DIAMOND_OFFSETS_LARGE = { {0, 0}, {-120, 60}, {0, 120}, {120, 60}, {0, 0}};
	boolean hasChanged;
	static final int MARGIN = 50;
	/**
	 * For each node, the slot markers as {x, y, third value}; drawMap uses only x and y as offsets
	 * from the node origin.
	 */
	short[][][] nodeSlots;

	static final int[][] MAP_POSITIONS = {
		{0x144, 0x17c},
		{0x330, 0xd3},
		{0x7e, 0x10b},
		{0x1f6, 0x7c}};

	public JobTree(GameMap game) {
		this.game = game;
	}

	/**
	 * Returns the type column of the first node whose id matches, or -1 when no node has that id.
	 * nodes must already be loaded by readNodes.
	 */
	public int getNodeType(int nodeId) {
		for(int i = 0; i < nodes.length; i++) {
			if(nodes[i][0] == nodeId) {
				return nodes[i][3];
			}
		}

		return -1;
	}

	public void drawMap(Graphics g, int mapId, boolean[] visited) {
		g.setColor(0xffeeda);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xfec139);
		g.drawRect(0, 0, 240 - 1, 320 - 1);
		g.drawRect(0, 0, 240 - 1, 200 - 1);
		g.setColor(0xbf8a05);
		g.drawRect(0 + 1, 0 + 1, 240 - 3, 320 - 3);
		g.drawRect(0 + 1, 0 + 1, 240 - 3, 200 - 3);
		g.setColor(0x985d31);
		g.drawRect(0 + 2, 0 + 2, 240 - 5, 320 - 5);
		g.drawRect(0 + 2, 0 + 2, 240 - 5, 200 - 5);
		g.setColor(-1);
		// Limits node drawing to the inside of the upper 240 x 200 frame, so nodes that are panned
		// off the panel are cut at its border.
		g.setClip(0 + 2, 0 + 2, 240 - 5, 200 - 5);

		int x;
		int y;
		int z;

		for(int j = 0; j < nodes.length; j++) {
			g.setColor(0);

			short nodeX = nodes[j][1];
			short nodeY = nodes[j][2];
			// Runs a full scan of the quests for every node on every frame.
			int quest = findQuestIndex(nodes[j][0], game);

			if(quest >= 0) {
				g.setColor(0xff0000);

				for(int m = 0; m < 4; m++) {
					g.drawLine(offsetX + nodeX + DIAMOND_OFFSETS_SMALL[m][0], offsetY + nodeY + DIAMOND_OFFSETS_SMALL[m][1], offsetX + nodeX + DIAMOND_OFFSETS_SMALL[m + 1][0], offsetY + nodeY + DIAMOND_OFFSETS_SMALL[m + 1][1]);
				}

				String title = ((QuestEntry)game.quests.elementAt(quest)).title;
				g.drawString(title, offsetX + nodeX - GameUtils.smallFont.stringWidth(title) / 2, offsetY + nodeY + 5, 0);
			}
			else {
				g.setColor(nodeColors[nodes[j][3]]);

				for(int m = 0; m < 4; m++) {
					g.drawLine(offsetX + nodeX + DIAMOND_OFFSETS_SMALL[m][0], offsetY + nodeY + DIAMOND_OFFSETS_SMALL[m][1], offsetX + nodeX + DIAMOND_OFFSETS_SMALL[m + 1][0], offsetY + nodeY + DIAMOND_OFFSETS_SMALL[m + 1][1]);
				}
			}

			// visited is indexed by node id, so it must be at least as long as the largest id plus
			// one.
			if(visited[nodes[j][0]]) {
				g.setColor(0x0000ff);
				// The name sits at the diamond's vertical middle (25 of its 50-pixel height),
				// raised by half a line.
				g.drawString(game.mapNames[nodes[j][0]], offsetX + nodeX - (100 - g.getFont().stringWidth(game.mapNames[nodes[j][0]])) / 2, offsetY + nodeY + 25 - GameUtils.lineHeight / 2, 0);
				g.setColor(0x00ff00);

				for(int m = 0; m < nodeSlots[j].length; m++) {
					g.fillRect(offsetX + nodeX + nodeSlots[j][m][0], offsetY + nodeY + nodeSlots[j][m][1], 4, 4);
				}
			}
			else {
				g.drawString("未探索", offsetX + nodeX - (100 - g.getFont().stringWidth("未探索")) / 2, offsetY + nodeY + 25 - GameUtils.lineHeight / 2, 0);
			}
		}

		g.setColor(0xff00ff);
		g.drawLine(offsetX + 0x2f4, offsetY + 0xe4, offsetX + 0x358, offsetY + 0xc4);
		g.setClip(0, 0, 240, 320);
		g.setColor(0);

		for(x = 0; x < 4; x++) {
			g.drawLine(120 + DIAMOND_OFFSETS_LARGE[x][0], 200 + DIAMOND_OFFSETS_LARGE[x][1], 120 + DIAMOND_OFFSETS_LARGE[x + 1][0], 200 + DIAMOND_OFFSETS_LARGE[x + 1][1]);
		}

		g.drawString(game.mapNames[game.mapId], 0 + 5, 200, 0);

		for(x = 0; x < game.eventData.length; x++) {
			String parts[] = (String[])game.eventData[x];

			int tileX = Integer.parseInt(parts[0]);
			int tileY = Integer.parseInt(parts[1]);
			int nodeId = Integer.parseInt(parts[2]);
			// Isometric projection. Example with tileSize 16 and tile (3, 1): z = 24 - 8 = 16 and
			// y = 4 + 12 = 16. Both are then scaled into the 240-wide box centred at (120, 200).
			z = tileX * GameUtils.tileSize / 2 - tileY * GameUtils.tileSize / 2;
			y = tileY * GameUtils.tileSize / 4 + tileX * GameUtils.tileSize / 4;

			// Dividing by the map's full width or height in pixels maps the whole projected map
			// onto the 240-pixel minimap.
			int dotX = 120 + z * 240 / (GameMap.mapWidth * GameUtils.tileSize);
			int dotY = 200 + y * 240 / (GameMap.mapHeight * GameUtils.tileSize);

			int quest = findQuestIndex(nodeId, game);

			if(quest >= 0) {
				g.setColor(0x0000ff);
				String title = ((QuestEntry)game.quests.elementAt(quest)).title;

				g.drawString(title, dotX - GameUtils.smallFont.stringWidth(title) / 2, dotY, 0);
				g.setColor(0xc66bba);
			}
			else {
				g.setColor(0x888888);
				g.drawString(game.mapNames[nodeId], dotX - GameUtils.smallFont.stringWidth(game.mapNames[nodeId]) / 2, dotY, 0);
				g.setColor(0x00ff00);
			}

			g.fillArc(dotX - 3, dotY - 3, 10, 10, 0, 360);
		}

		g.setColor(0xff0000);

		// The current unit is placed with the same projection as the event points, so its red
		// square lines up with them.
		z = game.currentUnit().tileX * GameUtils.tileSize / 2 - game.currentUnit().tileY * GameUtils.tileSize / 2;
		y = game.currentUnit().tileY * GameUtils.tileSize / 4 + game.currentUnit().tileX * GameUtils.tileSize / 4;

		g.fillRect(120 + z * 240 / (GameMap.mapWidth * GameUtils.tileSize), 200 + y * 240 / (GameMap.mapHeight * GameUtils.tileSize), 5, 5);

		g.drawString("返回", 240 - 2 * GameUtils.lineHeight, 320 - GameUtils.lineHeight - 5, 0);
	}

	/**
	 * Returns the index of the first quest whose rewardIds contains nodeId, or -1; quests with null
	 * rewardIds are skipped.
	 */
	public static int findQuestIndex(int nodeId, GameMap g) {
		QuestEntry q;

		// Quests are checked in list order, so when several quests reward the same node, the
		// earliest one wins.
		for(int i = 0; i < g.quests.size(); i++) {
			q = (QuestEntry)g.quests.elementAt(i);

			if(q.rewardIds != null) {
				for(int j = 0; j < q.rewardIds.length; j++) {
					if(nodeId == q.rewardIds[j]) {
						return i;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Each step moves 50 pixels across and 25 pixels vertically, which follows the 2:1 slope of
	 * the diamond edges, so panning runs along the map grid. Directions other than 1 to 4 are
	 * ignored.
	 */
	public void moveCursor(int direction) {
		switch(direction) {
		case 1:
			offsetX -= MARGIN;
			offsetY += MARGIN / 2;
			break;
		case 2:
			offsetX += MARGIN;
			offsetY -= MARGIN / 2;
			break;
		case 3:
			offsetX += MARGIN;
			offsetY += MARGIN / 2;
			break;
		case 4:
			offsetX -= MARGIN;
			offsetY -= MARGIN / 2;
			break;
		}
	}

	public void readNodes(DataInputStream in) {
		try {
			short l = in.readShort();
			// Each node is 4 shorts, followed by a slot count and then that many 3-short slots.
			// nodes and nodeSlots share the same index.
			nodes = new short[l][4];
			nodeSlots = new short[l][][];

			for(int i = 0; i < l; i++) {
				for(int j = 0; j < nodes[i].length; j++) {
					nodes[i][j] = in.readShort();
				}

				short f = in.readShort();
				nodeSlots[i] = new short[f][3];

				for(int j = 0; j < f; j++) {
					nodeSlots[i][j][0] = in.readShort();
					nodeSlots[i][j][1] = in.readShort();
					nodeSlots[i][j][2] = in.readShort();
				}
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also sets GameUtils.gameScreen to 13.
	 */
	public void resetView() {
		GameUtils.gameScreen = 13;

		// kind indexes MAP_POSITIONS, so it must be 0 to 3.
		offsetX = 120 - MAP_POSITIONS[game.kind][0];
		offsetY = 120 - MAP_POSITIONS[game.kind][1];
	}
}
