import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.CountDownLatch;
import org.junit.Test;

/** Job: Cancel on the "Connecting..." alert cancels the running task and shows the screen again (issue 13). */
public class CancelRequestTest {

    @Test
    public void cancelOnConnectingDropsTheLoginAndShowsTheLoginScreen() throws Exception {
        MidletHarness.start();
        CountDownLatch answer = new CountDownLatch(1);
        MidletHarness.serveHoldingLogin(answer, new String[1]);
        MidletHarness.get("/world/mojava/create?user=alice&pass=SECRET&gender=F");

        MidletHarness.press(MidletHarness.UP, MidletHarness.UP, MidletHarness.UP);  // from New User up to the name field
        MidletHarness.enterLogin("alice", "secret");
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        MidletHarness.menu(0);  // Ok on the Internet Tip
        MidletHarness.waitFor(() -> MojoWorld.isConnectionBusy()
                && "Connecting...\nPlease wait.".equals(MidletHarness.alertText()));
        MidletHarness.press(MidletHarness.LEFT_SOFT);  // Cancel
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.mLoginScreen.getDisplayable());

        answer.countDown();                         // the server answers: alice is logged in there
        MidletHarness.waitFor(() -> !MojoWorld.isConnectionBusy());   // the answer was read and dropped
        assertFalse(MojoWorld.connected);
        assertEquals(ChatBase.world.mLoginScreen, MvcController.currentScreen);
        assertEquals(ChatBase.world.mLoginScreen.getDisplayable(), MidletHarness.current());
    }
}
