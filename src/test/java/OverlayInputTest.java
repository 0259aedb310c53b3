import static org.junit.Assert.*;

import org.junit.Test;

/** The screen under the pause menu or the popup takes keys and timers as before it. */
public class OverlayInputTest {

    @Test
    public void moveListTakesKeysAfterThePauseMenu() throws Exception {
        SaveSlotTest.toMainMenu();
        // The slot in use is kept so it can be selected again at the end.
        int slot = Story.slot;
        Story.loadSlot(2);
        SaveSlotTest.go(25, 3);
        Thread.sleep(300);
        // Key 42 (the star key) opens the pause menu.
        Emulator.press(42);
        assertTrue("pause menu", Emulator.reach(5, 5000));
        Emulator.press(-7);
        assertTrue(Emulator.reach(25, 5000));
        Emulator.press(-2);
        Emulator.press(-2);
        // Two downs then OK on the move list; settings[5] records the entry chosen.
        Emulator.press(-6);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.screen() != 25;
            }
        }, 5000));
        assertEquals(2, Story.settings[5]);
        // Slot 2 is cleared and the first slot restored so later tests start from the same state.
        Story.clearSlot(2);
        Story.selectSlot(slot);
    }

    @Test
    public void suspendDuringTheHubOpeningGoesOnAfterThePopup() throws Exception {
        SaveSlotTest.toMainMenu();
        SaveSlotTest.clearSlots();
        Story.loadSlot(0);
        SaveSlotTest.go(13, 3);
        Thread.sleep(500);
        // The phone hides the game for longer than the opening lasts, then shows it again.
        CMIDlet.instance.pauseApp();
        // 3500 ms hidden is longer than the hub opening.
        Thread.sleep(3500);
        CMIDlet.instance.startApp();
        assertTrue("popup", Emulator.reach(6, 5000));
        Emulator.press(-6);
        assertTrue(Emulator.reach(13, 5000));
        assertTrue("first scene", Emulator.reach(34, 10000));
    }
}
