/*
 * Loads a list of positions for one shared image, then tests a rectangle against a small hit zone
 * under each copy and draws the copies that fall inside the camera view. The hit zone is the
 * horizontally centred quarter of the image width and its bottom third. With count still 0 the
 * arrays stay null, but every loop is bounded by count and never touches them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * 区域效果实体类。
 * 玩家进入图像底部中央的碰撞区域时返回标志 3。
 */
public final class Effect extends Entity
{
	/** 实例个数 */
	public short count;
	/** X 位置 */
	public int[] xs;
	/** Y 位置 */
	public int[] ys;
	/** 图像 */
	public Image image = GameMain.resources.readImage(56);
	/** 图像尺寸 */
	public int width = image.getWidth(), height = image.getHeight(),
	// 碰撞区域：水平居中的四分之一宽度，底部三分之一高度
		offsetX, offsetY, clipWidth = width / 4,
		clipHeight;

	public Effect()
	{
		// Centres the zone: for a 40-pixel-wide image, clipWidth is 10 and offsetX is (40 - 10) /
		// 2 = 15.
		offsetX = (width - clipWidth) / 2;
		clipHeight = height / 3;
		offsetY = height - clipHeight;
	}

	/**
	 * 实体种类编号。
	 */
	public final int getKind()
	{
		return 10;
	}

	/** 释放资源 */
	public final void release()
	{
		super.release();
		image = null;
		xs = null;
		ys = null;
	}

	/**
	 * 从数据流读取个数和位置。
	 */
	public final void load(DataInputStream ins)
	{
		try
		{
			// A read failure is swallowed, so entries not yet read keep position 0.
			count = (short)ins.readUnsignedByte();
			if (count > 0)
			{
				xs = new int[count];
				ys = new int[count];
				for (int i = 0; i < count; i++)
				{
					xs[i] = ins.readUnsignedShort();
					ys[i] = ins.readUnsignedShort();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 碰撞检测：与碰撞区域重叠时返回标志 3。
	 */
	public final int checkHitBox(int x, int y, int w, int h)
	{
		int flags = 0;
		for (int i = 0; i < count; i++)
		{
			// The lower edge is ys + height because the zone reaches the bottom of the image.
			if (xs[i] + offsetX < x + w && x < xs[i] + offsetX + clipWidth
				&& ys[i] + offsetY < y + h && y < ys[i] + height)
			{
				// OR-ing keeps the result at 3 however many copies overlap, but GameWorld.takeHit
				// runs once for each overlapping copy.
				flags |= 3;
				GameWorld.takeHit();
			}
		}
		return flags;
	}

	/**
	 * 绘制可见的实例。
	 */
	public final void renderOverlay()
	{
		int cameraX = GameWorld.cameraX;
		int cameraY = GameWorld.cameraY;
		int viewRight = GameWorld.cameraX + GameWorld.viewW;
		int viewBottom = GameWorld.cameraY + GameWorld.viewH;

		graphics.setClip(0, 0, 176, 204);

		for (int i = 0; i < count; i++)
			if (xs[i] < viewRight && cameraX < xs[i] + width && ys[i] < viewBottom && cameraY < ys[i]
				+ height)
			{
				graphics.drawImage(image, xs[i] - cameraX, ys[i] - cameraY, 0);
			}
	}
}
