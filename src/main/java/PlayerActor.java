/*
 * Drives one ground actor that patrols between two limits read from the level, dashes at the
 * player, faces them while aligned and recoils when struck. After its last life it bounces, then
 * sets GameWorld mode and stage. Its state is one bit value (1 idle, 2 wind-up, 4 dash, 8 slide,
 * 16 face-off, 32 hurt, 64 falling, 128 finished) advanced once per frame by update, while decide
 * and planMove pick the next move from the player's position. checkHitBox lets a caller be struck
 * by the dash, checkOverlap lets a caller strike the body, and the render methods draw the actor
 * and its lives.
 */
import java.io.DataInputStream;

public final class PlayerActor extends Entity {
    public FrameSet sheet;
    public int[] frameWidths;
    public int[] frameHeights;
    public int speed;
    public int[] frameCounts;
    public boolean turning = false;
    public int x;
    public int y;
    public int startY;
    public int minX;
    public int maxX;
    public int state;
    public int stateTimer;
    public int facing;
    public int targetX;
    public int hits;
    public int nextDelay;
    public int fireOffsetX;
    public int offsetX;
    public int offsetY;
    public int bounceVelocity;
    public int lives;
    public int iconStep;
    public int totalFrames;

    /**
     * Caches each row's anchor as its size, plus its column count; row 0 serves idle, wind-up and
     * hurt, row 1 the fall, row 2 slide and face-off, row 3 the dash, row 4 an effect and row 5
     * the life icon.
     */
    public PlayerActor() {
        this.sheet = new FrameSet(GameMain.resources, 64, 63);
        int frameCount = this.sheet.getFrameCount();
        this.frameWidths = new int[frameCount];
        this.frameHeights = new int[frameCount];
        this.frameCounts = new int[frameCount];

        for(int index = 0; index < frameCount; ++index) {
            this.frameWidths[index] = this.sheet.getAnchorX(index);
            this.frameHeights[index] = this.sheet.getAnchorY(index);
            this.frameCounts[index] = this.sheet.getColumnCount(index);
        }

        // fireOffsetX centres row 4 over row 0, and offsetX, offsetY put the 17 by 22 body box at
        // the centre bottom of row 0: a 41-wide, 40-high row gives 12 and 18.
        this.fireOffsetX = (this.frameWidths[0] - this.frameWidths[4]) / 2;
        this.offsetX = (this.frameWidths[0] - 17) / 2;
        this.offsetY = this.frameHeights[0] - 22;
        this.iconStep = this.frameWidths[5] / 2;
        this.totalFrames = 0;
    }

    public final void release() {
        super.release();
        this.sheet.release();
        this.sheet = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.frameCounts = null;
    }

    public final int getKind() {
        return 47;
    }

    /**
     * minX lies the first distance left of x, and maxX keeps the row 0 right edge within the
     * second: x 200, distances 100 and 80 and width 40 give minX 100, maxX 240 and speed 14, the
     * shortest wander.
     */
    public final void load(DataInputStream stream) {
        try {
            this.x = stream.readUnsignedShort();
            this.y = stream.readUnsignedShort();
            this.startY = this.y;
            this.minX = this.x - stream.readUnsignedShort();
            this.maxX = this.x - this.frameWidths[0] + stream.readUnsignedShort();
            this.speed = (this.maxX - this.minX) / 10;
            this.lives = GameMain.running ? 1 : 10;
        } catch (Exception e) {
        }

        // Starts idle for 10 frames facing 1, which moves left; facing 2 moves right, and each
        // facing selects column facing - 1.
        this.state = 1;
        this.stateTimer = 10;
        this.facing = 1;
    }

