import java.io.DataInputStream;

/**
 * Moves right through states 0 to 4: wait, run, marker knock-back, stop, stopped. Its body is
 * treated as 105 pixels wide, and it keeps spawned objects in a pool of 20 slots.
 */
public final class Runner extends Entity {
    public FrameSet sprite = new FrameSet(GameMain.resources, 62, 61); // Runner sprite sheet
    public int tileCount;                    // number of tile markers read from the level
    public int targetX;                      // x position at which the runner stops
    public int scrollX;                      // runner horizontal position
    public int baseY;                        // y-level of the runner
    public int state;                        // current runner state (0..4)
    public int stateTimer;                   // frame counter within the state
    public int velocity;                     // runner horizontal velocity
    public int width;                        // width of a spawned object (frame set 6)
    public int[] tileX;                      // x positions of the tile markers
    public int[] spawnX;                     // spawned object x positions
    public int[] spawnY;                     // spawned object y positions
    public byte[] tileHit;                   // flags indicating whether each marker was already reached
    public byte[] spawnFrames;                // animation frame of each spawned object
    public static byte spawnFrameCount; // frame count of frame set 6; a slot holding this value is free
    public static final int[] frameIndices = {4, 5};         // alternating body frames
    /**
     * Timer values 0..3 pick entry 0 (frame set 4) and 4..7 pick entry 1 (frame set 5). The 8
     * entries match the % 8 cycles used in states 0 and 1.
     */
    public static final byte[] frameTable  = {0,0, 0,0, 1,1, 1,1}; // animation frame lookup table

    /**
     * Initializes the Runner entity:
     * - reads the frame count and width of the spawned objects,
     * - prepares the spawn buffers.
     */
    public Runner() {
        // Number of animation frames of the spawned objects
        spawnFrameCount = (byte) sprite.getColumnCount(6);

        // Allocate persistent spawn buffers
        spawnX = new int[20];
        spawnY = new int[20];
        spawnFrames = new byte[20];

        // Mark all slots as free
        for (int index = 0; index < 20; ++index) {
            // A slot is busy while its counter is below spawnFrameCount. update raises the counter
            // back to spawnFrameCount, which frees the slot again.
            spawnFrames[index] = spawnFrameCount;
        }

        // Width of a spawned object
        width = sprite.getAnchorX(6);
    }

    /**
     * Release internal resources.
     */
    public final void release() {
        // Base class release
        super.release();

        // Drop references to large arrays/sprites to help GC
        sprite.release();
        sprite = null;
        tileX = null;
        tileHit = null;
        spawnX = null;
        spawnY = null;
        spawnFrames = null;
    }

    /**
     * Reset the runtime state; called before the level data is loaded.
     */
    public final void reset() {
        // Reset runtime movement and state counters
        velocity = 0;
        // Starts the body left of world x 0 by the anchor X of frame set 1.
        scrollX = - sprite.getAnchorX(1);
        state = 0;
        // State 0 lasts 30 updates before the run starts.
        stateTimer = 30;

        GameWorld.cameraMode = 1;

        // Clear flags of the tile markers
        for (int index = 0; index < tileCount; ++index) {
            tileHit[index] = 0;
        }
    }

    /**
     * Return the overall kind identifier used by the game object registry.
     */
    public final int getKind() {
        return 134;
    }

    /**
     * Load level-specific parameters from the provided stream:
     * - baseY, tile count, tile coordinates, and targetX
     */
    public final void load(DataInputStream stream) {
        // Reset runtime state before loading data
        reset();

        // A failed read leaves the rest of the fields unchanged. tileCount and the marker arrays
        // are assigned together, so loops bounded by tileCount stay in range.
        try {
            // Read base y-position
            baseY = stream.readUnsignedShort();

            // Read number of tile markers
            tileCount = stream.readUnsignedByte();
            // With zero markers the arrays stay null; every marker loop is bounded by tileCount,
            // so they are never read.
            if (tileCount > 0) {
                // Allocate tile arrays
                tileX = new int[tileCount];
                tileHit = new byte[tileCount];

                // Read each tile's absolute x coordinate
                for (int index = 0; index < tileCount; ++index) {
                    tileX[index] = stream.readUnsignedShort();
                    tileHit[index] = 0;
                }
            } else {
                // No tiles specified; keep arrays null
                tileHit = null;
                tileX = null;
            }

            // Read the target X position
            targetX = stream.readUnsignedShort();
        } catch (Exception e) {
            // On error ignore and leave defaults
        }
    }

