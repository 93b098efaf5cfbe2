/*
 * Runs the application. The constructor loads the shared resource archive and title images and
 * creates a FrameTimer. run loads saved settings and progress, then shows the main menu in a loop,
 * starts a GameWorld for menu choices 0 and 1, and ends on choice 5. Progress and the sound,
 * replics and hints settings persist in the NP.Params record store: saveParams writes them and
 * loadParams reads them back in the same field order. On exit, resources are released before the
 * final save and destroyApp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMain extends GameScreen implements Runnable {
    public static int level;
    public static int lastLevel;
    public static int lives;
    public static int health;
    public static int ammo;
    public static int bonus;
    /**
     * Set by loadParams when the stored level is above 0, and set true after a successful
     * saveParams.
     */
    public static boolean hasSave = false;
    public static boolean ready;
    public static ResourceArchive resources;
    public static Image titleImage;
    public static Image subtitleImage;
    public static Image iconImage;
    public static int halfIconWidth;
    public static int iconHeight;
    /**
     * Title animation step, kept within 0..18 by drawTitle.
     */
    public static byte animFrame;
    public static boolean exitRequested = false;
    public static boolean running = false;

    public GameMain() {
        hasSave = false;
        ready = true;
        resources = new ResourceArchive("objs");
        titleImage = resources.readImage(0);
        subtitleImage = resources.readImage(1);
        iconImage = resources.readImage(66);
        halfIconWidth = iconImage.getWidth() / 2;
        iconHeight = iconImage.getHeight();
        System.gc();
        new FrameTimer(20);
        System.gc();
    }

    public static final void resetSaveParams() {
    	System.err.println("resetSaveParams");
    	level = 0;
        lastLevel = 0;
        lives = 3;
        health = 3;
        ammo = 3;
        bonus = 3;
    }

    private static void releaseResources() {
    	resources.unload();
    	resources = null;
        titleImage = null;
        subtitleImage = null;
        iconImage = null;
    }

    public final void drawTitle() {
    	super.graphics.setClip(0, 0, 176, 204);
    	super.graphics.setColor(0);
		super.graphics.fillRect(0, 0, 176, 204);

		// Centres a block made of the title, a gap one subtitle tall, then the subtitle. For
		// example, a 100 px title and a 20 px subtitle give y = (204 - 140) / 2 = 32 and a
		// subtitle at 152.
		int y = (204 - titleImage.getHeight() - subtitleImage.getHeight() * 2) / 2;
    	final int frameWidth = titleImage.getWidth() / 4;
    	final int x = (176 - frameWidth) / 2;
		// The title image holds four frames side by side. The clip shows one quarter, and the
		// image is shifted left by animFrame / 5 frames, so animFrame 0..18 in steps of 2 shows
		// frames 0, 0, 0, 1, 1, 2, 2, 2, 3, 3.
		super.graphics.setClip(x, y, frameWidth, titleImage.getHeight());
		super.graphics.drawImage(titleImage, x - animFrame / 5 * frameWidth, y, 0);

		super.graphics.setClip(0, 0, 176, 204); 
		final int subTitleX = (176 - subtitleImage.getWidth()) / 2;
    	y += titleImage.getHeight() + subtitleImage.getHeight();
		super.graphics.drawImage(subtitleImage, subTitleX, y, 0);
		flushGraphics(); 

		animFrame = (byte)((animFrame + 2) % 20);
	}

	public static final void saveParams() {
    	RecordStore store = null;
        try {
            // Deleting the store first means the single addRecord below starts a fresh store, so
            // the record gets id 1, which is what loadParams reads. A missing store makes the
            // delete throw, which is ignored. If a later step fails, the old save is already gone
            // and hasSave keeps its previous value.
            RecordStore.deleteRecordStore("NP.Params");
        }
        catch (Exception e) {}
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream stream = new DataOutputStream(out);
            stream.writeByte(NP.np.sound);
            stream.writeByte(NP.np.replics);
            stream.writeByte(NP.np.hints);

            stream.writeInt(bonus);
            stream.writeInt(level);
            stream.writeInt(lives);
            stream.writeInt(health);
            stream.writeInt(ammo);
            stream.writeInt(lastLevel);
            stream.flush();

            store = RecordStore.openRecordStore("NP.Params", true);
            final byte[] record = out.toByteArray();
            store.addRecord(record, 0, record.length);
            hasSave = true;
        }
        catch (Exception e) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception e) {}
        }
    }

    private static void loadParams() {
    	RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("NP.Params", true);
            if (store.getNumRecords() > 0) {
                // Only record 1 is read. Fields must come in the exact order saveParams writes
                // them: three setting bytes, then bonus, level, lives, health, ammo and lastLevel.
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                NP.np.sound = in.readByte();
                NP.np.replics = in.readByte();
                NP.np.hints = in.readByte();

                bonus = in.readInt();
                level = in.readInt();
                lives = in.readInt();
                health = in.readInt();
                ammo = in.readInt();
                lastLevel = in.readInt();
            }
            else {
                resetSaveParams();
                NP.np.sound = 1;
                NP.np.replics = 1;
                NP.np.hints = 1;
            }
        }
        catch (Exception e) {
            // Any store or read failure, including a truncated record, resets progress and turns
            // all three settings to 1, the same as an empty store.
            resetSaveParams();
            NP.np.sound = 1;
            NP.np.replics = 1;
            NP.np.hints = 1;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception e2) {}
        }
        // A save counts as present only when the stored level is above 0, so a fresh or reset
        // profile reports none.
        hasSave = (level > 0);
    }

    public final void run() {
    	loadParams();
    	initDisplay();
        int menuChoice = 0;
        do {
            new MainMenu();
            menuChoice = MainMenu.runMainMenu();
            MainMenu.releaseAll();
            // Choice 5 ends the loop after this pass. Choices 0 and 1 are passed to runGame, and
            // any other value just shows the menu again.
            if (menuChoice == 5) {
                exitRequested = true;
            }
            if (menuChoice == 1 || menuChoice == 0) {
                new GameWorld();
                GameWorld.runGame(menuChoice);
                GameWorld.unload();
            }
        }
        while ( ! exitRequested );

        // Resources are released first, then saveParams records the current progress and settings
        // before the application is destroyed.
        releaseResources();
        saveParams();
        NP.np.destroyApp(false);

    }
}