    /**
     * Hits only during the dash, with a 15-pixel strike box at the leading edge of the row 3 frame
     * and only while Player.state is 0, 1, 2, 4 or 6; then it sets shakeTime, calls
     * GameWorld.takeHit and returns 2.
     */
    public final int checkHitBox(int hitX, int hitY, int width, int height) {
        int result = 0;
        int attackX = this.facing == 1 ? this.x : this.x + this.frameWidths[3] - 15;
        if (this.state == 4 && attackX < hitX + width && hitX < attackX + 15 && this.y < hitY + height && hitY < this.y + this.frameHeights[3] && (Player.state == 0 || Player.state == 1 || Player.state == 2 || Player.state == 4 || Player.state == 6)) {
            result = 2;
            GameWorld.shakeTime = 2;
            GameWorld.takeHit();
        }

        return result;
    }

    /**
     * Each qualifying call takes a life, even in state 32, but enters state 32 only once so the
     * recoil is not restarted, and turns toward the player by comparing centres. At 0 lives the
     * fall starts upward at 9, with fireOffsetX on the right edge for facing 1 and the left
     * otherwise. Always returns 0.
     */
    public final int checkOverlap(int hitX, int hitY, int width, int height, int direction) {
        int bodyX = this.x + this.offsetX;
        int bodyY = this.y + this.offsetY;
        // vulnerable in states 1, 8, 16 and 32
        if ((this.state & 57) != 0 && bodyX < hitX + width && hitX < bodyX + 17 && bodyY < hitY + height && hitY < bodyY + 22) {
            if (this.state != 32) {
                this.state = 32;
                this.stateTimer = 0;
            }

            this.facing = this.x + this.frameWidths[0] / 2 < Player.posX + 7 ? 2 : 1;
            GameWorld.shakeTime = 2;
            --this.lives;
            if (this.lives < 1) {
                this.state = 64;
                this.stateTimer = 0;
                this.bounceVelocity = -9;
                if (this.facing == 1) {
                    this.fireOffsetX = this.frameWidths[0] - this.frameWidths[4];
                } else {
                    this.fireOffsetX = 0;
                }
            }
        }

        return 0;
    }

    /**
     * A chase targets one dash-frame width past the player's far side, clamped to the limits. A
     * wander goes at least speed further in the current facing, or turns round and idles one frame
     * when less room remains. turning marks moves over 45 pixels.
     */
    private void planMove(boolean chase) {
        if (chase) {
            if (Player.posX < this.x) {
                this.facing = 1;
                this.targetX = Player.posX - this.frameWidths[3];
                if (this.targetX < this.minX) {
                    this.targetX = this.minX;
                }

                this.turning = this.x - this.targetX > 45;
            } else {
                this.facing = 2;
                this.targetX = Player.posX + 14 + this.frameWidths[3];
                if (this.targetX > this.maxX) {
                    this.targetX = this.maxX;
                }

                this.turning = this.targetX - this.x > 45;
            }

            this.state = 2;
            this.stateTimer = 0;
        } else if ((this.facing != 1 || this.x - this.minX >= this.speed) && (this.facing != 2 || this.maxX - this.x >= this.speed)) {
            if (this.facing == 1) {
                // Example: x 200, minX 100 and speed 14 give a target 14 plus randomInt(85) pixels
                // to the left.
                this.targetX = this.x - (this.speed + GameWorld.canvas.randomInt(this.x - this.minX - this.speed - 1));
                this.turning = this.x - this.targetX > 45;
            } else {
                this.targetX = this.x + (this.speed + GameWorld.canvas.randomInt(this.maxX - this.x - this.speed - 1));
                this.turning = this.targetX - this.x > 45;
            }

            this.state = 2;
            this.stateTimer = 0;
        } else {
            if (this.facing == 1) {
                this.facing = 2;
            } else {
                this.facing = 1;
            }

            this.targetX = this.x;
            this.state = 1;
            this.stateTimer = 1;
        }

    }

