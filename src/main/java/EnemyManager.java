/*
 * Keeps a set of enemies read from a level stream in parallel arrays indexed by enemy. Each enemy
 * has a body that launches a projectile when the player comes within range and flies off screen
 * when struck. load allocates the arrays and places each body, and update advances bodies,
 * projectiles, flash effects and cooldowns once per frame. The check methods test a caller's
 * rectangle against bodies or projectiles, switch their state and return a result code. render
 * draws only the type 1 flash effects, and renderOverlay draws the rest; both cull against the
 * camera view.
 */
import java.io.DataInputStream;

public final class EnemyManager extends Entity {
    /**
     * Rows 0 and 1 are the two body types, rows 2 and 3 their projectiles, row 4 a struck body,
     * row 5 the cooldown effect and row 6 the flash effect.
     */
    public FrameSet sheet = new FrameSet(GameMain.resources, 47, 46);
    public int[] typeHeights = new int[2];
    public int[] typeWidths = new int[2];
    public byte[] typeFrame = new byte[2];
    public int spriteWidth;
    public int spriteHeight;
    public int[] widths;
    public int[] heights;
    /**
     * Static, so all instances share it and each constructor overwrites it with the column count
     * of row 5; while a cooldown is below it, renderOverlay plays that row one column per frame.
     */
    public static byte cooldownMax;
    /**
     * load reads it as an unsigned byte, so it spans 0 to 255; at 0 the per-enemy arrays stay null
     * and every loop over count runs zero times.
     */
    public short count = 0;
    public int fxWidth;
    public int fxHeight;
    public int[] posX;
    public int[] posY;
    public int[] altX;
    public int[] altY;
    public int[] areaX;
    public int[] areaY;
    /**
     * Projectile counter: pixels travelled for type 0, then fall speed and remaining impact frames
     * for type 1, and the impact countdown after a hit for both.
     */
    public int[] timer;
    public int[] spriteX;
    public int[] spriteY;
    public int[] fxX;
    public int[] fxY;
    public byte[] type;
    /**
     * Body phase: 0 resting, 1 launching, 2 knocked away, 3 gone; it runs apart from mode, so a
     * launched projectile keeps moving after its body leaves.
     */
    public byte[] state;
    public byte[] stateTimer;
    public byte[] facing;
    /**
     * Projectile phase: 0 moving, 1 impact, 3 none; only mode 0 projectiles can hit, and only mode
     * 3 lets a body start a new launch.
     */
    public byte[] mode;
    public byte[] cooldown;
    public byte[] flashCount;
    public byte[] flashTimer;
    public byte[] flashDir;
    public byte[] blinkTimer;

    /**
     * The anchor of each sheet row serves as that row's width and height in every overlap test and
     * cull below.
     */
    public EnemyManager() {
        this.typeWidths[0] = this.sheet.getAnchorX(0);
        this.typeHeights[0] = this.sheet.getAnchorY(0);
        this.typeFrame[0] = 6;
        this.typeWidths[1] = this.sheet.getAnchorX(1);
        this.typeHeights[1] = this.sheet.getAnchorY(1);
        this.typeFrame[1] = 2;
        this.widths = new int[2];
        this.heights = new int[2];
        this.widths[0] = this.sheet.getAnchorX(2);
        this.heights[0] = this.sheet.getAnchorY(2);
        this.widths[1] = this.sheet.getAnchorX(3);
        this.heights[1] = this.sheet.getAnchorY(3);
        cooldownMax = (byte)this.sheet.getColumnCount(5);
        this.spriteWidth = this.sheet.getAnchorX(5);
        this.spriteHeight = this.sheet.getAnchorY(5);
        this.fxWidth = this.sheet.getAnchorX(6);
        this.fxHeight = this.sheet.getAnchorY(6);
    }

    public final void release() {
        super.release();
        this.sheet.release();
        this.sheet = null;
        this.typeWidths = null;
        this.typeHeights = null;
        this.typeFrame = null;
        this.type = null;
        this.posX = null;
        this.posY = null;
        this.altX = null;
        this.altY = null;
        this.state = null;
        this.stateTimer = null;
        this.facing = null;
        this.areaX = null;
        this.areaY = null;
        this.timer = null;
        this.mode = null;
        this.spriteX = null;
        this.spriteY = null;
        this.cooldown = null;
        this.fxX = null;
        this.fxY = null;
        this.flashCount = null;
        this.flashTimer = null;
        this.flashDir = null;
        this.blinkTimer = null;
        this.widths = null;
        this.heights = null;
    }

