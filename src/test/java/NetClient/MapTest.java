/*
 * Drives the map on a new game per test: walking and scrolling, walls, a chest, every exit between
 * levels, the story gates and the wild monsters. Exits and NPCs are found by their overlay codes,
 * and Emulator.place and leave put the hero beside them. storyStage is written directly to pass
 * the gates a test needs.
 */
package NetClient;

import static NetClient.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest extends FreshGame {

    @Test
    public void newGameShowsIntroThenLevelOneAtStart() {
        assertEquals(MAP, state());
        assertEquals(1, GameData.mapLevel);
        assertEquals(1, intOf("storyStage"));
        assertEquals(136, GameData.posX);
        assertEquals(80, GameData.posY);
    }

    @Test
    public void arrowsWalkScrollAndStopAtWalls() {
        // One DOWN tap moves at least one 8-pixel step, so y stays on the 8-pixel grid. frameRow
        // is 2 facing down, 1 facing right and 3 facing left.
        key(DOWN);
        assertTrue(GameData.posY >= 88 && GameData.posY % 8 == 0);
        assertEquals(2, hero().frameRow);
        int cameraX = GameData.cameraX;
        // Holding RIGHT until cameraX grows shows that the view scrolls with the hero.
        hold(RIGHT, () -> GameData.cameraX > cameraX, 2000);
        assertEquals(1, hero().frameRow);
        place(16, 120);
        key(LEFT);
        assertEquals("the wall on column 0 undoes the step", 16, GameData.posX);
        assertEquals(3, hero().frameRow);
    }

    @Test
    public void treasureGivesOnceAndStaysTaken() {
        // Overlay code 22 is level 1's chest. The hero stands half a tile below it and holds UP
        // until the gain flag rises. Gold, elixirs and money together must grow, and the cell is
        // cleared to 0.
        int[] chest = find(22);
        int before = (Integer) get(canvas, "goldCount") + (Integer) get(canvas, "smallElixirCount") + hero().money;
        place(chest[1] * 16, chest[0] * 16 + 8);
        hold(UP, () -> (Boolean) get(canvas, "shouldGainItem"), 2000);
        waitFor(() -> !(Boolean) get(canvas, "shouldGainItem"), 3000);
        int after = (Integer) get(canvas, "goldCount") + (Integer) get(canvas, "smallElixirCount") + hero().money;
        assertTrue(after > before);
        assertEquals(0, map().overlayTiles[chest[0]][chest[1]]);
        set(canvas, "storyStage", 2);
        // Leaving for level 2 and coming back reloads level 1. The chest stays cleared, and
        // pushing into its cell again raises no gain.
        leave(111, 2);
        leave(109, 1);
        assertEquals(0, map().overlayTiles[chest[0]][chest[1]]);
        place(chest[1] * 16, chest[0] * 16 + 8);
        keys(UP, 2);
        assertFalse((Boolean) get(canvas, "shouldGainItem"));
    }

    @Test
    public void exitsLeadToTheirLevelsAndPlaceTheHeroByTheExitUsed() {
        set(canvas, "storyStage", 7);
        // On the new level the hero arrives by the edge he came through. Going down puts him near
        // the top at y 32, going left puts him at the right at x 288, and going up puts him at the
        // bottom at y 288. Exit 100 on level 3 puts him at x 16.
        leave(111, 2);
        assertEquals(32, GameData.posY);
        leave(112, 3);
        assertEquals(288, GameData.posX);
        assertEquals(240, GameData.posY);
        leave(100, 4);
        assertEquals(16, GameData.posX);
        assertEquals(240, GameData.posY);
        leave(109, 5);
        assertEquals(288, GameData.posY);
        assertEquals("月华派 uses the first tileset", 22, GameData.treasureCode);
        leave(111, 4);
        leave(112, 3);
        assertEquals(48, GameData.posY);
        leave(110, 2);
        assertEquals(16, GameData.posX);
        assertEquals(64, GameData.posY);
        leave(109, 1);
        // With the eight exits already taken, this route uses each of the 32 entries of EXITS at
        // least once. The level is checked before each step, and the route ends on level 3 through
        // level 6's right exit, at x 16.
        int[][] route = {{3, 112, 6}, {6, 109, 10}, {10, 109, 14}, {14, 109, 15}, {15, 112, 17}, {17, 109, 16},
            {16, 111, 17}, {17, 110, 15}, {15, 111, 14}, {14, 111, 10}, {10, 110, 11}, {11, 110, 12}, {12, 110, 13},
            {13, 112, 12}, {12, 112, 11}, {11, 112, 10}, {10, 111, 6}, {6, 112, 7}, {7, 112, 8}, {8, 109, 9},
            {9, 111, 8}, {8, 110, 7}, {7, 110, 6}, {6, 110, 3}};
        // Goes back to level 3, where the route starts.
        leave(111, 2);
        leave(112, 3);
        for (int[] step : route) {
            assertEquals(step[0], GameData.mapLevel);
            leave(step[1], step[2]);
        }
        assertEquals(16, GameData.posX);
    }

    @Test
    public void storyGatesTurnTheHeroBack() {
        // Each gate is {story stage, level, exit}: at that stage the exit turns the hero back with
        // a message, and the level stays the same.
        int[][] gates = {{1, 1, 111}, {2, 4, 109}, {3, 3, 112}, {5, 6, 109}, {6, 10, 109}};
        for (int[] gate : gates) {
            // The message from the previous gate must be gone before the next gate is tried.
            waitFor(() -> !(Boolean) get(canvas, "messageShown"), 3000);
            place(152, 152); // off the last gate's exit, which the next map may have too
            set(canvas, "storyStage", gate[0]);
            // The level is switched by loading its map file instead of walking there. Monsters are
            // cleared so none are on it.
            GameData.mapLevel = gate[1];
            GameData.monsterCount = 0;
            map().releaseImages();
            map().loadMap("/images/map" + gate[1] + ".map", "");
            set(canvas, "monsterCount", 0);
            int[] cell = find(gate[2]);
            if (gate[2] == 111) {
                place(cell[1] * 16, 280);
                hold(DOWN, () -> (Boolean) get(canvas, "messageShown"), 2000);
            } else if (gate[2] == 109) {
                place(cell[1] * 16, 24);
                hold(UP, () -> (Boolean) get(canvas, "messageShown"), 2000);
            } else {
                place(16, cell[0] * 16);
                hold(LEFT, () -> (Boolean) get(canvas, "messageShown"), 2000);
            }
            assertEquals(gate[1], GameData.mapLevel);
        }
    }

    @Test
    public void monstersWanderChaseAndFightOnWildLevelsOnly() {
        // Level 1 has no monsters, and level 2, a wild level, does.
        assertEquals(0, intOf("monsterCount"));
        set(canvas, "storyStage", 2);
        leave(111, 2);
        assertTrue(intOf("monsterCount") > 0);
        EnemyManager monsters = (EnemyManager) get(canvas, "monsters");
        int x = monsters.posX[0], y = monsters.posY[0];
        // The first monster moves by itself. Once the hero is placed 40 pixels above it, a fight
        // starts without a key being pressed.
        waitFor(() -> monsters.posX[0] != x || monsters.posY[0] != y, 3000);
        place(monsters.posX[0], monsters.posY[0] - 40);
        waitFor(() -> state() == FIGHT, 5000);
    }
}
