/*
 * Runs the game's single frame loop and the enter, update and exit handlers of every numbered
 * screen. Each frame, run() drains the event bus, advances timers, turns soft key and pause key
 * presses into command events, and calls the current screen's update handler. It then carries out
 * any transition requested through changeScreen, calling the exit and enter handlers that
 * ScreenManager dispatches. The overlay screens (pause menu, popup and dialog) push a level of
 * layer, timer, input and soft key state with pushState and restore it with popState. Dialogs also
 * keep a stack of packed frames so a nested dialog can return to its caller. Story, SpriteSlots,
 * TimerSlots and GameConfig hold the static state these handlers share; save data is one 171-byte
 * record, read in enterLoading and rewritten by saveGame.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;

/**
 * Singleton whose run() is the body of the game thread; the constructor is private, so getInstance
 * is the only way to obtain it.
 */
public final class GameController extends ScreenManager implements Runnable {

	/**
	 * Taken from CMIDlet.canvas in the constructor and used for every render and flushGraphics
	 * call in the loop.
	 */
	private static Display canvas = null;
	private static GameController instance = null;
	/**
	 * Time at which the current frame began; the end of run() pads each frame to at least the
	 * minimum frame time measured from this value.
	 */
	private static long frameStartTime;

	// Current sub-step of the screen being processed
	private static byte subState = -1;
	public static int frameTimer = -1;   // handle of the shared 80 ms timer of event 28 (Widget.listen)

	/**
	 * Set in updateLoading once the progress has reached full and the marker item has been
	 * removed; nothing in this class sets it back to false.
	 */
	private static boolean resourcesLoaded;
	/**
	 * Set when Resources stops loading; from then on the bar shows 100 percent and the one-shot
	 * dismiss timer runs instead of the repeating tick.
	 */
	private static boolean progressFull;

	// Saved layer state, one entry per pushed level (indexed by stackDepth)
	private static int[] savedActiveMasks;
	private static int[] savedLoopMasks;
	private static int[] savedHandleMasks;
	private static boolean[] masksSaved;    // whether this level changed the mask
	private static int[] savedTimers;       // timer mask when pushed
	private static int[] savedNextFree;     // SpriteSlots.nextFree when pushed
	private static int[] savedFocus;        // SpriteSlots.focusIndex when pushed
	private static int stackDepth;          // current stack depth (0 = base)
	private static int overlayIndex = -1;   // stack depth where the overlay was pushed (-1 = none)

	// Dialog frame stack: each entry holds 3 packed int values
	// [dialog id, caller screen << 16 | return screen, type << 8 | autoClose << 7 | flags]
	private int[][] frames = new int[3][];
	/**
	 * Index of the dialog frame currently open, with -1 meaning none; enterDialog raises it and
	 * exitDialog lowers it or resets it to -1 when unwinding.
	 */
	private byte frameIndex = -1;

	public static GameController getInstance() {
		if (instance == null) {
			instance = new GameController();
		}
		return instance;
	}

	/**
	 * Requests screen 8 with transition mode 2 as the first transition; run() carries it out on
	 * its first frame that sees the transition event.
	 */
	private GameController() {
		canvas = CMIDlet.canvas;
		changeScreen((short) 8, (short) 2);
	}

