import java.io.DataInputStream;

/**
 * Enemy manager. Handles monster spawning, idle/walk/attack AI states,
 * collision with player and projectiles, and death animation.
 * <p>
 * FrameSet rows:
 *   row 0 = idle
 *   row 1 = walking
 *   row 2 = attacking
 *   row 3 = dying
 *   row 4 = death effect
 * <p>
 * Monster states:
 *   0 = IDLE - standing still
 *   1 = WALKING - walking in a direction
 *   2 = ATTACKING - attack animation
 *   3 = DYING - flying off after being hit
 *   5 = INACTIVE - dead
 */
public final class Monster extends Entity {

    // Frame set with the monster and effect rows
    public FrameSet sheet;

    /**
     * Read from an unsigned byte, so 0 to 255; when it is 0 the arrays stay null and every loop
     * below skips them.
     */
    public short count = 0;

    // Parallel arrays
    public int[] xs;           // world X
    public int[] ys;           // world Y
    public int[] leftLimits;   // leftmost patrol boundary (pixels)
    public int[] rightLimits;  // rightmost patrol boundary (pixels)
    public int[] states;       // 0=idle, 1=walk, 2=attack, 3=dying, 5=dead
    public int[] frameTimers;  // animation frame timer
    public int[] directions;   // 0=left, 1=right
    public int[] stateCounts;  // ticks or steps remaining in the current state
    public byte[] hitFlags;    // 1 = already turned around while idle
    public int[] spriteXs;     // world X for death effect animation
    public int[] spriteYs;     // world Y for death effect animation
    public int[] hurtTimers;   // death effect frame (active while below maxTime)

    // Frame dimensions
    public int width;        // monster cell width
    public int height;       // monster cell height
    public int spriteWidth;  // effect cell width
    public int spriteHeight; // effect cell height
    public static int maxTime;  // number of columns in effect row

    // -- Constructor -------------------------------------------------------

    public Monster() {
        sheet = new FrameSet(GameMain.resources, 38, 37);
        width = sheet.getAnchorX(0);
        height = sheet.getAnchorY(0);
        maxTime = sheet.getColumnCount(4);
        spriteWidth = sheet.getAnchorX(4);
        spriteHeight = sheet.getAnchorY(4);
    }

    // -- Entity overrides -------------------------------------------------

    public final void release() {
        super.release();
        sheet.release();
        sheet = null;
        xs = null;
        ys = null;
        leftLimits = null;
        rightLimits = null;
        states = null;
        frameTimers = null;
        directions = null;
        stateCounts = null;
        hitFlags = null;
        spriteXs = null;
        spriteYs = null;
        hurtTimers = null;
    }

    public final int getKind() {
        return 29;
    }

    public final void load(DataInputStream stream) {
        try {
            count = (short)stream.readUnsignedByte();
            if (count > 0) {
                xs = new int[count];
                ys = new int[count];
                leftLimits = new int[count];
                rightLimits = new int[count];
                spriteXs = new int[count];
                spriteYs = new int[count];
                hurtTimers = new int[count];
                states = new int[count];
                frameTimers = new int[count];
                directions = new int[count];
                stateCounts = new int[count];
                hitFlags = new byte[count];
                for (int i = 0; i < count; i++) {
                    xs[i] = stream.readUnsignedShort();
                    ys[i] = stream.readUnsignedShort();
                    // Patrol limits are offsets around the spawn X and can be negative, for
                    // example X 20 with a left offset 30 gives a left limit of -10.
                    leftLimits[i] = xs[i] - stream.readUnsignedShort();
                    rightLimits[i] = xs[i] + stream.readUnsignedShort();
                    // The first state is 1 plus randomInt(2); the branches below only set a count
                    // for walking (1) or attacking (2).
                    states[i] = 1 + GameWorld.canvas.randomInt(2);
                    if (states[i] == 2)
                        stateCounts[i] = GameWorld.canvas.randomInt(8);
                    else if (states[i] == 1) {
                        int span;
                        if ((span = (rightLimits[i] - leftLimits[i]) / 4) < 0)
                            span = -span;
                        // The first walk uses a quarter of the patrol span, so a span of 100 gives
                        // 25 plus randomInt(50) steps of 3 px. Later walks use a twelfth.
                        stateCounts[i] = span + GameWorld.canvas.randomInt(span * 2);
                    }
                    frameTimers[i] = 0;
                    directions[i] = GameWorld.canvas.randomInt(2);
                    hitFlags[i] = 0;
                    // A timer equal to maxTime means no death effect is playing; rendering draws
                    // the effect only while it is below maxTime.
                    hurtTimers[i] = maxTime;
                }
            }
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    // -- Collision ---------------------------------------------------------

    /**
     * Check player collision with alive monsters. Kills the first
     * overlapping monster and awards 5 points.
     */
    public final int checkOverlap(int x, int y, int hitW, int hitH, int dir) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            // Dying and dead monsters are skipped, so each monster is killed, and scored, only
            // once.
            if (states[i] != 5 && states[i] != 3
                    && xs[i] < x + hitW && x < xs[i] + width
                    && ys[i] < y + hitH && y < ys[i] + height) {
                states[i] = 3;
                frameTimers[i] = 0;
                hurtTimers[i] = 0;
                // Centres the effect cell on the monster and aligns their bottoms, for example
                // width 20 and effect width 40 give an effect X of X minus 10.
                spriteXs[i] = xs[i] - (sheet.getAnchorX(4) - width) / 2;
                spriteYs[i] = ys[i] - sheet.getAnchorY(4) + height;
                // The monster flies off in direction 0 when dir is 1, and in direction 1 for any
                // other value.
                directions[i] = dir == 1 ? 0 : 1;
                GameWorld.addScore(5, true);
                GameWorld.addScoreCounter(xs[i], ys[i], 5);
                // Only the first overlapping monster is killed per call. 8 and 4 are the flag
                // values returned for touch and shot kills.
                result = 8;
                break;
            }
        }
        return result;
    }

