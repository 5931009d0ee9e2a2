import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;

/**
 * Job: Exit MojoWorld shows the goodbye screen with its growing dots while cleanupApp releases the
 * worker, the five screens, the parser and the three image indexes, and then the MIDlet ends (issue 13).
 */
public class ExitTest {

    @Test
    public void exitReleasesEveryResourceAndEndsTheMidlet() throws Exception {
        MidletHarness.start();
        MojoWorld world = ChatBase.world;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        MojoWorld.mDebugMode = true;                    // cleanupApp reports its resource count
        Set<String> texts = new LinkedHashSet<>();
        try {
            MidletHarness.menu(1);                      // Exit MojoWorld, after Login
            MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
            MidletHarness.waitFor(() -> {
                if (MidletHarness.current() instanceof AutoDismissAlert) texts.add(MidletHarness.alertText());
                return org.microemu.MIDletBridge.getCurrentMIDlet() != world;
            });
        } finally {
            System.setOut(stdout);
        }
        String log = out.toString();
        String thanks = "Thanks for using MojoWorld.\nPlease come back soon!\n\nExiting ";
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(thanks, thanks + ".", thanks + "..")));
        assertTrue(log, log.contains("cleanupApp() called. mResCount: 10"));
        assertTrue(log, log.contains("... Image Indexes cleaned up. mResCount now: 0"));
        assertFalse(log, log.contains("problem releasing resources"));
        assertNull(MojoWorld.parser);
        assertNull(world.charIndex);
        assertNull(world.mLoginScreen.getDisplayable());
        assertEquals(0, MvcController.delayedAlerts.size());
    }
}
