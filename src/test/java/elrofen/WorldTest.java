package elrofen;

import static org.junit.Assert.*;

import app.battle.BattleUnit;
import app.dialog.QuestEntry;
import app.item.GameMap;
import java.util.Vector;
import org.junit.Test;

/**
 * The in-game jobs walk and talk, as a player does them on a new game: directions held on the
 * canvas, NPCs walked into, their scripts answered with keys. Start map 77: player (2,1), guide
 * (2,4), guard (2,8), merchant (4,3), smith (4,6), mentor (7,3), slime (9,9), exits (6,11) to the
 * forest 40 and (11,6) to the city 75.
 */
public class WorldTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static GameMap newGame() throws Exception {
        return FrontEndTest.play(FrontEndTest.newGame("行者"));
    }

    static void press(final int key, final boolean down) throws Exception {
        Phone.serially(new Runnable() {
            public void run() {
                if (down) {
                    Phone.canvas.keyPressed(key);
                } else {
                    Phone.canvas.keyReleased(key);
                }
            }
        });
    }

    /**
     * Holds the direction until the player leaves his tile, or a few frames when he can't, and
     * waits for the step and any map change to end; so many times.
     */
    static void walk(GameMap game, int key, int tiles) throws Exception {
        for (int f = 0; f < 100 && GameUtils.fadeMode != 0; f++) {
            Phone.frame();
        }
        for (int i = 0; i < tiles; i++) {
            BattleUnit me = game.currentUnit();
            int row = me.tileY, col = me.tileX;
            press(key, true);
            for (int f = 0; f < 4 && me.tileY == row && me.tileX == col; f++) {
                Phone.frame();
            }
            press(key, false);
            for (int f = 0; f < 100 && (me.state == 1 || GameUtils.fadeMode != 0); f++) {
                Phone.frame();
            }
        }
    }

    static void at(GameMap game, int map, int row, int col) {
        assertEquals(map + ":" + row + "," + col, game.mapId + ":" + game.currentUnit().tileY + "," + game.currentUnit().tileX);
        assertEquals(game.currentUnitIndex + 1, game.tileData[2][row][col]);
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class c = owner.getClass();; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) {
                    throw e;
                }
            }
        }
    }

    static Vector quests(GameMap game) throws Exception {
        return (Vector) field(game, "quests");
    }

    static int[] bag(GameMap game, int i) {
        return (int[]) game.bag.elementAt(i);
    }

    /** Moves the option menu the script shows to this row and confirms it. */
    static void pick(GameMap game, int row) throws Exception {
        Object menu = ((Object[]) field(game.missions[game.missionIndex], "commands"))[game.missions[game.missionIndex].step];
        for (int i = 0; i < 6 && ((Integer) field(menu, "selected")).intValue() != row; i++) {
            Phone.key(DOWN);
        }
        assertEquals(row, ((Integer) field(menu, "selected")).intValue());
        Phone.key(FIRE);
    }

    static void keys(int key, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Phone.key(key);
        }
    }

    @Test
    public void heldDirectionsWalkTileByTileAndTheExitLeadsToTheForestAndBack() throws Exception {
        GameMap game = newGame();
        BattleUnit me = game.currentUnit();
        Object role = field(me, "role");
        // held, the player steps one tile at a time, walking, and the view keeps him in the middle
        press(DOWN, true);
        int row = me.tileY;
        for (int f = 0; f < 100 && me.tileY < 6; f++) {
            Phone.frame();
            assertTrue(me.tileY - row <= 1);
            row = me.tileY;
            if (me.state == 1) {
                assertEquals(0, ((Byte) field(role, "animState")).intValue());
            }
        }
        press(DOWN, false);
        Phone.frames(10);
        at(game, 77, 6, 1);
        assertEquals(0, me.state);
        assertEquals(120, me.getScreenX());
        assertEquals(160, me.getScreenY());
        assertEquals(3, ((Byte) field(role, "animState")).intValue());
        walk(game, RIGHT, 9);
        at(game, 77, 6, 10);
        // walking right mirrors the left action about the tile's middle, where he is drawn
        assertEquals(0x285adc, Phone.pixel(120, 165));
        int exp = me.stats[0];
        // onto the exit (6,11): the loading fade, forest 40 on its entry tile, the new-map EXP
        press(RIGHT, true);
        Phone.frame();
        press(RIGHT, false);
        assertEquals(1, GameUtils.fadeMode);
        boolean covered = false;
        for (int f = 0; f < 100 && GameUtils.fadeMode != 0; f++) {
            Phone.frame();
            covered |= GameUtils.fadeMode == 2;
        }
        assertTrue(covered);
        at(game, 40, 6, 1);
        assertEquals(3, GameCanvas.pendingDialog);
        assertTrue(GameCanvas.dialogValue > 0);
        assertEquals(exp + GameCanvas.dialogValue, me.stats[0]);
        Phone.key(FIRE);
        assertEquals(-1, GameCanvas.pendingDialog);
        // and back: the start map's side of the exit, and no notice for a map seen before
        walk(game, LEFT, 1);
        at(game, 77, 6, 10);
        // where the start map's welcome script runs again while the story has not begun
        assertTrue(game.overlayActive);
        FrontEndTest.play(game.canvas);
        walk(game, RIGHT, 1);
        at(game, 40, 6, 1);
        assertEquals(-1, GameCanvas.pendingDialog);
    }

    @Test
    public void walkingIntoTheGuideRunsHisQuestScriptAndTheQuestListShowsItsProgress() throws Exception {
        GameMap game = newGame();
        BattleUnit me = game.currentUnit();
        walk(game, RIGHT, 3);
        at(game, 77, 2, 3);
        assertTrue(game.overlayActive);
        assertEquals(0, game.missionIndex);
        int gold = me.stats[31];
        // two text commands, then the quest steps and stats[0] = 1 run on their own
        keys(FIRE, 2);
        Phone.frames(3);
        assertEquals(1, GameMap.stats[0]);
        // the gold message and the reward each wait for a key
        Phone.key(FIRE);
        assertEquals(gold + 5000, me.stats[31]);
        Phone.key(FIRE);
        assertFalse(game.overlayActive);
        assertEquals(1, game.bag.size());
        assertArrayEquals(new int[] { 33, 3 }, bag(game, 0));
        assertEquals(12, GameCanvas.pendingDialog);
        // the quest notice closes to the world map; the menu's quest tab lists the quest
        keys(BACK, 3);
        Phone.key(53);
        assertEquals(2, GameUtils.gameScreen);
        assertEquals(1, quests(game).size());
        QuestEntry quest = (QuestEntry) quests(game).elementAt(0);
        assertEquals("初入江湖(主線)", quest.title);
        assertEquals("史萊姆0/3精鐵0/2", field(quest, "goal"));
        game.addItem(10, 1, false);
        Phone.frame();
        assertEquals("史萊姆0/3精鐵1/2", field(quest, "goal"));
    }

    @Test
    public void rocksAndUnitsStopThePlayerAndANewlyHeldDirectionTakesTheNextStep() throws Exception {
        GameMap game = newGame();
        walk(game, LEFT, 1);
        at(game, 77, 2, 1);
        walk(game, UP, 2);
        at(game, 77, 1, 1);
        // down held, then right held before the step ends: the next step goes right
        press(DOWN, true);
        Phone.frame();
        press(DOWN, false);
        press(RIGHT, true);
        for (int f = 0; f < 20 && game.currentUnit().tileX == 1; f++) {
            Phone.frame();
        }
        press(RIGHT, false);
        for (int f = 0; f < 20 && game.currentUnit().state == 1; f++) {
            Phone.frame();
        }
        at(game, 77, 2, 2);
        // a monster blocks without a word; the marker tile (8,8) lets him pass
        walk(game, DOWN, 6);
        walk(game, RIGHT, 7);
        at(game, 77, 8, 9);
        walk(game, DOWN, 1);
        at(game, 77, 8, 9);
        assertFalse(game.overlayActive);
    }

    @Test
    public void anExitTakesThePlayerToItsTargetTileOnceTheStoryHasReachedItsStage() throws Exception {
        GameMap game = newGame();
        walk(game, DOWN, 8);
        walk(game, RIGHT, 5);
        at(game, 77, 10, 6);
        // the south gate (11,6) asks for stats[0] above its field 6: refused with its text
        String[] gate = ((String[][]) field(game, "eventData"))[1];
        gate[6] = "0";
        walk(game, DOWN, 1);
        assertEquals(35, GameCanvas.pendingDialog);
        assertEquals("城門未開", game.canvas.dialogText);
        at(game, 77, 11, 6);
        Phone.key(FIRE);
        walk(game, UP, 1);
        gate[6] = "-1";
        walk(game, DOWN, 1);
        at(game, 75, 1, 6);
        walk(game, UP, 1);
        at(game, 77, 10, 6);
        // the city guard's last choice warps (EffectPanel) to the start tile of map 77
        FrontEndTest.play(game.canvas);
        walk(game, DOWN, 1);
        walk(game, DOWN, 1);
        walk(game, LEFT, 2);
        walk(game, DOWN, 1);
        talkTo(game, LEFT, 0);
        Phone.key(FIRE);
        pick(game, 4);
        walk(game, UP, 0);
        at(game, 77, 2, 1);
    }

    /** Walks into the unit at the side of the player's tile in this direction. */
    static void talkTo(GameMap game, int key, int mission) throws Exception {
        walk(game, key, 1);
        assertTrue(game.overlayActive);
        assertEquals(mission, game.missionIndex);
    }

    /** Starts the talk with the unit at (row, col) as walking into it does, and ends its text. */
    static void talkTo(final GameMap game, final int row, final int col, int mission) throws Exception {
        Phone.serially(new Runnable() {
            public void run() {
                game.canInteract(game.currentUnit(), row, col);
            }
        });
        Phone.frame();
        assertEquals(mission, game.missionIndex);
        Phone.key(FIRE);
    }

    @Test
    public void aScriptRunASecondTimeStartsItsCommandsOver() throws Exception {
        GameMap game = newGame();
        // the mentor teaches a skill, gives AP and pills, then opens the skill screen
        for (int run = 1; run <= 2; run++) {
            talkTo(game, 7, 3, 6);
            for (int i = 0; i < 12 && game.overlayActive && GameUtils.gameScreen == 0; i++) {
                Phone.key(FIRE);
            }
            assertEquals(14, GameUtils.gameScreen);
            assertEquals(100 * run, game.currentUnit().stats[1]);
            Phone.key(BACK);
            assertFalse(game.overlayActive);
        }
    }

    @Test
    public void storyStatsAndKillsDecideWhichScriptAnNpcStartsAndScriptsCarryTheStoryOn() throws Exception {
        GameMap game = newGame();
        BattleUnit me = game.currentUnit();
        walk(game, RIGHT, 2);
        // the guide tries missions 1, 0 and 2: stats[0] 0 starts the quest, mission 0
        talkTo(game, RIGHT, 0);
        keys(FIRE, 2);
        Phone.frames(3);
        keys(FIRE, 2);
        keys(BACK, 2);
        assertEquals(1, GameMap.stats[0]);
        // mission 1 needs three slime kills and two iron: until then his small talk, two pages
        BattleUnit slime = game.unitAt(game.tileData[2][9][9] - 1);
        GameMap.flags[slime.getFlagIndex()] = 3;
        game.addItem(10, 1, false);
        talkTo(game, RIGHT, 2);
        assertTrue(GameUtils.charsPerLine < 49);
        Phone.key(FIRE);
        assertTrue(game.overlayActive);
        Phone.key(FIRE);
        assertFalse(game.overlayActive);
        game.addItem(10, 1, false);
        talkTo(game, RIGHT, 1);
        int level = me.stats[GameUtils.STAT_LV];
        // text, the iron taken, the EXP on a key, stats[0] = 2, then the choice of gear
        keys(FIRE, 2);
        assertEquals(1, game.bag.size());
        assertTrue(me.stats[GameUtils.STAT_LV] > level);
        Phone.frames(2);
        Phone.key(DOWN);
        Phone.key(FIRE);
        assertFalse(game.overlayActive);
        assertEquals(2, GameMap.stats[0]);
        assertEquals(GameMap.items[21].name, ((app.item.Gear) game.party.elementAt(0)).name);
        // an end mission closes its quest without the notice
        assertEquals(0, quests(game).size());
        assertEquals(-1, GameCanvas.pendingDialog);
        // the mentor tries 7 before his lessons, which brings a stranger to (8,6)
        walk(game, LEFT, 2);
        walk(game, DOWN, 5);
        walk(game, RIGHT, 1);
        talkTo(game, RIGHT, 7);
        Phone.key(FIRE);
        Phone.frames(3);
        BattleUnit stranger = game.unitAt(game.tileData[2][8][6] - 1);
        assertEquals("神秘人", stranger.displayName);
        assertEquals(12, GameCanvas.pendingDialog);
        keys(BACK, 2);
        walk(game, DOWN, 1);
        walk(game, RIGHT, 3);
        talkTo(game, RIGHT, 8);
        // the stranger's gifts: two of 10 and 11 on keys, then 117, and stats[0] = 3
        keys(FIRE, 3);
        Phone.frames(4);
        assertEquals(3, GameMap.stats[0]);
        assertEquals(4, game.bag.size());
        assertArrayEquals(new int[] { 10, 2 }, bag(game, 1));
        assertArrayEquals(new int[] { 11, 2 }, bag(game, 2));
        assertArrayEquals(new int[] { 117, 1 }, bag(game, 3));
        Phone.key(FIRE);
        assertFalse(game.overlayActive);
    }

    @Test
    public void optionMenusMoveWrapAndJumpAndANegativeChoiceEndsTheScript() throws Exception {
        GameMap game = newGame();
        walk(game, DOWN, 2);
        walk(game, RIGHT, 1);
        talkTo(game, RIGHT, 3);
        Phone.key(FIRE);
        assertEquals(1, game.missions[3].step);
        // up from the first row wraps to 離開 (-1), which ends the script
        Phone.key(UP);
        Phone.key(FIRE);
        assertFalse(game.overlayActive);
        // 更多 jumps to the second menu, 返回 back to the first; 7 there cancels the script
        talkTo(game, RIGHT, 3);
        assertEquals(0, game.missions[3].step);
        Phone.key(FIRE);
        pick(game, 3);
        assertEquals(5, game.missions[3].step);
        pick(game, 3);
        assertEquals(1, game.missions[3].step);
        Phone.key(BACK);
        assertFalse(game.overlayActive);
        Phone.frame();
        assertEquals(-1, GameCanvas.pendingDialog);
        assertEquals(0, GameUtils.gameScreen);
    }

    @Test
    public void everyServiceAScriptOffersOpensItsScreenOrDoesItsEffect() throws Exception {
        GameMap game = newGame();
        BattleUnit me = game.currentUnit();
        // {row, col, mission, menu rows...}, and what each leaves: the screen (gameScreen), the
        // script step still shown (-1 none), the dialog
        int[][] services = { { 4, 3, 3, 0 }, { 4, 3, 3, 1 }, { 4, 3, 3, 2 }, { 4, 3, 3, 3, 0 }, { 4, 3, 3, 3, 1 }, { 4, 3, 3, 3, 2 },
                { 4, 6, 4, 0 }, { 4, 6, 4, 1 }, { 4, 6, 4, 2 }, { 4, 6, 4, 3, 0 }, { 4, 6, 4, 3, 1 }, { 4, 6, 4, 3, 2 },
                { 2, 8, 5, 1 }, { 2, 8, 5, 2 }, { 2, 8, 5, 3 }, { 2, 8, 5, 4, 0 }, { 2, 8, 5, 4, 1 }, { 2, 8, 5, 4, 2 }, { 2, 8, 5, 4, 3 },
                { 2, 8, 5, 4, 4, 0 }, { 2, 8, 5, 4, 4, 1 } };
        String[] results = { "0 2 -1", "0 3 -1", "11 -1 -1", "12 -1 -1", "15 -1 -1", "13 -1 -1",
                "0 2 -1", "0 3 -1", "0 4 -1", "0 6 -1", "0 7 -1", "0 8 -1",
                "0 -1 7", "0 -1 8", "0 -1 9", "0 7 -1", "0 -1 10", "0 9 -1", "0 -1 11",
                "0 12 -1", "0 15 -1" };
        for (int s = 0; s < services.length; s++) {
            int[] service = services[s];
            me.stats[17] = 1;
            GameUtils.homeIndex = 0;
            talkTo(game, service[0], service[1], service[2]);
            for (int k = 3; k < service.length; k++) {
                pick(game, service[k]);
            }
            Phone.frames(2);
            assertEquals("service " + s, results[s],
                    GameUtils.gameScreen + " " + (game.overlayActive ? game.missions[service[2]].step : -1) + " " + GameCanvas.pendingDialog);
            // 記錄存點 makes this city (the kingdom of map 77) home; 恢復 heals
            if (s == 12) {
                assertEquals(2, GameUtils.homeIndex);
            } else if (s == 13) {
                assertEquals(me.stats[28], me.stats[17]);
            }
            for (int i = 0; i < 4 && (game.overlayActive || GameCanvas.pendingDialog != -1 || GameUtils.gameScreen != 0); i++) {
                Phone.key(BACK);
            }
            assertEquals(0, GameUtils.gameScreen);
        }
        // 八卦石: exit gives back a stone placed in a slot, and the next visit starts with empty slots
        game.addItem(117, 1, false);
        for (int visit = 0; visit < 2; visit++) {
            talkTo(game, 4, 6, 4);
            pick(game, 3);
            pick(game, 1);
            if (visit == 0) {
                Phone.key(DOWN);
                Phone.key(FIRE);
                assertEquals(0, game.countItem(117));
            }
            Phone.key(BACK);
            assertEquals(1, game.countItem(117));
        }
        // 國家傳送 takes 2000 to the first kingdom's revive tile
        me.stats[31] = 5000;
        talkTo(game, 2, 8, 5);
        pick(game, 4);
        pick(game, 4);
        pick(game, 0);
        Phone.key(FIRE);
        walk(game, UP, 0);
        at(game, 65, 8, 1);
        assertEquals(3000, me.stats[31]);
    }

    @Test
    public void aRewardIntoAFullBagShowsTheNoticeAndAddsNothing() throws Exception {
        GameMap game = newGame();
        BattleUnit me = game.currentUnit();
        // 74 of the 75 cells taken: the mentor's first item fits, the second one doesn't
        for (int id = 60; id < 134; id++) {
            game.addItem(id, 1, false);
        }
        walk(game, DOWN, 5);
        walk(game, RIGHT, 1);
        talkTo(game, RIGHT, 6);
        // his lessons: a skill of six to pick, skill 58, AP +100 on a key
        Phone.key(FIRE);
        Phone.key(DOWN);
        Phone.key(FIRE);
        Phone.key(FIRE);
        Phone.key(FIRE);
        assertEquals(100, me.stats[1]);
        assertEquals(0, level(me, 14));
        assertEquals(0, level(me, 58));
        Phone.key(FIRE);
        assertEquals(75, game.bag.size());
        assertArrayEquals(new int[] { 34, 1 }, bag(game, 74));
        Phone.key(FIRE);
        assertEquals(40, GameCanvas.pendingDialog);
        assertEquals(75, game.bag.size());
        assertTrue(game.overlayActive);
    }

    static int level(BattleUnit unit, int skill) {
        for (int i = 0; i < unit.activeSkills.size(); i++) {
            int[] entry = (int[]) unit.activeSkills.elementAt(i);
            if (entry[0] == skill) {
                return entry[1];
            }
        }
        return -2;
    }
}
