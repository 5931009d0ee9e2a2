/*
 * Callback that receives a command together with the item it came from.
 */
import javax.microedition.lcdui.Command;

public interface CommandHandler {
    void handleCommand(Command command, Item item);
}