    /**
     * Check player projectile hits on alive monsters. Kills the monster
     * and triggers the death animation.
     */
    public final int checkShotHit(int x, int y, int hitW, int hitH, int dir) {
        for (int i = 0; i < count; i++) {
            if (states[i] != 5 && states[i] != 3
                    && xs[i] < x + hitW && x < xs[i] + width
                    && ys[i] < y + hitH && y < ys[i] + height) {
                states[i] = 3;
                frameTimers[i] = 0;
                hurtTimers[i] = 0;
                spriteXs[i] = xs[i] - (sheet.getAnchorX(4) - width) / 2;
                spriteYs[i] = ys[i] - sheet.getAnchorY(4) + height;
                directions[i] = dir == 1 ? 0 : 1;
                return 4;
            }
        }
        return 0;
    }

    // -- Per-frame logic ---------------------------------------------------

    /**
     * Advance all monsters by one tick. Handles state transitions:
     * attack->idle/walk, idle->walk/attack, walk->idle/attack, and death.
     * Walking monsters stop at their patrol limits and turn around while idle.
     */
    public final void update() {
        for (int i = 0; i < count; i++) {
            if (states[i] == 2) {
                // Attacking - animate attack row, then idle or walk
                frameTimers[i]++;
                // Each full attack cycle uses up one count, so the count holds whole attack
                // cycles. The timer also indexes Config.attackFrames when drawn, so that table
                // needs chargeCycle entries.
                if (frameTimers[i] > Config.chargeCycle - 1) {
                    frameTimers[i] = 0;
                    stateCounts[i]--;
                    if (stateCounts[i] < 1) {
                        states[i] = (GameWorld.canvas.randomInt(2) == 0 ? 1 : 0);
                        if (states[i] == 0)
                            stateCounts[i] = 5 + GameWorld.canvas.randomInt(15);
                        else if (states[i] == 1) {
                            // A patrol span under 12 px gives 0 here, so the walk runs out on its
                            // next tick.
                            int span = (rightLimits[i] - leftLimits[i]) / 12;
                            stateCounts[i] = span + GameWorld.canvas.randomInt(span * 2);
                        }
                    }
                }
            } else if (states[i] == 0) {
                // Idle - count down, then walk or attack
                if (stateCounts[i] > 0) {
                    stateCounts[i]--;
                    if (stateCounts[i] < 1) {
                        frameTimers[i] = 0;
                        states[i] = (GameWorld.canvas.randomInt(2) == 0 ? 1 : 2);
                        if (states[i] == 2)
                            stateCounts[i] = 2 + GameWorld.canvas.randomInt(6);
                        else if (states[i] == 1) {
                            int span = (rightLimits[i] - leftLimits[i]) / 12;
                            stateCounts[i] = span + GameWorld.canvas.randomInt(span * 2);
                        }
                    }
                } else {
                    frameTimers[i]++;
                    if (frameTimers[i] > Config.idleCycle - 2) {
                        // The first pass turns the monster around and the second starts a walk, so
                        // a monster stopped at a limit walks back away from it.
                        if (hitFlags[i] == 0) {
                            directions[i] = 1 - directions[i];
                            hitFlags[i] = 1;
                            frameTimers[i] = 0;
                        } else {
                            frameTimers[i] = 0;
                            states[i] = 1;
                            int span = (rightLimits[i] - leftLimits[i]) / 12;
                            stateCounts[i] = span + GameWorld.canvas.randomInt(span * 2);
                        }
                    }
                }
            } else if (states[i] == 1) {
                // Walking - move X with speed 3, stop at patrol limits
                int speed = 3;
                if (stateCounts[i] > 0) {
                    stateCounts[i]--;
                    // The limit is tested before moving, so X stays within the patrol limits.
                    // Clearing the count and flag sends the monster into the idle turn-around
                    // branch.
                    if ((directions[i] == 0 && xs[i] - speed < leftLimits[i])
                            || (directions[i] == 1 && xs[i] + speed > rightLimits[i])) {
                        states[i] = 0;
                        stateCounts[i] = 0;
                        frameTimers[i] = 0;
                        hitFlags[i] = 0;
                    } else {
                        frameTimers[i]++;
                        // Wraps at the walk row's column count; the timer indexes
                        // Config.walkFrames, which must be at least that long.
                        if (frameTimers[i] > sheet.getColumnCount(1) - 1)
                            frameTimers[i] = 0;
                        if (directions[i] == 0)
                            xs[i] -= speed;
                        else
                            xs[i] += speed;
                    }
                } else {
                    frameTimers[i] = 0;
                    // An idle chosen here starts with count 0, so the monster turns around and
                    // then walks again.
                    states[i] = (GameWorld.canvas.randomInt(2) == 0 ? 0 : 2);
                    if (states[i] == 2)
                        stateCounts[i] = 2 + GameWorld.canvas.randomInt(6);
                    else if (states[i] == 0) {
                        stateCounts[i] = 0;
                        hitFlags[i] = 0;
                    }
                }
            } else if (states[i] == 3) {
                // Dying - fly up and sideways until off the top, then deactivate
                ys[i] -= 8;
                if (directions[i] == 0)
                    xs[i] -= 11;
                else
                    xs[i] += 11;
                if (ys[i] < -height)
                    states[i] = 5;
                frameTimers[i]++;
                if (frameTimers[i] > sheet.getColumnCount(3) - 1)
                    frameTimers[i] = 0;
            }
            // The death effect advances in every state and stops at maxTime.
            if (hurtTimers[i] < maxTime)
                hurtTimers[i]++;
        }
    }

