/*
 * Covers a level exit, a lost life and game over on one game started without hints. Methods run in
 * name order, so the second test plays on map 1, which the first test reaches. The lives screen
 * and the game-over screen are both recognised by two black sample pixels.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12 and 13: a level exit saves and loads the next map; losing all icons costs a life, then the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void boot() {
        Phone.start("memory");
        Phone.newGame(false);
    }

    static boolean blackScreen() {
        return Phone.pixel(2, 2) == 0 && Phone.pixel(170, 100) == 0;
    }

    @Test
    public void job12LevelExitShowsStageClearSavesAndLoadsTheNextMap() throws Exception {
        Hotspot exit = Phone.find(Hotspot.class);
        // Moves the player onto the first hotspot's x until the stage-clear mode 1 appears.
        Phone.moveTo(exit.xs[0], "stage clear", () -> GameWorld.mode == 1);
        Phone.waitFor("map 1", 8000, () -> GameWorld.stage == 1 && GameWorld.mapLoaded && GameWorld.mode == 0);
        assertEquals(1, GameMain.level);
        assertEquals(1, Phone.savedLevel());
    }

    @Test
    public void job13EmptyIconsCostALifeAndNoLivesEndTheGame() throws Exception {
        Trap trap = Phone.find(Trap.class);
        // With no life icons left, one trap hit costs a life: lives go from 3 to 2.
        GameWorld.livesLeft = 0;
        Phone.moveTo(trap.xs[0] + 1, "the trap", () -> trap.hits[0] > 0);
        Phone.waitFor("the lives screen", 15000, LevelTest::blackScreen);
        assertEquals(2, GameWorld.lives);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", 2000, () -> !blackScreen());
        // After the lives screen closes, the icons are back at 3.
        assertEquals(3, GameWorld.livesLeft);

        Effect fire = Phone.find(Effect.class);
        // One life and no icons make the fire hit end the game with mode 3.
        GameWorld.lives = 1;
        GameWorld.livesLeft = 0;
        Phone.moveTo(fire.xs[0] + 5, "the fire", () -> GameWorld.lives == 0);
        Phone.waitFor("game over", 8000, () -> GameWorld.mode == 3 && blackScreen());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", 5000, Phone::inMainMenu);
        assertFalse(GameMain.hasSave);
        assertEquals(0, Phone.savedLevel());
    }
}
