/**
 * Marks a task that MojoWorld.queueTask enqueues at once, without counting it.
 */
public interface BackgroundTask {
}
