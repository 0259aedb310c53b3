import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas (full screen, logical size 176x220) and the widget store behind it.
 *
 * Widgets live in layout slots (the slots of SpriteSlots): widgets[slot][0..widgetCounts[slot]-1].
 * Each widget knows its place: slotIndex is its index in the slot, slot the slot. Changes
 * collect one dirty rect (repaint(Rect)); render(Graphics) paints that area slot by slot, back to
 * front along SpriteSlots.order, each slot by Widget.layer, then the soft-key bar.
 *
 * Key callbacks run on the canvas thread and only queue input for EventBus.
 */
public class Display extends GameCanvas {

    private static final int WIDTH = 176;
    private static final int HEIGHT = 220;
    /**
     * This is only the starting size: addWidget grows a full slot by this amount, from 75 to 150.
     */
    private static final int SLOT_CAPACITY = 75;

    /** Left and right soft-key commands set by setSoftKeys: forward/confirm and back. */
    private static final int COMMAND_OK = 17;
    private static final int COMMAND_BACK = 18;

    /** Widgets per layout slot. */
    public static Widget[][] widgets = new Widget[SpriteSlots.MAX_SLOTS][SLOT_CAPACITY];
    /** Used entries per slot. */
    public static int[] widgetCounts = new int[SpriteSlots.MAX_SLOTS];
    /** Secondary per-slot list (see removeWidget/getWidgetById) and its sizes. */
    public static Widget[][] slotOrder = new Widget[SpriteSlots.MAX_SLOTS][SLOT_CAPACITY];
    public static int[] slotSizes = new int[SpriteSlots.MAX_SLOTS];

    /** The soft-key bar, painted over all slots. */
    public static IconBar softKeyBar = createSoftKeyBar();

    /** A dirty area waits for render(). */
    public static boolean repaintNeeded;
    /** False while a frame is being rendered; the game loop waits for true. */
    public static boolean paintDone = true;
    /** While true (app hidden) the game loop runs no logic. */
    public static volatile boolean frozen;
    /** Canvas height, read once by GameController.enterLoading; -1 until then. */
    public static int screenHeight = -1;
    /** Some slot flagged by SpriteSlots.enableLoop runs; the event's view takes no keys then. */
    public static boolean anyActive;

    /** Union of the areas to repaint; null when nothing is dirty. */
    private static Rect dirty;
    /**
     * This is scratch space shared by every paintSlot call, so slots are painted one at a time.
     */
    private static Widget[] paintOrder = new Widget[SLOT_CAPACITY];

    // Suspend bookkeeping: set by suspend(), cleared by resume().
    private boolean hidden;
    private boolean soundWasPlaying;

    public Display() {
        super(false);
        setFullScreenMode(true);
    }

    private static IconBar createSoftKeyBar() {
        IconBar bar = new IconBar();
        bar.leftLabel = bar.leftCommand = -1;
        bar.rightLabel = bar.rightCommand = -1;
        bar.centerLabel = bar.centerCommand = -1;
        return bar;
    }

    // ---- screen size and repainting ----

    /** Logical screen height: the canvas height up to 220, or 220 before it is known. */
    public static int getScreenHeight() {
        // A canvas taller than 220 is still treated as 220.
        if (screenHeight < 0 || screenHeight > HEIGHT) {
            return HEIGHT;
        }
        return screenHeight;
    }

    /** Adds an area (already clipped by the caller) to the dirty rect. */
    public static void repaint(Rect r) {
        if (r == null) {
            return;
        }
        if (dirty == null) {
            dirty = new Rect(r);
        } else {
            dirty.union(r);
        }
        repaintNeeded = true;
    }

    /** Marks the whole screen for repainting. */
    public static void update() {
        repaint(new Rect(0, 0, WIDTH, HEIGHT));
    }

    public static void setAnyActive(boolean active) {
        anyActive = active;
    }

    /**
     * Paints the dirty area (the whole screen if repaintNeeded was set without an area) into g,
     * or into the off-screen buffer when g is null; the caller flushes. Sets paintDone.
     */
    public void render(Graphics g) {
        try {
            if (g == null) {
                g = getGraphics();
            }
            // The dirty area is taken and cleared before painting, so areas marked during painting
            // go into the next frame.
            Rect area = dirty;
            dirty = null;
            repaintNeeded = false;
            if (area == null) {
                area = new Rect(0, 0, WIDTH, HEIGHT);
            }
            if (area.clipTo(new Rect(0, 0, WIDTH, HEIGHT))) {
                paintArea(g, area);
            }
        } finally {
            // paintDone is set in finally, so a throw while painting cannot leave the game loop
            // waiting forever.
            paintDone = true;
        }
    }

