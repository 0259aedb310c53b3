/**
 * Fixed set of UI slots. Each slot shows one element id, steps through its frames on a timer
 * and rebuilds its widgets on every step.
 */
public final class SpriteSlots {
    /**
     * Number of slots.
     */
    static final int MAX_SLOTS = 15;
    /**
     * Current step per slot.
     */
    public static short[] steps;
    /**
     * Number of steps per slot.
     */
    public static short[] maxSteps;
    /**
     * Step to continue with after the last one, or -10 to stop there.
     */
    public static short[] resetSteps;
    /**
     * Element id per slot, -10 when the slot is free.
     */
    private static byte[] slotKeys;
    /**
     * Draw order of the slots.
     */
    public static int[] order;
    /**
     * Timer handle per slot, -10 when none.
     */
    private static int[] handles;
    /**
     * Horizontal offset per slot.
     */
    public static short[] offsetX;
    /**
     * Vertical offset per slot.
     */
    private static short[] offsetY;
    /**
     * Bit per slot: set by markFinished, steps then count down.
     */
    private static int finishedMask;
    /**
     * Bit per slot: stopped after its last step.
     */
    private static int stoppedMask;
    /**
     * Bit per slot: set when the slot is filled.
     */
    static int activeMask;
    /**
     * Bit per slot: keeps the display active while not suspended.
     */
    public static int loopMask;
    /**
     * Bit per slot: a step timer is scheduled.
     */
    public static int handleMask;
    /**
     * Bit per slot: hidden.
     */
    public static int hiddenMask;
    /**
     * Bit per slot: suspended.
     */
    public static int suspendedMask;
    /**
     * Order position that new slots are placed above, -1 when unset.
     */
    public static int focusIndex = -1;
    /**
     * Text widget indices of the last rebuilt slot: [count, i0, i1, ...].
     */
    private static byte[] textIndices;
    /**
     * Sprite widget indices of the last rebuilt slot, same layout.
     */
    private static byte[] buttonIndices;
    /**
     * Box widget indices of the last rebuilt slot, same layout.
     */
    private static byte[] barIndices;
    /**
     * Number of used slots.
     */
    public static int count;
    /**
     * Saved and restored with each pushed input level by GameController.
     */
    public static short nextFree;

    /**
     * Allocates every per-slot array at MAX_SLOTS entries and must run before any other method,
     * since all the arrays stay null until then. The three widget index lists get 76 bytes:
     * element 0 holds the count and up to 75 indices follow, matching the 75-entry widget rows
     * that remove allocates.
     */
    public static void init() {
        steps = new short[MAX_SLOTS];
        maxSteps = new short[MAX_SLOTS];
        handles = new int[MAX_SLOTS];
        resetSteps = new short[MAX_SLOTS];
        slotKeys = new byte[MAX_SLOTS];
        offsetX = new short[MAX_SLOTS];
        offsetY = new short[MAX_SLOTS];
        order = new int[MAX_SLOTS];
        textIndices = new byte[76];
        buttonIndices = new byte[76];
        barIndices = new byte[76];

        // Empties all three index lists and clears every bit mask, so no slot starts out active,
        // looping, hidden or suspended.
        textIndices[0] = buttonIndices[0] = barIndices[0] = 0;
        finishedMask = suspendedMask = hiddenMask = loopMask = stoppedMask = activeMask = 0;
        handleMask = 0;
        for (int i = 0; i < MAX_SLOTS; i++) {
            // The cast (byte) 246 wraps to -10 in Java, so a free slot holds the same -10 marker
            // that findSlot returns when an id is not found.
            slotKeys[i] = (byte) 246;
            handles[i] = -10;
        }
        count = 0;
    }

    /**
     * A step count above one starts the timer, and the slot goes to draw position 0, or just above
     * the focus when one is set. The default reset value of -10 stops the slot at its last step.
     */
    public static final int add(byte id) {
        return addAt(id, 0, -10, 0);
    }

    public static final int add(byte id, int startFrame) {
        return addAt(id, startFrame, -10, 0);
    }

    /**
     * Slots added through this overload continue with step resetValue after the last step instead
     * of stopping, unless resetValue is -10.
     */
    public static int add(byte id, int startFrame, int resetValue) {
        return addAt(id, startFrame, resetValue, 0);
    }

    /**
     * Fills the first free slot with the id and returns its index, or returns -1 when all 15 are
     * in use. It also places the slot in the draw order, loads its step count, starts the step
     * timer and builds its widgets for the start step.
     */
    public static int addAt(byte id, int startFrame, int resetValue, int zHint) {
        int slot;
        // The search covers all MAX_SLOTS entries and stops at the first free marker, so a new id
        // takes the lowest free index.
        for (slot = 0; slot < MAX_SLOTS; slot++) {
            if (slotKeys[slot] == (byte) 246)
                break;
        }
        if (slot >= MAX_SLOTS)
            return -1;
        // count is raised before the order work because orderOf only searches positions below
        // count, and the new slot must be found there.
        count++;
        // The new slot first goes into the order at the position equal to its own index and is
        // then moved to zHint.
        order[slot] = slot;
        // A focus keeps new slots above it. Example: with focusIndex 1, a zHint of 0 becomes 2.
        if (focusIndex >= 0 && zHint <= focusIndex) {
            zHint = focusIndex + 1;
        }
        // Shifts the entries between the slot's current position and zHint by one and then writes
        // the slot at zHint. Example: count becomes 3, order [0,1,2], slot 2 and zHint 0 give pos
        // 2 and dir -1, so the entries move to [0,0,1] and the result is [2,0,1].
        if (order[zHint] != slot) {
            int pos = orderOf(slot);
            int dir = pos < zHint ? 1 : -1;
            while (pos != zHint) {
                order[pos] = order[pos + dir];
                pos += dir;
            }
            order[zHint] = slot;
        }
        slotKeys[slot] = id;
        maxSteps[slot] = (short) Assets.stepCount(id);
        steps[slot] = (short) startFrame;
        resetSteps[slot] = (short) resetValue;
        offsetX[slot] = offsetY[slot] = 0;
        // The finished, suspended and stopped bits are cleared so that the new id does not inherit
        // the state of an id that used this index earlier.
        finishedMask &= ~(1 << slot);
        suspendedMask &= ~(1 << slot);
        stoppedMask &= ~(1 << slot);
        activeMask |= (1 << slot);
        // Only an id with more than one step gets a timer. A single-step id, or a start step whose
        // frame time is 0 or less, gets the -10 handle and is never advanced by update.
        if (maxSteps[slot] > 1) {
            loopMask &= ~(1 << slot);
            short frameMs = frameValue(slot, startFrame);
            if (frameMs > 0) {
                // The timer is scheduled with 12 and the id, the same pair that update checks
                // through EventBus.hasPending before it moves the slot on by one step.
                handles[slot] = TimerSlots.scheduleWithArg(frameMs, 12, id, false);
                TimerSlots.start(handles[slot]);
                handleMask |= (1 << slot);
            } else {
                handles[slot] = -10;
            }
        } else {
            handles[slot] = -10;
        }
        // Id 110 is filled without building its widgets. Every other id has its widgets built for
        // the start step right away.
        if (id != (byte) 110) {
            refreshSlot(slot, steps[slot]);
        }
        return slot;
    }

    public static int replaceWith(byte oldId, byte newId) {
        return replaceAt(oldId, newId, 0, -10);
    }

    public static int replaceWith(byte oldId, byte newId, int startFrame) {
        return replaceAt(oldId, newId, startFrame, -10);
    }

    public static int replaceAt(byte oldId, byte newId, int startFrame, int resetValue) {
        // The order position is read before removal so that the new id takes the draw position of
        // the old one; an old id that is not present leaves the new one the front, as add does.
        int pos = orderPosition(oldId);
        remove(oldId);
        return addAt(newId, startFrame, resetValue, pos < 0 ? 0 : pos);
    }

