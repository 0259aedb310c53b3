import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * An event run from its screen by keys: intro dialog, steps with their result dialog,
 * the pause menu's back, retry and quit, and screen 50 with the stored record at the end.
 */
public class EventFlowTest {

    private static int subState() throws Exception {
        Field f = GameController.class.getDeclaredField("subState");
        f.setAccessible(true);
        // The field is a private static byte, read with a null target.
        return f.getByte(null);
    }

    /** Waits until the event screen runs step level in its playable phase (sub-step 2). */
    private static boolean playing(final int level) throws Exception {
        return playing(43, level);
    }

    private static boolean playing(final int screen, final int level) throws Exception {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Reflection errors count as not yet, so the wait runs out and returns false.
                    return Emulator.screen() == screen && subState() == 2 && Story.event != null
                            && Story.event.level == level && Story.event.active;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000);
    }

    private static int boardSize() throws Exception {
        return ((int[]) FrozenGameTest.get(Story.event, "cellOrder")).length;
    }

    private static int cursor() throws Exception {
        return ((Integer) FrozenGameTest.get(Story.event, "cursor")).intValue();
    }

    /** Opens the pause menu from the running event. */
    private static void pause() throws Exception {
        // 42 is the MIDP key code of '*'.
        Emulator.press(42);
        assertTrue("pause menu", Emulator.reach(5, 5000));
    }

    /** Enters event screen from the chapter menu on slot 2 and closes its intro dialog. */
    private static void enter(int screen) throws Exception {
        SaveSlotTest.toMainMenu();
        Story.loadSlot(2);
        SaveSlotTest.go(screen, 3);
        assertTrue("intro dialog", Emulator.reach(4, 5000));
        Emulator.press(-6);
    }

    /** Ends the running step the way the view does on a win (halt posts 38). */
    private static void winStep() throws Exception {
        // Freezing first keeps a frame from running in the middle of halt; clearing the flag lets
        // the loop take up 38 and show the result dialog.
        FrozenGameTest.freezeLoop();
        Story.event.halt();
        Display.frozen = false;
    }

    @Test
    public void layoutEventRetriesAStepPlaysANewBoardNextAndEndsOnScreen50() throws Exception {
        SaveSlotTest.toMainMenu();
        // The slot in use is kept and restored at the end. A failing assert on the way leaves slot
        // 2 loaded.
        int slot = Story.slot;
        Story.loadSlot(2);

        SaveSlotTest.go(43, 3);
        assertTrue("intro dialog", Emulator.reach(4, 5000));
        // Keys on the event's dialogs do not act on the view underneath.
        Emulator.press(-4);
        Emulator.press(-6);
        assertTrue("step 0", playing(0));
        assertEquals(6, boardSize());
        assertEquals(0, cursor());

        // Pause menu, back: the step goes on where it was, and takes keys.
        Emulator.press(-4);
        pause();
        Emulator.press(-7);
        assertTrue("step 0 resumed", playing(0));
        assertEquals(1, cursor());
        Emulator.press(-4);
        assertEquals(2, cursor());
        // 1.2 s lets the clock lose at least one second, so the fresh clock after the retry reads
        // higher.
        Thread.sleep(1200);
        int left = Settings.secondsLeft;

        // Pause menu: retry (first entry), confirm; the step starts again with a full clock,
        // and its keys, ticks and clock work.
        pause();
        // The first OK picks retry, the second confirms it.
        Emulator.press(-6);
        Emulator.press(-6);
        assertTrue("step 0 again", playing(0));
        assertTrue(Settings.secondsLeft > left);
        left = Settings.secondsLeft;
        int c = cursor();
        Emulator.press(-4);
        assertTrue(cursor() != c);
        Thread.sleep(1200);
        assertTrue("clock runs", Settings.secondsLeft < left);

        // Step result dialog, then step 1 on a new, larger board.
        winStep();
        // No key is pressed; the result dialog leads on to step 1 by itself.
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
        // Down twice reaches the last entry, quit; then OK and confirm.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-6);
        Emulator.press(-6);
        assertTrue("chapter menu", Emulator.reach(44, 5000));
        assertNull(Story.event);

        Story.clearSlot(2);
        Story.selectSlot(slot);
    }

    /**
     * Quick picks are placed one at a time, the third placement ends before the reveal
     * (95) starts, and keys during the reveal leave the round to end with its result.
     */
    @Test
    public void layoutQuickGuessesAreRevealedAndTheRoundEnds() throws Exception {
        enter(43);
        assertTrue(playing(0));
        // Pick, move, pick...: a key each frame, as fast as the game takes them.
        for (int k = 0, n = 0; k < 600 && !SpriteSlots.containsId(95); k++) {
            if (!EventBus.hasQueued()) {
                int key = n++ % 2 == 0 ? -6 : -4;
                CMIDlet.canvas.keyPressed(key);
                CMIDlet.canvas.keyReleased(key);
            }
            Thread.sleep(5);
        }
        assertEquals(3, ((Integer) FrozenGameTest.get(Story.event, "guessCount")).intValue());
        // Layer 102 still shown would mean the third placement is still running.
        assertFalse("a placement still runs", SpriteSlots.containsId(102));
        assertTrue("reveal prompt", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return SpriteSlots.isPaused((byte) 95);
            }
        }, 5000));
        // Keys pressed during the reveal must not keep the round from ending.
        Emulator.press(-6);
        for (int k = 0; k < 14; k++) {
            Emulator.press(-4);
            Emulator.press(-6);
        }
        assertTrue("round result", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !SpriteSlots.containsId(95);
            }
        }, 8000));
    }

    @Test
    public void mastermindShowsTheSecretThenTakesAGuessByKeys() throws Exception {
        enter(41);
        assertTrue("step 0", playing(41, 0));
        // The secret shows first; the end of the memorise animation lets the guesses in.
        assertTrue("guess phase", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Settings.inputEnabled;
            }
        }, 5000));
        Object v = Story.event;
        // 50 is the key code of '2'; it picks colorOrder[1], and -6 places it in region 0.
        Emulator.press(50);
        Emulator.press(-6);
        int[] order = (int[]) FrozenGameTest.get(v, "colorOrder");
        int[] palette = (int[]) FrozenGameTest.get(v, "palette");
        assertEquals(palette[order[1]], ((int[]) FrozenGameTest.get(v, "guessColors"))[0]);
        // Right moves the guess on to region 1.
        Emulator.press(-4);
        assertEquals(1, ((Integer) FrozenGameTest.get(v, "currentRegion")).intValue());
    }

    @Test
    public void mazeStartKeyBeginsTheWalkAndArrowsMoveWhereNoWallIs() throws Exception {
        enter(58);
        assertTrue("step 0", playing(58, 0));
        // The start key moves to node 1 at once; further moves wait until input is enabled.
        Emulator.press(-6);
        assertEquals(1, MazeScreen.currentNode);
        assertTrue("move phase", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Settings.inputEnabled;
            }
        }, 5000));
        // Facing 2 at node 1, right is a wall; straight on leads to node 2.
        Emulator.press(-4);
        assertEquals(1, MazeScreen.currentNode);
        Emulator.press(-1);
        assertEquals(2, MazeScreen.currentNode);
    }
}
