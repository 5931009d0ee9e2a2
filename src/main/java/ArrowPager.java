/*
 * Lays out and paints a ChoiceGroup as a single visible choice with an arrow triangle on each
 * side, and moves the selection with LEFT and RIGHT. layoutItem picks the child at the group's
 * selected index and measures it in the width left after reserving room for both arrows. It
 * records that child in currentItem and selectedIndex, which paintItem and findNextFocusItem then
 * read and update. While the group is focused or selected, its background painter is held in
 * savedItem and taken off the group, and exitFocus puts it back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one choice of a ChoiceGroup at a time, with a triangle on each side that is drawn only
 * when a previous or next choice exists.
 */
public final class ArrowPager extends GridLayout {
    /**
     * Horizontal size of each arrow triangle, set to 10 by the constructor; together with hGap it
     * decides how much width layoutItem reserves.
     */
    private int arrowInset;
    /**
     * Index of the choice shown; paintItem draws the left arrow only above 0 and the right arrow
     * only below the last index.
     */
    private int selectedIndex;
    /**
     * Child being displayed; null until layoutItem finds an in-range index or findNextFocusItem
     * adopts the group's selection.
     */
    private CheckableItem currentItem;
    /**
     * Arrow x positions relative to the item's x, both set at the end of layoutItem.
     */
    private int leftOffset;
    private int rightOffset;
    private int arrowColor;
    /**
     * Background painter taken off the group so exitFocus can restore it; null when nothing is
     * held.
     */
    private Painter savedItem;

    public ArrowPager() {
        arrowInset = 10;
        enabled = false;
    }

    public final void layoutItem(Item item, int firstLineWidth, int availWidth) {
        ItemContainer ic = (ItemContainer)item;
        // The null check on savedItem keeps a painter already held from being replaced.
        if(selected && savedItem == null) {
            Painter dt;
            if((dt = ic.background) != null) {
                savedItem = dt;
                ic.background = null;
            }
        }
        int index;
        // No selection (-1) falls back to the first choice.
        if((index = ((ChoiceGroup)ic).getSelectedIndex()) == -1) {
            index = 0;
        }
        ic.selectedIndex = index;
        int i;
        // Width reserved for both arrows together, e.g. inset 10 and hGap 2 give 24, so a width
        // of 100 leaves 76 for the item.
        int arrowsWidth = (arrowInset + hGap) << 1;
        int itemWidth = availWidth - arrowsWidth;
        // An index past the end, for instance 0 in an empty group, leaves currentItem unchanged
        // and gives a content height of 0.
        if(index < ic.size()) {
            CheckableItem marqueeItem;
            (marqueeItem = (CheckableItem)ic.getChild(index)).checkable = false;
            i = marqueeItem.measureHeight(itemWidth, itemWidth);
            contentWidth = marqueeItem.measureWidth(itemWidth, itemWidth) + arrowsWidth;
            selectionState = 3;
            currentItem = marqueeItem;
            selectedIndex = index;
        }
        else {
            selectionState = 0;
            i = 0;
            // With no choice to show, a full-width layout still claims the whole width, otherwise
            // only the arrows and one gap.
            if(isFullWidth()) {
                contentWidth = arrowsWidth + itemWidth;
            }
            else {
                contentWidth = arrowsWidth + hGap;
            }
        }
        if(i > 0) {
            contentHeight = i;
        }
        else {
            contentHeight = 0;
        }
        leftOffset = 0;
        // The right arrow starts arrowInset before the right edge, e.g. availWidth 100 and inset
        // 10 give rightOffset 90 and a triangle spanning 90 to 100.
        rightOffset = availWidth - arrowInset;
    }

    public final void applyLayout(Style lg) {
        super.applyLayout(lg);
    }

    public final void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        // The borders shrink by the same amount reserved in layoutItem, so the child paints
        // between the arrows.
        leftBorder += arrowInset + hGap;
        rightBorder -= arrowInset + hGap;
        if(currentItem != null) {
            currentItem.paint(x + (arrowInset + hGap), y, leftBorder, rightBorder, g);
        }
        g.setColor(arrowColor);
        if(selectedIndex > 0) {
            int leftArrowX;
            // If the left arrow would start at or past the narrowed right border, it is pulled
            // back two insets from that border.
            if((leftArrowX = x + leftOffset) >= rightBorder) {
                leftArrowX = rightBorder - (arrowInset << 1);
            }
            // Apex at the left at mid-height and base on the triangle's right side, so it points
            // left across the full content height.
            g.fillTriangle(leftArrowX, y + contentHeight / 2, leftArrowX + arrowInset, y, leftArrowX + arrowInset, y + contentHeight);
        }
        if(selectedIndex < group.size() - 1) {
            int rightArrowX;
            if((rightArrowX = x + rightOffset) >= rightBorder) {
                rightArrowX = rightBorder;
            }
            // Mirror of the left arrow: base at rightArrowX and apex arrowInset to its right.
            g.fillTriangle(rightArrowX + arrowInset, y + contentHeight / 2, rightArrowX, y, rightArrowX, y + contentHeight);
        }
    }

    /**
     * LEFT steps to the previous choice and RIGHT to the next. The new item takes state from the
     * old one through copyFrom, and the group is updated and notified. At either end, for any
     * other game action, or with no choice selected, null is returned and nothing changes.
     */
    public final Item findNextFocusItem(int keyCode, int gameAction) {
        ChoiceGroup choiceGroup;
        Item[] array = (choiceGroup = (ChoiceGroup)group).getChildren();
        // Navigation can come before any layout; then the group's current selection is adopted,
        // and with none there is nothing to move.
        if(currentItem == null) {
            if(choiceGroup.getSelectedIndex() == -1) {
                return null;
            }
            selectedIndex = choiceGroup.getSelectedIndex();
            currentItem = (CheckableItem)array[selectedIndex];
        }
        // The old item is kept so copyFrom can take state from it after currentItem moves on.
        CheckableItem from = currentItem;
        CheckableItem to;
        if(gameAction == Canvas.LEFT && selectedIndex > 0) {
            // The old choice is deselected before the group selects the new index and notifies
            // listeners.
            currentItem.setSelected(false);
            --selectedIndex;
            to = (CheckableItem)array[selectedIndex];
            currentItem = to;
            to.copyFrom(from);
            choiceGroup.setSelectedIndex(selectedIndex, true);
            choiceGroup.notifyStateChanged();
            return currentItem;
        }
        if(gameAction == Canvas.RIGHT && selectedIndex < array.length - 1) {
            currentItem.setSelected(false);
            ++selectedIndex;
            to = (CheckableItem)array[selectedIndex];
            currentItem = to;
            to.copyFrom(from);
            choiceGroup.setSelectedIndex(selectedIndex, true);
            choiceGroup.notifyStateChanged();
            return currentItem;
        }
        return null;
    }

    public final void exitFocus(Style lg) {
        if(savedItem != null) {
            // Restores the painter held since enterFocus or layoutItem and clears the hold, so it
            // is put back only once.
            group.background = savedItem;
            savedItem = null;
        }
        super.exitFocus(lg);
    }

    public final void enterFocus(Style lg, int n) {
        Painter current;
        // Only a non-null background is held; otherwise any painter held earlier stays.
        if((current = group.background) != null) {
            savedItem = current;
            group.background = null;
        }
        super.enterFocus(lg, n);
    }

    public final boolean acceptsItem(Item item) {
        // Only ChoiceGroup items are accepted, the type that layoutItem and findNextFocusItem cast
        // to.
        return item instanceof ChoiceGroup;
    }
}
