/*
 * Draws a fixed-width input field as a row of equal cells, one per getCount(). Each cell has a
 * one-pixel underline and one centered glyph, and a filled cursor block marks one cell. The cell
 * width comes from the 'T' glyph of font 3 and the gap from flag 0x1. Every paint method steps by
 * the same pitch, dotWidth + dotPadding, so a change to either must hold in all of them. Flag 0x2
 * pins the cursor to the last cell and right-aligns the text.
 */
import javax.microedition.lcdui.Graphics;

final class DotRow extends InputField
{
    private int dotWidth = BitmapFont.charWidth('T', 3);
    private int dotPadding;
    private int dotColor;

    public DotRow(final Rect rect, final int style, final int maxChars)
    {
        super(rect, (byte)3, style, maxChars);

        // Flag 0x1 sets each gap to the extra width of 'W' over 'T', rounded up to even: an extra
        // of 3 gives 4.
        if((getFlags() & 0x1) != 0x0)
        {
            final int extra = BitmapFont.charWidth('W', 3) - dotWidth;
            dotPadding = extra + extra % 2;
        }
        else
            dotPadding = (BitmapFont.spacing[3] << 1) + 1;

        bounds.height = BitmapFont.fontHeight(3);
        // Width is count cells of width+padding plus one trailing padding: with width 5,
        // padding 3 and 4 cells, 35.
        bounds.width = (dotPadding + dotWidth) * getCount() + dotPadding;

        if((getFlags() & 0x1) != 0x0)
            bounds.width += dotWidth;

        dotColor = 1450892;
    }

    public final void onResize(final int width, final int height)
    {
        super.onResize(width, height);
    }

    public final void paintMarks(final Graphics g)
    {
        g.setColor(dotColor);

        final int dotCount = getCount();
        int x = bounds.x + dotPadding;

        for(int i = 0; i < dotCount; ++i)
            g.fillRect(x + i * (dotWidth + dotPadding), bounds.y + bounds.height - 1, dotWidth, 1);
    }

    public final void paintCursor(final Graphics g)
    {
        g.setColor(8299826);

        final int focus = cursorIndex;
        int startX;

        if((getFlags() & 0x2) != 0x0)
            startX = bounds.x + dotPadding + (getCount() - 1) * (dotWidth + dotPadding);
        else
        {
            // The cursor sits on cell focus, or on the cell before it when reversed or when focus
            // equals getCount(): with 4 cells, focus 4 lands on cell 3.
            final int idx = (!isReversed() && focus != getCount()) ? focus : (focus - 1);
            startX = bounds.x + dotPadding + idx * (dotWidth + dotPadding);
        }

        g.fillRect(startX, bounds.y, dotWidth, bounds.height - 1);
    }

    public final void paintText(final Graphics g)
    {
        final byte[] text = getText();
        int startX = bounds.x + dotPadding;

        if((getFlags() & 0x2) != 0x0)
            startX += (dotWidth + dotPadding) * (getCount() - length);

        for(int i = 0; i < length; ++i)
        {
            final int charW = BitmapFont.charWidth((char)text[i], fontSize);
            // Each glyph is centered in its dot cell; the shift binds after the subtraction, so it
            // halves (dotWidth - charW).
            BitmapFont.drawChar((char)text[i], startX + i * (dotWidth + dotPadding) + (dotWidth - charW >> 1), bounds.y, g, fontSize);
        }
    }
}
