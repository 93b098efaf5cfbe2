import java.io.DataInputStream;

/**
 * Projectile dispenser manager. Once on screen, a dispenser releases a
 * projectile that aims at the player, flies toward them, hovers, and then
 * returns to the dispenser. Touching or shooting a dispenser knocks it loose.
 * Frame set rows:
 *   row 0 = dispenser
 *   row 1 = projectile
 */
public final class Projectiles extends Entity {

    // Frame set for animation and collision bounds
    public FrameSet sheet;

    // Number of active projectile dispensers
    public short count = 0;

    // Frame dimensions
    public int frameWidth;   // dispenser cell width
    public int frameHeight;  // dispenser cell height
    public int hitWidth;     // projectile cell width
    public int hitHeight;    // projectile cell height

    // Dispenser frame per phase
    public int[] frameMap;

    // Per-dispenser animation and state data
    public byte[] phases;      // 0 = in place, 1 = knocked loose and moving, 2 = stopped
    public byte[] states;      // projectile: 0 = emerging, 1 = aiming, 2 = flying at player, 3 = hovering, 4 = returning, 5 = inactive
    public byte[] facings;     // 0 = left, 1 = right
    public int[] tileXs;       // dispenser world X
    public int[] tileYs;       // dispenser world Y
    public int[] pushDistances;// speed of a knocked-loose dispenser
    /**
     * Positions are kept in tenths of a pixel so slow diagonal speeds survive integer math; divide
     * by 10 to draw or collide.
     */
    public int[] xs;           // projectile world X in 1/10 pixel units
    public int[] ys;           // projectile world Y in 1/10 pixel units
    public int[] timers;       // general-purpose timer / flight time
    public int[] velXs;        // X velocity per tick (1/10 pixel units)
    public int[] velYs;        // Y velocity per tick (1/10 pixel units)

    public Projectiles() {
        sheet = new FrameSet(GameMain.resources, 49, 48);
        frameWidth = sheet.getAnchorX(0);
        frameHeight = sheet.getAnchorY(0);
        hitWidth = sheet.getAnchorX(1);
        hitHeight = sheet.getAnchorY(1);
        // Indexed by phase: in place and loose use column 0, stopped uses column 1.
        frameMap = new int[]{0, 0, 1};
    }

    // Release all dispenser arrays
    public final void release() {
        super.release();
        sheet.release();
        sheet = null;
        phases = null;
        tileXs = null;
        states = null;
        tileYs = null;
        xs = null;
        ys = null;
        facings = null;
        timers = null;
        velXs = null;
        velYs = null;
        pushDistances = null;
    }

    // Entity kind id
    public final int getKind() {
        return 63;
    }

