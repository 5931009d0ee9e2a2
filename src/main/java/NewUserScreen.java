import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * Screen that lets the user create a new account by entering a name,
 * a password (with confirmation) and a gender.
 */
public final class NewUserScreen
    extends MvcController
    implements CommandHandler
{
    /**
     * Built by initialize and set back to null by stopTasks, so null means there is no view.
     */
    private Form
        form;

    private MultiTapTextField
        nameField,
        passwordField,
        confirmPasswordField;

    private ChoiceGroup
        genderChoice;

    private String
        defaultName,
        defaultPassword,
        defaultConfirmPassword,
        defaultGender;

    private StringItem
        okButton,
        cancelButton;

    private Displayable displayable = null;

    private boolean active;

    private boolean initialized;

    /** the task that gets queued when the user selects OK */
    private CreateUserTask pendingTask;

    /**
     * Only fills the default values; the form and its fields are not built until initialize runs.
     */
    public NewUserScreen()
        throws Exception
    {
        initDefaults();
        initialized = true;
    }

    public final MvcController getCurrentScreen()
    {
        return this;
    }

    /**
     * Reports the active flag, which initDefaults sets and releaseResources clears.
     */
    public final boolean isInitialized()
    {
        return active;
    }

    /**
     * Reports the initialized flag, which is set once the constructor has run initDefaults.
     */
    public final boolean isPausable()
    {
        return initialized;
    }

    /**
     * Saves the entered values to the settings store when they are valid
     * and differ from the defaults.
     */
    public final void pause()
        throws Exception
    {
        // The getters return null until initialize has built the fields, so a pause before that
        // saves nothing.
        String
            viewName = getViewName(),
            viewPassword = getPassword(),
            viewConfirmPassword = getConfirmPassword(),
            viewGender = getGender();

        if (null == viewName)
        {
            log("view name is null!");
            return;
        }

        if (null == viewPassword)
        {
            log("view password is null!");
            return;
        }

        // The getters trim their input, so a name or password made only of spaces counts as empty
        // here and nothing is stored.
        if (viewName.equals(""))
        {
            log("view name matches default!");
            return;
        }

        if (viewPassword.equals(""))
        {
            log("view password matches default!");
            return;
        }

        // Both values are already trimmed and upper-cased, so "abc" and " ABC" count as a match.
        if (!(viewPassword.equals(viewConfirmPassword)))
        {
            log("password and confirm password don't match");
            return;
        }

        // Saves only when name, password or gender differ from the defaults. The confirm value is
        // not compared because it equals the password at this point.
        boolean dirty = false;

        if (!(viewName.equals(defaultName)))
         {
            dirty = true;
        }

        if (!(viewPassword.equals(defaultPassword)))
         {
            dirty = true;
        }

        if (!(viewGender.equals(defaultGender)))
         {
            dirty = true;
        }

        if (false == dirty)
        {
            return; //no changes to save
        }

        try
        {
            //load up the current settings object so that the
            //other stored values are kept
            Settings settings = SettingsStore.load();
            // Version 4 makes the written record include showNetworkHelp and installID as well.
            settings.setVersion(4);
            settings.setName(viewName);
            settings.setPassword(viewPassword);
            settings.setGender(viewGender);
            SettingsStore.save(settings);
            settings = null;
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so pause returns normally even when the settings
            // cannot be loaded or saved.
            String s = "NewUserScreen.saveModel(); could not save settings";
            s = e.getMessage() + s;
            logError(s);
        }
    }

    public final void releaseResources()
    {
        log("LoginScreen.closeModel() called");
        active = false;
    }

    /**
     * Returns the name associated with this view (if any)
     *
     * @return name associated with this view.
     */
    private String getViewName()
    {
         if (null == nameField)
        {
            return null;
        }

        String name = nameField.getString();
         // Leading and trailing spaces never reach validation or storage.
         name = name.trim();

        return name;
    }

    /**
     * Returns the password associated with this view (if any)
     *
     * @return password associated with this view, in upper case.
     */
    private String getPassword()
    {
         if (null == passwordField)
        {
            return null;
        }

        String password = passwordField.getString();
         password = password.trim();

         if (null != password)
        {
            // Upper-casing makes the password case-insensitive: "secret" and "SECRET" are stored
            // and compared as the same value.
            password = password.toUpperCase();
        }

        return password;
    }

    /**
     * Returns the confirm password associated with this view (if any)
     *
     * @return confirmPassword associated with this view, in upper case.
     */
    private String getConfirmPassword()
    {
         if (null == confirmPasswordField)
        {
            return null;
        }

        String confirmPassword = confirmPasswordField.getString();
         confirmPassword = confirmPassword.trim();

         if (null != confirmPassword)
        {
            confirmPassword = confirmPassword.toUpperCase();
        }

        return confirmPassword;
    }


    /**
     * Returns the gender associated with this view
     *
     * @return "M" or "F", or null until initialize has built the choice.
     */
    private String getGender()
    {
        if (null == genderChoice)
        {
            return null;
        }

        int selection = genderChoice.getSelectedIndex();
        // -1 means nothing is selected; the fallback "M" matches defaultGender.
        if (-1 == selection)
        {
            String s = "NewUserScreen.getViewGender(); " +
                       "no selection for gender (defaulting to 'M') !";
            logWarning(s);
            return "M";
        }

        String item = genderChoice.getString(selection);
        // Any label other than "Male" maps to "F", so this text must stay equal to maleLabel in
        // initialize.
        if (item.equals("Male"))
        {
            return "M";
        }
        else
        {
            return "F";
        }
    }

    /** @return the Form for this screen */
    public final Form getScreenModel(){ return form; }

    public final Displayable getDisplayable()
    {
        return displayable;
    }

    /*
        Builds the form: wrapped instructions, the name and password
        fields, the gender choice and the Ok / Cancel buttons.
     */
    public final void initialize() throws Exception
    {
        form = new KeypadMenu(null, AppContext.formStyle);

        StringItem
            item;
        Font
            font = ChatBase.font;

        String
            s,
            lines[];
        final String
            description =
            "Please select your character\'s details," +
            " (all of these can be changed once you enter MojoWorld).";

        //*** show wrapped instructions   ***
        int width = getAvailableWidth();
        // Each returned line becomes its own StringItem, so the instructions wrap to the available
        // width.
        lines = StringUtils.wrapText(description,
                                     font,
                                     width,
                                     width);

        for (int i = 0; i < lines.length; ++i)
        {
            s = lines[i];
            item = new StringItem(null, s, AppContext.lineStyle);
            form.append(item);
        }
        //*** end of show wrapped instructions ***

        nameField = new MultiTapTextField("Name:",
                                          defaultName,
                                          SizeDefaults.newNameMaxSize,
                                          0,
                                          AppContext.nameStyle);
        // The passwords are upper-cased by their getters whatever the input mode, so the
        // lower-case mode only affects what the user sees while typing.
        nameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        nameField.setConstraints(TextField.NON_PREDICTIVE);

        passwordField = new MultiTapTextField("Password:",
                                              defaultPassword,
                                              SizeDefaults.newPasswordMaxSize,
                                              0,
                                              AppContext.passwordStyle);
        passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        passwordField.setConstraints(TextField.NON_PREDICTIVE);

        confirmPasswordField = new MultiTapTextField("Confirm Password:",
                                                     defaultConfirmPassword,
                                                     SizeDefaults.confirmPasswordMaxSize,
                                                     0,
                                                     AppContext.passwordStyle);
        confirmPasswordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        confirmPasswordField.setConstraints(TextField.NON_PREDICTIVE);

        form.append(nameField);
        form.append(passwordField);
        form.append(confirmPasswordField);

        final String
            choicePrefix = "Gender:",
            maleLabel = "Male",
            femaleLabel = "Female";

        genderChoice = new ChoiceGroup(choicePrefix,
                                       Choice.EXCLUSIVE,
                                       AppContext.genderStyle);
        genderChoice.append(maleLabel,
                            null,
                            AppContext.choiceOptionStyle);

        genderChoice.append(femaleLabel,
                            null,
                            AppContext.choiceOptionStyle);

        //select the first option
        genderChoice.setSelectedIndex(0, true);

        //LAYOUT_2 | LAYOUT_NEWLINE_AFTER
        genderChoice.setLayout(16896);
        form.append(genderChoice);

        //spacer between the items and the buttons
        Spacer spacer = new Spacer(getScreenWidth(), font.getHeight() / 2);
        form.append(spacer);
        font = ChatBase.font;
        //2 is the button appearance
        okButton = new StringItem(null, "Ok", 2, AppContext.okStyle);

        cancelButton = new StringItem(null, "Cancel", 2, AppContext.cancelStyle);

        okButton.focusable = 2;
        cancelButton.focusable = 2;
        //LAYOUT_2
        okButton.setLayout(16384);
        cancelButton.setLayout(16384);
        // processCommand dispatches on the command label, so these commands must carry the labels
        // "Ok" and "Cancel" to be acted on.
        okButton.setDefaultCommand(okCommand);
        cancelButton.setDefaultCommand(cancelCommand);

        okButton.setCommandListener(this);
        cancelButton.setCommandListener(this);

        int okWidth = font.stringWidth("Ok");
        int cancelWidth = font.stringWidth("Cancel");
        form.append(okButton);
        form.append(cancelButton);
        form.addItem(spacer, AppContext.buttonPosition);

        // Links the form back to this controller before it is exposed through getDisplayable,
        // which returns null until the next line.
        form.display = this;
        displayable = form;
    }

    public final void refreshView() throws Exception
    {
    }

    /**
     * Detaches the button listeners, empties the form and drops it. A second call returns at the
     * null check below.
     */
    public final void stopTasks()
    {
        String detail = "NewUserScreen.closeView()... mForm:" + stringOf(form);
        log(detail);

        if (null == form)
        {
            return; //nothing to do
        }

        if (null != okButton)
        {
            //remove self as the commandAction listener
            okButton.setCommandListener(null);

            okButton = null;
        }

        if (null != cancelButton)
        {
            //remove self as the commandAction listener
            cancelButton.setCommandListener(null);

            cancelButton = null;
        }

        //remove all items from the form
        String logDetail =
            "NewUserScreen.closeView(); removing items";

        log(logDetail);
        form.deleteAll();

        //reclaim final reference
        form = null;
        displayable = null;
    }

    public final void displayItem(Item item) throws RecordException
    {
         throw new RecordException("Form content can't be changed");
    }

    /** Not supported; the form content is fixed. */
    public final int removeItem(Item item) throws RecordException
    {
        throw new RecordException("Form content can't be changed");
    }

    /** Not supported; the form content is fixed. */
    public final void trimChatList() throws RecordException
    {
        throw new RecordException("Form content can't be changed");
    }
    
    public final int getScreenWidth()
    {
        if (null == form)
        {
            return 0; //no view, so no width
        }

        return form.getWidth();
    }

    /** Not implemented for this screen; only logs a warning. */
    public final void disableLinks()
    {
     
        String s;

        s = "disableLinks(); not implemented!";
        logWarning(s);
    }

    /**
     * Handles the Ok and Cancel commands.
     *
     * @return true if the command was processed
     */
    public final boolean processCommand(Command command, Displayable screen)
    {
        //check if the command is an OK or Cancel menu command
        String label = command.getLabel();
        // Substituting "null" keeps the equals calls below from throwing. Such a command matches
        // neither branch, so the method returns false.
        if (null == label)
        {
            label = "null";
        }

        try
        {
            // While an alert is showing, both Ok and Cancel fall through and return false.
            if (alertShowing == false &&
                label.equals("Ok"))
            {
                //get the user
                String
                    viewName = getViewName(),
                    viewPassword = getPassword(),
                    viewConfirmPassword = getConfirmPassword(),
                    viewGender = getGender();

                //validate the user entries, display an alert if
                //problem, else queue a create user task

                //is the name & password empty?
                boolean validEntry = true;

                // Checks run in order: name, password, confirm, then match. Each runs only if the
                // earlier ones passed, so viewConfirmPassword is non-null when equals is called.
                if (null == viewName ||
                    viewName.length() == 0)
                {
                    validEntry = false;
                }

                if (validEntry)
                {
                    if (null == viewPassword ||
                        viewPassword.length() == 0)
                    {
                        validEntry = false;
                    }
                }

                //make sure the entered password is the same as the
                //confirmed password
                if (validEntry)
                {
                    if (null == viewConfirmPassword ||
                        viewConfirmPassword.length() == 0)
                    {
                        validEntry = false;
                    }
                }

                if (validEntry)
                {
                    if (!viewConfirmPassword.equals(viewPassword))
                    {
                        validEntry = false;
                    }
                }

                if (validEntry)
                {
                    //save user entered data to settings prefs

                    //load up the current settings object so that the
                    //other stored values are kept
                    Settings settings = SettingsStore.load();

                    //update with new/changed data from setup form
                    settings.setName(viewName);
                    settings.setPassword(viewPassword);
                    settings.setGender(viewGender);
                    SettingsStore.save(settings);

                    //load up the installID
                    String installID = settings.installID;
                    // SettingsStore.load generates an install ID when the stored one is empty, so
                    // installID is not empty here.
                    settings = null;

                    //create a 'create user' task
                    pendingTask = new CreateUserTask(world,
                                                     MojoWorld.parser,
                                                     viewName,
                                                     viewPassword,
                                                     viewGender,
                                                     installID);
                    // The connecting message is shown before the task is queued.
                    showAlertWithCommand("Network", "Connecting...\nPlease wait.");

                    String logDetail = "CreateNewUserTask queued by doCommand()";
                    log(logDetail);
                    //queue the task
                    world.queueTask(pendingTask);

                    return true;
                }
                else
                {
                    //the user information did not pass validation
                    String
                        title = "",
                        detail = "Sorry, you need to enter values for: \n" +
                            "- Name:" + "\n" +
                            "- Password:" + "\n" +
                            "- Confirm Password:" + "\n" +
                            "The passwords must also match.";

                    // One alert lists every required field whatever check failed. Returning true
                    // keeps handleCommand from logging a warning.
                    showAlertWithCommand(title, detail, okCommand);

                    return true;
                }
            }
            else if (alertShowing == false &&
                     label.equals("Cancel"))
            {
                //go back to the previous screen
                world.mLoginScreen.showScreen();

                return true;
            }
        }
        catch (Exception e)
        {
            String detail =
                "NewUserScreen.doCommand()";

            detail = e.getMessage() + ";" + detail;
            logError(detail);

            // Returning false makes handleCommand log that the command was not processed.
            return false; //not processed
        }

            return false; //not processed
    }

    /**
     * Logs the selection when the gender choice changes.
     */
    public final void itemStateChanged(Item item)
    {
        if (item instanceof ChoiceGroup)
        {
            ChoiceGroup choice =
                (ChoiceGroup) item;

            int selection = choice.getSelectedIndex();

            String detail =
                "user selected: " + choice.getString(selection);

            log(detail);
        }
    }

    /**
     * For concurrency, you should synchronize impls of this method.
     */
    public final void handleCommand(Command command, Item item)
    {
        // Commands are handled one at a time under commandLock.
        synchronized (commandLock)
        {
            boolean done = false;
            try
            {
                //handle the command
                done = processCommand(command, displayable);
            }
            catch (Exception e)
            {
                String detail = "NewUserScreen.commandAction()";
                detail = e.getMessage() + ";" + detail;
                logError(detail);
            }
            finally
            {
                if (done == false)
                {
                    String detail = "NewUserScreen.commandAction(); " +
                         "doCommand() did not process command " +
                         "for item: " + item;
                    logWarning(detail);
                }
            }
        }
    }
    
    public final void log(String message)
    {
        message = message.replace('\n', '|');
    }

    public final void logDetail(String message)
    {
        message.replace('\n', '|');
    }

    public final void logWarning(String message)
    {
        message.replace('\n', '|');
    }

    public final void logError(String message)
    {
        message.replace('\n', '|');
    }

    public final String getScreenName()
    {
        return "NewUserScreen";
    }

    public final String toString()
    {
        return "NewUserScreen";
    }

    /**
     * Each default is assigned only while it is still null. The gender default "M" matches the
     * choice that initialize selects first.
     */
    private void initDefaults()
        throws Exception
    {
        if (null == defaultName)
        {
            defaultName = "";
        }

        if (null == defaultPassword)
        {
            defaultPassword = "";
        }

        if (null == defaultConfirmPassword)
        {
            defaultConfirmPassword = "";
        }

        if (null == defaultGender)
        {
            defaultGender = "M";
        }

        active = true;
    }
}
