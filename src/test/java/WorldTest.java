/*
 * Checks each world object class through the tick loop. Every test reloads a map with Phone.load,
 * places the player with Phone.stand and advances GameWorld.tick with an input value. It then
 * reads static fields of Player and GameWorld, or the arrays of the object that Phone.find
 * returns. The class-level boot starts the game once and enters the world, so state carries from
 * test to test. Lives start at 3, which is why a single hit leaves livesLeft at 2.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9 and the play rules of job 8: each world object reacts as its class codes it. */
public class WorldTest {
    @BeforeClass
    public static void boot() {
        Phone.start("memory");
        Phone.world();
    }

    @Test
    public void wallAndCeilingStopThePlayer() {
        Phone.load(0);
        // Walks right with input 1 for ten ticks from x 480; the expected x of 30 * 17 - 14 - 1 =
        // 495 keeps posX + 14 one pixel short of 510.
        Phone.stand(480);
        Phone.ticks(1, 10);
        assertEquals("stopped at the step", 30 * 17 - 14 - 1, Player.posX);
        Phone.stand(970);
        int top = Player.posY;
        // Input 8 starts the jump that the assertion messages name. The lowest posY over six idle
        // ticks is kept because the peak is passed inside the loop, and the expected peak is 7 *
        // 17 - 1 = 118.
        GameWorld.tick(8);
        for (int i = 0; i < 6; i++) {
            GameWorld.tick(0);
            top = Math.min(top, Player.posY);
        }
        assertEquals("head against the ceiling", 7 * 17 - 1, top);
        Phone.stand(970);
        // With posY already at 118, the same input must leave posY unchanged.
        Player.posY = 7 * 17 - 1;
        GameWorld.tick(8);
        assertEquals("no room to jump", 7 * 17 - 1, Player.posY);
    }

    @Test
    public void theBombFallsAtTheEndOfItsRangeWhereverThePlayerTurns() {
        Phone.load(0);
        Phone.stand(460);
        GameWorld.bombs = 3;
        // Input 4 throws; bulletState 1 marks the bomb in flight, and idle ticks then wait for the
        // player's state to return to 0.
        Phone.tickUntil("the throw", 4, 10, () -> Player.bulletState == 1);
        Phone.tickUntil("the throw's end", 0, 10, () -> Player.state == 0);
        // Input 2 is the turn that the test name refers to; wherever the player faces, the bomb
        // must land within 115 plus its width of startX.
        GameWorld.tick(2);
        Phone.tickUntil("the fall", 0, 20, () -> Player.bulletState != 1);
        assertTrue(Player.bulletX - Player.startX <= 115 + Player.bulletWidth);
    }

    @Test
    public void trap2SpringsBouncesAndRearms() {
        Phone.load(0);
        Trap2 trap = Phone.find(Trap2.class);
        // Standing 5 short of the trap's x sets it off: the player bounces (state 3), loses a
        // life, and the trap goes to state 1 until eight ticks rearm it to 0.
        Phone.stand(trap.posX[0] - 5);
        GameWorld.tick(0);
        assertEquals(3, Player.state);
        assertEquals(2, GameWorld.livesLeft);
        assertEquals(1, trap.state[0]);
        Phone.ticks(0, 8);
        assertEquals(0, trap.state[0]);
    }

    @Test
    public void monsterDiesToTheAttackAndScores() {
        Phone.load(0);
        Monster monster = Phone.find(Monster.class);
        Phone.stand(monster.xs[0] - 20);
        // Forces state 0 with a count of 50 so the attack meets a known state; either 3 or 5 is
        // accepted afterwards, and the kill is worth 5.
        monster.states[0] = 0;
        monster.stateCounts[0] = 50;
        Phone.attack();
        assertTrue(monster.states[0] == 3 || monster.states[0] == 5);
        assertEquals(5, GameWorld.score);
    }

    @Test
    public void trapHurtsOnce() {
        Phone.load(1);
        Trap trap = Phone.find(Trap.class);
        Phone.stand(trap.xs[0] + 1);
        GameWorld.tick(0);
        assertEquals(5, Player.state);
        assertEquals(2, GameWorld.livesLeft);
        // Three more ticks on the trap leave livesLeft at 2, so the damage is taken only once.
        Phone.ticks(0, 3);
        assertEquals(2, GameWorld.livesLeft);
    }

