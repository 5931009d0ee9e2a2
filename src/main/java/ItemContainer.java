import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds child Items stacked vertically, tracks one selected child and can scroll its content
 * within viewHeight. When scroller holds a GridLayout, layout, painting and key navigation go
 * through it instead of the vertical stacking below.
 */
public class ItemContainer extends Item {
    /** Child item list. */
    public ItemList children = new ItemList();
    /**
     * Array copy of children refreshed by layout and getChildren; painting and moveSelection read
     * it rather than the live list. Changing or copying children, and a canvas laying out and
     * painting its main panel, hold the container's lock: the Worker changes the chat while the
     * event thread paints or hides it.
     */
    public Item[] childSnapshot;

    /** Is a selection operation pending? */
    public boolean selectionPending;
    /** Pending selection index. */
    public int pendingIndex;

    /** Currently selected Item in this ItemContainer. */
    public Item selected;
    /** Style returned when the selected child was traversed. */
    public Style selectedStyle;
    /** Is the item group currently scrollable. */
    public boolean scrollable;
    /** View height to use for scrollable item groups; -1 disables scrolling. */
    public int viewHeight = -1;
    /** Target vertical scrolling position; negative values scroll the content up to show lower children. */
    public int scrollPosition;
    /** Vertical scrolling position which is actually displayed, moved towards the target to make scrolling smooth. */
    public int displayedScroll;
    /** Sum of the style's top padding and gap plus border and background thickness. */
    private int reservedSpace;
    /** Set when a scroll is pending because the container was not laid out when the selection changed. */
    private boolean scrollPending;
    /** Layout manager which allows 2D navigation for the Group. */
    public GridLayout scroller;

    /**
     * Index of selected in children, or -1 for none; insert and remove shift it so it keeps
     * pointing at the same child.
     */
    public int selectedIndex = -1;

    /**
     * Construct an ItemContainer.
     *
     * @param selectionMode whether a focusable child should be selected on the next layout
     */
    public ItemContainer(boolean selectionMode) {
        // No label, no style and a view height of -1, so the container does not scroll.
        this(null, selectionMode, null, -1);
    }

    public ItemContainer(boolean selectionMode, Style style) {
        this(null, selectionMode, style, -1);
    }

    /**
     * Construct an ItemContainer.
     *
     * @param label         label for the field
     * @param selectionMode whether a focusable child should be selected on the next layout
     */
    public ItemContainer(String label, boolean selectionMode, Style style, int viewHeight) {
        super(label, 0, 3, style);

        selectionPending = selectionMode;
        style = AppContext.defaultStyle;
        this.style = style;
        // Reserved space comes from the style just stored; for example padding 2, gap 3 and a
        // border thickness of 1 give 6.
        reservedSpace = style.paddingTop + style.gap;
        if (style.border != null) {
            reservedSpace += style.border.thickness;
        }
        if (style.background != null) {
            reservedSpace += style.background.thickness;
        }

        layoutFlags |= 0x100;

        // Any height but -1 turns scrolling on.
        setViewHeight(viewHeight);
    }

    /**
     * 0 counts as a view height too, so only -1 leaves the container unscrollable.
     */
    public final void setViewHeight(int height) {
        viewHeight = height;
        scrollable = (height != -1);
    }

    // element management

    /**
     * Add an element to the end of the list. The containing ItemContainer will take ownership of the
     * Element.
     *
     * @param child Item to add
     */
    public final synchronized void add(Item child) {
        // A cropLeft of -9999 means no crop region, so crop lookups fall back to the child's full
        // bounds.
        child.y = 0;
        child.cropLeft = -9999;
        child.parent = this;
        children.add(child);

        // laidOut is cleared before repaint, so further adds request another repaint only once laidOut
        // has been set again.
        if (laidOut) {
            laidOut = false;
            repaint();
        }
    }

    /**
     * Add an element to the list at a given position, pushing succeeding elements.
     * The containing item group will take ownership of the Element.
     *
     * @param index position to add element
     * @param child Item to add
     */
    public final synchronized void insert(int index, Item child) {
        child.y = 0;
        child.cropLeft = -9999;
        child.parent = this;
        children.insert(index, child);

        // An insert at or before the selection moves the selected child one slot on: with
        // selection 2, inserting at 2 makes it 3. With no selection (-1) nothing changes.
        if (index <= selectedIndex) {
            // Added Item before selected index, fix up the index
            selectedIndex++;
        }

        if (laidOut) {
            laidOut = false;
            repaint();
        }
    }

    /**
     * Get the Item at a specific index in the list.
     *
     * @param index position of Item to get
     * @return Item with index
     */
    public final Item getChild(int index) {
        return (Item) children.get(index);
    }

