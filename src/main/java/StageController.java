/**
 * Runs a set of numbered menu stages (0 to 5), each built inside a SpriteSlots layout when
 * enterStage is called, with all state held in static fields. enterStage builds the widgets, sets
 * count, slot and a fresh enabled table, and then restores the stage's last selected index through
 * selectIndex. For that reason enterStage must run before any selection call. selectIndex moves
 * the pressed look and scrolls the visible window for list stages, shows a choice panel for stage
 * 2, and starts a timer for stage 5. selectPrevious and selectNext wrap around and skip disabled
 * items. Stage 2 depends on confirmChoice to pick the panel that showChoice later positions, while
 * stage 5 is animated by advanceStep on each timer event 45.
 */
public final class StageController
{

    /**
     * Last chosen index for each stage id 0 to 5, written by every successful selectIndex and read
     * back by enterStage.
     */
    public static int[] lastSelected = new int[6];
    /**
     * Text ids of the items for each stage, indexed by stage id; loadLayout makes one sprite and
     * one label per entry.
     */
    private static int[][] levelItems;
    /**
     * Per-item selectable flags, rebuilt with all true and count entries on every enterStage.
     */
    private static boolean[] enabled;
    public static int stage;
    public static int count;
    public static int current;
    private static int slot;
    private static int offsetX;
    private static int offsetY;
    /**
     * Index of the first item in the scrolled window of visibleCount items; rowGap and itemHeight
     * give the pixel step for each row.
     */
    private static int firstVisible;
    private static int visibleCount;
    private static int rowGap;
    private static int itemHeight;
    /**
     * Id of the stage 2 choice panel layout (38 or 39), or -1 until confirmChoice sets it.
     */
    private static byte panelId;
    /**
     * Number of advanceStep calls since stage 5 was entered; stepTimer is the pending timer slot,
     * or -1 after a cancel.
     */
    private static int tickCount;
    private static int stepTimer;
    /**
     * Extra label width for stage 2, used by enterStage and again by confirmChoice.
     */
    public static int shift;
    private static AnimatedSprite prevButton;
    private static AnimatedSprite nextButton;

