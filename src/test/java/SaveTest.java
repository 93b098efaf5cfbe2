/*
 * Runs three tests in name order, and each one depends on the one before it. The first test plays
 * to map 1, sets the score, bombs and lives, and saves through the pause menu. It then lets the
 * MIDlet end and starts it again. The second and third tests act on the main menu and on the save
 * that this restart left behind. All shared state lives in static fields of GameWorld, GameMain
 * and MainMenu, so each test begins where the previous one stopped.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17, 6 and 7 on the file record store: a save survives a restart, new game asks over it, continue loads it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void boot() {
        // Clears this folder before the first start, so no save from an earlier run is read.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.start("file");
    }

    /**
     * Deletes depth first, because a folder must be empty before File.delete can remove it;
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @Test
    public void a_savedGameSurvivesARestartJob17() {
        Phone.newGame(false);
        Phone.moveTo(Phone.find(Hotspot.class).xs[0], "the exit", () -> GameWorld.mode == 1);
        Phone.waitFor("map 1", 8000, () -> GameWorld.stage == 1 && GameWorld.mapLoaded && GameWorld.mode == 0);
        GameWorld.score = 42;
        GameWorld.bombs = 4;
        GameWorld.livesLeft = 2;
        PauseMenuTest.openPauseMenu();
        PauseMenuTest.slide(Phone.LEFT, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        // A null NP.main is taken as the sign that the MIDlet has ended.
        Phone.waitFor("the MIDlet to end", 5000, () -> NP.main == null);

        // A new start loads the MIDlet's classes afresh; here they stay loaded, so forget what the run left.
        GameMain.exitRequested = false;
        GameMain.level = 0;
        GameMain.hasSave = false;
        Phone.start("file");
        // After the restart, level 1 must have been read back from the file, and the cursor must
        // be on the first item.
        assertEquals(1, GameMain.level);
        assertEquals(0, MainMenu.firstItem);
        assertEquals(0, MainMenu.selected);
    }

    @Test
    public void b_newGameAsksBeforeOverwritingAndNoCancelsJob6() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // A non-null frame timer marks the overwrite question as shown; the short sleep comes
        // before SOFT_RIGHT answers no.
        Phone.waitFor("the overwrite question", 10000, () -> GameWorld.frameTimer != null);
        Phone.sleep(300);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", 5000, Phone::inMainMenu);
        // Refusing must leave the saved level at 1 and return the cursor to the top.
        assertEquals(1, Phone.savedLevel());
        assertEquals(0, MainMenu.selected);
    }

    @Test
    public void c_continueLoadsTheSavedLevelScoreLivesAndBombsJob7() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("map 1", 10000, () -> GameWorld.stage == 1 && GameWorld.mapLoaded && GameWorld.mode == 0);
        assertEquals(42, GameWorld.score);
        assertEquals(4, GameWorld.bombs);
        // lives stays at 3 while livesLeft takes the saved 2, so the two counters are restored
        // separately.
        assertEquals(3, GameWorld.lives);
        assertEquals(2, GameWorld.livesLeft);
    }
}
