/*
 * Manages pushable blocks read from a stream; each is a 25 by 16 box that slides horizontally
 * between its own minX and maxX once pushed. State lives in parallel arrays indexed by block. load
 * allocates them, and before load count stays 0, so every loop runs zero times. checkOverlap
 * starts a resting block sliding, update moves sliding blocks each tick with a speed ramp,
 * adjustOffset limits another box's move against the blocks, and render draws them.
 */
import java.io.DataInputStream;

// 滑动类对象：保存并更新滑动对象的位置和状态，检测碰撞
public final class Slider extends Entity {
    public FrameSet sprite;                        // 用作渲染的精灵
    /**
     * Read as an unsigned byte, so 0 to 255 blocks.
     */
    public short count;                        // 对象数量
    public int[] posX;                        // 对象的 X 坐标位置
    public int[] posY;                        //           Y
    public int[] minX;                        // 可以被滑动到的最小 X 坐标
    public int[] maxX;                        //          最大 X 坐标
    public int[] spriteW;                        // 该精灵的宽度
    public int[] spriteH;                        //        高度
    public byte[] state;                            // 当前的状态（0：无效，1：向左滑动，2：向右滑动）
    public byte[] speed;                            // 当前滑动速度
    public byte[] variant;                // 对应的滑动的变体

    public Slider() {
        count = 0;
        spriteW = new int[2];
        spriteH = new int[2];
        sprite = new FrameSet(GameMain.resources, 58, 57);
        for (int i = 0; i < 2; i++) {
            spriteW[i] = sprite.getAnchorX(i);
            spriteH[i] = sprite.getAnchorY(i);
        }
    }

    // 释放对象
    public final void release() {
        super.release();
        sprite.release();
        sprite = null;
        spriteW = null;
        spriteH = null;
        posX = null;
        posY = null;
        minX = null;
        maxX = null;
        state = null;
        speed = null;
        variant = null;
    }

    // 类型编号
    public final int getKind() {
        return 645;
    }


    // 从数据中加载个数，然后加载相关属性
    public final void load(DataInputStream stream) {
        try {
            // Each block takes 9 bytes: x, y, left range and right range as unsigned shorts, then
            // a variant byte. The left limit comes from the raw x and the right limit from the
            // offset x: x 100, left 40, right 30 and offsetX 4 give posX 104, minX 60, maxX 134.
            count = (short) stream.readUnsignedByte();
            if (count > 0) {
                posX = new int[count];
                posY = new int[count];
                minX = new int[count];
                maxX = new int[count];
                state = new byte[count];
                speed = new byte[count];
                variant = new byte[count];
                for (int i = 0; i < count; i++) {
                    posX[i] = stream.readUnsignedShort();
                    posY[i] = stream.readUnsignedShort();
                    minX[i] = posX[i] - stream.readUnsignedShort();
                    maxX[i] = stream.readUnsignedShort();
                    variant[i] = (byte) stream.readUnsignedByte();
                    posX[i] += Config.offsetX[variant[i]];
                    posY[i] += Config.offsetY[variant[i]];
                    maxX[i] = posX[i] + maxX[i];
                    state[i] = 0;
                }
            }
        } catch (Exception ignored) {}
    }

