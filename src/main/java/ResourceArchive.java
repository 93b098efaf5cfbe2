import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Archive made of an index file "name.idx" plus numbered block files. Entries are sliced out of
 * one cached block at a time.
 */
public final class ResourceArchive
{
    /**
     * Used to store the cached block of data
     */
    private byte[] data;

    /**
     * Used to store the size of the cached block of data
     */
    private int dataSize = 0;

    /**
     * Used to store the id of the loaded data block
     */
    private int loadedBlock = -1;

    /**
     * Stores the name of the current resource
     */
    public String baseName;

    /**
     * Stores an array of all the entires
     */
    public int[] entries;

    /**
     * Stores the number of entries within current resource
     */
    public int count = 0;

    /**
     * =============================================================================
     * ResourceArchive
     * <p/>
     * The resource class handles calculation of resource index and data files
     * and provides methods for loading data from the stored files.
     * ============================================================================
     */
    public ResourceArchive(String name)
    {
        try
        {
            baseName = name;
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/" + baseName + ".idx"));
            // Index header: the block buffer size as an unsigned short, so at most 65535 bytes,
            // then the entry count.
            dataSize = in.readUnsignedShort();
            // One buffer is shared by every block, so each block must fit in the size given by the
            // index.
            data = new byte[dataSize];
            count = in.readUnsignedShort();
            // Flat layout with 3 ints per entry: block number, offset within the block, and
            // length.
            entries = new int[count * 3];
            for (int i = 0; i < count; i++)
            {
                entries[i * 3] = in.readUnsignedByte();
                entries[i * 3 + 1] = in.readUnsignedShort();
                entries[i * 3 + 2] = in.readUnsignedShort();
            }
            in.close();
            System.gc();
        }
        catch (Exception e) {
            //do nothing
        }
    }

    /**
     * =============================================================================
     * Unload Archive
     * <p/>
     * Used to remove the records from memory, data is lost
     * ============================================================================
     */
    public final void unload() {
        data = null;
        entries = null;

    }

    /**
     * =============================================================================
     * Get Data Length
     * <p/>
     * Returns an int value for number of bytes of data
     * ============================================================================
     */
    private int getEntryLength(int i) {
        // Returns -1 for an index outside 0..count-1.
        return ((i > -1) && (i < count)) ? entries[i * 3 + 2] : -1;
    }

    /**
     * Returns array of bytes loaded from JAR data or null for failure
     */
    public final byte[] readEntry(int entryId) {
        //check if requested data is within range
        if ((entryId < 0) || (entryId >= count))
            return null;
        //check if resource block is already loaded
        if (loadedBlock != entries[entryId * 3])
        {
            //set loaded block id to block containing entry
            //from archive index (offset 0 for size 3)
            loadedBlock = entries[entryId * 3];
            //build name for data block JAR resource name
            String s = "" + loadedBlock;
            //pad out block name with leading 0 characters
            while (s.length() < 3)
                s = "0" + s;

            // The block file is "/" + baseName + "." + the block number padded to three digits;
            // for example, block 7 of "x" opens "/x.007".
            DataInputStream in;

            //open data stream from resource block
            try {
                in = new DataInputStream(
                        getClass().getResourceAsStream("/" + baseName + "." + s));

                //first 2-bytes of a JAR resource is datasize
                int bytecount = in.readUnsignedShort();
                //read JAR resource data into local data buffer
                in.readFully(data, 0, bytecount);
                in.close();
            }
            catch (Exception e)
            {
                //on failure forget the loaded block
                loadedBlock = -1;
                // Forgetting the block makes the next call retry the load instead of slicing stale
                // data.
                return null;
            }
        }
        //extract entry data from resource block
        //fetch offset and number of bytes from index
        //(offset 1 and 2 for size 3)
        int nbytes = entries[entryId * 3 + 2];
        // Returns null for a zero-length entry, an out-of-range id, or a failed block load.
        if (nbytes > 0)
        {
            // The caller gets its own copy, so later block loads do not change arrays already
            // returned.
            byte btry[] = new byte[nbytes];
            int of = entries[entryId * 3 + 1];
            for (int i = 0; i < nbytes; i++)
                btry[i] = data[of + i];
            return btry;
        }
        else
            return null;
    }


    /**
     * Returns the image stored in an entry, or a 1x1 image on failure
     */
    public final Image readImage(int entryId)
    {
        Image img = null;

        try
        {
            // A null entry makes createImage throw. That throw is caught below and yields a 1x1
            // image.
            img = Image.createImage(readEntry(entryId), 0, getEntryLength(entryId));
        }
        catch (Throwable t)
        {
            img = Image.createImage(1, 1);
        }

        System.gc();
        return img;
    }
}