    /**
     * Chases with a one-frame next delay when the player, taken as 14 by 38, is within the limits
     * and overlaps the dash frame; otherwise wanders with a delay of 1 plus randomInt(10).
     */
    private void decide() {
        boolean overlapX = Player.posX < this.x + this.frameWidths[3] && this.x < Player.posX + 14;
        if (!(Player.posX + 14 < this.minX || Player.posX > this.maxX) && Player.posY < this.y + this.frameHeights[3] && this.y < Player.posY + 38 && overlapX) {
            this.planMove(true);
            this.nextDelay = 1;
        } else {
            this.planMove(false);
            this.nextDelay = 1 + GameWorld.canvas.randomInt(10);
        }
    }

    public final void update() {
        if (this.state == 1) {
            --this.stateTimer;
            if (this.stateTimer < 1) {
                this.decide();
            }
        } else if (this.state == 2) {
            if (this.facing == 1) {
                this.x -= 2;
            } else {
                this.x += 2;
            }

            ++this.stateTimer;
            // The wind-up creeps 2 pixels per frame for as many frames as row 0 has columns.
            if (this.stateTimer >= this.frameCounts[0]) {
                this.state = 4;
                this.stateTimer = 0;
            }
        } else if (this.state == 4) {
            // The dash moves 9 pixels per frame and can pass targetX by up to 8 before the slide
            // begins.
            if (this.facing == 1) {
                this.x -= 9;
                if (this.x <= this.targetX) {
                    this.state = 8;
                    this.stateTimer = 0;
                }
            } else {
                this.x += 9;
                if (this.x >= this.targetX) {
                    this.state = 8;
                    this.stateTimer = 0;
                }
            }

            // Holding stateTimer at 0 on the switch makes the slide start from
            // Config.slideSteps[0]; while dashing it cycles row 3's columns for
            // Config.attackFrames.
            if (this.state == 4) {
                ++this.stateTimer;
            }
            if (this.stateTimer > this.frameCounts[3] - 1) {
                this.stateTimer = 0;
            }
        } else if (this.state == 8) {
            if (this.facing == 1) {
                this.x -= Config.slideSteps[this.stateTimer];
            } else {
                this.x += Config.slideSteps[this.stateTimer];
            }

            ++this.stateTimer;
            // A move of 45 pixels or less stops after one slide step, a longer one after
            // Config.slideLength steps; then the actor faces off for 3 plus randomInt(5) rounds if
            // vertically aligned with the player, else idles for nextDelay.
            if (!this.turning || this.stateTimer >= Config.slideLength) {
                if (Player.posY < this.y + this.frameHeights[3] && this.y < Player.posY + 38) {
                    this.state = 16;
                    this.hits = 3 + GameWorld.canvas.randomInt(5);
                    this.stateTimer = 0;
                } else {
                    this.state = 1;
                    this.stateTimer = this.nextDelay;
                }
            }
        } else if (this.state == 16) {
            this.facing = this.x < Player.posX ? 2 : 1;
            ++this.stateTimer;
            if (this.stateTimer == Config.blinkFrames) {
                this.stateTimer = 0;
                --this.hits;
                if (this.hits < 1) {
                    this.decide();
                }
            }
        } else if (this.state == 32) {
            // Recoil pushes 1 pixel against the facing for 6 frames; the actor decides again after
            // 12.
            if (this.stateTimer < 6) {
                if (this.facing == 1) {
                    ++this.x;
                } else {
                    --this.x;
                }
            }

            ++this.stateTimer;
            if (this.stateTimer >= 12) {
                this.decide();
            }
        } else if (this.state == 64) {
            // Velocity gains 2 while under 8, so it peaks at 9. From -9 it lands at 9 and rebounds
            // at -4, then lands at 6 for -3, then at 5 for -2, which ends the bouncing. The actor
            // drifts 2 pixels per frame against its facing.
            this.y += this.bounceVelocity;
            if (this.bounceVelocity < 8) {
                this.bounceVelocity += 2;
            }

            if (this.y >= this.startY) {
                this.y = this.startY;
                this.stateTimer = 1;
                this.bounceVelocity = -(this.bounceVelocity / 2);
                if (this.bounceVelocity < -2) {
                    GameWorld.shakeTime = this.bounceVelocity;
                } else {
                    this.state = 128;
                }
            }

            if (this.facing == 2) {
                this.x -= 2;
            } else {
                this.x += 2;
            }
        } else if (this.state == 128) {
            // stateTimer starts at 1 from the last landing; totalFrames first passes 45 on the
            // 46th frame here.
            this.stateTimer = (this.stateTimer + 1) % this.frameCounts[4];
            ++this.totalFrames;
            if (this.totalFrames > 45) {
                GameWorld.mode = 1;
                GameWorld.stage = 54;
            }
        }

    }

