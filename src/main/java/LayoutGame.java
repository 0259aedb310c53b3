/*
 * Runs a round on a wrapping strip of tile cells. A new round picks an unplayed three-tile pattern
 * and builds a shuffled board of 6, 8 or 10 tiles that holds the pattern's tiles and alternates
 * tall and wide shapes. The player scrolls the strip and selects the centered cell up to three
 * times. Animation-end events (type 16) then record each pick, grade the picks one after another
 * and light a star per grade. layoutBoard creates cellOrder, guesses and slotRects, so it must run
 * before any key handling; placedOrder, allCorrect and slotCount are static and shared by all
 * instances.
 */
import javax.microedition.lcdui.Graphics;

public final class LayoutGame extends ViewComponent
{
    private int[] levelSizes = new int[] { 6, 8, 10 };
    /**
     * Tile index (into tileCodes) of each board cell.
     */
    private int[] cellOrder;

    private Rect[] slotRects;
    private static final int[] tileCodes = new int[] { 147, 149, 151, 155, 152, 158, 165, 163, 166, 164 };
    private static final int[] labelColors = new int[] { 211, 208, 204, 205, 203, 209, 212, 206, 207, 210 };
    private static int[] highlightColors = new int[] { 217, 215, 216, 214 };
    /**
     * Three tile indices per pattern; a pick is correct if its tile is any of the three. Entries
     * within a pattern must differ, or layoutBoard could not find a taken tile again.
     */
    private static int[][] winPatterns = new int[][]
    {
        new int[] { 2, 7, 4 }, new int[] { 6, 5, 8 }, new int[] { 1, 6, 7 }, new int[] { 1, 2, 3 }
    };

    /**
     * Indices of played patterns in play order; static, so they are remembered across instances.
     */
    private static int[] placedOrder = null;
    private int placedCount;

    /**
     * Board cells picked this round, -1 for none; isGuessed relies on -1 never being a cell index.
     */
    private int[] guesses;
    private int guessCount = 0;

    public static int slotCount;
    /**
     * Cell shown in visible slot 0.
     */
    private int cursor = 0;
    private boolean inputLocked = false;
    private static boolean allCorrect = true;
    private Rect cursorRect;
    private byte[] guessMarkers = new byte[] { 92, 93, 94, 95 };

    public final void initialize()
    {
        SpriteSlots.add((byte)91);
        SpriteSlots.add((byte)96);

        layoutBoard(true);
        Display.update();
    }

    public final void unbindKeys()
    {
        stopListening(0);
        stopListening(17);
        stopListening(16);
        stopListening(13);
    }

    public final void bindKeys(final int level)
    {
        listen(0);
        listen(17);
        listen(16);
        listen(13);

        // A later step plays a new round on its level's board (6, 8 or 10 cells); a retry after
        // a guess lays the same round out again. The marks of the last round go first.
        final boolean newLevel = cellOrder.length != levelSizes[level];
        // guesses[0] != -1 means a pick was made. Ids 92 to 102 cover the markers and grading
        // sprites; 96, the board strip, stays and only has its position reset.
        if(newLevel || guesses[0] != -1)
        {
            for(int id = 92; id <= 102; ++id)
                if(id != 96)
                    SpriteSlots.remove((byte)id);
            SpriteSlots.setPosition((byte)96, 0, 0, true);
            layoutBoard(newLevel);
        }

        inputLocked = false;
        TimerSlots.resume(Settings.timerSlot);

        Settings.layoutPlayable = true;
        Display.setSoftKeys(21, 12);
    }

