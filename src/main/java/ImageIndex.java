/*
 * Keeps a persisted list of named image entries, each mapping a name to a record id in the image
 * store, and encodes it in the version-1 layout through toByteArray and fromBytes. Name lookups
 * scan the first count entries in order. refreshFirstEntry and prune ask
 * RecordStores.recordExpired about entries; when any entry is reported, they replace the list with
 * the remaining entries, reset the timestamp and save the index under indexStoreName. An index
 * made with the no-argument constructor has version 0, so toByteArray throws RecordException until
 * fromBytes loads a version-1 record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persisted list of named image entries, each holding a record index in NamedCount.count. Version
 * 1 layout: int version, UTF name, index and image store names, long timestamp, int count, then count pairs of
 * UTF name and int.
 */
public final class ImageIndex
{
   private int version;

   private String name = "";

   private String indexStoreName = "";
   
   private String imageStoreName = "";
   
   private long timestamp = 0;

   /**
    * Number of entries the lookup and write loops visit; addEntry and setEntries keep it equal to
    * entries.size, and fromDataStream reads it from the stream.
    */
   private int count;
   
   public ItemList entries;

   public ImageIndex()
   {
      version = 0;
      count = 0;
      entries = new ItemList(20);
   }

   public ImageIndex(String name, String indexStoreName, String imageStoreName)
   {
      version = 1;

      this.name = name;
      this.indexStoreName = indexStoreName;
      this.imageStoreName = imageStoreName;

      timestamp = System.currentTimeMillis();
      count = 0;
      entries = new ItemList(20);
   }

   private int getEntryCount()
   {
      return entries.size;
   }
   
   private String getName()
   {
      // A null name is written as an empty string, since writeUTF throws NullPointerException on
      // null.
      return this.name != null ? name : "";
   }
   
   private String getIndexStoreName()
   {
      return this.indexStoreName != null ? indexStoreName : "";
   }
   
   private String getImageStoreName()
   {
      return this.imageStoreName != null ? imageStoreName : "";
   }
   
   private void setEntries(ItemList entries)
   {
      count = entries.size;
      this.entries = entries;
   }

   public final void addEntry(NamedCount entry)
   {
      entries.add(entry);
      this.count++;
   }

   private int indexOf(String id)
   {
      NamedCount entry;

      // Only the first count entries are scanned, and null slots are skipped.
      for (int i = 0; i < this.count; i++)
      {
         if (null != (entry = (NamedCount)entries.get(i)))
         {
            if (entry.name.equals(id))
            {
                return i;
            }
         }
      }

      return -1;
   }

   public final int getImageId(String name)
   {
      NamedCount entry;

      for (int i = 0; i < this.count; i++)
      {
         if (null != (entry = (NamedCount)entries.get(i)))
         {
            if (entry.name.equals(name))
            {
                // Returns the stored record id, not the list position; -1 means no entry has that
                // name.
                return entry.count;
            }
         }
      }

      return -1;
   }

   public final boolean contains(String id)
   {
      int index = indexOf(id);

      return index > -1;
   }

   private void readEntries(DataInputStream dis)
   {
      int index;

      try
      {
         // The initial capacity is capped at 20 whatever the count; for example, a count of 100
         // still starts with capacity 20.
         index = Math.min(count, 20);
         entries = new ItemList(index);

         for (int i = 0; i < count; i++)
         {
            String name = dis.readUTF();
            int recordId = dis.readInt();

            NamedCount entry = new NamedCount(name, recordId);

            entries.add(entry);
         }
      }
      catch (Exception e)
      {
         // Keep whatever entries were read.
      }
   }

   private void writeEntries(DataOutputStream dos)
   {
      try
      {
         NamedCount entry;

         // The loop runs to count, while toDataStream writes entries.size as the count, so the two
         // must be equal for the record to read back.
         for (int i = 0; i < this.count; i++)
         {
            entry = (NamedCount)entries.get(i);
            dos.writeUTF(entry.name);
            dos.writeInt(entry.count);
         }
      }
      catch (Exception e)
      {
          // Write errors are ignored.
      }
   }

   private void fromDataStream(DataInputStream dis) throws IOException, RecordException
   {
      // The version read first selects the layout; any value other than 1 throws RecordException
      // before any field is changed.
      int readVersion = dis.readInt();

      switch(readVersion)
      {
         case 1:
            version = readVersion;
            name = dis.readUTF();
            indexStoreName = dis.readUTF();
            imageStoreName = dis.readUTF();
            timestamp = dis.readLong();
            count = dis.readInt();

            readEntries(dis);
            break;

         default:
            throw new RecordException(
               "ImageIndex.fromDataStream(); Unsupported Version: [" +
               readVersion + "]");
      }
   }

