/*
 * Runs a timed color-memory round on one of three boards. setupBoard gives each peg group a
 * distinct random palette color and leaves every region unpainted. bindKeys and start show those
 * colors with input off, and the end of slot 54's animation hides them again. The player then
 * moves between regions and paints them from a palette row whose order is scrambled by a swap
 * animation each time the timeout fires. When every region is painted, the share of correct
 * regions is turned into a score and drawn as a growing bar, which finally posts event 38.
 */
import javax.microedition.lcdui.Graphics;

// Memory minigame screen: the regions' colors are shown, then hidden, and the player repaints them from the palette.
public final class MastermindScreen extends ViewComponent {
    /**
     * Indexed by the inherited level. Each board's child 0 is its frame, and children 1 and up are
     * its paintable regions.
     */
    private final byte[] slotIds = {(byte) 55, (byte) 56, (byte) 57};
    /**
     * Maps each on-screen palette position to a palette index, which is also that color's sprite
     * index in slot 51. It starts as the identity order, and the swap animations rotate it.
     */
    private int[] colorOrder;
    /**
     * On-screen palette position under the selection frame, not a palette index.
     */
    private int colorCursor;
    /**
     * True while a swap animation runs, so digit selections are ignored until it ends.
     */
    private boolean swapping;
    private final int[] palette = {16509696, 10813308, 30463, 11599871, 16752970, 16725873};
    /**
     * pegGroups[level][g] lists the region indexes that share secret color g. No level has more
     * groups than palette has colors, so each group can get a distinct color.
     */
    private final int[][][] pegGroups = {{{0}, {1, 9}, {2, 4, 6, 8}, {3, 7}, {5}, {10}}, {{0, 11, 16}, {1, 9, 13}, {2, 6, 12}, {3, 5, 14}, {4, 7, 15}, {8, 10}}, {{0, 10, 12, 15}, {1, 5, 16, 20}, {2, 6, 8, 17}, {3, 7, 9, 11, 14, 19}, {4, 13, 18}}};
    private static int highlightColor = 146168;
    /**
     * Offset of the first region from the board frame. It sets the border thickness of the
     * highlight and how far findAdjacentRegion probes beyond an edge.
     */
    private int highlightMargin;
    private int currentRegion;
    private StyledShape[] regions;
    private int[] guessColors;
    private int[] secretColors;
    /**
     * Number of regions whose painted color equals their secret color.
     */
    private int correctCount;
    private int filledCount;
    /**
     * The id of the swap timeout, or -1 when none is scheduled.
     */
    private int timeoutTimer;
    /**
     * +1 for a slot 52 swap and -1 for a slot 53 swap. It is the way the colors beside the moved
     * one slide.
     */
    private int direction;
    private int cursorPos;
    private int stepSize;
    private int stepRemainder;
    /**
     * x of the palette end that the moved color is placed at when the swap finishes.
     */
    private int edgeX;
    private boolean paused = false;
    private boolean finished = false;
    private int progress = 0;
    private int animTimerId = -1;

    @Override
    public final void initialize() {
        disposeWithSlot = false;
        finished = false;
        initColorOrder();
        setupBoard();
    }

    private void initColorOrder() {
        swapping = false;
        // Identity order, so palette position i shows palette[i] until a swap happens.
        colorOrder = new int[palette.length];
        for (int i = 0; i < colorOrder.length; i++) {
            colorOrder[i] = i;
        }
        colorCursor = 0;
        SpriteSlots.remove((byte) 51);
        SpriteSlots.add((byte) 51);
    }

