import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
	public int thickness = 1;

	/** Draw this item onscreen.
	 * @param x the left edge of this item
	 * @param y the top of this item
	 * @param width the width available
	 * @param h the height available
	 * @param screen Graphics object to draw with
	 */
	public abstract void paint(int x, int y, int width, int h, Graphics screen);
}
