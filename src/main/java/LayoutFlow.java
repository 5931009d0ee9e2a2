import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** 
 * Lays out items from left-to-right, with wrapping to a
 * new row.
 */
public class LayoutFlow extends GridLayout
{
	// /// Internals

	/** Contains the list of rows. */
	private ItemList rows;
	/** The current row being added. */
 	private ItemList currentRow;
	private int rowWidth;
	private int rowHeight;
	private int focusX = -1;

	private int totalHeight;

	// /// Layout
	public final void layoutItem(Item parent, int w, int h)
	{
		int i;

		// Reset
		this.group = (ItemContainer)parent;
		Item[] kids = group.getChildren();

		this.rowHeight = 0;
		this.rowWidth = 0;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.currentRow = new ItemList();
		this.rows = new ItemList();
		boolean isAllItemNonFocused = true;
		totalHeight = 0;

		// Layout each child into rows
		for(i=0;i<kids.length;i++)
		{
			Item item = kids[i];
			if (item.focusable != 0) isAllItemNonFocused = false;
			layoutItem(i, item, w, h);
		}

		// Flush the rest.
		flushRow(h, 0);

		// No focusable child: selection state 0, otherwise 3.
		if (isAllItemNonFocused)
			selectionState = 0;
		else
			selectionState = 3;
	}

	public final void layoutItem(int i, Item item, int w, int h)
	{
		// Items flagged with 0x800 are measured with the flag cleared
		int layout = item.layoutFlags;
		boolean relay = 0x800 == (layout & 0x800);
		if (relay) item.setLayout(layout ^ 0x800);
		if (scrollable && item.focusable != 0) {
			// Scroll to focus item
			moveFocus(i, item);
			scrollable = false;
		}

		// Compute size
		int iw = item.measureWidth(w,h);
		int ih = item.measureHeight(w,h);

		// Reset layout?
		if (relay) item.setLayout(layout);

		// Flush current row?
		if (0x100 == (layout & 0x100)
			|| relay
			|| ((rowWidth + hGap + iw) > h))
		{
			flushRow(h, layout);
		}

		// Add item
		this.rowWidth += iw;
		
		if (currentRow.size() == 0)
		{
			rowHeight = ih;
		}
		else
		{
			if (this.rowHeight < ih)
			{
				this.rowHeight = ih;
			}
			rowWidth += hGap;
		}
		currentRow.add(item);

		// Flush existing row?
		if (0x200 == (layout & 0x200))
		{
			flushRow(h, layout);
		}
		
	}

	/** Positions the items of the current row and starts a new row. */
	private void flushRow(int w, int layout)
	{
		// Empty row?
		if (this.currentRow.size() == 0) return;
		int excessSpace = w - ((currentRow.size() - 1) * hGap);
		int itemY = totalHeight;
		totalHeight += (rowHeight + vGap);
		int nx = 0;
		int nlp = excessSpace;

		int i = 0;
		for (i = 0; i < this.currentRow.size(); i++)
		{
			Item item = (Item) this.currentRow.get(i);
			item.y = itemY;
			item.x = nx;
			if (0x800 == (layout & 0x800))
			{
				item.measureWidth(w - nx, w - nx);
			}
			nx += item.width;
			nlp -= item.width;
		}
		
		this.currentRow.get(0);

		// Horizontal alignment
		if ((layout & 3) == 2)
		{
			// Right align: the whole remaining space is the offset
		}
		else
		if ((layout & 3) == 3)
		{
			nlp = (nlp >> 1);
		}
		else	// Left align is default
		{
			nlp = 0;
		}
		
		// Adjust positions
		for (int j = 0; j < this.currentRow.size(); j++)
		{
			Item item2 = (Item) this.currentRow.get(j);
			item2.x = nlp;
			nlp += (item2.width + hGap);

			// Vertical alignment
			if (0x2000 != (layout & 0x2000))
			{
				item2.y = itemY;
				if (0x2000 != (layout & 0x2000))
				{
					switch (layout & 0x30)
					{
						case 32 :
							item2.y += ((rowHeight - item2.height));
							break;
						case 48 :
							item2.y += ((rowHeight - item2.height) >> 1);
							break;
					}
				}
			}
		}

		// Create next row-y value
		if (this.rows.size() == 0)
		{
			this.contentHeight += this.rowHeight;
		}
		else
		{
			this.contentHeight += (vGap + rowHeight);
		}
		if (this.rowWidth > this.contentWidth)
		{
			contentWidth = this.rowWidth;
		}

		// Add row
		rows.add(currentRow);

		// Reset
		rowWidth = 0;
		rowHeight = 0;
		currentRow = new ItemList();
	}

