/*
 * Drives the MIDlet under MicroEmulator through Phone's key, frame, command and tap helpers, and
 * checks the screens and fields a player's actions leave behind. The helpers build on each other:
 * choose starts the MIDlet, goes to the main menu and picks an entry; newGame picks entry 0 and
 * skips the intro; play presses through the start map's script until gameScreen is 0; summary
 * reads slot entries back from the m2qx record store. State is shared through static fields of
 * GameUtils and GameCanvas, so each test begins from Phone.start or Phone.restart and reaches its
 * screen by keys, seeding only a few fields such as selectedSlot or playerName.
 */
package elrofen;

import static org.junit.Assert.*;

import app.item.GameMap;
import app.item.Gear;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;

import org.junit.Test;

/**
 * The front-end jobs as a player does them: keys into the MIDlet's canvas while MicroEmulator runs
 * it. Keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 and -7 the left and right soft keys
 * (read as 6 and 7), and the digits' character codes.
 */
public class FrontEndTest {

    /**
     * Raw key codes for Phone.key; NAME and BACK are the left and right soft keys, which the
     * canvas reads as 6 and 7, so BACK is the "7" in the test names.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, NAME = -6, BACK = -7;

    /** Moves the main menu cursor to the entry and chooses it. */
    static GameCanvas choose(int entry) throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.toMenu();
        // Steps down one entry at a time until the private menuIndex equals entry; because the
        // cursor wraps over six entries, any entry from 0 to 5 is reached, while any other value
        // would never match.
        while (Phone.intField(canvas, "menuIndex") != entry) {
            Phone.key(DOWN);
        }
        Phone.key(FIRE);
        return canvas;
    }

    @Test
    public void startShowsSplashThenMainMenuWhoseCursorWraps() throws Exception {
        GameCanvas canvas = Phone.restart();
        assertSame(canvas, Phone.current());
        Phone.frame();
        // The splash is screen 7; after 2100 ms have passed since canvas.startTime, the next frame
        // moves on to the main menu, screen 3.
        assertEquals(7, GameUtils.gameScreen);
        while (System.currentTimeMillis() - canvas.startTime < 2100) {
            Thread.sleep(50);
        }
        Phone.frame();
        assertEquals(3, GameUtils.gameScreen);
        Phone.frame();
        // From the first entry, UP wraps to the last, index 5; the two DOWN presses then go 5 to 0
        // to 1.
        Phone.key(UP);
        assertEquals(5, Phone.intField(canvas, "menuIndex"));
        Phone.key(DOWN);
        Phone.key(DOWN);
        assertEquals(1, Phone.intField(canvas, "menuIndex"));
    }

    @Test
    public void settingsToggleMusicSoundAndBattleLogAndReturnWith7() throws Exception {
        // Entry 2 opens the settings, which the private screenState reports as 4.
        GameCanvas canvas = choose(2);
        assertEquals(4, Phone.intField(canvas, "screenState"));
        // the cursor wraps over the three settings
        int first = canvas.settingsCursor;
        Phone.key(UP);
        // With three settings, UP from first lands on (first + 2) % 3, so 0 goes to 2 and 1 goes
        // to 0.
        assertEquals((first + 2) % 3, canvas.settingsCursor);
        Phone.key(DOWN);
        assertEquals(first, canvas.settingsCursor);
        byte music = canvas.musicEnabled;
        byte sound = canvas.soundEnabled;
        boolean log = GameUtils.showBattleLog;
        // Each pass toggles all three settings once, so after pass 1 every value is flipped and
        // after pass 2 each is back where it started; the cursor moves only down and relies on the
        // wrap to reach any setting.
        for (int pass = 1; pass <= 2; pass++) {
            for (int setting = 0; setting < 3; setting++) {
                while (canvas.settingsCursor != setting) {
                    Phone.key(DOWN);
                }
                Phone.key(FIRE);
            }
            // the labels read these three values for 開 or 關
            assertEquals(pass == 1 ? 1 - music : music, canvas.musicEnabled);
            assertEquals(pass == 1 ? 1 - sound : sound, canvas.soundEnabled);
            assertEquals(pass == 1 ? !log : log, GameUtils.showBattleLog);
        }
        // BACK leaves the settings for screenState 0 on main menu screen 3.
        Phone.key(BACK);
        assertEquals(0, Phone.intField(canvas, "screenState"));
        assertEquals(3, GameUtils.gameScreen);
    }

    @Test
    public void helpAndAboutShowTheirPagesAndReturnWith7() throws Exception {
        // Entry 3 shows help as screenState 3, and entry 4, one DOWN from it after returning,
        // shows about as screenState 5; each loads pageImage.
        GameCanvas canvas = choose(3);
        assertEquals(3, Phone.intField(canvas, "screenState"));
        assertNotNull(canvas.pageImage);
        Phone.key(BACK);
        assertEquals(0, Phone.intField(canvas, "screenState"));
        // Returning clears pageImage, so the next page has to load its own.
        assertNull(canvas.pageImage);
        Phone.key(DOWN);
        Phone.key(FIRE);
        assertEquals(5, Phone.intField(canvas, "screenState"));
        assertNotNull(canvas.pageImage);
        Phone.key(BACK);
        assertEquals(0, Phone.intField(canvas, "screenState"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.start();
        MIDlet1 midlet = MIDlet1.instance;
        // Entry 5 is exit.
        choose(5);
        // headless MicroEmulator drops the destroyed MIDlet and shows its launcher; the JVM goes on
        assertNull(MIDlet1.instance);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        // so the next test starts the MIDlet anew
        assertNotSame(midlet.canvas, Phone.start());
    }

    /** Opens the name form with the left soft key, types the name and chooses the command. */
    static void enterName(String name, String command) throws Exception {
        // The left soft key replaces the canvas with a NameInputForm whose first item is the
        // TextField, which setString fills directly instead of typing keys.
        Phone.key(NAME);
        NameInputForm form = (NameInputForm) Phone.current();
        ((TextField) form.get(0)).setString(name);
        // Phone.command fires the command with the matching label: 保存 saves the name and 返回 goes
        // back.
        Phone.command(command);
    }

    @Test
    public void newGameProfessionChoiceWrapsAndOtherProfessionsAskForTheirEdition() throws Exception {
        // Entry 0 is new game: screen 8, with profession 1 selected first.
        GameCanvas canvas = choose(0);
        assertEquals(8, GameUtils.gameScreen);
        assertEquals(1, canvas.selectedProfession);
        // LEFT and RIGHT cycle over three professions with wrap: two LEFTs go 1 to 0 to 2, and
        // RIGHT from 2 wraps to 0.
        Phone.key(LEFT);
        Phone.key(LEFT);
        assertEquals(2, canvas.selectedProfession);
        Phone.key(RIGHT);
        assertEquals(0, canvas.selectedProfession);
        // Confirming profession 0 plays no intro; it sets pendingDialog 100, and the next key
        // clears it to -1.
        Phone.key(FIRE);
        assertEquals(100, GameCanvas.pendingDialog);
        assertFalse(canvas.introMode);
        Phone.key(RIGHT);
        assertEquals(-1, GameCanvas.pendingDialog);
        Phone.key(BACK);
        assertEquals(3, GameUtils.gameScreen);
    }

    @Test
    public void nameFormTakesTwoToEightCharactersAndBackKeepsTheName() throws Exception {
        GameCanvas canvas = choose(0);
        enterName("阿飛", "保存");
        assertSame(canvas, Phone.current());
        assertEquals("阿飛", GameUtils.playerName);
        // A one-character name is refused with an Alert; dismissing it goes back to the form, and
        // 返回 from there keeps the earlier name.
        enterName("x", "保存");
        Alert alert = (Alert) Phone.current();
        assertEquals("姓名不能少于2位或多于8位", alert.getString());
        Phone.command(Alert.DISMISS_COMMAND.getLabel());
        assertTrue(Phone.current() instanceof NameInputForm);
        Phone.command("返回");
        assertSame(canvas, Phone.current());
        assertEquals("阿飛", GameUtils.playerName);
        // Eight characters is the upper bound and is accepted.
        enterName("八個字的名字好了", "保存");
        assertEquals("八個字的名字好了", GameUtils.playerName);
        enterName("另一個名字", "返回");
        assertEquals("八個字的名字好了", GameUtils.playerName);
        // with no name yet, confirming asks for one first
        GameUtils.playerName = "";
        // FIRE confirms the selected profession, and with playerName empty it opens the form
        // instead of the intro.
        Phone.key(FIRE);
        assertTrue(Phone.current() instanceof NameInputForm);
        assertFalse(canvas.introMode);
        ((TextField) ((NameInputForm) Phone.current()).get(0)).setString("阿飛");
        Phone.command("保存");
        assertSame(canvas, Phone.current());
    }

    /** Taps the canvas through its pointer entry, as MicroEmulator delivers a click. */
    static void tap(final GameCanvas canvas, final int x, final int y) throws Exception {
        // Press and release go back to back through Phone.serially, and one frame is drawn so the
        // canvas acts on the tap before the test checks its state.
        Phone.serially(new Runnable() {
            public void run() {
                canvas.pointerPressed(x, y);
                canvas.pointerReleased(x, y);
            }
        });
        Phone.frame();
    }

    @Test
    public void aTapOnTheMenuCentreStartsProfession1AndATapElsewhereChangesNothing() throws Exception {
        GameCanvas canvas = choose(0);
        // another profession looked at, then back to the menu
        Phone.key(RIGHT);
        assertEquals(2, canvas.selectedProfession);
        Phone.key(BACK);
        // Both taps fall outside the 80 by 30 box around (120, 160), so the screen, scene and
        // cursor stay as they were; the DOWN check shows the cursor still moves normally.
        tap(canvas, 20, 20);
        tap(canvas, 120, 200);
        assertEquals(3, GameUtils.gameScreen);
        assertNull(canvas.gameScene);
        int entry = Phone.intField(canvas, "menuIndex");
        Phone.key(DOWN);
        assertEquals((entry + 1) % 6, Phone.intField(canvas, "menuIndex"));
        // the hit box is 80 by 30 around the centre
        tap(canvas, 120, 160);
        // The load runs through a fade, so frames are drawn until fadeMode and gameScreen are both
        // 0; the cap of 100 makes a stuck fade fail the asserts instead of hanging.
        for (int i = 0; i < 100 && (GameUtils.fadeMode != 0 || GameUtils.gameScreen != 0); i++) {
            Phone.frame();
        }
        assertEquals(77, canvas.gameScene.mapId);
        // The tap starts profession 1 even though profession 2 was the last one viewed.
        assertEquals(1, canvas.gameScene.currentUnit().stats[GameUtils.STAT_PROFESSION]);
    }

    /** Starts a new game of profession 1, skips the intro and waits for the start map. */
    static GameCanvas newGame(String name) throws Exception {
        GameCanvas canvas = choose(0);
        // Setting playerName directly avoids the name form that an empty name would open on FIRE.
        GameUtils.playerName = name;
        Phone.key(FIRE);
        assertTrue(canvas.introMode);
        // BACK skips the intro that profession 1 plays.
        Phone.key(BACK);
        for (int i = 0; i < 100 && (GameUtils.fadeMode != 0 || GameUtils.gameScreen != 0); i++) {
            Phone.frame();
        }
        return canvas;
    }

    @Test
    public void profession1PlaysTheIntroAnd7StartsTheGameOnItsStartMap() throws Exception {
        GameCanvas canvas = newGame("阿飛");
        assertEquals(0, GameUtils.gameScreen);
        assertEquals(0, GameUtils.fadeMode);
        assertEquals(77, canvas.gameScene.mapId);
        // The player starts at column 1, row 2 of map 77.
        assertEquals(2, canvas.gameScene.currentUnit().tileY);
        assertEquals(1, canvas.gameScene.currentUnit().tileX);
        assertEquals(1, canvas.gameScene.currentUnit().stats[GameUtils.STAT_PROFESSION]);
    }

    /** Plays through the start map's opening script and its result pages to the free map. */
    static GameMap play(GameCanvas canvas) throws Exception {
        GameMap game = canvas.gameScene;
        // FIRE advances the script while its overlay is up; otherwise BACK clears a pending dialog
        // or result page. Thirty presses bound the loop.
        for (int i = 0; i < 30 && (game.overlayActive || GameCanvas.pendingDialog != -1 || GameUtils.gameScreen != 0); i++) {
            Phone.key(game.overlayActive ? FIRE : BACK);
        }
        // Fails if the script has not handed control back to the map screen.
        assertEquals(0, GameUtils.gameScreen);
        return game;
    }

    /** Reads the slot summary record as loadRecordStore reads it: {used, level, name, label}. */
    static String[] summary(int slot) throws Exception {
        // Record 1 of m2qx holds one leading byte followed by slot entries, each made of two bytes
        // and two UTF strings.
        RecordStore store = RecordStore.openRecordStore("m2qx", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Skips the leading byte, then reads entries 0 through slot and keeps only the last, so
        // the result is that slot's entry; a slot past the stored entries makes readByte throw
        // EOFException.
        in.readByte();
        String[] s = null;
        for (int i = 0; i <= slot; i++) {
            s = new String[] { "" + in.readByte(), "" + in.readByte(), in.readUTF(), in.readUTF() };
        }
        return s;
    }

    @Test
    public void saveFromTheOptionsTabWritesTheGameAndItsSlotSummary() throws Exception {
        GameMap game = play(newGame("存檔者"));
        // BACK on the map opens the top bar, screen 2; key 54, the character "6", goes to the
        // options tab, and FIRE opens the slot list.
        Phone.key(BACK);
        assertEquals(2, GameUtils.gameScreen);
        Phone.key(54);
        Phone.key(FIRE);
        assertTrue(GameUtils.saveListOpen);
        // the overlay's slot cursor wraps over the five slots
        GameUtils.selectedSlot = 0;
        Phone.key(UP);
        assertEquals(4, GameUtils.selectedSlot);
        Phone.key(DOWN);
        Phone.key(DOWN);
        Phone.key(DOWN);
        assertEquals(2, GameUtils.selectedSlot);
        // Saving sets pendingDialog 5; by then the slot's entry reads used 1, the unit's level,
        // the name and the label 求仙者, and record 4 is larger than 100 bytes.
        Phone.key(FIRE);
        assertEquals(5, GameCanvas.pendingDialog);
        assertArrayEquals(new String[] { "1", "" + game.currentUnit().stats[GameUtils.STAT_LV], "存檔者", "求仙者" }, summary(2));
        assertEquals("存檔者", GameUtils.slotNames[2]);
        RecordStore store = RecordStore.openRecordStore("m2qx", false);
        assertTrue(store.getRecordSize(4) > 100);
        store.closeRecordStore();
        // FIRE clears the notice but leaves the list open; only BACK closes it.
        Phone.key(FIRE);
        assertEquals(-1, GameCanvas.pendingDialog);
        assertTrue(GameUtils.saveListOpen);
        Phone.key(BACK);
        assertFalse(GameUtils.saveListOpen);
        assertEquals(2, GameUtils.gameScreen);
    }

    @Test
    public void savePointScriptOpensTheSlotOverlayThatSaves() throws Exception {
        final GameMap game = play(newGame("存點者"));
        // walking into the man at row 2 col 8 starts his service script, mission 5
        Phone.serially(new Runnable() {
            public void run() {
                // canInteract is called inside Phone.serially, as a walk into that tile would call
                // it.
                game.canInteract(game.currentUnit(), 2, 8);
            }
        });
        assertTrue(game.overlayActive);
        // FIRE pages through the script until mission 5 moves past step 0, at most five presses.
        for (int i = 0; i < 5 && game.missions[5].step == 0; i++) {
            Phone.key(FIRE);
        }
        // the first choice, 保存遊戲, goes on to the save point step (ForgePanel mode 2)
        Phone.key(FIRE);
        assertTrue(GameUtils.saveListOpen);
        assertFalse(game.overlayActive);
        GameUtils.selectedSlot = 3;
        Phone.key(FIRE);
        assertEquals(5, GameCanvas.pendingDialog);
        assertEquals("存點者", summary(3)[2]);
        Phone.key(FIRE);
        Phone.key(BACK);
        assertFalse(GameUtils.saveListOpen);
        // Closing the list returns to map screen 0, not the top bar, because it was opened from
        // the script.
        assertEquals(0, GameUtils.gameScreen);
    }

    @Test
    public void loadListShowsTheSlotsWrapsAndAnEmptySlotSaysNoRecord() throws Exception {
        // Entry 1 lists the slots as screenState 1.
        GameCanvas canvas = choose(1);
        assertEquals(1, Phone.intField(canvas, "screenState"));
        GameUtils.selectedSlot = 0;
        Phone.key(UP);
        assertEquals(4, GameUtils.selectedSlot);
        Phone.key(DOWN);
        assertEquals(0, GameUtils.selectedSlot);
        int empty = 0;
        // Walks down to the first unused slot; at least one of the five must be empty, or the
        // index runs past the end of slotUsed.
        while (GameUtils.slotUsed[empty] > 0) {
            Phone.key(DOWN);
            empty++;
        }
        Phone.key(FIRE);
        assertTrue(canvas.noRecordFlag);
        // the 没有記錄 box is drawn over the list
        assertEquals(0xffebae, Phone.pixel(20, 200));
        assertNull(canvas.gameScene);
        assertEquals(3, GameUtils.gameScreen);
        Phone.key(BACK);
        assertFalse(canvas.noRecordFlag);
        assertEquals(0, Phone.intField(canvas, "screenState"));
    }

    @Test
    public void aSavedSlotLoadsItsGameBackAlsoAfterARestart() throws Exception {
        GameCanvas canvas = newGame("讀檔者");
        final GameMap game = play(canvas);
        // Moves the player below row 2, so the loaded position can only have come from the save.
        Phone.hold(DOWN, 12);
        final int row = game.currentUnit().tileY;
        assertTrue(row > 2);
        // Gold, a bag stack of item 10 times 3, a worn copy of item template 0 and a changed value
        // in the fourth active skill are all set on the game thread, so the reloaded game can be
        // compared field by field.
        Phone.serially(new Runnable() {
            public void run() {
                game.currentUnit().stats[GameUtils.STAT_GOLD] = 4321;
                game.addItem(10, 3, false);
                Gear gear = new Gear(game);
                gear.copyFrom(GameMap.items[0], false);
                game.currentUnit().equipItem(gear);
                ((int[]) game.currentUnit().activeSkills.elementAt(3))[1] = 2;
            }
        });
        int slot = gear(game);
        Phone.key(BACK);
        Phone.key(54);
        Phone.key(FIRE);
        // Saves to slot 4 along the same top bar path as the options-tab test.
        GameUtils.selectedSlot = 4;
        Phone.key(FIRE);
        assertEquals(5, GameCanvas.pendingDialog);
        Phone.toMenu();
        // a restart keeps only the record store, and the new canvas reads the slot table from it
        for (int i = 0; i < GameUtils.slotUsed.length; i++) {
            GameUtils.slotUsed[i] = 0;
            GameUtils.slotLevel[i] = 0;
            GameUtils.slotNames[i] = null;
            GameUtils.slotDescriptions[i] = null;
        }
        GameUtils.selectedSlot = 0;
        GameUtils.playerName = "player";
        // loadRecordStore refills the slot table from the store and sets selectedSlot to 4, the
        // slot just saved.
        canvas.loadRecordStore();
        assertEquals(4, GameUtils.selectedSlot);
        assertEquals("讀檔者", GameUtils.slotNames[4]);
        choose(1);
        // FIRE on the load list loads selectedSlot 4, and the fade loop then waits for the map.
        Phone.key(FIRE);
        for (int i = 0; i < 100 && (GameUtils.fadeMode != 0 || GameUtils.gameScreen != 0); i++) {
            Phone.frame();
        }
        GameMap loaded = canvas.gameScene;
        assertNotSame(game, loaded);
        assertEquals(0, GameUtils.gameScreen);
        assertEquals("讀檔者", GameUtils.playerName);
        assertEquals(77, loaded.mapId);
        assertEquals(row, loaded.currentUnit().tileY);
        assertEquals(1, loaded.currentUnit().tileX);
        // Layer 2 of tileData holds currentUnitIndex + 1 at the player's cell, so the loaded unit
        // is placed on the grid as well as in its own fields.
        assertEquals(loaded.currentUnitIndex + 1, loaded.tileData[2][row][1]);
        assertEquals(4321, loaded.currentUnit().stats[GameUtils.STAT_GOLD]);
        assertEquals(1, loaded.bag.size());
        assertArrayEquals(new int[] { 10, 3 }, (int[]) loaded.bag.elementAt(0));
        assertEquals(GameMap.items[0].name, loaded.currentUnit().slots[slot].name);
        assertEquals(2, ((int[]) loaded.currentUnit().activeSkills.elementAt(3))[1]);
        assertEquals(game.currentUnit().activeSkills.size(), loaded.currentUnit().activeSkills.size());
    }

    /** The slot the game's one piece of gear is worn in. */
    static int gear(GameMap game) {
        // Returns the first non-null slot; the test wears one piece, the copy of template 0, so
        // that is the slot found.
        for (int i = 0; i < game.currentUnit().slots.length; i++) {
            if (game.currentUnit().slots[i] != null) {
                return i;
            }
        }
        throw new AssertionError("no gear worn");
    }

    @Test
    public void optionsEntry4AndTheReturnQuestionGoBackToTheMenu() throws Exception {
        GameCanvas canvas = newGame("阿飛");
        play(canvas);
        // '9' opens the top bar as 7 does
        Phone.key(57);
        assertEquals(2, GameUtils.gameScreen);
        // "6" opens the options tab and UP moves its cursor to entry 4.
        Phone.key(54);
        Phone.key(UP);
        // entry 4 asks 是否返回菜單: 7 says no, confirm says yes
        Phone.key(FIRE);
        assertTrue(canvas.confirmMenuReturn);
        Phone.key(BACK);
        assertFalse(canvas.confirmMenuReturn);
        assertEquals(2, GameUtils.gameScreen);
        Phone.key(FIRE);
        assertTrue(canvas.confirmMenuReturn);
        // The second FIRE answers yes: the scene is dropped and the menu shows at screenState 0.
        Phone.key(FIRE);
        assertFalse(canvas.confirmMenuReturn);
        assertEquals(3, GameUtils.gameScreen);
        assertNull(canvas.gameScene);
        assertEquals(0, Phone.intField(canvas, "screenState"));
    }

    @Test
    public void winPictureReturnsToTheMenuWith7() throws Exception {
        final GameCanvas canvas = newGame("阿飛");
        play(canvas);
        // nothing in the game shows the win picture yet; it is called here as a caller would
        Phone.serially(new Runnable() {
            public void run() {
                canvas.showWinBackground(0);
            }
        });
        Phone.frame();
        assertEquals(9, GameUtils.gameScreen);
        // FIRE does not leave screen 9; only BACK returns to the menu.
        Phone.key(FIRE);
        assertEquals(9, GameUtils.gameScreen);
        Phone.key(BACK);
        assertEquals(3, GameUtils.gameScreen);
        assertEquals(0, Phone.intField(canvas, "screenState"));
    }
}
