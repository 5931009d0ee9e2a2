import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Contains some methods to store and load data to and from the application's persistent storage.
 */
public final class RecordStores {
    /**
     * The number of concurrently opened record stores for reading.
     */
    public static int readStoreCount = 0;

    /**
     * The number of concurrently opened record stores for writing.
     */
    public static int writeStoreCount = 0;

    /**
     * The number of concurrently opened record stores for expiry checks.
     */
    public static int expiryStoreCount = 0;

    /**
     * Saves content (data) in the application's persistent storage in the given data store.
     * The record stored there contains the following features:
     * the name of the content,
     * width and height of the content,
     * a time stamp, and the data itself.
     * This record can be loaded from
     * the application's persistent storage.
     *
     * @param storeName  the name of the record store used
     * @param name       the name of the content
     * @param width      the width of the content
     * @param height     the height of the content
     * @param data       the content itself
     * @return the record id of the data stored, or -1 if it could not be stored
     */
    public static int saveRecord(String storeName, String name, int width, int height, byte[] data) {
        // recordId stays -1 unless addRecord returns, so any validation failure or caught
        // exception reports -1.
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        int recordId = -1;
        if (storeName == null) {
            return -1;
        }
        if (name == null) {
            return -1;
        }
        if (data == null) {
            return -1;
        }
        if (width <= 0) {
            return -1;
        }
        if (height <= 0) {
            return -1;
        }
        try {
            // Passing true creates the store if it does not exist yet. The counter is raised only
            // after a successful open, so the decrement in finally pairs with it.
            store = RecordStore.openRecordStore(storeName, true);
            ++writeStoreCount;
            // Free space is read before the record is built and then compared against the full
            // serialized record.
            int available = store.getSizeAvailable();
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Record layout: UTF name (2-byte length prefix), width int, height int, timestamp
            // long, data length int, then the data bytes. loadImage and recordExpired read the
            // fields in this order. Example: name "ab" with 10 data bytes gives 4+4+4+8+4+10 = 34
            // bytes.
            dos.writeUTF(name);
            dos.writeInt(width);
            dos.writeInt(height);
            long time = System.currentTimeMillis();
            dos.writeLong(time);
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);
            dos.flush();
            dos.close();
            // Cleared so the finally block does not close the stream a second time.
            dos = null;
            byte[] record = baos.toByteArray();
            if (available < record.length) {
                // not enough space left in the record store
                return -1;
            }
            recordId = store.addRecord(record, 0, record.length);

        }
        catch (InvalidRecordIDException irideex) {
        }
        catch (RecordStoreFullException rsfullex) {
        }
        catch (RecordStoreNotFoundException rsnfex) {
        }
        catch (RecordStoreNotOpenException rsnoex) {
        }
        catch (RecordStoreException rsex) {
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (baos != null) {
                    baos.close();
                }

                // store is non-null only after openRecordStore succeeded. The counter goes down
                // only if closeRecordStore returns normally.
                if (store != null) {
                    store.closeRecordStore();
                    --writeStoreCount;
                }
            }
            catch (Exception e) {
                // do nothing
            }
        }
        return recordId;
    }

    /**
     * Loads a named image stored in a record in the application's persistent storage.
     *
     * @param storeName  the name of the record store used
     * @param recordId   the record Id
     * @param imageName  the name of the image
     * @return the image if found in an open record of the given store, otherwise null
     */
    public static Image loadImage(String storeName, int recordId, String imageName) {
        RecordStore store = null;
        Image image = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        if (storeName == null) {
            return null;
        }
        if (imageName == null) {
            return null;
        }
        try {
            // Opening with true creates an empty store for an unknown name. getRecord then throws,
            // and null is returned.
            store = RecordStore.openRecordStore(storeName, true);
            ++readStoreCount;
            // An unknown recordId throws InvalidRecordIDException, which is caught and leaves
            // image null.
            byte[] record = store.getRecord(recordId);
            bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);
            String iName = dis.readUTF();
            boolean equal = iName.equals(imageName);
            if (!equal) {
                if ("mjtis".equals(storeName)) {
                    if (imageName.endsWith(iName)) {
                        // the name in the record store is a shorter version of the image name
                        equal = true;
                    }
                }
            }
            if (equal) {
                // Width, height and time are read only to step past the header; their values are
                // not used.
                int width = dis.readInt();
                int height = dis.readInt();
                long time = dis.readLong();
                int length = dis.readInt();
                // The image bytes are the trailing length bytes of the record. Example: a 34-byte
                // record with 10 data bytes decodes from offset 24.
                image = Image.createImage(record, record.length - length, length);
                dis.close();
                dis = null;
                bais.close();
                bais = null;
            }
        }
        catch (InvalidRecordIDException irideex) {
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                    --readStoreCount;
                }
            }
            catch (Exception e) {
                // do nothing
            }
        }
        return image;
    }

    /**
     * Checks and returns whether the data record with the given ID in the given record store is older than
     * the given number of seconds.
     *
     * @param storeName  the name of the record store used
     * @param recordId   the record ID
     * @param seconds    the number of seconds
     * @return -1 on error,<br/>
     *          0 if the record is not expired or the arguments are invalid<br/>
     *          1 if the record is expired and could be deleted
     */
    public static int recordExpired(String storeName, int recordId, int seconds) {
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        // Stays -1 when any exception is caught, for example an unknown recordId or a record too
        // short for the header.
        int result = -1;
        if (storeName == null) {
            return 0;
        }
        // Invalid arguments report 0 ("not expired"), not -1, as the method contract states.
        if (recordId < 0) {
            return 0;
        }
        if (seconds <= 0) {
            return 0;
        }
        try {
            // The counter is raised only after the open succeeds, matching the decrement in
            // finally.
            store = RecordStore.openRecordStore(storeName, true);
            ++expiryStoreCount;
            byte[] record = store.getRecord(recordId);
            if (record == null) {
                store.deleteRecord(recordId);
                return -1;
            }
            bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);
            String iName = dis.readUTF();
            int width = dis.readInt();
            int height = dis.readInt();
            long time = dis.readLong();
            long now = System.currentTimeMillis();
            // Age in whole seconds, truncated: 90 500 ms gives 90. The record is expired only if
            // strictly older, so an age equal to seconds is kept. A clock set back gives a
            // negative age, which is not expired.
            long diff = now - time;
            long secs = diff / 1000L;
            if (secs > seconds) {
                // The record is deleted here, so a result of 1 means it is already gone.
                store.deleteRecord(recordId);
                result = 1;
            }
            else {
                result = 0;
            }
        }
        catch (InvalidRecordIDException irideex) {
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                    --expiryStoreCount;
                }
            }
            catch (Exception e) {
                // do nothing
            }
        }
        return result;
    }

}
