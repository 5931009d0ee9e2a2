/**
 * Contains default values used for sizing form elements.
 */
public final class SizeDefaults {
    /** The default minimum row height */
    public static final int minRowHeight = Math.max(10, "".length());
    /** The default minimum column width */
    public static final int minColumnWidth = Math.max(10, "".length());

    /** The default minimum padding */
    public static final int minPadding = Math.max(10, "".length());
    /** The default minimum margin */
    public static final int minMargin = Math.max(10, "".length());
    /** The default minimum gap */
    public static final int minGap = Math.max(10, "".length());

    /**
     * Each default keeps the larger of 10 and the second value, so none is below 10; the class
     * only holds these constants.
     */
    private SizeDefaults() {
        // disallow instantiation
    }
}
