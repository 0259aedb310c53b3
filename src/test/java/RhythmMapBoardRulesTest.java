import static org.junit.Assert.*;

import org.junit.Test;

/**
 * One rule each of the rhythm, scrolling-map and board views, run through the view its event
 * creates (Story.startStage, prepareEvent, showEventChoices) with the game loop frozen; keys,
 * frame ticks (28), timers (39) and animation ends (16) reach the view through handleEvent.
 */
public class RhythmMapBoardRulesTest extends FrozenGameTest {

    /**
     * Reads an int field through get, which returns it boxed.
     */
    private static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    @Test
    public void rhythmHitScoresOnlyWhileTheSelectedTrackIsLit() throws Exception {
        RhythmScreen v = (RhythmScreen) runEvent(5);
        // The start lights all three tracks: a hit on the selected one is inside its window.
        v.handleEvent(0, -5);
        // One hit inside the window is worth 10.
        assertEquals(10, v.score);
        // Track 1 is chosen, and the next beat moves on to it and puts its light out.
        v.handleEvent(0, -3);
        v.handleEvent(39, 0);
        assertFalse(((boolean[]) get(v, "trackActive"))[1]);
        v.handleEvent(0, -5);
        // Still 10: a hit on an unlit track scores nothing.
        assertEquals(10, v.score);
    }

    @Test
    public void mapTargetReachedScoresAndTheLastKindEndsTheView() throws Exception {
        ScrollingMap v = (ScrollingMap) runEvent(6);
        v.handleEvent(0, -4);
        v.handleEvent(0, -2);
        // From (0, 0) the player moves 4 px right and down per frame; the seventh frame reaches
        // the target at (20, 40) of kind 0x1005C, worth 750.
        for (int k = 0; k < 7; k++) v.handleEvent(28, 0);
        assertEquals(750, v.score);
        // The hit animation (42) ends; that kind freezes the map, and the end of 43 ends the view.
        v.handleEvent(16, 42);
        assertFalse(Settings.autoScroll);
        v.handleEvent(16, 43);
        assertFalse(v.active);
        assertFalse(Story.isWaiting());
    }

    @Test
    public void boardPieceMovedIntoTheEmptyCellLandsThere() throws Exception {
        GameBoardCanvas v = (GameBoardCanvas) runEvent(7);
        // The start drops a random piece off the table; selection begins when it has landed.
        for (int k = 0; k < 200 && getInt(v, "gameStatePhase") != 1; k++) v.handleEvent(39, 0);
        assertEquals(1, getInt(v, "gameStatePhase"));
        int[] cells = (int[]) get(v, "cells");
        // A piece left of an empty cell (never cell 3, which is kept empty).
        int c = 0;
        while (!(c % 4 < 3 && cells[c] >= 0 && cells[c + 1] == -2)) c++;
        // c % 4 < 3 keeps c + 1 on the same row of four; -2 marks an empty cell and a value of 0
        // or more a piece.
        int piece = cells[c];
        set(v, "curCell", c);
        int value = getInt(v, "bonus");
        // OK takes the piece, right moves it into the empty cell.
        v.handleEvent(17, 0);
        v.handleEvent(0, -4);
        for (int k = 0; k < 50 && getInt(v, "gameStatePhase") != 1; k++) v.handleEvent(39, 0);
        assertEquals(1, getInt(v, "gameStatePhase"));
        assertEquals(piece, cells[c + 1]);
        assertEquals(-2, cells[c]);
        // The move costs one point of bonus.
        assertEquals(value - 1, getInt(v, "bonus"));
    }
}