    public static void enterStage(int id)
    {
        stage = id;
        slot = -1;
        firstVisible = 0;
        switch(id)
        {
        case 2: // '\002'
            count = 3;
            // Stage 2 layout starts out suspended; its three labels show Story.names for used
            // slots and text 30 otherwise.
            slot = SpriteSlots.add((byte)37);
            SpriteSlots.setSuspended(slot, true);
            Counter counter = Display.getLabel(slot, 0);
            byte sample[] = new byte[8];
            for(int k1 = 0; k1 < sample.length; k1++)
                sample[k1] = 87;

            // shift is how much a sample of eight glyphs in font 4 is wider than label 0, e.g. 80
            // against 64 gives 16, and 0 when it already fits.
            int widest = BitmapFont.textWidth(sample, 4);
            if(counter.bounds.width < widest)
                shift = widest - counter.bounds.width;
            else
                shift = 0;
            for(int l1 = 0; l1 < count; l1++)
            {
                Counter counter1 = Display.getLabel(slot, l1);
                // Each label grows by shift and moves left by shift, so its right edge stays in
                // place.
                counter1.resizeTo(counter1.bounds.width + shift, -1);
                counter1.moveBy(-shift, 0);
                if(!Story.isSlotUsed(l1))
                    counter1.setText(30);
                else
                    counter1.setText(Story.names[l1]);
            }

            panelId = -1;
            break;

        case 5: // '\005'
            // Cancels any step timer left from an earlier visit before the tick count restarts.
            if(stepTimer >= 0)
            {
                TimerSlots.cancel(stepTimer);
                stepTimer = -1;
            }
            tickCount = 0;
            slot = SpriteSlots.add((byte)5);
            int frameWidth = Assets.widthOf(69, 0);
            int frameHeight = Assets.heightOf(69, 0);
            // rowStep is the vertical distance between the first two sprites; sprite 8 is moved
            // down that far for each chapter reached.
            int rowStep = Display.getSprite(slot, 1).bounds.y - Display.getSprite(slot, 0).bounds.y;
            AnimatedSprite sprite = Display.getSprite(slot, 8);
            sprite.bounds.translate(0, Story.getChapter() * rowStep);
            for(int row = 0; row < 4; row++)
            {
                Counter counter2 = Display.getLabel(slot, row);
                counter2.setText(Story.chapterLabel(row));
                sprite = Display.getSprite(slot, row + 4);
                // Sprites 4 to 7 are shown only for rows before the current chapter.
                sprite.setVisible(row < Story.getChapter());
                Widget shape;
                Display.detach(shape = Display.getWidget(slot, 0));
                int pageCount = Story.getPageCount(row);
                int spacing = Assets.widthOf(69, 1) - frameWidth;
                // Centres pageCount frames of width frameWidth, spacing apart, inside the shape,
                // starting spacing-compensated from its left edge.
                int startX = (shape.bounds.x - spacing) + (shape.bounds.width - pageCount * (frameWidth + spacing) + spacing >> 1);
                // Frames sit on a shared bottom edge at the shape's vertical centre plus one frame
                // height, e.g. shape x 10, width 100, frame 8, spacing 2 and 4 pages give startX
                // 10 - 2 + ((100 - 40 + 2)>>1) = 39.
                int bottomY = shape.bounds.y + (shape.bounds.height - frameHeight >> 1) + frameHeight;
                for(int page = 0; page < pageCount; page++)
                {
                    // Frame 2 for rows already active, 1 for the first extra slots of the next row
                    // up to Story.getPage(), 0 for everything else.
                    int frame = row >= Story.getChapter() ? row > Story.getChapter() || page >= Story.getPage() ? 0 : 1 : 2;
                    // Each frame is lifted by its own height, so frames of different heights line
                    // up at bottomY.
                    AnimatedSprite pageSprite = new AnimatedSprite(startX + page * (frameWidth + spacing), bottomY - Assets.heightOf(69, frame), 69);
                    pageSprite.setFrameCentered(69, frame, row, false);
                    int index = SpriteSlots.findSlot((byte)5);
                    Display.addWidget(index, pageSprite, true);
                }

            }
            break;

        case 4: // '\004'
            // Stage 4 items are rebuilt from the nine replay label text ids (Story.replayLabel) on
            // every entry, replacing whatever the table held.
            levelItems[stage] = new int[9];
            for(int k = 0; k < 9; k++)
                levelItems[stage][k] = Story.replayLabel(k);

            loadLayout((byte)11);
            break;

        case 1: // '\001'
        case 3: // '\003'
            loadLayout((byte)31);
            break;

        case 0: // '\0'
            loadLayout((byte)11);
            break;
        }
        // Restores the remembered index and marks every item enabled before selecting it, so
        // selectIndex can press it.
        panelId = -1;
        current = lastSelected[stage];
        enabled = new boolean[count];
        for(int k = 0; k < count; k++)
            enabled[k] = true;

        selectIndex(current);
    }

