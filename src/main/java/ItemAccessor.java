/**
 * Purpose: A set of static accessible methods for Items.
 *
 */

public final class ItemAccessor {

  /**
   * The constructor is private so that this class cannot be
   * instantiated; it only has static (class) methods.
   */
  private ItemAccessor() {
  } // end ItemAccessor

  /**
   * Get the current item of the form.
   *
   * @param form Form that is being queried.
   *
   * @return Current item in the form.
   */

  public static Item getCurrent(CommandCanvas form) {
    return form.getCurrentItem();
  } // end getCurrent

  /**
   * Pass the index i to the form.
   *
   * @param form Form that is being worked on.
   * @param i Index of item
   */

  public static void selectIndex(CommandCanvas form, int i) {
    // Only selects index i on the form; no item is removed by this call.
    form.selectIndex(i);
  } // end selectIndex

  /**
   * Pass the item to the form.
   *
   * @param form Form that is being worked on.
   * @param item Item that the form is to work with.
   */

  public static void setCurrent(CommandCanvas form, Item item) {
    // Only selects the item on the form; it is not added here.
    form.setFocusedItem(item);
  } // end setCurrent

  /**
   * Set or clear the style of an item.
   *
   * @param item Item that is having a style set or cleared.
   * @param style  Style that is to be set (may be null).
   */

  public static void setItemStyle(Item item, Style style) {
    // A null style is passed straight through to clear it.
    if (item.focused) {
      // A focused item keeps its focus style and takes this one when the focus leaves it.
      ((ItemContainer) item.parent).selectedStyle = style;
    } else {
      item.applyStyle(style);
    }
    item.repaint();
  } // end setItemStyle

  /**
   * Return the style of an item.
   *
   * @param item Item that will have its style fetched.
   *
   * @return Style of the item.
   */

  public static Style getItemStyle(Item item) {
    // Reads the field directly, without a getter.
    return item.style;
  } // end getItemStyle

} // end ItemAccessor class
