import static org.junit.Assert.*;

import org.junit.Test;

/** A new game in a slot, its record store reload, the overwrite prompt and the pause quit. */
public class SaveSlotTest {

    /** Boots to the main menu (once per JVM) and returns there from any menu-idle screen. */
    private static boolean booted;

    /**
     * booted is static because the emulator keeps running between tests; the boot path is walked
     * only once.
     */
    static void toMainMenu() throws Exception {
        Emulator.start();
        if (!booted) {
            booted = true;
            assertTrue("sound prompt", Emulator.reach(8, 15000));
            // -6 is the left soft key, -5 fire.
            Emulator.press(-6);
            assertTrue("title", Emulator.reach(10, 15000));
            Emulator.press(-5);
        } else if (Emulator.screen() != 11) {
            // The story hub hands over to its first scene by itself; wait for that to settle.
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return Emulator.screen() != 13;
                }
            }, 15000);
            // Gives the screen a frame to settle before its state is read.
            Thread.sleep(300);
            if (Story.event != null || Emulator.screen() == 4) {
                // An event or a dialog is left the player's way: pause menu, quit (its last entry).
                Emulator.press(42);
                if (Emulator.reach(5, 3000)) {
                    // Up from the first entry wraps to quit; the two OKs pick it and confirm its
                    // prompt, which leads to the chapter menu (44).
                    Emulator.press(-1);
                    Emulator.press(-6);
                    Emulator.press(-6);
                    Emulator.reach(44, 5000);
                    Thread.sleep(300);
                }
            }
            go(11, 3);
        }
        assertTrue("main menu", Emulator.reach(11, 5000));
        Thread.sleep(200);
    }

    /** Switches screens from the test thread while the game idles; retried if the frame dropped it. */
    static void go(int screen, int mode) throws Exception {
        // Up to five tries, none if already on the screen.
        for (int k = 0; k < 5 && Emulator.screen() != screen; k++) {
            GameController.getInstance().changeScreen((short) screen, (short) mode);
            // A screen that opens a dialog at once is left again while reach waits out its frames.
            if (Emulator.reach(screen, 3000)) {
                return;
            }
        }
        assertTrue("screen " + screen, Emulator.reach(screen, 5000));
    }

    /** Fresh game state: no slot in use. */
    static void clearSlots() {
        // The game has three slots, 0 to 2.
        for (int i = 0; i < 3; i++) {
            Story.clearSlot(i);
        }
    }

    /** Presses left soft until the story hub (13) comes back after a saved page end. */
    static void playFirstPage() throws Exception {
        assertTrue("story hub", Emulator.reach(13, 5000));
        assertTrue("first scene", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.screen() == 34;
            }
        }, 15000));
        // The page index of the slot turns nonzero when the page end is saved; at most 20 presses.
        for (int k = 0; k < 20 && Story.progress[Story.slot][1] == 0; k++) {
            Emulator.press(-6);
            Thread.sleep(300);
        }
        assertTrue("back on the hub", Emulator.reach(13, 5000));
    }

    @Test
    public void newGameInSlotOneSurvivesReload() throws Exception {
        toMainMenu();
        clearSlots();
        // With every slot free, left soft on the main menu starts a new game in slot 0.
        Emulator.press(-6);
        playFirstPage();
        assertEquals(0, Story.slot);
        assertEquals(1, Story.progress[0][1]);

        // A restart: the slot tables are emptied and the loading screen (2) reads record 1 of
        // AMA_ACSS back before the main menu.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.screen() != 13;
            }
        }, 15000);
        Thread.sleep(300);
        // Only the in-memory tables are emptied; the record store keeps what the page end saved.
        clearSlots();
        assertFalse(Story.hasSaveData());
        // Mode 2 goes through the loading screen, which reads the slots back.
        go(11, 2);
        assertTrue(Story.isSlotUsed(0));
        assertFalse(Story.isSlotUsed(1));
        assertEquals(0, Story.progress[0][0]);
        assertEquals(1, Story.progress[0][1]);
    }

    @Test
    public void overwriteAsksFirstBackKeepsAndConfirmClears() throws Exception {
        toMainMenu();
        // Three used slots: play -> new game opens slot select in overwrite mode.
        for (int i = 0; i < 3; i++) {
            Story.names[i] = new byte[] {'S', (byte) ('A' + i)};
            Story.progress[i][0] = 1;
            // Chapter 1, page 2 in every slot, so each slot counts as used.
            Story.progress[i][1] = 2;
        }
        Emulator.press(-6);
        assertTrue("play menu", Emulator.reach(15, 5000));
        // Slot select (12) opens the "no free slot" notice (26) by itself; OK closes it.
        Emulator.press(-6);
        assertTrue("notice", Emulator.reach(4, 5000));
        assertEquals(26, GameConfig.dialogId);
        Emulator.press(-6);
        assertTrue(Emulator.reach(12, 5000));
        // The soft keys come back with event 29 on the next frame.
        Thread.sleep(300);
        // The slot the cursor is on is the one the prompt would overwrite.
        final int chosen = StageController.current;

        Emulator.press(-6);
        assertTrue("overwrite prompt", Emulator.reach(4, 5000));
        assertEquals(27, GameConfig.dialogId);
        // Back (-7) on the prompt keeps the slot as it was.
        Emulator.press(-7);
        assertTrue(Emulator.reach(12, 5000));
        Thread.sleep(300);
        assertEquals(12, Emulator.screen());
        assertEquals(2, Story.progress[chosen][1]);
        assertTrue(Story.isSlotUsed(chosen));

        Emulator.press(-6);
        assertTrue("overwrite prompt again", Emulator.reach(4, 5000));
        Emulator.press(-6);
        assertTrue("new game", Emulator.reach(13, 5000));
        assertEquals(chosen, Story.slot);
        assertEquals(0, Story.progress[chosen][0]);
        assertEquals(0, Story.progress[chosen][1]);
        // The slot after it keeps its chapter 1.
        assertEquals(1, Story.progress[(chosen + 1) % 3][0]);
    }

    @Test
    public void pauseMenuQuitsToChapterMenu() throws Exception {
        toMainMenu();
        clearSlots();
        Emulator.press(-6);
        assertTrue("first scene", Emulator.reach(34, 15000));
        Thread.sleep(300);
        Emulator.press(42);
        assertTrue("pause menu", Emulator.reach(5, 5000));
        // Entries: sound, quit. Down to quit, OK, then OK on its prompt.
        Emulator.press(-2);
        Emulator.press(-6);
        // Step 3 is the quit prompt.
        assertEquals(3, GameConfig.pauseMenuStep);
        Emulator.press(-6);
        assertTrue("chapter menu", Emulator.reach(44, 5000));
    }
}
