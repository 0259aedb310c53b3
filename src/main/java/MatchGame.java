/*
 * A 5×6 board on which the player and a computer opponent take turns claiming empty cells, scoring
 * when a claimed cell completes a line of three with two of their own. Key events move the cursor
 * and claim a cell, and `computeViewport` advances a frame-driven state machine (`action` and
 * `phase`) that animates each placement, blinks matches, walks the opponent cursor to its target
 * and ends the game. `aiTurn` switches turns: after the player's placement it picks the opponent's
 * cell, and after the opponent's it returns control and clears a full board. `busy` blocks input
 * while an action runs, and ten matches for either side end play.
 */
import javax.microedition.lcdui.Graphics;

public final class MatchGame extends ViewComponent {
	private Rect gridRect;
	// [row][col][0]: 0 empty, 1 first player, 2 second player, 3 matched; [row][col][1]: icon frame
	private int[][][] cells;
	private int cellWidth, cellHeight, gapX, gapY, iconOffsetX, iconOffsetY, halfGapX, halfGapY, cursorOffsetX, cursorOffsetY;
	/**
	 * Top-left pixel of every cell, filled once in `initialize` and read by `onPaint`.
	 */
	private int[][][] cellOrigins;
	private int cursorRow, cursorCol;
	private boolean busy;
	/**
	 * `action` is 0 for a placement, 1 for showing a match, 2 for the opponent cursor moving and 3
	 * for the won state, or -1 when idle. `phase` counts steps within it.
	 */
	private int phase, frameCounter, action;
	/**
	 * 0 is the player and 1 the opponent; it indexes `cursors` and `turnScores`.
	 */
	private int turn;
	private boolean flipRequested;
	/**
	 * `checkMatch` leaves the two partner cells of a found line in `candidate*` and `match*` for
	 * marking and blinking. `target*` is the cell the opponent will claim.
	 */
	private int candidateRow, matchRow, candidateCol, matchCol, targetRow, targetCol;
	/**
	 * Scratch list of empty cells; 30 entries hold every cell of the board.
	 */
	private int[][] emptyCells;
	private int[] turnScores;
	private boolean endTurnPending;
	private AnimatedSprite[] cursors;
	private int blinkTimer;

	public MatchGame() {
		flipRequested = false;
		cells = new int[5][6][2];
		cellOrigins = new int[5][6][2];
		candidateRow = matchRow = candidateCol = matchCol = targetRow = targetCol = 0;
		emptyCells = new int[30][2];
		turnScores = new int[2];
	}

	/**
	 * The layout must be computed before `resetBoard`, because cell positions and sizes are used
	 * by `onPaint` as soon as the widget is registered.
	 */
	public final void initialize() {
		int[] boundsData = Assets.slotEntry(90, 0, 1);
		gridRect = new Rect(boundsData[1], boundsData[2], boundsData[3], boundsData[4]);
		cellWidth = Assets.widthOf(143, Assets.variantOf(458895));
		cellHeight = Assets.heightOf(143, Assets.variantOf(458895));
		// The remaining width is shared between the 5 gaps of the 6 columns, so the cells reach
		// both edges of gridRect.
		gapX = (gridRect.width - cellWidth * 6) / 5;
		gapY = (gridRect.height - cellHeight * 5) / 4;
		// Subtraction binds tighter than `>>`, so this is half the size difference, which centres
		// the icon. A 30-pixel cell and a 20-pixel icon give 5.
		iconOffsetX = cellWidth - Assets.widthOf(143, Assets.variantOf(262287)) >> 1;
		iconOffsetY = cellHeight - Assets.heightOf(143, Assets.variantOf(262287)) >> 1;
		halfGapX = gapX >> 1;
		halfGapY = gapY >> 1;
		cursorOffsetX = cellWidth - Assets.widthOf(143, Assets.variantOf(196751)) >> 1;
		cursorOffsetY = cellHeight - Assets.heightOf(143, Assets.variantOf(196751)) >> 1;
		
		for (int r = 0; r < 5; r++) {
			for (int c = 0; c < 6; c++) {
				// With 30-pixel cells and 4-pixel gaps, column 2 starts at `gridRect.x` + 2×34 =
				// `gridRect.x` + 68.
				cellOrigins[r][c][0] = gridRect.x + c * (cellWidth + gapX);
				cellOrigins[r][c][1] = gridRect.y + r * (cellHeight + gapY);
			}
		}
		
		cursorRow = cursorCol = 0;
		resetBoard();
		resetAction();
		SpriteSlots.add((byte) 88, 0, 0);
		
		int slotId = SpriteSlots.add((byte) 90);
		bounds = Display.getWidget(slotId, 0).bounds;
		disposeWithSlot = false;
		Display.addWidget(slotId, this, true);
		turn = 0;
		endTurnPending = false;
		
		slotId = SpriteSlots.findSlot((byte) 12);
		cursors = new AnimatedSprite[2];
		cursors[0] = Display.findSprite(slotId, 327823);
		cursors[1] = Display.findSprite(slotId, 393359);
	}
	
