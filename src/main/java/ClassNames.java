/**
 * Provides methods to extract simple Object instance data (class name).
 */
public final class ClassNames {

    /**
     * The default name if an object is null.
     */
    public static String getNullText() {
        return "null";
    }
    
    /**
     * The default name if an object is null.
     */
    public static String getNullLabel() {
        return "null";
    }

    /**
     * Returns the full class name with the given object.
     * "null" is returned when the given object itself is null.
     * @param object    the objects whose class is to be returned
     * @return the full name
     */
    public static String getClassName(Object object) {
        if (object == null) {
            return "null";
        }
        // For array classes getName returns the JVM form, such as "[I".
        return object.getClass().getName();
    }

    /**
     * Returns the simple class name for an object - i. e. the name without the leading
     * chunk of the package (everything up to the last '.' character).
     * Note that as class name "null" is returned if object
     * is null.
     * @param object    the objects whose class is to be returned
     * @return the simple class name of this object
     */
    private static String getSimpleClassName(Object object) {
        // A null object yields "null", which has no dot and is returned unchanged.
        String simpleName = getClassName(object);
        int dotIndex = simpleName.lastIndexOf('.');
        // if there is a '.', extract the rightmost part
        if (dotIndex > -1) {
            // "a.b.Foo" becomes "Foo"; a nested class keeps "Outer$Inner".
            simpleName = simpleName.substring(dotIndex + 1);
        }
        return simpleName;
    }

    /**
     * Returns the item type name of an object.
     * Each of the more prominent item types is referenced with its name.
     * The first matching type is returned.
     * In case there is no match,
     * the simple class name of the object is returned.
     *
     * @see #getSimpleClassName(Object)
     * @param object    the object
     * @return the item type name of this object (either an associated name or the simple class name)
     */
    public static String getItemType(Object object) {

        // check for special cases
        if (object instanceof IconLoadTask) {
            // Checks run in this order and the first match wins. An object matching several types
            // gets the earliest listed name.
            return "MJSpriteItemPlaceholderItem";
        }
        if (object instanceof TitledSprite) {
            return "MJSpriteItem";
        }
        if (object instanceof NumberedItem) {
            return "MJLinkItem";
        }
        if (object instanceof KeypadMenu) {
            return "MJForm";
        }
        if (object instanceof WorldObject) {
            return "MJIconItem";
        }

        if (object instanceof KeypadMenu) {
            return "MJForm";
        }
        if (object instanceof LinkItem) {
            return "MJChoiceItem";
        }
        if (object instanceof ChoiceGroup) {
            return "MJChoiceGroup";
        }

        // ok, guess a common class
        return getSimpleClassName(object);
    }
}
