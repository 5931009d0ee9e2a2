/**
 * A unit of work whose run step may throw and which can be cancelled.
 */
public interface Cancelable {
    void run() throws Exception;

    void cancel();
}
