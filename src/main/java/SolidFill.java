import javax.microedition.lcdui.Graphics;

public final class SolidFill extends Painter {
    private int color;
    private ColorValue colorSource;
    private boolean colorCached;

    public SolidFill(ColorValue src) {
        this.colorSource = src;
        colorCached = false;
    }

    /**
     * Paints this painter.
     *
     * @param x <code>int</code> x-coordinate of the top-left corner.
     * @param y <code>int</code> y-coordinate of the top-left corner.
     * @param width <code>int</code> width of the painter. @param height
     * <code>int</code> height of the painter. @param g
     * <code>Graphics</code> the graphics context in which to paint.
     */
    public final void paint(int x, int y, int width, int height, Graphics g) {
        // The color is read only once, on the first paint; later changes in the source are not
        // seen.
        if (!colorCached) {
            color = colorSource.getColor();
            this.colorCached = true;
            // Clearing the source leaves the cached color as the only value this painter ever
            // uses.
            colorSource = null;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public SolidFill() { this(new ColorValue()); }

}