	/**
	 * Loops until CMIDlet.state becomes 2, which updateMainMenu and updateExitPrompt set, then
	 * asks the MIDlet to destroy itself.
	 */
	public final void run() {

		while (CMIDlet.state != 2) {

			Thread.yield();
			frameStartTime = System.currentTimeMillis();
			// While the display is frozen the whole frame is skipped, including the sleep at the
			// end, so the loop only yields.
			if (Display.frozen)
				continue;

			// Posts queued on an earlier frame are processed before the timers advance, so they
			// are visible to this frame's handlers.
			if (EventBus.hasQueued()) {
				EventBus.processQueue();
			}

			// Timers created with TimerSlots.schedule raise their event ids here, for example
			// event 37 that ends the splash and title screens and event 27 that paces the loading
			// bar.
			TimerSlots.advance();

			// The dialogClosed flag set by exitDialog becomes event 29 for the screen underneath. The
			// flag is cleared further down after updateScreen has seen the event.
			if (GameConfig.dialogClosed) {
				EventBus.post(29);
			}
			// The pause menu sets quitRequested when the player quits an event; it becomes event
			// 40 once and the flag is dropped so it is not posted again.
			if (Story.quitRequested) {
				EventBus.post(40);
				Story.quitRequested = false;
			}

			// Breaking out of this block skips all pause handling below, which lets key 42 reach
			// an input screen unchanged.
			pauseCheck: {
				if (EventBus.isTriggered(0)) {
					// Map soft key presses to the commands of the soft key bar
					if (Display.softKeyBar != null) {
						IconBar bar = Display.softKeyBar;
						// Key codes -6, -7 and -5 are turned into the commands currently bound to
						// the left, right and center soft keys, so screen handlers only look at
						// command events such as 17 and 18.
						if (EventBus.hasEvent(0, -6) && bar.leftCommand != -1) EventBus.post(bar.leftCommand);
						if (EventBus.hasEvent(0, -7) && bar.rightCommand != -1) EventBus.post(bar.rightCommand);
						if (EventBus.hasEvent(0, -5) && bar.centerCommand != -1) EventBus.post(bar.centerCommand);
					}

					// Key 42 first posts event 23 on every screen; the pause check below then
					// looks at the same key again.
					if (EventBus.hasEvent(0, 42)) {
						EventBus.post(23);
					}

					// The six screens listed here are also among those for which canLeaveScreen
					// returns false; on them key 42 is left unconsumed for the screen's own input
					// handling.
					if (EventBus.hasEvent(0, 42)) {
						int screen = currentScreen;
						boolean isInputScreen = screen == 18
						|| screen == 23
						|| screen == 27
						|| screen == 29
						|| screen == 30
						|| screen == 31;

						if (isInputScreen) {
							break pauseCheck;
						}
						// Consuming the key stops the current screen from also reacting to it in
						// this frame.
						EventBus.consume(0, 42);
						// Only screens of pause type 0 get the pause menu from key 42; popup-type
						// screens and screens with type -1 ignore it here.
						if (pauseMenuType() == 0) {
							GameConfig.overlayRequested = true;
							GameConfig.overlayKind = 0;
						}
					}
				}

				// Event 21 opens whichever overlay fits the screen; when pauseMenuType returns -1
				// the request is still set, but the switch below matches no case, so nothing opens
				// and the flag is cleared.
				if (EventBus.isTriggered(21)) {
					EventBus.clear(21);
					GameConfig.overlayRequested = true;
					GameConfig.overlayKind = pauseMenuType();
					Display.clearInput();
				}
				// Open the pause menu (0) or the popup (1) on top of the current screen
				if (GameConfig.overlayRequested && currentScreen != 3 && currentScreen != 14 && !EventBus.isTriggered(6)) {
					GameConfig.overlayRequested = false;
					switch (GameConfig.overlayKind) {
						case 0: {
								// Progress is saved before the pause menu opens. pauseReturn
								// records the screen to return to, and the transition is told not
								// to run that screen's exit handler.
								saveGame(currentScreen);
								GameConfig.pauseReturn = currentScreen;
								// Mode 1 switches straight to the overlay screen without going
								// through a loading placeholder screen.
								changeScreen((short) 5, (short) 1);
								exitOnTransition = false;
							}
							break;
						case 1: {
								// popupReturn plays the same return-screen role for the popup.
								GameConfig.popupReturn = currentScreen;
								changeScreen((short) 6, (short) 1);
								exitOnTransition = false;
							}
							break;
					}
				}
			}

			Sound.update();

			// Screen handlers run only on frames with events or when needsRefresh is set; a screen
			// that must act without input, such as an event screen on entry, sets needsRefresh.
			if (EventBus.hasEvents() || needsRefresh) {

				// Event 6 marks a pending transition; the current screen's update is skipped on
				// that frame so it cannot act on events meant for the old screen.
				if (!EventBus.isTriggered(6)) {
					// Layer handlers are updated only when at least one layer has a bit in
					// handleMask.
					if (SpriteSlots.handleMask != 0) {
						SpriteSlots.update();
					}
					if (EventBus.hasPending()) {
						EventBus.flushPending();
					}
					// Dispatches to the update handler of currentScreen, for example
					// updateMainMenu or updatePauseMenu.
					updateScreen();
					if (GameConfig.dialogClosed) {
						if (!EventBus.isTriggered(6)) {
							Display.softKeyBar.refresh();
						}
						GameConfig.dialogClosed = false;
						EventBus.clear(29);
					}
				}

				// Carries out the transition requested by changeScreen during this or an earlier
				// frame.
				if (EventBus.isTriggered(6)) {
					// When the old screen's exit is suppressed, as for overlays, it is only
					// redrawn once, so its last image stays under the overlay.
					if (exitOnTransition) {
						exitScreen();
					} else if (Display.repaintNeeded) {
						canvas.render(null);
						canvas.flushGraphics();
					}

					EventBus.clear(6);

					// For modes other than 1, a resolved transition keeps the real destination in
					// lastScreen and makes the placeholder screen numbered by the mode current;
					// for example mode 3 towards screen 13 sets lastScreen 13 and currentScreen 3.
					// If mode 3 fails to load, the mode falls back to 1 and the destination is
					// entered directly.
					if (transitionMode != 1) {
						boolean resolved = true;
						if (transitionMode == 3) {
							resolved = Resources.load(targetScreen, (short) 3);
						}
						// Screen 7 is always treated as resolved, whatever Resources.load
						// returned.
						if (targetScreen == 7) {
							resolved = true;
						}
						if (resolved) {
							lastScreen = targetScreen;
							targetScreen = transitionMode;
							needsRefresh = true;
						} else {
							transitionMode = 1;
						}
					}
					// Placeholder screen 3 is never stored as previousScreen, so enter handlers
					// that compare previousScreen (such as enterClinic or enterTutorial) see the
					// real screen that was left.
					if (currentScreen != 3) {
						previousScreen = currentScreen;
					}

					currentScreen = targetScreen;
					Thread.yield();

					// In mode 1 the new screen's resources are unloaded and loaded again before
					// its enter handler; other modes only call unloadFor with lastScreen, which
					// now holds the real destination.
					if (enterOnTransition) {
						if (transitionMode != 1) {
							Resources.unloadFor(lastScreen);
						} else {
							Resources.unloadFor(currentScreen);
							Resources.loadFor(currentScreen);
						}
						enterScreen();
					}
				}

				// Events last a single frame; whatever a handler did not react to is dropped here.
				EventBus.clearEvents();
			}

			// paintDone is cleared before rendering; the wait loop below blocks until the display
			// sets it again after painting.
			if (Display.repaintNeeded) {
				Display.paintDone = false;
				canvas.render(null);
				canvas.flushGraphics();
			}
			// When no repaint was requested, paintDone keeps its previous value and this loop
			// normally does not wait.
			while (!Display.paintDone) {
				Thread.yield();
			}

			// With under 10000 bytes free, a collection is requested and the thread pauses 30 ms
			// to give it time.
			if (Runtime.getRuntime().freeMemory() < 10000L) {
				System.gc();
				try { Thread.sleep(30L); } catch (InterruptedException ie) { ie.printStackTrace(); }
			}

			// Minimum frame time in milliseconds
			long minFrameTime = 20L;
			try {
				Thread.sleep(minFrameTime);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			// Pads the frame to at least minFrameTime since frameStartTime; the first test ends
			// the wait if the clock reads earlier than the frame start.
			while (System.currentTimeMillis() - frameStartTime >= 0L && System.currentTimeMillis() - frameStartTime < minFrameTime) {
				Thread.yield();
			}
		}

		// Reached only after state 2 ends the loop; passes false to destroyApp.
		CMIDlet.instance.destroyApp(false);
	}

	// Sets the sub-step of the current screen and prepares its widgets
	private void setSubState(byte step) {

		// The pause menu keeps its step in GameConfig.pauseMenuStep rather than subState, so
		// opening it over a screen leaves that screen's subState untouched for when it resumes.
		if (currentScreen == 5) {
			GameConfig.pauseMenuStep = step;
			switch (step) {
				case 0: {
						// Step 0 shows the option list highlighted and hides the label; steps 1 to
						// 3 hide the list and show a single message in the label instead.
						ScrollList list = (ScrollList) Display.findWidgetOfType(SpriteSlots.findSlot((byte) 22), 7);
						list.setHighlighted(true);
						list.setVisible(true);
						Counter label = Display.getLabel(SpriteSlots.findSlot((byte) 22), 0);
						label.setVisible(false);
						Display.setSoftKeys(21, 12);
					}
					break;
				case 1:
				case 2:
				case 3: {
						ScrollList list = (ScrollList) Display.findWidgetOfType(SpriteSlots.findSlot((byte) 22), 7);
						list.setHighlighted(false);
						list.setVisible(false);
						Counter label = Display.getLabel(SpriteSlots.findSlot((byte) 22), 0);
						label.setVisible(true);
						// Step 1 shows text 2 or 3 from the current sound state; updatePauseMenu
						// reads that text id back to decide which state to switch to.
						if (step == 1) {
							label.setText(Sound.enabled == 0 ? 2 : 3);
							Display.setSoftKeys(25, 18);
						} else if (step == 2) {
							label.setText(Story.getText(Story.getTitleId(Story.currentIndex)));
							Display.setSoftKeys(17, -1);
						} else if (step == 3) {
							label.setText(51);
							Display.setSoftKeys(25, 18);
						}
					}
					break;
			}
			return;
		}

		// For every other screen the step is kept in subState; screens with no case below only
		// store it.
		subState = step;

		switch (currentScreen) {
			// The steps follow GameConfig.slotSelectMode: step 0 enables only unused slots, steps
			// 1 and 2 only used ones; step 2 differs from step 1 only by passing 1 to
			// confirmChoice.
			case 12: {
					switch (step) {
						case 0: {
								// Enable the unused slots
								int i = 0;
								while (i < 3) {
									StageController.setEnabled(i, !Story.isSlotUsed(i));
									++i;
								}
								StageController.confirmChoice(0);
							}
							break;
						case 1: {
								// Enable the used slots
								int i = 0;
								while (i < 3) {
									StageController.setEnabled(i, Story.isSlotUsed(i));
									++i;
								}
								StageController.confirmChoice(0);
							}
							break;
						case 2: {
								int i = 0;
								while (i < 3) {
									StageController.setEnabled(i, Story.isSlotUsed(i));
									++i;
								}
								StageController.confirmChoice(1);
							}
							break;
					}
					return;
				}
			// Steps follow updateClinic: 0 is the intro, 1 to 3 and 5 clear the soft keys while
			// the reveal and animation run, 4 is grid selection and 6 shows the icon and message
			// of the chosen entry.
			case 21: {
					switch (step) {
						case 0: {
								Story.setIcon(54);
								Display.setSoftKeys(17, 12);
								Story.showMessage(1, 60);
							}
							break;
						case 1:
						case 2:
						case 3:
							Display.clearSoftKeys();
							break;
						case 4: {
								Display.setSoftKeys(21, 12);
								Story.resetGrid();
								Story.moveCursor(Story.cursor);
							}
							break;
						case 5:
							Display.clearSoftKeys();
							break;
						case 6: {
								Display.setSoftKeys(21, 12);
								Story.setIcon(Story.getIconFor(Story.cursor));
								Story.showMessage(1, Story.getMessageFor(Story.cursor));
							}
							break;
					}
					return;
				}
			// Four steps, 0 to 3, each reinitialising the menu and showing one of four consecutive
			// message ids.
			case 64: {
					switch (step) {
						case 0: {
								Story.initMenu();
								Story.showMessage(1, 344);
							}
							break;
						case 1: {
								Story.initMenu();
								Story.showMessage(1, 345);
							}
							break;
						case 2: {
								Story.initMenu();
								Story.showMessage(1, 346);
							}
							break;
						case 3: {
								Story.initMenu();
								Story.showMessage(1, 347);
							}
							break;
					}
					return;
				}
			// Six steps, 0 to 5, each reinitialising the menu and showing one of six consecutive
			// message ids.
			case 67: {
					switch (step) {
						case 0: {
								Story.initMenu();
								Story.showMessage(1, 348);
							}
							break;
						case 1: {
								Story.initMenu();
								Story.showMessage(1, 349);
							}
							break;
						case 2: {
								Story.initMenu();
								Story.showMessage(1, 350);
							}
							break;
						case 3: {
								Story.initMenu();
								Story.showMessage(1, 351);
							}
							break;
						case 4: {
								Story.initMenu();
								Story.showMessage(1, 352);
							}
							break;
						case 5: {
								Story.initMenu();
								Story.showMessage(1, 353);
							}
							break;
					}
					return;
				}
			case 32: {
					switch (step) {
						case 0: {
								// SpriteSlots 26 and 28 take turns. Each step removes the other's layer
								// first so the two never show together.
								if (SpriteSlots.containsId(26)) SpriteSlots.remove((byte) 26);
								Story.showMessage(0, 76);
								Display.getLabel(SpriteSlots.findSlot((byte) 34), 0).setHighlighted(true);
								SpriteSlots.add((byte) 28, 0, 0);
								Display.setSoftKeys(17, 12);
							}
							break;
						// Step 1 fills the three labels of layer 26 with text 83, the player's
						// custom name and text 84, and turns off the highlight set in step 0.
						case 1: {
								if (SpriteSlots.containsId(28)) SpriteSlots.remove((byte) 28);
								Display.getLabel(SpriteSlots.findSlot((byte) 34), 0).setHighlighted(false);
								int slot = SpriteSlots.add((byte) 26);
								Counter label = Display.getLabel(slot, 0);
								label.setText(83);
								label = Display.getLabel(slot, 2);
								label.setText(Story.customName);
								label = Display.getLabel(slot, 1);
								label.setText(Story.getText(84));
								Display.setSoftKeys(25, 12);
							}
							break;
					}
					return;
				}
			// Step 0 shows the primary value with form 3 and mode 1, step 1 the secondary value
			// with form 4 and mode 2; the value is written as digits into the label of layer 8.
			case 33: {
					switch (step) {
						case 0: {
								Story.showMessage(0, 77);
								Story.setForm(3);
								Story.setMode(1);
								Counter label = Display.getLabel(SpriteSlots.findSlot((byte) 8), 0);
								label.setText(TextUtil.toDigits(Story.getPrimaryValue(), 0));
							}
							break;
						case 1: {
								Story.showMessage(0, 78);
								Story.setForm(4);
								Story.setMode(2);
								Counter label = Display.getLabel(SpriteSlots.findSlot((byte) 8), 0);
								label.setText(TextUtil.toDigits(Story.getSecondaryValue(), 0));
							}
							break;
					}
					return;
				}
			case 34: {
					switch (step) {
						case 0: {
								Story.initWorkshop();
								Story.showMessage(2, 130);
								Story.selectStat(3);
							}
							break;
						case 1: {
								Story.initWorkshop();
								Story.showMessage(2, 131);
								Story.selectStat(1);
							}
							break;
						case 2: {
								Story.initWorkshop();
								Story.showMessage(2, 132);
								Story.selectStat(2);
							}
							break;
						case 3: {
								Story.initWorkshop();
								Story.showMessage(2, 133);
								Story.selectStat(0);
							}
							break;
						case 4: {
								Story.initWorkshop();
								Story.showMessage(2, 134);
								Story.selectStat(3);
							}
							break;
					}
					return;
				}
			// Step 0 adds layer 15, which updateWorkshopDelete removes on confirm before moving to
			// step 1.
			case 35: {
					switch (step) {
						case 0: {
								Story.showMessage(0, 135);
								SpriteSlots.add((byte) 15);
							}
							break;
						case 1: {
								Story.showMessage(1, 136);
								Counter label = Display.getLabel(SpriteSlots.findSlot((byte) 34), 0);
								label.setText(Story.getText(136));
							}
							break;
					}
					return;
				}
		}
	}

	/**
	 * Story.nextScene gives the next screen of the current page, or a negative value when the page
	 * is finished. A non-negative screen is entered directly, except in skip mode at chapter 2,
	 * page 10, when screen 73 comes up. A negative value advances the page or chapter counters, or
	 * the skip queue, saves, and returns to screen 13.
	 */
	private void goToNextScene() {
		short screen = Story.nextScene();
		if (screen >= 0) {
			// In skip mode, reaching screen 73 at that point jumps to the next queued target
			// through screen 13 instead of entering it.
			if (Story.skipQueue != null && Story.getChapter() == 2 && Story.getPage() == 10 && screen == 73) {
				Story.skipTarget = Story.skipQueue[Story.skipIndex++];
				saveGame(currentScreen);
				changeScreen((short) 13, (short) 3);
			} else {
				Story.sceneCount++;
				// stepIndex counts steps only on screens that have steps, counting the screen
				// being entered.
				if (Story.getStepCount(screen) > 0) Story.stepIndex++;
				changeScreen(screen, (short) 3);
				Story.onSceneChanged();
			}
			return;
		}
		// In skip mode the page counters are not advanced; each end of page moves to the next
		// queued target, and once skipIndex reaches the queue length the queue is dropped and
		// skipTarget becomes -1.
		if (Story.skipQueue != null) {
			if (Story.skipIndex == Story.skipQueue.length) {
				Story.skipQueue = null;
				Story.skipTarget = -1;
			} else {
				Story.skipTarget = Story.skipQueue[Story.skipIndex++];
			}
		} else if (Story.getPage() == Story.getPageCount(Story.getChapter()) - 1) {
			// Last page of the chapter: move on to the next chapter
			int[] nav = Story.progress[Story.slot];
			// Entry 0 is incremented and entry 1 reset to 0; for example with 5 pages, finishing
			// page 4 moves on and starts again at page 0.
			nav[0]++;
			nav[1] = 0;
			if (Story.getChapter() == 1) Story.advanceChapter();
			// A completed slot goes straight to screen 44 and returns before saveGame, so this
			// path does not write the record.
			if (Story.isSlotComplete(Story.slot)) {
				changeScreen((short) 44, (short) 3);
				return;
			}
		} else {
			// Any page but the last: only the page counter in entry 1 is incremented.
			Story.progress[Story.slot][1]++;
		}
		// Progress is saved before returning to screen 13, so the new counters are kept.
		saveGame(currentScreen);
		changeScreen((short) 13, (short) 3);
	}

	/**
	 * Mirror of goToNextScene; a negative result means there is no earlier scene on the page, and
	 * the game returns to screen 13 without changing the counters.
	 */
	private void goToPreviousScene() {
		short screen = Story.previousScene();
		if (screen >= 0) {
			Story.sceneCount--;
			// The step check uses the screen being left, matching goToNextScene, which counts the
			// screen being entered.
			if (Story.getStepCount(currentScreen) > 0) Story.stepIndex--;
			changeScreen(screen, (short) 3);
			Story.onSceneChanged();
			return;
		}
		changeScreen((short) 13, (short) 3);
	}

	// Moves forward on key 17 and back on key 18.
	// Returns true if navigation was triggered.
	private boolean handleNavigation() {
		if (EventBus.isTriggered(17)) {
			goToNextScene();
			return true;
		} else if (EventBus.isTriggered(18)) {
			goToPreviousScene();
			return true;
		}
		return false;
	}

	/**
	 * Shared enter handler of every event screen; eventIndex picks the stage, and needsRefresh
	 * makes the loop call updateEvent on the next frame even without input.
	 */
	private void enterEvent(int eventIndex) {
		Display.setSoftKeys(-1, 12);
		Sound.stop();
		Story.startStage(eventIndex);
		Story.prepareEvent();
		setSubState((byte) 0);
		needsRefresh = true;
	}

	/**
	 * State machine for an event screen: 0 opens the intro dialog, 1 waits for the level dialog, 2
	 * waits for Story to finish the current step, 3 waits for the result dialog before the next
	 * level. Each dialog close arrives as event 29.
	 */
	private void updateEvent() {
		// Back closes the event at any step, restarts the music and returns to scene select (45)
		// in replay mode, or to the previous scene otherwise.
		if (EventBus.isTriggered(18)) {
			Story.closeEvent();
			Sound.play(0, (byte) 1, -1);
			if (GameConfig.replayMode) {
				changeScreen((short) 45, (short) 3);
			} else {
				goToPreviousScene();
			}
			return;
		}
		switch (subState) {
			case 0: {
					// Event 29 here is the close of the intro dialog; events with more than one
					// level show the level dialog first, single-level events go straight to the
					// choices.
					if (EventBus.isTriggered(29)) {
						if (Story.event.levelCount > 1) {
							setSubState((byte) 1);
							pushFrame((byte) 2, 44);
						} else {
							setSubState((byte) 2);
							Story.showEventChoices();
						}
						return;
					}
					// First call after entering: needsRefresh is cleared so the loop stops calling
					// every frame, and the intro dialog becomes the current screen.
					needsRefresh = false;
					pushFrame((byte) 1, Story.getIntroDialog(Story.currentIndex));
				}
				break;
			case 1: {
					if (EventBus.isTriggered(29)) {
						setSubState((byte) 2);
						Story.showEventChoices();
					}
				}
				break;
			// Polled on every frame with events until Story stops waiting; retryAvailable is
			// cleared once the step is finished.
			case 2: {
					if (!Story.isWaiting()) {
						Story.retryAvailable = false;
						Story.finishEventStep();
						// Last step of the event
						if (Story.event.level == Story.event.levelCount - 1) {
							Story.completeEvent();
							Story.closeEvent();
							Sound.play(0, (byte) 1, -1);
							changeScreen((short) 50, (short) 3);
						} else {
							setSubState((byte) 3);
							// Flag 1 makes enterDialog call pushState(0), and autoClose closes the
							// result dialog after three seconds.
							pushFrameFull((byte) 3, 44, currentScreen, true, 1);
						}
					}
				}
				break;
			// After the result dialog closes the level number is raised and the next level is
			// prepared, then the level dialog opens again.
			case 3: {
					if (EventBus.isTriggered(29)) {
						Story.endEventStep();
						++Story.event.level;
						Story.prepareEvent();
						setSubState((byte) 1);
						pushFrame((byte) 2, 44);
					}
				}
				break;
		}
	}

	private void handleSideKeys() {
		if (EventBus.isTriggered(17)) {
			// Step 1 of layer 1 means the last page is shown. Only then does forward
			// continue the story; otherwise it goes back to screen 13.
			if (SpriteSlots.steps[SpriteSlots.findSlot((byte) 1)] == 1) {
				goToNextScene();
			} else {
				changeScreen((short) 13, (short) 3);
			}
		} else if (EventBus.isTriggered(18)) {
			goToPreviousScene();
		} else if (EventBus.hasEvent(0, -3)) {
			// Keys -3 and -4 switch layer 1 between step 0 and step 1; each press is ignored when
			// the layer is already on that side.
			if (SpriteSlots.steps[SpriteSlots.findSlot((byte) 1)] == 1) {
				SpriteSlots.setStepByKey((byte) 1, 0);
			}
		} else if (EventBus.hasEvent(0, -4)) {
			if (SpriteSlots.steps[SpriteSlots.findSlot((byte) 1)] == 0) {
				SpriteSlots.setStepByKey((byte) 1, 1);
			}
		}
	}

	// Updates the soft keys to the state of the input field
	private static void refreshInputSoftKeys() {
		InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
		int leftLabel, leftCommand;
		// The left key offers confirm only while the field is focused and marked confirmable;
		// otherwise it is removed.
		if (field.confirmable != 0 && field.isFocused()) {
			leftLabel = 17;
			leftCommand = 17;
		} else {
			leftLabel = -1;
			leftCommand = -1;
		}
		int rightLabel, rightCommand;
		// With text in the field the right key gets label 13 and command 11; with an empty field
		// it becomes back (label 12, command 18).
		if (field.textLength > 0) {
			rightLabel = 13;
			rightCommand = 11;
		} else {
			rightLabel = 12;
			rightCommand = 18;
		}
		// Keys are reset only when a label differs from what the bar shows, since this runs on
		// every frame with events.
		if (Display.softKeyBar.leftLabel != leftLabel || Display.softKeyBar.rightLabel != rightLabel) {
			Display.setSoftKeyCommands(leftLabel, leftCommand, rightLabel, rightCommand);
		}
	}

	/**
	 * Marks the game suspended and requests a repaint; resources are locked with 2 only when there
	 * are resources to load.
	 */
	public final void onSuspend() {
		GameConfig.suspended = true;
		Display.repaintNeeded = true;
		if (Resources.total > 0) {
			Resources.lock(2);
		}
	}

	/**
	 * Does nothing while resources are still loading; otherwise restarts the current screen,
	 * finishes loading and releases lock 2 after a short garbage collection pause.
	 */
	public final void onResume() {
		if (!Resources.isLoading()) {
			restartScreen();
			Resources.finishLoading();
			GameConfig.suspended = false;
			if (Resources.total > 0) {
				System.gc();
				try {
					Thread.sleep(30L);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				Resources.unlock(2);
			}
		}
	}

	/**
	 * Enter handler of the loading placeholder screen: opens or creates the save record, loads the
	 * three slots, starts resource loading for lastScreen and sets up the progress layer with a
	 * 100 ms repeating tick.
	 */
	public final void enterLoading() {
		// Measured only once, when screenHeight is still negative; on screens under 220 pixels the
		// soft key bar is moved up by the shortfall, for example 12 pixels on a 208-pixel screen.
		if (Display.screenHeight < 0) {
			Display.screenHeight = canvas.getHeight();
			if (Display.screenHeight < 220) {
				Display.softKeyBar.moveBy(0, Display.screenHeight - 220);
			}
		}

		Display.softKeyBar.setVisible(false);

		SpriteSlots.init();
		Resources.init();

		// Any record store failure is ignored, leaving the slots as they were before this call.
		try {
			SaveData.recordStore = RecordStore.openRecordStore("AMA_ACSS", true);
			// An empty store gets one record of 171 zero-initialised bytes packed by SaveData,
			// which is three slots of 57 bytes.
			if (SaveData.recordStore.getNumRecords() < 1) {
				byte[] init = new byte[171];
				SaveData.packSlots(init);
				SaveData.recordStore.addRecord(init, 0, 171);
			} else {
				// Load existing save data: 3 slots of 57 bytes each
				try {
					byte[] buf = SaveData.recordStore.getRecord(1);
					int pos = 0;
					for (int slot = 0; slot < 3; ++slot) {
						// A zero first byte marks an empty slot, so a stored name can never begin
						// with a zero byte.
						if (buf[pos] == 0) {
							// Empty slot
							pos += 57;
							continue;
						}
						// Name: 8 bytes, zero-terminated
						byte[] name = new byte[8];
						int nameLen = 0;
						// Copies name bytes up to the first zero or the eighth byte; the skip
						// below then moves pos to the end of the 8-byte field, for example by 3
						// after a 5-byte name.
						while (nameLen < 8 && buf[pos] != 0) {
							name[nameLen++] = buf[pos++];
						}
						Story.names[slot] = new byte[nameLen];
						System.arraycopy(name, 0, Story.names[slot], 0, nameLen);
						pos += 8 - nameLen;
						// Progress: 9 single bytes and 2 two-byte values, then 9 four-byte values
						int[] stats = Story.progress[slot];
						// Each single byte is sign-extended into the int, so stored values above
						// 127 come back negative.
						stats[0] = buf[pos++];
						stats[1] = buf[pos++];
						stats[2] = buf[pos++];
						stats[3] = buf[pos++];
						stats[4] = buf[pos++];
						stats[5] = buf[pos++];
						stats[6] = buf[pos++];
						stats[7] = buf[pos++];
						stats[8] = buf[pos++];
						stats[9] = BitReader.readShort(buf, pos);
						pos += 2;
						stats[10] = BitReader.readShort(buf, pos);
						pos += 2;
						int[] parties = Story.records[slot];
						for (int p = 0; p < 9; ++p) {
							// Nine four-byte values follow; together with 8 name bytes, 9 single
							// bytes and two two-byte values this gives the 57 bytes of a slot.
							parties[p] = BitReader.readInt(buf, pos, true);
							pos += 4;
						}
					}
				} catch (Exception ignored) {}
			}
		} catch (Exception ignored) {}

		// Lock 2 stays held until updateLoading sees loading finished.
		Resources.lock(2);

		// lastScreen holds the real destination set by the main loop before it entered this
		// placeholder screen.
		Resources.load(lastScreen, (short) 2);

		// The progress layer is suspended so its frame only changes when updateLoading sets a
		// step; the repeating 100 ms timer posts event 27 to pace those changes.
		SpriteSlots.add((byte) 10);
		SpriteSlots.enableLoop((byte) 10);
		SpriteSlots.setSuspended(SpriteSlots.findSlot((byte) 10), true);
		TimerSlots.start(GameConfig.screenTimer = TimerSlots.schedule(100, 27, true));

		progressFull = false;
		needsRefresh = true;
	}

	/**
	 * Turns the loaded share into a bar frame and a percentage label, then starts a one-second
	 * dismiss timer once loading is done.
	 */
	public final void updateLoading() {

		boolean ticked = false;

		if (EventBus.isTriggered(27)) ticked = true;
		if (!resourcesLoaded) {
			// Runs once, on the first frame after loading has finished, to remove the marker item.
			if (progressFull) {
				StageController.removeMarkerItem();
				resourcesLoaded = true;
			}
		}

		// Event 37 comes from the one-second timer started when loading finished; it restarts the
		// destination screen.
		if (EventBus.isTriggered(37)) {
			TimerSlots.cancel(GameConfig.screenTimer);
			GameConfig.screenTimer = -1;
			restartScreen();
			Resources.finishLoading();
			return;
		}

		short shownIdx = SpriteSlots.getStep((byte) 10);
		int loadedStreams = Resources.loaded;
		int total = Resources.total;
		// For example 3 of 12 streams loaded gives 25 percent; with 9 frames, maxIdx is 8 and the
		// bar index is 25 * 8 / 100 = 2.
		int pct = (loadedStreams * 100) / total;
		if (progressFull) pct = 100;
		int maxIdx = Resources.getFrameCount(10) - 1;
		int newIdx = (pct * maxIdx) / 100;

		if (newIdx != shownIdx) {
			// Without a tick the frame ends here, so the label and the completion check also wait
			// for the next tick; the bar then jumps straight to the new index.
			if (!ticked) {
				Thread.yield();
				return;
			}
			SpriteSlots.setStepForKey((byte) 10, newIdx);
		}

		// Show the percentage
		Counter label = Display.getLabel(SpriteSlots.findSlot((byte) 10), 0);
		label.setText((new StringBuffer()).append(pct).append(" %").toString().getBytes());

		// Start the dismiss delay once loading has finished
		if (!progressFull && !Resources.isLoading()) {
			// From here pct is forced to 100 and the repeating tick is replaced by a one-shot 1000
			// ms timer for event 37.
			progressFull = true;
			Resources.unlock(2);
			Sound.play(0, (byte) 1);
			TimerSlots.cancel(GameConfig.screenTimer);
			TimerSlots.start(GameConfig.screenTimer = TimerSlots.schedule(1000, 37, false));
		}

	}

	public final void enterSoundPrompt() {
		SpriteSlots.add((byte) 29);
		Display.setSoftKeys(25, 18);
		Display.softKeyBar.setVisible(true);
	}

	public final void updateSoundPrompt() {
		if (EventBus.isTriggered(17) || EventBus.isTriggered(18)) {
			// Left (17) enables sound and right (18) disables it, then the splash screen 9
			// follows.
			Sound.enabled = (EventBus.isTriggered(17) ? (byte) 1 : (byte) 0);
			Display.softKeyBar.setVisible(false);
			changeScreen((short) 9, (short) 3);
		}
	}

	public final void enterSplash() {
		int slot = SpriteSlots.add((byte) 36);
		Display.clearSoftKeys();
		// The splash lasts as long as the value stored in frame 0 of its layer, then event 37
		// moves on to screen 10.
		TimerSlots.start(GameConfig.screenTimer = TimerSlots.schedule(SpriteSlots.frameValue(slot, 0), 37, false));
	}

	public final void updateSplash() {
		if (EventBus.isTriggered(37)) {
			TimerSlots.cancel(GameConfig.screenTimer);
			GameConfig.screenTimer = -1;
			changeScreen((short) 10, (short) 3);
		}
	}

	public final void enterTitle() {
		SpriteSlots.add((byte) 16);
		SpriteSlots.add((byte) 13);
		SpriteSlots.add((byte) 30);
		Sound.play(0, (byte) 1, -1);
		TimerSlots.start(GameConfig.screenTimer = TimerSlots.schedule(7000, 37, false));
	}

	public final void updateTitle() {
		// The title ends after seven seconds or on any key press (event 0), and the soft key bar
		// is shown again for the main menu.
		if (EventBus.isTriggered(37) || EventBus.isTriggered(0)) {
			TimerSlots.cancel(GameConfig.screenTimer);
			GameConfig.screenTimer = -1;
			Display.softKeyBar.setVisible(true);
			changeScreen((short) 11, (short) 3);
		}
	}

	public final void enterMainMenu() {
		if (!Display.softKeyBar.visible) {
			Display.softKeyBar.setVisible(true);
		}

		SpriteSlots.add((byte) 16);

		StageController.enterStage(0);
		Display.setSoftKeys(21, -1);
	}

	/**
	 * Keys -1 and -2 move the selection; confirm acts on the text id of the selected entry's label
	 * rather than its position.
	 */
	public final void updateMainMenu() {
		if (EventBus.hasEvent(0, -1)) {
			StageController.selectPrevious();
		} else if (EventBus.hasEvent(0, -2)) {
			StageController.selectNext();
		} else if (EventBus.isTriggered(17)) {
			Counter label = Display.getLabel(SpriteSlots.findSlot((byte) 11), StageController.current);
			switch (label.textId) {
				case 4:
					if (!Story.hasSaveData()) {
						// Without save data the game loads slot 0 and goes straight to screen 13;
						// otherwise slot selection comes first.
						Story.loadSlot(0);
						changeScreen((short) 13, (short) 3);
					} else {
						changeScreen((short) 15, (short) 3);
					}
					break;
				case 5:
					Sound.stop();
					changeScreen((short) 7, (short) 3);
					break;
				case 6:
					// Dialog 2 or 3 offers the opposite of the current sound state; the answer is
					// handled below when event 29 arrives.
					pushFrameWithMenu(Sound.enabled == 0 ? 2 : 3);
					// Must follow the push, because pushFrameFull resets both dialog labels to -1.
					setDialogKeys();
					break;
				case 7:
					changeScreen((short) 61, (short) 3);
					break;
				case 8:
					changeScreen((short) 62, (short) 3);
					break;
				case 9:
					pushFrameWithMenu(10);
					setDialogKeys();
					break;
			}
		} else if (EventBus.isTriggered(29)) {
			// dialogAnswer 17 means the dialog was confirmed. dialogId selects the action: 10 exits, 2
			// turns sound on, 3 turns it off.
			if (GameConfig.dialogAnswer == 17) {
				if (GameConfig.dialogId == 10) {
					CMIDlet.state = 2;
				} else if (GameConfig.dialogId == 2) {
					Sound.enabled = 1;
					Sound.play(0, (byte) 1, -1);
				} else if (GameConfig.dialogId == 3) {
					Sound.enabled = 0;
					Sound.stop();
				}
			}
		}
	}

	public final void enterInfoPage() {
		SpriteSlots.add((byte) 16);
		int slot = SpriteSlots.add((byte) 35);
		Display.getLabel(slot, 0).setText(53);
		Display.getLabel(slot, 1).setText(7);
		Display.setSoftKeys(-1, 12);
	}

	public final void updateInfoPage() {
		if (EventBus.isTriggered(18)) {
			changeScreen((short) 11, (short) 3);
		}
	}

	public final void enterCreditsPage() {
		SpriteSlots.add((byte) 16);
		int slot = SpriteSlots.add((byte) 35);
		Display.getLabel(slot, 0).setText(54);
		Display.getLabel(slot, 1).setText(8);
		Display.setSoftKeys(-1, 12);
	}

	public final void updateCreditsPage() {
		if (EventBus.isTriggered(18)) {
			changeScreen((short) 11, (short) 3);
		}
	}

	public final void enterPlayMenu() {
		SpriteSlots.add((byte) 16);
		SpriteSlots.add((byte) 13);

		// Disable the second entry when there is no saved game
		StageController.enterStage(1);
		if (!Story.hasSaveData()) {
			StageController.setEnabled(1, false);
		}

		Display.setSoftKeys(21, 12);
	}

	public final void updatePlayMenu() {
		if (EventBus.hasEvent(0, -1)) {
			StageController.selectPrevious();
		} else if (EventBus.hasEvent(0, -2)) {
			StageController.selectNext();
		} else if (EventBus.isTriggered(17)) {
			switch (StageController.current) {
				case 0:
					// A new game picks among free slots (mode 0), or asks to overwrite one (mode
					// 2) when all slots are used; continue uses mode 1.
					GameConfig.slotSelectMode = (Story.hasFreeSlot() ? (byte) 0 : (byte) 2);
					break;
				case 1:
					GameConfig.slotSelectMode = 1;
					break;
			}

			changeScreen((short) 12, (short) 3);
		} else if (EventBus.isTriggered(18)) {
			// Going back forgets the remembered selection of this menu.
			StageController.lastSelected[StageController.stage] = 0;
			changeScreen((short) 11, (short) 3);
		}
	}

	public final void enterSlotSelect() {
		SpriteSlots.add((byte) 16);
		SpriteSlots.add((byte) 13);

		StageController.enterStage(2);
		// A negative mode defaults to 1, picking among used slots.
		if (GameConfig.slotSelectMode < 0) {
			GameConfig.slotSelectMode = 1;
		}

		setSubState(GameConfig.slotSelectMode);

		// If the remembered entry is disabled in this mode, the first enabled one is selected.
		if (!StageController.isEnabled(StageController.lastSelected[StageController.stage])) {
			StageController.selectFirstEnabled();
		}

		// No free slot: show the overwrite prompt right away
		if (GameConfig.slotSelectMode == 2) {
			// A 1 ms one-shot timer posts event 37 on a following frame, so the overwrite notice
			// opens after this screen has entered rather than during the transition.
			TimerSlots.start(GameConfig.screenTimer = TimerSlots.schedule(1, 37, false));
			Display.clearSoftKeys();
		} else {
			Display.setSoftKeys(21, 12);
		}
	}

	public final void updateSlotSelect() {
		if (EventBus.isTriggered(37)) {
			TimerSlots.cancel(GameConfig.screenTimer);
			GameConfig.screenTimer = -1;
			pushFrame((byte) 0, 26);
			return;
		}
		if (EventBus.hasEvent(0, -1)) {
			StageController.selectPrevious();
		} else if (EventBus.hasEvent(0, -2)) {
			StageController.selectNext();
		} else if (EventBus.isTriggered(17)) {
			// subState holds the slot mode: 0 starts in the chosen free slot, 1 opens the chosen
			// saved slot in the chapter menu, 2 asks to confirm overwriting it.
			switch (subState) {
				case 0:
					Story.loadSlot(StageController.current);
					changeScreen((short) 13, (short) 3);
					break;
				case 1:
					Story.selectSlot(StageController.current);
					StageController.lastSelected[3] = 0;
					changeScreen((short) 44, (short) 3);
					break;
				case 2:
					pushFrameWithMenu(27);
					setDialogKeys();
					break;
			}
		} else if (EventBus.isTriggered(18)) {
			changeScreen((short) 15, (short) 3);
		}
		// Only a yes to dialog 27 acts; closing any other dialog, such as notice 26, restores this
		// screen's soft keys, and a no to 27 changes nothing.
		if (EventBus.isTriggered(29)) {
			if (GameConfig.dialogId == 27) {
				if (GameConfig.dialogAnswer == 17) {
					// Clear the slot and start a new game in it
					Story.clearSlot(StageController.current);
					Story.loadSlot(StageController.current);
					changeScreen((short) 13, (short) 3);
					return;
				}
			} else {
				Display.setSoftKeys(21, 12);
			}
		}
	}

	public final void enterChapterMenu() {
		SpriteSlots.add((byte) 16);
		SpriteSlots.add((byte) 13);

		StageController.enterStage(3);

		// A completed slot disables entry 0 and selects entry 1; a slot without replays disables
		// entry 1 and selects entry 0, so when both apply entry 0 ends up selected.
		if (Story.isSlotComplete(Story.slot)) {
			StageController.setEnabled(0, false);
			StageController.selectIndex(1);
		}
		if (!Story.hasReplay(Story.slot)) {
			StageController.setEnabled(1, false);
			StageController.selectIndex(0);
		}

		Display.setSoftKeys(21, 12);
	}

	public final void updateChapterMenu() {
		if (EventBus.hasEvent(0, -1)) {
			StageController.selectPrevious();
		} else if (EventBus.hasEvent(0, -2)) {
			StageController.selectNext();
		} else if (EventBus.isTriggered(17)) {
			switch (StageController.current) {
				case 0:
					changeScreen((short) 13, (short) 3);
					return;
				case 1:
					StageController.lastSelected[4] = 0;
					changeScreen((short) 45, (short) 3);
					break;
			}
		} else if (EventBus.isTriggered(18)) {
			if (Story.hasSaveData()) {
				if (Story.isSlotUsed(Story.slot)) {
					// Back returns to slot selection with this slot preselected, in mode 1 if the
					// slot is used and mode 0 otherwise.
					GameConfig.slotSelectMode = 1;
				} else {
					GameConfig.slotSelectMode = 0;
				}
				StageController.lastSelected[2] = Story.slot;
				changeScreen((short) 12, (short) 3);
			} else {
				changeScreen((short) 11, (short) 3);
			}
		}
	}

	public final void enterSceneSelect() {
		// In replay mode event screens return to this scene list (45) instead of continuing the
		// story.
		GameConfig.replayMode = true;

		SpriteSlots.add((byte) 16);
		// Disable scenes that are not available yet
		StageController.enterStage(4);
		int i = 0;
		while (i < 9) {
			if (!Story.isSceneAvailable(Story.slot, i)) {
				StageController.setEnabled(i, false);
			}
			++i;
		}

		// As in slot selection, a remembered scene that is no longer available falls back to the
		// first enabled one.
		if (!StageController.isEnabled(StageController.lastSelected[StageController.stage])) {
			StageController.selectFirstEnabled();
		}

		Display.setSoftKeys(21, 12);
	}

	public final void updateSceneSelect() {
		if (EventBus.hasEvent(0, -1)) {
			StageController.selectPrevious();
		} else if (EventBus.hasEvent(0, -2)) {
			StageController.selectNext();
		} else if (EventBus.isTriggered(17)) {
			changeScreen(Story.getSceneScreen(StageController.current), (short) 3);
		} else if (EventBus.isTriggered(18)) {
			StageController.lastSelected[StageController.stage] = 0;
			changeScreen((short) 44, (short) 3);
		}
	}

	public final void enterStory() {
		// Entering the story clears replay mode, so event screens continue with the next scene.
		GameConfig.replayMode = false;
		SpriteSlots.add((byte) 16);
		SpriteSlots.add((byte) 13);

		StageController.enterStage(5);

		Display.clearSoftKeys();
	}

	public final void updateStory() {
		// Event 45 with value 0 advances the stage by one step; value 1 skips the rest.
		if (EventBus.hasEvent(45, 0)) {
			StageController.advanceStep();
		} else if (EventBus.hasEvent(45, 1)) {
			// Skip the rest of the story
			Story.sceneCount = 0;
			// Both counters and all timers are cleared before leaving; a completed slot goes to
			// the chapter menu, otherwise the story jumps to the scene Story.skipToScene gives.
			Story.stepIndex = 0;
			Display.resetView();
			TimerSlots.cancelAll();
			if (Story.isSlotComplete(Story.slot)) {
				changeScreen((short) 44, (short) 3);
			} else {
				short screen = Story.skipToScene();
				if (screen >= 0) {
					changeScreen(screen, (short) 3);
				}
				Story.onSceneChanged();
			}
		}
	}

	public final void enterShopIntro() {
		if (!SpriteSlots.containsId(16)) SpriteSlots.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.setIcon(54);
		Story.showMessage(0, 57);
		Story.setMode(0);
	}

	public final void updateShopIntro() { handleNavigation(); }

	/**
	 * Commits the story state when leaving the shop intro, whichever direction the player goes.
	 */
	public final void exitShopIntro() { Story.commit(); }

	public final void enterShopNew() {
		Display.setSoftKeys(17, 12);
		Story.setHeader(0);
		Story.showStory(1, 1, 65);
	}

	public final void updateShopNew() { handleNavigation(); }

	public final void enterShopSales() {
		Display.setSoftKeys(17, 12);
		Story.setIcon(54);
		Story.showMessage(1, 58);
	}

	public final void updateShopSales() { handleNavigation(); }

	public final void exitShopSales() { Story.commit(); }

	public final void enterShopQuery() {
		Display.setSoftKeys(17, 12);
		Story.setIcon(54);
		Story.showMessage(0, 59);

		SpriteSlots.add((byte) 2, 0, 0);
	}

	public final void updateShopQuery() { handleNavigation(); }

	public final void exitShopQuery() { SpriteSlots.remove((byte) 2); }

	public final void enterClinic() {
		// Coming back from screen 22 resumes at the confirmation step, otherwise the clinic starts
		// from the intro.
		if (previousScreen == 22) setSubState((byte) 6);
		else setSubState((byte) 0);
	}

	public final void updateClinic() {
		// Steps run 0 to 6 in order: intro, timed reveal in steps 1 to 3, grid selection in 4,
		// waiting for the layer animation in 5 and confirmation in 6.
		switch (subState) {
			case 0:
				if (EventBus.isTriggered(17)) {
					setSubState((byte) 1);
					Story.showMessage(1, 61);
					// One-shot 500 ms timer; its event 37 moves step 1 on.
					int timer = TimerSlots.schedule(500, 37, false);
					TimerSlots.start(GameConfig.screenTimer = timer);
				} else if (EventBus.isTriggered(18)) {
					goToPreviousScene();
				}
				break;
			case 1:
				// The timer is cancelled here and no new one is scheduled; step 2 then waits for
				// the next event 37 to arrive.
				if (EventBus.isTriggered(37)) {
					TimerSlots.cancel(GameConfig.screenTimer);
					GameConfig.screenTimer = -1;
					Story.restoreSelection();
					SpriteSlots.add((byte) 3);
					setSubState((byte) 2);
					return;
				}
				break;
			case 2:
				// The selection is stored, the grid reset and both entries of layer 3 hidden, then
				// a 100 ms timer starts the reveal with the cursor at 0.
				if (EventBus.isTriggered(37)) {
					Story.storeSelection();

					setSubState((byte) 3);

					Story.resetGrid();
					for (int fi = 0; fi < 2; ++fi) {
						Display.getWidgetById((byte) 3, fi).setVisible(false);
					}

					int timer = TimerSlots.schedule(100, 37, false);
					TimerSlots.start(GameConfig.screenTimer = timer);
					Story.cursor = 0;
					return;
				}
				break;
			case 3:
				// Reveal the entries one by one
				if (EventBus.isTriggered(37)) {
					// Each 100 ms tick shows entry cursor and schedules the next tick; the tick
					// after entry 1 is shown moves to step 4. For example ticks show entries 0 and
					// 1, and the third tick resets the cursor.
					if (Story.cursor == 2) {
						Story.cursor = 0;
						setSubState((byte) 4);
						return;
					} else {
						int timer = TimerSlots.schedule(100, 37, false);
						TimerSlots.start(GameConfig.screenTimer = timer);
						Display.getWidgetById((byte) 3, Story.cursor).setVisible(true);
						++Story.cursor;
					}
				}
				break;
			// The grid is row-major: column is cursor % columns and row is cursor / columns. With
			// 3 columns, cursor 4 is row 1, column 1; left gives 3 and up gives 1. Moves past an
			// edge are ignored.
			case 4:
				if (EventBus.isTriggered(17)) {
					setSubState((byte) 5);
					SpriteSlots.setSuspended(SpriteSlots.findSlot((byte) 4), false);
					return;
				} else if (EventBus.isTriggered(18)) {
					Story.resetCursor();
					setSubState((byte) 0);
					return;
				} else if (EventBus.hasEvent(0, -3)) {
					if (Story.cursor % Story.columns > 0) {
						Story.moveCursor(Story.cursor - 1);
					}
				} else if (EventBus.hasEvent(0, -4)) {
					if (Story.cursor % Story.columns < Story.columns - 1) {
						Story.moveCursor(Story.cursor + 1);
					}
				} else if (EventBus.hasEvent(0, -1)) {
					if (Story.cursor >= Story.columns) {
						Story.moveCursor(Story.cursor - Story.columns);
					}
				} else if (EventBus.hasEvent(0, -2)) {
					if (Story.cursor / Story.columns < Story.rows - 1) {
						Story.moveCursor(Story.cursor + Story.columns);
					}
				}
				break;
			// Step 5 un-suspended layer 4 and waits for event 16 before resetting the cursor and
			// showing the confirmation.
			case 5:
				if (EventBus.isTriggered(16)) {
					Story.resetCursor();
					setSubState((byte) 6);
					return;
				}
				break;
			// Confirm stores the chosen cursor in settings[2]; back stores, restores the selection
			// and returns to the grid.
			case 6:
				if (EventBus.isTriggered(17)) {
					Story.settings[2] = Story.cursor;
					goToNextScene();
				} else if (EventBus.isTriggered(18)) {
					Story.storeSelection();
					Story.restoreSelection();
					setSubState((byte) 4);
				}
				break;
		}
	}

	public final void enterGallery() {
		Display.setSoftKeys(17, 12);

		int item = Story.getGalleryIcon();
		Story.setIcon(item);
		Story.showMessage(1, 62);
	}

	public final void updateGallery() { handleNavigation(); }

	public final void enterCustomName() {
		if (!SpriteSlots.containsId(16)) SpriteSlots.add((byte) 16);
		Story.initCustomize();
		Story.showMessage(0, 66);

		Story.setForm(1);
		Story.setFormField(0);

		// Show the name if already set
		if (Story.customName != null) {
			InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
			field.setText(Story.customName);
		}

		refreshInputSoftKeys();
	}

	public final void updateCustomName() {
		if (!handleNavigation()) {
			refreshInputSoftKeys();
		}
		// Runs after handleNavigation in the same frame; the main loop carries out the requested
		// transition only after this handler returns, so the field can still be read.
		if (EventBus.isTriggered(17)) {
			InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.customName = TextUtil.copy(field.getText());
		}
	}

	public final void enterCustomAlias() {
		Story.initCustomize();
		Story.showMessage(0, 67);

		Story.setForm(0);
		Story.setFormField(1);

		Display.getLabel(SpriteSlots.findSlot((byte) 27), 0).setText(80);
		InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
		// The field accepts values from 16 to 99; a stored value of 0 leaves it empty.
		field.minValue = 16;
		field.maxValue = 99;

		if (Story.settings[3] != 0) {
			field.setText(TextUtil.toDigits(Story.settings[3], 0));
		}
		refreshInputSoftKeys();
	}

	public final void updateCustomAlias() {
		if (!handleNavigation()) {
			refreshInputSoftKeys();
		}
		if (EventBus.isTriggered(17)) {
			InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.settings[3] = field.getValue();
		}
	}

	public final void enterCustomTitle() {
		Display.setSoftKeys(17, 12);
		Story.initCustomize();
		Story.showMessage(0, 68);

		Story.setForm(0);
		Story.setFormField(2);

		Display.getLabel(SpriteSlots.findSlot((byte) 27), 0).setText(Story.getTitleText(Story.settings[4]));
	}

	public final void updateCustomTitle() {
		if (!handleNavigation()) {
			if (EventBus.hasEvent(0, -3)) {
				Display.getLabel(SpriteSlots.findSlot((byte) 27), 0).setText(Story.getTitleText(Story.previousTitle()));
			} else if (EventBus.hasEvent(0, -4)) {
				Display.getLabel(SpriteSlots.findSlot((byte) 27), 0).setText(Story.getTitleText(Story.nextTitle()));
			}
		}
	}

	// Builds the option list shown in layer 34
	private static ScrollList buildList(int[] options) {
		int slot = SpriteSlots.findSlot((byte) 34);
		Rect region = Display.getWidget(slot, 0).bounds;
		ScrollList list = new ScrollList(region, options, (byte) 3, 1, true);
		list.highlightColor = 16711935;
		int itemFrame = Resources.frameOf(69, 0, 0);
		int selectedFrame = Resources.frameOf(69, 1, 0);
		list.iconFrame = itemFrame;
		list.selectedIconFrame = selectedFrame;
		list.selectedIconAnchor = 9;
		// The padding is widened by the wider of the two icons so the item text clears either
		// icon.
		list.padding += Math.max(Resources.getWidth(itemFrame), Resources.getWidth(selectedFrame));
		list.blinkIconFrame = Resources.frameOf(69, 2, 0);
		// Both scroll arrows are looked up in layer 34 by frame id.
		list.upArrow = Display.findSprite(slot, 196642);
		list.downArrow = Display.findSprite(slot, 262178);
		list.updateArrows();
		return list;
	}

	public final void enterCustomMove() {
		Display.setSoftKeys(21, 12);
		Story.loadCustomize();
		Story.initCustomize();
		Story.showMessage(3, 69);

		Display.replaceWidget(SpriteSlots.findSlot((byte) 34), buildList(Story.getMoveOptions()), true);
		Display.getLabel(SpriteSlots.findSlot((byte) 34), 0).setAlign((byte) 1);
		Story.setForm(1);
	}

	public final void updateCustomMove() { handleNavigation(); }

	public final void exitCustomMove() {
		ScrollList list = (ScrollList) Display.findWidgetOfType(SpriteSlots.findSlot((byte) 34), 7);
		Story.settings[5] = list.selectedIndex;
		// The selected index is saved to settings[5]; the list is repainted, detached and disposed
		// because the enter handler builds a new one each time.
		list.repaintRegion(list.bounds);
		Display.detach(list);
		list.dispose();
	}

	public final void enterCustomAttack() {
		Story.loadCustomize();
		Display.setSoftKeys(21, 12);
		Story.initCustomize();
		Story.showMessage(3, 70);

		Display.replaceWidget(SpriteSlots.findSlot((byte) 34), buildList(Story.getAttackOptions()), true);
		Display.getLabel(SpriteSlots.findSlot((byte) 34), 0).setAlign((byte) 1);
		Story.setForm(0);
	}

	public final void updateCustomAttack() { handleNavigation(); }

	public final void exitCustomAttack() {
		ScrollList list = (ScrollList) Display.findWidgetOfType(SpriteSlots.findSlot((byte) 34), 7);
		Story.settings[6] = list.selectedIndex;
		list.repaintRegion(list.bounds);
		Display.detach(list);
		list.dispose();
	}

	public final void enterCustomAttackName() {
		Story.initCustomize();
		Story.showMessage(0, 71);

		Story.setForm(1);
		Story.setFormField(0);

		if (Story.attackName != null) {
			InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
			field.setText(Story.attackName);
		}
		refreshInputSoftKeys();
	}

	public final void updateCustomAttackName() {
		if (!handleNavigation()) {
			refreshInputSoftKeys();
		}
		if (EventBus.isTriggered(17)) {
			InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.attackName = TextUtil.copy(field.getText());
		}
	}

	public final void enterCustomButtons() {
		Story.loadCustomize();
		Display.setSoftKeys(21, 12);

		Story.initCustomize();
		Story.showMessage(0, 72);

		Display.getLabel(SpriteSlots.findSlot((byte) 34), 0).setAlign((byte) 1);

		Story.setForm(1);
		Story.initButtonGrid();
		Story.moveButtonCursor(0);
	}

	public final void updateCustomButtons() {
		if (!handleNavigation()) {
			if (EventBus.hasEvent(0, -3)) {
				if (Story.cursor % Story.columns > 0) {
					Story.moveButtonCursor(Story.cursor - 1);
				}
			} else if (EventBus.hasEvent(0, -4)) {
				if (Story.cursor % Story.columns < Story.columns - 1) {
					Story.moveButtonCursor(Story.cursor + 1);
				}
			} else if (EventBus.hasEvent(0, -1)) {
				if (Story.cursor >= Story.columns) {
					Story.moveButtonCursor(Story.cursor - Story.columns);
				}
			} else if (EventBus.hasEvent(0, -2)) {
				if (Story.cursor / Story.columns < Story.rows - 1) {
					Story.moveButtonCursor(Story.cursor + Story.columns);
				}
			}
		}
	}

	public final void exitCustomButtons() { Story.applyButtonCursor(); }

	public final void enterCustomButtonCount() {
		Story.initCustomize();
		Story.showMessage(0, 73);

		Story.setForm(0);
		Story.setFormField(1);

		Display.getLabel(SpriteSlots.findSlot((byte) 27), 0).setText(81);
		InputField field = (InputField) Display.getWidgetById((byte) 27, 0);

		field.minValue = 1;
		field.maxValue = 99;

		if (Story.settings[8] > 0) {
			field.setText(TextUtil.toDigits(Story.settings[8], 0));
		}
		refreshInputSoftKeys();
	}

	public final void updateCustomButtonCount() {
		if (!handleNavigation()) {
			refreshInputSoftKeys();
		}
		if (EventBus.isTriggered(17)) {
			InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.settings[8] = field.getValue();
		}
	}

	public final void enterCustomCommand() {
		Story.initCustomize();
		Story.showMessage(0, 74);

		Story.setForm(0);
		Story.setFormField(3);

		InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
		field.minValue = 25;
		field.maxValue = 2500;

		if (Story.settings[9] > 0) {
			// The field is filled with the stored value padded to the field's digit count; values
			// from 25 to 2500 are accepted.
			field.setText(TextUtil.toDigits(Story.settings[9], field.getDigits()));
		}
		refreshInputSoftKeys();
	}

	public final void updateCustomCommand() {
		if (!handleNavigation()) {
			refreshInputSoftKeys();
		}
		if (EventBus.isTriggered(17)) {
			InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.settings[9] = field.getValue();
		}
	}

	public final void enterCustomSoloAttack() {
		Story.initCustomize();
		Story.showMessage(0, 75);

		Story.setForm(2);
		Story.setFormField(1);

		Display.getLabel(SpriteSlots.findSlot((byte) 27), 0).setText(82);
		InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
		field.minValue = 1;
		// The upper limit is the value saved in settings[3] from the alias screen, so this value
		// can never exceed it.
		field.maxValue = Story.settings[3];

		if (Story.settings[10] > 0) {
			field.setText(TextUtil.toDigits(Story.convertLevel(Story.settings[10]), 0));
		}
		refreshInputSoftKeys();
	}

	public final void updateCustomSoloAttack() {
		// Unlike the other input screens the value is saved before navigation is handled,
		// converted with convertLevel in both directions.
		if (EventBus.isTriggered(17)) {
			InputField field = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.settings[10] = Story.convertLevel(field.getValue());
		}
		if (!handleNavigation()) {
			refreshInputSoftKeys();
		}
	}

	public final void enterChangeGuild() {
		Story.loadCustomize();
		Story.resetMembers();
		Story.commit();
		Story.initCustomize();
		// Returning from screen 33 resumes at step 1, otherwise the screen starts at step 0.
		if (previousScreen == 33) setSubState((byte) 1);
		else setSubState((byte) 0);
	}

	public final void updateChangeGuild() {
		switch (subState) {
			case 0:
				if (EventBus.isTriggered(17)) {
					setSubState((byte) 1);
				} else if (EventBus.isTriggered(18)) {
					goToPreviousScene();
				}
				break;
			case 1:
				if (EventBus.isTriggered(17)) {
					goToNextScene();
				} else if (EventBus.isTriggered(18)) {
					setSubState((byte) 0);
				}
				break;
		}
	}

	/**
	 * Removes whichever of layers 28 and 26 is shown, as setSubState for screen 32 keeps only one
	 * of them.
	 */
	public final void exitChangeGuild() {
		if (SpriteSlots.containsId(28)) {
			SpriteSlots.remove((byte) 28);
		}
		if (SpriteSlots.containsId(26)) {
			SpriteSlots.remove((byte) 26);
		}
	}

	public final void enterChangeMember() {
		Display.setSoftKeys(17, 12);
		Story.initCustomize();
		// Returning from screen 56 resumes at step 1.
		if (previousScreen == 56) setSubState((byte) 1);
		else setSubState((byte) 0);
	}

	public final void updateChangeMember() {
		switch (subState) {
			case 0:
				if (EventBus.isTriggered(17)) {
					setSubState((byte) 1);
				} else if (EventBus.isTriggered(18)) {
					goToPreviousScene();
				}
				break;
			case 1:
				if (EventBus.isTriggered(17)) {
					Story.resetMembers();
					goToNextScene();
					return;
				} else if (EventBus.isTriggered(18)) {
					setSubState((byte) 0);
				}
				break;
		}
	}

	public final void enterTeamEdit() {
		Display.setSoftKeys(17, 12);
		Story.resetMembers();
		Story.initCustomize();
		Story.showMessage(1, 79);
	}

	public final void updateTeamEdit() { handleNavigation(); }

	public final void enterMemberAnimation() {
		SpriteSlots.add((byte) 16);
		int members = Story.getMemberCount();
		// Both extra arguments are twice the member count, for example 6 for three members.
		SpriteSlots.add((byte) 7, members << 1, members << 1);
		Display.clearSoftKeys();
		int timer = TimerSlots.schedule(500, 37, false);
		TimerSlots.start(GameConfig.screenTimer = timer);
	}

	public final void updateMemberAnimation() {
		if (EventBus.isTriggered(37)) {
			TimerSlots.cancel(GameConfig.screenTimer);
			GameConfig.screenTimer = -1;
			// After 500 ms a type 4 dialog with id 46 opens; its close arrives as event 29 below.
			pushFrame((byte) 4, 46);
		}
		// In replay mode the animation returns to the scene list instead of continuing the story.
		if (EventBus.isTriggered(29)) {
			if (GameConfig.replayMode) {
				changeScreen((short) 45, (short) 3);
			} else {
				goToNextScene();
			}
		}
	}

	public final void enterTutorial() {
		if (!SpriteSlots.containsId(16)) SpriteSlots.add((byte) 16);
		Display.setSoftKeys(17, 12);
		// Coming from screen 13 starts at step 0; arriving from elsewhere, as when going back from
		// the next scene, starts at the last step, 4.
		if (previousScreen == 13) setSubState((byte) 0);
		else setSubState((byte) 4);
	}

	public final void updateTutorial() {
		// Event 37 only skips the running animation; forward and back move one step and keep
		// stepIndex in line, leaving the screen at either end.
		if (EventBus.isTriggered(37)) {
			Story.skipAnimation();
		} else if (EventBus.isTriggered(17)) {
			if (subState == 4) {
				goToNextScene();
			} else {
				++Story.stepIndex;
				setSubState((byte) (subState + 1));
			}
			return;
		} else if (EventBus.isTriggered(18)) {
			if (subState == 0) {
				goToPreviousScene();
			} else {
				--Story.stepIndex;
				setSubState((byte) (subState - 1));
			}
		}
	}

	public final void exitTutorial() { SpriteSlots.remove((byte) 14); }

	public final void enterWorkshopDelete() {
		Display.setSoftKeys(17, 12);
		Story.initWorkshop();
		setSubState((byte) 0);
	}

	public final void updateWorkshopDelete() {
		switch (subState) {
			case 0:
				if (EventBus.isTriggered(17)) {
					SpriteSlots.remove((byte) 15);
					setSubState((byte) 1);
				} else if (EventBus.isTriggered(18)) {
					goToPreviousScene();
				}
				break;
			case 1:
				if (EventBus.isTriggered(17)) {
					goToNextScene();
				} else if (EventBus.isTriggered(18)) {
					setSubState((byte) 0);
				}
				break;
		}
	}

	public final void exitWorkshopDelete() {
		if (SpriteSlots.containsId(15)) {
			SpriteSlots.remove((byte) 15);
		}
	}

	public final void enterWorkshopNotice() {
		if (!SpriteSlots.containsId(16)) SpriteSlots.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initWorkshop();
		Story.showMessage(1, 141);
	}

	public final void updateWorkshopNotice() {
		handleNavigation();
		if (EventBus.isTriggered(17)) {
			Display.resetView();
		}
	}

	public final void enterWorkshopSummary() {
		Display.setSoftKeys(17, 12);
		SpriteSlots.add((byte) 16);
		Story.initWorkshop();
		Story.showMessage(1, Story.getSummaryMessage());
	}

	public final void updateWorkshopSummary() { handleNavigation(); }

	public final void enterWorkshopDetail() {
		Display.setSoftKeys(17, 12);
		Story.prepareList();
		SpriteSlots.add((byte) 16);
		Story.initWorkshop();
		Story.showMessage(1, Story.getDetailMessage(Story.currentIndex));
	}

	public final void updateWorkshopDetail() { handleNavigation(); }

	public final void enterWorkshopResult() {
		SpriteSlots.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initWorkshop();
		Story.showMessage(1, Story.getResultMessage());
	}

	public final void updateWorkshopResult() { handleNavigation(); }

	public final void enterWorkshopPages() {
		SpriteSlots.add((byte) 16);

		Display.setSoftKeys(21, 12);
		Story.initWorkshop();
		Story.showMessage(0, Story.getDetailTitle());

		SpriteSlots.add((byte) 1, 1);
	}

	public final void updateWorkshopPages() { handleSideKeys(); }

	public final void enterBeginnerEvent() { enterEvent(0); }

	public final void updateBeginnerEvent() { updateEvent(); }

	public final void enterBasicEvent() { enterEvent(1); }

	public final void updateBasicEvent() { updateEvent(); }

	public final void enterAdvancedEvent() { enterEvent(2); }

	public final void updateAdvancedEvent() { updateEvent(); }

	public final void enterSpecialEventList() {
		SpriteSlots.add((byte) 16);
		Story.initBattle();
		Story.showMessage(1, 42);
		Display.setSoftKeys(17, 12);
	}

	public final void updateSpecialEventList() { handleNavigation(); }

	public final void enterBattleSummary() {
		SpriteSlots.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, Story.getSummaryMessage());
	}

	public final void updateBattleSummary() { handleNavigation(); }

	public final void enterBattleDetail() {
		Story.prepareList();

		SpriteSlots.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, Story.getDetailMessage(Story.currentIndex));
	}

