/*
 * A widget that paints its bounds in one of several styles: fill, outline, rounded fill or
 * outline, hatching, stripes, bordered fill, double outline, and horizontal or vertical gradients,
 * using up to two colors. A color equal to the unset marker is skipped, and if both are unset
 * nothing is drawn. Both constructors and `setBounds` go through `applyBounds`, which moves the
 * bounds only when they differ. `setColor` and `setStyle` call `refresh()` after changing state,
 * but `setColors` does not.
 */
import javax.microedition.lcdui.Graphics;

public final class StyledShape extends Widget {
	// 16711935 (0xFF00FF) marks a color as unset
	int color1, color2, spacing, cornerRadius;
	private byte style;

	/**
	 * The single-color form leaves `color2` unset.
	 */
	public StyledShape(int x, int y, int width, int height, int color) {
		super(new Rect(x, y, width, height));
		spacing = 3;
		cornerRadius = -1;
		style = 0;
		type = 4;
		setBounds(x, y, width, height, color);
	}
	
	public StyledShape(int x, int y, int width, int height, int color1, int color2) {
		super(new Rect(x, y, width, height));
		spacing = 3;
		cornerRadius = -1;
		style = 0;
		type = 4;
		applyBounds(x, y, width, height, color1, color2);
	}
	
	/**
	 * Returns true only when the bounds actually changed; the colors are replaced either way.
	 */
	public final boolean setBounds(int x, int y, int w, int h, int c) {
		return applyBounds(x, y, w, h, c, 16711935);
	}
	
	private boolean applyBounds(int x, int y, int w, int h, int c1, int c2) {
		boolean resized = false;
		layer = 0;
		
		if (this.bounds.x != x || this.bounds.y != y ||
			this.bounds.width != w || this.bounds.height != h) {
			this.bounds.setBounds(x, y, w, h);
			resized = true;
		}
		
		setColors(c1, c2);
		
		return resized;
	}
	
	public final void setColors(int c1, int c2) {
		this.color1 = c1;
		this.color2 = c2;
	}
	
	public final void setColor(int color) {
		this.color1 = color;
		this.color2 = 16711935;
		
		refresh();
	}
	
	public final void setStyle(byte style) {
		this.style = style;
		
		refresh();
	}
	
	public final void handleEvent(int id, int arg) {}
	
	public final void onPaint(Graphics g) {
		if (color1 == 16711935 && color2 == 16711935) return;
		// If `color1` is unset, shapes are drawn in whatever color `g` already holds.
		if (color1 != 16711935) g.setColor(color1);
		
		if (style == 0) {												// filled
			g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		} else if (style == 1) {										// outline
			g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
		} else if (style == 2) {										// filled, rounded
			// Derived radius is 6/16 of the height; a height of 32 gives 12.
			int r = (cornerRadius >= 0) ? cornerRadius : bounds.height * 6 >> 4;
			g.fillRoundRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, r, r);
		} else if (style == 3) {										// outline, rounded
			int r = (cornerRadius >= 0) ? cornerRadius : bounds.height * 6 >> 4;
			g.drawRoundRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1, r, r);
		} else if (style == 4) {										// hatched
			for (int x = this.bounds.x - this.bounds.height, right = this.bounds.getRight(), bottom = this.bounds.getBottom(); x < right; x += 2)
				g.drawLine(x, this.bounds.y, x + this.bounds.height, bottom);
		} else if (style == 6) {										// horizontal stripes over the clip area
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
			g.setColor(color2);
			
			// The first stripe is placed on the stripe grid measured from `bounds.y` near the clip
			// top, so only stripes inside the visible area are drawn.
			for (int y = this.bounds.y + (g.getClipY() - this.bounds.y + this.spacing) / (this.spacing + this.cornerRadius) * (this.spacing + this.cornerRadius),
					bottom = g.getClipY() + g.getClipHeight();
					y < bottom;
					y += this.spacing + this.cornerRadius)
				g.fillRect(this.bounds.x, y, this.bounds.width, this.cornerRadius);
		} else if (style == 5) {										// filled with a border
			if (color2 != 16711935) {
				g.setColor(color2);
				
				// With both colors set, `color2` fills the whole box and `color1` then covers the
				// inside, leaving a `spacing`-wide border.
				if (color1 != 16711935) {
					g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
				} else {
					g.fillRect(bounds.x, bounds.y, bounds.width, spacing);									// top
					g.fillRect(bounds.x, bounds.y + spacing, spacing, bounds.height - (spacing << 1));		// left
					g.fillRect(bounds.x + bounds.width - spacing, bounds.y + spacing, spacing, bounds.height - (spacing << 1));
					g.fillRect(bounds.x, bounds.y + bounds.height - spacing, bounds.width, spacing);		// bottom
				}
			}
			
			if (color1 != 16711935) {
				g.setColor(color1);
				g.fillRect(bounds.x + spacing, bounds.y + spacing, bounds.width - (spacing << 1), bounds.height - (spacing << 1));
			}
		} else if (style == 7) {										// double outline
			// The inner pair of rectangles uses `color1`, and the outer pair uses `color2` when it
			// is set.
			g.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
			g.drawRect(bounds.x + 3, bounds.y + 3, bounds.width - 7, bounds.height - 7);
			
			if (color2 != 16711935) {
				g.setColor(color2);
				g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
				g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
			}
		} else if (style == 8 || style == 9) {							// horizontal (8) or vertical (9) gradient
			// Each channel is interpolated linearly by i/iLength. For example, red from 0 to 200
			// across a width of 100 gives 100 at i = 50. Alpha uses a signed shift of the top
			// byte.
			int	dA = (color2 >> 24) - (color1 >> 24),
				dR = ((color2 >> 16) & 0xFF) - ((color1 >> 16) & 0xFF), 
				dG = ((color2 >> 8) & 0xFF) - ((color1 >> 8) & 0xFF),
				dB = (color2 & 0xFF) - (color1 & 0xFF);
			int	right = bounds.getRight(),
				bottom = bounds.getBottom();
			
			for (int i = 0, iLength = (style == 8) ? bounds.width : bounds.height; i < iLength; i += spacing) {
				g.setColor(
					((((color1 >> 24) + ((dA * i)/iLength)) & 0xFF) << 24) |
					(((((color1 >> 16) & 0xFF) + ((dR * i)/iLength)) & 0xFF) << 16) |
					(((((color1 >> 8) & 0xFF) + ((dG * i)/iLength)) & 0xFF) << 8) |
					(((color1 & 0xFF) + ((dB * i)/iLength)) & 0xFF)
				);
				
				if (spacing == 1) {
					if (style == 8) g.drawLine(bounds.x + i, bounds.y, bounds.x + i, bottom);
					else g.drawLine(bounds.x, bounds.y + i, right, bounds.y + i);
				} else {
					// The last band is trimmed to the box. With a width of 10 and spacing 4, the
					// band at i = 8 is 2 pixels wide.
					if (style == 8) g.fillRect(bounds.x + i, bounds.y, (i + spacing) > bounds.width ? bounds.width - i : spacing, bounds.height);
					else g.fillRect(bounds.x, bounds.y + i, bounds.width, (i + spacing) > bounds.height ? bounds.height - i : spacing);
				}
			}
		}
	}
	
	public final String toString() {
		return new StringBuffer().append("adr: ").append(hashCode()).append("; type: ").append(getClass()).append("; color1: ").append(color1).append("; color2: ").append(color2).append("; bounds: ").append(bounds).toString();
	}
	
	public final void dispose() {}
}
