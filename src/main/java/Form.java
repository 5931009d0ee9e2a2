/**
 * A form.  This is an Object for fast compatibility with the MIDP API.
 */

public class Form extends CommandCanvas {

  /*********************
      INSTANCE STATE
  *********************/

	public NewUserScreen display;

  /**
   * List of items whose state changed and that still have to be passed
   * to the display.
   */

  private ItemList pendingItems; 

  /*********************
      CONSTRUCTORS
  *********************/

  /**
   * Create a new form with an optional style.
   * @param title
   * @param items
   * @param style */

  public Form(String title, Item[] items, Style style) {
    // Items given here get no owner and no style, unlike those added through addItem.
    super(title, style, true);
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        Item item = items[i];
        mainPanel.add(item);
      } // end for
    } // end if

  } // end Form

  /*********************
         METHODS
  *********************/

  public int append(Item item) {
    return addItem(item, null);
  } // end append


  public int addItem(Item item, Style style) {
    item.canvas = this;
    mainPanel.add(item);

   if (style != null) {
      item.applyStyle(style);
    }

    if (isShown()) {
      repaint();
    }

    // This is the index of the item just added.
    return mainPanel.size() - 1;

  } // end addItem

  public void insert(int index, Item item) {
    // An index equal to size appends. This path sets no owner and does not repaint.
    if (index == mainPanel.size()) {
      mainPanel.add(item);
      return;
    } // end if
    mainPanel.insert(index, item);
  } // end insert

  public void delete(int i) {
    mainPanel.remove(i);
    if (isShown()) repaint();
  } // end delete

  public void deleteAll() {
    mainPanel.clear();
    if (isShown()) repaint();
  } // end deleteAll

  public final Item getItem(int index) {
    return mainPanel.getChild(index);
  } // end getItem

  public final int size() {
    return mainPanel.size();
  } // end size

  public final String createTitle() {
    return "form";
  } // end createTitle

  /*** EVENT DISPATCHING ***/

  /**
   * Queue an item whose state changed, so that the change can later be
   * passed to the display.  Nothing is queued when there is no display.
   *
   * @param item that changed.
   */

  public final void enqueueUpdate(Item item) {

    // With no display, changes are dropped rather than queued.
    if (display == null) {
      return;
    } // end if

    if (pendingItems == null) {
      pendingItems = new ItemList();
    } // end if

    synchronized (pendingItems) {
      pendingItems.add(item);
    } // end synchronized

  } // end enqueueUpdate

  /**
   * Passes the queued items to the display, skipping an item that
   * repeats the one just passed.
   */

  public final void flushUpdates() {

    if (pendingItems == null || display == null)
      return;

    Item last = null;
    // Each removal is locked on its own, so items queued during the flush are passed in the same
    // loop.
    while (pendingItems.size > 0) {
      Item item;

      synchronized (pendingItems) {
        item = (Item) pendingItems.removeAt(0);
      } // end sync

      // Only back-to-back repeats are skipped: A, A, B, A passes A, B, A.
      if (item != last) {
        display.itemStateChanged(item);
        last = item;
      } // end if

    } // end while

  } // end flushUpdates

  /**
   * Return true if there are pending updates.
   *
   * @return true if pending updates; false otherwise.
   */

  public final boolean hasPendingUpdates() {

    boolean values = false;

    if (display != null && pendingItems != null &&
        pendingItems.size > 0) {
      // Checking flushes the queue as a side effect and still reports true.
      flushUpdates();
      values = true;
    } // end if

    // The non-short-circuit | makes the superclass check always run.
    values = values | super.hasPendingUpdates();

    return values;

  } // end hasPendingUpdates


} // end Form class
