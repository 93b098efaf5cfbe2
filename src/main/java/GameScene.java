import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Menu scene kept in static fields. A row slides in, arrows slide in beside it, and left or right
 * slides the arrows and the row out before the next row slides in.
 */
public final class GameScene
{
    // menu states
    private static final int STATE_HIDING_ARROWS = 0;
    /**
     * Order of a row change: HIDING_ARROWS, ROW_OUT, ROW_IN, SHOWING_ARROWS, RUNNING.
     */
    private static final int STATE_ROW_OUT = 1;
    private static final int STATE_ROW_IN = 2;
    private static final int STATE_SHOWING_ARROWS = 3;
    private static final int STATE_RUNNING = 4;

    // key input codes passed to updateState
    private static final int INPUT_RIGHT = 1;
    /**
     * Only one input code is passed per frame, and updateState compares with ==, so codes are
     * never combined.
     */
    private static final int INPUT_LEFT = 2;
    private static final int INPUT_DOWN = 4;
    private static final int INPUT_UP = 8;
    private static final int INPUT_FIRE = 16;

    /**
     * Used to store a reference to the game world.
     *
     * @see GameWorld
     */
    public static GameWorld world;

    /**
     * Used to store a reference to the midlet canvas.
     *
     * @see GameMain
     */
    public static GameMain canvas;

    /**
     * Used to store a reference to the canvas graphics object.
     */
    public static Graphics graphics;

    /**
     * Used to store a reference to arrow image.
     */
    public static Image arrowImage;
    /**
     * Used to store a reference to object image.
     */
    public static Image objectImage;

    /**
     * Used to store half of the arrow image width.
     */
    public static int arrowHalfWidth;

    /**
     * Used to store a reference to the arrows height.
     */
    public static int arrowHeight;

    /**
     * Used to store a reference to the objects width.
     */
    public static int objectWidth;

    /**
     * Used to store half of the object image height.
     */
    public static int objectHalfHeight;

    /**
     * Used to store a reference to the font used in the menu.
     */
    public static ImageFont font;

    /**
     * Used to store a reference to all the menu text
     */
    public static KeyedArrayTable menuData;

    /**
     * Used to store arrow x position, first and second
     */
    public static int[] arrowPositions;

    /**
     * Y positions of the up and down list icons shown while rows are scrolled.
     */
    public static int[] arrowYs;

    /**
     * Used to store x position for title
     */
    public static int titleX;

    /**
     * Used to store x position for main menu rows
     */
    public static int rowX;

    /**
     * Stores which menu row is current active
     */
    public static int selectedRow;

    /**
     * Stores location that each respective menu row would be at if centered
     */
    public static int rowBaseX;

    /**
     * Stores the number of steps left for the current state
     */
    public static int stepCount;

    // スクロール中
    public static int visibleItems;
    public static int itemCount;
    public static int firstItem;
    public static int listTop;

    public static int[] listX;
    public static int[] titleLayout;
    public static int[][] cursors;
    public static int[][] rowLayouts;
    public static int[][] listItems;
    public static int[][] questionLines;
    public static int[] headerLayout;
    public static int[] footerLayout;

    /**
     * Stores an integer that is used to cycle through menu states
     */
    public static int state;

    /**
     * Stored an integer to cycle between scroll rates of scrollSteps
     *
     * @see Config
     */
    public static int leftOffsetIndex;

    public static int rightOffsetIndex;

    public static int footerX; //  右下の表示位置
    public static byte scrollDelta;

    /**
     * Number of frames during which key input is ignored
     */
    public static int keyDelay;

