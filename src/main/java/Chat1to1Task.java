/**
 * Task requesting a one-to-one chat session.
 */
public final class Chat1to1Task extends HttpRequestTask {

    /**
     * Creates a new Chat1to1Task.
     *
     * @param world       the MojoWorld holding the MVC components
     * @param owner       the notifier that calls this task
     */
    public Chat1to1Task(MojoWorld world, Notifier owner) {
        super(world, owner);
    }

    /**
     * Composes the one-to-one chat URL from the host, port and path application
     * properties (or their defaults) and adds the "sid" and "do" parameters.
     *
     * @return the request URL
     */
    public final String buildUrl() {
        StringBuffer buffer = null;

        String hostProp = null;
        String portProp = null;
        String urlProp = null;

        hostProp = world.getAppProperty("MojoWorld-host");
        portProp = world.getAppProperty("MojoWorld-port");
        urlProp = world.getAppProperty("MojoWorld-chat1to1-url");

        // An empty property is treated like a missing one and falls back to the default.
        if (hostProp == null || hostProp.length() == 0) {
            hostProp = "http://host01.example";
        }
        if (portProp == null || portProp.length() == 0) {
            portProp = "80";
        }
        if (urlProp == null || urlProp.length() == 0) {
            urlProp = "/world/client/c/main";
        }

        // Only the initial capacity; the buffer grows for longer URLs.
        final int bufferSize = 100;
        buffer = new StringBuffer(bufferSize);
        buffer.append(hostProp);
        buffer.append(":");
        buffer.append(portProp);
        buffer.append(urlProp);

        // add the session parameter
        buffer.append("?sid=");
        // The value of MojoWorld.sessionId is appended as is as the sid parameter.
        buffer.append(MojoWorld.sessionId);

        buffer.append("&do=1to1");

        String url = buffer.toString();
        return url;
    }

    /**
     * Returns the name of this Chat1to1Task ("Chat1to1Task").
     *
     * @return "Chat1to1Task"
     */
    public final String getName() {
        return "Chat1to1Task";
    }
}
