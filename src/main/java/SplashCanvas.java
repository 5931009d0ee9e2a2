import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SplashCanvas is a Canvas that gets shown while the application is
 * initializing.
 */
public final class SplashCanvas extends FullCanvas implements Runnable, Paintable {

    /**
     * Source of the first screen; run() calls its initApp() on the init thread.
     */
    private final MojoWorld world;

    /**
     * Stops showNotify() from starting a second init thread. hideNotify() clears it, so showing
     * the canvas again after a hide runs run() again.
     */
    private boolean started;

    private String loadingText;

    private final String message;

    private final Image logo;

    private final int backgroundColor;

    private final int textColor;

    private String statusText;

    /**
     * Set by run() once initialization has finished and there is a message. paint() then draws the
     * message, and keyPressed() may switch screens.
     */
    private boolean textMode;

    private MvcController screen;

    public SplashCanvas(Image logo, int backgroundColor, String loadingText,
                        String message, int textColor, MojoWorld world) {

        super.setFullScreenMode(true);

        this.logo            = logo;
        this.backgroundColor = backgroundColor;
        this.loadingText     = loadingText;
        this.message         = message;
        this.textColor       = textColor;
        this.world           = world;

    }

    public final void run() {

        try {

            /* initApp() returns the first screen to show, or null */
            this.screen = this.world.initApp();

            /*
             * If there was no message to display and there is a screen
             * to go to, just switch to the next screen.
             */
            if (this.message == null && this.screen != null) {

                // Returns before textMode is set, so the message is never painted on this path.
                this.screen.showScreen();
                return;

            }

            /*
             * Otherwise paint the message and wait for a key press,
             * which switches to the next screen if there is one.
             */
            this.textMode = true;
            // repaint() only requests a paint; paint() reads textMode when it runs.
            repaint();

            if (this.screen != null) {

                return;

            }

        } catch (Exception e) {


        }

    }

    /**
     * Just an implementation of javax.microedition.lcdui.Canvas.paint()
     */
    public final void paint(final Graphics g) {

        final int canvasHeight = getHeight();
        final int canvasWidth  = getWidth();

        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        /* Draw the image in the center of the screen */
        g.drawImage(this.logo, (canvasWidth / 2), (canvasHeight / 2),
                    Graphics.VCENTER | Graphics.HCENTER);

        // Only one text is drawn: the message wins over statusText, which wins over loadingText.
        if (textMode) {

            final Font f = Font.getDefaultFont();

            g.setColor(this.textColor);

            // Wraps to the width less 10 px, which leaves 5 px on each side of the centered lines,
            // e.g. 176 px wide gives 166 px lines.
            final String[] multiLineText =
                    StringUtils.wrapText(this.message, f,
                                         canvasWidth - 10,
                                         canvasWidth - 10);
            // Bottom-aligned: each line takes font height plus 1 px. With 3 lines and a 14 px
            // font, y starts 45 px above the bottom.
            int y = canvasHeight - (multiLineText.length * (f.getHeight() + 1));

            for (int i = 0; i < multiLineText.length; ++i) {

                g.drawString(multiLineText[i],
                             (canvasWidth / 2), y,
                             Graphics.TOP | Graphics.HCENTER);
                y += f.getHeight() + 1;

            }

        } else if (this.statusText != null) {

            final Font f = Font.getDefaultFont();

            g.setColor(this.textColor);

            final String[] multiLineText =
                    StringUtils.wrapText(this.statusText, f, canvasWidth - 10,
                                         canvasWidth - 10);
            int y = canvasHeight - (multiLineText.length * (f.getHeight() + 1));

            for (int i = 0; i < multiLineText.length; ++i) {

                g.drawString(multiLineText[i],
                             (canvasWidth / 2), y,
                             Graphics.TOP | Graphics.HCENTER);
                y += f.getHeight() + 1;

            }

        } else if (this.loadingText != null) {

            final Font f = Font.getDefaultFont();

            g.setColor(this.textColor);
            final String[] multiLineText =
                    StringUtils.wrapText(this.loadingText, f, canvasWidth - 10,
                                         canvasWidth - 10);

            // The loading text is drawn from the top edge, so it stays clear of the centered logo.
            int y = 0;
            for (int i = 0; i < multiLineText.length; ++i) {

                g.drawString(multiLineText[i],
                             (canvasWidth / 2), y,
                             Graphics.TOP | Graphics.HCENTER);
                y += f.getHeight() + 1;

            }

        }

    }

    /**
     * A javax.microedition.lcdui.Displayable implementation of showNotify().
     * Starts the initialization thread when the splash screen is shown.
     */
    public final void showNotify() {

        /* Prevent from running a duplicate operation */
        if (this.started) {

            return;

        }

        // Set before the thread starts, so a repeated showNotify() while run() is still working
        // does nothing.
        this.started = true;
        /*
         * Create a thread to continue initialization.  This allows showNotify
         * to return immediately.
         */
        final Thread initThread = new Thread(this);
        initThread.start();

    }

    /**
     * A javax.microedition.lcdui.Displayable implementation of hideNotify().
     */
    public final void hideNotify() {

        this.started = false;

    }

    /**
     * A javax.microedition.lcdui.Canvas implementation of keyPressed().
     * Switches to the next screen once the message is shown.
     */
    public final void keyPressed(final int keyCode) {

        // Key presses before the message is shown, or when initApp() gave no screen, are ignored.
        if (this.textMode && this.screen != null) {

            this.screen.showScreen();

        }

    }

    /**
     * A javax.microedition.lcdui.Canvas implementation of keyRepeated().
     */
    public final void keyRepeated(final int keyCode) {

    }

    /**
     * A javax.microedition.lcdui.Canvas implementation of keyReleased().
     */
    public final void keyReleased(final int keyCode) {

    }

    /**
     * A javax.microedition.lcdui.Canvas implementation of sizeChanged().
     */
    public final void sizeChanged(final int w, final int h) {

    }

}
