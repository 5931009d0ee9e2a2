/*
 * Formats record bytes as fixed-width text lines, with two hex digits and a space per byte in one
 * buffer and one printable character per byte in another. The store lifecycle callbacks drive it
 * in a set order. onStoreReady allocates the line buffers, draws an '=' rule and resets the byte
 * count. onRecordRead and onRecordWritten then fill the lines, and onStoreDone draws a '-' rule
 * and drops the buffers.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store listener that formats record bytes as
 * hex and ASCII lines.
 */
public final class HexDumper
    implements RecordStoreListener
{
    /**
     * Bytes per text line, never below 10; it also sizes the hex buffer and the rule width.
     */
    private int bytesPerLine;
    /**
     * Running sum of the length arguments seen since the last onStoreReady.
     */
    private int totalBytes;

    /**
     * Holds "xx " for each byte, so it grows to 3 * bytesPerLine characters.
     */
    private StringBuffer hexLine;
    private StringBuffer asciiLine;
    private StringBuffer ruleLine;

    public HexDumper()
    {
        // Default width of 20 bytes per line.
        this(20);
    }

    private HexDumper(int minBytesPerLine)
    {
        // Widths below 10 are raised to 10; for example, 4 becomes 10.
        bytesPerLine = (minBytesPerLine < 10)
                                    ? 10
                                    : minBytesPerLine;
    }

    public final void onFailure
        (RecordStore store, Throwable failure)
    {
        try
        {
            // getName can throw a RecordStoreException subclass when the store is not open, so it
            // is caught here.
            String storeName = store.getName();
        }
        catch(RecordStoreException storeError)
        {
        }
    }

    public final void onRecordRead
        (int recordNumber, byte[] data, int offset, int length)
    {
        StringBuffer
            hexBuffer = hexLine,
            asciiBuffer = asciiLine;

        // A negative offset is replaced by the array length when data is present.
        if (offset < 0 && data != null)
        {
            offset = data.length;
        }

        // hexLine and asciiLine exist only between onStoreReady and onStoreDone; calls outside that
        // window find them null.
        hexBuffer.setLength(0);
        asciiBuffer.setLength(0);
        // Adds the requested length before any byte is read.
        totalBytes += length;

        for (int i = 0; i < length; ++i)
        {
            //append 'as hex' data
            int unsignedValue = data[offset + i] & 0xFF;
            String hexString = Integer.toHexString(unsignedValue);
            // toHexString drops leading zeros, so 0x0A gives "a" and is padded to "0a"; the 0xFF
            // mask turns byte -1 into "ff".
            if (unsignedValue < 0x10)
            {
                hexBuffer.append('0');
            }
            hexBuffer.append(hexString);
            hexBuffer.append(' ');

            //append ascii values
            char currentChar = (char)unsignedValue;
            // Bytes below 0x20 show as '.'; for example, 0x0A becomes '.', and bytes 0x80 and
            // above pass through as chars.
            currentChar = toPrintable(currentChar);
            asciiBuffer.append(currentChar);

            //start a new line once a full line has been collected
            if (asciiBuffer.length() == bytesPerLine)
            {
                // Once a full line is collected, both buffers are cleared so the next byte starts
                // a new line.
                hexBuffer.setLength(0);
                asciiBuffer.setLength(0);
            }
        }

        int bufferedLength = asciiBuffer.length();
        if (bufferedLength > 0)
        {
            // Pads a partial last line; with 20 per line and 7 bytes left, the post-increment runs
            // 13 times, giving 60 hex and 20 ASCII characters.
            for ( ; bufferedLength++ < bytesPerLine; )
            {
                hexBuffer.append("   ");
                asciiBuffer.append(' ');
            }
        }
    }

    public final void onRecordWritten
        (int recordNumber, byte[] data, int length)
    {
        StringBuffer
            hexBuffer = hexLine,
            asciiBuffer = asciiLine;

        // Here a negative length means the whole array, and bytes are read from index 0.
        if (length < 0 && data != null)
        {
            length = data.length;
        }

        hexBuffer.setLength(0);
        asciiBuffer.setLength(0);
        totalBytes += length;

        for (int i = 0; i < length; ++i)
        {
            //append 'as hex' data
            int unsignedValue = data[i] & 0xFF;
            String hexString = Integer.toHexString(unsignedValue);
            if (unsignedValue < 0x10)
            {
                hexBuffer.append('0');
            }
            hexBuffer.append(hexString);
            hexBuffer.append(' ');

            //append ascii values
            char currentChar = (char)unsignedValue;
            currentChar = toPrintable(currentChar);
            asciiBuffer.append(currentChar);

            //start a new line once a full line has been collected
            if (asciiBuffer.length() == bytesPerLine)
            {
                hexBuffer.setLength(0);
                asciiBuffer.setLength(0);
            }
        }

        int bufferedLength = asciiBuffer.length();
        if (bufferedLength > 0)
        {
            for ( ; bufferedLength++ < bytesPerLine; )
            {
                hexBuffer.append("   ");
                asciiBuffer.append(' ');
            }
        }
    }

    public final void onStoreReady(RecordStore store)
    {
        // Three characters per byte: two hex digits and a space.
        hexLine = new StringBuffer(bytesPerLine * 3);
        asciiLine = new StringBuffer(bytesPerLine);
        ruleLine = new StringBuffer();

        // Rule width is 3 hex characters plus 1 ASCII character per byte, plus one; for 20 bytes
        // that is 81.
        appendRule('=', bytesPerLine * 4 + 1);

        totalBytes = 0;
    }

    public final void onStoreDone()
    {
        appendRule('-', bytesPerLine * 4 + 1);
        // Nulling the buffers closes the window in which the record callbacks can run.
        hexLine = null;
        asciiLine = null;
        ruleLine = null;
    }

    private void appendRule(char marker, int length)
    {
        // Clearing first leaves exactly length markers in the rule.
        ruleLine.setLength(0);
        while (length-- > 0)
        {
            ruleLine.append(marker);
        }
    }

    /** Replaces control characters (below space) with '.' */
    private static char toPrintable(char c)
    {
        return (c < ' ') ? '.' : c;
    }
}
