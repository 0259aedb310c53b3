import static org.junit.Assert.*;

import org.junit.Test;

/** GameController walks the story table of Story by the soft keys. */
public class StoryTest {

    /** A new game in slot 0, then the story hub (13) is restarted on the given page. */
    private static void startAt(int chapter, int page) throws Exception {
        SaveSlotTest.toMainMenu();
        SaveSlotTest.clearSlots();
        Emulator.press(-6);
        assertTrue("first scene", Emulator.reach(34, 15000));
        Thread.sleep(300);
        Story.progress[0][0] = chapter;
        Story.progress[0][1] = page;
        // Zeroed so the hub starts the page from its first scene.
        Story.sceneCount = 0;
        Story.stepIndex = 0;
        SaveSlotTest.go(13, 3);
    }

    private static void pressTo(int key, int screen) throws Exception {
        Emulator.press(key);
        assertTrue("screen " + screen, Emulator.reach(screen, 5000));
        // The soft keys come back on a later frame; a press sooner could be lost.
        Thread.sleep(250);
    }

    @Test
    public void forwardAndBackThroughAPageThenItsEndSaves() throws Exception {
        startAt(1, 0);
        assertTrue("shop intro", Emulator.reach(16, 15000));
        Thread.sleep(250);
        pressTo(-6, 17);
        pressTo(-6, 19);
        // Back (-7) returns one screen, 19 to 17; then forward again to the page end.
        pressTo(-7, 17);
        pressTo(-6, 19);
        pressTo(-6, 20);
        pressTo(-6, 13);
        assertEquals(1, Story.progress[0][0]);
        // The page end moves chapter 1 from page 0 to page 1.
        assertEquals(1, Story.progress[0][1]);
    }

    @Test
    public void lastPageCompletesTheSlot() throws Exception {
        startAt(3, 2);
        assertTrue("battle result", Emulator.reach(50, 15000));
        Thread.sleep(250);
        pressTo(-6, 44);
        assertTrue(Story.isSlotComplete(0));
        // The chapter menu disables "continue".
        Thread.sleep(250);
        // Entry 0, continue, is off for a finished slot.
        assertFalse(StageController.isEnabled(0));
    }

    @Test
    public void skipQueueReviewsTheUncheckedPageThenGoesOn() throws Exception {
        startAt(2, 10);
        assertTrue("skip select", Emulator.reach(48, 20000));
        Thread.sleep(250);
        // Every page but 6 is checked: the queue holds page 6 alone.
        for (int i = 0; i < GameConfig.pageChecked.length; i++) {
            // Only page 6 unchecked, so the skip queue holds page 6 alone.
            GameConfig.pageChecked[i] = i != 6;
        }
        Emulator.press(-6);
        assertTrue(Emulator.reach(13, 5000));
        assertEquals(6, Story.skipTarget);
        assertEquals(6, Story.getPage());
        assertTrue("review page battle summary", Emulator.reach(49, 20000));
        Thread.sleep(250);
        pressTo(-6, 51);
        pressTo(-6, 13);
        assertNull(Story.skipQueue);
        // After the review the story goes on behind the skip select, still on page 10.
        assertTrue("final event", Emulator.reach(73, 15000));
        assertEquals(2, Story.progress[0][0]);
        // The review did not move the saved page: still 10.
        assertEquals(10, Story.progress[0][1]);
    }
}
