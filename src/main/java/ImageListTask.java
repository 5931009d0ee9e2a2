/**
 * A task requesting an image list; only one is queued at a time.
 */
public interface ImageListTask extends Cancelable {
}
