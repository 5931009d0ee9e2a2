import javax.microedition.lcdui.Command;

/** This simple struct-like class pulls together data for presenting menu
items */
public final class LabeledCommand
{
    //***** constructor *****

    /**
     * Create a labelled command item
     *
     * @param title the title of the item
     * @param message the details of the item
     * @param command the command for the item
     */
    public LabeledCommand
        (
            String title,   //this is the label for the command
            String message,
            Command command
        )
    {
        // Values are kept as given, null included. The fields are public, so callers may change
        // them afterwards.
        this.title = title;
        this.message = message;
        this.command = command;
    }
    
    //***** data *****
    
    public String title;
    public String message;
    public Command command;
}