    /**
     * Spawn objects into free slots of the spawn buffers.
     *
     * @param spawnCount number of objects to spawn
     * @param flag 1 uses lane 0, any other value picks a random lane
     */
    private void spawn(final int spawnCount, final int flag) {
        // Local counters and working copies
        int remaining = spawnCount;
        int baseSpawnY = baseY;

        // In states 2 and 3 the body bobs, so the spawn origin follows it
        if (state == 2 || state == 3) {
            // The modulo keeps the index below stateLength even in state 3, whose timer runs to 32
            // whatever stateLength is.
            baseSpawnY += Config.bobOffsets[stateTimer % Config.stateLength];
        }

        // Slots are filled in index order. If fewer slots are free than requested, the remainder
        // is dropped.
        for (int index = 0; index < 20; ++index) {
            // Find a free spawn slot
            if (spawnFrames[index] == spawnFrameCount) {
                int laneIndex;
                // If flag == 1 use lane 0; otherwise choose a random lane
                if (flag == 1) {
                    laneIndex = 0;
                } else {
                    // Random lane starting at 1; lane 0 is used only for flag == 1
                    laneIndex = 1 + GameWorld.canvas.randomInt(Config.laneCount - 1);
                }

                // Compute world x,y for the spawned object
                spawnX[index] = scrollX + Config.spawnDx[laneIndex];
                spawnY[index] = baseSpawnY + Config.spawnDy[laneIndex];
                spawnFrames[index] = 0; // start animation from frame 0

                // Decrement remaining spawn count and stop if done
                --remaining;
                // A spawnCount of 0 or less still spawns one object, because the check comes after
                // the first spawn.
                if (remaining < 1) {
                    return;
                }
            }
        }
        return;
    }

    /**
     * Check if the runner is colliding with the player's bounding box.
     *
     * @param x player left
     * @param y player top
     * @param w player width
     * @param h player height
     * @return 2 on a hit, else 0
     */
    public final int checkHitBox(final int x, final int y, final int w, final int h) {
        // Only horizontal overlap is tested; y and h do not affect the result.
        int hitFlags = 0;

        // Only collide in states 0..2 and while the world is not in mode 2 yet
        if (state < 3 && GameWorld.mode != 2) {
            // Horizontal overlap test against the 105 pixel wide runner body
            if (scrollX < x + w && x < scrollX + 105) {
                // A catch sets lives to 3, marks the world finished and starts the exit sequence
                // with a delay of 20.
                hitFlags = 2;

                GameWorld.livesInit = 3;
                GameWorld.livesLeft = GameWorld.livesInit;
                GameWorld.finished = true;
                GameWorld.adjustLives(false);

                GameWorld.mode = 2;
                GameWorld.exitDelay = 20;
                GameWorld.doorState = 0;
            }
        }
        return hitFlags;
    }

    /**
     * Per-frame update: advances runner state machine, animates motion and spawns objects.
     */
    public final void update() {
        // State 0: waiting before the run starts
        if (state == 0) {
            // Keep the camera shake active while waiting
            if (GameWorld.shakeTime < 1) {
                // Only refills an expired shake, so a longer shake set elsewhere is not cut short.
                GameWorld.shakeTime = 1;
            }

            // Count down the timer; when finished, start running
            --stateTimer;
            if (stateTimer < 1) {
                state = 1;
                // State 1 reuses stateTimer as its 0..7 animation cycle.
                stateTimer = 0;
            }
        }
        // State 1: running
        else if (state == 1) {
            // Increase horizontal velocity 
            if (velocity < 5) {
                ++velocity;
            }
            // Move runner forward
            scrollX += velocity;

            // Keep camera shake active while running
            if (GameWorld.shakeTime < 1) {
                GameWorld.shakeTime = 1;
            }

            // Advance run frame counter (cycles every 8 ticks)
            stateTimer = (stateTimer + 1) % 8;

            // Every 4 ticks spawn a single object in lane 0
            if (stateTimer % 4 == 0) {
                spawn(1, 1);
            }

            // Target inside the runner body: slow down and stop
            if (scrollX < targetX && targetX < scrollX + 105) {
                state = 3;
                stateTimer = 0;
                // State 3 runs 33 updates at -1, moving the runner back 33 pixels.
                velocity = -1;
            }
            else {
                // Check for any not yet reached tile marker inside the runner body
                for (int index = 0; index < tileCount; ++index) {
                    // tileHit makes each marker fire once until reset. The break handles at most
                    // one marker per update.
                    if (tileHit[index] == 0 && scrollX < tileX[index] && tileX[index] < scrollX + 105) {
                        // Mark the tile as reached and enter state 2
                        tileHit[index] = 1;
                        state = 2;
                        stateTimer = 0;
                        // State 2 lasts stateLength updates at -2, so the runner moves back 2 ×
                        // stateLength pixels. The flagged marker does not retrigger when the
                        // runner passes it again.
                        velocity = -2;
                        break;
                    }
                }
            }
        }
        // State 2: short sequence triggered by a tile marker
        else if (state == 2) {
            // Increment timer and move runner along current velocity
            ++stateTimer;
            scrollX += velocity;

            // During certain frames spawn objects in random lanes
            if (((stateTimer > 31 || stateTimer < 12) && stateTimer % 4 == 0)) {
                spawn(Config.laneCount - 1, 2);
            }

            // Stronger shaking at frame 31
            if (stateTimer == 31) {
                GameWorld.shakeTime = 5;
            }

            // If timer exceeds configured state length, return to running
            if (stateTimer > Config.stateLength - 1) {
                state = 1;
                stateTimer = 0;
                velocity = 0;
            }
        }
        // State 3: stopping, then switch to state 4
        else if (state == 3) {
            // Advance stop timer and move runner (slight displacement)
            ++stateTimer;
            scrollX += velocity;

            // After a short delay, switch to state 4 and set the camera mode to 0
            if (stateTimer > 32) {
                state = 4;
                stateTimer = 0;
                // reset sets camera mode 1 again.
                GameWorld.cameraMode = 0;
            }
        }
        // State 4: stopped, keeps spawning objects
        else if (state == 4) {
            // Cycle the timer to align spawn timing with animation
            stateTimer = (stateTimer + 1) % 8;
            if (stateTimer % 4 == 0) {
                // Spawn a random number of objects in random lanes
                spawn(1 + GameWorld.canvas.randomInt(Config.laneCount - 1), 2);
            }
        }

        // Advance spawned object animations 
        for (int index = 0; index < 20; ++index) {
            // Only slots that are in use
            if (spawnFrames[index] < spawnFrameCount) {
                // Advance animation counter and move the object upwards
                ++spawnFrames[index];
                spawnY[index] -= 4;
            }
        }
        return;
    }

