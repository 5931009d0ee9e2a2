/*
 * Checks that the chat screen's timer fetches lines said in other sessions without a key press,
 * and that a refreshed Look button keeps its focus style only while focused. It also checks that a
 * failed poll shows a Network alert and sets a retry deadline about a minute ahead. The tests run
 * by name on one logged-in MIDlet. The failure test switches to a handler that always answers 503
 * and sets ChatServerStandIn back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The chat screen's timer polls, and a failed poll holds polling for a minute (issue 10). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRefreshTest {

    @BeforeClass
    public static void logIn() throws Exception {
        ChatRoomTest.startLoggedIn();
    }

    @Test
    public void aLineSaidInAnotherSessionAppearsWithoutAKeyPress() throws Exception {
        // The first session ChatServerStandIn recorded is the one the second user got at create.
        String bob = ChatRoomTest.standIn.sessions.keySet().iterator().next();   // bob's session from create
        // Says the line directly in the other session, with no key press in the MIDlet.
        MidletHarness.get("/world/mojava/c/main?sid=" + bob + "&say=hello+alice");
        long start = System.currentTimeMillis();
        while (!ChatRoomTest.texts().contains(" says: hello alice")) {
            assertTrue("no poll in 40 s", System.currentTimeMillis() - start < 40000);
            Thread.sleep(200);
        }
        // Exactly one plain poll with this session id was sent, the one the timer made.
        assertEquals(1, MidletHarness.requests("/world/mojava/c/main?sid=" + MojoWorld.sessionId, true));
    }

    @Test
    public void theFocusedButtonKeepsItsFocusStyleAfterARefreshAndLosesItWithTheFocus() throws Exception {
        StringItem look = ChatRoomTest.button("Look");
        List<Object> before = ChatRoomTest.items(Item.class);
        ChatRoomTest.press(look);
        MidletHarness.waitFor(() -> ChatRoomTest.shown("You are in the ", before) && !MojoWorld.isConnectionBusy());
        // Once refreshed, the focused button takes the form's panel style.
        assertSame(ChatRoomTest.form().mainPanel.style, look.style);      // issue 18
        ChatRoomTest.form().setFocusedItem(ChatRoomTest.button("Do"));
        // When the focus moves on, the button goes back to its own style.
        assertSame(AppContext.lookButtonStyle, look.style);
    }

    @Test
    public void failedPollShowsTheNetworkAlertAndHoldsPollingForAMinute() throws Exception {
        MidletHarness.serve(ex -> {
            byte[] body = "busy".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(503, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        int polls = MidletHarness.requests.size();
        ChatBase.world.chatScreen.queueRefresh();
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        long failed = System.currentTimeMillis();
        AutoDismissAlert alert = (AutoDismissAlert) MidletHarness.current();
        assertEquals("Network", alert.getTitle());
        assertEquals("Sorry the server is temporarily unavailable. (503)", ((StringItem) alert.mainPanel.children.get(0)).text);
        // The deadline is set before failed is read, so it is at most 60 s later; the 5 s margin
        // covers the time until the alert was seen.
        assertTrue(MojoWorld.retryDeadline > failed + 55000 && MojoWorld.retryDeadline <= failed + 60000);

        MidletHarness.serve(ChatRoomTest.standIn);
        MidletHarness.key(MidletHarness.LEFT_SOFT);         // Cancel
        MidletHarness.waitFor(() -> MidletHarness.current() == ChatRoomTest.form());
        Thread.sleep(22000);                                // the timer would have polled by now
        // Only the failed poll was added; the timer sent nothing while the deadline held.
        assertEquals(polls + 1, MidletHarness.requests.size());
        ChatBase.world.chatScreen.queueRefresh();           // the failed poll no longer blocks the next
        MidletHarness.waitFor(() -> MidletHarness.requests.size() == polls + 2);
    }
}
