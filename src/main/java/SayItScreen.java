import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * <p>The SayItScreen is a text entry screen. It remembers the screen that
 * opened it: when that is the chat screen, the entered text is said in the
 * chat; otherwise the text is handed back to that screen.</p>
 */
public final class SayItScreen extends MvcController {

    // instance methods
    /**
     * The constructor calls loadModel, and sets ready to false.
     */
    public SayItScreen() throws Exception {
        
        loadModel();
        // This screen is never reported as pausable.
        this.ready = false;

                      
    }

    public final MvcController getCurrentScreen() {
        
        return this;
        
    }

    public final boolean isInitialized() {
        
        return this.modelLoaded;
        
    }

    public final boolean isPausable() {
        
        return this.ready;
        
    }

    /**
     * Marks the model as loaded; there is nothing to load.
     */
    private void loadModel() throws Exception {
        
        this.modelLoaded = true;
    
    }

    /**
     * Nothing to save.
     */
    public final void pause() throws Exception {

    }

    public final void releaseResources() {
        
        log("SayItScreen.closeModel() called");
        
        this.modelLoaded = false;
        
    }
    
    /** Sets the text shown in the text box, creating the view if needed. */
    public final void setInitialText(final String text) {
    
        log("SayItScreen.setInitialText(); text is: [" + text + "]");
        
        // mInitialText is static, so the text is shared by every SayItScreen. A null text becomes
        // "".
        mInitialText = text;
        
        if (mInitialText == null) {
            
            mInitialText = "";
            
        }
        
        log("SayItScreen.setInitialText(); mInitialText is: [" + mInitialText + "]");
        
        try {
            
            // The text box is created on first use, so text can be set before the screen is shown.
            if (textBox == null) {
                
                initialize();
                
            }
            textBox.setString(mInitialText);
            
        } catch (Exception e) {
            
            logError(e.getMessage() + ";SayItScreen.setInitialText()");
            
        }
    }


    /**
     * Returns the trimmed text of the text box, or the initial text when the
     * box is empty.
     */
    private String getEnteredText() {
                
        // Falls back to the initial text when the box is empty or holds only spaces, e.g. "  "
        // gives the initial text.
        enteredText = mInitialText;
        
        String tfStr = "";
        if (textBox != null) {
            
            tfStr = textBox.getString();
            
        }
        
        if (tfStr != null) {
            
            tfStr = tfStr.trim();
            if (tfStr.length() > 0) {
                
                enteredText = tfStr;
                
            }
            
        }
        
        return enteredText;
        
    }

    /**
     * This screen has no form.
     */
    public final Form getScreenModel() {
        
        return null;
        
    }

    /** Returns the displayed screen. */
    public final Displayable getDisplayable() {
        
        return view;
        
    }

    /**
     * Creates the TextBox for the entry of text, with commands for Ok and
     * Cancel.
     */
    public final void initialize() throws Exception {
        
        log("SayItScreen.createView()...");
        
        // make the Commands
        boxOkCommand = new Command("Ok", Command.OK, 1);
        
        // Allows at most 500 characters. A TextBox throws IllegalArgumentException if the initial
        // text is longer.
        textBox = new TextBox("Your text:", mInitialText, 500, TextField.ANY);
        textBox.addCommand(boxOkCommand);
        
        // Kept only in the box. processCommand() recognises it by its label "Cancel".
        Command boxCancelCommand = new Command("Cancel", Command.CANCEL, 1);
        textBox.addCommand(boxCancelCommand);

        view = textBox;
    }

    /**
     * Creates the view if there is none.
     */
    public final void refreshView() throws Exception {
        
        // Only creates a missing view and leaves the current text as it is.
        if (view == null) {
            
            log("SayItScreen.updateView()... [null screen!!]");
            initialize();
            
        }
    }

    /**
     * Nothing to complete.
     */
    public final void completeView() throws Exception {
        
    }

    /**
     * Drops the reference to the view.
     */
    public final void stopTasks() {
        
        log("SayItScreen.closeView()... mScreen:" + stringOf(view) + " [mForm is null! (Expected)]");
        if (view == null) {
            
            return;
            
        }
        // textBox is kept, so setInitialText() reuses it, while refreshView() builds a new one
        // because view is now null.
        view = null;
        log("SayItScreen.closeView(); done");
    }

    public final void displayItem(final Item item) throws RecordException {
        
            throw new RecordException("No form; content can't be changed");
    }

