public final class StageController
{

    public static int[] lastSelected = new int[6];
    private static int[][] levelItems;
    private static boolean[] enabled;
    public static int stage;
    public static int count;
    public static int current;
    private static int sceneId;
    private static int offsetX;
    private static int offsetY;
    private static int firstVisible;
    private static int visibleCount;
    private static int rowGap;
    private static int itemHeight;
    private static byte pendingAction;
    private static int tickCount;
    private static int dialogId;
    public static int shift;
    private static AnimatedSprite prevButton;
    private static AnimatedSprite nextButton;

    public static void enterStage(int i)
    {
        stage = i;
        sceneId = -1;
        firstVisible = 0;
        switch(i)
        {
        case 2: // '\002'
            count = 3;
            sceneId = SpriteSlots.add((byte)37);
            SpriteSlots.setSuspended(sceneId, true);
            Counter counter = Display.getLabel(sceneId, 0);
            byte sample[] = new byte[8];
            for(int k1 = 0; k1 < sample.length; k1++)
                sample[k1] = 87;

            // Width of eight wide glyphs in font 4 is the widest value a counter must show;
            // counters grow left by the shortfall.
            int i2 = BitmapFont.textWidth(sample, 4);
            if(counter.bounds.width < i2)
                shift = i2 - counter.bounds.width;
            else
                shift = 0;
            for(int l1 = 0; l1 < count; l1++)
            {
                Counter counter1 = Display.getLabel(sceneId, l1);
                counter1.resizeTo(counter1.bounds.width + shift, -1);
                counter1.moveBy(-shift, 0);
                if(!Story.isSlotUsed(l1))
                    counter1.setText(30);
                else
                    counter1.setText(Story.names[l1]);
            }

            pendingAction = -1;
            break;

        case 5: // '\005'
            if(dialogId >= 0)
            {
                TimerSlots.cancel(dialogId);
                dialogId = -1;
            }
            tickCount = 0;
            sceneId = SpriteSlots.add((byte)5);
            int j = Assets.widthOf(69, 0);
            int l = Assets.heightOf(69, 0);
            int j1 = ((Widget)Display.getSprite(sceneId, 1)).bounds.y - ((Widget)Display.getSprite(sceneId, 0)).bounds.y;
            AnimatedSprite scroller = (AnimatedSprite)Display.getSprite(sceneId, 8);
            scroller.bounds.translate(0, Story.getChapter() * j1);
            for(int j2 = 0; j2 < 4; j2++)
            {
                Counter counter2 = Display.getLabel(sceneId, j2);
                counter2.setText(Story.scoreAt(j2));
                scroller = (AnimatedSprite)Display.getSprite(sceneId, j2 + 4);
                scroller.setVisible(j2 < Story.getChapter());
                Widget shape;
                Display.detach(shape = Display.getWidget(sceneId, 0));
                int l2 = Story.getPageCount(j2);
                int i1 = Assets.widthOf(69, 1) - j;
                // Centres l2 frames of width j with gap i1 inside the shape, starting
                // gap-compensated from its left edge.
                int j3 = (shape.bounds.x - i1) + (shape.bounds.width - l2 * (j + i1) + i1 >> 1);
                int k2 = shape.bounds.y + (shape.bounds.height - l >> 1) + l;
                for(int k3 = 0; k3 < l2; k3++)
                {
                    // Frame 2 for rows already active, 1 for the first extra slots of the next row
                    // up to extraCount, 0 for everything else.
                    int l3 = j2 >= Story.getChapter() ? j2 > Story.getChapter() || k3 >= Story.getPage() ? 0 : 1 : 2;
                    AnimatedSprite scroller1 = new AnimatedSprite(j3 + k3 * (j + i1), k2 - Assets.heightOf(69, l3), 69);
                    scroller1.setFrameCentered(69, l3, j2, false);
                    int index = SpriteSlots.findSlot((byte)5);
                    Display.addWidget(index, scroller1, true);
                }

            }
            break;

        case 4: // '\004'
            // Stage 4 items are rebuilt from the nine current flag values on every entry,
            // replacing whatever the table held.
            levelItems[stage] = new int[9];
            for(int k = 0; k < 9; k++)
                levelItems[stage][k] = Story.getFlag(k);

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
        pendingAction = -1;
        // lastSelected must be in range for the new count; enabled is reset so every item starts
        // selectable.
        current = lastSelected[stage];
        enabled = new boolean[count];
        for(int k = 0; k < count; k++)
            enabled[k] = true;

        selectIndex(current);
    }

    public static boolean selectIndex(int i)
    {
        // A disabled item is refused here, so callers can probe indices and move on, as
        // selectPrevious and selectNext do.
        if(!enabled[i])
            return false;
        switch(stage)
        {
        case 2: // '\002'
            showChoice(i);
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 3: // '\003'
        case 4: // '\004'
            AnimatedSprite scroller = null;
            int k1 = i - current;
            int l1 = current;
            // first pass releases the previous item, second pass presses the new one
            for(int i1 = 0; i1 <= 1; i1++)
            {
                scroller = (AnimatedSprite)Display.getSprite(sceneId, current);
                scroller.setFrameCentered(scroller.tileIndex, i1, scroller.frameVariant, false);
                int i2 = (i1 << 1) - 1;
                int j = i1;
                int k = current;
                int l = i;
                int i3 = current;
                current = i;
                // Sign is -1 on the release pass and +1 on the press pass; the factor is 0 when
                // reselecting the same item, so nothing shifts then.
                int j2 = i2 * (j + k - l != 0 ? 1 : 0);
                // Releasing moves the old item back by the frame size difference and pressing
                // moves the new one out by it, so repeated selections never drift.
                scroller.moveBy(offsetX * j2, offsetY * j2);
                Counter counter = Display.getLabel(sceneId, i3);
                counter.moveBy(offsetX * j2, offsetY * j2);
            }

            // After both passes the scroller is the newly selected one; if it lies outside the
            // visible window, the window scrolls just far enough to show it.
            if(!((Widget) (scroller)).visible)
            {
                int j1;
                // Moving up puts the new item at the top row; moving down puts it at the bottom
                // row, hence the extra +1 against the window end.
                if(k1 < 0)
                    j1 = k1 + (l1 - firstVisible);
                else
                    j1 = k1 + (l1 - firstVisible - visibleCount) + 1;
                firstVisible += j1;
                for(int k2 = 0; k2 < count; k2++)
                {
                    AnimatedSprite scroller1;
                    (scroller1 = (AnimatedSprite)Display.getSprite(sceneId, k2)).moveBy(0, -(rowGap + itemHeight) * j1);
                    scroller1.setVisible(k2 >= firstVisible && k2 <= (firstVisible + visibleCount) - 1);
                    scroller1.dirty = true;
                    Counter counter1;
                    (counter1 = Display.getLabel(sceneId, k2)).moveBy(0, -(rowGap + itemHeight) * j1);
                    counter1.visible = k2 >= firstVisible && k2 <= (firstVisible + visibleCount) - 1;
                    counter1.dirty = true;
                }

            }
            break;

        case 5: // '\005'
            dialogId = TimerSlots.scheduleWithArg(300, 45, 0, false);
            TimerSlots.start(dialogId);
            break;
        }
        // Remembered per stage so enterStage reopens the stage on the last chosen item.
        lastSelected[stage] = i;
        current = i;
        return true;
    }

    public static boolean selectPrevious()
    {
        int i;
        // Walks backwards with wraparound, skipping disabled items; stops after one full lap, so
        // false means no other item accepted the selection.
        for(i = current; (i = (i - 1 + count) % count) != current && !selectIndex(i););
        if(i != current)
            return true;
        return false;
    }

    public static boolean selectNext()
    {
        int i;
        // Same as selectPrevious but forwards; with count 1 the loop ends at once and returns
        // false.
        for(i = current; (i = (i + 1) % count) != current && !selectIndex(i););
        if(i != current)
            return true;
        return false;
    }

    public static void selectFirstEnabled()
    {
        for(int i = 0; i < count; i++)
            if(enabled[i])
            {
                if(i != current)
                    selectIndex(i);
                return;
            }

    }

    public static void setEnabled(int i, boolean flag)
    {
        if(enabled[i] == flag)
            return;
        enabled[i] = flag;
        switch(stage)
        {
        default:
            break;
        case 1: // '\001'
        case 3: // '\003'
        case 4: // '\004'
            AnimatedSprite scroller = (AnimatedSprite)Display.getSprite(sceneId, i);
            scroller.setVariantIndex(flag ? 0 : Assets.frameCount(73) - 1);
            break;
        }
    }

    public static boolean isEnabled(int i)
    {
        return enabled[i];
    }

    public static void removeMarkerItem()
    {
        int i = -1;
        for(int j = 0; j < levelItems[0].length; j++)
        {
            if(levelItems[0][j] != 5)
                continue;
            i = j;
            break;
        }

        if(i < 0)
            return;
        if(TitleScene.loadOptions() || GameScene.initialize())
            return;
        // Removes the first item equal to 5 from stage 0, keeping the others in order; does
        // nothing when absent or while the title or an overlay is showing.
        int trimmed[] = new int[levelItems[0].length - 1];
        if(i > 0)
            System.arraycopy(levelItems[0], 0, trimmed, 0, i);
        if(i < levelItems[0].length - 1)
            System.arraycopy(levelItems[0], i + 1, trimmed, i, trimmed.length - i);
        levelItems[0] = trimmed;
    }

    private static void loadLayout(byte layoutId)
    {
        sceneId = SpriteSlots.add(layoutId);
        count = levelItems[stage].length;
        StyledShape shape = (StyledShape)Display.findWidgetOfType(sceneId, 4);
        AnimatedSprite scroller = (AnimatedSprite)Display.findWidgetOfType(sceneId, 3);
        prevButton = (AnimatedSprite)Display.findWidgetOfType(sceneId, 3, 1);
        nextButton = (AnimatedSprite)Display.findWidgetOfType(sceneId, 3, 2);
        Display.detach(shape);
        Display.detach(scroller);
        Display.detach(prevButton);
        Display.detach(nextButton);
        itemHeight = ((Widget) (scroller)).bounds.height;
        int j = shape.bounds.width - ((Widget) (scroller)).bounds.width >> 1;
        visibleCount = shape.bounds.height / itemHeight;
        // Trims the row count by the product of quotient and remainder against count; rowGap then
        // spreads the leftover height evenly above, between and below the rows.
        int i = visibleCount - (visibleCount / count) * (visibleCount % count);
        visibleCount = i;
        // Example: height 100, item 20, 4 rows leaves 20 spread over 5 gaps, giving rowGap 4.
        rowGap = (shape.bounds.height - itemHeight * visibleCount) / (visibleCount + 1);
        offsetX = ((Widget) (scroller)).bounds.width - Assets.widthOf(scroller.tileIndex, 1);
        offsetY = ((Widget) (scroller)).bounds.height - Assets.heightOf(scroller.tileIndex, 1);
        ((Widget) (scroller)).bounds.x = shape.bounds.x + j;
        ((Widget) (scroller)).bounds.y = shape.bounds.y + rowGap;
        for(int k = 0; k < count; k++)
        {
            boolean flag = k < visibleCount;
            AnimatedSprite scroller1 = new AnimatedSprite(((Widget) (scroller)).bounds.x, ((Widget) (scroller)).bounds.y + (rowGap + itemHeight) * k, scroller.tileIndex);
            if(stage == 0)
                scroller1.setFrameCentered(scroller1.tileIndex, 0, k, false);
            else
                scroller1.setFrameCentered(scroller1.tileIndex, 0, 0, false);
            Counter counter = new Counter(((Widget) (scroller1)).bounds.x, ((Widget) (scroller1)).bounds.y, ((Widget) (scroller1)).bounds.width, ((Widget) (scroller1)).bounds.height, levelItems[stage][k], (byte)4, (byte)1);
            Display.addWidget(sceneId, scroller1, true);
            Display.addWidget(sceneId, counter, true);
            ((Widget) (scroller1)).visible = flag;
            ((Widget) (counter)).visible = flag;
        }

        // Arrow buttons are only added when items overflow the window; otherwise they are cleared
        // so they cannot be used.
        if(count > visibleCount)
        {
            Display.addWidget(sceneId, prevButton, true);
            Display.addWidget(sceneId, nextButton, true);
        } else
        {
            nextButton = null;
            prevButton = null;
        }
    }

    private static void showChoice(int i)
    {
        // Until confirmChoice has picked a panel there is no pending action to show, so nothing
        // happens.
        if(pendingAction < 0)
            return;
        AnimatedSprite scroller = null;
        // First pass hides the old item, second shows the new one, leaving the scroller on the new
        // item.
        for(int j = 0; j <= 1; j++)
        {
            scroller = (AnimatedSprite)Display.getSprite(sceneId, current);
            scroller.setVisible(j == 0);
            current = i;
        }

        SpriteSlots.setStepByKey(pendingAction, 0);
        SpriteSlots.setPosition(pendingAction, ((Widget) (scroller)).bounds.x, ((Widget) (scroller)).bounds.y, true);
        Counter counter = (Counter)Display.findWidgetOfType(SpriteSlots.findSlot(pendingAction), 5);
        if(!Story.isSlotUsed(i))
            counter.setText(30);
        else
            counter.setText(Story.names[i]);
        SpriteSlots.setSuspended(SpriteSlots.findSlot(pendingAction), false);
    }

    public static void confirmChoice(int i)
    {
        SpriteSlots.setStepByKey((byte)37, i);
        for(int j = 0; j < count; j++)
        {
            Counter counter = Display.getLabel(sceneId, j);
            counter.resizeTo(counter.bounds.width + shift, -1);
            // Counters widen by shift each time; only choice 0 moves them left as well.
            if(i == 0)
                counter.moveBy(-shift, 0);
        }

        if(i == 0)
        {
            if(SpriteSlots.containsId(38))
                SpriteSlots.remove((byte)38);
            pendingAction = 39;
        } else
        if(i == 1)
        {
            if(SpriteSlots.containsId(39))
                SpriteSlots.remove((byte)39);
            pendingAction = 38;
        }
        if(!SpriteSlots.isActive(pendingAction))
            SpriteSlots.add(pendingAction);
        SpriteSlots.setSuspended(SpriteSlots.findSlot(pendingAction), true);
        showChoice(current);
    }

    public static void advanceStep()
    {
        if(dialogId >= 0)
            TimerSlots.cancel(dialogId);
        // Up to eight steps cycle the first extra slot's frame variant by 3 modulo 6; after that a
        // timer with a different argument is scheduled instead.
        if(tickCount++ < 8)
        {
            int k = SpriteSlots.findSlot((byte)5);
            int i = 0;
            // first pending slot in the rows past the active ones, -1 when none matches
            int i1 = -1;
            search:
            for(int j = 0; j < 4; j++)
            {
                int l = Story.getPageCount(j);
                if(j < Story.getChapter())
                {
                    i += l;
                    continue;
                }
                for(int l1 = 0; l1 < l; l1++)
                    if(l1 == Story.getPage())
                    {
                        i1 = i + l1;
                        break search;
                    }

            }

            AnimatedSprite scroller;
            // Sprites start at index 9, so i1 of -1 addresses sprite 8.
            short nextVariant = (short)(((scroller = (AnimatedSprite)Display.getSprite(k, 9 + i1)).variant + 3) % 6);
            scroller.setFrameKeepVariant(scroller.tileIndex, nextVariant, 48);
            dialogId = TimerSlots.scheduleWithArg(300, 45, 0, false);
            TimerSlots.start(dialogId);
        } else
        {
            dialogId = TimerSlots.scheduleWithArg(300, 45, 1, false);
            TimerSlots.start(dialogId);
        }
    }

    static 
    {
        stage = 0;
        count = 0;
        current = 0;
        sceneId = -1;
        firstVisible = 0;
        tickCount = 0;
        dialogId = 0;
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
