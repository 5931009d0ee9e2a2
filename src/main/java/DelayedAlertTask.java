/*
 * Shows each queued delayed alert in turn and then brings back the controller's screen. doTask
 * holds the static lock and pulls each pending alert from the display. It puts the title, message
 * and optional command on one reused alert that never times out, shows it and waits on the lock.
 * commandAction runs when any command on that alert is chosen and notifies the lock, so the loop
 * fetches the next alert. When none is left, performTask shows the screen again and the
 * alert-showing flag is cleared.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DelayedAlertTask extends ScheduledTask implements CommandListener {
    private Command okCommand = null;
    private static byte[] lock = new byte[0];

    public DelayedAlertTask(MvcController mvc) {
        super(mvc);
    }

    /**
     * Shows the display's screen if one is set, catching any exception it throws.
     */
    public final void performTask() {
        try {
            if (display != null) {
                display.showScreen();
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception: ").append(e.getMessage()).append(";Problem in SwitchScreenTask.doTask()").toString();
            flushOutput();
        }
    }

    /**
     * Returns at once when there is no display or no pending alert, and so leaves the alert flag
     * and the screen untouched.
     */
    public final synchronized void doTask() {
        if (display == null) {
            return;
        }
        try {
            synchronized (lock) {
                LabeledCommand nextAlert = display.getDelayedAlert();
                if (nextAlert == null) {
                    return;
                }
                // One alert object is reused for the whole queue, with its text and command
                // replaced on each pass.
                AutoDismissAlert displayingAlert = new AutoDismissAlert(null);
                displayingAlert.setCommandListener(this);
                // FOREVER keeps each alert up until a command is chosen.
                displayingAlert.timeoutMillis = Alert.FOREVER;
                while (nextAlert != null) {
                    String newTitle = nextAlert.title;
                    String newMessage = nextAlert.message;
                    Command alertCommand = nextAlert.command;
                    if (alertCommand != null) {
                        displayingAlert.addCommand(alertCommand);
                    }
                    MvcController.setAlertShowing(true);
                    displayingAlert.setTitle(newTitle);
                    displayingAlert.setString(newMessage);
                    Display specificDisplay = Display.getDisplay(MvcController.world);
                    AppContext.show(specificDisplay, displayingAlert);
                    // Blocks until a command on the alert is chosen
                    try {
                        // wait releases the lock, which lets commandAction take it and notify. An
                        // interrupt is ignored and also moves on to the next alert.
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                    // Removing the command before the next pass leaves each alert with only its
                    // own command.
                    if (alertCommand != null) {
                        displayingAlert.removeCommand(alertCommand);
                    }
                    nextAlert = display.getDelayedAlert();
                }
                performTask();
                MvcController.setAlertShowing(false);
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception: ").append(e.getMessage()).append(";Problem in DelayedAlertTask.doTask()").toString();
            flushOutput();
        }
    }

    /**
     * Any command on the alert wakes the waiting doTask.
     */
    public final void commandAction(Command command, Displayable screen) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final String getTaskName() {
        return "DelayedAlertTask";
    }
}
