import java.io.DataInputStream;

/**
 * Static spike trap manager. Reports player overlap with spike segments.
 * Spikes do not move; each segment is a position and a width.
 */
public final class Spikes extends Entity {

    // Number of active spike segments
    public short count;

    // Parallel arrays
    public int[] xs;       // segment world X (from level data)
    public int[] ys;       // segment world Y (from level data)
    public int[] widths;   // segment width from level data

    // Cleanup - deallocate position arrays
    public final void release() {
        super.release();
        xs = null;
        ys = null;
        widths = null;
    }

    // Entity kind id
    public final int getKind() {
        return 2;
    }

    // Load spike data from level binary
    public final void load(DataInputStream stream) {
        try {
            // Read from an unsigned byte, so 0 to 255; with 0 the arrays stay null and the hit
            // test loop does nothing.
            count = (short)stream.readUnsignedByte();
            if (count > 0) {
                xs = new int[count];
                ys = new int[count];
                widths = new int[count];
                for (int i = 0; i < count; i++) {
                    xs[i] = stream.readUnsignedShort();
                    ys[i] = stream.readUnsignedShort();
                    widths[i] = stream.readUnsignedShort();
                }
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    // Check collision between player and spike zones.
    // Returns 16 if overlapping.
    public final int checkHitBox(int x, int y, int hitW, int hitH) {
        // Overlap tests are strict, so touching edges do not count. Only the first overlapping
        // segment matters.
        for (int i = 0; i < count; i++)
            if (xs[i] < x + hitW && x < xs[i] + widths[i]
                    && ys[i] < y + hitH && y < ys[i] + 17)
                return 16;
        return 0;
    }
}
