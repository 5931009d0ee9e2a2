import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The chat keeps only its last blocks, whether they come in one answer or one a poll (issue 10). */
public class ChatTrimTest {

    @Test
    public void theChatKeepsItsLastTenBlocks() throws Exception {
        ChatRoomTest.startLoggedIn();
        String bob = ChatRoomTest.standIn.sessions.keySet().iterator().next();   // bob's session from create
        for (int i = 1; i <= 25; i++) MidletHarness.get("/world/mojava/c/main?sid=" + bob + "&say=line+" + i);
        poll(25);
        assertEquals(lines(16, 25), said());

        for (int i = 26; i <= 40; i++) {                  // one block a poll, past the periodic cleanup
            MidletHarness.get("/world/mojava/c/main?sid=" + bob + "&say=line+" + i);
            poll(i);
        }
        assertEquals(lines(31, 40), said());
    }

    static void poll(int line) throws Exception {
        ChatBase.world.chatScreen.queueRefresh();
        MidletHarness.waitFor(() -> ChatRoomTest.texts().contains(" says: line " + line) && !MojoWorld.isConnectionBusy());
        Thread.sleep(100);
    }

    static List<String> said() {
        List<String> said = new ArrayList<>();
        for (String text : ChatRoomTest.texts()) if (text.startsWith(" says: ")) said.add(text);
        return said;
    }

    static List<String> lines(int from, int to) {
        List<String> lines = new ArrayList<>();
        for (int i = from; i <= to; i++) lines.add(" says: line " + i);
        return lines;
    }
}
