/*
 * Broadcasts parse progress to a list of ChatBase listeners. Subclasses implement load to read a
 * stream and cancel to stop, and call the notify methods, which forward each event to every
 * listener in registration order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class Notifier {

    /**
     * Public, so listeners can also be changed directly; elements are cast to ChatBase when
     * notified.
     */
    public Vector listeners = new Vector();

    /**
     * Duplicates are not checked, so a listener added twice is called twice per event;
     * removeListener drops only the first copy.
     */
    public final void addListener(ChatBase listener) {
        listeners.addElement(listener);
    }

    public final void removeListener(ChatBase listener) {
        listeners.removeElement(listener);
    }

    public final void clearListeners() {
        listeners.removeAllElements();
    }

    // --- Typed notifications (each loops and forwards to all listeners) ---
    public final void notifyParsingStarted() {
        // The size is read on every pass, so if a listener removes itself during its callback, the
        // next listener shifts into the current index and is skipped.
        for (int i = 0; i < listeners.size(); i++) {
            ChatBase listener = (ChatBase) listeners.elementAt(i);
            listener.startParsing();
        }
    }

    public final void notifyNewSection() {
        for (int i = 0; i < listeners.size(); i++) {
            ChatBase listener = (ChatBase) listeners.elementAt(i);
            listener.beginNewSection();
        }
    }

    public final void notifyChatSection() {
        for (int i = 0; i < listeners.size(); i++) {
            ChatBase listener = (ChatBase) listeners.elementAt(i);
            listener.beginChatSection();
        }
    }

    public final void notifyQuestionSection() {
        for (int i = 0; i < listeners.size(); i++) {
            ChatBase listener = (ChatBase) listeners.elementAt(i);
            listener.beginQuestionSection();
        }
    }

    /**
     * The three arguments are passed unchanged to each listener's showMessage.
     */
    public final void notifyInput(int inputType, int maxLength, String label) {
        for (int i = 0; i < listeners.size(); i++) {
            ChatBase listener = (ChatBase) listeners.elementAt(i);
            listener.showMessage(inputType, maxLength, label);
        }
    }

    public final void notifyChange(ItemHolder holder) {
        for (int i = 0; i < listeners.size(); i++) {
            ChatBase listener = (ChatBase) listeners.elementAt(i);
            listener.parseItem(holder);
        }
    }

    public final void notifyParsingFinished() {
        for (int i = 0; i < listeners.size(); i++) {
            ChatBase listener = (ChatBase) listeners.elementAt(i);
            listener.finishParsing();
        }
    }

    // --- Abstract methods ---
    public abstract void load(InputStream inputStream) throws IOException, RecordException;

    public abstract void cancel();
}
