/*
 * Starts a profession 1 game by calling startGameWithProfession directly, then checks that the
 * item and skill tables load at once while the map loads only after the fade in paint ends.
 */
package elrofen;

import static org.junit.Assert.*;

import app.item.GameMap;
import org.junit.Test;

public class GameDataTest {

    @Test
    public void newGameLoadsTheDataAndTheStartMapWithThePlayerOnItsStartTile() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.toMenu();
        canvas.selectedProfession = 1;
        canvas.startGameWithProfession();
        GameMap game = canvas.gameScene;
        assertTrue(GameMap.itemInfos.length > 105);
        assertTrue(GameMap.skills.length > 0);
        // the loading fade runs in paint and loads the map once the screen is covered
        for (int i = 0; i < 60 && GameUtils.fadeMode != 0; i++) {
            Phone.frame();
        }
        assertEquals(0, GameUtils.fadeMode);
        assertEquals(77, game.mapId);
        assertNotNull(GameMap.roles[13]);
        assertEquals(2, game.currentUnit().tileY);
        assertEquals(1, game.currentUnit().tileX);
        // Layer 2 of tileData marks the start cell with currentUnitIndex + 1.
        assertEquals(game.currentUnitIndex + 1, game.tileData[2][2][1]);
        // Forces the map screen with no dialog and draws three frames, which paints the loaded
        // map.
        GameUtils.gameScreen = 0;
        GameCanvas.pendingDialog = -1;
        Phone.frames(3);
    }
}
