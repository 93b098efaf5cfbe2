/*
 * Base class for level objects. The constructor stores the shared GameWorld instance in the static
 * world field and the current GameWorld graphics in graphics. Every method is a no-op default that
 * subclasses override: collision checks report 0 and adjustOffset returns offset unchanged.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {
    public static GameWorld world;
    public Graphics graphics;

    public Entity() {
        world = GameWorld.instance;
        graphics = GameWorld.graphics;
    }

    public int getKind() {
        return 0;
    }

    public int checkHitBox(final int posX, final int posY, final int width, final int height) {
        return 0;
    }

    public int checkOverlap(final int posX, final int posY, final int width, final int height, final int frame) {
        return 0;
    }

    public int checkShotHit(final int posX, final int posY, final int width, final int height, final int frame) {
        return 0;
    }

    public int adjustOffset(final int frame, final int posX, final int posY, final int mirrored, final int boxX, int offset) {
        return offset;
    }

    public void update() {
    }

    public void render() {
    }

    public void renderOverlay() {
    }

    public void renderFront() {
    }

    public void release() {
    }
}
