import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Job: Cancel on the "Connecting..." alert cancels the running task and shows the screen again (issue 13). */
public class CancelRequestTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    @Test
    public void cancelOnConnectingDropsTheLoginAndShowsTheLoginScreen() throws Exception {
        MidletHarness.start();
        ChatServerStandIn standIn = new ChatServerStandIn();
        CountDownLatch answer = new CountDownLatch(1);
        NetworkErrorTest.serve(ex -> {
            if (ex.getRequestURI().getPath().equals("/world/mojava/start")) {
                try { answer.await(); } catch (InterruptedException e) { }
            }
            standIn.handle(ex);
        });
        new java.net.URL("http://127.0.0.1:" + MidletHarness.server.getAddress().getPort()
                + "/world/mojava/create?user=alice&pass=SECRET&gender=F").openStream().close();

        NetworkErrorTest.press(UP, UP, UP);         // from New User up to the name field
        type("alice");
        NetworkErrorTest.press(DOWN);
        type("secret");
        NetworkErrorTest.press(DOWN, FIRE);         // Login
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        NetworkErrorTest.menu(0);                   // Ok on the Internet Tip
        MidletHarness.waitFor(() -> MojoWorld.isConnectionBusy()
                && "Connecting...\nPlease wait.".equals(NetworkErrorTest.alertText()));
        NetworkErrorTest.press(LEFT_SOFT);          // Cancel
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.mLoginScreen.getDisplayable());

        answer.countDown();                         // the server answers: alice is logged in there
        MidletHarness.waitFor(() -> !MojoWorld.isConnectionBusy());   // the answer was read and dropped
        assertFalse(MojoWorld.running);
        assertEquals(ChatBase.world.mLoginScreen, MvcController.currentScreen);
        assertEquals(ChatBase.world.mLoginScreen.getDisplayable(), MidletHarness.current());
    }

    /** Opens the focused text field's text box, enters the text and picks Ok. */
    static void type(String text) throws Exception {
        NetworkErrorTest.press(FIRE);
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof TextBox);
        TextBox box = (TextBox) MidletHarness.current();
        box.setString(text);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(AppContext.OK_COMMAND, box);
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof KeypadMenu);
    }
}
