/*
 * Keeps the live state of an isometric tile map and everything played on it: five tile layers, the
 * units that stand on them, popups, quests, the player's bag and storage, and the in-game menus.
 * loadMap reads a map resource into tileData, where layer 2 holds 1-based indices into the static
 * units vector and layer 3 holds blocking values, mission bit masks and exits at -100 and below.
 * paint projects those layers to screen each frame and ends by calling handleHold, so a direction
 * set by the key handlers keeps moving the current unit. The key handlers change cursors and
 * menuState, and drawMainMenu and the other draw helpers read those fields back. saveGame writes a
 * slot summary to record 1 and the full state to record 2 plus the slot; loadGame reads the fields
 * back in the same order, and loadMap called with an empty name restores it. The constructor fills
 * the static resource tables that every other method reads, so it has to run before anything else.
 */
package app.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.battle.BattleUnit;
import app.battle.Popup;
import app.battle.Role;
import app.battle.UnitController;
import app.dialog.Mission;
import app.dialog.QuestEntry;
import elrofen.GameCanvas;
import elrofen.GameUtils;
import elrofen.MIDlet1;

public class GameMap {

    // Static resource tables
    public static Gear[] items;
    /**
     * Text entries loaded first from gamedata.bin. A unit's stats[46] indexes this table for the
     * label shown next to the player name on the status page and stored in the save-slot summary.
     */
    public static TextInfo[] textInfos;
    /**
     * Indexed by the item id held in entry[0] of every bag and storage entry. addItem only appends
     * a new entry when the id is below this table's length, and category, price and use action all
     * come from here.
     */
    public static ItemInfo[] itemInfos;
    /**
     * Fourth table read from gamedata.bin, between the item infos and the skills; its position in
     * the file must stay the same for the later tables to be read correctly.
     */
    public static StatBonus[] statBonuses;
    /**
     * Indexed by skill id. activeSkills entries hold {skillId, level} and hotkey bindings of kind
     * 0 hold a skill id into this table.
     */
    public static Skill[] skills;
    /**
     * Arrow drawn over the centre tile in target-cursor mode, or above the current target unit
     * otherwise; see drawCursor.
     */
    Image cursorImage;
    /**
     * Carried Gear objects. They fill the bag grid before the stackable items in bag, so any
     * cursor value below party.size() indexes this vector and higher values index bag at cursor -
     * party.size().
     */
    public Vector party = new Vector();
    /**
     * Gear moved out of party by storeGear, at most 25 entries; retrieveGear moves it back.
     */
    public Vector storage = new Vector();
    /**
     * {itemId, count} arrays moved out of bag by storeItem, at most 25 entries. Entries are moved
     * as whole arrays, so equal ids are not merged here.
     */
    public Vector storedItems = new Vector();
    /**
     * Source for randomInt; the battle rolls in this class use GameUtils.randomInt instead.
     */
    Random random = new Random();
    /**
     * Opened by saveGame and loadGame each time and closed again before they return on success.
     */
    private RecordStore recordStore;
    private final int defaultLimit;
    public GameCanvas canvas;
    Image tipIcon;
    /**
     * Index in units of the player's unit. It is -1 until loadMap places the player, and
     * currentUnit returns null while it is outside units.
     */
    public int currentUnitIndex;
    /**
     * Three image tables: indices 0 and 1 are sized from the map file, index 2 from role.bin.
     * loadRoleData allocates index 2 only once, so role images that releaseImages keeps survive a
     * map change.
     */
    public static Image[][] tileImages = new Image[3][];
    /**
     * Resource names parallel to tileImages, filled in the same places and with the same sizes.
     */
    public static String[][] tileNames = new String[3][];

    // Map size in tiles
    public static int mapWidth;
    /**
     * Map size in tiles, read from the map file. tileData is [layer][mapHeight][mapWidth], so rows
     * are checked against mapHeight and columns against mapWidth.
     */
    public static int mapHeight;

    // Tile dimensions
    private int tileWidth;
    /**
     * Used only by drawHidden's square layout; loadMap overwrites both with GameUtils.tileSize.
     */
    private int tileHeight;

    private byte statusA;
    private byte statusB;
    private byte statusC;

    // Animations
    public static Animation[] tileAnims;
    /**
     * Object animations indexed by abs(layer-1 value) - 1. A positive layer-1 value is drawn in
     * the same pass as units, a negative one in the last pass above them.
     */
    public Animation[] layerAnims;
    /**
     * One copy per non-zero layer-4 tile, built by loadMap; layer 4 then holds 1-based indices
     * into this array with the sign from the file kept.
     */
    public Animation[] effectAnims;

    // Units
    public static Vector units = new Vector();

    /**
     * Popup objects; paintEffects renders them each frame and removes each one whose render
     * returns true.
     */
    public Vector popups;
    /**
     * Battle log lines as {name, value, side, timestamp} strings. addMessage keeps the last three
     * and paint drops any older than 8 seconds.
     */
    public Vector messages;

    public int[][] auxTable;
    public int[][] extraTable;
    /**
     * Rows of seven strings read from the map file. drawTargetArrows reads fields 0 (column), 1
     * (row) and 2 (quest id); tryEnterTile reads 2 (target map), 3 (blocked text), 4 (entry
     * column), 5 (entry row) and 6 (stats[0] threshold).
     */
    String[][] eventData;

    // View origin
    public static int viewX;
    /**
     * Screen position of tile (0,0); paint recomputes both from the current unit every frame and
     * scrollView moves them step by step.
     */
    public static int viewY;

    // Story counters
    public static int[] stats;

    public static final int UNIT_SLOTS = 10;
    public static final int VIEW_RANGE = 21;

    /**
     * Read from the map file in loadMap. missionIndex selects the one drawn and fed keys while
     * overlayActive is set.
     */
    public Mission[] missions;

    long lastCheckTime;
    /**
     * True from the first step of a held direction until the step that ends it after release; see
     * handleHold.
     */
    boolean holding;
    /**
     * Direction code passed to moveStep while holding; updated to the newly held key whenever a
     * step completes.
     */
    int holdKey;

    /**
     * Four bytes written to and read from the save record in the same order.
     */
    public byte[] smallFlags;

    /**
     * When set, up and down in handleKey move exitCursor around exitOptions, wrapping at both
     * ends, instead of walking.
     */
    boolean listMode;
    String[] exitOptions;
    /**
     * Reset to -1 whenever input is dropped: on reset, on exit, on map changes and when a mission
     * starts.
     */
    public int pendingAction;
    int lastIndex;

    final byte cityMapId;
    final byte maxPartySlots;

    long lastSaveTime;

    /**
     * -1 until a map loads. loadMap parses it from the map resource name, so map names have to be
     * numeric; it also indexes visited and mapNames.
     */
    public int mapId;
    public static int viewMinX;
    public static int viewMinY;
    public static int viewMaxX;
    /**
     * Tile window painted each frame: the current unit's tile ±9 in each direction, clamped to the
     * map. The max values are exclusive loop bounds.
     */
    public static int viewMaxY;
    /**
     * drawMainMenu draws only the field while this is set.
     */
    boolean dialogOpen;
    final int baseOffset;
    int[] counters;
    /**
     * Sized warpCount × 3 by loadMap from the map file's header.
     */
    int[][] warps;
    long timeMarkA;
    long timeMarkB;
    int exitCursor;
    boolean spareFlag;
    private boolean introDone;
    /**
     * Set to the current time by startOverlay and startTransition.
     */
    public long overlayStart;

    /**
     * One flag per map id. finishMapChange sets the entry on the first visit, and the array is
     * saved, loaded and passed to the map view.
     */
    boolean[] visited;
    int unusedCount;

    // Saved player equipment and values
    Gear[] gearSlots;
    int[] savedAttributes;
    int[] savedBaseAttributes;
    int[] savedStats;
    int[][] savedSkills;
    long[][] savedEffects;
    int savedRow;
    int savedCol;

    /**
     * Set by tileCost to the index of the unit occupying the probed tile when it reports a block.
     */
    public int hitUnitIndex;
    /**
     * True while a mission overlay runs. handleKey ignores field keys, exits and mission tiles are
     * not entered, and paint draws the mission instead of the bottom bar.
     */
    public boolean overlayActive;
    long reservedTime;
    int reservedCount;
    int reservedValue;

    // Collision scan window
    public static int scanMinCol;
    public static int scanMinRow;
    public static int scanMaxCol;
    public static int scanMaxRow;

    Image boardImage;
    int panelX;
    int panelY;
    int panelW;
    int panelH;
    int panelPad;
    int panelGap;

    // Encounter / map change state
    public boolean mapChanging;
    public boolean encounterDone;
    /**
     * Event row of the exit being taken; enterMapAt stores the entry row here instead.
     */
    int encounterId;
    int entryCol;
    int entryRow;
    String titleText;
    String subtitleText;
    long encounterStart;

    /**
     * Region of the current map, -1 to 3, set by playAreaMusic and read by addKindCount.
     */
    public int kind;
    public static final String[] startMapIds = { "65", "77", "71" };
    /**
     * Start {row, col} for each profession group from professionOf, used when the player unit is
     * created on the first load.
     */
    static final int[][] startPositions = { { 8, 1 }, { 2, 1 }, { 2, 3 } };
    /**
     * Indexed by GameUtils.homeIndex; revivePositions holds the matching {row, col} used by
     * handleDeath and returnToTown.
     */
    public static final int[] reviveMaps = { 65, 70, 75, 80 };
    public static final int[][] revivePositions = { { 8, 1 }, { 2, 6 }, { 2, 7 }, { 8, 1 } };
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    Image frameImage;
    Image panelImage;
    public static final int PANEL_LEFT = 150;
    public static final int PANEL_TOP = 213;
    public static final int PANEL_WIDTH = 45;
    public static final int PANEL_HEIGHT = 22;

    // Map cursor
    public int cursorX;
    /**
     * Map-cursor tile moved by moveCursorKey. The scroll fields keep a 3-column by 4-row window
     * around it, with the End values as exclusive bounds.
     */
    public int cursorY;
    public final int layerA;
    public final int layerB;
    /**
     * -1 until clampScroll runs; loadMap resets it for every map.
     */
    int scrollX;
    int scrollY;
    int scrollXEnd;
    int scrollYEnd;

    /**
     * Set by requestMapChange and consumed by finishMapChange. An empty name makes loadMap restore
     * the saved game instead of a named map.
     */
    private String pendingMapName;
    /**
     * Type 3 puts the player onto the tile given by savedFields[2] and savedFields[3] after the
     * map loads.
     */
    private int pendingMapType;

    // Map layers: [layer][row][col]
    public int[][][] tileData;
    /**
     * Number of tile layers read per tile; tileData's first dimension is sized by it.
     */
    int layerCount;
    /**
     * Five ints from the map file forming a bit set over role indices, 31 bits per int.
     * loadRoleData loads role j when bit j % 31 of unlockBits[j / 31] is set.
     */
    int[] unlockBits;
    private byte spareByte;
    /**
     * Created on the first loadMap and carried across map changes; later loads only move it to the
     * entry tile.
     */
    BattleUnit playerUnit;

    // Target cursor
    boolean cursorMode;
    /**
     * Target-cursor tile and radius. While cursorMode is set handleKey sends every key to
     * moveCursorDir and drawCursor outlines the area.
     */
    int cursorRow;
    int cursorCol;
    int cursorRadius;
    /**
     * Tile diamond relative to its top point: top, left, bottom, right, then top again to close
     * the outline. Half-widths are tileSize/2 and heights tileSize/4, matching the projection.
     */
    static final int[][] diamondOffsets = { { 0, 0 }, { -GameUtils.tileSize / 2, GameUtils.tileSize / 4 }, { 0, GameUtils.tileSize / 2 },
            { GameUtils.tileSize / 2, GameUtils.tileSize / 4 }, { 0, 0 } };
    /**
     * Where the next scanUnits search resumes, so repeated presses cycle through targets instead
     * of finding the same one.
     */
    int scanStartRow;
    int scanStartCol;
    /**
     * UnitController effects; paint updates and draws each one and removes it when updateAndDraw
     * reports it done.
     */
    Vector controllers;
    /**
     * Set while a return to town after death is scheduled, so handleDeath doesn't schedule it
     * twice; finishMapChange clears it and revives the unit.
     */
    boolean forced;
    /**
     * QuestEntry objects. startMission removes any entry of the same kind before adding the new
     * one.
     */
    Vector quests;
    /**
     * Recorded by triggerMission so that triggerRandomMission knows whether to read the tile's
     * mission mask or the mission list of the unit standing at posRow, posCol.
     */
    boolean fromMapTile;
    int posRow;
    int posCol;
    /**
     * Value of stats[progress] before a quest starts, written back by handleConfirmKey when that
     * quest is declined.
     */
    int progressBackup;
    /**
     * Quest kind of the last started quest; notifyQuests passes steps only to quest entries of
     * this kind.
     */
    int activeEventId;
    public int missionIndex;
    /**
     * Coloured rectangles from the map file, drawn before any tile layer each frame.
     */
    ColorRect[] colorRects;
    byte[][] byteTableA;
    byte[][] byteTableB;
    /**
     * Read from mapview.bin. Entry 0 draws the map view (gameScreen 13), takes its keys and is
     * reset when dialogs close; playAreaMusic asks every entry for node types.
     */
    JobTree[] jobTrees;
    public static String[] nameTable;
    /**
     * Indexed by map id; drawRecordMenu shows the name of each stored bookmark's map.
     */
    public String[] mapNames;
    /**
     * 112 shorts saved with the game. runAction type 4 sets or adds to an entry, and each kill by
     * a kind 1 attacker increments the entry given by the target's getFlagIndex.
     */
    public static short[] flags;
    /**
     * Rebuilt by loadRoleData for every map; only roles that map needs are loaded and the other
     * entries stay null.
     */
    public static Role[] roles;
    static final int FLAG_COUNT = 112;
    boolean autoSave;
    String statusText;
    private boolean loadingFlag;
    /**
     * Ten strings; finishMapChange reads [2] and [3] as a row and column when a type-3 map change
     * completes.
     */
    private String[] savedFields;
    int slideStart;
    int slideEnd;
    int barOffset;
    /**
     * Counts up in fadeIn and down in fadeOut; the black cover is 10 × (fadeStep + 1) pixels tall.
     */
    byte fadeStep;
    public boolean fadeDone;
    boolean pendingSave;
    boolean forcedSet;
    int forcedId;
    /**
     * Pixels scrollView moves the view per call on each axis.
     */
    private int scrollStep;
    /**
     * Stackable items as {itemId, count}. addItem adds to an existing entry of the same id and
     * removes any entry whose count falls below 1.
     */
    public Vector bag;
    int selectedItemId;
    int jumpTarget;
    private byte viewMode;
    int tryCount;
    Image[] fadeImages;
    Image coverImage;
    Image previewImage;
    /**
     * Start of the current 1-second slide of the top bar or skill bar. Keys that would start
     * another slide are ignored until a second has passed.
     */
    long slideStartTime;
    /**
     * Direction of the current slide: true slides the bar onto the screen, false off it.
     */
    boolean slidingIn;
    int cueIndex;
    final int slotCount;
    /**
     * State of the '*' code in handleBagGridKey: 0 idle, 1 waiting for the first digit, 2 waiting
     * for the second.
     */
    int keyMode;
    int keyValue;
    /**
     * Time of the last code key; the code is dropped if the next digit comes more than 3 seconds
     * later.
     */
    long keyTime;
    /**
     * Set while the options page shows its message box; up and down are ignored and 5 toggles
     * music then.
     */
    boolean confirming;

    /**
     * Kill counters per region, static and not part of the save. addKindCount raises the region's
     * story counter on every tenth kill.
     */
    static int[] kindCounts = new int[4];
    /**
     * Maps each of the ten professions to its group 0..2, which picks the start position, the
     * group role loaded by loadRoleData and the initial homeIndex.
     */
    public static final int[] professionOf = { 0, 1, 2, 0, 0, 0, 1, 1, 2, 2 };

    /**
     * Map ids whose points getCurrentPoints reads from stats[11], stats[12] and stats[13] in this
     * order.
     */
    final int[] regionCities;

    int bookmarkCursor;
    /**
     * Five {mapId, row, col} bookmarks; a mapId of -1 marks an empty one. All three values are
     * saved as shorts.
     */
    int[][] bookmarks;
    /**
     * Potion shop page: 0 lists categories, 1 lists the items of the category at rowCursor.
     */
    int pageState;
    final int listPage;
    final int itemPage;
    int rowCursor;
    int itemCursor;
    String[] potionNames;
    /**
     * Item id where each shop category starts; category r covers ids categoryStarts[r] to
     * categoryStarts[r+1] - 1, so rowCursor must stay below length - 1. Example: category 0 covers
     * ids 33 to 36.
     */
    final int[] categoryStarts;
    /**
     * Pixel scroll of the quest detail text, moved by one line height and limited by the value
     * drawCommands returns.
     */
    int dialogScroll;

    // Menu state
    int menuState;
    /**
     * Names for the menuState values that handleMenuKey and drawMainMenu switch on: 0 to 6 are the
     * top bar and its six pages, 13 to 17 the bag command box, hotkey entry, unequip box, gem
     * screen and detail view.
     */
    private final int MENU_MAIN;
    private final int MENU_STATUS;
    private final int MENU_EQUIP;
    private final int MENU_BAG;
    private final int MENU_SKILL;
    private final int MENU_QUEST;
    private final int MENU_OPTION;
    private final int MENU_ITEM_ACTION;
    private final int MENU_HOTKEY;
    private final int MENU_EQUIP_ACTION;
    private final int MENU_GEM;
    private final int MENU_DETAIL;

    int textColumn;

    /**
     * Two-frame strip 13 pixels high: drawn at its own position when an upgrade is affordable and
     * 13 pixels higher, showing the lower frame, when it is not.
     */
    Image upArrow;

    int selectedRow;
    /**
     * Item id of the highlighted gem, written while drawGemList draws, so handleItemKey acts on
     * what was drawn last.
     */
    public int selectedBagId;
    int rowCount;
    /**
     * Gear shown by drawPreview; handleItemKey attaches gems to it.
     */
    Gear previewItem;
    /**
     * First gem row shown; drawGemList shows rows scrollRow to scrollRow + 5.
     */
    int scrollRow;

    final int visibleRows;

    int storedItemCursor;
    int storageCursor;

    /**
     * Icon caches passed to the draw calls. releaseImages and closeMenu null every entry to free
     * memory.
     */
    public static Image[] itemIcons = new Image[87];
    public static Image[] skillIcons = new Image[77];

    /**
     * Bag command box entries: handleMenuKey case 13 treats cursor 0 as use or equip, 1 as
     * discard, 2 as hotkey or gem, and anything else as details.
     */
    final String[] commandNames;
    final String[] equipCommands;
    static final int GRID_COLUMNS = 5;
    /**
     * bagCursor / 25; drawBag draws only the 25 cells of this page.
     */
    int bagPage;
    int attrCursor;
    /**
     * One index across party then bag: below party.size() it selects a Gear, otherwise bag entry
     * bagCursor - party.size().
     */
    public int bagCursor;
    public int commandCursor;

    int slotColumn;
    /**
     * Equipment cursor: slotColumn indexes slotRects and slotRow a cell in that column.
     * rowStarts[slotColumn] + slotRow gives the flat cell index that slotOrder turns into a slot
     * of BattleUnit.slots.
     */
    int slotRow;
    /**
     * Flat index of the first cell of each equip column: column 0 has three cells, columns 1 and 2
     * have two each, seven in all.
     */
    int[] rowStarts;
    /**
     * Height of one quest row on the quest page: four text lines plus 8 pixels. listOffset moves
     * in steps of this size.
     */
    static final int QUEST_ROW_HEIGHT = GameUtils.lineHeight * 4 + 8;

    int optionCursor;
    /**
     * Vertical pixel offset of the quest list; 0 shows the first quest and each step down moves it
     * one row up.
     */
    int listOffset;

    /**
     * Tab 0 shows the bag grid, tab 1 stored items and tab 2 stored gear. Tab 0's title is empty
     * because drawBag draws its own title.
     */
    String[] storageTabs;
    int storageTab;
    String exitLabel;

    int skillCursor;
    /**
     * First visible row of the six-row skill list; it follows skillCursor past the last visible
     * row.
     */
    int skillScroll;

    final int PAGE_A;
    final int PAGE_B;

    // Hotkeys 1~6: {kind, id}
    int[][] keyBindings;
    public long[] keyDownTimes;

    /**
     * Order matters: handleMenuKey case 6 acts on optionCursor 0 to 4 by position, and
     * drawMainMenu appends an on/off suffix to entries 1 to 3.
     */
    public static final String[] optionLabels = { "保存遊戲", "音樂 ", "聲效 ", "戰鬥信息顯示 ", "返回主選單" };

    // Equip slot layout {x, y, w, h}
    final int[][][] slotRects;
    /**
     * Maps a flat equip-grid index to a slot of BattleUnit.slots. Example: column 1 row 0 is flat
     * index 3, which is slot 1.
     */
    final int[] slotOrder;
    /**
     * Stats listed in the right column of the status page, one 20-pixel row each.
     */
    final int[] statIndices;

    String[][] saveLabels;

    int selectMode;

    private final int TOP_ROWS;

    /**
     * Marquee offset for drawDialogText; it drops one pixel per call and jumps back to 240 once
     * the text has left the clip.
     */
    private int textOffset;
    long lastBlink;
    int blinkFrame;
    public Image backgroundImage;
    boolean blinkOn;
    static boolean debugShown;
    /**
     * Six 20-pixel icons side by side; the selected icon is drawn 20 pixels higher so the clip
     * shows the row below it in the image.
     */
    Image menuIcons;
    Image barImage;
    Image barTabImage;
    /**
     * Selected top-bar icon, 0 to 5 with wrap; handleMenuKey opens page topCursor + 1.
     */
    int topCursor;
    final int BOTTOM_Y;
    final int LINE_GAP;
    /**
     * Horizontal offset of the sliding bar; for the top bar 220 is the hidden end and 0 the shown
     * end of the slide.
     */
    int slideX;
    /**
     * True while the hotkey bar is on screen; handleKey then uses keys 1 to 6 as hotkeys and
     * drawBottomMenu draws the bar.
     */
    boolean skillBarShown;
    final String hintKey;

