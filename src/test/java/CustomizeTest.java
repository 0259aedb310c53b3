import static org.junit.Assert.*;

import org.junit.Test;

/** The customize screens take keypad entry into the slot. */
public class CustomizeTest {

    /** Page 1: the short guide's four sub-steps, then the name entry. */
    private static void startOnNamePage() throws Exception {
        // Entering page 1 at scene 0 through the story hub opens on the short guide.
        CustomizeMoreTest.startOn(1, 0, 13);
        assertTrue("short guide", Emulator.reach(64, 15000));
        // At most eight presses, 200 ms apart; it stops as soon as name entry is shown, so no
        // extra OK reaches that screen.
        for (int k = 0; k < 8 && Emulator.screen() != 18; k++) {
            Thread.sleep(200);
            Emulator.press(-6);
        }
        assertTrue("name entry", Emulator.reach(18, 3000));
        Thread.sleep(300);
    }

    @Test
    public void keypadNameBecomesTheSlotName() throws Exception {
        startOnNamePage();
        // Empty field: OK is hidden, the screen stays.
        Emulator.press(-6);
        assertEquals(18, Emulator.screen());
        // '2' twice in time is B; after the tap timeout '3' adds D.
        Emulator.press('2');
        Emulator.press('2');
        Thread.sleep(1300);
        Emulator.press('3');
        Thread.sleep(1300);
        Emulator.press(-6);
        assertTrue("alias", Emulator.reach(23, 5000));
        assertEquals("BD", new String(Story.names[0]));
    }

    @Test
    public void aliasOutsideSixteenToNinetyNineIsRefused() throws Exception {
        startOnNamePage();
        // Any single letter is enough for OK to show and the name to pass.
        Emulator.press('5');
        Thread.sleep(1300);
        Emulator.press(-6);
        assertTrue("alias", Emulator.reach(23, 5000));
        Thread.sleep(300);
        // 12 lies below 16 and must be refused.
        Emulator.press('1');
        Emulator.press('2');
        Thread.sleep(300);
        Emulator.press(-6);
        Thread.sleep(300);
        assertEquals("12 is refused", 23, Emulator.screen());
        // With text entered the right soft key clears the last digit.
        Emulator.press(-7);
        Thread.sleep(300);
        // Clearing the 2 leaves 1; '7' makes 17, just inside 16..99.
        Emulator.press('7');
        Emulator.press(-6);
        assertTrue("title", Emulator.reach(24, 5000));
        assertEquals(17, Story.settings[3]);
    }

    @Test
    public void moveListChoiceIsStoredInSettingsFive() throws Exception {
        CustomizeMoreTest.startOn(2, 0, 13);
        assertTrue("move list", Emulator.reach(25, 15000));
        Thread.sleep(300);
        // Down twice, then up once, leaves entry 1 selected.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-1);
        Emulator.press(-6);
        assertTrue("attack list", Emulator.reach(26, 5000));
        assertEquals(1, Story.settings[5]);
    }
}
