import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Records store for the settings persistent storage */
public final class SettingsStore
{
    public static void save(Settings settings)
    {
        RecordStore store = null;
        RecordEnumeration records = null;
        // A null settings object writes nothing.
        if (null == settings) { return; }
        try
        {
            // Created when missing. All old records are deleted and one is added, so the store
            // holds at most one record. Exceptions are swallowed; settings that cannot be written
            // out leave the old record, and a failing addRecord leaves the store empty.
            byte[] bytes = settings.toByteArray();
            store = RecordStore.openRecordStore("mjss", true);
            //remove all the old records
            records = store.enumerateRecords(null, null, false );
            while (records.hasNextElement())
            {
                int id = records.nextRecordId();
                store.deleteRecord(id);
            }

            store.addRecord(bytes, 0, bytes.length);
        }
        catch(Exception e) {} //if fails, app will continue with current value
        finally
        {
            //cleanup store and records
            try
            {
                if (null != records) { records.destroy(); }
                if (null != store  ) { store.closeRecordStore(); }
            }
            catch(Exception e) {}
        }
    }
    
    public static Settings load()
    {
        Settings settings;

        RecordStore store = null;
        RecordEnumeration records = null;
        //will always get a default version
        settings = new Settings("", "", "M", true);
        
        try
        {
            // Not created here; on first use this throws RecordStoreNotFoundException and the
            // defaults are kept.
            store = RecordStore.openRecordStore("mjss", false);

            records = store.enumerateRecords(null, null, false );

            //read the stored settings from the first record
            int n = records.numRecords();
            // Only the first enumerated record is read; an empty store throws
            // InvalidRecordIDException and keeps the defaults.
            int id = records.nextRecordId();
            settings.fromByteArray(store.getRecord(id));
        }
        catch(InvalidRecordIDException e) {}
        catch(RecordStoreNotFoundException e) {}//default value, e.g. first time use
        catch(Exception e) {} //if fails, app will continue
        finally
        {
            //cleanup store and records
            try
            {
                if (null != records) { records.destroy(); }
                if (null != store  ) { store.closeRecordStore(); }
            }
            catch(Exception e) {}
        }

        //generate an install ID on first use
        if (settings.installID.length() == 0)
        {
            // Sixteen letters A–Z from a Random seeded with the current time.
            char[] id = new char[16];

            Random random = new Random();
            long longValue = System.currentTimeMillis();
            random.setSeed(longValue);

            //16 random upper case letters
            for (int i = 0; i < id.length; ++i)
            {
                int intValue = random.nextInt();
                // The remainder lies in -25..25; negating the negative ones gives 0..25. For
                // example -27 % 26 = -1, which becomes 1, giving 'B'.
                intValue = intValue % 26;
                if (intValue < 0)
                {
                    //get the positive magnitude of the number
                    intValue = -intValue;
                }
                char c = (char) ('A' + intValue);
                id[i] = c;
            }

            // Marks the object dirty but is not saved here; it is persisted only when a caller
            // later saves these settings.
            settings.setInstallID(new String(id));
        }

        return settings;
    }
}
