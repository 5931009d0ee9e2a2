/**
 * DelayedSwitchScreenTask implementation.
 */
public final class DelayedSwitchScreenTask extends ScheduledTask {

    /**
     * A zero delay switches as soon as the task is run.
     */
    public DelayedSwitchScreenTask(final MvcController display) {

        super(display, 0);

    } // ...DelayedSwitchScreenTask()

    public DelayedSwitchScreenTask(final MvcController display, final int delay) {

        super(display, delay);
        
    } // ...DelayedSwitchScreenTask()

    /**
     * Shows the screen of the task's controller.
     */
    public final void performTask() {

        // The switch happens when the task runs, not when it is queued.
        this.display.showScreen();
        
    } // ...performTask()

    /** @return The name of the task (used for logging...) */
    public final String getTaskName() {

        return "DelayedSwitchScreenTask";
        
    } // ...getTaskName()

} // ...DelayedSwitchScreenTask