	public final void updateBattleDetail() { handleNavigation(); }

	public final void enterBattleResult() {
		SpriteSlots.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, Story.getResultMessage());
	}

	public final void updateBattleResult() { handleNavigation(); }

	public final void enterBattleReward() {
		SpriteSlots.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, Story.getRewardMessage());
	}

	public final void updateBattleReward() { handleNavigation(); }

	public final void enterBattlePages() {
		SpriteSlots.add((byte) 16);

		Display.setSoftKeys(21, 12);
		Story.initBattle();
		Story.showMessage(0, Story.getDetailTitle());

		SpriteSlots.add((byte) 1, 1);
	}

	public final void updateBattlePages() { handleSideKeys(); }

	public final void enterExtraEvent() { enterEvent(3); }

	public final void updateExtraEvent() { updateEvent(); }

	public final void enterBossChallengeResult() {
		SpriteSlots.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.setHeader(3);
		Story.showStory(1, 1, 43);
	}

	public final void updateBossChallengeResult() { handleNavigation(); }

	public final void enterBossChallengeCancel() {
		SpriteSlots.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.setHeader(3);
		Story.showStory(1, 1, 225);
	}

	public final void updateBossChallengeCancel() { handleNavigation(); }

	public final void enterBossChallengeSuspended() {
		SpriteSlots.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.setHeader(3);
		Story.showStory(1, 1, 334);
	}

	public final void updateBossChallengeSuspended() { handleNavigation(); }

	public final void enterFinalEvent() { enterEvent(8); }

	public final void updateFinalEvent() { updateEvent(); }

	public final void enterChallengeEvent() { enterEvent(4); }

	public final void updateChallengeEvent() { updateEvent(); }

	public final void enterSpecialEvent() { enterEvent(5); }

	public final void updateSpecialEvent() { updateEvent(); }

	public final void enterPerfectEvent() { enterEvent(7); }

	public final void updatePerfectEvent() { updateEvent(); }

	public final void enterPerfectSuspended() {
		SpriteSlots.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.setHeader(3);
		Story.showStory(1, 1, 233);
	}

	public final void updatePerfectSuspended() { handleNavigation(); }

	public final void enterBonusEvent() { enterEvent(6); }

	public final void updateBonusEvent() { updateEvent(); }

	public final void enterBattleSuspended() {
		SpriteSlots.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, 336);
	}

	public final void updateBattleSuspended() { handleNavigation(); }

	public final void enterQuestionPages() {
		Display.setSoftKeys(-1, -1);

		SpriteSlots.add((byte) 107);
		SpriteSlots.add((byte) 16);
		SpriteSlots.add((byte) 104);
		SpriteSlots.add((byte) 106);
		// The marker moves along by page; for example page 2 places it at pageMarkerX + 2 *
		// pageMarkerStep + 1.
		SpriteSlots.setPosition((byte) 106, GameConfig.pageMarkerX + Story.getPage() * GameConfig.pageMarkerStep + 1, 0, true);
	}

	public final void updateQuestionPages() {
		// When layer 106 ends, pages before the last one of chapter 2 wait one second (event 27)
		// and continue; the last page replaces the top layer with 105 and continues when that one
		// ends.
		if (EventBus.hasEvent(16, 106)) {
			if (Story.getPage() < Story.getPageCount(2) - 1) {
				int timer = TimerSlots.schedule(1000, 27, false);
				TimerSlots.start(GameConfig.screenTimer = timer);
			} else {
				SpriteSlots.removeLast(1);
				SpriteSlots.add((byte) 105);
			}
		}
		if (EventBus.hasEvent(16, 105)) {
			goToNextScene();
		}

		if (EventBus.isTriggered(27)) {
			goToNextScene();
		}
	}

	public final void enterSkipSelect() {
		Sound.stop();
		GameConfig.pageCursor = 0;
		GameConfig.topPage = 0;
		// All entries start unchecked, and updateSkipSelect queues every unchecked entry.
		for (int i = 0; i < GameConfig.pageChecked.length; ++i) GameConfig.pageChecked[i] = false;

		Display.setSoftKeys(17, 12);

		SpriteSlots.add((byte) 108, 0, 13);
		SpriteSlots.add((byte) 109);
	}

	public final void updateSkipSelect() {
		int slot = SpriteSlots.findSlot((byte) 109);
		if (EventBus.isTriggered(18)) {
			Sound.play(0, (byte) 1, -1);
			goToPreviousScene();
			return;
		}
		if (EventBus.isTriggered(17)) {
			// Collect the unchecked entries into the skip queue
			int[] skipped = new int[11];
			int skipCount = 0;
			// The skipped array has 11 entries, so pageChecked may have at most 11 entries; for
			// example checks of true, false, true on the first three entries queue index 1 first.
			for (int i = 0; i < GameConfig.pageChecked.length; ++i) {
				if (!GameConfig.pageChecked[i]) {
					skipped[skipCount++] = i;
				}
			}

			Sound.play(0, (byte) 1, -1);
			// With nothing left unchecked there is no queue and the story continues normally.
			if (skipCount == 0) {
				Story.skipQueue = null;
				goToNextScene();
				return;
			}
			Story.skipQueue = new int[skipCount];
			System.arraycopy(skipped, 0, Story.skipQueue, 0, skipCount);
			Story.skipIndex = 0;
			goToNextScene();
			return;
		}

		// Two entries are visible; the cursor moves between them and scrolls at the edges
		boolean paged = false;
		// Up at the lower row only moves the highlight to the upper row; at the upper row the two
		// visible entries scroll by one. For example with topPage 3 and cursor 4, up gives cursor
		// 3 with topPage unchanged.
		if (EventBus.hasEvent(0, -1) && GameConfig.pageCursor > 0) {
			if (GameConfig.pageCursor != GameConfig.topPage) {
				Display.findSprite(slot, 131143, 0).setVisible(true);
				Display.findSprite(slot, 131143, 1).setVisible(false);
				Display.findSprite(slot, 16842786, 0).setVisible(true);
				Display.findSprite(slot, 16908322, 0).setVisible(true);
				Display.findSprite(slot, 16842786, 1).setVisible(false);
				Display.findSprite(slot, 16908322, 1).setVisible(false);
			} else {
				GameConfig.topPage--;
			}
			GameConfig.pageCursor--;
			paged = true;
		}
		// Down at the upper row moves the highlight to the lower row; at the lower row the window
		// scrolls. For example topPage 3 with cursor 3 gives cursor 4, and a second press gives
		// topPage 4 and cursor 5.
		if (EventBus.hasEvent(0, -2) && GameConfig.pageCursor < GameConfig.pageChecked.length - 1) {
			if (GameConfig.pageCursor == GameConfig.topPage) {
				Display.findSprite(slot, 131143, 0).setVisible(false);
				Display.findSprite(slot, 131143, 1).setVisible(true);
				Display.findSprite(slot, 16842786, 0).setVisible(false);
				Display.findSprite(slot, 16908322, 0).setVisible(false);
				Display.findSprite(slot, 16842786, 1).setVisible(true);
				Display.findSprite(slot, 16908322, 1).setVisible(true);
			} else {
				GameConfig.topPage++;
			}
			GameConfig.pageCursor++;
			paged = true;
		}

		// After any move both visible rows, the help text for the cursor entry, the check marks
		// and the arrows are redrawn; the arrows show whether entries remain above or below.
		if (paged) {
			if (GameConfig.pageCursor > 0) {
				Display.findSprite(slot, 196642, 0).setVisible(true);
			} else {
				Display.findSprite(slot, 196642, 0).setVisible(false);
			}

			if (GameConfig.pageCursor < GameConfig.pageChecked.length - 1) {
				Display.findSprite(slot, 262178, 0).setVisible(true);
			} else {
				Display.findSprite(slot, 262178, 0).setVisible(false);
			}

			Counter label = Display.getLabel(slot, 0);
			label.setText(GameConfig.menuTextIds[GameConfig.topPage]);
			label.setAlign((byte) 0);

			label = Display.getLabel(slot, 1);
			label.setText(GameConfig.menuTextIds[GameConfig.topPage + 1]);
			label.setAlign((byte) 0);

			label = Display.getLabel(slot, 2);
			label.setText(GameConfig.helpTextIds[GameConfig.pageCursor]);
			label.setAlign((byte) 1);

			((AnimatedSprite) Display.getWidgetById((byte) 109, 0)).setFrameByIndex(GameConfig.pageChecked[GameConfig.topPage] ? 65721 : 16842937, false);
			((AnimatedSprite) Display.getWidgetById((byte) 109, 1)).setFrameByIndex(GameConfig.pageChecked[GameConfig.topPage + 1] ? 65721 : 16842937, false);

			Display.findSprite(slot, 65722, 0).setVisible(GameConfig.pageChecked[GameConfig.topPage]);
			Display.findSprite(slot, 65722, 1).setVisible(GameConfig.pageChecked[GameConfig.topPage + 1]);
		}

		// A pending toggle animation is applied only once layer 108 has reached step 13, and then
		// cleared.
		if (SpriteSlots.getStep((byte) 108) >= 13 && GameConfig.toggleFrame != -1) {
			SpriteSlots.replaceAt((byte) 108, (byte) 108, GameConfig.toggleFrame, 13);
			GameConfig.toggleFrame = -1;
		}

		if (EventBus.hasEvent(0, -3) || EventBus.hasEvent(0, -4)) {
			// Left or right flips the check of the entry under the cursor; its row on screen is
			// cursor minus topPage.
			GameConfig.pageChecked[GameConfig.pageCursor] = !GameConfig.pageChecked[GameConfig.pageCursor];

			((AnimatedSprite) Display.getWidgetById((byte) 109, GameConfig.pageCursor - GameConfig.topPage)).setFrameByIndex(GameConfig.pageChecked[GameConfig.pageCursor] ? 65721 : 16842937, false);

			Display.findSprite(slot, 65722, GameConfig.pageCursor - GameConfig.topPage).setVisible(GameConfig.pageChecked[GameConfig.pageCursor]);

			// Queues the animation frame for the toggle: 4 for checked and 0 for unchecked.
			GameConfig.toggleFrame = (GameConfig.pageChecked[GameConfig.pageCursor] ? 4 : 0);
		}
	}

	public final void enterShortGuide() {
		Display.setSoftKeys(17, 12);
		SpriteSlots.add((byte) 16);
		if (previousScreen == 13) setSubState((byte) 0);
		else setSubState((byte) 3);
	}

	public final void updateShortGuide() {
		if (EventBus.isTriggered(17)) {
			if (subState == 3) {
				goToNextScene();
			} else {
				++Story.stepIndex;
				setSubState((byte) (subState + 1));
			}
			return;
		} else if (EventBus.isTriggered(18)) {
			if (subState == 0) {
				goToPreviousScene();
			} else {
				--Story.stepIndex;
				setSubState((byte) (subState - 1));
			}
		}
	}

	public final void enterAnimationDemo() {
		SpriteSlots.add((byte) 16);
		// Layer 9 stays suspended until the player confirms; its end (event 16) then moves on to
		// the next scene.
		SpriteSlots.setSuspended(SpriteSlots.add((byte) 9), true);
		Display.setSoftKeys(21, 12);
	}

	public final void updateAnimationDemo() {
		if (EventBus.isTriggered(17)) {
			SpriteSlots.setSuspended(SpriteSlots.findSlot((byte) 9), false);
			SpriteSlots.enableLoop((byte) 9);
			return;
		} else if (EventBus.isTriggered(18)) {
			goToPreviousScene();
			return;
		}

		if (EventBus.hasEvent(16, 9)) {
			goToNextScene();
		}
	}

	public final void enterCutscene() {
		Display.clearSoftKeys();
		SpriteSlots.add((byte) 6);
	}

	public final void updateCutscene() {
		if (EventBus.hasEvent(16, 6)) {
			goToNextScene();
		}
	}

	public final void enterLongGuide() {
		Display.setSoftKeys(17, 12);
		SpriteSlots.add((byte) 16);
		if (previousScreen == 13) setSubState((byte) 0);
		else setSubState((byte) 5);
	}

	public final void updateLongGuide() {
		if (EventBus.isTriggered(17)) {
			if (subState == 5) {
				goToNextScene();
			} else {
				++Story.stepIndex;
				setSubState((byte) (subState + 1));
			}
			return;
		} else if (EventBus.isTriggered(18)) {
			if (subState == 0) {
				goToPreviousScene();
			} else {
				--Story.stepIndex;
				setSubState((byte) (subState - 1));
			}
		}
	}

	public final void enterInterruption() {
		// Flags 5 add the shade overlay and block input while the popup is open.
		pushState(5);
		Sound.pause();
		int slot = SpriteSlots.add((byte) 22);
		// Widget 2 holds the option list in the pause menu; the popup only shows the label.
		Display.getWidget(slot, 2).setVisible(false);
		Display.getLabel(slot, 0).setText(52);
		Display.setSoftKeys(20, -1);
		// Remember whether the soft key bar was shown
		GameConfig.barWasVisible = Display.softKeyBar.visible;
		Display.softKeyBar.setVisible(true);
	}

	public final void updateInterruption() {
		if (EventBus.isTriggered(17)) {
			// popupReturn holds the screen that was active when the popup opened (see run()).
			goToScreen(GameConfig.popupReturn);
		}
	}

	public final void exitInterruption() {
		// Removes layer 22 before popState, which then removes the shade added by pushState.
		SpriteSlots.removeLast(1);
		popState();
		Sound.resume();
		if (!GameConfig.barWasVisible) {
			Display.softKeyBar.setVisible(false);
		}
	}

	public final void enterPauseMenu() {
		pushState(5);
		Sound.pause();
		int slot = SpriteSlots.add((byte) 22);
		Widget listArea = Display.getWidget(slot, 2);
		// With retry available the list has three options, otherwise two.
		int[] opts = (Story.retryAvailable ? new int[]{49, 6, 50} : new int[]{6, 50});
		Display.replaceWidget(listArea, new ScrollList(listArea.bounds, opts), true);

		// opts always has two or three entries here, so the menu starts at step 0 and shows the
		// option list.
		if (opts.length > 1 || Story.isBattleScreen(mapScreen(GameConfig.pauseReturn))) {
			setSubState((byte) 0);
		} else {
			setSubState((byte) 3);
		}
	}

	public final void updatePauseMenu() {
		// GameConfig.pauseMenuStep is the sub-step set by setSubState for screen 5.
		switch (GameConfig.pauseMenuStep) {
			case 0:
				if (EventBus.isTriggered(17)) {
					ScrollList list = (ScrollList) Display.findWidgetOfType(SpriteSlots.findSlot((byte) 22), 7);

					int option = list.selectedIndex;
					// Without the first option the list starts one entry later
					if (!Story.retryAvailable) {
						++option;
					}

					switch (option) {
						// option is the full-list index: 0 (retry entry) goes to step 2, 1 to
						// sound at step 1, 2 to step 3. For example without retry, selecting the
						// first row gives option 1.
						case 0: setSubState((byte) 2); break;
						case 1: setSubState((byte) 1); break;
						case 2: setSubState((byte) 3); break;
					}
					return;

				} else if (EventBus.isTriggered(18)) {
					if (Story.isBattleScreen(mapScreen(GameConfig.pauseReturn)) && Story.event != null) {
						Story.event.stop();
					}

					goToScreen(GameConfig.pauseReturn);
				}
				return;
			case 1:
				if (EventBus.isTriggered(17)) {
					Counter label = Display.getLabel(SpriteSlots.findSlot((byte) 22), 0);

					// The label shows text 2 or 3 depending on the current sound state (see
					// setSubState case 1). Confirming switches to the other state.
					int shownText = label.textId;

					if (shownText == 2) {
						Sound.enabled = 1;
					} else if (shownText == 3) {
						Sound.enabled = 0;
					}

					setSubState((byte) 0);
					return;

				} else if (EventBus.isTriggered(18)) {
					setSubState((byte) 0);
				}
				return;
			case 2:
				// Confirm stops the running event and sets quitRequested, which the main loop
				// posts as event 40 to the resumed screen; other input is ignored here.
				if (EventBus.isTriggered(17)) {
					if (Story.event != null) {
						Story.event.stop();
					}
					Story.quitRequested = true;
				} else {
					return;
				}
				goToScreen(GameConfig.pauseReturn);
				return;
			case 3:
				if (EventBus.isTriggered(17)) {

					// Quitting to the chapter menu unwinds every stacked overlay. pauseReturn is
					// set to 44 so the exit handler treats the target as screen 44.
					GameConfig.unwindAll = true;
					if (Story.isBattleScreen(mapScreen(GameConfig.pauseReturn))) {
						Story.closeEvent();
					}
					if (Story.skipQueue != null) {
						Story.skipQueue = null;
						Story.skipTarget = -1;
					}
					Display.resetView();

					GameConfig.pauseReturn = 44;
					changeScreen((short) 44, (short) 3);
					return;

				} else if (EventBus.isTriggered(18)) {
					// Back returns to the option list when there is one to show; otherwise the
					// pause menu closes.
					if (((ScrollList) Display.findWidgetOfType(SpriteSlots.findSlot((byte) 22), 7)).items.length > 1 || Story.isBattleScreen(mapScreen(GameConfig.pauseReturn))) {
						setSubState((byte) 0);
						return;
					}

					if (Story.isBattleScreen(mapScreen(GameConfig.pauseReturn)) && Story.event != null) {
						Story.event.stop();
					}

					goToScreen(GameConfig.pauseReturn);
				}
				return;
		}
	}

	public final void exitPauseMenu() {
		// Removes layer 22, the last layer added by enterPauseMenu.
		SpriteSlots.removeLast(1);

		popState();

		// Unwind the full state stack
		while (GameConfig.unwindAll && stackDepth > 0) {
			// Each extra level popped also drops every dialog frame.
			popState();
			frameIndex = -1;
		}
		// After a full unwind no layer keeps the focus.
		if (GameConfig.unwindAll) {
			SpriteSlots.clearFocus();
		}

		GameConfig.unwindAll = false;

		// pauseReturn holds the screen that was paused. Music stays off on battle screens and
		// screen 48, or when sound is disabled. Otherwise paused music resumes, or the track
		// restarts if no player is paused.
		short screen = mapScreen(GameConfig.pauseReturn);
		if (Sound.enabled == 0 || Story.isBattleScreen(screen)
				|| screen == 48)
		{
			Sound.stop();
		} else {
			if (Sound.player != null && Sound.state == 0) {
				Sound.resume();
			} else {
				Sound.play(0, (byte) 1, -1);
			}
		}
	}

	/**
	 * Opens the frame pushed by pushFrameFull. frameIndex is raised before restoreFrame, so the
	 * new top frame is read. dialogAnswer stays -1 until a soft key answers the dialog.
	 */
	public final void enterDialog() {
		++frameIndex;
		GameConfig.dialogAnswer = -1;

		restoreFrame();

		// dialogFlags 2 gives a shaded overlay, 1 a plain push, any other value keeps the layer
		// masks (flag 2).
		if (GameConfig.dialogFlags == 2) {
			pushState(1);
		} else if (GameConfig.dialogFlags == 1) {
			pushState(0);
		} else {
			pushState(2);
		}

		// Each dialog type uses its own layer; dialogLayer keeps its old value for a type outside
		// 0 to 4.
		switch (GameConfig.dialogType) {
			case 0:
				GameConfig.dialogLayer = 17;
				break;
			case 1:
				GameConfig.dialogLayer = 19;
				break;
			case 2:
				GameConfig.dialogLayer = 20;
				break;
			case 3:
				GameConfig.dialogLayer = 21;
				break;
			case 4:
				GameConfig.dialogLayer = 18;
				break;
		}
		// The dialog layer loops until updateDialog marks it finished.
		if (GameConfig.dialogLayer >= 0) {
			SpriteSlots.add(GameConfig.dialogLayer);
			SpriteSlots.enableLoop(GameConfig.dialogLayer);
		}

		Display.setSoftKeys(GameConfig.dialogLeftLabel, GameConfig.dialogRightLabel);

		// Auto-close dialogs post event 20 after three seconds.
		if (GameConfig.dialogAutoClose) {
			int timer = TimerSlots.schedule(3000, 20, false);
			TimerSlots.start(GameConfig.dialogTimer = timer);
		}
	}

	public final void updateDialog() {
		// The timeout (20) and a soft key answer (17 or 18) both finish the dialog layer and let
		// it run to its end; event 16 after the layer stops returns to dialogReturn.
		if (EventBus.isTriggered(20)) {
			if (GameConfig.dialogTimer != -1) {
				TimerSlots.cancel(GameConfig.dialogTimer);
				GameConfig.dialogTimer = -1;
			}

			// The timer is cancelled first so a later event 20 cannot finish the layer a second
			// time.
			SpriteSlots.markFinished(SpriteSlots.findSlot(GameConfig.dialogLayer));
			SpriteSlots.setSuspended(SpriteSlots.findSlot(GameConfig.dialogLayer), false);

		} else if (EventBus.isTriggered(17) || EventBus.isTriggered(18)) {
			if (EventBus.isTriggered(17)) {
				// Records which soft key answered. Callers read dialogAnswer == 17 as yes once event 29
				// arrives.
				GameConfig.dialogAnswer = 17;
			} else {
				GameConfig.dialogAnswer = 18;
			}
			SpriteSlots.markFinished(SpriteSlots.findSlot(GameConfig.dialogLayer));
			SpriteSlots.setSuspended(SpriteSlots.findSlot(GameConfig.dialogLayer), false);
		} else if (EventBus.isTriggered(16) && !SpriteSlots.isRunning(GameConfig.dialogLayer)) {
			goToScreen(GameConfig.dialogReturn);
		}
	}

	public final void exitDialog() {
		// Sets dialogLayer back to -1 so the next dialog of an unknown type adds no layer.
		if (GameConfig.dialogLayer >= 0) {
			SpriteSlots.remove(GameConfig.dialogLayer);
			GameConfig.dialogLayer = -1;
		}

		popState();

		// When unwinding, every frame is dropped; otherwise the previous frame's values are
		// restored so its dialog resumes.
		if (GameConfig.unwindAll) {
			frameIndex = -1;
		} else {
			--frameIndex;
			if (frameIndex >= 0) {
				restoreFrame();
			}
			// Compact the frames array: shift live entries down
			for (int fi = frameIndex + 1; fi < 2 && frames[fi + 1] != null; ++fi) {
				// Copies frames above the new top one place down while the next entry is set,
				// stopping at index 2.
				for (int fj = 0; fj < 3; ++fj) {
					frames[fi][fj] = frames[fi + 1][fj];
				}
			}
		}

		// Pops the rest of the state stack when quitting to the chapter menu.
		while (GameConfig.unwindAll && stackDepth > 0) {
			popState();
		}
		GameConfig.unwindAll = false;

		// The main loop sees dialogClosed, posts 29 on the next frame and refreshes the soft keys. Event
		// 29 tells the screen underneath that the dialog has closed.
		GameConfig.dialogClosed = true;
	}

	public final void enterExitPrompt() {
		SpriteSlots.add((byte) 0);
		// The right key command is 18 when either TitleScene.loadOptions or GameScene.initialize
		// returns true, otherwise 31; GameScene.initialize is called only when loadOptions
		// returned false.
		Display.setSoftKeyCommands(-1, 17, -1, TitleScene.loadOptions() || GameScene.initialize() ? 18 : 31);
		Display.softKeyBar.setVisible(false);
	}

	public final void updateExitPrompt() {
		// Command 31 returns to the main menu; command 30 opens the selected link and then ends
		// the loop.
		if (EventBus.isTriggered(31)) {
			Display.resetView();
			Display.softKeyBar.setVisible(true);
			Sound.play(0, (byte) 1, -1);
			changeScreen((short) 11, (short) 3);
		} else if (EventBus.isTriggered(30)) {
			// Prefers the option chosen on the title scene and falls back to the game scene's
			// link.
			openUrl(TitleScene.selectedOption != null ? TitleScene.selectedOption : GameScene.selectedLink);
			CMIDlet.state = 2;
		}
	}

	// Saves input, layer, timer and soft key state before an overlay screen.
	// Flag 1 adds a shaded overlay, flag 2 keeps the layer mask, flag 4 blocks input.
	private static void pushState(int flags) {
		// Allocated on first use with room for three levels, the same as the soft key snapshots.
		if (savedActiveMasks == null) {
			savedActiveMasks = new int[3];
			masksSaved = new boolean[3];
			savedLoopMasks = new int[3];
			savedHandleMasks = new int[3];
			savedTimers = new int[3];
			savedNextFree = new int[3];
			savedFocus = new int[3];
			stackDepth = 0;
		}

		// Keeps a copy of the soft key labels and commands, so popState can put back the keys of
		// the screen underneath. A fourth nested push is not recorded, and popState then restores
		// only three.
		IconBar bar = Display.softKeyBar;
		if (bar.savedKeys == null) {
			bar.savedKeys = new int[3][];
			bar.savedCount = 0;
		}
		if (bar.savedCount < 3) {
			bar.savedKeys[bar.savedCount] = new int[6];
			bar.savedKeys[bar.savedCount][0] = bar.leftLabel;
			bar.savedKeys[bar.savedCount][1] = bar.leftCommand;
			bar.savedKeys[bar.savedCount][2] = bar.centerLabel;
			bar.savedKeys[bar.savedCount][3] = bar.centerCommand;
			bar.savedKeys[bar.savedCount][4] = bar.rightLabel;
			bar.savedKeys[bar.savedCount][5] = bar.rightCommand;
			++bar.savedCount;
		}

		// Flag 4 blocks input while the overlay is open; without it blocking is switched off.
		if ((flags & 4) != 0) {
			EventBus.setBlocking(true);
		} else {
			EventBus.setBlocking(false);
		}
		// Input and events from before the push are discarded so the overlay does not react to
		// them.
		EventBus.reset();
		EventBus.clearEvents();

		savedNextFree[stackDepth] = SpriteSlots.nextFree;

		// Without flag 2 all existing layers are marked active, and handling and looping are
		// switched off until popState restores the masks; for example with 5 layers activeMask
		// becomes 31.
		if ((flags & 2) == 0) {
			masksSaved[stackDepth] = true;
			savedActiveMasks[stackDepth] = SpriteSlots.activeMask;
			SpriteSlots.activeMask = (1 << SpriteSlots.count) - 1;
			savedHandleMasks[stackDepth] = SpriteSlots.handleMask;
			SpriteSlots.handleMask = 0;
			savedLoopMasks[stackDepth] = SpriteSlots.loopMask;
			SpriteSlots.loopMask = 0;
			SpriteSlots.updateAutoFlag();
		} else {
			masksSaved[stackDepth] = false;
		}
		// The focus is restored by popState, so the overlay starts with no focused layer.
		savedFocus[stackDepth] = SpriteSlots.focusIndex;
		SpriteSlots.clearFocus();

		// Only one shade exists at a time; overlayIndex records the depth so only the matching
		// popState removes it.
		if ((flags & 1) != 0 && overlayIndex < 0) {
			StyledShape shade = new StyledShape(0, 0, 176, 220, 0);
			shade.setStyle((byte) 4);
			Widget[] widgets = {shade};
			if (widgets.length > 0) {
				int slot = SpriteSlots.add((byte) 110);
				for (int j = 0; j < widgets.length; ++j) {
					widgets[j].layer = (byte) j;
					Display.addWidget(slot, widgets[j]);
				}
				overlayIndex = stackDepth;
			}
		}

		// The timer pause state is saved so popState can restore it exactly.
		savedTimers[stackDepth] = TimerSlots.pausedMask();

		// Without flag 2 timers are paused with pause(-1000), with it pauseOthers is used instead.
		if ((flags & 2) == 0) {
			TimerSlots.pause(-1000);
		} else {
			TimerSlots.pauseOthers();
		}

		// Raised last, so every saved value above is stored at the level being pushed.
		++stackDepth;
	}

	private static void popState() {
		// Does nothing with an empty stack, so extra pops are harmless.
		if (stackDepth <= 0) return;
		--stackDepth;

		// Remove the overlay if this level added it
		if (stackDepth == overlayIndex) {
			// Removes the shade layer when popping the level that added it.
			SpriteSlots.remove((byte) 110);
			overlayIndex = -1;
		}

		// Events and held keys are cleared so a key that closed the overlay does not reach the
		// screen underneath.
		EventBus.reset();
		EventBus.clearEvents();
		EventBus.releaseKeys();
		// Restores the timer mask saved at the matching push.
		TimerSlots.restoreMask(savedTimers[stackDepth]);

		// Restore layer state
		SpriteSlots.nextFree = (short) savedNextFree[stackDepth];
		SpriteSlots.focusIndex = savedFocus[stackDepth];

		// Only restore the mask if this level changed it
		if (masksSaved[stackDepth]) {
			SpriteSlots.activeMask = savedActiveMasks[stackDepth];
			SpriteSlots.handleMask = savedHandleMasks[stackDepth];
			SpriteSlots.loopMask = savedLoopMasks[stackDepth];
		}

		// Restore the soft key bar
		IconBar bar = Display.softKeyBar;
		// Restores the last saved soft keys and refreshes the bar.
		if (bar.savedKeys != null && bar.savedCount - 1 >= 0) {
			--bar.savedCount;
			bar.leftLabel = bar.savedKeys[bar.savedCount][0];
			bar.leftCommand = bar.savedKeys[bar.savedCount][1];
			bar.centerLabel = bar.savedKeys[bar.savedCount][2];
			bar.centerCommand = bar.savedKeys[bar.savedCount][3];
			bar.rightLabel = bar.savedKeys[bar.savedCount][4];
			bar.rightCommand = bar.savedKeys[bar.savedCount][5];
			bar.savedKeys[bar.savedCount] = null;
			bar.refresh();
		}
	}

	/**
	 * Dialog with a yes/no answer: type 0 and no auto-close, returning to the calling screen.
	 */
	private void pushFrameWithMenu(int dialogId) {
		pushFrameFull((byte) 0, dialogId, currentScreen, false, 0);
	}

	/**
	 * Dialog that closes by itself after three seconds and returns to the calling screen.
	 */
	private void pushFrame(byte type, int dialogId) {
		pushFrameFull(type, dialogId, currentScreen, true, 0);
	}

	/**
	 * Saves the open dialog's values into its frame, writes the new frame at frameIndex + 1 and
	 * switches to the dialog screen 4; enterDialog then raises frameIndex and reads the new frame.
	 */
	private void pushFrameFull(byte type, int dialogId, short returnScreen, boolean autoClose, int flags) {
		// Save the current dialog's state
		if (frameIndex >= 0) {
			// Saving the open dialog lets restoreFrame bring it back when the nested dialog
			// closes.
			frames[frameIndex] = new int[3];
			frames[frameIndex][0] = GameConfig.dialogId;

			int openScreens = 0;
			int temp = ((GameConfig.dialogCaller & 0xFFFF) << 16) | (GameConfig.dialogReturn & 0xFFFF);
			openScreens |= temp;

			frames[frameIndex][1] = openScreens;

			int openTypeFlags = 0;
			temp = ((GameConfig.dialogType & 0xFF) << 8) | ((GameConfig.dialogAutoClose ? 1 : 0) << 7) | (GameConfig.dialogFlags & 0x3F);
			openTypeFlags |= temp;

			frames[frameIndex][2] = openTypeFlags;
		}

		// Push the new dialog
		frames[frameIndex + 1] = new int[3];
		// Packing example: caller and return 21 give (21 << 16) | 21 = 1376277; type 3 with
		// autoClose and flag 1 gives (3 << 8) | 128 | 1 = 897.
		frames[frameIndex + 1][0] = dialogId;

		int screens = 0;
		// The caller is always the screen active at push time. The returnScreen argument only fills
		// the low half.
		int temp = ((currentScreen & 0xFFFF) << 16) | (returnScreen & 0xFFFF);
		screens |= temp;

		frames[frameIndex + 1][1] = screens;

		int typeFlags = 0;
		// Only the low six bits of flags are kept.
		temp = ((type & 0xFF) << 8) | ((autoClose ? 1 : 0) << 7) | (flags & 0x3F);
		typeFlags |= temp;

		frames[frameIndex + 1][2] = typeFlags;

		GameConfig.dialogLeftLabel = -1;
		GameConfig.dialogRightLabel = -1;

		// Mode 1 switches straight to the dialog screen without a loading placeholder screen.
		changeScreen((short) 4, (short) 1);

		// From a normal screen the caller's exit handler is skipped so it stays set up under the
		// dialog; when the caller is already the dialog screen the flag is left as changeScreen
		// set it.
		if (currentScreen != 4) {
			exitOnTransition = false;
		}
	}

	private static void setDialogKeys() {
		GameConfig.dialogLeftLabel = 25;
		GameConfig.dialogRightLabel = 18;
	}

	/**
	 * Unpacks the frame at frameIndex into the GameConfig dialog fields; for example 897 gives
	 * type 3, autoClose true and flags 1.
	 */
	private void restoreFrame() {
		GameConfig.dialogId = frames[frameIndex][0];

		int screens = frames[frameIndex][1];
		// The high half is cast back to short, so the caller is read exactly as stored.
		GameConfig.dialogCaller = (short) (screens >> 16);
		GameConfig.dialogReturn = (short) screens;

		int typeFlags = frames[frameIndex][2];
		// Shifting by 8 drops the autoClose bit and the flags from the type.
		GameConfig.dialogType = (byte) (typeFlags >> 8);
		GameConfig.dialogAutoClose = ((typeFlags >> 7) & 1) == 1;
		GameConfig.dialogFlags = typeFlags & 0x3F;
	}

	// Resolves the placeholder screens 3 (last screen) and 4 (dialog caller)
	public final short mapScreen(short screen) {
		// During a transition the destination counts, unless it is the dialog screen; then
		// placeholders 3 and 4 become lastScreen and the dialog caller, for example a pauseReturn
		// of 3 maps to lastScreen.
		if (EventBus.isTriggered(6) && targetScreen != 4) {
			screen = targetScreen;
		}
		if (screen == 3) {
			screen = lastScreen;
		}
		if (screen == 4) {
			screen = GameConfig.dialogCaller;
		}

		return screen;
	}

	// -1: no pause possible, 1: popup, 0: pause menu
	private int pauseMenuType() {
		short screen = mapScreen(currentScreen);
		// Overlay screens and screens 2 and 14 never open another overlay.
		if (screen == 5 || screen == 6
				|| screen == 2
				|| screen == 14) {
			return -1;
		}

		// Menu and system screens get the popup; all story and event screens get the pause menu.
		switch (screen) {
			case 7: case 8: case 9: case 10: case 11: case 12: case 13:
			case 15: case 44: case 45: case 61: case 62:
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Packs all three slots and overwrites record 1; recordStore must have been opened by
	 * enterLoading, and failures are ignored.
	 */
	public static void saveGame(short screen) {
		try {
			byte[] record = new byte[171];
			SaveData.packSlots(record);
			SaveData.recordStore.setRecord(1, record, 0, 171);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns false for input screens and a few others; the main loop's input-screen list shares
	 * six of these screens.
	 */
	public final boolean canLeaveScreen() {
		switch (currentScreen) {
			case 18:
			case 23:
			case 27:
			case 29:
			case 30:
			case 31:
			case 42:
			case 46:
				return false;
		}
		return true;
	}

	/**
	 * Hands the link to the platform; failures are ignored and the caller ends the loop anyway.
	 */
	public static void openUrl(String url) {
		try {
			CMIDlet.instance.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		} catch (Throwable t) {
		}
	}
}
