import javax.microedition.lcdui.Command;

/**
 * A StringItem with a label and a key string; KeypadMenu binds it to a key by that string, and the
 * getters return its default command and handler.
 */
public final class NumberedItem extends StringItem {

    public String label;

    public String key;


    public NumberedItem(String text, String label, String key, int appearanceMode, Style attributes) {
        super(null, text, appearanceMode, attributes);
        this.label = label;
        this.key = key;
    }

    public final Command getCommand() {
        return this.itemDefaultCommand;
    }

    public final CommandHandler getHandler() {
        return this.commandHandler;
    }
}
