import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The status overlay: one item, such as the network icon, that every CommandCanvas paints over its
 * content while it is visible.
 */
public final class ScreenManager {

    /**
     * The overlay item. An empty placeholder until an item is attached.
     */
    public static Item current = new ImageItem(null, null);

    /**
     * The status bar whose style places the icon.
     */
    public static Object statusBar;

    private static boolean visible;

    private static int posX;
    private static int posY;

    static {
        Style style = new Style();
        // 90 percent of a 176 px wide screen puts the 12 px icon at x = 158.
        style.xPercent = 90;
        style.iconSize = 12;
        statusBar = new StatusBar(style);
    }

    /**
     * Records the canvas the overlay is shown on; null when that canvas is hidden.
     */
    public static void setCurrent(CommandCanvas canvas) {
        current.canvas = canvas;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void setVisible(boolean show) {
        visible = show;
    }

    /**
     * Replaces the overlay item by a plain image; null leaves an empty item.
     */
    public static void setImage(Image image) {
        attach(new ImageItem(null, image));
    }

    public static void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Makes the item the overlay, on the canvas the overlay is shown on, and shows it.
     */
    public static void attach(Item item) {
        item.canvas = current.canvas;
        current = item;
        visible = true;
    }

    /**
     * Paints the overlay item at its position when visible.
     */
    public static void paintOverlay(Graphics g, int screenWidth) {
        if (!visible) {
            return;
        }
        if (!current.laidOut) {
            current.relayout(screenWidth - posX, screenWidth - posX);
        }
        current.paint(posX, posY, posX, screenWidth, g);
    }
}
