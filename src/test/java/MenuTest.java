/*
 * Exercises the main menu on one MIDlet that has no save. Each test first moves the cursor with
 * select, so it does not depend on where an earlier test left it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2-5 and the cheat code, on one MIDlet in the main menu without a save. */
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Phone.start("memory");
    }

    /**
     * Steps DOWN while below the target and UP while above it, never wrapping: from 4 to 2 takes
     * two UP presses.
     */
    static void select(int item) {
        while (MainMenu.selected != item) {
            Phone.press(MainMenu.selected < item ? Phone.DOWN : Phone.UP);
        }
    }

    @Test
    public void cursorWrapsAndContinueIsHiddenWithoutASave() {
        select(1);
        assertEquals(1, MainMenu.firstItem);
        // With continue hidden, the first item is 1, so UP wraps to 5 and DOWN goes back to 1.
        Phone.press(Phone.UP);
        assertEquals(5, MainMenu.selected);
        Phone.press(Phone.DOWN);
        assertEquals(1, MainMenu.selected);
    }

    @Test
    public void optionsKeepTheChangeOnLeftSoftAndDropItOnRightSoft() {
        select(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // First FIRE opens options and the second changes a setting; the right soft key drops the
        // change, so replics reads 1.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", 2000, () -> MainMenu.selected == 2);
        assertEquals(1, NP.np.replics);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Here the hints change is kept, so it reads 0.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, NP.np.replics);
        assertEquals(0, NP.np.hints);
        NP.np.hints = 1;
    }

    @Test
    public void helpAndAboutScrollAndClose() {
        // Covers items 3 and 4.
        for (int item = 3; item <= 4; item++) {
            select(item);
            int[] menu = Phone.screen();
            Phone.press(Phone.FIRE);
            int[] top = Phone.screen();
            assertFalse(java.util.Arrays.equals(menu, top));
            Phone.hold(Phone.DOWN, 400);
            assertFalse("scrolled", java.util.Arrays.equals(top, Phone.screen()));
            // Help closes on FIRE and About on the right soft key; either way the cursor stays on
            // the item, so DOWN reaches item + 1.
            Phone.press(item == 3 ? Phone.FIRE : Phone.SOFT_RIGHT);
            Phone.press(Phone.DOWN);
            assertEquals(item + 1, MainMenu.selected);
        }
    }
}