   private void toDataStream(DataOutputStream dos) throws IOException, RecordException
   {
      switch(version)
      {
         case 1:
            dos.writeInt(version);
            dos.writeUTF(getName());
            dos.writeUTF(getIndexStoreName());
            dos.writeUTF(getImageStoreName());
            dos.writeLong(timestamp);
            dos.writeInt(getEntryCount());

            writeEntries(dos);
            break;

         default:
            throw new RecordException(
               "ImageIndex.toDataStream(); Unsupported Version: [" +
               version + "]");
      }
   }

   public final void fromBytes(byte[] data) throws IOException, RecordException
   {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);

      this.fromDataStream(dis);
      dis.close();
   }

   public final byte[] toByteArray() throws IOException, RecordException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      this.toDataStream(dos);
      // Closing flushes the DataOutputStream so that every written byte reaches the buffer before
      // it is copied.
      dos.close();

      return baos.toByteArray();
   }

   /**
    *  Checks the first image entry; if the check reports a positive
    * result, the index is saved without that entry.
    * @return true, if the check of the first entry returned 1
    */
   public final boolean refreshFirstEntry()
   {
      // Taken before the check, so a saved timestamp marks when the refresh began.
      long sysTime = System.currentTimeMillis();

      if (this.getEntryCount() > 0)
      {
         ItemList entries = new ItemList(20);
         NamedCount entry;
         int recordIndex;
         int state = 0;

         // Every entry except index 0 is copied into the new list; only entry 0 is checked.
         for (int i = 0, j = this.entries.size; i < j; i++)
         {
            entry = (NamedCount)this.entries.get(i);
            recordIndex = entry.count;

            if (i == 0)
            {
               // The first image is always checked with an age of 1.
               state = RecordStores.recordExpired(imageStoreName, recordIndex, 1);
            }
            else
            {
               entries.add(entry);
            }
         }

         /**
          *  We only create and save a new index if we really delete
          * an image.
          */
         if (state > 0)
         {
            // Any positive state drops the first entry and saves, but only state 1 returns true;
            // for example, state 2 saves without entry 0 and still returns false.
            this.setEntries(entries);
            this.timestamp = sysTime;

            this.save();            
         } 

         if (1 == state)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return false;
      }
   }

   private void save()
   {
      // The index is saved under indexStoreName, while expiry checks use imageStoreName.
      RecordStoreHelper.saveRecord(this.indexStoreName, this);
   }

   /**
    *  Create a new entries list without the expired images if the
    * index itself is too old, or always when howStale is -1.
    * @return true, if the entries were checked
    */
   public final boolean prune(int howStale)
   {
      long sysTime = System.currentTimeMillis();

      boolean good;
      boolean force = false;

      // -1 forces a check and becomes 1, so each entry is then checked with an age of 1.
      if (howStale == -1)
      {
         force = true;
         howStale = -howStale;
      }

      // For example, with howStale 3600 and an index 4000 seconds old, 4000 > 3600 and the entries
      // are checked; at exactly 3600 seconds they are not.
      if (force || 
         // Measure in whole seconds
          ((sysTime - timestamp) / 1000) > howStale)
      {
         ItemList entries = new ItemList(20);
         NamedCount entry;
         int recordIndex;
         int imageState;
         int totalDeletePerSession = 0;

         for (int i = 0, j = this.entries.size; i < j; i++)
         {
            entry = (NamedCount)this.entries.get(i);

            if (entry != null )
            {
               recordIndex = entry.count;

               imageState =
               RecordStores.recordExpired(imageStoreName, recordIndex, howStale);

               // Only state 0 keeps an entry; every other value counts as a deletion.
               if (imageState == 0)
               {
                  entries.add(entry);
               }
               else
               {
                  totalDeletePerSession++;
               }
            }
         }

         /**
          *  We only create and save a new index if we really delete some images
          */
         if (totalDeletePerSession > 0) 
         {
            // The timestamp is reset only when something was removed, so an unchanged old index
            // passes the age test again on the next call.
            this.setEntries(entries);
            this.timestamp = sysTime;
            this.save();
         }

         // true means the entries were checked, even when none were removed.
         good = true;
      }
      else
      {
         good = false;
      }

      return good;
   }
}
