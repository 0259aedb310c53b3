import javax.microedition.lcdui.Graphics;

/**
 * Drives three tracks fired in rounds by a repeating tick, a selected track whose sprite follows a
 * mode, two alternating note sprites and a 0..100 progress column.
 */
public final class RhythmScreen extends ViewComponent {
	// Sprites for the three tracks. A track is either active or lit up
	// after it has been fired.
	private AnimatedSprite[] tracks;
	private boolean[] trackActive;
	private int currentTrack;

	// ---- The beat state machine ----
	// Each tick fires the current track and steps to the next one until
	// maxBeats is reached; then a new round of beats is set up.
	private int beatsHit = -1;
	/**
	 * Timer handle of the pending tick; -1 means no tick has been scheduled, which makes advance
	 * start a fresh round instead of firing a track.
	 */
	private int tickHandle = -1;
	private int maxBeats = 2;
	private boolean bonusBeat = false;

	/**
	 * Per track, the offset from its sprite's frame 96 to the center bar; filled in initialize and
	 * used when the track sprite is loaded.
	 */
	private int[][] trackOffsets;
	private byte[] trackKeys;
	private byte lastKey = -1;

	// Modes the sprite at trackOffsets/trackKeys[selectedTrack] can be in.
	private int currentMode = -1;
	private int MODE_TWIST = 0, MODE_HOLD = 1, MODE_COUNTER = 2;

	// Delay before the note sprite switches, per difficulty level.
	private static int[] levelDelays = new int[]{4000, 3500, 3000};

	// Index of the note sprite currently shown; -1 means none yet.
	private int activeNote = -1;
	private int noteTimer = -1;
	private int judgeTimer = -1;

	// Two alternating images drawn at the top of the progress column.
	private int bgIndex;
	private int[] bgImageIds = new int[]{
			65641,
			131177
	};
	private int barWidth;
	private int targetY;
	private int startY;

	// 0..100, driven by the judging timer. At 0 an effect is played; at 100
	// the screen finishes.
	private int progress;

	// Note sprites, their start steps and their offsets to the anchor bar.
	private byte[] noteKeys;
	private short[] noteSteps;
	private int[][] anchorOffsets;

