import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that builds its own key state from keyPressed and keyReleased, and reports a fixed
 * 176x204 drawing area.
 */
public class GameScreen extends GameCanvas {
    public boolean hidden = false;

    /**
     * Used to store the graphics object.
     */
    public Graphics graphics;

    /**
     * Variable used to provide simple key constant access
     */
    public boolean starPressed;

    /**
     * Variable used to provide simple key constant access
     */
    public boolean softLeftHeld, softRightHeld, selectHeld, altHeld, key1Held, key3Held;

    /**
     * Bit mask of the game keys currently held
     */
    public int keyStates = 0;

    /**
     * Used to keep track of the last key pressed
     */
    public int lastKey = 0;

    /**
     * A instance of the Random class, used to generate random numbers, simple PRNG
     */
    public Random random;

    /**
     * Device specific key codes
     */
    public int softLeftCode = -21;
    public int softRightCode = -22;
    public int selectCode = -23;
    public int altCode = -1234;
    public int leftCode = -2;
    public int rightCode = -5;
    public int upCode = -1;
    public int downCode = -6;
    public int fireCode = -20;

    /**
     * =============================================================================
     * Construtor Game Screen
     * <p/>
     * Create a new fullscreen game canvas seeded with a random number generator.
     * ============================================================================
     */
    public GameScreen() {
        // Passing false keeps key events on, so keyPressed and keyReleased are called; all key
        // state here comes from those callbacks.
        super(false);
        // Seeding with the clock gives a different sequence on each run.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * =============================================================================
     * Initialise Display
     * <p/>
     * Initialises the display of the game.
     * ============================================================================
     */
    public final void initDisplay() {
        setFullScreenMode(true);

        try {
            // Waits 500 ms after switching to full screen, before the graphics buffer is fetched.
            // An interruption is ignored and setup carries on.
            Thread.sleep(500);
        }
        catch (Throwable e) {
        }

        graphics = getGraphics();

        repaint();

        //create a clipping region the size of the main screen
        graphics.setClip(0, 0, 176, 204);
        repaint();
    }

    public int getKeyStates() {
        return keyStates;
    }

    public void keyPressed(int keyCode) {
        lastKey = keyCode;

        // Each press overwrites every flag below, so only the most recent key counts as held.
        // Pressing a second key while one is down clears the first key's flag.
        starPressed = (keyCode == '*');

        // device specific key codes
        softLeftHeld = (keyCode == softLeftCode);
        softRightHeld = (keyCode == softRightCode);
        selectHeld = (keyCode == selectCode);
        altHeld = (keyCode == altCode);
        key1Held = (keyCode == Canvas.KEY_NUM1);
        key3Held = (keyCode == Canvas.KEY_NUM3);

        try {
            // Direction bits build up across presses and stay set until any key is released.
            if (keyCode == leftCode) keyStates |= GameCanvas.LEFT_PRESSED;
            if (keyCode == rightCode) keyStates |= GameCanvas.RIGHT_PRESSED;
            if (keyCode == upCode) keyStates |= UP_PRESSED;
            if (keyCode == downCode) keyStates |= DOWN_PRESSED;
            if (keyCode == fireCode) keyStates |= FIRE_PRESSED;
        }
        catch (Exception e) {
        }

        // The number keys 4, 6, 2, 8 and 5 set the same bits as the directions and fire.
        if (keyCode == Canvas.KEY_NUM4) keyStates |= LEFT_PRESSED;
        if (keyCode == Canvas.KEY_NUM6) keyStates |= RIGHT_PRESSED;
        if (keyCode == Canvas.KEY_NUM2) keyStates |= UP_PRESSED;
        if (keyCode == Canvas.KEY_NUM8) keyStates |= DOWN_PRESSED;
        if (keyCode == Canvas.KEY_NUM5) keyStates |= FIRE_PRESSED;
    }

    public void keyReleased(int keyCode) {
        // Any single release clears every flag and the whole mask, even while other keys are still
        // down.
        starPressed = false;
        softLeftHeld = false;
        softRightHeld = false;
        selectHeld = false;
        altHeld = false;
        key1Held = false;
        key3Held = false;

        keyStates = 0;
    }

    /**
     * =============================================================================
     * Get Width
     * <p/>
     * Returns the fixed canvas width.
     * ============================================================================
     */
    public int getWidth() {
        // Drawing code elsewhere uses 176 and 204 directly, so these sizes must change together
        // with it.
        return 176;
    }

    /**
     * =============================================================================
     * Get Height
     * <p/>
     * Returns the fixed canvas height.
     * ============================================================================
     */
    public int getHeight() {
        return 204;
    }

    /**
     * =============================================================================
     * Show Notify
     * <p/>
     * Marks the canvas as visible again.
     * ============================================================================
     */
    public void showNotify() {
        hidden = false;
    }

    /**
     * =============================================================================
     * Hide Notify
     * <p/>
     * Marks the canvas as hidden.
     * ============================================================================
     */
    public void hideNotify() {
        hidden = true;
    }

    /**
     * Polls every 10 ms until some key is held (pressed true) or none is (pressed false). It never
     * returns if that state is not reached. Star, 1 and 3 do not count as held.
     */
    public final void waitKeyState(boolean pressed) {
        int keys = 0;

        boolean exit = false;
        do {
            keys = getKeyStates();

            // The soft keys, select and alt set no mask bit, so they are counted here separately.
            if (softLeftHeld || softRightHeld || selectHeld || altHeld) keys = 1;

            try {
                Thread.sleep(10);
            }
            catch (Throwable e) {
            }

            if ((pressed && keys != 0) || (!pressed && keys == 0)) {
                exit = true;
            }
        } while (!exit);
    }

    public static void pause() {
        try {
            Thread.sleep(10);
        }
        catch (Throwable e) {
        }
    }

    public static Image loadImage(String imageName) {
        Image img = null;

        try {
            img = Image.createImage(imageName);
        }
        catch (Throwable e) {
            // Any load failure yields a blank 1x1 image, so callers get an image rather than null.
            img = Image.createImage(1, 1);
        }

        System.gc();
        return img;
    }

    public final int randomInt(int range) {
        // Returns a value from 0 to |range|-1, and 0 when range is 0. For example, nextInt() = -7
        // with range 5 gives -7 % 5 = -2, which is returned as 2.
        int value = range != 0 ? random.nextInt() % range : 0;

        if (value < 0) return -value;
        else return value;
    }
}
