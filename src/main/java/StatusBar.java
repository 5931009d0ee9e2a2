/**
 * The bar the status icon sits on. Its style places the icon: xPercent of the screen width, y,
 * iconSize, and alignment (1 measures from the right edge).
 */
public final class StatusBar {

    public Style style;

    public StatusBar(Style style) {
        this.style = style;
    }
}
