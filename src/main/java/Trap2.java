/*
 * Tracks a set of traps as parallel arrays filled by load. checkHitBox springs every armed trap
 * whose bottom strip meets the caller's rectangle and calls GameWorld.takeHit for each one. update
 * counts the spring timer down and re-arms the trap, and renderOverlay draws each visible trap
 * using its state as the sprite column.
 */
import java.io.DataInputStream;

public final class Trap2
extends Entity {
    public FrameSet trapSprite = null;
    public short count;
    public short[] posX;
    public short[] posY;
    public short[] timer;
    public short[] state;
    public int width;
    public int height;

    public Trap2() {
        this.count = 0;
        this.width = 0;
        this.height = 0;
        this.trapSprite = new FrameSet(GameMain.resources, 36, 35);
        this.width = this.trapSprite.getAnchorX(0);
        this.height = this.trapSprite.getAnchorY(0);
    }

    public final void release() {
        super.release();
        this.trapSprite.release();
        this.trapSprite = null;
        this.timer = null;
        this.state = null;
        this.posX = null;
        this.posY = null;
    }

    public final int getKind() {
        return 14;
    }

    public final void load(DataInputStream dis) {
        try {
            this.count = (short)(dis.readByte() & 0xFF);
            if (this.count > 0) {
                this.posX = new short[this.count];
                this.posY = new short[this.count];
                this.timer = new short[this.count];
                this.state = new short[this.count];
                for (int i = 0; i < this.count; ++i) {
                    this.posX[i] = (short)(dis.readShort() & 0xFFFF);
                    this.posY[i] = (short)(dis.readShort() & 0xFFFF);
                    this.timer[i] = 0;
                    this.state[i] = 0;
                }
            }
        }
        catch (Exception exception) {
        }
    }

    public final int checkHitBox(int x, int y, int w, int h) {
        int result = 0;
        for (int i = 0; i < this.count; ++i) {
            // Only traps whose timer is 0 are tested, against a 5-pixel-wide strip at posX and the
            // bottom 5 rows of the sprite height; every touched trap springs in the same call.
            if (this.timer[i] != 0 || this.posX[i] >= x + w || x >= this.posX[i] + 5 || this.posY[i] + this.height - 5 >= y + h || y >= this.posY[i] + this.height) continue;
            result |= 2;
            // The trap stays sprung for 8 update calls, drawn with column 1 and ignored by
            // checkHitBox.
            this.timer[i] = 8;
            this.state[i] = 1;
            GameWorld.takeHit();
        }
        return result;
    }

    public final void update() {
        for (int i = 0; i < this.count; ++i) {
            // Timers of 255 or more are never counted down, and such traps are never tested or
            // drawn. When a timer reaches 0, the state goes back to 0 and the trap is armed again.
            if (this.timer[i] <= 0 || this.timer[i] >= 255) continue;
            this.timer[i] = (short)(this.timer[i] - 1);
            if (this.timer[i] != 0) continue;
            this.state[i] = 0;
        }
    }

    public final void renderOverlay() {
        int startX = GameWorld.cameraX;
        int startY = GameWorld.cameraY;
        int endX = GameWorld.cameraX + GameWorld.viewW;
        int endY = GameWorld.cameraY + GameWorld.viewH;
        for (int i = 0; i < this.count; ++i) {
            if (this.timer[i] >= 255 || this.posX[i] >= endX || startX >= this.posX[i] + this.width || this.posY[i] >= endY || startY >= this.posY[i] + this.height) continue;
            this.trapSprite.drawCell(graphics, 0, 0, this.state[i], this.posX[i] - startX, this.posY[i] - startY);
        }
    }
}