    private void layoutBoard(final boolean newRound)
    {
        this.inputLocked = false;
        Display.setSoftKeys(21, 12);

        final int slot = SpriteSlots.findSlot((byte)91);
        for(int i = 0; i < 3; ++i)
            Display.getSprite(slot, i).setVisible(false);

        if(LayoutGame.placedOrder == null)
        {
            LayoutGame.placedOrder = new int[levelCount];
            for(int i = 0; i < levelCount; ++i)
                LayoutGame.placedOrder[i] = -1;
        }

        if(newRound)
        {
            // collect the patterns that have not been played yet and pick one at random
            final int[] unplayed = new int[winPatterns.length - placedCount];

            // Skips played candidates; j = -1 restarts the scan after a bump, since the new value
            // may match an earlier entry. Example: placedOrder {1, 0} bumps 0 to 1, the restart
            // bumps it to 2, so unplayed is {2, 3}.
            for(int num = 0, i = 0; i < unplayed.length; ++i)
            {
                for(int j = 0; j < placedCount; ++j)
                {
                    if(num == placedOrder[j])
                    {
                        ++num;
                        j = -1;
                    }
                }

                unplayed[i] = num++;
            }

            final int rnd = Clock.nextInt(unplayed.length);
            placedOrder[placedCount++] = unplayed[rnd];

            final int[] tallTiles = new int[5];
            final int[] wideTiles = new int[5];

            // Tiles wider than tall go to wideTiles, the rest to tallTiles. Each buffer holds five,
            // so the ten tile codes must split five and five or the write overflows.
            int wideCount = 0, tallCount = 0;
            for(int i2 = 0; i2 < 10; ++i2)
            {
                final int spriteID = Assets.lookupFrame(tileCodes[i2], 0, 0);
                if(Assets.widthOf(spriteID) > Assets.heightOf(spriteID))
                    wideTiles[wideCount++] = i2;
                else
                    tallTiles[tallCount++] = i2;
            }

            // Board length comes from the level: 6, 8 or 10 cells, of which the first
            // three are always the current pattern's tiles.
            final int[] reqOrdered = new int[levelSizes[level]];

            int tallTaken = 0, wideTaken = 0;
            int seek = 0;
            // Scans both buffers in step with seek until the pattern's j-th tile turns up; a hit
            // marks it -1 and sets seek to -1 so the ++ restarts the scan at 0. Every index 0 to 9
            // sits in one buffer, so each tile is found.
            for(int j = 0; j < 3; )
            {
                if(winPatterns[placedOrder[placedCount-1]][j] == wideTiles[seek])
                {
                    reqOrdered[j++] = wideTiles[seek];
                    ++wideTaken;
                    wideTiles[seek] = -1;
                    seek = -1;
                }
                else if(winPatterns[placedOrder[placedCount-1]][j] == tallTiles[seek])
                {
                    reqOrdered[j++] = tallTiles[seek];
                    ++tallTaken;
                    tallTiles[seek] = -1;
                    seek = -1;
                }
                ++seek;
            }

            // fill the remaining cells with random unused tiles, balancing both shapes
            for(int i2 = 3; i2 < reqOrdered.length; ++i2)
            {
                if(wideTaken >= tallTaken)
                {
                    // Picks the roll-th free entry: each -1 passed pushes roll one further.
                    // Example: {-1, 4, -1, 7, 9} with roll 1 ends on index 3, tile 7.
                    int roll = Clock.nextInt(tallTiles.length - tallTaken);
                    for(int n = 0; n <= roll; ++n)
                        if(tallTiles[n] == -1)
                            ++roll;

                    reqOrdered[i2] = tallTiles[roll];
                    tallTiles[roll] = -1;
                    ++tallTaken;
                }
                else
                {
                    int roll = Clock.nextInt(wideTiles.length - wideTaken);
                    for(int n = 0; n <= roll; ++n)
                        if(wideTiles[n] == -1)
                            ++roll;

                    reqOrdered[i2] = wideTiles[roll];
                    wideTiles[roll] = -1;
                    ++wideTaken;
                }
            }

            cellOrder = new int[reqOrdered.length];
            for(int i = 0; i < cellOrder.length; ++i)
                cellOrder[i] = -1;

            for(int i = 0; i < cellOrder.length; ++i)
            {
                // Same skip trick over empty (-1) cells, so tile i lands in a random free cell.
                int roll = Clock.nextInt(cellOrder.length - i);
                for(int j = 0; j <= roll; ++j)
                    if(cellOrder[j] != -1)
                        ++roll;

                cellOrder[roll] = reqOrdered[i];
            }

            System.arraycopy(cellOrder, 0, reqOrdered, 0, cellOrder.length);

            // reorder so that the two shapes alternate
            boolean isTallExpected = Clock.nextInt(2) == 1;
            for(int i = 0; i < cellOrder.length; ++i)
            {
                for(int j = 0; j < reqOrdered.length; ++j)
                {
                    if(reqOrdered[j] != -1)
                    {
                        final int spriteID = Assets.lookupFrame(tileCodes[reqOrdered[j]], 0, 0);
                        if(isTallExpected == Assets.widthOf(spriteID) < Assets.heightOf(spriteID))
                        {
                            cellOrder[i] = reqOrdered[j];
                            reqOrdered[j] = -1;
                            isTallExpected = !isTallExpected;
                            break;
                        }
                    }
                }
            }
        }

        // Also runs for replays, so the pattern label is restored and the three pick labels are
        // cleared.
        Display.getLabel(slot, 0).setText(LayoutGame.highlightColors[LayoutGame.placedOrder[placedCount-1]]);
        for(int i = 0; i < 3; ++i)
            Display.getLabel(slot, i + 1).setText(-1);

        guesses = new int[3];
        for(int i = 0; i < 3; ++i)
            guesses[i] = -1;

        cursor = 0;
        final int spriteSlot = SpriteSlots.findSlot((byte)96);

        // Copies of the slot sprites' bounds: refreshSlots moves each sprite's own bounds, so the
        // fixed slot positions must be kept apart.
        slotRects = new Rect[LayoutGame.slotCount];
        for(int i = 0; i < LayoutGame.slotCount; ++i)
            slotRects[i] = new Rect(Display.getSprite(spriteSlot, i).bounds);

        refreshSlots();

        guessCount = 0;
        // guessMarkers[guessCount] marks the next guess position; its widget bounds are where the
        // guess animation is placed.
        final int widgetSlot = SpriteSlots.add(guessMarkers[guessCount]);
        cursorRect = Display.getWidget(widgetSlot, 0).bounds;
        LayoutGame.allCorrect = true;
    }

