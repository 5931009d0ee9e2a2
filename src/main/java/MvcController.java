import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Base class for MojoWorld MVC components
 */
public abstract class MvcController extends ChatBase implements CommandListener {
    /** true once the exit command has been added */
    public boolean exitAdded;
    /**
     * Set once completeView() has appended the spacer, so each instance appends it at most once.
     */
    public boolean spacerAdded;

    /**
     * The controller last shown by showScreen(); compared by identity with getCurrentScreen() to
     * decide whether to pause the old screen and register the new one with the parser.
     */
    public static MvcController currentScreen;
    /**
     * True while an alert raised here is on screen; doBaseCommand() treats an "Ok" label as a
     * dismissal only while it is set.
     */
    public static boolean alertShowing;
    /**
     * What was on display when showProgress() last ran; hideProgress() restores it. It is shared
     * by all instances, so a second showProgress() before hideProgress() replaces it.
     */
    private static Displayable savedDisplayable;

    /** used to make alert queue access thread-safe */
    private static byte[] alertLock = new byte[0];
    /** alerts waiting to be shown by a DelayedAlertTask */
    public static Vector delayedAlerts = new Vector(10);
    /**
     * Set by notifyDisconnected() and cleared by the next completeView(), so links are disabled once
     * per disconnection across all screens.
     */
    public static boolean disconnected;

    /**
     * Held by completeView() and commandAction(), so a command is never handled while commands are
     * being added or removed.
     */
    public static byte[] commandLock = new byte[0];

    /** Exit (Quit) command -- terminates the MIDlet */
    private static final Command exitCommand = new Command("Exit MojoWorld", Command.SCREEN, 10);
    /** Log in command -- switches to LoginScreen */
    public static final Command loginCommand = new Command("Login", Command.SCREEN, 0);
    /** Cancel command -- aborts the current operation and dismisses the alert */
    public static final Command cancelCommand;
    /** OK command -- used to dismiss information Alerts */
    public static final Command okCommand;
    /**
     * Cancel command -- cancels the current task; the label differs from
     * cancelCommand so it is handled separately.
     */
    public static final Command cancelTaskCommand;

    static {
        new Command("Back", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.SCREEN, 0);
        okCommand = new Command("Ok", Command.SCREEN, 0);
        cancelTaskCommand = new Command("*Cancel*", Command.SCREEN, 0);
    }

    public abstract MvcController getCurrentScreen();

    /**
     * Frees resources held by this object.
     */
    public final void cleanup() {
        // Failures are logged, not thrown; if stopTasks() throws, releaseResources() does not run.
        try {
            stopTasks();
            releaseResources();
        } catch (Exception ex) {
            logError(ex.getMessage() + ";MVC.cleanup() for " + getScreenName());
        }
    }

    /**
     * Clear all delayed alerts.
     */
    public static void clearDelayedAlerts() {
        try {
            if (MvcController.delayedAlerts == null) {
                return;
            }
            {
                // Same lock as queueDelayedAlert() and getDelayedAlert(), so clearing never
                // interleaves with adding or taking an entry.
                synchronized (MvcController.alertLock) {
                    MvcController.delayedAlerts.removeAllElements();
                }
            }
        } catch(Exception ex) {
            // ignore
        }
    }

    /**
     * Returns true if the model has been initialized.
     */
    public abstract boolean isInitialized();

    /**
     * Returns true if this screen has to be paused when it is replaced.
     */
    public abstract boolean isPausable();

    /**
     * Called when the screen is replaced by another one.
     */
    public abstract void pause() throws Exception;

    /**
     * This method is called to release any resources held by an MVC.
     */
    public abstract void releaseResources();

    /**
     * Marks the session as connected.
     */
    public final void notifyConnected() {
        MojoWorld.connected = true;
    }

    /**
     * Marks the session as disconnected.
     */
    public final void notifyDisconnected() {
        MojoWorld.connected = false;
        disconnected = true;
    }

