package NetClient;

import static NetClient.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {

    @BeforeClass
    public static void launch() {
        start();
    }

    @Test
    public void firstLaunchShowsSplashThenTitleMenu() {
        assertSame(canvas, current());
        assertEquals(TITLE, state());
    }
}