	public final void initialize() {
		Display.setSoftKeys(-1, 12);

		// Take the screen bounds from the first widget of the screen data.
		int screenData = SpriteSlots.add((byte) 44);
		Widget titleBar = Display.getShape(screenData, 0);
		bounds = titleBar.bounds;
		bounds.setBottom(Display.getScreenHeight() - 12);
		beatsHit = -1;

		tracks = new AnimatedSprite[3];
		trackActive = new boolean[3];
		for (int i = 0; i < 3; i++) {
			AnimatedSprite sprite = Display.findSprite(screenData, 131178, i);
			tracks[i] = sprite;
			trackActive[i] = false;
		}

		Widget anchorBar = Display.findSprite(screenData, 65633);
		noteKeys = new byte[]{49, 50};
		noteSteps = new short[]{3, 0};
		anchorOffsets = new int[2][];
		activeNote = -1;
		for (int i = 0; i < 2; i++) {
			anchorOffsets[i] = new int[2];
			int frames = Assets.entryCount(noteKeys[i], 0);
			for (int j = 0; j < frames; j++) {
				int[] frameData = Assets.slotEntry(noteKeys[i], 0, j);
				Widget frame = Assets.buildWidget(frameData);
				if (frame.type == 3) {
					AnimatedSprite anchorSprite = (AnimatedSprite) frame;
					if (anchorSprite.getFrameId() == 65633) {
						// Offset that places the note sprite so its frame 65633 lands on the
						// anchor bar.
						anchorOffsets[i][0] = anchorBar.bounds.x - anchorSprite.bounds.x;
						anchorOffsets[i][1] = anchorBar.bounds.y - anchorSprite.bounds.y;
						frame.dispose();
						break;
					}
				}
			}
		}

		Widget centerBar = Display.findSprite(screenData, 96);
		Display.detach(centerBar);
		trackOffsets = new int[3][];
		trackKeys = new byte[]{46, 45, 47};
		lastKey = -1;
		currentMode = -1;
		selectedTrack = -1;
		int holdBarY = -1;
		// For track 2 the scan keeps going until it has both its frame 96 offset and the 65631
		// hold bar y; the other tracks stop at frame 96.
		for (int i = 0; i < 3; i++) {
			int frames = Assets.entryCount(trackKeys[i], 0);
			for (int j = 0; j < frames; j++) {
				int[] frameData = Assets.slotEntry(trackKeys[i], 0, j);
				Widget frame = Assets.buildWidget(frameData);
				if (frame.type == 3) {
					AnimatedSprite sprite = (AnimatedSprite) frame;
					if (sprite.getFrameId() == 96) {
						trackOffsets[i] = new int[2];
						trackOffsets[i][0] = centerBar.bounds.x - sprite.bounds.x;
						trackOffsets[i][1] = centerBar.bounds.y - sprite.bounds.y;
						// The last track also needs the hold bar position.
						if (i != 2 || holdBarY >= 0) {
							frame.dispose();
							break;
						}
					} else if (sprite.getFrameId() == 65631 && i == 2) {
						holdBarY = sprite.bounds.y;
						if (trackOffsets[i] != null) {
							frame.dispose();
							break;
						}
					}
				}
				// Reached only when the frame did not end the scan with a break.
				frame.dispose();
			}
		}

		// Initially select track 2 and start it off in twist mode.
		selectedTrack = 2;
		applyMode(MODE_TWIST);

		// The progress slider starts fully clipped.
		sliderSprite = Display.findSprite(screenData, 262248);
		Rect initialClip = new Rect(sliderSprite.bounds);
		initialClip.height = 0;
		sliderSprite.setClip(initialClip, true);

		// One highlight button per track.
		marker = Display.findSprite(screenData, 196712);
		for (int i = 0; i < 3; i++) {
			StyledShape button = Display.getShape(screenData, i + 6);
			buttons[i] = button;
			buttons[i].setColor(0xFF00FF);
			buttons[i].setStyle((byte) 7);
		}

		// Attach the screen and measure the progress column.
		int barsData = SpriteSlots.add((byte) 48);
		layer = 0;
		Display.addWidget(barsData, this);
		startY = bounds.height;
		// Column top in screen-relative y: track 2 offset plus the hold bar y, minus this screen's
		// top.
		targetY = trackOffsets[2][1] + holdBarY - bounds.y;
		barWidth = Assets.widthOf(bgImageIds[0]);
		progress = 25;

		scoreMultiplier = 1;
		comboCount = 0;
	}

	private int scoreMultiplier;
	private int comboCount;
	private int flashTimer = -1;
	private int flashPhase;

	/**
	 * Does nothing if the track is already lit, so firing all three twice is harmless.
	 */
	private void fireTrack(int track) {
		if (trackActive[track]) {
			return;
		}
		AnimatedSprite sprite = tracks[track];
		sprite.setFrameByIndex(196714, false);
		trackActive[track] = true;

		// Colors the selected track's button, not the fired one.
		buttons[selectedTrack].setColors(0x9AC351, 0xFF00FF);

		// Firing the selected track switches it from counter to hold mode.
		if (track == selectedTrack && currentMode == MODE_COUNTER) {
			applyMode(MODE_HOLD);
		}
	}

