import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** 
 * RMS Load/Save utils class, works with ImageIndex.
 */
public final class RecordStoreHelper {

    /** Trace only, should be 0 after all tasks complete. */
	public static int readStoreCount = 0;
    /**
     * Incremented on open and decremented on close, so a nonzero value means a store is still
     * open.
     */
    public static int writeStoreCount = 0;
    
	/**
	 * Replaces the records of the 'store' record store with the given 
	 * ImageIndex.
	 * 
	 * @param store
	 * @param index
	 */
	public static int saveRecord(final String store, final ImageIndex index) {

        // Stays -1 when store or index is null.
        int saved = -1;
        
	    if (store == null) {
	        
			return saved;
			
		}
	
		if (index == null) {
	        
			return saved;
			
		}
	
	    RecordStore rs = null;
		RecordEnumeration re = null;
		
		try {

        	// Open up a record store with the given name from the 'RMS'
            rs = RecordStore.openRecordStore(store, true);
            writeStoreCount++;
            
            // Existing records are deleted first, so the store holds at most one record.
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
	        	rs.deleteRecord(re.nextRecordId());
            }
            
            int availableMemory = rs.getSizeAvailable();
            byte[] rsRec = index.toByteArray();
            
            final int recSize = rsRec.length;
            // A record that does not fit is not written, and the store is left empty.
            if (availableMemory >= recSize) {

            	saved = rs.addRecord(rsRec, 0, rsRec.length);
            	
            }
	        
	    } catch (Exception ex) {
	        
	    	// out of memory or invalid recordstore name etc.

	    } finally {
	        
	        try {
	        	
	            if (re != null) {
	                re.destroy();
	            }
	            
	            if (rs != null) {
	                
	                rs.closeRecordStore();
	                writeStoreCount--;
	                
	            }
	            
	        } catch (Exception ce) {
	            
	        	// Just moving on...
	        	
	        }
	        
	    } // ...finally
	
		return saved;
		
	} // ...saveRecord()
	
	/**
	 * Loads a ImageIndex from the 'name' RecordStore.
	 * 
	 * @param name RecordStore to load.
	 * 
	 * @return ImageIndex, NOTE: Can return null!
	 */
	public static ImageIndex loadRecord(final String name) {

        ImageIndex index = null;
        if (name == null) {
            return index;
		}


		RecordStore rs = null;
		RecordEnumeration re = null;

		try {

			// Open up a record store with the given name from the 'RMS'
			rs = RecordStore.openRecordStore(name, false);
			readStoreCount++;

			re = rs.enumerateRecords(null, null, false);
			int size = re.numRecords();
			if (size == 0) {
				// The finally block still closes the store on this early return.
				return null;
			}
			// Only the first enumerated record is read.
			int recordId = re.nextRecordId();
			byte[] rsRec = rs.getRecord(recordId);
			index = new ImageIndex();
			index.fromBytes(rsRec);

		} catch (InvalidRecordIDException ir) {

			// No record yet... 

		} catch (RecordStoreNotFoundException sf) {

			// No RMS yet...
			
		} catch (Exception ex) {

			// out of memory or invalid recordstore name etc.
			
		} finally {
			
			try {
				if (re != null) re.destroy();
				if (rs != null) {
					rs.closeRecordStore();
	                readStoreCount--;
				}
			} catch (Exception ignore) { }
			
		}

		return index;

	} // ...loadRecord
    
} // ...RecordStoreHelper
