import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Table of integer arrays looked up by numeric key, loaded from a resource entry
 */
public final class KeyedArrayTable {
    /**
     * Keys of the stored arrays
     */
    public int[] ids;

    /**
     * Arrays stored for each key, parallel to ids
     */
    public int value[][];

    /**
     * Number of records in the table
     */
    public int count = 0;

    /**
     * =============================================================================
     * KeyedArrayTable Constructor
     * <p/>
     * Load the table from a resource entry, mapping values through the font if given.
     * ============================================================================
     */

    public KeyedArrayTable(ResourceArchive resource, int resourceId, ImageFont font) {
        // Entry layout: a record count, then per record a key, a length and that many bytes, all
        // unsigned.
        try {
            // If a font is given but not loaded, nothing is read and the table stays empty.
            if ((font == null) || font.loaded) {
                DataInputStream in =
                        new DataInputStream(new ByteArrayInputStream(resource.readEntry(resourceId)));
                count = in.readUnsignedShort();
                ids = new int[count];
                value = new int[count][];
                int length;
                for (int i = 0; i < count; i++) {
                    int key = in.readUnsignedShort();
                    ids[i] = key;
                    length = in.readUnsignedShort();
                    int bytes[] = new int[length];
                    for (int s = 0; s < length; s++)
                        bytes[s] = in.readUnsignedByte();

                    if (font != null) {
                        // When a font is given, bytes are stored as font indices instead of raw
                        // values.
                        value[i] = font.mapToIndices(bytes);
                    }
                    else {
                        value[i] = bytes;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any read error discards all records, including those already read.
            clear();
        }
    }

    /**
     * Remove all records
     */
    public final void clear() {
        ids = null;
        value = null;
        count = 0;
    }

    /**
     * Return value associated with key, returns null if key doesn't exist
     */
    public final int[] get(int key) {
        // Linear search; with duplicate keys the first record wins.
        for (int i = 0; i < count; i++) {
            if (ids[i] == key) {
                return value[i];
            }
        }

        // Also returned after clear(), since count is then 0.
        return null;
    }
}
