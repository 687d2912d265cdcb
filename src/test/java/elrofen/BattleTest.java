package elrofen;

import static org.junit.Assert.*;

import app.battle.BattleUnit;
import app.battle.Popup;
import app.item.GameMap;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

/**
 * Fights and skills as a player plays them from a new game (jobs 11 and 12), then the rules they
 * rest on. Keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -7 the right soft key, digits as
 * their character codes.
 */
public class BattleTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @After
    public void freeRolls() {
        GameUtils.random = new Random();
    }

    /** Every GameUtils.randomInt(min, max) rolls min + value % (max - min + 1). */
    static void fixRolls(int value) {
        rollsInTurn(value);
    }

    /** GameUtils.randomInt rolls these values in turn, the last one over and over. */
    static void rollsInTurn(final int... values) {
        GameUtils.random = new Random() {
            int next;

            public int nextInt() {
                return values[Math.min(next++, values.length - 1)];
            }
        };
    }

    /** GameUtils.randomInt on a replica of the game's Random. */
    static int roll(Random r, int min, int max) {
        return Math.abs(r.nextInt() % (max - min + 1)) + min;
    }

    /** A new game of this edition's profession, played past the start map's opening script. */
    static GameMap newGame() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.toMenu();
        while (Phone.intField(canvas, "menuIndex") != 0) {
            Phone.key(DOWN);
        }
        Phone.key(FIRE);
        GameUtils.playerName = "劍客";
        Phone.key(FIRE);
        Phone.key(BACK);
        for (int i = 0; i < 100 && (GameUtils.fadeMode != 0 || GameUtils.gameScreen != 0); i++) {
            Phone.frame();
        }
        GameMap game = canvas.gameScene;
        for (int i = 0; i < 30 && (game.overlayActive || GameCanvas.pendingDialog != -1 || GameUtils.gameScreen != 0); i++) {
            Phone.key(game.overlayActive ? FIRE : BACK);
        }
        assertEquals(77, game.mapId);
        return game;
    }

    /** Holds a direction for each of `tiles` steps; a blocked step only turns the player. */
    static void walk(GameMap game, final int key, int tiles) throws Exception {
        BattleUnit me = game.currentUnit();
        for (int i = 0; i < tiles; i++) {
            int row = me.tileY, col = me.tileX;
            Phone.serially(new Runnable() {
                public void run() {
                    Phone.canvas.keyPressed(key);
                }
            });
            for (int f = 0; f < 12 && me.tileY == row && me.tileX == col; f++) {
                Phone.frame();
            }
            Phone.serially(new Runnable() {
                public void run() {
                    Phone.canvas.keyReleased(key);
                }
            });
            for (int f = 0; f < 30 && (me.state == 1 || GameUtils.fadeMode != 0); f++) {
                Phone.frame();
            }
        }
    }

    static BattleUnit unitAt(GameMap game, int row, int col) {
        return game.unitAt(game.tileData[2][row][col] - 1);
    }

    @Test
    public void fightOnTheForestMapGivesExpLevelAndDropsAndDeathRevivesAtHome() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        GameUtils.showBattleLog = true;
        fixRolls(50);
        // the east exit of the start map leads to the forest; its first visit gives a level's EXP
        walk(game, DOWN, 4);
        walk(game, RIGHT, 10);
        assertEquals(40, game.mapId);
        assertEquals(3, GameCanvas.pendingDialog);
        assertEquals(5, me.stats[0]);
        Phone.key(FIRE);
        walk(game, DOWN, 3);
        walk(game, RIGHT, 7);
        assertEquals(9, me.tileY);
        assertEquals(8, me.tileX);
        BattleUnit wolf = unitAt(game, 9, 9);
        assertEquals("野狼", wolf.getDisplayName());

        // '*' and '8' step the target through the monsters on screen
        java.util.Hashtable seen = new java.util.Hashtable();
        for (int i = 0; i < 6; i++) {
            Phone.key(i % 2 == 0 ? '*' : '8');
            assertEquals(3, game.unitAt(me.targetIndex).getUnitKind());
            seen.put(new Integer(me.targetIndex), "");
        }
        assertTrue(seen.size() >= 3);

        // the wolf beside the player bites on its own turns, 25 less VIT, into the battle log
        int hp = me.stats[17];
        for (int i = 0; i < 60 && me.stats[17] == hp; i++) {
            Phone.frame();
        }
        assertEquals(hp - 21, me.stats[17]);
        assertTrue(logged(game, "野狼", 21, 1));
        // fire hits the wolf in front: a roll of 48 less its 8% defence, shown over it and logged
        Phone.key(FIRE);
        assertEquals(150 - 45, wolf.stats[17]);
        assertEquals(45, popupOn(game, wolf).value);
        assertTrue(logged(game, "野狼", 45, 0));
        // the log's lines are drawn in blue and red while it is on, and not at all when off
        assertTrue(logDrawn(0x0000ff) && logDrawn(0xff0000));
        GameUtils.showBattleLog = false;
        Phone.frame();
        assertFalse(logDrawn(0x0000ff) || logDrawn(0xff0000));

        int flag = GameMap.flags[wolf.getFlagIndex()];
        for (int i = 0; i < 30 && !wolf.dead; i++) {
            Thread.sleep(400);
            Phone.key(FIRE);
        }
        // 10 EXP on top of the forest's 5 fills level 1's 6: level 2, one ability point, full HP
        assertTrue(wolf.dead);
        assertEquals(3, game.messages.size());
        assertEquals(0, game.tileData[2][9][9]);
        assertEquals(2, me.stats[20]);
        assertEquals(9, me.stats[0]);
        assertEquals(20, me.stats[1]);
        assertEquals(1, me.stats[45]);
        assertEquals(me.stats[28], me.stats[17]);
        assertEquals(flag + 1, GameMap.flags[wolf.getFlagIndex()]);
        // the roll of 50 passes the first 40% of the drop table and takes its 30% row: item 10
        assertEquals(1, game.countItem(10));
        // one roll decides the drop: 50 takes the 30% row, whatever a next roll would be
        BattleUnit other = null;
        for (int i = 0; i < GameMap.units.size(); i++) {
            if (game.unitAt(i) != wolf && !game.unitAt(i).dead && "野狼".equals(game.unitAt(i).getDisplayName())) {
                other = game.unitAt(i);
            }
        }
        final BattleUnit second = other;
        rollsInTurn(50, 90);
        Phone.serially(new Runnable() {
            public void run() {
                second.onDeath();
            }
        });
        assertEquals(2, game.countItem(10));
        fixRolls(50);

        // next to the wolf king, which strikes whoever stands beside it
        walk(game, RIGHT, 2);
        assertEquals(10, me.tileX);
        me.stats[17] = 1;
        for (int i = 0; i < 60 && !me.dead; i++) {
            Phone.frame();
        }
        assertTrue(me.dead);
        assertEquals(6, GameCanvas.pendingDialog);
        // three seconds later the home city's revive map takes it with a quarter of its HP
        Thread.sleep(3000);
        for (int i = 0; i < 100 && (me.dead || GameUtils.fadeMode != 0); i++) {
            Phone.frame();
        }
        assertFalse(me.dead);
        assertEquals(75, game.mapId);
        assertEquals(2, me.tileY);
        assertEquals(7, me.tileX);
        assertEquals(me.stats[28] / 4, me.stats[17]);
        assertEquals(-1, GameCanvas.pendingDialog);
    }

    @Test
    public void mentorTeachesSkillsTheSkillScreenBindsThemAndHotkeysCastAndUseItems() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        fixRolls(50);
        // walking into the mentor runs its script: pick the first skill (火球術), learn 傳送術,
        // 100 AP and two pills, then its skill screen
        walk(game, DOWN, 5);
        walk(game, RIGHT, 2);
        assertTrue(game.overlayActive);
        for (int i = 0; i < 12 && game.overlayActive && GameUtils.gameScreen == 0; i++) {
            Phone.key(FIRE);
        }
        assertEquals(14, GameUtils.gameScreen);
        assertEquals(100, me.stats[1]);
        assertEquals(1, game.countItem(38));
        // the skill screen lists every skill by id: bind 火球術 (8) to '1' and 傳送術 (58) to '2'
        for (int i = 0; i < 8; i++) {
            Phone.key(DOWN);
        }
        Phone.key('1');
        for (int i = 8; i < 58; i++) {
            Phone.key(DOWN);
        }
        Phone.key('2');
        Phone.key(BACK);
        assertEquals(0, GameUtils.gameScreen);
        assertFalse(game.overlayActive);
        // the bag's 法力丹(中) goes on '3' through the menu's bag tab
        Phone.key('9');
        Phone.key('3');
        while (game.bagCursor < game.party.size() + game.bag.size() - 1
                && ((int[]) game.bag.elementAt(game.bagCursor - game.party.size()))[0] != 38) {
            Phone.key(RIGHT);
        }
        Phone.key(FIRE);
        Phone.key(DOWN);
        Phone.key(DOWN);
        Phone.key(FIRE);
        Phone.key('3');
        Phone.key(BACK);
        Thread.sleep(1000);
        Phone.key(BACK);
        for (int i = 0; i < 60 && GameUtils.gameScreen != 0; i++) {
            Phone.frame();
        }
        Thread.sleep(1000);

        // '7' shows the skill bar; '2' casts 傳送術 for 3 MP, and its bookmarks screen records here
        Phone.key('7');
        Thread.sleep(1000);
        assertEquals(70, me.stats[18]);
        Phone.key('2');
        assertEquals(67, me.stats[18]);
        for (int i = 0; i < 60 && GameUtils.gameScreen != 16; i++) {
            Phone.frame();
        }
        assertEquals(16, GameUtils.gameScreen);
        Phone.key('1');
        Phone.key(BACK);

        // 火球術 flies at the slime for 3 MP: a roll of 13 of the magic attack, times level 1's 100%
        walk(game, DOWN, 2);
        walk(game, RIGHT, 4);
        BattleUnit slime = unitAt(game, 9, 9);
        assertEquals(slime, game.unitAt(me.targetIndex));
        Phone.key('1');
        assertEquals(64, me.stats[18]);
        for (int i = 0; i < 80 && slime.stats[17] == 60; i++) {
            Phone.frame();
        }
        assertEquals(60 - 13, slime.stats[17]);
        // at once again: the hotkey cools down, nothing is spent
        Phone.key('1');
        assertEquals(18, lastPopup(game, 15).value);
        assertEquals(64, me.stats[18]);
        // '3' drinks the bound pill: MP back to full and the stack of one is gone
        Phone.key('3');
        assertEquals(me.stats[29], me.stats[18]);
        assertEquals(0, game.countItem(38));
        // the hurt slime comes up to the player, who still faces it and hits it with fire
        for (int i = 0; i < 100 && slime.tileX != 7; i++) {
            Phone.frame();
        }
        assertEquals(7, slime.tileX);
        Thread.sleep(1500);
        Phone.key(FIRE);
        assertTrue(slime.stats[17] < 60 - 13);

        // 傳送術 again, and '3' on the bookmark travels back to the recorded tile
        Thread.sleep(1000);
        Phone.key('2');
        for (int i = 0; i < 60 && GameUtils.gameScreen != 16; i++) {
            Phone.frame();
        }
        Phone.key('3');
        for (int i = 0; i < 100 && (GameUtils.fadeMode != 0 || GameUtils.gameScreen != 0); i++) {
            Phone.frame();
        }
        assertEquals(77, game.mapId);
        assertEquals(7, me.tileY);
        assertEquals(2, me.tileX);
    }

    @Test
    public void meleeRollsCriticalThenHitOverEvasionAndABowShootsTheChosenTarget() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        final BattleUnit slime = unitAt(game, 9, 9);
        slime.stats[17] = slime.stats[28] = 1000000;
        me.stats[11] = 30;
        GameUtils.random = new Random(11);
        Random r = new Random(11);
        int hits = 0, misses = 0, crits = 0;
        for (int i = 0; i < 300; i++) {
            if (i == 200) {
                // a stunned target doubles the critical chance and is never missed
                slime.stats[GameUtils.STAT_STUN] = 1;
            }
            boolean stunned = i >= 200;
            int before = slime.stats[17];
            Phone.serially(new Runnable() {
                public void run() {
                    game.tryAttack(me, 9, 9, 0);
                }
            });
            // 49 within 5%, less the slime's 5% defence
            int d = roll(r, 49 * 95 / 100, 49 * 105 / 100);
            int damage = d - d * 5 / 100;
            if (roll(r, 0, 100) < (stunned ? 60 : 30)) {
                crits++;
                assertEquals(damage * 2 + me.stats[10], before - slime.stats[17]);
            } else if (stunned || roll(r, 0, 100) > 20 + 5 - me.stats[9]) {
                hits++;
                assertEquals(damage, before - slime.stats[17]);
            } else {
                misses++;
                assertEquals(before, slime.stats[17]);
                assertArrayEquals(new String[] { "史萊姆", "0", "0" }, slice((String[]) game.messages.lastElement()));
            }
        }
        assertTrue(hits > 50 && misses > 10 && crits > 50);
        // the slime's bites on the player: 12 within 5% less VIT 4; the log names a dodge only
        slime.stats[GameUtils.STAT_STUN] = 0;
        slime.stats[11] = 30;
        me.stats[17] = me.stats[28] = 1000000;
        game.messages.removeAllElements();
        hits = misses = crits = 0;
        for (int i = 0; i < 100; i++) {
            int before = me.stats[17];
            Phone.serially(new Runnable() {
                public void run() {
                    game.tryAttack(slime, me.tileY, me.tileX, 0);
                }
            });
            int damage = roll(r, 12 * 95 / 100, 12 * 105 / 100) - 4;
            if (roll(r, 0, 100) < 30) {
                crits++;
                assertEquals(damage * 2 + slime.stats[10], before - me.stats[17]);
            } else if (roll(r, 0, 100) > 20 + me.stats[8] - 5) {
                hits++;
                assertEquals(damage, before - me.stats[17]);
            } else {
                misses++;
                assertEquals(before, me.stats[17]);
                assertArrayEquals(new String[] { "史萊姆", "0", "1" }, slice((String[]) game.messages.lastElement()));
            }
            assertFalse(logged(game, "史萊姆", 0, 0));
        }
        assertTrue(hits > 20 && misses > 5 && crits > 10);

        // with a bow, fire shoots an arrow at the chosen target instead of the tile in front
        final app.item.Gear bow = new app.item.Gear(game);
        Phone.serially(new Runnable() {
            public void run() {
                bow.copyFrom(GameMap.items[18], false);
                me.equipItem(bow);
            }
        });
        assertEquals(9, bow.tier);
        walk(game, DOWN, 7);
        walk(game, RIGHT, 4);
        assertEquals(slime, game.unitAt(me.targetIndex));
        fixRolls(50);
        int before = slime.stats[17];
        Thread.sleep(1500);
        Phone.key(FIRE);
        for (int i = 0; i < 60 && slime.stats[17] == before; i++) {
            Phone.frame();
        }
        // 49 plus the bow's 12, a roll of 59, less 5%
        assertEquals(59 - 59 * 5 / 100, before - slime.stats[17]);
    }

    @Test
    public void damageScalesByTheElementRatioOfTheWeaponAgainstTheClothes() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        final BattleUnit slime = unitAt(game, 9, 9);
        // a 陰 (5) knife and 陽 (6) clothes
        Phone.serially(new Runnable() {
            public void run() {
                me.equipItem(withElement(game, 12, 5));
                me.equipItem(withElement(game, 2, 6));
            }
        });
        assertEquals(49 + 8, me.stats[2]);
        assertEquals(4, me.stats[4]);
        GameUtils.random = new Random(5);
        Random r = new Random(5);
        for (int i = 0; i < 20; i++) {
            // 陰 against the slime's none: 120%, less its 5% defence
            int attack = roll(r, 57 * 95 / 100, 57 * 105 / 100) * 120 / 100;
            assertEquals(attack - attack * 5 / 100, me.calcDamageAgainst(slime));
            // the slime's none against 陽: 75%, less 4% defence and VIT 4
            attack = roll(r, 12 * 95 / 100, 12 * 105 / 100) * 75 / 100;
            assertEquals(attack - attack * 4 / 100 - 4, slime.calcDamageAgainst(me));
        }
    }

    static app.item.Gear withElement(GameMap game, int gearId, int element) {
        app.item.Gear gear = new app.item.Gear(game);
        gear.copyFrom(GameMap.items[gearId], false);
        gear.category = element;
        return gear;
    }

    @Test
    public void experienceFillsLevelsByTheLevelTableUpToItsLastRow() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        me.stats[17] = 1;
        me.stats[18] = 0;
        exp(me, 5, 0);
        assertEquals(1, me.stats[20]);
        assertEquals(5, me.stats[0]);
        assertEquals(1, me.stats[17]);
        // level 1 needs 6: level 2 with level 1's one ability point, HP and MP filled
        exp(me, 1, 7);
        assertEquals(2, me.stats[20]);
        assertEquals(0, me.stats[0]);
        assertEquals(7, me.stats[1]);
        assertEquals(1, me.stats[45]);
        assertEquals(2, lastPopup(game, 11).value);
        assertEquals(480, me.stats[28]);
        assertEquals(480, me.stats[17]);
        assertEquals(me.stats[29], me.stats[18]);
        // 10 and 14 more fill levels 2 and 3 (3 and 5 points), 3 stay over
        exp(me, 27, 0);
        assertEquals(4, me.stats[20]);
        assertEquals(3, me.stats[0]);
        assertEquals(9, me.stats[45]);
        // the table's 50 rows end at level 50
        me.stats[20] = 50;
        exp(me, 5000, 0);
        assertEquals(50, me.stats[20]);
        assertEquals(5003, me.stats[0]);
    }

    static void exp(final BattleUnit unit, final int exp, final int ap) throws Exception {
        Phone.serially(new Runnable() {
            public void run() {
                unit.addExperience(exp, ap);
            }
        });
    }

    @Test
    public void aRevivePillInTheBagRevivesOnTheSpotWithFullHp() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        final BattleUnit slime = unitAt(game, 9, 9);
        game.addItem(105, 2, false);
        Phone.serially(new Runnable() {
            public void run() {
                game.performAttack(slime, me, false, true, me.stats[17]);
            }
        });
        assertTrue(me.dead);
        assertEquals(6, GameCanvas.pendingDialog);
        Phone.frame();
        assertFalse(me.dead);
        assertEquals(me.stats[28], me.stats[17]);
        assertEquals(1, game.countItem(105));
        assertEquals(-1, GameCanvas.pendingDialog);
        assertEquals(77, game.mapId);
        assertEquals(2, me.tileY);
        assertEquals(1, me.tileX);
    }

    @Test
    public void mentorsApScreenRaisesASkillForItsCostAndRefusesWithTooLittleAp() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        // the mentor teaches 火球術 (8) and 傳送術, gives 100 AP, then offers his two screens
        walk(game, DOWN, 5);
        walk(game, RIGHT, 2);
        for (int i = 0; i < 12 && game.missions[game.missionIndex].step != 6; i++) {
            Phone.key(FIRE);
        }
        Phone.key(DOWN);
        Phone.key(FIRE);
        assertEquals(17, GameUtils.gameScreen);
        for (int i = 0; i < 8; i++) {
            Phone.key(DOWN);
        }
        // 火球術 rises from level 0 to 1 for its 100 AP
        int[] fire = (int[]) me.activeSkills.elementAt(8);
        Phone.key(FIRE);
        assertEquals(1, fire[1]);
        assertEquals(0, me.stats[1]);
        // level 2 costs 500: the AP notice, and nothing changes
        Phone.key(FIRE);
        assertEquals(31, GameCanvas.pendingDialog);
        assertEquals(1, fire[1]);
        assertEquals(0, me.stats[1]);
        // skill 4 has one level only: confirm on it changes nothing and shows nothing
        for (int i = 0; i < 4; i++) {
            Phone.key(UP);
        }
        Phone.key(FIRE);
        assertEquals(-1, GameCanvas.pendingDialog);
        assertEquals(-1, ((int[]) me.activeSkills.elementAt(4))[1]);
        Phone.key(BACK);
        assertEquals(0, GameUtils.gameScreen);
        assertFalse(game.overlayActive);
    }

    /** Learns the skill as the mentor teaches it and binds it on the skill screen. */
    static void learnAndBind(final GameMap game, final int skill, final int key) throws Exception {
        Phone.serially(new Runnable() {
            public void run() {
                try {
                    game.currentUnit().trainSkill(skill, false);
                    java.lang.reflect.Field cursor = GameMap.class.getDeclaredField("skillCursor");
                    cursor.setAccessible(true);
                    cursor.setInt(game, skill);
                    game.handleSkillKey(key);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static int[][] bindings(GameMap game) throws Exception {
        java.lang.reflect.Field f = GameMap.class.getDeclaredField("keyBindings");
        f.setAccessible(true);
        return (int[][]) f.get(game);
    }

    @Test
    public void refusedCastsShowTheirNoticeAndSpendNothing() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        learnAndBind(game, 8, '1');
        learnAndBind(game, 58, '2');
        // a passive skill binds to no key
        learnAndBind(game, 24, '3');
        assertEquals(8, bindings(game)[0][1]);
        assertEquals(-1, bindings(game)[2][1]);
        Phone.key('7');
        // no monster on screen: 無目標或距離太遠
        Phone.key('1');
        assertEquals(20, lastPopup(game, 15).value);
        assertEquals(70, me.stats[18]);
        assertEquals(0, game.keyDownTimes[0]);
        // 2 MP of the 3 it costs: Mp不足
        me.stats[18] = 2;
        Phone.key('2');
        assertEquals(19, lastPopup(game, 15).value);
        assertEquals(18, Phone.intField(lastPopup(game, 15), "x"));
        assertEquals(2, me.stats[18]);
        // cast once, then at once again: 技能冷卻中
        me.stats[18] = 70;
        Phone.key('2');
        Phone.key('2');
        assertEquals(18, lastPopup(game, 15).value);
        assertEquals(67, me.stats[18]);
        // in a boss fight the bookmarks refuse: BOSS戰中無法使用
        GameMap.stats[21] = 1;
        try {
            for (int i = 0; i < 60 && GameCanvas.pendingDialog != 26; i++) {
                Phone.frame();
            }
            assertEquals(26, GameCanvas.pendingDialog);
            assertEquals(0, GameUtils.gameScreen);
        } finally {
            GameMap.stats[21] = 0;
        }
    }

    @Test
    public void healBuffAndAreaSkillsActOnTheCasterAndOnTheSquare() throws Exception {
        final GameMap game = newGame();
        final BattleUnit me = game.currentUnit();
        fixRolls(50);
        learnAndBind(game, 14, '1');
        learnAndBind(game, 2, '2');
        learnAndBind(game, 46, '3');
        walk(game, DOWN, 4);
        walk(game, RIGHT, 10);
        Phone.key(FIRE);
        walk(game, DOWN, 3);
        walk(game, RIGHT, 6);
        assertEquals(7, me.tileX);
        Phone.key('7');
        // 回春術 heals ((LV 1 + INT 6) / 8 + 1) * 20
        me.stats[17] = 100;
        Phone.key('1');
        for (int i = 0; i < 60 && me.stats[17] == 100; i++) {
            Phone.frame();
        }
        assertEquals(120, me.stats[17]);
        assertEquals(20, lastPopup(game, 2).value);
        // at a level that acts twice, one cast heals twice
        java.lang.reflect.Field uses = app.item.ItemRequirement.class.getDeclaredField("useCount");
        uses.setAccessible(true);
        uses.setInt(GameMap.skills[14].levels[0], 2);
        try {
            Thread.sleep(1000);
            me.stats[17] = 100;
            Phone.key('1');
            for (int i = 0; i < 120 && me.stats[17] < 140; i++) {
                Phone.frame();
            }
            assertEquals(140, me.stats[17]);
        } finally {
            uses.setInt(GameMap.skills[14].levels[0], 1);
        }
        me.stats[17] = 120;
        // 淨化術 puts 靈力 (MP + 5 a second) on the caster, and casting it again takes it off
        Phone.key('2');
        for (int i = 0; i < 60 && me.activeEffects.isEmpty(); i++) {
            Phone.frame();
        }
        assertEquals(5, me.stats[GameUtils.STAT_MP_REGEN]);
        Thread.sleep(1000);
        Phone.key('2');
        for (int i = 0; i < 60 && !me.activeEffects.isEmpty(); i++) {
            Phone.frame();
        }
        assertEquals(0, me.stats[GameUtils.STAT_MP_REGEN]);
        // 冰雨 opens the target cursor; its 3x3 square on the wolf also takes the wolf king
        BattleUnit wolf = unitAt(game, 9, 9);
        BattleUnit king = unitAt(game, 10, 10);
        Phone.key('3');
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(FIRE);
        for (int i = 0; i < 60 && wolf.stats[17] == 150; i++) {
            Phone.frame();
        }
        // a magic roll of 13 at 100% plus 10, less 5% and 10% magic defence
        assertEquals(150 - 22, wolf.stats[17]);
        assertEquals(600 - 21, king.stats[17]);
        assertEquals(120, me.stats[17]);
    }

    static Popup lastPopup(GameMap game, int type) {
        for (int i = game.popups.size() - 1; i >= 0; i--) {
            Popup p = (Popup) game.popups.elementAt(i);
            if (p.type == type) {
                return p;
            }
        }
        return null;
    }

    static String[] slice(String[] message) {
        return new String[] { message[0], message[1], message[2] };
    }

    /** Whether the battle log holds this line: name, damage, 0 the player's hit or 1 the foe's. */
    static boolean logged(GameMap game, String name, int damage, int side) {
        for (int i = 0; i < game.messages.size(); i++) {
            String[] m = (String[]) game.messages.elementAt(i);
            if (m[0].equals(name) && m[1].equals("" + damage) && m[2].equals("" + side)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the last frame shows this colour where the battle log's lines are drawn. */
    static boolean logDrawn(int rgb) {
        for (int y = 200; y < 280; y++) {
            for (int x = 2; x < 120; x++) {
                if (Phone.pixel(x, y) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    static Popup popupOn(GameMap game, BattleUnit unit) {
        for (int i = game.popups.size() - 1; i >= 0; i--) {
            Popup p = (Popup) game.popups.elementAt(i);
            if (p.target == unit) {
                return p;
            }
        }
        return null;
    }
}
