/**
 * A choice item with no image or style that also holds a URL.
 */
public final class LinkItem extends CheckableItem {

    public String url;


    public LinkItem(String label, String url, int flags) {
        super(label, null, flags, null);
        this.url = url;
    }
}