    /**
     * Remove the element at a position in the list, moving the remaining elements to take the freed slot.
     *
     * @param index position of item to remove
     * @return the removed Item
     */
    public final synchronized Item remove(int index) {
        Item element = (Item) children.removeAt(index);
        // The snapshot stays null until the next layout or getChildren, so moveSelection ignores
        // keys in between.
        childSnapshot = null;
        Item[] elements = new Item[children.size];
        elements = (Item[]) children.toArray(elements);

        for (int x = 0; x < elements.length; x++) {
            // Reset clipping and position of the remaining items
            Item child = elements[x];
            child.cropLeft = -9999;
            child.y = 0;
        }


        // When the selected child is removed, the child that slid into its slot is taken if
        // focusable; otherwise selectNearest searches outward from the same index.
        if (index == selectedIndex) {
            // Detach the removed item from the canvas
            CommandCanvas canvas = getOwner();
            if (canvas != null) {
                canvas.detachItem(element);
            }

            // Check the Item now at this index, if there is one
            Item child = index < elements.length ? elements[index] : null;
            if (child != null && child.focusable != 0) {
                setSelected(index, child, Canvas.DOWN);
            }
            else {
                selectNearest(index, elements);
            }
        }
        else {
            // Removing a child before the selection shifts the selection down by one.
            if (index < selectedIndex) {
                // Child before the selected index removed, decrement by 1
                selectedIndex--;
            }
        }

        // Both target and displayed scroll are reset, so the view jumps to the top without
        // animating.
        displayedScroll = scrollPosition = 0;
        if (laidOut) {
	        laidOut = false;
	        repaint();
	    }
        return element;
    }

    /**
     * Remove all elements in the list, leaving it empty.
     */
    public final synchronized void clear() {
        children.clear();
        // An empty array rather than null, so painting iterates over nothing and moveSelection
        // still runs.
        childSnapshot = new Item[0];

        // Remove the selected item, if there is one
        if (selectedIndex != -1) {
            // Selection is requested again from index 0 only if this container has focus; layout
            // then picks the first focusable child.
            selectionPending = focused;
            pendingIndex = 0;
            selectedIndex = -1;

            if (selected != null) {
                // Detach the old element
                if (selected.canvas != null) {
                    CommandCanvas canvasx = getOwner();
                    if (canvasx != null) {
                        canvasx.detachItem(selected);
                    }
                }
                if (selectedStyle != null) {
                    // Leave the old element's selected style
                    selected.leave(selectedStyle);
                }
            }
            selected = null;
        }
        displayedScroll = scrollPosition = 0;
        if (cropLeft != -9999) {
            cropLeft = -9999;
            cropY = 0;
            if (focused && parent instanceof ItemContainer) {
                ItemContainer group = (ItemContainer) parent;
                int offset = -group.getScrollPosition();
                if (offset > y) {
                    // offset - y - offset equals -y, which puts this container's top at the
                    // parent's view top without animation: parent scroll -120 and y 80 give -80.
                    group.setScrollOffset(offset - y - offset, false);
                }
            }
        }
        if (laidOut) {
	        laidOut = false;
	        repaint();
	    }
    }

    /**
     * Get the number of elements in the list.
     *
     * @return number of children
     */
    public final int size() {
        return children.size;
    }

    /**
     * Get the list of children.
     *
     * @return array of the group members
     */
    public final synchronized Item[] getChildren() {
        // When laidOut is set and a snapshot exists, the cached array is returned; callers share it
        // and must not modify it.
        if (!laidOut || childSnapshot == null) {
            childSnapshot = new Item[children.size];
            childSnapshot = (Item[]) children.toArray(childSnapshot);
        }
        return childSnapshot;
    }

    /**
     * Select an item by an index.
     *
     * @param index index of menu item to select
     * @return true if menu went into selected state
     */
    public final boolean select(int index) {
        // -1 clears the selection and always reports success; a non-focusable child at index
        // returns false and keeps the current selection.
        if (index == -1) {
            selectedIndex = -1;
            if (selected != null && selectedStyle != null && selected.focused) {
                // Leave old element
                selected.leave(selectedStyle);
            }
            selected = null;

            if (scroller != null) {
                scroller.focusIndex = -1;
                scroller.focusedItem = null;
            }
            return true;
        }

        Item _select = (Item) children.get(index);
        if (_select.focusable != 0) {
            int direction = 0;
            // Direction stays 0 when not focused or nothing was selected; setSelected then judges
            // forward movement by comparing indexes.
            if (focused && (selectedIndex != -1)) {
                // Only derive a direction when this container is focused and has a selection
                if (selectedIndex < index) {
                    direction = Canvas.DOWN;
                }
                else if (selectedIndex > index) {
                    direction = Canvas.UP;
                }
            }

            setSelected(index, _select, direction);
            return true;
        }
        return false;
    }

