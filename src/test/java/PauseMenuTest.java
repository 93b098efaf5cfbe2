/*
 * Drives the pause menu through three rounds on one game started without hints. The first round
 * scrolls the info row and resumes. The second sets the score to 12, saves and quits, then reads
 * the stored record. The third starts a new game, declines the exit prompt and then confirms it.
 * slide waits for the selected row and for state 4 after every key press.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the pause menu resumes, shows its info text, saves and quits, and exits after a confirm. */
public class PauseMenuTest {
    static void openPauseMenu() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the pause menu", 3000, () -> GameScene.titleLayout != null && GameScene.state == 4);
    }

    static void slide(int key, int row) {
        Phone.press(key);
        Phone.waitFor("row " + row, 3000, () -> GameScene.selectedRow == row && GameScene.state == 4);
    }

    @Test
    public void pauseMenuResumesScrollsSavesAndExits() throws Exception {
        Phone.start("memory");
        Phone.newGame(false);
        openPauseMenu();
        slide(Phone.RIGHT, 1);
        // On row 1, DOWN must raise firstItem, so the info text scrolls.
        int first = GameScene.firstItem;
        Phone.press(Phone.DOWN);
        assertTrue("info scrolls", GameScene.firstItem > first);
        slide(Phone.LEFT, 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", 2000, () -> GameScene.titleLayout == null && GameWorld.mode == 0);

        // Score is set to a distinct value so that it can be found in the save.
        GameWorld.score = 12;
        openPauseMenu();
        slide(Phone.RIGHT, 1);
        slide(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", 5000, Phone::inMainMenu);
        assertTrue(GameMain.hasSave);
        java.io.DataInputStream saved = Phone.saved();
        // Record offsets: three setting bytes, bombs at 3, level at 7, twelve bytes of lives and
        // icons, then score at 19.
        saved.skipBytes(3);
        assertEquals("bombs", 3, saved.readInt());
        assertEquals("level", 0, saved.readInt());
        saved.skipBytes(12);
        assertEquals("score", 12, saved.readInt());

        Phone.newGame(false);
        openPauseMenu();
        // LEFT from row 0 wraps to row 3.
        slide(Phone.LEFT, 3);
        Phone.press(Phone.FIRE);
        // Right soft declines the confirm and leaves the menu running in state 4; left soft, after
        // a second FIRE, accepts.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, GameScene.state);
        assertFalse(GameMain.exitRequested);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", 5000, () -> NP.main == null);
        assertTrue(GameMain.exitRequested);
    }
}
