/*
 * Drives a group of sprites that wait in place until the player comes near and then slide right
 * out of play. load fills parallel per-entry arrays from the level stream. update advances each
 * entry's state, frame and distance counters. renderOverlay draws entries still in state 0 or 1
 * that overlap the camera view. load must run before update or renderOverlay, because both index
 * the arrays up to count.
 */
import java.io.DataInputStream;

public final class Crawler extends Entity {
    public int[] xs;
    public int[] ys;
    public int[] states;
    public int[] frames;
    public int[] timers;
    public FrameSet sprite;

	public Crawler() {
		this.count = 0;
		// frameWidth and frameHeight take the anchor values of frame set 0 and serve as the entry
		// extents for view culling in renderOverlay.
		sprite = new FrameSet(GameMain.resources, 45, 44);
		this.frameWidth = sprite.getAnchorX(0);
        this.frameHeight = sprite.getAnchorY(0);
	}

	public final void release() {
		super.release();
		sprite.release();
    	sprite = null;
    	this.xs = null;
        this.ys = null;
        this.states = null;
        this.frames = null;
        this.timers = null;
	}

	public final int getKind() {
		return 12;
	}

	public final void load(final DataInputStream stream) {
		try {
			// The count comes from one byte, so it is 0 to 255. If a later read fails the
			// exception is swallowed, and entries not yet read keep their zero defaults.
			this.count = (short)stream.readUnsignedByte();
			if (this.count > 0) {
		    	this.xs = new int[this.count];
		    	this.ys = new int[this.count];
		    	this.states = new int[this.count];
		    	this.frames = new int[this.count];
		    	this.timers = new int[this.count];

		    	for (int i = 0; i < this.count; ++i) {
		        	this.xs[i] = stream.readUnsignedShort();
		        	this.ys[i] = stream.readUnsignedShort();
		        	this.states[i] = 0;
		        	this.frames[i] = 0;
		        	this.timers[i] = 0;
		    	}
			}
		} catch (Exception e) {}
	}

	public final void update() {
		for (int i = 0; i < this.count; i++) {
			if (this.states[i] == 0) {
				this.frames[i]++;
				// The idle counter spends three ticks on each sprite column, and renderOverlay
				// divides it by 3. With 4 columns it cycles 0..11.
				if (this.frames[i] > (this.sprite.getColumnCount(0) * 3) - 1) {
					this.frames[i] = 0;
				}
				int posX = Player.posX + 28;
				// An entry starts moving once the player's x plus 28 passes its own x.
				if (posX > xs[i]) {
					this.states[i] = 1;
				}
			} else if (this.states[i] == 1) {
				xs[i] += 9;
				timers[i] += 9;
				frames[i]++;
				if (this.frames[i] > 5) {
					this.frames[i] = 0;
				}
				// Each tick adds 9 to the distance, so after 35 moving ticks (315 > 308) the entry
				// enters state 2, which neither update nor renderOverlay handles any further.
				if (this.timers[i] > 308) {
					this.states[i] = 2;
				}
			}
		}
	}

	public final void renderOverlay() {
		final int cameraX = GameWorld.cameraX;
		final int cameraY = GameWorld.cameraY;
		final int screenRight = GameWorld.cameraX  + GameWorld.viewW ;
		final int screenBottom = GameWorld.cameraY + GameWorld.viewH;
		for (int i = 0; i < this.count; i++) {
			if (this.states[i] < 2
				&& this.xs[i] < screenRight 
				&& cameraX < this.xs[i] + frameWidth 
				&& this.ys[i] < screenBottom 
				&& cameraY < this.ys[i] + frameHeight) {
				int frame;
				if (this.states[i] == 0) {
					frame = frames[i] / 3;
				} else {
					// Moving frames run 0..5, so spriteFrames needs at least 6 entries.
					frame = Config.spriteFrames[frames[i]];
				}
				// The state value is passed as the first cell selector, and the second is 0 while
				// idle and 1 while moving.
				sprite.drawCell(super.graphics, this.states[i], (this.states[i] == 0) ? 0 : 1, frame, this.xs[i] - cameraX, this.ys[i] - cameraY);
			}
		}
	}

	public short count;
    public int frameHeight;
    public int frameWidth;
}
