/*
 * Runs a scrolling map view. initialize loads object rectangles from asset 41 and measures the map
 * extent. handleKey turns press and release events into held direction flags. computeViewport runs
 * on each event 28 through ViewComponent.handleEvent: it moves either the map offset (mapX, mapY)
 * or the player box by 4 pixels, tests the player against the objects and returns the area to
 * repaint. Touching a scoring tile adds its score and freezes movement behind sprite slot 42 until
 * event 16 with argument 42 removes the tile; the tileIds[3] tile then shows slot 43, whose event
 * 16 calls halt.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingMap extends ViewComponent
{
    /**
     * Matched by index with tileScores: touching a tile with tileIds[t] scores tileScores[t].
     */
    private static final int[] tileIds = {131164, 262236, 196700, 65628};
    private static int[] tileScores = {50, 100, 200, 750};
    /**
     * mapX ranges from -mapBounds[0], where the left map edge is shown, down to bounds.width -
     * (mapBounds[0] + mapBounds[2]), where the right edge is shown; mapY works the same way
     * vertically.
     */
    private int mapX;
    private int mapY;
    /**
     * After initialize this holds the minimum x and y of all objects, followed by the total width
     * and height.
     */
    private int[] mapBounds;
    /**
     * Collision box in view coordinates, taken from shape 1 of slot 40. Collisions and the ground
     * limit use this box, while playerRect is the drawn sprite that setAnimState centres
     * horizontally over it.
     */
    private int[] playerBox;
    private int[] frameIcons;
    /**
     * Indexes frameIcons and selects the frame size from asset 93; state 6 blocks new presses in
     * handleKey.
     */
    private int animState;
    private int[] playerRect;
    private boolean isActive = true;
    /**
     * One row per object: x, y, width and height in map coordinates, then a sprite index. The last
     * value is -10 for a row with no sprite and -1 once a scored tile has been removed; collision
     * and painting both skip -1 rows.
     */
    private int[][] objects;
    private int objectCount = 0;
    private int frameCounter = 0;
    private StyledShape colorBar;
    /**
     * Each of the three scales is mapBounds[3] / 85, so across the full map height each colour
     * channel falls by about 85.
     */
    private int redScale;
    private int greenScale;
    private int blueScale;
    /**
     * Row of the last scored tile, read back when event 16 with argument 42 removes it.
     */
    private int hitIndex;
    private boolean moveLeft;
    private boolean moveRight;
    private boolean moveUp;
    private boolean moveDown;
    private int targetCount = 0;
    private int hitCount = 0;
    /**
     * Bottom of the sprite row that last set a new maximum bottom. A later non-sprite row can
     * extend mapBounds[3] without moving this value. The player box's bottom in map coordinates is
     * kept at or above it.
     */
    private int mapBottom;

    public ScrollingMap()
    {
        frameIcons = new int[] {65629, 131165, 196701, 262237, 327773, 393309, 458845};
    }

    public final void initialize()
    {
        // Slot 40 supplies the shapes. Shape 0 is kept as the tint bar, and shape 1 only provides
        // the player box before it is detached.
        int slotId = SpriteSlots.add((byte) 40);

        colorBar = Display.getShape(slotId, 0);
        colorBar.bounds.setBottom(Display.getScreenHeight() - 12);

        Widget widget = Display.getShape(slotId, 1);

        playerBox = new int[4];
        playerBox[0] = widget.bounds.x;
        playerBox[1] = widget.bounds.y;
        playerBox[2] = widget.bounds.width;
        playerBox[3] = widget.bounds.height;
        Display.detach(widget);
        playerRect = new int[4];
        // The view bounds copy the bar after its bottom was moved, so every movement limit uses
        // the screen height minus 12.
        bounds = new Rect(colorBar.bounds);
        Display.addWidget(slotId, this, true);
        targetCount = 0;
        mapBounds = new int[4];

        int count = Assets.entryCount(41, 0);

        objects = new int[count][5];

        // objectCount doubles as the loop counter, so it equals count after the loop and bounds
        // every later scan.
        for (objectCount = 0; objectCount < count; objectCount++)
        {
            int[] entry = Assets.slotEntry(41, 0, objectCount);

            objects[objectCount][0] = entry[1];
            objects[objectCount][1] = entry[2];
            // Type 0 entries name a sprite through entry[3] and entry[4] and take its size. Other
            // entries carry their size directly and get -10, so they still collide but are never
            // drawn.
            if (entry[0] == 0)
            {
                int index = Assets.lookupFrame(entry[3], entry[4], 0);

                objects[objectCount][4] = index;
                objects[objectCount][2] = Assets.widthOf(index);
                objects[objectCount][3] = Assets.heightOf(index);
            }
            else
            {
                objects[objectCount][4] = -10;
                objects[objectCount][2] = entry[3];
                objects[objectCount][3] = entry[4];
            }

            // Entries whose entry[3] is 92 count toward the total shown after the slash in the
            // label.
            if (entry[3] == 92)
            {
                targetCount += 1;
            }

            // mapBounds starts at zero, so the minimum x and y never exceed 0.
            if (objects[objectCount][0] < mapBounds[0])
            {
                mapBounds[0] = objects[objectCount][0];
            }

            if (objects[objectCount][1] < mapBounds[1])
            {
                mapBounds[1] = objects[objectCount][1];
            }

            if (objects[objectCount][0] + objects[objectCount][2] > mapBounds[2])
            {
                mapBounds[2] = objects[objectCount][0] + objects[objectCount][2];
            }

            if (objects[objectCount][1] + objects[objectCount][3] > mapBounds[3])
            {
                mapBounds[3] = objects[objectCount][1] + objects[objectCount][3];
                if (entry[0] == 0)
                {
                    mapBottom = mapBounds[3];
                }
            }
        }

        // Turns the right and bottom extremes into a width and height; e.g. a minimum x of -40 and
        // a right edge of 300 give a width of 340.
        mapBounds[2] -= mapBounds[0];
        mapBounds[3] -= mapBounds[1];
        // This call must come after playerBox and playerRect are allocated, since it sizes and
        // places playerRect from them.
        setAnimState(0);
        mapX = -mapBounds[0];
        mapY = -mapBounds[1];
        // Equals the value the depth formula in computeViewport gives at depth 0.
        colorBar.setColor(14544639);
        // e.g. a map 850 high gives 10, so each channel drops by 1 for every 10 pixels scrolled
        // down.
        redScale = mapBounds[3] / 85;
        greenScale = mapBounds[3] / 85;
        blueScale = mapBounds[3] / 85;
        updateLabel();
    }

    public final void bindKeys(int level)
    {
        listen(0);
        listen(2);
        listen(16);
        listen(3);
        listen(5);
        listen(4);
    }

    public final void handleKey(int eventId, int arg)
    {
        // Event 0 carries key presses and event 2 carries releases; there is no steering while
        // animState is 6.
        if (eventId == 0 && animState != 6)
        {
            // A press sets a flag that computeViewport keeps applying each tick until a release or
            // a blocked edge clears it.
            switch (arg)
            {
                case -4:
                    moveRight = true;
                    return;

                case -3:
                    moveLeft = true;
                    return;

                case -2:
                    moveDown = true;
                    return;

                case -1:
                    moveUp = true;
                default:
                    break;
            }
        }
        else if (eventId == 2)
        {
            switch (arg)
            {
                case -4:
                    moveRight = false;
                    return;

                case -3:
                    moveLeft = false;
                    return;

                case -2:
                    moveDown = false;
                    return;

                case -1:
                    moveUp = false;
                default:
                    break;
            }
        }
        else if (eventId == 16)
        {
            // Argument 42 resumes after a scoring hit: the tile area is repainted and its row is
            // marked -1, so it is neither hit nor drawn again.
            if (arg == 42)
            {
                SpriteSlots.remove((byte) 42);
                repaintRegion(bounds);
                isActive = true;

                int[] entry = objects[hitIndex];

                repaintRegion(new Rect(entry[0] + mapX, entry[1] + mapY, entry[2], entry[3]));
                // The tileIds[3] tile stops auto scrolling, shows slot 43 over the sprite and
                // freezes the view again.
                if (entry[4] == tileIds[3])
                {
                    Settings.autoScroll = false;
                    SpriteSlots.add((byte) 43);
                    SpriteSlots.setPosition((byte) 43, playerRect[0], playerRect[1], true);
                    refresh();
                    isActive = false;
                }

                entry[4] = -1;
                return;
            }

            if (arg == 43)
            {
                halt();
                return;
            }
        }
    }

    /**
     * One movement tick applies the flags in the order left, right, down, up, then clamps to
     * mapBottom and resolves collisions. It then handles a fall or a scoring hit, and returns
     * bounds only when something moved.
     */
    protected final Rect computeViewport()
    {
        if (!isActive)
        {
            return null;
        }

        int moved = 0;
        int hit;

        if (moveLeft)
        {
            // Scrolls the map while it has room on the left and the player's right edge is in the
            // left half of the view. Otherwise the player itself walks until it reaches bounds.x,
            // and then the flag is dropped. With a width of 176 the half is 88.
            if (mapX < -mapBounds[0] && playerRect[0] + playerRect[2] <= bounds.width >> 1)
            {
                mapX += 4;
                moved = 1;
            }
            else if (playerRect[0] > bounds.x)
            {
                playerBox[0] -= 4;
                playerRect[0] -= 4;
                moved = 1;
            }
            else
            {
                moveLeft = false;
            }
        }

        if (moveRight)
        {
            // Mirror of the left case: scrolls while the right map edge is off screen and the
            // player is in the right half.
            if (mapX > -(mapBounds[0] + mapBounds[2]) + bounds.width && playerRect[0] >= bounds.width >> 1)
            {
                mapX -= 4;
                moved = 1;
            }
            else if (playerRect[0] + playerRect[2] < bounds.x + bounds.width)
            {
                playerBox[0] += 4;
                playerRect[0] += 4;
                moved = 1;
            }
            else
            {
                moveRight = false;
            }
        }

        if (moveDown)
        {
            // Down is refused once the player's bottom in map coordinates (box bottom minus mapY)
            // reaches mapBottom.
            if (playerBox[1] + playerBox[3] - mapY < mapBottom)
            {
                if (mapY > -(mapBounds[1] + mapBounds[3]) + bounds.height && playerRect[1] >= bounds.height >> 1)
                {
                    mapY -= 4;
                    moved = 1;
                }
                else if (playerRect[1] + playerRect[3] < bounds.y + bounds.height)
                {
                    playerBox[1] += 4;
                    playerRect[1] += 4;
                    moved = 1;
                }
                else
                {
                    moveDown = false;
                }
            }
            else
            {
                moveDown = false;
            }
        }

        if (moveUp)
        {
            if (mapY < -mapBounds[1] && playerRect[1] + playerRect[3] <= bounds.height >> 1)
            {
                mapY += 4;
                moved = 1;
            }
            else if (playerRect[1] > bounds.y)
            {
                playerBox[1] -= 4;
                playerRect[1] -= 4;
                moved = 1;
            }
            else
            {
                moveUp = false;
            }
        }

        // e.g. mapBottom 500, mapY -100 and box height 20 put playerBox[1] at 380, i.e. a map
        // bottom of exactly 500.
        if (playerBox[1] + playerBox[3] - mapY > mapBottom)
        {
            playerBox[1] = mapBottom - playerBox[3] + mapY;
        }

        hit = -1;

        int overlap = 0;

        // Each live row is shifted into view coordinates; the first scoring tile found ends the
        // scan.
        for (int idx = 0; idx < objectCount; idx++)
        {
            int[] box = {objects[idx][0] + mapX, objects[idx][1] + mapY, objects[idx][2], objects[idx][3]};

            if (objects[idx][4] != -1 && intersect(playerBox, box) != null)
            {
                int tileIndex = -1;
                int tileId = objects[idx][4];

                for (int t = 0; t < tileIds.length; t++)
                {
                    if (tileIds[t] == tileId)
                    {
                        tileIndex = t;
                        break;
                    }
                }

                if (tileIndex >= 0)
                {
                    hit = 92;
                    addScore(tileScores[tileIndex]);
                    // Brings the tile to mid-height by scrolling when the map can still scroll
                    // down and the tile is in the lower half. Otherwise the player is placed on
                    // the tile's top edge.
                    if (mapY > -(mapBounds[1] + mapBounds[3]) + bounds.height && box[1] >= bounds.height >> 1)
                    {
                        int shift = box[1] - (bounds.height >> 1);

                        // Limits the shift so mapY stops at its lowest value; e.g. a limit of
                        // -600, mapY -580 and a shift of 50 reduce the shift to 20.
                        if (mapY - shift < -(mapBounds[1] + mapBounds[3]) + bounds.height)
                        {
                            shift = mapBounds[1] + mapBounds[3] - bounds.height + mapY;
                        }

                        mapY -= shift;
                        moved = 1;
                    }
                    else
                    {
                        playerRect[1] = (playerBox[1] = box[1]);
                    }

                    // Snaps the box to the tile's left edge and re-centres the sprite over it.
                    playerBox[0] = box[0];
                    playerRect[0] = playerBox[0] - (playerRect[2] - playerBox[2] >> 1);
                    hitCount += 1;
                    updateLabel();
                    hitIndex = idx;
                    break;
                }

                // Non-scoring rows add their vertical overlap to a running sum. Once the sum
                // reaches the box height, hit takes that row's last value and the fall below is
                // skipped; e.g. a box height of 16 with overlaps of 10 and 6 sets hit at the
                // second row.
                int overlapY = Math.max(playerBox[1], box[1]);
                int overlapEnd = Math.min(playerBox[1] + playerBox[3], box[1] + box[3]);

                if ((overlap += overlapEnd - overlapY) >= playerBox[3])
                {
                    hit = objects[idx][4];
                }
            }
        }

        // With too little overlap while the inherited active flag is false, the player falls 8
        // pixels per tick, by scrolling when possible, and the side flags are dropped.
        if (hit == -1 && !active)
        {
            if (mapY > -(mapBounds[1] + mapBounds[3]) + bounds.height && playerBox[1] >= bounds.height >> 1)
            {
                mapY -= 8;
                moved = 1;
            }
            else if (playerBox[1] + playerBox[3] < bounds.y + bounds.height)
            {
                playerBox[1] += 8;
                moved = 1;
            }

            // Without up held, frame 6 is shown; holding up together with a side direction cancels
            // up.
            if (!moveUp)
            {
                setAnimState(6);
            }
            else if (moveLeft || moveRight)
            {
                moveUp = false;
            }

            moveRight = false;
            moveLeft = false;
        }
        else
        {
            // Leaving the fall switches frame 6 to frame 2 and forces a repaint.
            if (animState == 6)
            {
                setAnimState(2);
                moved = 1;
            }

            // Until event 16 with argument 42 arrives, computeViewport returns null and slot 42 is
            // shown at the sprite.
            if (hit == 92)
            {
                isActive = false;
                SpriteSlots.add((byte) 42);
                SpriteSlots.setPosition((byte) 42, playerRect[0], playerRect[1], false);
                resetKeys();
            }
        }

        if (moved != 0)
        {
            int wanted = animState;
            int alternate = animState;

            // Picks the two frames to alternate for the current direction; left takes priority.
            if (moveLeft)
            {
                wanted = 2;
                alternate = 3;
            }
            else if (moveRight)
            {
                wanted = 0;
                alternate = 1;
            }
            else if (moveUp || moveDown)
            {
                wanted = 3;
                alternate = 1;
            }

            // Swaps frames on every 4th moving tick.
            if (++frameCounter % 4 == 0)
            {
                if (animState == wanted)
                {
                    setAnimState(alternate);
                }
                else
                {
                    setAnimState(wanted);
                }
                frameCounter = 0;
            }

            // Distance scrolled down from the map top; e.g. mapBounds[1] 0 and mapY -200 give 200.
            int depth = -mapBounds[1] - mapY;
            // The shift binds after the subtraction, so each channel is its base minus
            // depth/scale; a scale of 10 and a depth of 200 give 201, 218 and 235.
            int color = 221 - depth / redScale << 16 | 238 - depth / greenScale << 8 | 255 - depth / blueScale;

            if (colorBar.color1 != color)
            {
                colorBar.setColor(color);
            }

            return bounds;
        }

        return null;
    }

    /**
     * Takes the frame's size from asset 93, centres it horizontally over playerBox and aligns the
     * tops; e.g. a frame 20 wide over a box 12 wide starts 4 pixels left of the box.
     */
    private void setAnimState(int state)
    {
        animState = state;
        playerRect[2] = Assets.widthOf(93, animState);
        playerRect[0] = playerBox[0] - (playerRect[2] - playerBox[2] >> 1);
        playerRect[3] = Assets.heightOf(93, animState);
        playerRect[1] = playerBox[1];
    }

    public final void resetKeys()
    {
        moveUp = (moveRight = (moveLeft = (moveDown = false)));
    }

    /**
     * Builds the label hits/targets, e.g. 2/5, which is set only when there is exactly one primary
     * counter.
     */
    private void updateLabel()
    {
        byte[] bs = TextUtil.concat(TextUtil.toDigits(hitCount, 0), TextUtil.fromChar('/'));
        bs = TextUtil.concat(bs, TextUtil.toDigits(targetCount, 0));
        if (primaryFrames != null && primaryFrames.length == 1)
        {
            primaryFrames[0].setText(bs);
        }
    }

    public final void onPaint(Graphics graphics)
    {
        for (int idx = 0; idx < objectCount; idx++)
        {
            // Visible window in map coordinates, compared with each row's first four values.
            int[] box = {-mapX, -mapY + bounds.y, bounds.width, bounds.height};

            if (intersect(objects[idx], box) != null && objects[idx][4] != -1 && objects[idx][4] != -10)
            {
                Assets.drawSprite(graphics, objects[idx][4], objects[idx][0] + mapX, objects[idx][1] + mapY);
            }
        }

        // Until slot 43 is active, draws a 2-pixel-wide black line from the map's top-left corner
        // to the sprite centre.
        if (!SpriteSlots.isActive((byte) 43))
        {
            graphics.setColor(0);
            for (int idx = 0; idx < 2; idx++)
            {
                graphics.drawLine(mapBounds[0] + mapX + idx, mapBounds[1] + mapY, playerRect[0] + playerRect[2] / 2 + idx, playerRect[1] + playerRect[3] / 2);
            }
        }

        if (isActive)
        {
            Assets.drawSprite(graphics, frameIcons[animState], playerRect[0], playerRect[1]);
        }
    }

    /**
     * Returns the overlap of two x, y, width, height boxes, or null when it is empty; boxes that
     * only touch give a zero size. e.g. {0,0,10,10} and {5,5,10,10} give {5,5,5,5}.
     */
    public static int[] intersect(int[] first, int[] second)
    {
        int maxX = Math.max(first[0], second[0]);
        int maxY = Math.max(first[1], second[1]);

        int w = Math.min(first[0] + first[2], second[0] + second[2]) - maxX;

        int h = Math.min(first[1] + first[3], second[1] + second[3]) - maxY;

        if (w > 0 && h > 0)
        {
            return new int[]{maxX, maxY, w, h};
        }
        return null;
    }

    public final void unbindKeys()
    {
        stopListening(0);
        stopListening(2);
        stopListening(16);
        stopListening(3);
        stopListening(5);
        stopListening(4);
    }
}
