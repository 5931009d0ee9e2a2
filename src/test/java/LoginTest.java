import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Job: log in from the login screen to the chat room (issue 8). */
public class LoginTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    @Test
    public void loginFromTheLoginScreenReachesTheChatRoom() throws Exception {
        MidletHarness.start();
        ChatServerStandIn standIn = new ChatServerStandIn();
        CountDownLatch answer = new CountDownLatch(1);
        String[] query = new String[1];
        serve(ex -> {
            if (ex.getRequestURI().getPath().equals("/world/mojava/start")) {
                query[0] = ex.getRequestURI().getRawQuery();
                try { answer.await(); } catch (InterruptedException e) { }
            }
            standIn.handle(ex);
        });
        get("/world/mojava/create?user=alice&pass=SECRET&gender=F");

        press(UP, UP, UP);                      // from New User up to the name field
        type("alice");
        press(DOWN);
        type("secret");
        press(DOWN, FIRE);                      // Login
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        CommandCanvas tip = (CommandCanvas) MidletHarness.current();
        assertEquals("Internet Tip:", tip.getTitle());
        menu(1);                                // Don't show again
        // while the server holds the answer: the connecting alert, and the globe over it
        MidletHarness.waitFor(() -> MidletHarness.current() != tip && MojoWorld.isConnectionBusy()
                && ScreenManager.isVisible() && ScreenManager.current instanceof TitledSprite);
        assertEquals("Connecting...\nPlease wait.", alertText());
        answer.countDown();

        MidletHarness.waitFor(() -> MojoWorld.running && MidletHarness.current() == ChatBase.world.chatScreen.form);
        assertFalse(ScreenManager.isVisible());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ChatBase.world.chatScreen.form.size(); i++) {
            Item item = ChatBase.world.chatScreen.form.getItem(i);
            if (item instanceof StringItem) texts.add(((StringItem) item).text);
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Look", "Do", "Say", "1to1")));
        assertTrue(standIn.sessions.get(MojoWorld.serverUrl).user.name.equals("alice"));
        Settings settings = SettingsStore.load();
        assertEquals("user=alice&pass=SECRET&installID=" + settings.installID, query[0]);
        assertEquals(16, settings.installID.length());
        assertEquals("alice", settings.getName());
        assertFalse(settings.showNetworkHelp);
    }

    /** Puts the handler in place of the stand-in's on the harness's server. */
    static void serve(HttpHandler handler) {
        MidletHarness.server.removeContext("/");
        MidletHarness.server.createContext("/", handler);
    }

    static void get(String path) throws Exception {
        new URL("http://127.0.0.1:" + MidletHarness.server.getAddress().getPort() + path).openStream().close();
    }

    /** Paints the canvas shown, as the phone does between key presses, then presses the key. */
    static void press(int... keys) {
        for (int key : keys) {
            Canvas canvas = (Canvas) MidletHarness.current();
            ((CommandCanvas) canvas).paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
            MidletHarness.key(key);
        }
    }

    /** Opens the focused text field's text box, enters the text and picks Ok. */
    static void type(String text) throws Exception {
        press(FIRE);
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof TextBox);
        TextBox box = (TextBox) MidletHarness.current();
        box.setString(text);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(AppContext.OK_COMMAND, box);
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof KeypadMenu);
    }

    /** Picks the entry at the index from the Options menu. */
    static void menu(int index) {
        press(LEFT_SOFT);
        for (int i = 0; i < index; i++) press(DOWN);
        press(FIRE);
    }

    static String alertText() {
        return ((StringItem) ((CommandCanvas) MidletHarness.current()).mainPanel.children.get(0)).text;
    }
}
