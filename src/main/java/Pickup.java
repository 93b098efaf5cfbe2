/*
 * Manages collectible items of five kinds, each with a position, a kind, a bobbing frame and a
 * state: 0 available, 1 collected and playing its pickup animation, 2 finished. load reads the
 * items and shifts each by Config.kindOffsets for its kind. checkHitBox awards Pickup.scoreValues
 * for the kind, moves the item to state 1 and removes the shift again. update bobs available
 * items, counts down collected ones, and every few frames picks a random item as the highlighted
 * one, whose highlight renderOverlay draws with timer as its frame. Kind bytes index five-element
 * arrays, so they must be 0 to 4.
 */
import java.io.DataInputStream;

public final class Pickup extends Entity {
    public FrameSet sprite;
    public short count = 0;
    public byte[] states;
    public byte[] stateTimers;
    public byte[] kinds;
    public byte[] frames;
    public int[] xs;
    public int[] ys;
    public int[] widths;
    public int[] heights;
    public short index = -1;
    public short timer = 0;
    public short period;
    public short lifetime;
    public static final int[] scoreValues = new int[]{1, 3, 5, 10, 20};

    public Pickup() {
        // Rows 0 to 4 of the frame set hold one kind each; row 5 is the highlight animation and
        // row 6 the collect animation.
        sprite = new FrameSet(GameMain.resources, 51, 50);
        widths = new int[5];
        heights = new int[5];
        for (int i = 0; i < 5; i++) {
            // The anchor values of each kind's row serve as that kind's hit and cull size in
            // checkHitBox and renderOverlay.
            widths[i] = sprite.getAnchorX(i);
            heights[i] = sprite.getAnchorY(i);
        }
        // timer runs past period after one pass through row 5's columns, and a collected item runs
        // past lifetime after one pass through row 6's; for example, 4 columns in row 6 give
        // lifetime 3, so columns 0 to 3 are shown and the fourth update moves the item to state 2.
        period = (short)(sprite.getColumnCount(5) - 1);
        lifetime = (short)(sprite.getColumnCount(6) - 1);
    }

    public final void release() {
        super.release();
        sprite.release();
        sprite = null;
        states = null;
        xs = null;
        ys = null;
        frames = null;
        stateTimers = null;
        kinds = null;
        widths = null;
        heights = null;
    }

    public final int getKind() {
        return 14;
    }

    public final void load(DataInputStream stream) {
        try {
            count = (short)stream.readUnsignedByte();
            if (count > 0) {
                states = new byte[count];
                stateTimers = new byte[count];
                kinds = new byte[count];
                frames = new byte[count];
                xs = new int[count];
                ys = new int[count];
                // Start frames are spread out so neighbouring items do not bob in step: if
                // cycleLength were 20, bobStep is 4 and items start at frames 0, 4, 8, 12, 16,
                // then 0 again.
                int bobStep = Config.cycleLength / 5;
                int bobPhase = 0;
                for (int i = 0; i < count; i++) {
                    xs[i] = stream.readUnsignedShort();
                    ys[i] = stream.readUnsignedShort();
                    kinds[i] = (byte)stream.readUnsignedByte();
                    // The same kind offset is added to both x and y; checkHitBox subtracts it when
                    // the item is collected, so the collect animation is drawn at the unshifted
                    // position.
                    xs[i] += Config.kindOffsets[kinds[i]];
                    ys[i] += Config.kindOffsets[kinds[i]];
                    states[i] = 0;
                    frames[i] = (byte)(bobPhase % Config.cycleLength);
                    bobPhase += bobStep;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    public final int checkHitBox(int x, int y, int w, int h) {
        for (int i = 0; i < count; i++) {
            // Only state 0 items can be hit, so each item scores once; the score counter is placed
            // at the shifted position, before the offset is removed.
            if (states[i] == 0) {
                if (xs[i] < x + w && x < xs[i] + widths[kinds[i]] && ys[i] < y + h && y < ys[i] + heights[kinds[i]]) {
                    GameWorld.addScore(scoreValues[kinds[i]], true);
                    GameWorld.addScoreCounter(xs[i], ys[i], scoreValues[kinds[i]]);
                    states[i] = 1;
                    xs[i] -= Config.kindOffsets[kinds[i]];
                    ys[i] -= Config.kindOffsets[kinds[i]];
                    stateTimers[i] = 0;
                    // Clearing the index stops the highlight from pointing at a collected item
                    // until update picks a new one.
                    if (index == i) {
                        index = -1;
                    }
                }
            }
        }
        return 0;
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            if (states[i] == 0) {
                // Available items step through the bob cycle, and each frame moves y by the
                // Config.scrollSteps entry for the new frame.
                frames[i] = (byte)((frames[i] + 1) % Config.cycleLength);
                ys[i] += Config.scrollSteps[frames[i]];
            } else if (states[i] == 1) {
                // Collected items only count up; state 2 items are neither updated, hit nor drawn.
                stateTimers[i]++;
                if (stateTimers[i] > lifetime) {
                    states[i] = 2;
                }
            }
        }
        timer++;
        if (timer > period) {
            // highlight another pickup, different from the last one when there is a choice
            int prev = index;
            do {
                index = (short) GameWorld.canvas.randomInt(count);
            } while (index == prev && count > 1);
            timer = 0;
        }
    }

    public final void renderOverlay() {
        int screenLeft = GameWorld.cameraX;
        int screenTop = GameWorld.cameraY;
        int screenRight = GameWorld.cameraX + GameWorld.viewW;
        int screenBottom = GameWorld.cameraY + GameWorld.viewH;
        for (int i = 0; i < count; i++) {
            if (states[i] == 0 && xs[i] < screenRight && screenLeft < xs[i] + widths[kinds[i]] && ys[i] < screenBottom && screenTop < ys[i] + heights[kinds[i]]) {
                // The item's kind is passed as the first cell argument, matching the per-kind rows
                // read in the constructor.
                sprite.drawCell(graphics, kinds[i], 0, 0, xs[i] - screenLeft, ys[i] - screenTop);
                if (index == i) {
                    // timer is passed as the frame, so the highlight animation restarts from its
                    // first column each time a new item is chosen.
                    sprite.drawCell(graphics,5, 0, timer, xs[i] - screenLeft + Config.iconOffsetX[kinds[i]], ys[i] - screenTop + Config.iconOffsetY[kinds[i]]);
                }
            } else if (states[i] == 1 && xs[i] < screenRight && screenLeft < xs[i] + widths[kinds[i]] && ys[i] < screenBottom && screenTop < ys[i] + heights[kinds[i]]) {
                sprite.drawCell(graphics,6, 0, stateTimers[i], xs[i] - screenLeft, ys[i] - screenTop);
            }
        }
    }
}
