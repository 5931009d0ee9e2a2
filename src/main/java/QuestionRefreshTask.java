/**
 * Builds the request URL for the question-refresh action used by an HTTP request task. buildUrl
 * reads the host, port and path app properties and falls back to a fixed default for each one that
 * is null or empty. It returns host, a colon, port and path, followed by "?sid=" and the static
 * session id. Unlike the chat look request, it adds no do parameter.
 */
public final class QuestionRefreshTask extends HttpRequestTask {
    public QuestionRefreshTask(MojoWorld gameWorld, Notifier responseHandler) {
        super(gameWorld, responseHandler);
        // The connection signal is turned off at construction when the world is connected.
        if (this.signalsConnection && MojoWorld.connected) {
            this.signalsConnection = false;
        }
    }

    public final String buildUrl() {
        String host = null;
        String port = null;
        String path = null;
        try {
            host = this.world.getAppProperty("MojoWorld-host");
            port = this.world.getAppProperty("MojoWorld-port");
            path = this.world.getAppProperty("MojoWorld-questionrefresh-url");
            if (host == null || host.length() == 0) {
                host = "http://main-host.example";
            }
            if (port == null || port.length() == 0) {
                port = "80";
            }
            if (path == null || path.length() == 0) {
                path = "/world/mojava/c/main";
            }
            StringBuffer buffer = new StringBuffer(100);
            buffer.append(host);
            buffer.append(":");
            buffer.append(port);
            buffer.append(path);
            buffer.append("?sid=");
            buffer.append(MojoWorld.sessionId);
            return buffer.toString();
        } catch (Throwable th) {
            throw th;
        }
    }

    public final String getName() {
        return "QuestionRefreshTask";
    }
}
