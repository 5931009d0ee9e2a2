/**
 * Contains the maximum sizes of the login and new user screens' text fields.
 */
public final class SizeDefaults {
    /** The maximum size of the login screen's name field */
    public static final int loginNameMaxSize = Math.max(10, "".length());
    /** The maximum size of the login screen's password field */
    public static final int loginPasswordMaxSize = Math.max(10, "".length());

    /** The maximum size of the new user screen's name field */
    public static final int newNameMaxSize = Math.max(10, "".length());
    /** The maximum size of the new user screen's password field */
    public static final int newPasswordMaxSize = Math.max(10, "".length());
    /** The maximum size of the new user screen's confirm password field */
    public static final int confirmPasswordMaxSize = Math.max(10, "".length());

    /**
     * Each default keeps the larger of 10 and the second value, so none is below 10; the class
     * only holds these constants.
     */
    private SizeDefaults() {
        // disallow instantiation
    }
}
