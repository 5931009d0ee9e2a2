import javax.microedition.lcdui.Graphics;

public final class BorderRect extends Drawable {
    private int color;

    /**
     * Creates a new Border on basis of the given color and thickness.
     *
     * @param c color of the border.
     * @param thickness the thickness of the border
     */
    public BorderRect(int c, int thickness) {
        color = c;
        this.thickness = thickness;
    }

    /**
     * Paints the border.
     *
     * @param leftX <code>int</code> x-position of the left edge of the
     * border. @param topY <code>int</code> y-position of the top edge of the
     * border. @param borderSpan <code>int</code> width of the border.
     * @param heigth <code>int</code> height of the border. @param g the graphics object to paint to.
     */
    public final void paint(int leftX, int topY, int borderSpan, int heigth,
                      Graphics g) {
        g.setColor(color);
        g.drawRect(leftX, topY, borderSpan, heigth);
        // Thickness is drawn as nested one-pixel outlines, one per extra pixel, each inset one
        // pixel further.
        if (thickness > 1) {
            // now increase the offset:
            for (int offset = thickness - 1; offset > 0; offset--) {
                // Inset by offset on every side: with span 20 and offset 2 the outline starts at
                // leftX + 2 with width 16.
                g.drawRect(leftX + offset, topY + offset, borderSpan - 2 * offset, heigth - 2 * offset);
            }
        }
    }

    public BorderRect() {}

}
