/*
 * Starts the game once, moves the title cursor up to entry 189 and confirms it, then checks that
 * the emulator's current MIDlet changes and that WuLinMIDlet's static instance field ends up null.
 */
package NetClient;

import static NetClient.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @BeforeClass
    public static void launch() {
        start();
    }

    @Test
    public void exitDestroysTheMidlet() {
        key(UP);
        assertEquals(189, intOf("mainMenuSelection"));
        key(SELECT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        // exitApp clears the instance just after notifyDestroyed has ended the MIDlet
        waitFor(() -> get(WuLinMIDlet.class, "instance") == null, 3000);
    }
}
