/*
 * Shows a vertical list of text items, loaded as resources from text ids and drawn in a bitmap
 * font, and keeps the selected row in view by shifting a shared scrollOffset. setItems works out
 * how many rows fit, then either shrinks the bounds to whole rows and allows scrolling, or centres
 * the rows. handleEvent moves the selection through scrollTo, which updates scrollOffset and the
 * edge flags that updateArrows and onPaint read. In detail mode, event 17 starts a repeating timer
 * that delivers event 46. Each event 46 counts one blink, and event 17 is held on the EventBus
 * until five ticks have passed.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Widget
{

    /**
     * Item texts as loaded byte resources, one per row in text id order; onPaint both draws them
     * and measures them for the highlight box.
     */
    byte items[][];
    int padding;
    private int itemGap;
    private int topMargin;
    /**
     * Offset of row 0 from bounds.y; row i is drawn at bounds.y + scrollOffset + i*(fontHeight +
     * itemGap), so this goes negative once the list has scrolled down.
     */
    private int scrollOffset;
    /**
     * Number of rows that fit inside bounds, lowered to the item count when the list is shorter.
     */
    private int visibleItems;
    private boolean canScrollUp;
    private boolean canScrollDown;
    AnimatedSprite upArrow;
    AnimatedSprite downArrow;
    int selectedIndex;
    private boolean highlighted;
    private byte fontSize;
    public int highlightColor;
    private boolean withDetail;
    public int selectedIconFrame;
    public int iconFrame;
    public int selectedIconAnchor;
    public int blinkIconFrame;
    /**
     * Timer slot of the running confirm blink, or -1 when no blink is running; both onPaint and
     * handleEvent test it for that.
     */
    private int blinkTimer;
    private int blinkCount;

    public ScrollList(Rect rect, int textIds[])
    {
        super(rect);
        padding = 4;
        itemGap = 10;
        topMargin = 1;
        highlighted = false;
        fontSize = 3;
        highlightColor = 0;
        blinkTimer = -1;
        super.type = 7;
        setItems(textIds);
    }

    /**
     * Detail variant: rows sit only 1 pixel apart and each row gets an icon drawn next to its
     * text.
     */
    public ScrollList(Rect rect, int textIds[], byte byteArg, int i, boolean flag)
    {
        super(rect);
        padding = 4;
        itemGap = 10;
        topMargin = 1;
        highlighted = false;
        fontSize = 3;
        highlightColor = 0;
        blinkTimer = -1;
        super.type = 7;
        itemGap = 1;
        withDetail = true;
        setItems(textIds);
    }

    /**
     * Listens to event 0 (navigation) and event 17 while highlighted and stops listening
     * otherwise; calling again with the current flag does nothing.
     */
    public final void setHighlighted(boolean flag)
    {
        if(highlighted == flag)
        {
            return;
        } else
        {
            highlighted = flag;
            if(flag)
            {
                listen(0);
                listen(17);
            } else
            {
                stopListening(0);
                stopListening(17);
            }
            return;
        }
    }

    private void setItems(int textIds[])
    {
        byte loaded[][] = new byte[textIds.length][];
        for(int i = 0; i < textIds.length; i++)
            loaded[i] = Assets.loadResource((byte) 3, textIds[i]);

        items = loaded;
        // The added itemGap allows for the last row having no gap below it, e.g. height 60, font
        // 10, gap 10 gives (60+10)/(10+10) = 3 rows.
        visibleItems = (bounds.height + itemGap) / (BitmapFont.fontHeight(fontSize) + itemGap);
        if(visibleItems < loaded.length)
        {
            // Too many items: start at the top with only the down arrow on, and cut the height to
            // whole rows, e.g. 1 + 3*(10+10) = 61.
            scrollOffset = topMargin;
            canScrollDown = true;
            canScrollUp = false;
            bounds.setSize(-1, topMargin + visibleItems * (itemGap + BitmapFont.fontHeight(fontSize)));
        } else
        {
            int contentHeight = items.length * (BitmapFont.fontHeight(fontSize) + itemGap) - itemGap;
            // Centres the block, e.g. two rows of font 10 and gap 10 make 2*20-10 = 30 pixels, so
            // in height 60 the offset is (60-30)>>1 = 15.
            scrollOffset = bounds.height - contentHeight >> 1;
            if(visibleItems > loaded.length)
                visibleItems = loaded.length;
        }
        updateArrows();
        setHighlighted(true);
    }

    /**
     * Sets the selection and, only when the list scrolls, moves scrollOffset by the least needed:
     * a row above the top becomes the first row, and a row below the bottom becomes the last
     * visible row. A negative index returns before refresh.
     */
    private void scrollTo(int index)
    {
        selectedIndex = index;
        if(selectedIndex < 0)
            return;
        if(visibleItems < items.length)
            if(scrollOffset + selectedIndex * (BitmapFont.fontHeight(fontSize) + itemGap) < 0)
            {
                // Places the row at topMargin, e.g. index 2 with font 10 and gap 10 gives offset 1
                // - 40 = -39.
                scrollOffset = topMargin - selectedIndex * (BitmapFont.fontHeight(fontSize) + itemGap);
                canScrollDown = true;
                if(selectedIndex == 0)
                    canScrollUp = false;
                updateArrows();
            } else
            if(scrollOffset + selectedIndex * (BitmapFont.fontHeight(fontSize) + itemGap) + BitmapFont.fontHeight(fontSize) > super.bounds.height)
            {
                // Makes the row the last visible one, e.g. 3 visible and index 4 give 1 +
                // (3-1-4)*20 = -39, so the row spans 41 to 51 within height 61.
                scrollOffset = topMargin + (visibleItems - 1 - selectedIndex) * (BitmapFont.fontHeight(fontSize) + itemGap);
                canScrollUp = true;
                if(selectedIndex == items.length - 1)
                    canScrollDown = false;
                updateArrows();
            }
        refresh();
    }

    public final void updateArrows()
    {
        // Each arrow shows by its edge flag, set by setItems and scrollTo; a list that fits has
        // neither.
        if (visibleItems >= items.length) canScrollUp = canScrollDown = false;
        if(upArrow != null)
            upArrow.setVisible(canScrollUp);
        if(downArrow != null)
            downArrow.setVisible(canScrollDown);
    }

    public final void onPaint(Graphics g)
    {
        for(int i = 0; i < items.length; i++)
        {
            // Rows are not clipped here; rows scrolled out of bounds are still drawn at their
            // computed y.
            int rowY = super.bounds.y + scrollOffset + i * (itemGap + BitmapFont.fontHeight(fontSize));
            if(withDetail)
            {
                int icon = iconFrame;
                Rect rect;
                Rect rect1 = rect = new Rect(super.bounds.x, rowY, Assets.widthOf(icon), Assets.heightOf(icon));
                // The icon box is first aligned to the row's text box with anchor 32; the selected
                // row then aligns its own icon to that box using selectedIconAnchor.
                rect1.alignTo(new Rect(super.bounds.x + padding, super.bounds.y + scrollOffset + i * (BitmapFont.fontHeight(fontSize) + itemGap), BitmapFont.textWidth(items[i], fontSize), BitmapFont.fontHeight(fontSize)), 32);
                if(selectedIndex == i)
                {
                    // While a confirm blink is running, odd blink counts show blinkIconFrame so the
                    // selection flashes.
                    if(blinkTimer >= 0 && blinkCount % 2 != 0)
                        icon = blinkIconFrame;
                    else
                        icon = selectedIconFrame;
                    (rect = new Rect(super.bounds.x, rowY, Assets.widthOf(icon), Assets.heightOf(icon))).alignTo(rect1, selectedIconAnchor);
                }
                Assets.drawSprite(g, icon, rect.x, rect.y);
            }
            BitmapFont.drawText(items[i], super.bounds.x + padding, rowY, g, fontSize);
        }

        // The outline is drawn 3 pixels left of and 1 above the text, 4 wider and 2 taller; a
        // highlightColor of 0xff00ff turns it off.
        if(selectedIndex >= 0 && highlighted && highlightColor != 0xff00ff)
        {
            g.setColor(highlightColor);
            g.drawRect((super.bounds.x + padding) - 3, super.bounds.y + scrollOffset + selectedIndex * (itemGap + BitmapFont.fontHeight(fontSize)) - 1, BitmapFont.textWidth(items[selectedIndex], fontSize) + 4, BitmapFont.fontHeight(fontSize) + 2);
        }
    }

    public final void handleEvent(int event, int arg)
    {
        // Event 0 is a navigation event: arg -1 moves up and -2 moves down, both wrapping at the
        // ends.
        if(event == 0)
            if(arg == -1)
            {
                if(selectedIndex == 0)
                    scrollTo(items.length - 1);
                else
                    scrollTo(selectedIndex - 1);
            } else
            if(arg == -2)
                if(selectedIndex == items.length - 1)
                    scrollTo(0);
                else
                    scrollTo(selectedIndex + 1);
        if(withDetail)
        {
            // While a blink runs, navigation and further confirms are not listened to, and event
            // 17 stays acquired so it is held until the blink ends.
            if(event == 17 && blinkTimer < 0)
            {
                EventBus.acquire(17);
                stopListening(0);
                stopListening(17);
                listen(46);
                blinkTimer = TimerSlots.schedule(200, 46, true);
                TimerSlots.start(blinkTimer);
            }
            if(event == 46)
            {
                // blinkCount rises 1 to 4 over the first four ticks and the fifth tick ends the
                // blink, so counts 1 and 3 show the blink frame.
                if(blinkCount < 4)
                {
                    blinkCount++;
                } else
                {
                    stopListening(46);
                    TimerSlots.cancel(blinkTimer);
                    blinkTimer = -1;
                    blinkCount = 0;
                    EventBus.release(17);
                }
                // Every tick, including the final one, repaints so that the icon frame follows
                // blinkCount.
                repaintRegion(super.bounds);
            }
        }
    }

    public final void dispose()
    {
        // Removes the event listeners before the items are dropped.
        setHighlighted(false);
        items = null;
    }
}
