/*
 * Checks that TimerSlots posts a slot's event to EventBus only after the slot is started and only
 * while it is not cancelled. runFor advances the timers from the test thread every 5 ms until the
 * time is up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** TimerSlots handles fire their events through the EventBus queue. */
public class TimerEventTest {

    private static void runFor(int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            TimerSlots.advance();
            Thread.sleep(5);
        }
    }

    @Test
    public void startedTimerPostsItsEventAndStoppedOneDoesNot() throws Exception {
        EventBus.clearEvents();
        TimerSlots.advance();
        int started = TimerSlots.schedule(30, 37, false);
        int idle = TimerSlots.schedule(30, 27, false);
        // start() starts a slot; a slot that was never started stays silent.
        TimerSlots.start(started);
        runFor(80);
        assertTrue(EventBus.isTriggered(37));
        assertFalse(EventBus.isTriggered(27));
        TimerSlots.cancel(idle);
        EventBus.clearEvents();
    }

    @Test
    public void cancelledHandleNeverFires() throws Exception {
        EventBus.clearEvents();
        TimerSlots.advance();
        int h = TimerSlots.schedule(20, 20, true);
        TimerSlots.start(h);
        // Cancelled straight after start, before any advance: event 20 must stay unposted through
        // the whole 60 ms run.
        TimerSlots.cancel(h);
        runFor(60);
        assertFalse(EventBus.isTriggered(20));
    }
}
