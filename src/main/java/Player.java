/*
 * Keeps a single player in static fields; each new Player overwrites them, loading eight animation
 * sets indexed by state number plus the bullet image. update(keys) runs one tick: it applies
 * gravity, picks dx and dy from the current state and key bits, clips the vertical then the
 * horizontal move through GameWorld.clampMove, respawns when the box leaves the world, reacts to
 * hitTestBump flags, and finally advances the attack and the bullet. render draws the current cell
 * and the bullet from the same fields. States are plain ints: 0 idle, 1 run, 2 jump, 3
 * uncontrolled airborne, 4 attack, 5 hurt, 6 throw, 7 victory.
 */
import javax.microedition.lcdui.Image;

// 玩家类：处理玩家移动、动画、子弹、碰撞等
public final class Player {
    public static GameWorld game;                 // 游戏世界引用
    public static int posX, posY;                   // 当前位置
    public static int facing;                    // 朝向：1 = 左，2 = 右
    public static int state;                    // 状态（IDLE, RUN, JUMP...）
    public static int frameIndex;                    // 当前动画帧
    public static int frameTick = 0;                    // 帧计时
    /**
     * Gravity adds 2 to this each tick and caps it at 8. After a -8 bounce the player rises 6, 4,
     * then 2 pixels before falling, and any landing resets it to 0.
     */
    public static int speed;                    // 垂直速度
    /**
     * Horizontal step used in states 2 and 3. It is ±8 at jump launch and ±5 once a jump falls or
     * after an attack bounce. After a bump bounce it is 4 against the facing.
     */
    public static int jumpVel;                    // 跳跃水平速度
    public static boolean onGround = false;       // 是否在地面
    public static boolean pendingHit = false;       // 延迟受击标志
    public static FrameSet[] sprites;                 // 动画集合
    public static byte animLimit;                // 胜利动画最大帧数
    /**
     * Column count of row 1 in the victory set; render cycles the overlay cell as timer %
     * cycleLength.
     */
    public static byte cycleLength;              // 特效循环长度

    // 子弹相关
    public static Image bulletImage;          // 子弹图集
    public static int bulletState;               // 子弹状态：0 无，1 飞行，2 降落
    public static int bulletX, bulletY;            // 子弹位置
    public static int startX;                    // 发射起点
    public static int bulletSpeed;               // 当前水平速度
    public static int bulletFacing;              // 子弹朝向
    public static int bulletVelY;                // 下落速度
    public static int bulletWidth, bulletHeight; // 子弹尺寸

    // 状态计时
    public static int timer;                    // 通用计时器（跳跃后摇、胜利动画）
    public static int blinkCount;                    // 受击闪烁次数

    /** 构造并加载动画资源 */
    public Player(GameWorld world) {
        game = world;
        sprites = new FrameSet[8];
        for (int i = 0; i < 8; i++) {
            // sprites[i] is the animation for state i, so render and the frame tables index it by
            // state.
            sprites[i] = new FrameSet(GameMain.resources, Config.widths[i], Config.heights[i]);
        }
        animLimit = 7;
        cycleLength = (byte) sprites[7].getColumnCount(1);
        // 子弹资源
        bulletImage = GameMain.resources.readImage(34);
        // The bullet image holds two rows of equal height, one per facing; render shows one row
        // through a clip, so bulletHeight is the height of one row.
        bulletWidth = bulletImage.getWidth();
        bulletHeight = bulletImage.getHeight() / 2;
    }