    /**
     * Searches outward from index, trying index+1 before index-1, then distance 2, and so on;
     * index itself is not checked. The loop stops once both sides run out of range. With index 3,
     * a non-focusable child at 4 and a focusable one at 2, child 2 is selected moving UP. Returns
     * whether a child was found.
     */
    public final boolean selectNearest(int index, Item[] elements) {
        int backup = 1;
        int index2 = 1;
        Item element = null;
        while (backup != 0) {
            backup = 0;
            if (index + index2 < elements.length) {
                Item child = elements[index + index2];
                if (child.focusable == 0) {
                    backup = 1;
                }
                else {
                    // index2 switches from a distance to an absolute index here, which the code
                    // after the loop relies on.
                    index2 = index + index2;
                    element = child;
                    break;
                }
            }
            if (index - index2 >= 0) {
                Item child = elements[index - index2];
                if (child.focusable == 0) {
                    backup = 1;
                }
                else {
                    index2 = index - index2;
                    element = child;
                    break;
                }
            }
            ++index2;
        }

        // index2 now holds the index of the found element
        if (element != null) {
            int direction = index2 < index ? Canvas.UP : Canvas.DOWN;
            setSelected(index2, element, direction);
        }
        else {
            // Remember selection for later
            selectionPending = true;
            selected = null;
            selectedIndex = -1;

            if (scroller != null) {
                scroller.focusIndex = -1;
                scroller.focusedItem = null;
            }
        }
        return element != null;
    }

    /**
     * Moves the selection to element, leaving the previous child with the style it returned on
     * entry. While a selection is pending and laidOut is unset, only pendingIndex is recorded.
     */
    public final void setSelected(int index, Item element, int direction) {
        if (selectionPending && !laidOut) {
            pendingIndex = index;
            return;
        }
        // Re-selecting the already focused child does nothing.
        if (index == selectedIndex && element.focused) {
            return;
        }

        boolean modified = false;
        // if there was an element previously selected, leave it
        if (selected != null) {
            // Size and flags are saved before leave so a change caused by leaving can be detected.
            int w = selected.width;
            int h = selected.height;
            int flags = selected.layoutFlags;
            if (selectedStyle != null) {
                selected.leave(selectedStyle);
            } else {
                selected.leave(AppContext.plainStyle);
            }
            if (laidOut) {
                if ((selected.measureWidth(contentWidth, contentWidth) != w) ||
                        (selected.height != h) || (selected.layoutFlags != flags)) {
                    selected.laidOut = false;
                    modified = true;
                }
            }
        }

        // enter the new element
        int w = element.width;
        int h = element.height;
        int flags = element.layoutFlags;
        // The style returned here is kept and passed back to leave when this child loses the
        // selection.
        selectedStyle = element.traverse(style, direction);

        // True when moving down or right, or to a later index without a direction
        boolean forward = (direction == Canvas.DOWN || direction == Canvas.RIGHT || (direction == 0 && index > selectedIndex));
        // The old index is kept for the scroll decision below, after selectedIndex is overwritten.
        int previousIndex = selectedIndex;
        selectedIndex = index;
        selected = element;
        if (scroller != null) {
            scroller.focusIndex = index;
            scroller.focusedItem = element;
        }

        if (laidOut) {
            if ((element.measureWidth(contentWidth, contentWidth) != w) ||
                    (element.height != h) || (element.layoutFlags != flags)) {
                element.laidOut = false;
                modified = true;
            }

            // The container's crop region follows the selected child, shifted into this
            // container's coordinates by the child's position and content offset.
            if (element.cropLeft != -9999) {
	            cropLeft = element.x + element.contentX + element.cropLeft;
	            cropY = element.y + element.contentY + element.cropY;
	            cropWidth = element.cropWidth;
	            cropHeight = element.cropHeight;
            }
            else {
            	cropLeft = element.x;
            	cropY = element.y;
            	cropWidth = element.width;
            	cropHeight = element.height;
            }

            if (scrollable) {
                // pick the neighbour in the direction of movement
                Item neighbour;
                // The region to show also covers the neighbour in the direction of travel so the
                // next step is visible; at either end of the list only the element itself is used.
                if (forward && index < (children.size - 1)) {
                    neighbour = (Item) children.get(index + 1);
                }
                else if (!forward && index > 0) {
                    neighbour = (Item) children.get(index - 1);
                }
                else {
                    neighbour = element;
                }
                // Jumps to the top for the first child, when there was no previous selection, or
                // for a forward move that lands on a lower index.
                if (index == 0 || (forward && index < previousIndex) || previousIndex == -1) {
                    scrollPosition = 0;
                }
                else {
                    // Going forward, the region runs from the element's top to the neighbour's
                    // bottom: element y 100 and next child y 124 with height 30 give startY 100
                    // and height 54.
                    int startY = forward ? element.y : neighbour.y + 0;
                    int endY = forward ? neighbour.y + neighbour.height : element.y + element.height;
                    scrollIntoView(direction, x, startY, element.cropWidth, endY - startY);
                }
            }
        }
        else if (scrollable) {
            // Not laid out yet, so layout performs the scroll later.
            scrollPending = true;
        }
        if (laidOut) {
	        // A changed size on either child clears laidOut, marking the container as needing
	        // layout.
	        laidOut = !modified;
	    }
    }

    /**
     * Scroll so that given Item is entirely visible.
     *
     * @param direction navigation direction used to attain
     * this scrolling position
     * @param element   Item to scroll to
     */
    public final void scrollTo(int direction, Item element) {
        // Uses the child's crop region when it has one, else its full bounds, both in this
        // container's coordinates.
        if (element.cropLeft != -9999) {
            scrollIntoView(direction, element.x + element.contentX + element.cropLeft,
                    element.y + element.contentY + element.cropY,
                    element.cropWidth, element.cropHeight);
        }
        else {
            scrollIntoView(direction, element.x, element.y, element.width, element.height);
        }
    }

