/*
 * Reads the built data back through the game's own loaders. boot starts the MIDlet on memory
 * storage and then builds a GameWorld beside the running menu, so GameMain.resources, Player's
 * sprites and Config's tables are filled before any test runs. Each test reads that shared static
 * state: fonts and keyed text tables must resolve, frame sets must hold the frames and columns
 * listed in FRAME_SETS, and each map of a fixed chain must load with the player inside the world
 * and every exit pointing back into the chain.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's data, read through the game's own loaders. */
public class DataTest {
    @BeforeClass
    public static void boot() {
        Phone.start("memory");
        // World is built only after start has reached the menu, and with hints set to 0 first.
        Phone.world();
    }

    /**
     * Builds the table for one archive entry with a null last argument and fails on the first key
     * that maps to null; the message names it as, for example, "text 5/510".
     */
    static void keys(int entry, int... keys) {
        KeyedArrayTable table = new KeyedArrayTable(GameMain.resources, entry, null);
        for (int key : keys) assertNotNull("text " + entry + "/" + key, table.get(key));
    }

    @Test
    public void fontsAndTextsLoad() {
        // Each font is a pair of archive indices; a positive charHeight shows that both entries
        // decoded.
        assertTrue(new ImageFont(GameMain.resources, 8, 7).charHeight > 0);
        assertTrue(new ImageFont(GameMain.resources, 16, 15).charHeight > 0);
        keys(5, 1, 2, 4, 5, 6, 11, 12, 13, 14, 20, 21, 22, 23, 24, 30, 31, 32, 50, 51, 52, 53, 54, 55, 56, 57, 58,
            59, 60, 61, 510, 511, 520, 521, 530, 531);
        keys(6, 1, 2, 3, 4, 5, 6);
        keys(9, 1, 2, 3, 4);
        keys(17, 1, 2, 3, 4);
        // Keys need not be sorted, as each one is looked up on its own.
        keys(67, 1, 2, 3, 10, 12, 13, 14, 20, 31, 32, 120, 40, 41, 42);
    }

    /** Each frame set as data index, sheet index, then the columns each frame needs (0: any). */
    static final int[][] FRAME_SETS = {
        {13, 14, 1, 1, 1, 1, 1}, {35, 36, 2}, {37, 38, 1, 2, 2, 1, 1}, {39, 40, 2}, {41, 42, 1, 1, 2},
        {44, 45, 1, 3}, {46, 47, 3, 1, 2, 2, 1, 1, 1}, {48, 49, 2, 3}, {50, 51, 1, 1, 1, 1, 1, 1, 1},
        {52, 53, 2, 2}, {54, 55, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {57, 58, 1, 1}, {59, 60, 2, 2, 2, 2, 2},
        {61, 62, 1, 1, 2, 1, 1, 1, 1}, {63, 64, 1, 1, 1, 2, 1, 1},
    };

    /**
     * Each row is data index, sheet index, then one minimum per frame: {37, 38, 1, 2, 2, 1, 1}
     * expects five frames, and frames 1 and 2 need at least two columns.
     */
    @Test
    public void frameSetsHoldWhatTheirReadersIndex() {
        for (int[] set : FRAME_SETS) {
            // Constructor takes the sheet index before the data index, the reverse of the row
            // order.
            FrameSet frames = new FrameSet(GameMain.resources, set[1], set[0]);
            assertEquals("frames of " + set[0], set.length - 2, frames.getFrameCount());
            for (int frame = 0; frame < set.length - 2; frame++) {
                // Minimum for frame f sits at set[f + 2], after the two indices.
                assertTrue("columns of " + set[0] + "/" + frame, frames.getColumnCount(frame) >= set[frame + 2]);
            }
        }
        // A crawler set off counts its waiting frame (0..3 x set 0's columns - 1) into spriteFrames.
        FrameSet crawler = new FrameSet(GameMain.resources, 45, 44);
        // For example, two columns in frame 0 need at least six spriteFrames slots.
        assertTrue("crawler frames", crawler.getColumnCount(0) * 3 <= Config.spriteFrames.length);
        // For each of the eight player states, the largest cell index in frameIndices must lie
        // below frame 0's column count: a largest index of 3 needs four columns.
        for (int state = 0; state < 8; state++) {
            int most = 0;
            for (int cell : Config.frameIndices[state]) most = Math.max(most, cell);
            assertTrue("player state " + state, Player.sprites[state].getColumnCount(0) > most);
            assertEquals(2, Player.sprites[state].cells[0].length);
        }
        assertTrue(Player.cycleLength > 0);
    }

    @Test
    public void everyMapOfTheChainLoads() {
        int[] chain = {0, 1, 50, 2, 40};
        for (int map : chain) {
            Phone.load(map);
            assertTrue("map " + map, GameWorld.mapLoaded);
            // With worldW 400, posX may be at most 385.
            assertTrue(Player.posX > 0 && Player.posX + 14 < GameWorld.worldW);
            assertTrue(Player.posY > 0 && Player.posY + 38 < GameWorld.worldH);
            for (Entity entity : GameWorld.mapObjects) {
                if (entity instanceof Hotspot) {
                    // First type value of a hotspot is read as the map it leads to.
                    int next = ((Hotspot) entity).types[0];
                    assertTrue("exit to " + next, java.util.Arrays.stream(chain).anyMatch(m -> m == next));
                }
            }
        }
    }
}