	private void advance() {
		// Ticks are ignored unless the view runs; no new tick is scheduled then.
		if (!active) {
			return;
		}

		boolean showNote = false;
		int delay = 0;
		if (tickHandle < 0) {
			// No tick has run yet: start a new round right away.
			showNote = true;
		} else {
			// Fire the current track, then step to the next one.
			fireTrack(currentTrack);
			beatsHit++;
			// Only while the round has beats left does the next track get reset to its unlit
			// frame.
			if (beatsHit < maxBeats) {
				currentTrack = (currentTrack + 1) % 3;
				int nextTrack = currentTrack;
				if (trackActive[nextTrack]) {
					AnimatedSprite sprite = tracks[nextTrack];
					sprite.setFrameByIndex(131178, false);
					trackActive[nextTrack] = false;
					buttons[selectedTrack].setColor(0xFF00FF);
					if (nextTrack == selectedTrack && currentMode == MODE_HOLD) {
						applyMode(MODE_COUNTER);
					}
				}
			}

			// Decide whether this round of beats is over.
			if (beatsHit == maxBeats || (beatsHit == maxBeats - 1 && !bonusBeat)) {
				beatsHit = -1;
				showNote = true;
			}
		}

		if (showNote) {
			// New round: pick how many beats it has (2, or 3 with the bonus
			// flag) and whether the bonus beat is used.
			maxBeats = 2;
			bonusBeat = false;
			if (Clock.nextBoolean()) {
				maxBeats = 3;
			}
			// Higher difficulty raises the threshold, so the bonus beat gets rarer: at level 0,
			// random(10) must exceed 7.
			int threshold = 7 + level;
			if (Clock.nextInt(10) > threshold) {
				bonusBeat = true;
			}

			// The pause before the round depends on the difficulty.
			switch (level) {
				case 0:
					delay = 1500;
					break;
				case 1:
					delay = 1250;
					break;
				case 2:
					delay = 1000;
					break;
			}

			// Marks the next track 500 ms before the next tick.
			int handle = TimerSlots.scheduleWithArg(delay - 500, 39, 4, false);
			TimerSlots.start(handle);
		} else {
			// Within a round: mark the next track if another beat follows.
			delay = 500;
			int next = (currentTrack + 1) % 3;
			if ((bonusBeat && beatsHit < maxBeats - 1) || (!bonusBeat && beatsHit < maxBeats)) {
				hintTrack = next;
			} else {
				hintTrack = -1;
			}
		}

		// Only one tick is kept pending; the old one is cancelled before rescheduling.
		if (tickHandle >= 0) {
			TimerSlots.cancel(tickHandle);
		}
		tickHandle = TimerSlots.scheduleWithArg(delay, 39, 0, false);
		TimerSlots.start(tickHandle);
	}

	private void applyMode(int mode) {
		// Dropping into counter mode resets the combo and multiplier.
		if (mode == MODE_COUNTER) {
			comboCount = 0;
			scoreMultiplier = 1;
		}

		if (selectedTrack < 0) {
			selectedTrack = 2;
		}

		// Load the sprite for the selected track, reusing the slot of the
		// last loaded one.
		int slot;
		// Only one track sprite is loaded at a time: a new key replaces the slot of the previous
		// one.
		if (!SpriteSlots.containsId(trackKeys[selectedTrack])) {
			if (lastKey >= 0) {
				slot = SpriteSlots.replaceWith(lastKey, trackKeys[selectedTrack]);
			} else {
				slot = SpriteSlots.add(trackKeys[selectedTrack]);
			}
			lastKey = trackKeys[selectedTrack];
			// A zero offset is skipped, leaving the sprite where it loaded.
			if (trackOffsets[selectedTrack][0] != 0 || trackOffsets[selectedTrack][1] != 0) {
				SpriteSlots.setPosition(trackKeys[selectedTrack],
						trackOffsets[selectedTrack][0],
						trackOffsets[selectedTrack][1], false);
			}
		} else {
			slot = SpriteSlots.findSlot(trackKeys[selectedTrack]);
		}

		// trackLoopEnd is -1 unless a branch below sets it: 4 in hold mode, 2 when counter mode is
		// entered from twist.
		GameConfig.trackLoopEnd = -1;
		if (mode == MODE_TWIST) {
			// Mode 0 -- step 0, suspended.
			SpriteSlots.setStep(slot, 0);
			SpriteSlots.setSuspended(slot, true);
		} else if (mode == MODE_HOLD) {
			// Mode 1 -- resumes or jumps to step 2.
			if (currentMode == MODE_TWIST) {
				SpriteSlots.setSuspended(slot, false);
			} else {
				SpriteSlots.setStep(slot, 2);
			}
			SpriteSlots.resetSteps[slot] = 2;
			GameConfig.trackLoopEnd = 4;
		} else if (mode == MODE_COUNTER) {
			// Mode 2 -- resumes or jumps to step 4.
			if (currentMode == MODE_TWIST) {
				SpriteSlots.setSuspended(slot, false);
				GameConfig.trackLoopEnd = 2;
			} else {
				SpriteSlots.setStep(slot, 4);
			}
			SpriteSlots.resetSteps[slot] = 4;
		}
		currentMode = mode;
	}

	private void selectTrack(int track) {
		if (selectedTrack == track) {
			return;
		}

		int old = selectedTrack;
		// Clears the highlight of the track being left.
		buttons[old].setColor(0xFF00FF);
		selectedTrack = track;

		// Figure out which pose the newly-highlighted track should display.
		if (trackActive[track] && currentMode == MODE_COUNTER) {
			currentMode = MODE_HOLD;
		} else if (!trackActive[track] && currentMode == MODE_HOLD) {
			currentMode = MODE_COUNTER;
		}
		applyMode(currentMode);
	}

