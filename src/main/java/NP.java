import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Game entry point. Creates the GameMain screen, runs it on a background
 * thread and handles pause/resume/destroy states.
 */
public class NP extends MIDlet {

    // User settings: 1 = enabled.
    public byte replics = 1;   // character replics
    public byte hints   = 1;   // hints
    public byte sound   = 1;   // sound

    public static NP np;
    public static GameMain main   = null;
    private static Thread gameThread;
    public static int midletState = 0; // 0 = not started, 1 = running, 2 = paused
    public static Display display;

    public NP() {
        np = this;
        display = Display.getDisplay(this);
        main = new GameMain();
        gameThread = new Thread(main);
    }

    public void startApp() {
        // Setting the canvas that is already current again makes the host hide it after this
        // method has shown it, and the game would then wait for good.
        if (display.getCurrent() != main)
            display.setCurrent(main);
        // Only the first start launches the game thread; after a pause the thread is still alive
        // and Thread.start cannot be called twice on it.
        if (midletState == 0)
            gameThread.start();
        midletState = 1;
        if (main != null)
            main.hidden = false;
    }

    public void pauseApp() {
        // The game thread keeps running while paused; the hidden flag on the screen is the only
        // signal it gets.
        midletState = 2;
        if (main != null)
            main.hidden = true;
    }

    public void destroyApp(boolean unconditional) {
        gameThread = null;
        main = null;
        display = null;
        midletState = 0;
        notifyDestroyed();
    }
}
