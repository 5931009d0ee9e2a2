/**
 * Takes keys before a CommandCanvas handles them. CommandCanvas only tests whether one is set.
 */
public interface KeyHandler {
}
