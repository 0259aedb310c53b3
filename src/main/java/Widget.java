import javax.microedition.lcdui.Graphics;

// An element drawn on the screen. Each control keeps its geometry and visibility and knows how to paint itself.
public abstract class Widget {
    public Rect bounds;
    boolean visible;      // painted only while true
    boolean dirty;        // set whenever the widget is moved or repainted
    byte layer;

    byte anchorX;         // set by setAnchor

    byte anchorY;         // set by setAnchor

    byte zOrder;

    boolean hasClip;      // clip-active flag
    Rect clipArea;        // optional clip rect set by setClip()
    public boolean enabled;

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
        enabled = true;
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

    public final void setClip(Rect rect, boolean dirty) {
        clipArea = rect;
        hasClip = true;
        if (dirty) {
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

    public final void setAnchor(int x, int y) {
        anchorX = (byte) x;
        anchorY = (byte) y;
        refresh();
    }

    public final void addToLayer(int lnLyrIndx) {
        // Each layer holds at most 20 listeners; a full layer ignores the add silently.
        if (EventBus.counts[lnLyrIndx] == 20) {
            return;
        }
        if (EventBus.listeners[lnLyrIndx] == null) {
            EventBus.listeners[lnLyrIndx] = new Widget[20];
            EventBus.counts[lnLyrIndx] = 0;
        }
        int i = 0;
        // Adding the same widget twice is a no-op.
        while (i < EventBus.counts[lnLyrIndx]) {
            if (EventBus.listeners[lnLyrIndx][i] == this) {
                return;
            }
            i++;
        }
        // Layer 28 owns one shared 80 ms repeating timer, kept only while it has listeners.
        if (lnLyrIndx == 28 && EventBus.counts[lnLyrIndx] == 0) {
            // the first listener on layer 28 starts its repeating timer
            GameController.lastCommand = TimerSlots.schedule(80, 28, true);
            TimerSlots.pause(GameController.lastCommand);
        }
        EventBus.listeners[lnLyrIndx][EventBus.counts[lnLyrIndx]] = this;
        int[] lnLyrCnt = EventBus.counts;
        lnLyrCnt[lnLyrIndx]++;
    }

    public final void removeFromLayer(int lnLyrIndx) {
        if (lnLyrIndx == -1) return;
        boolean found = false;

        // Entries after the removed one shift down one place, keeping the list packed in order.
        for (int i = 0; i < EventBus.counts[lnLyrIndx]; i++) {
            if (!found) {
                if (EventBus.listeners[lnLyrIndx][i] == this) {
                    found = true;
                    if (i < EventBus.listeners[lnLyrIndx].length - 1) {
                        EventBus.listeners[lnLyrIndx][i] = EventBus.listeners[lnLyrIndx][i + 1];
                    } else
                        EventBus.listeners[lnLyrIndx][i] = null;
                }
            } else {
                if (i < EventBus.listeners[lnLyrIndx].length - 1) {
                    EventBus.listeners[lnLyrIndx][i] = EventBus.listeners[lnLyrIndx][i + 1];
                } else
                    EventBus.listeners[lnLyrIndx][i] = null;
            }
        }
        if (found) EventBus.counts[lnLyrIndx]--;
        // the last listener on layer 28 stops its timer
        if (lnLyrIndx == 28 && EventBus.counts[28] == 0) {
            TimerSlots.cancel(GameController.lastCommand);
            GameController.lastCommand = -1;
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
