/**
 * Owner of the Worker.
 */
public interface TaskOwner {
}
