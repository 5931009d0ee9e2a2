import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/** Job: log in (issue 8): what the login screen shows when a login cannot go on. */
public class LoginErrorTest {

    @Test
    public void emptyFieldsWrongPasswordAndAnAnswerWithoutDmmlAreShownOnTheLoginScreen() throws Exception {
        MidletHarness.start();
        ChatServerStandIn standIn = new ChatServerStandIn();
        // A one-element array, because the lambda can only capture an effectively final variable,
        // yet the test must flip the flag later.
        boolean[] portal = new boolean[1];
        MidletHarness.serve(ex -> {
            if (portal[0] && ex.getRequestURI().getPath().equals("/world/mojava/start")) {
                byte[] page = "<html><body>Please top up your account.</body></html>".getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            } else {
                standIn.handle(ex);
            }
        });
        MidletHarness.get("/world/mojava/create?user=alice&pass=SECRET&gender=F");
        Displayable form = MidletHarness.current();

        // empty name and password: the alert's Ok goes back to the form
        MidletHarness.press(MidletHarness.UP, MidletHarness.FIRE);
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        Displayable tip = MidletHarness.current();
        // The first alert is the Internet Tip; picking its second menu entry dismisses it, so the
        // wait below must get past it to reach the validation alert.
        MidletHarness.menu(1);                          // Don't show again
        MidletHarness.waitFor(() -> MidletHarness.current() != tip && MidletHarness.current() instanceof AutoDismissAlert);
        assertEquals("Sorry, You need to enter values for both fields:\n- Name:\n- Password:", MidletHarness.alertText());
        MidletHarness.press(MidletHarness.LEFT_SOFT);   // Ok
        MidletHarness.waitFor(() -> MidletHarness.current() == form);

        // wrong password: the server's login error
        MidletHarness.press(MidletHarness.UP, MidletHarness.UP);
        MidletHarness.enterLogin("alice", "wrong");
        waitForAlert("Login error: Wrong password for alice.");
        MidletHarness.press(MidletHarness.LEFT_SOFT);   // Dismiss
        MidletHarness.waitFor(() -> MidletHarness.current() == form);

        // an answer whose root is not <dmml> (a portal page): error 1001
        portal[0] = true;
        MidletHarness.press(MidletHarness.FIRE);
        waitForAlert("Sorry the response was incorrect.\nIs your telephone network provider account in credit?");
        assertEquals("Network", ((CommandCanvas) MidletHarness.current()).getTitle());
    }

    static void waitForAlert(String text) throws InterruptedException {
        try {
            MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert && text.equals(MidletHarness.alertText()));
        } catch (AssertionError e) {
            // On timeout this compares against what is actually shown, the alert text or else the
            // displayable, so the failure message tells what appeared instead.
            assertEquals(text, MidletHarness.current() instanceof AutoDismissAlert ? MidletHarness.alertText() : MidletHarness.current());
        }
    }
}