    /** 释放资源 */
    public static final void release() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].release();
            sprites[i] = null;
        }
        sprites = null;
        bulletImage = null;
    }

    /**
     * Half-open rectangle test between the 14 by 38 player box and the given box; boxes that only
     * touch edges do not overlap.
     */
    private static boolean overlapsBox(int x, int y, int boxW, int boxH) {
        return x < posX + 14 && posX < x + boxW && y < posY + 38 && posY < y + boxH;
    }

    /** 重置到出生点或死亡位置 */
    public static final void reset() {
        // Spawns 28 pixels right of GameWorld.exitX, facing right. Clearing GameWorld.finished
        // stops a pending victory from firing on the next setIdle. Bullet and blink fields are
        // left unchanged.
        facing = 2;
        posX = GameWorld.exitX + 28;
        posY = GameWorld.exitY;
        state = 0;
        pendingHit = false;
        frameIndex = 0;
        speed = 0;
        GameWorld.finished = false;
    }

    // 以下为状态切换方法
    private static void setIdle() {
        state = 0;
        frameIndex = 0;
        // Entering idle is where a finished level turns into victory; the flag is cleared so this
        // happens once.
        if (GameWorld.finished) {
            setVictory();
            GameWorld.finished = false;
        }
    }

    private static void setHurt() {
        state = 5;
        frameIndex = 0;
        // The hurt branch of update wraps to frame 2 at the end of the strip and decrements this.
        // With 4, the strip plays once in full, then three more times from frame 2, and the fourth
        // wrap calls setIdle.
        blinkCount = 4;
    }

    private static void fireBullet() {
        bulletState = 1;
        // Facing is copied, so turning after the throw does not steer the bullet.
        startX = bulletX = posX;
        bulletY = posY + 15;
        bulletFacing = facing;
        bulletSpeed = bulletWidth;
        bulletVelY = 0;
    }

    private static void setVictory() {
        // update returns early in state 7, so all movement stops; timer restarts for the overlay
        // drawn in render.
        GameWorld.mode = 2;
        timer = 0;
        state = 7;
        frameIndex = 0;
    }

    // 更新子弹逻辑
    private static void updateBullet() {
        if (bulletState == 1) {
            // clampMove direction codes match update's horizontal move: 2 for left, 1 for right.
            int dir = (bulletFacing == 1) ? 2 : 1;
            int speedAbs = (bulletSpeed > 0) ? bulletSpeed : -bulletSpeed;
            int moved;
            // A zero result means a wall blocks the bullet, which then drops.
            if ((moved = GameWorld.clampMove(bulletX, bulletY, bulletWidth, bulletHeight, dir, speedAbs, true)) > 0) {
                bulletX += (bulletFacing == 1) ? -moved : moved;
            } else {
                bulletState = 2;
            }
            // 飞行越距检测
            if ((bulletFacing == 1 && startX - bulletX > 115) || (bulletFacing == 2 && bulletX - startX > 115)) {
                bulletState = 2;
            }
            if ((GameWorld.hitTestShot(bulletX, bulletY, bulletWidth, bulletHeight, bulletFacing) & 4) != 0) {
                bulletState = 2;
            }
            // 掉出世界底部
            if (bulletY > GameWorld.worldH) {
                bulletState = 2;
            }
        } else if (bulletState == 2) {
            // 重力降落
            bulletVelY += 2;
            // Fall speed grows 2, 4, 6 … with no cap and no collision, so after n ticks the bullet
            // has dropped n(n+1) pixels. Only leaving the bottom of the world frees the slot for
            // another throw.
            bulletY += bulletVelY;
            if (bulletY > GameWorld.worldH) {
                bulletState = 0;
            }
        }
    }

    // 更新攻击状态
    private static void updateAttack() {
        if (state == 4) {
            // The hit test runs once per attack, on the first tick of frame 3.
            if (frameIndex == 3 && frameTick == 0) {
                int hit;
                // Bit 2 throws the player up with speed -8 and ±5 in the facing direction. Bit 1
                // hurts, but is deferred through pendingHit when that bounce has begun, so it
                // takes effect on landing.
                if (((hit = GameWorld.hitTestAttack(posX + Config.hitOffsetX[facing == 1 ? 0 : 1], posY + 12, 21, 24, facing)) & 2) != 0) {
                    state = 3;
                    speed = -8;
                    jumpVel = (facing == 1) ? -5 : 5;
                }
                if ((hit & 1) != 0) {
                    if (state == 3) pendingHit = true;
                    else setHurt();
                }
            }
            frameTick++;
            // Each frame lasts frameDurations[frameIndex] + 1 updates: with a duration of 2, ticks
            // 1 and 2 stay, and tick 3 advances the frame and resets frameTick.
            if (frameTick > Config.frameDurations[frameIndex]) {
                frameTick = 0;
                frameIndex++;
                if (frameIndex > Config.stateFrameCounts[state] - 1) {
                    setIdle();
                }
            }
        }
    }

    /** 主更新 */
    public static final void update(int keys) {
        // 胜利动画：先循环帧再计时
        if (state == 7) {
            // The frame climbs to 6 and holds there; timer counts from frame 5 on and drives the
            // overlay in render.
            if (frameIndex < animLimit - 1) frameIndex++;
            if (frameIndex > 4) timer++;
            return;
        }
        // 普通跳后摇
        if (state == 2 && frameIndex == 7) {
            // Landing sets timer 1 and frame 7, so the pose holds for one tick. After setIdle the
            // same tick continues as idle and reads keys.
            if (timer > 0) {
                timer--;
                return;
            }
            setIdle();
        }
        int dx = 0, dy = 0;
        // 重力累积
        speed += 2;
        if (speed > 8) speed = 8;
        if (state == 2) {
            // 跳跃阶段：根据 frameIndex 决定 dx/dy
            if (frameIndex < 6) {
                // frameIndex advances twice per tick, so rising reads stepDistances[1], [3] and
                // [5] after the launch tick's [0], reaching frame 6 where gravity takes over.
                dy = Config.stepDistances[++frameIndex];
                frameIndex++;
            } else {
                dy = speed;
                // Facing cannot change in the air because only states 0 and 1 read keys.
                jumpVel = (facing == 1) ? -5 : 5;
            }
            dx = jumpVel;
        } else if (state == 3) {
            dy = speed;
            dx = jumpVel;
        } else if (state == 6) {
            // 射击
            frameIndex++;
            // The bullet leaves on frame 3 of the throw; the bomb was already spent when the throw
            // began.
            if (frameIndex == 3) fireBullet();
            if (frameIndex > Config.stateFrameCounts[6] - 1) setIdle();
        } else if (state == 5) {
            // 受击闪烁
            frameIndex++;
            if (frameIndex > Config.stateFrameCounts[5] - 1) {
                frameIndex = 2;
                if (--blinkCount < 1) setIdle();
            }
        } else if (state == 0 || state == 1) {
            // The else-if chain sets priority: left, right, jump, attack, throw, so a jump key
            // held with a direction is ignored. Walking moves 2 pixels when onGround, which was
            // set at the end of the previous tick, and 6 otherwise.
            dy = speed;
            if ((keys & 2) != 0) {
                dx = onGround ? -2 : -6; facing = 1;
                if (state != 1) { state = 1; frameIndex = 0; }
                else if (++frameIndex > Config.stateFrameCounts[1] - 1) frameIndex = 0;
            } else if ((keys & 1) != 0) {
                dx = onGround ? 2 : 6; facing = 2;
                if (state != 1) { state = 1; frameIndex = 0; }
                else if (++frameIndex > Config.stateFrameCounts[1] - 1) frameIndex = 0;
            } else if ((keys & 8) != 0) {
                jumpVel = (facing == 1) ? -8 : 8;
                state = 2; frameIndex = 0;
                dx = jumpVel; dy = Config.stepDistances[0];
            } else if ((keys & 16) != 0) {
                state = 4; frameIndex = 0;
            } else if ((keys & 4) != 0) {
                // Only one bullet exists at a time: a throw needs a free bullet slot and at least
                // one bomb.
                if (bulletState == 0 && GameWorld.bombs > 0) {
                    state = 6; frameIndex = 0; GameWorld.bombs--;
                }
            } else if (state != 0) {
                setIdle();
            }
        }
        // 垂直碰撞
        if (dy < 0) {
            // Upward moves use direction 8. A fully blocked head turns any rising state into state
            // 3 with speed 0.
            int moved = GameWorld.clampMove(posX, posY, 14, 38, 8, -dy, true);
            if (-dy > moved) {
                if (moved == 0) { state = 3; speed = 0; }
                dy = -moved;
            }
        } else if (dy > 0) {
            // The downward test uses the intended x. If a running player drops the full dy, there
            // is no floor, and the run becomes a jump's falling phase at frame 6.
            int moved = GameWorld.clampMove(posX + dx, posY, 14, 38, 4, dy, true);
            if (dy == moved && state == 1) { jumpVel = dx; state = 2; frameIndex = 6; }
            if (dy > moved) {
                // Zero downward room means the player is standing on a floor. State 3 goes to hurt
                // if a hit was deferred and the level is not finished, and to idle otherwise.
                if (moved == 0) {
                    if (state == 3) {
                        if (pendingHit && !GameWorld.finished) setHurt();
                        else setIdle();
                        pendingHit = false;
                    } else if (state == 2) { timer = 1; frameIndex++; }
                    speed = 0;
                }
                dy = moved;
            }
        }
        posY += dy;
        // 水平碰撞
        if (dx != 0) {
            // Keeps the box inside the world: with worldW 240, posX 224 and dx 6, dx becomes 240 -
            // 224 - 14 = 2.
            if (posX + dx < 0) dx = -posX;
            if (posX + 14 + dx > GameWorld.worldW - 1) dx = GameWorld.worldW - posX - 14;
            int absDx = (dx < 0) ? -dx : dx;
            int moved;
            // A partial move is shortened; a full block stops horizontal motion and drops a run
            // back to idle.
            if ((moved = GameWorld.clampMove(posX, posY, 14, 38, (dx < 0) ? 2 : 1, absDx, true)) < absDx) {
                if (moved == 0) {
                    if (state == 1) setIdle();
                    dx = 0;
                } else {
                    dx = (dx < 0) ? -moved : moved;
                }
            }
        }
        posX += dx;
        // 死亡检测
        if (!overlapsBox(0, 0, GameWorld.worldW, GameWorld.worldH)) {
            // Triggers when the box lies wholly outside the world rectangle, for example below
            // worldH.
            GameWorld.takeHit();
            reset();
        }
        // 地面与陷阱
        int flags;
        // Bit 16 marks ground contact for the next tick's walk speed. Bit 2 bounces the player
        // with speed -8 and jumpVel against the facing; facing left gives 8 / 2 = +4. Bit 1 hurts
        // and is deferred while in state 3.
        onGround = ((flags = GameWorld.hitTestBump(posX, posY, 14, 38, facing)) & 16) != 0;
        if ((flags & 2) != 0) {
            state = 3; frameIndex = 0; speed = -8;
            jumpVel = (((facing == 1) ? 8 : -8) / 2);
        }
        if ((flags & 1) != 0) {
            if (state == 3) pendingHit = true;
            else setHurt();
        }
        // 更新攻击动画和子弹
        updateAttack();
        // These run after movement, so their hit tests use this tick's position.
        updateBullet();
    }

    /** 渲染玩家和子弹图形 */
    public static final void render() {
        // An exception while drawing the sprite skips only the sprite for this frame; the bullet
        // is still drawn.
        try {
            // In state 2, frameIndex steps by two and reaches 7, so frameMap converts it to an
            // animation frame.
            int frame = (state == 2) ? Config.frameMap[frameIndex] : frameIndex;
            // Centres the cell on the 14 by 38 box: a cell anchor of 30 gives posX - 8 - cameraX.
            int drawX = posX - (sprites[state].getAnchorX(0) - 14) / 2 - GameWorld.cameraX;
            int drawY = posY - GameWorld.cameraY - (sprites[state].getAnchorY(0) - 38) / 2;
            sprites[state].drawCell(GameWorld.graphics, 0, facing - 1, Config.frameIndices[state][frame], drawX, drawY);
            if (state == 7 && frameIndex > 4) {
                sprites[7].drawCell(GameWorld.graphics, 1, 0,
                    timer % cycleLength,
                    drawX + Config.renderOffsetX[facing - 1], drawY + 19);
            }
        } catch (Exception ignored) {}
        // 绘制子弹
        if (bulletState > 0) {
            int camX = GameWorld.cameraX, camY = GameWorld.cameraY;
            int camRight = GameWorld.cameraX + GameWorld.viewW, camBottom = GameWorld.cameraY + GameWorld.viewH;
            if (bulletX < camRight && camX < bulletX + bulletWidth && bulletY < camBottom && camY < bulletY + bulletHeight) {
                int clipX = bulletX - camX, clipY = bulletY - camY;
                GameWorld.graphics.setClip(clipX, clipY, bulletWidth, bulletHeight);
                // The clip shows one row; facing 2 shifts the image up by bulletHeight so its
                // second row lands inside the clip.
                GameWorld.graphics.drawImage(bulletImage, clipX, clipY - (bulletFacing - 1) * bulletHeight, 0);
            }
        }
    }
}
