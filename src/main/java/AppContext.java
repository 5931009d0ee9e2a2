import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * The state shared by all screens: the display, the canvas being shown, the repaint thread, the
 * common commands and the style sheet that items and screens are built with.
 */
public final class AppContext {

    /**
     * The MIDlet's display, set first thing in startApp.
     */
    public static Display display;

    /**
     * The canvas whose showNotify ran last; polled by the repaint thread.
     */
    public static CommandCanvas currentCanvas;

    /**
     * The shared repaint thread, created and started by the first canvas shown.
     */
    public static RepaintThread repaintThread;

    /**
     * When set, the screen a closed text box returns to instead of the field's own canvas.
     */
    public static Displayable overrideDisplayable;

    /**
     * The last canvas passed to show, which restoreScreen shows again.
     */
    private static CommandCanvas lastCanvas;

    // ---- Commands ----

    public static final Command OK_COMMAND = new Command("Ok", Command.OK, 1);
    public static final Command CANCEL_COMMAND = new Command("Cancel", Command.CANCEL, 1);

    /**
     * The alert dismiss command. Being of type OK, it lands on the left soft key when alone and the
     * FIRE key triggers it too.
     */
    public static final Command dismissCommand = new Command("Dismiss", Command.OK, 1);

    // ---- Toolkit styles ----

    /**
     * Also the style of every container, which it gives its selected child, and of the options
     * menu: blue text on light grey.
     */
    public static final Style defaultStyle = new Style(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0x0000CC, null,
            new SolidFill(new ColorValue(0xE0E0E0, false)), null, null, null);
    public static final Style plainStyle = new Style();
    public static final Style themeStyle = new Style();
    public static final Style titleStyle = new Style();
    public static final Style commandStyle = new Style();

    /**
     * The style of the screens' forms, which their container gives the selected item: blue text in
     * a blue frame.
     */
    public static final Style formStyle = new Style(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0x0000CC, null,
            null, new BorderRect(0x0000CC, 1), null, null);

    // ---- Login screen ----

    public static final Style welcomeStyle = new Style();
    public static final Style logoStyle = new Style();
    public static final Style blockStyle = new Style();
    /**
     * Text fields: a grey frame with a little room around the text.
     */
    public static final Style nameStyle = new Style(0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 20, 0, null,
            null, new BorderRect(0x808080, 1), null, null);
    public static final Style passwordStyle = nameStyle;
    public static final Style loginStyle = new Style();
    public static final Style newUserStyle = new Style();
    public static final Style nokiaStyle = new Style();

    // ---- New user screen ----

    public static final Style lineStyle = new Style();
    public static final Style genderStyle = new Style();
    public static final Style choiceOptionStyle = new Style();
    public static final Style okStyle = new Style();
    public static final Style cancelStyle = new Style();
    public static final Style buttonPosition = new Style();

    // ---- Chat screen ----

    public static final Style lookButtonStyle = new Style();
    public static final Style buttonStyle = new Style();
    public static final Style spacerStyle = new Style();

    // ---- Question screen ----

    public static final Style editLinkStyle = new Style();
    public static final Style blankItemStyle = new Style();
    public static final Style okButtonStyle = new Style();

    // ---- Chat text, by alignment and colour (1 chat, 2 question, 3 self, 4 person, 5 thing, 6 place) ----

    /**
     * ChatBase wraps and measures chat text with this font, so the chat styles carry it.
     */
    private static final Font CHAT_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    private static Style chat(int color) {
        return new Style(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, color, CHAT_FONT, null, null, null, null);
    }


    public static final Style leftDefault = chat(0x000000);
    public static final Style leftStyle1 = chat(0x000000);
    public static final Style leftStyle2 = chat(0x000000);
    public static final Style leftStyle3 = chat(0x008000);
    public static final Style leftStyle4 = chat(0x800080);
    public static final Style leftStyle5 = chat(0x806000);
    public static final Style leftStyle6 = chat(0x006080);
    public static final Style centerDefault = chat(0x000000);
    public static final Style centerStyle1 = chat(0x000000);
    public static final Style centerStyle2 = chat(0x000000);
    public static final Style centerStyle3 = chat(0x008000);
    public static final Style centerStyle4 = chat(0x800080);
    public static final Style centerStyle5 = chat(0x806000);
    public static final Style centerStyle6 = chat(0x006080);
    public static final Style rightDefault = chat(0x000000);
    public static final Style rightStyle1 = chat(0x000000);
    public static final Style rightStyle2 = chat(0x000000);
    public static final Style rightStyle3 = chat(0x008000);
    public static final Style rightStyle4 = chat(0x800080);
    public static final Style rightStyle5 = chat(0x806000);
    public static final Style rightStyle6 = chat(0x006080);
    public static final Style defaultTextStyle = chat(0x000000);

    // ---- Chat sprites ----

    public static final Style animatedTitleLinked = new Style();
    public static final Style animatedTitle = new Style();
    public static final Style animatedLinked = new Style();
    public static final Style animatedPlain = new Style();
    public static final Style animatedTitleLinkedPlaceholder = new Style();
    public static final Style animatedTitlePlaceholder = new Style();
    public static final Style animatedLinkedPlaceholder = new Style();
    public static final Style animatedPlaceholder = new Style();

    // ---- Chat links and choices ----

    public static final Style linkStyleAlign1Col3 = chat(0x0000CC);
    public static final Style linkStyleAlign1Col5 = chat(0x0000CC);
    public static final Style linkStyleAlign3Col3 = chat(0x0000CC);
    public static final Style linkStyleAlign3Col5 = chat(0x0000CC);
    public static final Style lineBreakStyle = new Style();
    public static final Style checkboxGroupStyle = new Style();
    public static final Style checkboxStyle = new Style();
    public static final Style radioGroupStyle = new Style();
    public static final Style radioStyle = new Style();

    // ---- Loaded icons ----

    public static final Style LOCKED_LINKED = new Style();
    public static final Style LOCKED_PLAIN = new Style();
    public static final Style OPEN_LINKED = new Style();
    public static final Style OPEN_PLAIN = new Style();

    /**
     * Shows the given screen on the display. A canvas shown here is remembered for restoreScreen.
     */
    public static void show(Display d, Displayable next) {
        if (next instanceof CommandCanvas) {
            lastCanvas = (CommandCanvas) next;
        }
        d.setCurrent(next);
    }

    /**
     * Shows the last canvas passed to show again.
     */
    public static void restoreScreen() {
        if (lastCanvas != null) {
            show(display, lastCanvas);
        }
    }

    /**
     * The settings of a canvas built without any.
     */
    public static Style getDefaultSettings(CommandCanvas canvas) {
        return defaultStyle;
    }
}