    /**
     * =============================================================================
     * GameScene Constructor
     * <p/>
     * Initialize required values
     * ============================================================================
     */
    public GameScene()
    {
        world = GameWorld.instance;
        canvas = GameWorld.canvas;
        graphics = canvas.graphics;
        // Stays true until release() resets it.
        GameWorld.drawPaused = true;

        arrowImage = GameMain.resources.readImage(65);
        objectImage = GameScreen.loadImage("/extobj.004");

        // The arrow image holds the left arrow in its left half and the right arrow in its right
        // half. Each is drawn with a half-width clip.
        arrowHalfWidth = arrowImage.getWidth() / 2;
        arrowHeight = arrowImage.getHeight();

        // The decoration image holds two pieces, one above the other. The top half is drawn at y
        // 30 and the bottom half ends at y 165.
        objectWidth = objectImage.getWidth();
        objectHalfHeight = objectImage.getHeight() / 2;

//        テキスト処理
        font = new ImageFont(GameMain.resources, 8, 7);
        menuData = new KeyedArrayTable(GameMain.resources, 67, null);

        titleLayout = font.mapToIndices(menuData.get(1));

        cursors = new int[2][];
        cursors[0] = font.mapToIndices(menuData.get(2));
        cursors[1] = font.mapToIndices(menuData.get(3));

        questionLines = new int[1][];
        questionLines[0] = font.mapToIndices(menuData.get(20));

        footerLayout = font.mapToIndices(menuData.get(31));
        headerLayout = font.mapToIndices(menuData.get(32));

        // Centers the title on the 176-pixel width; a 100-pixel title gives x 38.
        titleX = (176 - font.measureWidth(titleLayout)) / 2;

        rowLayouts = new int[4][];
        rowLayouts[0] = font.mapToIndices(menuData.get(10));
        rowLayouts[1] = font.mapToIndices(menuData.get(12));
        rowLayouts[2] = font.mapToIndices(menuData.get(13));
        rowLayouts[3] = font.mapToIndices(menuData.get(14));

        // Lines are wrapped to 172 pixels, leaving room at the right edge for the scroll icons at
        // x 171.
        listItems = font.wrapLines(menuData.get(120), 172);

        // All text lookups must happen before this point, because the table is emptied here.
        menuData.clear();
        menuData = null;

        arrowPositions = new int[2];
        arrowYs = new int[2];

//        メインスクロール設定
        state = STATE_ROW_IN;
        selectedRow = 0;
        scrollDelta = 25; // scroll step in pixels
        rowBaseX = (176 - font.measureWidth(rowLayouts[selectedRow])) / 2;
        // Enough 25-pixel steps for the row's right edge to start left of 0. For a width of 60:
        // rowBaseX 58, 1 + 118/25 = 5 steps, start x 58 - 125 = -67, and -67 + 60 < 0.
        stepCount = 1 + (rowBaseX + font.measureWidth(rowLayouts[selectedRow])) / scrollDelta;
        rowX = rowBaseX - (stepCount * scrollDelta);

//        info表示フェーズ
        visibleItems = 118 / font.charHeight;
        itemCount = listItems.length;
        listX = new int[itemCount];
        for (int i = 0; i < itemCount; i++)
        {
            listX[i] = (176 - font.measureWidth(listItems[i])) / 2;
        }
        listTop = 45;

        if (itemCount < visibleItems)
        {
            visibleItems = itemCount;
            // A short list is centered in the band. With 5 rows of height 8: 45 + (118 - 40)/2 =
            // 84.
            listTop = 45 + ((118 - (itemCount * font.charHeight)) / 2);
        }
        arrowYs[0] = 45;
        // The down icon sits with its bottom edge on the band's bottom at 163.
        arrowYs[1] = 163 - GameMain.iconHeight;

    }

    /**
     * Release all memory associated with this scene
     */
    public static void release() {
        // Must follow the constructor, since font is used here.
        GameWorld.drawPaused = false;
        font.clear();
        font = null;

        arrowImage = null;
        arrowPositions = null;
        arrowYs = null;

        listX = null;
        titleLayout = null;
        cursors = null;
        rowLayouts = null;
        listItems = null;
        questionLines = null;
        headerLayout = null;
        footerLayout = null;

        //invoke garbage collector to clean up everything we just freed up
        System.gc();
    }