    private static void paintArea(Graphics g, Rect area) {
        area.setClip(g);
        // Black lies under every slot and shows wherever no widget paints.
        g.setColor(0);
        g.fillRect(area.x, area.y, area.width, area.height);
        if (SpriteSlots.order != null) {
            // order[0] is the front slot (a new slot is inserted at position 0, so an overlay's
            // shade lies under its dialog), hence the slots are painted from the back.
            for (int i = SpriteSlots.count - 1; i >= 0; i--) {
                int slot = SpriteSlots.order[i];
                if (isSlot(slot) && SpriteSlots.isVisible(slot)) {
                    paintSlot(g, slot, area);
                }
            }
        }
        IconBar bar = softKeyBar;
        if (bar.visible) {
            bar.paint(g, new Rect(area));
        } else if (GameConfig.suspended) {
            // The suspended notice is shown even while the bar is hidden.
            Rect clip = new Rect(area);
            if (clip.clipTo(bar.bounds)) {
                clip.setClip(g);
                bar.onPaint(g);
            }
        }
        // The full-screen clip is restored for whatever draws next.
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    /** Paints the widgets of one slot by layer, keeping slot order among equal layers. */
    private static void paintSlot(Graphics g, int slot, Rect area) {
        Widget[] row = widgets[slot];
        int n = widgetCounts[slot];
        if (row == null) {
            return;
        }
        if (n > paintOrder.length) {
            // row.length is at least n, so the scratch array then holds every widget of the slot.
            paintOrder = new Widget[row.length];
        }
        int m = 0;
        for (int i = 0; i < n; i++) {
            Widget w = row[i];
            if (w == null || w.bounds == null) {
                continue;
            }
            int j = m++;
            // The strict > makes this a stable insertion sort, so widgets of equal layer keep
            // their slot order.
            while (j > 0 && paintOrder[j - 1].layer > w.layer) {
                paintOrder[j] = paintOrder[j - 1];
                j--;
            }
            paintOrder[j] = w;
        }
        for (int i = 0; i < m; i++) {
            // Each widget gets a fresh Rect built from the area.
            paintOrder[i].paint(g, new Rect(area));
            // The scratch entry is cleared so it holds no widget after the frame.
            paintOrder[i] = null;
        }
    }

    // ---- soft keys ----

    /**
     * Sets the soft-key labels (text ids, -1 = none). The left key then posts 17, the right key
     * 18 and the centre key the same as the left one; a key without label posts nothing.
     */
    public static void setSoftKeys(int leftLabel, int rightLabel) {
        setSoftKeyCommands(leftLabel, leftLabel < 0 ? -1 : COMMAND_OK,
                rightLabel, rightLabel < 0 ? -1 : COMMAND_BACK);
    }

    /** Sets labels and commands of both soft keys; the centre key gets the left command. */
    public static void setSoftKeyCommands(int leftLabel, int leftCommand, int rightLabel, int rightCommand) {
        IconBar bar = softKeyBar;
        bar.leftLabel = leftLabel;
        bar.leftCommand = leftCommand;
        bar.rightLabel = rightLabel;
        bar.rightCommand = rightCommand;
        bar.centerLabel = -1;
        bar.centerCommand = leftCommand;
        bar.refresh();
    }

    public static void clearSoftKeys() {
        setSoftKeyCommands(-1, -1, -1, -1);
    }

    /** Drops queued keys and forgets the keys that are down. */
    public static void clearInput() {
        EventBus.reset();
        EventBus.forgetKeys();
    }

    /** Drops every slot and its widgets and repaints the whole screen. */
    public static void resetView() {
        SpriteSlots.reset();
        SpriteSlots.clearFocus();
        anyActive = false;
        update();
    }

    // ---- slot management ----

    public static void addWidget(int slot, Widget w) {
        addWidget(slot, w, true);
    }

    /**
     * Appends w to the slot (slotIndex = its index, slot = the slot). With repaint set, its area
     * is repainted now.
     */
    public static void addWidget(int slot, Widget w, boolean repaint) {
        if (!isSlot(slot) || w == null) {
            return;
        }
        int n = widgetCounts[slot];
        if (widgets[slot] == null) {
            widgets[slot] = new Widget[SLOT_CAPACITY];
        }
        if (n == widgets[slot].length) {
            // The slot grows by SLOT_CAPACITY each time it is full.
            Widget[] grown = new Widget[n + SLOT_CAPACITY];
            System.arraycopy(widgets[slot], 0, grown, 0, n);
            widgets[slot] = grown;
        }
        widgets[slot][n] = w;
        widgetCounts[slot] = n + 1;
        // slotIndex is a byte, so indices from 128 up wrap negative; indexOf then falls back to a
        // scan.
        w.slotIndex = (byte) n;
        w.slot = (byte) slot;
        if (repaint) {
            repaintWidget(w);
        }
    }

    /** nw takes the place (slot, index and layer) of old; old is taken out, not released. */
    public static void replaceWidget(Widget old, Widget nw, boolean repaint) {
        int slot = old.slot;
        int index = indexOf(old);
        if (index < 0) {
            return;
        }
        // Marking the old area dirty first clears its pixels even when the new widget is smaller.
        repaintWidget(old);
        widgets[slot][index] = nw;
        nw.slotIndex = (byte) index;
        nw.slot = (byte) slot;
        // Inheriting the layer keeps the paint order unchanged.
        nw.layer = old.layer;
        if (repaint) {
            repaintWidget(nw);
        }
    }

    /**
     * Puts nw into the slot: it replaces the slot's widget of the same type (a list added by an
     * earlier call) or, if there is none, it is appended.
     */
    public static void replaceWidget(int slot, Widget nw, boolean repaint) {
        Widget old = findWidgetOfType(slot, nw.type);
        if (old != null) {
            replaceWidget(old, nw, repaint);
        } else {
            addWidget(slot, nw, repaint);
        }
    }

    /** Takes w out of its slot without releasing it; later widgets move up one index. */
    public static void detach(Widget w) {
        if (w == null) {
            return;
        }
        int slot = w.slot;
        int index = indexOf(w);
        if (index < 0) {
            return;
        }
        // removeAt renumbers the later widgets before the old area is marked dirty.
        removeAt(slot, index);
        repaintWidget(w);
    }

    /** Records w in its slot's secondary list (read back by getWidgetById). It stays painted. */
    public static void removeWidget(Widget w) {
        if (w == null) {
            return;
        }
        int slot = w.slot;
        // Once the secondary list is full, further widgets are ignored without notice.
        if (!isSlot(slot) || slotSizes[slot] == slotOrder[slot].length) {
            return;
        }
        slotOrder[slot][slotSizes[slot]++] = w;
    }

    /** Empties the slot's secondary list. */
    public static void resetSlot(int slot) {
        if (!isSlot(slot)) {
            return;
        }
        for (int i = 0; i < slotSizes[slot]; i++) {
            slotOrder[slot][i] = null;
        }
        slotSizes[slot] = 0;
    }

    /** Removes widgets from..count-1 of the slot, repaints their area and releases them. */
    public static void trimSlot(int from, int slot) {
        Widget[] row = isSlot(slot) ? widgets[slot] : null;
        if (row == null) {
            return;
        }
        for (int i = widgetCounts[slot] - 1; i >= from; i--) {
            Widget w = row[i];
            row[i] = null;
            // The count shrinks before dispose runs, so during dispose the slot already ends
            // before w.
            widgetCounts[slot] = i;
            if (w != null) {
                repaintWidget(w);
                // Views that clean up on their own (disposeWithSlot == false) are not released here.
                if (w.disposeWithSlot) {
                    w.dispose();
                }
            }
        }
    }

    // ---- lookups ----

    /** The n-th text widget (type 5) of the slot. */
    public static Counter getLabel(int slot, int n) {
        return (Counter) findWidgetOfType(slot, 5, n);
    }

    /** The n-th sprite (type 3) of the slot. */
    public static AnimatedSprite getSprite(int slot, int n) {
        return (AnimatedSprite) findWidgetOfType(slot, 3, n);
    }

    /** The n-th box (type 4) of the slot. */
    public static StyledShape getShape(int slot, int n) {
        return (StyledShape) findWidgetOfType(slot, 4, n);
    }

    /** The widget at index n of the slot. */
    public static Widget getWidget(int slot, int n) {
        if (!isSlot(slot) || n < 0 || n >= widgetCounts[slot]) {
            return null;
        }
        return widgets[slot][n];
    }

    /**
     * The n-th entry of the secondary list of the slot that shows layer layerId. If the list is
     * shorter, the widget at index n of the slot stands in.
     */
    public static Widget getWidgetById(byte layerId, int n) {
        int slot = SpriteSlots.findSlot(layerId);
        if (slot < 0) {
            return null;
        }
        if (n >= 0 && n < slotSizes[slot]) {
            return slotOrder[slot][n];
        }
        // Beyond the secondary list, the main list is used with the same index.
        return getWidget(slot, n);
    }

    public static AnimatedSprite findSprite(int slot, int frameId) {
        return findSprite(slot, frameId, 0);
    }

    /** The sprite of the slot showing frameId, skipping the first occurrence matches. */
    public static AnimatedSprite findSprite(int slot, int frameId, int occurrence) {
        if (!isSlot(slot)) {
            return null;
        }
        for (int i = 0; i < widgetCounts[slot]; i++) {
            Widget w = widgets[slot][i];
            if (w != null && w.type == 3 && ((AnimatedSprite) w).getFrameId() == frameId) {
                if (occurrence == 0) {
                    return (AnimatedSprite) w;
                }
                occurrence--;
            }
        }
        return null;
    }

    /** The first widget of the slot with this type (Widget.type). */
    public static Widget findWidgetOfType(int slot, int type) {
        return findWidgetOfType(slot, type, 0);
    }

    /** The n-th widget (from 0) of the slot with this type. */
    public static Widget findWidgetOfType(int slot, int type, int n) {
        if (!isSlot(slot)) {
            return null;
        }
        for (int i = 0; i < widgetCounts[slot]; i++) {
            Widget w = widgets[slot][i];
            if (w != null && w.type == type) {
                if (n == 0) {
                    return w;
                }
                n--;
            }
        }
        return null;
    }

    private static boolean isSlot(int slot) {
        return slot >= 0 && slot < widgetCounts.length;
    }

    private static int indexOf(Widget w) {
        int slot = w.slot;
        if (!isSlot(slot) || widgets[slot] == null) {
            return -1;
        }
        int index = w.slotIndex;
        // The fast path trusts slotIndex only if that position still holds w; otherwise the slot
        // is scanned.
        if (index >= 0 && index < widgetCounts[slot] && widgets[slot][index] == w) {
            return index;
        }
        for (int i = 0; i < widgetCounts[slot]; i++) {
            if (widgets[slot][i] == w) {
                return i;
            }
        }
        return -1;
    }

    private static void removeAt(int slot, int index) {
        Widget[] row = widgets[slot];
        int n = widgetCounts[slot] - 1;
        // This shifts the n - index widgets after index down by one.
        System.arraycopy(row, index + 1, row, index, n - index);
        row[n] = null;
        widgetCounts[slot] = n;
        for (int i = index; i < n; i++) {
            row[i].slotIndex = (byte) i;
        }
    }

    /** Marks the widget's area dirty, whether it is visible or not. */
    private static void repaintWidget(Widget w) {
        if (w.bounds != null) {
            w.refresh();
        }
    }

    // ---- canvas callbacks ----

    protected void keyPressed(int keyCode) {
        EventBus.enqueue(0, normalizeKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        EventBus.enqueue(2, normalizeKey(keyCode));
    }

    /**
     * Maps a device key code to the codes the game tests: -1 up, -2 down, -3 left, -4 right,
     * -5 fire, -6/-7 soft keys; digits, '*' and '#' keep their character codes.
     */
    private int normalizeKey(int keyCode) {
        // Codes already in the game's range pass through without calling getGameAction.
        if ((keyCode <= -1 && keyCode >= -7) || keyCode == KEY_STAR || keyCode == KEY_POUND
                || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
            return keyCode;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // the raw code is kept then.
            return keyCode;
        }
        switch (action) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            default:
                return keyCode;
        }
    }

    protected void hideNotify() {
        suspend();
    }

    protected void showNotify() {
        resume();
    }

    /**
     * The app was hidden or paused: the game loop stops, the game is told and music pauses.
     * Acts once per interruption, and only while the game runs.
     */
    void suspend() {
        // state is not 1 before the first start or once an exit is requested.
        if (hidden || CMIDlet.state != 1) {
            return;
        }
        hidden = true;
        frozen = true;
        GameController.getInstance().onSuspend();
        // The music state is recorded before pausing, so resume knows whether to restart it.
        soundWasPlaying = Sound.player != null && Sound.state == 1;
        Sound.pause();
    }

    /**
     * The app is back: the game resumes, and unless the current screen takes text input the
     * interruption event 21 is queued, so the game opens its pause menu or popup.
     */
    void resume() {
        if (!hidden) {
            return;
        }
        hidden = false;
        // The hidden time does not count: a timer pending at the suspend fires as late as it
        // would have without it, not in the frame that opens the pause menu or popup.
        TimerSlots.skipMillis = -1L;
        GameController game = GameController.getInstance();
        game.onResume();
        // When event 21 is queued, the music stays paused and the screen it opens decides.
        // Otherwise the music resumes here if it was playing.
        if (game.canLeaveScreen()) {
            EventBus.enqueue(21, 0);
        } else if (soundWasPlaying) {
            Sound.resume();
        }
        // frozen is cleared last, so no game logic runs before onResume and the queued event.
        frozen = false;
    }
}
