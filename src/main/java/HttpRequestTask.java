/*
 * Fetches a server response over HTTP for a task and feeds the body to the task's Notifier.
 * sendRequest() either processes cached data directly or opens a connection to the URL from
 * buildUrl(). It accepts only a 200 response with a valid Content-Length and an acceptable X-SID
 * header, reads exactly that many bytes, and passes them through processResponse() and
 * handleData() to notifier.load(). The state field steps through 2, 3, 4, 6 and 7 as the request
 * advances, or is set to 8 when aborted is found set. Failures surface as RecordException or
 * IOException, and the finally block closes whatever the call opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public abstract class HttpRequestTask extends ConnectionTask {
    // true if the response carried a non-empty X-SID header
    public boolean sidHeaderPresent;

    public HttpRequestTask(MojoWorld midlet, Notifier notifier) {
        super(midlet, notifier);
    }

    /**
     * Blocked exactly when world.connectionAllowed(false) returns false.
     */
    public final boolean isBlocked() {
        return !world.connectionAllowed(false);
    }

    public String buildUrl() {
        String url = null;

        // get property values or use defaults
        String host = world.getAppProperty("MojoWorld-host");
        String port = world.getAppProperty("MojoWorld-port");
        String path = world.getAppProperty("MojoWorld-chatrefresh-url");
        if ((host == null) || (host.length() == 0)) {
            host = "http://server.example";
        }
        if ((port == null) || (port.length() == 0)) {
            port = "80";
        }
        if ((path == null) || (path.length() == 0)) {
            path = "/world/mojava/c/main";
        }

        // allow host and port to be set by user
        if (hostOverride != null) {
            host = hostOverride;
        }
        if (portOverride != null) {
            port = portOverride;
        }

        StringBuffer requestUrl = new StringBuffer(100);

        // build URL [host:port/path?sid=]
        requestUrl.append(host);
        requestUrl.append(":");
        requestUrl.append(port);
        requestUrl.append(path);
        requestUrl.append("?sid=");
        // StringBuffer appends a null session id as the four characters null.
        requestUrl.append(MojoWorld.sessionId);

        url = requestUrl.toString();

        return url;
    }

    public final void sendRequest() throws IOException, RecordException {
        // clear out old data, if any
        connection = null;
        inputStream = null;
        dataStream = null;
        data = null;

        // A cached task skips the network and processes whatever getData() yields.
        if (this.isCached()) {
            MojoWorld.menuCacheUsed = true;

            processResponse();
            // Returning here, before the try, skips the finally block; nothing has been opened on
            // this path.
            return;
        }
        try {
            //
            // open channel to server if possible
            //
            try {
                state = 2;

                connection = HttpConnectionHelper.openConnection(buildUrl(), this);
            } catch (IOException ie) {
                String msg = "IOException: " + ie.getMessage() + " -- trying to connect";
                flushOutput();
                throw ie;
            } catch (RecordException mje) {
                String msg = "MJException: " + mje.getMessage() + " -- trying to connect";
                flushOutput();
                throw mje;
            }

            // aborted may be set while connecting; stop before reading and leave state 8, while
            // the finally block still closes the connection.
            if (aborted) {
                state = 8;
                return;
            }

            //
            // make sure that connection succeeded
            //
            if (connection == null) {
                throw new RecordException(getName() + "sendRequest(); HttpConnectionHelper returned null connection");
            }
            //
            // check response code
            //
            state = 3;
            // Only 200 is accepted; the code travels with the RecordException.
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                String msg = "Unexpected return code: " + code;
                throw new RecordException(msg, code);
            }
            //
            // attempt to open channels for reading
            //
            try {
                // open input stream
                inputStream = connection.openInputStream();
                dataStream = new DataInputStream(inputStream);

                //
                // get the Content-Length
                //
                long len = connection.getLength();
                // getLength() gives -1 when no length is known. A body without a length is
                // refused, as is one larger than an int can index, so the (int) cast below is
                // exact.
                if (-1 == len) {
                    throw new RecordException("Content-Length header missing");
                } else if (len < 0 || len > Integer.MAX_VALUE) {
                    throw new RecordException("Invalid Content-Length: " + len);
                } else {

                    //
                    // check "X-SID" response header here.
                    //
                    sidHeaderPresent = false;
                    String sid = connection.getHeaderField("X-SID");

                    if ((sid != null) && (sid.length() != 0)) {
                        sidHeaderPresent = true;
                    }

                    // A response is refused unless a session id was saved earlier, and when it
                    // carries another session id.
                    if ((MojoWorld.sessionId == null) || (MojoWorld.sessionId.length() == 0)) {
                        throw new RecordException("X-SID not previously saved!");
                    }
                    else {
                        if (sidHeaderPresent) {
                            if (sid.compareTo(MojoWorld.sessionId) != 0) {
                                throw new RecordException("X-SID does not match the saved one!");
                            }
                        }
                    }

                    // save content type
                    contentType = connection.getHeaderField("Content-Type");

                    state = 4;

                    // read in the result data
                    data = readBody(dataStream, (int) len);

                    // close data stream
                    dataStream.close();
                    // Nulled after closing so the finally block does not close it a second time.
                    dataStream = null;
                }
            } catch (IOException ioe) {
                String msg = "Exception: " + ioe.getMessage() + " -- unable to read data";
                flushOutput();
                throw ioe;
            }

            if (aborted) {
                state = 8;
                return;
            }

            // Reached only with a full body read and no abort; state becomes 7 only if processing
            // returns normally.
            processResponse();

            state = 7;
        } catch (RecordException mje) {
                // RecordException passes through unchanged; IOExceptions rethrown by the inner
                // handlers reach the next handler and leave wrapped in RecordException.
                String msg = "Exception: " + mje.getMessage() + ";" + this.getName() + ".sendRequest();rethrowing[1]...";
                flushOutput();
                throw mje;
        } catch (Exception ex) {
            String msg = "Exception: " + ex.getMessage() + ";" + this.getName() + ".sendRequest();rethrowing[2]...";
            flushOutput();
            throw new RecordException(ex);
        } finally {
            // Streams are closed in reverse order of opening. An error while closing is thrown as
            // a new RecordException, which replaces any exception already leaving the method.
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                String msg = "Exception: " + ex.getMessage() + ";" + this.getName() + ".sendRequest(finally);rethrowing...";
                flushOutput();
                throw new RecordException(ex);
            }
        }
    }

    private static byte[] readBody(DataInputStream in, int len) throws IOException {
        // One buffer of at most 4096 bytes is reused for every read. Example: len 10000 reads
        // 4096, 4096 and then 1808 bytes when the stream fills each request. len 0 allocates an
        // empty buffer, skips the loop and returns an empty array.
        byte[] chunk = new byte[Math.min(len, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // If the stream ends before len bytes arrive, EOFException is thrown; as an
            // IOException, sendRequest() rethrows it and its outer handler wraps it in
            // RecordException.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * getData() runs prepareData() first, as isCached() runs updateCached(), before deferring to
     * ConnectionTask.
     */
    public final void processResponse() throws IOException, RecordException {
        // pass the received data on to the Notifier
        byte[] buf = getData();

        handleData(buf);
    }

    public void handleData(byte[] data) throws IOException, RecordException {
        ByteArrayInputStream is = new ByteArrayInputStream(data);

        // State 6 is set on both the cached and the network path, just before the Notifier reads
        // the bytes.
        state = 6;

        notifier.load(is);
    }

    public boolean isCached() {
        updateCached();

        return super.isCached();
    }

    public byte[] getData() throws RecordException {
        prepareData();

        return super.getData();
    }
}
