/*
 * Runs a sliding-piece puzzle on a 4 by 3 grid of twelve cells, where cell n sits in row n / 4 and
 * column n % 4. initialize measures the cell geometry and the hand and board animation positions
 * from layout assets, and must run before bindKeys, which deals a shuffled set of one level's
 * pieces. handleKey drives a state machine in gameStatePhase from direction key event 0, select
 * event 17 and timer event 39. A single moving piece lives in heldX/heldY with velocity,
 * acceleration and target fields: setMotion starts it, and stepMotion advances it one tick and
 * reschedules itself through startTimer until the target is reached. A static bonus falls as the
 * player acts, and halt turns the remaining bonus into score.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Expected call order is initialize once, then bindKeys for each level, then start; unbindKeys
 * resets the shared bonus and stops key listening.
 */
public final class GameBoardCanvas extends ViewComponent {
    // image set of the pieces, one per level
    private static int[] pieceSetIds = {127, 128, 129};

    // frames of the hand sprite
    private static int[] handFrames = {65666, 131202, 196738};

    // frames of the board sprite, one per level
    private static int[] boardFrames = {196664, 262200, 327736};

    // cells that are kept free of pieces where possible
    private static int[] reservedCells = {6, 5};

    /**
     * -1 means not yet dealt: setState(-1) takes the default branch, and onPaint draws nothing
     * while the value is -1.
     */
    private int gameStatePhase = -1;

    /**
     * Handle of the one pending timer, or -1 when none is pending; startTimer cancels whatever
     * handle is stored here before scheduling a new one.
     */
    private int notificationHandle = -1;

    /**
     * Area of the grid after initialize shrinks it to exactly 4 by 3 cells with 1-pixel gaps;
     * slotX and slotY measure every cell from its top-left corner.
     */
    private Rect tableRect;

    /**
     * Size of one cell, from layout widget 1; the four insets below give the inner frame rectangle
     * (widget 2) relative to that cell, used by paintCell.
     */
    private int cellW;
    private int cellH;
    private int cellXTL;
    private int cellYTL;
    private int cellXBR;
    private int cellYBR;

    /**
     * Per-piece tables indexed by piece index (the non-negative values stored in cells), sized in
     * bindKeys to the level's piece count.
     */
    private int[] pieceImages;
    private int[] pieceOffsetX;
    private int[] pieceOffsetY;
    private int[] pieceValues;
    private int[] pieceTextIds;

    // piece index per cell, -1 for a hole, -2 for the empty cell
    private int[] cells;

    /**
     * Cell index 0..11 whose meaning depends on the state: the cell being dealt in state 0, the
     * highlighted or carried cell in states 1 and 2, the thrown cell in state 3, and the
     * travelling empty cell in state 4.
     */
    private int curCell;

    /**
     * Largest value among pieceValues; throwing a piece with this value ends the game, and the
     * random drop in state 5 never picks such a piece.
     */
    private int maxPieceValue;

    // position of the piece that is moved
    private int heldX;
    private int heldY;

    /**
     * Piece index (or -1 for a hole while dealing) drawn at heldX/heldY; while it moves, its
     * source cell holds -2.
     */
    private int heldPieceSlot;

    // velocity of the moved piece
    private int velocityX;
    private int velocityY;

    // movement acceleration
    private int moveAccelX;
    private int moveAccelY;

    // destination of movement, (tx, ty)
    private int tx;
    private int ty;

    /**
     * Delay handed to startTimer between two motion ticks; 10 for normal moves, 70 for the throw
     * arcs.
     */
    private int movePeriod;

    /**
     * True while heldX/heldY has not reached (tx, ty); direction and select keys are ignored while
     * it is true.
     */
    private boolean moving = false;

    /**
     * X at which a piece one cell wide is centred over the slide sprite; the throw sequence moves
     * the piece here first.
     */
    private int slideX;

    /**
     * Sub-step of the throw sequence (state 3, values -1..7) and of the rearranging walk (state 4,
     * values 0..3).
     */
    private int sequenceStep;

    /**
     * Counts the hand animation frames in throw step 4; values 0..8 animate the hand, later values
     * blink the panel.
     */
    private int blinkStep;

    /**
     * Indexed by hand frame: hand sprite position, board sprite position for level 0, and where
     * the held piece sits in the hand; levelBoardOffsets is indexed by level and added to
     * boardPositions.
     */
    private int[][] handPositions;
    private int[][] levelBoardOffsets;
    private int[][] boardPositions;
    private int[][] heldPositions;

    private Counter textLevel;
    private Counter textPayPerPiece;
    private Counter textPieceName;

    private AnimatedSprite handSprite;
    private AnimatedSprite sprSlide;
    private AnimatedSprite sprGate;
    private AnimatedSprite boardSprite;

    /**
     * Static, so it is shared by all instances and survives between boards; setBonus keeps it at 0
     * or above, and unbindKeys puts it back to 99.
     */
    private static int bonus = 99;

    /**
     * Counts panel colour toggles after the hand animation; six toggles (0..5) end the blinking.
     */
    private int blinkCount;

    /**
     * Number of start calls since the last initialize or bindKeys; state 1 shows the hint only
     * while this is below 5.
     */
    private int startCount;

