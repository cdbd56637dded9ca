package NetClient;

import org.junit.Before;
import org.junit.BeforeClass;

/** Starts the MIDlet once per test class and a new game before each test. */
public abstract class FreshGame {

    @BeforeClass
    public static void launch() {
        Emulator.start();
    }

    @Before
    public void freshGame() {
        Emulator.newGame();
    }
}
