/*
 * Manages item boxes, each holding one item kind from 0 to 3. checkOverlap pops a resting box
 * whose body the rectangle touches, if the score reaches the kind's cost, and launches the item
 * with upward velocity -11. update then applies gravity, runs the 12-frame pop animation and
 * advances the pickup effect. checkHitBox picks up a popped or landed item, applies its effect and
 * starts the pickup effect. render draws the box, lid and any item still inside, while
 * renderOverlay draws loose items and pickup effects. Velocity -9999 means no item is out and
 * -9998 means it has landed.
 */
import java.io.DataInputStream;

/**
 * 道具箱实体类。
 * 分数足够时碰撞会弹出道具，拾取道具后获得对应效果。
 */
public final class HitTestable extends Entity
{

	/**
	 * Cell 5 is the box body, cell 4 the lid, cells 0 to 3 the items and 6 to 9 the ornaments.
	 * Each item is centred under the lid: a 30-pixel lid and a 10-pixel item give spriteOffsetX
	 * (30 - 10) / 2 = 10. The item is centred in 18 rows: height 12 gives 3.
	 */
	public HitTestable()
	{
		bodyWidth = anim.getAnchorX(5);
		bodyHeight = anim.getAnchorY(5);
		spriteCenter = (anim.getAnchorX(5) - anim.getAnchorX(4)) / 2;
		spriteOffsetX = new int[4];
		spriteOffsetY = new int[4];
		ornamentOffsetX = new int[4];
		kindWidths = new int[4];
		kindHeights = new int[4];
		for (int i = 0; i < 4; i++)
		{
			kindWidths[i] = anim.getAnchorX(i);
			kindHeights[i] = anim.getAnchorY(i);
			spriteOffsetX[i] = (anim.getAnchorX(4) - kindWidths[i]) / 2;
			spriteOffsetY[i] = (18 - kindHeights[i]) / 2;
			ornamentOffsetX[i] = (anim.getAnchorX(4) - anim.getAnchorX(6 + i))
				/ 2;
		}
		// Setting fade to fadeMax means no pickup effect is playing, so load and checkOverlap use
		// it as the idle value.
		fadeMax = (byte)anim.getColumnCount(10);
		bobOffset = 0;
		bobStep = 1;
	}

	/** 实例个数 */
	public short count;
	/** 拾取特效的帧数 */
	public byte fadeMax;
	/** 状态：0 静止，1 道具弹出，2 道具已落地 */
	public byte[] states;
	/** 弹出动画帧 */
	public byte[] frames;
	/** 道具类型 */
	public byte[] kinds;
	/** 拾取特效当前帧 */
	public byte[] fade;
	/** X 位置 */
	public int xs[];
	/** Y 位置 */
	public int ys[];
	/** 道具图在箱内的 X 偏移 */
	public int[] spriteOffsetX;
	/** 装饰图的 X 偏移 */
	public int[] ornamentOffsetX;
	/** 道具图在箱内的 Y 偏移 */
	public int[] spriteOffsetY;
	/** 道具下落速度，-9999 无，-9998 已落地 */
	public int[] velocities;
	/** 上下浮动的偏移与步长 */
	public int bobOffset, bobStep;
	/** 箱盖相对箱体的 X 偏移 */
	public int spriteCenter;
	/** 箱体尺寸 */
	public int bodyWidth, bodyHeight;
	/** 各类道具尺寸 */
	public int[] kindWidths, kindHeights;
	/** 道具位置 */
	public int[] itemX, itemY;
	/** 动画帧资源 */
	public FrameSet anim = new FrameSet(GameMain.resources, 55, 54);

	/**
	 * 实体种类编号。
	 */
	public final int getKind()
	{
		return 143;
	}

	/** 释放资源 */
	public final void release()
	{
		super.release();
		anim.release();
		anim = null;
		states = null;
		frames = null;
		xs = null;
		ys = null;
		kinds = null;
		spriteOffsetX = null;
		ornamentOffsetX = null;
		spriteOffsetY = null;
		velocities = null;
		fade = null;
		itemX = null;
		itemY = null;
		kindWidths = null;
		kindHeights = null;
	}

