import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite with an associated title.
 */
public final class TitledSprite extends SpriteAnimation {
    /** The title associated with the sprite. */
    public String title;

    /**
     * Construct a labeled Sprite.
     *
     * @param label  label text
     * @param sprite sprite to show
     */
    public TitledSprite(MojoWorld world, String label, Sprite sprite) {
        // Frame delay 100, start frame 1 and looping, with no style.
        this(label, sprite, 100L, 1, true, null);
    }

    /**
     * Construct a labeled Sprite.
     *
     * @param title label text
     * @param icon  sprite to show
     * @param style style to apply
     */
    public TitledSprite(MojoWorld world, String title, Sprite icon, Style style) {
        this(title, icon, 100L, 1, true, style);
    }

    /**
     * Construct a labeled Sprite.
     *
     * @param label         label text
     * @param icon          sprite to show
     * @param style         style to apply
     */
    private TitledSprite(String label, Sprite icon, long frameDelay, int startFrame, boolean looping, Style style) {
        super(label, icon, frameDelay, startFrame, looping, style);
        // Starts non-focusable; setTitle with a non-null title makes it focusable.
        focusable = 0;
        // When an icon is given, the label passed to the superclass is cleared.
        if (icon != null) {
            setLabel(null);
        }
    }

    /**
     * Set the title; a non-null title makes the item focusable.
     *
     * @param imageUrl title text
     */
    public final void setTitle(String name, String imageUrl, String altText) {
        // Only the second argument is stored; a null title leaves focusable unchanged.
        title = imageUrl;
        if (imageUrl != null) {
            focusable = 1;
        }
    }
}
