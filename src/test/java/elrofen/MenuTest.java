package elrofen;

import static org.junit.Assert.*;

import app.battle.BattleUnit;
import app.item.GameMap;
import app.item.Gear;
import java.util.Random;
import org.junit.Test;

/**
 * Jobs 13 to 17 as a player does them from a new game: the in-game menu, the merchant's shop,
 * storage and map, the smith's forge, and the world map.
 */
public class MenuTest {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT = -6, BACK = -7;
    static final int MERCHANT = 3, SMITH = 4;

    static GameMap newGame() throws Exception {
        return FrontEndTest.play(FrontEndTest.newGame("玩家"));
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Phone.key(codes[i]);
        }
    }

    static Object field(Object owner, Class type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A copy of gear template id put in the bag, as the shop does. */
    static Gear gear(final GameMap game, final int id) throws Exception {
        Phone.serially(new Runnable() {
            public void run() {
                game.addGear(GameMap.items[id], false, false);
            }
        });
        return (Gear) game.party.lastElement();
    }

    static void items(final GameMap game, final int id, final int count) throws Exception {
        Phone.serially(new Runnable() {
            public void run() {
                game.addItem(id, count, false);
            }
        });
    }

    /**
     * Walks into the NPC at row, col (the map's unit at 4,3 is the merchant, 4,6 the smith), reads
     * its greeting and picks the entries of its option menus in turn.
     */
    static void talk(final GameMap game, final int row, final int col, int mission, int... picks) throws Exception {
        Phone.serially(new Runnable() {
            public void run() {
                game.canInteract(game.currentUnit(), row, col);
            }
        });
        assertTrue(game.overlayActive);
        Phone.frame();
        Phone.key(FIRE);
        for (int i = 0; i < picks.length; i++) {
            Object menu = ((Object[]) field(game.missions[mission], app.dialog.Mission.class, "commands"))[game.missions[mission].step];
            while (Phone.intField(menu, "selected") != picks[i]) {
                Phone.key(DOWN);
            }
            Phone.key(FIRE);
        }
    }

    static int menuState(GameMap game) throws Exception {
        return Phone.intField(game, "menuState");
    }

    @Test
    public void menuTabsSpendPointsWearAndTakeOffGearUseBindDropAndDescribeItems() throws Exception {
        GameMap game = newGame();
        BattleUnit hero = game.currentUnit();
        Gear robe = gear(game, 3);
        items(game, 41, 1);
        items(game, 5, 2);
        // 7 slides the bar in; in the bag '*' 69 adds 1000 ability points
        keys(BACK, 51, 42, 54, 57);
        assertEquals(2, GameUtils.gameScreen);
        assertEquals(1000, hero.stats[45]);
        // status: a point on 體質 raises it and HP max by 10
        int hpMax = hero.stats[28];
        keys(BACK, 49, DOWN, FIRE);
        assertEquals(999, hero.stats[45]);
        assertEquals(2, hero.baseAttributes[1]);
        assertEquals(hpMax + 10, hero.stats[28]);
        // bag: use on the robe wears it (聰慧 +3, 魔法防禦 +8, 魔法上限 +30)
        int mdef = hero.stats[5], mpMax = hero.stats[29];
        keys(BACK, 51, FIRE, FIRE);
        assertSame(robe, hero.slots[1]);
        assertEquals(0, game.party.size());
        assertEquals(mdef + 8, hero.stats[5]);
        assertEquals(mpMax + 30 + 3 * 5, hero.stats[29]);
        // use 力量丹 (力量 +1), bind 小紅藥 to key 1, drop one, describe it
        keys(FIRE, FIRE);
        assertEquals(2, hero.baseAttributes[0]);
        assertEquals(5, ((int[]) game.bag.elementAt(0))[0]);
        keys(FIRE, DOWN, DOWN, FIRE, 49);
        assertArrayEquals(new int[] { 1, 5 }, ((int[][]) field(game, GameMap.class, "keyBindings"))[0]);
        keys(FIRE, UP, FIRE);
        assertEquals(1, game.countItem(5));
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(17, menuState(game));
        keys(BACK, BACK);
        assertEquals(3, menuState(game));
        // equipment: the body cell (column 1) takes the robe off into the bag
        keys(BACK, 50, RIGHT, FIRE, FIRE);
        assertNull(hero.slots[1]);
        assertSame(robe, game.party.elementAt(0));
        assertEquals(mdef, hero.stats[5]);
        assertEquals(mpMax, hero.stats[29]);
        // skills and quests show; options toggle sound and the battle log
        keys(BACK, 52);
        assertEquals(4, menuState(game));
        keys(BACK, 53);
        assertEquals(5, menuState(game));
        byte sound = Phone.canvas.soundEnabled;
        boolean log = GameUtils.showBattleLog;
        keys(BACK, 54, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals(1 - sound, Phone.canvas.soundEnabled);
        assertEquals(!log, GameUtils.showBattleLog);
        keys(FIRE, UP, FIRE);
        assertEquals(sound, Phone.canvas.soundEnabled);
        // 7 steps back to the bar, and 7 again slides it out to the map
        Thread.sleep(1000);
        keys(BACK, BACK);
        for (int i = 0; i < 60 && GameUtils.gameScreen != 0; i++) {
            Phone.frame();
        }
        assertEquals(0, GameUtils.gameScreen);
    }

    @Test
    public void merchantSellsGearAndItemsForGoldAndBuysBackFromTheBag() throws Exception {
        GameMap game = newGame();
        BattleUnit hero = game.currentUnit();
        hero.stats[31] = 150;
        // 購買裝備: 布帽 costs 100, then the gold is short
        talk(game, 4, 3, MERCHANT, 0);
        Phone.key(FIRE);
        assertEquals(1, GameCanvas.pendingDialog);
        assertEquals(50, hero.stats[31]);
        assertEquals("布帽", ((Gear) game.party.elementAt(0)).name);
        keys(FIRE, FIRE);
        assertEquals(0, GameCanvas.pendingDialog);
        assertEquals(50, hero.stats[31]);
        assertEquals(1, game.party.size());
        keys(DOWN, BACK);
        // 購買道具: 小紅藥 costs 50
        talk(game, 4, 3, MERCHANT, 1);
        Phone.key(FIRE);
        assertEquals(0, hero.stats[31]);
        assertEquals(1, game.countItem(5));
        Phone.key(BACK);
        assertFalse(game.overlayActive);
        // 更多, 裝備: the sell screen pays half the value of the cap and of the potion
        talk(game, 4, 3, MERCHANT, 3, 1);
        assertEquals(15, GameUtils.gameScreen);
        keys(FIRE, FIRE);
        assertEquals(50 + 25, hero.stats[31]);
        assertEquals(0, game.party.size() + game.bag.size());
        Phone.key(BACK);
        assertEquals(0, GameUtils.gameScreen);
    }

    @Test
    public void potionShopMakesPotionsFromMaterialsByCategory() throws Exception {
        GameMap game = newGame();
        items(game, 30, 1);
        // 藥店: category 生命恢復丹, item 生命丹(小) takes one herb (category 草)
        talk(game, 4, 3, MERCHANT, 2);
        assertEquals(11, GameUtils.gameScreen);
        keys(FIRE, FIRE);
        assertEquals(1, game.countItem(33));
        assertEquals(0, game.countItem(30));
        Phone.key(FIRE);
        assertEquals(24, GameCanvas.pendingDialog);
        assertEquals(1, game.countItem(33));
        keys(BACK, BACK, BACK);
        assertEquals(0, GameUtils.gameScreen);
    }

    @Test
    public void storageKeepsItemsAndGearInTheirTabsAndGivesThemBack() throws Exception {
        GameMap game = newGame();
        Gear cap = gear(game, 0);
        items(game, 10, 4);
        // 更多, 倉庫: the bag tab puts the cap and then the iron away
        talk(game, 4, 3, MERCHANT, 3, 0);
        assertEquals(12, GameUtils.gameScreen);
        keys(FIRE, FIRE);
        assertEquals(0, game.party.size() + game.bag.size());
        assertSame(cap, game.storage.elementAt(0));
        assertArrayEquals(new int[] { 10, 4 }, (int[]) game.storedItems.elementAt(0));
        // 物品倉庫 and 裝備倉庫 give them back
        keys(SOFT, FIRE);
        assertEquals(4, game.countItem(10));
        keys(SOFT, FIRE);
        assertSame(cap, game.party.elementAt(0));
        assertEquals(0, game.storage.size() + game.storedItems.size());
        Phone.key(BACK);
        assertEquals(0, GameUtils.gameScreen);
    }

    @Test
    public void smithEnhancesGearThatFailureDestroysAndGemsGoIntoHoles() throws Exception {
        GameMap game = newGame();
        BattleUnit hero = game.currentUnit();
        Gear robe = gear(game, 3);
        items(game, 11, 2);
        items(game, 117, 1);
        hero.stats[31] = 20000;
        hero.stats[1] = 2000;
        Random random = GameUtils.random;
        try {
            // 強化裝備: choose the robe, enhance it at 100%
            talk(game, 4, 6, SMITH, 0);
            keys(FIRE, FIRE);
            assertEquals(1, robe.level);
            assertEquals(10000, hero.stats[31]);
            assertEquals(1000, hero.stats[1]);
            assertEquals(1, game.countItem(11));
            // from level 6 the next level succeeds 60 times in 100: a roll of 60 destroys it
            robe.level = 6;
            GameUtils.random = new Random() {
                public int nextInt() {
                    return 60;
                }
            };
            Phone.key(FIRE);
            assertEquals(51, GameCanvas.pendingDialog);
            assertEquals(0, game.party.size());
            assertFalse(game.overlayActive);
        } finally {
            GameUtils.random = random;
        }
        // the gem goes into the first hole of a gear with holes, and a gear with none refuses it
        Gear staff = gear(game, 21);
        Gear cap = gear(game, 0);
        keys(FIRE, BACK, 51, FIRE, DOWN, DOWN, FIRE, FIRE);
        assertEquals(0, game.countItem(117));
        assertEquals(2, staff.attributes.length);
        assertEquals(3, staff.extraAttributes.length);
        keys(BACK, BACK, RIGHT);
        items(game, 117, 1);
        keys(FIRE, FIRE, FIRE);
        assertEquals(30, GameCanvas.pendingDialog);
        assertEquals(1, game.countItem(117));
        assertEquals(0, cap.attributes.length);
    }

    /** Counts the green pixels, the colour of the marks a visited map shows, in the box. */
    static int green(int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if (Phone.pixel(x, y) == 0x00ff00) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void worldMapShowsVisitedMapsAndTheScriptMapMovesAndReturns() throws Exception {
        GameMap game = newGame();
        Object tree = ((Object[]) field(game, GameMap.class, "jobTrees"))[0];
        // '#' opens the job-tree map on this kingdom: 新手村 (visited) shows its marks, 東郊森林 not
        Phone.key(35);
        assertEquals(13, GameUtils.gameScreen);
        int x = Phone.intField(tree, "offsetX"), y = Phone.intField(tree, "offsetY");
        assertEquals(120, x + 126);
        assertTrue(green(70, y + 230, 170, y + 280) > 0);
        assertEquals(0, green(170, y + 180, 237, y + 230));
        // up moves the view one diamond, 7 returns and '#' resets it
        Phone.key(UP);
        assertEquals(x - 50, Phone.intField(tree, "offsetX"));
        assertEquals(y + 25, Phone.intField(tree, "offsetY"));
        Phone.key(BACK);
        assertEquals(0, GameUtils.gameScreen);
        Phone.key(35);
        assertEquals(x, Phone.intField(tree, "offsetX"));
        Phone.key(BACK);
        // the merchant's 地圖 opens the same map, which moves and returns to the game
        talk(game, 4, 3, MERCHANT, 3, 2);
        assertEquals(13, GameUtils.gameScreen);
        assertFalse(game.overlayActive);
        Phone.key(RIGHT);
        assertEquals(x - 50, Phone.intField(tree, "offsetX"));
        Phone.key(BACK);
        assertEquals(0, GameUtils.gameScreen);
    }
}
