/**
 * Holds a server's display name, URL and enabled flag.
 */
public final class ServerEntry {

    public String name;

    public String url;

    public boolean enabled;


    public ServerEntry(String name, String url, boolean enabled) {
        this.name = name;
        this.url = url;
        this.enabled = enabled;
    }
}