    /**
     * Render the Runner sprite and its spawned objects.
     */
    public final void render() {
        final int cameraX = GameWorld.cameraX;
        final int cameraY = GameWorld.cameraY;
        final int viewRight = GameWorld.cameraX + GameWorld.viewW;

        // Only render the Runner body if it intersects camera view horizontally 
        if (scrollX < viewRight && cameraX < scrollX + 105) {
            int screenX = scrollX - cameraX;
            if (state == 0) {
                // In state 0 the timer counts down from 30, so the 2-pixel dip (timer 1..3) shows
                // only in the last three updates of the wait.
                int screenY = baseY + (stateTimer / 4 == 0 ? 2 : 0) - cameraY;

                // Body frame
                sprite.drawCell(graphics, 1, 0, 0, screenX, screenY);

                // Alternating frame chosen through frameTable/frameIndices
                int frameIndex = stateTimer % 8;
                sprite.drawCell(graphics, frameIndices[frameTable[frameIndex]], 0, 0, screenX + Config.flapX[frameTable[frameIndex]], screenY + Config.flapY[frameTable[frameIndex]]);

                // Frame 3 and two copies of frame 2
                sprite.drawCell(graphics, 3, 0, 0, screenX + 68, screenY + 61);
                sprite.drawCell(graphics, 2, 0, 0, screenX + 22, screenY + 66);
                sprite.drawCell(graphics, 2, 0, 0, screenX + 51, screenY + 66);
            }
            else if (state == 1) {
                // Timer 0..3 both dips the body and selects frame set 4, so bob and frame change
                // together.
                int screenY = baseY + (stateTimer / 4 == 0 ? 2 : 0) - cameraY;

                // Body frame
                sprite.drawCell(graphics, 1, 0, 0, screenX, screenY);

                // Alternating frame chosen by stateTimer
                sprite.drawCell(graphics, frameIndices[frameTable[stateTimer]], 0, 0, screenX + Config.flapX[frameTable[stateTimer]], screenY + Config.flapY[frameTable[stateTimer]]);

                // Frame 3
                sprite.drawCell(graphics, 3, 0, 0, screenX + 68, screenY + 61);

                // Two copies of frame 2 alternating between two cells
                int frameIndex = stateTimer % 2;
                sprite.drawCell(graphics, 2, 0, frameIndex, screenX + 22, screenY + 66);
                sprite.drawCell(graphics, 2, 0, frameIndex, screenX + 51, screenY + 66);
            }
            else if (state == 2 || state == 3) {
                // Vertical motion from the bob offsets
                int screenY = baseY + Config.bobOffsets[stateTimer] - cameraY;
                
                // Body sprite
                sprite.drawCell(graphics, 1, 0, 0, screenX, screenY);

                // First alternating frame
                sprite.drawCell(graphics, frameIndices[0], 0, 0, screenX + Config.flapX[0], screenY + Config.flapY[0]);

                // Frame 3
                sprite.drawCell(graphics, 3, 0, 0, screenX + 68, screenY + 61);

                // Two copies of frame 2 with an additional vertical offset
                int frameIndex = stateTimer % 2;
                sprite.drawCell(graphics, 2, 0, frameIndex, screenX + 22, screenY + 66 + Config.bodyBob[stateTimer]);
                sprite.drawCell(graphics, 2, 0, frameIndex, screenX + 51, screenY + 66 + Config.bodyBob[stateTimer]);
            }
            else if (state == 4) {
                // Stopped: a single frame
                sprite.drawCell(graphics, 0, 0, 0, screenX, baseY - cameraY);
            }
        }

        // Render any active spawned objects inside the camera view
        for (int index = 0; index < 20; ++index) {
            // spawnFrames < spawnFrameCount means the slot is in use
            if (spawnFrames[index] < spawnFrameCount && spawnX[index] < viewRight && cameraX < spawnX[index] + width) {
                // spawnFrames[index] selects the animation cell
                sprite.drawCell(graphics, 6, 0, spawnFrames[index], spawnX[index] - cameraX, spawnY[index] - cameraY);
            }
        }
        return;
    }
}
