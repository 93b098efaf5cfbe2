/*
 * Plays the game from the cheat code to the ending. Methods run in name order, because the second
 * test fights the boss on the map the first test reaches. The first enters Config.cheatKeys, looks
 * for one fixed colour in a screen area, starts a game without hints, and walks maps 1, 50 and 2
 * with '*'. The second fires at the boss until it falls, then expects the stage-40 cutscene, the
 * main menu, and a cleared save.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15 and 14: the cheat code, '*' taking each exit to the boss, and the ending after the boss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
    @BeforeClass
    public static void boot() {
        Phone.start("memory");
    }

    static void takeExit(int next) {
        Phone.press('*');
        // Allows up to 8 s per map change.
        Phone.waitFor("map " + next, 8000, () -> GameWorld.stage == next && GameWorld.mapLoaded && GameWorld.mode == 0);
    }

    @Test
    public void cheatShowsAndStarTakesTheExitsJob15() {
        for (int key : Config.cheatKeys) Phone.press(key);
        assertTrue(GameMain.running);
        boolean lettersShown = false;
        // Scans a 56 by 19 pixel area, x 120..175 and y 185..203.
        for (int y = 185; y < 204; y++) {
            for (int x = 120; x < 176; x++) lettersShown |= Phone.pixel(x, y) == 16646398;
        }
        assertTrue("CHEAT", lettersShown);
        Phone.newGame(false);
        takeExit(1);
        takeExit(50);
        takeExit(2);
        assertEquals(1, GameWorld.boss.lives);
    }

    @Test
    public void endingPlaysAfterTheBossAndClearsTheSaveJob14() throws Exception {
        PlayerActor boss = GameWorld.boss;
        Phone.waitFor("the boss to fall", 20000, () -> {
            // Every poll places the player 20 px left of the boss anchor, boss.x + offsetX, facing
            // 2, and fires once.
            Player.posX = boss.x + boss.offsetX - 20;
            Player.facing = 2;
            Phone.press(Phone.FIRE);
            return boss.lives < 1;
        });
        Phone.waitFor("the ending", 10000, () -> GameWorld.cutscene && GameWorld.stage == 40);
        Phone.waitFor("the main menu", 90000, Phone::inMainMenu);
        assertEquals(29, Stage.phase);
        assertFalse(GameMain.hasSave);
        assertEquals(0, Phone.savedLevel());
    }
}
