/**
 * Runs a background loop that animates registered items on the current canvas and schedules
 * repaints. Each pass sleeps first. If the canvas reports pending updates, every item is animated
 * and the whole canvas repainted; otherwise only the bounding box of items whose animate returned
 * true is repainted. When pendingRefresh is set and the canvas is no longer shown on the display,
 * the canvas reference is dropped, and the next pass restores the screen and slows the loop to 300
 * ms. register and unregister maintain the shared static list that the loop walks.
 */
public final class RepaintThread extends Thread {
    public static boolean pendingRefresh;
    private static ItemList items;

    public final void run() {
        // Sleep between passes: 100 ms after a full repaint, 300 ms after a pass with no canvas,
        // and unchanged otherwise.
        long timeout = 100L;
        while(true) {
            {
                try {
                    Thread.sleep(timeout);
                    CommandCanvas canvas = AppContext.currentCanvas;
                    if(canvas != null) {
                        boolean refresh = canvas.hasPendingUpdates();
                        ItemList itemList;
                        if((itemList = items) != null) {
                            Object[] array = itemList.elements;
                            if(refresh) {
                                Item item;
                                // The walk stops at the end of the array or at the first empty
                                // slot.
                                for(int i = 0; i < array.length && (item = (Item)array[i]) != null; ++i) {
                                    item.animate();
                                }
                            }
                            else {
                                // bounding box of all items that changed
                                int minX = Integer.MAX_VALUE;
                                int minY = Integer.MAX_VALUE;
                                int maxX = 0;
                                // maxX stays 0 when no item changed, which skips the partial
                                // repaint below.
                                int maxY = 0;
                                Item item2;
                                for(int j = 0; j < array.length && (item2 = (Item)array[j]) != null; ++j) {
                                    if(item2.animate()) {
                                        int pos;
                                        if((pos = item2.getScreenX()) < minX) {
                                            minX = pos;
                                        }
                                        if(pos + item2.width > maxX) {
                                            maxX = pos + item2.width;
                                        }
                                        if((pos = item2.getScreenY()) < minY) {
                                            minY = pos;
                                        }
                                        if(pos + item2.height > maxY) {
                                            maxY = pos + item2.height;
                                        }
                                    }
                                }
                                // For example, changed items at (10,20) sized 30x40 and at (50,5)
                                // sized 10x10 give repaint(10, 5, 50, 55).
                                if(maxX > 0) {
                                    canvas.repaint(minX, minY, maxX - minX, maxY - minY);
                                }
                            }
                        }
                        if(refresh) {
                            canvas.repaint();
                            timeout = 100L;
                        }
                        if(pendingRefresh && AppContext.display.getCurrent() != canvas) {
                            AppContext.currentCanvas = null;
                        }
                        // continue skips the no-canvas branch below, so restoring the screen waits
                        // for the next pass after the canvas is dropped.
                        continue;
                    }
                    if(pendingRefresh) {
                        AppContext.restoreScreen();
                        pendingRefresh = false;
                    }
                    timeout = 300L;
                }
                catch(InterruptedException e) {
                    // Interruption and any other error only end the current pass; the loop never
                    // exits.
                    continue;
                }
                catch(Throwable t) {
                    t.printStackTrace();
                    continue;
                }
            }
        }
    }

    public static void register(Item item) {
        if(items == null) {
            items = new ItemList();
        }
        // Duplicates are ignored, so each item is animated at most once per pass.
        if(!items.contains(item)) {
            items.add(item);
        }

    }

    public static void unregister(Item item) {
        // Does nothing when register has never been called.
        if(items != null) {
            items.remove(item);
        }

    }
}