	private void selectNote(int note) {
		// Note 0 is not reloaded while active is set; either way the note timer restarts.
		if (activeNote != note && (note != 0 || !active)) {
			// Note changed -- load its sprite, reusing the previous slot if any.
			int slot = -1;
			byte prev = -1;
			if (activeNote >= 0) {
				prev = noteKeys[activeNote];
			}
			// The first note sprite is inserted right after the sprite of key 48; later ones take
			// its slot.
			if (activeNote < 0) {
				int order = SpriteSlots.orderPosition((byte) 48);
				slot = SpriteSlots.addAt(noteKeys[note], 0, -10, order + 1);
			} else {
				slot = SpriteSlots.replaceWith(prev, noteKeys[note], noteSteps[note]);
			}
			SpriteSlots.setPosition(noteKeys[note], anchorOffsets[note][0], anchorOffsets[note][1], false);
			SpriteSlots.resetSteps[slot] = noteSteps[note];
			activeNote = note;

			if (noteTimer >= 0) {
				TimerSlots.cancel(noteTimer);
			}
			// The delay comes from levelDelays, so level must be 0..2.
			noteTimer = TimerSlots.scheduleWithArg(levelDelays[level], 39, 1, false);
			TimerSlots.start(noteTimer);
		} else {
			if (noteTimer >= 0) {
				TimerSlots.cancel(noteTimer);
			}
			noteTimer = TimerSlots.scheduleWithArg(levelDelays[level], 39, 1, false);
			TimerSlots.start(noteTimer);
		}
	}

	private void startJudgeTimer() {
		// Restarts the 500 ms judging timer.
		if (judgeTimer >= 0) {
			TimerSlots.cancel(judgeTimer);
		}
		judgeTimer = TimerSlots.scheduleWithArg(500, 39, 2, false);
		TimerSlots.start(judgeTimer);
	}

	public final void bindKeys(int level) {
		// Every step starts its column at a quarter (a won step left it at 100).
		progress = 25;
		for (int i = 0; i < 3; i++) {
			fireTrack(i);
		}
		advance();

		// All tracks were just fired, so this picks hold mode.
		applyMode(trackActive[selectedTrack] ? MODE_HOLD : MODE_COUNTER);
		selectNote(0);
		startJudgeTimer();

		if (flashTimer >= 0) {
			TimerSlots.cancel(flashTimer);
		}
		flashTimer = TimerSlots.scheduleWithArg(100, 39, 3, true);
		TimerSlots.start(flashTimer);

		listen(0);
		listen(17);
		listen(42);
	}

	public final void onPaint(Graphics g) {
		// The progress column grows upward from startY; its top is an image
		// followed by diagonal hatching.
		int scrollAmount = progress * (startY - targetY) / 100;
		scrollAmount &= -2;
		int imgY = bounds.y + startY - scrollAmount;
		Assets.drawSprite(g, bgImageIds[bgIndex], bounds.x, imgY);

		g.setColor(0x9EB6FF);
		int xEnd = bounds.getRight();
		int yBottom = bounds.y + startY;
		int yTop = yBottom - (scrollAmount - barWidth);
		// The start x is made even so the 2 px hatch steps keep a fixed phase.
		for (int x = bounds.x - (scrollAmount - barWidth) + ((scrollAmount - barWidth) & 1); x < xEnd; x += 2) {
			g.drawLine(x, yTop, x + scrollAmount - barWidth, yBottom);
		}
	}