    /**
     * Draws one pose per state; hurt adds the row 4 effect above the head, and state 128 adds it
     * at body height.
     */
    public final void renderOverlay() {
        int left = GameWorld.cameraX;
        int top = GameWorld.cameraY;
        int right = GameWorld.cameraX + GameWorld.viewW;
        int bottom = GameWorld.cameraY + GameWorld.viewH;
        if (this.state == 1 && this.x < right && left < this.x + this.frameWidths[0] && this.y < bottom && top < this.y + this.frameHeights[0]) {
            this.sheet.drawCell(graphics, 0, this.facing - 1, 0, this.x - left, this.y - top);
        } else if (this.state == 2 && this.x < right && left < this.x + this.frameWidths[0] && this.y < bottom && top < this.y + this.frameHeights[0]) {
            this.sheet.drawCell(graphics, 0, this.facing - 1, 0, this.x - left, this.y - top);
        } else if (this.state == 4 && this.x < right && left < this.x + this.frameWidths[3] && this.y < bottom && top < this.y + this.frameHeights[3]) {
            this.sheet.drawCell(graphics, 3, this.facing - 1, Config.attackFrames[this.stateTimer], this.x - left, this.y - top);
        } else if (this.state == 8 && this.x < right && left < this.x + this.frameWidths[2] && this.y < bottom && top < this.y + this.frameHeights[2]) {
            this.sheet.drawCell(graphics, 2, this.facing - 1, 0, this.x - left, this.y - top);
        } else if (this.state == 16 && this.x < right && left < this.x + this.frameWidths[2] && this.y < bottom && top < this.y + this.frameHeights[2]) {
            this.sheet.drawCell(graphics, 2, this.facing - 1, 0, this.x - left, this.y - top);
        } else if (this.state == 32 && this.x < right && left < this.x + this.frameWidths[2] && this.y < bottom && top < this.y + this.frameHeights[2]) {
            this.sheet.drawCell(graphics, 0, this.facing - 1, 0, this.x - left, this.y - top);
            this.sheet.drawCell(graphics, 4, 0, this.stateTimer % this.frameCounts[4], this.x + this.fireOffsetX - left, this.y - this.frameHeights[4] - top);
        } else if (this.state == 64 && this.x < right && left < this.x + this.frameWidths[2] && this.y < bottom && top < this.y + this.frameHeights[2]) {
            this.sheet.drawCell(graphics, 1, this.facing - 1, 0, this.x - left, this.y - top);
        } else if (this.state == 128 && this.x < right && left < this.x + this.frameWidths[2] && this.y < bottom && top < this.y + this.frameHeights[2]) {
            this.sheet.drawCell(graphics, 1, this.facing - 1, 0, this.x - left, this.y - top);
            this.sheet.drawCell(graphics, 4, 0, this.stateTimer, this.x + this.fireOffsetX - left, this.y - top);
        }

    }

    public final void renderFront() {
        if (this.lives > 0) {
            // Icons run right to left from 2 pixels inside 176, 204, each shifted by iconStep,
            // half an icon width, so they overlap.
            int drawX = 176 - this.frameWidths[5] - 2;
            int drawY = 204 - this.frameHeights[5] - 2;

            for(int index = 0; index < this.lives; ++index) {
                this.sheet.drawCell(graphics, 5, 0, 0, drawX, drawY);
                drawX -= this.iconStep;
            }
        }

    }
}
