/*
 * Exercises the new-user form's rejection paths on one MIDlet, started once for the class: entries
 * that fail validation, a name the server already has, and Cancel back to the login screen.
 * openForm reuses the form if an earlier test left it current. Because of that, the tests work in
 * whichever order JUnit runs them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3 branches: validation before any request, CREATE_USER FAILURE, and 3a Cancel. */
public class NewUserRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.start();
    }

    @Test
    public void emptyOrMismatchedEntriesShowTheAlertAndOkKeepsWhatWasTyped() throws Exception {
        openForm();
        // Each row is name, password and confirm: an empty name, empty passwords, an empty
        // confirm, and a confirm that differs.
        String[][] cases = {{"", "pw", "pw"}, {"gina", "", ""}, {"gina", "pw", ""}, {"gina", "pw", "px"}};
        for (String[] typed : cases) {
            NewUserTest.fill(typed);
            NewUserTest.press("Ok");
            MidletHarness.waitFor(() -> MidletHarness.alertText().startsWith("Sorry, you need to enter values for"));
            // -6 is LEFT_SOFT, the alert's Ok; the loop after it checks that the three fields
            // still hold the typed text.
            MidletHarness.key(-6);
            MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.mNewUserScreen.getDisplayable());
            for (int i = 0; i < 3; i++) {
                assertEquals(typed[i], ((MultiTapTextField) NewUserTest.item(MultiTapTextField.class, i)).getString());
            }
        }
    }

    @Test
    public void aTakenNameShowsTheServerReasonAndCancelGoesBackToLogin() throws Exception {
        MidletHarness.get("/world/mojava/create?user=hank&pass=X&gender=M");
        openForm();
        NewUserTest.fill("hank", "pw", "pw");
        NewUserTest.press("Ok");
        MidletHarness.waitFor(() -> MidletHarness.alertText().equals("The name hank is already taken."));
        MidletHarness.key(-6);
        NewUserTest.press("Cancel");
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.mLoginScreen.getDisplayable());
        assertTrue(MvcController.currentScreen == ChatBase.world.mLoginScreen);
    }

    /** New User from the login screen, unless the new-user form is already up. */
    private static void openForm() throws Exception {
        if (MvcController.currentScreen != ChatBase.world.mNewUserScreen) {
            NewUserTest.press("New User");
        }
    }
}