	// /// Paint
	public final void paintItem(int x, int y, int left, int right, Graphics g)
	{
		// Save clip
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// Paint each row
		for (int rowY = 0; rowY < rows.size(); rowY++)
		{
			ItemList row = (ItemList) rows.get(rowY);
			
			// Paint each item
			for (int rowX = 0; rowX < row.size(); rowX++)
			{
				Item item = (Item) row.get(rowX);
				int itemX = x + item.x;
				int itemY = y + item.y;
				int itemLeft = Math.max(left, itemX);
				int itemRight = Math.min(right, itemX + item.width);

				paintIfVisible(item, itemX, itemY, itemLeft, itemRight, 
					clipX, clipY, clipWidth, clipHeight, g);
			}
		}
	}

	// //// Item management
	public Item findNextFocusItem(int keyCode, int action)
	{
		// Find the current item or first item
		if (rows.size() == 0) return null;
		Item[] kids = group.getChildren();
		if (focusIndex >= kids.length || focusIndex == -1) {
			for (int i = 0; i < kids.length; i++)
				if (kids[i].focusable != 0) {
					notifyFocus(i, kids[i], action);
					return kids[i];
			}
			return null;
		}
		Item currentItem = kids[focusIndex];
		
		// Locate the row and the horizontal centre of the current item
		Item focItem = null;
		int targX = 0;
		int curRow = 0;
		for (int y = 0; y < this.rows.size(); y++) {
			ItemList row = (ItemList) this.rows.get(y);
			for (int x = 0; x < row.size(); x++) {
				Item item = (Item) row.get(x);
				if (item == currentItem) {
					curRow = y;
					targX = item.x + (item.width >> 1);
					y = 10000;
					break;
				}
			}
		}
		if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {	// up
			if (focusX == -1) focusX = targX;
			for (int y = curRow; y > 0; y--)
				if ((focItem = nearestItem((ItemList) rows.get(y - 1), focusX)) != null)
					break;
		}
		else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {	// down
			if (focusX == -1) focusX = targX;
			for (int y = curRow; y < this.rows.size() - 1; y++)
				if ((focItem = nearestItem((ItemList) rows.get(y + 1), focusX)) != null)
					break;
		}
		else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {	// right
			focusX = -1;
			focItem = findNextItem(kids, true, 1, false);
		}
		else if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {	// left
			focusX = -1;
			focItem = findNextItem(kids, false, 1, false);
		}
		if (focItem != null)
		{
			for(int i=0;i<kids.length;i++)
			{
				// Select item
				if (kids[i] == focItem) {
					notifyFocus(i, focItem, action);
					return focItem;
				}
			}
			return focItem;
		}
		else if (focusIndex >= kids.length)
			for (int i = 0; i < kids.length; i++)
				if (kids[i].focusable != 0) {
					notifyFocus(i, kids[i], action);
					return kids[i];
			}
		return focItem;
	}

	private static Item nearestItem(ItemList row, int targX) {
		Item focItem = null;
		int nearDst = 60000;
		for (int x = 0; x < row.size(); x++) {
			Item item = (Item) row.get(x);
			if (item.focusable != 0) {
				int mdst = ((item.x + (item.width >> 1))) - targX;
				if (mdst < 0) mdst = -mdst;
				if (mdst < nearDst) {
					nearDst = mdst;
					focItem = item;
				}
			}
		}
		return focItem;
	}
}
