/*
 * Manages a set of fixed hazards that fire once when the player or a shot touches them. load reads
 * a count and one position per trap. hits[i] is 0 while a trap is armed, becomes 1 on its first
 * contact, and is then advanced on each update up to Config.hitLimit. renderOverlay uses that
 * counter to pick the drawn cell and vertical offset from Config.hitFrames and hitOffsetY, and
 * stops drawing a trap once its counter reaches 255.
 */
import java.io.DataInputStream;

public final class Trap extends Entity {
	public FrameSet sprite;
    public short[] xs;
    public short[] ys;
    public short[] hits;

    public int height;

    public int width;
    
    public int offsetX;
    
    public short count;

	public Trap() {
		sprite = new FrameSet(GameMain.resources, 40, 39);
		this.width = sprite.getAnchorX(0);
        this.height = sprite.getAnchorY(0);
        // The sensitive area is a 5 px wide strip centred horizontally in the sprite. A width of
        // 21 gives offsetX 8, covering x+8 to x+13.
        this.offsetX = (width - 5) / 2;
	}

	public final void release() {
		super.release();
		sprite.release();
    	sprite = null;
    	hits = null;
    	xs = null;
    	ys = null;
	}

	public final int getKind() {
		return 30;
	}

	public final void load(final DataInputStream stream) {
		try {
			// There are up to 255 traps. A failed read is swallowed and leaves the remaining
			// entries at zero.
			this.count = (short)stream.readUnsignedByte();
			if (this.count > 0) {
		    	this.xs = new short[this.count];
		    	this.ys = new short[this.count];
		    	this.hits = new short[this.count];
		    	for (int i = 0; i < this.count; ++i) {
		        	this.xs[i] = (short)stream.readUnsignedShort();
		        	this.ys[i] = (short)stream.readUnsignedShort();
		        	this.hits[i] = 0;
		    	}
			}
		} catch (Exception e) {}
	}
	public final int checkHitBox(final int posX, final int posY, final int width, final int height) {
		int hitFlags = 0;
		for (int i = 0; i < this.count; i++) {
			// Only armed traps count, and only the bottom 5 px of the sprite height is sensitive.
			// Each armed trap calls takeHit once, because its counter then becomes non-zero.
			if (this.hits[i] == 0 && this.xs[i] + this.offsetX < posX + width && posX < this.xs[i] + this.offsetX + 5 
			&& this.ys[i] + this.height - 5 < posY + height && posY < this.ys[i] + this.height) {
				hitFlags |= 1;
				this.hits[i]++;
				GameWorld.takeHit();
			}
		}
		return hitFlags;
	}

	public final int checkShotHit(final int posX, final int posY, final int width, final int height, final int frame) {
		int hitFlags = 0;
		for (int i = 0; i < this.count; i++) {
			if (this.hits[i] == 0 && this.xs[i] + this.offsetX < posX + width 
				&& posX < this.xs[i] + this.offsetX + 5 
				&& this.ys[i] + this.height - 5 < posY + height && posY < this.ys[i] + this.height
			) {
				// Shots report bit 0x4, while the player contact reports 1; a shot does not call
				// takeHit.
				hitFlags |= 0x4;
				this.hits[i]++;
			}
		}
		return hitFlags;
	}

	public final void update() {
		for (int i = 0; i < this.count; ++i) {
			// Counters stop at Config.hitLimit, and armed traps stay at 0.
			if (this.hits[i] > 0 && this.hits[i] < Config.hitLimit) {
				++this.hits[i];
			}
		}
	}

	public final void renderOverlay() {
		final int cameraX = GameWorld.cameraX;
		int cameraY = GameWorld.cameraY;
		final int endX = GameWorld.cameraX + GameWorld.viewW;
		final int endY = GameWorld.cameraY + GameWorld.viewH;
		for (int i = 0; i < this.count; ++i) {
			if (this.hits[i] < 255 && this.xs[i] < endX 
				&& cameraX < this.xs[i] + this.width 
				&& this.ys[i] < endY 
				&& cameraY < this.ys[i] + this.height
				) {
				// Config.hitFrames and hitOffsetY are indexed by the counter, so they need an
				// entry for every value from 0 up to Config.hitLimit.
				sprite.drawCell(graphics, 0, 0, Config.hitFrames[this.hits[i]], this.xs[i] - cameraX, this.ys[i] + Config.hitOffsetY[this.hits[i]] - cameraY);
			}
		}
	}
}
