import static org.junit.Assert.*;

import org.junit.Test;

/**
 * One rule of each mini-game view, run through the view its event creates (Story.startStage,
 * prepareEvent, showEventChoices). The game loop is frozen meanwhile, so only the test thread
 * touches the slots, timers and events; keys reach the view through its Widget hook handleEvent.
 */
public class ViewRulesTest extends FrozenGameTest {

    @Test
    public void mastermindScoresTheShareOfRegionsPaintedInTheirSecretColour() throws Exception {
        MastermindScreen v = (MastermindScreen) runEvent(0);
        int[] secret = (int[]) get(v, "secretColors");
        int[] palette = (int[]) get(v, "palette");
        // The reveal animation (54) ends: the player's turn.
        v.handleEvent(16, 54);
        assertTrue(Settings.inputEnabled);
        // Right, then down from region 0 reach its neighbours 1 and 7 (rows of six).
        v.handleEvent(0, -4);
        v.handleEvent(0, -2);
        assertEquals(7, ((Integer) get(v, "currentRegion")).intValue());
        int n = secret.length;
        for (int i = 0; i < n; i++) {
            int c = 0;
            while (palette[c] != secret[i]) c++;
            // The last region gets a colour that is not its own.
            if (i == n - 1) c = (c + 1) % palette.length;
            set(v, "currentRegion", i);
            // 49 is the key code of 1 in MIDP, so 49 + c picks palette entry c.
            v.handleEvent(0, 49 + c);
            v.handleEvent(17, 0);
        }
        assertFalse("board full", Settings.inputEnabled);
        // Integer division before the times ten: with n 12, 11 * 100 / 12 = 91, so 910.
        assertEquals((n - 1) * 100 / n * 10, v.score);
    }

    @Test
    public void mastermindAtZeroPercentQueuesItsEndTimerOnce() throws Exception {
        MastermindScreen v = (MastermindScreen) runEvent(0);
        int[] secret = (int[]) get(v, "secretColors");
        int[] palette = (int[]) get(v, "palette");
        v.handleEvent(16, 54);
        for (int i = 0; i < secret.length; i++) {
            int c = 0;
            while (palette[c] == secret[i]) c++;
            set(v, "currentRegion", i);
            v.handleEvent(0, 49 + c);
            v.handleEvent(17, 0);
        }
        assertEquals(0, v.score);
        v.handleEvent(28, 0);
        int first = ((Integer) get(v, "animTimerId")).intValue();
        assertTrue(first != -1);
        v.handleEvent(28, 0);
        v.handleEvent(28, 0);
        // Later ticks leave the timer id as it was: the end timer is queued once.
        assertEquals(first, ((Integer) get(v, "animTimerId")).intValue());
    }

    @Test
    public void matchClaimingTheThirdCellOfALineScoresIt() throws Exception {
        MatchGame v = (MatchGame) runEvent(1);
        int[][][] cells = (int[][][]) get(v, "cells");
        // Mark 1 on the first two cells of row 0; two rights bring the cursor to the third.
        cells[0][0][0] = 1;
        cells[0][1][0] = 1;
        v.handleEvent(0, -4);
        v.handleEvent(0, -4);
        v.handleEvent(17, 0);
        assertEquals(1, cells[0][2][0]);
        // Frames: placement (phases 0..2), then the line check.
        for (int k = 0; k < 6 && cells[0][2][0] != 3; k++) v.handleEvent(28, 0);
        assertEquals(3, cells[0][0][0]);
        assertEquals(3, cells[0][1][0]);
        assertEquals(3, cells[0][2][0]);
        for (int k = 0; k < 10 && v.score == 0; k++) v.handleEvent(28, 0);
        assertEquals(100, v.score);
    }

    @Test
    public void matchStepKeepsRunningAfterItsStart() throws Exception {
        runEvent(1);
        assertTrue("step over before the player moved", Story.isWaiting());
    }

    @Test
    public void matchStepEndsAtTheTimeLimitAndTheNextPlaysOnAFreshBoard() throws Exception {
        MatchGame v = (MatchGame) runEvent(1);
        v.handleEvent(17, 0);
        assertEquals(1, ((int[][][]) get(v, "cells"))[0][0][0]);
        // An idle player: the clock's 90 one-second events run out.
        boolean waiting = true;
        for (int s = 0; s < 90 && waiting; s++) {
            // Event 44 is the one-second clock tick; cleared after each so they don't pile up.
            EventBus.post(44);
            waiting = Story.isWaiting();
            EventBus.clearEvents();
        }
        assertFalse("step over at the time limit", waiting);
        // The next step, as the event screen goes on after the result dialog.
        Story.finishEventStep();
        Story.endEventStep();
        // The next level as a new step; its board must start empty.
        Story.event.level++;
        Story.prepareEvent();
        Story.showEventChoices();
        MatchGame next = (MatchGame) Story.event;
        assertEquals(0, ((int[][][]) get(next, "cells"))[0][0][0]);
        assertTrue(Story.isWaiting());
    }

    @Test
    public void mazeMoveIntoAWallIsRefusedAndAnOpenWayIsTaken() throws Exception {
        MazeScreen v = (MazeScreen) runEvent(4);
        // OK leaves the intro and walks to node 1; the end of the walk (58) asks for a move.
        v.handleEvent(17, 0);
        assertEquals(1, MazeScreen.currentNode);
        v.handleEvent(16, 58);
        assertTrue(Settings.inputEnabled);
        // Facing 2 at node 1, right leads to direction 3: a wall.
        v.handleEvent(0, -4);
        assertEquals(1, MazeScreen.currentNode);
        assertTrue(Settings.inputEnabled);
        // Straight on leads to node 2.
        v.handleEvent(0, -1);
        assertEquals(2, MazeScreen.currentNode);
        // Input stays off while the walk to node 2 runs.
        assertFalse(Settings.inputEnabled);
    }
}