	/**
	 * Empties every cell and restores its blank icon frame. Soft key 21 is offered only when it is
	 * the player's turn.
	 */
	private void resetBoard() {
		for (int r = 0; r < 5; r++) {
			for (int c = 0; c < 6; c++) {
				cells[r][c][0] = 0;
				cells[r][c][1] = 262287;
			}
		}
		
		Display.setSoftKeys((turn == 0) ? 21 : -1, 12);
	}

	private void resetAction() {
		busy = false;
		phase = 0;
		action = -1;
		frameCounter = 0;
	}

	/**
	 * Clears the counters before marking busy, so every action starts at phase 0, and removes the
	 * left soft key while it runs.
	 */
	private void beginAction(int kind) {
		resetAction();
		busy = true;
		action = kind;
		Display.setSoftKeys(-1, 12);
	}

	public final void bindKeys(int level) {
		Display.setSoftKeys(21, 12);
		flipRequested = false;
		listen(0);
		listen(17);
		listen(16);
		// The repeating timer delivers event 39 with argument 100, which `handleKey` uses to blink
		// the current cursor.
		blinkTimer = TimerSlots.scheduleWithArg(250, 39, 100, true);
		TimerSlots.start(blinkTimer);
	}
	
	protected final void handleKey(int eventCode, int key) {
		if (eventCode == 16 && key == 89) halt();
		// Blinking continues while idle or while the opponent cursor travels, but not during
		// placements or match display.
		if (eventCode == 39 && key == 100 && (!busy || (busy && action == 2))) cursors[turn].setVisible(!cursors[turn].visible);
		
		// Any other input is ignored until the running action finishes.
		if (busy) return;
		
		if (eventCode == 0) {
			switch (key) {
			case -4:
				cursorCol = (cursorCol + 1) % 6;
				break;
			case -3:
				// Adding 6 before the modulo keeps the result non-negative, so moving left from
				// column 0 wraps to 5.
				cursorCol = (cursorCol + 6 - 1) % 6;
				break;
			case -2:
				cursorRow = (cursorRow + 1) % 5;
				break;
			case -1:
				cursorRow = (cursorRow + 5 - 1) % 5;
				break;
			}
			
			// The claim soft key is shown only over an empty cell.
			Display.setSoftKeys((cells[cursorRow][cursorCol][0] == 0) ? 21 : -1, 12);
		} else if (eventCode == 17) {
			// Only empty cells can be claimed; the claim starts placement action 0 for the player.
			if (cells[cursorRow][cursorCol][0] == 0) {
				cells[cursorRow][cursorCol][0] = 1;
				beginAction(0);
			}
		}
	}

	public final void start() {
		flipRequested = true;
	}
	