    /**
     * Scroll the ItemContainer, if necessary, such that the specified region is made visible.
     *
     * @param direction navigation direction used to attain
     *                  this scrolling position
     * @param x         x of region in item's coordinates
     * @param y         y of region in item's coordinates
     * @param width     width of region
     * @param height    height of region
     */
    public final void scrollIntoView(int direction, int x, int y, int width, int height) {
        // A container that does not scroll passes the region up, translated by its own position
        // and content offset; the topmost non-scrolling container does nothing.
        if (!scrollable) {
            if (parent instanceof ItemContainer) {
                // inform parent
                x += contentX + this.x;
                y += contentY + this.y;
                ((ItemContainer) parent).scrollIntoView(direction, x, y, width, height);
            }
            return;
        }
        // Direction 0 counts as forward here, unlike in setSelected.
        boolean forward = (direction == Canvas.DOWN || direction == Canvas.RIGHT || direction == 0);
        boolean upward = direction == Canvas.UP;

        int scroll = scrollPosition;
        // Usable view height: with viewHeight 200, contentY 10, paddings 4 and 4 and thickness 2
        // it is 180. The local shadows the field.
        int viewHeight = this.viewHeight - (contentY + paddingTop + paddingBottom + thickness);

        // A zero-height region never scrolls.
        if (height == 0 || !scrollable) {
          return;
        }

        // check whether the bottom of the region is below the current view
        if ((y + height) + scroll > viewHeight) {
            // scroll so the region's lower mark is shown at the floor of the view
            scroll += viewHeight - (y + height + scroll); // the scroll offset that is needed.
            // With scroll 0, view 180, y 170 and height 30, scroll becomes -20. Moving forward, a
            // region taller than the view keeps its top visible instead: y 0 with height 300 first
            // gives -120, then is set back to 0.
            if (forward && 0 > y + scroll) {
                scroll -= y + scroll;
            }
        }
        else if (y + scroll < 0) {
            // the top of the region is above the current view.
            // scroll so the region's top mark is shown at the apex of the view
            scroll -= y + scroll;
            // Moving up, a region taller than the view keeps its bottom visible instead of its
            // top.
            if (upward && viewHeight < y + height + scroll) {
                scroll += viewHeight - (y + height + scroll); // align the bottom of the region with the view
            }
        }
        else {
            // nothing to do
            return;
        }

        // Only the target changes; animate moves displayedScroll toward it.
        scrollPosition = scroll;
    }

