import javax.microedition.lcdui.Graphics;

// An element drawn on the screen. Each control keeps its geometry and visibility and knows how to paint itself.
public abstract class Widget {
    public Rect bounds;
    boolean visible;      // painted only while true
    boolean dirty;        // set whenever the widget is moved or repainted
    byte layer;

    byte slotIndex;       // index in its slot (Display)

    byte slot;            // the slot it lies in (Display)

    byte type;

    boolean hasClip;      // clip-active flag
    Rect clipArea;        // optional clip rect set by setClip()
    public boolean disposeWithSlot;

    /**
     * The rect is copied, so changing the caller's rect later does not move the widget; null
     * leaves bounds null.
     */
    public Widget(Rect rect) {
        if (rect != null) {
            bounds = new Rect(rect);
        } else {
            bounds = null;
        }
        visible = true;
        dirty = true;
        disposeWithSlot = true;
    }

    public abstract void handleEvent(int id, int arg);

    // The mutators repaint the old area, change the bounds, then repaint
    // the new area.
    public final void moveBy(int dx, int dy) {
        refresh();
        bounds.translate(dx, dy);
        dirty = true;
        refresh();
    }

    public final void moveTo(int x, int y) {
        refresh();
        bounds.setPosition(x, y);
        dirty = true;
        refresh();
    }

    public final void resizeTo(int w, int h) {
        refresh();
        bounds.setSize(w, h);
        dirty = true;
        refresh();
    }

    public void setVisible(boolean v) {
        if (v) {
            if (!visible) {
                refresh();
                visible = true;
            }
        } else if (visible) {
            refresh();
            visible = false;
        }
    }

    public final void setClip(Rect rect, boolean repaint) {
        clipArea = rect;
        hasClip = true;
        if (repaint) {
            refresh();
        }
    }

    public final void refresh() {
        Rect rect = new Rect(bounds);
        // With a clip set, nothing is repainted when the bounds miss the clip area.
        if (!hasClip || rect.clipTo(clipArea)) {
            // nothing to repaint when off screen
            if (!rect.isOnScreen()) {
                return;
            }
            dirty = true;
            Display.repaint(rect);
        }
    }

    public final void repaintRegion(Rect rect) {
        // Repaint only the part of the region inside the bounds and the clip area.
        Rect clipped = new Rect(rect);
        if (!clipped.clipTo(bounds)) {
            return;
        }
        if (!hasClip || clipped.clipTo(clipArea)) {
            Display.repaint(clipped);
        }
    }

    public final void setPlace(int index, int slot) {
        slotIndex = (byte) index;
        this.slot = (byte) slot;
        refresh();
    }

    public final void listen(int id) {
        // Each event id has at most 20 listeners; a full row ignores the add silently.
        if (EventBus.counts[id] == 20) {
            return;
        }
        if (EventBus.listeners[id] == null) {
            EventBus.listeners[id] = new Widget[20];
            EventBus.counts[id] = 0;
        }
        int i = 0;
        // Adding the same widget twice is a no-op.
        while (i < EventBus.counts[id]) {
            if (EventBus.listeners[id][i] == this) {
                return;
            }
            i++;
        }
        // Event 28 comes from one shared 80 ms repeating timer, kept only while it has listeners.
        if (id == 28 && EventBus.counts[id] == 0) {
            // the first listener on event 28 starts its repeating timer
            GameController.frameTimer = TimerSlots.schedule(80, 28, true);
            TimerSlots.start(GameController.frameTimer);
        }
        EventBus.listeners[id][EventBus.counts[id]] = this;
        EventBus.counts[id]++;
    }

    public final void stopListening(int id) {
        if (id == -1) return;
        boolean found = false;

        // Entries after the removed one shift down one place, keeping the list packed in order.
        for (int i = 0; i < EventBus.counts[id]; i++) {
            if (!found) {
                if (EventBus.listeners[id][i] == this) {
                    found = true;
                    if (i < EventBus.listeners[id].length - 1) {
                        EventBus.listeners[id][i] = EventBus.listeners[id][i + 1];
                    } else
                        EventBus.listeners[id][i] = null;
                }
            } else {
                if (i < EventBus.listeners[id].length - 1) {
                    EventBus.listeners[id][i] = EventBus.listeners[id][i + 1];
                } else
                    EventBus.listeners[id][i] = null;
            }
        }
        if (found) EventBus.counts[id]--;
        // the last listener on event 28 stops its timer
        if (id == 28 && EventBus.counts[28] == 0) {
            TimerSlots.cancel(GameController.frameTimer);
            GameController.frameTimer = -1;
        }
    }

    public abstract void onPaint(Graphics gc);

    public final void paint(Graphics gc, Rect clip) {
        if (!visible) return;
        // Without a clip rect paint the whole bounds, otherwise only the
        // intersection with the bounds.
        if (clip == null) {
            bounds.setClip(gc);
        } else {
            // The passed clip rect is shrunk in place to the bounds.
            if (!clip.clipTo(bounds)) return;
            clip.setClip(gc);
        }

        if (hasClip) {
            Rect rc = clipArea;
            gc.clipRect(rc.x, rc.y, rc.width, rc.height);
            // A zero-area clip means nothing shows, so onPaint is skipped.
            if (gc.getClipWidth() * gc.getClipHeight() == 0) {
                return;
            }
        }

        onPaint(gc);
    }

    public abstract void dispose();
}