    public GameMap(GameCanvas canvas) {
        this.defaultLimit = 127;
        this.currentUnitIndex = -1;
        this.popups = new Vector();
        this.messages = new Vector();
        this.smallFlags = new byte[4];
        this.exitOptions = new String[] { "返回遊戲", "保存遊戲", "返回主選單" };
        this.pendingAction = -1;
        this.lastIndex = 3;
        this.cityMapId = 63;
        this.maxPartySlots = 6;
        this.mapId = -1;
        this.baseOffset = 0;
        this.counters = new int[] { 0, 0, 0, 0 };
        this.introDone = false;
        this.gearSlots = new Gear[7];
        this.savedAttributes = new int[GameUtils.ATTRIBUTE_NAMES.length];
        this.savedBaseAttributes = new int[GameUtils.ATTRIBUTE_NAMES.length];
        this.savedStats = new int[GameUtils.STAT_NAMES.length];
        this.hitUnitIndex = -1;
        this.layerA = 3;
        this.layerB = 4;
        this.scrollX = -1;
        this.layerCount = 5;
        this.unlockBits = new int[5];
        this.controllers = new Vector();
        this.quests = new Vector();
        this.savedFields = new String[10];
        this.slideStart = -50;
        this.slideEnd = 250;
        this.scrollStep = 4;
        this.bag = new Vector();
        this.selectedItemId = -1;
        this.fadeImages = new Image[2];
        this.slotCount = 6;
        this.regionCities = new int[] { 69, 78, 74 };
        this.bookmarks = new int[][] { { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 } };
        this.listPage = 0;
        this.itemPage = 1;
        this.potionNames = new String[] { "生命恢復丹", "法力恢復丹", "素質上升丹", "屬性護體丹", "異常狀態丹" };
        this.categoryStarts = new int[] { 33, 37, 41, 47, 52, 57 };
        this.dialogScroll = 0;
        this.MENU_MAIN = 0;
        this.MENU_STATUS = 1;
        this.MENU_EQUIP = 2;
        this.MENU_BAG = 3;
        this.MENU_SKILL = 4;
        this.MENU_QUEST = 5;
        this.MENU_OPTION = 6;
        this.MENU_ITEM_ACTION = 13;
        this.MENU_HOTKEY = 14;
        this.MENU_EQUIP_ACTION = 15;
        this.MENU_GEM = 16;
        this.MENU_DETAIL = 17;
        this.visibleRows = 5;
        this.commandNames = new String[] { "使用", "丟棄", "設置快捷鍵", "說明" };
        this.equipCommands = new String[] { "卸下" };
        this.rowStarts = new int[] { 0, 3, 5 };
        this.storageTabs = new String[] { "", "物品倉庫", "裝備倉庫" };
        this.exitLabel = "退出";
        this.PAGE_A = 6;
        this.PAGE_B = 3;
        this.keyBindings = new int[][] { { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };
        this.keyDownTimes = new long[6];
        this.slotRects = new int[][][] { { { 0, 0, 40, 40 }, { 0, 55, 40, 40 }, { 0, 110, 40, 40 } }, { { 60, 0, 40, 70 }, { 60, 80, 40, 70 } },
                { { 120, 0, 40, 70 }, { 120, 80, 40, 70 } } };
        this.slotOrder = new int[] { 0, 3, 4, 1, 2, 5, 6 };
        this.statIndices = new int[] { 2, 3, 4, 5, 6, 11, 8, 9, 31 };
        this.saveLabels = new String[][] { { "記錄1" }, { "記錄2" } };
        this.TOP_ROWS = 5;
        this.BOTTOM_Y = 110;
        this.LINE_GAP = 15;
        this.slideX = 220;
        this.hintKey = "９鍵";
        this.canvas = canvas;
        this.activeEventId = 0;
        this.missionIndex = 0;
        // Thirty shared story counters and 112 flags; both are static, so a new GameMap replaces
        // the arrays for every reader.
        GameMap.stats = new int[30];
        this.visited = new boolean[83];
        GameMap.flags = new short[112];
        // Fills the static tables first; loadMenuData then builds jobTrees, which handleKey, paint
        // and playAreaMusic use.
        this.loadGameData("/res/gamedata.bin");
        this.loadMenuData("/res/mapview.bin");
        this.cursorImage = GameUtils.loadImage("arrl", 3);
        this.tipIcon = GameUtils.loadImage("tipicon", 3);
        // The four region counters start at 80; addKindCount raises stats 11, 12, 13 and 22.
        GameMap.stats[11] = 80;
        GameMap.stats[12] = 80;
        GameMap.stats[13] = 80;
        GameMap.stats[22] = 80;
    }

    /**
     * Moves the current unit while a direction is held. A non-negative code starts or continues
     * the hold. After release, a negative code ends the action on the next step that returns
     * non-zero. Units in state 4, or stunned units, don't move.
     */
    void handleHold(int keyCode) {
        // Called once per frame from paint with GameUtils.heldKey, which is -1 when no direction
        // is held.
        if (this.currentUnit().state == 4 || this.currentUnit().stunned) {
            return;
        }
        if (keyCode >= 0 || this.holding) {
            if (!this.holding) {
                // Stamps the step timer on the first frame of a press so moveStep measures from
                // now.
                this.currentUnit().lastStepMs = System.currentTimeMillis();
                this.holding = true;
                this.holdKey = keyCode;
            }
            BattleUnit battleUnit = (BattleUnit) units.elementAt(this.currentUnitIndex);
            // Releasing or changing direction only takes effect on a frame where moveStep returns
            // non-zero; until then the old holdKey keeps being stepped.
            if (battleUnit.moveStep(this.holdKey) != 0) {
                if (keyCode < 0) {
                    battleUnit.endAction(this.holdKey);
                    this.holding = false;
                } else {
                    // the next step goes the way now held
                    this.holdKey = keyCode;
                    // Back-dates lastStepMs by 50 ms before the next step in the new direction.
                    this.currentUnit().lastStepMs = System.currentTimeMillis() - 50L;
                }
            }
        }
    }

    public boolean addGear(Gear gear, boolean showPopup, boolean fullCopy) {
        // Party gear and bag entries share one limit: together they must stay below 75, the three
        // 25-cell pages of the bag grid. A full bag raises dialog 40 and returns false.
        if (this.bag.size() + this.party.size() >= 75) {
            GameCanvas.pendingDialog = 40;
            return false;
        }
        // A new Gear copied from the argument is stored, so the Gear passed in is not itself added
        // to party.
        Gear newGear = new Gear(this);
        newGear.copyFrom(gear, fullCopy);
        if (showPopup) {
            this.addPopupText(2000, 12, newGear.imageIndex, newGear.name, 0);
        }
        this.party.addElement(newGear);
        return true;
    }

    public boolean addItem(int itemId, int count, boolean showPopup) {
        // Items 110 to 116 and removals (count ≤ 0) pass even when the bag is full. An existing
        // entry for itemId gets count added and is removed if it falls below 1. Example: with {7,
        // 3} in the bag, addItem(7, -3, false) brings it to 0 and removes it.
        if (itemId >= 110 && itemId < 117 || count <= 0 || this.bag.size() + this.party.size() < 75) {
            if (showPopup) {
                this.addPopupRaw(2000, 13, itemId, count, 0);
            }
            for (int i = 0; i < this.bag.size(); ++i) {
                int[] entry = (int[]) this.bag.elementAt(i);
                if (entry[0] == itemId) {
                    entry[1] += count;
                    if (entry[1] < 1) {
                        this.bag.removeElementAt(i);
                    }
                    return true;
                }
            }
            // A new entry is appended only for ids that exist in itemInfos.
            if (itemId < GameMap.itemInfos.length) {
                int[] newEntry = { itemId, count };
                this.bag.addElement(newEntry);
            }
            return true;
        }
        GameCanvas.pendingDialog = 40;
        return false;
    }

    /**
     * Returns null while currentUnitIndex is -1 or not below units.size(), for example before the
     * first map loads.
     */
    public BattleUnit currentUnit() {
        if (this.currentUnitIndex >= 0 && this.currentUnitIndex < GameMap.units.size()) {
            return (BattleUnit) GameMap.units.elementAt(this.currentUnitIndex);
        }
        return null;
    }

    public BattleUnit unitAt(int index) {
        return (BattleUnit) GameMap.units.elementAt(index);
    }

    /**
     * While the map view is open (gameScreen 13) every key is consumed: 7 closes it and the rest
     * move job tree 0's cursor. Returns false otherwise so handleKey goes on.
     */
    public boolean handleDialogKey(int key) {
        if (GameUtils.gameScreen == 13) {
            if (key == 7) {
                GameUtils.gameScreen = 0;
            } else {
                this.jobTrees[0].moveCursor(key);
            }
            return true;
        }
        return false;
    }

    /**
     * Routes a field-screen key. A dead unit or one in state 7 or 8 ignores keys; then
     * target-cursor mode takes the key, then the map view, then an active mission overlay swallows
     * it. Directions set GameUtils.heldKey, which paint passes on to handleHold, and codes 49 to
     * 54 are the keys 1 to 6.
     */
    public void handleKey(int key) {
        if (this.currentUnit().dead || this.currentUnit().state == 7 || this.currentUnit().state == 8) {
            return;
        }
        if (this.cursorMode) {
            this.moveCursorDir(key);
            return;
        }
        if (this.handleDialogKey(key)) {
            return;
        }
        if (this.overlayActive) {
            return;
        }
        switch (key) {
            case 1: {
                if (this.listMode) {
                    --this.exitCursor;
                    if (this.exitCursor < 0) {
                        this.exitCursor = this.exitOptions.length - 1;
                    }
                    break;
                }
                // Direction keys are renumbered for moveStep: key 1 becomes 1, key 2 becomes 0,
                // key 3 becomes 2 and key 4 becomes 3.
                GameUtils.heldKey = 1;
                break;
            }
            case 2: {
                if (this.listMode) {
                    ++this.exitCursor;
                    if (this.exitCursor > this.exitOptions.length - 1) {
                        this.exitCursor = 0;
                    }
                    break;
                }
                GameUtils.heldKey = 0;
                break;
            }
            case 3: {
                GameUtils.heldKey = 2;
                break;
            }
            case 4: {
                GameUtils.heldKey = 3;
                break;
            }
            case 5: {
                // Key 5 performs action 0 unless the unit is already in state 2.
                if (this.currentUnit().state != 2) {
                    this.currentUnit().performAction(0);
                }
                break;
            }
            case 7:
            case 57: {
                // Ignored while the previous bar slide is still within its first second.
                if (System.currentTimeMillis() - this.slideStartTime < 1000L) {
                    return;
                }
                if (this.skillBarShown) {
                    this.slideSkillBar(false);
                    break;
                }
                // A non-zero stats[21] raises dialog 26 instead of opening the menu.
                if (GameMap.stats[21] == 0) {
                    this.openMenu();
                    break;
                }
                GameCanvas.pendingDialog = 26;
                break;
            }
            case 35: {
                // Key 35 ('#') resets job tree 0's view.
                this.jobTrees[0].resetView();
                break;
            }
            case 42: {
                // Key 42 ('*') cycles to the next target.
                this.scanUnits();
                break;
            }
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54: {
                if (this.skillBarShown) {
                    // Binding kind 0 is a skill id cast with its key slot. Kinds 1 and 2 are item
                    // ids that act only when the bag holds an entry of that id with a count above
                    // 0.
                    switch (this.keyBindings[key - 49][0]) {
                        case 0:
                            if (this.keyBindings[key - 49][1] >= 0) {
                                this.currentUnit().castSkill(this.keyBindings[key - 49][1], key - 49);
                            }
                            break;
                        case 1:
                        case 2:
                            int boundId = this.keyBindings[key - 49][1];
                            for (int i = 0; i < this.bag.size(); ++i) {
                                int[] entry = (int[]) this.bag.elementAt(i);
                                if (entry[0] == boundId && entry[1] > 0) {
                                    // Ids below 5 go through castTargetedSkill and are kept if it
                                    // refuses; other ids apply their item effects directly. One
                                    // item is then consumed and an emptied entry removed.
                                    if (boundId < 5) {
                                        if (!this.currentUnit().castTargetedSkill(this.keyBindings[key - 49][1], key - 49)) {
                                            return;
                                        }
                                    } else {
                                        this.currentUnit().applyItemEffects(entry[0]);
                                    }
                                    --entry[1];
                                    if (entry[1] < 1) {
                                        this.bag.removeElementAt(i);
                                    }
                                    return;
                                }
                            }
                            break;
                    }
                }
                break;
            }
            case 55: {
                // Key 55 ('7') toggles the hotkey bar, again only after the previous slide's first
                // second.
                if (System.currentTimeMillis() - this.slideStartTime < 1000L) {
                    return;
                }
                if (this.skillBarShown) {
                    this.slideSkillBar(false);
                    break;
                }
                this.slideSkillBar(true);
                break;
            }
            case 56: {
                ((BattleUnit) GameMap.units.elementAt(this.currentUnitIndex)).nextTarget();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Drops held input and ends the current unit's action; it needs a current unit.
     */
    public void reset() {
        GameUtils.heldKey = -1;
        this.pendingAction = -1;
        this.holding = false;
        this.currentUnit().endAction(0);
    }

    public void onExit() {
        // On the field with a mission overlay running, the auto-save check runs instead of
        // dropping input.
        if (GameUtils.gameScreen == 0 && this.overlayActive) {
            this.checkAutoSave();
            return;
        }
        GameUtils.heldKey = -1;
        this.pendingAction = -1;
    }

    void drawTargetHints(Graphics graphics) {
        this.drawTargetArrows(graphics);
    }

    public void paint(Graphics graphics) {
        // Draws the field: colour rectangles, layer 0, then row by row the positive layer-1
        // objects, layer-4 effects and layer-2 units so nearer rows cover farther ones, then
        // negative layer-1 objects over everything. Layers 0, 1 and 4 are skipped while
        // GameUtils.paused; units are drawn either way. It ends by advancing held movement, so it
        // has to run every frame.
        graphics.setClip(0, 0, 240, 320);
        if (GameUtils.gameScreen == 13) {
            // The map view replaces the whole field drawing while gameScreen is 13.
            this.jobTrees[0].drawMap(graphics, this.mapId, this.visited);
            return;
        }
        BattleUnit unit = (BattleUnit) GameMap.units.elementAt(this.currentUnitIndex);
        // Isometric projection: tile (row, col) lies at x = (col-row)*tileSize/2 and y =
        // (col+row)*tileSize/4, relative to the view origin. The view centres the current unit at
        // (120,160), including its sub-tile offset. Example with tileSize 32: a unit at row 2,
        // col 5 gives viewX = 72 - offsetX and viewY = 104 - offsetY.
        GameMap.viewY = 160 - (unit.tileY + unit.tileX) * GameUtils.tileSize / 4 - unit.offsetY;
        GameMap.viewX = 120 - (-unit.tileY + unit.tileX) * GameUtils.tileSize / 2 - unit.offsetX;
        // Only tiles within 9 rows and columns of the unit are visited; the max values are
        // exclusive bounds.
        GameMap.viewMinX = unit.tileX - 9;
        GameMap.viewMinY = unit.tileY - 9;
        GameMap.viewMaxX = unit.tileX + 9;
        GameMap.viewMaxY = unit.tileY + 9;
        if (GameMap.viewMinX < 0) {
            GameMap.viewMinX = 0;
        }
        if (GameMap.viewMinY < 0) {
            GameMap.viewMinY = 0;
        }
        if (GameMap.viewMaxX > GameMap.mapWidth) {
            GameMap.viewMaxX = GameMap.mapWidth;
        }
        if (GameMap.viewMaxY > GameMap.mapHeight) {
            GameMap.viewMaxY = GameMap.mapHeight;
        }
        for (int i = 0; i < this.colorRects.length; ++i) {
            this.colorRects[i].draw(graphics, 0, 0, 1);
        }
        int offset = 0;
        if (!GameUtils.paused) {
            for (int row = GameMap.viewMinY; row < GameMap.viewMaxY; ++row) {
                for (int col = GameMap.viewMinX; col < GameMap.viewMaxX; ++col) {
                    // Tile values are 1-based animation indices, and 0 means an empty cell.
                    if (this.tileData[0][row][col] != 0) {
                        // The extra -tileSize/2 moves the draw x from the diamond's top point to
                        // its left edge, as diamondOffsets places it.
                        GameMap.tileAnims[this.tileData[0][row][col] - 1].draw(graphics, offset + col * GameUtils.tileSize / 2 + GameMap.viewX - row * GameUtils.tileSize / 2 - GameUtils.tileSize / 2,
                                row * GameUtils.tileSize / 4 + col * GameUtils.tileSize / 4 + GameMap.viewY, 0, false);
                    }
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        for (int row = GameMap.viewMinY; row < GameMap.viewMaxY; ++row) {
            for (int col = GameMap.viewMinX; col < GameMap.viewMaxX; ++col) {
                if (!GameUtils.paused) {
                    if (this.tileData[1][row][col] > 0) {
                        this.layerAnims[this.tileData[1][row][col] - 1].draw(graphics, offset + col * GameUtils.tileSize / 2 + GameMap.viewX - row * GameUtils.tileSize / 2 - GameUtils.tileSize / 2,
                                row * GameUtils.tileSize / 4 + col * GameUtils.tileSize / 4 + GameMap.viewY, 1, false);
                    }
                    if (this.tileData[4][row][col] > 0) {
                        Animation animation = this.effectAnims[this.tileData[4][row][col] - 1];
                        if (animation != null && animation.draw(graphics, offset + col * GameUtils.tileSize / 2 + GameMap.viewX - row * GameUtils.tileSize / 2 - GameUtils.tileSize / 2,
                                row * GameUtils.tileSize / 4 + col * GameUtils.tileSize / 4 + GameMap.viewY, 1, true)) {
                        }
                    }
                }
                // A layer-2 value is the unit's position in units plus one.
                if (this.tileData[2][row][col] != 0) {
                    ((BattleUnit) GameMap.units.elementAt(this.tileData[2][row][col] - 1)).draw(graphics, offset + col * GameUtils.tileSize / 2 + GameMap.viewX - row * GameUtils.tileSize / 2 - GameUtils.tileSize / 2,
                            row * GameUtils.tileSize / 4 + col * GameUtils.tileSize / 4 + GameMap.viewY);
                }
            }
        }
        if (!GameUtils.paused) {
            for (int row = GameMap.viewMinY; row < GameMap.viewMaxY; ++row) {
                for (int col = GameMap.viewMinX; col < GameMap.viewMaxX; ++col) {
                    // Negative layer-1 values mark objects drawn after units, so they cover them.
                    if (this.tileData[1][row][col] < 0) {
                        this.layerAnims[Math.abs(this.tileData[1][row][col]) - 1].draw(graphics, offset + col * GameUtils.tileSize / 2 + GameMap.viewX - row * GameUtils.tileSize / 2 - GameUtils.tileSize / 2,
                                row * GameUtils.tileSize / 4 + col * GameUtils.tileSize / 4 + GameMap.viewY, 1, false);
                    }
                }
            }
        }
        this.drawCursor(graphics);
        // gameScreen 0 is the plain field; controllers, the mission overlay or bottom bar and the
        // target arrows are drawn only there.
        if (GameUtils.gameScreen == 0) {
            for (int i = 0; i < this.controllers.size(); ++i) {
                // A controller whose updateAndDraw returns true is finished; stepping i back keeps
                // the next one from being skipped.
                if (((UnitController) this.controllers.elementAt(i)).updateAndDraw(graphics)) {
                    this.controllers.removeElementAt(i);
                    --i;
                }
            }
            if (this.overlayActive) {
                // A mission whose draw returns true has finished, and endEvent closes the overlay.
                if (this.missions[this.missionIndex].draw(graphics)) {
                    this.endEvent();
                }
            } else {
                this.drawBottomMenu(graphics, 0);
            }
            this.drawTargetHints(graphics);
        }

        this.paintEffects(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (GameUtils.showBattleLog) {
            int line = 0;
            // Newest entries first, going up from y 260. entry[2] 0 means the player attacked and
            // other values that the player was attacked; a value below 1 is shown as a dodge.
            for (int i = this.messages.size() - 1; i >= 0 && i < this.messages.size(); --i) {
                String[] entry = (String[]) this.messages.elementAt(i);
                if (System.currentTimeMillis() - Long.parseLong(entry[3]) > 8000L) {
                    this.messages.removeElementAt(i);
                } else {
                    if (Integer.parseInt(entry[2]) == 0) {
                        graphics.setColor(255);
                        if (Integer.parseInt(entry[1]) < 1) {
                            graphics.drawString(new StringBuffer().append(entry[0]).append("閃避了你的攻擊").toString(), 2, 260 - line * GameUtils.lineHeight, 0);
                        } else {
                            graphics.drawString(new StringBuffer().append("你攻擊").append(entry[0]).append("造成").append(entry[1]).append("點傷害").toString(), 2,
                                    260 - line * GameUtils.lineHeight, 0);
                        }
                    } else {
                        graphics.setColor(16711680);
                        if (Integer.parseInt(entry[1]) < 1) {
                            graphics.drawString(new StringBuffer().append("你閃避了").append(entry[0]).append("的攻擊").toString(), 2, 260 - line * GameUtils.lineHeight, 0);
                        } else {
                            graphics.drawString(new StringBuffer().append(entry[0]).append("攻擊你造成").append(entry[1]).append("點傷害").toString(), 2, 260 - line * GameUtils.lineHeight,
                                    0);
                        }
                    }
                    ++line;
                }
            }
        }
        // Runs last so movement uses the heldKey the key handlers set since the previous frame.
        this.handleHold(GameUtils.heldKey);
    }

    void paintEffects(Graphics g) {
        // Renders popups in insertion order and drops each one whose render returns true. Popups
        // of type 3 or 5 after the first of their type are left in the list, not rendered, and
        // wait for a later frame.
        boolean rangedHitShown = false;
        boolean rangedMissShown = false;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < this.popups.size(); ++i) {
            Popup popup = (Popup) this.popups.elementAt(i);

            // only one popup of type 3 and of type 5 is drawn per frame
            if (popup.type == 3) {
                if (rangedHitShown) continue;
                rangedHitShown = true;
            } else if (popup.type == 5) {
                if (rangedMissShown) continue;
                rangedMissShown = true;
            }

            // removeElementAt(i--) keeps the loop on the element that moves into slot i.
            if (popup.render(g))
                this.popups.removeElementAt(i--);
        }
    }

    public void endEvent() {
        // Closes the mission overlay and finishes monsters that died during it. A normal mission
        // with progress below 0 ends here; with 0 it also raises a region count, and for 0 or more
        // dialog 12 opens with its scroll reset. An end-marker mission that isn't the last one
        // raises a region count and removes the quest whose kind equals its progress.
        if (!this.overlayActive) {
            return;
        }
        this.overlayActive = false;
        for (int i = 0; i < GameMap.units.size(); ++i) {
            // Dead monsters get onDeath only now, after the overlay has closed.
            if (this.unitAt(i).isMonster() && this.unitAt(i).dead) {
                this.unitAt(i).onDeath();
            }
        }
        if (this.missions == null || this.missionIndex >= this.missions.length - 1
                || !this.missions[this.missionIndex].isEndMarker()) {
            if (this.missions[this.missionIndex].getProgress() < 0) {
                return;
            }
            if (this.missions[this.missionIndex].getProgress() == 0) {
                this.addKindCount(1);
            }
            GameCanvas.pendingDialog = 12;
            this.dialogScroll = 0;
        } else {
            int progress = this.missions[this.missionIndex].getProgress();
            if (progress < 0) {
                return;
            }
            this.addKindCount(1);
            for (int j = 0; j < this.quests.size(); ++j) {
                if (((QuestEntry) this.quests.elementAt(j)).kind == progress) {
                    this.quests.removeElementAt(j);
                    return;
                }
            }
        }
    }

    void drawTargetArrows(Graphics graphics) {
        // Each event row with a matching quest (findQuestIndex ≥ 0) is checked. dx and dy are the
        // pixel offsets from the player to the event tile under paint's projection. Off-screen
        // targets (|dx| ≥ 120 or |dy| ≥ 160) get a tip icon on the border where the line from the
        // centre leaves the screen. Example: dx 240, dy 60 gives edgeY 60 × 120 / 240 = 30, so the
        // icon sits on the right edge 30 pixels below the centre.
        for (int j = 0; j < this.eventData.length; ++j) {
            final String[] event = this.eventData[j];
            final int col = Integer.parseInt(event[0]);
            final int row = Integer.parseInt(event[1]);
            if (JobTree.findQuestIndex(Integer.parseInt(event[2]), this) >= 0) {
                int targetX = col * GameUtils.tileSize / 2 - row * GameUtils.tileSize / 2;
                int targetY = row * GameUtils.tileSize / 4 + col * GameUtils.tileSize / 4;
                int dx = targetX - (this.currentUnit().tileX * GameUtils.tileSize / 2 - this.currentUnit().tileY * GameUtils.tileSize / 2);
                int dy = targetY - (this.currentUnit().tileY * GameUtils.tileSize / 4 + this.currentUnit().tileX * GameUtils.tileSize / 4);
                int edgeY;
                // dx 0 would divide by zero; 160 sends the case to the top/bottom branch.
                if (dx == 0) {
                    edgeY = 160;
                } else {
                    edgeY = Math.abs(dy) * 240 / 2 / Math.abs(dx);
                }
                int edgeX;
                // dy 0 would divide by zero; 120 puts the icon at the screen's side edge.
                if (dy == 0) {
                    edgeX = 120;
                } else {
                    edgeX = Math.abs(dx) * 320 / 2 / Math.abs(dy);
                }
                // only targets outside the screen get an arrow on the border
                if (Math.abs(dx) >= 120 || Math.abs(dy) >= 160) {
                    // edgeY below 160 means the line meets a side edge first. The image is shifted
                    // against each 10×10 clip to pick the part of tipIcon shown for each
                    // direction.
                    if (edgeY < 160) {
                        if (dx > 0) {
                            if (dy > 0) {
                                graphics.setClip(225, 160 + edgeY, 10, 10);
                                graphics.drawImage(this.tipIcon, 205, 160 + edgeY, 0);
                            } else {
                                graphics.setClip(225, 160 - edgeY, 10, 10);
                                graphics.drawImage(this.tipIcon, 225, 160 - edgeY, 0);
                            }
                        } else if (dy > 0) {
                            graphics.setClip(1, 160 + edgeY, 10, 10);
                            graphics.drawImage(this.tipIcon, -39, 160 + edgeY, 0);
                        } else {
                            graphics.setClip(1, 160 - edgeY, 10, 10);
                            graphics.drawImage(this.tipIcon, -59, 160 - edgeY, 0);
                        }
                    } else if (dy > 0) {
                        if (dx > 0) {
                            graphics.setClip(120 + edgeX, 305, 10, 10);
                            graphics.drawImage(this.tipIcon, 120 + edgeX - 20, 305, 0);
                        } else {
                            graphics.setClip(120 - edgeX, 305, 10, 10);
                            graphics.drawImage(this.tipIcon, 120 - edgeX - 40, 305, 0);
                        }
                    } else if (dx > 0) {
                        graphics.setClip(120 + edgeX, 1, 10, 10);
                        graphics.drawImage(this.tipIcon, 120 + edgeX, 1, 0);
                    } else {
                        graphics.setClip(120 - edgeX, 1, 10, 10);
                        graphics.drawImage(this.tipIcon, 120 - edgeX - 60, 1, 0);
                    }
                }
            }
        }
    }

    public void addMessage(String string, int value, int side) {
        // The timestamp is stored as a string so paint can expire the entry after 8 seconds.
        this.messages.addElement(new String[] { string, String.valueOf(value), String.valueOf(side), String.valueOf(System.currentTimeMillis()) });
        // Only the three newest entries are kept.
        if (this.messages.size() > 3) {
            this.messages.removeElementAt(0);
        }
    }

    public void addPopup(final int duration, final int type, final int value, final BattleUnit battleUnit, final BattleUnit source) {
        // Anchors the popup half a tile above the unit's screen position; both units are passed on
        // to Popup.
        final int screenX = battleUnit.getScreenX();
        final int screenY = battleUnit.getScreenY() - GameUtils.tileSize / 2;
        final Popup popup = new Popup(duration, type, value, screenX, screenY, null, this, battleUnit, source);
        this.popups.addElement(popup);
    }

    public void addPopupFor(final int duration, final int type, final int value, final BattleUnit battleUnit) {
        // Same anchor as addPopup but with no source unit.
        final int screenX = battleUnit.getScreenX();
        final int screenY = battleUnit.getScreenY() - GameUtils.tileSize / 2;
        final Popup popup = new Popup(duration, type, value, screenX, screenY, null, this, battleUnit, null);
        this.popups.addElement(popup);
    }

    public void addPopupRaw(final int duration, final int type, final int value, final int x, final int y) {
        // Uses the given screen position directly, with no unit attached.
        final Popup popup = new Popup(duration, type, value, x, y, null, this, null, null);
        this.popups.addElement(popup);
    }

    public void addPopupText(final int duration, final int type, final int value, final String s, final int x) {
        // Places the popup at y 0 and passes the text on, as addGear does with gear names.
        final Popup popup = new Popup(duration, type, value, x, 0, s, this, null, null);
        this.popups.addElement(popup);
    }

    /**
     * Draws on a plain square grid of tileWidth×tileHeight, which loadMap sets to tileSize, not
     * in paint's isometric layout.
     */
    public void drawHidden(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = GameMap.viewMinY; i < GameMap.viewMaxY; ++i) {
            for (int j = GameMap.viewMinX; j < GameMap.viewMaxX; ++j) {
                // Only negative layer-1 and layer-4 values are drawn here.
                if (this.tileData[1][i][j] < 0) {
                    this.layerAnims[Math.abs(this.tileData[1][i][j]) - 1].draw(graphics, j * this.tileWidth + GameMap.viewX, i * this.tileHeight + GameMap.viewY, 1, false);
                }
                if (this.tileData[4][i][j] < 0) {
                    Animation animation = this.effectAnims[Math.abs(this.tileData[4][i][j]) - 1];
                    if (animation != null && animation.draw(graphics, j * this.tileWidth + GameMap.viewX, i * this.tileHeight + GameMap.viewY, 1, true)) {
                    }
                }
            }
        }
    }

    void drawCard(final Graphics graphics) {
        // Centres an 80×80 rounded box: (240 - 80) >> 1 is 80 across, and 320 - height >> 1 parses
        // as (320 - 80) >> 1, which is 120 down.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(255, 235, 174);
        int width = 80;
        int height = 80;
        graphics.fillRoundRect((240 - width >> 1), 320 - height >> 1, width, height, 10, 10);
        graphics.setColor(149, 116, 17);
        graphics.drawRoundRect((240 - width >> 1), 320 - height >> 1, width, height, 10, 10);
    }

    private void drawBottomBar(final Graphics graphics, final int style) {
        // Style 1 and 2 pick their own fill colours and any other style the default; the height
        // fits two text lines plus 5 pixels.
        graphics.setClip(0, 0, 240, 320);
        if (style == 1) {
            graphics.setColor(15806555);
        } else if (style == 2) {
            graphics.setColor(5403628);
        } else {
            graphics.setColor(10395035);
        }
        int height = GameUtils.lineHeight * 2 + 5;
        graphics.fillRoundRect(0, 320 - height - 1, 239, height, 8, 8);
        graphics.setColor(-1);
        graphics.drawRoundRect(0, 320 - height - 1, 239, height, 8, 8);
    }

    // ===================================================================
    // Overlay / dialog
    // ===================================================================

    public void startOverlay() {
        this.introDone = true;
        this.overlayStart = System.currentTimeMillis();
    }

    public void drawCenteredText(Graphics graphics, String string) {
        // Centres by character count times textWidth, so it assumes every glyph has the same
        // width.
        GameUtils.drawOutlinedText(graphics, string, GameUtils.COLOR_WHITE, GameUtils.COLOR_BLACK, 120 - GameUtils.textWidth * string.length() / 2, 160);
    }

    void notifyQuests(int type, int id, int value) {
        // Only entries of the active event's kind receive the step.
        for (int i = 0; i < this.quests.size(); ++i) {
            QuestEntry entry = (QuestEntry) this.quests.elementAt(i);
            if (entry.kind == this.activeEventId) {
                entry.addStep(type, id, value);
            }
        }
    }

    public void runAction(int type, int id, int op, int value) {
        // Applies one scripted action. Type 2 with op 1 adds value of item id. Type 3 with op 1
        // removes |value| items of category id, and only for a value of 0 or less. Type 4 sets
        // flags[id] with op 0 or adds to it with op 1. Op 2 forwards to the active quest for every
        // type, and op 0 does nothing for types 2 and 3.
        switch (type) {
            case 2:
                if (op == 0) {
                    break;
                }
                if (op == 1) {
                    this.addItem(id, value, false);
                    break;
                }
                if (op == 2) {
                    this.notifyQuests(type, id, value);
                }
                break;
            case 3:
                if (op == 0) {
                    break;
                }
                if (op == 1) {
                    if (value > 0) {
                        break;
                    }
                    this.removeItemsOfType(id, Math.abs(value));
                    break;
                }
                if (op == 2) {
                    this.notifyQuests(type, id, value);
                }
                break;
            case 4:
                if (op == 0) {
                    GameMap.flags[id] = (short) value;
                    break;
                }
                if (op == 1) {
                    GameMap.flags[id] += value;
                    break;
                }
                if (op == 2) {
                    this.notifyQuests(type, id, value);
                }
                break;
            default:
                break;
        }
    }

    public void removeItemsOfType(int category, int count) {
        // Takes count items from entries of the category in bag order, removing whole entries
        // until the remainder fits inside one. Example: entries of 2 and 5 with count 4 remove the
        // first entry and leave 3 in the second. If the bag holds fewer, every entry of the
        // category is removed.
        for (int i = 0; i < this.bag.size(); ++i) {
            int[] entry = (int[]) this.bag.elementAt(i);
            if (GameMap.itemInfos[entry[0]].category == category) {
                if (entry[1] > count) {
                    entry[1] -= count;
                    return;
                }
                count -= entry[1];
                this.bag.removeElementAt(i);
                --i;
            }
        }
    }

    public boolean saveGame() {
        // Writes record 1 with the slot summary and record 2 + selectedSlot with the full state,
        // replacing them through setRecord. The field order below must match loadGame exactly.
        // Returns false when the store can't be opened or the slot record can't be written; a
        // failure on record 1 is printed and the save goes on.
        try {
            this.recordStore = RecordStore.openRecordStore("m2qx", true);
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            return false;
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
            return false;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
        // record 1 holds the slot summary
        try {
            try {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bytesOut);
                // The summary for the chosen slot (used flag, level from stats[20], profession
                // label and name) is updated before canvas.saveData writes it.
                GameUtils.slotUsed[GameUtils.selectedSlot] = 1;
                GameUtils.slotLevel[GameUtils.selectedSlot] = (byte) this.currentUnit().stats[20];
                GameUtils.slotDescriptions[GameUtils.selectedSlot] = GameMap.textInfos[this.currentUnit().stats[46]].label;
                GameUtils.slotNames[GameUtils.selectedSlot] = GameUtils.playerName;
                this.canvas.saveData(dos);
                byte[] data = bytesOut.toByteArray();
                bytesOut.close();
                this.recordStore.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytesOut);
        try {
            // Field order from here, mirrored by loadGame: map id, unit index, name, profession,
            // tile, story stats, carried gear, bag, equipped slots, base attributes, attributes,
            // unit stats, skills, effects, small flags, quests, hotkeys, flags, visited maps,
            // storage, stored items, home index, bookmarks.
            dos.writeInt(this.mapId);
            dos.writeShort(this.currentUnitIndex);
            dos.writeUTF(GameUtils.playerName);
            dos.writeByte(this.canvas.selectedProfession);
            // tileY is written first; loadGame reads it into savedRow and tileX into savedCol.
            dos.writeInt(this.currentUnit().tileY);
            dos.writeInt(this.currentUnit().tileX);
            for (int i = 0; i < GameMap.stats.length; ++i) {
                dos.writeInt(GameMap.stats[i]);
            }
            dos.writeShort(this.party.size());
            for (int i = 0; i < this.party.size(); ++i) {
                ((Gear) this.party.elementAt(i)).write(dos);
            }
            dos.writeShort(this.bag.size());
            for (int i = 0; i < this.bag.size(); ++i) {
                int[] entry = (int[]) this.bag.elementAt(i);
                for (int j = 0; j < entry.length; ++j) {
                    dos.writeInt(entry[j]);
                }
            }
            // A presence byte comes before each slot, so an empty slot takes one byte and loadGame
            // knows whether Gear data follows.
            for (int i = 0; i < this.currentUnit().slots.length; ++i) {
                if (this.currentUnit().slots[i] != null) {
                    dos.writeByte(1);
                    this.currentUnit().slots[i].write(dos);
                } else {
                    dos.writeByte(0);
                }
            }
            for (int i = 0; i < GameUtils.ATTRIBUTE_NAMES.length; ++i) {
                dos.writeInt(this.currentUnit().baseAttributes[i]);
            }
            for (int i = 0; i < GameUtils.ATTRIBUTE_NAMES.length; ++i) {
                dos.writeInt(this.currentUnit().attributes[i]);
            }
            for (int i = 0; i < GameUtils.STAT_NAMES.length; ++i) {
                dos.writeInt(this.currentUnit().stats[i]);
            }
            // Each skill entry is written as all of its ints and each effect as all of its longs;
            // loadGame reads pairs and groups of four, so these arrays must keep those lengths.
            dos.writeShort(this.currentUnit().activeSkills.size());
            for (int i = 0; i < this.currentUnit().activeSkills.size(); ++i) {
                int[] entry = (int[]) this.currentUnit().activeSkills.elementAt(i);
                for (int j = 0; j < entry.length; ++j) {
                    dos.writeInt(entry[j]);
                }
            }
            dos.writeShort(this.currentUnit().activeEffects.size());
            for (int i = 0; i < this.currentUnit().activeEffects.size(); ++i) {
                long[] entry = (long[]) this.currentUnit().activeEffects.elementAt(i);
                for (int j = 0; j < entry.length; ++j) {
                    dos.writeLong(entry[j]);
                }
            }
            for (int i = 0; i < this.smallFlags.length; ++i) {
                dos.writeByte(this.smallFlags[i]);
            }
            dos.writeShort(this.quests.size());
            for (int i = 0; i < this.quests.size(); ++i) {
                ((QuestEntry) this.quests.elementAt(i)).write(dos);
            }
            for (int i = 0; i < this.keyBindings.length; ++i) {
                dos.writeInt(this.keyBindings[i][0]);
                dos.writeInt(this.keyBindings[i][1]);
            }
            // Written with the literal 112; loadGame reads flags.length, which the constructor
            // sets to 112.
            for (int i = 0; i < 112; ++i) {
                dos.writeShort(GameMap.flags[i]);
            }
            for (int i = 0; i < this.visited.length; ++i) {
                dos.writeBoolean(this.visited[i]);
            }
            dos.writeShort(this.storage.size());
            for (int i = 0; i < this.storage.size(); ++i) {
                ((Gear) this.storage.elementAt(i)).write(dos);
            }
            dos.writeShort(this.storedItems.size());
            for (int i = 0; i < this.storedItems.size(); ++i) {
                int[] entry = (int[]) this.storedItems.elementAt(i);
                for (int j = 0; j < entry.length; ++j) {
                    dos.writeInt(entry[j]);
                }
            }
            dos.writeShort(GameUtils.homeIndex);
            for (int i = 0; i < this.bookmarks.length; ++i) {
                for (int j = 0; j < this.bookmarks[i].length; ++j) {
                    dos.writeShort(this.bookmarks[i][j]);
                }
            }
        } catch (IOException ex) {
            Alert alert = new Alert("寫入出錯", ex.toString(), null, AlertType.ERROR);
            alert.setTimeout(3000);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert);
            ex.printStackTrace();
        }
        byte[] data = bytesOut.toByteArray();
        try {
            try {
                bytesOut.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Slot records start at 2, after the summary in record 1.
            this.recordStore.setRecord(2 + GameUtils.selectedSlot, data, 0, data.length);
            this.recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreFullException ex) {
            // A full store keeps the old record and shows an alert asking to overwrite another
            // slot.
            Alert alert = new Alert("存儲空間滿", "請覆蓋其他記錄", null, AlertType.ERROR);
            alert.setTimeout(3000);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert);
            ex.printStackTrace();
            return false;
        } catch (RecordStoreException ex) {
            Alert alert = new Alert("存儲出錯", ex.toString(), null, AlertType.ERROR);
            alert.setTimeout(3000);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert);
            ex.printStackTrace();
            return false;
        }
    }

    private String loadGame() {
        // Reads record 2 + selectedSlot back in saveGame's order and returns the map id as a
        // string for loadMap. Position, gear, attributes, skills and effects go to the saved*
        // fields, because loadMap calls this before the player unit exists and hands them over
        // later in restoreUnitData. Returns null when the store or the record can't be read.
        try {
            this.recordStore = RecordStore.openRecordStore("m2qx", false);
        }
        catch (RecordStoreFullException ex) {
            Alert alert = new Alert("存儲空間滿", "請使用其他記錄", null, AlertType.ERROR);
            alert.setTimeout(3000);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert);
            ex.printStackTrace();
            return null;
        }
        catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }
        catch (RecordStoreException ex) {
            Alert alert = new Alert("打開記錄出錯", ex.toString(), null, AlertType.ERROR);
            alert.setTimeout(3000);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert);
            ex.printStackTrace();
            return null;
        }
        byte[] data;
        try {
            data = this.recordStore.getRecord(2 + GameUtils.selectedSlot);
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            this.mapId = dis.readInt();
            // Read as a short because saveGame writes it with writeShort.
            this.currentUnitIndex = dis.readShort();
            GameUtils.playerName = dis.readUTF();
            this.canvas.selectedProfession = dis.readByte();
            // The saved tileY becomes savedRow and tileX savedCol; loadMap moves the player there.
            this.savedRow = dis.readInt();
            this.savedCol = dis.readInt();
            for (int i = 0; i < GameMap.stats.length; ++i) {
                GameMap.stats[i] = dis.readInt();
            }
            this.party.removeAllElements();
            final int partyCount = dis.readShort();
            for (int i = 0; i < partyCount; ++i) {
                final Gear gear = new Gear(this);
                gear.readFrom(dis, true);
                this.party.addElement(gear);
            }
            this.bag.removeAllElements();
            final int bagCount = dis.readShort();
            for (int i = 0; i < bagCount; ++i) {
                final int[] array = new int[2];
                for (int j = 0; j < array.length; ++j) {
                    array[j] = dis.readInt();
                }
                // Bag entries go through addItem, so equal ids merge and ids past itemInfos are
                // left out.
                this.addItem(array[0], array[1], false);
            }
            // One presence byte per slot; Gear data follows only when it is above 0.
            for (int l = 0; l < this.gearSlots.length; ++l) {
                if (dis.readByte() > 0) {
                    this.gearSlots[l] = new Gear(this);
                    this.gearSlots[l].readFrom(dis, true);
                }
            }
            for (int i = 0; i < this.savedBaseAttributes.length; ++i) {
                this.savedBaseAttributes[i] = dis.readInt();
            }
            for (int i = 0; i < this.savedAttributes.length; ++i) {
                this.savedAttributes[i] = dis.readInt();
            }
            for (int l = 0; l < this.savedStats.length; ++l) {
                this.savedStats[l] = dis.readInt();
            }
            // Skill entries are read as pairs of ints and effect entries as four longs each.
            final int skillCount = dis.readShort();
            this.savedSkills = new int[skillCount][2];
            for (int i = 0; i < skillCount; ++i) {
                for (int j = 0; j < this.savedSkills[i].length; ++j) {
                    this.savedSkills[i][j] = dis.readInt();
                }
            }
            final int effectCount = dis.readShort();
            this.savedEffects = new long[effectCount][4];
            for (int i = 0; i < effectCount; ++i) {
                for (int j = 0; j < this.savedEffects[i].length; ++j) {
                    this.savedEffects[i][j] = dis.readLong();
                }
            }
            for (int i = 0; i < this.smallFlags.length; ++i) {
                this.smallFlags[i] = dis.readByte();
            }
            final int questCount = dis.readShort();
            for (int i = 0; i < questCount; ++i) {
                final QuestEntry entry = new QuestEntry(this);
                entry.read(dis);
                this.quests.addElement(entry);
            }
            for (int i = 0; i < this.keyBindings.length; ++i) {
                this.keyBindings[i][0] = dis.readInt();
                this.keyBindings[i][1] = dis.readInt();
            }
            for (int i = 0; i < GameMap.flags.length; ++i) {
                GameMap.flags[i] = dis.readShort();
            }
            for (int i = 0; i < this.visited.length; ++i) {
                this.visited[i] = dis.readBoolean();
            }
            this.storage.removeAllElements();
            final int storageCount = dis.readShort();
            for (int i = 0; i < storageCount; ++i) {
                final Gear gear = new Gear(this);
                gear.readFrom(dis, true);
                this.storage.addElement(gear);
            }
            this.storedItems.removeAllElements();
            final int storedCount = dis.readShort();
            for (int i = 0; i < storedCount; ++i) {
                final int[] array = new int[2];
                for (int j = 0; j < array.length; ++j) {
                    array[j] = dis.readInt();
                }
                this.storedItems.addElement(array);
            }
            // Home index selects the revive map and position used after death.
            GameUtils.homeIndex = dis.readShort();
            for (int i = 0; i < this.bookmarks.length; ++i) {
                for (int j = 0; j < this.bookmarks[i].length; ++j) {
                    this.bookmarks[i][j] = dis.readShort();
                }
            }
        }
        catch (IOException ex) {
            final Alert alert = new Alert("讀取出粗", ex.toString(), null, AlertType.ERROR);
            alert.setTimeout(3000);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert);
            ex.printStackTrace();
        }
        return String.valueOf(this.mapId);
    }

    public boolean isPaused() {
        return false;
    }

    public void onResume() {
    }

    // ===================================================================
    // Map Queries (tile checks, collision, etc.)
    // ===================================================================

    public void placeUnit(BattleUnit u, int unitIndex) {
        // Layer 2 stores index + 1 so that 0 can mean an empty cell.
        this.tileData[2][u.tileY][u.tileX] = unitIndex + 1;
    }

    public void clearUnitTile(BattleUnit u) {
        // Clears the unit's current tile; call it before changing tileY or tileX, or the old cell
        // keeps the index.
        this.tileData[2][u.tileY][u.tileX] = 0;
    }

    /**
     * Place a unit on a random tile; an occupied tile retries elsewhere.
     */
    public boolean placeUnitRandom(BattleUnit u, int unitIndex) {
        int col = GameUtils.randomInt(0, mapWidth - 1);
        int row = GameUtils.randomInt(0, mapHeight - 1);
        // A tile that is 0 in both layer 2 and layer 3 is taken directly. Otherwise the recursive
        // call places the unit, and this call returns true once it has.
        if (this.tileData[2][row][col] == 0 && this.tileData[3][row][col] == 0 || !this.placeUnitRandom(u, unitIndex)) {
            u.tileY = row;
            u.tileX = col;
            this.tileData[2][row][col] = unitIndex + 1;
            return true;
        }
        return true;
    }

    /**
     * @return 1 if blocked, 100 on a passable marker tile, 0 otherwise
     */
    public int tileCost(int unitIndex, int posY, int posX) {
        try {
            // Works in pixels: posY and posX are divided by tileSize to get the tile. Row or
            // column 0 and anything past the map count as blocked. Example with tileSize 32: posY
            // 70 and posX 100 probe row 2, column 3. Another unit on the tile returns 1 and
            // records its index in hitUnitIndex.
            if (posY / GameUtils.tileSize > 0 && posX / GameUtils.tileSize > 0
                    && posY / GameUtils.tileSize < mapHeight && posX / GameUtils.tileSize < mapWidth) {
                if (this.tileData[2][posY / GameUtils.tileSize][posX / GameUtils.tileSize] > 0
                        && this.tileData[2][posY / GameUtils.tileSize][posX / GameUtils.tileSize] != unitIndex + 1) {
                    this.hitUnitIndex = this.tileData[2][posY / GameUtils.tileSize][posX / GameUtils.tileSize] - 1;
                    return 1;
                }
                int x = 0;
                int y = 0;
                int w = 0;
                int h = 0;
                // Scan window of up to 6×6 tiles, starting three before the probed tile and
                // clamped to the map. The column fields are capped by mapWidth; the row
                // fields hold rows and are capped by mapHeight.
                scanMinCol = posX / GameUtils.tileSize - 3;
                if (scanMinCol < 0) {
                    scanMinCol = 0;
                }
                scanMinRow = posY / GameUtils.tileSize - 3;
                if (scanMinRow < 0) {
                    scanMinRow = 0;
                }
                scanMaxCol = scanMinCol + 6;
                if (scanMaxCol > mapWidth) {
                    scanMaxCol = mapWidth;
                }
                scanMaxRow = scanMinRow + 6;
                if (scanMaxRow > mapHeight) {
                    scanMaxRow = mapHeight;
                }
                for (int i = scanMinRow; i < scanMaxRow; ++i) {
                    for (int j = scanMinCol; j < scanMaxCol; ++j) {
                        if (this.tileData[2][i][j] > 0 && unitIndex != this.tileData[2][i][j] - 1) {
                        }
                        if (this.tileData[3][i][j] != 0 && GameUtils.rectsIntersect(x, y, w, h, j * GameUtils.tileSize, i * GameUtils.tileSize,
                                GameUtils.tileSize, GameUtils.tileSize)) {
                            // A negative layer-3 value reports a block; other values report 100.
                            if (this.tileData[3][i][j] < 0) {
                                return 1;
                            }
                            if (this.tileData[3][i][j] >= -100) {
                                return 100;
                            }
                            return 0;
                        }
                    }
                }
                return 0;
            }
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    // ===================================================================
    // Reserved stubs
    // ===================================================================

    public int checkBlock(int srow, int scol, int erow, int ecol, int w, int h, int radius) {
        return 0;
    }

    public int countTargets(int row, int col, int radius) {
        return 0;
    }

    public boolean isBlocked(int skillIdx) {
        return false;
    }

    /**
     * Schedule a jump to the given map and tile.
     */
    public void enterMapAt(int targetMap, int enterRow, int enterCol) {
        // Leaves the overlay, drops held input and schedules the jump; requestMapChange starts the
        // fade, and finishMapChange loads the map later. The entry row is also stored in
        // encounterId.
        this.overlayActive = false;
        GameUtils.heldKey = -1;
        this.pendingAction = -1;
        this.entryCol = enterCol;
        this.entryRow = enterRow;
        this.mapChanging = true;
        this.encounterStart = System.currentTimeMillis();
        this.encounterId = enterRow;
        this.requestMapChange(String.valueOf(targetMap), 0);
    }

    /**
     * Enter the exit at the given tile; exits are stored as values of -100 and below in layer 3.
     */
    public boolean tryEnterTile(int tileY, int tileX) {
        // Exit tiles hold -(100 + eventIdx) in layer 3, so -103 refers to eventData[3]. Nothing
        // happens while a map change or an overlay is running.
        if (!this.mapChanging && !this.overlayActive && this.tileData[3][tileY][tileX] <= -100) {
            int eventIdx = Math.abs(this.tileData[3][tileY][tileX]) - 100;
            // The exit opens only once stats[0] exceeds field 6; otherwise dialog 35 shows field 3
            // and the player stays.
            if (GameMap.stats[0] <= Integer.parseInt(this.eventData[eventIdx][6])) {
                GameCanvas.pendingDialog = 35;
                this.canvas.dialogText = this.eventData[eventIdx][3];
                return false;
            }
            GameUtils.heldKey = -1;
            this.pendingAction = -1;
            this.entryCol = Integer.parseInt(this.eventData[eventIdx][4]);
            this.entryRow = Integer.parseInt(this.eventData[eventIdx][5]);
            this.mapChanging = true;
            this.encounterStart = System.currentTimeMillis();
            this.encounterId = eventIdx;
            if (this.mapChanging) {
                this.requestMapChange(this.eventData[this.encounterId][2], 0);
            }
            return true;
        }
        return false;
    }

    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Touching edges count as overlap because of >=, and any size of 0 or less gives false.
        // Example: (0, 0, 10, 10) and (10, 0, 5, 5) overlap, since 10 >= 10.
        if (w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0) {
            if (y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Mode 1 stays set until finishMapChange loads the map and switches to mode 2.
     */
    public void requestMapChange(String mapName, int type) {
        this.pendingMapName = mapName;
        this.pendingMapType = type;
        GameUtils.fadeMode = 1;
        this.loadingFlag = false;
    }

    // ===================================================================
    // Map change
    // ===================================================================

    /**
     * Load the pending map, play its music and finish the map change.
     */
    public void finishMapChange() {
        this.canvas.stopMusic();
        this.loadMap(this.pendingMapName);
        // On the first visit the map is marked, and map ids up to 64 also grant newMapExp
        // experience, shown through dialog 3.
        if (!this.visited[this.mapId]) {
            this.visited[this.mapId] = true;
            if (this.mapId <= 64) {
                GameCanvas.pendingDialog = 3;
                GameCanvas.dialogValue = this.currentUnit().newMapExp();
                this.currentUnit().addExperience(GameCanvas.dialogValue, 0);
            }
        }
        this.addPopupRaw(2000, 10, 0, 0, 0);
        this.holding = false;
        // Held movement is cleared so the unit doesn't keep walking on the new map.
        this.currentUnit().endAction(-1);
        this.playAreaMusic();
        if (this.pendingMapType == 3) {
            // Type 3 marks the player's index on the tile named by savedFields[2] and
            // savedFields[3].
            this.tileData[2][Integer.parseInt(this.savedFields[2])][Integer.parseInt(this.savedFields[3])] = (byte) (this.currentUnitIndex + 1);
            this.isBlocked(0);
        } else if (this.pendingMapType == 2) {
        }
        this.mapChanging = false;
        GameUtils.fadeMode = 2;
        GameUtils.gameScreen = 0;
        // After a death return the unit is revived with a quarter of stats[28]; example stats[28]
        // 400 gives 100.
        if (this.forced) {
            this.forced = false;
            this.currentUnit().dead = false;
            GameCanvas.pendingDialog = -1;
            this.currentUnit().endAction(0);
            this.currentUnit().stats[17] = this.currentUnit().stats[28] / 4;
        }
    }

    /**
     * kind decides which counter addKindCount raises: 0→stats[11], 2→stats[12], 1→stats[13],
     * 3→stats[22]. With music off, playMusic mutes the track and kind is still set.
     */
    void playAreaMusic() {
        this.kind = -1;
        // Maps 0 to 2 and 63 play city music with a fixed kind. Every other map first asks each
        // job tree for a node type, and the first non-negative answer picks both track and kind.
        if (this.mapId >= 3 && this.mapId != 63) {
            for (int j = 0; j < this.jobTrees.length; ++j) {
                int nodeType = this.jobTrees[j].getNodeType(this.mapId);
                if (nodeType >= 0) {
                    if (nodeType == 1) {
                        this.kind = 0;
                        this.canvas.playMusic("wei");
                        return;
                    }
                    if (nodeType == 2) {
                        this.canvas.playMusic("han");
                        this.kind = 2;
                        return;
                    }
                    if (nodeType == 3) {
                        this.kind = 1;
                        this.canvas.playMusic("zhao");
                        return;
                    }
                    if (nodeType == 0) {
                        this.kind = 3;
                        this.canvas.playMusic("zhou");
                        return;
                    }
                }
            }
            // With no node type, id ranges pick the kind: 65–69 → 0, 70–74 → 1, 75–79 → 2, 80–82
            // and 64 → 3; any other map keeps -1. City music plays in all these cases.
            if (this.mapId >= 65 && this.mapId <= 69) {
                this.kind = 0;
            } else if (this.mapId >= 70 && this.mapId <= 74) {
                this.kind = 1;
            } else if (this.mapId >= 75 && this.mapId <= 79) {
                this.kind = 2;
            } else if (this.mapId >= 80 && this.mapId <= 82 || this.mapId == 64) {
                this.kind = 3;
            }
            this.canvas.playMusic("city");
        } else {
            this.canvas.playMusic("city");
            if (this.mapId == 0) {
                this.kind = 0;
            } else if (this.mapId == 1) {
                this.kind = 1;
            } else if (this.mapId == 2) {
                this.kind = 2;
            } else if (this.mapId == 63) {
                this.kind = 3;
            }
        }
    }

    public void moveCursorKey(int key) {
        // Moves the map cursor one tile per key; the direction keys and '2', '8', '4', '6' do the
        // same. The window scrolls once the cursor leaves it, and clampScroll keeps the window
        // inside the map.
        switch (key) {
        case 1:
        case 50:
            if (cursorY > 0) {
                cursorY--;
                if (cursorY < scrollY) {
                    scrollY--;
                    clampScroll();
                }
            }
            break;
        case 2:
        case 56:
            if (cursorY < mapHeight - 1) {
                cursorY++;
                if (cursorY >= scrollYEnd) {
                    scrollY++;
                    clampScroll();
                }
            }
            break;
        case 3:
        case 52:
            if (cursorX > 0) {
                cursorX--;
                if (cursorX < scrollX) {
                    scrollX--;
                    clampScroll();
                }
            }
            break;
        case 4:
        case 54:
            if (cursorX < mapWidth - 1) {
                cursorX++;
                if (cursorX >= scrollXEnd) {
                    scrollX++;
                    clampScroll();
                }
            }
            break;
        default:
            break;
        }
    }

    // clamp scroll to valid range
    void clampScroll() {
        // Keeps a 4-row by 3-column window inside the map and recomputes the exclusive ends.
        // Example: mapHeight 10 and scrollY 8 clamp to 6 with scrollYEnd 10.
        if (scrollY < 0)
            scrollY = 0;
        else if (scrollY > mapHeight - 4)
            scrollY = mapHeight - 4;
        scrollYEnd = scrollY + 4;
        if (scrollYEnd > mapHeight) {
            scrollY = scrollYEnd - 4;
            scrollYEnd = mapHeight;
        }
        if (scrollX < 0)
            scrollX = 0;
        if (scrollX > mapWidth - 3)
            scrollX = mapWidth - 3;
        scrollXEnd = scrollX + 3;
        if (scrollXEnd > mapWidth) {
            scrollX = scrollXEnd - 3;
            scrollXEnd = mapWidth;
        }
    }

    public void paintEmpty(Graphics graphics, int x, int y) {
    }

    public void noop() {
    }

    public void loadMap(String mapName) {
        // Replaces the whole field from /res/map/<name>.map. An empty name first restores the
        // saved game through loadGame and uses its map id. The file holds, in order: ground names,
        // tile animations, object names, layer animations, unlock bits, tile size, map size, warp
        // and effect counts, five ints per tile, colour rectangles, event rows, missions and
        // per-unit mission lists. Units come from layer 2, and the player is appended after them.
        this.scrollX = -1;
        // Runs before units are cleared because releaseImages asks the current unit which role
        // images to keep.
        this.releaseImages();
        int fromSave = 0;
        if (mapName.length() < 1) {
            fromSave = 1;
            mapName = this.loadGame();
        }
        try {
            GameMap.units.removeAllElements();
            InputStream resource = this.getClass().getResourceAsStream(new StringBuffer().append("/res/map/").append(mapName).append(".map").toString());
            DataInputStream stream = new DataInputStream(resource);
            // The first int of the file is read and not used.
            stream.readInt();
            // mapId is set before loadRoleData, which picks roles by map id.
            this.mapId = Integer.parseInt(mapName);
            int groundCount = stream.readInt();
            GameMap.tileImages[0] = new Image[groundCount];
            GameMap.tileNames[0] = new String[groundCount];
            for (int i = 0; i < groundCount; ++i) {
                GameMap.tileNames[0][i] = stream.readUTF();
            }
            int tileAnimCount = stream.readInt();
            GameMap.tileAnims = new Animation[tileAnimCount];
            for (int i = 0; i < tileAnimCount; ++i) {
                GameMap.tileAnims[i] = new Animation();
                GameMap.tileAnims[i].load(stream);
            }
            int objectCount = stream.readInt();
            GameMap.tileImages[1] = new Image[objectCount];
            GameMap.tileNames[1] = new String[objectCount];
            for (int i = 0; i < objectCount; ++i) {
                GameMap.tileNames[1][i] = stream.readUTF();
            }
            int layerAnimCount = stream.readInt();
            this.layerAnims = new Animation[layerAnimCount];
            for (int i = 0; i < layerAnimCount; ++i) {
                this.layerAnims[i] = new Animation();
                this.layerAnims[i].load(stream);
            }
            for (int i = 0; i < this.unlockBits.length; ++i) {
                this.unlockBits[i] = stream.readInt();
            }
            // Called after unlockBits are read, because loadRoleData picks roles by those bits.
            this.loadRoleData("/res/role/role.bin");
            // The file's tile size is read only to keep the stream aligned. It is then replaced,
            // so both tile dimensions always equal tileSize.
            this.tileWidth = stream.readInt();
            this.tileHeight = stream.readInt();
            this.tileWidth = GameUtils.tileSize;
            this.tileHeight = GameUtils.tileSize;
            GameMap.mapWidth = stream.readInt();
            GameMap.mapHeight = stream.readInt();
            final int warpCount = stream.readInt();
            // An int between the warp and effect counts is read and not used.
            stream.readInt();
            final int effectCount = stream.readInt();
            this.warps = new int[warpCount][3];
            this.effectAnims = new Animation[effectCount];
            int unitCount = 0;
            int effectIndex = 0;
            this.tileData = new int[this.layerCount][GameMap.mapHeight][GameMap.mapWidth];
            for (int row = 0; row < GameMap.mapHeight; ++row) {
                for (int col = 0; col < GameMap.mapWidth; ++col) {
                    for (int k = 0; k < this.layerCount; ++k) {
                        this.tileData[k][row][col] = stream.readInt();
                        if (this.tileData[k][row][col] != 0) {
                            if (k == 2) {
                                // layer 2 keeps 1-based unit indices
                                final BattleUnit unit = new BattleUnit(this, GameMap.roles[this.tileData[k][row][col] - 1], row, col, 0);
                                // The file value is a 1-based role index; it is replaced by the
                                // unit's 1-based position in units. Example: the third unit found
                                // gets unitIndex 2 and tile value 3.
                                GameMap.units.addElement(unit);
                                unit.unitIndex = unitCount;
                                unitCount++;
                                this.tileData[k][row][col] = unitCount;
                            } else if (k == 4) {
                                try {
                                    this.effectAnims[effectIndex] = new Animation();
                                    this.effectAnims[effectIndex].copyFrom(this.layerAnims[Math.abs(this.tileData[k][row][col]) - 1]);
                                    effectIndex++;
                                    if (this.tileData[k][row][col] < 0) {
                                        this.tileData[k][row][col] = -effectIndex;
                                    } else {
                                        this.tileData[k][row][col] = effectIndex;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            final int rectCount = stream.readInt();
            this.colorRects = new ColorRect[rectCount];
            for (int j = 0; j < rectCount; ++j) {
                this.colorRects[j] = new ColorRect();
                this.colorRects[j].load(stream);
            }
            // The first load creates the player from the chosen profession at its group's start
            // position, appended after the map's units. Later loads move the existing playerUnit
            // to entryRow and entryCol.
            if (this.playerUnit == null) {
                this.currentUnitIndex = unitCount;
                this.playerUnit = new BattleUnit(this, GameMap.roles[BattleUnit.roleIndices[this.canvas.selectedProfession]], startPositions[GameMap.professionOf[this.canvas.selectedProfession]][0],
                        startPositions[GameMap.professionOf[this.canvas.selectedProfession]][1], this.canvas.selectedProfession);
                this.playerUnit.unitIndex = this.currentUnitIndex;
                this.playerUnit.stats[46] = this.canvas.selectedProfession;
                ++unitCount;
                GameMap.units.addElement(this.playerUnit);
                this.tileData[2][startPositions[GameMap.professionOf[this.canvas.selectedProfession]][0]][startPositions[GameMap.professionOf[this.canvas.selectedProfession]][1]] = unitCount;
                // A new game builds the skill list and sets homeIndex from the profession group:
                // group 0 → 0, group 1 → 2, group 2 → 1.
                if (fromSave == 0) {
                    this.playerUnit.buildSkillList();
                    if (GameMap.professionOf[this.canvas.selectedProfession] == 0) {
                        GameUtils.homeIndex = 0;
                    } else if (GameMap.professionOf[this.canvas.selectedProfession] == 1) {
                        GameUtils.homeIndex = 2;
                    } else if (GameMap.professionOf[this.canvas.selectedProfession] == 2) {
                        GameUtils.homeIndex = 1;
                    }
                }
            } else {
                this.currentUnitIndex = unitCount;
                this.playerUnit.unitIndex = unitCount;
                this.playerUnit.tileY = this.entryRow;
                this.playerUnit.tileX = this.entryCol;
                GameMap.units.addElement(this.playerUnit);
                this.currentUnitIndex = GameMap.units.size() - 1;
                this.tileData[2][this.playerUnit.tileY][this.playerUnit.tileX] = GameMap.units.size();
            }
            // When restoring, the player moves to the saved tile; a map unit already there is set
            // to state 3. Then saved gear, attributes, skills and effects are put back.
            if (fromSave != 0) {
                this.tileData[2][this.playerUnit.tileY][this.playerUnit.tileX] = 0;
                if (this.tileData[2][this.savedRow][this.savedCol] > 0) {
                    ((BattleUnit) GameMap.units.elementAt(this.tileData[2][this.savedRow][this.savedCol] - 1)).state = 3;
                }
                this.tileData[2][this.savedRow][this.savedCol] = 0;
                this.playerUnit.tileY = this.savedRow;
                this.playerUnit.tileX = this.savedCol;
                this.tileData[2][this.playerUnit.tileY][this.playerUnit.tileX] = this.currentUnitIndex + 1;
                this.restoreUnitData();
            }

            // Each event row is seven UTF strings.
            this.eventData = new String[stream.readInt()][7];
            for (int i = 0; i < this.eventData.length; ++i) {
                for (int l = 0; l < this.eventData[i].length; ++l) {
                    this.eventData[i][l] = stream.readUTF();
                }
            }
            // Two ints after the event rows are read and not used.
            stream.readInt();
            stream.readInt();

            final int missionCount = stream.readInt();
            this.missions = new Mission[missionCount];
            for (int i = 0; i < missionCount; ++i) {
                this.missions[i] = new Mission(this);
                this.missions[i].read(stream);
            }
            // Each entry names a unit by its tile and lists the mission indices it can start;
            // canInteract and triggerRandomMission read them from pendingTargets. A unit has to
            // stand on that tile.
            final int targetCount = stream.readInt();
            for (int i = 0; i < targetCount; ++i) {
                final int row = stream.readInt();
                final int col = stream.readInt();
                final BattleUnit unit = (BattleUnit) GameMap.units.elementAt(this.tileData[2][row][col] - 1);
                final int count = stream.readInt();
                unit.pendingTargets = new int[count];
                for (int j = 0; j < count; ++j) {
                    unit.pendingTargets[j] = stream.readInt();
                }
            }
            // The first mission whose conditions hold and that is active starts at once as an
            // overlay.
            for (int i = 0; i < missionCount; ++i) {
                if (this.missions[i].checkConditions(GameMap.stats) && this.missions[i].isActive()) {
                    this.overlayActive = true;
                    this.missionIndex = i;
                    this.startMission(this.missions[this.missionIndex].getProgress());
                    break;
                }
            }
            // Picks an initial target for the player on the new map.
            this.scanUnits();
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void restoreUnitData() {
        // Hands the saved arrays to the player unit itself, not copies. Gear is applied before the
        // saved attributes and stats replace the unit's, and recalculateStats runs last. gearSlots
        // has 7 entries, the same count saveGame writes from the unit's slots.
        this.playerUnit.slots = this.gearSlots;
        for (int i = 0; i < this.playerUnit.slots.length; ++i) {
            if (this.playerUnit.slots[i] != null) {
                this.playerUnit.applyGear(this.playerUnit.slots[i]);
            }
        }
        this.playerUnit.baseAttributes = this.savedBaseAttributes;
        this.playerUnit.attributes = this.savedAttributes;
        this.playerUnit.stats = this.savedStats;
        for (int j = 0; j < this.savedSkills.length; ++j) {
            this.playerUnit.activeSkills.addElement(this.savedSkills[j]);
        }
        for (int k = 0; k < this.savedEffects.length; ++k) {
            this.playerUnit.activeEffects.addElement(this.savedEffects[k]);
        }
        this.playerUnit.recalculateStats();
    }

    public BattleUnit getUnit(final int index) {
        return (BattleUnit) GameMap.units.elementAt(index);
    }

    boolean inRange(final BattleUnit battleUnit, final BattleUnit other, final int range) {
        // With a positive range, other must be within range pixels horizontally and range / 2
        // vertically of battleUnit, matching the 2:1 projection. Otherwise only battleUnit's own
        // screen position is checked: x 11 to 259, y 11 to 349. Example with range 64: dx 50 and
        // dy 40 fail, since 40 is not below 32.
        final int screenX = battleUnit.getScreenX();
        final int screenY = battleUnit.getScreenY();
        if (range > 0) {
            return Math.abs(other.getScreenX() - screenX) < range && Math.abs(other.getScreenY() - screenY) < range / 2;
        }
        return screenX > 10 && screenX < 260 && screenY > 10 && screenY < 350;
    }

    // ===================================================================
    // Cursor (placement) helpers
    // ===================================================================

    public void setCursor(int row, int col, int radius) {
        this.cursorRow = row;
        this.cursorCol = col;
        this.cursorMode = true;
        this.cursorRadius = radius;
    }

    void drawCursor(Graphics graphics) {
        // In cursor mode every tile within cursorRadius is outlined, a (2r + 1) by (2r + 1) square
        // of diamonds, and the arrow is drawn on the centre tile. Otherwise the current target is
        // marked; an out-of-range index, a target with stats[17] below 0, in state 3 or not a
        // monster makes scanUnits choose a new one instead.
        graphics.setClip(0, 0, 240, 320);
        if (this.cursorMode) {
            int screenX = this.cursorCol * GameUtils.tileSize / 2 + GameMap.viewX - this.cursorRow * GameUtils.tileSize / 2;
            int screenY = this.cursorRow * GameUtils.tileSize / 4 + this.cursorCol * GameUtils.tileSize / 4 + GameMap.viewY;
            for (int i = this.cursorRow - this.cursorRadius; i <= this.cursorRow + this.cursorRadius; ++i) {
                for (int j = this.cursorCol - this.cursorRadius; j <= this.cursorCol + this.cursorRadius; ++j) {
                    int x1 = j * GameUtils.tileSize / 2 + GameMap.viewX - i * GameUtils.tileSize / 2;
                    int y1 = i * GameUtils.tileSize / 4 + j * GameUtils.tileSize / 4 + GameMap.viewY;
                    // Four segments close the diamond because diamondOffsets repeats the top point
                    // at its end.
                    for (int k = 0; k < 4; ++k) {
                        graphics.drawLine(x1 + GameMap.diamondOffsets[k][0], y1 + GameMap.diamondOffsets[k][1], x1 + GameMap.diamondOffsets[k + 1][0],
                                y1 + GameMap.diamondOffsets[k + 1][1]);
                    }
                }
            }
            graphics.drawImage(this.cursorImage, screenX, screenY, 0);
        } else {
            int targetIndex = this.currentUnit().targetIndex;
            if (targetIndex != this.currentUnitIndex) {
                if (targetIndex < 0 || targetIndex >= GameMap.units.size() || this.unitAt(targetIndex).stats[17] < 0
                        || this.unitAt(targetIndex).state == 3 || !this.unitAt(targetIndex).isMonster()) {
                    this.scanUnits();
                } else {
                    graphics.drawImage(this.cursorImage, this.unitAt(targetIndex).getScreenX(), this.unitAt(targetIndex).getScreenY() - GameUtils.tileSize, 0);
                }
            }
        }
    }

    /**
     * Moves the target cursor one tile, and a move that leaves the screen is undone. 5 confirms
     * through firePendingSkill; 7 cancels.
     */
    public void moveCursorDir(int dir) {
        if (dir == 2) {
            this.cursorRow += 1;
        } else if (dir == 1) {
            this.cursorRow -= 1;
        } else if (dir == 3) {
            this.cursorCol -= 1;
        } else if (dir == 4) {
            this.cursorCol += 1;
        } else if (dir == 5) {
            // Confirming fires the pending skill and leaves cursor mode; the visibility check
            // below still runs on the unmoved cursor.
            this.currentUnit().firePendingSkill();
            this.cursorMode = false;
        } else if (dir == 7) {
            this.cursorMode = false;
            return;
        }
        if (this.cursorVisible()) return;

        // undo a move that leaves the screen
        if (dir == 2) this.cursorRow -= 1;
        else if (dir == 1) this.cursorRow += 1;
        else if (dir == 3) this.cursorCol += 1;
        else if (dir == 4) this.cursorCol -= 1;
    }

    boolean cursorVisible() {
        // Same bounds as inRange with a non-positive range: projected position 11 to 259 by 11 to
        // 349.
        int sx = this.cursorCol * GameUtils.tileSize / 2 + GameMap.viewX - this.cursorRow * GameUtils.tileSize / 2;
        int sy = this.cursorRow * GameUtils.tileSize / 4 + this.cursorCol * GameUtils.tileSize / 4 + GameMap.viewY;
        return sx > 10 && sx < 260 && sy > 10 && sy < 350;
    }

    /**
     * Cycles the target. The search resumes after
     * the last hit within ±8 tiles and wraps to the start once. It only takes a unit other than
     * the current one, with stats[17] ≥ 0, not in state 3, and on screen. Returns false when there
     * is none.
     */
    public boolean scanUnits() {
        // The search window is the current unit's tile ±8, clamped to the map.
        int rowMin = currentUnit().tileY - 8;
        int rowMax = currentUnit().tileY + 8;
        int colMin = currentUnit().tileX - 8;
        int colMax = currentUnit().tileX + 8;

        if (rowMin < 0) rowMin = 0;
        if (colMin < 0) colMin = 0;
        if (rowMax > mapHeight - 1) rowMax = mapHeight - 1;
        if (colMax > mapWidth - 1) colMax = mapWidth - 1;

        // A start position left behind from an earlier window is pulled into this one, and one at
        // or past the window's last row or column resets.
        if (this.scanStartRow < rowMin)
            this.scanStartRow = rowMin;
        if (this.scanStartCol < colMin)
            this.scanStartCol = colMin;

        if (this.scanStartRow >= rowMax) {
            this.scanStartRow = 0;
            this.scanStartCol = 0;
        }

        if (this.scanStartCol >= colMax) {
            this.scanStartCol = 0;
        }

        // continue from the last hit, then restart from the top
        if (scanUnitsRange(rowMax, colMax)) {
            return true;
        }

        this.scanStartRow = 0;
        this.scanStartCol = 0;
        return scanUnitsRange(rowMax, colMax);
    }

    boolean scanUnitsRange(int rows, int cols) {
        // Scans row by row from the saved start; only the first row starts at scanStartCol. On a
        // hit the next search starts one column later, or at the next row once the column reaches
        // cols.
        for (int row = this.scanStartRow; row < rows; row++) {
            for (int j = this.scanStartCol; j < cols; j++) {
                if (tileData[2][row][j] != 0) {
                    BattleUnit unit = (BattleUnit) units.elementAt(tileData[2][row][j] - 1);
                    if (currentUnitIndex != tileData[2][row][j] - 1
                            && unit.stats[17] >= 0
                            && unit.state != 3
                            && inRange(unit, currentUnit(), -1)) {

                        currentUnit().targetIndex = tileData[2][row][j] - 1;
                        this.scanStartRow = row;
                        this.scanStartCol = j + 1;

                        if (this.scanStartCol >= cols) {
                            this.scanStartCol = 0;
                            this.scanStartRow += 1;
                        }
                        return true;
                    }
                }
            }
            this.scanStartCol = 0;
        }
        return false;
    }

    public boolean findTarget(final int index, final int range, final boolean targetPlayer) {
        // Finds a target for units[index]. For monster targets it keeps a current target that is a
        // living monster (stats[17] above 0), not the unit itself, not in state 3 and on screen,
        // otherwise it takes the first such monster in units order within range. With targetPlayer
        // it only checks the player's life, state and range. Returns false and leaves targetIndex
        // unchanged when nothing fits.
        final BattleUnit unit = (BattleUnit) GameMap.units.elementAt(index);
        if (!targetPlayer) {
            if (unit.targetIndex < GameMap.units.size() && unit.targetIndex >= 0) {
                final BattleUnit battleUnit = (BattleUnit) GameMap.units.elementAt(unit.targetIndex);
                if (battleUnit.isMonster() && index != unit.targetIndex && battleUnit.stats[17] > 0 && battleUnit.state != 3
                        && this.inRange(battleUnit, (BattleUnit) GameMap.units.elementAt(index), -1)) {
                    return true;
                }
            }
            for (int i = 0; i < GameMap.units.size(); ++i) {
                final BattleUnit candidate = (BattleUnit) GameMap.units.elementAt(i);
                if (index != i && candidate.isMonster() && candidate.stats[17] >= 0 && candidate.state != 3
                        && this.inRange(candidate, (BattleUnit) GameMap.units.elementAt(index), range)) {
                    unit.targetIndex = i;
                    return true;
                }
            }
        } else {
            final BattleUnit player = this.currentUnit();
            if (player.stats[17] >= 0 && player.state != 3 && this.inRange((BattleUnit) GameMap.units.elementAt(index), player, range)) {
                unit.targetIndex = this.currentUnitIndex;
                return true;
            }
        }
        return false;
    }

    public boolean spawnController(int type, int animKind, int ownerIndex, int skillId, int level, int range, boolean targetPlayer) {
        BattleUnit owner = (BattleUnit) GameMap.units.elementAt(ownerIndex);
        // Types 3, 4 and 9 spawn without checking a target: 4 aims at the target cursor tile and 9
        // at the owner's current target. Types below 3 and type 5 need a valid target first and
        // return false when findTarget finds none. Other types add nothing and still return true.
        if (type >= 3 && type != 5) {
            if (type == 3) {
                UnitController controller = new UnitController(this, type, animKind, owner, null, skillId, level);
                this.controllers.addElement(controller);
            } else if (type == 4) {
                UnitController controller = new UnitController(this, type, animKind, owner, null, skillId, level);
                controller.setTarget(this.cursorRow, this.cursorCol);
                this.controllers.addElement(controller);
            } else if (type == 9) {
                UnitController controller = new UnitController(this, type, animKind, owner, (BattleUnit) GameMap.units.elementAt(owner.targetIndex), skillId, level);
                this.controllers.addElement(controller);
            }
        } else {
            // A current target counts as invalid when it is the owner, in state 3, has stats[17]
            // of 0 or less, or is out of range.
            if (owner.targetIndex < GameMap.units.size()) {
                BattleUnit target = (BattleUnit) GameMap.units.elementAt(owner.targetIndex);
                if ((ownerIndex == owner.targetIndex || target.state == 3 || target.stats[17] <= 0
                        || !this.inRange(target, (BattleUnit) GameMap.units.elementAt(ownerIndex), range))
                        && !this.findTarget(ownerIndex, range, targetPlayer)) {
                    return false;
                }
            } else if (!this.findTarget(ownerIndex, range, targetPlayer)) {
                return false;
            }
            UnitController controller = new UnitController(this, type, animKind, owner, (BattleUnit) GameMap.units.elementAt(owner.targetIndex), skillId, level);
            this.controllers.addElement(controller);
        }
        return true;
    }

    /**
     * Only kind 1 and kind 3 units damage each other, and only while the target's stats[17] is 0
     * or more. A critical hit deals damage*2 + stats[10];
     * 30 with stats[10] of 5 gives 65. At least 1 damage is dealt.
     */
    public void performAttack(final BattleUnit attacker, final BattleUnit target, final boolean critical, final boolean fixed, final int fixedDamage) {
        // Kind 1 and kind 3 units damage each other in both directions; other pairs are ignored.
        if (target.stats[17] >= 0 && (attacker.getUnitKind() == 1 && target.getUnitKind() == 3 || attacker.getUnitKind() == 3 && target.getUnitKind() == 1)) {
            int damage;
            if (fixed) {
                damage = fixedDamage;
            } else {
                damage = attacker.calcDamageAgainst(target);
            }
            if (critical) {
                damage = damage * 2 + attacker.stats[10];
            }
            if (damage < 1) {
                damage = 1;
            }
            this.addPopup(100, 0, damage, target, attacker);
            this.applyDamage(attacker, target, damage);
            this.canvas.playSoundEffect("wuliskill");
        }
    }

    public void performSkill(final BattleUnit attacker, final BattleUnit target, final int skill, final int level) {
        // Physical skill damage: a 95–105 % roll of attacker stats[2], times the skill's level
        // multiplier and element ratio over 10000, plus the skill's flat value, minus stats[2] ×
        // target stats[4] / 100 and target attribute 1, at least 1. Example: power 100, multiplier
        // 150, ratio 100, flat 20, stats[4] 10 and attribute 5 give 150 + 20 - 10 - 5 = 155.
        if (target.stats[17] >= 0 && (attacker.getUnitKind() == 1 && target.getUnitKind() == 3 || attacker.getUnitKind() == 3 && target.getUnitKind() == 1)) {
            int damage = GameUtils.randomInt(attacker.stats[2] * 95 / 100, attacker.stats[2] * 105 / 100) * GameMap.skills[skill].getLevelValue(2, level, 1)
                    * GameUtils.ELEMENT_RATIOS[GameMap.skills[skill].attribute][target.getElement()] / 10000 + GameMap.skills[skill].getLevelValue(2, level, 0)
                    - attacker.stats[2] * target.stats[4] / 100 - target.attributes[1];
            if (damage < 1) {
                damage = 1;
            }
            this.addPopup(0, 0, damage, target, attacker);
            this.applyDamage(attacker, target, damage);
            this.canvas.playSoundEffect("wuliskill");
        }
    }

    public void performMagic(final BattleUnit attacker, final BattleUnit target, final int skill, final int level) {
        // Magic damage skips only targets with stats[17] below 1; there is no unit-kind check.
        // Monsters roll power between stats[3] and stats[15], others 90–110 % of stats[3].
        if (target.stats[17] < 1) {
            return;
        }
        int power;
        if (attacker.isMonster()) {
            power = GameUtils.randomInt(attacker.stats[3], attacker.stats[15]);
        } else {
            power = GameUtils.randomInt(attacker.stats[3] * 9 / 10, attacker.stats[3] * 11 / 10);
        }
        final int raw = power * GameMap.skills[skill].getLevelValue(3, level, 1) * GameUtils.ELEMENT_RATIOS[GameMap.skills[skill].attribute][target.getElement()] / 10000
                + GameMap.skills[skill].getLevelValue(3, level, 0);
        // Target stats[5] percent and twice attribute 5 are subtracted, then stats[35] percent of
        // the rest is removed. Example: raw 200, stats[5] 20, attribute 5 of 10 and stats[35] 25
        // give (200 - 40 - 20) × 75 / 100 = 105. A negative result becomes 1.
        final int reduced = (raw - raw * target.stats[5] / 100 - target.attributes[5] * 2) * (100 - target.stats[35]) / 100;
        final int damage = (reduced < 0) ? 1 : reduced;
        this.addPopup(0, 0, damage, target, attacker);
        this.applyDamage(attacker, target, damage);
        // Skill attributes below 5 play the sound f_ followed by the attribute number.
        if (GameMap.skills[skill].attribute < 5) {
            this.canvas.playSoundEffect(new StringBuffer().append("f_").append(GameMap.skills[skill].attribute).toString());
        } else {
            this.canvas.playSoundEffect("wuliskill");
        }
    }

    void applyDamage(final BattleUnit attacker, final BattleUnit target, final int damage) {
        // Subtracts damage from stats[17]. At 0 or below the target dies, and a kind 1 attacker
        // gains the target's stats[0] and stats[1] as experience, a region count and the target's
        // kill flag. Hits by non-monsters roll random effects on the target, hits by monsters
        // apply the target's timed effects.
        target.stats[17] -= damage;
        if (target.stats[17] < 1) {
            if (attacker.getUnitKind() == 1) {
                attacker.addExperience(target.stats[0], target.stats[1]);
                this.addKindCount(0);
                GameMap.flags[target.getFlagIndex()]++;
            }
            target.onDeath();
        }
        if (!attacker.isMonster()) {
            attacker.applyRandomEffects(target);
        } else {
            target.applyTimedEffects();
        }
        // At most one effect whose first long is 0 is dropped per hit, followed by a stat
        // recalculation.
        for (int i = 0; i < target.activeEffects.size(); ++i) {
            if (((long[]) target.activeEffects.elementAt(i))[0] == 0L) {
                target.activeEffects.removeElementAt(i);
                target.recalculateStats();
                break;
            }
        }
    }

    /**
     * Item 105 revives on the spot with full stats[28] and consumes one. Otherwise a non-zero
     * stats[21] is cleared and stats[0] drops by one. Once 3 s have passed since the last action,
     * the unit is sent to the revive map of homeIndex. forced keeps this from being scheduled
     * twice, and finishMapChange clears it.
     */
    public void handleDeath() {
        for (int i = 0; i < this.bag.size(); ++i) {
            final int[] entry = (int[]) this.bag.elementAt(i);
            // item 105 revives the player on the spot
            if (entry[0] == 105) {
                this.currentUnit().dead = false;
                GameCanvas.pendingDialog = -1;
                this.currentUnit().endAction(0);
                this.currentUnit().stats[17] = this.currentUnit().stats[28];
                // addItem with -1 consumes one revive item and shows its popup.
                this.addItem(entry[0], -1, true);
                GameUtils.gameScreen = 0;
                return;
            }
        }
        if (!this.forced) {
            if (GameMap.stats[21] > 0) {
                GameMap.stats[21] = 0;
                GameMap.stats[0]--;
            }
            // The return to town waits until 3 seconds have passed since the unit's last action.
            if (System.currentTimeMillis() - this.currentUnit().lastActionMs > 3000L) {
                this.forced = true;
                this.controllers.removeAllElements();
                this.enterMapAt(reviveMaps[GameUtils.homeIndex], revivePositions[GameUtils.homeIndex][0], revivePositions[GameUtils.homeIndex][1]);
            }
        }
    }

    public boolean tryAttack(final BattleUnit attacker, final int row, final int col, final int mode) {
        // Resolves an attack on (row, col) and returns true whenever an eligible target is there,
        // hit or miss. Mode 0 is a melee swing with a critical roll, mode 1 a magic hit, mode 3 a
        // ranged hit with its own hit roll, and mode 2 only checks eligibility.
        if (row < 0 || col < 0 || row >= GameMap.mapHeight || col >= GameMap.mapWidth) {
            return false;
        }
        if (this.tileData[2][row][col] == 0 || this.tileData[2][row][col] <= 0) {
            return false;
        }
        final BattleUnit target = (BattleUnit) GameMap.units.elementAt(this.tileData[2][row][col] - 1);
        if (target.stats[17] < 0 || ((attacker.getUnitKind() != 1 || target.getUnitKind() != 3) && ((attacker.getUnitKind() != 3 || target.getUnitKind() != 1))))
            return false;
        if (mode == 0) {
            // Only the player's melee swings retarget to the unit hit.
            if (attacker.equals(this.currentUnit())) {
                attacker.targetIndex = this.tileData[2][row][col] - 1;
            }
            int damage = attacker.calcDamageAgainst(target);
            if (damage < 1) {
                damage = 1;
            }
            // Critical chance in percent: attacker stats[11] minus target attribute 5 / 5, doubled
            // while target stats[36] is positive. Example: 20 and 25 give 15, or 30 when doubled.
            int critChance = attacker.stats[11] - target.attributes[5] / 5;
            if (target.stats[36] > 0) critChance *= 2;
            if (GameUtils.randomInt(0, 100) < critChance) {
                // A critical hit skips the hit roll and deals damage × 2 + attacker stats[10].
                final int critDamage = damage * 2 + attacker.stats[10];
                this.addPopupFor(0, 1, 63, attacker);
                this.addPopup(200, 0, critDamage, target, attacker);
                this.applyDamage(attacker, target, critDamage);
                this.canvas.playSoundEffect("cri");
            } else {
                if (attacker.rollHit(target, 0)) {
                    this.addPopup(200, 0, damage, target, attacker);
                    this.applyDamage(attacker, target, damage);
                } else {
                    // the attacker as source logs "你閃避了…的攻擊" when the player dodges
                    this.addPopup(0, 1, 69, target, attacker);
                }
                this.canvas.playSoundEffect("attack");
            }
        } else if (mode == 1) {
            // Power is 90–100 % of stats[3], reduced by target stats[5] percent and twice
            // attribute 5.
            int power = attacker.stats[3] * GameUtils.randomInt(90, 100) / 100;
            int damage = power - power * target.stats[5] / 100 - target.attributes[5] * 2;
            target.stats[17] -= damage;
            this.addPopup(0, 0, damage, target, attacker);
            if (target.stats[17] < 1) {
                if (attacker.getUnitKind() == 1) {
                    attacker.addExperience(target.stats[0], target.stats[1]);
                    GameMap.flags[target.getFlagIndex()]++;
                }
                target.onDeath();
            }
        } else if (mode != 2 && mode == 3) {
            // Hits when the roll exceeds 20 + target stats[8] - attacker stats[9]; a miss adds a
            // type-5 popup. Example: stats[8] 10 and stats[9] 5 make 25, so rolls above 25 hit.
            if (GameUtils.randomInt(0, 100) > 20 + target.stats[8] - attacker.stats[9]) {
                int damage = attacker.stats[2] - attacker.stats[2] * target.stats[4] / 100 - target.attributes[1];
                // A critical roll doubles the ranged damage.
                if (GameUtils.randomInt(0, 100) < attacker.stats[11] - target.attributes[5] / 5) {
                    damage *= 2;
                    this.addPopupFor(0, 3, damage, target);
                } else {
                    this.addPopupFor(0, 3, damage, target);
                }
                target.stats[17] -= damage;
                if (target.stats[17] < 1) {
                    if (attacker.getUnitKind() == 1) {
                        attacker.addExperience(target.stats[0], target.stats[1]);
                        GameMap.flags[target.getFlagIndex()]++;
                    }
                    target.onDeath();
                }
            } else {
                this.addPopupFor(0, 5, 69, target);
            }
        }
        return true;
    }

    public boolean canInteract(BattleUnit battleUnit, int row, int col) {
        // Decides whether battleUnit may step onto (row, col) and, for the player, fires what is
        // there. Off-map tiles, occupied tiles and layer-3 value -1 refuse the step. Bumping a
        // non-monster with mission lists tries its missions. An exit tile allows the step and is
        // entered only while stats[21] is 0. A positive mission mask starts the first matching
        // mission and refuses the step.
        if (row < 0 || col < 0 || row >= mapHeight || col >= mapWidth) {
            return false;
        }
        if (tileData[2][row][col] != 0) {
            if (tileData[2][row][col] > 0 && battleUnit.unitIndex == currentUnitIndex && !overlayActive) {
                BattleUnit targetUnit = (BattleUnit) units.elementAt(tileData[2][row][col] - 1);
                if (targetUnit.pendingTargets != null && !targetUnit.isMonster()) {
                    for (int i = 0; i < targetUnit.pendingTargets.length; i++) {
                        if (triggerMission(targetUnit.pendingTargets[i], false, row, col)) {
                            break;
                        }
                    }
                }
            }
            return false;
        }
        if (tileData[3][row][col] == -1) {
            return false;
        }
        if (battleUnit.unitIndex == currentUnitIndex
                && (tileData[3][row][col] > 0 || tileData[3][row][col] <= -100)) {
            if (tileData[3][row][col] <= -100) {
                if (stats[21] == 0) {
                    tryEnterTile(row, col);
                }
                return true;
            }
            if (!overlayActive) {
                // positive layer-3 values are bit masks of mission indices
                for (int i = 0; i < missions.length; i++) {
                    // Example: value 5 (bits 0 and 2) tries mission 0, then mission 2.
                    if ((tileData[3][row][col] & 1 << i) > 0 && triggerMission(i, true, row, col)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    boolean triggerMission(int missionIdx, boolean fromMap, int row, int col) {
        // Records where the trigger came from, then starts the mission only if its conditions hold
        // and its progress is 0 or -1; missions with positive progress are left to
        // triggerRandomMission. missionIndex changes even when nothing starts.
        fromMapTile = fromMap;
        posRow = row;
        posCol = col;
        missionIndex = missionIdx;
        if (missions[missionIndex].checkConditions(stats)) {
            GameUtils.heldKey = -1;
            pendingAction = -1;
            // Held input is dropped so the unit stops while the mission runs.
            holding = false;
            int progress = missions[missionIndex].getProgress();
            if (progress == 0 || progress == -1) {
                missions[missionIndex].step = 0;
                overlayActive = true;
                startMission(progress);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the first eligible mission with positive progress at the tile recorded by
     * triggerMission. stats[progress] is kept in progressBackup first, and handleConfirmKey writes it
     * back when the quest is declined.
     */
    public boolean triggerRandomMission() {
        if (fromMapTile) {
            for (int i = 0; i < missions.length; i++) {
                if ((tileData[3][posRow][posCol] & 1 << i) > 0
                        && missions[i].getProgress() > 0
                        && missions[i].checkConditions(stats)) {
                    progressBackup = stats[missions[i].getProgress()];
                    missionIndex = i;
                    missions[missionIndex].step = 0;
                    overlayActive = true;
                    startMission(missions[missionIndex].getProgress());
                    return true;
                }
            }
        } else {
            // When the trigger came from a unit, the unit at the recorded tile supplies the
            // mission list.
            BattleUnit unit = unitAt(tileData[2][posRow][posCol] - 1);
            for (int i = 0; i < unit.pendingTargets.length; i++) {
                if (missions[unit.pendingTargets[i]].getProgress() > 0
                        && missions[unit.pendingTargets[i]].checkConditions(stats)) {
                    missionIndex = unit.pendingTargets[i];
                    progressBackup = stats[missions[missionIndex].getProgress()];
                    missions[missionIndex].step = 0;
                    overlayActive = true;
                    startMission(missions[missionIndex].getProgress());
                    return true;
                }
            }
        }
        return false;
    }

    public void startMission(int questKind) {
        // Only quest missions add an entry. An existing quest of the same kind is replaced by a
        // new entry built from the mission's title, goal, reward and items, and kind 0 gets a
        // suffix appended to the title.
        if (!missions[missionIndex].isQuest()) {
            return;
        }
        activeEventId = questKind;

        for (int i = 0; i < quests.size(); i++) {
            if (((QuestEntry) quests.elementAt(i)).kind == questKind) {
                quests.removeElementAt(i);
                break;
            }
        }

        QuestEntry quest = new QuestEntry(this);
        String title = missions[missionIndex].title;
        if (activeEventId == 0) {
            title = new StringBuffer().append(title).append("(主線)").toString();
        }
        quest.setup((byte) questKind, title, missions[missionIndex].goal, missions[missionIndex].reward, missions[missionIndex].items);
        this.quests.addElement(quest);
    }

    /**
     * Flags from the current unit decide which role-layer images stay loaded; the other layers
     * are cleared. Item and skill icon caches are always cleared before System.gc.
     */
    private void releaseImages() {
        byte[] keptFlags = null;
        // countLayerUse sets one flag per role image; flagged entries of tileImages[2] are kept,
        // everything else is nulled.
        if (tileImages[2] != null && this.currentUnit() != null) {
            keptFlags = new byte[tileImages[2].length];
            this.currentUnit().countLayerUse(keptFlags);
        }
        if (tileImages != null) {
            if (keptFlags != null) {
                for (int i = 0; i < tileImages.length; ++i) {
                    if (tileImages[i] != null) {
                        for (int j = 0; j < tileImages[i].length; ++j) {
                            if (i != 2 || keptFlags[j] < 1) {
                                tileImages[i][j] = null;
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < tileImages.length; ++i) {
                    if (tileImages[i] != null) {
                        for (int j = 0; j < tileImages[i].length; ++j) {
                            tileImages[i][j] = null;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < GameMap.itemIcons.length; ++i) {
            GameMap.itemIcons[i] = null;
        }
        for (int i = 0; i < GameMap.skillIcons.length; ++i) {
            GameMap.skillIcons[i] = null;
        }
        // Asks the VM to reclaim the images that were just released before the next map loads its
        // own.
        System.gc();
    }

    void loadMenuData(String resourcePath) {
        // Reads a short count, then that many job trees in order.
        InputStream resource = this.getClass().getResourceAsStream(resourcePath);
        DataInputStream stream = new DataInputStream(resource);
        try {
            short count = stream.readShort();
            this.jobTrees = new JobTree[count];
            for (int i = 0; i < count; ++i) {
                this.jobTrees[i] = new JobTree(this);
                this.jobTrees[i].readNodes(stream);
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadGameData(String path) {
        // Reads the static tables in a fixed order, each prefixed by an int count: text infos,
        // gear templates, item infos, stat bonuses, skills, the name table and map names. Gear
        // templates use readFrom(…, false), while saved gear uses true.
        InputStream resource = this.getClass().getResourceAsStream(path);
        DataInputStream dataInputStream = new DataInputStream(resource);
        try {
            int textCount = dataInputStream.readInt();
            GameMap.textInfos = new TextInfo[textCount];
            for (int i = 0; i < textCount; ++i) {
                GameMap.textInfos[i] = new TextInfo();
                GameMap.textInfos[i].load(dataInputStream);
            }
            int gearCount = dataInputStream.readInt();
            GameMap.items = new Gear[gearCount];
            for (int j = 0; j < gearCount; ++j) {
                GameMap.items[j] = new Gear(this);
                GameMap.items[j].readFrom(dataInputStream, false);
            }
            int itemCount = dataInputStream.readInt();
            GameMap.itemInfos = new ItemInfo[itemCount];
            for (int k = 0; k < itemCount; ++k) {
                GameMap.itemInfos[k] = new ItemInfo(this);
                GameMap.itemInfos[k].load(dataInputStream);
            }
            int bonusCount = dataInputStream.readInt();
            GameMap.statBonuses = new StatBonus[bonusCount];
            for (int l = 0; l < bonusCount; ++l) {
                GameMap.statBonuses[l] = new StatBonus();
                GameMap.statBonuses[l].load(dataInputStream);
            }
            int skillCount = dataInputStream.readInt();
            GameMap.skills = new Skill[skillCount];
            for (int n = 0; n < skillCount; ++n) {
                GameMap.skills[n] = new Skill();
                GameMap.skills[n].load(dataInputStream);
            }
            int nameCount = dataInputStream.readInt();
            GameMap.nameTable = new String[nameCount];
            for (int n = 0; n < nameCount; ++n) {
                GameMap.nameTable[n] = dataInputStream.readUTF();
            }
            this.mapNames = new String[dataInputStream.readInt()];
            for (int n = 0; n < this.mapNames.length; ++n) {
                this.mapNames[n] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadRoleData(String path) {
        // Reads the role image names, then the roles, each prefixed by a long byte size. A role is
        // loaded when it is the player's role, the profession group's role (10 + group), one of
        // roles 0–9 on maps 68, 73, 76 and 80, role 13, or set in unlockBits; the others are
        // skipped with readFully. Example: role 40 checks bit 9 of unlockBits[1].
        InputStream resource = this.getClass().getResourceAsStream(path);
        DataInputStream dataInputStream = new DataInputStream(resource);
        try {
            int imageCount = dataInputStream.readInt();
            if (GameMap.tileImages[2] == null) {
                GameMap.tileImages[2] = new Image[imageCount];
                GameMap.tileNames[2] = new String[imageCount];
            }
            for (int i = 0; i < imageCount; ++i) {
                GameMap.tileNames[2][i] = dataInputStream.readUTF();
            }
            int roleCount = dataInputStream.readInt();
            GameMap.roles = new Role[roleCount];
            for (int j = 0; j < roleCount; ++j) {
                long size = dataInputStream.readLong();
                // only roles needed on this map are read, the rest is skipped
                if (j == BattleUnit.roleIndices[this.canvas.selectedProfession] || j == GameMap.professionOf[this.canvas.selectedProfession] + 10 || (this.mapId == 68 || this.mapId == 73
                        || this.mapId == 76 || this.mapId == 80) && j < 10
                        || j == 13 || (this.unlockBits[j / 31] & 1 << j % 31) > 0) {
                    GameMap.roles[j] = new Role(this);
                    // The layer index counts from the 112th role before the end. Example: with 120
                    // roles, role 10 gets layer 2.
                    GameMap.roles[j].setLayer(j - (roleCount - 112));
                    GameMap.roles[j].load(dataInputStream);
                } else {
                    dataInputStream.readFully(new byte[(int) size]);
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean canPlaceAt(int row, int col) {
        // Free when the tile has no unit and no effect, and any positive layer-1 object has an
        // animation speed below 100.
        if (tileData[2][row][col] == 0 && tileData[4][row][col] == 0
                && (tileData[1][row][col] <= 0 || (tileData[1][row][col] > 0 && layerAnims[Math.abs(tileData[1][row][col]) - 1].speed < 100))) {
            return true;
        }
        return false;
    }

    public boolean isEmptyTile(BattleUnit battleUnit, int row, int col) {
        if (tileData[2][row][col] == 0) {
            return true;
        }
        return false;
    }

    public void releaseAll() {
        this.releaseImages();
        this.boardImage = null;
    }

    public void drawBlankLayer(Graphics graphics) {
    }

    public void onIdle() {
    }

    public boolean fadeIn(Graphics graphics) {
        // Covers 10 more pixels from the top each call. It returns true and sets fadeDone on the
        // call where fadeStep was 33, when the cover is 340 pixels tall and fills the screen.
        graphics.setColor(GameUtils.COLOR_BLACK);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 10 * (fadeStep + 1));
        if (fadeStep++ > 32) {
            fadeDone = true;
            return true;
        }
        return false;
    }

    public boolean fadeOut(Graphics graphics) {
        // Shrinks the cover by 10 pixels per call and returns true once fadeStep was below 1
        // before the decrement.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(GameUtils.COLOR_BLACK);
        graphics.fillRect(0, 0, 240, 10 * (fadeStep + 1));
        if (fadeStep-- < 1) {
            fadeDone = false;
            return true;
        }
        return false;
    }

    public void checkAutoSave() {
        if (this.autoSave) {
        }
    }

    public void pressMissionKey(final int key) {
        // Routes a key to the running mission and closes the overlay when its handleKey reports
        // the end.
        if (this.missions[this.missionIndex].handleKey(key)) {
            this.endEvent();
        }
    }

    private void setTileLayer(int layer, int row, int col, int tileValue) {
        // The byte cast limits values to -128..127; for example 200 is stored as -56.
        if (layer == 0) {
            tileData[0][row][col] = (byte) tileValue;
        } else if (layer == 1) {
            tileData[1][row][col] = (byte) tileValue;
        }
    }

    public boolean forceEvent(int eventId) {
        forcedSet = true;
        forcedId = eventId;
        return true;
    }

    public boolean allowMove(int fromRow, int fromCol, int toRow, int toCol) {
        return true;
    }

    public boolean isOverlayActive() {
        return this.overlayActive;
    }

    /**
     * The target is -tileSize per tile. The view moves scrollStep (4 pixels) per call without
     * overshooting, then is clamped so the 240×320 screen stays inside the map. Returns true when
     * the target is reached.
     */
    private boolean scrollView(int maxX, int maxY) {
        int targetX = -GameUtils.tileSize * maxX;
        int targetY = -GameUtils.tileSize * maxY;
        if (GameMap.viewX < targetX) {
            GameMap.viewX += this.scrollStep;
            if (GameMap.viewX >= targetX) {
                GameMap.viewX = targetX;
            }
        } else if (GameMap.viewX > targetX) {
            GameMap.viewX -= this.scrollStep;
            if (GameMap.viewX <= targetX) {
                GameMap.viewX = targetX;
            }
        }
        if (GameMap.viewY < targetY) {
            GameMap.viewY += this.scrollStep;
            if (GameMap.viewY >= targetY) {
                GameMap.viewY = targetY;
            }
        } else if (GameMap.viewY > targetY) {
            GameMap.viewY -= this.scrollStep;
            if (GameMap.viewY <= targetY) {
                GameMap.viewY = targetY;
            }
        }
        // Example with tileSize 32 and mapWidth 5: the map is 160 pixels wide, so viewX is forced
        // to 80.
        if (GameMap.viewX + GameUtils.tileSize * GameMap.mapWidth < 240) {
            targetX = (GameMap.viewX = -GameUtils.tileSize * GameMap.mapWidth + 240);
        } else if (GameMap.viewX > 0) {
            targetX = (GameMap.viewX = 0);
        }
        if (GameMap.viewY + GameUtils.tileSize * GameMap.mapHeight < 320) {
            targetY = (GameMap.viewY = -GameUtils.tileSize * GameMap.mapHeight + 320);
        } else if (GameMap.viewY > 0) {
            targetY = (GameMap.viewY = 0);
        }
        if (GameMap.viewX == targetX && GameMap.viewY == targetY) {
            return true;
        }
        return false;
    }

    private void startTransition() {
        // Switches to gameScreen 6 and stamps the start time.
        this.overlayStart = System.currentTimeMillis();
        GameUtils.gameScreen = 6;
    }

    // ===================================================================
    // Utility (image/number drawing)
    // ===================================================================

    public static void drawNumber(Graphics graphics, final Image image, int value, final int x, final int y) {
        // Draws a non-negative number from a strip of ten equal digit glyphs, 0 to 9 from left to
        // right, with one pixel between digits. Each digit clips to its cell and shifts the strip
        // so that glyph shows. Example: digit 3 with 8-pixel glyphs shifts the strip 24 pixels
        // left.
        if (value < 0) {
            return;
        }
        final int digitWidth = image.getWidth() / 10;
        final int height = image.getHeight();
        final String string = String.valueOf(value);
        for (int j = 0; j < string.length(); ++j) {
            int digit = Integer.parseInt(string.substring(j, j + 1));
            graphics.setClip(x + j * (digitWidth + 1), y, digitWidth, height);
            graphics.drawImage(image, x + j * (digitWidth + 1) - digitWidth * digit, y, 0);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void setIndex(final byte b) {
    }

    public int randomInt(final int min, final int max) {
        // Returns a value from min to max inclusive; the remainder of a possibly negative int is
        // made positive. Example: min 5 and max 7 give 5, 6 or 7.
        return Math.abs(this.random.nextInt() % (max - min + 1)) + min;
    }

    public void openMenu() {
        // Starts the top-bar slide-in and switches to gameScreen 2; refused while the hotkey bar
        // is shown.
        if (this.skillBarShown) {
            return;
        }
        this.slidingIn = true;
        if (this.upArrow == null) {
            this.upArrow = GameUtils.loadImage("uparr", 3);
        }
        this.slideStartTime = System.currentTimeMillis();
        GameUtils.gameScreen = 2;
    }

    void onSave() {
    }

    void onLoad() {
    }

    public void closeMenu() {
        // Starts the slide-out once the previous slide's second has passed; drawTopBar returns to
        // gameScreen 0 when it ends. Icon and preview images are released right away.
        if (System.currentTimeMillis() - this.slideStartTime < 1000L) {
            return;
        }
        for (int i = 0; i < GameMap.itemIcons.length; ++i) {
            GameMap.itemIcons[i] = null;
        }
        this.previewImage = null;
        this.backgroundImage = null;
        this.slideStartTime = System.currentTimeMillis();
        this.slidingIn = false;
        this.canvas.dialogImage = null;
        System.gc();
    }

    public void onKey(int key) {
    }

    public int getFlag(int index) {
        return 0;
    }

    public void returnToTown() {
        // Sends the player to the revive map and position of the current homeIndex.
        this.enterMapAt(reviveMaps[GameUtils.homeIndex], revivePositions[GameUtils.homeIndex][0], revivePositions[GameUtils.homeIndex][1]);
    }

    public void handleBagGridKey(final int kv) {
        // '*' followed by two digits triggers a test code
        if (this.keyMode > 0) {
            // Moves bagCursor over the 5-wide grid of gear then items and keeps bagPage at 25
            // cells per page. Key 7 returns to the main menu and 5 or 6 opens the command box if
            // anything is carried.
            if (System.currentTimeMillis() - this.keyTime > 3000L) {
                this.keyMode = 0;
            } else if (kv >= 48 && kv <= 57) {
                if (this.keyMode == 1) {
                    this.keyValue = (kv - 48) * 10;
                    this.keyMode = 2;
                    this.keyTime = System.currentTimeMillis();
                } else if (this.keyMode == 2) {
                    this.keyValue += kv - 48;
                    this.keyMode = 0;
                    // Example: '*', '0', '7' adds five of item 124; codes 64 to 69 raise unit
                    // stats or add items 10 and 11.
                    if (this.keyValue >= 0 && this.keyValue < 64) {
                        this.addItem(117 + this.keyValue, 5, false);
                    } else if (this.keyValue == 64) {
                        this.currentUnit().stats[1] += 2000;
                    } else if (this.keyValue == 65) {
                        this.currentUnit().stats[31] += 50000;
                    } else if (this.keyValue == 66) {
                        if (this.currentUnit() != null) {
                            this.currentUnit().stats[20]++;
                        }
                    } else if (this.keyValue == 67) {
                        this.currentUnit().stats[0] += 5000;
                    } else if (this.keyValue == 68) {
                        this.addItem(11, 20, false);
                        this.addItem(10, 20, false);
                    } else if (this.keyValue == 69) {
                        this.currentUnit().stats[45] += 1000;
                    }
                }
            }
        }
        if (kv == 42) {
            this.keyMode = 1;
            this.keyValue = 0;
            this.keyTime = System.currentTimeMillis();
        } else if (kv == 7) {
            this.menuState = 0;
        } else if (kv != 5 && kv != 6) {
            if (kv == 4) {
                if (this.bagCursor < this.party.size() + this.bag.size() - 1) {
                    this.bagCursor++;
                    this.bagPage = this.bagCursor / 25;
                }
            } else if (kv == 3) {
                if (this.bagCursor > 0) {
                    this.bagCursor--;
                    this.bagPage = this.bagCursor / 25;
                }
            } else if (kv == 1) {
                if (this.bagCursor >= 5) {
                    this.bagCursor -= 5;
                    this.bagPage = this.bagCursor / 25;
                }
            } else if (kv == 2 && this.bagCursor < this.party.size() + this.bag.size() - 5) {
                this.bagCursor += 5;
                this.bagPage = this.bagCursor / 25;
            }
        } else if (this.party.size() + this.bag.size() > 0) {
            this.menuState = 13;
        }
    }

    public void handleMenuKey(final int kv) {
        // Dispatches by menuState: 0 moves over the six top-bar pages and opens one with 5 or keys
        // 1 to 6, 1 raises the selected attribute, 2 moves over the equip grid, 3 is the bag grid,
        // 4 and 5 scroll skills and quests, 6 handles options, 13 runs bag commands, 14 binds a
        // hotkey, 15 unequips, 16 attaches gems and 17 shows details.
        switch (this.menuState) {
        case 0:
            if (kv == 4) {
                ++this.topCursor;
                if (this.topCursor > 5) {
                    this.topCursor = 0;
                }
                break;
            }
            if (kv == 3) {
                --this.topCursor;
                if (this.topCursor < 0) {
                    this.topCursor = 5;
                }
                break;
            }
            if (kv == 5) {
                // Pages 1 to 6 follow the top-bar icons, so topCursor + 1 opens the selected one.
                this.menuState = this.topCursor + 1;
                break;
            }
            if (kv >= 49 && kv <= 54) {
                this.menuState = kv - 49 + 1;
                break;
            }
            if (kv != 7 && kv != 57) {
                break;
            }
            this.closeMenu();
            break;
        case 1:
            if (kv != 5 && kv != 53) {
                if (kv == 7) {
                    this.menuState = 0;
                    break;
                }
                if (kv == 1) {
                    --this.attrCursor;
                    if (this.attrCursor < 0) {
                        this.attrCursor = GameUtils.ATTRIBUTE_NAMES.length - 1;
                    }
                    break;
                }
                if (kv == 2) {
                    ++this.attrCursor;
                    if (this.attrCursor > GameUtils.ATTRIBUTE_NAMES.length - 1) {
                        this.attrCursor = 0;
                    }
                }
                break;
            }
            this.currentUnit().raiseAttribute(this.attrCursor);
            break;
        case 2:
            if (kv == 7) {
                this.menuState = 0;
                break;
            }
            if (kv == 5) {
                // Opens the unequip box only when the selected slot holds gear.
                if (this.currentUnit().slots[slotOrder[rowStarts[slotColumn] + slotRow]] != null) {
                    this.menuState = 15;
                }
                break;
            }
            if (kv == 4) {
                // Moving right from the bottom cell of column 0 jumps to column 1 row 0, because
                // columns 1 and 2 have only two cells.
                if (slotRow == 2) {
                    slotRow = 0;
                    slotColumn = 1;
                    return;
                }
                ++slotColumn;
                if (slotColumn > slotRects.length - 1) {
                    slotColumn = 0;
                }
                break;
            }
            if (kv == 3) {
                slotColumn--;
                // Wrapping left from column 0 lands on column 2 row 0.
                if (slotColumn < 0) {
                    slotColumn = slotRects.length - 1;
                    slotRow = 0;
                }
                break;
            }
            if (kv == 1) {
                slotRow--;
                if (slotRow < 0) {
                    slotRow = slotRects[slotColumn].length - 1;
                }
                break;
            }
            if (kv == 2) {
                ++slotRow;
                if (slotRow > slotRects[slotColumn].length - 1) {
                    slotRow = 0;
                }
            }
            break;
        case 3:
            handleBagGridKey(kv);
            break;
        case 4:
            if (kv == 7) {
                this.menuState = 0;
                break;
            }
            if (kv == 1) {
                if (this.skillCursor > 0) {
                    this.skillCursor--;
                    if (this.skillScroll > 0) {
                        this.skillScroll--;
                    }
                }
                break;
            }
            if (kv == 2 && this.skillCursor < this.currentUnit().activeSkills.size() - 1) {
                ++this.skillCursor;
                if (this.skillScroll + 6 <= this.skillCursor) {
                    ++this.skillScroll;
                }
            }
            break;
        case 5:
            if (kv == 7) {
                this.menuState = 0;
                break;
            }
            if (kv == 1) {
                if (this.listOffset < 0) {
                    this.listOffset += QUEST_ROW_HEIGHT;
                }
                break;
            }
            // Stops once the last quest row reaches the top. Example: with three quests the offset
            // goes down to -2 rows.
            if (kv == 2 && this.listOffset > -(this.quests.size() - 1) * QUEST_ROW_HEIGHT) {
                this.listOffset -= QUEST_ROW_HEIGHT;
            }
            break;
        case 6:
            if (kv == 7) {
                if (this.confirming) {
                    this.confirming = false;
                    return;
                }
                this.menuState = 0;
                break;
            }
            if (kv != 5 && kv != 53) {
                if (kv == 1) {
                    if (!this.confirming) {
                        --this.optionCursor;
                        if (this.optionCursor < 0) {
                            this.optionCursor = GameMap.optionLabels.length - 1;
                        }
                    }
                    break;
                }
                if (kv == 2 && !this.confirming) {
                    ++this.optionCursor;
                    if (this.optionCursor > GameMap.optionLabels.length - 1) {
                        this.optionCursor = 0;
                    }
                }
                break;
            }
            // While the message box is shown, 5 toggles music and restarts the area track.
            if (this.confirming) {
                this.canvas.musicEnabled = (byte) (1 - this.canvas.musicEnabled);
                playAreaMusic();
                return;
            }
            if (this.optionCursor == 0) {
                GameUtils.saveListOpen = true;
                break;
            }
            if (this.optionCursor == 1) {
                this.canvas.musicEnabled = (byte) (1 - this.canvas.musicEnabled);
                playAreaMusic();
                break;
            }
            if (this.optionCursor == 2) {
                this.canvas.soundEnabled = (byte) (1 - this.canvas.soundEnabled);
                break;
            }
            if (this.optionCursor == 3) {
                GameUtils.showBattleLog = !GameUtils.showBattleLog;
                break;
            }
            if (this.optionCursor == 4) {
                // The return to the main menu is left to the canvas, which asks for confirmation.
                this.canvas.confirmMenuReturn = true;
                return;
            }
            break;
        case 13:
            if (kv == 7) {
                this.menuState = 3;
                break;
            }
            if (kv == 1) {
                --this.commandCursor;
                if (this.commandCursor < 0) {
                    this.commandCursor = this.commandNames.length - 1;
                }
                break;
            }
            if (kv == 2) {
                ++this.commandCursor;
                if (this.commandCursor > this.commandNames.length - 1) {
                    this.commandCursor = 0;
                }
                break;
            }
            if (kv != 5 && kv != 53) {
                break;
            }
            // Gear is equipped when the job allows it, otherwise dialog 2 is raised. For items,
            // getUseAction 1 applies one (category 3 is refused), and 104 returns to town and
            // consumes one. Anything else raises dialog 2.
            if (this.commandCursor == 0) {
                if (this.bagCursor < this.party.size()) {
                    final Gear gear = (Gear) this.party.elementAt(this.bagCursor);
                    if (gear.isJobAllowed(this.currentUnit().stats[46])) {
                        this.party.removeElementAt(this.bagCursor);
                        this.currentUnit().equipItem(gear);
                        if (this.bagCursor > 0) {
                            --this.bagCursor;
                        }
                    } else {
                        GameCanvas.pendingDialog = 2;
                    }
                } else if (this.bagCursor < this.party.size() + this.bag.size()) {
                    int[] entry = (int[]) this.bag.elementAt(this.bagCursor - this.party.size());
                    switch (GameMap.itemInfos[entry[0]].getUseAction(entry[0])) {
                        case 1: {
                            if (GameMap.itemInfos[entry[0]].category == 3) {
                                GameCanvas.pendingDialog = 2;
                                return;
                            }
                            this.currentUnit().applyItemEffects(entry[0]);
                            --entry[1];
                            if (entry[1] < 1) {
                                this.bag.removeElementAt(this.bagCursor - this.party.size());
                                if (this.bagCursor > 0) {
                                    --this.bagCursor;
                                }
                            }
                            break;
                        }
                        case 104: {
                            this.returnToTown();
                            --entry[1];
                            if (entry[1] < 1) {
                                this.bag.removeElementAt(this.bagCursor - this.party.size());
                                if (this.bagCursor > 0) {
                                    --this.bagCursor;
                                }
                            }
                            break;
                        }
                        default: {
                            GameCanvas.pendingDialog = 2;
                            return;
                        }
                    }
                }
            } else {
                if (this.commandCursor != 1) {
                    if (this.commandCursor == 2) {
                        // For gear this opens the gem screen (16); an item with use action 1 opens
                        // hotkey entry (14), and any other item raises dialog 16.
                        if (this.bagCursor < this.party.size()) {
                            this.menuState = 16;
                        } else {
                            int[] entry = (int[]) this.bag.elementAt(this.bagCursor - this.party.size());
                            if (GameMap.itemInfos[entry[0]].getUseAction(entry[0]) == 1) {
                                this.menuState = 14;
                            } else {
                                GameCanvas.pendingDialog = 16;
                            }
                        }
                        return;
                    }
                    this.menuState = 17;
                    return;
                }
                // Discarding gear resets the cursor to 0; discarding an item drops one from its
                // entry.
                if (this.bagCursor < this.party.size()) {
                    this.party.removeElementAt(this.bagCursor);
                    this.bagCursor = 0;
                } else if (this.bagCursor < this.party.size() + this.bag.size()) {
                    int[] entry = (int[]) this.bag.elementAt(this.bagCursor - this.party.size());
                    --entry[1];
                    if (entry[1] < 1) {
                        this.bag.removeElementAt(this.bagCursor - this.party.size());
                        if (this.bagCursor > 0) {
                            --this.bagCursor;
                        }
                    }
                }
            }
            this.menuState = 3;
            break;
        case 14:
            if (kv == 7) {
                this.menuState = 13;
                break;
            }
            if (kv >= 49 && kv <= 54) {
                final int[] entry = (int[]) this.bag.elementAt(this.bagCursor - this.party.size());
                // Item ids below 5 bind as kind 2 and the rest as kind 1; handleKey splits them at
                // the same id.
                if (entry[0] < 5) {
                    this.keyBindings[kv - 49][0] = 2;
                    this.keyBindings[kv - 49][1] = entry[0];
                } else {
                    this.keyBindings[kv - 49][0] = 1;
                    this.keyBindings[kv - 49][1] = entry[0];
                }
                this.menuState = 3;
                break;
            }
            // Any other key raises dialog 17 and stays in hotkey entry.
            GameCanvas.pendingDialog = 17;
            break;
        case 15:
            if (kv == 7) {
                this.menuState = 2;
                break;
            }
            if (kv == 5 && this.currentUnit().slots[slotOrder[rowStarts[slotColumn] + slotRow]] != null) {
                this.currentUnit().unequip(slotOrder[rowStarts[slotColumn] + slotRow], this.currentUnit().slots[slotOrder[rowStarts[slotColumn] + slotRow]]);
                this.menuState = 2;
            }
            break;
        case 16:
            this.handleItemKey(kv, 0);
            break;
        case 17:
            if (kv == 7) {
                this.menuState = 13;
            }
            break;
        default:
            break;
        }
    }

    void addKindCount(int source) {
        // source 0 (a kill) counts in kindCounts and raises the region's counter on every tenth;
        // any other source raises it at once. kind -1 changes nothing. Example: the 10th kill with
        // kind 0 resets kindCounts[0] to 0 and adds 1 to stats[11].
        if (this.kind == 0) {
            if (source == 0) {
                GameMap.kindCounts[this.kind]++;
                if (GameMap.kindCounts[this.kind] > 9) {
                    GameMap.kindCounts[this.kind] = 0;
                    GameMap.stats[11]++;
                }
            } else {
                GameMap.stats[11]++;
            }
        } else if (this.kind == 2) {
            if (source == 0) {
                GameMap.kindCounts[this.kind]++;
                if (GameMap.kindCounts[this.kind] > 9) {
                    GameMap.kindCounts[this.kind] = 0;
                    GameMap.stats[12]++;
                }
            } else {
                GameMap.stats[12]++;
            }
        } else if (this.kind == 1) {
            if (source == 0) {
                GameMap.kindCounts[this.kind]++;
                if (GameMap.kindCounts[this.kind] > 9) {
                    GameMap.kindCounts[this.kind] = 0;
                    GameMap.stats[13]++;
                }
            } else {
                GameMap.stats[13]++;
            }
        } else if (this.kind == 3) {
            if (source == 0) {
                GameMap.kindCounts[this.kind]++;
                if (GameMap.kindCounts[this.kind] > 9) {
                    GameMap.kindCounts[this.kind] = 0;
                    GameMap.stats[22]++;
                }
            } else {
                GameMap.stats[22]++;
            }
        }
    }

    public int getCurrentPoints() {
        // Example: on map 78 it returns stats[12]; maps not in regionCities give -1.
        for (int i = 0; i < this.regionCities.length; ++i) {
            if (this.mapId == this.regionCities[i]) {
                return GameMap.stats[11 + i];
            }
        }
        return -1;
    }

    // ===================================================================
    // Menu / UI containers
    // ===================================================================

    public void handleSkillKey(final int kv) {
        // Binds the selected skill to keys 1 to 6 when it is active and learned (level 0 or more).
        // The first other binding with the same id is cleared first, so a skill shows on one key.
        // Key 7 leaves and ends the event.
        if (kv == 7) {
            GameUtils.gameScreen = 0;
            this.endEvent();
        } else if (kv == 1) {
            if (this.skillCursor > 0) {
                --this.skillCursor;
                if (this.skillScroll > 0) {
                    --this.skillScroll;
                }
            }
        } else if (kv == 2) {
            if (this.skillCursor < this.currentUnit().activeSkills.size() - 1) {
                ++this.skillCursor;
                if (this.skillScroll + 6 <= this.skillCursor) {
                    ++this.skillScroll;
                }
            }
        } else if (kv >= 49 && kv <= 54) {
            final int[] entry = (int[]) this.currentUnit().activeSkills.elementAt(this.skillCursor);
            if (GameMap.skills[entry[0]].isActive() && entry[1] >= 0) {
                for (int i = 0; i < this.keyBindings.length; ++i) {
                    if (this.keyBindings[i][1] == entry[0]) {
                        this.keyBindings[i][1] = -1;
                        break;
                    }
                }
                this.keyBindings[kv - 49][0] = 0;
                this.keyBindings[kv - 49][1] = entry[0];
                return;
            }
        }
    }

    public void handleSkillLevelKey(final int kv) {
        // Scrolls like handleSkillKey; 5 trains the selected skill.
        if (kv == 7) {
            GameUtils.gameScreen = 0;
            this.endEvent();
        } else if (kv == 1) {
            if (this.skillCursor > 0) {
                --this.skillCursor;
                if (this.skillScroll > 0) {
                    --this.skillScroll;
                }
            }
        } else if (kv == 2) {
            if (this.skillCursor < this.currentUnit().activeSkills.size() - 1) {
                ++this.skillCursor;
                if (this.skillScroll + 6 <= this.skillCursor) {
                    ++this.skillScroll;
                }
            }
        } else if (kv == 5 || kv == 53) {
            this.currentUnit().trainSkill(this.skillCursor, true);
        }
    }

    public void handleSellKey(final int kv) {
        // Sells the entry under bagCursor for half its value scaled by priceRate(false) percent,
        // paid into stats[31]. Example: value 300 and rate 80 give 150 × 80 / 100 = 120. Items
        // with price 0 can't be sold, and gear moves the cursor back only when it was past the
        // last remaining gear.
        if (kv == 7) {
            GameUtils.gameScreen = 0;
        } else if (kv != 5 && kv != 53) {
            this.handleBagGridKey(kv);
        } else if (this.bagCursor < this.party.size()) {
            final Gear gear = (Gear) this.party.elementAt(this.bagCursor);
            this.currentUnit().stats[31] += gear.value / 2 * this.currentUnit().priceRate(false) / 100;
            this.party.removeElementAt(this.bagCursor);
            if (this.bagCursor > 0 && this.bagCursor >= this.party.size()) {
                --this.bagCursor;
            }
        } else if (this.bagCursor < this.party.size() + this.bag.size()) {
            final int[] entry = (int[]) this.bag.elementAt(this.bagCursor - this.party.size());
            if (GameMap.itemInfos[entry[0]].price > 0) {
                this.currentUnit().stats[31] += GameMap.itemInfos[entry[0]].price / 2 * this.currentUnit().priceRate(false) / 100;
                --entry[1];
                if (entry[1] < 1) {
                    this.bag.removeElementAt(this.bagCursor - this.party.size());
                    if (this.bagCursor > 0) {
                        --this.bagCursor;
                    }
                }
            }
        }
    }

    // ===================================================================
    // Draw helpers (UI panels)
    // ===================================================================

    public void drawRecordMenu(Graphics graphics) {
        // Draws the field, then the bookmark list with the selected row in red; empty bookmarks
        // (map -1) show a placeholder and the others their map name.
        this.paint(graphics);
        int x = 10;
        int y = 10;
        GameCanvas.drawFrame(graphics, x, y, 220, 180);
        int centerX = 120;
        y += 16;
        for (int i = 0; i < GameUtils.bookmarkCount; ++i) {
            if (i == this.bookmarkCursor) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(0);
            }
            if (this.bookmarks[i][0] < 0) {
                graphics.drawString("未記錄", centerX, y + i * GameUtils.lineHeight, 17);
            } else {
                graphics.drawString(this.mapNames[this.bookmarks[i][0]], centerX, y + i * GameUtils.lineHeight, 17);
            }
        }
        graphics.setColor(255);
        graphics.drawString("記錄：按１鍵", 20, y + 160 - 50, 0);
        graphics.drawString("傳送：按３鍵", 20, y + 160 - 30, 0);
    }

    public void handleBookmarkKey(final int kv) {
        // Key 1 (49) stores the current map and tile in the selected bookmark and key 3 (51) jumps
        // to it through enterMapAt if it is set. Up, down and '2', '8' move with wrap over
        // GameUtils.bookmarkCount entries.
        if (kv == 7) {
            GameUtils.gameScreen = 0;
        } else if (kv == 49) {
            this.bookmarks[this.bookmarkCursor][0] = this.mapId;
            this.bookmarks[this.bookmarkCursor][1] = this.currentUnit().tileY;
            this.bookmarks[this.bookmarkCursor][2] = this.currentUnit().tileX;
        } else if (kv == 51) {
            if (this.bookmarks[this.bookmarkCursor][0] >= 0) {
                this.enterMapAt(this.bookmarks[this.bookmarkCursor][0], this.bookmarks[this.bookmarkCursor][1], this.bookmarks[this.bookmarkCursor][2]);
            }
        } else if (kv == 2 || kv == 56) {
            ++this.bookmarkCursor;
            if (this.bookmarkCursor > GameUtils.bookmarkCount - 1) {
                this.bookmarkCursor = 0;
            }
        } else if (kv == 1 || kv == 50) {
            --this.bookmarkCursor;
            if (this.bookmarkCursor < 0) {
                this.bookmarkCursor = GameUtils.bookmarkCount - 1;
            }
        }
    }

    public void drawSellMenu(Graphics graphics) {
        // Draws the field, a frame and the bag grid used for selling.
        this.paint(graphics);
        final int x = 5;
        final int y = 10;
        GameCanvas.drawFrame(graphics, x, y, 220, 260);
        this.drawBag(graphics, x - 5, y);
    }

    // ===================================================================
    // Menu drawing
    // ===================================================================

    public void drawSkillHotkeyMenu(Graphics graphics) {
        paint(graphics);
        int x = 0;
        int y = 10;
        GameCanvas.drawFrame(graphics, x, y, 240, 260);
        // Mode 1 is the hotkey view of the skill list.
        drawSkillTree(graphics, x, y, 1);
    }

    public void drawSkillLevelMenu(Graphics graphics) {
        paint(graphics);
        if (this.upArrow == null) {
            this.upArrow = GameUtils.loadImage("uparr", 3);
        }
        int x = 0;
        int y = 10;
        GameCanvas.drawFrame(graphics, x, y, 240, 260);
        // Mode 2 shows upgrade arrows and the AP needed for the next level.
        drawSkillTree(graphics, x, y, 2);
    }

    public int countItem(final int itemId) {
        // Returns the count of the first bag entry with itemId, or 0 if there is none.
        int count = 0;
        for (int i = 0; i < this.bag.size(); ++i) {
            final int[] entry = (int[]) this.bag.elementAt(i);
            if (entry[0] == itemId) {
                count = entry[1];
                break;
            }
        }
        return count;
    }

    public int countItemsOfType(final int category) {
        // Sums the counts of every bag entry in the category.
        int count = 0;
        for (int i = 0; i < this.bag.size(); ++i) {
            final int[] entry = (int[]) this.bag.elementAt(i);
            if (GameMap.itemInfos[entry[0]].category == category) {
                count += entry[1];
            }
        }
        return count;
    }

    public void drawPotionShop(Graphics graphics) {
        // Page 0 lists the categories, greying those past GameUtils.shopMaxRow; page 1 lists the
        // chosen category's items, outlining the selected one and drawing its info and name below.
        this.paint(graphics);
        if (this.upArrow == null) {
            this.upArrow = GameUtils.loadImage("uparr", 3);
        }
        int x = 5;
        int y = 10;
        int rowHeight = 30;
        GameCanvas.drawFrame(graphics, x, y, 230, 300);
        int textX = 120 - GameUtils.smallFont.stringWidth(this.potionNames[0]) / 2;
        y += 20;
        switch (this.pageState) {
            case 0:
                for (int i = 0; i < this.potionNames.length; ++i) {
                    if (i > GameUtils.shopMaxRow) {
                        graphics.setColor(11184810);
                    } else {
                        if (this.rowCursor == i) {
                            GameUtils.drawOutlinedText(graphics, this.potionNames[i], 65280, 0, textX, y + i * rowHeight);
                            continue;
                        }
                        graphics.setColor(0);
                    }
                    graphics.drawString(this.potionNames[i], textX, y + i * rowHeight, 0);
                }
                break;
            case 1: {
                int step = 22;
                for (int i = 0; i < this.categoryStarts[this.rowCursor + 1] - this.categoryStarts[this.rowCursor]; ++i) {
                    graphics.setClip(0, 0, 240, 320);
                    GameMap.itemInfos[this.categoryStarts[this.rowCursor] + i].drawRow(graphics, textX, y + i * step);
                    if (this.itemCursor == i) {
                        graphics.setColor(16711680);
                        graphics.drawRect(20, y + i * step - 2, 200, GameUtils.lineHeight + 5);
                        GameMap.itemInfos[this.categoryStarts[this.rowCursor] + i].drawInfo(graphics, 20, 180);
                        graphics.setColor(255);
                        GameMap.itemInfos[this.categoryStarts[this.rowCursor] + i].drawName(graphics, 20, 270);
                    }
                }
                break;
            }
            default:
                break;
        }
        this.paintEffects(graphics);
    }

    public void handlePotionShopKey(final int kv) {
        // rowCursor wraps over 0 to shopMaxRow and itemCursor over the chosen category's size.
        // Example: category 3 spans ids 47 to 51, so itemCursor wraps at 5. Key 5 opens a category
        // or buys item categoryStarts[rowCursor] + itemCursor, and 7 goes back one page.
        switch (kv) {
            case 1:
            case 50:
                if (this.pageState == 0) {
                    --this.rowCursor;
                    if (this.rowCursor < 0) {
                        this.rowCursor = GameUtils.shopMaxRow;
                    }
                    break;
                }
                if (this.pageState == 1) {
                    --this.itemCursor;
                    if (this.itemCursor < 0) {
                        this.itemCursor = this.categoryStarts[this.rowCursor + 1] - this.categoryStarts[this.rowCursor] - 1;
                    }
                }
                break;
            case 2:
            case 56:
                if (this.pageState == 0) {
                    ++this.rowCursor;
                    if (this.rowCursor > GameUtils.shopMaxRow) {
                        this.rowCursor = 0;
                    }
                    break;
                }
                if (this.pageState == 1) {
                    ++this.itemCursor;
                    if (this.itemCursor >= this.categoryStarts[this.rowCursor + 1] - this.categoryStarts[this.rowCursor]) {
                        this.itemCursor = 0;
                    }
                }
                break;
            case 5:
            case 53:
                if (this.pageState == 0) {
                    this.pageState = 1;
                    this.itemCursor = 0;
                    break;
                }
                if (this.pageState == 1) {
                    GameMap.itemInfos[this.categoryStarts[this.rowCursor] + this.itemCursor].buy(this.categoryStarts[this.rowCursor] + this.itemCursor);
                }
                break;
            case 7:
                if (this.pageState == 0) {
                    GameUtils.gameScreen = 0;
                    break;
                }
                if (this.pageState == 1) {
                    this.pageState = 0;
                }
                break;
            default:
                break;
        }
    }

    public void drawQuestDetail(Graphics graphics) {
        // Shows the newest quest and, below it, the current mission's commands scrolled by
        // dialogScroll. drawCommands returns the scroll limit that handleConfirmKey reads, and two
        // key labels appear only for missions with positive progress.
        int x = 2;
        int y = 10;
        GameCanvas.drawFrame(graphics, x, y, 236, 300);

        x += 10;
        y += 20;

        ((QuestEntry) this.quests.elementAt(this.quests.size() - 1)).draw(graphics, x, y);

        final int listY = y + 80;
        final int h = 200;
        graphics.setColor(11246960);

        graphics.setClip(x, listY - GameUtils.lineHeight / 2, 240 - x * 2, h);
        graphics.drawRect(x, listY - GameUtils.lineHeight / 2, 240 - x * 2, h);

        GameCanvas.dialogValue = this.missions[this.missionIndex].drawCommands(graphics, x, listY - this.dialogScroll, h);
        if (this.missions[this.missionIndex].getProgress() > 0) {
            GameUtils.drawOutlinedText(graphics, "接受", 65280, 0, 0, 320 - GameUtils.lineHeight);
            GameUtils.drawOutlinedText(graphics, "拒絕", 16711680, 0, 240 - GameUtils.lineHeight * 2, 320 - GameUtils.lineHeight);
        }
    }

    /**
     * Returns true while the dialog stays open. Up and down scroll by one line within dialogValue.
     * Declining a quest with positive progress removes it and restores stats[progress] from
     * progressBackup.
     */
    public boolean handleConfirmKey(int key) {
        if (key != 1 && key != 50) {
            if (key != 2 && key != 56) {
                // Keys 5, 6 and 53 close the dialog and reset job tree 0's view; key 7 does the
                // same when progress is 0 or less.
                if (key != 6 && key != 5 && key != 53) {
                    if (key == 7) {
                        final int progress = this.missions[this.missionIndex].getProgress();
                        if (progress <= 0) {
                            this.jobTrees[0].resetView();
                            return false;
                        }
                        for (int k = 0; k < this.quests.size(); ++k) {
                            if (((QuestEntry) this.quests.elementAt(k)).kind == progress) {
                                this.quests.removeElementAt(k);
                                GameMap.stats[progress] = this.progressBackup;
                                return false;
                            }
                        }
                    }
                    return true;
                }
                this.jobTrees[0].resetView();
                return false;
            }
            if (this.dialogScroll < GameCanvas.dialogValue) {
                this.dialogScroll += GameUtils.lineHeight;
            }
            return true;
        }
        if (this.dialogScroll > 0) {
            this.dialogScroll -= GameUtils.lineHeight;
        }
        return true;
    }

    public void drawPreview(Graphics graphics, boolean drawBag) {
        // Shows the gear at bagCursor and remembers it in previewItem for handleItemKey; bagCursor
        // has to point into party.
        GameCanvas.drawFrame(graphics, 0, 0, 240, 318);

        Gear gear = (Gear) this.party.elementAt(this.bagCursor);
        this.previewItem = gear;
        gear.drawCard(GameMap.itemIcons, graphics, 25, 35);
        gear.drawSummary(graphics, 45, 15, this.currentUnit().stats[46]);
        graphics.setClip(0, 0, 240, 320);
        gear.drawHoles(graphics, 20, 65);
        if (drawBag) {
            drawGemList(graphics, 130);
        }
    }

    public void drawGemList(Graphics graphics, int yOffset) {
        // Lists bag entries of category 10, six rows from scrollRow, shading the selected row and
        // storing its id in selectedBagId. rowCount becomes the number of such entries and a
        // selection past the end is pulled back.
        int gemRow = 0;
        for (int i = 0; i < this.bag.size(); i++) {
            int[] entry = (int[]) this.bag.elementAt(i);
            if (GameMap.itemInfos[entry[0]].category == 10) {
                if (gemRow >= this.scrollRow && gemRow <= 5 + this.scrollRow) {
                    if (this.selectedRow == gemRow) {
                        this.selectedBagId = entry[0];
                        graphics.setColor(4521796);
                    } else {
                        graphics.setColor(11184810);
                    }
                    graphics.fillRect(20, 2 + yOffset + (gemRow - this.scrollRow) * GameUtils.lineHeight, 200, GameUtils.lineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(20, 2 + yOffset + (gemRow - this.scrollRow) * GameUtils.lineHeight, 200, GameUtils.lineHeight);
                    graphics.drawString(new StringBuffer().append(GameMap.itemInfos[entry[0]].name).append(" x").append(entry[1]).toString(), 120, yOffset + 4 + (gemRow - this.scrollRow) * GameUtils.lineHeight, 17);
                }
                gemRow++;
            }
        }
        this.rowCount = gemRow;
        if (this.selectedRow >= this.rowCount) {
            this.selectedRow = this.rowCount - 1;
            if (this.selectedRow > 5) this.scrollRow--;
        }
        GameMap.itemInfos[this.selectedBagId].drawName(graphics, 20, 250);
    }

    public void handleItemKey(int key, int mode) {
        // Key 7 returns to the command box. Up and down move selectedRow, scrollRow follows past
        // row 5, and both ends wrap. Key 5 in mode 0 attaches one selected gem to previewItem and
        // consumes it when attachGem succeeds.
        if (key == 7) {
            this.menuState = 13;
        } else if (key != 1 && key != 50) {
            if (key != 2 && key != 56) {
                if ((key == 5 || key == 53) && mode == 0) {
                    if (this.countItem(this.selectedBagId) < 1) {
                        return;
                    }
                    if (this.previewItem.attachGem(this.selectedBagId)) {
                        this.addItem(this.selectedBagId, -1, false);
                    }
                }
            } else {
                ++this.selectedRow;
                if (this.selectedRow > 5) {
                    ++this.scrollRow;
                }
                if (this.selectedRow > this.rowCount - 1) {
                    this.scrollRow = 0;
                    this.selectedRow = 0;
                }
            }
        } else {
            --this.selectedRow;
            if (this.selectedRow > 5) {
                --this.scrollRow;
            } else {
                this.scrollRow = 0;
            }
            // Wrapping up to the last row scrolls so the last six rows show. Example: 9 gems give
            // scrollRow 3 and selectedRow 8.
            if (this.selectedRow < 0) {
                if (this.rowCount <= 5) {
                    this.scrollRow = 0;
                } else {
                    this.scrollRow = this.rowCount - 5 - 1;
                }
                this.selectedRow = this.rowCount - 1;
            }
        }
    }

    boolean storeItem(int[] item) {
        // Moves the bag entry at bagCursor into storedItems, up to 25, else dialog 41. Callers
        // pass the entry at bagCursor, since that is the index removed from bag.
        if (this.storedItems.size() < 25) {
            this.storedItems.addElement(item);
            this.bag.removeElementAt(this.bagCursor - this.party.size());
            if (this.bagCursor > 0) {
                --this.bagCursor;
            }
            return true;
        }
        GameCanvas.pendingDialog = 41;
        return false;
    }

    void unstoreItem(int[] item) {
        // Moves the stored entry at storedItemCursor back into bag when under the 75 limit, else
        // dialog 40; the array is appended as is.
        if (this.bag.size() + this.party.size() < 75) {
            this.bag.addElement(item);
            this.storedItems.removeElementAt(this.storedItemCursor);
            if (this.storedItemCursor > 0) {
                --this.storedItemCursor;
            }
            return;
        }
        GameCanvas.pendingDialog = 40;
    }

    void storeGear(Gear gear) {
        // Moves the gear at bagCursor into storage, up to 25, else dialog 42.
        if (this.storage.size() < 25) {
            this.storage.addElement(gear);
            this.party.removeElementAt(this.bagCursor);
            if (this.bagCursor > 0) {
                --this.bagCursor;
            }
        } else {
            GameCanvas.pendingDialog = 42;
        }
    }

    void retrieveGear(Gear gear) {
        // Moves the gear at storageCursor back into party when under the 75 limit, else dialog 40.
        if (this.bag.size() + this.party.size() < 75) {
            this.party.addElement(gear);
            this.storage.removeElementAt(this.storageCursor);
            if (this.storageCursor > 0) {
                --this.storageCursor;
            }
            return;
        }
        GameCanvas.pendingDialog = 40;
    }

    public Gear selectedItem() {
        // Valid only while bagCursor points into party.
        return (Gear) this.party.elementAt(this.bagCursor);
    }

    public void drawMainMenu(Graphics graphics) {
        // Draws the field, the top bar except during hotkey entry (state 14), a frame for any
        // sub-page, and the page for menuState.
        this.paint(graphics);

        if (this.dialogOpen) {
            return;
        }
        if (this.menuState != 14) {
            drawTopBar(graphics);
        }
        int x = -4;
        int y = 2;

        if (this.menuState != 0) {
            GameCanvas.drawFrame(graphics, x, y, 248, 270);
        }
        switch (this.menuState) {
            case 1: {
                y += 10;
                x += 12;
                graphics.drawString(new StringBuffer().append(GameUtils.STAT_NAMES[20])
                        .append(":").append(this.currentUnit().stats[20])
                        .append("  ").append(GameUtils.playerName)
                        .append("(").append(GameMap.textInfos[this.currentUnit().stats[46]].label).append(")").toString(), x, y + 10, 0);
                graphics.drawString(new StringBuffer().append(GameUtils.STAT_NAMES[17]).append(":").append(this.currentUnit().stats[17])
                        .append(" / ").append(this.currentUnit().stats[28]).toString(), x, y + 30, 0);
                graphics.drawString(new StringBuffer().append(GameUtils.STAT_NAMES[18]).append(":").append(this.currentUnit().stats[18])
                        .append(" / ").append(this.currentUnit().stats[29]).toString(), x + 110, y + 30, 0);
                graphics.drawString(new StringBuffer().append(GameUtils.STAT_NAMES[0]).append(":").append(this.currentUnit().stats[0])
                        .toString(), x, y + 50, 0);
                graphics.fillRect(x, y + 70, 80, 5);
                graphics.setColor(13889800);
                // The experience bar is 78 pixels when stats[0] reaches expToNextLevel and is
                // capped there. Example: 150 of 600 gives 19.
                int barWidth = this.currentUnit().stats[0] * 78 / this.currentUnit().expToNextLevel();
                if (barWidth > 78) {
                    barWidth = 78;
                }
                graphics.fillRect(x + 1, y + 71, barWidth, 3);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append(GameUtils.STAT_NAMES[1]).append(":").append(this.currentUnit().stats[1])
                        .toString(), x + 110, y + 50, 0);
                graphics.drawString(new StringBuffer().append(GameUtils.STAT_NAMES[45]).append(":").append(this.currentUnit().stats[45])
                        .toString(), x, y + 90, 0);
                for (int k = 0; k < this.statIndices.length; ++k) {
                    graphics.drawString(new StringBuffer().append(GameUtils.STAT_NAMES[this.statIndices[k]]).append(" ").append(this.currentUnit().stats[this.statIndices[k]])
                            .toString(), x + 110, y + 70 + k * 20, 0);
                }
                for (int l = 0; l < GameUtils.ATTRIBUTE_NAMES.length; ++l) {
                    graphics.drawString(new StringBuffer().append(GameUtils.ATTRIBUTE_NAMES[l]).append(this.currentUnit().attributes[l]).append("(")
                            .append(this.currentUnit().attributeCost(l)).append(")")
                            .toString(), x, y + 110 + l * 20, 0);
                    graphics.setClip(x + 90, y + 112 + l * 20, 13, 13);
                    // The upArrow frame shows whether stats[45] covers the attribute's cost.
                    if (this.currentUnit().stats[45] >= this.currentUnit().attributeCost(l)) {
                        graphics.drawImage(this.upArrow, x + 90, y + 112 + l * 20, 0);
                    } else {
                        graphics.drawImage(this.upArrow, x + 90, y + 112 + l * 20 - 13, 0);
                    }
                    graphics.setClip(0, 0, 240, 320);
                }
                graphics.setColor(16711680);
                graphics.drawRect(x + 89, y + 111 + this.attrCursor * 20, 14, 14);
                break;
            }

            case 2:
            case 15: {
                x += 40;
                y += 30;
                int index = 0;
                // index walks the grid column by column, matching rowStarts and slotOrder.
                for (int col = 0; col < this.slotRects.length; ++col) {
                    for (int row = 0; row < this.slotRects[col].length; row++, index++) {
                        graphics.setColor(11246960);
                        graphics.fillRect(x + this.slotRects[col][row][0], y + this.slotRects[col][row][1], this.slotRects[col][row][2], this.slotRects[col][row][3]);
                        graphics.setColor(0);
                        graphics.drawRect(x + this.slotRects[col][row][0], y + this.slotRects[col][row][1], this.slotRects[col][row][2], this.slotRects[col][row][3]);
                        if (this.rowStarts[this.slotColumn] + this.slotRow == index) {
                            graphics.setColor(255);
                            graphics.drawRect(x + this.slotRects[col][row][0], y + this.slotRects[col][row][1], this.slotRects[col][row][2], this.slotRects[col][row][3]);
                        }

                        if (this.currentUnit().slots[this.slotOrder[index]] != null) {
                            this.currentUnit().slots[this.slotOrder[index]].drawCard(GameMap.itemIcons, graphics, x + this.slotRects[col][row][0] + this.slotRects[col][row][2] / 2,
                                    y + this.slotRects[col][row][1] + this.slotRects[col][row][3] / 2);
                        } else {
                            graphics.setColor(0);
                            // The last cell of column 2 shows a fixed label instead of its
                            // EQUIPMENT_NAMES entry.
                            if (col == 2 && row == this.slotRects[col].length - 1) {
                                graphics.drawString("武器", x + this.slotRects[col][row][0] + this.slotRects[col][row][2] / 2, y + this.slotRects[col][row][1] + this.slotRects[col][row][3] / 2, 17);
                            } else {
                                graphics.drawString(GameUtils.EQUIPMENT_NAMES[this.slotOrder[index]], x + this.slotRects[col][row][0] + this.slotRects[col][row][2] / 2,
                                        y + this.slotRects[col][row][1] + this.slotRects[col][row][3] / 2, 17);
                            }
                        }
                    }
                }
                // A summary of the selected slot's gear goes below the grid.
                if (this.currentUnit().slots[this.slotOrder[this.rowStarts[this.slotColumn] + this.slotRow]] != null) {
                    this.currentUnit().slots[this.slotOrder[this.rowStarts[this.slotColumn] + this.slotRow]].drawSummary(graphics, x,
                            y + this.slotRects[2][1][3] + this.slotRects[2][1][1] + GameUtils.lineHeight, this.currentUnit().stats[46]);
                }
                if (this.menuState == 15) {
                    int boxWidth = GameUtils.lineHeight * 4;
                    int boxLeft = 120 - boxWidth / 2;
                    int boxTop = 106;
                    GameCanvas.drawFrame(graphics, boxLeft, boxTop, boxWidth, (this.equipCommands.length + 2) * GameUtils.lineHeight);
                    for (int l = 0; l < this.equipCommands.length; ++l) {
                        if (l == this.commandCursor) {
                            graphics.setColor(16711680);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawString(this.equipCommands[l], boxLeft + boxWidth / 2, boxTop + GameUtils.lineHeight * (l + 1), 17);
                    }
                }
                break;
            }

            case 3:
            case 13:
            case 14:
            case 16: {
                this.drawBag(graphics, x, y);
                break;
            }

            case 4: {
                this.drawSkillTree(graphics, x, y, 0);
                break;
            }

            case 5: {
                x += 10;
                y += 20;
                int shown = 0;
                for (int l = 0; l < this.quests.size(); ++l) {
                    final int rowY = y + this.listOffset + l * QUEST_ROW_HEIGHT;
                    // Only rows inside the screen are drawn, three at most.
                    if (rowY > 0 && rowY < 320 && shown < 3) {
                        ((QuestEntry) this.quests.elementAt(l)).draw(graphics, x, rowY);
                        ++shown;
                    }
                }
                break;
            }

            case 6: {
                for (int l = 0; l < GameMap.optionLabels.length; ++l) {
                    if (l == this.optionCursor) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(0);
                    }
                    String s = "";
                    // Entries 1 to 3 get a suffix for music, sound and battle log state.
                    if (l >= 1 && l <= 3) {
                        s = "關";
                        if (l == 1 && this.canvas.musicEnabled == 1) {
                            s = "開";
                        } else if (l == 2 && this.canvas.soundEnabled == 1) {
                            s = "開";
                        } else if (l == 3 && GameUtils.showBattleLog) {
                            s = "開";
                        }
                    }
                    graphics.drawString(new StringBuffer().append(GameMap.optionLabels[l]).append(s).toString(), 120, y + 50 + l * GameUtils.lineHeight, 17);
                }
                if (this.confirming) {
                    GameCanvas.drawMessage(graphics, this.canvas.getMusicLabel());
                }
                break;
            }

            case 17: {
                this.drawBag(graphics, x, y);
                GameCanvas.drawFrame(graphics, 5, 10, 230, 300);
                if (this.bagCursor < this.party.size()) {
                    this.selectedItem().drawDetailPanel(graphics, 25, 30, this.currentUnit().stats[46]);
                    break;
                }
                // Items show their info details; gear above uses its own detail panel.
                final int[] entry = (int[]) this.bag.elementAt(this.bagCursor - this.party.size());
                GameMap.itemInfos[entry[0]].drawDetails(graphics, 25, 30);
                break;
            }

            default:
                break;
        }
    }

    // ===================================================================
    // Storage
    // ===================================================================

    public void handleStorageKey(final int kv) {
        // Key 6 cycles tabs 0, 1, 2. On tab 0 the bag grid moves and 5 stores the gear or item
        // under bagCursor; on tabs 1 and 2 the storage grid moves and 5 takes the selected entry
        // back.
        if (kv == 7) {
            GameUtils.gameScreen = 0;
            return;
        }
        if (kv == 6) {
            ++this.storageTab;
            if (this.storageTab > this.storageTabs.length - 1) {
                this.storageTab = 0;
            }
            return;
        }
        if (this.storageTab == 0) {
            if (kv != 5 && kv != 53) {
                if (kv == 4) {
                    if (this.bagCursor < this.party.size() + this.bag.size() - 1) {
                        this.bagCursor++;
                        this.bagPage = this.bagCursor / 25;
                    }
                } else if (kv == 3) {
                    if (this.bagCursor > 0) {
                        this.bagCursor--;
                        this.bagPage = this.bagCursor / 25;
                    }
                } else if (kv == 1) {
                    if (this.bagCursor >= 5) {
                        this.bagCursor -= 5;
                        this.bagPage = this.bagCursor / 25;
                    }
                } else if (kv == 2 && this.bagCursor < this.party.size() + this.bag.size() - 5) {
                    this.bagCursor += 5;
                    this.bagPage = this.bagCursor / 25;
                }
            } else if (this.bagCursor < this.party.size()) {
                this.storeGear((Gear) this.party.elementAt(this.bagCursor));
            } else if (this.bagCursor < this.party.size() + this.bag.size()) {
                this.storeItem((int[]) this.bag.elementAt(this.bagCursor - this.party.size()));
            }
        } else if (kv != 5 && kv != 53) {
            if (kv == 4) {
                if (this.storageTab == 2) {
                    if (this.storageCursor < this.storage.size() - 1) {
                        ++this.storageCursor;
                    }
                } else if (this.storedItemCursor < this.storedItems.size() - 1) {
                    ++this.storedItemCursor;
                }
            } else if (kv == 3) {
                if (this.storageTab == 2) {
                    if (this.storageCursor > 0) {
                        --this.storageCursor;
                    }
                } else if (this.storedItemCursor > 0) {
                    --this.storedItemCursor;
                }
            } else if (kv == 1) {
                if (this.storageTab == 2) {
                    if (this.storageCursor >= 5) {
                        this.storageCursor -= 5;
                    }
                } else if (this.storedItemCursor >= 5) {
                    this.storedItemCursor -= 5;
                }
            } else if (kv == 2) {
                if (this.storageTab == 2) {
                    if (this.storageCursor < this.storage.size() - 5) {
                        this.storageCursor += 5;
                    }
                } else if (this.storedItemCursor < this.storedItems.size() - 5) {
                    this.storedItemCursor += 5;
                }
            }
        } else if (this.storageTab == 2) {
            if (this.storageCursor < this.storage.size()) {
                this.retrieveGear((Gear) this.storage.elementAt(this.storageCursor));
            }
        } else if (this.storageTab == 1 && this.storedItemCursor < this.storedItems.size()) {
            this.unstoreItem((int[]) this.storedItems.elementAt(this.storedItemCursor));
        }
    }

    public void drawStorage(Graphics graphics) {
        // Tab 0 shows the bag; tabs 1 and 2 draw a 5×5 grid of stored items with counts or stored
        // gear, and a summary of the selection below.
        this.paint(graphics);
        final int x = 0;
        final int y = 10;
        GameCanvas.drawFrame(graphics, x, y, 240, 260);
        GameUtils.drawOutlinedText(graphics, "切換", 0, -1, 10, 320 - GameUtils.lineHeight);
        GameUtils.drawOutlinedText(graphics, this.exitLabel, 0, -1, 230 - GameUtils.smallFont.stringWidth(this.exitLabel), 320 - GameUtils.lineHeight);
        if (this.storageTab == 0) {
            this.drawBag(graphics, x, y);
            return;
        }
        GameUtils.drawAnchoredOutlinedText(graphics, this.storageTabs[this.storageTab], 65280, 0, 120, y, 17);
        final int left = x + 28;
        final int top = y + 20;
        final int cellSize = 34;
        final int cellStep = 37;
        graphics.setColor(11246960);
        int index = 0;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j, ++index) {
                graphics.setClip(left + j * cellStep, top + i % 5 * cellStep, cellSize, cellSize);
                graphics.fillRect(left + j * cellStep, top + i % 5 * cellStep, cellSize, cellSize);
                if (this.storageTab == 2) {
                    if (index < this.storage.size()) {
                        ((Gear) this.storage.elementAt(index)).drawCard(GameMap.itemIcons, graphics, left + j * cellStep + cellSize / 2, top + i * cellStep + cellSize / 2);
                    }
                } else if (this.storageTab == 1 && index < this.storedItems.size()) {
                    final int[] entry = (int[]) this.storedItems.elementAt(index);
                    GameMap.itemInfos[entry[0]].drawIcon(GameMap.itemIcons, entry[1], graphics, left + j * cellStep + cellSize / 2, top + i * cellStep + cellSize / 2);
                    graphics.setColor(-1);
                    GameUtils.drawAnchoredOutlinedText(graphics, String.valueOf(entry[1]), 65280, 0, left + j * cellStep, top + i * cellStep + cellSize / 2, 0);
                    graphics.setColor(11246960);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (this.storageTab == 2) {
            if (this.storageCursor < this.storage.size()) {
                graphics.setColor(255);
                // Cursor cell is column index % 5 and row index / 5. Example: index 12 is column
                // 2, row 2.
                graphics.drawRect(left + this.storageCursor % 5 * cellStep, top + this.storageCursor / 5 * cellStep, cellSize, cellSize);
                graphics.setColor(11246960);
                ((Gear) this.storage.elementAt(this.storageCursor)).drawSummary(graphics, left, top + 5 * cellStep, this.currentUnit().stats[46]);
            }
        } else if (this.storageTab == 1 && this.storedItemCursor < this.storedItems.size()) {
            graphics.setColor(255);
            graphics.drawRect(left + this.storedItemCursor % 5 * cellStep, top + this.storedItemCursor / 5 * cellStep, cellSize, cellSize);
            graphics.setColor(11246960);
            final int[] entry = (int[]) this.storedItems.elementAt(this.storedItemCursor);
            GameMap.itemInfos[entry[0]].drawName(graphics, left, top + 5 * cellStep);
        }
    }

    // ===================================================================
    // Bag
    // ===================================================================

    public void drawBag(Graphics graphics, int x, int y) {
        // The title shows page bagPage + 1 of 3.
        GameUtils.drawAnchoredOutlinedText(graphics, "背包" + (this.bagPage + 1) + "/" + 3 + "頁", 65280, 0, 120, y, 17);

        // item grid, 25 cells per page
        final int left = x + 28;
        final int top = y + 20;
        final int cellSize = 34;
        final int cellStep = 37;
        graphics.setColor(11246960);
        // 15 rows of 5 cover the 75-cell limit, and only cells on bagPage are drawn, shifted up by
        // bagPage × 5 rows. Example: index 30 is on page 1 and drawn in grid row 1, column 0.
        for (int i = 0, index = 0; i < 15; ++i) {
            for (int j = 0; j < 5; ++j, ++index) {
                if (index / 25 != this.bagPage) {
                    continue;
                }
                graphics.setClip(left + j * cellStep, top + (i % 5) * cellStep, cellSize, cellSize);
                graphics.setColor(11246960);
                graphics.fillRect(left + j * cellStep, top + i % 5 * cellStep, cellSize, cellSize);

                graphics.setColor(0);
                graphics.drawRect(left + j * cellStep, top + i % 5 * cellStep, cellSize, cellSize);
                if (this.bagCursor == index) {
                    // The cursor cell gets a coloured fill before its icon is drawn.
                    graphics.setColor(14678279);
                    graphics.fillRect(left + this.bagCursor % 5 * cellStep, top + this.bagCursor / 5 * cellStep - this.bagPage * 5 * cellStep, cellSize, cellSize);
                }

                if (index < this.party.size()) {
                    ((Gear) this.party.elementAt(index)).drawCard(GameMap.itemIcons, graphics, left + j * cellStep + cellSize / 2, top + i * cellStep + cellSize / 2 - this.bagPage * 5 * cellStep);
                } else if (index < this.party.size() + this.bag.size()) {
                    final int[] entry = (int[]) this.bag.elementAt(index - this.party.size());
                    GameMap.itemInfos[entry[0]].drawIcon(GameMap.itemIcons, entry[1], graphics, left + j * cellStep + cellSize / 2, top + i * cellStep + cellSize / 2 - this.bagPage * 5 * cellStep);
                    graphics.setColor(-1);
                    GameUtils.drawAnchoredOutlinedText(graphics, String.valueOf(entry[1]), 65280, 0, left + j * cellStep, top + i * cellStep + cellSize / 2 - this.bagPage * 5 * cellStep, 0);
                }
                graphics.setColor(11246960);
            }
        }

        graphics.setClip(0, 0, 240, 320);
        if (this.bagCursor < this.party.size() + this.bag.size()) {
            graphics.setColor(255);
            graphics.drawRect(left + this.bagCursor % 5 * cellStep, top + this.bagCursor / 5 * cellStep - this.bagPage * 5 * cellStep, cellSize, cellSize);
            graphics.setColor(11246960);
            if (this.bagCursor < this.party.size()) {
                ((Gear) this.party.elementAt(this.bagCursor)).drawSummary(graphics, left - 10, top + 5 * cellStep, this.currentUnit().stats[46]);
            } else {
                final int[] entry = (int[]) this.bag.elementAt(this.bagCursor - this.party.size());
                GameMap.itemInfos[entry[0]].drawName(graphics, left - 10, top + 5 * cellStep);
            }
        }
        final int boxWidth = GameUtils.lineHeight * 6;
        // In the command box the third entry shows a gem label instead of the hotkey command when
        // the cursor is on gear.
        if (this.menuState == 13) {
            final int boxLeft = 120 - boxWidth / 2;
            final int boxTop = 106;
            GameCanvas.drawFrame(graphics, boxLeft, boxTop, boxWidth, (this.commandNames.length + 2) * GameUtils.lineHeight);
            for (int k = 0; k < this.commandNames.length; ++k) {
                if (k == this.commandCursor) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                if (k == 2 && this.bagCursor < this.party.size()) {
                    graphics.drawString("嵌入八卦石", boxLeft + boxWidth / 2, boxTop + GameUtils.lineHeight * (k + 1), 17);
                } else {
                    graphics.drawString(this.commandNames[k], boxLeft + boxWidth / 2, boxTop + GameUtils.lineHeight * (k + 1), 17);
                }
            }
        } else if (this.menuState == 14) {
            // Hotkey entry shows a prompt and the bottom bar with current bindings.
            graphics.setClip(0, 0, 240, 320);
            GameCanvas.drawMessage(graphics, "請輸入1~6鍵");
            drawBottomMenu(graphics, 1);
        } else if (this.menuState == 16) {
            drawPreview(graphics, true);
        }
    }

    // ===================================================================
    // Draw sub-screens
    // ===================================================================

    void drawSkillTree(final Graphics graphics, int x, int y, final int mode) {
        // Lists up to six skills from skillScroll, 30 pixels apart. Mode 1 shows each skill's
        // bound key or a status label; modes 0 and 2 show an upgrade arrow when canLevelUp allows
        // it with stats[1], and mode 2 adds the AP needed. The details of the skill at skillCursor
        // are drawn under the list, so activeSkills must not be empty.
        final int rowHeight = 30;
        int index = this.skillScroll;
        for (int i = 0; index < this.currentUnit().activeSkills.size() && i < 6; ++index, ++i) {
            final int[] entry = (int[]) this.currentUnit().activeSkills.elementAt(index);
            GameMap.skills[entry[0]].drawIcon(GameMap.skillIcons, graphics, x + 30, -this.skillScroll * rowHeight + y + 30 + index * rowHeight);
            if (mode != 0 && mode != 2) {
                // hotkey assignment view
                graphics.setColor(0);
                final int[] bound = (int[]) this.currentUnit().activeSkills.elementAt(index);
                for (int j = 0; j < this.keyBindings.length; ++j) {
                    if (this.keyBindings[j][0] == 0 && bound[0] == this.keyBindings[j][1]) {
                        graphics.drawString(new StringBuffer().append("<鍵").append(j + 1).append(">").toString(), x + 50, -this.skillScroll * rowHeight + y + 22 + index * rowHeight, 0);
                        break;
                    }
                    // With no matching key after the last binding, a label marks a passive skill
                    // (not isActive), an unlearned one (level below 0) or one without a key.
                    if (j == this.keyBindings.length - 1) {
                        if (!GameMap.skills[bound[0]].isActive()) {
                            graphics.drawString("被動", x + 50, -this.skillScroll * rowHeight + y + 22 + index * rowHeight, 0);
                        } else if (bound[1] < 0) {
                            graphics.drawString("未學", x + 50, -this.skillScroll * rowHeight + y + 22 + index * rowHeight, 0);
                        } else {
                            graphics.drawString("<無>", x + 50, -this.skillScroll * rowHeight + y + 22 + index * rowHeight, 0);
                        }
                    }
                }
                GameMap.skills[entry[0]].drawName(graphics, entry[1], x + 90, -this.skillScroll * rowHeight + y + 20 + index * rowHeight, true);
                graphics.setColor(16711680);
                graphics.drawRect(x + 45, -this.skillScroll * rowHeight + y + 21 + this.skillCursor * rowHeight, GameUtils.lineHeight * 2, GameUtils.lineHeight);
                GameCanvas.drawTextBox(graphics, "請分配快捷鍵1~6", 290);
            } else {
                graphics.setClip(x + 50, -this.skillScroll * rowHeight + y + 24 + index * rowHeight, 13, 13);
                if (GameMap.skills[entry[0]].canLevelUp(entry[1], this.currentUnit().stats[1])) {
                    graphics.drawImage(this.upArrow, x + 50, -this.skillScroll * rowHeight + y + 24 + index * rowHeight, 0);
                } else {
                    graphics.drawImage(this.upArrow, x + 50, -this.skillScroll * rowHeight + y + 24 + index * rowHeight - 13, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                GameMap.skills[entry[0]].drawName(graphics, entry[1], x + 70, -this.skillScroll * rowHeight + y + 20 + index * rowHeight, true);
                graphics.setColor(16711680);
                graphics.drawRect(x + 49, -this.skillScroll * rowHeight + y + 23 + this.skillCursor * rowHeight, 14, 14);
                if (this.skillCursor == index) {
                    final int nextThreshold = GameMap.skills[entry[0]].getNextThreshold(entry[1]);
                    if (mode == 2) {
                        if (nextThreshold >= 0) {
                            // The next level is shown as entry[1] + 2.
                            GameCanvas.drawTextBox(graphics, new StringBuffer().append("學習LV").append(entry[1] + 2).append("需要").append(nextThreshold)
                                    .append("AP  現有").append(this.currentUnit().stats[1]).append("AP").toString(), 290);
                        } else {
                            GameCanvas.drawTextBox(graphics, "已滿級", 290);
                        }
                    }
                }
                if (mode == 0) {
                    GameCanvas.drawTextBox(graphics, "請找技能導師學習和配置技能", 290);
                }
            }
        }
        final int[] selected = (int[]) this.currentUnit().activeSkills.elementAt(this.skillCursor);
        GameMap.skills[selected[0]].drawDetail(graphics, selected[1], x + 20, y + 20 + 6 * rowHeight);
    }

    void drawExtra(final Graphics graphics) {
    }

    void drawTable(final Graphics graphics, final int x, final int y, final String title, final String[][] rows, final int first, final int count) {
    }

    void drawDialogText(Graphics graphics, int lineWidth, int maxChars, String sides, String text, int row) {
        // Draws inside a clip from x 15 to 225. When sides plus text are longer than half of
        // charsPerLine minus 4, the text scrolls left one pixel per call and restarts at 240 once
        // it has moved past its full width. Nothing is drawn when lineWidth is 0 or less.
        if (lineWidth > 0) {
            graphics.setClip(15, 0, 210, 320);
            // long lines scroll to the left
            if (sides.length() + text.length() > GameUtils.charsPerLine / 2 - 4) {
                GameUtils.drawAnchoredOutlinedText(graphics, text, 0, 16777215, 20 + this.textOffset, row, 0);
                --this.textOffset;
                if (-this.textOffset > (sides.length() + text.length()) * GameUtils.charWidth) {
                    this.textOffset = 240;
                }
            } else {
                GameUtils.drawAnchoredOutlinedText(graphics, text, 0, 16777215, 20, row, 0);
            }
        }
    }

    public void drawPanel(Graphics graphics) {
    }

    void selectEntry(int index) {
    }

    void setRegion(int x, int y, int w, int h) {
    }

    void resetPanel() {
    }

    public void drawLegend(final Graphics graphics) {
    }

    public void clearMapId() {
        this.mapId = -1;
    }

    public void drawTopBar(Graphics graphics) {
        // Images load on first use. During a slide slideX moves between 220 and 0, and after a
        // slide-out gameScreen returns to 0. The bar is one image plus its mirror (transform 2)
        // for the right half, and the six icons are 33 pixels apart.
        if (this.menuIcons == null) {
            this.menuIcons = GameUtils.loadImage("sicon", 3);
            this.barImage = GameUtils.loadImage("bar", 3);
            this.barTabImage = GameUtils.loadImage("sbart", 3);
        }
        int x = this.slideX + 240 - 220 - 15;
        int y = 320 - this.barImage.getHeight();
        if (System.currentTimeMillis() - this.slideStartTime < 1000L) {
            // Example: 500 ms into the slide gives 110.
            this.slideX = (int) (220L * (System.currentTimeMillis() - this.slideStartTime) / 1000L);
            if (this.slidingIn) {
                this.slideX = 220 - this.slideX;
            }
        } else if (!this.slidingIn) {
            GameUtils.gameScreen = 0;
        }
        graphics.drawImage(this.barTabImage, x, y + 5, 0);
        graphics.drawImage(this.barImage, x + 15, y, 0);
        graphics.drawRegion(this.barImage, 0, 0, 110, this.barImage.getHeight(), 2, x + 15 + 110, y, 0);
        x += 32;
        int iconSize = 20;
        y += 17;
        for (int i = 0; i < 6; ++i) {
            graphics.setClip(x + i * 33, y, iconSize, iconSize);
            graphics.drawImage(this.menuIcons, x + i * 33 - i * iconSize, this.topCursor == i ? y - iconSize : y, 0);
        }
    }

    void slideSkillBar(boolean show) {
        // Ignored while the top-bar menu (gameScreen 2) is open. Showing sets skillBarShown at
        // once; hiding only starts the slide, and drawBottomMenu clears the flag when it ends.
        if (GameUtils.gameScreen == 2) {
            return;
        }
        if (show) {
            this.skillBarShown = true;
            this.slidingIn = true;
            this.slideStartTime = System.currentTimeMillis();
        } else {
            this.slidingIn = false;
            this.slideStartTime = System.currentTimeMillis();
        }
    }

    public void drawBottomMenu(Graphics graphics, int style) {
        // With the hotkey bar hidden, two corner tabs and key hints are drawn unless dialog 12 is
        // pending. Otherwise the bar slides over one second (style 0) or sits at x 0 (other
        // styles) and shows the six bindings: skills by id, items only while the bag holds them,
        // with their count.
        if (this.barImage == null) {
            this.barImage = GameUtils.loadImage("bar", 3);
            this.barTabImage = GameUtils.loadImage("sbart", 3);
        }
        if (!this.skillBarShown && style != 1) {
            if (GameCanvas.pendingDialog != 12) {
                graphics.drawRegion(this.barTabImage, 0, 0, this.barTabImage.getWidth(), this.barTabImage.getHeight(), 2, 0, 320 - this.barTabImage.getHeight(), 0);
                graphics.drawImage(this.barTabImage, 240 - this.barTabImage.getWidth(), 320 - this.barTabImage.getHeight(), 0);
                GameUtils.drawOutlinedText(graphics, "７鍵", 0, -1, 0, 320 - GameUtils.lineHeight);
                GameUtils.drawOutlinedText(graphics, "９鍵", 0, -1, 240 - GameUtils.smallFont.stringWidth("９鍵"), 320 - GameUtils.lineHeight);
            }
        } else {
            int x = this.slideX;
            int y = 320 - this.barImage.getHeight();
            if (style == 0) {
                if (System.currentTimeMillis() - this.slideStartTime < 1000L) {
                    // Example: 250 ms in gives slideX -55, or -165 while sliding in.
                    this.slideX = -(int) (220L * (System.currentTimeMillis() - this.slideStartTime) / 1000L);
                    if (this.slidingIn) {
                        this.slideX = -220 - this.slideX;
                    }
                } else if (!this.slidingIn) {
                    this.skillBarShown = false;
                }
            } else {
                x = 0;
            }
            graphics.drawRegion(this.barTabImage, 0, 0, this.barTabImage.getWidth(), this.barTabImage.getHeight(), 2, x + 220, 320 - this.barTabImage.getHeight(), 0);
            graphics.drawImage(this.barImage, x, y, 0);
            graphics.drawRegion(this.barImage, 0, 0, 110, this.barImage.getHeight(), 2, x + 110, y, 0);
            x += 26;
            y += 27;
            for (int i = 0; i < this.keyBindings.length; ++i) {
                if (this.keyBindings[i][0] == 0) {
                    if (this.keyBindings[i][1] >= 0) {
                        GameMap.skills[this.keyBindings[i][1]].drawIcon(GameMap.skillIcons, graphics, x + i * 33, y);
                    }
                } else if ((this.keyBindings[i][0] == 1 || this.keyBindings[i][0] == 2) && this.keyBindings[i][1] >= 0) {
                    for (int j = 0; j < this.bag.size(); ++j) {
                        int[] entry = (int[]) this.bag.elementAt(j);
                        if (entry[0] == this.keyBindings[i][1]) {
                            GameMap.itemInfos[this.keyBindings[i][1]].drawIcon(GameMap.itemIcons, entry[1], graphics, x + i * 33, y);
                            GameUtils.drawOutlinedText(graphics, String.valueOf(entry[1]), 65280, 0, x + i * 33, y);
                            break;
                        }
                    }
                }
            }
        }
    }
}
