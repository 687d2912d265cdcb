package elrofen;

import static elrofen.MenuTest.*;
import static org.junit.Assert.*;

import app.battle.BattleUnit;
import app.item.GameMap;
import app.item.Gear;
import java.util.Random;
import org.junit.Test;

/**
 * The rules the menu, shop, storage and forge jobs rest on: prices, bag and store limits, the
 * enhancement table, gear on and off, and attribute point costs.
 */
public class MenuRulesTest {

    /** Makes every roll of GameUtils.randomInt(0, 99) come out as value. */
    static void roll(final int value) {
        GameUtils.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    @Test
    public void buyingTakesOffTheDiscountAndSellingPaysHalfThePricePlusTheMarkup() throws Exception {
        GameMap game = newGame();
        BattleUnit hero = game.currentUnit();
        hero.stats[31] = 1000;
        hero.stats[GameUtils.STAT_DISCOUNT] = 10;
        hero.stats[GameUtils.STAT_MARKUP] = 10;
        // 布衣 (value 150) costs 135, 小紅藥 (price 50) costs 45
        talk(game, 4, 3, MERCHANT, 0);
        keys(DOWN, DOWN, FIRE);
        assertEquals(865, hero.stats[31]);
        keys(FIRE, BACK);
        talk(game, 4, 3, MERCHANT, 1);
        keys(FIRE, BACK);
        assertEquals(820, hero.stats[31]);
        // selling pays value / 2 * 110 / 100: 82 for the 布衣, 27 for the potion; a price of 0
        // (quest item 110) sells for nothing and stays
        items(game, 110, 1);
        talk(game, 4, 3, MERCHANT, 3, 1);
        keys(FIRE);
        assertEquals(902, hero.stats[31]);
        keys(FIRE, FIRE);
        assertEquals(929, hero.stats[31]);
        assertEquals(1, game.countItem(110));
        Phone.key(BACK);
    }

    @Test
    public void bagHolds75CellsAndEachStore25AndAFullBagKeepsTheGold() throws Exception {
        GameMap game = newGame();
        BattleUnit hero = game.currentUnit();
        Gear cap = gear(game, 0);
        for (int id = 0; id < 74; id++) {
            items(game, id, 1);
        }
        assertEquals(75, game.party.size() + game.bag.size());
        // a full bag refuses items and gear with 您的包裹滿了, and the shop keeps the gold
        hero.stats[31] = 1000;
        talk(game, 4, 3, MERCHANT, 1);
        Phone.key(FIRE);
        assertEquals(40, GameCanvas.pendingDialog);
        assertEquals(1000, hero.stats[31]);
        keys(DOWN, BACK);
        talk(game, 4, 3, MERCHANT, 0);
        Phone.key(FIRE);
        assertEquals(40, GameCanvas.pendingDialog);
        assertEquals(1000, hero.stats[31]);
        assertEquals(75, game.party.size() + game.bag.size());
        keys(DOWN, BACK);
        // and the potion shop keeps the herb (item 30)
        talk(game, 4, 3, MERCHANT, 2);
        keys(FIRE, FIRE);
        assertEquals(40, GameCanvas.pendingDialog);
        assertEquals(1, game.countItem(30));
        keys(BACK, BACK, BACK);
        // quest items (110 to 116) still go in
        items(game, 110, 1);
        assertEquals(1, game.countItem(110));
        // the item store takes 25 stacks and the gear store 25 pieces
        for (int i = 0; i < 25; i++) {
            game.storedItems.addElement(new int[] { 140, 1 });
            game.storage.addElement(cap);
        }
        talk(game, 4, 3, MERCHANT, 3, 0);
        Phone.key(FIRE);
        assertEquals(42, GameCanvas.pendingDialog);
        assertSame(cap, game.party.elementAt(0));
        // (a key closes each notice first)
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(41, GameCanvas.pendingDialog);
        assertEquals(25, game.storage.size());
        assertEquals(25, game.storedItems.size());
        // taking one out into the full bag is refused too
        keys(SOFT, SOFT, FIRE);
        assertEquals(40, GameCanvas.pendingDialog);
        assertEquals(25, game.storedItems.size());
        keys(BACK, BACK);
    }

    /** Success rates by the level reached, as the smith's screen shows them. */
    static final int[] RATES = { 100, 100, 100, 100, 100, 80, 70, 60, 50, 40, 30 };

    @Test
    public void enhancementSucceedsBelowTheLevelsRateDestroysAtItAndStopsAtLevel10() throws Exception {
        GameMap game = newGame();
        BattleUnit hero = game.currentUnit();
        Gear robe = gear(game, 3);
        items(game, 11, 99);
        hero.stats[31] = 1000000;
        hero.stats[1] = 100000;
        Random random = GameUtils.random;
        try {
            talk(game, 4, 6, SMITH, 0);
            Phone.key(FIRE);
            for (int level = 0; level < 10; level++) {
                int rate = RATES[level + 1];
                robe.level = level;
                roll(rate - 1);
                int gold = hero.stats[31];
                Phone.key(FIRE);
                assertEquals(level + 1, robe.level);
                assertEquals(gold - 10000, hero.stats[31]);
                // armour gains 1 物理防禦 a level
                assertArrayEquals(new int[] { 4, level + 1, 0 }, robe.levelStats);
                // a roll of rate fails, which a rate of 100 never does
                robe.level = level;
                roll(rate);
                Phone.key(FIRE);
                if (rate == 100) {
                    assertEquals(level + 1, robe.level);
                    continue;
                }
                assertEquals(51, GameCanvas.pendingDialog);
                assertFalse(game.party.contains(robe));
                game.party.addElement(robe);
                Phone.key(FIRE);
                talk(game, 4, 6, SMITH, 0);
                Phone.key(FIRE);
            }
            // level 10 is the top: 已到強化上限, and nothing is spent
            roll(0);
            robe.level = 10;
            int stones = game.countItem(11);
            Phone.key(FIRE);
            assertEquals(50, GameCanvas.pendingDialog);
            assertEquals(10, robe.level);
            assertEquals(stones, game.countItem(11));
        } finally {
            GameUtils.random = random;
        }
    }

    /** A copy of gear template id, taken from nowhere as the bag's use command takes it. */
    static Gear worn(GameMap game, int id) {
        Gear gear = new Gear(game);
        gear.copyFrom(GameMap.items[id], false);
        return gear;
    }

    @Test
    public void gearAddsItsRowsAndLevelWhenWornAndTakesThemAwayWhenOff() throws Exception {
        final GameMap game = newGame();
        final BattleUnit hero = game.currentUnit();
        final int[] base = (int[]) hero.stats.clone();
        final Gear robe = worn(game, 3);
        final Gear cloth = worn(game, 2);
        final Gear shield = worn(game, 10);
        final Gear sword = worn(game, 14);
        robe.levelUp();
        robe.levelUp();
        sword.levelUp();
        Phone.serially(new Runnable() {
            public void run() {
                // 道袍 +2: 聰慧 +3 (魔法攻擊 +6, 魔法上限 +15), 魔法防禦 +8, 魔法上限 +30, 物理防禦 +2
                hero.equipItem(robe);
                assertEquals(base[3] + 6, hero.stats[3]);
                assertEquals(base[5] + 8, hero.stats[5]);
                assertEquals(base[29] + 45, hero.stats[29]);
                assertEquals(base[4] + 2, hero.stats[4]);
                // 布衣 takes the body slot and the robe goes back to the bag
                hero.equipItem(cloth);
                assertTrue(game.party.contains(robe));
                assertEquals(base[4] + 4, hero.stats[4]);
                assertEquals(base[5], hero.stats[5]);
                assertEquals(base[29], hero.stats[29]);
                // the two-handed 長劍 +1 (物理攻擊 +15 +5) takes the shield off
                hero.equipItem(shield);
                assertEquals(base[4] + 10, hero.stats[4]);
                hero.equipItem(sword);
                assertNull(hero.slots[5]);
                assertTrue(game.party.contains(shield));
                assertEquals(base[4] + 4, hero.stats[4]);
                assertEquals(base[2] + 20, hero.stats[2]);
                hero.unequip(1, cloth);
                hero.unequip(6, sword);
            }
        });
        assertArrayEquals(base, hero.stats);
    }

    @Test
    public void anAttributePointCostsOnePlusOnePerTenLevelsOfIt() throws Exception {
        GameMap game = newGame();
        BattleUnit hero = game.currentUnit();
        hero.stats[45] = 20;
        int attack = hero.stats[2];
        keys(BACK, 49);
        // 力量 from level 1 to 10 costs 9 points, the next two 2 each; each raises 物理攻擊 by 2
        for (int i = 1; i <= 11; i++) {
            Phone.key(FIRE);
            assertEquals(1 + i, hero.baseAttributes[0]);
            assertEquals(attack + 2 * i, hero.stats[2]);
        }
        assertEquals(20 - 9 - 2 * 2, hero.stats[45]);
        // 1 point does not pay for a cost of 2
        hero.stats[45] = 1;
        Phone.key(FIRE);
        assertEquals(12, hero.baseAttributes[0]);
        assertEquals(1, hero.stats[45]);
        keys(BACK, BACK);
    }
}
