import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Issue 8: an event run from its screen by keys: intro dialog, steps with their result dialog,
 * the pause menu's retry and quit, and screen 50 with the stored record at the end.
 */
public class EventFlowTest {

    private static int subState() throws Exception {
        Field f = GameController.class.getDeclaredField("subState");
        f.setAccessible(true);
        return f.getByte(null);
    }

    /** Waits until the event screen runs step level in its playable phase (sub-step 2). */
    private static boolean playing(final int level) throws Exception {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.screen() == 43 && subState() == 2 && Story.event != null
                            && Story.event.posX == level && Story.event.active;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000);
    }

    private static int boardSize() throws Exception {
        Field f = LayoutGame.class.getDeclaredField("cellOrder");
        f.setAccessible(true);
        return ((int[]) f.get(Story.event)).length;
    }

    /** Ends the running step the way the view does on a win (halt posts 38). */
    private static void winStep() throws Exception {
        Display.frozen = true;
        Thread.sleep(150);
        Story.event.halt();
        Display.frozen = false;
    }

    @Test
    public void layoutEventRetriesAStepPlaysANewBoardNextAndEndsOnScreen50() throws Exception {
        SaveSlotTest.toMainMenu();
        int slot = Story.slot;
        Story.loadSlot(2);

        SaveSlotTest.go(43, 3);
        assertTrue("intro dialog", Emulator.reach(4, 5000));
        Emulator.press(-6);
        assertTrue("step 0", playing(0));
        assertEquals(6, boardSize());
        Thread.sleep(1200);
        int left = Settings.delayFactor;

        // Pause menu: retry (first entry), confirm; the step starts again with a full clock.
        Emulator.press(42);
        assertTrue("pause menu", Emulator.reach(5, 5000));
        Emulator.press(-6);
        Emulator.press(-6);
        assertTrue("step 0 again", playing(0));
        assertTrue(Settings.delayFactor > left);

        // Step result dialog, then step 1 on a new, larger board.
        winStep();
        assertTrue("step 1", playing(1));
        assertEquals(8, boardSize());
        winStep();
        assertTrue("after the event", Emulator.reach(50, 10000));
        assertNull(Story.event);
        assertTrue(Story.records[2][2] > 0);

        // Quit inside an event: pause menu, last entry, confirm -> chapter menu.
        SaveSlotTest.go(43, 3);
        assertTrue(Emulator.reach(4, 5000));
        Emulator.press(-6);
        assertTrue(playing(0));
        Emulator.press(42);
        assertTrue(Emulator.reach(5, 5000));
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-6);
        Emulator.press(-6);
        assertTrue("chapter menu", Emulator.reach(44, 5000));
        assertNull(Story.event);

        Story.clearSlot(2);
        Story.selectSlot(slot);
    }
}