    // advances the menu state by one frame, returns the chosen row or -1
    private static int updateState(int keyStates) {
        // Returns 0, 2 or 3 for a chosen row, and -1 while the menu continues.
        if (state == STATE_RUNNING)
        {
            // -------------------------------
            // step 5 シーンメイン処理
            // -------------------------------
            if (keyStates == INPUT_LEFT)  // 左
            {
                // メニュー項目を切り替え
                scrollDelta = 25;
                // A positive delta moves the row right and selects the previous row. Right uses a
                // negative delta and selects the next row.
                state = STATE_HIDING_ARROWS;
                // Steps needed for the left arrow to leave the screen at 25 per step. For x 40: 2
                // + 1 = 3 steps, ending at 40 - 75 = -35.
                stepCount = 2 + (arrowPositions[0] / 25);
            }
            else if (keyStates == INPUT_RIGHT)  // 右
            {
                // メニュー項目を切り替え
                scrollDelta = -25;
                state = STATE_HIDING_ARROWS;
                stepCount = 2 + (arrowPositions[0] / 25);
            }
            else if (keyStates == INPUT_UP)  // 上
            {
                // 情報をスクロール
                if (selectedRow == 1)
                {
                    // Scrolling applies only on row 1 and keeps firstItem within
                    // 0..itemCount-visibleItems.
                    if (firstItem > 0)  firstItem--;
                }
            }
            else if (keyStates == INPUT_DOWN)  // 下
            {
                // 情報をスクロール
                if (selectedRow == 1)
                {
                    if (firstItem + visibleItems < itemCount)
                        firstItem++;
                }
            }
            else if (keyStates == INPUT_FIRE)  // 選択
            {
                // 決定処理
                if (selectedRow == 0)
                {
                    return 0;
                }
                else if (selectedRow == 2)
                {
                    return 2;
                }
                else if (selectedRow == 3)
                {
                    // Row 3 returns only when MainMenu.showChoice returns true; otherwise the menu
                    // keeps running. Fire on row 1 does nothing.
                    if (MainMenu.showChoice(font, questionLines, footerLayout, headerLayout))   return 3;
                }
            }

            // -------------------------------
            // 矢印のアニメーション
            // -------------------------------
            leftOffsetIndex++;
            // Both indices wrap at the table length. The arrows return to their start after a full
            // cycle only if the Config.scrollSteps values sum to zero.
            if (leftOffsetIndex > (Config.scrollSteps.length - 1))
                leftOffsetIndex = 0;

            arrowPositions[0] += Config.scrollSteps[leftOffsetIndex];
            arrowPositions[1] -= Config.scrollSteps[leftOffsetIndex];

            rightOffsetIndex++;
            if (rightOffsetIndex > (Config.scrollSteps.length - 1))
                rightOffsetIndex = 0;

            arrowYs[0] -= Config.scrollSteps[rightOffsetIndex];
            arrowYs[1] += Config.scrollSteps[rightOffsetIndex];
        }
        else if (state == STATE_SHOWING_ARROWS)
        {
            // -------------------------------
            // step 4 矢印移動処理
            // -------------------------------

            arrowPositions[0] += 25;
            // This reverses the offsets applied when ROW_IN finished, bringing the arrows back
            // beside the row.
            arrowPositions[1] -= 25;

            stepCount--;
            if (stepCount < 1)
            {
                state = STATE_RUNNING;
                leftOffsetIndex = 0;
            }
        }
        else if (state == STATE_ROW_IN)
        {
            // -------------------------------
            // step 3 メニューアイテムスクロール後処理
            // -------------------------------

            rowX += scrollDelta;
            stepCount--;

            if (stepCount < 1)
            {
                // 矢印表示アニメーションのための処理情報をセット
                state = STATE_SHOWING_ARROWS;
                // Snaps to the centered position so the last step's overshoot does not remain.
                rowX = rowBaseX;
                // Left arrow 2 pixels left of the text. 176 - rowX is the text's right edge
                // because the row is centered. Example: rowBaseX 58 and half width 8 give 48 and
                // 120.
                arrowPositions[0] = (rowX - 2) - arrowHalfWidth;
                arrowPositions[1] = (176 - rowX) + 2;

                // Places the arrows off-screen by whole steps. For 48: 2 steps, start at -2 and
                // 170, then back to 48 and 120.
                stepCount = 1 + (arrowPositions[0] / 25);
                arrowPositions[0] -= (25 * stepCount);
                arrowPositions[1] += (25 * stepCount);
            }
        }
        else if (state == STATE_ROW_OUT)
        {
            // -------------------------------
            // step 2 メニューアイテムスクロール処理
            // -------------------------------

            rowX += scrollDelta;
            stepCount--;

            if (stepCount < 1)
            {
                state = STATE_ROW_IN;

                // The new row wraps within 0..3.
                if (scrollDelta < 0)
                {
                    selectedRow++;
                    if (selectedRow > 3) selectedRow = 0;
                }
                else if (scrollDelta > 0)
                {
                    selectedRow--;
                    if (selectedRow < 0) selectedRow = 3;
                }

                // The new row starts off the side it enters from: past the right edge when moving
                // left, and past the left edge when moving right.
                rowBaseX = (176 - font.measureWidth(rowLayouts[selectedRow])) / 2;
                stepCount = 1 + (rowBaseX + font.measureWidth(rowLayouts[selectedRow])) / 25;

                //テキストがベースポジションより右にある場合テキストを左にずらす
                //テキストがベースポジションより左側にある場合テキストを右にずらす
                if (scrollDelta < 0) rowX = rowBaseX + (25 * stepCount);
                else if (scrollDelta > 0) rowX = rowBaseX - (25 * stepCount);
            }
        }
        else if (state == STATE_HIDING_ARROWS)
        {
            // -------------------------------
            // step 1 矢印非表示処理
            // -------------------------------

            arrowPositions[0] -= 25;
            arrowPositions[1] += 25;

            stepCount--;

            if (stepCount < 1)
            {
                state = STATE_ROW_OUT;
                // Steps are counted from the text's right edge, so the row fully leaves before the
                // next one is set up.
                stepCount = 2 + (rowX + font.measureWidth(rowLayouts[selectedRow])) / 25;
            }
        }
        return -1;
    }

