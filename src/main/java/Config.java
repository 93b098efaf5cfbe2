/**
 * 常量数组表。
 */
public final class Config
{
	/**
	 * cheatKeys 数组：6 个元素
	 */
	public static final int[] cheatKeys =
	{ 48, 48, 57, 54, 53, 51 };

	/**
	 * 序列 A：8 个元素
	 */
	public static final byte[] projectileFrames =
	{ 0, 1, 2, 0, 1, 2, 0, 1 };

	/**
	 * 序列 B：4 个元素
	 */
	public static final byte[] walkFrames =
	{ 0, 1, 0, 1 };

	/**
	 * 序列 C：4 个元素
	 */
	public static final byte[] SEQ_C =
	{ 0, 1, 0, 1 };

	/**
	 * 序列 D：6 个元素
	 */
	public static final byte[] spriteFrames =
	{ 0, 1, 2, 0, 1, 2 };

	/**
	 * 12 个值
	 */
	public static final int[] digitValues =
	{ 32, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 46 };

	/**
	 * 波浪 Y 微调表，10 个偏移量
	 */
	public static final byte[] scrollSteps =
	{ 0, -1, -2, -2, -1, 0, 1, 2, 2, 1 };

	/** 波浪 Y 微调表的长度 */
	public static final int cycleLength = scrollSteps.length;

	/**
	 * 8 个值
	 */
	public static final int[] widths =
	{ 18, 20, 22, 24, 26, 28, 30, 32 };

	/**
	 * 8 个值
	 */
	public static final int[] heights =
	{ 19, 21, 23, 25, 27, 29, 31, 33 };

	/**
	 * 7 个偏移值
	 */
	public static final int[] stepDistances =
	{ -12, -7, -3, 0, 3, 7, 12 };

	/**
	 * 2 个值
	 */
	public static final int[] hitOffsetX =
	{ -6, 4 };

	/**
	 * 2 个值
	 */
	public static final int[] renderOffsetX =
	{ 28, -3 };

	/**
	 * 表 A：8 个值
	 */
	public static final int[] frameMap =
	{ 0, 1, 1, 2, 2, 3, 3, 4 };

	/**
	 * 表 B：8 个值
	 */
	public static final int[] stateFrameCounts =
	{ 1, 5, 5, 1, 6, 6, 7, 7 };

	/**
	 * 分组矩阵：8 行 × 可变列长度
	 */
	public static final int[][] frameIndices =
	{
			{ 0 },
			{ 0, 1, 2, 3, 4 },
			{ 0, 1, 1, 1, 2 },
			{ 0 },
			{ 0, 1, 1, 2, 2, 2 },
			{ 0, 1, 2, 0, 1, 2 },
			{ 0, 0, 1, 1, 2, 2, 2 },
			{ 0, 0, 1, 1, 2, 2, 2 } };

	/**
	 * 7 个值
	 */
	public static final int[] rowWidths =
	{ 50, 44, 41, 55, 46, 55, 43 };

	/**
	 * 标志位：6 个
	 */
	public static final int[] frameDurations =
	{ 0, 0, 0, 0, 1, 0 };

	/**
	 * 弹跳振幅表，14 个位移值
	 */
	public static final int[] hitOffsetY =
	{ 0, -3, -4, -5, -5, -4, -3, 0, -2, -3, -2, 0, -1, 0 };
	/** 弹跳表最大帧索引 */
	public static final int hitLimit = hitOffsetY.length - 1;