    // 检测是否与任何滑轨发生碰撞（returns 8：与之交互，或 0：未检测到碰撞）
    public final int checkOverlap(int x, int y, int w, int h, int dir) {
        // Only resting blocks react; dir 1 pushes a block left and dir 2 pushes it right. The
        // first overlapping resting block decides the result: 8 if it has room and starts moving,
        // otherwise 0 with no further blocks checked.
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (state[i] != 0) {
                continue;
            }
            if (posX[i] < x + w && x < posX[i] + 25 && posY[i] < y + h && y < posY[i] + 16) {
                if (dir == 1 && posX[i] > minX[i]) {
                    state[i] = 1;
                    speed[i] = 1;
                    result = 8;
                    break;
                }
                if (dir == 2 && posX[i] < maxX[i]) {
                    state[i] = 2;
                    speed[i] = 1;
                    result = 8;
                    break;
                }
                return result;
            }
        }
        return result;
    }

    // 更新到移动平台：检测是否必须将它们移动到一个新位置，并随后修改它们的坐标
    public final void update() {
        // Speed starts at 1, rises by 2 while the gap exceeds speed + 2, and drops by 2, never
        // below 1, once the gap is smaller than speed. Sliding left from posX 70 to minX 60,
        // speeds 3, 5 and 3 give 67, 62 and 59. The next tick sees a gap under 1 and snaps to 60,
        // stopping.
        for (int i = 0; i < count; i++) {
            if (state[i] == 1) {
                int dist;
                if ((dist = posX[i] - minX[i]) < 1) {
                    state[i] = 0;
                    posX[i] = minX[i];

                } else {
                    if (dist < speed[i]) {
                        if (speed[i] > 2) {
                            speed[i] = (byte)(speed[i] - 2);
                        }
                    } else if (dist > speed[i] + 2) {
                        speed[i] = (byte)(speed[i] + 2);
                    }
                    posX[i] = posX[i] - speed[i];
                }
                continue;
            }
            if (state[i] == 2) {
                int dist;
                if ((dist = maxX[i] - posX[i]) < 1) {
                    state[i] = 0;
                    posX[i] = maxX[i];
                    continue;
                }
                if (dist < speed[i]) {
                    if (speed[i] > 2) {
                        speed[i] = (byte)(speed[i] - 2);
                    }
                } else if (dist > speed[i] + 2) {
                    speed[i] = (byte)(speed[i] + 2);
                }
                posX[i] = posX[i] + speed[i];
            }
        }
    }

    // 计算在给定方向上移动时不与滑块重叠的最大距离（有阻挡且无法移动时返回 0）
    public final int adjustOffset(int x, int y, int w, int h, int dir, int amount) {
        // Directions are 2 left, 1 right, 8 up and 4 down. Each block overlapping the moved box
        // cuts offset to the gap before its near edge, and later blocks are tested at that shorter
        // position. Example: x 100, w 14, a block at 120 and a right move of 8 overlap at 108,
        // giving 120 - 100 - 14 = 6. A gap under 1 returns 0, and sliding blocks are tested as
        // well.
        int offset = amount;
        int adjX = x;
        int adjY = y;
        if (dir == 2) {
            adjX -= offset;
        } else if (dir == 1) {
            adjX += offset;
        } else if (dir == 8) {
            adjY -= offset;
        } else if (dir == 4) {
            adjY += offset;
        }
        for (int i = 0; i < count; i++) {
            if (posX[i] < adjX + w && adjX < posX[i] + 25 && posY[i] < adjY + h && adjY < posY[i] + 16) {
                adjX = x;
                adjY = y;
                if (dir == 2) {
                    offset = x - posX[i] - 25;
                    adjX -= offset;
                } else if (dir == 1) {
                    offset = posX[i] - x - w;
                    adjX += offset;
                } else if (dir == 8) {
                    offset = y - posY[i] - 16;
                    adjY -= offset;
                } else if (dir == 4) {
                    offset = posY[i] - y - h;
                    adjY += offset;
                }
                if (offset < 1) {
                    return 0;
                }
            }
        }
        return offset;
    }

    // 渲染
    public final void render() {
        int cameraX = GameWorld.cameraX;
        int cameraY = GameWorld.cameraY;
        int viewRight = GameWorld.cameraX + GameWorld.viewW;
        int viewBottom = GameWorld.cameraY + GameWorld.viewH;
        for (int i = 0; i < count; i++) {
            if (posX[i] < viewRight && cameraX < posX[i] + 25 && posY[i] < viewBottom && cameraY < posY[i] + 16) {
                // The variant offset added in load is removed, so the cell is drawn at the
                // position stored in the stream.
                sprite.drawCell(graphics, variant[i], 0, 0, posX[i] - Config.offsetX[variant[i]] - cameraX, posY[i] - Config.offsetY[variant[i]] - cameraY);
            }
        }
    }
}