	// looks for a line of three through the cursor cell, using the given player's neighbours
	private boolean checkMatch(int player) {
		candidateRow = matchRow = matchRow = matchCol = -1;
		final int cellType = (player == 0) ? 1 : 2;
		boolean matched = false;
		
		// For each of the eight directions that has a same-owner neighbour, the cell two steps out
		// is tried first (cursor at an end of the line), then the opposite neighbour (cursor in
		// the middle). For example, with the cursor at (2,2) and (2,3) owned, it tests (2,4) and
		// then (2,1). It returns on the first hit.
		for (int dr = -1; dr <= 1; dr++) {
			for (int dc = -1; dc <= 1; dc++) {
				if (dr == 0 && dc == 0) continue;
				
				candidateRow = cursorRow + dr;
				candidateCol = cursorCol + dc;
				
				if (candidateRow >= 0 && candidateRow < 5 && candidateCol >= 0 && candidateCol < 6 && cells[candidateRow][candidateCol][0] == cellType) {
					matchRow = cursorRow + (dr << 1);
					matchCol = cursorCol + (dc << 1);
					
					if (matchRow >= 0 && matchRow < 5 && matchCol >= 0 && matchCol < 6 && cells[matchRow][matchCol][0] == cellType) {
						matched = true;
					} else {
						matchRow = cursorRow - dr;
						matchCol = cursorCol - dc;
						
						if (matchRow >= 0 && matchRow < 5 && matchCol >= 0 && matchCol < 6 && cells[matchRow][matchCol][0] == cellType) {
							matched = true;
						}
					}
					
					if (matched) return matched;
				}
			}
		}
		
		return matched;
	}
	
	private void aiTurn() {
		if (endTurnPending) {
			stop();
			endTurnPending = false;
			flipRequested = false;
		}
		
		// A pending `start()` forces turn 1, so the branch below hands control to the player; if
		// it was the player's turn, `stop()` is deferred to the next call.
		if (flipRequested) {
			if (turn == 0) endTurnPending = true;
			turn = 1;
		}
		
		if (turn == 1) {
			turn = 0;
			resetAction();
			boolean hasEmptyCell = false;
			
			for (int r = 0; r < 5; r++) {
				for (int c = 0; c < 6; c++) {
					if (cells[r][c][0] == 0) hasEmptyCell = true;
				}
			}
			
			// The board is cleared only when no empty cell remains after the opponent's move.
			if (!hasEmptyCell) resetBoard();
		} else {
			turn = 1;
			int selRow = cursorRow;
			int selCol = cursorCol;
			int emptyCount = 0;
			
			for (int r = 0; r < 5; r++) {
				for (int c = 0; c < 6; c++) {
					if (cells[r][c][0] == 0) {
						emptyCells[emptyCount][0] = r;
						emptyCells[emptyCount][1] = c;
						emptyCount++;
					}
				}
			}
			
			int[] randomCell = (emptyCount > 0) ? emptyCells[Clock.nextInt(emptyCount)] : new int[]{-1, -1};
			targetRow = randomCell[0];
			targetCol = randomCell[1];
			// With a 40% chance, the random cell is replaced by the first empty cell, in row
			// order, that completes a line for either side. `checkMatch(0)` finds player lines to
			// block and `checkMatch(1)` finds the opponent's own.
			boolean useMatch = Clock.nextInt(100) < 40;
			
			if (useMatch && targetCol != -1) {
				outer:
				for (int r = 0; r < 5; r++) {
					// `checkMatch` reads the cursor position, so the cursor is moved during the
					// scan and restored afterwards.
					cursorRow = r;
					
					for (int c = 0; c < 6; c++) {
						cursorCol = c;
						
						if (cells[r][c][0] == 0 && (checkMatch(0) || checkMatch(1))) {
							targetRow = r;
							targetCol = c;
							break outer;
						}
					}
				}
			}
			
			cursorRow = selRow;
			cursorCol = selCol;
			if (targetCol != -1) beginAction(2);
			else {
				// With no empty cell, the board is cleared and the recursive call, which now sees
				// turn 1, returns the turn to the player.
				resetBoard();
				aiTurn();
			}
		}
	}

