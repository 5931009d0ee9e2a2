import javax.microedition.lcdui.Command;

/**
 * A command canvas titled "list" with a shared Select item command. Removing whichever command is
 * held in defaultCommand also clears that field before the canvas removes the command itself.
 */
public final class SelectList extends CommandCanvas {
    public static final Command SELECT_COMMAND = new Command("Select", Command.ITEM, 3);
    private Command defaultCommand;

    public SelectList(String title, Style style) {
        super(title, style, true);
    }

    public final void removeCommand(Command command) {
        if (command == this.defaultCommand) {
            this.defaultCommand = null;
        }
        super.removeCommand(command);
    }

    public final String createTitle() {
        return "list";
    }
}
