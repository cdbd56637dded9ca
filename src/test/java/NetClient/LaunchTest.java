/*
 * Checks a trial counted in launches. The emulator start is the first launch, and eight more, 2 to
 * 9, are recorded straight in the trial library. Launch 10 still shows the game canvas, while
 * launches 11 and 12 show a Form.
 */
package NetClient;

import static NetClient.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.fourthpass.billing.midp.TrialOnLaunches;

public class LaunchTest {

    @BeforeClass
    public static void launch() {
        start();
    }

    /** A new process clears the once-per-process flag; the launches are in the record store. */
    private static void relaunch() throws Exception {
        set(WuLinMIDlet.class, "isMasTrialStarted", false);
        // Clearing the static flag first lets startApp run the trial check again.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        pause(200);
    }

    @Test
    public void theTrialEndsAfterTenLaunchesAndTheGameNeverShows() throws Exception {
        for (int launch = 2; launch <= 9; launch++) {
            TrialOnLaunches.setIsCheckedExpiration();
        }
        relaunch();
        assertSame("the tenth launch still plays", canvas, current());
        relaunch();
        assertTrue(current() instanceof Form);
        relaunch();
        assertTrue(current() instanceof Form);
    }
}
