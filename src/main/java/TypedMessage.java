/**
 * A message with a code, an on/off flag and its text.
 */
public final class TypedMessage extends ItemHolder {

    public TypedMessage(final int code, final boolean on, final String msg) {

        // Every message passes the same value 1 to ItemHolder.
        super(1);
        this.code = code;
        this.on = on;
        this.text = msg;

    }
    /**
     * These defaults are always replaced by the constructor.
     */
    public int code = 0;
    public boolean on = false;
    public String text = null;

}