	protected final Rect computeViewport() {
		if (busy) {
			frameCounter++;
			// SpriteSlots advance every 2 ticks. phase counts the steps within the current action.
			if (frameCounter >= 2) {
				// Each action body runs once per two-tick step; a `return` inside it skips the
				// phase increment, so a newly begun action keeps phase 0.
				switch (action) {
				case 0:
					cursors[turn].setVisible(true);
					switch (phase) {
					case 1:
						// Phase 1 shows an intermediate icon for the owner, and phase 2 sets the
						// final icon and then checks for a match.
						cells[cursorRow][cursorCol][1] = turn == 0 ? 655503 : 721039;
						break;
					case 2:
						cells[cursorRow][cursorCol][1] = turn == 0 ? 524431 : 589967;
						resetAction();
						
						// On a match, all three cells become matched (3) and action 1 shows them;
						// otherwise the turn passes through `aiTurn`.
						if (checkMatch(turn)) {
							cells[cursorRow][cursorCol][0] = 3;
							cells[candidateRow][candidateCol][0] = 3;
							cells[matchRow][matchCol][0] = 3;
							beginAction(1);
							return bounds;
						}
						
						aiTurn();
					}
					break;
				case 1:
					// Phases 0–2 only blink the line in `onPaint`; scoring happens at phase 3.
					if (phase == 3) {
						turnScores[turn]++;
						// The primary display gets the opponent's count and the secondary one gets
						// the player's.
						applyPrimary(turnScores[1]);
						applySecondary(turnScores[0]);
						// The player earns 100 per match and 1000 more on reaching 10; the
						// opponent reaching 10 halts the game.
						if (turn == 0) addScore(100);
						
						if (turnScores[turn] >= 10) {
							if (turn == 0) {
								addScore(1000);
								beginAction(3);
								break;
							}
							halt();
						} else {
							resetAction();
							aiTurn();
						}
					}
					break;
				case 2:
					// The opponent cursor moves one cell per step, first along the row and then
					// along the column. On arrival it claims the cell as owner 2 and runs the same
					// placement animation.
					if (cursorCol != targetCol) {
						cursorCol += (cursorCol > targetCol) ? -1 : 1;
					} else if (cursorRow != targetRow) {
						cursorRow += (cursorRow > targetRow) ? -1 : 1;
					} else {
						beginAction(0);
						cells[targetRow][targetCol][0] = 2;
						return bounds;
					}
					break;
				case 3:
					// Action 3 repeats on every step; the `containsId` check adds slot 89 only
					// once.
					Settings.matchPlayable = false;
					cursors[turn].setVisible(true);
					if (!SpriteSlots.containsId(89)) SpriteSlots.add((byte) 89);
					break;
				}
				
				phase++;
				frameCounter = 0;
			}
		}
		return bounds;
	}

	public final void onPaint(Graphics g) {
		for (int r = 0; r < 5; r++) {
			for (int c = 0; c < 6; c++) {
				// matched cells are highlighted, blinking while the match is being shown
				if (cells[r][c][0] == 3 && (action != 1 || phase % 2 != 1 || ((r != candidateRow || c != candidateCol) && (r != matchRow || c != matchCol) && (r != cursorRow || c != cursorCol)))) {
					g.setColor(13982249);
					// The highlight extends half a gap on each side, so adjacent matched cells
					// form one continuous block.
					g.fillRect(cellOrigins[r][c][0] - halfGapX, cellOrigins[r][c][1] - halfGapY, cellWidth + gapX, cellHeight + gapY);
				}
				
				Assets.drawSprite(g, 458895, cellOrigins[r][c][0], cellOrigins[r][c][1]);
				Assets.drawSprite(g, cells[r][c][1], cellOrigins[r][c][0] + iconOffsetX, cellOrigins[r][c][1] + iconOffsetY);
			}
		}
		
		// The cursor is drawn after all cells so it stays above the icons.
		Assets.drawSprite(g, 196751, cellOrigins[cursorRow][cursorCol][0] + cursorOffsetX, cellOrigins[cursorRow][cursorCol][1] + cursorOffsetY);
	}

	/**
	 * Mirrors `bindKeys`: stops the same three events and cancels the blink timer.
	 */
	public final void unbindKeys() {
		stopListening(0);
		stopListening(17);
		stopListening(16);
		TimerSlots.cancel(blinkTimer);
	}
}