    private void setupBoard() {
        correctCount = 0;
        filledCount = 0;
        currentRegion = 0;
        SpriteSlots.add(slotIds[level]);
        // Minus one because child 0 is the frame, which is turned black below and kept out of
        // regions.
        regions = new StyledShape[Assets.entryCount(slotIds[level], 0) - 1];
        guessColors = new int[regions.length];
        secretColors = new int[regions.length];
        int length = pegGroups[level].length;
        int[] shuffled = new int[palette.length];
        System.arraycopy(palette, 0, shuffled, 0, palette.length);
        // Give each peg group a distinct random palette color.
        for (int i = 0; i < length; i++) {
            // Picks the pick-th still-unused color, and the loop below skips the entries already
            // marked -1. For example, with entry 0 used and a draw of 0, idx 0 bumps pick to 1, so
            // color 1 is taken.
            int pick = Clock.nextInt(shuffled.length - i);
            for (int idx = 0; idx <= pick; idx++) {
                if (shuffled[idx] == -1) {
                    pick++;
                }
            }
            shuffled[pick] = -1;
            for (int p = 0; p < pegGroups[level][i].length; p++) {
                // Every region in a group gets the same secret color. The indexes in pegGroups
                // must be below regions.length, which is the shape's child count minus one.
                secretColors[pegGroups[level][i][p]] = palette[pick];
            }
        }
        for (int i = 0; i < regions.length; i++) {
            regions[i] = Display.getShape(SpriteSlots.findSlot(slotIds[level]), i + 1);
            // 16771536 marks a region as unpainted, and handleKey tests for it to count first
            // paints.
            guessColors[i] = 16771536;
            regions[i].setColor(16771536);
        }
        StyledShape first = Display.getShape(SpriteSlots.findSlot(slotIds[level]), 0);
        first.setColor(0);
        highlightMargin = regions[currentRegion].bounds.x - first.bounds.x;
        layer = first.layer;
        // Adds this screen to the board slot so onPaint can draw the highlight around the current
        // region.
        Display.addWidget(SpriteSlots.findSlot(slotIds[level]), this, true);
    }

    @Override
    public final void bindKeys(int level) {
        // Drops any swap animation still running.
        SpriteSlots.remove((byte) 52);
        SpriteSlots.remove((byte) 53);
        // If this board's sprite slot isn't active, the previous board is removed and a new one is
        // built for that level.
        if (!SpriteSlots.isActive(slotIds[level])) {
            SpriteSlots.remove(slotIds[level - 1]);
            initColorOrder();
            setupBoard();
        }
        scheduleTimeout();
        Display.setSoftKeys(23, 12);
        // Input stays off until slot 54 finishes, and then the type 16 handler calls hideSecret.
        revealSecret();
        Settings.inputEnabled = false;
        listen(0);
        listen(16);
        listen(13);
        listen(17);
        SpriteSlots.add((byte) 54);
    }