    private boolean isCorrect(final int n)
    {
        for(int index = 0; index < 3; ++index)
            if(cellOrder[n] == LayoutGame.winPatterns[LayoutGame.placedOrder[placedCount-1]][index])
                return true;

        return false;
    }

    private boolean isGuessed(final int n)
    {
        for(int index = 0; index < 3; ++index)
            if(guesses[index] == n)
                return true;

        return false;
    }

    /**
     * Slot i shows cell (cursor + i) % length: with 6 cells and cursor 4, slot 2 shows cell 0.
     */
    private void refreshSlots()
    {
        final int spriteSlot = SpriteSlots.findSlot((byte)96);
        for(int i = 0; i < LayoutGame.slotCount; ++i)
        {
            final AnimatedSprite sprite = Display.getSprite(spriteSlot, i);
            final int cell = (cursor + i) % cellOrder.length;
            final boolean guessed = isGuessed(cell);

            sprite.setFrameCentered(tileCodes[cellOrder[cell]], guessed ? 1 : 0, 0, false);
            // Anchor 48 is 0x10 | 0x20, which Rect.alignTo centers on both axes.
            sprite.bounds.alignTo(slotRects[i], 48);

            // The middle slot is the pickable one; handleKey computes the same cell.
            if(i == LayoutGame.slotCount >> 1)
            {
                // Select ignores a picked cell, so the left soft key becomes -1 instead of 21.
                if(guessed)
                    Display.setSoftKeys(-1, 12);
                else
                    Display.setSoftKeys(21, 12);

                Display.getLabel(spriteSlot, 0).setText(labelColors[cellOrder[cell]]);

                // The sprite after the visible slots shows frame 0 for a wide centered tile and
                // frame 1 otherwise.
                final AnimatedSprite sprite2 = Display.getSprite(spriteSlot, LayoutGame.slotCount);
                final boolean isWide = sprite.bounds.width > sprite.bounds.height;
                sprite2.setFrameCentered(sprite2.tileIndex, isWide ? 0 : 1, 0, true);
            }
        }
    }

    /**
     * Replays the round: layoutBoard(false) keeps the pattern and cells but clears picks, stars
     * and labels.
     */
    private void endRound()
    {
        this.inputLocked = false;

        SpriteSlots.remove((byte)101);
        SpriteSlots.remove((byte)97);
        SpriteSlots.setPosition((byte)96, 0, 0, true);

        this.layoutBoard(false);
        TimerSlots.resume(Settings.timerSlot);
    }

