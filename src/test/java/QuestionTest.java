import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: answer questions. The stand-in starts four questions on do=quiz (a link, check boxes, radio
 * buttons, a text) and, after the last answer, ends question mode and says the answers in the chat.
 */
public class QuestionTest {

    /**
     * A StringBuffer because request lines are appended by the server's handler thread and read by
     * the test thread; QuestionPollTest counts poll lines in it too.
     */
    static final StringBuffer serverLog = new StringBuffer();

    @BeforeClass
    public static void loginAlice() throws Exception {
        // The old stream is kept so the wrapper can still echo to the console; calling System.out
        // inside write would reach the wrapper itself and recurse.
        final PrintStream out = System.out;   // the stand-in logs each request on System.out
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) { out.write(b); serverLog.append((char) b); }
            public void write(byte[] b, int off, int len) { out.write(b, off, len); serverLog.append(new String(b, off, len)); }
        }, true));
        // The harness is started before the login so that loginAlice has a running MIDlet to log
        // in to.
        MidletHarness.start();
        MidletHarness.loginAlice();
    }

    @Test
    public void answersALinkChoicesAndEditedTextThenTheChatIsBack() throws Exception {
        startQuiz();
        // link waits for the first question's "south" link, and FIRE on it sends that link's
        // target as the first answer.
        fire(link("south"));
        ChoiceGroup drinks = choices("tea");
        drinks.setSelectedIndex(0, true);    // Tea on, Coffee (preselected) off, Juice on
        drinks.setSelectedIndex(1, false);
        drinks.setSelectedIndex(2, true);
        // Ok sends the values that are switched on, in list order, so this answer is "tea,juice".
        pressOk();
        choices("red").setSelectedIndex(1, true);
        pressOk();
        // The Edit link opens a TextBox where the motto can be typed.
        fire(link("Edit"));
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof TextBox);
        ((TextBox) MidletHarness.current()).setString("Carpe diem");
        // The Ok command is passed directly to sayItScreen's handler, with the TextBox as the
        // source, as the device would do.
        ChatBase.world.sayItScreen.commandAction(new Command("Ok", Command.OK, 1), MidletHarness.current());
        // The test waits until the Edit item shows the new text and Ok is back on the form, so
        // that the next press sends "Carpe diem" and not the default.
        MidletHarness.waitFor(() -> find(NumberedItem.class, "Edit") != null
                && "Carpe diem".equals(find(NumberedItem.class, "Edit").text) && okButton() != null);
        pressOk();

        assertTrue(serverLog.indexOf("body: do=tea,juice&sid=") >= 0);
        // Radio index 1 is Green in Red, Green, Blue, which gives the third answer "green".
        MidletHarness.waitFor(() -> MvcController.currentScreen == ChatBase.world.chatScreen
                && chatText().contains("answered: south / tea,juice / green / Carpe diem"));
        // The current log length marks where to start, so the later search finds only the say
        // request sent after the quiz.
        int says = serverLog.length();
        // Once question mode has ended, a say request is accepted and reaches the server again.
        ChatBase.world.queueTask(new ChatSayTask(ChatBase.world, MojoWorld.parser, "back"));
        MidletHarness.waitFor(() -> chatText().contains("says: back"));
        assertTrue(serverLog.indexOf("say=back", says) > 0);
    }

    @Test
    public void okWithNothingChosenOrTypedSendsNoChoicesAndTheDefaultText() throws Exception {
        startQuiz();
        fire(link("north"));
        // Coffee is the only choice switched on by default, so after this nothing is chosen, and
        // the server writes the empty answer as "(nothing)".
        choices("tea").setSelectedIndex(1, false);
        pressOk();
        // This only waits for the radio group; untouched, it sends the preselected Blue.
        choices("red");
        pressOk();
        // Nothing is typed, so Ok sends the text field's default, "Hello from alice".
        link("Edit");
        pressOk();
        MidletHarness.waitFor(() -> MvcController.currentScreen == ChatBase.world.chatScreen
                && chatText().contains("answered: north / (nothing) / blue / Hello from alice"));
    }

    @Test
    public void theAnswerIsPostedAsDoAndSidWithTheQuestionHeaders() throws Exception {
        final Map<String, String> headers = new HashMap<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The proxy records the request method and properties, and gives body for
        // openOutputStream; every other call returns null.
        HttpConnection connection = (HttpConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setRequestMethod")) headers.put("method", (String) args[0]);
                    if (method.getName().equals("setRequestProperty")) headers.put((String) args[0], (String) args[1]);
                    return method.getName().equals("openOutputStream") ? body : null;
                });
        // doPost is called on the proxy alone, so no network is involved.
        new QuestionTask(ChatBase.world, MojoWorld.parser, "tea,juice").doPost(connection, "tea,juice".getBytes());

        String sent = "do=tea,juice&sid=" + MojoWorld.sessionId;
        assertEquals(sent, body.toString());
        assertEquals("POST", headers.get("method"));
        assertEquals("text/plain", headers.get("Accept"));
        // Content-Length is the body's length in chars, which equals its byte count because the
        // body is ASCII.
        assertEquals(String.valueOf(sent.length()), headers.get("Content-Length"));
        assertEquals("close", headers.get("Connection"));
        assertEquals("text", headers.get("X-Respond-Type"));
        assertEquals(HttpConnectionHelper.userAgent, headers.get("User-Agent"));
    }

    @Test
    public void anAnswerCarryingAnotherSessionIdIsRefusedAndTheQuestionStays() throws Exception {
        ChatServerStandIn standIn = new ChatServerStandIn();
        final int[] answers = {0};
        // The first two POSTs are answered with a question END: the first carries another
        // session's X-SID and the second carries alice's.
        MidletHarness.serve(ex -> {   // ends the quiz for another session, then for alice's
            if (!ex.getRequestMethod().equals("POST") || ++answers[0] > 2) {
                standIn.handle(ex);
                return;
            }
            byte[] end = "<dmml><_s t=\"QUESTIONER\" v=\"END\"/></dmml>".getBytes();
            ex.getResponseHeaders().set("X-SID", answers[0] == 1 ? "S0OTHER" : MojoWorld.sessionId);
            ex.sendResponseHeaders(200, end.length);
            ex.getResponseBody().write(end);
            ex.close();
        });
        MidletHarness.loginAlice();
        startQuiz();
        fire(link("south"));
        // The END that carries a foreign session id does not close the question; an alert is shown
        // instead.
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof AutoDismissAlert);
        MidletHarness.press(MidletHarness.LEFT_SOFT);   // Cancel
        // After Cancel the question is still there, and this answer gets the END with alice's sid,
        // which brings the chat back.
        fire(link("north"));
        MidletHarness.waitFor(() -> MvcController.currentScreen == ChatBase.world.chatScreen);
    }

    // ---- the question screen as the user sees it ----

    static void startQuiz() throws Exception {
        // The quiz is requested only from the chat screen; the first question's "south" link
        // showing up marks question mode.
        MidletHarness.waitFor(() -> MvcController.currentScreen == ChatBase.world.chatScreen);
        ChatBase.world.queueTask(new ChatDoTask(ChatBase.world, MojoWorld.parser, "quiz"));
        link("south");
    }

    /** Focuses the item and presses FIRE, as the user does. */
    static void fire(Item item) {
        ChatBase.world.questionScreen.form.setFocusedItem(item);
        MidletHarness.key(-5);
    }

    /** The screen ignores a second press on the same item within 1 s, and Ok is one item for all questions. */
    static void pressOk() throws Exception {
        Thread.sleep(1100);
        fire(okButton());
    }

    /** Waits for the question screen to show a link with that target. */
    static NumberedItem link(String target) throws Exception {
        MidletHarness.waitFor(() -> find(NumberedItem.class, target) != null);
        return find(NumberedItem.class, target);
    }

    /** Waits for the question screen to show a choice group whose first value is that one. */
    static ChoiceGroup choices(String first) throws Exception {
        MidletHarness.waitFor(() -> find(ChoiceGroup.class, first) != null);
        return find(ChoiceGroup.class, first);
    }

    static StringItem okButton() {
        return find(StringItem.class, "Ok");
    }

    @SuppressWarnings("unchecked")
    static <T extends Item> T find(Class<T> type, String key) {
        // Only the question form counts, and only while it is on the display; otherwise the result
        // is null and the caller's wait keeps trying.
        Form form = ChatBase.world.questionScreen.form;
        if (MidletHarness.current() != form) return null;
        try {
            for (int i = 0; form != null && i < form.size(); i++) {
                Item it = form.getItem(i);
                // The class must match exactly, so a subclass of the requested type is never
                // returned.
                if (it.getClass() != type) continue;
                // The key is the label for a link, the value of the first choice for a group
                // (choices("tea") matches the drinks group), and the text for a StringItem.
                String value = it instanceof NumberedItem ? ((NumberedItem) it).label
                        : it instanceof ChoiceGroup ? ((ChoiceGroup) it).getChoice(0).url : ((StringItem) it).text;
                if (key.equals(value)) return (T) it;
            }
        } catch (RuntimeException changing) {
            // the Worker is rebuilding the form
        }
        return null;
    }

    static String chatText() {
        // Texts are joined with spaces and runs of whitespace are collapsed, so a contains check
        // still matches text that spans item boundaries.
        StringBuilder b = new StringBuilder();
        Form form = ChatBase.world.chatScreen.form;
        try {
            for (int i = 0; i < form.size(); i++)
                if (form.getItem(i) instanceof StringItem) b.append(' ').append(((StringItem) form.getItem(i)).text);
        } catch (RuntimeException changing) {
            // An empty string while the form changes makes the caller's wait try again.
            return "";
        }
        return b.toString().replaceAll("\\s+", " ");
    }
}
