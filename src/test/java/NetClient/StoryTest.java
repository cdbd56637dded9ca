/*
 * Plays the story through the emulated game, starting from the fresh game that FreshGame provides.
 * It reads and sets canvas fields by name and checks storyStage, the screen state and the item
 * counters after each talk, trip and fight. One test runs the main story from stage 2 to the
 * ending. The other sets the stage directly to reach each branch talk.
 */
package NetClient;

import static NetClient.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest extends FreshGame {

    private static int stage() {
        return intOf("storyStage");
    }

    /** Talks to the NPC, checks that its dialog shows text, and reads it to the end. */
    private static void story(int npc) {
        // Expects the talk to open a dialog with text in it before the dialog is read.
        talk(npc);
        assertEquals(DIALOG, state());
        assertTrue(((String) get(canvas, "strDialog")).length() > 0);
        readDialog();
    }

    @Test
    public void talkingOpensTheNpcsDialogAndMovesTheStoryOn() {
        talk(114);
        assertEquals(DIALOG, state());
        int page = intOf("mainDialogPos");
        // The first SOFT_RIGHT moves to the next page and stays in the dialog. The second closes
        // it, back on the map, at stage 2.
        key(SOFT_RIGHT);
        assertTrue(intOf("mainDialogPos") > page);
        assertEquals(DIALOG, state());
        key(SOFT_RIGHT);
        assertEquals(MAP, state());
        assertEquals(2, stage());
    }

    @Test
    public void theMainStoryRunsFromTheFirstErrandToTheEnding() {
        hero().attack = 5000;
        story(114);
        assertEquals(2, stage());
        // Alternates between levels 2 and 3 and fights every monster of type 1 on each, until
        // windCount reaches 4.
        for (int level = 2; (Integer) get(canvas, "windCount") < 4; level = level == 2 ? 3 : 2) {
            travel(level);
            for (int i = 0; i < intOf("monsterCount"); i++) {
                if (TileMap.monsterTypes[i] == 1) {
                    meet(i);
                    win();
                }
            }
        }
        travel(1);
        story(114);
        assertEquals(3, stage());
        // Reporting back to NPC 114 moves the story to stage 3 and sets windCount back to 0.
        assertEquals(0, intOf("windCount"));
        travel(5);
        story(115);
        assertEquals(4, stage());
        talk(115);
        assertEquals(SHOP, state());
        // SELECT in the shop starts the trial fight. act(4) there sets escapeFailed, and winning
        // gives stage 5 with a second skill.
        key(SELECT);
        waitFor(() -> state() == FIGHT, 3000);
        act(4);
        assertTrue("escape is refused in the trial", (Boolean) get(canvas, "escapeFailed"));
        key(SELECT);
        win();
        assertEquals(5, stage());
        assertEquals(2, intOf("skillNumber"));
        assertEquals(DIALOG, state());
        readDialog();
        // Each row gives the level, the NPC and the stage expected after the win, taking the story
        // from 6 to 8.
        int[][] fights = {{9, 116, 6}, {13, 117, 7}, {16, 118, 8}};
        for (int[] f : fights) {
            travel(f[0]);
            talk(f[1]);
            // Pages through the dialog until it gives way to the fight.
            while (state() == DIALOG) {
                key(SOFT_RIGHT);
            }
            assertEquals(FIGHT, state());
            // Waits up to 3 s until the fight accepts input before playing it.
            waitFor(() -> (Boolean) get(canvas, "inputEnabled"), 3000);
            win();
            readDialog();
            assertEquals(f[2], stage());
        }
        travel(10);
        story(113);
        assertEquals(9, stage());
        travel(16);
        talk(118);
        while (state() == DIALOG) {
            key(SOFT_RIGHT);
        }
        assertEquals(10, stage());
        // The final battle runs eight fights in a row. monsterIndex must run 0 to 7 in order.
        for (int round = 0; round < 8; round++) {
            waitFor(() -> state() == FIGHT && (Boolean) get(canvas, "inputEnabled"), 5000);
            assertEquals(round, intOf("monsterIndex"));
            win();
        }
        readDialog();
        assertEquals(ENDING, state());
        // This is the same lower bound that StoryScriptTest checks on part 9.
        assertTrue(((String) get(canvas, "endingText")).length() >= 83);
        key(SOFT_RIGHT);
        assertEquals(TITLE, state());
    }

    @Test
    public void branchTalksTradeAndResumeAfterEachVisit() {
        set(canvas, "storyStage", 3);
        talk(113);
        // At stage 3, the first visit to NPC 113 opens branch one.
        assertTrue((Boolean) get(canvas, "readingBranch"));
        readDialog();
        assertEquals(1, intOf("branch1Count"));
        String part3 = new StoryScript().loadPart3();
        // After one visit, the static resume point sits just past the first '&' in part 3.
        assertEquals(part3.indexOf('&') + 1, (int) (Integer) get(GameCanvas.class, "savedDialogPos1"));
        set(canvas, "returnPillCount", 1);
        set(canvas, "numOfItems", intOf("numOfItems") + 1);
        // The second visit, with one return pill added, must take the pill and pay 500 money
        // within 3 s.
        int money = hero().money;
        talk(113);
        readDialog();
        waitFor(() -> hero().money == money + 500, 3000);
        assertEquals(0, intOf("returnPillCount"));

        set(canvas, "storyStage", 5);
        travel(5);
        talk(115);
        readDialog();
        // At stage 5, the visits go to 115, then 113, then 115. This brings branch two to 3 and
        // gives one rebuild pill.
        travel(1);
        talk(113);
        readDialog();
        travel(5);
        talk(115);
        readDialog();
        assertEquals(3, intOf("branch2Count"));
        assertEquals(1, intOf("rebuildPillCount"));

        set(canvas, "storyStage", 7);
        set(canvas, "soulpillCount", 1);
        set(canvas, "numOfItems", intOf("numOfItems") + 1);
        // At stage 7, NPC 76 on level 16 trades the soul pill for an extreme rainbow sword pill.
        travel(16);
        talk(76);
        readDialog();
        assertEquals(1, intOf("branch3Count"));
        assertEquals(0, intOf("soulpillCount"));
        assertEquals(1, intOf("extremeRainbowSwordPillCount"));

        set(canvas, "mainDialogPos", 0);
        // Even with mainDialogPos set back to 0, talking to 118 must draw a main-story page and
        // move the position on.
        talk(118);
        assertEquals(DIALOG, state());
        assertTrue("the main story draws its page after branch visits", intOf("mainDialogPos") > 0);

        set(canvas, "recipeType", 9);
        // A new game must set recipeType back to 0 and restart branch one from its first page,
        // leaving the resume point where one visit puts it.
        newGame();
        assertEquals("the gourd opens on the first recipe", 0, intOf("recipeType"));
        set(canvas, "storyStage", 3);
        talk(113);
        assertTrue("a new game meets branch one afresh", (Boolean) get(canvas, "readingBranch"));
        readDialog();
        assertEquals(part3.indexOf('&') + 1, (int) (Integer) get(GameCanvas.class, "savedDialogPos1"));
    }
}
