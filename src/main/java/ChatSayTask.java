/**
 * Purpose: to send a chat message to the server.
 *
 */

public final class ChatSayTask extends HttpRequestTask {

    /*********************
      INSTANCE STATE
  *********************/

    /**
     * The "say" parameter to get send, along with the server url.
     */

    public String message;

    /*********************
         METHODS
  *********************/

    /**
     * Constructor.
     *
     * @param sessman  The session manager.
     * @param notify   The object that is waiting to be informed when this task
     *                 completes.
     * @param message  The message posted to the world.
     *
     */

    public ChatSayTask(MojoWorld sessman,
                       Notifier notify, String message) {

        super(sessman, notify);
        // This task does not send itself back.
        sendTaskName = false;
        this.message = message;
    } // end ChatSayTask

    /**
     * Return a useful URL.
     *
     * Read from JAD file, with a default value for each missing entry:
     *
     *    MojoWorld-host
     *    MojoWorld-port
     *    MojoWorld-chatsay-url
     *
     * NOTE: This method does not use host or port overrides.
     * 
     * @return A URL to send a chat message to.
     */

    public final String buildUrl() {

        String serverAddress = world.getAppProperty
                ("MojoWorld-host");
        String serverPort = world.getAppProperty
                ("MojoWorld-port");
        String chatgetAddress = world.getAppProperty
                ("MojoWorld-chatsay-url");

        // Each missing or empty property gets its own default; host and port overrides are not
        // applied here.
        if (serverAddress == null || serverAddress.length() == 0)
            serverAddress = "http://server.example";

        if (serverPort == null || serverPort.length() == 0)
            serverPort = "80";

        if (chatgetAddress == null || chatgetAddress.length() == 0)
            chatgetAddress = "/world/mojava/c/main";

        // 100 is only a starting capacity; the buffer grows as needed.
        StringBuffer buf = new StringBuffer(100);
        buf.append(serverAddress);
        buf.append(":");
        buf.append(serverPort);
        buf.append(chatgetAddress);
        buf.append("?");
        buf.append("sid=");

        // The sid goes in as is, and only the message is URL-encoded. A null sid appends the text
        // "null".
        buf.append(MojoWorld.sessionId);

        // Resulting form: host:port/path?sid=<sid>&say=<encoded message>.
        buf.append("&say=");
        buf.append(StringUtils.urlEncode(message));

        String url = buf.toString();

        return url;

    } // end buildUrl

    /**
     * Return name of this class.  Used for debugging.
     *
     * @return name of this class.
     */

    public final String getName() {
        return "ChatSayTask";
    } // end getName

} // end ChatSayTask class
