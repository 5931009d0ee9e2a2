public final class DisableLinksTask extends ForcedUpdateTask {

    public DisableLinksTask(final MvcController display, final int delay) {

        super(display, delay);
        
    } // ...DisableLinksTask()

    /**
     * Disables the links on the display, then runs the update.
     */
    public final void performTask() throws Exception {

        // Links are cleared and the buttons removed before the forced update, so the update shows
        // the final form.
        this.display.disableLinks(); 

        // Update the display...
        super.performTask();
        
    }

} // ...DisableLinksTask
