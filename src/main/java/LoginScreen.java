import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/** The login screen. */
public final class LoginScreen extends MvcController implements CommandHandler {

    // instance methods
    /**
     * The constructor calls loadModel, and sets ready to true.
     */
    public LoginScreen() throws Exception {

        // Settings are loaded before the screen is marked pausable.
        loadModel();
        this.ready = true;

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
     * Load the login screen settings from the persistent store. 
     *
     * @throws java.lang.Exception
     */
    private void loadModel() throws Exception {

        // Only a null name is replaced; an existing name is kept.
        if (this.name == null) {

            this.name = "";

        }
        if (this.password == null) {

            this.password = "";

        }

        try {

            log("initial values:");
            // The logged constant is also the maximum size of the name field created in
            // initialize().
            log("\tmName: [" + this.name + "]; length (constant): " + SizeDefaults.loginNameMaxSize);
            log("\tmPassword: [" + this.password + "]; length (constant): " + SizeDefaults.loginPasswordMaxSize);
            log("\tmShowNetworkHelp: [" + this.showNetworkHelp + "]");

            // If loading throws, name and password stay empty and settings stays null, so
            // storeSettings() later saves nothing.
            this.settings = SettingsStore.load();
            world.dumpSettings();

            int recordVersion = settings.version;

            // Newer record versions are only logged and still read. storeSettings() always writes
            // version 4.
            if (recordVersion > 4) {

                logWarning("LoginScreen.initModel(); may be need to be revised; record version number is " + recordVersion);

            }
            this.name = settings.getName();
            this.password = settings.getPassword();
            this.showNetworkHelp = settings.showNetworkHelp;
            this.installId = settings.installID;

            log("values from record store:");
            log("\tmName: [" + this.name + "]");
            log("\tmPassword: [" + this.password + "]");
            log("\tmShowNetworkHelp: [" + this.showNetworkHelp + "]");
            log("\tmInstallID: [" + this.installId + "]");

        } catch (Exception e) {

            logError(e.getMessage() + ";LoginScreen.initModel(); could not load settings");

        } finally {

            // Set even when loading failed, so isInitialized() reports true either way.
            this.modelLoaded = true;

        }

    }

    /**
     * Saves the model to the persistent store. The name and password are
     * read from the text fields on the form.
     */
    public final void pause() throws Exception {

        // Input is read from the fields, so pause() saves nothing if the view was never created.
        String name = getNameInput();

        String password = getPasswordInput();

        if (name == null) {

            logWarning("view name is null!");
            return;

        }

        if (password == null) {

            logWarning("view password is null!");
            return;

        }

        try {

            storeSettings(name, password, showNetworkHelp);

        } catch (Exception e) {

            logError(e.getMessage() + ";LoginScreen.saveModel(); could not load settings");

        }


    }

    private void storeSettings(final String name, final String password, final boolean showNetworkHelp) {

        if (this.settings == null) {

            log("Error: No settings object to save.");
            return;

        }

        this.settings.setName(name);

        // the masked placeholder means the password was not changed
        if (password.compareTo("***") != 0) {

            this.settings.setPassword(password);

        }


        this.settings.setShowNetworkHelp(showNetworkHelp);

        // Every save marks the record as version 4, the highest version loadModel() reads without
        // a warning.
        this.settings.setVersion(4);

        // The store is written only when settings.dirty is set.
        if (this.settings.dirty) {

            SettingsStore.save(this.settings);
            world.dumpSettings();

        }

    }

    public final void releaseResources() {

        log("LoginScreen.closeModel() called");

        this.modelLoaded = false;

    }

    /**
     * Returns the trimmed text of the name field, or null if there is no
     * field.
     */
    private String getNameInput() {

        if (this.nameField == null) {

            return null;

        }

        return this.nameField.getString().trim();

    }

    /**
     * Returns the trimmed, upper-cased text of the password field, or null
     * if there is no field.
     */
    private String getPasswordInput() {

        if (this.passwordField == null) {

            return null;

        }

        String p = this.passwordField.getString().trim();

        if (p != null) {

            // The password is stored and sent in upper case. The "***" placeholder is unchanged by
            // this.
            p = p.toUpperCase();

        }

        return p;

    }

    /**
     * Returns the login form.
     */
    public final Form getScreenModel() {

        return this.form;

    }

    /** Returns the displayed screen. */
    public final Displayable getDisplayable() {

        return this.view;

    }

    /**
     * Creates the form with the welcome text, the logo, the version, the
     * name and password fields, a spacer, the Login and New User items and
     * the platform text.
     */
    public final void initialize() throws Exception {

        // make the Commands
        this.newUserCommand = new Command("New User", Command.ITEM, 0);

        this.tipOkCommand = new Command("Ok", Command.SCREEN, 0);

        this.dontShowCommand = new Command("Don't show again", Command.SCREEN, 1);

        this.tipCancelCommand = new Command("Cancel", Command.SCREEN, 1);

        // make the items

        this.form = new KeypadMenu(null, AppContext.formStyle);

        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        StringItem welcomeItem = new StringItem(null, "Welcome to");
        form.addItem(welcomeItem, AppContext.welcomeStyle);

        String logoFilename = "/MojoLogoLQ8-A-XX.png";
        Image logo = Image.createImage(logoFilename);
        if (logo == null) {

            logWarning("LoginScreen.createView(); failed to load image (logo)");

        } else {

            // the image holds ten frames stacked vertically
            int height = logo.getHeight() / 10;
            // Each frame is a tenth of the image height, e.g. a 300 px tall image gives 30 px
            // frames.
            Sprite logoSprite = SpriteFactory.createSprite(logo, logo.getWidth(), height);

            if (logoSprite == null) {

                logWarning("LoginScreen.createView(); failed to make sprite (logo)");

            } else {

                TitledSprite logoTitledSprite = new TitledSprite(world, "Logo", logoSprite);
                form.addItem(logoTitledSprite, AppContext.logoStyle);

            }

        }

        StringItem versionStringItem = new StringItem(null, "version 1.0.0");
        form.addItem(versionStringItem, AppContext.blockStyle);

        // Create the TextField for the name
        this.nameField = new MultiTapTextField("Name:", this.name, SizeDefaults.loginNameMaxSize, TextField.ANY, AppContext.nameStyle);
        this.nameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        // TextField.ANY is 0, so this gives ANY with predictive input turned off.
        this.nameField.setConstraints(TextField.NON_PREDICTIVE);
        // Create the TextField for the password, masked if one is stored
        String pw = "";

        if (this.password != null && this.password.length() > 0) {

            // The stored password is never put in the field. processCommand() and storeSettings()
            // treat "***" as "keep the stored password".
            pw = "***";

        }

        this.passwordField = new MultiTapTextField("Password:", pw, SizeDefaults.loginPasswordMaxSize, TextField.ANY, AppContext.passwordStyle);
        this.passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.passwordField.setConstraints(TextField.NON_PREDICTIVE);

        this.form.append(this.nameField);
        this.form.append(this.passwordField);

        Spacer spacer = new Spacer(this.getScreenWidth(), (this.form.getHeight() / 2));
        this.form.append(spacer);

        this.loginItem = new StringItem(null, "Login", 2);
        this.newUserItem = new StringItem(null, "New User", 2);

        this.loginItem.focusable = 2;
        this.newUserItem.focusable = 2;

        this.loginItem.setLayout(16384);
        this.newUserItem.setLayout(16384);

        this.loginItem.setDefaultCommand(MvcController.loginCommand);
        // processCommand() matches this command by its label "New User", not by identity.
        this.newUserItem.setDefaultCommand(newUserCommand);

        this.loginItem.setCommandListener(this);
        this.newUserItem.setCommandListener(this);

        this.form.addItem(this.loginItem, AppContext.loginStyle);
        this.form.addItem(this.newUserItem, AppContext.newUserStyle);
        this.form.addItem(spacer, AppContext.blockStyle);

        StringItem swVersionStringItem = new StringItem(null, "Nokia/S80m");
        form.addItem(swVersionStringItem, AppContext.nokiaStyle);

        // focus the New User item
        this.form.setFocusedItem(this.newUserItem);

        this.view = this.form;

        world.hideStatus();

    }

    /**
     * Creates the form if needed and completes the view.
     */
    public final void refreshView() throws Exception {

        // The form is built only once. After stopTasks() clears it, the next refresh builds it
        // again.
        if (this.form == null) {

            initialize();

        }

        completeView();


    }

    /**
     * Call the update method on the base class.
     */
    public final void completeView() throws Exception {

        super.completeView();

    }

    /**
     * Detaches the items from this screen, empties the form and drops the
     * references to it.
     */
    public final void stopTasks() {

        log("LoginScreen.closeView()... mForm:" + stringOf(this.form));

        if (this.form == null) {

            return;

        }

        if (this.loginItem != null) {

            // Listeners are detached so the items no longer call back into this screen once it is
            // closed.
            this.loginItem.setCommandListener(null);
            this.loginItem = null;

        }

        if (this.newUserItem != null) {

            this.newUserItem.setCommandListener(null);
            this.newUserItem = null;

        }

        ItemAccessor.selectIndex(this.form, -1);

        log("LoginScreen.closeView(); removing items...");
        this.form.deleteAll();

        this.form = null;
        this.view = null;

        log("LoginScreen.closeView(); done");

    }

    /**
     * The content of this form can't be changed; always throws.
     */
    public final void displayItem(Item item) throws RecordException {

        // Always throws, so callers cannot add items to this fixed form.
        throw new RecordException("Form content can't be changed");

    }

    /**
     * The content of this form can't be changed; always throws.
     */
    public final int removeItem(Item item) throws RecordException {

        throw new RecordException("Form content can't be changed");

    }

    public final void trimChatList() throws RecordException {

        throw new RecordException("Form content can't be changed");

    }

    /**
     * Gets the width of the Login Form, or zero if it's null.
     */
    public final int getScreenWidth() {

        if (this.form == null) {

            return 0;

        }

        return this.form.getWidth();

    }

    public final void disableLinks() {

        logWarning("LoginScreen.disableLinks(); not implemented!");

    }

    private void showAlert(String title, String msg, Command cmd1,
                            Command cmd2, Command cmd3) {

        try {

            log("Displaying Alert: " + msg);

            AutoDismissAlert alert = new AutoDismissAlert(title);

            alert.setString(msg);
            alert.timeoutMillis = Alert.FOREVER;
            alert.addCommand(cmd1);
            alert.addCommand(cmd2);
            alert.addCommand(cmd3);
            alert.setCommandListener(this);

            AppContext.show(ChatBase.display, alert);

            // Set only after the alert was shown without an exception.
            this.alertShowing = true;

        } catch (Exception e) {

            logError(e.getMessage() + ";LoginScreen.showAlert(4)");

        }

    }

    private void queueLoginTask(String name, String password, String installId) {

        // create and queue up the login Task
        LoginTask task = new LoginTask(world, MojoWorld.parser, name, password, installId);
        log("LoginTask queued by doCommand()");
        ChatBase.world.queueTask(task);

    }

    private void showConnecting() {

        // The alert flag is cleared before the connecting notice replaces the alert.
        alertShowing = false;
        showAlertWithCommand("Network", "Connecting...\nPlease wait.");

    }

    public final boolean processCommand(Command cmd, Displayable d) {

        // A null label becomes "null" so the equals() tests below cannot throw.
        String label = cmd.getLabel();
        if (label == null) {

            label = "null";

        }
        try {

            boolean connect = false;
            boolean showTip = false;

            // When showNetworkHelp is set, Login shows the tip and returns without connecting. Ok
            // or "Don't show again" in the tip then connects.
            if (label.equals("Login")) {

                connect = true;
                showTip = this.showNetworkHelp;

            } else if (cmd == dontShowCommand) {

                log("LoginScreen.doCommand(); updating settings (dontshowNetworkHelp)");
                // The tip is turned off and saved at once, using the stored name and password
                // rather than the field contents.
                this.showNetworkHelp = false;
                storeSettings(this.name, this.password, this.showNetworkHelp);
                connect = true;
                showTip = this.showNetworkHelp;

            } else if (cmd == tipOkCommand) {

                // okCommand, the command of the missing-values alert, is left to doBaseCommand(),
                // which dismisses the alert and shows the form again.
                connect = true;
                showTip = false;

            } else if (cmd == tipCancelCommand) {

                alertShowing = false;
                // Cancel on the tip returns to this screen without connecting.
                world.mLoginScreen.showScreen();

                return true;

            } else if (label.equals("New User")) {

                world.mNewUserScreen.showScreen();
                return true;

            }

            if (showTip) {

                String networkHelpMsg = "MojoWorld needs to connect to the internet " +
                        "so it can show you what's going on. Most phones will " +
                        "ask you if this is ok (coming up soon), but some will " +
                        "ask you every few seconds!" + "\n" + "\n" + 
                        "If you can say \"Yes, and don't ask me again\", that's great, otherwise " +
                        "you'll need to turn this off using your phone's menu, " + 
                        "(before it drives you mad!)." + "\n" + "\n";

                networkHelpMsg += "You've got a Nokia phone, so if you have this " +
                        "problem, go to your phone's main menu and follow the steps " +
                        "below - if your phone doesn't have an option (or something " +
                        "similar), skip to the next step and keep going..." + "\n" + "\n";

                networkHelpMsg += "1) Main Menu" + "\n" + 
                        "2) Applications or Tools or Settings" + "\n" + 
                        "3) Collection or Control Panel" + "\n" + 
                        "4) Data Management" + "\n" + 
                        "5) Manager or Select Application or Games" + "\n" + 
                        "6) move to MojoWorld (you may not need to click on it)" + "\n" + 
                        "7) Options or Details" + "\n" + 
                        "8) Suite Settings" + "\n" + 
                        "9) Settings or App access or Network Permissions tab" + "\n" + 
                        "10) Communications" + "\n" + 
                        "11) change Web/Internet/Network Access to \"Ask first time\" or \"Allowed\" or \"Session\"";

                showAlert("Internet Tip:", networkHelpMsg + "\n" + "\n" +
                        "You can continue to use MojoWorld now and see how your phone acts. " +
                        "We suggest you DON'T choose \"Don't show this again\" until you've " + 
                        "got it working right." + "\n" + "\n" + "Have Fun!" +
                        "\n" + "-The MojoWorld Team.", this.dontShowCommand,
                        this.tipOkCommand,
                        this.tipCancelCommand);

                return true;

            }

            // Unrecognised commands return false, which makes handleCommand() log a warning.
            if (!connect) {

                return false;

            }

            String nameInput = getNameInput();
            String passwordInput = getPasswordInput();

            // the masked placeholder stands for the stored password
            if (passwordInput.equals("***")) {

                passwordInput = this.password;

            }

            boolean readyToConnect = true;

            // An empty name or password shows an alert instead of connecting.
            if (nameInput == null || nameInput.length() == 0) {

                readyToConnect = false;

            }

            if (passwordInput == null || passwordInput.length() == 0) {

                readyToConnect = false;

            }

            if (readyToConnect) {

                // The connecting notice is shown first, then the credentials are kept and saved,
                // and only then is the login task queued.
                showConnecting();

                this.name = nameInput;
                this.password = passwordInput;

                // Credentials are saved before the login runs, so they stay stored even if the
                // login fails.
                storeSettings(this.name, this.password, this.showNetworkHelp);

                queueLoginTask(this.name, this.password, this.installId);

            } else {

                showAlertWithCommand("", "Sorry, You need to enter values for " + "both fields:" + "\n- Name:" + "\n- Password:", okCommand);

            }

            // indicate that the command was processed
            return true;

        } catch (Exception e) {

            logError(e.getMessage() + ";LoginScreen.doCommand()");

            return false;

        }

    }

    /**
     * Passes an item command on to processCommand() with the current view.
     */
    public final void handleCommand(final Command cmd, final Item item) {

        boolean processed = false;

        try {

            // An item command is handled as if it came from the current view.
            processed = processCommand(cmd, this.view);

        } catch (Exception e) {

            logError(e.getMessage() + ";LoginScreen.commandAction()");

        } finally {

            if (!processed) {

                logWarning("LoginScreen.doCommand(); did not process command for item: " + ClassNames.getNullLabel());

            }

        }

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

        return "LoginScreen";

    }

    
    /** Identifies this class. */
    public final String toString() {

        return "LoginScreen";

    }

    // instance variables
    /**
     * modelLoaded is set true once loadModel() has run and cleared when the
     * model is closed.
     */
    private boolean modelLoaded;
    /** whether this screen may be paused */
    private boolean ready;    	
    /** the Screen that is used to render the View */
    public Displayable view;
    /** the object holding current settings */
    private Settings settings;
    /** the user name */
    private String name;
    /** the password */
    private String password;
    /** whether the network help tip is shown before logging in */
    private boolean showNetworkHelp = true;
    /** the install id sent with the login */
    private String installId = "";
    /** the form is the actual container of all the (visual) items */
    private Form form;
    /** just one of our fields */
    private MultiTapTextField nameField;
    /** just another of our fields */
    private MultiTapTextField passwordField;
    /** the Login item */
    private StringItem loginItem;
    /** the New User item, focused first */
    private StringItem newUserItem;
    // these Commands are included in the form:
    private Command newUserCommand;
    /**
     * Compared by identity in processCommand(), unlike the commands matched by label.
     */
    private Command dontShowCommand;
    /** the Ok command of the network help alert */
    private Command tipOkCommand;
    /** the Cancel command of the network help alert */
    private Command tipCancelCommand;
}
