/*
 * Declares a single callback that draws onto a supplied Graphics context.
 */
import javax.microedition.lcdui.Graphics;

public interface Paintable {
    public void paint(Graphics graphics);
}
