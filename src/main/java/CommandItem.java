import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Menu entry for one command of a CommandCanvas. FIRE fires the command on the owner canvas. The
 * command is not put into the item's commands, or attachItem would add it to the canvas again.
 */
public class CommandItem extends StringItem {
    public Command command;

    /**
     * @param cmd    the command, shown by its label
     * @param parent the menu panel
     * @param style  the entry style
     */
    public CommandItem(Command cmd, Item parent, Style style) {
        // Appearance mode 3, so the menu can select the entry.
        super(null, cmd.getLabel(), 3, style);
        command = cmd;
        this.parent = parent;
    }

    public boolean handleKeyAction(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            getOwner().fireCommand(command);
            return true;
        }
        return false;
    }
}
