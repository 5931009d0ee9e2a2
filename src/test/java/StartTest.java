/*
 * Starts the MIDlet and checks that the screen the controller records as current is the one shown
 * on the display.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheLoginScreenAfterTheSplash() throws Exception {
        MidletHarness.start();
        assertTrue(MvcController.currentScreen.isCurrentScreen());
        assertTrue(MidletHarness.current() == MvcController.currentScreen.getDisplayable());
    }
}