    /**
     * Returns false and changes nothing for a disabled index; otherwise it applies the
     * stage-specific selection look and remembers the index.
     */
    public static boolean selectIndex(int index)
    {
        if(!enabled[index])
            return false;
        switch(stage)
        {
        case 2: // '\002'
            showChoice(index);
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 3: // '\003'
        case 4: // '\004'
            AnimatedSprite sprite = null;
            int delta = index - current;
            int previous = current;
            // first pass releases the previous item, second pass presses the new one
            for(int pass = 0; pass <= 1; pass++)
            {
                sprite = Display.getSprite(slot, current);
                sprite.setFrameCentered(sprite.tileIndex, pass, sprite.frameVariant, false);
                // sign is -1 for the release pass and +1 for the press pass.
                int sign = (pass << 1) - 1;
                int j = pass;
                int k = current;
                int l = index;
                int item = current;
                current = index;
                // step is nonzero in pass 0 only when the index changes, and always nonzero in
                // pass 1. So the old item moves back by the offset and the new one forward, and
                // re-selecting the current index just presses it.
                int step = sign * (j + k - l != 0 ? 1 : 0);
                sprite.moveBy(offsetX * step, offsetY * step);
                Counter counter = Display.getLabel(slot, item);
                counter.moveBy(offsetX * step, offsetY * step);
            }

            // After both passes the sprite is the newly selected one; if it lies outside the
            // visible window, the window scrolls just far enough to show it.
            if(!sprite.visible)
            {
                // Going up puts the new item first in the window and going down puts it last, e.g.
                // window 0 of 3 and a move from 2 to 3 gives 1 + (2-0-3) + 1 = 1 row; wrapping 0
                // to 5 with count 6 gives 3 rows.
                int rows;
                if(delta < 0)
                    rows = delta + (previous - firstVisible);
                else
                    rows = delta + (previous - firstVisible - visibleCount) + 1;
                firstVisible += rows;
                for(int k2 = 0; k2 < count; k2++)
                {
                    AnimatedSprite itemSprite;
                    (itemSprite = Display.getSprite(slot, k2)).moveBy(0, -(rowGap + itemHeight) * rows);
                    itemSprite.setVisible(k2 >= firstVisible && k2 <= (firstVisible + visibleCount) - 1);
                    itemSprite.dirty = true;
                    Counter counter1;
                    (counter1 = Display.getLabel(slot, k2)).moveBy(0, -(rowGap + itemHeight) * rows);
                    counter1.visible = k2 >= firstVisible && k2 <= (firstVisible + visibleCount) - 1;
                    counter1.dirty = true;
                }

            }
            break;

        case 5: // '\005'
            stepTimer = TimerSlots.scheduleWithArg(300, 45, 0, false);
            TimerSlots.start(stepTimer);
            break;
        }
        // Also recorded for stages 2 and 5, so re-entering a stage restores it.
        lastSelected[stage] = index;
        current = index;
        return true;
    }

    public static boolean selectPrevious()
    {
        int i;
        // Walks backwards with wraparound, e.g. count 4 and current 0 tries 3, 2, 1, and stops at
        // the first index that selectIndex accepts or when it is back at current.
        for(i = current; (i = (i - 1 + count) % count) != current && !selectIndex(i););
        if(i != current)
            return true;
        return false;
    }

    public static boolean selectNext()
    {
        int i;
        for(i = current; (i = (i + 1) % count) != current && !selectIndex(i););
        if(i != current)
            return true;
        return false;
    }

    public static void selectFirstEnabled()
    {
        // Selects the lowest enabled index unless it is already current; it does nothing when none
        // is enabled.
        for(int i = 0; i < count; i++)
            if(enabled[i])
            {
                if(i != current)
                    selectIndex(i);
                return;
            }

    }

    public static void setEnabled(int index, boolean on)
    {
        if(enabled[index] == on)
            return;
        enabled[index] = on;
        switch(stage)
        {
        default:
            break;
        case 1: // '\001'
        case 3: // '\003'
        case 4: // '\004'
            AnimatedSprite sprite = Display.getSprite(slot, index);
            // Stages 1, 3 and 4 draw disabled items with the last palette variant of tile 73 and
            // enabled ones with variant 0; other stages only change the flag.
            sprite.setVariantIndex(on ? 0 : Assets.paletteCount(73) - 1);
            break;
        }
    }

    public static boolean isEnabled(int index)
    {
        return enabled[index];
    }

    public static void removeMarkerItem()
    {
        int i = -1;
        // Looks for the first stage 0 entry with text id 5.
        for(int j = 0; j < levelItems[0].length; j++)
        {
            if(levelItems[0][j] != 5)
                continue;
            i = j;
            break;
        }

        if(i < 0)
            return;
        // The entry is kept when TitleScene.loadOptions() returns true, or, only if it does not,
        // when GameScene.initialize() does.
        if(TitleScene.loadOptions() || GameScene.initialize())
            return;
        // Copies around the entry, e.g. {4,5,6,7,8,9} becomes {4,6,7,8,9}; the change shows the
        // next time stage 0 is laid out.
        int trimmed[] = new int[levelItems[0].length - 1];
        if(i > 0)
            System.arraycopy(levelItems[0], 0, trimmed, 0, i);
        if(i < levelItems[0].length - 1)
            System.arraycopy(levelItems[0], i + 1, trimmed, i, trimmed.length - i);
        levelItems[0] = trimmed;
    }