	/**
	 * 14 个值
	 */
	public static final int[] hitFrames =
	{ 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * 2 行 × 15 个短整型
	 */
	public static final short[][] sequences =
	{
			{ 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
			{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 } };
	/** sequences 行宽（列数） */
	public static final int holdFrames = sequences[0].length;

	/**
	 * 2 行 × 3
	 */
	public static final int[][] ROW_PAIRS =
	{
			{ 0, 1, 1 },
			{ 1, 0, 0 } };
	/** ROW_PAIRS 宽度（列数） */
	public static final int ROW_PAIRS_WIDTH = ROW_PAIRS[0].length;

	/**
	 * 标志数组：5 元素
	 */
	public static final int[] pulseOffsets =
	{ 0, 0, 0, 1, 1 };

	/** pulseOffsets 长度 */
	public static final int pulseCount = pulseOffsets.length; // 5

	/**
	 * 波浪 X 偏移表：18 个值，最大值 +/-38
	 */
	public static final int[] WAVE_X =
	{ -38, -31, -23, -15, -8, -4, 0, 4, 8, 15, 23, 31, 38, 8, 4, 0, -4, -8 };

	/**
	 * 小波浪 Y 位移表：3 个值 (0, -2, 0)
	 */
	public static final int[] WAVE_SMALL =
	{ 0, -2, 0 };

	/**
	 * 步进表：10 个值
	 */
	public static final int[] dropFrames =
	{ 0, 1, 1, 1, 1, 1, 2, 2, 2, 2 };
	/** 步进表长度 */
	public static final int dropCycle = dropFrames.length;

	/**
	 * 13 项
	 */
	public static final int[] STEP_DIR =
	{ 0, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0 };
	/** STEP_DIR 长度 */
	public static final int STEP_DIR_LENGTH = STEP_DIR.length;

	/**
	 * 7 个值 (2, 1, 0, 1, 1, 0, 0)
	 */
	public static final int[] kindOffsets =
	{ 2, 1, 0, 1, 1, 0, 0 };

	/**
	 * 5 个值 (0, 2, 3, 1, 2)
	 */
	public static final int[] iconOffsetX =
	{ 0, 2, 3, 1, 2 };

	/**
	 * 5 个值 (-6, -6, -5, -6, -6)
	 */
	public static final int[] iconOffsetY =
	{ -6, -6, -5, -6, -6 };

	/**
	 * 飘动效果 Y 位移表：10 个值 (1, 1, 0, -1, -1, -1, -1, 0, 1, 1)
	 */
	public static final int[] driftTable =
	{ 1, 1, 0, -1, -1, -1, -1, 0, 1, 1 };
	/** 飘动效果表长度 */
	public static final int driftLength = driftTable.length;

	/**
	 * 道具弹出动画的 Y 偏移：12 个值 (0, -5, -7, -9, -9, -7, -5, 0, -1, -3, -1, 0)
	 */
	public static final int[] popOffsets =
	{ 0, -5, -7, -9, -9, -7, -5, 0, -1, -3, -1, 0 };

	/** popOffsets 长度，即弹出动画帧数 */
	public static final int popLength = popOffsets.length; // 12

	/**
	 * 各类道具所需分数：4 个值
	 */
	public static final int[] itemCosts =
	{ 10, 40, 30, 100 };

	/**
	 * 2 个值 (2, -3)
	 */
	public static final int[] offsetX =
	{ 2, -3 };

	/**
	 * 2 个值 (3, 2)
	 */
	public static final int[] offsetY =
	{ 3, 2 };

	/**
	 * 2 个值
	 */
	public static final int[] flapX =
	{ 68, 68 };

	/**
	 * 2 个值
	 */
	public static final int[] flapY =
	{ 31, 56 };

	/**
	 * 8 个值
	 */
	public static final int[] spawnDx =
	{ 20, 20, 35, 37, 46, 51, 55, 57 };

	/**
	 * 8 个值
	 */
	public static final int[] spawnDy =
	{ 17, 65, 66, 53, 62, 70, 62, 51 };

	/**
	 * 坐标偏移数组：48 个值
	 */
	public static final int[] bobOffsets =
	{ -9, -14, -17, -19, -22, -23, -25, -25, -26, -27, -28, -28, -28, -28,
			-29, -28, -28, -28, -28, -27, -26, -25, -24, -22, -21, -18, -15,
			-12, -7, 0, 4, 8, 11, 12, 13, 14, 14, 14, 13, 12, 11, 8, 5, 0,
			-1, -2, -1, 0 };

	/**
	 * 坐标偏移数组 B：48 个值
	 */
	public static final int[] bodyBob =
	{ 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 2, 2, 2, 1, 0, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -5, -8, -11, -12, -13, -14, -14, -14,
			-13, -12, -11, -8, -5, 0, 0, 0, 0, 0 };

	/** spawnDx 长度 (= 8) */
	public static final int laneCount = spawnDx.length; // 8

	/** bobOffsets 长度 */
	public static final int stateLength = bobOffsets.length; // 48

	/**
	 * 8 个值
	 */
	public static final int[] slideSteps =
	{ 2, 2, 2, 2, 2, 2, 2, 2 };

	/**
	 * 8 个值
	 */
	public static final int[] COUNTS_B =
	{ 2, 2, 2, 2, 1, 1, 1, 0 };

	/** slideSteps 长度 */
	public static final int slideLength = slideSteps.length;

	/**
	 * 6 个值
	 */
	public static final int[] attackFrames =
	{ 1, 1, 1, 0, 0, 0 };

	/** attackFrames 长度 */
	public static final int chargeCycle = attackFrames.length;

	/** 怪物空闲转身周期 */
	public static final int idleCycle = 10;

	/** 首领停顿的保持帧数 */
	public static final int blinkFrames = 5;

	/** 类型 1 敌人的蓄力周期 */
	public static final int riseCycle = 10;
}