    /**
     * Measures children and places them one below another, or lets the grid layout do it, then
     * sets contentWidth and contentHeight. The grid path returns early.
     */
    public final void layout(int firstLineWidth, int availableWidth) {
        int maxWidth = 0;
        int maxHeight = 0;
        Item[] children;
        synchronized (this) {
            children = (Item[]) this.children.toArray(new Item[this.children.size]);
        }
        childSnapshot = children;
        if (selectionPending) {
            // Ensure index doesn't exceed largest value
            if (pendingIndex >= children.length) {
                // A pending index past the end, for example after removals, restarts the search at
                // 0.
                pendingIndex = 0;
            }
        }

        if (scroller != null) {
            // A scroll requested before layout is carried over; selecting a pending child from a
            // non-zero index also asks for one.
            boolean scrollSelected = scrollPending;

            // The following block must not be interrupted
            synchronized (this) {
                if (selectionPending) {
                    // A negative pending index cancels the pending selection.
                    if (pendingIndex >= 0) {
                        for (int i = pendingIndex; i < children.length; i++) {
                            Item child = children[i];
                            if (child.focusable != 0) {
                                // The child is measured before setSelected, which records its
                                // width, height and flags to detect changes caused by entering it.
                                child.measureHeight(firstLineWidth, availableWidth);
                                selectionPending = false;
                                scrollSelected = pendingIndex != 0;
                                // selectionPending was cleared just above; otherwise setSelected
                                // would only record the index again.
                                setSelected(i, child, 0);
                                // Override scrolling
                                scrollPending = scrollPending && scrollSelected;
                                scroller.focusIndex = i;
                                scroller.focusedItem = child;
                                break;
                            }
                        }
                    }
                    else {
                        // Set no selection
                        selectionPending = false;
                    }
                }
            }

            scroller.layoutItem(this, firstLineWidth, availableWidth);
            // The container's focusable state is taken from the grid layout.
            focusable = scroller.selectionState;
            maxWidth = scroller.contentWidth;
            maxHeight = scroller.contentHeight;

            if (scrollSelected && scrollable && selected != null) {
                // Scroll the selected item into view
                scrollIntoView(0, selected.x, selected.y, selected.width, selected.height);
            }
            return;
        }

        // With flag 0x400 set, the selected child's width is left out of the loop's maximum and
        // added back after the loop from its unlocked measurement.
        boolean shrink = (layoutFlags & 0x400) == 0x400;
        boolean hasFocus = false;
        // Extreme start values so the first child sets both bounds.
        int dmin = Integer.MAX_VALUE;
        int dmax = Integer.MIN_VALUE;
        for (int i = 0; i < children.length; i++) {
            Item child = children[i];
            int measuredWidth = child.measureWidth(availableWidth, availableWidth);
            int measuredHeight = child.height;
            if (child.focusable != 0) {
                hasFocus = true;
            }

            // Select an element if there is no focus, and we come across one that is selectable
            if (selectionPending && i >= pendingIndex && child.focusable != 0) {
                // Select an element
                selectionPending = false;
                // selectionPending is cleared first for the same reason as in the grid path.
                setSelected(i, child, 0);

                // Override scrolling
                scrollPending = scrollPending && (pendingIndex != 0);

                measuredHeight = child.measureHeight(availableWidth, availableWidth);
                measuredWidth = (shrink) ? 0 : child.width;

                if (scrollable) {
                    if (pendingIndex != 0) {
                        // Scroll the newly selected item into view
                        scrollIntoView(0, 0, maxHeight, measuredWidth, measuredHeight);
                    }
                }
            } // Scroll to the selected Item if a scroll is pending
            else if (i == selectedIndex) {
                measuredWidth = (shrink) ? 0 : measuredWidth;
                if (scrollPending) {
                    // A scroll deferred by setSelected before layout is served once here.
                    scrollIntoView(0, 0, maxHeight, measuredWidth, measuredHeight);
                    scrollPending = false;
                }
            }

            if (measuredWidth > maxWidth) {
                maxWidth = measuredWidth;
            }
            // Children stack in order: y is the sum of earlier heights plus spacing.
            child.y = maxHeight;

            // Horizontal alignment from the child's flags
            if ((child.layoutFlags & 3) == 3) {
                // The low two flag bits choose alignment: 3 centres, 2 right-aligns, anything else
                // is left. With width 240 and a child of 100, x is 70 centred or 140
                // right-aligned.
                child.x = (availableWidth - measuredWidth) / 2;
            }
            else if ((child.layoutFlags & 2) == 2) {
                child.x = availableWidth - measuredWidth;
            }
            else {
                child.x = 0;
            }

            if (child.x < dmin) {
                dmin = child.x;
            }
            if (child.x + measuredWidth > dmax) {
                dmax = child.x + measuredWidth;
            }
            // Zero-height children add no spacing: heights 20, 0 and 30 with spacing 4 give tops
            // 0, 24 and 24 and a total of 58.
            maxHeight += (measuredHeight != 0) ? measuredHeight + verticalPadding : 0;
        }

        // Set width of ItemContainer to largest Item or between elements of different widths
        if (dmax - dmin > maxWidth) {
            maxWidth = dmax - dmin;
        }

        if (!hasFocus) {
            // There's no Item which got focus in the group
            this.focusable = 0;
        }
        else {
            // 3 when at least one child can take focus, 0 otherwise.
            this.focusable = 3;

            if (selected != null) {
                // Update the crop region from the selected child
                if (selected.cropLeft != -9999) {
                    cropLeft = selected.x + selected.contentX + selected.cropLeft;
		            cropY = selected.y + selected.contentY + selected.cropY;
		            cropWidth = selected.cropWidth;
		            cropHeight = selected.cropHeight;
                }
                else {
                	cropLeft = selected.x;
                	cropY = selected.y;
                	cropWidth = selected.width;
                	cropHeight = selected.height;
                }

                // Check if ItemContainer takes all the horizontal space available and check whether the selected obj is wider..
                if (shrink) {
                    selected.laidOut = false;
                    boolean prevLocked;
                    int gap;
                    // A locked layout is unlocked just long enough to measure the full width, then
                    // locked again.
                    if (prevLocked = selected.expanded) {
                        selected.expanded = false;
                        gap = selected.measureWidth(availableWidth, availableWidth);
                        selected.laidOut = false;
                        selected.expanded = true;
                    }
                    else {
                        gap = selected.width;
                    }
                    if (gap > maxWidth) {
                        maxWidth = gap;
                    }

                    // minWidth is only applied here, when a child is selected and flag 0x400
                    // is set.
                    if (minWidth != 0 && maxWidth < minWidth) {
                        maxWidth = minWidth;
                    }
                }
            }
        }

        contentHeight = maxHeight;
        contentWidth = maxWidth;
    }

    /**
     * Paints the children offset by displayedScroll, with the selected child last.
     */
    public final void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        // When the content is taller than the view, clip everything above the group's top
        boolean setClipping = scrollable && height > viewHeight;
        int clipXOld = 0, clipYOld = 0, clipWidthOld = 0, clipHeightOld = 0;
        if (setClipping) {
            clipXOld = g.getClipX();
            clipYOld = g.getClipY();
            clipWidthOld = g.getClipWidth();
            clipHeightOld = g.getClipHeight();
            // The clip is narrowed to start at the group's top while keeping its bottom edge: clip
            // y 0 and height 320 with y 40 give 40 and 280. It is restored after painting.
            g.clipRect(clipXOld, y, clipWidthOld, clipHeightOld - (y - clipYOld));
        }