    /**
     * Searches draw positions from count - 1 down to 0 for the slot and returns the position, or
     * -1 when the slot is not in the order.
     */
    private static int orderOf(int slot) {
        for (int i = count - 1; i >= 0; i--) {
            if (order[i] == slot)
                return i;
        }
        return -1;
    }

    /**
     * Returns -1 both when no slot holds the id and when its slot has no order position. This is
     * unlike findSlot, which reports an absent id as -10.
     */
    public static int orderPosition(byte id) {
        int slot = findSlot(id);
        if (slot < 0)
            return -1;
        return orderOf(slot);
    }

    /**
     * Closes the gap left by the slot by moving every later position down by one and writing -1
     * into position count - 1. count itself is left for the caller to lower.
     */
    private static void removeOrder(int slot) {
        int pos = orderOf(slot);
        if (pos < 0)
            return;
        while (pos < count - 1) {
            order[pos] = order[pos + 1];
            pos++;
        }
        order[pos] = -1;
    }

    /**
     * After the loop bit is set, updateAutoFlag turns Display's active flag on as long as the slot
     * is not suspended.
     */
    public static void enableLoop(byte id) {
        int slot = findSlot(id);
        if (slot < 0)
            return;
        loopMask |= (1 << slot);
        updateAutoFlag();
    }

    /**
     * The focus becomes the current draw position of the slot holding id 12. When no slot holds
     * that id, the focus keeps its old value.
     */
    public static void setFocus(byte slotsByte) {
        int pos = orderPosition((byte) 12);
        if (pos < 0)
            return;
        focusIndex = pos;
    }

    public static void clearFocus() {
        focusIndex = -1;
    }

    /**
     * A slot counts as visible unless its bit in hiddenMask is set. The slot index is not
     * range-checked.
     */
    public static final boolean isVisible(int slot) {
        return (hiddenMask & (1 << slot)) == 0;
    }

    /**
     * A negative slot, such as the -10 findSlot gives for an absent id, is ignored.
     */
    public static void setSuspended(int slot, boolean suspend) {
        if (slot < 0)
            return;
        if (suspend) {
            suspendedMask |= (1 << slot);
            // On suspend, a scheduled timer is handed to TimerSlots.pause and its handleMask bit
            // is cleared. On resume, any old timer is cancelled and a new one is scheduled from
            // the current step's time.
            if (maxSteps[slot] > 1 && frameValue(slot, 0) > 0 && handles[slot] >= 0) {
                TimerSlots.pause(handles[slot]);
                handleMask &= ~(1 << slot);
            }
            // Suspending posts event 14 with the slot's id, and resuming posts event 15. The event
            // is posted even when no timer was touched.
            EventBus.post(14, slotKeys[slot]);
        } else {
            suspendedMask &= ~(1 << slot);
            if (maxSteps[slot] > 1) {
                short frameMs = frameValue(slot, steps[slot]);
                if (frameMs > 0) {
                    if (handles[slot] >= 0)
                        TimerSlots.cancel(handles[slot]);
                    handles[slot] = TimerSlots.scheduleWithArg(frameMs, 12, slotKeys[slot], false);
                    TimerSlots.start(handles[slot]);
                    handleMask |= (1 << slot);
                }
            }
            EventBus.post(15, slotKeys[slot]);
        }
        // Only a looping slot can change the result of updateAutoFlag, because that method ignores
        // slots without the loop bit.
        if ((loopMask & (1 << slot)) != 0)
            updateAutoFlag();
    }

    /**
     * After this, update steps the slot backwards. When the step drops below 0, the slot wraps to
     * its reset step or stops, as at the top end.
     */
    public static void markFinished(int slot) {
        if (slot < 0)
            return;
        finishedMask |= (1 << slot);
    }

    /**
     * Gives true both when no slot holds the id and when its finished bit is clear. Only a
     * present, finished slot gives false.
     */
    public static boolean isRunning(byte id) {
        int slot = findSlot(id);
        if (slot < 0)
            return true;
        if ((finishedMask & (1 << slot)) == 0)
            return true;
        return false;
    }

    /**
     * i counts text widgets only, in the order their entries appeared in the last rebuild, and
     * null comes back when there are fewer. Example: textIndices [2, 4, 7] makes getTextAt(slot,
     * 1) return widget 7 of the slot.
     */
    private static Counter getTextAt(int slot, int i) {
        if (i >= textIndices[0])
            return null;
        return (Counter) Display.widgets[slot][textIndices[i + 1]];
    }

    private static StyledShape getBoxAt(int slot, int i) {
        if (i >= barIndices[0])
            return null;
        return (StyledShape) Display.widgets[slot][barIndices[i + 1]];
    }

    private static AnimatedSprite getButtonAt(int slot, int i) {
        if (i >= buttonIndices[0])
            return null;
        return (AnimatedSprite) Display.widgets[slot][buttonIndices[i + 1]];
    }

