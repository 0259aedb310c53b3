/*
 * Shows a chooser over the options that loadOptions reads from application properties, and
 * loadOptions must run before construction. State 0 shows the selected option's icon, with arrows
 * when there is more than one option, and a two-line text picker below it that scrolls up and down
 * on timer events 36 and 35 if it would overlap the footer. Event 0 with param -3 or -4 steps the
 * selection and then waits for event 28 to rebuild the view. Event 17 moves to state 1, and in
 * state 1 it publishes selectedOption and posts 30. Event 18 clears the choice and either returns
 * to state 0 or ends through 28 and 31.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleScene extends Widget {
    /**
     * Indices into optionNames and both itemIds rows, in display order, built by loadOptions;
     * index 3 is appended last when the extra option is enabled.
     */
    private static int[] selectionOrder;
    private static int optionCount;
    private int margin;
    private int rowGap;
    private int edgeGap;
    private static String[] optionNames;
    public static String selectedOption;
    private int state;
    private int selected;
    private Counter picker;
    private Rect buttonArea;
    private Rect pickerClip;
    private byte style;
    private byte fontId;
    private AnimatedSprite[] arrows;
    private AnimatedSprite scrollDown;
    private AnimatedSprite icon;
    /**
     * Slot from the one-shot schedule with 1024 and event 36, or -1 when none is set.
     */
    private int pauseTimer;
    /**
     * Repeating slot scheduled with 128 and event 35 that drives the one-pixel picker scroll, or
     * -1 when none is set.
     */
    private int stepTimer;
    /**
     * Scroll direction, flipped on each event 36; false moves the picker up.
     */
    private boolean movingDown;
    private static int[][] itemIds;
    private static int[] keyIds;
    private byte[] leftLabel;
    private byte[] rightLabel;
    private int currentId;
    private static String extraUrl;
    /**
     * Set while a selection change waits for event 28; it blocks further stepping and makes
     * onPaint draw only the footer text.
     */
    private boolean animating;
    /**
     * Set by event 18 in state 0; onPaint then draws nothing, and event 28 posts 31.
     */
    private boolean finished;

    static {
        // Row 0 holds the picker text id and row 1 the icon id for options 0 to 3; row 1 from
        // index 3 on also holds the arrow and scroll sprite ids, which the constructor acquires
        // and dispose releases as one set.
        itemIds  = new int[][] {
                {354, 355, 356, 357},
                {11, 12, 13, 0x10000, 3, 0x1000003, 0x2000003, 0x10006, 0x20006}
        };
        // Property-name string ids: the first three name options 0 to 2, and 422 to 425 are read
        // in loadOptions.
        keyIds = new int[]{414, 415, 416, 417, 418, 419, 420, 421, 426, 429, 428, 427, 422, 424, 425, 423};
    }

    TitleScene(Rect area) {
        super(area);
        // -1 marks "no timer" for pauseTimer and stepTimer, and cancelTimers relies on it.
        style = -1;
        fontId = -1;
        pauseTimer = -1;
        stepTimer = -1;
        // Spacings scale with the widget height; a height of 200 gives margin 2, rowGap 3 and
        // edgeGap 10.
        margin = area.height / 100;
        rowGap = area.height / 60;
        edgeGap = area.height / 20;
        style = 0;
        fontId = 2;
        // selectionOrder must already be filled by loadOptions, and selected is still 0 here. Ids
        // from index 3 on include the arrow and scroll sprites created below. dispose releases the
        // same set.
        Assets.acquire(itemIds[1][selectionOrder[selected]]);
        for (int i = 3; i < itemIds[1].length; i++) {
            Assets.acquire(itemIds[1][i]);
        }
        this.arrows = new AnimatedSprite[2];
        this.arrows[0] = new AnimatedSprite(0, 0, 0x10006, (byte) -1);
        this.arrows[1] = new AnimatedSprite(0, 0, 0x20006, (byte) -1);
        this.scrollDown = new AnimatedSprite(0, 0, 0x10000, (byte) -1);
        selected = 0;
        // setState(0) takes a second hold on the shown icon id, and event 28 later releases it for
        // the old icon before taking one on the new.
        setState(0);
        // Event 28 is not listened here; it is added only while a selection change or exit is
        // pending.
        this.listen(0);
        this.listen(17);
        this.listen(18);
        this.listen(36);
        this.listen(35);
    }

    /**
     * Clears the icon, both timers and any queued 36 and 35 events before the switch, so a running
     * scroll cannot carry into the new state.
     */
    private void setState(int state) {
        this.state = state;
        this.icon = null;
        cancelTimers();
        EventBus.purge(36);
        EventBus.purge(35);
        switch (state) {
            case 0:
                this.currentId = itemIds[1][this.selectionOrder[this.selected]];
                Assets.acquire(this.currentId);
                this.icon = new AnimatedSprite(0, 0, Assets.getFrame(this.currentId));
                int iconWidth = this.icon.bounds.width;
                int iconX = (super.bounds.width - iconWidth) / 2;
                // The picker starts below the icon: rowGap, then the icon height, then margin.
                int iconY = this.rowGap + this.icon.bounds.height + this.margin;
                // Example: height 200, font height 10, rowGap 3, icon height 40 and margin 2 give
                // iconY 45 and clipHeight 200 - 10 - 45 = 145.
                int clipHeight = super.bounds.height - BitmapFont.fontHeight(this.fontId) - iconY;
                // Two font lines high, matching the two-line picker.
                this.buttonArea = new Rect(iconX, iconY, iconWidth, BitmapFont.fontHeight(this.fontId) * 2);
                final int pickerItem = itemIds[0][this.selectionOrder[this.selected]];
                this.picker = new Counter(iconX, iconY, iconWidth, this.buttonArea.height, pickerItem, this.style, (byte) 1);
                final int arrowX = (super.bounds.width - this.icon.bounds.width) / 2;
                // Arrows are centred vertically on the icon and placed just outside its left and
                // right edges.
                final int arrowY = this.rowGap + (this.icon.bounds.height - this.arrows[0].bounds.height) / 2;
                this.arrows[0].bounds.setPosition(arrowX - this.arrows[0].bounds.width, arrowY);
                this.arrows[1].bounds.setPosition(arrowX + this.icon.bounds.width, arrowY);
                this.icon.bounds.setPosition(arrowX, this.rowGap);
                Rect footer = new Rect(0, super.bounds.height - BitmapFont.fontHeight(this.fontId), super.bounds.width, BitmapFont.fontHeight(this.fontId));
                this.pickerClip = new Rect(iconX, iconY, iconWidth, clipHeight);
                // An overlapping picker scrolls, starting after a one-shot pause; otherwise it is
                // centred in pickerClip and stays still, e.g. clip 145 and picker 20 move it down
                // 62.
                if (this.buttonArea.intersects(footer)) {
                    this.pauseTimer = TimerSlots.schedule(1024, 36, false);
                    TimerSlots.start(this.pauseTimer);
                } else {
                    this.picker.bounds.translate(0, (this.pickerClip.height - this.picker.bounds.height) / 2);
                }
                this.leftLabel = Assets.loadResource((byte) 3, 384);
                this.rightLabel = Assets.loadResource((byte) 3, 383);
                return;
            case 1:
                this.scrollDown.bounds.setPosition((super.bounds.width - this.scrollDown.bounds.width) / 2, this.edgeGap);
                // The state 1 picker takes three quarters of the width and a third of the height
                // plus two margins, centred: 176 by 200 with margin 2 gives 132 by 70 at 22, 65.
                final int pickerW = super.bounds.width * 3 / 4;
                final int pickerH = super.bounds.height / 3 + this.margin * 2;
                final int pickerX = (super.bounds.width - pickerW) / 2;
                final int pickerY = (super.bounds.height - pickerH) / 2;
                this.pickerClip = new Rect(pickerX, pickerY, pickerW, pickerH);
                this.picker = new Counter(pickerX, pickerY, pickerW, pickerH, 387, this.style, (byte) 1);
                this.leftLabel = Assets.loadResource((byte) 3, 381);
                this.rightLabel = Assets.loadResource((byte) 3, 382);
                return;
            default:
                return;
        }
    }

    /**
     * Rebuilds optionNames and selectionOrder and reports whether any option is available.
     */
    public static boolean loadOptions() {
        optionCount = 0;
        String appProperty = null;
        optionCount = 0;
        optionNames = new String[4];
        int[] found = new int[3];
        int n = 0;
        // Options 0 to 2 count only with a set, non-empty property; found keeps their indices in
        // order, so if only options 0 and 2 are present, n is 2 and found starts 0, 2.
        for (int i = 0; i < 3; ++i) {
            appProperty = CMIDlet.midlet.getAppProperty(Assets.getString(keyIds[i]));
            if (itemIds[1][i] > 0 && appProperty != null && appProperty.compareTo("") != 0) {
                optionNames[i] = appProperty;
                found[n] = i;
                ++n;
            }
        }
        appProperty = CMIDlet.midlet.getAppProperty(Assets.getString(422));
        // Option 3 takes its name from the property keyed by string 423 and keeps it in extraUrl
        // even when the option is not added to the order.
        extraUrl = optionNames[3] = CMIDlet.midlet.getAppProperty(Assets.getString(423));
        if (appProperty != null) {
            appProperty = appProperty.trim();
            String secondKey = Assets.getString(425);
            String firstKey = Assets.getString(424);
            // Option 3 is appended only when its name exists and the trimmed property keyed by 422
            // equals string 425 or 424; both matches build the same array.
            if (extraUrl != null && (appProperty.compareTo(secondKey) == 0 || appProperty.compareTo(firstKey) == 0)) {
                if (appProperty.compareTo(secondKey) == 0) {
                    selectionOrder = new int[optionCount = n + 1];
                    selectionOrder[n] = 3;
                }
                else if (appProperty.compareTo(firstKey) == 0) {
                    selectionOrder = new int[optionCount = n + 1];
                    selectionOrder[n] = 3;
                }
            }
            else {
                selectionOrder = new int[optionCount = n];
            }
        }
        else {
            selectionOrder = new int[optionCount = n];
        }
        // Found indices fill the front, so found 0, 2 with option 3 enabled gives 0, 2, 3.
        System.arraycopy(found, 0, selectionOrder, 0, n);
        if (selectionOrder != null) {
            optionCount = selectionOrder.length;
        }
        // When this is false selectionOrder is empty, and the constructor's lookup of
        // selectionOrder[0] would throw.
        return optionCount > 0;
    }

    /**
     * Paints 3-pixel bands from the top and bottom edges toward the middle, each pair blended from
     * color1 toward color2 by i/count per channel; height 100 gives count 53 and 18 band pairs.
     */
    public static void drawGradient(Graphics graphics, Rect area, int color1, int color2) {
        int count = area.height / 2 + 3;
        int a = (color2 >> 24) - (color1 >> 24);
        int r = (color2 >> 16 & 0xFF) - (color1 >> 16 & 0xFF);
        int g = (color2 >> 8 & 0xFF) - (color1 >> 8 & 0xFF);
        int b = (color2 & 0xFF) - (color1 & 0xFF);
        for (int i = 0, j = area.height; i < count; i += 3, j -= 3) {
            graphics.setColor((color1 >> 24) + a * i / count << 24 | (color1 >> 16 & 0xFF) + r * i / count << 16 | (color1 >> 8 & 0xFF) + g * i / count << 8 | (color1 & 0xFF) + b * i / count);
            graphics.fillRect(area.x, area.y + i, area.width, 3);
            graphics.fillRect(area.x, area.y + j, area.width, 3);
        }
    }

    public final void dispose() {
        this.stopListening(0);
        this.stopListening(17);
        this.stopListening(18);
        this.stopListening(36);
        this.stopListening(35);
        this.cancelTimers();
        this.arrows = null;
        this.icon = null;
        this.scrollDown = null;
        // These releases mirror the constructor's acquires: the current selection's icon, whose
        // hold moves with each step, and the shared tail of row 1.
        Assets.release(itemIds[1][this.selectionOrder[this.selected]]);
        for (int i = 3; i < itemIds[1].length; i++) {
            Assets.release(itemIds[1][i]);
        }
    }

    /**
     * Cancels only the slots that are set and resets them to -1, so a second call does nothing.
     */
    private void cancelTimers() {
        if (this.pauseTimer >= 0) {
            TimerSlots.cancel(this.pauseTimer);
            this.pauseTimer = -1;
        }
        if (this.stepTimer >= 0) {
            TimerSlots.cancel(this.stepTimer);
            this.stepTimer = -1;
        }
    }

    /**
     * area is the footer strip, one font height tall at the bottom.
     */
    public final void onPaint(Graphics graphics) {
        Rect area = new Rect(0, super.bounds.height - BitmapFont.fontHeight(this.fontId), super.bounds.width, BitmapFont.fontHeight(this.fontId));
        // During a selection change only the footer is redrawn with text 389; the rest stays as
        // last drawn until event 28 runs setState(0).
        if (this.animating) {
            graphics.setColor(0);
            graphics.fillRect(area.x, area.y, area.width, area.height);
            byte[] textOk = Assets.loadResource((byte) 3, 389);
            BitmapFont.drawText(textOk, (super.bounds.width - BitmapFont.textWidth(textOk, this.fontId)) / 2, area.y, graphics, this.fontId);
            return;
        }
        if (this.finished) {
            return;
        }
        drawGradient(graphics, super.bounds, 0x6D2403, 0xCB4400);
        switch (this.state) {
            case 0:
                // Arrows appear only when stepping can change the selection.
                if (TitleScene.optionCount > 1) {
                    this.arrows[0].onPaint(graphics);
                    this.arrows[1].onPaint(graphics);
                }
                this.icon.onPaint(graphics);
                break;
            case 1:
                drawGradient(graphics, super.bounds, 0x6D2403, 0xCB4400);
                this.scrollDown.onPaint(graphics);
                Rect viewport;
                // The white rect is the picker rect inflated by 2*margin and moved up-left by
                // margin; filling the picker rect on top leaves a white frame around it.
                int d = 2 * this.margin;
                (viewport = new Rect(this.picker.bounds)).inflate(d, d);
                viewport.translate(-this.margin, -this.margin);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(viewport.x, viewport.y, viewport.width, viewport.height);
                graphics.setColor(0x6D2403);
                graphics.fillRect(this.picker.bounds.x, this.picker.bounds.y, this.picker.bounds.width, this.picker.bounds.height);
                break;
        }
        // proper clip save-restore
        Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(this.pickerClip.x, this.pickerClip.y, this.pickerClip.width, this.pickerClip.height);
        // The picker is clipped to pickerClip so scrolled text stays inside it, and the footer is
        // drawn with the restored clip.
        this.picker.onPaint(graphics);
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        graphics.setColor(0);
        graphics.fillRect(area.x, area.y, area.width, area.height);
        if (this.leftLabel != null) {
            BitmapFont.drawText(this.leftLabel, 0, area.y, graphics, this.fontId);
        }
        if (this.rightLabel != null) {
            BitmapFont.drawText(this.rightLabel, area.width - BitmapFont.textWidth(this.rightLabel, this.fontId), area.y, graphics, this.fontId);
        }
    }

    /**
     * Event 0 steps the selection for param -3 and -4, 17 and 18 move between states, 36 and 35
     * run the picker scroll, and 28 completes a pending change or exit.
     */
    public final void handleEvent(int code, int param) {
        if (code == 0) {
            if (param == -3) {
                if (this.animating) {
                    return;
                }
                if (TitleScene.optionCount <= 1 || this.state != 0) {
                    return;
                }
                // The hold the constructor took on the selected icon moves to the new one now
                // (dispose releases it); code 28 swaps the shown icon through setState(0).
                // The selection wraps, so with three options stepping back from 0 gives 2.
                Assets.release(itemIds[1][this.selectionOrder[this.selected]]);
                --this.selected;
                if (this.selected < 0) {
                    this.selected = TitleScene.optionCount - 1;
                }
                Assets.acquire(itemIds[1][this.selectionOrder[this.selected]]);
                this.listen(28);
                this.animating = true;
            }
            else if (param == -4) {
                if (this.animating) {
                    return;
                }
                if (TitleScene.optionCount <= 1 || this.state != 0) {
                    return;
                }
                // Mirrors the -3 branch but steps forward, so with three options 2 wraps to 0.
                Assets.release(itemIds[1][this.selectionOrder[this.selected]]);
                ++this.selected;
                if (this.selected >= TitleScene.optionCount) {
                    this.selected = 0;
                }
                Assets.acquire(itemIds[1][this.selectionOrder[this.selected]]);
                this.listen(28);
                this.animating = true;
            }
            else {
                return;
            }
        }
        else if (code == 17) {
            switch (this.state) {
                case 0:
                    // The cancel and purge calls repeat what setState already does.
                    if (this.leftLabel != null) {
                        this.cancelTimers();
                        EventBus.purge(36);
                        EventBus.purge(35);
                        setState(1);
                    }
                    break;
                case 1:
                    // Publishes the chosen option's name through the static field and then posts
                    // 30.
                    TitleScene.selectedOption = TitleScene.optionNames[this.selectionOrder[this.selected]];
                    EventBus.post(30);
                    break;
            }
            refresh();
            return;
        }
        else if (code == 18) {
            // selectedOption is cleared in both states; state 0 ends through event 28, and state 1
            // returns to state 0.
            TitleScene.selectedOption = null;
            switch (this.state) {
                case 0:
                    this.finished = true;
                    this.listen(28);
                    break;
                case 1:
                    setState(0);
                    break;
            }
            refresh();
            return;
        }
        else if (code == 36) {
            // The pause has ended, so the repeating step timer starts if none runs and the
            // direction reverses, and each pause is followed by a scroll the other way.
            TimerSlots.cancel(this.pauseTimer);
            this.pauseTimer = -1;
            if (this.stepTimer < 0) {
                this.stepTimer = TimerSlots.schedule(128, 35, true);
                TimerSlots.start(this.stepTimer);
            }
            this.movingDown = !this.movingDown;
        }
        else if (code == 35) {
            // The offset pickerClip.y minus picker y grows as the picker moves up and stays between
            // 0 and one font height. The two-line picker therefore shows either its first or its
            // second line. At either limit the repeating step timer is swapped for a one-shot
            // pause.
            if (!this.movingDown && this.pickerClip.y - this.picker.bounds.y >= BitmapFont.fontHeight(this.fontId) || this.movingDown && this.pickerClip.y - this.picker.bounds.y <= 0) {
                if (this.pauseTimer < 0) {
                    this.pauseTimer = TimerSlots.schedule(1024, 36, false);
                    TimerSlots.start(this.pauseTimer);
                    TimerSlots.cancel(this.stepTimer);
                    this.stepTimer = -1;
                }
                return;
            }
            // Each step moves one pixel, so a 10-pixel font height takes ten steps between pauses.
            if (this.movingDown) {
                this.picker.bounds.translate(0, 1);
            }
            else if (!this.movingDown) {
                this.picker.bounds.translate(0, -1);
            }
            refresh();
            return;
        } else if (code != 28) {
            return;
        }
        else {
            // Event 28 is one-shot here: listening stops, then either 31 is posted to end the
            // scene, or the old icon's hold is released and state 0 is rebuilt for the new
            // selection.
            this.stopListening(28);
            if (this.finished) {
                EventBus.post(31);
            }
            else if (this.animating) {
                Assets.release(this.currentId);
                this.setState(0);
                this.animating = false;
            }
        }
        refresh();
    }
}
