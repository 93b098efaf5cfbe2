import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts NP in MicroEmulator headless, as the README's run command does (same device and JAD),
 * with the MIDlet classes on the system class loader so the tests read the game's own state, and
 * presses keys through the emulator's key path.
 */
final class Phone {
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20;

    /** Starts the MIDlet and waits for the main menu. rms is "memory" or "file". */
    static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--device", "device/np.xml", "--appclassloader", "system",
            "NP", "--propertiesjad", "target/NP.jad"});
        waitFor("the main menu", 20000, Phone::inMainMenu);
    }

    /** True while the main menu's loop is ticking its frame timer. */
    static boolean inMainMenu() {
        return MainMenu.menuItems != null && MainMenu.frameTimer != null
            && System.currentTimeMillis() - MainMenu.frameTimer.lastTime < 300;
    }

    /** Holds a key long enough for the game loops, which read the keys once a frame. */
    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, int millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(80);
    }

    /** Presses a key and tells whether the condition held at some moment while it was down. */
    static boolean pressSeeing(int key, BooleanSupplier condition) {
        boolean seen = false;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        for (int i = 0; i < 15; i++, sleep(10)) seen |= condition.getAsBoolean();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        for (int i = 0; i < 50; i++, sleep(10)) seen |= condition.getAsBoolean();
        return seen;
    }

    /** From the main menu: new game, answering the hints question, until map 0 is loaded. */
    static void newGame(boolean hints) {
        while (MainMenu.selected != 1) press(DOWN);
        press(FIRE);
        waitFor("the hints question", 10000, () -> GameWorld.frameTimer != null);
        sleep(300);
        press(hints ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("map 0", 10000, () -> GameWorld.mapLoaded && GameWorld.stage == 0 && GameWorld.mode == 0);
    }

    /** The record "NP.Params": three setting bytes, then bombs, level, lives, life icons (two) and score. */
    static java.io.DataInputStream saved() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("NP.Params", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
    }

    static int savedLevel() throws Exception {
        java.io.DataInputStream in = saved();
        in.skipBytes(7);
        return in.readInt();
    }

    /** Moves the running game's player to x until the condition holds; the game thread may overwrite one move. */
    static void moveTo(int x, String what, BooleanSupplier condition) {
        waitFor(what, 3000, () -> {
            Player.posX = x;
            sleep(70);
            return condition.getAsBoolean();
        });
    }

    /** The colour of a pixel of the game's screen. */
    static int pixel(int x, int y) {
        return screen()[x + y * 176] & 0xFFFFFF;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    /** The pixels of the game's screen buffer. */
    static int[] screen() {
        try {
            Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
            field.setAccessible(true);
            Image image = (Image) field.get(NP.main);
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            return pixels;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- world: the game's maps stepped with GameWorld.tick while the game thread waits in the menu ----

    /** Builds the game world beside the running menu; hints stay off so no text box blocks a tick. */
    static void world() {
        NP.np.hints = 0;
        new GameWorld();
    }

    static void load(int map) {
        GameWorld.loadMap(map);
        GameWorld.mode = 0;
        GameWorld.livesLeft = 3;
        GameWorld.score = 0;
    }

    static <T> T find(Class<T> type) {
        for (Entity entity : GameWorld.mapObjects) {
            if (type.isInstance(entity)) return type.cast(entity);
        }
        throw new AssertionError("no " + type.getName() + " on map " + GameWorld.stage);
    }

    /** Puts the player on the floor at x, facing right, with the camera on him. */
    static void stand(int x) {
        Player.posX = x;
        Player.posY = 131;
        Player.state = 0;
        Player.facing = 2;
        GameWorld.updateCamera();
        GameWorld.cameraX = GameWorld.targetX;
        GameWorld.cameraY = GameWorld.targetY;
    }

    static void ticks(int input, int count) {
        for (int i = 0; i < count; i++) GameWorld.tick(input);
    }

    /** Ticks until the condition holds. */
    static void tickUntil(String what, int input, int most, BooleanSupplier condition) {
        for (int i = 0; i < most && !condition.getAsBoolean(); i++) GameWorld.tick(input);
        if (!condition.getAsBoolean()) throw new AssertionError("no " + what + " after " + most + " ticks");
    }

    /** An attack facing right, played to its end. */
    static void attack() {
        GameWorld.tick(16);
        ticks(0, 7);
    }
}
