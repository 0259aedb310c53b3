import javax.microedition.lcdui.Graphics;

public final class IconBar extends Widget {
    public int leftLabel;
    public int rightLabel;
    public int centerCommand;
    public int centerLabel;
    public int rightCommand;
    public int leftCommand;
    private byte fontId;
    int[][] savedKeys;
    int savedCount;
    private boolean labelsEnabled = true;
    private int backgroundFrame = -1;

    public IconBar() {
        // The bar is a fixed 12-pixel strip at y 208, 176 pixels wide.
        super(new Rect(0, 208, 176, 12));
        this.fontId = 4;
        super.type = 0;
    }

    public final void setContent(int leftLabel, int centerLabel, int leftCommand, int rightLabel, int rightCommand) {
        this.leftLabel = leftLabel;
        this.centerLabel = centerLabel;
        // The centre key loses its command whenever the content changes.
        this.centerCommand = -1;
        this.leftCommand = leftCommand;
        this.rightLabel = rightLabel;
        this.rightCommand = rightCommand;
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
        if (this.backgroundFrame >= 0) {
            textX = (176 - Assets.widthOf(this.backgroundFrame)) >> 1;
            textY = super.bounds.y;
            Assets.drawSprite(graphics, this.backgroundFrame, textX, textY);
        } else {
            graphics.setColor(0);
            graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        }
        // When disabled or dialogClosed, the bar draws only the background and no labels.
        if (!this.labelsEnabled || GameConfig.dialogClosed) {
            return;
        }
        // A negative text id means no label. The left label sits 4 pixels in and the right one
        // ends 4 pixels from the right edge, both 1 pixel below the top.
        if (this.leftLabel >= 0) {
            byte[] leftText = Assets.loadResource((byte) 3, this.leftLabel);
            textX = 4;
            textY = 1;
            BitmapFont.drawText(leftText, super.bounds.x + textX, super.bounds.y + textY, graphics, this.fontId);
        }
        if (this.rightLabel >= 0) {
            byte[] rightText = Assets.loadResource((byte) 3, this.rightLabel);
            BitmapFont.drawText(rightText, super.bounds.getRight() - 4 - BitmapFont.textWidth(rightText, this.fontId), super.bounds.y + 1, graphics, this.fontId);
        }
    }

    public final void setEnabled(boolean b) {
        this.labelsEnabled = b;
        this.refresh();
    }
}