    public final void handleKey(final int type, final int param)
    {
        if(type == 0)
        {
            if(!this.inputLocked && guessCount < 3)
            {
                switch(param)
                {
                    case -4:
                        cursor = (cursor + cellOrder.length + 1) % cellOrder.length;
                        this.refreshSlots();
                        break;
                    case -3:
                        // Adding length first keeps a left move from 0 non-negative: with 6 cells,
                        // (0 + 6 - 1) % 6 = 5.
                        cursor = (cursor + cellOrder.length - 1) % cellOrder.length;
                        this.refreshSlots();
                        break;
                }
                return;
            }
        }
        else if(type == 17)
        {
            // inputLocked is set when sprite 101 ends; select then replays the round.
            if(inputLocked)
            {
                this.endRound();

                Settings.layoutPlayable = true;
                Display.setSoftKeys(21, 12);
                return;
            }

            // The type 13 handler suspends marker 95 at step 17; the next select resumes it and
            // pauses Settings.timerSlot.
            if(SpriteSlots.isActive((byte)95) && SpriteSlots.isPaused((byte)95))
            {
                TimerSlots.pause(Settings.timerSlot);

                SpriteSlots.setSuspended(SpriteSlots.findSlot((byte)95), false);
                Display.setSoftKeys(-1, 12);
                return;
            }

            final int pos = (cursor + (LayoutGame.slotCount >> 1)) % cellOrder.length;

            if(!isGuessed(pos))
            {
                // The pick label and the next marker wait for the end event of sprite 102.
                guesses[guessCount] = pos;

                SpriteSlots.add((byte)102);
                SpriteSlots.enableLoop((byte)102);
                SpriteSlots.add((byte)99);
                SpriteSlots.enableLoop((byte)99);

                SpriteSlots.setPosition((byte)102, cursorRect.x, cursorRect.y, false);
                ++guessCount;
                refreshSlots();
            }
            return;
        }
        else if(type == 13)
        {
            if((param == 95) && SpriteSlots.containsId(param) && (SpriteSlots.getStep((byte)param) == 17))
            {
                SpriteSlots.setSuspended(SpriteSlots.findSlot((byte)param), true);
                Display.setSoftKeys(15, 12);
                Settings.layoutPlayable = false;
            }
        }
        else if(type == 16)
        {
            if(param == 101)
            {
                SpriteSlots.remove((byte)95);
                inputLocked = true;

                if(allCorrect)
                    this.halt();
                else
                {
                    Display.setSoftKeys(17, 12);
                }
            }
            else if(param == 97)
            {
                // guessCount now counts picks left to grade: with 3 picks, n = 0 grades guesses[0]
                // and leaves 2.
                final int n = 3 - guessCount--;
                if(n < 3)
                {
                    SpriteSlots.remove((byte)97);
                    if(isCorrect(guesses[n]))
                        SpriteSlots.add((byte)98);
                    else
                        SpriteSlots.add((byte)100);
                }
            }
            else if(param == 98 || param == 100)
            {
                // One wrong pick clears allCorrect for the round; layoutBoard sets it back.
                if(param == 100)
                    LayoutGame.allCorrect = false;

                SpriteSlots.remove((byte)param);

                // The star follows the pick just graded: after guesses[0], guessCount is 2, so
                // index 3 - 2 - 1 = 0; the frame differs for correct and wrong.
                final AnimatedSprite dimmedStar = Display.getSprite(SpriteSlots.findSlot((byte)91), 3 - guessCount - 1);
                dimmedStar.setVisible(true);
                dimmedStar.setFrameByIndex((int)((param == 98) ? 131222L : 65686L), true);
                
                // Each grade starts the next until winIndex reaches 3; then a wrong round
                // schedules 39 on TimerSlots, and a correct one adds sprites 97 and 101.
                final int winIndex = 3 - guessCount--;
                if(winIndex < 3)
                {
                    SpriteSlots.remove((byte)97);
                    if(isCorrect(guesses[winIndex]))
                        SpriteSlots.add((byte)98);
                    else
                        SpriteSlots.add((byte)100);
                }
                else if(!LayoutGame.allCorrect)
                {
                    final int idx = TimerSlots.schedule(1000, 39, false);
                    TimerSlots.start(idx);
                }
                else
                {
                    SpriteSlots.add((byte)97, 2);
                    SpriteSlots.setSuspended(SpriteSlots.findSlot((byte)97), true);

                    if(!SpriteSlots.isActive((byte)101))
                    {
                        SpriteSlots.add((byte)101);
                        SpriteSlots.enableLoop((byte)101);
                    }
                }
            }
            else if(param == 99)
                SpriteSlots.remove((byte)99);
            else if(param == 102)
            {
                // Pick label guessCount (1 to 3) shows the picked tile's labelColors entry. The
                // third pick adds marker 95, passing 41, and loops it; before that, cursorRect
                // moves to the new marker.
                SpriteSlots.remove((byte)102);
                SpriteSlots.remove(guessMarkers[guessCount - 1]);
                final int spriteSlot = SpriteSlots.findSlot((byte)91);
                final Counter label = Display.getLabel(spriteSlot, guessCount);

                label.setFont((byte)3);
                final int pegColor = labelColors[cellOrder[guesses[guessCount - 1]]];
                label.setText(pegColor);

                final byte marker = guessMarkers[guessCount];
                final int last = SpriteSlots.add(marker, 0, (guessCount < 3) ? 0 : 41);

                if(guessCount >= 3)
                    SpriteSlots.enableLoop(marker);

                if(guessCount < 3)
                {
                    cursorRect = Display.getWidget(last, 0).bounds;
                }
            }
        }
        else if(type == 39)
        {
            // Type 39 matches the id scheduled after a wrong round; it drops marker 95 and replays
            // the round.
            SpriteSlots.remove((byte)95);
            endRound();
            Settings.layoutPlayable = true;
            Display.setSoftKeys(21, 12);
        }
    }

    public final void onPaint(final Graphics g) {}

    public final void halt()
    {
        super.halt();
        // 50 points per second left: 12 seconds give 600.
        this.addScore(Settings.secondsLeft * 50);
    }

    public final void start()
    {
        super.start();
        TimerSlots.pause(Settings.timerSlot);
    }

    public final void stop()
    {
        super.stop();
        TimerSlots.resume(Settings.timerSlot);
    }

    public final Rect computeViewport()
    {
        return null;
    }
}
