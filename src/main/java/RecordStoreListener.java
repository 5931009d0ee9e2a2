import javax.microedition.rms.RecordStore;

/**
 * RecordStore listener api
 */
public interface RecordStoreListener {

    /**
     * Callbacks for record store events: writes, reads, the store becoming ready, opening and
     * failures.
     */
    void onRecordWritten(int recordId, byte[] recordData, final int numBytes);

    void onRecordRead(int recordId, byte[] recordData, final int offset, final int numBytes);

    void onStoreReady(RecordStore recordStore);

    void onOpen();

    void onFailure(RecordStore recordStore, final Throwable error);

}
