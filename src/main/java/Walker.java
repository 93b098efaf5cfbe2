/*
 * Manages walking creatures read from a stream into parallel arrays indexed by creature, drawn
 * from one sprite set whose row is the creature type. Type 4 is a trigger: checkHitBox starts a
 * three-tick countdown that moves it from phase 0 to phase 2. Other types react to checkOverlap in
 * phase 0 or 2 by advancing a phase, leaping up and away, and scoring. update moves phase 1 with
 * gravity until it lands in phase 2, and moves phase 3 with no floor until it falls below the
 * world into phase 4, which is not drawn.
 */
import java.io.DataInputStream;

// 行走类对象：保存并更新行走对象的位置和状态，处理碰撞
public final class Walker extends Entity {
    /**
     * Indexed by phase: phase 0 shows column 0 and phases 1 to 3 show column 1.
     */
    public static final byte[] stateFrames = new byte[] { 0, 1, 1, 1 };  // 渲染时对应状态的帧索引

    public FrameSet sprite;                        // 渲染用图集
    public short count = 0;                        // 对象数量
    public int[] posX;                            // X 位置
    public int[] posY;                            // Y 位置
    public int[] direction;                            // 移动方向
    /**
     * Countdown for type 4; vertical speed for other types.
     */
    public int[] timer;                            // 计时 / 垂直速度
    public int[] spriteW;                            // 精灵尺寸
    public int[] spriteH;
    /**
     * Must be 0 to 4, since it indexes spriteW and spriteH.
     */
    public byte[] type;                            // 对象类型（精灵行索引）
    public byte[] phase;                            // 当前阶段

    public Walker() {
        sprite = new FrameSet(GameMain.resources, 60, 59);
        spriteW = new int[5];
        spriteH = new int[5];
        for (int i = 0; i < 5; i++) {
            // Row i's anchors serve as the width and height of type i's hitbox.
            spriteW[i] = sprite.getAnchorX(i);
            spriteH[i] = sprite.getAnchorY(i);
        }
    }

    // 释放对象
    public final void release() {
        super.release();
        sprite.release();
        sprite = null;
        posX = null;
        posY = null;
        direction = null;
        timer = null;
        phase = null;
        type = null;
    }

    // 类型编号
    public final int getKind() {
        return 15;
    }

    // 从数据中加载个数，然后加载相关属性
    public final void load(DataInputStream stream) {
        try {
            // Each creature takes 5 bytes: x and y as unsigned shorts, then the type byte.
            count = (short) stream.readUnsignedByte();
            if (count > 0) {
                posX = new int[count];
                posY = new int[count];
                direction = new int[count];
                timer = new int[count];
                phase = new byte[count];
                type = new byte[count];
                for (int i = 0; i < count; i++) {
                    posX[i] = stream.readUnsignedShort();
                    posY[i] = stream.readUnsignedShort();
                    type[i] = (byte) stream.readUnsignedByte();
                    phase[i] = 0;
                    timer[i] = 0;
                }
            }
        } catch (Exception ignored) {}
    }

    // 检测是否击中了行走类对象
    public final int checkHitBox(int x, int y, int w, int h) {
        for (int i = 0; i < count; i++) {
            // Only an idle type 4 that is not already counting down starts; the method's result is
            // always 0.
            if (type[i] == 4 && phase[i] == 0 && timer[i] < 1) {
                if (posX[i] < x + w && x < posX[i] + spriteW[type[i]] && posY[i] < y + h && y < posY[i] + spriteH[type[i]]) {
                    timer[i] = 3;
                }
            }
        }
        return 0;
    }

    // 检测是否与行走类对象重叠
    public final int checkOverlap(int x, int y, int w, int h, int dir) {
        int hit = 0;
        for (int i = 0; i < count; i++) {
            // Every overlapping creature is affected and each adds one point. Timer -15 launches
            // it upward, and dir 1 sends it left.
            if (type[i] != 4 && (phase[i] == 0 || phase[i] == 2)) {
                if (posX[i] < x + w && x < posX[i] + spriteW[type[i]] && posY[i] < y + h && y < posY[i] + spriteH[type[i]]) {
                    phase[i]++;
                    timer[i] = -15;
                    direction[i] = (dir == 1) ? 0 : 1;
                    hit |= 0x8;
                    GameWorld.addScore(1, true);
                }
                continue;
            }
        }
        return hit;
    }

    //更新行走类对象
    public final void update() {
        for (int i = 0; i < count; i++) {
            if (type[i] == 4) {
                if (phase[i] == 0 && timer[i] > 0) {
                    timer[i]--;
                    if (timer[i] < 1) {
                        phase[i] = 2;
                    }
                }
            } else if (phase[i] == 1) {
                // Speed steps -15, -12, … 6, 9 and then stays at 9. While it is 0 or less, the
                // creature rises by that amount without collision. Once it is positive, clampMove
                // limits the fall, and a zero result counts as landing and advances the phase.
                if (timer[i] < 8) {
                    timer[i] += 3;
                }
                int moved = GameWorld.clampMove(posX[i], posY[i], spriteW[type[i]], spriteH[type[i]], (direction[i] == 0) ? 2 : 1, 6, false);
                if (direction[i] == 0) {
                    posX[i] -= moved;
                } else {
                    posX[i] += moved;
                }
                int delta;
                if (timer[i] > 0) {
                    if ((delta = GameWorld.clampMove(posX[i], posY[i], spriteW[type[i]], spriteH[type[i]], 4, timer[i], false)) == 0) {
                        phase[i]++;
                    }
                } else {
                    delta = timer[i];
                }
                posY[i] += delta;
            } else if (phase[i] == 3) {
                if (timer[i] < 8) {
                    timer[i] += 3;
                }
                int moved = GameWorld.clampMove(posX[i], posY[i], spriteW[type[i]], spriteH[type[i]], (direction[i] == 0) ? 2 : 1, 6, false);
                if (direction[i] == 0) {
                    posX[i] -= moved;
                } else {
                    posX[i] += moved;
                }
                // Phase 3 falls without a floor check until it passes worldH.
                posY[i] += timer[i];
                if (posY[i] > GameWorld.worldH) {
                    phase[i] = 4;
                }
            }
        }
    }

    // 渲染行走类对象
    public final void renderOverlay() {
        int cameraX = GameWorld.cameraX;
        int cameraY = GameWorld.cameraY;
        int viewRight = GameWorld.cameraX + GameWorld.viewW;
        int viewBottom = GameWorld.cameraY + GameWorld.viewH;
        for (int i = 0; i < count; i++) {
            if (phase[i] < 4 && posX[i] < viewRight && cameraX < posX[i] + spriteW[type[i]] && posY[i] < viewBottom && cameraY < posY[i] + spriteH[type[i]]) {
                sprite.drawCell(graphics, type[i], 0, stateFrames[phase[i]], posX[i] - cameraX, posY[i] - cameraY);
            }
        }
    }
}
