import javax.microedition.rms.RecordStore;

/**
 * RecordStore listener api
 */
public interface RecordStoreListener {

    /**
     * Callbacks for record store events: writes, reads, the store becoming ready and done, and
     * failures.
     */
    void onRecordWritten(int recordId, byte[] recordData, final int numBytes);

    void onRecordRead(int recordId, byte[] recordData, final int offset, final int numBytes);

    void onStoreReady(RecordStore recordStore);

    void onStoreDone();

    void onFailure(RecordStore recordStore, final Throwable error);

}
