/*
 * Manages falling blocks of type 0 or 1. A resting block starts shaking when the rectangle given
 * to checkHitBox overlaps it horizontally, at any height. Three updates later it falls, moved each
 * frame by the value from GameWorld.clampMove. A falling block that overlaps the rectangle sets
 * flag 2, calls GameWorld.takeHit and is knocked upward into state 3, where it can no longer hit.
 * render draws landed blocks (state 4), and renderOverlay draws all others, with shaking ones
 * jittered.
 */
import java.io.DataInputStream;

/**
 * 可破碎的方块实体。
 * 玩家水平靠近时开始抖动，之后下落，落地后改在底层绘制。
 */
public final class Updatable extends Entity
{
	/** 方块个数，0-255 */
	public short count;
	/** X 位置 */
	public int[] xs;
	/** Y 位置 */
	public int[] ys;
	/** 抖动计时 / 下落速度 */
	public int[] timers;
	/** 各类型宽度 */
	public int[] widths;
	/** 各类型高度 */
	public int[] heights;
	/** 类型 */
	public byte[] types;
	/** 状态：0 静止，1 抖动，2/3 下落，4 落地 */
	public byte[] states;
	/** 动画帧资源 */
	public FrameSet anim = new FrameSet(GameMain.resources, 53, 52);

	public Updatable()
	{
		// Only two types are measured, so types read by load must be 0 or 1.
		widths = new int[2];
		heights = new int[2];
		for (int i = 0; i < 2; i++)
		{
			widths[i] = anim.getAnchorX(i);
			heights[i] = anim.getAnchorY(i);
		}
	}

	/**
	 * 实体种类编号。
	 */
	public final int getKind()
	{
		return 142;
	}

	/** 释放资源 */
	public final void release()
	{
		super.release();
		anim.release();
		anim = null;
		states = null;
		types = null;
		xs = null;
		ys = null;
		timers = null;
		widths = null;
		heights = null;
	}

	/**
	 * 从数据流读取方块个数、位置和类型。
	 */
	public final void load(DataInputStream ins)
	{
		try
		{
			// Count is one unsigned byte, 0 to 255; a read failure is swallowed and leaves the
			// entries not yet read at 0.
			count = (short)ins.readUnsignedByte();
			if (count > 0)
			{
				xs = new int[count];
				ys = new int[count];
				timers = new int[count];

				types = new byte[count];
				states = new byte[count];
				for (int i = 0; i < count; i++)
				{
					xs[i] = ins.readUnsignedShort();
					ys[i] = ins.readUnsignedShort();
					types[i] = (byte)ins.readUnsignedByte();
					states[i] = 0;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 碰撞检测：静止的方块在水平重叠时开始抖动；
	 * 下落中的方块与给定矩形重叠时返回标志 2。
	 */
	public final int checkHitBox(int x, int y, int w, int h)
	{
		int flags = 0;
		for (int i = 0; i < count; i++)
			switch (states[i])
			{
			case 0: // 静止
				// 水平方向重叠
				if (xs[i] < x + w && x < xs[i] + widths[types[i]])
				{
					states[i] = 1; // 开始抖动
					// update counts 3, 2, 1, 0; the value drops below 1 on the third update, and
					// the block starts falling then.
					timers[i] = 3;
				}
				break;
			case 2: // 下落
				if (xs[i] < x + w && x < xs[i] + widths[types[i]] && ys[i] < y
					+ h && y < ys[i] + heights[types[i]])
				{
					flags |= 2;
					// Velocity -6 sends the block up. State 3 is not matched by this switch, so
					// each block hits at most once.
					timers[i] = -6;
					states[i]++;
					GameWorld.takeHit();
				}
				break;
			default:
				break;
			}
		return flags;
	}

	/**
	 * 每帧更新：抖动计时结束后转入下落，下落到地面后转入状态 4。
	 */
	public final void update()
	{
		for (int i = 0; i < count; i++)
		{
			if (states[i] == 1) // 抖动
			{
				if (--timers[i] < 1)
				{
					states[i]++;
					// The fall starts at speed 0.
					timers[i] = 0;
				}
			}
			else if (states[i] == 2 || states[i] == 3) // 下落
			{
				// From 0 the speed runs 2, 4, 6, 8 and stays at 8. From -6 after a hit it runs -4,
				// -2, 0 and upward.
				if (timers[i] < 8) // 最大下落速度 8
					timers[i] += 2;
				int newOffset = GameWorld.clampMove(xs[i],
					ys[i], widths[types[i]], heights[types[i]], 4, timers[i],
					false);
				// Requiring a positive speed stops a 0 returned during the upward or zero-speed
				// frames from counting as landing.
				if (newOffset == 0 && timers[i] > 0) // 已落地
					states[i] = 4;
				else
					ys[i] += newOffset;
			}
		}
	}

	/**
	 * 绘制已落地的方块。
	 */
	public final void render()
	{
		int cameraX = GameWorld.cameraX;
		int cameraY = GameWorld.cameraY;
		int viewRight = GameWorld.cameraX + GameWorld.viewW;
		int viewBottom = GameWorld.cameraY + GameWorld.viewH;

		for (int i = 0; i < count; i++)
		{
			// STATES maps state 4 to frame 1, so landed blocks show their second frame.
			if (states[i] == 4)
			{
				if (xs[i] < viewRight && cameraX < xs[i] + widths[types[i]] && ys[i] < viewBottom
					&& cameraY < ys[i] + heights[types[i]])
					// frames: 0, 0, 0, 0, 1
					anim.drawCell(graphics, types[i], 0, STATES[states[i]], xs[i]
						- cameraX, ys[i] - cameraY);
			}
		}
	}

	/** 各状态对应的帧索引 */
	public static final int[] STATES =
	{
		0, 0, 0, 0, 1
	};

	/**
	 * 绘制未落地的方块，抖动中的方块随机偏移 -1..1 像素。
	 */
	public final void renderOverlay()
	{
		int cameraX = GameWorld.cameraX;
		int cameraY = GameWorld.cameraY;
		int viewRight = GameWorld.cameraX + GameWorld.viewW;
		int viewBottom = GameWorld.cameraY + GameWorld.viewH;

		for (int i = 0; i < count; i++)
		{
			if (states[i] == 1) // 抖动
			{
				if (xs[i] < viewRight && cameraX < xs[i] + widths[types[i]] && ys[i] < viewBottom
					&& cameraY < ys[i] + heights[types[i]])
				{
					// The jitter is drawn fresh each frame as randomInt(3) shifted by -1, so the
					// block shakes without moving its stored position.
					int dx = -1 + GameWorld.canvas.randomInt(3);
					int dy = -1 + GameWorld.canvas.randomInt(3);
					// frames: 0, 0, 0, 0, 1
					anim.drawCell(graphics, types[i], 0, STATES[states[i]], xs[i]
						+ dx - cameraX, ys[i] + dy - cameraY);
				}
			}
			else if (states[i] != 4)
			{
				// States 0, 2 and 3 are drawn here with frame 0, above the landed blocks drawn in
				// render.
				if (xs[i] < viewRight && cameraX < xs[i] + widths[types[i]] && ys[i] < viewBottom
					&& cameraY < ys[i] + heights[types[i]])
					// frames: 0, 0, 0, 0, 1
					anim.drawCell(graphics, types[i], 0, STATES[states[i]], xs[i]
						- cameraX, ys[i] - cameraY);
			}
		}
	}
}