    private static void loadLayout(byte layoutId)
    {
        // The layout's shape, template sprite and two arrow sprites are detached and then used
        // only as geometry; the template itself is never shown.
        slot = SpriteSlots.add(layoutId);
        count = levelItems[stage].length;
        StyledShape shape = (StyledShape)Display.findWidgetOfType(slot, 4);
        AnimatedSprite template = (AnimatedSprite)Display.findWidgetOfType(slot, 3);
        prevButton = (AnimatedSprite)Display.findWidgetOfType(slot, 3, 1);
        nextButton = (AnimatedSprite)Display.findWidgetOfType(slot, 3, 2);
        Display.detach(shape);
        Display.detach(template);
        Display.detach(prevButton);
        Display.detach(nextButton);
        itemHeight = template.bounds.height;
        // inset centres the template horizontally inside the shape.
        int inset = shape.bounds.width - template.bounds.width >> 1;
        visibleCount = shape.bounds.height / itemHeight;
        // Trims the window when it is a multiple-free fit, e.g. 3 rows for 2 items gives 3 -
        // (3/2)*(3%2) = 2, while 3 rows for 6 or 3 items stays 3.
        visibleCount = visibleCount - (visibleCount / count) * (visibleCount % count);
        // Equal gaps above, between and below the rows, e.g. height 100 with two rows of 30 gives
        // (100 - 60)/3 = 13.
        rowGap = (shape.bounds.height - itemHeight * visibleCount) / (visibleCount + 1);
        // The size difference between frames 0 and 1 of the template tile is the offset that
        // selectIndex applies to a pressed item.
        offsetX = template.bounds.width - Assets.widthOf(template.tileIndex, 1);
        offsetY = template.bounds.height - Assets.heightOf(template.tileIndex, 1);
        template.bounds.x = shape.bounds.x + inset;
        template.bounds.y = shape.bounds.y + rowGap;
        for(int k = 0; k < count; k++)
        {
            // Only the first visibleCount items start out visible, which matches firstVisible 0.
            boolean shown = k < visibleCount;
            AnimatedSprite sprite = new AnimatedSprite(template.bounds.x, template.bounds.y + (rowGap + itemHeight) * k, template.tileIndex);
            if(stage == 0)
                sprite.setFrameCentered(sprite.tileIndex, 0, k, false);
            else
                sprite.setFrameCentered(sprite.tileIndex, 0, 0, false);
            Counter counter = new Counter(sprite.bounds.x, sprite.bounds.y, sprite.bounds.width, sprite.bounds.height, levelItems[stage][k], (byte)4, (byte)1);
            Display.addWidget(slot, sprite, true);
            Display.addWidget(slot, counter, true);
            sprite.visible = shown;
            counter.visible = shown;
        }

        // Arrow buttons are added only when items overflow the window; otherwise they are cleared.
        if(count > visibleCount)
        {
            Display.addWidget(slot, prevButton, true);
            Display.addWidget(slot, nextButton, true);
        } else
        {
            nextButton = null;
            prevButton = null;
        }
    }

