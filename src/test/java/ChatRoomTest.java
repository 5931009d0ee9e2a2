import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of the chat room (issue 10): Look, Say, Do, acting on a link or linked image, 1to1. */
public class ChatRoomTest {

    static ChatServerStandIn standIn;

    @BeforeClass
    public static void logIn() throws Exception {
        startLoggedIn();
    }

    @Test
    public void lookShowsTheRoom() throws Exception {
        List<Object> before = items(Item.class);
        press(button("Look"));
        MidletHarness.waitFor(() -> shown("You are in the ", before));
        assertEquals(1, MidletHarness.requests("&do=look"));
        assertTrue(shown(" is here. ", before) || shown(" are here. ", before));
    }

    @Test
    public void sayOkSendsTheTextAndCancelOrEmptyTextSendsNothing() throws Exception {
        TextBox box = openSayIt();
        assertEquals("Your text:", box.getTitle());
        box.setString("hello room");
        command("Ok", box);
        MidletHarness.waitFor(() -> texts().contains(" says: hello room"));
        assertEquals(1, MidletHarness.requests("&say=hello%20room"));

        box = openSayIt();                                    // Latin-1 as one byte, above it UTF-8
        box.setString("caf\u00e9 5\u20ac");
        command("Ok", box);
        MidletHarness.waitFor(() -> MidletHarness.requests("&say=caf%E9%205%E2%82%AC") == 1);

        command("Cancel", openSayIt());
        command("Ok", openSayIt());                           // the box opens empty
        MidletHarness.waitFor(() -> MidletHarness.current() == form());
        Thread.sleep(500);
        assertEquals(2, MidletHarness.requests("&say="));
    }

    @Test
    public void doShowsTheMenuAndTheNextDoComesFromTheCache() throws Exception {
        List<Object> before = items(Item.class);
        press(button("Do"));
        MidletHarness.waitFor(() -> shown("Things to do:", before) && !MojoWorld.isConnectionBusy());
        List<Object> between = items(Item.class);
        Thread.sleep(1100);                                   // a second press within a second is ignored
        press(button("Do"));
        MidletHarness.waitFor(() -> shown("Things to do:", between));
        assertEquals(1, MidletHarness.requests("&do=menu"));
    }

    @Test
    public void aLinkOrLinkedImageSendsItsTargetAndASecondPressWithinASecondIsIgnored() throws Exception {
        List<Object> menu = items(Item.class);
        press(button("Do"));
        MidletHarness.waitFor(() -> shown("Things to do:", menu) && !MojoWorld.isConnectionBusy());
        NumberedItem look = link("look");
        List<Object> before = items(Item.class);
        int looks = MidletHarness.requests("&do=look");
        long first = System.currentTimeMillis();
        press(look);
        MidletHarness.waitFor(() -> shown("You are in the ", before) && !MojoWorld.isConnectionBusy());
        press(look);                                          // the same link again within a second
        assertTrue(System.currentTimeMillis() - first < 1000);
        Thread.sleep(1100);
        assertEquals(looks + 1, MidletHarness.requests("&do=look"));
        press(look);
        MidletHarness.waitFor(() -> MidletHarness.requests("&do=look") == looks + 2 && !MojoWorld.isConnectionBusy());

        WorldObject door = null;
        for (Object o : items(WorldObject.class)) {
            if ("move".equals(((WorldObject) o).imageUrl)) door = (WorldObject) o;
        }
        List<Object> beforeMove = items(Item.class);
        press(door);
        MidletHarness.waitFor(() -> shown("You are in the ", beforeMove));
        assertEquals(1, MidletHarness.requests("&do=move"));
    }

    @Test
    public void oneToOneShowsThePrivateAnswer() throws Exception {
        press(button("1to1"));
        MidletHarness.waitFor(() -> texts().contains(" whispers to you: "));
        assertEquals(1, MidletHarness.requests("/world/client/c/main?sid=" + MojoWorld.sessionId + "&do=1to1"));
    }

    // ---- shared by the chat room tests ----

    /** Starts the MIDlet, records every request, creates alice and bob and logs alice in. */
    static void startLoggedIn() throws Exception {
        MidletHarness.start();
        standIn = new ChatServerStandIn();
        MidletHarness.serve(standIn);
        MidletHarness.loginAlice("user=bob&pass=PW&gender=M");
        MidletHarness.waitFor(() -> button("1to1") != null);
    }

    static Form form() {
        return ChatBase.world.chatScreen.form;
    }

    /** Focuses the item, paints the chat screen as the phone does, and presses FIRE. */
    static void press(Item item) {
        Form form = form();
        form.setFocusedItem(item);
        form.paint(Image.createImage(form.getWidth(), form.getHeight()).getGraphics());
        MidletHarness.key(MidletHarness.FIRE);
    }

    /** Picks the command with this label on the screen shown. */
    static void command(String label, javax.microedition.lcdui.Displayable screen) {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess()
                .commandAction(new Command(label, Command.SCREEN, 1), screen);
    }

    static TextBox openSayIt() throws Exception {
        MidletHarness.waitFor(() -> MidletHarness.current() == form() && !MojoWorld.isConnectionBusy());
        Thread.sleep(1100);                                   // a second press within a second is ignored
        press(button("Say"));
        MidletHarness.waitFor(() -> MidletHarness.current() instanceof TextBox);
        return (TextBox) MidletHarness.current();
    }

    /** A chat action button, or null. */
    static StringItem button(String text) {
        for (Object o : items(StringItem.class)) {
            StringItem item = (StringItem) o;
            if (item.focusable == 2 && text.equals(item.text)) return item;
        }
        return null;
    }

    /** The last link to the target, or null. */
    static NumberedItem link(String target) {
        NumberedItem found = null;
        for (Object o : items(NumberedItem.class)) {
            if (target.equals(((NumberedItem) o).label)) found = (NumberedItem) o;
        }
        return found;
    }

    /** The chat screen's items of the type, read while the Worker may change them. */
    static List<Object> items(Class<?> type) {
        for (;;) {
            try {
                List<Object> list = new ArrayList<>();
                Form form = form();
                for (int i = 0; form != null && i < form.size(); i++) {
                    if (type.isInstance(form.getItem(i))) list.add(form.getItem(i));
                }
                return list;
            } catch (RuntimeException e) {
                Thread.yield();
            }
        }
    }

    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Object o : items(StringItem.class)) texts.add(((StringItem) o).text);
        return texts;
    }

    /** True when an item with the text is on the chat screen that was not among the items before. */
    static boolean shown(String text, List<Object> before) {
        for (Object o : items(StringItem.class)) {
            if (text.equals(((StringItem) o).text) && !containsSame(before, o)) return true;
        }
        return false;
    }

    static boolean containsSame(List<Object> list, Object item) {
        for (Object o : list) if (o == item) return true;
        return false;
    }
}
