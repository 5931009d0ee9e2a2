import javax.microedition.lcdui.Graphics;

/**
 * Subclasses fill the given rectangle in paint; thickness stays 0 unless a subclass sets it.
 */
public abstract class Painter {
    public int thickness = 0;

    /**
     * Checks whether this painter needs to be repainted because it is dynamic.
     *
     * @return <code>true</code> if it needs to be repainted.
     */
    public static boolean isDirty()
    {
        // Static, so no subclass can override it; this always reports false.
        return false;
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
    public abstract void paint(int x, int y, int width, int height, Graphics g);

}
