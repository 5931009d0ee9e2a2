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
        boolean[] portal = new boolean[1];
        LoginTest.serve(ex -> {
            if (portal[0] && ex.getRequestURI().getPath().equals("/world/mojava/start")) {
                byte[] page = "<html><body>Please top up your account.</body></html>".getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            } else {
                standIn.handle(ex);
            }
        });
        LoginTest.get("/world/mojava/create?user=alice&pass=SECRET&gender=F");
        Displayable form = MidletHarness.current();

        // empty name and password: the alert's Ok goes back to the form
        LoginTest.press(LoginTest.UP, LoginTest.FIRE);
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        Displayable tip = MidletHarness.current();
        LoginTest.menu(1);                      // Don't show again
        MidletHarness.waitFor(() -> MidletHarness.current() != tip && MidletHarness.current() instanceof AutoDismissAlert);
        assertEquals("Sorry, You need to enter values for both fields:\n- Name:\n- Password:", LoginTest.alertText());
        LoginTest.press(LoginTest.LEFT_SOFT);   // Ok
        MidletHarness.waitFor(() -> MidletHarness.current() == form);

        // wrong password: the server's login error
        LoginTest.press(LoginTest.UP, LoginTest.UP);
        LoginTest.type("alice");
        LoginTest.press(LoginTest.DOWN);
        LoginTest.type("wrong");
        LoginTest.press(LoginTest.DOWN, LoginTest.FIRE);
        waitForAlert("Login error: Wrong password for alice.");
        LoginTest.press(LoginTest.LEFT_SOFT);   // Dismiss
        MidletHarness.waitFor(() -> MidletHarness.current() == form);

        // an answer whose root is not <dmml> (a portal page): error 1001
        portal[0] = true;
        LoginTest.press(LoginTest.FIRE);
        waitForAlert("Sorry the response was incorrect.\nIs your telephone network provider account in credit?");
        assertEquals("Network", ((CommandCanvas) MidletHarness.current()).getTitle());
    }

    static void waitForAlert(String text) throws InterruptedException {
        try {
            MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert && text.equals(LoginTest.alertText()));
        } catch (AssertionError e) {
            assertEquals(text, MidletHarness.current() instanceof AutoDismissAlert ? LoginTest.alertText() : MidletHarness.current());
        }
    }
}
