/*
 * Arranges the children of an ItemContainer either as a vertical stack or as a grid of columns,
 * paints them, and moves keyboard focus between them. applyLayout reads the column count and
 * column-width rule from a Style into layoutMode, columns and columnWidths. layoutItem then
 * measures each child, stores its position and the row heights, and sets contentWidth and
 * contentHeight. paintItem and paintItems walk the children in the same order, read the
 * columnWidths and rowHeights that layoutItem left, and draw the focused item last. Focus
 * navigation uses focusIndex, focusedItem and the group saved by layoutItem, so layoutItem must
 * run before painting or navigating.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out an ItemContainer's children in one column or a grid; hGap serves as the gap
 * between columns and vGap as the gap between rows.
 */
public class GridLayout 
        extends ListItemLayout
{

    public boolean enabled = true;
	
	/**
	 * Set by layoutItem to 3 when any child has a non-zero focusable, and to 0 otherwise.
	 */
	public int selectionState;
	/**
	 * Read but not set here: paintItems draws it after all other children, and the stacked layout
	 * with flag 0x400 measures it on its own.
	 */
	public Item focusedItem;
    /**
     * Saved by layoutItem; paintItem and every focus method read the children from it, so they
     * need layoutItem to have run first.
     */
    public ItemContainer group;
    public int columns;
    /**
     * One width per column. layoutItem builds it in modes 1 and 2, and applyLayout parses it in
     * mode 3; paintItems reads it for each cell's x and right border.
     */
    public int[] columnWidths;
    /**
     * Height of each row as measured by layoutItem; paintItems moves y down by these plus vGap.
     */
    public int[] rowHeights;
    public int rowCount;
	
    /** 0 = single column, 1 = equal column widths, 2 = column widths from the content, 3 = given column widths */
    public int layoutMode = 0;
    /**
     * Index of the focused child in the group, or -1 when none; findFocusCandidate and
     * findNextItem step from it.
     */
    public int focusIndex = -1;
    public boolean scrollable;


	/**
	 * Tests bit 0x800 of flags. When it is set, equal mode keeps the evenly split widths instead
	 * of shrinking every column to the widest child.
	 */
	public final boolean isFullWidth() {
		boolean full;
        if ( (this.flags & 0x800) == 0x800 ) {
            full = true;
        } else {
            full = false;
        }
        return full;
	}
    
    /**
     * In a grid, each child is measured against its column width and placed row by row. Mode 2 may
     * then measure some children again in a second pass when the widest cells overflow.
     */
    public void layoutItem(Item content, int firstLineWidth, int availWidth) {
        ItemContainer container = (ItemContainer) content;
        this.group = container;
        Item[] children = container.getChildren();
        // With layoutMode 0 or a single child, the stacked layout after this block runs instead.
        if ( this.layoutMode != 0 && children.length > 1 ) {
            boolean columnsHaveDefaultWidth = ( this.layoutMode == 2 );
            int widthForEachColumn;
            // Mode 3 keeps the widths parsed by applyLayout, whose count equals columns.
            if (this.layoutMode != 3) {
               // the columns simply get as much width as possible:
                if ( columnsHaveDefaultWidth ) {
                    // Mode 2 measures every child against all the width left after the gaps, so
                    // each child reports its natural width; the real widths are chosen after the
                    // loop.
                    widthForEachColumn = availWidth - ((this.columns-1) * this.hGap);
                } else {
                    int remainingWidth = availWidth - ((this.columns-1) * this.hGap);
                    // Equal split, truncated: 240 wide with 3 columns and hGap 5 leaves 230, which
                    // gives 76 per column.
                    widthForEachColumn = remainingWidth / this.columns;
                }
                this.columnWidths = new int[this.columns];
                for (int i = 0; i < this.columns; i++)
                {
                    this.columnWidths[i] = widthForEachColumn;
                }
            }
            // initialize row heights:
            this.rowCount = (children.length / this.columns) + (children.length % 2);
            this.rowHeights = new int[this.rowCount];
            boolean anyChildIsFocusable = false;
            int maxFittingRowHeight = 0;
            int columnIndex = 0;
            int rowIndex = 0;
            int horizontalPosition = 0;
            int verticalPosition = 0;
            int[] highestCellInColumn = null;
            // Holds, for each column, the largest measured width among its children.
            if ( columnsHaveDefaultWidth ) {
                highestCellInColumn = new int[this.columns]; 
            }
            int lastColumnBaseWidth = 0; // widest child, used for equal column widths
            for (int i = 0; i < children.length; i++) {
                Item child = children[ i ];
                if ( child.focusable != 0 ) {
                    anyChildIsFocusable = true;
                }
                int childContentWidth = this.columnWidths[columnIndex];
                // reset the initialization so that the item can be shrinked if necessary
                if ( child.laidOut && child.width > childContentWidth ) {
                    child.laidOut = false;
                }
                // Both limits are the cell width, so each child is fitted to its column.
                int childBaseWidth = child.measureWidth( childContentWidth, childContentWidth );
                int childHeight = child.measureHeight( childContentWidth, childContentWidth );
                if (childHeight > maxFittingRowHeight) {
                    maxFittingRowHeight = childHeight;
                }
                if ( columnsHaveDefaultWidth && childBaseWidth > highestCellInColumn[ columnIndex ]) {
                    highestCellInColumn[ columnIndex ] = childBaseWidth;
                }
                if (childBaseWidth > lastColumnBaseWidth)
                {
                    lastColumnBaseWidth = childBaseWidth;
                }
                columnIndex++;
                // set child layout position:
                child.y = verticalPosition;
                child.x = horizontalPosition;
                // No gap is added here; paintItems recomputes x with the gaps.
                horizontalPosition += childContentWidth;
                // A row is complete: its tallest child is recorded, y moves down by that height
                // plus vGap, and the next row starts at x 0.
                if (columnIndex == this.columns) {
                    columnIndex = 0;
                    horizontalPosition = 0;
                    this.rowHeights[ rowIndex ] = maxFittingRowHeight;
                    verticalPosition += maxFittingRowHeight + this.vGap;
                    maxFittingRowHeight = 0;
                    rowIndex++;
                }
            }
            if (anyChildIsFocusable) {
                this.selectionState = 3;
            } else {
                this.selectionState = 0;
            }
            // A partly filled last row has not been added yet, so its height is added here without
            // a trailing gap.
            if ( columnIndex != 0 ) {
                verticalPosition += maxFittingRowHeight;
            }
            
            if ( columnsHaveDefaultWidth ) {
                int combinedRowHeight;
                // Second stage of mode 2: each column whose widest child fits an equal share keeps
                // that width, and the other columns share whatever width is left.
                int availableWidth = availWidth - ((this.columns-1) * this.hGap);
                int maxWidthForEachColumn = availableWidth / this.columns;
                int combinedWidthOfSmallerCells = 0;
                // check if all columns fit into the available width:
                int fittingColumns = this.columns;
                int fittingWithOfColumns = 0;
                for (int i = 0; i < highestCellInColumn.length; i++)
                {
                    int width = highestCellInColumn[i];
                    if ( width <= maxWidthForEachColumn ) {
                        combinedWidthOfSmallerCells += width;
                        fittingColumns--;
                    }
                    fittingWithOfColumns += width;
                }
                // If the natural widths fit together, they are used unchanged.
                if (fittingWithOfColumns <= availableWidth) {
                    this.columnWidths = highestCellInColumn;
                } else {
                    // Example: 230 available, a share of 76, and widest cells of 50, 120 and 100
                    // that sum to 270. Only column 0 fits, so 180 remains, and columns 1 and 2 get
                    // at most 90 each. fittingColumns is never 0 here, because if every column
                    // fitted its share the sum could not exceed availableWidth.
                    int availableWidthForBiggerCells = availableWidth - combinedWidthOfSmallerCells;
                    int maxWidthForBigCells = availableWidthForBiggerCells / fittingColumns;
                    int[] realCellWidths = new int[ this.columns ];
                    verticalPosition = 0;
                    combinedRowHeight = 0;
                    columnIndex = 0;
                    rowIndex = 0;
                    for (int i = 0; i < children.length; i++) {
                        Item child = children[ i ];
                        // Starts from the size measured in the first pass; only children wider
                        // than the cap are measured again.
                        int childContentWidth = child.width;
                        int childHeight = child.height;
                        // check if the width is good enough:
                        if ( highestCellInColumn[columnIndex] <= maxWidthForEachColumn ){
                            realCellWidths[ columnIndex ] = highestCellInColumn[columnIndex];
                        } else {
                            if ( childContentWidth > maxWidthForBigCells ) {
                                // As in the first pass, laidOut is cleared before the child is
                                // measured against the narrower cap.
                                child.laidOut = false;
                                childContentWidth = child.measureWidth( maxWidthForBigCells, maxWidthForBigCells );
                                childHeight = child.measureHeight( maxWidthForBigCells, maxWidthForBigCells );
                            }
                            // A capped column takes the width of its widest measured child, which
                            // can be below the cap.
                            if (childContentWidth > realCellWidths[ columnIndex ]) {
                                realCellWidths[ columnIndex ] = childContentWidth;
                            }
                        }
                        if ( childHeight > combinedRowHeight) {
                            combinedRowHeight = childHeight;
                        }
                        columnIndex++;
                        // set child layout position:
                        child.y = verticalPosition;
                        if (columnIndex == this.columns) {
                            columnIndex = 0;
                            // Row heights are recorded again because children measured again can
                            // be taller.
                            this.rowHeights[ rowIndex ] = combinedRowHeight;
                            verticalPosition += combinedRowHeight + this.vGap;
                            combinedRowHeight = 0;
                            rowIndex++;
                        }
                    }
                    this.columnWidths = realCellWidths;
                    if ( columnIndex != 0 ) {
                        verticalPosition += combinedRowHeight;
                    }
                }
                
                
            } else if ( !isFullWidth() && this.layoutMode == 1 ) {
                // Equal mode without flag 0x800: every column takes the width of the widest child
                // in the whole grid, so a widest child of 60 with 3 columns gives 60, 60 and 60.
                for (int i = 0; i < this.columnWidths.length; i++)
                {
                    this.columnWidths[ i ] = lastColumnBaseWidth;
                }
            }
            int totalWidth = 0;
            for ( int i = 0; i < this.columnWidths.length; i++ )
            {
            	// A gap is counted after every column, and the last one taken off below: widths 76,
            	// 76, 76 with gap 5 give 238.
            	totalWidth += this.columnWidths[i] + this.hGap;
            }
            contentWidth = totalWidth - this.hGap;
            // This includes the vGap added after each completed row.
            contentHeight = verticalPosition;
            return;
        }
        // Stacked layout: every child sits at x 0, one under the other with vGap between, and the
        // width is that of the widest child.
        boolean anyChildIsFocusable = false;
        // With layout flag 0x400, the child at focusIndex is left out of the widest-child check,
        // and focusedItem is measured on its own below.
        boolean isIgnoringFocusedChild = (container.layoutFlags & 0x400) == 0x400;
        int maxChildWidth = 0;
        int boxHeight = 0;
        for (int i = 0; i < children.length; i++) {
            Item child = children[i];
        	// Measured with the caller's first-line and available widths, not with a column width.
        	int childWidth = child.measureWidth( firstLineWidth, availWidth );
        	int childHeight = child.measureHeight( firstLineWidth, availWidth );
            if ( child.focusable != 0 ) {
                anyChildIsFocusable = true;
            }
            if (isIgnoringFocusedChild && i == this.focusIndex) {
                childWidth = 0;
            }
            if (childWidth > maxChildWidth) {
                maxChildWidth = childWidth;
            }
            // set child layout position:
            child.y = boxHeight;
            child.x = 0;
            // boxHeight, and so contentHeight, ends with a vGap after the last child.
            boxHeight += childHeight + this.vGap;
        }
        if (anyChildIsFocusable) {
        	this.selectionState = 3;
        	if (isIgnoringFocusedChild && this.focusedItem != null) {
        		// check if the focused child is wider than the others:
        		Item item = this.focusedItem;
        		// expanded is off only while measuring the natural width; it is restored and
        		// laidOut cleared again so the next measure uses the maximum width.
        		item.laidOut = false;
        		int focusedItemWidth;
        		boolean focusedItemUseMaxWidth = item.expanded; 
        		if ( focusedItemUseMaxWidth ) {
        		    item.expanded = false;
        		    focusedItemWidth = item.measureWidth( availWidth, availWidth );
            		item.laidOut = false;
            		item.expanded = true;
        		} else {
        		    // When the item is not expanded, its current width is used without measuring
        		    // again.
        		    focusedItemWidth = item.width;
        		}
        		if (focusedItemWidth > maxChildWidth) {
        			maxChildWidth = focusedItemWidth;
        		}
        	}
        } else {
        	this.selectionState = 0;
        }
		this.contentHeight = boxHeight;
		this.contentWidth = maxChildWidth;
    }

    
    /**
     * Paints the children of the group saved by layoutItem, limited to the current clip rectangle
     * of g.
     */
    public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        Item[] items = this.group.getChildren();
        paintItems(items, x, y, leftBorder, rightBorder, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g );
    }
    

    /**
     * Children are painted in order, at x and y computed from the layout. The focused child is
     * skipped in the loop and drawn at the end, at its recorded position.
     */
    public final void paintItems(Item[] items, int x, int y, int leftBorder, int rightBorder, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g )
    {
        // Defaults for the focused item: in stacked mode it uses the caller's x and right border.
        int focusX = x;
        int focusY = 0;
        int focusRightBorder = rightBorder;
        // paint columns:
        if (this.layoutMode == 0 || items.length == 1 ) {
            for (int i = 0; i < items.length; i++) {
                Item child = items[i];
                if ( i != this.focusIndex ) {
                    paintIfVisible(child, x, y, leftBorder, rightBorder, clipX, clipY, clipWidth, clipHeight, g);
                } else {
                    focusY = y;
                    // the focused item is painted last, here only its height is updated
                    child.measureHeight( rightBorder - x, rightBorder - leftBorder );
                }
                // Moves down by the child's current height, not by a stored row height.
                y += child.height + this.vGap;
            }
        } else {
            int columnIndex = 0;
            int rowIndex = 0;
            // Each cell's x is leftBorder plus the widths and hGaps of the columns before it:
            // widths of 76 with hGap 5 give 0, 81 and 162 from leftBorder.
            int startX = leftBorder;
            int cellWidth;
            for (int i = 0; i < items.length; i++) {
                Item child = items[i];
                cellWidth = this.columnWidths[ columnIndex ];
                // x is rewritten here with the column gaps included, replacing the value
                // from layoutItem.
                child.x = (startX - leftBorder);
                if ( i != this.focusIndex ) {
                    // The cell's own left and right edges are passed as the borders, so each child
                    // is bounded by its column.
                    paintIfVisible(child, startX, y, startX, startX + cellWidth, clipX, clipY, clipWidth, clipHeight, g);
                } else {
                    focusY = y;
                    focusX = startX;
                    focusRightBorder = startX + cellWidth;
                }
                startX += cellWidth + this.hGap;
                columnIndex++;
                if (columnIndex == this.columns) {
                    columnIndex = 0;
                    // Rows move down by the heights that layoutItem stored, so rowHeights must
                    // hold an entry for every full row.
                    y += this.rowHeights[ rowIndex ] + this.vGap;
                    startX = leftBorder;
                    rowIndex++;
                }
            }
            
        }
        // now paint the focused item as the last element
        // so it covers all other items that might be overlapping it:
        if ( this.focusedItem != null ) {
            // If no child matched focusIndex, focusY stays 0 and focusX stays at x.
            paintIfVisible(this.focusedItem, focusX, focusY, focusX, focusRightBorder, clipX, clipY, clipWidth, clipHeight, g);
        }
    }

    /**
     * Paints only when the child's rectangle overlaps the clip rectangle. The bounds are strict,
     * so a child that only touches a clip edge is skipped: with a clip from y 0 to 100, a child at
     * y 100 is skipped and one at y 99 is painted.
     */
    public static void paintIfVisible(Item child, int x, int y, int leftBorder, int rightBorder, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
        if(      y                    < clipY     + clipHeight 
              && y + child.height > clipY
              && x                    < clipX     + clipWidth   
              && x + child.width  > clipX
            ) 
        {
            child.paint(x, y, leftBorder, rightBorder, g);
        }
    }

    /**
     * RIGHT and DOWN search forward, and LEFT and UP search backward. When the key code is the
     * matching number key (6, 8, 4 or 2), both conditions fail and null is returned. A child found
     * here also receives focus through findFocusCandidate.
     */
    public Item findNextFocusItem(int keyCode, int gameAction) {
        Item[] children = this.group.getChildren();

        if ((gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) 
            || (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) )
        {
            if ( gameAction == Canvas.DOWN && this.layoutMode != 0 ) {
                // In a grid, DOWN jumps a whole row: columns - 1 here plus the single step in
                // findFocusCandidate, so with 3 columns focus moves from index 1 to 4.
                return findFocusCandidate(true, this.columns - 1, children);
            }
            return findFocusCandidate(true, 0, children);
        }
        if ((gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) 
            || (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) ) 
        {
            if ( gameAction == Canvas.UP && this.layoutMode != 0 ) {
                // UP mirrors DOWN: with 3 columns, index 4 moves to 1.
                return findFocusCandidate(false, - (this.columns - 1), children);
            }
            return findFocusCandidate(false, 0, children);
        }
        return null;
    }
    
    
    /**
     * Moves focus to the found child only when it differs from focusedItem; otherwise it returns
     * null.
     */
    public final Item findFocusCandidate(boolean forward, int increment, Item[] children) 
    {
        int childIndex = this.focusIndex + increment;
        if (increment != 0) {
            if (forward) {
                // A forward jump past the end wraps by modulo: with 9 children and 3 columns,
                // index 7 plus 2 gives 0, and the step then lands on 1.
                childIndex = childIndex % children.length;
            } else {
                if (childIndex < 0)
                {
                    // A backward jump before the start wraps from the end: with 9 children, index
                    // 1 minus 2 gives 8, and the step then lands on 7.
                    childIndex = children.length + childIndex;
                }
            }
        }
        Item child = null;
        // Steps one item at a time, skipping items whose focusable is 0, and stops at either
        // end without wrapping.
        while (true) {
            if (forward) {
                if (++childIndex >= children.length) {
                    child = null;
                    break;
                }
            } else {
                if (--childIndex < 0) {
                    child = null;
                    break;
                }
            }
            child = children[childIndex];
            if (child.focusable != 0) {
                break;
            }
        }
        if (child != null && child.focusable != 0 && child != this.focusedItem) {
            moveFocus(childIndex, child);
            return child;
        } 
        return null;
    }
    
    
    
    /**
     * The direction is DOWN for a higher index, UP for a lower one and 0 for the same one, and it
     * is passed on to the group's setSelected.
     */
    public final void moveFocus(int index, Item item) {
        int direction = 0;
        if (this.focusIndex < index ) {
            direction = Canvas.DOWN;
        } else if (this.focusIndex == index) {
            direction = 0;
        } else {
            direction = Canvas.UP;
        }
        notifyFocus(index, item, direction);
    }
    
    public final void notifyFocus(int index, Item item, int direction) {
        this.group.setSelected(index, item, direction);
    }
    
    /**
     * Marks the layout selected and applies the given style again, so a focused style can change
     * the columns and widths; exitFocus applies the normal style the same way.
     */
    public void enterFocus( Style focStyle, int index ) {
        this.selected = true;
        this.applyLayout( focStyle );
    }
    public void exitFocus( Style style ) {
        this.selected = false;
        this.applyLayout( style );
    }
 
    /**
     * Style key 4 gives the column count and turns on mode 2; key 5 refines it. The value equal
     * gives mode 1, normal keeps mode 2, and a comma list with exactly one entry per column gives
     * mode 3 with those widths, so 3 columns with 60,80,90 gives widths 60, 80 and 90. A list of
     * another length keeps mode 2, and a non-numeric entry makes Integer.parseInt throw
     * NumberFormatException. Without key 4, the mode and columns stay as they were.
     */
    public void applyLayout( Style style ) {
        super.applyLayout(style);
        Integer columnsInt = style.getInteger( 4 );
        if ( columnsInt != null ) {
            this.columns = columnsInt.intValue();
            this.layoutMode = 2;
            String columnsValue = style.getString( 5 );
            if ( columnsValue != null ) {
                if ( "equal".equals( columnsValue ) ) {
                    this.layoutMode = 1;
                } else if ( "normal".equals( columnsValue ) ) {
                    // keeps the column widths from the content
                } else {
                    String[] numbers = StringUtils.split( columnsValue, ',' );
                    // initialize column widths:
                    if ( numbers.length != this.columns ) {
                        this.layoutMode = 2;
                    } else {
                        this.layoutMode = 3;
                        this.columnWidths = new int[this.columns];
                        for (int i = 0; i < numbers.length; i++)
                        {
                            this.columnWidths[ i ] = Integer.parseInt( numbers[ i ] );
                        }
                        this.layoutMode = 3;
                    }
                }
            }
        }
    }
    /**
     * Finds the next focusable item in the given direction and stores its index as the focus index. 
     * 
     * @param items the items
     * @param forward true when the next item is searched in the forward direction, false when it is searched in the backward direction
     * @param increment the number of positions to move, typically 1
     * @param isLooping true when the search should begin from the other end again after no item was found yet
     * @return the next item or null
     */
    public final Item findNextItem( Item[] items, boolean forward, int increment, boolean isLooping ) {
        // Stores the index of the first item with a non-zero focusable; focusIndex is
        // unchanged when null is returned.
        boolean hasNext = true;
        // Starting from -1, searching forward with increment 1 checks item 0 first.
        int index = this.focusIndex;
        Item item;
        while (true) {
            if (forward) {
                index += increment;
                if (index >= items.length) {
                    // A jump that overshoots is clamped to the last item, and the scan then
                    // continues one step at a time: with 5 items, index 2 and increment 3 land on
                    // 4.
                    if (increment > 1) {
                        increment = 1;
                        index = items.length - 1;
                    } else if (isLooping) {
                        // Looping wraps once to the start; reaching the end again returns null.
                        index = 0;
                        increment = 1;
                        isLooping = false;
                    } else { // not looping
                        hasNext = false;
                    }
                }
            } else {
                index -= increment;
                if (index < 0) {
                    if (increment > 1) {
                        increment = 1;
                        index = 0;
                    } else if (isLooping){
                        index = items.length - 1;
                        increment = 1;
                        isLooping = false;
                    } else { // not looping
                        hasNext = false;
                    }
                }
            }
            if ( !hasNext ) {
                return null;
            }
            item = items[ index ];
            if ( item.focusable != 0 ) {
                this.focusIndex = index;
                return item;
            }
        }
    }

    public boolean animate() {
        return false;
    }

    /**
     * Not a pure query: findNextFocusItem moves the focus when it finds a candidate.
     */
    public final boolean hasFocusableItem(int keyCode, int gameAction) {
        Item item = findNextFocusItem(keyCode, gameAction);
        if (item != null) {
            return true;
        }
        return false;
    }

    /**
     * layoutItem casts its content to ItemContainer, so only containers are accepted.
     */
    public boolean acceptsItem(Item item) {
        return item instanceof ItemContainer;
    }

}