    public final int removeItem(final Item item) throws RecordException {
        
            throw new RecordException("No form; content can't be changed");
            
    }

    public final void trimChatList() throws RecordException {
        
        throw new RecordException("No form; content can't be changed");
            
    }

    /** This screen has no form; always 0. */
    public final int getScreenWidth() {
        
        return 0;
        
    }

    public final void disableLinks() {
        
        logWarning("SayItScreen.disableLinks(); not implemented!");
        
    }

    public final boolean processCommand(Command cmd, Displayable d) {
        
        String label = cmd.getLabel();
        if (label == null) {
            
            label = "null";
            
        }
        
        log("<CommandListener> SayItScreen.doCommand() -- Command: [" + label + "](" + ClassNames.getNullLabel() + "); displayable:" + ClassNames.getNullLabel() );
        try {
	    
            if (label.equals("Ok")) {

                // Ok without an opener throws; the catch turns this into a false return.
                if (previousScreen == null) {
                    
                    throw new RecordException("Previous screen was not set!!");
                    
                }
                
                DelayedSwitchScreenTask screenChangeTask = null;
                ChatSayTask chatSayTask = null;
                
                // Compared by identity: only the chat screen itself takes the text as chat.
                if (previousScreen == world.chatScreen) {  
                    
                    screenChangeTask = new DelayedSwitchScreenTask(world.chatScreen, 100);
                    
                    String text = getEnteredText();
                    // Only non-empty text is said, and only while MojoWorld.connected is set.
                    if (text.length() > 0 && MojoWorld.connected) {
                        
                        chatSayTask = new ChatSayTask(world, MojoWorld.parser, text);
                        
                    }
                    log ("\t-> ChatScreen");
                    
                    // The switch task is queued before the say task.
                    world.queueTask(screenChangeTask);
                    if (chatSayTask != null) {
                        
                        world.queueTask(chatSayTask);
                        
                    }
                    
                } else {
                    
                    String text = getEnteredText();
                    // The text update is queued before the switch, so the previous screen has the
                    // text when it is shown again.
                    EditBoxUpdater updateTextEntryTask = new EditBoxUpdater(previousScreen, text);
                    world.queueTask(updateTextEntryTask);
                    
                    screenChangeTask = new DelayedSwitchScreenTask(previousScreen, 100);
                    log ("\t-> <previous screen>");
                    world.queueTask(screenChangeTask);
                    
                }
                
                // Cleared after each use, so the opener must set previousScreen again before the
                // next Ok.
                previousScreen = null;
                
                // indicate that the command was processed
                return true;
                
	    } else if (label.equals("Cancel")) {
                // Cancel discards the entered text and only switches back.
                DelayedSwitchScreenTask screenChangeTask = new DelayedSwitchScreenTask(previousScreen, 100);
                
                log ("\t-> <previous screen>");
                
                world.queueTask(screenChangeTask);
                previousScreen = null;
                
                // indicate that the command was processed
                return true;
                
	    }
	    
        } catch (Exception e) {
            
        }
	
        // the command was not processed
        return false;
        
    }

    /**
     * Simple <i>log()</i> convenience method.
     */
    public final void log(final String s) {
        
        s.replace('\n', '|');
        
        
    }

    /**
     * Simple <i>log()</i> convenience method.
     */
    public final void logDetail(final String s) {
        
        s.replace('\n', '|');
        
        
    }

    /**
     * Simple <i>logWarning()</i> convenience method.
     */
    public final void logWarning(final String s) {
        
        s.replace('\n', '|');
        
        
    }

    /**
     * Simple <i>logError()</i> convenience method.
     */
    public final void logError(final String s) {
        
        s.replace('\n', '|');
        
        
    }

    /** Get this class' name. */
    public final String getScreenName() {
        return "SayItScreen";
    }

    /** Identifies this class. */
    public final String toString() {
        return "SayItScreen";
    }

    /**
     * modelLoaded is set true in loadModel() and cleared when the model is
     * closed.
     */
    private boolean modelLoaded = false;
    /** whether this screen may be paused */
    private boolean ready;
    /** the Screen that is used to render the View */
    private Displayable view = null;
    /** the text the text box starts with */
    private static String mInitialText = null;
    /** the last text read from the text box */
    private static String enteredText = null;
    /** the text entry box */
    private TextBox textBox;
    // these Commands are included in the screen:
    /** the Ok command */
    private Command boxOkCommand;
	/** the screen to return to once the text is entered */
	public MvcController previousScreen;

}
