/**
 * A base class for tasks that are run with an optional start delay.
 */
public abstract class ScheduledTask implements Cancelable {

    /**
     * The MIDlet's display controller.
     */
    public MvcController display;

    /**
     * The time delay for this task before starting to be executed. The default value is 0.
     */
    private int delayMillis;

    /**
     * The flag indicating that this task has been cancelled.
     */
    public volatile boolean cancelled = false;

    /**
     * Creates a new ScheduledTask without any delay time.
     *
     * @param display the display
     */
    public ScheduledTask(MvcController display) {
        this.display = display;
    }

    /**
     * Creates a new ScheduledTask with the given delay time in milliseconds.
     *
     * @param display       the display
     * @param delayMillis   the delay time
     */
    public ScheduledTask(MvcController display, int delayMillis) {
        this.display = display;
        // Zero or negative delays become 0, which skips the sleep entirely.
        if (delayMillis <= 0) {
            this.delayMillis = 0;
        }
        else {
            this.delayMillis = delayMillis;
        }
    }

    /**
     * Detaches this task from the MvcController it belongs to.
     */
    public final void detach() {
        display = null;
    }

    /**
     * Executes this task unless it has been cancelled.
     */
    public final void run() throws Exception {
        // Cancelling only stops a run that has not begun; it does not interrupt performTask once
        // started.
        if (!cancelled) {
            doTask();
        }
    }

    /**
     * This only sets the flag; a concurrently running doTask continues.
     */
    public final void cancel() {
        cancelled = true;
    }

    /**
     * The abstract task to be performed defined by the implementing sub class.
     */
    public abstract void performTask() throws Exception;

    /**
     * Performs the task and catches any Exceptions thrown.
     */
    public synchronized void doTask() {
        // A detached task (display null) does nothing.
        if (display == null) {
            return;
        }
        try {
            // users can detach a task from being valid as well any time
            if (display != null) {
                if (delayMillis > 0) {
                    // sleep for some milliseconds
                    try {
                        // The sleep happens inside a synchronized method, so other synchronized
                        // calls on this task wait for the delay. An interrupt ends the sleep
                        // early, and performTask still runs.
                        Thread.sleep(delayMillis);
                    }
                    catch (InterruptedException ie) {
                    }
                }

                // call the tasks method to perform
                performTask();
            }
        }
        catch (Exception exception) {
            // Exceptions from performTask end here and are not rethrown to run's caller.
            String errMsg = new StringBuffer()
                    .append("Exception: ")
                    .append(exception.getMessage())
                    .append(";")
                    .append(getTaskName())
                    .append(".doTask()")
                    .toString();

            // output error stream right away
            flushOutput();
        }
    }

    /**
     * Specifying the name of this scheduled task is used for the error messages in {@link #doTask()}.
     * 
     * @return the name of this ScheduledTask
     */
    public abstract String getTaskName();

    /**
     * Flushes the output stream.
     */
    public static void flushOutput() {
        System.out.flush();
    }

}
