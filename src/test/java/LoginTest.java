import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

/** Job: log in from the login screen to the chat room (issue 8). */
public class LoginTest {

    @Test
    public void loginFromTheLoginScreenReachesTheChatRoom() throws Exception {
        MidletHarness.start();
        CountDownLatch answer = new CountDownLatch(1);
        // One-element array, so the handler lambda can hand back the raw query of the login
        // request.
        String[] query = new String[1];
        ChatServerStandIn standIn = MidletHarness.serveHoldingLogin(answer, query);
        MidletHarness.get("/world/mojava/create?user=alice&pass=SECRET&gender=F");

        MidletHarness.press(MidletHarness.UP, MidletHarness.UP, MidletHarness.UP);  // from New User up to the name field
        MidletHarness.enterLogin("alice", "secret");
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        CommandCanvas tip = (CommandCanvas) MidletHarness.current();
        assertEquals("Internet Tip:", tip.getTitle());
        MidletHarness.menu(1);                  // Don't show again
        // while the server holds the answer: the connecting alert, and the globe over it
        MidletHarness.waitFor(() -> MidletHarness.current() != tip && MojoWorld.isConnectionBusy()
                && ScreenManager.isVisible() && ScreenManager.current instanceof TitledSprite);
        assertEquals("Connecting...\nPlease wait.", MidletHarness.alertText());
        answer.countDown();

        MidletHarness.waitFor(() -> MojoWorld.connected && MidletHarness.current() == ChatBase.world.chatScreen.form);
        assertFalse(ScreenManager.isVisible());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ChatBase.world.chatScreen.form.size(); i++) {
            Item item = ChatBase.world.chatScreen.form.getItem(i);
            if (item instanceof StringItem) texts.add(((StringItem) item).text);
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Look", "Do", "Say", "1to1")));
        assertTrue(standIn.sessions.get(MojoWorld.sessionId).user.name.equals("alice"));
        Settings settings = SettingsStore.load();
        // The query carries SECRET although secret was typed, matching the account created above,
        // together with the install ID that was saved in the settings.
        assertEquals("user=alice&pass=SECRET&installID=" + settings.installID, query[0]);
        assertEquals(16, settings.installID.length());
        assertEquals("alice", settings.getName());
        assertFalse(settings.showNetworkHelp);
    }
}
