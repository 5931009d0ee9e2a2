import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;

/**
 * The chat items a chat answer's DMML becomes: text, bold, line break, link, image, linked image and
 * linked animated image (issue 10); a link without target and an image without name are passed over;
 * a link on a key past the keypad's (issue 23).
 */
public class ChatItemsTest {

    static final String DOC = "<dmml><_c>Plain <b>bold</b><br/><l c=\"\"/><i p=\"Item\"/><l c=\"north\">North</l><br/><l c=\"east\" ac=\"12\">East</l><br/>"
            + "<i n=\"rock\" p=\"Item\" a=\"rock\"/><l c=\"move\"><i n=\"door\" p=\"Item\" a=\"door\"/></l>"
            + "<l c=\"wave\"><i n=\"wave-A\" p=\"Smiley\" a=\":)\"/></l></_c></dmml>";

    @Test
    public void aChatAnswerBecomesTextBoldBreakLinkAndImageItems() throws Exception {
        ChatRoomTest.startLoggedIn();
        MidletHarness.serve(ex -> {
            if (ex.getRequestURI().toString().equals("/world/mojava/c/main?sid=" + MojoWorld.sessionId)) {
                byte[] body = DOC.getBytes(StandardCharsets.US_ASCII);
                ex.getResponseHeaders().set("X-SID", MojoWorld.sessionId);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            } else {
                ChatRoomTest.standIn.handle(ex);
            }
        });
        List<Object> before = ChatRoomTest.items(Item.class);
        ChatBase.world.chatScreen.queueRefresh();
        MidletHarness.waitFor(() -> !ChatRoomTest.items(IconLoadTask.class).isEmpty()      // the answer's last item
                || !ChatRoomTest.items(TitledSprite.class).isEmpty());

        StringItem plain = text("Plain ", before), bold = text("bold", before);
        ChatRoomTest.form().paint(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        assertFalse(plain.font.isBold());
        assertTrue(bold.font.isBold());
        assertSame(AppContext.lineBreakStyle, text(" ", before).style);

        NumberedItem north = ChatRoomTest.link("north");
        assertEquals("North", north.text);
        assertEquals("North", north.itemDefaultCommand.getLabel());
        assertSame(ChatBase.world.chatScreen, north.commandHandler);
        assertEquals("East", ChatRoomTest.link("east").text);      // a two-digit key binds no keypad key

        WorldObject rock = null, door = null;
        for (Object o : ChatRoomTest.items(WorldObject.class)) {
            if (ChatRoomTest.containsSame(before, o)) continue;
            if (((WorldObject) o).imageUrl == null) rock = (WorldObject) o;
            else if (((WorldObject) o).imageUrl.equals("move")) door = (WorldObject) o;
        }
        assertNull(rock.itemDefaultCommand);
        assertEquals("move", door.imageUrl);
        assertEquals("Select", door.itemDefaultCommand.getLabel());
        assertSame(ChatBase.world.chatScreen, door.commandHandler);
        MidletHarness.waitFor(() -> MidletHarness.requests("/Images/MW/Item/rock-MC12.png") == 1);

        // the linked animation, once loaded, is a sprite that acts like its placeholder
        MidletHarness.waitFor(() -> !ChatRoomTest.items(TitledSprite.class).isEmpty());
        TitledSprite wave = (TitledSprite) ChatRoomTest.items(TitledSprite.class).get(0);
        assertEquals("wave", wave.title);
        ChatRoomTest.press(wave);
        MidletHarness.waitFor(() -> MidletHarness.requests("&do=wave") == 1);

        // the order of the answer is kept, above the buttons
        List<Object> items = ChatRoomTest.items(Item.class);
        assertTrue(items.indexOf(plain) < items.indexOf(bold) && items.indexOf(bold) < items.indexOf(north)
                && items.indexOf(north) < items.indexOf(rock) && items.indexOf(door) < items.indexOf(ChatRoomTest.button("Look")));
        // and under it the spacer, Look, Do, Say, 1to1 and the form's closing spacer, each once
        int look = items.indexOf(ChatRoomTest.button("Look"));
        assertTrue(items.get(look - 1) instanceof Spacer);
        assertEquals(look + 5, items.size());
    }

    static StringItem text(String text, List<Object> before) {
        for (Object o : ChatRoomTest.items(StringItem.class)) {
            if (text.equals(((StringItem) o).text) && !ChatRoomTest.containsSame(before, o)) return (StringItem) o;
        }
        return null;
    }
}
