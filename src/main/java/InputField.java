import javax.microedition.lcdui.Graphics;

/**
 * A keypad text-entry row (widget type 6) of getCount() cells; DotRow draws it.
 *
 * Flags: 0x1 = text entry with wide cells (keys 2-9 cycle letters by multi-tap, 1 punctuation,
 * 0 space); without it the field takes digits only and getValue() reads them as a number
 * clamped to minValue..maxValue. 0x2 = right-aligned: characters are only appended and deleted
 * at the end, and the cursor stays on the last cell.
 *
 * The field takes the input focus when created: key presses (event 0) edit it, left/right
 * (-3/-4) move the cursor, and the "clear" command (event 11) deletes the character before the
 * cursor. confirmable is 1 while the content can be confirmed and 0 otherwise (empty, or a
 * number out of range), so the screens offer OK only then. dispose() gives the focus back.
 */
abstract class InputField extends Widget {
    /** Multi-tap characters of keys '0'..'9'; the last one of each is the digit itself. */
    private static final byte[][] KEY_CHARS = {
        " 0".getBytes(), ".,?!-1".getBytes(), "ABC2".getBytes(), "DEF3".getBytes(),
        "GHI4".getBytes(), "JKL5".getBytes(), "MNO6".getBytes(), "PQRS7".getBytes(),
        "TUV8".getBytes(), "WXYZ9".getBytes()
    };
    /** A second press of the same key within this time cycles the last character. */
    private static final int TAP_TIMEOUT = 1000;

    /** Current text length; length and textLength always hold the same value. */
    int length;
    int textLength;
    /** Insertion point, 0..textLength. */
    int cursorIndex;
    byte fontSize;
    int minValue;
    int maxValue;
    /** 1 when the content can be confirmed, 0 otherwise. */
    int confirmable;

    private final int flags;
    private final int count;
    private byte[] text;
    private boolean focused;
    /** Key whose character is still being cycled, -1 for none. */
    private int tapKey;
    private int tapIndex;
    private long tapTime;

    InputField(Rect rect, byte font, int flags, int maxChars) {
        super(rect);
        type = 6;
        fontSize = font;
        this.flags = flags;
        // The field has at least one cell, even when maxChars is 0 or negative.
        count = maxChars < 1 ? 1 : maxChars;
        text = new byte[0];
        tapKey = -1;
        minValue = 0;
        // Default upper limit: the largest number the cells can hold.
        maxValue = 0;
        // At most 9 nines are used, because 999,999,999 fits an int and ten nines would not.
        // Example: 3 cells give 999.
        for (int i = 0; i < count && i < 9; i++) {
            maxValue = maxValue * 10 + 9;
        }
        focused = true;
        listen(0);
        listen(11);
    }

    public final int getFlags() {
        return flags;
    }

    /** Number of cells (the maximum text length). */
    public final int getCount() {
        return count;
    }

    /** Number of digits a number is padded to so it fills the field. */
    public final int getDigits() {
        return count;
    }

    /** The entered text, exactly textLength bytes. */
    public final byte[] getText() {
        return text;
    }

    /** Presets the text (cut to getCount() cells; null empties it); the cursor goes to its end. */
    public final void setText(byte[] t) {
        endTap();
        // Longer input is cut to the first count bytes.
        int n = t == null ? 0 : (t.length < count ? t.length : count);
        byte[] copy = new byte[n];
        if (n > 0) {
            System.arraycopy(t, 0, copy, 0, n);
        }
        text = copy;
        setLength(n);
        cursorIndex = n;
        refresh();
    }

    /** The number entered, clamped to minValue..maxValue (minValue when empty). */
    public final int getValue() {
        int v = parse();
        // parse() skips non-digits, so an empty field or a value below the range both give
        // minValue.
        if (textLength == 0 || v < minValue) {
            v = minValue;
        }
        // When maxValue < minValue there is no upper bound, matching updateConfirmable().
        if (maxValue >= minValue && v > maxValue) {
            v = maxValue;
        }
        return v;
    }

    /** True while the field has the input focus and is shown. */
    public final boolean isFocused() {
        return focused && visible;
    }

    /** True while a multi-tap character is still cycling: the cursor then sits on it. */
    public final boolean isReversed() {
        return tapKey >= 0 && System.currentTimeMillis() - tapTime < TAP_TIMEOUT;
    }

    public void onResize(int width, int height) {
        resizeTo(width, height);
    }

    /** Draws the empty cells. */
    public abstract void paintMarks(Graphics g);

    /** Draws the cursor on cell cursorIndex (see isReversed). */
    public abstract void paintCursor(Graphics g);

    /** Draws the first length characters of getText(). */
    public abstract void paintText(Graphics g);

    public final void onPaint(Graphics g) {
        paintMarks(g);
        if (isFocused()) {
            paintCursor(g);
        }
        paintText(g);
    }

    /** Event hook: 0 key press, 11 clear command, 28 tick that ends a multi-tap. */
    public final void handleEvent(int event, int arg) {
        if (event == 28) {
            // This is handled before the focus check, so a hidden field still ends its tap. Ticks
            // inside the 1000 ms window are ignored.
            if (tapKey >= 0 && !isReversed()) {
                endTap();
                refresh();
            }
            return;
        }
        // A hidden or released field ignores keys.
        if (!isFocused()) {
            return;
        }
        switch (event) {
            case 0:
                if (arg >= '0' && arg <= '9') {
                    // In numeric mode a digit is inserted directly. Keys other than digits and
                    // -3/-4 are ignored.
                    if (isNumeric()) {
                        endTap();
                        insert((byte) arg);
                    } else {
                        tap(arg - '0');
                    }
                } else if (arg == -3) {
                    endTap();
                    // A right-aligned field keeps its cursor on the end, so the arrow keys do
                    // nothing.
                    if (!isRightAligned() && cursorIndex > 0) {
                        cursorIndex--;
                        refresh();
                    }
                } else if (arg == -4) {
                    endTap();
                    if (!isRightAligned() && cursorIndex < textLength) {
                        cursorIndex++;
                        refresh();
                    }
                }
                break;
            case 11:
                endTap();
                delete();
                break;
        }
    }