    /**
     * Called when the user has successfully created a new profile in MojoWorld.
     */
    public final void notifyCreateSuccess(String loginName) {
        // save name
        Settings store = SettingsStore.load();
        store.setName(loginName);
        int version = store.version;
        // Record versions above 4 are only logged; the method carries on with the same fields.
        if (version > 4) {
            logWarning("notifyCreateSuccess() may be need to be revised; record version number is " + version);
        }

        // Read back after setName(), so the login below uses the name just stored.
        String name = store.getName();
        String pwd = store.getPassword();
        String extId = store.installID;
        String msg = "Congratulations " + loginName + "!\nYour profile has been created in MojoWorld...";
        queueDelayedAlert("Success", msg, world.mNewUserScreen);

        // login with the specified information
        LoginTask loginTask = new LoginTask(world, MojoWorld.parser, name, pwd, extId);
        world.queueTask(loginTask);

        // save changes to the RecordStore (if any)
        if (store.dirty) {
            // Written only when the record reports a change.
            SettingsStore.save(store);
        }

        log("notifyCreateSuccess--finished");
    }

    /**
     * Called when an error occurs while trying to create a user profile.
     */
    public final void notifyCreateFailure(String msg) {
        queueDelayedAlert("", msg, world.mNewUserScreen, okCommand);
        log("notifyCreateFailure()--finished");
    }

    /**
     * Re-runs init() with viewReady cleared, then clears both histories behind a timed alert.
     */
    private void resetHistory() {
        initialised = false;
        this.init();

        try {
            MvcController current = getCurrentScreen();
            // False when the current screen's Displayable is not on display; then no alert is
            // shown and nothing needs hiding.
            boolean showProgress = showProgress(null, null, 3000, current);

            world.chatScreen.trimChatList();
            world.questionScreen.trimChatList();

            if (showProgress) {
                hideProgress();
            }
        } catch (Exception ex) {
            logError(ex.getMessage() + ";resetHistory(); problem clearing Chat or Question forms");
        }
    }

    private void saveName(String screenName) {
        //
        // save world name
        //
        Settings store = SettingsStore.load();
        store.setName(screenName);
        int version = store.version;
        if (version > 4) {
            logWarning("saveName() may be need to be revised; record version number is " + version);
        }

        // save changes to the RecordStore (if any)
        if (store.dirty) {
            SettingsStore.save(store);
        }
    }

    /**
     * Called to indicate that a login attempt was successful.
     */
    public final void notifyLoginSuccess(String screenName) {
        // The history reset happens before the name is saved and before the switch to ChatScreen
        // is queued; the switch runs as a task, not inline.
        resetHistory();
        saveName(screenName);
        
        //
        // switch to the ChatScreen
        //
        log("\t-> ChatScreen");
        DelayedSwitchScreenTask switchTask =
                new DelayedSwitchScreenTask(world.chatScreen);
        world.queueTask(switchTask);

        log("notifyLoginSuccess()--finished");
    }

    /**
     * Called to indicate a failure during login.
     */
    public final void notifyLoginFailure(String msg) {
        // The failure alert is aimed at the login screen so the user can retry.
        queueDelayedAlert("", "Login error: " + msg, world.mLoginScreen);
        log("notifyLoginFailure()--finished");
    }

    /**
     * Enters Question mode.
     */
    public final void enterQuestionMode() {
        // set flag
        MojoWorld.questionMode = true;

        log("Entering Question mode");
    }

    /**
     * Leaves Question mode and switches back to the ChatScreen.
     */
    public final void exitQuestionMode() {
        // set flag
        MojoWorld.questionMode = false;

        log("Exiting Question mode");

        // switch to ChatScreen
        DelayedSwitchScreenTask switchTask =
                new DelayedSwitchScreenTask(world.chatScreen);
        world.queueTask(switchTask);
    }

    /**
     * Resets the chat and question history.
     */
    public final void clearStatus() {
        resetHistory();
    }

