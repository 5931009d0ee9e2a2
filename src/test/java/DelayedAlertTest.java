import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job: delayed alerts show one after another; Ok closes each and the screen shows again (issue 13). */
public class DelayedAlertTest {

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
        MidletHarness.press(MidletHarness.FIRE);        // Look
        // The texts are awaited in order, so the second alert showing before the first would fail
        // the first wait.
        for (String text : new String[] {"First.", "Second."}) {
            MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert
                    && text.equals(MidletHarness.alertText()));
            assertEquals("Error", ((CommandCanvas) MidletHarness.current()).getTitle());
            MidletHarness.press(MidletHarness.LEFT_SOFT);  // Ok
        }
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.chatScreen.form);
        MidletHarness.paint();
        assertFalse(MvcController.alertShowing);
    }
}