    /** Gives back the input focus and stops listening. */
    public final void dispose() {
        endTap();
        focused = false;
        stopListening(0);
        stopListening(11);
    }

    private boolean isNumeric() {
        return (flags & 0x1) == 0;
    }

    private boolean isRightAligned() {
        return (flags & 0x2) != 0;
    }

    /** Multi-tap entry of keypad key k (0..9). */
    private void tap(int k) {
        byte[] chars = KEY_CHARS[k];
        long now = System.currentTimeMillis();
        // A repeat only replaces the character before the cursor. Example: pressing 2 twice within
        // a second gives 'B', and the fifth press wraps back to 'A'.
        if (k == tapKey && isReversed() && cursorIndex > 0) {
            // Same key again in time: the character just entered becomes the next one.
            tapIndex = (tapIndex + 1) % chars.length;
            text[cursorIndex - 1] = chars[tapIndex];
            tapTime = now;
            // The length is unchanged, so setLength() is not called and confirmable must be
            // updated here.
            updateConfirmable();
            refresh();
            return;
        }
        endTap();
        // A tap starts only if the character fitted. A full field starts no tap and adds no tick
        // listener.
        if (insert(chars[0])) {
            tapKey = k;
            tapIndex = 0;
            tapTime = now;
            // The 80 ms tick moves the cursor on once the key times out.
            listen(28);
        }
    }

    private void endTap() {
        if (tapKey >= 0) {
            tapKey = -1;
            // Stops the tick listener only when a tap started it, matching listen(28) in tap().
            stopListening(28);
        }
    }

    /**
     * Enters c at the cursor: overwrites when the field is full and the cursor is inside it,
     * otherwise inserts. A full right-aligned field shifts left when its first cell is a
     * leading '0'. Returns false when there is no room.
     */
    private boolean insert(byte c) {
        if (isRightAligned()) {
            if (textLength == count) {
                // A full right-aligned field shifts only past a leading '0'. Example: with 3
                // cells, "012" plus '5' gives "125".
                if (text[0] != '0') {
                    return false;
                }
                System.arraycopy(text, 1, text, 0, count - 1);
                text[count - 1] = c;
            } else {
                byte[] t = new byte[textLength + 1];
                System.arraycopy(text, 0, t, 0, textLength);
                t[textLength] = c;
                text = t;
                setLength(textLength + 1);
            }
            // Set after setLength(), so the cursor lands on the new end.
            cursorIndex = textLength;
        } else if (textLength == count) {
            // A full field overwrites at the cursor. With the cursor past the last cell there is
            // no room.
            if (cursorIndex >= count) {
                return false;
            }
            text[cursorIndex++] = c;
        } else {
            byte[] t = new byte[textLength + 1];
            // Example: "AC" with the cursor at 1 and c = 'B' gives "ABC" with the cursor at 2.
            System.arraycopy(text, 0, t, 0, cursorIndex);
            t[cursorIndex] = c;
            System.arraycopy(text, cursorIndex, t, cursorIndex + 1, textLength - cursorIndex);
            text = t;
            cursorIndex++;
            setLength(textLength + 1);
        }
        // Overwriting does not pass through setLength(), so confirmable is recomputed here as
        // well.
        updateConfirmable();
        refresh();
        return true;
    }

    /** Deletes the character before the cursor (the first one when the cursor is at 0). */
    private void delete() {
        if (textLength == 0) {
            return;
        }
        int pos;
        if (isRightAligned()) {
            pos = textLength - 1;
        } else {
            // With the cursor at 0, the first character is deleted and the cursor stays at 0.
            pos = cursorIndex > 0 ? cursorIndex - 1 : 0;
        }
        byte[] t = new byte[textLength - 1];
        System.arraycopy(text, 0, t, 0, pos);
        System.arraycopy(text, pos + 1, t, pos, textLength - 1 - pos);
        text = t;
        // textLength still holds the old length here, so textLength - 1 is the new end. This must
        // come before setLength().
        cursorIndex = isRightAligned() ? textLength - 1 : pos;
        setLength(textLength - 1);
        refresh();
    }

    private void setLength(int n) {
        // Both fields are kept equal, and every length change updates confirmable.
        length = textLength = n;
        updateConfirmable();
    }

    /** confirmable: a number must lie in minValue..maxValue, a text needs a non-space character. */
    private void updateConfirmable() {
        confirmable = 0;
        if (textLength == 0) {
            return;
        }
        if (isNumeric()) {
            int v = parse();
            // This is the same range rule as getValue(). When maxValue < minValue only the lower
            // bound applies.
            if (v >= minValue && (maxValue < minValue || v <= maxValue)) {
                confirmable = 1;
            }
        } else {
            for (int i = 0; i < textLength; i++) {
                if (text[i] != ' ') {
                    confirmable = 1;
                    return;
                }
            }
        }
    }

    /** Decimal value of the digits in the text (at most 9 are read). */
    private int parse() {
        int v = 0;
        int digits = 0;
        // Reading at most 9 digits keeps v below Integer.MAX_VALUE.
        for (int i = 0; i < textLength && digits < 9; i++) {
            if (text[i] >= '0' && text[i] <= '9') {
                v = v * 10 + (text[i] - '0');
                digits++;
            }
        }
        return v;
    }
}
