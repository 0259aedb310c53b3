import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that run an event's view from the test thread: the game is started, its loop
 * frozen for the test (so only the test touches slots, timers and events) and released after.
 */
public abstract class FrozenGameTest {

    @Before
    public void freezeGame() throws Exception {
        Emulator.start();
        // The loading screen (2) loads the resources over its frames; wait until it is left.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.screen() != 2;
            }
        }, 15000);
        // Freezing before clearing keeps any loop pass from posting events after the queue is
        // emptied.
        freezeLoop();
        EventBus.clearEvents();
    }

    @After
    public void releaseGame() {
        // The event is closed and the queue emptied before the loop runs again, so it never
        // resumes with leftovers from the test.
        Story.closeEvent();
        EventBus.clearEvents();
        Display.frozen = false;
    }

    /** Freezes the game loop and returns once it has finished the frame it was in. */
    static void freezeLoop() throws Exception {
        Display.frozen = true;
        // A new pass sees the flag, so the frame the loop was in has ended.
        Emulator.passFrames(1);
    }

    /** Starts event d the way its screen does and returns its view in the playable phase. */
    static ViewComponent runEvent(int d) {
        Story.startStage(d);
        Story.prepareEvent();
        Story.showEventChoices();
        return Story.event;
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField on the runtime class finds only fields declared there, not inherited
        // ones.
        return field(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, int value) throws Exception {
        // setInt fits only int fields.
        field(o.getClass(), name).setInt(o, value);
    }
}
