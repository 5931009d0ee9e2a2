/*
 * Base for items that draw themselves: a subclass reports its content size and paints it, and this
 * class turns that into layout, painting and key handling. layout() takes the reported size with
 * the width capped, and paint() confines and shifts the Graphics so paintContent() draws from the
 * item's own top-left corner. The key handlers offer each direction key to the adjustBounds()
 * hook, and a true result turns the bounds array into the crop rectangle. When focusable is 0, all
 * three key handlers report every key as handled without passing it on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class CustomItemBase extends Item {
    private static final Font defaultFont = Font.getDefaultFont();
    /**
     * Scratch rectangle {x, y, width, height} filled in handleKeyAction() for adjustBounds() to edit.
     */
    private int[] bounds = new int[4];
    private int clipHeight;
    private int clipWidth;

    /**
     * Constructs a new CustomItemBase.
     *
     * @param label The item label
     * @param style The item style
     */
    public CustomItemBase(String label, Style style) {
        super(label, 0, 3, style);

        // rectangle used for scrolling use
        bounds = new int[4];
    }

    /**
     * Read by layout() as the item width before the cap to maxWidth is applied.
     */
    public abstract int getContentWidth();

    public abstract int getContentHeight();

    public abstract void paintContent(Graphics g);

    /**
     * A true result makes handleKeyAction() copy bounds into the crop fields and consume the key;
     * the default false lets the key fall through. traverse() also calls it but ignores the
     * result.
     */
    public boolean adjustBounds() {
        return false;
    }

    /**
     * Hook run by leave() after the superclass leave has finished; it does nothing by default.
     */
    public void traverseOut() {
    }

    public final String getTypeName() {
        return "customitem";
    }

    /**
     * Width is capped at maxWidth; height is not capped. Example: content 300 wide, maxWidth 240
     * gives contentWidth 240.
     */
    public final void layout(int maxHeight, int maxWidth) {
        int newWidth = getContentWidth();
        contentWidth = newWidth;
        if (newWidth > maxWidth) {
            newWidth = maxWidth;
        }

        int newHeight = getContentHeight();
        contentHeight = newHeight;
        // only an ItemContainer parent can be scrolled
        if (this.contentHeight > newHeight && this.parent instanceof ItemContainer) {
            ((ItemContainer) this.parent).scrollIntoView(0, 0, 0, newWidth, newHeight);
        }

        this.contentWidth = newWidth;
        this.contentHeight = newHeight;
    }

    public final void paint(int x, int y, int availableWidth, int availableHeight, Graphics g) {
        // Save the caller's clip, since clipRect() below only shrinks it and it must be restored
        // once this item is painted.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();

        g.clipRect(x, y, this.contentWidth, this.contentHeight);
        // Translate so paintContent() draws at 0,0; the clip above was set before translating, so
        // it is in the caller's coordinates.
        g.translate(x, y);
        g.setColor(0);
        g.setStrokeStyle(Graphics.SOLID);
        g.setFont(defaultFont);
        this.paintContent(g);
        // Undo the translation first, because setClip() takes the saved clip in the caller's
        // untranslated coordinates.
        g.translate(-x, -y);
        g.setClip(clipX, clipY, this.clipWidth, this.clipHeight);
    }

    public final void leave(Style style) {
        super.leave(style);
        this.traverseOut();
    }

    public final Style traverse(Style style, int index) {
        this.adjustBounds();
        return super.traverse(style, index);
    }

    public final boolean handleKeyAction(int keyCode, int direction) {
        if (direction == Canvas.UP || direction == Canvas.LEFT || direction == Canvas.DOWN || direction == Canvas.RIGHT) {
            // Start from the whole content on every key, so adjustBounds() sees 0, 0,
            // contentWidth, contentHeight rather than what an earlier call left.
            this.bounds[0] = 0;
            this.bounds[1] = 0;
            this.bounds[2] = this.contentWidth;
            this.bounds[3] = this.contentHeight;
            boolean adjusted = this.adjustBounds();
            if (adjusted) {
                this.cropLeft = this.bounds[0];
                this.cropY = this.bounds[1];
                this.cropWidth = this.bounds[2];
                this.cropHeight = this.bounds[3];
                return true;
            }
        }

        // With focusable 0 the key is reported as handled, so the superclass never sees it.
        if (this.focusable == 0) {
            return true;
        } else {
            return super.handleKeyAction(keyCode, direction);
        }
    }

    public final boolean handleKeyRelease(int keyCode, int gameAction) {
        if (this.focusable == 0) {
            return true;
        } else {
            return super.handleKeyRelease(keyCode, gameAction);
        }
    }

    public final boolean handleKeyRepeat(int keyCode, int gameAction) {
        return this.focusable == 0 ? true : super.handleKeyRepeat(keyCode, gameAction);
    }
}
