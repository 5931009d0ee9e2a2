/**
 * A message with a code, an urgent flag and its text.
 */
public final class TypedMessage extends ItemHolder {

    public TypedMessage(final int code, final boolean urgent, final String msg) {

        // Every message passes the same value 1 to ItemHolder.
        super(1);
        this.code = code;
        this.urgent = urgent;
        this.text = msg;

    }
    /**
     * These defaults are always replaced by the constructor.
     */
    public int code = 0;
    public boolean urgent = false;
    public String text = null;

}
