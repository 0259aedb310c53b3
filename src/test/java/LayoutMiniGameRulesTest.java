import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Rules of LayoutGame and MiniGameScreen, through the view its event creates; the game
 * loop is frozen and keys and animation ends reach the view through handleEvent (as in ViewRulesTest).
 */
public class LayoutMiniGameRulesTest extends FrozenGameTest {

    @Test
    public void layoutThreePatternCellsWinTheStepWithTheTimeBonus() throws Exception {
        LayoutGame v = (LayoutGame) runEvent(2);
        int[] cells = (int[]) field(LayoutGame.class, "cellOrder").get(v);
        // placedOrder is static (read with null); its first entry picks the pattern the three
        // cells must form.
        int[] placed = (int[]) field(LayoutGame.class, "placedOrder").get(null);
        int[][] patterns = (int[][]) field(LayoutGame.class, "winPatterns").get(null);
        int[] pattern = patterns[placed[0]];
        Field cursor = field(LayoutGame.class, "cursor");
        // Half the ring, rounded down: with 5 slots the middle slot is 2.
        int middle = LayoutGame.slotCount >> 1;
        for (int j = 0; j < 3; j++) {
            // Java's % keeps the sign of the left side, so twice the ring length is added first;
            // with 8 cells, cell 0 and middle 2 give (0 - 2 + 16) % 8 = 6.
            int cell = 0;
            while (cells[cell] != pattern[j]) cell++;
            // Turn the ring so the cell is in the middle slot, pick it, end its placing animation.
            cursor.setInt(v, (cell - middle + 2 * cells.length) % cells.length);
            v.handleEvent(17, 0);
            v.handleEvent(16, 102);
        }
        // The reveal (97) judges the three guesses one by one (98 = right).
        v.handleEvent(16, 97);
        for (int j = 0; j < 3; j++) v.handleEvent(16, 98);
        assertTrue("all right: the win animation", SpriteSlots.containsId(101));
        v.handleEvent(16, 101);
        assertFalse(Story.isWaiting());
        // The time bonus is 50 per second left: 30 seconds give 1500.
        assertEquals(Settings.secondsLeft * 50, v.score);
        // Holds only while secondsLeft is above zero in the frozen loop.
        assertTrue(v.score > 0);
        // The win animation never ran in the frozen loop; its first step would move layer 95,
        // which the win has removed.
        SpriteSlots.remove((byte) 101);
    }

    @Test
    public void miniGameSixthItemInItsTargetEndsTheFirstStep() throws Exception {
        MiniGameScreen v = (MiniGameScreen) runEvent(3);
        // Five catches already, so the next one is the sixth, the level's target.
        field(MiniGameScreen.class, "catches").setInt(v, 5);
        // Item 0 falls into the target that shows its image, its left edge on the target's.
        int[][] rects = (int[][]) field(MiniGameScreen.class, "currentRects").get(v);
        int[] slotState = (int[]) field(MiniGameScreen.class, "slotState").get(v);
        int[] fallSpeed = (int[]) field(MiniGameScreen.class, "fallSpeed").get(v);
        int[] imageIds = (int[]) field(MiniGameScreen.class, "highlightIds").get(null);
        Rect r = Display.findSprite(SpriteSlots.findSlot((byte) 79), imageIds[v.imageIndex[0]]).bounds;
        rects[0][0] = r.x;
        rects[0][1] = r.y - 2;
        rects[0][2] = r.width;
        rects[0][3] = r.height;
        // Item 0 is put in state 2 with no fall speed, placed 2 px above the target's top.
        slotState[0] = 2;
        fallSpeed[0] = 0;
        v.handleEvent(28, 0);
        assertEquals(6, field(MiniGameScreen.class, "catches").getInt(v));
        assertTrue("hit animation", SpriteSlots.containsId(80));
        assertTrue(Story.isWaiting());
        // The end of the hit animation at the level's target (6) ends the step.
        v.handleEvent(16, 80);
        assertFalse(Story.isWaiting());
        // The first step pays 25 per second left, half the layout game's rate.
        assertEquals(25 * Settings.secondsLeft, v.score);
    }

    /** Holds an arrow or fire for some ticks (28) of the game loop, then lets the hand stop. */
    private static void hold(MiniGameScreen v, int key, int ticks, int after) {
        // Event 0 presses the key and event 2 releases it; the ticks between them are the hold.
        v.handleEvent(0, key);
        for (int i = 0; i < ticks; i++) v.handleEvent(28, 0);
        v.handleEvent(2, key);
        for (int i = 0; i < after; i++) v.handleEvent(28, 0);
    }

    @Test
    public void miniGameHandPicksUpThrowsCatchesAndScoresByKeys() throws Exception {
        MiniGameScreen v = (MiniGameScreen) runEvent(3);
        int[] hand = (int[]) field(MiniGameScreen.class, "spritePos").get(v);
        // Down to the row of items (y 150), then left until the standing hand picks item 2 up.
        while (hand[1] < 148) hold(v, -2, 1, 4);
        while (v.selectedIndex == -1 && hand[0] > 8) hold(v, -3, 1, 6);
        int item = v.selectedIndex;
        assertEquals(2, item);
        // A short throw falls back into the hand.
        hold(v, -5, 4, 0);
        assertEquals("thrown", -1, v.selectedIndex);
        for (int i = 0; i < 30; i++) v.handleEvent(28, 0);
        assertEquals("caught", item, v.selectedIndex);
        // Under the target that shows the item's image, a throw of ten charge ticks drops it in.
        int[] targets = (int[]) field(MiniGameScreen.class, "highlightIds").get(null);
        int x = Display.findSprite(SpriteSlots.findSlot((byte) 79), targets[v.imageIndex[item]]).bounds.x;
        // At most 40 steps; -4 moves right and -3 left until the hand's x is the target's x.
        for (int i = 0; i < 40 && hand[0] != x; i++) hold(v, hand[0] < x ? -4 : -3, 1, 6);
        // Ten ticks of charge, then 60 ticks for the flight to land.
        hold(v, -5, 10, 60);
        assertEquals(1, field(MiniGameScreen.class, "catches").getInt(v));
        assertTrue("hit animation", SpriteSlots.containsId(80));
    }
}
