import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** A finished event stores its result in the slot's records and keeps the best. */
public class EventTest extends FrozenGameTest {

    /** Plays the one step of event 0 (Mastermind), every region right or every region wrong. */
    private static int playBeginnerEvent(boolean right) throws Exception {
        MastermindScreen v = (MastermindScreen) runEvent(0);
        int[] secret = (int[]) get(v, "secretColors");
        int[] palette = (int[]) get(v, "palette");
        Field row = field(MastermindScreen.class, "currentRegion");
        v.handleEvent(16, 54);
        for (int i = 0; i < secret.length; i++) {
            int c = 0;
            while ((palette[c] == secret[i]) != right) c++;
            row.setInt(v, i);
            // 49 + c is the key code of digit c + 1, e.g. c = 0 gives '1' (49).
            v.handleEvent(0, 49 + c);
            v.handleEvent(17, 0);
        }
        // The end of the result bar (39, 2) finishes the step.
        v.handleEvent(39, 2);
        assertFalse(Story.isWaiting());
        // The step is finished, the event completed, then closed, in that order, after no wait
        // remains.
        Story.finishEventStep();
        Story.completeEvent();
        Story.closeEvent();
        return v.score;
    }

    @Test
    public void completedEventKeepsItsBestRecord() throws Exception {
        int slot = Story.slot;
        int[] settings = Story.settings;
        Story.loadSlot(2);
        assertEquals(1000, playBeginnerEvent(true));
        int best = Story.records[2][0];
        assertTrue(best > 0);
        // An all-wrong play scores 0 and must not replace the earlier best.
        assertEquals(0, playBeginnerEvent(false));
        assertEquals(best, Story.records[2][0]);
        assertTrue(Story.isSceneAvailable(2, 0));
        Story.clearSlot(2);
        // loadSlot replaced both fields, so the old slot and settings are put back directly.
        Story.slot = slot;
        Story.settings = settings;
    }
}
