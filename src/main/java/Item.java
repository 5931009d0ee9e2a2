import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base class of every item painted on a CommandCanvas. Sizes come from relayout: the subclass's
 * layout sets contentWidth and contentHeight, and paddings, top margin and border thickness are
 * added around them to give width and height.
 */
public class Item {
    /** Position inside the parent. */
    public int x;
    public int y;
    /** Outer size, set by relayout. */
    public int width;
    public int height;
    /** Content size, set by layout. */
    public int contentWidth;
    public int contentHeight;
    /** Offset of the content inside the item. */
    public int contentX;
    public int contentY;
    /** Region a container scrolls into view; cropLeft -9999 means none. */
    public int cropLeft = -9999;
    public int cropY;
    public int cropWidth;
    public int cropHeight;

    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingRight;
    public int marginTop;
    /** Border thickness. */
    public int thickness;
    /** Horizontal gap, from the style's horizontalGap. */
    public int horizontalPadding;
    /** Gap between lines or children, from the style's verticalGap. */
    public int verticalPadding;
    public int minWidth;
    public int minHeight;
    public int preferredWidth;
    public int preferredHeight;

    /** MIDP LAYOUT_* bits; centered, rightAligned and expanded are derived by setLayout. */
    public int layoutFlags;
    public boolean centered;
    public boolean rightAligned;
    /** Takes the whole available width; switched off to measure the natural width. */
    public boolean expanded;
    /** Appearance mode: 0 plain, 1 link, 2 button, 3 interactive. Non-zero means focusable. */
    public int focusable;

    /** True while the layout is valid. */
    public boolean laidOut;
    public boolean focused;
    public boolean shown;
    public boolean styleApplied;

    public Item parent;
    public CommandCanvas canvas;
    public Style style;
    public Painter background;
    public Drawable overlay;
    /** The item's view; a container takes over a GridLayout. */
    public ListItemLayout layout;
    public String label;

    /** Commands of this item, offered by the canvas while it is selected. */
    public ItemList commands;
    public CommandHandler commandHandler;
    /** Fired on FIRE. */
    public Command itemDefaultCommand;

    public Item() {
    }

    /**
     * @param label          the label
     * @param layoutFlags    MIDP layout bits
     * @param appearanceMode stored in focusable
     * @param style          applied on the first showNotify or relayout
     */
    public Item(String label, int layoutFlags, int appearanceMode, Style style) {
        this.label = label;
        setLayout(layoutFlags);
        this.focusable = appearanceMode;
        this.style = style;
    }

    /**
     * Sets contentWidth and contentHeight. The default is the minimum size.
     */
    public void layout(int firstLineWidth, int availWidth) {
        contentWidth = minWidth;
        contentHeight = minHeight;
    }

