/*
 * Tests Hero.applyAction without the emulator, on a 20 by 20 TileMap whose tile arrays are all
 * zero, so the ground is open. A test writes -2 into a cell to make it block. The action codes
 * used are 9, which adds experience, 7, which takes a hit, and 20, 22 and 23, which step up, left
 * and right by 8 pixels. TileMap.rawTiles is static, so each test replaces it.
 */
package NetClient;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The hero's rules, on a small map of its own, without the emulator. */
public class HeroTest {

    private TileMap world;
    private Hero hero;

    @Before
    public void openField() {
        world = new TileMap(null);
        world.mapRows = 20;
        world.mapCols = 20;
        TileMap.rawTiles = new byte[22][22];
        world.overlayTiles = new byte[22][22];
        hero = new Hero(world);
        hero.resetStats();
        // actionsLocked is static and shared with the emulator tests, so each test resets it.
        GameData.actionsLocked = false;
    }

    @Test
    public void levelUpComesExactlyAtTheThresholdAndRefillsHpAndMp() {
        // 23 experience is under the level 1 threshold. One more reaches it exactly, so the hero
        // goes to level 2, experience goes back to 0, and hp and mp refill to the new maxima. At
        // level 2 the threshold is 48, so 47 falls short.
        hero.applyAction(9, 23);
        assertEquals(1, GameData.playerLevel);
        hero.hp = 10;
        hero.applyAction(9, 1);
        assertEquals("6 + 3*1*(5+1) = 24", 2, GameData.playerLevel);
        assertEquals(230, hero.hp);
        assertEquals(150, hero.mp);
        assertEquals(15, hero.attack);
        assertEquals(4, hero.defense);
        assertEquals(0, hero.experience);
        hero.applyAction(9, 47);
        assertEquals("48 at level 2", 2, GameData.playerLevel);
    }

    @Test
    public void aHitCostsItsDamageLessDefence() {
        // A hit of 15 takes 13 hp, from 200 to 187, so the starting defence is 2. A hit of 1 is
        // below the defence and changes nothing.
        hero.applyAction(7, 15);
        assertEquals(187, hero.hp);
        hero.applyAction(7, 1);
        assertEquals("a hit below defence costs nothing", 187, hero.hp);
    }

    @Test
    public void theRightEdgeIsTheMapsWidth() {
        // The map has 40 rows but still 20 columns. At y 400, lower than the map is wide in
        // pixels, a right step from x 48 still reaches 56.
        world.mapRows = 40;
        TileMap.rawTiles = new byte[42][22];
        world.overlayTiles = new byte[42][22];
        GameData.posX = 48;
        GameData.posY = 400;
        hero.applyAction(23, 0);
        assertEquals("low on a map taller than wide", 56, GameData.posX);
    }

    @Test
    public void aStepOntoBlockedGroundIsUndone() {
        GameData.posX = 48;
        GameData.posY = 96;
        GameData.cameraY = 0;
        // An up step moves 8 pixels, from 96 to 88.
        hero.applyAction(20, 0);
        assertEquals(88, GameData.posY);
        // Blocking row (88 + 8) / 16 = 6, column 48 / 16 = 3 undoes the next up step, so posY
        // stays 88.
        TileMap.rawTiles[(88 + 8) / 16][3] = -2;
        hero.applyAction(20, 0);
        assertEquals(88, GameData.posY);
        // Blocking row 6, column (48 + 18) / 16 = 4 undoes the right step, while a left step is
        // still open and goes from 48 to 40.
        TileMap.rawTiles[(88 + 18) / 16][(48 + 18) / 16] = -2;
        hero.applyAction(23, 0);
        assertEquals(48, GameData.posX);
        hero.applyAction(22, 0);
        assertEquals(40, GameData.posX);
    }
}
