/**
 * Executed to force the screen to refresh.
 *
 */
public class ForcedUpdateTask extends ScheduledTask {
    /**
     * Constructs a new ForcedUpdateTask for the given controller.
     */
    public ForcedUpdateTask(MvcController controller, int delayMillis) {
        // delayMillis is handed to ScheduledTask unchanged; this class keeps no copy.
        super(controller, delayMillis);
    }

    /**
     * When executed, this task causes the MvcController to be
     * refreshed using its refreshView() method.
     */
    public void performTask() throws Exception {
        display.refreshView();
    }

    /**
     * Returns "ForcedUpdateTask"
     * @return String
     */
    public final String getTaskName() {
        return "ForcedUpdateTask";
    }
}