    public final void initialize() {
        // Sets phase -1 and clears the hint; the default branch of setState returns before
        // Display.update.
        this.setState(-1);

        int gameBoardStatic = SpriteSlots.add((byte) 76);

        this.bounds = Display.getShape(gameBoardStatic, 0).bounds.copy();

        // The component's bottom edge is placed 12 pixels above the screen bottom; state 5 drops
        // pieces down to this edge.
        this.bounds.setBottom(Display.getScreenHeight() - 12);

        // Widget 0's top gives the table top, which is later used to line the hand layout up with
        // the table.
        int pieceTblTopY = Display.getWidgetById((byte) 76, 0).bounds.y;

        Widget pieceTblTL = (StyledShape) Display.getWidgetById((byte) 76, 1);
        Widget pieceTblBR = (StyledShape) Display.getWidgetById((byte) 76, 2);

        // calc cell size and the insets of the cell frame
        this.cellW = pieceTblTL.bounds.width;
        this.cellH = pieceTblTL.bounds.height;
        // Insets are the distances between the outer cell widget and the inner frame widget on
        // each side, e.g. outer x 10, width 30 and inner x 13, right 37 give cellXTL 3 and cellXBR
        // 40 - 37 = 3.
        this.cellXTL = pieceTblBR.bounds.x - pieceTblTL.bounds.x;
        this.cellYTL = pieceTblBR.bounds.y - pieceTblTL.bounds.y;
        this.cellXBR = pieceTblTL.bounds.getRight() - pieceTblBR.bounds.getRight();
        this.cellYBR = pieceTblTL.bounds.getBottom() - pieceTblBR.bounds.getBottom();

        // The two measuring widgets are taken off the display, so only their sizes are kept and
        // paintCell draws all cells itself.
        Display.detach(pieceTblTL);
        Display.detach(pieceTblBR);

        this.layer = 0;

        // Adds this component to the static slot 76 layout, drawn on layer 0.
        Display.addWidget(gameBoardStatic, this, true);

        this.tableRect = Display.getShape(gameBoardStatic, 1).bounds.copy();

        // shrink the table to 4 x 3 cells, centered
        int reducedW = (this.cellW << 2) + 3;
        int reducedH = this.cellH * 3 + 2;
        // The shift binds looser than the minus, so this adds (width - reducedW) / 2; e.g. cellW
        // 20 gives reducedW 83, and a 99-wide table moves right by 8.
        this.tableRect.x += this.tableRect.width - reducedW >> 1;
        this.tableRect.width = reducedW;
        this.tableRect.y += this.tableRect.height - reducedH >> 1;
        this.tableRect.height = reducedH;

        this.textPieceName = Display.getLabel(gameBoardStatic, 0);

        this.sprSlide = Display.findSprite(gameBoardStatic, 65668);
        this.sprGate = Display.findSprite(gameBoardStatic, 196740);

        // Centres a cell-wide piece on the slide sprite, e.g. slide at x 100 and width 30 with
        // cellW 20 gives slideX 105.
        this.slideX = this.sprSlide.bounds.x
                + (this.sprSlide.bounds.width - this.cellW) / 2;

        int handStatic = SpriteSlots.add((byte) 77);
        int handStaticBottom = Display.findSprite(handStatic, 65667).bounds.getBottom();

        // When the hand layout's bottom edge differs from the table top, the difference is passed
        // to SpriteSlots.setPosition as the vertical amount for slot 77.
        if (pieceTblTopY != handStaticBottom) {
            SpriteSlots.setPosition((byte) 77, 0, pieceTblTopY - handStaticBottom, false);
        }

        this.handSprite = Display.findSprite(handStatic, handFrames[0]);

        this.textLevel = Display.getLabel(handStatic, 0);
        this.textPayPerPiece = Display.getLabel(handStatic, 1);

        // This shape is the panel whose color2 blinks in advanceSequence step 4.
        Display.getShape(handStatic, 0).setStyle((byte) 5);
        Display.getShape(handStatic, 0).spacing = 2;

        // Three hand frames give three rows of hand, held and board positions; levelBoardOffsets
        // has one row per board frame, i.e. per level.
        this.handPositions = new int[handFrames.length][2];
        this.heldPositions = new int[handFrames.length][2];
        this.levelBoardOffsets = new int[boardFrames.length][2];
        this.boardPositions = new int[handFrames.length][2];

        // read the positions of the hand animation
        int groupCount = Assets.stepCount(78);
        int originX = 0;
        int originY = 0;
        for (int frame = 0; frame < handFrames.length; frame++) {
            int count = Assets.entryCount(78, frame);
            for (int k = 0; k < count; k++) {
                Widget widget = Assets.buildWidget(Assets.slotEntry(78, frame, k));
                // Type 4 widgets mark where the held piece sits: centred horizontally on the
                // widget, with its bottom on the widget's bottom edge.
                if (widget.type == 4) {
                    int dx = widget.bounds.x - originX;
                    int dy = widget.bounds.y - originY;
                    this.heldPositions[frame][0] = dx + (widget.bounds.width - this.cellW) / 2;
                    this.heldPositions[frame][1] = dy + widget.bounds.height - this.cellH;
                } else if (widget.type == 3) {
                    int frameId = ((AnimatedSprite) widget).getFrameId();
                    if (frameId == handFrames[frame]) {
                        // Frame 0 fixes the origin so that the hand in frame 0 maps onto the
                        // current handSprite position; all positions are stored relative to that
                        // origin.
                        if (frame == 0) {
                            originX = widget.bounds.x - this.handSprite.bounds.x;
                            originY = widget.bounds.y - this.handSprite.bounds.y;
                        }
                        this.handPositions[frame][0] = widget.bounds.x - originX;
                        this.handPositions[frame][1] = widget.bounds.y - originY;
                    } else if (frameId == boardFrames[0]) {
                        this.boardPositions[frame][0] = widget.bounds.x - originX;
                        this.boardPositions[frame][1] = widget.bounds.y - originY;
                    }
                }
                // Each built widget serves only for measuring and is disposed after its position
                // is read.
                widget.dispose();
            }
        }

        // read the board offsets of the other levels
        this.levelBoardOffsets[0][0] = 0;
        this.levelBoardOffsets[0][1] = 0;
        // Group 3 holds level 1's board, group 4 holds level 2's board, and so on; a missing group
        // leaves that level's offset at 0, since new int arrays start at 0.
        int group = handFrames.length;
        int level = 1;
        for (; level < boardFrames.length && group < groupCount; group++, level++) {
            int count = Assets.entryCount(78, group);
            for (int k = 0; k < count; k++) {
                Widget widget = Assets.buildWidget(Assets.slotEntry(78, group, k));
                if (widget.type == 3 && ((AnimatedSprite) widget).getFrameId() == boardFrames[level]) {
                    // Stored relative to the level 0 board in frame 0, so showFrame and bindKeys
                    // can add it to any frame's board position.
                    this.levelBoardOffsets[level][0] = widget.bounds.x - originX - this.boardPositions[0][0];
                    this.levelBoardOffsets[level][1] = widget.bounds.y - originY - this.boardPositions[0][1];
                    widget.dispose();
                    break;
                }
                widget.dispose();
            }
        }

        // A bonus run down to 0 by the previous game is restored to 99; any other value is pushed
        // to the display unchanged.
        if (bonus == 0) {
            this.setBonus(99);
        } else {
            this.setBonus(bonus);
        }

        GameData.showHint = false;

        this.startCount = 0;
    }

