import static org.junit.Assert.*;

import org.junit.Test;

/** The phone starts CMIDlet; keys take it from the loading screen to the main menu. */
public class BootTest {

    @Test
    public void bootsThroughSoundPromptSplashAndTitleToMainMenu() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.reach(8, 15000));
        // The prompt waits for a key; the splash then gives way to the title by itself, which
        // waits for its own key.
        Emulator.press(-6);
        assertTrue("splash", Emulator.reach(9, 5000));
        assertTrue("title", Emulator.reach(10, 15000));
        Emulator.press(-5);
        assertTrue("main menu", Emulator.reach(11, 5000));
        // The menu's soft keys come with its first frame.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // -1 stays until the menu has set its left command.
                return Display.softKeyBar.leftCommand != -1;
            }
        }, 2000));
    }
}
