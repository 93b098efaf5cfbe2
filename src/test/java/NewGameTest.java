/*
 * Plays one game from the main menu through key presses only. Methods run in name order, and each
 * test goes on from the state the one before left. The first test answers yes to hints and checks
 * the reset counters and the saved level. The second runs, jumps, attacks and throws a bomb, then
 * checks the idle prompt. The third walks right until a replic line and then a hint box appear.
 * The last pauses and resumes the MIDlet as the host would.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** Jobs 6, 8, 10 and 16 on one game started from the main menu, played through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void boot() {
        Phone.start("memory");
    }

    @Test
    public void job06NewGameAsksResetsSavesAndLoadsMapZero() throws Exception {
        // Answering yes keeps hints at 1, which the hint-box test needs later.
        Phone.newGame(true);
        assertEquals(1, NP.np.hints);
        assertEquals(0, GameWorld.score);
        assertEquals(3, GameWorld.lives);
        assertEquals(3, GameWorld.bombs);
        assertEquals(3, GameWorld.livesLeft);
        assertTrue("banner", GameWorld.msgTimer > -1);
        assertEquals(0, Phone.savedLevel());
    }

    @Test
    public void job08RunJumpAttackBombAndIdlePrompt() {
        int x = Player.posX;
        Phone.hold(Phone.LEFT, 300);
        // Holding LEFT for 300 ms must cover more than 12 px.
        assertTrue(Player.posX < x - 12);
        // A jump shows as posY above the floor line of 131, checked while UP is down and for about
        // 500 ms after.
        assertTrue(Phone.pressSeeing(Phone.UP, () -> Player.posY < 131));
        Phone.waitFor("landing", 2000, () -> Player.state == 0);
        assertTrue(Phone.pressSeeing(Phone.FIRE, () -> Player.state == 4));
        Phone.waitFor("the attack's end", 2000, () -> Player.state == 0);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the bomb", 2000, () -> Player.bulletState > 0);
        // Bomb throw takes bombs from 3 to 2.
        assertEquals(2, GameWorld.bombs);
        assertEquals(0x285a28, Phone.pixel(2, 190));
        // After 3.5 s without input, the pixel at (2, 190) must switch to the idle prompt's
        // colour.
        Phone.sleep(3500);
        assertEquals("idle prompt", 0x404040, Phone.pixel(2, 190));
    }

    @Test
    public void job10ReplicQueuesAndHintOpensItsBox() {
        // Walks right in 100 ms steps until a replic is queued, then until the hint box pauses
        // drawing.
        Phone.waitFor("the replic", 5000, () -> {
            Phone.hold(Phone.RIGHT, 100);
            return GameWorld.replicLines != null;
        });
        Phone.waitFor("the hint box", 5000, () -> {
            Phone.hold(Phone.RIGHT, 100);
            return GameWorld.drawPaused;
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("the box to close", 2000, () -> !GameWorld.drawPaused);
    }

    @Test
    public void job16HostPauseHidesTheGameAndOpensThePauseMenu() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the pause menu scene", 2000, () -> GameScene.titleLayout != null);
        assertTrue(NP.main.hidden);
        // State is sampled 200 ms into the pause; an unchanged value 300 ms later shows that the
        // menu is not stepping while hidden.
        Phone.sleep(200);
        int stepsWhileHidden = GameScene.state;
        Phone.sleep(300);
        assertEquals("the menu waits while hidden", stepsWhileHidden, GameScene.state);
        MIDletBridge.getMIDletAccess().startApp();
        // State 4 is the menu's running state, reached only after startApp.
        Phone.waitFor("the menu to run", 3000, () -> GameScene.state == 4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the game", 2000, () -> GameScene.titleLayout == null && GameWorld.mode == 0);
    }
}
