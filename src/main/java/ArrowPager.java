import javax.microedition.lcdui.Graphics;

/**
 * Shows one choice of a ChoiceGroup at a time, with a triangle on each side that is drawn only
 * when a previous or next choice exists.
 */
public final class ArrowPager extends GridLayout {
    private int arrowInset;
    private int selectedIndex;
    private CheckableItem currentItem;
    private int leftOffset;
    private int rightOffset;
    private int arrowColor;
    private Painter savedItem;

    public ArrowPager() {
        arrowInset = 10;
        enabled = false;
    }

    /**
     * While focused, the group's painter is held in savedItem and detached. The null check keeps
     * an already saved painter from being overwritten. No selection (-1) shows the first choice.
     */
    public final void layoutItem(Item item, int h, int w) {
        ItemContainer ic = (ItemContainer)item;
        if(selected && savedItem == null) {
            Painter dt;
            if((dt = ic.background) != null) {
                savedItem = dt;
                ic.background = null;
            }
        }
        int n;
        if((n = ((ChoiceGroup)ic).getSelectedIndex()) == -1) {
            n = 0;
        }
        ic.selectedIndex = n;
        int i;
        // Width reserved for both arrows together, e.g. inset 10 and hGap 2 give 24, so a width
        // of 100 leaves 76 for the item.
        int n4 = (arrowInset + hGap) << 1;
        int n3 = w - n4;
        // An empty group, or an index past the children, lays out nothing and takes no height.
        if(n < ic.size()) {
            CheckableItem marqueeItem;
            (marqueeItem = (CheckableItem)ic.getChild(n)).checkable = false;
            i = marqueeItem.measureHeight(n3, n3);
            contentWidth = marqueeItem.measureWidth(n3, n3) + n4;
            selectionState = 3;
            currentItem = marqueeItem;
            selectedIndex = n;
        }
        else {
            selectionState = 0;
            i = 0;
            if(isFullWidth()) {
                contentWidth = n4 + n3;
            }
            else {
                contentWidth = n4 + hGap;
            }
        }
        if(i > 0) {
            contentHeight = i;
        }
        else {
            contentHeight = 0;
        }
        leftOffset = 0;
        rightOffset = w - arrowInset;
    }

    public final void applyLayout(Style lg) {
        super.applyLayout(lg);
    }

    public final void paintItem(int x, int y, int w, int h, Graphics g) {
        w += arrowInset + hGap;
        h -= arrowInset + hGap;
        if(currentItem != null) {
            currentItem.paint(x + (arrowInset + hGap), y, w, h, g);
        }
        g.setColor(arrowColor);
        if(selectedIndex > 0) {
            int n4;
            if((n4 = x + leftOffset) >= h) {
                n4 = h - (arrowInset << 1);
            }
            g.fillTriangle(n4, y + contentHeight / 2, n4 + arrowInset, y, n4 + arrowInset, y + contentHeight);
        }
        if(selectedIndex < group.size() - 1) {
            int n5;
            if((n5 = x + rightOffset) >= h) {
                n5 = h;
            }
            g.fillTriangle(n5 + arrowInset, y + contentHeight / 2, n5, y, n5, y + contentHeight);
        }
    }

    /**
     * n2 of 2 steps to the previous choice and 5 to the next. The new item takes state from the
     * old one through copyFrom, and the group is updated and notified. At either end, for any
     * other n2, or with no choice selected, null is returned and nothing changes.
     */
    public final Item findNextFocusItem(int n, int n2) {
        ChoiceGroup choiceGroup;
        Item[] array = (choiceGroup = (ChoiceGroup)group).getChildren();
        if(currentItem == null) {
            if(choiceGroup.getSelectedIndex() == -1) {
                return null;
            }
            selectedIndex = choiceGroup.getSelectedIndex();
            currentItem = (CheckableItem)array[selectedIndex];
        }
        CheckableItem from = currentItem;
        CheckableItem to;
        if(n2 == 2 && selectedIndex > 0) {
            currentItem.setSelected(false);
            --selectedIndex;
            to = (CheckableItem)array[selectedIndex];
            currentItem = to;
            to.copyFrom(from);
            choiceGroup.setSelectedIndex(selectedIndex, true);
            choiceGroup.notifyStateChanged();
            return currentItem;
        }
        if(n2 == 5 && selectedIndex < array.length - 1) {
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
            group.background = savedItem;
            savedItem = null;
        }
        super.exitFocus(lg);
    }

    /**
     * The group's painter is detached while focused; exitFocus puts it back.
     */
    public final void enterFocus(Style lg, int n) {
        Painter current;
        if((current = group.background) != null) {
            savedItem = current;
            group.background = null;
        }
        super.enterFocus(lg, n);
    }

    public final boolean acceptsItem(Item item) {
        return item instanceof ChoiceGroup;
    }
}
