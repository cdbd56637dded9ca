/*
 * Drives the title menu of the game, which is started once for the whole class and shared by every
 * test. Before each test it returns to the title screen and moves the selection down to entry 185,
 * the first of five entries numbered 185 to 189. Each test then reaches an entry with a fixed
 * number of DOWN presses from there.
 */
package NetClient;

import static NetClient.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {

    @BeforeClass
    public static void launch() {
        start();
    }

    @Before
    public void onTitle() {
        // SOFT_RIGHT is the back key on the help and about screens, which the tests leave open.
        if (state() != TITLE) {
            key(SOFT_RIGHT);
        }
        // DOWN wraps from 189 to 185, so this loop ends from any entry.
        while (intOf("mainMenuSelection") != 185) {
            key(DOWN);
        }
    }

    @Test
    public void firstLaunchPassesTheTrialAndShowsTheTitleMenu() {
        assertSame(canvas, current());
        assertEquals(TITLE, state());
    }

    @Test
    public void upAndDownSwingTheBannerAndWrapThroughTheMenu() {
        key(DOWN);
        assertTrue((Boolean) get(canvas, "bannerSwinging"));
        waitFor(() -> !(Boolean) get(canvas, "bannerSwinging"), 5000);
        // One DOWN moves from 185 to 186, and three more reach 189. A further DOWN wraps to 185,
        // and UP wraps back to 189.
        assertEquals(186, intOf("mainMenuSelection"));
        keys(DOWN, 3);
        assertEquals(189, intOf("mainMenuSelection"));
        key(DOWN);
        assertEquals(185, intOf("mainMenuSelection"));
        key(UP);
        assertEquals(189, intOf("mainMenuSelection"));
    }

    @Test
    public void helpScrollsWithinItsBoundsAndBackReturns() {
        // Two DOWN presses select entry 187, which opens help.
        keys(DOWN, 2);
        key(SELECT);
        assertEquals(HELP, state());
        key(UP);
        assertEquals(0, intOf("helpScroll"));
        keys(DOWN, 60);
        // Sixty presses are enough to reach the bottom, where the scroll stops at helpLength minus
        // 8.
        assertEquals(intOf("helpLength") - 8, intOf("helpScroll"));
        key(SOFT_RIGHT);
        assertEquals(TITLE, state());
    }

    @Test
    public void aboutCyclesThreePagesAndBackReturns() {
        // Entry 188 opens the about pages. UP on page 0 wraps to page 2, and two DOWN presses go
        // from 2 to 0 to 1.
        keys(DOWN, 3);
        key(SELECT);
        assertEquals(CREDITS, state());
        key(UP);
        assertEquals(2, intOf("creditsPage"));
        keys(DOWN, 2);
        assertEquals(1, intOf("creditsPage"));
        key(SOFT_RIGHT);
        assertEquals(TITLE, state());
    }

    @Test
    public void loadWithoutASaveSaysNoRecordUntilConfirmed() {
        // Entry 186 is load. With no save, it stays on the title screen showing the no-record
        // notice until SELECT clears it.
        key(DOWN);
        key(SELECT);
        assertTrue((Boolean) get(canvas, "noSaveRecord"));
        assertEquals(TITLE, state());
        key(SELECT);
        assertFalse((Boolean) get(canvas, "noSaveRecord"));
    }
}