	/**
	 * 从数据流读取个数、位置和道具类型。
	 */
	public final void load(DataInputStream ins)
	{
		try
		{
			// Arrays are built only when count is positive; the loops, bounded by count, skip them
			// otherwise.
			count = (short)ins.readUnsignedByte();
			if (count > 0)
			{
				xs = new int[count];
				ys = new int[count];
				kinds = new byte[count];
				states = new byte[count];
				frames = new byte[count];
				velocities = new int[count];
				fade = new byte[count];
				itemX = new int[count];
				itemY = new int[count];
				for (int i = 0; i < count; i++)
				{
					xs[i] = ins.readUnsignedShort();
					ys[i] = ins.readUnsignedShort();
					kinds[i] = (byte)ins.readUnsignedByte();
					states[i] = 0;
					velocities[i] = -9999;
					fade[i] = fadeMax;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 与箱体的碰撞检测：分数足够时扣除分数并弹出道具，返回标志 8。
	 */
	public final int checkOverlap(int x, int y, int w, int h, int dir)
	{
		int flags = 0;

		for (int i = 0; i < count; i++)
			if (states[i] == 0)
			{
				if (xs[i] < x + w && x < xs[i] + bodyWidth && ys[i] < y + h
					&& y < ys[i] + bodyHeight)
				{
					// itemCosts and the size arrays are indexed by kind, so kinds must be 0 to 3.
					if (GameWorld.score >= Config.itemCosts[kinds[i]])
					{
						states[i] = 1;
						frames[i] = 0;
						// update adds 2 per frame while velocity is below 8, so -11 runs -9, -7,
						// …, 7, 9: the item rises for five frames, then falls.
						velocities[i] = -11;
						itemX[i] = xs[i] + spriteCenter + spriteOffsetX[kinds[i]];
						// Uses the same ys - 26 + popOffsets + spriteOffsetY formula as render, so
						// the item starts exactly where it was drawn inside the box.
						itemY[i] = ys[i] - 26 + Config.popOffsets[frames[i]] + spriteOffsetY[kinds[i]];

						fade[i] = fadeMax;
						// The cost is passed to GameWorld.addScore with false; flag 8 reports that
						// a box popped.
						GameWorld.addScore(Config.itemCosts[kinds[i]], false);
						flags |= 8;
					}
					else
						velocities[i] = -9999;
				}
			}
		return flags;
	}
	
	/**
	 * 与道具的碰撞检测：拾取道具并应用其效果。
	 */
	public final int checkHitBox(int nextX, int nextY, int nextW, int nextH)
	{
		// Always returns 0. Only items in state 1 or 2 can be picked up, tested against the item's
		// own size by kind.
		for (int i = 0; i < count; i++)
		{
			if ((states[i] == 1
					|| states[i] == 2
				) && itemX[i] < nextX + nextW
				&& nextX < itemX[i] + kindWidths[kinds[i]]
				&& itemY[i] < nextY + nextH
				&& nextY < itemY[i] + kindHeights[kinds[i]])
			{
				// Resetting to state 0 lets checkOverlap pop this box again, and fade 0 starts the
				// pickup effect.
				states[i] = 0;
				fade[i] = 0;
				// 拾取特效居中于道具
				itemX[i] += (kindWidths[kinds[i]] - anim.getAnchorX(10)) / 2;
				itemY[i] += (kindHeights[kinds[i]] - anim.getAnchorY(10)) / 2;
				switch (kinds[i])
				{
				case 0:
					// added bomb
					if (GameWorld.bombs < 9)
						GameWorld.bombs++;
					break;
				case 1:
					// extended lives
					GameWorld.livesInit = 5;
					if (GameWorld.livesLeft < GameWorld.livesInit)
						GameWorld.livesLeft = GameWorld.livesInit;
					break;
				case 2:
					// refill lives
					if (GameWorld.livesLeft < GameWorld.livesInit)
						GameWorld.livesLeft = GameWorld.livesInit;
					break;
				case 3:
					GameWorld.adjustLives(true);
					break;
				default:
					break;
				}
				velocities[i] = -9999;
				states[i] = 0;
			}
		}
		return 0;
	}

	/**
	 * 每帧更新：浮动偏移、道具下落与弹出动画、拾取特效。
	 */
	public final void update()
	{
		// Checks before stepping, so the offset swings from -4 to 4: at 4 the step flips and the
		// next value is 3.
		if (bobOffset > 3 || bobOffset < -3)
			bobStep = -bobStep;
		bobOffset += bobStep;

		for (int i = 0; i < count; i++)
		{
			if (states[i] == 1)
			{
				if (velocities[i] > -9998)
				{
					if (velocities[i] < 8) // 最大下落速度 8
						velocities[i] += 2;
					int nextY;
					// Only downward moves go through GameWorld.clampMove; upward moves are applied
					// directly. A returned 0 on the way down marks the item as landed.
					if ((nextY = velocities[i]) > 0)
					{
						nextY = GameWorld.clampMove(
							itemX[i],
							itemY[i],
							kindWidths[kinds[i]],
							kindHeights[kinds[i]],
							4, nextY, false);
						// 已落地
						if (nextY == 0)
						{
							velocities[i] = -9998;
						}
					}

					itemY[i] += nextY;
					// An item below worldH is marked gone, but it only leaves state 1 once the pop
					// animation reaches frame 11.
					if (itemY[i] > GameWorld.worldH)
						velocities[i] = -9999;
				}
				// Frames stop at popLength-1 (11). Shake is added at frame 7, where the offset
				// returns to 0, and again at frame 11.
				if (frames[i] < Config.popLength - 1)
				{
					frames[i]++;
					if (frames[i] == 7)
						GameWorld.shakeTime += 4;
					if (frames[i] == Config.popLength - 1)
						GameWorld.shakeTime += 2;
				}
				// 弹出动画结束后：道具掉出世界则消失，已落地则进入状态 2
				if (frames[i] == Config.popLength - 1)
					if (velocities[i] == -9999)
					{
						states[i] = 0;
					}
					else if (velocities[i] == -9998)
					{
						states[i] = 2;
					}
			}
			// fade runs 0 to fadeMax, one effect frame per update.
			if (fade[i] < fadeMax)
				fade[i]++;
		}
	}

	/**
	 * 绘制箱体、箱盖、箱内道具和装饰。
	 */
	public final void render()
	{
		int cameraX = GameWorld.cameraX;
		int cameraY = GameWorld.cameraY;
		int viewRight = GameWorld.cameraX + GameWorld.viewW;
		int viewBottom = GameWorld.cameraY + GameWorld.viewH;

		for (int i = 0; i < count; i++)
		{
			// While popping, the body follows popOffsets. Otherwise the lid bobs by bobOffset.
			int y = ys[i] +
				(states[i] == 1 ? Config.popOffsets[frames[i]] : 0);
			int dy = ys[i] - 26 +
				(states[i] == 1
					? Config.popOffsets[frames[i]] : bobOffset);
			// The body y is used for culling, so the lid is not drawn once the body is off screen.
			if (xs[i] < viewRight && cameraX < xs[i] + bodyWidth && y < viewBottom
				&& cameraY < y + bodyHeight)
			{
				anim.drawCell(graphics, 5, 0, 0, xs[i] - cameraX, y - cameraY);
				anim.drawCell(graphics, 4, 0, 0,
					xs[i] + spriteCenter - cameraX, dy - cameraY);
				// -9999 means no item is out, so the item is drawn inside the box.
				if (velocities[i] == -9999)
					anim.drawCell(graphics, kinds[i], 0, 0,
						xs[i] + spriteCenter + spriteOffsetX[kinds[i]] - cameraX,
						dy + spriteOffsetY[kinds[i]] - cameraY);
				anim.drawCell(graphics, 6 + kinds[i], 0, 0,
					xs[i] + spriteCenter + ornamentOffsetX[kinds[i]] - cameraX,
					dy + 12 - cameraY);
			}
		}
	}

	/**
	 * 绘制弹出的道具和拾取特效。
	 */
	public final void renderOverlay()
	{
		int cameraX = GameWorld.cameraX;
		int cameraY = GameWorld.cameraY;

		for (int i = 0; i < count; i++)
		{
			// A flying item is drawn only while its velocity is active. A landed item stays hidden
			// until the pop animation ends and moves it to state 2.
			if (((states[i] == 1 && velocities[i] > -9998)
					|| states[i] == 2)
			)
				anim.drawCell(graphics, kinds[i], 0, 0, itemX[i] - cameraX, itemY[i]
					- cameraY);

			// The pickup effect uses fade as its column, so it plays from 0 and stops when fade
			// reaches fadeMax.
			if (fade[i] < fadeMax)
				anim.drawCell(graphics, 10, 0, fade[i], itemX[i] - cameraX, itemY[i]
					- cameraY);
		}
	}
}