    @Test
    public void enemyBouncesOnContactAndIsKnockedByTheAttack() {
        Phone.load(1);
        Enemy enemy = Phone.find(Enemy.class);
        // Contact bounces the player and sets pendingHit; the life is taken at once, and hurt
        // state 5 follows on landing.
        Phone.stand(enemy.posX[0]);
        GameWorld.tick(0);
        assertEquals(3, Player.state);
        assertTrue(Player.pendingHit);
        assertEquals(2, GameWorld.livesLeft);
        Phone.tickUntil("the landing", 0, 30, () -> Player.state != 3);
        assertEquals("hurt on landing", 5, Player.state);
        // A second bounce forced by hand at x 40 with speed -8 must land in state 0, because the
        // pending hit was already used.
        Phone.stand(40);
        Player.state = 3;
        Player.speed = -8;
        Phone.tickUntil("a second landing", 0, 30, () -> Player.state != 3);
        assertEquals("the hit is spent", 0, Player.state);
        // Reloads the map so the attack meets a fresh enemy; the knock sets state 1 and scores 5.
        Phone.load(1);
        enemy = Phone.find(Enemy.class);
        Phone.stand(enemy.posX[0] - 20);
        Phone.attack();
        assertEquals(1, enemy.state[0]);
        assertEquals(5, GameWorld.score);
    }

    @Test
    public void enemyTouchedAfterATurnWaitsAndTurnsBack() {
        Phone.load(1);
        Enemy enemy = Phone.find(Enemy.class);
        Phone.stand(40);
        // Waits from a distance until the enemy faces direction 1 and walks; touching it then
        // gives state 2, and direction 0 after it walks again shows the turn back.
        Phone.tickUntil("a turn", 0, 200, () -> enemy.direction[0] == 1 && enemy.state[0] == 0);
        Phone.stand(enemy.posX[0]);
        GameWorld.tick(0);
        assertEquals(2, enemy.state[0]);
        Phone.stand(40);
        Phone.tickUntil("the walk", 0, 200, () -> enemy.state[0] == 0);
        assertEquals("turned back", 0, enemy.direction[0]);
    }

    @Test
    public void crawlerSetsOffOncePassed() {
        Phone.load(1);
        Crawler crawler = Phone.find(Crawler.class);
        int x = crawler.xs[0];
        // With the player 20 before the crawler, three ticks put it in state 1 and 18 pixels to
        // the right.
        Phone.stand(x - 20);
        Phone.ticks(0, 3);
        assertEquals(1, crawler.states[0]);
        assertEquals(x + 18, crawler.xs[0]);
    }

    @Test
    public void replicQueuesOnlyWhenReplicsAreOn() {
        // With replics at 0, standing at x 90 queues nothing and replicLines stays null; with 1,
        // the same spot fills replicLines. The value 1 stays set for later tests.
        NP.np.replics = 0;
        Phone.load(0);
        Phone.stand(90);
        Phone.ticks(0, 2);
        assertEquals(0, GameWorld.replicQueueLen);
        assertNull(GameWorld.replicLines);
        NP.np.replics = 1;
        Phone.load(0);
        Phone.stand(90);
        Phone.ticks(0, 2);
        assertNotNull(GameWorld.replicLines);
    }

    @Test
    public void enemyManagerShootsAtThePlayer() {
        Phone.load(1);
        EnemyManager manager = Phone.find(EnemyManager.class);
        // From 60 left of the manager, a lost life marks the shot; by then the manager is in mode
        // 1 and the player is bounced.
        Phone.stand(manager.posX[0] - 60);
        Phone.tickUntil("shot", 0, 60, () -> GameWorld.livesLeft < 3);
        assertEquals(1, manager.mode[0]);
        assertEquals(3, Player.state);
    }