    // Load dispenser positions from level data
    public final void load(DataInputStream stream) {
        try {
            count = (short)stream.readUnsignedByte();
            if (count > 0) {
                phases = new byte[count];
                states = new byte[count];
                tileXs = new int[count];
                tileYs = new int[count];
                pushDistances = new int[count];
                xs = new int[count];
                ys = new int[count];
                facings = new byte[count];
                timers = new int[count];
                velXs = new int[count];
                velYs = new int[count];
                for (int i = 0; i < count; i++) {
                    tileXs[i] = stream.readUnsignedShort();
                    tileYs[i] = stream.readUnsignedShort();
                    phases[i] = 0;
                    // Inactive with timer 0, so a projectile is released on the first tick its
                    // dispenser is on screen.
                    states[i] = 5;
                    timers[i] = 0;
                    facings[i] = 0;
                }
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    // Player touched by an aiming or flying projectile: reports 2 and sends the
    // projectile back to its dispenser (or off-screen once the dispenser is loose)
    public final int checkHitBox(int x, int y, int hitW, int hitH) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (states[i] == 1 || states[i] == 2) {
                int dx = xs[i] / 10;
                int dy = ys[i] / 10;
                if (dx < x + hitW && x < dx + hitWidth
                        && dy < y + hitH && y < dy + hitHeight) {
                    result |= 2;
                    states[i] = 4;
                    GameWorld.takeHit();
                    // It returns to the dispenser's bottom edge while the dispenser is in place;
                    // otherwise it goes to the cell that ends at the world origin.
                    if (phases[i] == 0)
                        launchToward(i, tileXs[i], tileYs[i] + frameHeight);
                    else
                        launchToward(i, -hitWidth, -hitHeight);
                }
            }
        }
        return result;
    }

    // Player touches a dispenser - knocks it loose, returns 8
    public final int checkOverlap(int x, int y, int hitW, int hitH, int dir) {
        for (int i = 0; i < count; i++) {
            if (phases[i] == 0
                    && tileXs[i] < x + hitW && x < tileXs[i] + frameWidth
                    && tileYs[i] < y + hitH && y < tileYs[i] + frameHeight) {
                pushDistances[i] = 0;
                phases[i] = 1;
                // A hovering or returning projectile is sent away from the loosened dispenser.
                // Earlier states are redirected when their hover ends, because that step checks
                // the phase.
                if (states[i] == 4 || states[i] == 3) {
                    states[i] = 4;
                    launchToward(i, -hitWidth, -hitHeight);
                }
                return 8;
            }
        }
        return 0;
    }

    // Player shoots a dispenser - knocks it loose, returns 4
    public final int checkShotHit(int x, int y, int hitW, int hitH, int dir) {
        for (int i = 0; i < count; i++) {
            if (phases[i] == 0
                    && tileXs[i] < x + hitW && x < tileXs[i] + frameWidth
                    && tileYs[i] < y + hitH && y < tileYs[i] + frameHeight) {
                pushDistances[i] = 0;
                phases[i] = 1;
                if (states[i] == 4 || states[i] == 3) {
                    states[i] = 4;
                    launchToward(i, -hitWidth, -hitHeight);
                }
                return 4;
            }
        }
        return 0;
    }

    // Aim a projectile at a target pixel position; sets velocity (1/10 pixel units) and flight time
    private void launchToward(int index, int targetX, int targetY) {
        // The longer axis moves 46 tenths per tick and the other scales by the ratio. For example,
        // dx 460 and dy 230 give velocities 46 and 23 for 10 ticks. Timers truncate, so the
        // projectile can stop up to 45 tenths short.
        int adx;
        if ((adx = xs[index] - targetX * 10) < 0)
            adx = -adx;
        int ady;
        if ((ady = ys[index] - targetY * 10) < 0)
            ady = -ady;
        int dx = targetX * 10 - xs[index];
        int dy = targetY * 10 - ys[index];
        // When adx exceeds ady, dx is nonzero; otherwise dy is forced to 1. Either way the
        // division below never divides by zero.
        if (dx == 0) dx = 1;
        if (dy == 0) dy = 1;
        int speed;
        // Ties take the vertical branch, which leaves the facing unchanged.
        if (adx > ady) {
            try {
                speed = 46;
                velXs[index] = (dx < 0 ? -speed : speed);
                velYs[index] = velXs[index] * dy / dx;
                timers[index] = GameWorld.abs(dx / speed);
                facings[index] = (byte)(dx < 0 ? 0 : 1);
                return;
            }
            catch (Exception e) {
                return;
            }
        }
        try {
            speed = 46;
            velYs[index] = (dy < 0 ? -speed : speed);
            velXs[index] = velYs[index] * dx / dy;
            timers[index] = GameWorld.abs(dy / speed);
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    // Per-tick projectile cycle: INACTIVE -> EMERGING -> AIMING -> FLYING ->
    // HOVERING -> RETURNING -> INACTIVE, plus movement of knocked-loose dispensers.
    public final void update() {
        for (int i = 0; i < count; i++) {
            if (states[i] == 5) {
                // Inactive - waiting for cooldown to expire
                if (timers[i] > 0) {
                    // This is the cooldown after a return. Once it expires, a dispenser off screen
                    // or no longer in place is rechecked every 15 ticks, so a loose dispenser
                    // never releases again.
                    timers[i]--;
                } else if (phases[i] == 0
                        && tileXs[i] < GameWorld.cameraX + GameWorld.viewW
                        && GameWorld.cameraX < tileXs[i] + frameWidth
                        && tileYs[i] < GameWorld.cameraY + GameWorld.viewH
                        && GameWorld.cameraY < tileYs[i] + frameHeight) {
                    // Dispenser on screen: release a projectile at its bottom edge
                    states[i] = 0;
                    xs[i] = tileXs[i] * 10;
                    ys[i] = (tileYs[i] + frameHeight) * 10;
                    timers[i] = 0;
                    facings[i] = (byte)(Player.posX < tileXs[i] ? 0 : 1);
                } else {
                    timers[i] = 15;
                }
            } else if (states[i] == 0) {
                // Emerging - count up, then aim
                timers[i]++;
                // The timer runs 0 to 3 while emerging and doubles as the frame index when drawn.
                // Config.projectileFrames therefore needs entries 0 to 7.
                if (timers[i] > 3) {
                    states[i] = 1;
                    // Aims for 30 ticks, turning to face the player.
                    timers[i] = 30;
                    facings[i] = (byte)(Player.posX < tileXs[i] ? 0 : 1);
                }
            } else if (states[i] == 1) {
                // Aiming - face the player, then fly at them after delay
                if (timers[i] > 0) {
                    timers[i]--;
                    facings[i] = (byte)(Player.posX < tileXs[i] ? 0 : 1);
                } else {
                    states[i] = 2;
                    // Targets the player's position at this moment; the flight path is not updated
                    // afterwards.
                    launchToward(i, Player.posX, Player.posY);
                }
            } else if (states[i] == 2 || states[i] == 4) {
                // Flying or returning - move projectile
                if (timers[i] > 0) {
                    timers[i]--;
                    xs[i] += velXs[i];
                    ys[i] += velYs[i];
                } else {
                    // A finished flight hovers for 60 ticks. A finished return goes inactive with
                    // a 60-tick cooldown.
                    states[i] = (states[i] == 2) ? (byte)3 : 5;
                    timers[i] = 60;
                }
            } else if (states[i] == 3) {
                // Hovering - wait, then return
                if (timers[i] > 0) {
                    timers[i]--;
                } else {
                    states[i] = 4;
                    if (phases[i] == 0)
                        launchToward(i, tileXs[i], tileYs[i] + frameHeight);
                    else
                        launchToward(i, -hitWidth, -hitHeight);
                }
            }
            // Knocked-loose dispenser keeps moving until clampMove stops it
            if (phases[i] == 1) {
                // Push speed ramps 2, 4, 6, 8 and stays at 8.
                if (pushDistances[i] < 8)
                    pushDistances[i] += 2;
                int moved;
                // The distance clampMove returns is added to Y. A return of 0 stops the dispenser
                // for good (phase 2).
                if ((moved = GameWorld.clampMove(tileXs[i], tileYs[i], frameWidth, frameHeight, 4, pushDistances[i], false)) == 0) {
                    phases[i] = 2;
                } else {
                    tileYs[i] += moved;
                }
            }
        }
    }

    // Draw the visible dispensers
    public final void renderOverlay() {
        int camL = GameWorld.cameraX, camT = GameWorld.cameraY;
                int camRight = GameWorld.cameraX + GameWorld.viewW, camBottom = GameWorld.cameraY + GameWorld.viewH;
        for (int i = 0; i < count; i++) {
            if (tileXs[i] < camRight && camL < tileXs[i] + frameWidth
                    && tileYs[i] < camBottom && camT < tileYs[i] + frameHeight) {
                sheet.drawCell(graphics, 0, 0, frameMap[phases[i]],
                        tileXs[i] - camL, tileYs[i] - camT);
            }
        }
    }

    // Draw the visible active projectiles
    public final void renderFront() {
        int camL = GameWorld.cameraX, camT = GameWorld.cameraY;
                int camRight = GameWorld.cameraX + GameWorld.viewW, camBottom = GameWorld.cameraY + GameWorld.viewH;
        for (int i = 0; i < count; i++) {
            if (states[i] != 5) {
                int dx = xs[i] / 10;
                int dy = ys[i] / 10;
                if (dx < camRight && camL < dx + hitWidth
                        && dy < camBottom && camT < dy + hitHeight) {
                    int frame = 0;
                    if (states[i] == 0)
                        frame = timers[i];
                    else if (states[i] == 1 || states[i] == 3 || states[i] == 4)
                        frame = 6 + GameWorld.canvas.randomInt(2);
                    else if (states[i] == 2)
                        frame = 4 + GameWorld.canvas.randomInt(2);
                    sheet.drawCell(graphics, 1, facings[i],
                            Config.projectileFrames[frame], dx - camL, dy - camT);
                }
            }
        }
    }
}
