import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * An immediate Alert implementation that supports adding
 * and removing Commands.
 * <br>
 * This is set up to take the default style.<br>
 * The created alert will have the
 * "dismiss" Command as initial Command.
 */
public final class AutoDismissAlert extends CommandCanvas implements CommandListener {

    /**
     * The common dismiss alert Command ("dismiss").
     */
    public final static Command DISMISS_COMMAND = AppContext.dismissCommand;

    /**
     * Constructs an Alert with the given title.
     * @param title the title name
     */
    public AutoDismissAlert(String title) {
        // The title-only form has no text or image and uses the default style.
        this(title, null, null, AppContext.defaultStyle);
    }

    /**
     * Constructs an Alert with the given title, text, image, and style.
     * @param title the title
     * @param text the text
     * @param image the image
     * @param style the style
     */
    private AutoDismissAlert(String title, String text, Image image, Style style) {
        super(title, style, true);
        if (text != null || image != null) {
            // The content item is created only when there is something to show; setText creates it
            // later otherwise.
            setContent(text, image, null);
        }
        // add the alert dismiss command
        addCommand(DISMISS_COMMAND);
        // provide a listener for the dismiss command
        super.setCommandListener(this);
    }

    /**
     * The number of Alert Commands.
     */
    private int commandCount;

    /**
     * The timeout of the alert in milliseconds (-2 for no timeout).
     */
    public int timeoutMillis = Alert.FOREVER;

    /**
     * The Alert content.
     */
    private ImageItem content;

    /**
     * The extra Alert item.
     */
    private Item extra;

    /**
     * The time at which the alert was set to visible (System time).
     */
    private long shownTime;

    /**
     * Sets an optional Command for the Alert. The "dismiss" command
     * is removed again.
     * @param cmd the Command
     */
    public final void addCommand(Command cmd) {
        // The constructor also goes through this override. DISMISS_COMMAND is removed and added
        // back, leaving commandCount at 1.
        super.removeCommand(DISMISS_COMMAND);
        super.addCommand(cmd);
        // Every call counts, including adding the dismiss command and repeat adds of the same
        // command.
        ++commandCount;
        // After construction the count is 1, so any extra command makes it 2 and switches the
        // timeout off for good.
        if (commandCount > 1) {
            // in case of more than one command, disable
            // auto dismissing
            timeoutMillis = Alert.FOREVER;
        }
    }

    /**
     * Removes the given Command from this Alert. Re-adds
     * the "dismiss" command in case there are no other Commands
     * available.
     * @param cmd the Command
     */
    public final void removeCommand(Command cmd) {
        super.removeCommand(cmd);
        // The count drops even if cmd was not present. At 0, dismiss is re-added through super
        // without being counted.
        --commandCount;
        if (commandCount == 0) {
            super.addCommand(DISMISS_COMMAND);
        }
    }

    /**
     * Sets the CommandListener for the Alert (registers
     * the internal listener if the given one is null).
     */
    public final void setCommandListener(CommandListener listener) {
        // Null restores the internal listener, so the dismiss command still returns to the
        // previous screen.
        if (listener == null) {
            super.setCommandListener(this);
        }
        else {
            super.setCommandListener(listener);
        }
    }

    /**
     * Sets the content (text and/or image) of the Alert.
     * @param text the alert text (may be null)
     * @param image the alert image (may be null)
     * @param style an optional specific alert style (may be null)
     */
    private void setContent(String text, Image image, Style style) {
        // create a content item
        if (style == null) {
            content = new ImageItem(text, image);
        }
        else {
            content = new ImageItem(text, image, style);
        }
        content.alignment = 0;
        mainPanel.add(content);
    }

    /**
     * Sets the text for the Alert.
     * @param text the new text
     */
    public final void setString(String text) {
        setText(text, null);
    }

    /**
     * Sets the text for the Alert with an optional specific style
     * (applied to an already existing content item).
     * @param text the new text
     * @param style the specific text style to use
     */
    private void setText(String text, Style style) {
        // On the first call the style goes into the new content item. Later calls apply it to the
        // existing item before setting the text.
        if (content == null) {
            setContent(text, null, style);
        }
        // if a specific content style is set up
        else if (style != null) {
            content.applyStyle(style);
        }
        // set the new text
        content.setText(text);
    }

    /**
     * Creates the title for the Alert (here: "alert").
     * @return "alert"
     */
    public final String createTitle() {
        return "alert";
    }

    /**
     * Checks if the Item contents have been animated and had to be updated,
     * and dismisses the alert once its timeout has passed.
     * @return true if the Item contents have been animated, false otherwise
     */
    public final boolean hasPendingUpdates() {
        // bubble up the dirty value
        boolean dirty = super.hasPendingUpdates();
        if (content != null) {
            // animate the content item
            dirty = dirty | content.animate();
        }
        if (extra != null) {
            // animate an optional extra animated item
            dirty = dirty | extra.animate();
        }
        // -2 disables the timeout. Elapsed milliseconds since showNotify are compared directly
        // with timeoutMillis: 3000 dismisses once more than 3000 ms have passed.
        if (timeoutMillis != Alert.FOREVER) {
            // the current time
            long now = System.currentTimeMillis();
            // has the time of being visible expired?
            if ((now - shownTime) > timeoutMillis) {
                // then dismiss this alert
                commandAction(DISMISS_COMMAND, this);
                // Returns false after dismissing, so no repaint is requested even if the content
                // animated.
                return false;
            }
        }
        return dirty;
    }

    /**
     * The previous Displayable.
     */
    public Displayable previousDisplay;

    /**
     * Handles the action to remove this Alert from the Screen
     * and return to the previous Screen.
     * @param command the removed command on the Form
     * @param displayable the Displayable (here it is this form)
     */
    public final void commandAction(Command command, Displayable displayable) {
        // get the previous Displayable and remove this Alert form
        // from the Display
        if (previousDisplay == null) {
            // Without a recorded predecessor the alert stays visible, and repeated dismiss calls
            // do nothing.
            return;
        }
        Displayable d = previousDisplay;
        // Cleared before showing, so the next showNotify records the then-current screen as
        // predecessor.
        previousDisplay = null;
        AppContext.show(AppContext.display, d);
    }

    /**
     * Sets the current time of becoming visible.
     * (needed for the timeout)
     */
    public final void showNotify() {
        // Reset every time the alert is shown, so the timeout restarts on each reappearance.
        shownTime = System.currentTimeMillis();
        // locate a reasonable predecessor Displayable
        if (previousDisplay == null) {
            // get the current displayable
            Displayable current = currentDisplayable();
            // if the current Displayable is another one
            if ((current != this) && (current != null)) {
                // A predecessor is taken only when none is stored and the current Displayable is
                // not this alert.
                previousDisplay = current;
            }
        }
        super.showNotify();
    }

    private static Displayable currentDisplayable() {
        return AppContext.display.getCurrent();
    }

}
