import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads every record of an open record store and hands it to a
 * RecordStoreListener, e.g. a HexDumper.
 */
public final class RecordDumper
{
    private RecordStoreListener listener;

    public RecordDumper(RecordStoreListener listener)
    {
        this.listener = listener;
    }

    /**
     * Calls onStoreReady, then onRecordRead for each record, and onStoreDone
     * at the end, also after a failure. The store is left open.
     */
    public final void dump(RecordStore store)
        throws RecordStoreException
    {
        RecordEnumeration records = null;
        listener.onStoreReady(store);
        try
        {
            records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement())
            {
                int id = records.nextRecordId();
                byte[] data = new byte[store.getRecordSize(id)];
                int length = store.getRecord(id, data, 0);
                listener.onRecordRead(id, data, 0, length);
            }
        }
        catch (RecordStoreException e)
        {
            listener.onFailure(store, e);
            throw e;
        }
        finally
        {
            if (null != records) { records.destroy(); }
            listener.onStoreDone();
        }
    }
}