    /**
     * Queues an error alert for the current screen.
     */
    public final void showError(String sHdr) {
        // The target is whatever getCurrentScreen() returns at the moment of the call.
        queueDelayedAlert("Error", sHdr, getCurrentScreen(), okCommand);
    }

    public abstract Form getScreenModel();

    public abstract Displayable getDisplayable();

    public abstract String getScreenName();

    /**
     * If the Displayable has not yet been created, calls initialize() and
     * completeView() on the current MVC object and then sets the Displayable's
     * CommandListener.
     */
    public final Displayable prepareDisplayable() throws Exception {
        // A null Displayable means the view has not been built yet; an existing one is only
        // refreshed, not rebuilt.
        Displayable dsp = getDisplayable();

        if (dsp == null) {
            // ensure that the model has been initialized
            if (!isInitialized()) {
                // The view is never built over a model that reports itself uninitialized.
                throw new RecordException("Model not initialized");
            }

            // create components for the view as necessary
            initialize();

            // add components to the view if necessary
            completeView();

            // get the Displayable if it is an MVCForm
            dsp = getDisplayable();
        } else {
            refreshView();
        }

        // register this object as the command listener
        dsp.setCommandListener(this);
        return dsp;
    }

    /**
     * Returns true if the current screen is the same as the current
     * MvcController.
     * @return
     */
    public final boolean isCurrentScreen() {
        boolean result;

        MvcController current = getCurrentScreen();
        // Identity test: true only when this controller's getCurrentScreen() is the very object
        // held in the static currentScreen.
        result = (current == currentScreen);

        return result;
    }

    /**
     * Pauses the previous MvcController if the current screen has changed,
     * then builds and displays the current Displayable.
     */
    public final void showScreen() {
        // Any exception, including one from pause(), is logged, and the switch stops at that
        // point.
        try {
            MvcController current = getCurrentScreen();
            if (!isCurrentScreen()) {
                if (currentScreen != null) {
                    MojoWorld.parser.removeListener(currentScreen);
                }

                // pause the previous the current screen as necessary
                if (currentScreen != null) {
                    if (currentScreen.isPausable()) {
                        currentScreen.pause();
                    }
                }

                // set the new current screen
                currentScreen = current;

                // Registration happens only when the screen changed, matching the single
                // unregister above.
                MojoWorld.parser.addListener(currentScreen);
            }

            // build displayable components
            Displayable dsp = prepareDisplayable();

            AppContext.show(display, dsp);
        } catch (Exception ex) {
            logError(ex.getMessage() + ";showScreen()");
        }
    }

    /**
     * Undoes the listener set by prepareDisplayable(), so a hidden screen receives no commands.
     */
    public final void hideScreen() {
        try {
            // clear commandListener set by prepareDisplayable()
            Displayable dsp = getDisplayable();
            if (dsp != null) {
                dsp.setCommandListener(null);
            }
        } catch(Exception ex) {
            logError(ex.getMessage() + ";hideScreen()");
        }
    }

    /**
     * Creates the Displayable as necessary and adds the appropriate Items to it.
     */
    public abstract void initialize() throws Exception;

    /**
     * Completes view initialization of the MVCForm.
     */
    public void completeView() throws Exception {
        // exitAdded keeps Exit from being added again on later calls.
        synchronized(commandLock) {
            log("MVC.completeView()...");

            Displayable dsp = getDisplayable();

            if (!exitAdded) {
                //
                // add exit command
                //
                dsp.addCommand(exitCommand);
                exitAdded = true;
            }

            //
            // remove/add login command as necessary
            //
            updateLoginCommand();

            MvcController current = getCurrentScreen();
            // Only the chat and question screens get their contents refreshed here.
            if (current == world.chatScreen) {
                refreshChat();
            } else if (current == world.questionScreen) {
                refreshQuestions();
            }

            // handle disconnection if necessary
            if (MvcController.disconnected) {
                // The flag is cleared after the links are disabled, so the next completeView()
                // skips this block.
                log(">>>Disconnected");
                disableLinks(current);
                MvcController.disconnected = false;
            }

            if (!spacerAdded) {
                // append a spacer once
                Spacer spacer = new Spacer(getScreenWidth(), 20);
                getScreenModel().append(spacer);
                spacerAdded = true;
            }
        }
    }

