import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Starts the stand-in chat server on a free port of 127.0.0.1 and MojoWorld in MicroEmulator,
 * headless and in this JVM, from the program's JAD as run.sh does (the JAD's port replaced by the
 * server's). Each test class runs in a JVM of its own.
 */
final class MidletHarness {

    /** Key codes of the phone's keys. */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    static HttpServer server;

    /** Every request the handler put in place by serve got, path and query. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    static void start() throws Exception {
        server = ChatServerStandIn.start(0);
        String jad = new String(Files.readAllBytes(new File("src/main/jad/MojoWorld.jad").toPath()),
                StandardCharsets.ISO_8859_1).replace("port: 8765", "port: " + server.getAddress().getPort());
        File file = File.createTempFile("MojoWorld", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", file.getPath(), "MojoWorld"});
        waitFor(() -> MvcController.currentScreen instanceof LoginScreen && current() instanceof KeypadMenu);
    }

    /** Puts the handler, recording every request in requests, in place of the stand-in's on the server. */
    static void serve(HttpHandler handler) {
        server.removeContext("/");
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            handler.handle(ex);
        });
    }

    /** Sends a GET for the path and query to the server. */
    static void get(String path) throws Exception {
        new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openStream().close();
    }

    /** The number of recorded requests whose path and query contain the part. */
    static int requests(String part) {
        int n = 0;
        synchronized (requests) {
            for (String r : requests) if (r.contains(part)) n++;
        }
        return n;
    }

    /** The number of recorded requests equal to the path and query, e.g. the polls. */
    static int requests(String uri, boolean exact) {
        synchronized (requests) {
            return Collections.frequency(requests, uri);
        }
    }

    /** Creates alice, then the users of the create queries given, logs alice in and waits for the chat screen. */
    static void loginAlice(String... users) throws Exception {
        get("/world/mojava/create?user=alice&pass=SECRET&gender=F");
        for (String user : users) get("/world/mojava/create?" + user);
        ChatBase.world.queueTask(new LoginTask(ChatBase.world, MojoWorld.parser, "alice", "SECRET", "ABCDEFGHIJKLMNOP"));
        waitFor(() -> MojoWorld.connected && current() == ChatBase.world.chatScreen.form);
    }

    static Displayable current() {
        return AppContext.display == null ? null : AppContext.display.getCurrent();
    }

    /** Waits up to 20 s for the condition, polling. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 20 s");
    }

    /** Presses and releases a key on the canvas shown. */
    static void key(int keyCode) {
        CommandCanvas canvas = (CommandCanvas) current();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Paints the canvas shown into an offscreen image, as the phone does between key presses. */
    static void paint() {
        CommandCanvas canvas = (CommandCanvas) current();
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    /** Paints the canvas shown, then presses the key; for each key. */
    static void press(int... keys) {
        for (int key : keys) {
            paint();
            key(key);
        }
    }

    /** Picks the entry at the index from the Options menu. */
    static void menu(int index) {
        press(LEFT_SOFT);
        for (int i = 0; i < index; i++) press(DOWN);
        press(FIRE);
    }

    /** Opens the focused text field's text box, enters the text and picks Ok. */
    static void type(String text) throws Exception {
        press(FIRE);
        waitFor(() -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString(text);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(AppContext.OK_COMMAND, box);
        waitFor(() -> current() instanceof KeypadMenu);
    }

    /** With the name field focused on the login screen: enters the name and password, presses Login. */
    static void enterLogin(String name, String password) throws Exception {
        type(name);
        press(DOWN);
        type(password);
        press(DOWN, FIRE);
    }

    /** Serves a stand-in that holds each login answer until the latch opens; the login's query goes to query[0]. */
    static ChatServerStandIn serveHoldingLogin(CountDownLatch answer, String[] query) {
        ChatServerStandIn standIn = new ChatServerStandIn();
        serve(ex -> {
            if (ex.getRequestURI().getPath().equals("/world/mojava/start")) {
                query[0] = ex.getRequestURI().getRawQuery();
                try { answer.await(); } catch (InterruptedException e) { }
            }
            standIn.handle(ex);
        });
        return standIn;
    }

    /** The text of the alert shown, or "" when none is. */
    static String alertText() {
        if (!(current() instanceof AutoDismissAlert)) {
            return "";
        }
        return ((StringItem) ((AutoDismissAlert) current()).mainPanel.getChild(0)).text;
    }
}
