import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Server events a chat answer carries: location change, error, disconnection (issue 10). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatEventsTest {

    @BeforeClass
    public static void logIn() throws Exception {
        ChatRoomTest.startLoggedIn();
    }

    @Test
    public void aLocationChangeClearsTheHistory() throws Exception {
        ChatRoomTest.press(ChatRoomTest.button("Look"));
        // Waiting until the connection is idle keeps the next press from being dropped while Look
        // is still loading.
        MidletHarness.waitFor(() -> ChatRoomTest.link("move") != null && !MojoWorld.isConnectionBusy());
        List<Object> look = ChatRoomTest.items(Item.class);
        ChatRoomTest.press(ChatRoomTest.link("move"));
        MidletHarness.waitFor(() -> ChatRoomTest.shown("You are in the ", look));
        // After the move, items kept from the Look answer may only be spacers or the action
        // buttons, whose focusable is 2.
        for (Object item : ChatRoomTest.items(Item.class)) {      // only the buttons and spacers stay
            if (ChatRoomTest.containsSame(look, item)) {
                assertTrue(item instanceof Spacer || ((Item) item).focusable == 2);
            }
        }
        assertTrue(ChatRoomTest.texts().contains("Garden"));
        assertFalse(ChatRoomTest.texts().contains("Town Square"));
    }

    @Test
    public void aMoveChangesTheChatWhileTheEventThreadHidesAndPaintsIt() throws Exception {
        // As in a move (issue 17): the Worker trims the chat and adds the new room while the event
        // thread hides the canvas for the progress alert and paints it again.
        Form form = ChatRoomTest.form();
        // Holds the first Throwable from the event thread, so the loop can stop early and the test
        // can report it.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Graphics g = Image.createImage(form.getWidth(), form.getHeight()).getGraphics();
        Thread eventThread = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    form.hideNotify();
                    form.paint(g);
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        eventThread.start();
        // For two seconds, or until the event thread fails, each round trims the chat and adds ten
        // new lines.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && failure.get() == null;) {
            ChatBase.world.chatScreen.trimChatList();
            for (int j = 0; j < 10; j++) ChatBase.world.chatScreen.displayItem(new StringItem(null, "line " + j));
        }
        // The thread is joined before failure is read, so a late failure is not missed.
        eventThread.interrupt();
        eventThread.join();
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    @Test
    public void anErrorShowsTheErrorAlert() throws Exception {
        // dance is a command the server does not know, so the answer carries an error.
        ChatBase.world.queueTask(new ChatDoTask(ChatBase.world, MojoWorld.parser, "dance"));
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        AutoDismissAlert alert = (AutoDismissAlert) MidletHarness.current();
        assertEquals("Error", alert.getTitle());
        assertEquals("Unknown command: dance", ((StringItem) alert.mainPanel.children.get(0)).text);
        MidletHarness.key(MidletHarness.LEFT_SOFT);         // Ok
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatRoomTest.form());
    }

    @Test
    public void disconnectionDisablesTheLinksAndRemovesTheButtons() throws Exception {
        List<Object> before = ChatRoomTest.items(Item.class);
        ChatRoomTest.press(ChatRoomTest.button("Do"));
        MidletHarness.waitFor(() -> ChatRoomTest.shown("Things to do:", before) && !MojoWorld.isConnectionBusy());
        // The link is taken before logout, so it can be invoked once it is disabled.
        NumberedItem look = ChatRoomTest.link("look");
        ChatRoomTest.press(ChatRoomTest.link("logout"));
        MidletHarness.waitFor(() -> ChatRoomTest.texts().contains("Goodbye, alice.") && ChatRoomTest.button("Look") == null);
        assertFalse(MojoWorld.connected);
        for (Object item : ChatRoomTest.items(Item.class)) {
            // Every item left on the form is no longer focusable.
            assertEquals(0, ((Item) item).focusable);
        }
        int sent = MidletHarness.requests.size();
        // Waiting past one second gets past the guard that ignores a second press, so only the
        // disconnection can stop a request.
        Thread.sleep(1100);
        ChatBase.world.chatScreen.handleCommand(look.itemDefaultCommand, look);
        Thread.sleep(500);
        assertEquals(sent, MidletHarness.requests.size());
    }
}
