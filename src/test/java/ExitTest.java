import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: exit asks to confirm; no returns to the menu, yes saves the settings and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenSavesTheSettingsAndEnds() throws Exception {
        Phone.start("memory");
        NP.np.hints = 0;
        Phone.press(Phone.UP);
        assertEquals(5, MainMenu.selected);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(1, MainMenu.selected);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", 3000, () -> NP.main == null);
        assertTrue(GameMain.exitRequested);
        java.io.DataInputStream saved = Phone.saved();
        saved.skipBytes(2);
        assertEquals("hints", 0, saved.readByte());
    }
}
