/*
 * Creates a new user from the login screen's New User form and follows the success path: the
 * congratulation alert, the queued login and the chat screen. It then checks the name, password
 * and gender saved in the settings. The helpers item, press and fill find form items by kind or by
 * label among the children of the shown canvas's main panel, and NewUserRulesTest uses them too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Job 3: New User on the login screen, Ok, CREATE_USER SUCCESS, the queued login, the chat screen. */
public class NewUserTest {

    @Test
    public void aNewNameIsCreatedStoredAndLoggedIn() throws Exception {
        MidletHarness.start();
        press("New User");
        // The password and the confirm differ only in case, yet the form goes on, and the password
        // saved is SECRET.
        fill("erin", "secret", "SECRET");
        ((ChoiceGroup) item(ChoiceGroup.class, 0)).setSelectedIndex(1, true);
        press("Ok");
        MidletHarness.waitFor(() -> MidletHarness.alertText().startsWith("Congratulations erin!"));
        MidletHarness.key(-6);
        MidletHarness.waitFor(() -> MvcController.currentScreen == ChatBase.world.chatScreen
                && MidletHarness.current() == ChatBase.world.chatScreen.getDisplayable());
        assertTrue(MojoWorld.connected);
        Settings settings = SettingsStore.load();
        assertEquals("erin", settings.getName());
        assertEquals("SECRET", settings.getPassword());
        assertTrue(settings.toString(), settings.toString().contains("gender=F"));
    }

    /** The n-th item of the given kind on the canvas shown. */
    static Item item(Class<?> kind, int n) {
        for (Item it : ((CommandCanvas) MidletHarness.current()).mainPanel.getChildren()) {
            // n counts down only on items of the kind, so n of 0 picks the first match and n of 1
            // the second; for example, index 1 among the MultiTapTextFields is the password field.
            if (kind.isInstance(it) && n-- == 0) {
                return it;
            }
        }
        throw new AssertionError("no " + kind.getName() + " on " + MidletHarness.current());
    }

    /** Focuses the button labelled text on the canvas shown and presses FIRE. */
    static void press(String text) throws Exception {
        // Waits until a canvas that is not an alert is current, so the search below does not run
        // over an alert still on screen.
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof CommandCanvas
                && !(MidletHarness.current() instanceof AutoDismissAlert));
        for (Item it : ((CommandCanvas) MidletHarness.current()).mainPanel.getChildren()) {
            if (it instanceof StringItem && text.equals(((StringItem) it).text)) {
                ((CommandCanvas) MidletHarness.current()).setFocusedItem(it);
                MidletHarness.key(-5);
                return;
            }
        }
        throw new AssertionError("no " + text + " on " + MidletHarness.current());
    }

    /** Types into the name, password and confirm fields of the new-user form, each through its text box. */
    static void fill(String... texts) throws Exception {
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.mNewUserScreen.getDisplayable());
        for (int i = 0; i < texts.length; i++) {
            MultiTapTextField field = (MultiTapTextField) item(MultiTapTextField.class, i);
            ((CommandCanvas) MidletHarness.current()).setFocusedItem(field);
            MidletHarness.key(-5);
            MidletHarness.waitFor(() -> MidletHarness.current() instanceof TextBox);
            TextBox box = (TextBox) MidletHarness.current();
            box.setString(texts[i]);
            // The Ok is sent straight to the field's commandAction, which takes the text; the wait
            // after it expects the form to be current again.
            field.commandAction(AppContext.OK_COMMAND, box);
            MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.mNewUserScreen.getDisplayable());
        }
    }
}
