import javax.microedition.lcdui.Graphics;

public final class IconBar extends Widget {
    public int leftIcon;
    public int rightIcon;
    public int pendingKey;
    public int centerIcon;
    public int mode;
    public int textOffset;
    private byte fontId;
    int[][] tiles;
    int spacing;
    private boolean enabled2 = true;
    private int textHandle = -1;

    public IconBar() {
        // The bar is a fixed 12-pixel strip at y 208, 176 pixels wide.
        super(new Rect(0, 208, 176, 12));
        this.fontId = 4;
        super.type = 0;
    }

    public final void setContent(int leftIcon, int centerIcon, int textOffset, int rightIcon, int mode) {
        this.leftIcon = leftIcon;
        this.centerIcon = centerIcon;
        // Any pending key is dropped whenever the content changes.
        this.pendingKey = -1;
        this.textOffset = textOffset;
        this.rightIcon = rightIcon;
        this.mode = mode;
        this.refresh();
    }

    public final void dispose() {
    }

    public final void handleEvent(int code, int param) {
        this.refresh();
    }

    public final void onPaint(Graphics graphics) {
        // When suspended the bar shows only text resource 1, and it does so even while the bar is
        // hidden.
        if (GameConfig.suspended) {
            byte[] data = Assets.loadResource((byte) 3, 1);
            graphics.setColor(0);
            graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
            BitmapFont.drawText(data, (super.bounds.getRight() - BitmapFont.textWidth(data, this.fontId)) >> 1, super.bounds.y + 1, graphics, this.fontId);
            return;
        }
        if (!super.visible) {
            return;
        }
        int textX;
        int textY;
        if (this.textHandle >= 0) {
            textX = (176 - Assets.widthOf(this.textHandle)) >> 1;
            textY = super.bounds.y;
            Assets.drawSprite(graphics, this.textHandle, textX, textY);
        } else {
            graphics.setColor(0);
            graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        }
        // When disabled or dialogClosed, the bar draws only the background and no labels.
        if (!this.enabled2 || GameConfig.dialogClosed) {
            return;
        }
        // A negative icon id means no label. The left label sits 4 pixels in and the right one
        // ends 4 pixels from the right edge, both 1 pixel below the top.
        if (this.leftIcon >= 0) {
            byte[] leftIconData = Assets.loadResource((byte) 3, this.leftIcon);
            textX = 4;
            textY = 1;
            Object placeholder = null;
            BitmapFont.drawText(leftIconData, super.bounds.x + textX, super.bounds.y + textY, graphics, this.fontId);
        }
        if (this.rightIcon >= 0) {
            byte[] rightIcon = Assets.loadResource((byte) 3, this.rightIcon);
            BitmapFont.drawText(rightIcon, super.bounds.getRight() - 4 - BitmapFont.textWidth(rightIcon, this.fontId), super.bounds.y + 1, graphics, this.fontId);
        }
    }

    public final void setEnabled(boolean b) {
        this.enabled2 = b;
        this.refresh();
    }
}
