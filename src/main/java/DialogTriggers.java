import java.io.DataInputStream;

/**
 * Message trigger zone manager. Fires once per zone when a trigger X position
 * lies less than 14px ahead of the player. Used for both character replics
 * and hints.
 */
public final class DialogTriggers extends Entity {

    // Number of active trigger zones
    public short count = 0;

    // Parallel arrays
    public int[] xs;         // trigger X position (pixels)
    public int[] dialogIds;  // dialog index (for replics) or hint index (for hints)
    public byte[] isHint;    // 0 = replic, otherwise hint
    /**
     * Set to 2 once fired and never reset, so each zone fires at most once per load.
     */
    public byte[] triggered; // 0=untriggered, 2=triggered (fires once)

    // Cleanup - deallocate position arrays
    public final void release() {
        super.release();
        xs = null;
        dialogIds = null;
        isHint = null;
        triggered = null;
    }

    // Load trigger data from level binary. Format per entry:
    // u16 x, u16 unused, u16 dialogIndex, u8 isHint (0=replic, 1=hint)
    public final void load(DataInputStream stream) {
        try {
            count = (short)stream.readUnsignedByte();
            if (count > 0) {
                xs = new int[count];
                dialogIds = new int[count];
                isHint = new byte[count];
                triggered = new byte[count];
                for (int i = 0; i < count; i++) {
                    xs[i] = stream.readUnsignedShort();
                    // This field is read only to keep the stream aligned.
                    stream.readUnsignedShort(); // skipped
                    dialogIds[i] = stream.readUnsignedShort();
                    isHint[i] = (byte)stream.readUnsignedByte();
                    triggered[i] = 0;
                }
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    // Entity kind id
    public final int getKind() {
        return 4;
    }

    // Per-frame check: if a trigger lies less than 14px ahead of the player,
    // mark it triggered and show its replic or hint if enabled.
    public final void update() {
        int playerX = Player.posX;
        for (int i = 0; i < count; i++) {
            // Only triggers strictly ahead of the player on X, by less than 14 px, fire.
            if (xs[i] < playerX + 14 && xs[i] > playerX
                    && triggered[i] == 0) {
                if (isHint[i] == 0) {
                    // The trigger is marked fired even when the setting is off, so turning the
                    // setting on later does not replay it.
                    if (NP.np.replics == 1)
                        GameWorld.queueReplic(dialogIds[i]);
                } else if (NP.np.hints == 1)
                    GameWorld.showHint(dialogIds[i]);
                triggered[i] = 2;
                // At most one trigger fires per tick; others in range fire on later ticks.
                return;
            }
        }
    }
}