    // -- Rendering ---------------------------------------------------------

    /**
     * Draw all visible monsters and their death effects.
     */
    public final void renderOverlay() {
        int camL = GameWorld.cameraX, camT = GameWorld.cameraY;
        int camRight = GameWorld.cameraX + GameWorld.viewW, camBottom = GameWorld.cameraY + GameWorld.viewH;
        for (int i = 0; i < count; i++) {
            if (states[i] != 5
                    && xs[i] < camRight && camL < xs[i] + width
                    && ys[i] < camBottom && camT < ys[i] + height) {
                // Row 0 = idle, row 1 = walking, row 2 = attacking, row 3 = dying
                if (states[i] == 1) {
                    sheet.drawCell(graphics, 1, directions[i],
                            Config.walkFrames[frameTimers[i]], xs[i] - camL, ys[i] - camT);
                } else if (states[i] == 3) {
                    sheet.drawCell(graphics, 3, directions[i], 0, xs[i] - camL, ys[i] - camT);
                } else if (states[i] == 2) {
                    sheet.drawCell(graphics, 2, directions[i],
                            Config.attackFrames[frameTimers[i]], xs[i] - camL, ys[i] - camT);
                } else if (states[i] == 0) {
                    sheet.drawCell(graphics, 0, directions[i], 0, xs[i] - camL, ys[i] - camT);
                }
            }
            // The death effect stays at the kill spot, so it plays out wherever the monster went.
            if (hurtTimers[i] < maxTime
                    && spriteXs[i] < camRight && camL < spriteXs[i] + spriteWidth
                    && spriteYs[i] < camBottom && camT < spriteYs[i] + spriteHeight) {
                // Row 4 = death effect animation
                sheet.drawCell(graphics, 4, 0, hurtTimers[i],
                        spriteXs[i] - camL, spriteYs[i] - camT);
            }
        }
    }
}
