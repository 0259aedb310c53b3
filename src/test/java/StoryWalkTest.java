import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The clinic (21) runs all seven of its sub-steps and the cutscene (66) ends its page. */
public class StoryWalkTest {

    /**
     * Read with getByte(null): a static byte field of GameController.
     */
    private static Field subState;
    /** Bit s is set once the clinic has been seen on sub-step s. */
    private static int seen;

    private static int sub() throws Exception {
        return subState.getByte(null);
    }

    /** Waits for the screen and sub-step, noting the clinic's sub-steps on the way. */
    private static boolean reach(final int screen, final int step, long ms) throws Exception {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    int s = sub();
                    // Sub-step s sets bit s: s 3 sets 8.
                    if (Emulator.screen() == 21) seen |= 1 << s;
                    return Emulator.screen() == screen && (step < 0 || s == step);
                } catch (Exception e) {
                    // holds cannot throw checked exceptions, so reflection failures are wrapped.
                    throw new RuntimeException(e);
                }
            }
        }, ms);
    }

    private static void press(int key, int screen, int step) throws Exception {
        Emulator.press(key);
        assertTrue("screen " + screen + " sub " + step, reach(screen, step, 5000));
        Thread.sleep(250);
    }

    @Test
    public void clinicRunsEverySubStepAndTheCutsceneEndsThePage() throws Exception {
        subState = GameController.class.getDeclaredField("subState");
        subState.setAccessible(true);
        SaveSlotTest.toMainMenu();
        SaveSlotTest.clearSlots();
        Emulator.press(-6);
        assertTrue("first scene", Emulator.reach(34, 15000));
        Thread.sleep(300);
        Story.progress[0][0] = 1;
        Story.progress[0][1] = 1;
        Story.sceneCount = 0;
        Story.stepIndex = 0;
        SaveSlotTest.go(13, 3);
        assertTrue("clinic", reach(21, 0, 15000));
        Thread.sleep(250);
        // OK starts the scan; the reveal timers lead to the grid (4) by themselves.
        Emulator.press(-6);
        assertTrue("grid", reach(21, 4, 5000));
        Thread.sleep(250);
        Emulator.press(-4);
        Thread.sleep(250);
        assertEquals(1, Story.cursor);
        // The chosen item's animation (layer 4) plays to its end, then its message shows (6).
        press(-6, 21, 6);
        // 0x7f is bits 0 to 6: every sub-step was seen.
        assertEquals(0x7f, seen);
        press(-6, 22, -1);
        // Back from the gallery returns to the clinic's last sub-step.
        press(-7, 21, 6);
        assertEquals(1, Story.settings[2]);
        press(-6, 22, -1);
        press(-6, 66, -1);
        // The cutscene (layer 6) ends by itself and its end is the page end: saved, page 2.
        assertTrue("page end", Emulator.reach(13, 10000));
        assertEquals(2, Story.progress[0][1]);
        // Record 1 holds the chapter at byte 8 and the page at byte 9: 1 and 2.
        byte[] rec = SaveData.recordStore.getRecord(1);
        assertEquals(1, rec[8]);
        assertEquals(2, rec[9]);
    }
}
