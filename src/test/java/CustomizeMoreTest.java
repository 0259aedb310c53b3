import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The customize screens CustomizeTest leaves out, driven by keys: the title, the attack
 * list and name, the button grid, the counts, the solo attack, the guild and member steps, and
 * the entered values after a reload of the record.
 */
public class CustomizeMoreTest {

    /** A new game in slot 0 on scene `scene` of the given page of chapter 0. */
    static void startOn(int page, int scene, int screen) throws Exception {
        SaveSlotTest.toMainMenu();
        SaveSlotTest.clearSlots();
        // With every slot cleared, this key starts the new game that the later checks read back
        // from slot 0.
        Emulator.press(-6);
        assertTrue("first scene", Emulator.reach(34, 15000));
        Thread.sleep(300);
        // The story position is written straight into Story while the first scene runs, then go()
        // jumps to the screen under test with these values in place.
        Story.progress[0][0] = 0;
        Story.progress[0][1] = page;
        Story.sceneCount = scene;
        Story.stepIndex = 0;
        SaveSlotTest.go(screen, 3);
        Thread.sleep(300);
    }

    /** A restart: the slot tables are emptied and the loading screen reads the record back. */
    private static void reload() throws Exception {
        assertTrue("story hub", Emulator.reach(13, 5000));
        // The hub moves on by itself; the tables are emptied only once it has been left. The
        // result of this wait is not checked, so a hub that stays past 15 s does not fail here.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.screen() != 13;
            }
        }, 15000);
        Thread.sleep(300);
        // With the tables empty, every value checked after this can only come from the stored
        // record.
        SaveSlotTest.clearSlots();
        SaveSlotTest.go(11, 2);
    }

    /**
     * A char widens to its key code, e.g. '4' is 52. The closing pause lets the last press land;
     * committing a multi-tap letter needs the longer wait after it.
     */
    private static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            Emulator.press(keys.charAt(i));
        }
        Thread.sleep(200);
    }

    private static int layerStep(int id) {
        // findSlot gives a negative value for an id that is not shown (-10 in LayoutLoadTest), and
        // indexing with it throws.
        return SpriteSlots.steps[SpriteSlots.findSlot((byte) id)];
    }

    @Test
    public void nameAliasAndCycledTitleSurviveARestart() throws Exception {
        startOn(1, 1, 18);
        // '2' twice within the tap timeout is B; the 1.3 s wait commits it before OK.
        type("22");
        Thread.sleep(1300);
        Emulator.press(-6);
        assertTrue("alias", Emulator.reach(23, 5000));
        Thread.sleep(300);
        type("40");
        Emulator.press(-6);
        assertTrue("title", Emulator.reach(24, 5000));
        Thread.sleep(300);
        // The selector takes no keypad entry.
        type("5");
        assertEquals(0, ((InputField) Display.getWidgetById((byte) 27, 0)).textLength);
        // Right twice, left once: title 1. Left twice more wraps round to the last (5).
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-3);
        assertEquals(1, Story.settings[4]);
        Emulator.press(-3);
        Emulator.press(-3);
        assertEquals(5, Story.settings[4]);
        Emulator.press(-6);
        reload();
        // The page has moved from the 1 set in startOn to 2, and the alias and title come from the
        // record, not the emptied tables.
        assertEquals("B", new String(Story.names[0]));
        assertEquals(2, Story.progress[0][1]);
        assertEquals(40, Story.progress[0][3]);
        assertEquals(5, Story.progress[0][4]);
    }

    @Test
    public void attackListNameAndButtonGridCell() throws Exception {
        startOn(2, 1, 26);
        // Down twice selects entry 2 of the attack list.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-6);
        assertTrue("attack name", Emulator.reach(27, 5000));
        assertEquals(2, Story.settings[6]);
        Thread.sleep(300);
        // One press of '4' gives G once the tap timeout passes.
        type("4");
        Thread.sleep(1300);
        Emulator.press(-6);
        assertTrue("buttons", Emulator.reach(28, 5000));
        assertEquals("G", new String(Story.attackName));
        Thread.sleep(300);
        // Right three times stops at the last column; down: row 1, column 2 = cell 5.
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-2);
        // With three columns, cell = row × 3 + column: 1 × 3 + 2 = 5.
        assertEquals(5, layerStep(24));
        Emulator.press(-6);
        assertTrue("button count", Emulator.reach(29, 5000));
        assertEquals(5, Story.settings[7]);
    }

    @Test
    public void countsAndSoloAttackBoundedByTheAliasSurviveARestart() throws Exception {
        startOn(2, 4, 29);
        // Set directly because this start skips the alias screen, and the solo attack limit is
        // read from here.
        Story.settings[3] = 40;
        // Button count 1..99: 0 is refused.
        type("0");
        Emulator.press(-6);
        // A refused value keeps the screen where it is.
        assertEquals(29, Emulator.screen());
        type("3");
        Emulator.press(-6);
        assertTrue("command", Emulator.reach(30, 5000));
        assertEquals(3, Story.settings[8]);
        Thread.sleep(300);
        // Command 25..2500: 20 is refused, 200 is taken.
        type("20");
        Emulator.press(-6);
        assertEquals(30, Emulator.screen());
        // The '0' is appended to the 20 still in the field, making 200.
        type("0");
        Emulator.press(-6);
        assertTrue("solo attack", Emulator.reach(31, 5000));
        assertEquals(200, Story.settings[9]);
        Thread.sleep(300);
        // Solo attack 1..alias (40): 50 is refused; 30 is stored as convertLevel(30).
        type("50");
        Emulator.press(-6);
        assertEquals(31, Emulator.screen());
        // Each right soft key press clears one digit, so two empty the 50.
        Emulator.press(-7);
        Emulator.press(-7);
        type("30");
        Emulator.press(-6);
        reload();
        assertEquals(3, Story.progress[0][8]);
        assertEquals(200, Story.progress[0][9]);
        assertEquals(Story.convertLevel(30), Story.progress[0][10]);
        // Converting the stored value back gives the entered 30 again.
        assertEquals(30, Story.convertLevel(Story.progress[0][10]));
    }

    @Test
    public void guildMemberTeamAndAnimationStepThrough() throws Exception {
        startOn(3, 0, 32);
        // Change guild: step 0 (layer 28), OK step 1 (layer 26), back step 0, OK OK on to 33.
        assertTrue(SpriteSlots.containsId(28));
        Emulator.press(-6);
        // The layer swap shows within a few frames; the sleep lets it happen before the check.
        Thread.sleep(300);
        assertTrue(SpriteSlots.containsId(26));
        assertFalse(SpriteSlots.containsId(28));
        Emulator.press(-7);
        Thread.sleep(300);
        assertTrue(SpriteSlots.containsId(28));
        Emulator.press(-6);
        Thread.sleep(300);
        Emulator.press(-6);
        assertTrue("change member", Emulator.reach(33, 5000));
        Thread.sleep(300);
        // Change member: the value panel (layer 8) at step 1, then 2; back from 56 lands on step 1.
        assertEquals(1, layerStep(8));
        Emulator.press(-6);
        Thread.sleep(300);
        assertEquals(2, layerStep(8));
        Emulator.press(-6);
        assertTrue("team edit", Emulator.reach(56, 5000));
        Thread.sleep(300);
        Emulator.press(-7);
        assertTrue(Emulator.reach(33, 5000));
        Thread.sleep(300);
        assertEquals(2, layerStep(8));
        Emulator.press(-6);
        assertTrue("team edit", Emulator.reach(56, 5000));
        Thread.sleep(300);
        // Member animation: its timer opens the member dialog; closing it goes on to 65.
        Emulator.press(-6);
        assertTrue("member animation", Emulator.reach(70, 5000));
        // The animation screen comes first; its timer opens the dialog with no key pressed.
        assertTrue("member dialog", Emulator.reach(4, 5000));
        Thread.sleep(500);
        Emulator.press(-6);
        assertTrue("animation demo", Emulator.reach(65, 5000));
    }
}