        // Apply the displayed scroll offset
        int px = leftBorder;
        // The displayed scroll, not the target, so painting follows the animation.
        y += displayedScroll;
        if (scroller != null) {
            scroller.paintItem(px, y, leftBorder, rightBorder, g);
        }
        else {
            // Render selected last, if a selection is done
            Item[] childs = childSnapshot;
            int selectionY = 0;

            int screenLeft = leftBorder;
            int screenRight = rightBorder;
            int clipY1 = g.getClipY();
            int clipY2 = g.getClipY() + g.getClipHeight();

            Item selected = this.selected;
            int selIndex = selectedIndex;
            for (int i = 0; i < childs.length; i++) {
                Item child = childs[i];
                // The selected child is skipped here and painted after the loop so it is drawn
                // over its neighbours.
                if (i == selIndex) {
                    // Painted later, after all other Items
                    selectionY = y;
                    child.measureHeight(rightBorder - px, rightBorder - leftBorder);
                }
                else if (y + child.height >= clipY1 && y < clipY2) {
                    paintChild(child, px, y, leftBorder, rightBorder, g);
                }
                y += (child.height != 0) ? child.height + verticalPadding : 0;
            }

            // Paint selected Item last, if a selection is done
            if (selected != null) {
                paintChild(selected, screenLeft, selectionY, screenLeft, screenRight, g);
            }
        }

