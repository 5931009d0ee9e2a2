import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * The base of the network tasks: one HTTP request on the Worker thread, whose answer goes to the
 * notifier.
 */
public abstract class ConnectionTask implements Cancelable {

    /**
     * The MIDlet that queued this task.
     */
    protected MojoWorld world;

    /**
     * Receives the response data.
     */
    protected Notifier notifier;

    /**
     * The connection, its streams and the data read from it.
     */
    protected HttpConnection connection;
    protected InputStream inputStream;
    protected DataInputStream dataStream;
    protected byte[] data;

    /**
     * The Content-Type of the response.
     */
    protected String contentType;

    /**
     * Set by cancel().
     */
    protected volatile boolean aborted;

    /**
     * Set when sendRequest() ran to its end without being aborted.
     */
    protected boolean done;

    /**
     * Host and port used instead of the application properties when not null.
     */
    protected String hostOverride;
    protected String portOverride;

    /**
     * Progress of the request: 2 connecting, 3 awaiting headers, 4 reading, 6 parsing, 7 done,
     * 8 cancelled.
     */
    protected int state;

    /**
     * When set, running the task marks the MIDlet's connection busy and shows the network status.
     */
    protected boolean signalsConnection = true;

    /**
     * Whether the task name is sent to the server.
     */
    protected boolean sendTaskName = true;

    /**
     * Set by tasks that run in the background.
     */
    protected boolean background;

    /**
     * Set when the task chooses its own respond type.
     */
    protected boolean customRespondType;

    public ConnectionTask(MojoWorld world, Notifier notifier) {
        this.world = world;
        this.notifier = notifier;
    }

    /**
     * Sends the request and hands the response on.
     */
    public abstract void sendRequest() throws IOException, RecordException;

    /**
     * Returns true while the task must not connect.
     */
    public abstract boolean isBlocked();

    public abstract String getName();

    /**
     * Called by the Worker. An aborted or blocked task is skipped; exceptions go back to the Worker.
     */
    public final void run() throws IOException, RecordException {
        if (aborted || isBlocked()) {
            state = 8;
            return;
        }

        if (signalsConnection) {
            world.signalConnection(getName());
        }

        sendRequest();

        done = state != 8;
    }

    public void cancel() {
        aborted = true;
    }

    public boolean hasResult() {
        return done;
    }

    /**
     * Drops the connection, streams and data of the last request.
     */
    public void reset() {
        connection = null;
        inputStream = null;
        dataStream = null;
        data = null;
    }

    public byte[] getData() throws RecordException {
        return data;
    }

    public boolean isCached() {
        return false;
    }

    public void updateCached() {
    }

    public void prepareData() {
    }

    public void flushOutput() {
        System.out.flush();
    }

    /**
     * Sets the headers every request carries.
     */
    public void setCommonHeaders(HttpConnection connection, String userAgent) throws IOException {
        connection.setRequestProperty("User-Agent", userAgent);
    }

    /**
     * Prepares a GET request; called by HttpConnectionHelper.
     */
    public void doGet(HttpConnection connection) throws RecordException {
        try {
            connection.setRequestMethod(HttpConnection.GET);
            setCommonHeaders(connection, HttpConnectionHelper.userAgent);
        } catch (IOException e) {
            throw new RecordException(e);
        }
    }

    /**
     * Prepares a POST request and writes the body; called by HttpConnectionHelper.
     */
    public void doPost(HttpConnection connection, byte[] data) throws RecordException {
        throw new RecordException(getName() + " does not implement POST requests");
    }
}