    /**
     * Login is offered only while MojoWorld.connected is false, as left by notifyDisconnected().
     */
    private void updateLoginCommand() {
        Displayable dsp = getDisplayable();

        if (MojoWorld.connected) {
            //
            // remove login command
            //
            dsp.removeCommand(loginCommand);
        } else {
            //
            // add login command
            //
            dsp.addCommand(loginCommand);
        }
    }

    /**
     * This method is called when an MVCFrame returns to active status; use it to
     * update the contents of any visual Items as necessary to reflect changes in
     * the current state of the model.
     */
    public abstract void refreshView() throws Exception;

    public abstract void stopTasks() throws Exception;

    /**
     * Used to display alerts with the cancel command.
     * @param title title
     * @param msg message
     */
    public final void showAlertWithCommand(String title, String msg) {
        // The alert's commands go to this controller's commandAction(); cancelCommand is matched
        // there by its "Cancel" label.
        try {
            log("Displaying Alert: " + msg);

            // create Alert
            AutoDismissAlert alert = new AutoDismissAlert(title);
            alert.setString(msg);
            alert.timeoutMillis = Alert.FOREVER;
            alert.addCommand(cancelCommand);
            alert.setCommandListener(this);

            // display Alert
            AppContext.show(display, alert);

            // set flag
            alertShowing = true;
        } catch (Exception ex) {
            logError(ex.getMessage() + ";showAlert(2)");
        }
    }

    /**
     * Used to display alerts with the given command.
     * @param title title
     * @param msg message
     */
    public final void showAlertWithCommand(String title, String msg, Command cmd) {
        // Same as the two-argument form with the caller's command in place of cancelCommand; an
        // "Ok" command is recognised only while alertShowing is true.
        try {
            log("Displaying Alert: " + msg);

            // create Alert
            AutoDismissAlert alert = new AutoDismissAlert(title);
            alert.setString(msg);
            alert.timeoutMillis = Alert.FOREVER;
            alert.addCommand(cmd);
            alert.setCommandListener(this);

            // display Alert
            AppContext.show(display, alert);

            // set flag
            alertShowing = true;
        } catch (Exception ex) {
            logError(ex.getMessage() + ";showAlert(3)");
        }
    }

    /**
     * Displays a timed alert if the given screen is still the current one.
     * @param title title
     * @param msg message
     */
    public final boolean showProgress(String title, String msg, int timeout, MvcController screen) {
        // Cleared first, so the result is false whenever no alert is shown, including when an
        // exception occurs before it is set.
        alertShowing = false;
        try {
            // Saved even when no alert is shown, so hideProgress() puts back whatever was current.
            savedDisplayable = display.getCurrent();

            log("showTimedAlert() -- current displayable: " + stringOf(savedDisplayable));

            // The alert appears only if the given screen is still on display; a screen that was
            // switched away is not covered.
            if (screen.getDisplayable() != savedDisplayable) {
                log("\tNot displaying timedAlert because the screen has changed -- this is intentional");
            } else {
                log("\tDisplaying Timed Alert: " + msg);

                //
                // create Alert
                //
                AutoDismissAlert alert = new AutoDismissAlert(title);
                // msg may be null, leaving the text unset; title may also be null, as
                // resetHistory() passes.
                if (msg != null) {
                    alert.setString(msg);
                }
                alert.timeoutMillis = timeout;

                //
                // display Alert
                //
                AppContext.show(display, alert);

                log("\tdisplayable now: " + stringOf(alert));

                // set flag
                alertShowing = true;
            }
        } catch (Exception ex) {
            logError(ex.getMessage() + ";showTimedAlert()");
        }

        return alertShowing;
    }

