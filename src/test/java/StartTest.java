/*
 * Starts on the memory store and checks the main menu's six items, its version glyph count, and
 * one DOWN press.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() {
        Phone.start("memory");
        assertEquals(6, MainMenu.menuItems.length);
        assertEquals("1.0".length(), MainMenu.versionGlyphs.length);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the cursor", 2000, () -> MainMenu.selected == 2);
    }
}
