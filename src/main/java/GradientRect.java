import javax.microedition.lcdui.Graphics;

public final class GradientRect
        extends Painter
{

    private int startColor;
    private int endColor;
    private int strokeStyle;

    /**
     * Creates a rectangle gradient painter.
     * @param startColor  the RGB-color of the outermost rectangle.
     * @param endColor the RGB-color towards which the inner rectangles shift.
     * @param fillAreaStyle the stroke style used for drawing the rectangles.
     */
    public GradientRect( int startColor, int endColor, int fillAreaStyle )
    {
        this.startColor = startColor;
        this.endColor = endColor;
        this.strokeStyle = fillAreaStyle;
    }

    /**
     * Moves the start value towards the end value by the remaining difference
     * divided by the smaller one of the two given dimensions.
     *
     * @param startValue the current value
     * @param endValue the end value
     * @param length the width of the current rectangle
     * @param step the height of the current rectangle
     * @return the moved value
     */
    private static synchronized int interpolate( int startValue, int endValue, int length, int step )
    {
        // Moves by the remaining difference over the smaller dimension, truncated: from 0 toward
        // 255 in a 100 by 40 outline it moves 6; a difference below the divisor, or an outline
        // without width or height, gives no move.
        if ( startValue != endValue && length > 0 && step > 0 ) {
            int divisor = length;
            if ( length > step ) {
                divisor = step;
            }
            if ( startValue < endValue ) {
                startValue += (endValue - startValue) / divisor;
            } else { // startValue > endValue
                startValue -= (startValue - endValue) / divisor;
            }
        }
        return startValue;
    }

    /**
     * Paints this painter.
     *
     * @param x
     *            <code>int</code> x-coordinate of the top-left corner.
     * @param y
     *            <code>int</code> y-coordinate of the top-left corner.
     * @param w
     *            <code>int</code> width of the painter.
     * @param h
     *            <code>int</code> height of the painter.
     * @param g
     *            <code>Graphics</code> the graphics context in which to
     *            paint.
     */
    public final void paint( int x, int y, int w, int h, Graphics g ) {
        g.setStrokeStyle( this.strokeStyle );
        int startX = x;
        int startY = y;
        g.setColor( 0x00000000 );
        // A black outline one pixel right and down is drawn first; the gradient never covers its
        // right and bottom edges.
        g.drawRect( x + 1, y + 1, w, h );
        int startRed = 0xFF & (this.startColor >>> 16);
        int startGreen = 0xFF & (this.startColor >>> 8);
        int startBlue = 0xFF & (this.startColor);
        int endRed = 0xFF & (this.endColor >>> 16);
        int endGreen = 0xFF & (this.endColor >>> 8);
        int endBlue = 0xFF & (this.endColor);

        int widthX;
        int heightY;
        do {
            // Width shrinks as x grows, so every outline keeps its right and bottom edges at
            // startX + w and startY + h.
            widthX = w - (x - startX);
            heightY = h - (y - startY);
            g.setColor( startRed, startGreen, startBlue );
            g.drawRect( x, y, widthX, heightY );
            x++;
            y++;
            startRed = interpolate( startRed, endRed, widthX, heightY );
            startGreen = interpolate( startGreen, endGreen, widthX, heightY );
            startBlue = interpolate( startBlue, endBlue, widthX, heightY );
        } while ( ( startRed != endRed || startGreen != endGreen || startBlue != endBlue)
                && (x <= (w) + startX) && (y <= (h) + startY));
        // Resets to SOLID, not to the style in use before the call.
        g.setStrokeStyle( Graphics.SOLID );
    }

    public GradientRect() {}

}