	protected final void handleKey(int type, int value) {
		// Navigation: left/right moves between tracks.
		if (type == 0) {
			if (value == -3) {
				if (selectedTrack != 0) {
					selectTrack(selectedTrack - 1);
					return;
				}
			} else if (value == -4 && selectedTrack != 2) {
				selectTrack(selectedTrack + 1);
				return;
			} else if (value == -5) {
				// The fire key is the hit (42), which nothing else posts.
				handleKey(42, 0);
			}
		} else if (type == 17) {
			addScore(1000);
			finish();
		} else if (type == 42) {
			// Grows the combo and its multiplier; scores only in hold mode.
			comboCount++;
			// Multiplier becomes 2 at 5 and 4 at 10 hits; counter mode resets it to 1.
			if (comboCount == 5) {
				scoreMultiplier = 2;
			} else if (comboCount == 10) {
				scoreMultiplier = 4;
			}
			if (currentMode == MODE_HOLD) {
				addScore(10 * scoreMultiplier);
			}
		} else if (type == 39) {
			if (value == 0) {
				advance();
			} else if (value == 1) {
				// Alternate between the two note sprites.
				if (activeNote == 0) {
					selectNote(1);
				} else {
					selectNote(0);
				}
			} else if (value == 2) {
				// Judging timer: adjust progress from mode and note.
				TimerSlots.cancel(judgeTimer);
				judgeTimer = -1;
				int oldProgress = progress;
				if (currentMode == MODE_HOLD) {
					// Hold mode loses 3 only with note 1; counter mode gains 3 with note 1 or 6
					// with note 0.
					if (activeNote == 1 && oldProgress > 0) {
						progress -= 3;
					}
				} else if (currentMode == MODE_COUNTER) {
					if (activeNote == 1) {
						progress += 3;
					} else if (activeNote == 0) {
						progress += 6;
					}
				}
				if (progress >= 100) {
					progress = 100;
					finish();
				} else if (progress <= 0) {
					progress = 0;
					Display.setSoftKeys(19, 12);
				} else if (oldProgress == 0) {
					Display.setSoftKeys(-1, 12);
				}
				bgIndex = (bgIndex + 1) % bgImageIds.length;
				Rect clipRect = new Rect(sliderSprite.bounds);
				// The slider is clipped to show only its bottom progress percent; the marker sits
				// just above it.
				clipRect.height = clipRect.height * progress / 100;
				clipRect.y = sliderSprite.bounds.getBottom() - clipRect.height;
				sliderSprite.setClip(clipRect, false);
				marker.moveTo(marker.bounds.x, clipRect.y - marker.bounds.height);
				marker.setFrameByIndex(bgIndex % 2 == 0 ? 131176 : 196712, false);
				refresh();
				startJudgeTimer();
			} else if (value == 3) {
				for (int i = 0; i < 3; i++) {
					// Only the selected lit track flashes, red when it is the hinted track and the
					// screen is not active.
					if (trackActive[i] && selectedTrack == i) {
						if (!active) {
							if (hintTrack == i) {
								buttons[i].setColors(0xDB2830, flashPhase == 1 ? 0xE35149 : 0xFF00FF);
							} else {
								buttons[i].setColors(0x9AC351, flashPhase == 1 ? 0xAACB69 : 0xFF00FF);
							}
						} else {
							buttons[i].setColors(0x9AC351, flashPhase == 1 ? 0xAACB69 : 0xFF00FF);
						}
					} else {
						buttons[i].setColor(0xFF00FF);
					}
				}
				flashPhase = 1 - flashPhase;
				refresh();
			} else if (value == 4) {
				hintTrack = (currentTrack + 1) % 3;
			}
		}
	}

	public final void start() {
		super.start();
		// Drops any pending tick so the next advance starts a fresh round.
		if (tickHandle != -1) {
			TimerSlots.cancel(tickHandle);
			tickHandle = -1;
		}
		for (int i = 0; i < 3; i++) {
			fireTrack(i);
		}
		EventBus.post(43, Settings.secondsLeft - 5);
		advance();
	}

	public final void stop() {
		super.stop();
		advance();
	}

	public final void finish() {
		super.halt();
		addScore(Settings.secondsLeft * 10);
	}

	protected final Rect computeViewport() {
		return null;
	}

	private int hintTrack = -1;         // highlighted by the button flasher
	private StyledShape[] buttons = new StyledShape[3];
	private AnimatedSprite sliderSprite;
	private AnimatedSprite marker;
	private int selectedTrack = -1;

	/**
	 * The timers stop with the step; the next step's bindKeys and start schedule them again.
	 */
	public final void unbindKeys() {
		stopListening(0);
		stopListening(17);
		stopListening(42);
		if (tickHandle >= 0) {
			TimerSlots.cancel(tickHandle);
			tickHandle = -1;
		}
		if (noteTimer >= 0) {
			TimerSlots.cancel(noteTimer);
			noteTimer = -1;
		}
		if (judgeTimer >= 0) {
			TimerSlots.cancel(judgeTimer);
			judgeTimer = -1;
		}
		if (flashTimer >= 0) {
			TimerSlots.cancel(flashTimer);
			flashTimer = -1;
		}
	}
}