    @Override
    public final void handleKey(int type, int value) {
        // While the secret is shown, a select, or key 53 when the center soft key is set, jumps
        // slot 54's animation to its midpoint.
        if ((type == 17 || (type == 0 && value == 53 && Display.softKeyBar.centerCommand != -1)) && paused && !active) {
            Display.setSoftKeys(-1, 12);
            SpriteSlots.setStepByKey((byte) 54, Assets.stepCount(54) / 2);
            return;
        }
        if (type == 17 && !paused) {
            // Adjusts correctCount only when a region moves into or out of matching its secret.
            // For example, repainting a correct red region blue subtracts one.
            if (guessColors[currentRegion] == secretColors[currentRegion] && palette[colorOrder[colorCursor]] != secretColors[currentRegion]) {
                correctCount--;
            } else if (guessColors[currentRegion] != secretColors[currentRegion] && palette[colorOrder[colorCursor]] == secretColors[currentRegion]) {
                correctCount++;
            }
            // Counts a region as filled only on its first paint, so repainting a region never
            // pushes filledCount past regions.length.
            if (guessColors[currentRegion] == 16771536) {
                filledCount++;
            }
            guessColors[currentRegion] = palette[colorOrder[colorCursor]];
            regions[currentRegion].setColor(guessColors[currentRegion]);
            if (filledCount == regions.length) {
                Settings.inputEnabled = false;
                // filledCount equals regions.length here, so the division never divides by zero. For
                // example, 5 of 6 regions correct gives 83.
                int percent = correctCount * 100 / filledCount;
                switch (level) {
                    case 0:
                        // The multiplier grows with level. For example, 83% at level 1 scores
                        // 1245.
                        addScore(percent * 10);
                        break;
                    case 1:
                        addScore(percent * 15);
                        break;
                    case 2:
                        addScore(percent * 20);
                        break;
                }
                finished = true;
                progress = 0;
                int slot;
                StyledShape banner;
                (banner = Display.getShape(slot = SpriteSlots.findSlot((byte) 12), 2)).color1 = 13174278;
                banner.color2 = 5963776;
                banner.spacing = 2;
                banner.setStyle((byte) 5);
                Widget inner;
                (inner = new StyledShape(banner.bounds.x + 2, banner.bounds.y + 2, 0, banner.bounds.height - 4, 13353987)).layer = 1;
                Display.addWidget(slot, inner, true);
                StyledShape inner2 = new StyledShape(inner.bounds.x, inner.bounds.y, inner.bounds.width, inner.bounds.height, 13353987, 13174278);
                inner2.setStyle((byte) 8);
                inner2.layer = 1;
                Display.addWidget(slot, inner2, true);
                // Stops further palette swaps once the board is complete.
                cancelTimeout();
                Display.setSoftKeys(-1, 12);
                return;
            }
            return;
        }
        if (type == 0 && !paused && !finished) {
            // Keys 49 to 54 select palette positions 0 to 5. The frame sprite, child
            // palette.length of slot 51, is centered on the chosen color, and its old and new
            // areas are repainted.
            if (value > 48 && value <= 48 + palette.length && !swapping) {
                int index = value - 48 - 1;
                Widget from = Display.getSprite(SpriteSlots.findSlot((byte) 51), palette.length);
                Widget target = Display.getSprite(SpriteSlots.findSlot((byte) 51), colorOrder[index]);
                from.repaintRegion(from.bounds);
                from.bounds.center(target.bounds);
                from.repaintRegion(from.bounds);
                colorCursor = index;
                return;
            }
            switch (value) {
                case -4:
                    // Each arrow key moves to the region found beyond that side of the current
                    // one, and the side codes follow findAdjacentRegion.
                    currentRegion = findAdjacentRegion(2);
                    return;
                case -3:
                    currentRegion = findAdjacentRegion(0);
                    return;
                case -2:
                    currentRegion = findAdjacentRegion(3);
                    break;
                case -1:
                    currentRegion = findAdjacentRegion(1);
                    return;
            }
            return;
        }
        if (type == 16) {
            switch (value) {
                case 52:
                case 53:
                    swapping = false;
                    SpriteSlots.remove((byte) value);
                    Widget cell;
                    (cell = Display.getSprite(SpriteSlots.findSlot((byte) 51), colorOrder[cursorPos])).bounds.setPosition(edgeX, cell.bounds.y);
                    cell.setVisible(true);
                    int moved = colorOrder[cursorPos];
                    int pos;
                    // Shifts the entries between cursorPos and the end one place in direction,
                    // then puts the moved color at the end. For example, cursorPos 4 with
                    // direction 1 turns 0,1,2,3,4,5 into 4,0,1,2,3,5.
                    for (pos = cursorPos; pos > 0 && pos < palette.length - 1; pos -= direction) {
                        colorOrder[pos] = colorOrder[pos - direction];
                    }
                    colorOrder[pos] = moved;
                    // Schedules the next swap.
                    scheduleTimeout();
                    return;
                case 54:
                    Settings.inputEnabled = true;
                    hideSecret();
                    return;
                default:
                    return;
            }
        }
        if (type == 13) {
            switch (value) {
                case 52:
                case 53:
                    // At the midpoint step, it picks which color to move: position 1 or 2 for slot
                    // 52, and 3 or 4 for slot 53. Both lie on the half away from colorCursor, so
                    // the framed color keeps its position.
                    if (SpriteSlots.getStep((byte) value) == (Assets.stepCount(value) >> 1)) {
                        int offset = Clock.nextInt(2) + 1;
                        cursorPos = colorCursor < (palette.length >> 1) ? palette.length - 1 - offset : offset;
                        if (cursorPos == 2 || cursorPos == 3) {
                            AnimatedSprite sprite = Display.getSprite(SpriteSlots.findSlot((byte) value), 0);
                            // Only positions 2 and 3, next to the middle, switch this slot's first
                            // sprite to its next variant.
                            sprite.setFrameKeepVariant(sprite.tileIndex, sprite.variant + 1, cursorPos == 2 ? 1 : 12);
                            return;
                        }
                        return;
                    }
                    if (SpriteSlots.getStep((byte) value) > (Assets.stepCount(value) >> 1)) {
                        AnimatedSprite sprite = Display.getSprite(SpriteSlots.findSlot((byte) 51), colorOrder[cursorPos]);
                        AnimatedSprite other = Display.getSprite(SpriteSlots.findSlot((byte) value), 1);
                        // The animation's second sprite takes the moved color's variant.
                        other.setVariantIndex(sprite.frameVariant);
                        direction = value == 52 ? 1 : -1;
                        // On the first step after the midpoint, it hides the moved color and
                        // splits the gap of one neighbor over the remaining steps. For example, a
                        // gap of 30 over 4 steps gives 7 per step, plus the remainder of 2 on the
                        // last step, which totals 30.
                        if (SpriteSlots.getStep((byte) value) == (Assets.stepCount(value) >> 1) + 1) {
                            edgeX = Display.getSprite(SpriteSlots.findSlot((byte) 51), colorOrder[direction == 1 ? 0 : palette.length - 1]).bounds.x;
                            Widget prev = Display.getSprite(SpriteSlots.findSlot((byte) 51), colorOrder[cursorPos - direction]);
                            sprite.setVisible(false);
                            int distance = sprite.bounds.x - prev.bounds.x;
                            int remaining = Assets.stepCount((byte) value) - SpriteSlots.getStep((byte) value);
                            stepSize = distance / remaining;
                            stepRemainder = distance % remaining;
                        }
                        // Slides every color from the neighbor to the palette end into the gap.
                        for (int pos = cursorPos - direction; pos >= 0 && pos < palette.length; pos -= direction) {
                            if (SpriteSlots.getStep((byte) value) == Assets.stepCount(value) - 1) {
                                Display.getSprite(SpriteSlots.findSlot((byte) 51), colorOrder[pos]).moveBy(stepSize + stepRemainder, 0);
                            } else {
                                Display.getSprite(SpriteSlots.findSlot((byte) 51), colorOrder[pos]).moveBy(stepSize, 0);
                            }
                        }
                        return;
                    }
                    return;
                case 54:
                    int slot = SpriteSlots.findSlot((byte) 54);
                    // Once slot 54's animation reaches half of its maximum steps, the soft keys
                    // change.
                    if (SpriteSlots.steps[slot] >= (SpriteSlots.maxSteps[slot] + 1) / 2) {
                        Display.setSoftKeys(-1, 12);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        if (type == 39) {
            // Value 0 is the timeout. It starts the swap on the half of the palette away from the
            // selection frame.
            if (value == 0) {
                cancelTimeout();
                SpriteSlots.add(colorCursor < (palette.length >> 1) ? (byte) 53 : (byte) 52);
                swapping = true;
                return;
            }
            // Value 2 comes after the result bar is full and ends the round with event 38.
            if (value == 2) {
                TimerSlots.cancel(animTimerId);
                animTimerId = -1;
                finished = false;
                EventBus.post(38);
            }
        }
    }

    private void scheduleTimeout() {
        // The timeout is created paused. revealSecret pauses it and hideSecret resumes it.
        timeoutTimer = TimerSlots.scheduleWithArg(10000, 39, 0, false);
        TimerSlots.start(timeoutTimer);
    }

    private void cancelTimeout() {
        TimerSlots.cancel(timeoutTimer);
        timeoutTimer = -1;
    }

    @Override
    public final Rect computeViewport() {
        if (!finished) {
            return bounds;
        }
        int percent = correctCount * 100 / filledCount;
        // Stops redrawing once the bar has reached its target and its event-2 timer is queued, so
        // the timer is scheduled once, also at 0%.
        if (animTimerId != -1) {
            return null;
        }
        progress += 5;
        if (progress > percent) {
            progress = percent;
        }
        int slot;
        StyledShape banner;
        int innerWidth = (banner = Display.getShape(slot = SpriteSlots.findSlot((byte) 12), 2)).bounds.width - (banner.spacing << 1);
        // The bar is drawn as a fill of three quarters and a label of one quarter. For example, a
        // width of 200 at 40% gives a label 20 wide and a fill 60 wide, which together cover 80.
        int labelWidth = progress * innerWidth / 400;
        int fillWidth = progress * innerWidth / 100 - labelWidth;
        Widget fill;
        (fill = Display.getShape(slot, 3)).resizeTo(fillWidth, -1);
        Widget label;
        (label = Display.getShape(slot, 4)).moveTo(fill.bounds.getRight(), label.bounds.y);
        label.resizeTo(labelWidth, -1);
        if (progress == percent) {
            // Shows the final percentage, then waits for the 800 delay before sending event 39
            // with value 2.
            Display.getLabel(slot, 0).setText(TextUtil.concat(TextUtil.toDigits(percent, 0), TextUtil.fromChar('%')));
            animTimerId = TimerSlots.scheduleWithArg(800, 39, 2, false);
            TimerSlots.start(animTimerId);
        }
        return null;
    }

    @Override
    public final void start() {
        super.start();
        Display.setSoftKeys(-1, -1);
        // Shows the secret colors again while the screen is started.
        revealSecret();
    }

    @Override
    public final void stop() {
        super.stop();
        Display.setSoftKeys(-1, 12);
        hideSecret();
    }

    private void revealSecret() {
        // Only guessColors holds the player's paint, so showing the secret here leaves the guesses
        // intact for hideSecret to restore.
        if (timeoutTimer != -1) {
            TimerSlots.pause(timeoutTimer);
        }
        for (int i = 0; i < regions.length; i++) {
            regions[i].setColor(secretColors[i]);
        }
        paused = true;
    }

    private void hideSecret() {
        if (timeoutTimer != -1) {
            TimerSlots.resume(timeoutTimer);
        }
        for (int i = 0; i < regions.length; i++) {
            regions[i].setColor(guessColors[i]);
        }
        paused = false;
        Display.setSoftKeys(14, 12);
    }

    /**
     * Probes a point beyond the current region: just left of or above its top-left corner, or just
     * past its right or bottom edge, by highlightMargin. It returns the first region whose bounds
     * contain that point, edges included. If none does, the selection stays put.
     */
    private int findAdjacentRegion(int side) {
        int x = regions[currentRegion].bounds.x;
        int y = regions[currentRegion].bounds.y;
        if (side == 0) {
            x -= highlightMargin;
        } else if (side == 2) {
            x += regions[currentRegion].bounds.width + highlightMargin;
        } else if (side == 1) {
            y -= highlightMargin;
        } else if (side == 3) {
            y += regions[currentRegion].bounds.height + highlightMargin;
        }
        for (int idx = 0; idx < regions.length; idx++) {
            if (x >= regions[idx].bounds.x && x <= regions[idx].bounds.x + regions[idx].bounds.width && y >= regions[idx].bounds.y && y <= regions[idx].bounds.y + regions[idx].bounds.height) {
                return idx;
            }
        }
        return currentRegion;
    }

    @Override
    public final void onPaint(Graphics graphics) {
        if (!paused) {
            graphics.setColor(highlightColor);
            // The current region's rectangle, grown by highlightMargin on every side.
            graphics.fillRect(regions[currentRegion].bounds.x - highlightMargin, regions[currentRegion].bounds.y - highlightMargin, regions[currentRegion].bounds.width + (highlightMargin << 1), regions[currentRegion].bounds.height + (highlightMargin << 1));
        }
    }

    @Override
    public final void unbindKeys() {
        // Cancels both timers, so no swap or end event fires after the screen is unbound.
        cancelTimeout();
        TimerSlots.cancel(animTimerId);
        animTimerId = -1;
        stopListening(0);
        stopListening(16);
        stopListening(13);
        stopListening(17);
    }
}