        if (setClipping) {
            g.setClip(clipXOld, clipYOld, clipWidthOld, clipHeightOld);
        }
    }

    /**
     * Paints a child's background and border, then its content at the content offset.
     */
    private static void paintChild(Item child, int x, int y, int left, int right, Graphics g) {
        int top = y + child.marginTop;
        if (child.background != null) {
            child.background.paint(x, top, child.width, child.height - child.marginTop, g);
        }
        if (child.overlay != null) {
            child.overlay.paint(x, top, child.width - 1, child.height - child.marginTop - 1, g);
        }
        child.paint(x + child.contentX, y + child.contentY, left + child.contentX,
                right - child.paddingRight - child.thickness, g);
    }

    public String getKind() {
        return "container";
    }

    /**
     * The selected child handles keys first, then the grid layout, then this container moves its
     * selection or scrolls.
     */
    public boolean handleKeyAction(int key, int action) {
        if (children.size == 0) {
            return false;
        }

        if (selected != null) {
            Item element = selected;
            if (element.handleKeyAction(key, action)) {
                // After the child handled the key, its crop region is scrolled into view or,
                // without scrolling, adopted as this container's crop.
                if (element.cropLeft != -9999) {
                    if (scrollable) {
                        scrollTo(action, element);
                    } else {
	                    cropLeft = element.x + element.contentX + element.cropLeft;
		                cropY = element.y + element.contentY + element.cropY;
		                cropWidth = element.cropWidth;
		                cropHeight = element.cropHeight;
                    }
                }
                return true;
            }
        }


        boolean handled = false;
        if (scroller != null) {
            if (handled = scroller.hasFocusableItem(key, action)) {
                return true;
            }

            if (scrollable) {
                // Scroll ourselves
                if (action == Canvas.UP && scrollPosition < 0) {
                    // Scrolls by 30 pixels per key; upward stops at 0, downward only while content
                    // extends below the view.
                    scrollPosition += 30;
                    if (scrollPosition > 0) {
                        scrollPosition = 0;
                    }
                    handled = true;
                } else if (action == Canvas.DOWN && height + scrollPosition > viewHeight) {
                    scrollPosition -= 30;
                    handled = true;
                }
            }
            return handled;
        }

        int scroll = scrollPosition;
        // Down and right act only when not sent by the 8 or 6 number keys; up and left likewise
        // exclude 2 and 4.
        if ((action == Canvas.DOWN && key != Canvas.KEY_NUM8) || (action == Canvas.RIGHT && key != Canvas.KEY_NUM6)) {
            // The selection only moves once the selected child's bottom, and its crop region's
            // bottom when set, is inside the view; otherwise the key scrolls, and right returns
            // unhandled.
            if (selected == null || !scrollable || (scroll + selected.y + selected.height <= viewHeight && (selected.cropLeft == -9999 || scroll + selected.y + selected.contentY + selected.cropY + selected.cropHeight <= viewHeight))) {
                handled = moveSelection(true, 0);
            }
            else if (action == Canvas.RIGHT) {
                return false;
            }
            // && binds tighter than ||, so this also scrolls with no selection whenever the
            // content extends below the view.
            if (!handled && scrollable && (selected != null && scroll + selected.y + selected.height > viewHeight || scroll + height > viewHeight)) {
                // Scroll ourselves - the content extends below the view
                scroll -= 30;
                handled = true;
                scrollPosition = scroll;
            }
        }
        else if ((action == Canvas.UP && key != Canvas.KEY_NUM2) || (action == Canvas.LEFT && key != Canvas.KEY_NUM4)) {
            // Up or left moves the selection only when the selected child's top is visible.
            if (selected == null || !scrollable || (scroll + selected.y >= 0)) {
                handled = moveSelection(false, 0);
            }
            else if (action == Canvas.LEFT) {
                return false;
            }
            if (!handled && scrollable && (scroll < 0)) {
                // Scroll ourselves back towards the top
                scroll += 30;
                if (scroll > 0) {
                    scroll = 0;
                }
                scrollPosition = scroll;
                handled = true;
            }
        }
        return handled;
    }

    public final boolean handleKeyRelease(int keyCode, int gameAction) {
        if (children.size == 0) {
            return false;
        }

        // Releases go to the selected child first; otherwise base Item handling applies.
        if (selected != null) {
            Item element = selected;
            if (element.handleKeyRelease(keyCode, gameAction)) {
                if (scrollable && element.cropLeft != -9999) {
                    scrollTo(gameAction, element);
                }
                return true;
            }


        }
        return super.handleKeyRelease(keyCode, gameAction);
    }

    public final boolean handleKeyRepeat(int keyCode, int gameAction) {
        if (children.size == 0) {
            return false;
        }

        // Unlike handleKeyRelease, a repeat the selected child ignores is reported unhandled without
        // reaching Item.
        if (selected != null) {
            Item element = selected;
            if (element.handleKeyRepeat(keyCode, gameAction)) {
                if (scrollable && element.cropLeft != -9999) {
                    scrollTo(gameAction, element);
                }
                return true;
            }


        }
        return false;

    }

    /**
     * Steps from the selection over non-focusable children without wrapping; returns false without
     * a snapshot or when no other focusable child lies in that direction.
     */
    private boolean moveSelection(boolean next, int move) {
        if (childSnapshot == null) {
            return false;
        }

        Item oldSelection = selected;
        Item newSelection = null;

        int index = selectedIndex + move;
        if (index > childSnapshot.length) {
            index = childSnapshot.length - 2;
        }
        if (index < 0) {
            index = 1;
        }

        do {
            if (next) {
                if (++index >= childSnapshot.length) {
                    break;
                }
            }
            else {
                if (--index < 0) {
                    break;
                }
            }
            newSelection = (Item) childSnapshot[index];
        }
        while (newSelection.focusable == 0);

        // newSelection may be the last non-focusable child visited when the end was reached, so
        // focusability is checked again.
        if (newSelection != null && newSelection.focusable != 0 && newSelection != oldSelection) {
            setSelected(index, newSelection, next ? Canvas.DOWN : Canvas.UP);
            return true;
        }
        return false;
    }

    /**
     * Apply an allocated style to this item.
     *
     * @param style allocated Style object
     */
    public final void applyStyle(Style style) {
        applyStyleReset(style, false);
    }

    /**
     * When reset is true, background, overlay, thickness, top margin and top, left and right padding
     * are reset.
     */
    public void applyStyleReset(Style style, boolean reset) {
        super.applyStyle(style);

        // Optionally reset decorations and spacing
        if (reset) {
            background = null;
            overlay = null;
            thickness = marginTop = paddingTop = paddingLeft = paddingRight = 0;
        }

        // Recompute the reserved space from the current style
        reservedSpace = (this.style.paddingTop + this.style.gap);
        if (this.style.border != null) {
            reservedSpace += this.style.border.thickness;
        }
        if (this.style.background != null) {
            reservedSpace += this.style.background.thickness;
        }

        // If we have a grid layout, we take it over
        GridLayout gridLayout;
        // A GridLayout from the style is taken over and removed from layout, so only this
        // container drives it; its scrollable flag copies selectionPending.
        if (layout != null && layout instanceof GridLayout) {
            scroller = gridLayout = (GridLayout) layout;
            layout = null;
            gridLayout.group = this;
            gridLayout.scrollable = selectionPending;
        }
        else {
            scroller = null;
        }

        // Otherwise create one when the style asks for more than one column
        if (scroller == null) {
            Integer columns = style.getInteger(4);
            // No value, or a single column, leaves the vertical stacking in layout.
            if (columns != null) {
                if (columns.intValue() > 1) {
                    scroller = new GridLayout();
                    scroller.group = this;
                    scroller.scrollable = selectionPending;
                }
            }
        }

        if (scroller != null) {
            scroller.applyLayout(style);
        }
    }

    /**
     * Enters focus and picks a child to select; an empty container traverses as a plain Item.
     */
    public final Style traverse(Style style, int direction) {
        if (children.size == 0) {
            return super.traverse(this.style, direction);
        }
        // Check for style recalculation
        if (this.style != null) {
            style = this.style;
        }

        if (scroller != null) {
            scroller.enterFocus(style, direction);
        }
        focused = true;

        // Select an element upon focus
        int newIndex = selectedIndex;
        // Without an enabled grid, an existing selection is kept and re-entered; the first
        // focusable child is chosen only when there is none.
        if (scroller == null || !scroller.enabled) {
            if (selectedIndex == -1) {
                // Select the first one if nothing is selected
                Item[] children = getChildren();
                // pick the first focusable element from the top.
                for (int i = 0; i < children.length; i++) {
                    Item child = children[i];
                    if (child.focusable != 0) {
                        newIndex = i;
                        break;
                    }
                }

                if ((selectedIndex = newIndex) != -1) {
                    Item child = (Item) this.children.get(selectedIndex);
                    setSelected(selectedIndex, child, direction);
                    CommandCanvas canvas;
                    // The container is attached to the canvas when the chosen child has none but
                    // this container has one.
                    if (child.canvas == null && this.canvas != null && (canvas = getOwner()) != null) {
                        canvas.attachItem(this);
                    }
                }

                // Check to make sure we selected something
                return newIndex != -1 ? this.style : super.traverse(this.style, direction);
            }
        } else {
	        // With an enabled grid, UP or LEFT enters at the last focusable child, other
	        // directions at the first.
	        if (direction == Canvas.UP || direction == Canvas.LEFT) {
	        	// get the last item
	        	Item[] children = getChildren();
	        	int i = children.length;
	        	while (--i >= 0){
	        		Item child = children[i];
	        		if(child.focusable != 0){
	        			newIndex = i;
	        			break;
	        		}
	        	}
	        } else {
		        // Pick the first focusable element from the top
		        Item[] children = getChildren();
		        for (int i = 0; i < children.length; i++) {
		            Item child = children[i];
		            if (child.focusable != 0) {
		                newIndex = i;
		                break;
		            }
		        }
	        }
            if ((selectedIndex = newIndex) == -1) {
                return super.traverse(this.style, direction);
            }
        }

        // Enter the newly selected element
        Item _select = (Item) children.get(selectedIndex);
        setSelected(selectedIndex, _select, direction);
        CommandCanvas canvasx;
        if (_select.canvas == null && canvas != null && (canvasx = getOwner()) != null) {
            canvasx.attachItem(this);
        }
        return this.style;
    }

    /**
     * Passes focus loss to the selected child with the style it returned on entry; the grid layout
     * only exits focus when a new focus style is given.
     */
    public final void leave(Style newFocus) {
        // Leave as a plain item if empty or nothing is selected
        if (children.size == 0 || selectedIndex == -1) {
            super.leave(newFocus);
            return;
        }

        focused = false;
        Item element = selected;
        element.leave(selectedStyle);

        // Let the grid layout leave focus as well
        if (scroller != null && newFocus != null) {
            scroller.exitFocus(newFocus);
            laidOut = false;
        }
        focused = false;

        CommandCanvas canvasx;
        if (element.canvas == null && canvas != null && (canvasx = getOwner()) != null) {
            canvasx.detachItem(this);
        }
    }

    /**
     * Eases displayedScroll toward scrollPosition by a third of the gap plus one pixel per call,
     * and returns true while anything still animates.
     */
    public final boolean animate() {
        boolean busy = false;
        int scrollPos = scrollPosition;
        int scroll = displayedScroll;
        if (scrollPos != scroll) {

            // A gap larger than the view snaps first to one view height away: view 100, target
            // -500 and shown 0 give -400.
            if (viewHeight != -1 && Math.abs(scrollPos - scroll) > viewHeight) {
                if (scroll < scrollPos) {
                    scroll = scrollPos - viewHeight;
                }
                else {
                    scroll = scrollPos + viewHeight;
                }
            }

            int delta = (scrollPos - scroll) / 3;
            // The extra pixel keeps the scroll moving when the gap is under 3 and the division
            // yields 0. From 0 toward -90 the steps give -31, then -51.
            delta += (scrollPos > scroll) ? 1 : -1;
            int newScroll = scroll + delta;

            // Fix rounding issues: check if new Scrolling position is over-applied
            if ((delta > 0 && newScroll > scrollPos) || (delta < 0 && newScroll < scrollPos)) {
                newScroll = scrollPos;
            }

            displayedScroll = newScroll;
            busy = true;
        }


        // Animate the background too
        if (background != null) {
            busy |= background.isDirty();
        }

        // Animate the selected child
        if (selected != null) {
            busy |= selected.animate();
        }

        if (scroller != null) {
            busy |= scroller.animate();
        }
        return busy;
    }

    public final void showNotify() {
        // First we need to apply the styles to the actual item.
        if (style != null && !styleApplied) {
            applyStyle(style);
        }
        else if (style == null) {
            resolveStyle();
        }

        // Apply the children's styles and notify them
        Item[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            Item child = children[i];
            if (child.style != null && !child.styleApplied) {
                child.applyStyle(child.style);
            }
            else if (child.style == null) {
                resolveStyle();
            }
            child.showNotify();
        }
    }

    public final void hideNotify() {
        // Notify all children
        Item[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            Item child = children[i];
            child.hideNotify();
        }
    }

    /**
     * @return the current scroll position of the item group
     */
    public final int getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Jump to a scroll offset.
     *
     * @param yOffset the target scroll offset
     */
    public final void jumpScrollTo(int yOffset) {
        // Sets target and displayed scroll together, so there is no animation.
        scrollPosition = yOffset;
        displayedScroll = yOffset;
    }

    /**
     * Set the scroll offset.
     *
     * @param offset             the scroll offset
     * @param skipAnimationReset if true, only the target offset is set so the
     *                           display animates towards it
     */
    public final void setScrollOffset(int offset, boolean skipAnimationReset) {
        if (!skipAnimationReset) {
            displayedScroll = offset;
        }
        scrollPosition = offset;
    }
}