    public final int getKind() {
        return 159;
    }

    public final void load(DataInputStream stream) {
        try {
            this.count = (short)stream.readUnsignedByte();
            if (this.count > 0) {
                this.posX = new int[this.count];
                this.posY = new int[this.count];
                this.altX = new int[this.count];
                this.altY = new int[this.count];
                this.state = new byte[this.count];
                this.stateTimer = new byte[this.count];
                this.type = new byte[this.count];
                this.facing = new byte[this.count];
                this.areaX = new int[this.count];
                this.areaY = new int[this.count];
                this.timer = new int[this.count];
                this.mode = new byte[this.count];
                this.spriteX = new int[this.count];
                this.spriteY = new int[this.count];
                this.cooldown = new byte[this.count];
                this.fxX = new int[this.count];
                this.fxY = new int[this.count];
                this.flashCount = new byte[this.count];
                this.flashTimer = new byte[this.count];
                this.flashDir = new byte[this.count];
                this.blinkTimer = new byte[this.count];

                // Each record is two unsigned shorts for the body's top-left and one type byte;
                // type must be 0 or 1 because it indexes the two-entry size arrays.
                for(int index = 0; index < this.count; ++index) {
                    this.posX[index] = stream.readUnsignedShort();
                    this.posY[index] = stream.readUnsignedShort();
                    this.type[index] = (byte)stream.readUnsignedByte();
                    this.altX[index] = this.posX[index];
                    this.altY[index] = this.posY[index];
                    this.facing[index] = (byte)GameWorld.canvas.randomInt(2);
                    this.state[index] = 0;
                    this.stateTimer[index] = 0;
                    // Mode 3 and a full cooldown start each enemy with no projectile and no
                    // cooldown effect drawn.
                    this.mode[index] = 3;
                    this.cooldown[index] = cooldownMax;
                    // Centres the effect over the body and aligns the bottoms: spriteWidth 30,
                    // type width 20 and posX 100 give spriteX 95; spriteHeight 40, type height 20
                    // and posY 50 give spriteY 30. No method here moves it afterwards.
                    this.spriteX[index] = this.posX[index] - (this.spriteWidth - this.typeWidths[this.type[index]]) / 2;
                    this.spriteY[index] = this.posY[index] - this.spriteHeight + this.typeHeights[this.type[index]];
                    this.flashCount[index] = 0;
                    this.blinkTimer[index] = (byte)(15 + GameWorld.canvas.randomInt(45));
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns 2 for the first moving projectile that overlaps the rectangle, after switching it to
     * a three-frame impact and calling GameWorld.takeHit; otherwise returns 0. Bounds are
     * half-open, so boxes that only touch edges do not count.
     */
    public final int checkHitBox(int x, int y, int width, int height) {
        for(int index = 0; index < this.count; ++index) {
            if (this.mode[index] == 0 && this.areaX[index] < x + width && x < this.areaX[index] + this.widths[this.type[index]] && this.areaY[index] < y + height && y < this.areaY[index] + this.heights[this.type[index]]) {
                this.mode[index] = 1;
                this.timer[index] = 3;
                GameWorld.takeHit();
                return 2;
            }
        }

        return 0;
    }

    /**
     * Returns 8 for the first enemy, in index order, whose standing body overlaps the rectangle or
     * whose moving projectile overlaps a widened box, otherwise 0. A body hit sets facing 0 for
     * direction 1 and 1 otherwise, which picks its flight side, and restarts its cooldown effect;
     * a projectile hit only starts the impact and calls no takeHit.
     */
    public final int checkOverlap(int x, int y, int width, int height, int direction) {
        for(int index = 0; index < this.count; ++index) {
            if ((this.state[index] == 3 || this.state[index] == 2) == false && this.posX[index] < x + width && x < this.posX[index] + this.typeWidths[this.type[index]] && this.posY[index] < y + height && y < this.posY[index] + this.typeHeights[this.type[index]]) {
                this.cooldown[index] = 0;
                this.state[index] = 2;
                this.stateTimer[index] = 0;
                this.facing[index] = (byte)(direction == 1 ? 0 : 1);
                return 8;
            }

            // The box is tripled from its top-left corner, growing right and down only: a 10-wide
            // projectile at areaX 100 covers x from 100 up to but not including 130.
            if (this.mode[index] == 0 && this.areaX[index] < x + width && x < this.areaX[index] + this.widths[this.type[index]] * 3 && this.areaY[index] < y + height && y < this.areaY[index] + this.heights[this.type[index]] * 3) {
                this.mode[index] = 1;
                this.timer[index] = 3;
                return 8;
            }
        }

        return 0;
    }

    /**
     * Same body test as checkOverlap, returning 4 instead of 8, with no projectile test.
     */
    public final int checkShotHit(int x, int y, int width, int height, int direction) {
        for(int index = 0; index < this.count; ++index) {
            if ((this.state[index] == 3 || this.state[index] == 2) == false && this.posX[index] < x + width && x < this.posX[index] + this.typeWidths[this.type[index]] && this.posY[index] < y + height && y < this.posY[index] + this.typeHeights[this.type[index]]) {
                this.cooldown[index] = 0;
                this.state[index] = 2;
                this.stateTimer[index] = 0;
                this.facing[index] = (byte)(direction == 1 ? 0 : 1);
                return 4;
            }
        }

        return 0;
    }

    public final void update() {
        for(int index = 0; index < this.count; ++index) {
            if (this.type[index] == 0) {
                if (this.mode[index] == 1) {
                    --this.timer[index];
                    if (this.timer[index] < 1) {
                        this.mode[index] = 3;
                    }
                } else if (this.mode[index] == 0) {
                    // A type 0 projectile flies left 6 pixels per frame while timer sums the
                    // distance; it first exceeds 169 on the 29th update, at 174, and is removed.
                    this.areaX[index] -= 6;
                    this.timer[index] += 6;
                    if (this.timer[index] > 169) {
                        this.mode[index] = 3;
                    }
                }

                // After the rest counts down, a launch starts only with no projectile out and the
                // player 1 to 91 pixels to the left, the side the projectile travels.
                if (this.state[index] == 0) {
                    this.facing[index] = 0;
                    if (this.stateTimer[index] > 0) {
                        --this.stateTimer[index];
                    } else {
                        int dx = this.posX[index] - Player.posX;
                        if (this.mode[index] == 3 && dx > 0 && dx < 92) {
                            this.state[index] = 1;
                            this.stateTimer[index] = 0;
                        }
                    }
                } else if (this.state[index] == 1) {
                    this.facing[index] = 0;
                    ++this.stateTimer[index];
                    // The projectile appears one frame before the launch ends: with dropCycle 8 it
                    // spawns at stateTimer 7, and at 8 the body rests for 45 frames.
                    if (this.stateTimer[index] == Config.dropCycle - 1) {
                        this.areaX[index] = this.posX[index] + 6;
                        this.areaY[index] = this.posY[index] + 14;
                        this.timer[index] = 0;
                        this.mode[index] = 0;
                    }

                    if (this.stateTimer[index] > Config.dropCycle - 1) {
                        this.state[index] = 0;
                        this.stateTimer[index] = 45;
                    }
                } else if (this.state[index] == 2) {
                    // The body rises 8 and moves 11 sideways per frame while the alt piece rises
                    // 11 and moves 8, both leftward for facing 0 and rightward otherwise.
                    this.posY[index] -= 8;
                    if (this.facing[index] == 0) {
                        this.posX[index] -= 11;
                    } else {
                        this.posX[index] += 11;
                    }

                    this.altY[index] -= 11;
                    if (this.facing[index] == 0) {
                        this.altX[index] -= 8;
                    } else {
                        this.altX[index] += 8;
                    }

                    // The body is gone only once the bottom edges of both pieces are above y 0.
                    if (this.posY[index] < -this.typeHeights[this.type[index]] && this.altY[index] < -this.typeHeights[this.type[index]]) {
                        this.state[index] = 3;
                    }

                    ++this.stateTimer[index];
                    if (this.stateTimer[index] > this.sheet.getColumnCount(2) - 1) {
                        this.stateTimer[index] = 0;
                    }
                }
            } else if (this.type[index] == 1) {
                // The speed takes the values 2, 4, 6 and then 8, and the projectile moves down by
                // whatever step GameWorld.clampMove returns for it.
                if (this.mode[index] == 0) {
                    if (this.timer[index] < 8) {
                        this.timer[index] += 2;
                    }

                    int step;
                    // A step under 1 counts as landing; when no flash is running and randomInt(2)
                    // returns 0, a flash starts, centred on the projectile and bottom-aligned with
                    // it.
                    if ((step = GameWorld.clampMove(this.areaX[index], this.areaY[index], this.widths[1], this.heights[1], 4, this.timer[index], false)) < 1) {
                        if (this.flashCount[index] == 0 && GameWorld.canvas.randomInt(2) == 0) {
                            this.flashCount[index] = (byte)(2 + GameWorld.canvas.randomInt(3));
                            this.flashDir[index] = (byte)GameWorld.canvas.randomInt(2);
                            this.flashTimer[index] = (byte)(20 + GameWorld.canvas.randomInt(30));
                            this.fxX[index] = this.areaX[index] + (this.widths[1] - this.sheet.getAnchorX(6)) / 2;
                            this.fxY[index] = this.areaY[index] + this.heights[1] - this.sheet.getAnchorY(6);
                        }

                        this.mode[index] = 1;
                    } else {
                        this.areaY[index] += step;
                        // Falling past worldH removes the projectile without an impact.
                        if (this.areaY[index] > GameWorld.worldH) {
                            this.mode[index] = 3;
                        }
                    }
                }

                // This runs in the same update that set mode 1 and timer still holds the fall
                // speed, so a landing at speed 8 counts down 7 to 0 and ends on the eighth
                // decrement.
                if (this.mode[index] == 1) {
                    --this.timer[index];
                    if (this.timer[index] < 1) {
                        this.mode[index] = 3;
                    }
                }

                // While reversals remain, the flash slides 1 pixel per frame, left for flashDir 0
                // and right otherwise, then turns around and uses one reversal.
                if (this.flashCount[index] > 0) {
                    if (this.flashTimer[index] > 0) {
                        --this.flashTimer[index];
                        this.fxX[index] += this.flashDir[index] == 0 ? -1 : 1;
                    } else {
                        this.flashDir[index] = (byte)(1 - this.flashDir[index]);
                        this.flashTimer[index] = (byte)(20 + GameWorld.canvas.randomInt(30));
                        --this.flashCount[index];
                    }
                }

                // The body turns whenever blinkTimer drops below 0; after the rest, a launch needs
                // no projectile out and the player within 30 pixels on either side.
                if (this.state[index] == 0) {
                    --this.blinkTimer[index];
                    if (this.blinkTimer[index] < 0) {
                        this.blinkTimer[index] = (byte)(15 + GameWorld.canvas.randomInt(45));
                        this.facing[index] = (byte)(1 - this.facing[index]);
                    }

                    if (this.stateTimer[index] > 0) {
                        --this.stateTimer[index];
                    } else {
                        int dx = this.posX[index] - Player.posX;
                        if (this.mode[index] == 3 && dx > -31 && dx < 31) {
                            this.state[index] = 1;
                            this.stateTimer[index] = 0;
                        }
                    }
                } else if (this.state[index] == 1) {
                    --this.blinkTimer[index];
                    if (this.blinkTimer[index] < 0) {
                        this.blinkTimer[index] = (byte)(15 + GameWorld.canvas.randomInt(45));
                        this.facing[index] = (byte)(1 - this.facing[index]);
                    }

                    ++this.stateTimer[index];
                    // The projectile spawns centred under the body and bottom-aligned with it, two
                    // frames before the launch ends: with riseCycle 10 it appears at stateTimer 8
                    // and the body rests again at 10.
                    if (this.stateTimer[index] == Config.riseCycle - 2) {
                        this.areaX[index] = this.posX[index] + (this.typeWidths[1] - this.widths[1]) / 2;
                        this.areaY[index] = this.posY[index] + this.typeHeights[1] - this.heights[1];
                        this.timer[index] = 0;
                        this.mode[index] = 0;
                    }

                    if (this.stateTimer[index] > Config.riseCycle - 1) {
                        this.state[index] = 0;
                        this.stateTimer[index] = (byte)(15 + GameWorld.canvas.randomInt(30));
                    }
                } else if (this.state[index] == 2) {
                    this.posY[index] -= 8;
                    if (this.facing[index] == 0) {
                        this.posX[index] -= 11;
                    } else {
                        this.posX[index] += 11;
                    }

                    if (this.posY[index] < -this.typeHeights[this.type[index]]) {
                        this.state[index] = 3;
                    }

                    ++this.stateTimer[index];
                    if (this.stateTimer[index] > this.sheet.getColumnCount(2) - 1) {
                        this.stateTimer[index] = 0;
                    }
                }
            }

            // After a body hit resets it to 0, cooldown climbs back to cooldownMax one step per
            // frame in every state.
            if (this.cooldown[index] < cooldownMax) {
                ++this.cooldown[index];
            }
        }

    }

    public final void render() {
        int left = GameWorld.cameraX;
        int top = GameWorld.cameraY;
        int right = GameWorld.cameraX + GameWorld.viewW;
        int bottom = GameWorld.cameraY + GameWorld.viewH;

        for(int index = 0; index < this.count; ++index) {
            if (this.type[index] == 1 && this.flashCount[index] > 0 && this.fxX[index] < right && left < this.fxX[index] + this.fxWidth && this.fxY[index] < bottom && top < this.fxY[index] + this.fxHeight) {
                // Subtracting flashTimer % 2 lifts the effect 1 pixel on odd timer values, so it
                // bobs as it drifts.
                this.sheet.drawCell(graphics, 6, this.flashDir[index], 0, this.fxX[index] - left, this.fxY[index] - top - this.flashTimer[index] % 2);
            }
        }

    }

    public final void renderOverlay() {
        int left = GameWorld.cameraX;
        int top = GameWorld.cameraY;
        int right = GameWorld.cameraX + GameWorld.viewW;
        int bottom = GameWorld.cameraY + GameWorld.viewH;

        for(int index = 0; index < this.count; ++index) {
            // The projectile row is 2 plus its type and the column its mode, so rows 2 and 3 need
            // columns for modes 0 and 1.
            if (this.mode[index] != 3 && this.areaX[index] < right && left < this.areaX[index] + this.widths[this.type[index]] && this.areaY[index] < bottom && top < this.areaY[index] + this.heights[this.type[index]]) {
                this.sheet.drawCell(graphics, 2 + this.type[index], 0, this.mode[index], this.areaX[index] - left, this.areaY[index] - top);
            }

            // State 3 bodies are skipped; others use their type's row when resting, dropFrames
            // during a type 0 launch and row 4 when knocked away.
            if (this.state[index] != 3 && this.posX[index] < right && left < this.posX[index] + this.typeWidths[this.type[index]] && this.posY[index] < bottom && top < this.posY[index] + this.typeHeights[this.type[index]]) {
                if (this.state[index] == 0) {
                    this.sheet.drawCell(graphics, this.type[index], this.facing[index], 0, this.posX[index] - left, this.posY[index] - top);
                } else if (this.state[index] == 1) {
                    if (this.type[index] == 0) {
                        // Config.dropFrames is indexed by stateTimer, so it needs an entry for
                        // each value a launch can show.
                        this.sheet.drawCell(graphics, 0, 0, Config.dropFrames[this.stateTimer[index]], this.posX[index] - left, this.posY[index] - top);
                    } else {
                        this.sheet.drawCell(graphics, 1, this.facing[index], 0, this.posX[index] - left, this.posY[index] - top);
                    }
                } else if (this.state[index] == 2) {
                    this.sheet.drawCell(graphics, 4, this.facing[index], 0, this.posX[index] - left, this.posY[index] - top);
                    if (this.type[index] == 0) {
                        // The alt piece of a knocked-away type 0 body reuses the same cell at
                        // altX, altY.
                        this.sheet.drawCell(graphics, 4, this.facing[index], 0, this.altX[index] - left, this.altY[index] - top);
                    }
                }
            }

            // Shows row 5 column by column while cooldown is below cooldownMax, after a body hit.
            if (this.cooldown[index] < cooldownMax && this.spriteX[index] < right && left < this.spriteX[index] + this.spriteWidth && this.spriteY[index] < bottom && top < this.spriteY[index] + this.spriteHeight) {
                this.sheet.drawCell(graphics, 5, 0, this.cooldown[index], this.spriteX[index] - left, this.spriteY[index] - top);
            }
        }

    }
}
