/*
 * Checks the StoryScript text parts without running the game. One test counts the control
 * characters in each part. The other walks each part glyph by glyph, treating '*' as the start of
 * a new page.
 */
package NetClient;

import static org.junit.Assert.*;

import org.junit.Test;

/** The story parts hold the control characters that GameCanvas.drawDialog acts on, in pages that fit. */
public class StoryScriptTest {

    /**
     * Does one pass over the string and returns 0 for an empty one.
     */
    private static int count(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void eachPartMovesTheStoryAsTheCodeExpects() {
        StoryScript s = new StoryScript();
        String main = s.loadPart1();
        assertEquals("stages 1 to 6, but 4 to 5 which the trial fight gives", 4, count(main, '%'));
        assertEquals(1, count(main, '>'));
        String later = s.loadPart2();
        assertEquals("stages 6 to 10", 4, count(later, '%'));
        assertEquals(3, count(later, '>'));
        assertTrue(later.endsWith("|"));
        // Parts 3 to 5 are checked only for their '&' marks, which StoryTest relies on when it
        // resumes a branch talk.
        assertEquals(2, count(s.loadPart3(), '&'));
        assertEquals(3, count(s.loadPart4(), '&'));
        assertEquals(1, count(s.loadPart5(), '&'));
        assertTrue(s.loadPart9().length() >= 83);
    }

    @Test
    public void everyPageFitsTheDialogBoxAndEndsBeforeItsControlCharacter() {
        StoryScript s = new StoryScript();
        String[] parts = {s.loadPart1(), s.loadPart2(), s.loadPart3(), s.loadPart4(), s.loadPart5()};
        for (String part : parts) {
            int page = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                // These are the six control characters. Anything else counts as a glyph on the
                // current page.
                if ("*%#>|&".indexOf(c) >= 0) {
                    // '*' may come after any number of glyphs. Every other control character must
                    // come before the first glyph of its page.
                    assertTrue("a control character starts a page: " + i, c == '*' || page == 0);
                    if (c == '*') {
                        page = 0;
                    }
                } else {
                    // Characters at or below U+2000, such as ASCII letters and ordinary spaces,
                    // fail this check.
                    assertTrue("full-width glyphs only", c > 0x2000);
                    page++;
                    // The test fails at the 24th glyph, so a page holds at most 23. Only '*'
                    // resets the count.
                    assertTrue("24 glyphs a page", page < 24);
                }
            }
        }
    }
}
