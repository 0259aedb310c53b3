import javax.microedition.lcdui.Graphics;

/**
 * A multi-line text box (widget type 5). The text is either a text resource (id, -1 = empty) or
 * raw Latin-1 bytes. It is wrapped to the box width with BitmapFont.wrapText and drawn line by
 * line, left-aligned or centred. Text that fits the box is centred vertically in it; longer text
 * starts at the top and scrolls by whole lines while the box has key focus (setHighlighted).
 */
public final class Counter extends Widget {
    /** Id of the text resource shown; -1 when empty or when raw bytes were set. */
    int textId;
    /**
     * Scroll arrows, null for none. SpriteSlots.bindMenu puts the "more below" sprite (262178)
     * in up, as pressing down moves the text up, and the "more above" sprite (196642) in down.
     */
    AnimatedSprite up;
    AnimatedSprite down;

    private byte[] text;
    private byte font;
    private byte align;
    private boolean highlighted;
    /** Index of the first line shown. */
    private int firstLine;

    // Wrap cache: line break positions for the text at wrapWidth in wrapFont (null = stale).
    private int[] breaks;
    private int wrapWidth;
    private byte wrapFont;

    public Counter(int x, int y, int w, int h, int textId, byte font, byte align) {
        super(new Rect(x, y, w, h));
        type = 5;
        this.font = font;
        this.align = align;
        this.textId = textId;
        // No refresh here; the widget is painted once it is added to a slot.
        text = loadText(textId);
    }

    private static byte[] loadText(int id) {
        if (id < 0) {
            return null;
        }
        return Assets.loadResource((byte) 3, id);
    }

    /** Shows text resource id (-1 = empty). */
    public final void setText(int id) {
        textId = id;
        changeText(loadText(id));
    }

    /** Shows raw bytes (digits, "nn %", names); null = empty. */
    public final void setText(byte[] raw) {
        textId = -1;
        changeText(raw);
    }

    private void changeText(byte[] t) {
        text = t;
        // Clearing the breaks forces a rewrap. Resetting firstLine keeps a shorter text from
        // staying scrolled past its end.
        breaks = null;
        firstLine = 0;
        updateArrows();
        refresh();
    }

    /** 0 left, 1 centred. */
    public final void setAlign(byte a) {
        if (align != a) {
            align = a;
            refresh();
        }
    }

    /** Switches the font the text is drawn in (3 and 4 are the fonts used). */
    public final void setFont(byte newFont) {
        if (font != newFont) {
            font = newFont;
            // A new font changes glyph widths, so the old breaks no longer hold.
            breaks = null;
            firstLine = 0;
            updateArrows();
            refresh();
        }
    }

    /** Takes (true) or gives back (false) the key focus that scrolls the text with up/down. */
    public final void setHighlighted(boolean on) {
        if (highlighted == on) {
            return;
        }
        highlighted = on;
        if (on) {
            // Event 0 is the key press that handleEvent scrolls on.
            listen(0);
        } else {
            stopListening(0);
        }
    }

    /** Shows each arrow while lines are hidden on its side. */
    public final void updateArrows() {
        // For example, with 10 lines, 4 visible and firstLine 3, 3 lines are hidden below and the
        // up arrow shows.
        int hiddenBelow = lineCount() - firstLine - visibleLines();
        if (up != null) {
            up.setVisible(hiddenBelow > 0);
        }
        if (down != null) {
            down.setVisible(firstLine > 0);
        }
    }

    /**
     * Returns the line breaks of the text (line i is text[b[i]..b[i+1])), rewrapping when the
     * text, width or font changed. Empty before the font is loaded.
     */
    private int[] lines() {
        // A font height of 0 means the font is not loaded; every caller treats null as no lines.
        if (text == null || text.length == 0 || BitmapFont.fontHeight(font) <= 0) {
            return null;
        }
        // A width changed through the bounds (for example by Assets.matches) also triggers a
        // rewrap.
        if (breaks == null || wrapWidth != bounds.width || wrapFont != font) {
            wrapWidth = bounds.width;
            wrapFont = font;
            breaks = null;
            if (wrapWidth > 0) {
                try {
                    breaks = BitmapFont.wrapText(text, wrapWidth, font);
                } catch (RuntimeException e) {
                    // A box narrower than a glyph cannot be wrapped; it shows one clipped line.
                    breaks = null;
                }
            }
            if (breaks == null) {
                // The fallback is a single line covering the whole text, clipped when drawn.
                breaks = new int[] {0, text.length};
            }
        }
        return breaks;
    }

    private int lineCount() {
        int[] b = lines();
        return b == null ? 0 : b.length - 1;
    }

    private int visibleLines() {
        int lh = BitmapFont.fontHeight(font);
        if (lh <= 0) {
            return 0;
        }
        int n = bounds.height / lh;
        // At least one line always counts as visible, even in a box shorter than a line. With
        // height 30 and line height 12, 2 lines are visible.
        return n < 1 ? 1 : n;
    }

    private void scroll(int delta) {
        // When every line fits, max is 0 and scrolling does nothing.
        int max = lineCount() - visibleLines();
        if (max < 0) {
            max = 0;
        }
        int next = firstLine + delta;
        if (next < 0) {
            next = 0;
        }
        if (next > max) {
            next = max;
        }
        if (next != firstLine) {
            firstLine = next;
            updateArrows();
            refresh();
        }
    }

    /** Event hook: while highlighted, key up/down (event 0, -1/-2) scroll one line. */
    public final void handleEvent(int event, int arg) {
        if (event == 0 && highlighted) {
            if (arg == -1) {
                scroll(-1);
            } else if (arg == -2) {
                scroll(1);
            }
        }
    }

    /** Draws only the text, clipped to the bounds; callers fill the background. */
    public final void onPaint(Graphics g) {
        int[] b = lines();
        if (b == null) {
            return;
        }
        int lh = BitmapFont.fontHeight(font);
        int n = b.length - 1;
        // The caller's clip is saved because clipRect only narrows it; it is restored after the
        // loop.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

        int y;
        int first;
        // Text that fits ignores firstLine and is centred. For 3 lines of 12 in a 50-high box, the
        // top is at y + 7.
        if (n * lh <= bounds.height) {
            first = 0;
            y = bounds.y + (bounds.height - n * lh) / 2;
        } else {
            first = firstLine;
            y = bounds.y;
        }
        int bottom = bounds.y + bounds.height;
        // The loop stops at the box bottom; a partly fitting last line is drawn and clipped.
        for (int i = first; i < n && y < bottom; i++, y += lh) {
            int start = b[i];
            int end = b[i + 1];
            // A wrapped line starts at the space or newline it was broken at.
            if (i > 0 && start < end && (text[start] == ' ' || text[start] == '\n')) {
                start++;
            }
            while (end > start && (text[end - 1] == ' ' || text[end - 1] == '\n')) {
                end--;
            }
            if (end <= start) {
                continue;
            }
            int x = bounds.x;
            if (align == 1) {
                // A line wider than the box gets a negative offset and is clipped on both sides.
                x += (bounds.width - BitmapFont.measureText(text, start, end, font)) / 2;
            }
            BitmapFont.drawTextAt(text, start, end, x, y, g, font);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Releases the key focus. */
    public final void dispose() {
        setHighlighted(false);
    }
}