    @Test
    public void enemyManagerDrawsTheDropOfItsType() {
        Phone.load(1);
        EnemyManager manager = Phone.find(EnemyManager.class);
        // Draws into an off-screen 176 x 204 image with the camera at 0, 0, so world and image
        // coordinates agree; the pixel at x 51 on the last row of drop 1's height must be the type
        // 1 colour.
        Image image = Image.createImage(176, 204);
        manager.graphics = image.getGraphics();
        GameWorld.cameraX = 0;
        GameWorld.cameraY = 0;
        manager.mode[1] = 0;
        manager.areaX[1] = 50;
        manager.areaY[1] = 50;
        manager.renderOverlay();
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 51, 50 + manager.heights[1] - 1, 1, 1);
        assertEquals("the type 1 drop, full height", 0xa04080, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void projectileAimsFliesAndReturns() {
        Phone.load(1);
        Projectiles projectiles = Phone.find(Projectiles.class);
        Phone.stand(projectiles.tileXs[0] - 20);
        // The hit is detected by the lost life, and by then the projectile is in state 4.
        Phone.tickUntil("hit", 0, 80, () -> GameWorld.livesLeft < 3);
        assertEquals(4, projectiles.states[0]);
    }

    @Test
    public void pickupScoresAndIsCollected() {
        Phone.load(0);
        Pickup pickup = Phone.find(Pickup.class);
        // Uses the pickup at index 4: touching it adds 20 and sets state 1, and eight ticks later
        // it is in state 2.
        Phone.stand(pickup.xs[4]);
        GameWorld.tick(0);
        assertEquals(20, GameWorld.score);
        assertEquals(1, pickup.states[4]);
        Phone.ticks(0, 8);
        assertEquals(2, pickup.states[4]);
    }

    @Test
    public void blockShakesFallsHitsAndLands() {
        Phone.load(1);
        Updatable block = Phone.find(Updatable.class);
        // Standing at the block's x sets state 1; within 30 ticks it falls, takes a life, and
        // rests in state 4 at y 170 - 17 - 1 = 152.
        Phone.stand(block.xs[0]);
        GameWorld.tick(0);
        assertEquals(1, block.states[0]);
        Phone.ticks(0, 30);
        assertEquals(2, GameWorld.livesLeft);
        assertEquals(4, block.states[0]);
        assertEquals(170 - 17 - 1, block.ys[0]);
    }

    @Test
    public void itemBoxSellsAnItemThatGivesABomb() {
        Phone.load(0);
        HitTestable box = Phone.find(HitTestable.class);
        // A score of 15 covers the price: the attack leaves 5, after 20 ticks the box is in state
        // 2, and touching the item at itemX adds one bomb and returns the box to 0.
        GameWorld.score = 15;
        Phone.stand(box.xs[0] - 16);
        Phone.attack();
        assertEquals(5, GameWorld.score);
        Phone.ticks(0, 20);
        assertEquals(2, box.states[0]);
        int bombs = GameWorld.bombs;
        Phone.stand(box.itemX[0]);
        GameWorld.tick(0);
        assertEquals(bombs + 1, GameWorld.bombs);
        assertEquals(0, box.states[0]);
    }

    @Test
    public void effectBurnsAndBounces() {
        Phone.load(1);
        Effect effect = Phone.find(Effect.class);
        // Five pixels into the effect is enough: the player bounces (state 3) and loses a life.
        Phone.stand(effect.xs[0] + 5);
        GameWorld.tick(0);
        assertEquals(3, Player.state);
        assertEquals(2, GameWorld.livesLeft);
    }

    @Test
    public void spikesSlowThePlayer() {
        Phone.load(1);
        Spikes spikes = Phone.find(Spikes.class);
        Phone.stand(spikes.xs[0] + 10);
        // The first input-1 tick places the player on the spikes, and only the second is measured,
        // moving 2.
        GameWorld.tick(1);
        int x = Player.posX;
        GameWorld.tick(1);
        assertEquals(x + 2, Player.posX);
    }

    @Test
    public void sliderBlocksAndIsPushedByTheAttack() {
        Phone.load(1);
        Slider slider = Phone.find(Slider.class);
        // Ten steps right from 40 away must stop with posX + 14 at or left of the slider; the
        // attack then pushes it to maxX within 20 ticks.
        Phone.stand(slider.posX[0] - 40);
        Phone.ticks(1, 10);
        assertTrue(Player.posX + 14 <= slider.posX[0]);
        Phone.attack();
        Phone.ticks(0, 20);
        assertEquals(slider.maxX[0], slider.posX[0]);
    }

    @Test
    public void walkerIsKnockedAndTypeFourSinks() {
        Phone.load(1);
        Walker walker = Phone.find(Walker.class);
        // Attacking walker 0 scores 1 and leads to phase 2 within 20 ticks; walker 1, the type
        // four of the test name, reaches phase 2 after four ticks of being stood on.
        Phone.stand(walker.posX[0] - 16);
        Phone.attack();
        assertEquals(1, GameWorld.score);
        Phone.ticks(0, 20);
        assertEquals(2, walker.phase[0]);
        Phone.stand(walker.posX[1]);
        Phone.ticks(0, 4);
        assertEquals(2, walker.phase[1]);
    }

    @Test
    public void runnerCatchesAStandingPlayer() {
        // A catch shows as mode 2; it costs one of the lives and sets doorState to 0. Mode is
        // reset by hand because the shared state carries into later tests.
        Phone.load(50);
        Phone.tickUntil("catch", 0, 300, () -> GameWorld.mode == 2);
        assertEquals(2, GameWorld.lives);
        assertEquals(0, GameWorld.doorState);
        GameWorld.mode = 0;
    }

    @Test
    public void bossLosesALifeToTheAttack() {
        Phone.load(2);
        PlayerActor boss = GameWorld.boss;
        assertEquals(10, boss.lives);
        // Forcing state 16 and 50 hits lets one attack from 20 left of x + offsetX take one of the
        // boss's 10 lives and move it to state 32.
        boss.state = 16;
        boss.hits = 50;
        Phone.stand(boss.x + boss.offsetX - 20);
        Phone.attack();
        assertEquals(9, boss.lives);
        assertEquals(32, boss.state);
    }
}
