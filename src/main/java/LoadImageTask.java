/*
 * Fetches the bytes of a WorldObject's image over HTTP GET and hands them to that object, unless
 * the object's cache index already holds the image. sendRequest drives the work: checkIndex is
 * tried first, then a connection is opened to the address from buildUrl. The status and
 * Content-Length are checked, readBody reads exactly that many bytes, and storeData passes them
 * on. The state field ends at 7 on a cache hit or a stored download and at 8 when aborted. Static
 * host and port overrides replace the application-property values when set, and each new task
 * clears them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

/** Downloads the image data of a world object from the image server over HTTP.
 * A cached copy found in the object's index is used instead of a download.
 */
public class LoadImageTask extends ConnectionTask {
    public WorldObject image;
    /**
     * Static, so an override applies to every task; the constructor resets both to null.
     */
    private static String hostOverride;
    private static String portOverride;

    public static void setHostOverride(String host) {
        hostOverride = host;
    }

    public static void setPortOverride(String port) {
        portOverride = port;
    }

    public final void doGet(HttpConnection c) throws RecordException {
        try {
            c.setRequestMethod("GET");
            setCommonHeaders(c, HttpConnectionHelper.userAgent);
            c.setRequestProperty("Accept", "image/*");
            c.setRequestProperty("Connection", "close");
            return;
        } catch (IOException ioEx) {
            // Header setup failures surface as RecordException, the only checked type this method
            // declares.
            throw new RecordException(ioEx);
        }
    }

    public LoadImageTask(MojoWorld world, WorldObject image) {
        super(world, null);
        aborted = false;
        this.image = image;
        // Clearing the static overrides here means setHostOverride and setPortOverride only take
        // effect when called after the task is constructed.
        portOverride = null;
        hostOverride = null;
        signalsConnection = false;
        background = true;
    }

    public final void reset() {
        super.reset();
        image = null;
    }

    public final boolean isBlocked() {
        return false;
    }

    public final String buildImageKey() {
        // Cache key made of folder followed by name with no separator, e.g. folder "icons/" and
        // name "a.png" give "icons/a.png".
        return (new StringBuffer()).append(image.folder).append(image.name).toString();
    }

    public final int getItemType() {
        return image.itemType;
    }

    public final String buildUrl() {
        String host;
        String port;
        host = port = null;
        host = world.getAppProperty("MojoWorld-image-host");
        port = world.getAppProperty("MojoWorld-image-port");
        // An absent or empty property falls back to the built-in host and port 80; a non-null
        // override wins over both.
        if(host == null || host.length() == 0)
            host = "http://images.example";
        if(port == null || port.length() == 0)
            port = "80";
        if(hostOverride != null)
            host = hostOverride;
        if(portOverride != null)
            port = portOverride;
        // Address is host, a colon, the port and a slash, followed by the folder as is and the
        // URL-encoded name; only the name is encoded.
        StringBuffer buf = new StringBuffer(100);
        buf.append(host);
        buf.append(":");
        buf.append(port);
        buf.append("/");
        buf.append(image.folder);
        buf.append(StringUtils.urlEncode(image.name));
        return buf.toString();
    }

    public final void sendRequest() throws IOException, RecordException {
        aborted = false;
        connection = null;
        inputStream = null;
        dataStream = null;
        data = null;
        // A cache hit finishes the task without opening a connection.
        if(checkIndex()) {
            state = 7;
            return;
        }
        try {
            try {
                state = 2;
                connection = HttpConnectionHelper.openConnection(buildUrl(), this);
            } catch (IOException e) {
                (new StringBuffer()).append("IOException: ").append(e.getMessage()).append(" -- trying to connect").toString();
                flushOutput();
                throw e;
            } catch (RecordException e) {
                (new StringBuffer()).append("MJException: ").append(e.getMessage()).append(" -- trying to connect").toString();
                flushOutput();
                throw e;
            }
            // Abort is checked after connecting and again after reading, ending with state 8
            // without storing anything.
            if(aborted) {
                state = 8;
                return;
            }
            if(connection == null)
                throw new RecordException((new StringBuffer()).append(getName()).append("sendRequest(); HttpConnectionHelper returned null connection").toString());
            state = 3;
            int code = -1;
            try {
                // A failure reading the status leaves code at -1, which is let through; any status
                // other than 200 throws with the code attached.
                code = connection.getResponseCode();
            }
            catch(Exception exception) { }
            if(code != HttpConnection.HTTP_OK && code != -1) {
                String err = (new StringBuffer()).append("Unexpected return code: ").append(code).toString();
                throw new RecordException(err, code);
            }
            try {
                inputStream = connection.openInputStream();
                dataStream = new DataInputStream(inputStream);
                long lContentLength = connection.getLength();
                // -1 is tested first so a missing header gets its own message; other negative
                // values and lengths beyond int range are rejected next, since readBody takes an
                // int.
                if(-1L == lContentLength) {
                    throw new RecordException("Content-Length header missing");
                }
                if(lContentLength < 0L || lContentLength > Integer.MAX_VALUE) {
                    throw new RecordException("Invalid Content-Length header");
                }
                state = 4;
                data = readBody(dataStream, (int)lContentLength);
                // Closing and nulling here keeps the finally block from closing this stream a
                // second time.
                dataStream.close();
                dataStream = null;
            } catch (IOException e) {
                throw e;
            }

            if(aborted) {
                state = 8;
                return;
            }
            storeData();
            state = 7;
        } finally {
            try {
                if(dataStream != null)
                    dataStream.close();
                if(inputStream != null)
                    inputStream.close();
                if(connection != null)
                    connection.close();
            } catch(Exception e2) {
                (new StringBuffer()).append("Exception: ").append(e2.getMessage()).append(";").append(getName()).append(".sendRequest(finally);rethrowing...").toString();
                flushOutput();
                throw new RecordException(e2);
            }
        }
    }

    private static byte[] readBody(DataInputStream in, int length) throws IOException {
        // The buffer starts at no more than 4096 bytes and grows as needed; each read asks for at
        // most what is left, e.g. a length of 10000 takes at least three reads: 4096, 4096, then
        // 1808 if every read fills its request.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[4096];
        int remaining = length;
        while(remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // A stream that ends before length bytes arrive throws EOFException instead of
            // returning short data; a length of 0 returns an empty array.
            if(n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public final boolean checkIndex() {
        ImageIndex index;
        if((index = image.getCache()) != null) {
            String imageName = null;
            // cacheType 3 looks up the folder-plus-name key, and any other type looks up the bare
            // name.
            if(3 == image.cacheType)
                imageName = buildImageKey();
            else
                imageName = image.name;
            (new StringBuffer()).append("Checking index(").append(ClassNames.getNullLabel()).append(") for imageName=").append(imageName).append("...").toString();
            flushOutput();
            if(index.contains(imageName)) {
                // On a hit the task is cancelled and the image is loaded from the cache instead.
                cancel();
                image.loadFromCache();
                return true;
            }
        }
        return false;
    }

    public final void storeData() throws IOException, RecordException {
        image.setImageData(getData());
    }

    public String getName() {
        return "LoadImageTask";
    }

}
