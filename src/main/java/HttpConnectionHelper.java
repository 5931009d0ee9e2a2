import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Opens the HttpConnection of a network task and holds the User-Agent the tasks send.
 */
public final class HttpConnectionHelper {

    public static final String userAgent = "Mojava/1.0.0";

    /**
     * Opens a GET connection prepared by the task's doGet().
     */
    public static HttpConnection openConnection(String url, ConnectionTask task)
            throws IOException, RecordException {
        return openConnection(url, HttpConnection.GET, task, null);
    }

    /**
     * Opens a connection; a POST is prepared by the task's doPost() with the body, anything else
     * by its doGet().
     */
    public static HttpConnection openConnection(String url, String method, ConnectionTask task,
            byte[] body) throws IOException, RecordException {
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        if (HttpConnection.POST.equals(method)) {
            task.doPost(connection, body);
        } else {
            task.doGet(connection);
        }
        return connection;
    }
}
