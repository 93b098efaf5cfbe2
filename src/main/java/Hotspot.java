/*
 * Holds a set of fixed-size trigger boxes that all share one image, read from resource 43, whose
 * width and height give every box its size. load fills parallel arrays of positions and target
 * stages from a stream. checkHitBox tests a caller's box against each entry and, on the first
 * overlap, sets GameWorld.mode to 1 and GameWorld.stage to that entry's value. renderOverlay draws
 * the entries that fall inside the camera view and does nothing while GameWorld.cutscene is set.
 * The arrays exist only after load has read a count above 0; until then count is 0 and both loops
 * are skipped.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Hotspot extends Entity {
    public Image image;
    public short count = 0;
    public int[] xs;
    public int[] ys;
    public int[] types;
    public int width;
    public int height;

    /**
     * Width and height are taken once from the shared image, so every entry's hit box and drawn
     * area are the same size.
     */
    public Hotspot() {
        image = GameMain.resources.readImage(43);
        width = image.getWidth();
        height = image.getHeight();
    }

    public final void release() {
        super.release();
        image = null;
        xs = null;
        ys = null;
        types = null;
    }

    public final void load(DataInputStream stream) {
        try {
            // The count is one unsigned byte, so 0 to 255 entries; each entry is two unsigned
            // shorts (x, y) and one byte (target stage). If a read fails, the method returns with
            // count already set and the entries not yet read left at 0.
            count = (short)stream.readUnsignedByte();
            if (count > 0) {
                xs = new int[count];
                ys = new int[count];
                types = new int[count];
                for (int i = 0; i < count; i++) {
                    xs[i] = stream.readUnsignedShort();
                    ys[i] = stream.readUnsignedShort();
                    types[i] = stream.readUnsignedByte();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    public final int getKind() {
        return 10;
    }

    /**
     * Only the first matching entry counts. With skipLevel set, entry 0 is taken at once whenever
     * count is above 0. Always returns 0.
     */
    public final int checkHitBox(int x, int y, int w, int h) {
        // The overlap test uses strict comparisons, so boxes that only share an edge do not hit:
        // with an entry at x 100 and width 20, a box starting at x 120 fails 120 < 120.
        for (int i = 0; i < count; i++) {
            // touching a hotspot (or skipping) switches the world to the hotspot's stage
            if ((xs[i] < x + w && x < xs[i] + width && ys[i] < y + h && y < ys[i] + height) || GameWorld.skipLevel) {
                GameWorld.mode = 1;
                GameWorld.stage = types[i];
                break;
            }
        }
        return 0;
    }

    public final void renderOverlay() {
        if (!GameWorld.cutscene) {
            int screenLeft = GameWorld.cameraX;
            int screenTop = GameWorld.cameraY;
            int screenRight = GameWorld.cameraX + GameWorld.viewW;
            int screenBottom = GameWorld.cameraY + GameWorld.viewH;
            for (int i = 0; i < count; i++) {
                // Entries outside the view are skipped; the clip is narrowed to the image so each
                // draw stays inside its own box, and anchor 0 places the image's top-left corner
                // at the camera-relative position.
                if (xs[i] < screenRight && screenLeft < xs[i] + width && ys[i] < screenBottom && screenTop < ys[i] + height) {
                    graphics.setClip(xs[i] - screenLeft, ys[i] - screenTop, width, height);
                    graphics.drawImage(image,xs[i] - screenLeft, ys[i] - screenTop, 0);
                }
            }
        }
    }
}
