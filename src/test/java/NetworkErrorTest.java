import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: a failed request shows the Network alert with the text MojoWorld.getErrorMessage chooses,
 * and Cancel shows the screen again (issue 13).
 */
public class NetworkErrorTest {

    /** The status the server answers do=look with; 0 lets the stand-in answer. */
    static volatile int lookStatus;

    @Test
    public void eachFailedLookShowsItsNetworkAlertAndCancelShowsTheChatAgain() throws Exception {
        loginAlice(ex -> {
            if (lookStatus == 0 || !ex.getRequestURI().getRawQuery().endsWith("do=look")) return false;
            byte[] body = (lookStatus == 200 ? "<html><body>portal</body></html>" : "error").getBytes();
            ex.sendResponseHeaders(lookStatus, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            return true;
        });
        Object[][] cases = {
            {403, "Sorry the request was denied. (403)"},
            {404, "Sorry the requested document could not be found. (404)"},
            {502, "Sorry the gateway received an invalid response. (502)"},
            {503, "Sorry the server is temporarily unavailable. (503)"},
            {200, "Sorry the response was incorrect.\nIs your telephone network provider account in credit?"},
            {500, "Unexpected return code: 500"},
            {-1, "MojoWorld needs internet access to work. 'Exit', then restart MojoWorld, and say yes to network access."},
            {0, "Sorry, an unknown error occurred."},
        };
        for (Object[] c : cases) {
            lookStatus = (Integer) c[0];
            if (lookStatus == -1) {
                // a refused network permission reaches the program as a wrapped SecurityException
                ChatBase.world.handleTaskException(new ChatLookTask(ChatBase.world, MojoWorld.parser),
                        new RecordException(new SecurityException()));
            } else {
                if (lookStatus == 0) MidletHarness.server.stop(0);   // the server cannot be reached
                Thread.sleep(1100);                                  // a second press within 1 s is ignored
                MidletHarness.press(MidletHarness.FIRE);             // Look
            }
            MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
            assertEquals("Network", ((CommandCanvas) MidletHarness.current()).getTitle());
            assertEquals(c[1], MidletHarness.alertText());
            MidletHarness.press(MidletHarness.LEFT_SOFT);            // Cancel
            MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.chatScreen.form);
            MidletHarness.paint();
        }
    }

    /** Answers requests the handler does not take with a stand-in, creates alice and logs her in. */
    static void loginAlice(Handler handler) throws Exception {
        MidletHarness.start();
        ChatServerStandIn standIn = new ChatServerStandIn();
        MidletHarness.serve(ex -> {
            if (!handler.answer(ex)) standIn.handle(ex);
        });
        MidletHarness.loginAlice();
    }

    interface Handler {
        boolean answer(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException;
    }
}