    /**
     * Clamps negative results to 0, e.g. bonus 5 minus a 10-point drop gives 0, and shows the
     * clamped value through applyPrimary.
     */
    private void setBonus(int value) {
        bonus = value;
        if (value < 0) {
            bonus = 0;
        }

        this.applyPrimary(bonus);
    }

    /**
     * The level must be 0..2, because pieceSetIds and boardFrames have three entries each.
     */
    public final void bindKeys(int level) {
        super.level = level;

        // up to 11 pieces and one empty cell
        if (this.cells == null)
            this.cells = new int[12];

        int pieceSet = pieceSetIds[this.level];

        // The piece count is capped at 11 so at least one of the twelve cells can hold the empty
        // marker.
        int pieceCount = Assets.drawOffsets[Assets.tileOf(pieceSet)].length;
        if (pieceCount > this.cells.length - 1) {
            pieceCount = this.cells.length - 1;
        }

        this.pieceImages = new int[pieceCount];
        this.pieceOffsetX = new int[pieceCount];
        this.pieceOffsetY = new int[pieceCount];
        this.pieceValues = new int[pieceCount];
        this.pieceTextIds = new int[pieceCount];

        this.maxPieceValue = 0;

        // first text id of the level's pieces
        int baseTextId;
        switch (this.level) {
            case 0:
                baseTextId = 237;
                break;
            case 1:
                baseTextId = 259;
                break;
            case 2:
                baseTextId = 279;
                break;
            default:
                baseTextId = -1;
                break;
        }

        for (int i = 0; i < pieceCount; i++) {
            this.pieceImages[i] = Assets.lookupFrame(
                    Assets.tileOf(pieceSet),
                    i,
                    Assets.paletteOf(pieceSet));

            int pieceW = Assets.widthOf(this.pieceImages[i]);
            int pieceH = Assets.heightOf(this.pieceImages[i]);

            // Centres the piece image in its cell; (cellW - pieceW) >> 1 because minus binds
            // tighter than shift.
            this.pieceOffsetX[i] = this.cellW - pieceW >> 1;
            this.pieceOffsetY[i] = this.cellH - pieceH >> 1;

            this.pieceTextIds[i] = baseTextId + (i << 1);

            this.pieceValues[i] = TextUtil.toInt(Assets.loadResource((byte) 3, this.pieceTextIds[i] + 1));

            if (this.maxPieceValue < this.pieceValues[i]) {
                this.maxPieceValue = this.pieceValues[i];
            }
        }
        // Before shuffling, e.g. with 9 pieces: cells 0..8 hold pieces 0..8, cell 9 holds -2 and
        // cells 10..11 are holes.
        for (int i = 0; i < pieceCount; i++) {
            this.cells[i] = i;
        }
        this.cells[pieceCount] = -2;
        for (int i = pieceCount + 1; i < this.cells.length; i++) {
            this.cells[i] = -1;
        }

        GameData.shuffle(this.cells);

        // the empty cell always starts at cell 3
        if (this.cells[3] != -2) {
            for (int i = 0; i < this.cells.length; i++) {
                if (this.cells[i] == -2) {
                    int x = this.cells[3];
                    this.cells[3] = -2;
                    this.cells[i] = x;
                    break;
                }
            }
        }

        // move the holes onto the reserved cells
        if (pieceCount + 1 < this.cells.length) {
            int numFreeCells = this.cells.length - pieceCount - 1;
            int freeSlots = numFreeCells < reservedCells.length
                    ? numFreeCells
                    : reservedCells.length;

            for (int i = 0; i < freeSlots; i++) {
                if (this.cells[reservedCells[i]] != -1) {
                    for (int m = 0; m < this.cells.length; m++) {
                        if (this.cells[m] == -1) {
                            boolean free = true;
                            for (int n = 0; n < reservedCells.length; n++) {
                                if (reservedCells[n] == m) {
                                    free = false;
                                    break;
                                }
                            }
                            if (free) {
                                int temp = this.cells[reservedCells[i]];
                                this.cells[reservedCells[i]] = -1;
                                this.cells[m] = temp;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The board sprite is created once, one layer above the hand, and added to the hand slot;
        // later levels only change its frame.
        if (this.boardSprite == null) {
            this.boardSprite = new AnimatedSprite(0, 0, boardFrames[level]);
            this.boardSprite.layer = (byte) (this.handSprite.layer + 1);

            int handStatic = SpriteSlots.findSlot((byte) 77);

            Display.addWidget(handStatic, this.boardSprite, true);
        } else {
            this.boardSprite.setFrameByIndex(boardFrames[level], false);
        }

        this.boardSprite.moveTo(this.boardPositions[0][0] + this.levelBoardOffsets[level][0],
                this.boardPositions[0][1] + this.levelBoardOffsets[level][1]);

        this.textLevel.setText(234 + this.level);

        this.refresh();

        this.setBonus(99);

        this.startCount = 0;

        // State 0 deals the pieces; key events 0 (directions) and 17 (select) are handled only
        // after listen.
        this.setState(0);

        this.listen(0);
        this.listen(17);
    }

    public final void halt() {
        // Adds 30 points per remaining bonus point, e.g. 99 gives 2970; halt is also reached with
        // bonus 0 after a move or drop, which adds nothing.
        super.halt();

        this.addScore(bonus * 30);
    }

    // states:
    // 0 - dealing the pieces onto the table
    // 1 - selecting a piece
    // 2 - moving the selected piece
    // 3 - throwing a piece into the bin
    // 4 - rearranging the table after the bin
    // 5 - a random piece drops off the table
    protected final void handleKey(int eventId, int arg) {
        // Event 39 is the timer that startTimer schedules, with its state argument as arg: 0 marks
        // a movement tick, 1 marks one step of a timed sequence. The handle is cleared first, so a
        // later startTimer does not cancel a timer that has already fired.
        if (eventId == 39) {
            if (notificationHandle >= 0) {
                TimerSlots.cancel(notificationHandle);
                notificationHandle = -1;
            }

            if (arg == 0) {
                // stepMotion returns true while the piece is still moving and has already
                // scheduled the next tick; the code below runs only on arrival.
                if (!stepMotion()) {
                    if (gameStatePhase == 2) {
                        // A carried piece has just landed: with the bonus used up the game halts,
                        // otherwise the piece settles into its new cell and selection resumes.
                        if (bonus == 0) {
                            halt();
                            return;
                        }
                        this.cells[this.curCell] = this.heldPieceSlot;
                        this.setState(1);
                        return;
                    }

                    if (gameStatePhase == 0) {
                        int ax = this.slotX(this.curCell);
                        int ay = this.slotY(this.curCell);

                        // The dealt piece has reached its cell, so the next cell to deal is
                        // prepared, or the deal ends after cell 0.
                        if (this.heldX == ax && this.heldY == ay) {
                            if (this.curCell == 0) {
                                this.setState(1);
                                return;
                            }

                            // Stepping back skips the empty cell (cell 3 after bindKeys), which
                            // gets no piece; e.g. after cell 4 comes cell 2.
                            do {
                                this.curCell--;
                            } while (this.cells[this.curCell] == -2);

                            this.heldPieceSlot = this.cells[this.curCell];

                            // Each new piece starts beside the table and first travels to cell 0
                            // at the top left; the branch below then steers it on later arrivals.
                            this.placeHeldBesideTable();
                            this.moveTo(
                                    this.slotX(0),
                                    this.slotY(0),
                                    this.cellW / 3,
                                    this.cellH / 3, 0);
                            return;
                        }

                        // first move vertically, then horizontally
                        if (this.heldY != ay) {
                            ax = this.heldX;
                        }

                        this.moveTo(ax, ay, this.cellW / 3, this.cellH / 3, 0);
                        return;
                    }

                    if (gameStatePhase == 3) {
                        this.advanceSequence();
                        return;
                    }

                    // The dropped piece has reached the bottom edge: selection resumes, and the
                    // game halts if the 10-point drop used up the bonus.
                    if (gameStatePhase == 5 && this.heldY >= this.bounds.getBottom()) {
                        this.setState(1);
                        if (bonus == 0) {
                            halt();
                            return;
                        }
                    }
                }
            } else if (arg == 1) {
                // arg 1 marks a timed step: state 3 advances the throw, and state 4 walks the
                // empty cell one cell per 100-tick step.
                if (gameStatePhase == 3) {
                    this.advanceSequence();
                    return;
                }

                if (gameStatePhase == 4) {
                    // Repaints the old empty cell before the step; the repaint at the end covers
                    // the new one.
                    this.moveHighlightTo(this.curCell);

                    switch (this.sequenceStep) {
                        case 0:
                            // Step 0 moves the empty cell left along the top row from cell 3,
                            // shifting those pieces one cell right.
                            if (this.curCell > 0) {
                                this.swapSlot(this.curCell - 1);
                                break;
                            }

                            this.repaintRect(this.heldX, this.heldY);

                            // At cell 0 the thrown piece re-enters the grid from beside the table,
                            // and the walk continues from the first remaining -2 cell.
                            this.cells[0] = this.heldPieceSlot;

                            for (int slotID = 0; slotID < this.cells.length; slotID++) {
                                if (this.cells[slotID] == -2) {
                                    this.curCell = slotID;
                                    break;
                                }
                            }

                            // An empty cell in column 0 or row 2 already lies on the border path
                            // of step 2; otherwise step 1 first brings it up and left to cell 0.
                            if (this.curCell % 4 != 0 && this.curCell / 4 != 2) {
                                this.sequenceStep = 1;
                                break;
                            }

                            this.sequenceStep = 2;
                            break;
                        case 1:
                            // E.g. an empty cell at 6 goes up to 2, then left to 1 and 0, where
                            // step 2 takes over.
                            if (this.curCell / 4 > 0) {
                                this.swapSlot(this.curCell - 4);
                                break;
                            }
                            if (this.curCell % 4 > 0) {
                                this.swapSlot(this.curCell - 1);
                                if (this.curCell == 0) {
                                    this.sequenceStep = 2;
                                }
                            }
                            break;
                        case 2:
                            // The empty cell circles the border once: down column 0, right along
                            // row 2, up column 3, then left along row 0 back to cell 0, moving
                            // each border piece one place along the border.
                            if (this.curCell % 4 == 0 && this.curCell / 4 < 2) {
                                this.swapSlot(this.curCell + 4);
                                break;
                            }
                            if (this.curCell / 4 == 2 && this.curCell % 4 < 3) {
                                this.swapSlot(this.curCell + 1);
                                break;
                            }
                            if (this.curCell % 4 == 3 && this.curCell / 4 > 0) {
                                this.swapSlot(this.curCell - 4);
                                break;
                            }
                            if (this.curCell / 4 == 0 && this.curCell % 4 > 0) {
                                this.swapSlot(this.curCell - 1);
                                if (this.curCell == 0) {
                                    this.sequenceStep = 3;
                                }
                            }
                            break;
                        case 3:
                            // The last pass goes from cell 0 into the middle row, right along it
                            // (or down to row 2 when a hole lies to the right), and up column 3
                            // until the empty cell is back at cell 3.
                            if (this.curCell % 4 == 0 && this.curCell / 4 == 0) {
                                this.swapSlot(this.curCell + 4);
                                break;
                            }
                            if (this.curCell % 4 == 3) {
                                this.swapSlot(this.curCell - 4);
                                if (this.curCell == 3) {
                                    this.moveHighlightTo(this.curCell);
                                    // The walk ends with cell 3 empty and the highlight on cell 7.
                                    this.curCell = 7;
                                    this.setState(1);
                                    return;
                                }
                                break;
                            }
                            if (this.curCell / 4 == 1) {
                                if (this.cells[this.curCell + 1] == -1) {
                                    this.swapSlot(this.curCell + 4);
                                    break;
                                }
                                this.swapSlot(this.curCell + 1);
                                break;
                            }
                            if (this.curCell / 4 < 2) {
                                this.swapSlot(this.curCell + 4);
                                break;
                            }
                            this.swapSlot(this.curCell + 1);
                            break;
                        default:
                            break;
                    }

                    this.moveHighlightTo(this.curCell);

                    // Schedules the next walk step; the chain stops only through the return above.
                    this.startTimer(100, 1);
                    return;
                }
            }
        } else if (eventId == 0) {
            // Keys are ignored while a piece is in flight, so cells and curCell are never changed
            // mid-motion.
            if (moving) {
                return;
            }

            if (gameStatePhase == 1) {
                // Direction args are -1 up, -2 down, -3 left, -4 right. step limits each search to
                // eleven other cells, and finding none leaves the highlight in place.
                int step = 1;
                int cell = this.curCell;
                int newCell = -1;

                if (arg == -3) {
                    int next;
                    do {
                        // Left and right walk cell indices cyclically, skipping holes and empty
                        // cells, e.g. left from cell 0 tries 11 first.
                        next = (this.curCell + 12 - step) % 12;
                    } while (++step <= 12 && (this.cells[next] == -1 || this.cells[next] == -2));
                    if (step <= 12) {
                        newCell = next;
                    }
                } else if (arg == -4) {
                    int next;
                    do {
                        next = (this.curCell + step) % 12;
                    } while (++step <= 12 && (this.cells[next] == -1 || this.cells[next] == -2));
                    if (step <= 12) {
                        newCell = next;
                    }
                } else if (arg == -1) {
                    do {
                        // Up walks each column from bottom to top and then wraps to the bottom of
                        // the column to its left: e.g. 5 goes to 1, 1 goes to 8 via 0, and 0 wraps
                        // to 11.
                        if (cell == 0) {
                            cell = 11;
                        } else {
                            if (cell / 4 == 0) {
                                cell--;
                            }
                            cell = (cell + 12 - 4) % 12;
                        }
                    } while (++step <= 12 && (this.cells[cell] == -1 || this.cells[cell] == -2));
                    if (step <= 12) {
                        newCell = cell;
                    }
                } else if (arg == -2) {
                    do {
                        // Down mirrors up: e.g. 8 becomes 9 and then (9 + 4) % 12 = 1, the top of
                        // the next column, and 11 wraps to 0.
                        if (cell == 11) {
                            cell = 0;
                        } else {
                            if (cell / 4 == 2) {
                                cell++;
                            }
                            cell = (cell + 4) % 12;
                        }
                    } while (++step <= 12 && (this.cells[cell] == -1 || this.cells[cell] == -2));
                    if (step <= 12) {
                        newCell = cell;
                    }
                }

                if (newCell >= 0) {
                    // Repaints the old and the new highlighted cell and shows the name of the
                    // newly selected piece.
                    this.moveHighlightTo(this.curCell);

                    this.curCell = newCell;

                    this.moveHighlightTo(this.curCell);

                    this.textPieceName.setText(
                            this.pieceTextIds[this.cells[this.curCell]]);
                }
                return;
            }

            if (gameStatePhase == 2) {
                int newCell = -1;

                if (arg == -3) { // left
                    // A carried piece may move only into an adjacent -2 cell inside the grid; the
                    // row and column tests keep the index from wrapping across edges.
                    if (this.curCell % 4 > 0 && this.cells[this.curCell - 1] == -2) {
                        newCell = this.curCell - 1;
                    }
                } else if (arg == -4) { // right
                    // Moving right out of cell 3 leaves the grid and starts the throw sequence.
                    if (this.curCell == 3) {
                        this.setState(3);
                    } else if (this.curCell % 4 < 3 && this.cells[this.curCell + 1] == -2) {
                        newCell = this.curCell + 1;
                    }
                } else if (arg == -1) { // up
                    if (this.curCell / 4 > 0 && this.cells[this.curCell - 4] == -2) {
                        newCell = this.curCell - 4;
                    }
                } else if (arg == -2 && this.curCell / 4 < 2
                        && this.cells[this.curCell + 4] == -2) { // down
                    newCell = this.curCell + 4;
                }

                if (newCell >= 0) {
                    // Each move lowers the value by 1, and each drop lowers it by 10. setBonus
                    // keeps it from going below 0.
                    this.setBonus(bonus - 1);
                    // The source cell becomes empty at once and the target is written only on
                    // arrival, e.g. with cellW 20 the 21-pixel move takes 5 ticks of 4 pixels plus
                    // one clamped tick.
                    this.heldPieceSlot = this.cells[this.curCell];
                    this.cells[this.curCell] = -2;
                    this.heldX = this.slotX(this.curCell);
                    this.heldY = this.slotY(this.curCell);

                    int pixPerFrameX = this.cellW / 5;
                    int pixPerFrameY = this.cellH / 5;
                    this.curCell = newCell;
                    this.moveTo(
                            this.slotX(newCell),
                            this.slotY(newCell),
                            pixPerFrameX, pixPerFrameY, 0);

                    Display.setSoftKeys(-1, 12);
                    return;
                }

                // A blocked direction drops the piece back into selection, except at cell 3, where
                // a right press has just started the throw and other blocked presses keep
                // carrying.
                if ((arg == -3 || arg == -4 || arg == -1 || arg == -2)
                        && this.curCell != 3) {
                    this.setState(1);
                }
                return;
            }
        } else if (eventId == 17 && !moving) {
            // Select picks up the highlighted piece, and a second select puts it down.
            if (gameStatePhase == 1) {
                this.setState(2);
                return;
            }
            if (gameStatePhase == 2) {
                this.setState(1);
            }
        }
    }

    public final void start() {
        super.start();
        // Each start drops a random piece before play continues; startCount is raised after the
        // drop, so a drop that goes straight to state 1 still sees the old count.
        this.setState(5);

        this.startCount++;
    }

    /**
     * Negative indices are ignored; otherwise the cell's area is repainted so its highlight
     * changes.
     */
    private void moveHighlightTo(int n) {
        if (n < 0)
            return;

        this.repaintRect(this.slotX(n), this.slotY(n));
    }

    private void repaintRect(int x, int y) {
        this.repaintRegion(new Rect(x, y, this.cellW, this.cellH));
    }

    /**
     * A plain move with no horizontal acceleration, ticking with movePeriod 10.
     */
    private void moveTo(int destX, int destY, int stepX, int stepY, int accelY) {
        this.setMotion(destX, destY, stepX, stepY, 0, accelY, 10);
    }

    /**
     * moveAccelX is always set to 0 here. A zero distance on an axis stops that axis; otherwise
     * each velocity sign is flipped to point at the target.
     */
    private void setMotion(int tx, int ty, int vx, int vy, int ax, int ay, int movePeriod) {
        this.movePeriod = movePeriod;

        // velocity always points towards the destination
        if (tx == this.heldX) {
            vx = 0;
        } else if (tx > this.heldX && vx < 0 || tx < this.heldX && vx > 0) {
            vx = -vx;
        }

        // A vertical velocity away from the target is kept when the acceleration points towards
        // it, giving an arc: e.g. vy -5 with ay 1 toward a lower target rises 5, 4, 3... pixels
        // and then falls.
        if (ty == this.heldY) {
            vy = 0;
            ay = 0;
        } else if (ty > this.heldY && vy < 0 && ay <= 0
                || ty < this.heldY && vy > 0 && ay >= 0) {
            vy = -vy;
        }

        this.tx = tx;
        this.ty = ty;

        this.velocityX = vx;
        this.velocityY = vy;

        this.moveAccelX = 0;
        this.moveAccelY = ay;

        // The first step runs at once, and stepMotion schedules the following ticks.
        this.stepMotion();
    }

    // advances the movement by one step, returns whether it goes on
    private boolean stepMotion() {
        int prevX = this.heldX;
        int prevY = this.heldY;

        // Position moves by the old velocity before acceleration is added; crossing or touching
        // the target snaps the position onto it and stops that axis.
        if (this.velocityX != 0 || this.moveAccelX != 0) {
            int oldX = this.heldX;
            this.heldX += this.velocityX;
            this.velocityX += this.moveAccelX;

            if (oldX < this.tx && this.heldX >= this.tx
                    || oldX > this.tx && this.heldX <= this.tx) {
                this.heldX = this.tx;
                this.velocityX = 0;
                this.moveAccelX = 0;
            }
        }

        if (this.velocityY != 0 || this.moveAccelY != 0) {
            int oldY = this.heldY;
            this.heldY += this.velocityY;
            this.velocityY += this.moveAccelY;

            if (oldY < this.ty && this.heldY >= this.ty
                    || oldY > this.ty && this.heldY <= this.ty) {
                this.heldY = this.ty;
                this.velocityY = 0;
                this.moveAccelY = 0;
            }
        }

        // moving stays true until both axes sit on the target, so the arrival branch in handleKey
        // runs once, after the last axis arrives.
        moving = this.heldY != this.ty || this.heldX != this.tx;

        // Both the old and the new cell-sized areas are repainted, so no trail of the piece is
        // left.
        if (prevX != this.heldX || prevY != this.heldY) {
            this.repaintRect(prevX, prevY);
            this.repaintRect(this.heldX, this.heldY);
        }

        if (moving) {
            this.startTimer(this.movePeriod, 0);
        }
        return moving;
    }

    // one step of throwing the selected piece into the bin
    private void advanceSequence() {
        // Steps advance either on motion arrival (timer arg 0 in state 3) or on a timed step (arg
        // 1); each step ends by starting the next motion or timer.
        switch (this.sequenceStep) {
            case -1:
                // The thrown piece leaves cell 3 (curCell), which becomes empty, and slides
                // horizontally to slideX.
                this.heldX = this.slotX(this.curCell);
                this.heldY = this.slotY(this.curCell);

                this.heldPieceSlot = this.cells[this.curCell];
                this.cells[this.curCell] = -2;

                this.sequenceStep = 0;

                this.setMotion(this.slideX, this.heldY, this.cellW / 5, 0, 0, 0, 10);
                return;
            case 0:
                // Once over the slide, the piece is placed so its bottom rests on the slide
                // sprite's top edge.
                if (this.heldY != this.sprSlide.bounds.y - this.cellH) {
                    this.repaintRect(this.heldX, this.heldY);

                    this.heldY = this.sprSlide.bounds.y - this.cellH;

                    this.repaintRect(this.heldX, this.heldY);

                    this.startTimer(150, 1);

                    this.sequenceStep = 1;
                    return;
                }
                break;
            case 1:
                // Swapping to the second slide frame keeps its bottom edge in place by shifting
                // the sprite down by the height difference, e.g. height 30 to 20 moves it 10 down,
                // and the piece moves with it.
                if (this.sprSlide.getFrameId() == 65668) {
                    this.repaintRect(this.heldX, this.heldY);

                    int oldHeight = this.sprSlide.bounds.height;
                    this.sprSlide.setFrameByIndex(131204, false);
                    int n = oldHeight - this.sprSlide.bounds.height;
                    this.sprSlide.moveBy(0, n);
                    this.heldY += n;

                    this.repaintRect(this.heldX, this.heldY);

                    this.startTimer(150, 1);
                    return;
                }

                this.sprGate.setFrameByIndex(262276, false);
                this.sequenceStep = 2;
                this.startTimer(150, 1);
                return;
            case 2: {
                // The gate shows its other frame for one 150 step and then returns to frame
                // 196740.
                if (this.sprGate.getFrameId() == 262276) {
                    this.sprGate.setFrameByIndex(196740, false);
                    this.startTimer(150, 1);
                    return;
                }

                // Restores the first slide frame with the opposite shift, then tosses the piece up
                // with gravity 1 toward a point halfway between its x and the hand's held x.
                int oldHeight = this.sprSlide.bounds.height;
                this.sprSlide.setFrameByIndex(65668, false);
                int n = oldHeight - this.sprSlide.bounds.height;
                this.sprSlide.moveBy(0, n);

                this.setMotion(
                        this.heldX - (this.heldX - this.heldPositions[0][0]) / 2,
                        this.handSprite.bounds.y,
                        -5,
                        -this.cellH, 0, 1, 70);

                this.sequenceStep = 3;
                return;
            }
            case 3: {
                // The second arc brings the piece into the hand at heldPositions[0]; once there,
                // its value is shown as the digits, a space and text 39.
                if (this.heldY != this.heldPositions[0][1]) {
                    this.setMotion(this.heldPositions[0][0], this.heldPositions[0][1],
                            -5, this.cellH / 3, 0, 1, 70);
                    return;
                }

                // show the value of the piece
                int value = this.pieceValues[this.heldPieceSlot];
                byte[] valueText = TextUtil.concat(TextUtil.toDigits(value, 0), TextUtil.fromChar(' '));
                byte[] payText = TextUtil.concat(valueText, Assets.loadResource((byte) 3, 39));
                this.textPayPerPiece.setText(payText);

                this.startTimer(70, 1);

                this.blinkStep = -1;
                this.sequenceStep = 4;
                return;
            }
            case 4: {
                this.blinkStep++;
                int frame;
                // Steps 0..8 give hand frames 1, 0, 2, 0, 1, 0, 2, 0, 1, 140 apart; blinkCount
                // stays 0 until they are done.
                if (this.blinkStep < 9) {
                    if (this.blinkStep % 2 == 1) {
                        frame = 0;
                    } else if (this.blinkStep % 4 == 0) {
                        frame = 1;
                    } else {
                        frame = 2;
                    }
                    this.startTimer(140, 1);
                    this.blinkCount = 0;
                } else {
                    frame = 0;

                    int handStatic = SpriteSlots.findSlot((byte) 77);
                    StyledShape panel = Display.getShape(handStatic, 0);

                    // green blinking for the most valuable piece, red else
                    if (this.pieceValues[this.heldPieceSlot] == this.maxPieceValue) {
                        // Six toggles 150 apart alternate color2 with 16711935, then a 1000 wait
                        // leads to step 5 or step 6.
                        panel.color2 = this.blinkCount % 2 == 0 ? 65280 : 16711935;
                    } else {
                        panel.color2 = this.blinkCount % 2 == 0 ? 16711680 : 16711935;
                    }
                    panel.refresh();

                    System.out.println("blinking " + this.blinkCount);

                    this.blinkCount++;
                    if (this.blinkCount >= 6) {
                        this.startTimer(1000, 1);
                        if (this.pieceValues[this.heldPieceSlot] == this.maxPieceValue) {
                            this.sequenceStep = 5;
                        } else {
                            this.sequenceStep = 6;
                        }
                    } else {
                        this.startTimer(150, 1);
                    }
                }

                // showFrame also puts heldX/heldY into the hand, so the piece follows the hand
                // animation.
                this.showFrame(frame);
                return;
            }
            case 5:
                // Throwing a most valuable piece ends the game, and halt adds the remaining bonus.
                this.halt();
                return;
            case 6:
                this.showFrame(2);
                this.startTimer(150, 1);
                this.sequenceStep = 7;
                return;
            case 7:
                // Right after showFrame(2) the piece sits at the hand frame 2 position and is
                // flung right to the component's right edge; on that arrival the hand returns to
                // frame 0 and the rearranging walk begins.
                if (this.heldX == this.heldPositions[2][0]) {
                    this.textPayPerPiece.setText(-1);
                    this.setMotion(this.bounds.getRight(), this.heldY, this.cellW / 2, 0, 0, 0, 70);
                    return;
                }

                this.showFrame(0);
                this.setState(4);
                break;
            default:
                break;
        }
    }

    private void showFrame(int n) {
        // Sets hand frame n, moves the hand and the level's board to their frame n positions, and
        // places the held piece in the hand.
        this.handSprite.setFrameByIndex(handFrames[n], false);

        this.handSprite.moveTo(this.handPositions[n][0], this.handPositions[n][1]);

        this.boardSprite.moveTo(this.boardPositions[n][0] + this.levelBoardOffsets[super.level][0],
                this.boardPositions[n][1] + this.levelBoardOffsets[super.level][1]);

        this.heldX = this.heldPositions[n][0];
        this.heldY = this.heldPositions[n][1];
    }

    private void swapSlot(int newCell) {
        // Precondition: cells[curCell] is the empty cell. The content of newCell moves into it and
        // the empty marker moves to newCell, so the empty cell travels while the piece steps the
        // other way.
        this.cells[this.curCell] = this.cells[newCell];
        this.cells[newCell] = -2;

        this.curCell = newCell;
    }

    private void setState(int newState) {
        int oldState = this.gameStatePhase;
        this.gameStatePhase = newState;

        // The hint is cleared on every change and turned back on only by state 1.
        GameData.showHint = false;

        switch (newState) {
            case 0:
                // Dealing runs from cell 11 down to cell 0; cells holding holes are dealt too,
                // drawn striped.
                this.curCell = this.cells.length - 1;
                this.heldPieceSlot = this.cells[this.curCell];

                this.placeHeldBesideTable();

                this.moveTo(this.slotX(0),
                        this.slotY(0),
                        this.cellW / 3,
                        this.cellH / 3, 0);

                break;

            case 1:
                this.moveHighlightTo(this.curCell);

                if (this.startCount < 5) {
                    GameData.showHint = true;
                }

                // After the deal the highlight starts on cell 7; the piece name is shown only when
                // the cell holds a piece.
                if (oldState == 0)
                    this.curCell = 7;

                if (this.cells[this.curCell] >= 0) {
                    this.textPieceName.setText(
                            this.pieceTextIds[this.cells[this.curCell]]);
                }

                // Selection and carrying show different left soft keys, 21 and 22; both states
                // return before Display.update.
                Display.setSoftKeys(21, 12);
                return;

            case 2:
                this.moveHighlightTo(this.curCell);

                Display.setSoftKeys(22, 12);
                return;

            case 3:
                // Step -1 removes the piece from cell 3 and starts its slide.
                this.sequenceStep = -1;
                this.advanceSequence();
                break;

            case 4:
                // The walk starts at cell 3, left empty by the throw, while the thrown piece waits
                // beside the table until it re-enters at cell 0.
                this.sequenceStep = 0;
                this.curCell = 3;

                this.placeHeldBesideTable();

                this.startTimer(150, 1);
                break;

            case 5: {
                // count the pieces that are not the most valuable
                int count = 0;
                for (int n = 0; n < this.cells.length; n++) {
                    if (this.cells[n] != -1 && this.cells[n] != -2
                            && this.pieceValues[this.cells[n]] != this.maxPieceValue) {
                        count++;
                    }
                }

                // With nothing eligible, the drop is skipped and play resumes at once.
                if (count == 0) {
                    this.setState(1);
                    break;
                }

                // pick one of them at random
                int pick = Clock.nextInt(count);
                // pick is counted down over the same eligible cells and replaced by the cell index
                // where it reaches zero, e.g. eligible cells 2, 5, 9 with pick 1 gives cell 5.
                for (int n = 0; n < this.cells.length; n++) {
                    if (this.cells[n] != -1 && this.cells[n] != -2
                            && this.pieceValues[this.cells[n]] != this.maxPieceValue) {
                        int left = pick;
                        pick = left - 1;
                        if (left == 0) {
                            pick = n;
                            break;
                        }
                    }
                }

                this.heldPieceSlot = this.cells[pick];
                this.heldX = this.slotX(pick);
                this.heldY = this.slotY(pick);
                this.cells[pick] = -2;

                boolean toLeft = Clock.nextBoolean();

                // the piece falls off the table to a random side
                this.moveTo(this.heldX + this.cellW * (toLeft ? -1 : 1),
                        this.bounds.getBottom(),
                        toLeft ? -2 : 2, -5, 1);

                // If the dropped cell was highlighted, the highlight moves to the first cell still
                // holding a piece.
                if (this.curCell == pick) {
                    for (int n = 0; n < this.cells.length; n++) {
                        if (this.cells[n] != -1 && this.cells[n] != -2) {
                            this.curCell = n;
                            break;
                        }
                    }
                }

                this.setBonus(bonus - 10);
                break;
            }

            default:
                return;
        }

        Display.update();
    }

    /**
     * Only one timer is pending at a time. A new timer cancels the previous one.
     */
    private void startTimer(int delay, int state) {
        if (notificationHandle >= 0) {
            TimerSlots.cancel(notificationHandle);
        }
        // The scheduled event 39 reaches handleKey with state as its arg.
        notificationHandle = TimerSlots.scheduleWithArg(delay, 39, state, false);

        TimerSlots.start(notificationHandle);
    }

    // places the moved piece just left of the table
    private void placeHeldBesideTable() {
        // One cell width plus a 1-pixel gap left of the table, level with the top row.
        this.heldX = this.tableRect.x - this.cellW - 1;
        this.heldY = this.tableRect.y;

        this.repaintRect(this.heldX, this.heldY);
    }

    private final int slotX(int slotID) {
        // Cells are cellW + 1 apart, e.g. cellW 20 puts cell 6 (column 2) at tableRect.x + 42.
        return this.tableRect.x + slotID % 4 * (this.cellW + 1);
    }

    private final int slotY(int slotID) {
        return this.tableRect.y + slotID / 4 * (this.cellH + 1);
    }

    protected final Rect computeViewport() {
        return null;
    }

    public final void onPaint(Graphics g) {
        // Nothing is drawn before the first deal.
        if (this.cells != null && this.gameStatePhase != -1) {
            // while dealing, only the cells already dealt are drawn
            int n = 0;
            if (this.gameStatePhase == 0) {
                // During the deal only cells above curCell are drawn, since cells not yet dealt
                // still appear empty.
                n = this.curCell + 1;
            }

            for (; n < this.cells.length; n++) {
                if (this.cells[n] != -2) {
                    int bg = 0;

                    // The cell at curCell gets the selected look (bg 1) in state 1 and the carried
                    // look (bg 2) in state 2.
                    if (n == this.curCell) {
                        if (this.gameStatePhase == 1) {
                            bg = 1;
                        } else if (this.gameStatePhase == 2) {
                            bg = 2;
                        }
                    }
                    this.paintCell(g, this.slotX(n), this.slotY(n), this.cells[n], bg);
                }
            }

            // the piece being moved
            if (this.gameStatePhase == 0
                    || this.gameStatePhase == 2 && moving
                    || this.gameStatePhase == 3
                    || this.gameStatePhase == 4 && this.sequenceStep == 0
                    || this.gameStatePhase == 5) {
                int bg = 2;
                if (this.gameStatePhase == 0
                        || this.gameStatePhase == 4
                        || this.gameStatePhase == 5) {
                    bg = 0;
                }
                if (this.boardSprite != null) {
                    this.paintCell(g, this.heldX, this.heldY, this.heldPieceSlot, bg);
                }
            }
        }
    }

    private void paintCell(Graphics g, int x, int y, int n, int bg) {
        // Empty cells draw nothing, so the background shows through.
        if (n == -2)
            return;

        // a hole: striped pattern
        if (n == -1) {
            // Five nested rectangles, each inset one more pixel, alternate between the two colours
            // to mark a hole.
            for (int cy = 0; cy < 5; cy++) {
                g.setColor((cy & 1) == 0 ? 1583250 : 16515071);
                g.fillRect(x + cy, y + cy, this.cellW - (cy << 1), this.cellH - (cy << 1));
            }
            return;
        }

        // bg 1 fills the cell with the frame colour and the inner rectangle with the light colour;
        // any bg other than 0, 1 or 2 draws no background but still draws the piece.
        if (bg != 0 && bg != 2) {
            if (bg == 1) {
                g.setColor(1583250);
                g.fillRect(x, y, this.cellW, this.cellH);
                g.setColor(16515071);
                g.fillRect(x + this.cellXTL, y + this.cellYTL,
                        this.cellW - this.cellXTL - this.cellXBR,
                        this.cellH - this.cellYTL - this.cellYBR);
            }
        } else {
            int bkgdClr;
            if (bg == 0) {
                bkgdClr = 16515071;
            } else {
                bkgdClr = 16777118;
            }

            // bg 0 and bg 2 fill the cell with the background, draw the frame colour one pixel
            // wider than the inner rectangle, then refill the inner rectangle, leaving a 1-pixel
            // outline.
            g.setColor(bkgdClr);
            g.fillRect(x, y, this.cellW, this.cellH);
            g.setColor(1583250);
            g.fillRect(x + this.cellXTL - 1, y + this.cellYTL - 1,
                    this.cellW - this.cellXTL - this.cellXBR + 2,
                    this.cellH - this.cellYTL - this.cellYBR + 2);
            g.setColor(bkgdClr);
            g.fillRect(x + this.cellXTL, y + this.cellYTL,
                    this.cellW - this.cellXTL - this.cellXBR,
                    this.cellH - this.cellYTL - this.cellYBR);
        }

        // n must be a valid piece index here, since the tables below are sized to the piece count.
        Assets.drawSprite(g, this.pieceImages[n],
                x + this.pieceOffsetX[n],
                y + this.pieceOffsetY[n]);
    }

    public final void unbindKeys() {
        // The widgets stay: the next step's bindKeys reuses them (the board sprite only changes
        // its frame).
        // Resets the static value so the next board starts at 99.
        bonus = 99;

        // Stops the direction and select events that bindKeys started listening to.
        this.stopListening(0);
        this.stopListening(17);
    }
}
