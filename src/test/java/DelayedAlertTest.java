import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job: delayed alerts show one after another; Ok closes each and the screen shows again (issue 13). */
public class DelayedAlertTest {

    static final int FIRE = -5, LEFT_SOFT = -6;

    @Test
    public void twoServerErrorsShowOneAfterAnotherThenTheChat() throws Exception {
        NetworkErrorTest.loginAlice(ex -> {
            if (!ex.getRequestURI().getRawQuery().endsWith("do=look")) return false;
            byte[] body = ("<dmml><_s t=\"ERROR\" v=\"GENERIC\" d=\"First.\"/>"
                    + "<_s t=\"ERROR\" v=\"GENERIC\" d=\"Second.\"/></dmml>").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            return true;
        });
        NetworkErrorTest.press(FIRE);                   // Look
        for (String text : new String[] {"First.", "Second."}) {
            MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert
                    && text.equals(NetworkErrorTest.alertText()));
            assertEquals("Error", ((CommandCanvas) MidletHarness.current()).getTitle());
            NetworkErrorTest.press(LEFT_SOFT);          // Ok
        }
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.chatScreen.form);
        NetworkErrorTest.paint();
        assertFalse(MvcController.alertShowing);
    }
}
