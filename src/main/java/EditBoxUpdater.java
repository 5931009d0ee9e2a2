/**
 * Scheduled task that, when run, passes the status string given at construction to the inherited
 * display's onStatus callback.
 */
public final class EditBoxUpdater extends ScheduledTask {

    private String status;

    public EditBoxUpdater(MvcController controller, String newStatus) {
        super(controller, 0);
        status = newStatus;
    }

    public final void performTask() {
        display.onStatus(status);
    }

    public final String getTaskName() {
        return "UpdateEditBox";
    }
}
