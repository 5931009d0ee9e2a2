import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: Login, the menu command of a screen while not connected, switches to the login screen (issue 13). */
public class LoginMenuTest {

    @Test
    public void loginFromTheChatMenuAfterLogoutShowsTheLoginScreen() throws Exception {
        NetworkErrorTest.loginAlice(ex -> false);
        ChatBase.world.queueTask(new ChatDoTask(ChatBase.world, MojoWorld.parser, "logout"));
        MidletHarness.waitFor(() -> !MojoWorld.connected && MidletHarness.current() == ChatBase.world.chatScreen.form);
        MidletHarness.menu(0);                          // Login
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatBase.world.mLoginScreen.getDisplayable());
        assertEquals(ChatBase.world.mLoginScreen, MvcController.currentScreen);
    }
}