    /**
     * Paints the content; the default paints nothing.
     */
    public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
    }

    /**
     * Applies a pending style, lays out the content and derives the outer size. An expanded item
     * takes the whole available width.
     */
    public void relayout(int firstLineWidth, int availWidth) {
        if (style != null && !styleApplied) {
            applyStyle(style);
        }
        int border = paddingLeft + paddingRight + (thickness << 1);
        layout(firstLineWidth - border, availWidth - border);
        contentX = paddingLeft + thickness;
        contentY = marginTop + paddingTop + thickness;
        width = contentWidth + border;
        if (expanded && availWidth > width) {
            width = availWidth;
        }
        height = contentY + contentHeight + paddingBottom + thickness;
        laidOut = true;
    }

    public int measureWidth(int firstLineWidth, int availWidth) {
        if (!laidOut) {
            relayout(firstLineWidth, availWidth);
        }
        return width;
    }

    public int measureHeight(int firstLineWidth, int availWidth) {
        if (!laidOut) {
            relayout(firstLineWidth, availWidth);
        }
        return height;
    }

    public void invalidateLayout() {
        if (laidOut) {
            laidOut = false;
            repaint();
        }
    }

    /**
     * Style fields are read as CommandCanvas.applySettings and ListItemLayout.applyLayout read
     * them: paddingHorizontal is both the left and the right padding.
     */
    public void applyStyle(Style style) {
        this.style = style;
        background = style.background;
        overlay = style.border;
        paddingTop = style.paddingTop;
        paddingBottom = style.paddingBottom;
        paddingLeft = paddingRight = style.paddingHorizontal;
        marginTop = style.marginTop;
        thickness = (overlay != null) ? overlay.thickness : 0;
        verticalPadding = style.verticalGap;
        horizontalPadding = style.horizontalGap;
        styleApplied = true;
        laidOut = false;
    }

    /**
     * An item without a style gets the default style.
     */
    public void resolveStyle() {
        if (style == null) {
            applyStyle(AppContext.defaultStyle);
        }
    }

    /**
     * Gains the focus: applies the given style and returns the one to restore on leave.
     */
    public Style traverse(Style focusStyle, int direction) {
        Style original = style;
        if (focusStyle != null) {
            applyStyle(focusStyle);
        }
        focused = true;
        return original;
    }

    /**
     * Loses the focus and restores the style traverse returned.
     */
    public void leave(Style original) {
        focused = false;
        if (original != null) {
            applyStyle(original);
        }
    }

    /**
     * Key pressed. FIRE fires the default command through the command handler.
     */
    public boolean handleKeyAction(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE && itemDefaultCommand != null && commandHandler != null) {
            commandHandler.handleCommand(itemDefaultCommand, this);
            return true;
        }
        return false;
    }

    /**
     * Key released.
     */
    public boolean handleKeyRelease(int keyCode, int gameAction) {
        return false;
    }

    /**
     * Key repeated.
     */
    public boolean handleKeyRepeat(int keyCode, int gameAction) {
        return false;
    }

    /**
     * @return true when the item changed and needs a repaint
     */
    public boolean animate() {
        return false;
    }

    public void showNotify() {
        shown = true;
        if (style != null && !styleApplied) {
            applyStyle(style);
        }
    }

    public void hideNotify() {
        shown = false;
    }

    /**
     * @return the canvas of this item or of the nearest parent that has one
     */
    public CommandCanvas getOwner() {
        Item item = this;
        while (item.canvas == null && item.parent != null) {
            item = item.parent;
        }
        return item.canvas;
    }

    /**
     * Repaints the owner canvas; an item whose layout is no longer valid also invalidates its
     * parent's layout.
     */
    public void repaint() {
        if (!laidOut && parent != null) {
            parent.invalidateLayout();
        }
        CommandCanvas owner = getOwner();
        if (owner != null) {
            owner.repaint();
        }
    }

    /**
     * Queues this item on its Form, which passes it to the display.
     */
    public void notifyStateChanged() {
        CommandCanvas owner = getOwner();
        if (owner instanceof Form) {
            ((Form) owner).enqueueUpdate(this);
        }
    }

    public int getScreenX() {
        int screenX = x;
        for (Item item = parent; item != null; item = item.parent) {
            screenX += item.x + item.contentX;
        }
        return screenX;
    }

    public int getScreenY() {
        int screenY = y;
        for (Item item = parent; item != null; item = item.parent) {
            screenY += item.y + item.contentY;
            if (item instanceof ItemContainer) {
                screenY += ((ItemContainer) item).displayedScroll;
            }
        }
        return screenY;
    }

    public void setLayout(int layoutFlags) {
        this.layoutFlags = layoutFlags;
        centered = (layoutFlags & 3) == 3;
        rightAligned = (layoutFlags & 3) == 2;
        expanded = (layoutFlags & 0x800) == 0x800;
        invalidateLayout();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void addCommand(Command cmd) {
        if (commands == null) {
            commands = new ItemList();
        }
        if (!commands.contains(cmd)) {
            commands.add(cmd);
        }
    }

    /**
     * Removing the default command also clears it.
     */
    public void removeCommand(Command cmd) {
        if (commands != null) {
            commands.remove(cmd);
        }
        if (cmd == itemDefaultCommand) {
            itemDefaultCommand = null;
        }
    }

    public void setDefaultCommand(Command cmd) {
        itemDefaultCommand = cmd;
        addCommand(cmd);
    }

    public void setCommandListener(CommandHandler handler) {
        commandHandler = handler;
    }
}
