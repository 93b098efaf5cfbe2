/*
 * Tracks a group of patrolling enemies as parallel arrays, with one slot per enemy read by load.
 * update moves each enemy through its states: state 0 walks 2 pixels per call between its limits,
 * state 2 plays a sequence, pauses and turns, state 1 flies off sideways and falls, and state 3 or
 * above is gone and skipped everywhere. The three check methods test a caller's rectangle against
 * the enemies, change their states and return bit flags, calling GameWorld.takeHit or the score
 * methods. renderOverlay draws the enemies that meet the camera view.
 */
import java.io.DataInputStream;

public final class Enemy
extends Entity {
    public FrameSet sprite = null;
    /**
     * Values from the sprite's getAnchorX and getAnchorY for rows 0 to 2, used as each state's
     * width and height in overlap tests and culling; every condition rejects state 3 or above
     * before indexing these arrays.
     */
    public int[] stateWidths;
    public int[] stateHeights;
    public int xOffset;
    public short[] posX;
    public short[] posY;
    public short[] leftLimit;
    public short[] rightLimit;
    public byte[] state;
    public byte[] frame;
    public byte[] direction;
    /**
     * Shared counter: in state 2 it is the pause left before turning, and in state 1 it is the
     * vertical speed added to posY on each update.
     */
    public short[] fallTimer;
    /**
     * Row of Config.sequences played in state 2, and also the pass: 0 ends in the pause and
     * direction flip, and 1 ends by walking again.
     */
    public byte[] nextState;
    public short count = 0;

    public Enemy() {
        this.sprite = new FrameSet(GameMain.resources, 42, 41);
        this.stateWidths = new int[3];
        this.stateHeights = new int[3];
        for (int i = 0; i < 3; ++i) {
            this.stateWidths[i] = this.sprite.getAnchorX(i);
            this.stateHeights[i] = this.sprite.getAnchorY(i);
        }
        // Centres the 5-pixel strip that checkHitBox tests within the state 0 width; a width of 25
        // gives (25 - 5) / 2 = 10.
        this.xOffset = (this.stateWidths[0] - 5) / 2;
    }

    public final void release() {
        super.release();
        this.sprite.release();
        this.sprite = null;
        this.stateWidths = null;
        this.stateHeights = null;
        this.posX = null;
        this.posY = null;
        this.leftLimit = null;
        this.rightLimit = null;
        this.state = null;
        this.frame = null;
        this.direction = null;
        this.fallTimer = null;
        this.nextState = null;
    }

    public final int getKind() {
        return 31;
    }

    public final void load(DataInputStream dis) {
        try {
            // The count is an unsigned byte from 0 to 255; with 0 no arrays are made and every
            // loop over count runs zero times.
            this.count = (short)(dis.readByte() & 0xFF);
            if (this.count > 0) {
                this.posX = new short[this.count];
                this.posY = new short[this.count];
                this.leftLimit = new short[this.count];
                this.rightLimit = new short[this.count];
                this.state = new byte[this.count];
                this.frame = new byte[this.count];
                this.direction = new byte[this.count];
                this.fallTimer = new short[this.count];
                this.nextState = new byte[this.count];
                for (int i = 0; i < this.count; ++i) {
                    this.posX[i] = (short)(dis.readShort() & 0xFFFF);
                    this.posY[i] = (short)(dis.readShort() & 0xFFFF);
                    // The stream gives distances, turned here into absolute patrol bounds: posX
                    // 100 with distances 30 and 50 gives limits 70 and 150.
                    this.leftLimit[i] = (short)(this.posX[i] - (dis.readShort() & 0xFFFF));
                    this.rightLimit[i] = (short)(this.posX[i] + (dis.readShort() & 0xFFFF));
                    this.state[i] = 0;
                    this.frame[i] = 0;
                    this.direction[i] = 0;
                    this.nextState[i] = 0;
                }
            }
        }
        catch (Exception exception) {
        }
    }

    public final int checkHitBox(int x, int y, int width, int height) {
        int flags = 0;
        for (int i = 0; i < this.count; ++i) {
            // Only states 0 and 2 are tested, against a 5-pixel-wide strip at xOffset and the
            // bottom 5 rows of the state height.
            if (this.state[i] >= 3 || this.state[i] == 1 || this.posX[i] + this.xOffset >= x + width || x >= this.posX[i] + this.xOffset + 5 || this.posY[i] + this.stateHeights[this.state[i]] - 5 >= y + height || y >= this.posY[i] + this.stateHeights[this.state[i]]) continue;
            // A walking enemy that is touched stops in state 2 with a 40-update pause before it
            // turns, while an enemy already in state 2 keeps its sequence.
            if (this.state[i] == 0) {
                this.state[i] = 2;
                this.frame[i] = 0;
                this.fallTimer[i] = 40;
                this.nextState[i] = 0;
            }
            // Flags accumulate over all touched enemies, and takeHit runs once per enemy,
            // so two enemies at once count twice.
            flags |= 3;
            GameWorld.takeHit();
        }
        return flags;
    }

    public final int checkOverlap(int x, int y, int width, int height, int dir) {
        int flags = 0;
        for (int i = 0; i < this.count; ++i) {
            if (this.state[i] >= 3 || this.state[i] == 1 || this.posX[i] >= x + width || x >= this.posX[i] + this.stateWidths[this.state[i]] || this.posY[i] >= y + height || y >= this.posY[i] + this.stateHeights[this.state[i]]) continue;
            // In state 2, a sequence cell of 3 hurts the caller instead of the enemy, setting flag
            // 1 and calling takeHit, and the loop goes on to later enemies.
            if (this.state[i] == 2 && Config.sequences[this.nextState[i]][this.frame[i]] == 3) {
                flags |= 1;
                GameWorld.takeHit();
                continue;
            }
            // Any other overlap knocks the enemy away and returns at once, so one call knocks at
            // most one enemy, adding flag 8 to any flag 1 from earlier enemies.
            GameWorld.addScore(5, true);
            GameWorld.addScoreCounter(this.posX[i], this.posY[i], 5);
            this.state[i] = 1;
            this.frame[i] = 0;
            this.fallTimer[i] = -15;
            // dir 1 sends the enemy toward smaller x, and any other dir toward larger x.
            this.direction[i] = (byte)(dir == 1 ? 0 : 1);
            return flags | 8;
        }
        return flags;
    }

    public final int checkShotHit(int x, int y, int width, int height, int dir) {
        int flags = 0;
        for (int i = 0; i < this.count; ++i) {
            if (this.state[i] >= 3 || this.state[i] == 1 || this.posX[i] >= x + width || x >= this.posX[i] + this.stateWidths[this.state[i]] || this.posY[i] >= y + height || y >= this.posY[i] + this.stateHeights[this.state[i]]) continue;
            // Knocks only the first overlapping enemy, with the same knock-back as checkOverlap
            // but with no score and no state 2 damage test.
            flags |= 4;
            this.state[i] = 1;
            this.frame[i] = 0;
            this.fallTimer[i] = -15;
            this.direction[i] = (byte)(dir == 1 ? 0 : 1);
            break;
        }
        return flags;
    }

    public final void update() {
        for (int i = 0; i < this.count; ++i) {
            if (this.state[i] == 0) {
                ++this.frame[i];
                if (this.frame[i] > this.sprite.getColumnCount(0) - 1) {
                    this.frame[i] = 0;
                }
                if (this.direction[i] == 0) {
                    // Reaching a limit does not move the enemy; it starts the state 2 sequence,
                    // and because fallTimer is not reset, its current value sets the pause.
                    if (this.posX[i] - 2 < this.leftLimit[i]) {
                        this.state[i] = 2;
                        this.frame[i] = 0;
                        this.nextState[i] = 0;
                        continue;
                    }
                    this.posX[i] = (short)(this.posX[i] - 2);
                    continue;
                }
                if (this.direction[i] != 1) continue;
                if (this.posX[i] + 2 > this.rightLimit[i]) {
                    this.state[i] = 2;
                    this.frame[i] = 0;
                    this.nextState[i] = 0;
                    continue;
                }
                this.posX[i] = (short)(this.posX[i] + 2);
                continue;
            }
            if (this.state[i] == 2) {
                // Each pass advances frame until it exceeds Config.holdFrames - 2. The first pass
                // then waits out fallTimer, flips direction and restarts with nextState 1, and the
                // second pass returns to walking.
                if (this.frame[i] > Config.holdFrames - 2) {
                    if (this.nextState[i] == 0) {
                        if (this.fallTimer[i] > 0) {
                            this.fallTimer[i] = (short)(this.fallTimer[i] - 1);
                            continue;
                        }
                        this.direction[i] = (byte)(1 - this.direction[i]);
                        this.nextState[i] = 1;
                        this.frame[i] = 0;
                        continue;
                    }
                    this.state[i] = 0;
                    this.frame[i] = 0;
                    continue;
                }
                ++this.frame[i];
                continue;
            }
            if (this.state[i] != 1) continue;
            // The speed grows by 3 per update while it is under 8, so from -15 it goes -12, -9,
            // -6, -3, 0, 3, 6 and 9 and then stays at 9. The enemy rises 30 pixels and then falls,
            // moving 8 pixels sideways each update.
            if (this.fallTimer[i] < 8) {
                this.fallTimer[i] = (short)(this.fallTimer[i] + 3);
            }
            if (this.direction[i] == 0) {
                this.posX[i] = (short)(this.posX[i] - 8);
            } else {
                this.posX[i] = (short)(this.posX[i] + 8);
            }
            this.posY[i] = (short)(this.posY[i] + this.fallTimer[i]);
            if (this.posY[i] <= GameWorld.worldH) continue;
            this.state[i] = 3;
        }
    }

    public final void renderOverlay() {
        int scrollX = GameWorld.cameraX;
        int scrollY = GameWorld.cameraY;
        int rightEdge = GameWorld.cameraX + GameWorld.viewW;
        int bottomEdge = GameWorld.cameraY + GameWorld.viewH;
        for (int i = 0; i < this.count; ++i) {
            if (this.state[i] >= 3 || this.posX[i] >= rightEdge || scrollX >= this.posX[i] + this.stateWidths[this.state[i]] || this.posY[i] >= bottomEdge || scrollY >= this.posY[i] + this.stateHeights[this.state[i]]) continue;
            if (this.state[i] == 0 || this.state[i] == 1) {
                this.sprite.drawCell(graphics, this.state[i], this.direction[i], this.frame[i], this.posX[i] - scrollX, this.posY[i] - scrollY);
                continue;
            }
            if (this.state[i] != 2) continue;
            // State 2 draws the column named by the sequence cell, not frame itself.
            this.sprite.drawCell(graphics, this.state[i], this.direction[i], Config.sequences[this.nextState[i]][this.frame[i]], this.posX[i] - scrollX, this.posY[i] - scrollY);
        }
    }
}