    private static void showChoice(int index)
    {
        // Until confirmChoice has picked a panel there is no panel to show, so nothing
        // happens.
        if(panelId < 0)
            return;
        AnimatedSprite sprite = null;
        // First pass hides the old item, second shows the new one, leaving the sprite on the new
        // item.
        for(int j = 0; j <= 1; j++)
        {
            sprite = Display.getSprite(slot, current);
            sprite.setVisible(j == 0);
            current = index;
        }

        // Resets the panel to step 0 and moves it onto the newly selected item's sprite before
        // resuming it, so it appears already in place.
        SpriteSlots.setStepByKey(panelId, 0);
        SpriteSlots.setPosition(panelId, sprite.bounds.x, sprite.bounds.y, true);
        Counter counter = (Counter)Display.findWidgetOfType(SpriteSlots.findSlot(panelId), 5);
        if(!Story.isSlotUsed(index))
            counter.setText(30);
        else
            counter.setText(Story.names[index]);
        SpriteSlots.setSuspended(SpriteSlots.findSlot(panelId), false);
    }

    public static void confirmChoice(int choice)
    {
        // Chooses the step of the stage 2 layout and widens every label by shift again, moving it
        // left only for choice 0.
        SpriteSlots.setStepByKey((byte)37, choice);
        for(int j = 0; j < count; j++)
        {
            Counter counter = Display.getLabel(slot, j);
            counter.resizeTo(counter.bounds.width + shift, -1);
            if(choice == 0)
                counter.moveBy(-shift, 0);
        }

        // Choice 0 uses panel 39 and choice 1 uses panel 38, each removing the other panel if
        // present; any other choice keeps the earlier panelId.
        if(choice == 0)
        {
            if(SpriteSlots.containsId(38))
                SpriteSlots.remove((byte)38);
            panelId = 39;
        } else
        if(choice == 1)
        {
            if(SpriteSlots.containsId(39))
                SpriteSlots.remove((byte)39);
            panelId = 38;
        }
        if(!SpriteSlots.isActive(panelId))
            SpriteSlots.add(panelId);
        // The panel is added if needed and stays suspended until showChoice has positioned it and
        // resumes it.
        SpriteSlots.setSuspended(SpriteSlots.findSlot(panelId), true);
        showChoice(current);
    }

    public static void advanceStep()
    {
        if(stepTimer >= 0)
            TimerSlots.cancel(stepTimer);
        // The first eight calls animate the pending page and re-arm event 45 with argument 0 after
        // 300; the ninth call sends argument 1 instead.
        if(tickCount++ < 8)
        {
            int menuSlot = SpriteSlots.findSlot((byte)5);
            int pagesBefore = 0;
            // first pending slot in the rows past the active ones, -1 when none matches
            int pending = -1;
            search:
            for(int j = 0; j < 4; j++)
            {
                int pageCount = Story.getPageCount(j);
                // Page counts of the chapters already completed are summed, so pending numbers
                // pages across all rows, e.g. counts {3,4}, chapter 1 and page 2 give 3 + 2 = 5.
                if(j < Story.getChapter())
                {
                    pagesBefore += pageCount;
                    continue;
                }
                for(int page = 0; page < pageCount; page++)
                    if(page == Story.getPage())
                    {
                        pending = pagesBefore + page;
                        break search;
                    }

            }

            AnimatedSprite sprite;
            // Sprites start at index 9, so pending of -1 addresses sprite 8.
            short nextVariant = (short)(((sprite = Display.getSprite(menuSlot, 9 + pending)).variant + 3) % 6);
            // Adds 3 modulo 6 to the variant, so it toggles between two values such as 0 and 3 on
            // each tick.
            sprite.setFrameKeepVariant(sprite.tileIndex, nextVariant, 48);
            stepTimer = TimerSlots.scheduleWithArg(300, 45, 0, false);
            TimerSlots.start(stepTimer);
        } else
        {
            stepTimer = TimerSlots.scheduleWithArg(300, 45, 1, false);
            TimerSlots.start(stepTimer);
        }
    }

    static 
    {
        stage = 0;
        count = 0;
        current = 0;
        slot = -1;
        firstVisible = 0;
        tickCount = 0;
        stepTimer = 0;
        // Item text ids for stages 0 to 4; the stage 2 list stays empty, and the stage 4 list is
        // refilled by enterStage.
        levelItems = (new int[][] {
            {
                4, 5, 6, 7, 8, 9
            }, {
                28, 29
            }, new int[0], {
                40, 41
            }, new int[0]
        });
    }
}