    /**
     * Restore the current Displayable.
     *
     */
    public final void hideProgress() {
        // Restores the Displayable saved by the latest showProgress(); if that fails, the current
        // screen is shown again instead.
        try {
            // removed timed alert and restore the previous Displayable
            alertShowing = false;

            log("removeTimedAlert() -- Restoring displayable (may not have changed): " + stringOf(savedDisplayable));
            AppContext.show(display, savedDisplayable);
            try{Thread.sleep(10);}catch(InterruptedException e){}
        } catch (Exception ex) {
            logError(ex.getMessage() + ";removeTimedAlert()");
            getCurrentScreen().showScreen();
        }
    }

    /**
     * A null title is allowed and only logged; a null msg or screen is logged and nothing is
     * queued.
     */
    public final void queueDelayedAlert(String title, String msg, MvcController screen) {
        try {
            log("MVC.queueDelayedAlert(3);Validating parameters...");

            // validate parameters
            if (title == null) {
                logDetail("MVC.queueDelayedAlert(3);title=null[OK]");
            }
            if (msg == null) {
                throw new RecordException("msg=null");
            }
            if (screen == null) {
                throw new RecordException("screen=null");
            }
            log("...parameters OK");

            if (delayedAlerts == null) {
                throw new RecordException("mDelayedAlerts=null");
            } else {
                synchronized(alertLock) {
                    // Entry without a dismiss command; the four-argument form supplies one.
                    delayedAlerts.addElement(new LabeledCommand(title, msg, null));
                }
            }

            // queue the DelayedAlertTask
            DelayedAlertTask task = new DelayedAlertTask(screen);
            if (world == null) {
                throw new RecordException("mMidlet=null");
            } else {
                world.queueTask(task);
            }
        } catch (Exception ex) {
            logError(ex.getMessage() + ";queueDelayedAlert(3)");
        }
    }

    public final void queueDelayedAlert(String title, String msg, MvcController form, Command cmd) {
        try {
            log("MVC.queueDelayedAlert(4);Validating parameters...");

            // validate parameters
            if (title == null) {
                logDetail("MVC.queueDelayedAlert(4);title=null[OK]");
            }
            if (msg == null) {
                throw new RecordException("msg=null");
            }
            if (form == null) {
                throw new RecordException("screen=null");
            }
            if (cmd == null) {
                throw new RecordException("dismissCommand=null");
            }
            log("...parameters OK");

            if (delayedAlerts == null) {
                throw new RecordException("mDelayedAlerts=null");
            } else {
                synchronized(alertLock) {
                    delayedAlerts.addElement(new LabeledCommand(title, msg, cmd));
                }
            }

            // queue the DelayedAlertTask
            DelayedAlertTask task = new DelayedAlertTask(form);
            if (world == null) {
                throw new RecordException("mMidlet=null");
            } else {
                world.queueTask(task);
            }
        } catch (Exception ex) {
            logError(ex.getMessage() + ";queueDelayedAlert(4)");
        }
    }

    /**
     * Removes and returns the oldest entry, or null when the queue is empty.
     */
    public final LabeledCommand getDelayedAlert() {
        LabeledCommand result = null;

        try {
            synchronized(alertLock) {
                if (delayedAlerts.size() > 0) {
                    result = (LabeledCommand) delayedAlerts.firstElement();
                    delayedAlerts.removeElementAt(0);
                }
            }
        } catch (Exception ex) {
            logError(ex.getMessage() + ";getDelayedAlerts()");
        }

        return result;
    }

    public static void setAlertShowing(boolean flag) {
        alertShowing = flag;
    }

    public final void switchToQuestionScreen() {
        try {
            MvcController current = getCurrentScreen();

            // Queues a switch to the question screen unless it is already current.
            if (current != world.questionScreen) {
                DelayedSwitchScreenTask switchTask =
                    new DelayedSwitchScreenTask(world.questionScreen);
                world.queueTask(switchTask);
            }
        } catch(Exception ex) {
            logError(ex.getMessage()+";Problem in switchToQuestionScreen()");
        }
    }

