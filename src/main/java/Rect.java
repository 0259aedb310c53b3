/*
 * Mutable integer rectangle for layout and clipping; every method but copy and the constructors
 * changes this instance in place, and the right and bottom edges are exclusive (x + width, y +
 * height).
 */
import javax.microedition.lcdui.Graphics;

public final class Rect
{
    int x;
    int y;
    int width;
    int height;

    public Rect(final int x, final int y, final int width, final int height)
    {
        this.y = y;
        this.x = x;
        this.width = width;
        this.height = height;
    }

    public Rect(final Rect rect)
    {
        this.y = rect.y;
        this.x = rect.x;
        this.width = rect.width;
        this.height = rect.height;
    }

    public final Rect copy()
    {
		return new Rect(this);
	}

    public final void translate(final int dx, final int dy)
    {
        if(dx != 0)
            this.x += dx;

        if(dy != 0)
            this.y += dy;
    }

    public final void setBounds(final int x, final int y, final int width, final int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setPosition(final int x, final int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void inflate(final int changeWidth, final int changeHeight)
    {
        this.width += changeWidth;
        this.height += changeHeight;
    }

    public final void setSize(final int width, final int height)
    {
        // A negative size leaves that dimension unchanged.
        if (width >= 0)
            this.width = width;
        if (height >= 0)
            this.height = height;
    }

    public final int getRight()
    {
        return (this.x + this.width);
    }

    public final int getBottom()
    {
        return (this.y + this.height);
    }

    public final void setBottom(final int v)
    {
        // A bottom above y is ignored, so height never goes negative here.
        if(v < this.y)
            return;
        this.height = v - this.y;
    }

    /**
     * Intersects in place and reports whether anything is left: (0,0,10,10) clipped to (5,5,10,10)
     * becomes (5,5,5,5) and returns true; null returns false with this rectangle untouched, and a
     * disjoint rect is clamped to zero size and returns false.
     */
    public final boolean clipTo(final Rect rect)
    {
        if(rect == null)
            return false;

        if(this.y < rect.y)
        {
            this.height = this.height - (rect.y - this.y);
            this.y = rect.y;
        }

        if(this.x < rect.x)
        {
            this.width = this.width - (rect.x - this.x);
            this.x = rect.x;
        }

        if((this.y + this.height) > (rect.y + rect.height))
            this.height = rect.y + rect.height - this.y;

        if((this.x + this.width) > (rect.x + rect.width))
            this.width = rect.x + rect.width - this.x;

        if(this.height < 0)
            this.height = 0;

        if(this.width < 0)
            this.width = 0;

        if(this.width * this.height == 0)
            return false;
        return true;
    }

    public final void setClip(final Graphics g)
    {
        g.setClip(x, y, width, height);
    }

    public final boolean intersects(final Rect rect)
    {
        // Strict comparisons, so rectangles that only share an edge, such as (0,0,10,10) and
        // (10,0,5,5), do not intersect.
        if (((y + height) > rect.y) && (y < (rect.y + rect.height)) && ((x + width) > rect.x) && (x < (rect.x + rect.width)))
            return true;
        return false;
    }

    public final boolean isOnScreen()
    {
        // Tests overlap with a fixed 176 by 220 screen at the origin.
        if (((y + height) > 0) && (y < 220) && ((x + width) > 0) && (x < 176))
            return true;
        return false;
    }

    /**
     * Grows this rectangle to cover both: (5,5,5,5) with (0,0,3,3) becomes (0,0,10,10); the bottom
     * and right edges only grow.
     */
    public final void union(final Rect rect)
    {
        if(this.y > rect.y)
        {
            this.height = this.height + (this.y - rect.y);
            this.y = rect.y;
        }

        if(this.x > rect.x)
        {
            this.width = this.width + (this.x - rect.x);
            this.x = rect.x;
        }

        if(this.getBottom() < rect.getBottom())
            this.setBottom(rect.getBottom());

        if(this.getRight() < rect.getRight())
        {
            final int n = rect.getRight();
            if (n >= this.x)
                this.width = n - this.x;
        }
    }

    public final void centerHorizontally(final Rect rect, final boolean expand)
    {
        // Integer division rounds toward zero while alignTo uses >> 1, which rounds down: for a
        // child 3 wider than rect, this gives rect.x - 1 and alignTo gives rect.x - 2.
        this.x = rect.x + (rect.width - this.width) / 2;
    }

    public final void centerVertically(final Rect rect, final boolean expand)
    {
        this.y = rect.y + ((rect.height - this.height) / 2);
    }

    public final void center(final Rect rect)
    {
        this.centerHorizontally(rect, false);
        this.centerVertically(rect, false);
    }

    public final void alignTo(final Rect rect, final int anchor)
    {
        // Each axis takes the first set bit: 0x1 left, 0x4 right, 0x10 center, then 0x2 top, 0x8
        // bottom, 0x20 center; an axis with no bit set stays put. Example: 48 centers both.
        if((anchor & 0x1) != 0)
            this.x = rect.x;
        else if((anchor & 0x4) != 0)
            this.x = rect.x + rect.width - this.width;
        else if((anchor & 0x10) != 0)
            this.x = rect.x + ((rect.width - this.width) >> 1);

        if((anchor & 0x2) != 0)
            this.y = rect.y;
        else if((anchor & 0x8) != 0)
            this.y = rect.y + rect.height - this.height;
        else if((anchor & 0x20) != 0)
            this.y = rect.y + ((rect.height - this.height) >> 1);
    }

}
