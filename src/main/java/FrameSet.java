import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation: a sprite sheet image plus a set of frames, columns, rows and clip info
 */
public final class FrameSet {

    /**
     * Get the number of frames in the animation
     */
    public short frameCount;

    /**
     * Get the frame
     */
    public short cells[][][][];

    /**
     * Get the x offset of the image on the drawing point
     */
    public short anchorAdjustX[];

    /**
     * Get the y offset of the image on the drawing point
     */
    public short anchorAdjustY[];

    /**
     * Get the reference to the image that is the sprite sheet of the animation
     */
    public Image sheet;

    /**
     * Provides access to the sprite animation details
     *
     * @param archive the archive from which to grab the data
     * @param sheetIdx the index of the sprite sheet image
     * @param dataIdx the index of the data
     */
    public FrameSet(ResourceArchive archive, int sheetIdx, int dataIdx) {
        // Array offsets can be up to 255
        short variantCount, columnCount, variant, column, i;

        // Any read error is swallowed. Frames read so far are kept, and sheet stays null if the
        // error comes before the image load.
        try {
            // Entry layout: a frame count byte, then for each frame an anchor x, an anchor y, two
            // dimension bytes, and 6 bytes per cell. A 2x1 frame takes 4 + 12 bytes.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(archive.readEntry(dataIdx)));
            frameCount = (short) in.readUnsignedByte();
            //creates a new array of the size of the number of frames
            cells = new short[frameCount][][][];
            anchorAdjustX = new short[frameCount];
            anchorAdjustY = new short[frameCount];

            for (i = 0; i < frameCount; i++) {
                // All values are unsigned bytes, so anchors and cell fields lie in 0..255 and are
                // never negative.
                anchorAdjustX[i] = (short) in.readUnsignedByte();
                anchorAdjustY[i] = (short) in.readUnsignedByte();

                variantCount = (short) in.readUnsignedByte();
                columnCount = (short) in.readUnsignedByte();

                // Cells are indexed [frame][first dimension][second dimension][field].
                cells[i] = new short[variantCount][columnCount][6];

                for (variant = 0; variant < variantCount; variant++) {
                    for (column = 0; column < columnCount; column++) {
                        for (int z = 0; z < 6; z++) {
                            cells[i][variant][column][z] = (short) in.readUnsignedByte();
                        }
                    }
                }
            }
            sheet = archive.readImage(sheetIdx);
            System.gc();

        }
        catch (Exception e) {
        }
    }

    /**
     * Release the animation sheet and its associated frame data
     */
    public final void release() {
        // After release the getters return 0 through their catch blocks, and drawCell draws
        // nothing.
        sheet = null;

        cells = null;
        anchorAdjustX = null;
        anchorAdjustY = null;
    }

    /**
     * get the number of frames available in the animation
     *
     * @return the number of frames available
     */
    public final int getFrameCount() {
        try {
            // This uses the array length, not frameCount, so it returns 0 after release().
            return cells.length;
        }
        catch (Exception e) {
            //return 0 if something went wrong
            return 0;
        }
    }

    /**
     * Get the number of sub-sprites in a particular frame
     *
     * @param frame the index of the frame we want to count the sub-sprites for
     * @return the number of sub-sprites available in the requested frame
     */
    public final int getColumnCount(int frame) {

        try {
            // Returns the size of the second dimension. It returns 0 for a bad frame index or when
            // the first dimension is empty.
            return cells[frame][0].length;
        }
        catch (Exception e) {
            //return 0 if something went wrong
            return 0;
        }
    }

    /**
     * Get the x offset of the image on the drawing point
     *
     * @param frame accesses the information of a particular frame
     * @return the x offset of the image on the drawing point
     */
    public final int getAnchorX(int frame) {
        try {
            return anchorAdjustX[frame];
        }
        catch (Exception e) {
            //return 0 if something went wrong
            return 0;
        }
    }

    /**
     * Get the y offset of the image on the drawing point
     *
     * @param frame accesses the information of a particular frame
     * @return the y offset of the image on the drawing point
     */
    public final int getAnchorY(int frame) {
        try {
            return anchorAdjustY[frame];
        }
        catch (Exception e) {
            //return 0 if something went wrong
            return 0;
        }
    }

    /**
     * Draw a sub-sprite from a sprite sheet
     *
     * @param g            graphics context used for drawing
     * @param frame        frame number to draw
     * @param variant      variant (such as the facing) to draw from the frame
     * @param column       column of the variant to draw
     * @param x            X coordinate
     * @param y            Y coordinate
     */
    public final void drawCell(Graphics g, int frame, int variant, int column, int x, int y) {
        try {
            // Cell fields: [0],[1] are the clip width and height, [2],[3] the offset from (x, y),
            // and [4],[5] the source position on the sheet.
            short[] cell = this.cells[frame][variant][column];

            x += cell[2];
            y += cell[3];

            // Example: cell {16,16,2,3,32,0} at (10,10) clips (12,13) 16x16 and draws the sheet at
            // (-20,13), so sheet columns 32..47 show. The clip is left narrowed for the caller to
            // reset.
            g.setClip(x, y, cell[0], cell[1]);
            // Anchor 0 places the image by its top-left corner.
            g.drawImage(sheet, x - cell[4], y - cell[5], 0);
        }
        catch (Exception e) {
        }
    }
}