    public static int runMenu() {
        //pauses if the midlet is paused
        while (canvas.hidden)
        {
            // Waits in 100 ms polls while the canvas is hidden.
            try {
                Thread.sleep(100);
            }
            catch (Exception ignored) {
            }
        }
        // wait until all keys are released
        canvas.waitKeyState(false);

        int retResult = -1;
        FrameTimer timer = new FrameTimer(20);

        //reset the variables
        selectedRow = 0;
        keyDelay = 0;

        //continue looping until the midlet exits, or the user elects to leave the game
        while (retResult == -1) {
            //invoke the running of a single frame
            timer.tick();
            // ---------------
            //  キー取得
            // ---------------
            int keyStates = 0;

            //ignore keys while the key delay counts down
            if (keyDelay > 0) {
                // Input is ignored for one frame per count.
                keyDelay--;
            }
            else {
                //fetch the current state of the keys
                int k = canvas.getKeyStates();

                // Fixed priority: up, down, left, right, then fire or soft left, then soft right.
                // Only one input is taken per frame.
                if ((k & GameCanvas.UP_PRESSED) != 0) {
                    keyStates = INPUT_UP;
                }
                else if ((k & GameCanvas.DOWN_PRESSED) != 0) {
                    keyStates = INPUT_DOWN;
                }
                else if ((k & GameCanvas.LEFT_PRESSED) != 0) {
                    keyStates = INPUT_LEFT;
                }
                else if ((k & GameCanvas.RIGHT_PRESSED) != 0) {
                    keyStates = INPUT_RIGHT;
                }
                else if (((k & GameCanvas.FIRE_PRESSED) != 0) || canvas.softLeftHeld) {
                    // ソフトキー左 もしくは 5(決定)
                    keyStates = INPUT_FIRE;
                }
                else if (canvas.softRightHeld) {
                    // soft right key leaves the menu with result 0
                    retResult = 0;
                }
            }

            // ---------------
            // キー処理と描画
            // ---------------
            if (retResult == -1) {
                // Skipped after soft right, so that exit returns 0 without a state update.
                retResult = updateState(keyStates);
            }

            // Drawing happens only when isLagging() returns true, while the state advances every
            // frame.
            if (timer.isLagging())
            {
                // -------------------------
                // 描画部の処理
                // グラフィック描画領域のクリア
                // -------------------------

                if (selectedRow != 1) {
                    // The world is drawn behind the menu with black bands over 0..35 and 169..204.
                    // Row 1 instead gets a fully black screen for its text list.
                    GameWorld.render();
                    // The clip is reset first because the draws later in the frame narrow it.
                    graphics.setClip(0, 0, 176, 204);
                    graphics.setColor(0x0);
                    graphics.fillRect(0, 0, 176, 35);
                    graphics.fillRect(0, 169, 176, 35);
                }
                else {
                    // plain black background
                    graphics.setClip(0, 0, 176, 204);
                    graphics.setColor(0x0);

                    graphics.fillRect(0 ,0 ,176 ,204);
                }

                // 飾り
                graphics.setClip(0, 30, objectWidth, objectHalfHeight);
                graphics.drawImage(objectImage, 0, 30, 0);
                graphics.setClip(0, 165, objectWidth, objectHalfHeight);
                graphics.drawImage(objectImage, 0, 165 - objectHalfHeight, 0);

                // title
                font.drawString(graphics, titleX, 14, 0, titleLayout);

                // current menu row
                font.drawString(graphics, rowX, 183, 0, rowLayouts[selectedRow]);

                if ((state == STATE_SHOWING_ARROWS) || (state == STATE_HIDING_ARROWS) || (state == STATE_RUNNING)) {
                    // 矢印
                    graphics.setClip(arrowPositions[0], 184, arrowHalfWidth, arrowHeight);
                    graphics.drawImage(arrowImage, arrowPositions[0], 184, 0);
                    graphics.setClip(arrowPositions[1], 184, arrowHalfWidth, arrowHeight);
                    // Shifted by half a width so the right half of the image falls inside the clip
                    // at arrowPositions[1].
                    graphics.drawImage(arrowImage, arrowPositions[1] - arrowHalfWidth, 184, 0);
                }
                if ((state == STATE_RUNNING) && (selectedRow == 1)) {
                    int top = listTop;
                    // Indices stay in range because firstItem + visibleItems never exceeds
                    // itemCount.
                    for (int i = 0; i < visibleItems; i++) {
                        font.drawString(graphics, listX[firstItem + i], top, 0, listItems[firstItem + i]);
                        top += font.charHeight;
                    }

                    if (firstItem > 0) {
                        graphics.setClip(171, arrowYs[0], GameMain.halfIconWidth, GameMain.iconHeight);
                        graphics.drawImage(GameMain.iconImage, 171, arrowYs[0], 0);
                    }
                    if (firstItem + visibleItems < itemCount) {
                        graphics.setClip(171, arrowYs[1], GameMain.halfIconWidth, GameMain.iconHeight);
                        // The up and down icons are the two halves of one image, and both show at
                        // x 171.
                        graphics.drawImage(GameMain.iconImage, 171 - GameMain.halfIconWidth, arrowYs[1], 0);
                    }
                }

                // Rows 0, 2 and 3 show cursors[0], and row 1 shows none; cursors[1] is not chosen
                // here.
                int cursor = -1;
                if (selectedRow == 0) {
                    cursor = 0;
                }
                else if (selectedRow == 1) {
                    cursor = -1;
                }
                else if (selectedRow == 2) {
                    cursor = 0;
                }
                else if (selectedRow == 3) {
                    cursor = 0;
                }

                // Right-aligned 2 pixels from the edge, on the same baseline as the left cursor.
                footerX = 174 - font.measureWidth(rowLayouts[0]);
                // 画面右下
                font.drawString(graphics, footerX, 204 - font.charHeight - 2, 0, rowLayouts[0]);

                if (cursor > -1) {
                    // 画面左下
                    font.drawString(graphics, 2, 204 - font.charHeight - 2, 0, cursors[cursor]);
                }

                //flush graphics
                canvas.flushGraphics();
            }

            //wait for next frame
            timer.waitForFrame();

            //pauses if the midlet is paused
            if (canvas.hidden)
                do GameScreen.pause(); while (canvas.hidden);
        }

        //wait for all keys to be released
        canvas.waitKeyState(false);

        //return selection
        return retResult;
    }
}
