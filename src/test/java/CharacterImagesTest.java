/*
 * Checks how the chat loads, shows and caches character, item and smiley images, through one
 * MIDlet started once for the class and served by ChatServerStandIn or a handler built in the
 * test. The tests share that MIDlet and its record stores, and JUnit may run them in any order, so
 * a test logs in only when needed. The helpers at the bottom write an index and an image record
 * byte by byte in the layouts ImageIndex and RecordStores read back. They also find items and
 * sprites on the chat form so a test can check their images and painted frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job: character images and smileys in the chat, loaded, shown and cached (issue 11). */
public class CharacterImagesTest {

    /**
     * The 7L makes the product a long, 604,800,000 ms; 5 * WEEK is 3,024,000,000, which would
     * overflow an int.
     */
    static final long WEEK = 7L * 24 * 3600 * 1000;

    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.start();
    }

    @Test
    public void lookShowsImagesFetchedOnceAndALinkedImageSendsItsTarget() throws Exception {
        MidletHarness.serve(new ChatServerStandIn());
        MidletHarness.loginAlice("user=bob%2Fx&pass=PW&gender=M");   // his image is in no folder: 404

        press("Look");
        // Each path is built from the item's folder, its name and the MC12 suffix; the last one
        // carries the second user's name, slash included.
        String[] images = {"/Images/MW/Char/alice-F-MC12.png", "/Images/MW/Smiley/happy-A-MC12.png",
                "/Images/MW/Item/door-2-MC12.png", "/Images/MW/Char/bob/x-M-MC12.png"};
        // Waits until the sprite and both loaded images are on the form and the failing image has
        // been requested exactly once, so the checks below see a settled form.
        MidletHarness.waitFor(() -> sprite() != null && image("alice-F-MC12.png") != null
                && image("door-2-MC12.png") != null && MidletHarness.requests(images[3], true) == 1);
        // The item's name holds only the part of the path after the last slash.
        WorldObject bob = item(WorldObject.class, "x-M-MC12.png");
        assertNull("the 404 image keeps its placeholder", bob.image);
        assertEquals("bo", bob.text.trim());
        // The frame is the size named in the file, 12, cut from the stand-in's strip of 4 frames.
        TitledSprite smiley = sprite();
        assertEquals(12, smiley.getContentWidth());
        assertEquals(12, smiley.getContentHeight());
        // The store keeps the whole strip of 4 frames of 12 pixels, so the stored image is 48
        // wide; the smiley index maps the file name to its record id.
        assertEquals(48, RecordStores.loadImage("mjsis", ChatBase.world.smileyIndex.getImageId("happy-A-MC12.png"),
                "happy-A-MC12.png").getWidth());
        // Not focused, it still plays.
        MidletHarness.paint();
        // Two frames painted 400 ms apart must differ.
        int[] first = frame(smiley);
        Thread.sleep(400);
        assertFalse("smiley animated", java.util.Arrays.equals(first, frame(smiley)));

        // A second look shows them from the store: no image is fetched again, only the failed one.
        Thread.sleep(1000);                                  // ChatScreen ignores a second press within 1 s
        press("Look");
        // The failed image is the only one asked for again, so its second request marks the end of
        // the second look.
        MidletHarness.waitFor(() -> MidletHarness.requests(images[3], true) == 2);
        for (int i = 0; i < 3; i++) assertEquals(images[i], 1, MidletHarness.requests(images[i], true));
        assertNotNull("shown from the store at once", image("alice-F-MC12.png"));
        // Character images are indexed by file name alone, and items in the temporary index by
        // their path without the leading slash.
        assertTrue(ChatBase.world.charIndex.contains("alice-F-MC12.png"));
        assertTrue(ChatBase.world.mTemporaryImageIndex.contains("Images/MW/Item/door-2-MC12.png"));

        WorldObject door = item(WorldObject.class, "door-2-MC12.png");
        ChatBase.world.chatScreen.form.setFocusedItem(door);
        // With a null label, press leaves the door focused, so FIRE sends its link target as a do
        // command.
        press(null);
        MidletHarness.waitFor(() -> MidletHarness.requests.contains("/world/mojava/c/main?sid=" + MojoWorld.sessionId + "&do=move"));
    }

    @Test
    public void aStripWhoseRepeatsFillAllHundredSlotsHoldsItsFrame() throws Exception {
        // Four 12-pixel frames; pixel 0 (RGB 10000) asks for frame 1 a hundred times, white ends the list.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 12, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // One colour for each 12-pixel frame, so a painted pixel shows which frame is drawn.
        int[] colours = {0xC00000, 0x00C000, 0x0000C0, 0xC0C000};
        for (int x = 0; x < 48; x++) for (int y = 0; y < 12; y++) img.setRGB(x, y, colours[x / 12]);
        img.setRGB(0, 0, 10000);
        img.setRGB(1, 0, 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        ChatServerStandIn standIn = new ChatServerStandIn();
        // Serves the strip for the smiley path and answers the chat poll with one linked smiley
        // titled still; every other request goes to ChatServerStandIn.
        MidletHarness.serve(ex -> {
            String uri = ex.getRequestURI().toString();
            if (uri.equals("/Images/MW/Smiley/still-A-MC12.png")) {
                ChatServerStandIn.send(ex, 200, "image/png", png.toByteArray());
                ex.close();
            } else if (uri.equals("/world/mojava/c/main?sid=" + MojoWorld.sessionId)) {
                ex.getResponseHeaders().set("X-SID", MojoWorld.sessionId);
                ChatServerStandIn.send(ex, 200, "text/xml",
                        "<dmml><_c><l c=\"still\"><i n=\"still-A\" p=\"Smiley\" a=\":|\"/></l></_c></dmml>".getBytes("US-ASCII"));
                ex.close();
            } else {
                standIn.handle(ex);
            }
        });
        // Another test may already have logged in on the shared MIDlet.
        if (!MojoWorld.connected) MidletHarness.loginAlice();
        ChatBase.world.chatScreen.queueRefresh();
        MidletHarness.waitFor(() -> sprite("still") != null);

        TitledSprite still = sprite("still");
        int[] first = frame(still);
        // Index 78 is row 6, column 6 (6 * 12 + 6), and 0xFF00C000 is frame 1's green with full
        // alpha.
        assertEquals(0xFF00C000, first[78]);
        // Over about 600 ms the frame must never change.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            assertTrue("frame 1 held", java.util.Arrays.equals(first, frame(still)));
        }
    }

    @Test
    public void anImageIndexIsSavedAndLoadedBack() throws Exception {
        // The three names are the index type, the store that holds the index and the store that
        // holds the images, the same fields index() writes.
        ImageIndex index = new ImageIndex("char", "tsaii", "tsais");
        index.addEntry(new NamedCount("a-MC12.png", 3));
        RecordStoreHelper.saveRecord("tsaii", index);
        index.addEntry(new NamedCount("b-MC12.png", 7));
        RecordStoreHelper.saveRecord("tsaii", index);       // replaces the first record

        ImageIndex back = RecordStoreHelper.loadRecord("tsaii");
        assertEquals(3, back.getImageId("a-MC12.png"));
        assertEquals(7, back.getImageId("b-MC12.png"));
        // A name that is not in the index gives -1.
        assertEquals(-1, back.getImageId("c-MC12.png"));
        RecordStore store = RecordStore.openRecordStore("tsaii", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // A store that does not exist loads as null.
        assertNull(RecordStoreHelper.loadRecord("nosuch"));
    }

    @Test
    public void pruningDropsImagesOlderThanFourWeeksOnlyFromAnIndexThatOld() throws Exception {
        long now = System.currentTimeMillis();
        int fresh = RecordStores.saveRecord("tstis", "new.png", 12, 12, png());
        int stale = addRecord("tstis", "old.png", now - 5 * WEEK);
        // Four weeks in seconds, 24 * 3600 * 28 = 2,419,200, while record times are in
        // milliseconds.
        int month = 24 * 3600 * 28;

        ImageIndex young = index(now - WEEK, fresh, stale);
        // The index is one week old, so nothing is pruned, not even the five-week-old record.
        assertFalse(young.prune(month));
        assertEquals(stale, young.getImageId("old.png"));

        ImageIndex old = index(now - 5 * WEEK, fresh, stale);
        // Only an index older than the limit prunes; it removes the old entry, deletes its record
        // and saves itself to tstii.
        assertTrue(old.prune(month));
        assertEquals(fresh, old.getImageId("new.png"));
        assertEquals(-1, old.getImageId("old.png"));
        assertNotNull(RecordStores.loadImage("tstis", fresh, "new.png"));
        assertNull("old record deleted", RecordStores.loadImage("tstis", stale, "old.png"));
        ImageIndex saved = RecordStoreHelper.loadRecord("tstii");
        assertEquals(fresh, saved.getImageId("new.png"));
        assertEquals(-1, saved.getImageId("old.png"));
    }

    /** An index as stored (ImageIndex layout, version 1) with the given age, over store tstis. */
    static ImageIndex index(long timestamp, int fresh, int stale) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: version, type, index store, image store, timestamp, entry count, then one name
        // and id pair per entry.
        out.writeInt(1);
        out.writeUTF("char");
        out.writeUTF("tstii");
        out.writeUTF("tstis");
        out.writeLong(timestamp);
        out.writeInt(2);
        out.writeUTF("new.png");
        out.writeInt(fresh);
        out.writeUTF("old.png");
        out.writeInt(stale);
        ImageIndex index = new ImageIndex();
        index.fromBytes(bytes.toByteArray());
        return index;
    }

    /** An image record (RecordStores layout) written at the given time. */
    static int addRecord(String storeName, String name, long time) throws Exception {
        byte[] data = png();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: name, width, height, write time in ms, data length, then the PNG bytes.
        out.writeUTF(name);
        out.writeInt(12);
        out.writeInt(12);
        out.writeLong(time);
        out.writeInt(data.length);
        out.write(data);
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        int id = store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        return id;
    }

    static byte[] png() throws Exception {
        // A 12 by 12 image whose pixels are all left at zero.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(12, 12, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The chat item of the class whose image name is given, the last one on the form. */
    static <T extends WorldObject> T item(Class<T> type, String name) {
        Form form = ChatBase.world.chatScreen.form;
        T found = null;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.getItem(i);
            // The loop keeps scanning, so a later match, such as one from a second look, replaces
            // an earlier one.
            if (type.isInstance(item) && name.equals(((WorldObject) item).name)) found = type.cast(item);
        }
        return found;
    }

    static Image image(String name) {
        WorldObject item = item(WorldObject.class, name);
        // Null both when no such item is shown and when its image has not loaded yet.
        return item == null ? null : item.image;
    }

    static TitledSprite sprite() {
        Form form = ChatBase.world.chatScreen.form;
        // Returns the first sprite, whatever its title.
        for (int i = 0; i < form.size(); i++) {
            if (form.getItem(i) instanceof TitledSprite) return (TitledSprite) form.getItem(i);
        }
        return null;
    }

    /** The first sprite on the chat form with the title. */
    static TitledSprite sprite(String title) {
        Form form = ChatBase.world.chatScreen.form;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.getItem(i);
            if (item instanceof TitledSprite && title.equals(((TitledSprite) item).title)) return (TitledSprite) item;
        }
        return null;
    }

    static int[] frame(TitledSprite sprite) {
        Image img = Image.createImage(12, 12);
        // The content is painted at the image's origin, and getRGB reads all 144 pixels row by row
        // with a scan length of 12.
        sprite.paintContent(img.getGraphics());
        int[] rgb = new int[144];
        img.getRGB(rgb, 0, 12, 0, 0, 12, 12);
        return rgb;
    }

    /** Focuses the chat button with the label, if one is given, and presses FIRE. */
    static void press(String label) {
        MidletHarness.paint();
        Form form = ChatBase.world.chatScreen.form;
        // A null label skips the search, so FIRE acts on whatever item is already focused.
        for (int i = 0; label != null && i < form.size(); i++) {
            Item item = form.getItem(i);
            if (item instanceof StringItem && label.equals(((StringItem) item).text)) form.setFocusedItem(item);
        }
        MidletHarness.paint();
        MidletHarness.key(MidletHarness.FIRE);
    }
}
