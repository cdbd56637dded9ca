/*
 * Checks the fight rules on a real fight with a type 1 monster. Before each test a new game
 * starts, the story stage is set to 2, and the hero walks to level 2, out to level 1 and back
 * again. He then lets the first type 1 monster catch him. Tests choose actions on the fight bar
 * through Emulator.act: 1 attacks, 2 opens the skills, 3 the items and 4 escapes. Hero and monster
 * fields are read and written by reflection, and bee holds the chosen monster's slot for every
 * test.
 */
package NetClient;

import static NetClient.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest {

    private static EnemyManager monsters;
    private static int bee;

    @BeforeClass
    public static void launch() {
        start();
        monsters = (EnemyManager) get(canvas, "monsters");
    }

    @Before
    public void fightABee() {
        newGame();
        set(canvas, "storyStage", 2);
        travel(2);
        leave(109, 1);
        leave(111, 2);
        // The loop body is empty because the condition does the search, so bee stops at the first
        // slot whose type is 1.
        for (bee = 0; TileMap.monsterTypes[bee] != 1; bee++) {
        }
        meet(bee);
    }

    private static int foe() {
        // Reads the health of the monster the canvas is fighting, through monsterIndex, not
        // through bee.
        return monsters.health[intOf("monsterIndex")];
    }

    /** Waits for the monster's answer to be over: its blow has moved the hero's hp off hp, and the hero may act. */
    private static void awaitTurn(int hp) {
        waitFor(() -> hero().hp != hp && (Boolean) get(canvas, "actionReady") && !(Boolean) get(canvas, "monsterTurn"),
            5000);
    }

    @Test
    public void theHeroAndTheMonsterTradeBlows() {
        // The cursor starts on 1 and wraps over four actions: RIGHT gives 2, three more give 3, 4
        // and 1, and LEFT from 1 wraps to 4.
        key(RIGHT);
        assertEquals(2, intOf("selectedIndex"));
        keys(RIGHT, 3);
        assertEquals(1, intOf("selectedIndex"));
        key(LEFT);
        assertEquals(4, intOf("selectedIndex"));
        // The monster gets enough health to live through one blow, so it answers and both damage
        // rules can be read.
        monsters.health[bee] = 1000;
        int hp = hero().hp;
        act(1);
        awaitTurn(hp);
        // The hero's blow takes exactly his attack, and the answer costs the monster's attack less
        // the hero's defence.
        assertEquals(1000 - hero().attack, foe());
        assertEquals(hp - (monsters.attack[bee] - hero().defense), hero().hp);
    }

    @Test
    public void skillsCostTheirInnerForceOrAreRefused() {
        set(canvas, "skillNumber", 5);
        // Five learnt skills and a pool of 1000 mp let every skill be cast in turn against a
        // monster that cannot die; costs[k - 1] is the expected price of skill k.
        hero().maxMp = 1000;
        hero().mp = 1000;
        monsters.health[bee] = 100000;
        int[] costs = {30, 48, 65, 82, 99};
        for (int skill = 1; skill <= 5; skill++) {
            int mp = hero().mp, health = foe(), hp = hero().hp;
            act(2);
            assertEquals(SUBMENU, state());
            // DOWN moves the skill cursor until it reaches the skill under test.
            while (intOf("selectedSkillIndex") != skill) {
                key(DOWN);
            }
            key(SELECT);
            // The mp is taken as soon as the skill is confirmed, before the monster's answer.
            assertEquals(mp - costs[skill - 1], hero().mp);
            awaitTurn(hp);
            assertTrue("skill " + skill + " hurts", foe() < health);
        }
        // The cheapest skill costs 30, so with 10 mp the skill under the cursor is refused: the
        // shortage notice shows, mp stays 10, and another SELECT closes the notice.
        hero().mp = 10;
        act(2);
        key(SELECT);
        assertTrue((Boolean) get(canvas, "mpShortage"));
        assertEquals(10, hero().mp);
        key(SELECT);
        assertFalse((Boolean) get(canvas, "mpShortage"));
    }

    @Test
    public void anItemHealsAndCostsTheTurn() {
        // The hero starts at 50 hp so the heal is cut at the 200 cap before the monster's blow.
        hero().hp = 50;
        act(3);
        assertEquals(SUBMENU, state());
        // Backing out of the item list gives the fight back without the turn being used.
        key(SOFT_RIGHT);
        assertEquals("back returns to the fight", FIGHT, state());
        act(3);
        // The first bag entry is used; goldCount falls to 0, so the game started with one.
        key(SELECT);
        assertEquals(FIGHT, state());
        assertEquals(0, intOf("goldCount"));
        awaitTurn(50);
        assertEquals("healed to the cap, then hit", 200 - (monsters.attack[bee] - hero().defense), hero().hp);
    }

    @Test
    public void escapeLeavesAnOrdinaryFight() {
        // Escape shows the result panel with escaping set, and leaving it returns to the map with
        // the monster's health unchanged.
        int health = foe();
        act(4);
        waitFor(() -> (Boolean) get(canvas, "fightResultShown"), 3000);
        assertTrue((Boolean) get(canvas, "escaping"));
        key(SOFT_RIGHT);
        assertEquals(MAP, state());
        assertEquals("the monster is left alive", health, monsters.health[bee]);
    }

    @Test
    public void victoryRewardsAndLevelsUp() {
        // Attack 500 ends the fight in one blow. Experience 23 is one short of the level 1
        // threshold of 24, so the win's experience crosses it.
        hero().attack = 500;
        hero().experience = 23;
        int money = hero().money;
        win();
        assertEquals(MAP, state());
        // Level 2 raises max hp to 230 and refills it, and raises defence to 4. The win also adds
        // one wind essence and 7 money.
        assertEquals(2, GameData.playerLevel);
        assertEquals(230, hero().maxHp);
        assertEquals(230, hero().hp);
        assertEquals(4, hero().defense);
        assertEquals(1, intOf("windCount"));
        assertEquals(money + 7, hero().money);
    }

    @Test
    public void defeatSendsTheHeroBackToTheTitle() {
        // With 1 hp against a monster that cannot die, the monster's answer ends the hero. Back
        // from the defeat screen goes to the title, and SELECT starts a new game whose intro
        // dialog opens.
        hero().hp = 1;
        monsters.health[bee] = 100000;
        act(1);
        waitFor(() -> state() == DEFEAT, 5000);
        key(SOFT_RIGHT);
        assertEquals(TITLE, state());
        key(SELECT);
        waitFor(() -> state() == DIALOG, 3000);
        assertEquals("level 1 loads its own tileset after a defeat on a wild level", 22, GameData.treasureCode);
    }
}