    /**
     * The question screen gets its own task only when it is current; the chat screen task is
     * always queued.
     */
    private void disableLinks(MvcController current) {
        log("disabling links: current screen is: " + current);

        world.hideStatus();

        if (current == world.questionScreen) {
            //
            // queue up a DisableLinksTask
            //
            log("queueing DisableLinksTask for QuestionScreen");

            DisableLinksTask disableTask =
                new DisableLinksTask(world.questionScreen, 1000);
            world.queueTask(disableTask);
        }

        //
        // queue up a DisableLinksTask
        //
        log("queueing DisableLinksTask for ChatScreen");

        DisableLinksTask disableTask =
            new DisableLinksTask(world.chatScreen, 1000);
        world.queueTask(disableTask);
    }

    public abstract void disableLinks();

    public void onStatus(String status) {
    }

    /**
     * Handles Commands and invokes handler methods for special Menu Item
     * Commands as necessary.
     *
     * @return true if the command was handled
     */
    public abstract boolean processCommand(Command cmd, Displayable dsp);

    /**
     * Handles the commands common to all screens.
     *
     * @return true if the command was handled
     */
    public final boolean doBaseCommand(Command cmd) {
        //
        // if the Cancel command is hit, abort the operation
        //
        if (cmd == cancelTaskCommand) {
            // cancelTaskCommand is matched by identity before the label test below; its "*Cancel*"
            // label never equals "Cancel".
            log("cancelling the current task");
            world.cancelTasks();
            return true;

        //
        // if the Exit command is hit, exit the MIDlet
        //
        } else if (cmd == exitCommand) {
            // Exit is always handled here, whatever alert is showing.
            world.requestExit();
            return true;

        //
        // if the user has selected Login from the menus, switch to the
        // LoginScreen
        //
        } else if (cmd == loginCommand) {

            // The switch is queued as a task rather than performed inside the command callback.
            DelayedSwitchScreenTask switchTask =
                new DelayedSwitchScreenTask(world.mLoginScreen);
            world.queueTask(switchTask);

            return true;

        //
        // If the DISMISS command is hit, dismiss the alert
        //
        } else if (cmd == AutoDismissAlert.DISMISS_COMMAND) {
            log("dismissing alert");

            // set flag
            alertShowing = false;

            // display the current screen again (get rid of the alert)
            getCurrentScreen().showScreen();

            return true;

        } else if (cmd.getLabel().equals("Cancel")) {
            // Matched by label, so any command labelled "Cancel" lands here, including
            // cancelCommand on alerts from showAlertWithCommand(title, msg).
            log("Cancelling operation");

            world.cancelTasks();

            // set flag
            alertShowing = false;

            // display the current screen again (get rid of the alert)
            getCurrentScreen().showScreen();

            return true;

        //
        // If the user hits the Ok command, dismiss the alert.
        //
        } else if (alertShowing && cmd.getLabel().equals("Ok")) {
            // "Ok" counts as a dismissal only while an alert is flagged; otherwise it falls
            // through as unhandled.
            log("dismissing alert with 'Ok'");

            // set flag
            alertShowing = false;

            // display the current screen again (get rid of the alert)
            getCurrentScreen().showScreen();

            return true;
        }

        // the command was not handled
        return false;
    }

    /**
     * Handles Commands and invokes the corresponding lifecycle methods.
     */
    public void commandAction(Command cmd, Displayable dsp) {
        // processCommand() runs first, so a subclass can take over any shared command; commands no
        // one handles are only logged.
        synchronized(commandLock) {
            String label;

            // get the Command's label
            label = cmd.getLabel();
            // Replaced only for the log message; cmd itself is passed on unchanged.
            if (label == null) {
                label = "null";
            }

            // if the command was handled by processCommand(), log the result
            if (processCommand(cmd, dsp)) {
                log("\tcommand processed by subclass");
            }

            // handle common commands
            else if (doBaseCommand(cmd)) {
                log("\tcommand processed by doBaseCommand()");
            }
            else {
                logWarning("MVC.commandAction(); Command [" + label + "] NOT handled!!!");
            }
        }
    }
}