    /**
     * Rebuilds the widgets of a slot for the given step, then applies the per-id setup.
     */
    @SuppressWarnings("unused")
    private static void refreshSlot(int slot, int animPos) {
        // The three index lists are emptied first and then refilled as the entries are walked, so
        // afterwards they describe only this slot and this step.
        textIndices[0] = buttonIndices[0] = barIndices[0] = 0;

        // Assets supplies one entry per widget for this id and step. entry[0] gives the widget
        // type through Assets.typeOf.
        int totalEntries = Assets.entryCount(slotKeys[slot], animPos);
        int entryIndex;
        for (entryIndex = 0; entryIndex < totalEntries; entryIndex++) {
            int[] entry = Assets.slotEntry(slotKeys[slot], animPos, entryIndex);
            Widget widget;
            // Widget entryIndex is reused when it exists and has the entry's type. A widget of a
            // different type is swapped for a newly built one, and entries past the old widget
            // count append new widgets.
            if (entryIndex < Display.widgetCounts[slot]) {
                widget = Display.widgets[slot][entryIndex];
                if (widget.type == Assets.typeOf(entry[0])) {
                    // The old bounds and clip are copied before Assets.matches updates the widget,
                    // so the repaint covers the area the widget used to occupy.
                    Rect rect = widget.bounds.copy();
                    Rect clip = null;
                    if (widget.hasClip)
                        clip = widget.clipArea.copy();
                    boolean changed;
                    // When matches reports a change, the old area is repainted only if it is on
                    // screen and, for a clipped widget, if it overlaps the clip area.
                    if (changed = Assets.matches(widget, entry)) {
                        if (rect.isOnScreen() && (!widget.hasClip || rect.clipTo(clip))) {
                            Display.repaint(rect);
                        }
                    }
                    // Reused and new widgets alike get the slot's current offset added to their
                    // bounds, so a slot moved with setPosition keeps its place across rebuilds.
                    if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0)
                        widget.bounds.translate(getOffsetX(slot), getOffsetY(slot));
                    widget.visible = true;
                    if (changed)
                        widget.refresh();
                } else {
                    widget = Assets.buildWidget(entry);
                    if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0)
                        widget.bounds.translate(getOffsetX(slot), getOffsetY(slot));
                    Display.replaceWidget(Display.widgets[slot][entryIndex], widget, false);
                }
            } else {
                widget = Assets.buildWidget(entry);
                if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0)
                    widget.bounds.translate(getOffsetX(slot), getOffsetY(slot));
                Display.addWidget(slot, widget);
            }
            // The widget's slotIndex is recorded as its index within the slot, grouped by type: 3
            // sprite, 4 box, 5 text.
            switch (widget.type) {
                case 3:
                    buttonIndices[++buttonIndices[0]] = widget.slotIndex;
                    break;
                case 4:
                    barIndices[++barIndices[0]] = widget.slotIndex;
                    break;
                case 5:
                    textIndices[++textIndices[0]] = widget.slotIndex;
                    break;
            }
        }
        // entryIndex now equals the number of entries built. trimSlot receives it so that widgets
        // left over from a longer earlier step can go, while remove and removeLast pass 0 to empty
        // a slot.
        Display.trimSlot(entryIndex, slot);
        Display.resetSlot(slot);
        // Per-id setup follows. The getters index widgets of one type in entry order. A nested
        // call that rebuilds another slot, such as add, addAt or setStep, refills the shared index
        // lists, so getters after it refer to that slot instead.
        switch (slotKeys[slot]) {
            case 0:
                // Adds a title scene when TitleScene.loadOptions succeeds, otherwise a game scene
                // when GameScene.initialize succeeds. Either covers width 176 and the full screen
                // height.
                if (TitleScene.loadOptions()) {
                    Display.addWidget(slot, new TitleScene(new Rect(0, 0, 176, Display.getScreenHeight())));
                } else if (GameScene.initialize()) {
                    Display.addWidget(slot, new GameScene(new Rect(0, 0, 176, Display.getScreenHeight())));
                }
                break;
            case 1:
                // Suspending from inside the rebuild pauses the timer that addAt just started, so
                // slots of this id stay on their step until something resumes them or calls
                // setStep.
                setSuspended(slot, true);
                getTextAt(slot, 0).setText(137);
                getTextAt(slot, 1).setText(138);
                break;
            case 2:
                break;
            case 3:
                getTextAt(slot, 0).setText(61);
                getBoxAt(slot, 0).setColor(8422021);
                getBoxAt(slot, 1).setColor(16767600);
                // On the last step (maxSteps - 1) the third box is removed and event 37 is posted.
                if (animPos == maxSteps[slot] - 1) {
                    Display.removeWidget(getBoxAt(slot, 2));
                    EventBus.post(37);
                }
                break;
            case 4:
                // The box colour is applied only when the step built at least one box.
                getButtonAt(slot, 0).setFrameByIndex(Story.frameFor(Story.frameBase), false);
                if (barIndices[0] > 0) {
                    getBoxAt(slot, 0).setColor(5857896);
                }
                break;
            case 5:
                break;
            case 6:
                getBoxAt(slot, 0).setColor(14808056);
                getBoxAt(slot, 1).setColor(12692887);
                break;
            case 7:
                // The three texts show the numbers 1, 2 and 3.
                getTextAt(slot, 0).setText(TextUtil.toDigits(1, 0));
                getTextAt(slot, 1).setText(TextUtil.toDigits(2, 0));
                getTextAt(slot, 2).setText(TextUtil.toDigits(3, 0));
                // On an odd step the stored step jumps to the last one while the widgets still
                // show animPos. Example: with maxSteps 6 and animPos 1, steps becomes 5, and the
                // next advance computes 6, which update treats as the end.
                if (animPos % 2 == 1)
                    steps[slot] = (short) (maxSteps[slot] - 1);
                break;
            case 8:
                setSuspended(slot, true);
                // Steps 1 and 2 give the first box a colour and style 2. Other steps keep the box
                // as it was built.
                if (animPos == 1 || animPos == 2) {
                    getBoxAt(slot, 0).setColor(11328084);
                    getBoxAt(slot, 0).setStyle((byte) 2);
                }
                break;
            case 9:
                break;
            case 10:
                getTextAt(slot, 0).setFont((byte) 3);
                getBoxAt(slot, 0).setColor(16777215);
                break;
            case 11:
                break;
            case 12:
                setSuspended(slot, true);
                break;
            case 13:
                break;
            case 14:
                getBoxAt(slot, 0).setColor(7237230);

                {
                    // The fill bar copies the first box's bounds exactly, is given layer 0 and is
                    // added with the true flag.
                    Rect slotRect = getBoxAt(slot, 0).bounds;
                    StyledShape fillBar = new StyledShape(slotRect.x, slotRect.y, slotRect.width, slotRect.height,
                            5214465);
                    fillBar.layer = 0;
                    Display.addWidget(slot, fillBar, true);
                }
                break;
            case 15:
                break;
            case 16: {
                // The second box is used only for its geometry and is then detached. The first box
                // takes on its height as spacing, and the distance between the two top edges as
                // cornerRadius.
                StyledShape frame = getBoxAt(slot, 0);
                Widget evolveBar = getBoxAt(slot, 1);
                frame.setColor(16318393);
                frame.color2 = 12632733;
                frame.setStyle((byte) 6);
                frame.spacing = evolveBar.bounds.height;
                frame.cornerRadius = evolveBar.bounds.y - frame.bounds.y;
                Display.detach(evolveBar);
                // When the soft key bar is hidden, the frame grows 12 pixels taller.
                if (!Display.softKeyBar.visible) {
                    frame.resizeTo(-1, frame.bounds.height + 12);
                }
                break;
            }
            case 17:
                getBoxAt(slot, 0).setColor(8422021);
                getBoxAt(slot, 1).setColor(16767600);
                getTextAt(slot, 0).setText(GameConfig.dialogId);
                break;
            case 18:
                getBoxAt(slot, 0).setColor(8422020);
                getBoxAt(slot, 1).setColor(16768380);
                Story.configureBox(getTextAt(slot, 0), getTextAt(slot, 1),
                        getTextAt(slot, 2), GameConfig.dialogId == 44);
                break;
            case 19:
                getBoxAt(slot, 0).setColor(8422020);
                getBoxAt(slot, 1).setColor(16768380);
                // Dialog 150 is shown from resource type 3 through Assets.loadResource. Any other
                // dialog id is passed to setText directly.
                if (GameConfig.dialogId == 150) {
                    getTextAt(slot, 0).setText(Assets.loadResource((byte) 3, GameConfig.dialogId));
                } else {
                    getTextAt(slot, 0).setText(GameConfig.dialogId);
                }
                bindMenu(getTextAt(slot, 0), slot);
                break;
            case 20:
                getBoxAt(slot, 0).setColor(8422020);
                getTextAt(slot, 0).setText(Assets.loadResource((byte) 3, GameConfig.dialogId));
                break;
            case 21:
                getBoxAt(slot, 0).setColor(8422020);
                getBoxAt(slot, 1).setColor(16768380);
                Story.configureBox(getTextAt(slot, 0), getTextAt(slot, 1),
                        getTextAt(slot, 2), GameConfig.dialogId == 44);
                break;
            case 22:
                getBoxAt(slot, 0).setColor(8422021);
                getBoxAt(slot, 1).setColor(16767600);
                bindMenu(getTextAt(slot, 0), slot);
                break;
            case 23:
                setSuspended(slot, true);
                break;
            case 24:
                break;
            case 25:
                // Unlike id 4, the sprite gets Story.frameBase itself rather than the result of
                // Story.frameFor.
                getButtonAt(slot, 0).setFrameByIndex(Story.frameBase, false);
                if (barIndices[0] > 0) {
                    StyledShape box = getBoxAt(slot, 0);
                    Widget next = getBoxAt(slot, 1);
                    // With a second box present, the first box is switched to style 5 and its
                    // spacing becomes the distance from its top edge to the second box's top edge,
                    // cast to byte. With only one box, the box just gets a plain colour.
                    if (next != null) {
                        box.setStyle((byte) 5);
                        box.color2 = 5857896;
                        box.spacing = (byte) (next.bounds.y - box.bounds.y);
                    } else {
                        box.setColor(5857896);
                    }
                }
                break;
            case 26:
                getBoxAt(slot, 0).setColor(16777215);
                getBoxAt(slot, 1).setColor(1450892);
                getBoxAt(slot, 2).setColor(1450892);
                break;
            case 27:
                setSuspended(slot, true);
                break;
            case 28:
                break;
            case 29:
                getBoxAt(slot, 0).setColor(16777215);
                getTextAt(slot, 0).setText(2);
                break;
            case 30:
                break;
            case 31:
                break;
            case 32:
                setSuspended(slot, true);
                getBoxAt(slot, 0).setColor(8422021);
                getBoxAt(slot, 1).setColor(16768380);
                break;
            case 33:
                break;
            case 34: {
                setSuspended(slot, true);
                // On step 3 the counter's arrow sprites are cleared. On every other step they are
                // bound through bindMenu.
                Counter counter = getTextAt(slot, 0);
                if (animPos != 3)
                    bindMenu(counter, slot);
                else
                    counter.up = counter.down = null;
                break;
            }
            case 35:
                bindMenu(getTextAt(slot, 0), slot);
                getBoxAt(slot, 0).setColor(8422021);
                getBoxAt(slot, 1).setColor(16768380);
                break;
            case 36:
                getBoxAt(slot, 0).setColor(16777215);
                getTextAt(slot, 0).setText(56);
                break;
            case 37: {
                // Moves sprites count through 2 * count - 1 sideways by (2 * animPos - 1) * shift.
                // Example: step 0 moves them by -shift and step 1 by +shift.
                for (int i = 0; i < StageController.count; i++) {
                    getButtonAt(slot, StageController.count + i).moveBy(((animPos << 1) - 1) * StageController.shift,
                            0);
                }
                break;
            }
            case 38:
                // The text grows wider by shift while the second sprite moves right by the same
                // amount.
                getTextAt(slot, 0)
                        .resizeTo(getTextAt(slot, 0).bounds.width + StageController.shift, -1);
                getButtonAt(slot, 1).moveBy(StageController.shift, 0);
                break;
            case 39:
                // The text is widened by shift and moved left by shift, so its right edge stays
                // put while the second sprite follows it to the left.
                getTextAt(slot, 0)
                        .resizeTo(getTextAt(slot, 0).bounds.width + StageController.shift, -1);
                getTextAt(slot, 0).moveBy(-StageController.shift, 0);
                getButtonAt(slot, 1).moveBy(-StageController.shift, 0);
                break;
            case 40:
                break;
            case 41:
                break;
            case 42:
                break;
            case 43:
                break;
            case 44:
                getBoxAt(slot, 0).setColor(16771536);
                getBoxAt(slot, 1).setColor(13880226);
                getBoxAt(slot, 2).setColor(14932914);
                getBoxAt(slot, 3).setColor(16719129);
                getBoxAt(slot, 4).setColor(16771107);
                getBoxAt(slot, 5).setColor(3538717);
                break;
            case 45:
                // When the step reaches trackLoopEnd - 1, the step is set one below resetSteps, so
                // the next advance lands on resetSteps. A negative resetSteps leaves the step
                // unchanged.
                if (GameConfig.trackLoopEnd == animPos + 1) {
                    // Example: with trackLoopEnd 8 and resetSteps 2, the rebuild for step 7 stores
                    // step 1, and the next advance in update makes it 2.
                    if (resetSteps[slot] >= 0)
                        steps[slot] = (short) (resetSteps[slot] - 1);
                }
                break;
            case 46:
                // Same rule as id 45.
                if (GameConfig.trackLoopEnd == animPos + 1) {
                    if (resetSteps[slot] >= 0)
                        steps[slot] = (short) (resetSteps[slot] - 1);
                }
                break;
            case 47:
                if (GameConfig.trackLoopEnd == animPos + 1) {
                    if (resetSteps[slot] >= 0)
                        steps[slot] = (short) (resetSteps[slot] - 1);
                }
                break;
            case 48:
                break;
            case 49:
                break;
            case 50:
                break;
            case 51: {
                getBoxAt(slot, 0).setColor(16771536);
                Counter label;
                // Walks the text widgets until getTextAt returns null and numbers them 1, 2, 3 and
                // so on, each in font 3.
                for (int i = 0; (label = getTextAt(slot, i)) != null; i++) {
                    label.setFont((byte) 3);
                    label.setText(TextUtil.toDigits(i + 1, 0));
                }
                break;
            }
            case 52:
                break;
            case 53:
                break;
            case 54:
                getBoxAt(slot, 0).setColor(8422021);
                getBoxAt(slot, 1).setColor(16767600);
                getTextAt(slot, 0).setText(192);
                break;
            case 55:
                break;
            case 56:
                break;
            case 57:
                break;
            case 58:
                getBoxAt(slot, 0).setColor(16777215);
                getBoxAt(slot, 1).setColor(13417403);
                getBoxAt(slot, 2).setColor(13417403);
                getBoxAt(slot, 3).setColor(10066329);
                getBoxAt(slot, 4).setColor(10066329);
                getBoxAt(slot, 5).setColor(3359846);
                getBoxAt(slot, 6).setColor(3359846);

                {
                    // Each row is read as: column 0 an id, column 1 its start step, column 2 the
                    // step at which it is added, and column 3 the step at which it is removed. The
                    // loop stops at the first row whose column 2 exceeds animPos, so rows must be
                    // sorted by that column.
                    int[][] state = MazeScreen.stateTable;
                    int idx = 7; // first widget after the seven boxes
                    int drawPos = orderOf(slot);
                    for (int r = 0; r < state.length && state[r][2] <= animPos; r++) {
                        // The id is added at this slot's draw position with no reset step. Because
                        // addAt rebuilds the new slot and refills the shared index lists, the code
                        // below reads widgets through Display.getWidget and not through the
                        // getters.
                        if (animPos == state[r][2]) {
                            addAt((byte) state[r][0], state[r][1], -10, drawPos);
                            drawPos++;
                        }
                        // While a row is current, the next widget from index 7 on marks where its
                        // id goes: that slot's offset is set to the widget's position, and the
                        // marker is hidden.
                        if (animPos >= state[r][2] && animPos < state[r][3]) {
                            Widget g = Display.getWidget(slot, idx++);
                            setPosition((byte) state[r][0], g.bounds.x, g.bounds.y, true);
                            g.setVisible(false);
                            drawPos--;
                        }
                        // On the row's end step its id is removed, which also shifts the later
                        // slots down by one index.
                        if (animPos == state[r][3]) {
                            remove((byte) state[r][0]);
                        }
                    }
                }
                break;
            case 59: {
                setSuspended(slot, true);
                // topBar is the index of the last box. Example: with 5 boxes it is 4, box 1 and
                // box 4 are styled on their own, and the loop styles boxes 2 and 3.
                int topBar = barIndices[0] - 1;
                getBoxAt(slot, 0).color1 = animPos == 0 ? 9079973 : 13395558;
                getBoxAt(slot, 1).setStyle((byte) 5);
                getBoxAt(slot, 1).spacing = 2;
                getBoxAt(slot, 1).color1 = animPos == 0 ? 9079973 : 13395558;
                getBoxAt(slot, 1).color2 = 0;
                // All box colours here depend only on whether the step is 0 or any later one.
                for (int i = 2; i < topBar; i++) {
                    getBoxAt(slot, i).setStyle((byte) 5);
                    getBoxAt(slot, i).spacing = 2;
                    getBoxAt(slot, i).color1 = animPos == 0 ? 12574438 : 16764108;
                    getBoxAt(slot, i).color2 = 0;
                }
                getBoxAt(slot, topBar).setStyle((byte) 5);
                getBoxAt(slot, topBar).spacing = 2;
                getBoxAt(slot, topBar).color1 = animPos == 0 ? 5921370 : 3368499;
                getBoxAt(slot, topBar).color2 = 0;
                break;
            }
            case 60: {
                setSuspended(slot, true);
                int topBar = barIndices[0] - 1;
                getBoxAt(slot, 0).setStyle((byte) 5);
                getBoxAt(slot, 0).spacing = 2;
                getBoxAt(slot, 0).color1 = animPos == 0 ? 11316043 : 6737100;
                getBoxAt(slot, 0).color2 = 0;
                for (int i = 1; i < topBar; i++) {
                    getBoxAt(slot, i).setStyle((byte) 5);
                    getBoxAt(slot, i).spacing = 2;
                    getBoxAt(slot, i).color1 = animPos == 0 ? 15329386 : 13434777;
                    getBoxAt(slot, i).color2 = 0;
                }
                getBoxAt(slot, topBar).setStyle((byte) 5);
                getBoxAt(slot, topBar).spacing = 2;
                getBoxAt(slot, topBar).color1 = animPos == 0 ? 25959 : 10066278;
                getBoxAt(slot, topBar).color2 = 0;
                break;
            }
            case 61: {
                setSuspended(slot, true);
                int topBar = barIndices[0] - 1;
                getBoxAt(slot, 0).color1 = animPos == 0 ? 14664864 : 13408614;
                getBoxAt(slot, 1).setStyle((byte) 5);
                getBoxAt(slot, 1).spacing = 2;
                getBoxAt(slot, 1).color1 = animPos == 0 ? 14664864 : 13408614;
                getBoxAt(slot, 1).color2 = 0;
                for (int i = 2; i < topBar; i++) {
                    getBoxAt(slot, i).setStyle((byte) 5);
                    getBoxAt(slot, i).spacing = 2;
                    getBoxAt(slot, i).color1 = animPos == 0 ? 14671839 : 16777113;
                    getBoxAt(slot, i).color2 = 0;
                }
                getBoxAt(slot, topBar).setStyle((byte) 5);
                getBoxAt(slot, topBar).spacing = 2;
                getBoxAt(slot, topBar).color1 = animPos == 0 ? 5921370 : 3368499;
                getBoxAt(slot, topBar).color2 = 0;
                break;
            }
            case 62:
                getBoxAt(slot, 0).setStyle((byte) 5);
                getBoxAt(slot, 0).spacing = 3;
                getBoxAt(slot, 0).color1 = 16777215;
                getBoxAt(slot, 0).color2 = 4403;
                getBoxAt(slot, 1).setStyle((byte) 5);
                getBoxAt(slot, 1).spacing = 3;
                getBoxAt(slot, 1).color1 = 4478344;
                getBoxAt(slot, 1).color2 = 4403;
                getBoxAt(slot, 2).setStyle((byte) 5);
                getBoxAt(slot, 2).spacing = 3;
                getBoxAt(slot, 2).color1 = 16777215;
                getBoxAt(slot, 2).color2 = 4403;
                getBoxAt(slot, 3).setStyle((byte) 5);
                getBoxAt(slot, 3).spacing = 3;
                getBoxAt(slot, 3).color1 = 16777215;
                getBoxAt(slot, 3).color2 = 4403;

                {
                    // The text is optional for this id. When present, it shows bestDistance in
                    // digits followed by resource 155 of type 3.
                    Counter c = getTextAt(slot, 0);
                    if (c != null) {
                        c.setFont((byte) 4);
                        c.setText(TextUtil.concat(TextUtil.toDigits(MazeScreen.bestDistance, 0), Assets.loadResource((byte) 3, 155)));
                    }
                }
                break;
            case 63:
                break;
            case 64:
                getBoxAt(slot, 0).setColor(16777215);
                setSuspended(slot, true);
                break;
            case 65:
                break;
            case 66:
                getBoxAt(slot, 0).setColor(16777215);
                break;
            case 67:
                getBoxAt(slot, 0).setColor(8900331);
                getBoxAt(slot, 1).setColor(16777215);
                break;
            case 68:
                break;
            case 69:
                getBoxAt(slot, 0).setColor(14997416);

                {
                    AnimatedSprite g = getButtonAt(slot, 0);
                    // The sprite's frame is centred for MazeScreen.facing, and the sprite is then
                    // centred inside the box for the current node.
                    g.setFrameCentered(g.tileIndex, MazeScreen.facing, 0, false);
                    // Node boxes start at index 1 because box 0 is the background coloured just
                    // above.
                    Widget box = getBoxAt(slot, MazeScreen.currentNode + 1);
                    g.bounds.center(box.bounds);
                }
                break;
            case 70:
                getBoxAt(slot, 0).setColor(4403);
                getBoxAt(slot, 1).setColor(16777215);
                break;
            case 71:
                getBoxAt(slot, 0).setColor(4403);
                getBoxAt(slot, 1).setColor(16777215);
                break;
            case 72:
                getBoxAt(slot, 0).setColor(4403);
                getBoxAt(slot, 1).setColor(16777215);
                break;
            case 73:
                getBoxAt(slot, 0).setColor(4403);
                getBoxAt(slot, 1).setColor(16777215);
                break;
            case 74:
                getBoxAt(slot, 0).setColor(4403);
                getBoxAt(slot, 1).setColor(16777215);
                break;
            case 75:
                break;
            case 76:
                getBoxAt(slot, 0).setColor(16511947);
                getBoxAt(slot, 1).setColor(9605778);
                getBoxAt(slot, 2).setColor(9605778);
                getBoxAt(slot, 3).setColor(9605778);
                Display.removeWidget(getBoxAt(slot, 3));
                Display.removeWidget(getBoxAt(slot, 4));
                Display.removeWidget(getBoxAt(slot, 5));
                break;
            case 77:
                break;
            case 78:
                break;
            case 79:
                getBoxAt(slot, 0).setColor(16771536);
                break;
            case 80:
                break;
            case 81:
                break;
            case 82:
                break;
            case 83: {
                // Story.event must hold a MiniGameScreen here or the cast fails. The second sprite
                // shows the selected entry's image, or its highlight image when paused is 1.
                MiniGameScreen screen = (MiniGameScreen) Story.event;
                getButtonAt(slot, 1).setVariant(getButtonAt(slot, 1).tileIndex, screen.paused != 1 ? screen.imageIndex[
                        screen.selectedIndex] : screen.highlightIndex[screen.selectedIndex]);
                break;
            }
            case 84: {
                MiniGameScreen screen = (MiniGameScreen) Story.event;
                getButtonAt(slot, 1).setVariant(getButtonAt(slot, 1).tileIndex, screen.paused != 1 ? screen.imageIndex[
                        screen.selectedIndex] : screen.highlightIndex[screen.selectedIndex]);
                break;
            }
            case 85:
                break;
            case 86:
                break;
            case 87:
                break;
            case 88:
                getBoxAt(slot, 0).setColor(16511947);
                break;
            case 89:
                getBoxAt(slot, 0).setColor(16511947);
                break;
            case 90:
                break;
            case 91:
                getBoxAt(slot, 0).setColor(16511947);
                getBoxAt(slot, 1).setColor(14406586);
                break;
            case 92:
                break;
            case 93:
                break;
            case 94:
                break;
            case 95:
                // On step 40 id 97 is added, and the new slot's rebuild refills the shared index
                // lists.
                if (animPos == 40) {
                    add((byte) 97);
                }
                break;
            case 96:
                getBoxAt(slot, 0).setColor(11393621);
                // The slot count excludes three of the sprites built for this step.
                LayoutGame.slotCount = buttonIndices[0] - 3;
                getTextAt(slot, 0).setFont((byte) 4);
                break;
            case 97:
                break;
            case 98:
                break;
            case 99:
                break;
            case 100:
                break;
            case 101: {
                int selSlot = findSlot((byte) 95);
                // Both slots move 88 pixels further left from their current offsets on every
                // rebuild of this id, keeping their vertical offsets.
                setPosition((byte) 95, offsetX[selSlot] - 88, offsetY[selSlot], true);
                int hiSlot = findSlot((byte) 96);
                setPosition((byte) 96, offsetX[hiSlot] - 88, offsetY[hiSlot], true);
                break;
            }
            case 102:
                break;
            case 103:
                getBoxAt(slot, 0).setColor(16511947);
                getBoxAt(slot, 4).setColor(4297419);
                break;
            case 104: {
                getBoxAt(slot, 0).setColor(0);
                getBoxAt(slot, 1).setColor(0);
                // The first box's position and size and the height difference between the two
                // boxes serve as the template and per-page growth for the page tabs added below.
                int manualTitleX = getBoxAt(slot, 0).bounds.x;
                int manualTitleY = getBoxAt(slot, 0).bounds.y;
                int manualTitleH = getBoxAt(slot, 0).bounds.height;
                int manualRowStep = getBoxAt(slot, 1).bounds.height
                        - getBoxAt(slot, 0).bounds.height;
                int manualTitleW = getBoxAt(slot, 0).bounds.width;
                getBoxAt(slot, 2).setColor(16776960);
                getBoxAt(slot, 3).setColor(16756224);
                getBoxAt(slot, 4).setColor(4403);
                // The marker position and spacing are read from the template sprites before those
                // sprites are detached. The step is the horizontal distance between the two marker
                // frames.
                GameConfig.pageMarkerX = findButton(slot, 131249, 0).bounds.x;
                GameConfig.pageMarkerStep = findButton(slot, 196785, 0).bounds.x
                        - findButton(slot, 262321, 0).bounds.x;
                GameConfig.pageMarkerY = findButton(slot, 262321, 0).bounds.y;
                Display.detach(findButton(slot, 262321, 0));
                Display.detach(findButton(slot, 196785, 0));
                // Adds a tab for each page from 2 up to the page count, as a black outline plus an
                // inner box inset by 1 pixel whose colour alternates by page parity. Example: for
                // i = 2 with title width 30 at x 10, the outline starts at x 68 and is 2 * rowStep
                // taller.
                for (int i = 2; i < Story.getPageCount(2); i++) {
                    Display.addWidget(slot, new StyledShape(manualTitleX + i * (manualTitleW - 1), manualTitleY
                            - i * manualRowStep, manualTitleW, manualTitleH + i * manualRowStep, 0), true);
                    Display.addWidget(slot, new StyledShape(manualTitleX + i * (manualTitleW - 1) + 1, manualTitleY
                            - i * manualRowStep + 1, manualTitleW - 2, manualTitleH + i * manualRowStep - 2,
                            i % 2 == 0 ? 16776960 : 16756224), true);
                }
                // One marker is added for each page already reached, spaced by pageMarkerStep and
                // alternating between the two frame ids by parity.
                for (int i = 0; i < Story.getPage(); i++) {
                    Display.addWidget(slot, new AnimatedSprite(GameConfig.pageMarkerX + 1 + i * GameConfig.pageMarkerStep,
                            GameConfig.pageMarkerY, i % 2 == 0 ? 262321 : 196785), true);
                }
                // The exit sprite is detached and added again at layer 0 with the true flag, after
                // the tabs and markers.
                Widget exitBtn = findButton(slot, 65713, 0);
                Display.detach(exitBtn);
                exitBtn.layer = 0;
                Display.addWidget(slot, exitBtn, true);
                break;
            }
            case 105:
                // Both slots move to horizontal offset 0. Id 16 moves up 22 pixels and id 104 down
                // 18 pixels from their current vertical offsets.
                setPosition((byte) 16, 0, offsetY[findSlot((byte) 16)] - 22, true);
                setPosition((byte) 104, 0, offsetY[findSlot((byte) 104)] + 18, true);
                break;
            case 106:
                // Three steps before the end, a marker for the current page is added to the slot
                // holding id 104. Display.findSprite is used there because the index lists
                // describe this slot, not that one.
                if (animPos == maxSteps[slot] - 3) {
                    int manualmaskSlot = findSlot((byte) 104);
                    Display.addWidget(
                            manualmaskSlot,
                            new AnimatedSprite(GameConfig.pageMarkerX + 1 + Story.getPage() * GameConfig.pageMarkerStep,
                                    GameConfig.pageMarkerY, Story.getPage() % 2 == 0 ? 262321 : 196785), true);
                    Widget manualMaskExit = Display.findSprite(manualmaskSlot, 65713);
                    Display.detach(manualMaskExit);
                    manualMaskExit.layer = 0;
                    Display.addWidget(manualmaskSlot, manualMaskExit, true);
                }
                break;
            case 107:
                getBoxAt(slot, 0).setColor(16318393);
                break;
            case 108:
                // On step 3 the slot jumps to step 13. setStep rebuilds the slot again, so the
                // colours below are applied to the widgets of step 13.
                if (animPos == 3)
                    setStep(slot, 13);
                getBoxAt(slot, 0).color1 = 12829111;
                getBoxAt(slot, 1).color1 = 0;
                break;
            case 109:
                setSuspended(slot, true);
                getBoxAt(slot, 0).setColor(4403);
                getBoxAt(slot, 1).setColor(16777215);
                getBoxAt(slot, 2).setColor(12829111);
                getBoxAt(slot, 3).setColor(16777215);
                // Frame id and occurrence pick out each sprite. findButton returns null when a
                // match is missing, so the step must contain every sprite listed here.
                findButton(slot, 131143, 0).setVisible(true);
                findButton(slot, 131143, 1).setVisible(false);
                Display.removeWidget(findButton(slot, 16842937, 0));
                Display.removeWidget(findButton(slot, 16842937, 1));
                findButton(slot, 65722, 0).setVisible(false);
                findButton(slot, 65722, 1).setVisible(false);
                findButton(slot, 196642, 0).setVisible(false);
                findButton(slot, 262178, 0).setVisible(true);
                findButton(slot, 16842786, 0).setVisible(true);
                findButton(slot, 16908322, 0).setVisible(true);
                findButton(slot, 16842786, 1).setVisible(false);
                findButton(slot, 16908322, 1).setVisible(false);

                {
                    // The first two texts are left-aligned and show the menu entries at topPage
                    // and topPage + 1. The third is aligned 1 and shows the help entry for
                    // pageCursor.
                    getTextAt(slot, 0).setText(GameConfig.menuTextIds[GameConfig.topPage]);
                    getTextAt(slot, 0).setAlign((byte) 0);
                    getTextAt(slot, 1).setText(GameConfig.menuTextIds[GameConfig.topPage + 1]);
                    getTextAt(slot, 1).setAlign((byte) 0);
                    getTextAt(slot, 2).setText(GameConfig.helpTextIds[GameConfig.pageCursor]);
                    getTextAt(slot, 2).setAlign((byte) 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only indices below count are searched, since used slots are kept packed at the low indices.
     * An absent id returns -10.
     */
    static int findSlot(byte id) {
        for (int i = 0; i < count; i++) {
            if (slotKeys[i] == id)
                return i;
        }
        return -10;
    }

    /**
     * A negative slot yields offset 0, so refreshSlot can call this without checking the index.
     */
    private static int getOffsetX(int slot) {
        if (slot < 0)
            return 0;
        return offsetX[slot];
    }

    private static int getOffsetY(int slot) {
        if (slot < 0)
            return 0;
        return offsetY[slot];
    }

    /**
     * Frame time of a step, stored little-endian in two bytes.
     */
    static short frameValue(int slot, int step) {
        // Reads bytes 0 and 1 of the step's entry as a little-endian value. Example: bytes 0xE8 and
        // 0x03 give 0x03E8 = 1000. A value of 0 or less means the step has no timer.
        byte id = slotKeys[slot];
        // slotData is indexed by id and then step. The 0xff masks stop sign extension, so byte
        // 0xE8 stays 232 instead of -24. A high byte of 0x80 or more makes the short negative,
        // which counts as no timer.
        return (short) ((short) ((Assets.slotData[id][step][1] & 0xff) << 8)
                | (short) (Assets.slotData[id][step][0] & 0xff));
    }

    /**
     * This is the stored step, which ids such as 7 or 45 may have set ahead of the step whose
     * widgets are shown.
     */
    public static short getStep(byte id) {
        int slot = findSlot(id);
        return steps[slot];
    }

    /**
     * Polls every used slot and moves it on by one step when its timer event has arrived.
     * Suspended slots, and slots without a timer handle, are skipped.
     */
    public static void update() {
        for (int slot = 0; slot < count; slot++) {
            if ((suspendedMask & (1 << slot)) != 0)
                continue;
            byte id = slotKeys[slot];
            if (handles[slot] >= 0) {
                // Each timer fires once, so it is cancelled and a new one is scheduled below from
                // the next step's frame time.
                if (EventBus.hasPending(12, id)) {
                    TimerSlots.cancel(handles[slot]);
                    handles[slot] = -10;
                    short stepVal;
                    // A finished slot counts down. Example: on step 0 a finished slot computes -1,
                    // which is out of range.
                    if ((finishedMask & (1 << slot)) == 0) {
                        stepVal = (short) (steps[slot] + 1);
                    } else {
                        stepVal = (short) (steps[slot] - 1);
                    }
                    // Past either end, a reset step of -10 suspends and stops the slot on its
                    // current step and posts event 16. Any other reset step is jumped to. Example:
                    // with maxSteps 4 on step 3 and reset 1, 4 is out of range and the step
                    // becomes 1.
                    if (stepVal >= maxSteps[slot] || stepVal < 0) {
                        if (resetSteps[slot] == -10) {
                            int stoppedSlot = findSlot(id);
                            setSuspended(stoppedSlot, true);
                            stoppedMask |= (1 << stoppedSlot);
                            updateAutoFlag();
                            EventBus.post(16, id);
                            continue;
                        } else {
                            stepVal = resetSteps[slot];
                        }
                    }
                    steps[slot] = stepVal;
                    // A looping slot turns Display's active flag on whenever it advances.
                    if ((loopMask & (1 << slot)) != 0)
                        Display.setAnyActive(true);
                    // When the new step's frame time is 0 or less, the handle becomes -10 and
                    // update never advances this slot again until setStep or a resume schedules a
                    // timer.
                    short frameMs = frameValue(slot, steps[slot]);
                    if (frameMs > 0) {
                        handles[slot] = TimerSlots.scheduleWithArg(frameMs, 12, id, false);
                        TimerSlots.start(handles[slot]);
                        handleMask |= (1 << slot);
                    } else {
                        handles[slot] = -10;
                        handleMask &= ~(1 << slot);
                    }
                    // The widgets are rebuilt before event 13 is posted, so listeners see the new
                    // step's widgets.
                    refreshSlot(slot, steps[slot]);
                    EventBus.post(13, id);
                    int newSlot = findSlot(id);
                    if (newSlot < slot)
                        slot = newSlot; // Re-read slot index (remove/add may shift positions).
                }
            }
        }
    }

    /**
     * Empties every slot at once: widgets, timers, keys, draw focus, offsets and the listed mask
     * bits. With no used slots it returns at once and nothing is touched, including the soft key
     * bar.
     */
    public static void reset() {
        if (count <= 0)
            return;
        // Widgets flagged disposeWithSlot are disposed before the references are nulled, and each
        // used slot's widget count drops to 0.
        for (int i = 0; i < count; i++) {
            // Widgets with disposeWithSlot are disposed before they are dropped.
            for (int j = 0; j < Display.widgetCounts[i]; j++) {
                if (Display.widgets[i][j] != null) {
                    if (Display.widgets[i][j].disposeWithSlot) {
                        Display.widgets[i][j].dispose();
                    }
                    Display.widgets[i][j] = null;
                }
            }
            Display.widgetCounts[i] = 0;
        }
        for (int i = 0; i < count; i++) {
            Display.resetSlot(i);
        }
        // All 15 keys are freed, not only the used ones, so addAt finds every index free
        // afterwards.
        for (int i = 0; i < MAX_SLOTS; i++) {
            slotKeys[i] = (byte) 246;
        }
        // Only indices below count can hold timers, because used slots are packed at the low
        // indices. This loop has to run before count is zeroed.
        for (int i = 0; i < count; i++) {
            if (handles[i] >= 0) {
                TimerSlots.cancel(handles[i]);
                handles[i] = -10;
            }
        }
        count = 0;
        focusIndex = -1;
        suspendedMask = stoppedMask = activeMask = handleMask = loopMask = hiddenMask = 0;
        for (int i = 0; i < offsetX.length; i++) {
            offsetX[i] = offsetY[i] = 0;
        }
        // The soft key bar is enabled again after every reset.
        Display.softKeyBar.setEnabled(true);
    }

    /**
     * Frees only the highest used slot. With one slot or none in use, it falls back to reset.
     */
    @SuppressWarnings("unused")
    public static void removeLast(int instance) {
        if (1 >= count) {
            reset();
            return;
        }
        // The loop body runs exactly once, for i = count - 1.
        for (int i = count - 1; i < count; i++) {
            slotKeys[i] = (byte) 246;
            // removeOrder runs while count still includes this slot, so orderOf can find its draw
            // position.
            removeOrder(i);
            offsetX[i] = offsetY[i] = 0;
            if (handles[i] >= 0) {
                TimerSlots.cancel(handles[i]);
                handles[i] = -10;
            }
            activeMask &= ~(1 << i);
            stoppedMask &= ~(1 << i);
            suspendedMask &= ~(1 << i);
            hiddenMask &= ~(1 << i);
            loopMask &= ~(1 << i);
            handleMask &= ~(1 << i);
            Display.resetSlot(i);
            Display.trimSlot(0, i);
        }
        count--;
        updateAutoFlag();
    }

    /**
     * Removes the slot holding the id and moves every later slot down one index, so that used
     * slots stay packed at 0 to count - 1 as findSlot and update expect.
     */
    public static void remove(byte id) {
        int slot = findSlot(id);
        // findSlot reports an absent id as -10, in which case nothing happens.
        if (slot == MAX_SLOTS || slot == -10)
            return;
        if (handles[slot] >= 0) {
            TimerSlots.cancel(handles[slot]);
            handles[slot] = -10;
            handleMask &= ~(1 << slot);
        }
        // Keeps the focus on the same slot when a position at or below it disappears. Example:
        // with focusIndex 3, removing position 1 makes the focus 2. A focus of -1 stays unchanged.
        if (orderOf(slot) <= focusIndex)
            focusIndex--;
        removeOrder(slot);
        // Later slots move down one index, so their entries in the order drop by one. Example:
        // order [2,0,1] after removing slot 0 becomes [2,1,-1] and then [1,0,-1].
        for (int i = 0; i < count - 1; i++) {
            if (order[i] >= slot)
                order[i]--;
        }
        // The removed slot's widgets are reset and trimmed to zero before its row is overwritten
        // by the next slot.
        Display.resetSlot(slot);
        Display.trimSlot(0, slot);
        if (slot < count - 1) {
            for (int i = slot; i < count - 1; i++) {
                slotKeys[i] = slotKeys[i + 1];
                handles[i] = handles[i + 1];
                // The whole widget row moves down with its slot, and Display's slot sizes and draw
                // lists follow.
                Display.widgets[i] = Display.widgets[i + 1];
                Display.widgetCounts[i] = Display.widgetCounts[i + 1];
                for (int j = 0; j < Display.widgetCounts[i]; j++) {
                    // Widgets carry the index of their owning slot in Widget.slot, so it follows the
                    // widget down one slot.
                    Display.widgets[i][j].slot--;
                }
                maxSteps[i] = maxSteps[i + 1];
                steps[i] = steps[i + 1];
                resetSteps[i] = resetSteps[i + 1];
                offsetX[i] = offsetX[i + 1];
                offsetY[i] = offsetY[i + 1];
                Display.slotSizes[i] = Display.slotSizes[i + 1];
                for (int j = 0; j < Display.slotSizes[i]; j++) {
                    Display.slotOrder[i][j] = Display.slotOrder[i + 1][j];
                }
            }
        } else {
            // When the last used slot is removed, nothing moves down, and only its offsets are
            // cleared.
            offsetX[slot] = offsetY[slot] = 0;
        }
        // Each mask keeps the bits below slot, shifts the bits above it down by one and drops the
        // slot's own bit. Example: mask 10110 with slot 2 gives 1000 from the upper bits and 10
        // from the lower ones, so 1010. With 15 slots only bits 0 to 14 are used, so the short
        // cast loses nothing.
        activeMask = (short) ((activeMask & ~((1 << (slot + 1)) - 1)) >> 1 | (activeMask & ((1 << slot) - 1)));
        handleMask = (short) ((handleMask & ~((1 << (slot + 1)) - 1)) >> 1 | (handleMask & ((1 << slot) - 1)));
        stoppedMask = (short) ((stoppedMask & ~((1 << (slot + 1)) - 1)) >> 1 | (stoppedMask & ((1 << slot) - 1)));
        finishedMask = (short) ((finishedMask & ~((1 << (slot + 1)) - 1)) >> 1 | (finishedMask & ((1 << slot) - 1)));
        suspendedMask = (short) ((suspendedMask & ~((1 << (slot + 1)) - 1)) >> 1 | (suspendedMask & ((1 << slot) - 1)));
        loopMask = (short) ((loopMask & ~((1 << (slot + 1)) - 1)) >> 1 | (loopMask & ((1 << slot) - 1)));
        hiddenMask = (short) ((hiddenMask & ~((1 << (slot + 1)) - 1)) >> 1 | (hiddenMask & ((1 << slot) - 1)));
        count--;
        slotKeys[count] = (byte) 246;
        handles[count] = -10;
        Display.widgetCounts[count] = 0;
        // The vacated top row gets a fresh 75-entry array, because after the move it would
        // otherwise share its array with the row below.
        Display.widgets[count] = null;
        Display.widgets[count] = new Widget[75];
        updateAutoFlag();
    }

    /**
     * Display's active flag is true only while some used slot has its loop bit set and is not
     * suspended. setAnyActive is called only when the value changes.
     */
    public static void updateAutoFlag() {
        boolean hasAuto = false;
        for (int i = 0; i < count; i++) {
            if ((loopMask & (1 << i)) != 0 && (suspendedMask & (1 << i)) == 0) {
                hasAuto = true;
                break;
            }
        }
        if (Display.anyActive != hasAuto)
            Display.setAnyActive(hasAuto);
    }

    /**
     * Offsets are absolute, so each widget moves by the difference between the new offset and the
     * stored one. Example: offsetX 10 set to 4 moves each widget by -6. An absent id or an
     * unchanged position does nothing.
     */
    public static void setPosition(byte id, int newX, int newY, boolean applyDelta) {
        int slot = findSlot(id);
        if (slot < 0)
            return;
        if (offsetX[slot] == newX && offsetY[slot] == newY)
            return;
        for (int i = 0; i < Display.widgetCounts[slot]; i++) {
            // applyDelta moves through moveBy. Otherwise the bounds are translated directly and
            // the widget is refreshed.
            if (applyDelta) {
                Display.widgets[slot][i].moveBy(newX - offsetX[slot],
                        newY - offsetY[slot]);
            } else {
                Display.widgets[slot][i].bounds
                        .translate(newX - offsetX[slot], newY - offsetY[slot]);
                Display.widgets[slot][i].refresh();
            }
        }
        offsetX[slot] = (short) newX;
        offsetY[slot] = (short) newY;
    }

    /**
     * The answer depends only on the slot holding id 95: true when that slot is suspended, false
     * when it is running or absent.
     */
    static boolean isPaused(byte id) {
        int selectorSlot = findSlot((byte) 95);
        if (selectorSlot < 0)
            return false;
        if ((suspendedMask & (1 << selectorSlot)) != 0)
            return true;
        return false;
    }

    /**
     * Gives false for an absent id. The active bit is set by addAt and cleared by reset,
     * removeLast and the mask packing in remove.
     */
    static boolean isActive(byte id) {
        int slot = findSlot(id);
        if (slot < 0)
            return false;
        if ((activeMask & (1 << slot)) != 0)
            return true;
        return false;
    }

    public static void setStepByKey(byte id, int step) {
        int slot = findSlot(id);
        if (slot < 0)
            return;
        setStep(slot, step);
    }

    /**
     * Jumps a slot to a step and rebuilds it. A step outside 0 to maxSteps - 1 is ignored without
     * a rebuild.
     */
    public static void setStep(int slot, int step) {
        if (step < 0 || step >= maxSteps[slot])
            return;
        steps[slot] = (short) step;
        // Any pending timer is cancelled first so that an old step's timer cannot advance the new
        // step.
        if (handles[slot] != -10) {
            TimerSlots.cancel(handles[slot]);
            handles[slot] = -10;
        }
        // A suspended slot only changes step here. It gets no timer until setSuspended resumes it,
        // which schedules one from the step stored then.
        if ((suspendedMask & (1 << slot)) == 0) {
            if ((loopMask & (1 << slot)) != 0)
                Display.setAnyActive(true);
            short frameMs = frameValue(slot, steps[slot]);
            if (frameMs > 0) {
                handles[slot] = TimerSlots.scheduleWithArg(frameMs, 12, slotKeys[slot], false);
                TimerSlots.start(handles[slot]);
                handleMask |= (1 << slot);
                // setSuspended(false) cancels the timer just started, schedules a fresh one for
                // the same step, sets its handle bit and posts event 15.
                setSuspended(slot, false);
            } else {
                handles[slot] = -10;
                handleMask &= ~(1 << slot);
            }
        }

        // The rebuild runs whether or not a timer was scheduled.
        refreshSlot(slot, step);
    }

    /**
     * Sets the step and rebuilds the widgets of the slot holding id 10, leaving its timer and
     * masks as they were.
     */
    public static void setStepForKey(byte id, int step) {
        int slot = findSlot((byte) 10);
        if (slot < 0)
            return;
        steps[slot] = (short) step;
        refreshSlot(slot, step);
    }

    public static boolean containsId(int id) {
        for (int i = 0; i < count; i++) {
            // The byte key is sign-extended for the comparison, so ids must be given in the signed
            // byte range. For example, 246 never matches, while -10 matches any free key below
            // count.
            if (slotKeys[i] == id)
                return true;
        }
        return false;
    }

    /**
     * Returns the given occurrence of a sprite with the given frame id in the last rebuilt slot.
     */
    public static AnimatedSprite findButton(int slot, int tile, int occurrence) {
        // occurrence counts matches from 0, so 1 returns the second sprite with that frame id.
        // null comes back when there are fewer matches.
        for (int i = 0; i < buttonIndices[0]; i++) {
            AnimatedSprite g = getButtonAt(slot, i);
            if (g.getFrameId() != tile)
                continue;
            if (--occurrence < 0)
                return g;
        }
        return null;
    }

    /**
     * Binds the first sprites with the two arrow frame ids as the counter's down and up arrows,
     * then lets the counter update them.
     */
    private static void bindMenu(Counter counter, int slot) {
        AnimatedSprite down = findButton(slot, 196642, 0);
        AnimatedSprite up = findButton(slot, 262178, 0);
        counter.down = down;
        counter.up = up;
        counter.updateArrows();
    }
}
