import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An item showing an animated Sprite.
 */
public class SpriteAnimation extends CustomItemBase {

    /**
     * The sprite being animated.
     */
    private final Sprite sprite;

    /**
     * The delay in milliseconds between frame changes.
     */
    private final long frameDelay;

    /**
     * The starting frame (frame sequence index) of the sprite animation.
     */
    private final int startFrame;

    /**
     * Specifies whether to play the frames in an endless loop.
     */
    private final boolean looping;

    /**
     * Specifies whether the animation has already been started,
     * i. e. if adjustBounds() has been invoked.
     */
    private boolean started;

    /**
     * The current frame (frame sequence index) of the sprite animation.
     */
    private int frameIndex;

    /**
     * The last frame (frame sequence index) of the sprite animation.
     */
    private int lastFrameIndex;

    /**
     * Record the time when the last key frame was shown.
     */
    private long lastFrameTime;

    /**
     * Creates a new sprite animation based on the given animated Sprite content.
     *
     * @param name          the item name
     * @param sprite        the animated Sprite content
     * @param frameDelay    the interval between frame changes in milliseconds
     * @param startFrame    the first frame of the animation (the index of the frame animation sequence)
     * @param looping       specifies whether to show the frames in an endless loop
     * @param style         the style
     */
    public SpriteAnimation(String name, Sprite sprite, long frameDelay, int startFrame, boolean looping, Style style) {
        super(name, style);
        this.sprite = sprite;
        // A zero or negative delay lets every update call advance a frame.
        this.frameDelay = frameDelay;
        this.startFrame = startFrame;
        this.looping = looping;
        // set the start frame already here to avoid possible jumps in the animation
        sprite.setFrame(startFrame);
    }

    public final int getContentWidth() {
        return sprite.getWidth();
    }

    public final int getContentHeight() {
        return sprite.getHeight();
    }

    public final void paintContent(Graphics g) {
        // just draw the sprite
        sprite.paint(g);
        // An item on a screen keeps playing while painted, focused or not; the repaint thread
        // animates it until the screen is hidden.
        if (parent != null) {
            RepaintThread.register(this);
        }
    }

    public final void hideNotify() {
        super.hideNotify();
        RepaintThread.unregister(this);
    }

    /**
     * Updates the animation by progressing to the next frame if the frame delay has passed.
     */
    public final boolean animate() {
        long time = System.currentTimeMillis();
        // if sufficient time has passed
        if (time - lastFrameTime >= frameDelay) {
            lastFrameTime = time;
            // move to the next frame regardless of the last frame when in looping mode
            if (looping || frameIndex < lastFrameIndex) {
                // advance to the next frame (wraps around to frame 0 if appropriate)
                sprite.nextFrame();
                // Counts advances, not the sprite frame. When the start frame is not 0 the two
                // differ, and in looping mode the count keeps growing.
                ++frameIndex;
                // the item needs to be repainted
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the animation unless it has already been started.
     */
    public final boolean adjustBounds() {
        if (started) {
            return false;
        }
        // restart the frame counter
        frameIndex = 0;
        if (!looping) {
            // A sequence of length 1 gives 0, so a non-looping sprite never advances.
            lastFrameIndex = sprite.getFrameSequenceLength() - 1;
        }
        started = true;
        return true;
    }
    
    public final void traverseOut() {
        started = false;
        // Resetting started lets the next adjustBounds restart the count. The sprite returns to its
        // start frame.
        sprite.setFrame(startFrame);
    }

}
