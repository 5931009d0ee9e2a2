import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the stand-in chat server on a free port of 127.0.0.1 and MojoWorld in MicroEmulator,
 * headless and in this JVM, from the program's JAD as run.sh does (the JAD's port replaced by the
 * server's). Each test class runs in a JVM of its own.
 */
final class MidletHarness {

    static HttpServer server;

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
}
