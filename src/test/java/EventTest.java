import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Issue 8: a finished event stores its result in the slot's records and keeps the best. */
public class EventTest {

    @Before
    public void freezeGame() throws Exception {
        Emulator.start();
        Display.frozen = true;
        Thread.sleep(150);
        EventBus.clearEvents();
    }

    @After
    public void releaseGame() {
        Story.closeEvent();
        EventBus.clearEvents();
        Display.frozen = false;
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Plays the one step of event 0 (Mastermind), every region right or every region wrong. */
    private static int playBeginnerEvent(boolean right) throws Exception {
        Story.startStage(0);
        Story.prepareEvent();
        Story.showEventChoices();
        MastermindScreen v = (MastermindScreen) Story.event;
        int[] secret = (int[]) get(v, "secretColors");
        int[] palette = (int[]) get(v, "palette");
        Field row = MastermindScreen.class.getDeclaredField("currentRow");
        row.setAccessible(true);
        v.setSize(16, 54);
        for (int i = 0; i < secret.length; i++) {
            int c = 0;
            while ((palette[c] == secret[i]) != right) c++;
            row.setInt(v, i);
            v.setSize(0, 49 + c);
            v.setSize(17, 0);
        }
        // The end of the result bar (39, 2) finishes the step.
        v.setSize(39, 2);
        assertFalse(Story.isWaiting());
        Story.finishEventStep();
        Story.completeEvent();
        Story.closeEvent();
        return v.scrollOffset;
    }

    @Test
    public void completedEventKeepsItsBestRecord() throws Exception {
        int slot = Story.slot;
        int[] settings = Story.settings;
        Story.loadSlot(2);
        assertEquals(1000, playBeginnerEvent(true));
        int best = Story.records[2][0];
        assertTrue(best > 0);
        assertEquals(0, playBeginnerEvent(false));
        assertEquals(best, Story.records[2][0]);
        assertTrue(Story.isSceneAvailable(2, 0));
        Story.clearSlot(2);
        Story.slot = slot;
        Story.settings = settings;
    }
}
