import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameController extends ScreenManager implements Runnable {

	private static Display canvas = null;
	private static GameController instance = null;
	private static long frameStartTime;

	// Current sub-step of the screen being processed
	private static byte subState = -1;
	public static int lastCommand = -1;

	private static boolean resourcesLoaded;
	private static boolean progressFull;

	// Saved layer state, one entry per pushed level (indexed by stackDepth)
	private static int[] savedMasks;
	private static int[] savedCounts;
	private static int[] savedTotals;
	private static boolean[] savedActive;   // whether this level changed the mask
	private static int[] savedTimers;       // timer mask when pushed
	private static int[] savedStates;       // Layers.nextFree when pushed
	private static int[] savedModes;        // Layers.updateMode when pushed
	private static int stackDepth;          // current stack depth (0 = base)
	private static int overlayIndex = -1;   // stack depth where the overlay was pushed (-1 = none)

	// Dialog frame stack: each entry holds 3 packed int values
	// [dialog id, caller screen << 16 | return screen, type << 8 | autoClose << 7 | flags]
	private int[][] frames = new int[3][];
	private byte frameIndex = -1;

	public static GameController getInstance() {
		if (instance == null) {
			instance = new GameController();
		}
		return instance;
	}

	private GameController() {
		canvas = CMIDlet.canvas;
		changeScreen((short) 8, (short) 2);
	}

	/**
	 * Main loop: one frame per pass until CMIDlet.state becomes 2, then the MIDlet is destroyed.
	 */
	public final void run() {

		while (CMIDlet.state != 2) {

			Thread.yield();
			GameController gameCtrl = this;
			frameStartTime = System.currentTimeMillis();
			// While the display is frozen no input, timer or screen logic runs. The continue also
			// skips the frame pacing, so the loop only yields.
			if (Display.frozen)
				continue;

			if (Input.hasQueued()) {
				Input.processQueue();
			}

			Timers.advance();

			// The paused flag set by exitDialog becomes event 29 for the screen underneath. The
			// flag is cleared further down after updateScreen has seen the event.
			if (State.paused) {
				Input.post(29);
			}
			if (Story.quitRequested) {
				Input.post(40);
				Story.quitRequested = false;
			}

			pauseCheck: {
				if (Input.isTriggered(0)) {
					// Map soft key presses to the commands of the soft key bar
					if (Display.softKeyBar != null) {
						SoftKeyBar eq = Display.softKeyBar;
						// Soft keys -6, -7 and -5 (left, right, centre) turn into the bar's
						// commands. A slot with command -1 is ignored.
						if (Input.hasEvent(0, -6) && eq.leftCommand != -1) Input.post(eq.leftCommand);
						if (Input.hasEvent(0, -7) && eq.rightCommand != -1) Input.post(eq.rightCommand);
						if (Input.hasEvent(0, -5) && eq.centerCommand != -1) Input.post(eq.centerCommand);
					}

					if (Input.hasEvent(0, 42)) {
						Input.post(23);
					}

					if (Input.hasEvent(0, 42)) {
						int pendingScreen = getInstance().currentScreen;
						boolean isBossScreen = pendingScreen == 18
						|| pendingScreen == 23
						|| pendingScreen == 27
						|| pendingScreen == 29
						|| pendingScreen == 30
						|| pendingScreen == 31;

						// Key 42 does not open the pause path on these screens. The break also
						// skips the event 21 handling below.
						if (isBossScreen) {
							break pauseCheck;
						}
						Input.consume(0, 42);
						// Key 42 opens the pause menu only when the state is 0. The popup case is
						// left to event 21.
						if (gameCtrl.computeSoftKeyState() == 0) {
							State.soundEnabled = true;
							State.stepCount = 0;
						}
					}
				}

				if (Input.isTriggered(21)) {
					Input.clear(21);
					State.soundEnabled = true;
					State.stepCount = gameCtrl.computeSoftKeyState();
					Display.clearInput();
				}
				// Open the pause menu (0) or the popup (1) on top of the current screen
				if (State.soundEnabled && gameCtrl.currentScreen != 3 && gameCtrl.currentScreen != 14 && !Input.isTriggered(6)) {
					State.soundEnabled = false;
					switch (State.stepCount) {
						case 0: {
								ScreenManager screen = gameCtrl;
								// Progress is saved before the pause menu opens. canvasHeight
								// records the screen to return to, and the transition is told not
								// to run that screen's exit handler.
								saveGame(gameCtrl.currentScreen);
								State.canvasHeight = screen.currentScreen;
								screen.changeScreen((short) 5, (short) 1);
								screen.exitOnTransition = false;
							}
							break;
						case 1: {
								ScreenManager screen = gameCtrl;
								// canvasWidth plays the same return-screen role for the popup.
								State.canvasWidth = gameCtrl.currentScreen;
								screen.changeScreen((short) 6, (short) 1);
								screen.exitOnTransition = false;
							}
							break;
					}
				}
			}

			Sound.update();

			if (Input.hasEvents() || needsRefresh) {

				// Screen logic runs only when no transition is pending. Event 6 marks a frame
				// spent on a transition.
				if (!Input.isTriggered(6)) {
					if (Layers.handleMask != 0) {
						Layers.updateAll();
					}
					if (Input.hasPending()) {
						Input.flushPending();
					}
					updateScreen();
					if (State.paused) {
						if (!Input.isTriggered(6)) {
							Display.softKeyBar.refresh();
						}
						State.paused = false;
						Input.clear(29);
					}
				}

				if (Input.isTriggered(6)) {
					// When exitOnTransition is off (overlay opens), the exit handler is skipped.
					// The current frame is drawn instead, so the old screen stays visible under
					// the overlay.
					if (exitOnTransition) {
						exitScreen();
					} else if (Display.repaintNeeded) {
						canvas.render((Graphics) null);
						((GameCanvas) canvas).flushGraphics();
					}

					Input.clear(6);

					// Mode 3 needs its resources loaded first. If that fails the switch falls back
					// to mode 1. Screen 7 always counts as resolved.
					if (transitionMode != 1) {
						boolean resolved = true;
						if (transitionMode == 3) {
							resolved = Resources.load(targetScreen, (short) 3);
						}
						if (targetScreen == 7) {
							resolved = true;
						}
						if (resolved) {
							lastScreen = targetScreen;
							// After this swap targetScreen holds the mode value, and it becomes
							// the current screen below. This seems to be how the placeholder
							// screens 1 and 3 are reached.
							targetScreen = transitionMode;
							needsRefresh = true;
						} else {
							transitionMode = 1;
						}
					}
					// Screen 3 is never recorded as the previous screen, so enter handlers that
					// test previousScreen see the real screen.
					if (currentScreen != 3) {
						previousScreen = currentScreen;
					}

					currentScreen = targetScreen;
					Thread.yield();

					// A normal switch unloads the previous screen's resources. Mode 1 unloads and
					// reloads the current screen's resources instead.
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

				Input.clearEvents();
			}

			if (Display.repaintNeeded) {
				// Drawing may finish on another thread. The wait below holds the frame until
				// paintDone is set.
				Display.paintDone = false;
				canvas.render((Graphics) null);
				((GameCanvas) canvas).flushGraphics();
			}
			while (!Display.paintDone) {
				Thread.yield();
			}

			// When free memory drops below 10000 bytes, a collection and a short sleep run before
			// the next frame.
			if (Runtime.getRuntime().freeMemory() < 10000L) {
				System.gc();
				try { Thread.sleep(30L); } catch (InterruptedException ie) { ie.printStackTrace(); }
			}

			// Minimum frame time in milliseconds
			long fLim = 20L;
			try {
				Thread.sleep(fLim);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			// The loop ensures at least 20 ms per frame even if the sleep wakes early. Example:
			// the frame starts at t and ends no earlier than t + 20. The >= 0 test ends the wait
			// if the clock goes backwards.
			while (System.currentTimeMillis() - frameStartTime >= 0L && System.currentTimeMillis() - frameStartTime < fLim) {
				Thread.yield();
			}
		}

		CMIDlet.instance.destroyApp(false);
	}

	// Sets the sub-step of the current screen and prepares its widgets
	private void setOption(byte optIdx) {

		if (currentScreen == 5) {
			byte idx = optIdx;
			State.maxSteps = optIdx;
			switch (idx) {
				case 0: {
						// Step 0 shows the option list. Steps 1 to 3 hide it and show a single
						// message label instead.
						list laj = (list) Display.findWidgetOfType(Layers.findSlot((byte) 22), 7);
						Widget lac = laj;
						laj.setActive(true);
						lac.setVisible(true);
						Counter la = Display.getLabel(Layers.findSlot((byte) 22), 0);
						la.setVisible(false);
						Display.setSoftKeys(21, 12);
					}
					break;
				case 1:
				case 2:
				case 3: {
						list laj = (list) Display.findWidgetOfType(Layers.findSlot((byte) 22), 7);
						Widget lac = laj;
						laj.setActive(false);
						lac.setVisible(false);
						Counter la = Display.getLabel(Layers.findSlot((byte) 22), 0);
						la.setVisible(true);
						if (idx == 1) {
							// Shows text 2 when sound is off and text 3 when it is on.
							// updatePauseMenu reads the label back.
							la.setText(Sound.enabled == 0 ? 2 : 3);
							Display.setSoftKeys(25, 18);
						} else if (idx == 2) {
							la.setText(Story.getText(Story.getTitleId(Story.currentIndex)));
							Display.setSoftKeys(17, -1);
						} else if (idx == 3) {
							la.setText(51);
							Display.setSoftKeys(25, 18);
						}
					}
					break;
			}
			return;
		}

		subState = optIdx;

		switch (currentScreen) {
			case 12: {
					switch (optIdx) {
						case 0: {
								// Enable the unused slots
								int i = 0;
								// The save-slot menu: mode 0 enables free slots for a new game,
								// while modes 1 and 2 enable used slots. Mode 2 also switches the
								// menu style.
								while (i < 3) {
									Menu.setEnabled(i, !Story.isSlotUsed(i));
									++i;
								}
								Menu.setStyle(0);
							}
							break;
						case 1: {
								// Enable the used slots
								int i = 0;
								while (i < 3) {
									Menu.setEnabled(i, Story.isSlotUsed(i));
									++i;
								}
								Menu.setStyle(0);
							}
							break;
						case 2: {
								int i = 0;
								while (i < 3) {
									Menu.setEnabled(i, Story.isSlotUsed(i));
									++i;
								}
								Menu.setStyle(1);
							}
							break;
					}
					return;
				}
			case 21: {
					switch (optIdx) {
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
			case 64: {
					switch (optIdx) {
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
			case 67: {
					switch (optIdx) {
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
					switch (optIdx) {
						case 0: {
								// Layers 26 and 28 take turns. Each step removes the other's layer
								// first so the two never show together.
								if (Layers.isLoaded(26)) Layers.remove((byte) 26);
								Story.showMessage(0, 76);
								Display.getLabel(Layers.findSlot((byte) 34), 0).setHighlighted(true);
								Layers.add((byte) 28, 0, 0);
								Display.setSoftKeys(17, 12);
							}
							break;
						case 1: {
								if (Layers.isLoaded(28)) Layers.remove((byte) 28);
								Display.getLabel(Layers.findSlot((byte) 34), 0).setHighlighted(false);
								int widgetIdx = Layers.add((byte) 26);
								Counter la = Display.getLabel(widgetIdx, 0);
								la.setText(83);
								la = Display.getLabel(widgetIdx, 2);
								la.setText(Story.customName);
								la = Display.getLabel(widgetIdx, 1);
								la.setText(Story.getText(84));
								Display.setSoftKeys(25, 12);
							}
							break;
					}
					return;
				}
			case 33: {
					switch (optIdx) {
						case 0: {
								Story.showMessage(0, 77);
								Story.setForm(3);
								Story.setMode(1);
								Counter la = Display.getLabel(Layers.findSlot((byte) 8), 0);
								la.setText(TextUtil.toDigits(Story.getPrimaryValue(), 0));
							}
							break;
						case 1: {
								Story.showMessage(0, 78);
								Story.setForm(4);
								Story.setMode(2);
								Counter la = Display.getLabel(Layers.findSlot((byte) 8), 0);
								la.setText(TextUtil.toDigits(Story.getSecondaryValue(), 0));
							}
							break;
					}
					return;
				}
			case 34: {
					switch (optIdx) {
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
			case 35: {
					switch (optIdx) {
						case 0: {
								Story.showMessage(0, 135);
								Layers.add((byte) 15);
							}
							break;
						case 1: {
								Story.showMessage(1, 136);
								Counter la = Display.getLabel(Layers.findSlot((byte) 34), 0);
								la.setText(Story.getText(136));
							}
							break;
					}
					return;
				}
		}
	}

	/**
	 * Moves to the next scene. If there is no next scene, it advances the page or chapter, saves
	 * and returns to screen 13.
	 */
	private void advanceCursor() {
		short key = Story.nextScene();
		if (key >= 0) {
			// While skipping, chapter 2 page 10 stops before screen 73. It takes the next queued
			// target and returns to screen 13.
			if (Story.skipQueue != null && Story.getChapter() == 2 && Story.getPage() == 10 && key == 73) {
				Story.skipTarget = Story.skipQueue[Story.skipIndex++];
				saveGame(currentScreen);
				changeScreen((short) 13, (short) 3);
			} else {
				Story.sceneCount++;
				// stepIndex counts only scenes that have steps.
				if (Story.getStepCount(key) > 0) Story.stepIndex++;
				changeScreen(key, (short) 3);
				Story.onSceneChanged();
			}
			return;
		}
		if (Story.skipQueue != null) {
			// Once the queue is used up, skipping ends.
			if (Story.skipIndex == Story.skipQueue.length) {
				Story.skipQueue = null;
				Story.skipTarget = -1;
			} else {
				Story.skipTarget = Story.skipQueue[Story.skipIndex++];
			}
		} else if (Story.getPage() == Story.getPageCount(Story.getChapter()) - 1) {
			// Last page of the chapter: move on to the next chapter
			int[] nav = Story.progress[Story.slot];
			// nav[0] is the chapter and nav[1] the page within it. The page restarts at 0 in each
			// new chapter.
			nav[0]++;
			nav[1] = 0;
			if (Story.getChapter() == 1) Story.advanceChapter();
			// A finished slot goes to screen 44 without saving here.
			if (Story.isSlotComplete(Story.slot)) {
				changeScreen((short) 44, (short) 3);
				return;
			}
		} else {
			Story.progress[Story.slot][1]++;
		}
		saveGame(currentScreen);
		changeScreen((short) 13, (short) 3);
	}

	/**
	 * Goes one scene back, or to screen 13 at the first scene. For stepIndex it checks the step
	 * count of the screen being left.
	 */
	private void retreatCursor() {
		short key = Story.previousScene();
		if (key >= 0) {
			Story.sceneCount--;
			if (Story.getStepCount(currentScreen) > 0) Story.stepIndex--;
			changeScreen(key, (short) 3);
			Story.onSceneChanged();
			return;
		}
		changeScreen((short) 13, (short) 3);
	}

	// Moves forward on key 17 and back on key 18.
	// Returns true if navigation was triggered.
	private boolean handleNavigation() {
		if (Input.isTriggered(17)) {
			advanceCursor();
			return true;
		} else if (Input.isTriggered(18)) {
			retreatCursor();
			return true;
		}
		return false;
	}

	private void enterStage(int difficulty) {
		Display.setSoftKeys(-1, 12);
		Sound.stop();
		Story.startStage(difficulty);
		Story.prepareEvent();
		setOption((byte) 0);
		needsRefresh = true;
	}

	private void handleConfirm() {
		if (Input.isTriggered(18)) {
			Story.closeEvent();
			Sound.play(0, (byte) 1, -1);
			if (State.helpShown) {
				changeScreen((short) 45, (short) 3);
			} else {
				retreatCursor();
			}
			return;
		}
		// Event flow: intro, then optional step info, then waiting for the step to finish. Later
		// steps pass through sub-step 3 before looping back to 1. The last step closes the event
		// and moves to screen 50.
		switch (subState) {
			case 0: {
					if (Input.isTriggered(29)) {
						if (((EventScript) Story.event).stepCount > 1) {
							setOption((byte) 1);
							pushFrame((byte) 2, 44);
						} else {
							setOption((byte) 2);
							Story.showEventChoices();
						}
						return;
					}
					// The intro dialog opens once. With needsRefresh cleared, this update does not
					// rerun until new input arrives.
					needsRefresh = false;
					pushFrame((byte) 1, Story.getIntroDialog(Story.currentIndex));
				}
				break;
			case 1: {
					if (Input.isTriggered(29)) {
						setOption((byte) 2);
						Story.showEventChoices();
					}
				}
				break;
			case 2: {
					if (!Story.isWaiting()) {
						Story.retryAvailable = false;
						Story.finishEventStep();
						// Last step of the event
						if (((EventScript) Story.event).step == ((EventScript) Story.event).stepCount - 1) {
							Story.completeEvent();
							Story.closeEvent();
							Sound.play(0, (byte) 1, -1);
							changeScreen((short) 50, (short) 3);
						} else {
							setOption((byte) 3);
							pushFrameFull((byte) 3, 44, currentScreen, true, 1);
						}
					}
				}
				break;
			case 3: {
					if (Input.isTriggered(29)) {
						Story.endEventStep();
						++((EventScript) Story.event).step;
						Story.prepareEvent();
						setOption((byte) 1);
						pushFrame((byte) 2, 44);
					}
				}
				break;
		}
	}

	private void handleSideKeys() {
		if (Input.isTriggered(17)) {
			// currentStep 1 on layer 1 means the last page is shown. Only then does forward
			// continue the story; otherwise it goes back to screen 13.
			if (Layers.currentStep[Layers.findSlot((byte) 1)] == 1) {
				advanceCursor();
			} else {
				changeScreen((short) 13, (short) 3);
			}
		} else if (Input.isTriggered(18)) {
			retreatCursor();
		} else if (Input.hasEvent(0, -3)) {
			if (Layers.currentStep[Layers.findSlot((byte) 1)] == 1) {
				Layers.setStepByKey((byte) 1, 0);
			}
		} else if (Input.hasEvent(0, -4)) {
			if (Layers.currentStep[Layers.findSlot((byte) 1)] == 0) {
				Layers.setStepByKey((byte) 1, 1);
			}
		}
	}

	// Updates the soft keys to the state of the input field
	private static void refreshLayout() {
		InputField d = (InputField) Display.getWidgetById((byte) 27, 0);
		int x, y;
		if (d.mode != 0 && d.isFocused()) {
			x = 17;
			y = 17;
		} else {
			x = -1;
			y = -1;
		}
		int w, h;
		if (d.textLength > 0) {
			w = 13;
			h = 11;
		} else {
			w = 12;
			h = 18;
		}
		if (Display.softKeyBar.leftLabel != x || Display.softKeyBar.rightLabel != w) {
			Display.setSoftKeyCommands(x, y, w, h);
		}
	}

	public final void onSuspend() {
		State.suspended = true;
		Display.repaintNeeded = true;
		if (Resources.total > 0) {
			Resources.lock(2);
		}
	}

	public final void onResume() {
		if (!Resources.isLoading()) {
			restartScreen();
			Resources.finishLoading();
			State.suspended = false;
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
	 * The screen height is read once. Below 220 pixels the soft key bar moves up by the
	 * difference, for example 208 gives -12.
	 */
	public final void enterLoading() {
		if (Display.screenHeight < 0) {
			Display.screenHeight = ((Displayable) canvas).getHeight();
			if (Display.screenHeight < 220) {
				Display.softKeyBar.translate(0, Display.screenHeight - 220);
			}
		}

		Display.softKeyBar.setVisible(false);

		Layers.init();
		Resources.init();

		try {
			// The store is created if missing. A new store gets one zeroed 171-byte record, so
			// record 1 always exists for saveGame.
			SaveStore.store = RecordStore.openRecordStore("AMA_ACSS", true);
			if (SaveStore.store.getNumRecords() < 1) {
				byte[] init = new byte[171];
				SaveStore.write(init);
				SaveStore.store.addRecord(init, 0, 171);
			} else {
				// Load existing save data: 3 slots of 57 bytes each
				try {
					byte[] buf = SaveStore.store.getRecord(1);
					int pos = 0;
					// Each slot is 57 bytes: an 8-byte name, 9 single bytes, 2 shorts and 9 ints
					// (8 + 9 + 4 + 36 = 57). A first byte of 0 marks an empty slot.
					for (int slot = 0; slot < 3; ++slot) {
						if (buf[pos] == 0) {
							// Empty slot
							pos += 57;
							continue;
						}
						// Name: 8 bytes, zero-terminated
						byte[] name = new byte[8];
						int nameLen = 0;
						while (nameLen < 8 && buf[pos] != 0) {
							name[nameLen++] = buf[pos++];
						}
						Story.names[slot] = new byte[nameLen];
						System.arraycopy(name, 0, Story.names[slot], 0, nameLen);
						// Skips the unused part of the name, so the stats always start at slot
						// offset 8.
						pos += 8 - nameLen;
						// Progress: 9 single bytes and 2 two-byte values, then 9 four-byte values
						int[] stats = Story.progress[slot];
						stats[0] = buf[pos++];
						stats[1] = buf[pos++];
						stats[2] = buf[pos++];
						stats[3] = buf[pos++];
						stats[4] = buf[pos++];
						stats[5] = buf[pos++];
						stats[6] = buf[pos++];
						stats[7] = buf[pos++];
						stats[8] = buf[pos++];
						stats[9] = Bytes.readShort(buf, pos);
						pos += 2;
						stats[10] = Bytes.readShort(buf, pos);
						pos += 2;
						int[] parties = Story.records[slot];
						for (int p = 0; p < 9; ++p) {
							parties[p] = Bytes.readInt(buf, pos, true);
							pos += 4;
						}
					}
				} catch (Exception ignored) {}
			}
		} catch (Exception ignored) {}

		// The lock on resources is released in updateLoading or onResume once loading ends.
		Resources.lock(2);

		Resources.load(lastScreen, (short) 2);

		Layers.add((byte) 10);
		Layers.enableLoop((byte) 10);
		Layers.setSuspended(Layers.findSlot((byte) 10), true);
		// Timer 27 runs every 100 ms and produces the events that let the progress bar advance.
		Timers.pause(State.bestTime = Timers.schedule(100, 27, true));

		progressFull = false;
		needsRefresh = true;
	}

	public final void updateLoading() {

		boolean pressed = false;

		if (Input.isTriggered(27)) pressed = true;
		if (!resourcesLoaded) {
			if (progressFull) {
				Menu.onLoaded();
				resourcesLoaded = true;
			}
		}

		if (Input.isTriggered(37)) {
			Timers.cancel(State.bestTime);
			State.bestTime = -1;
			restartScreen();
			Resources.finishLoading();
			return;
		}

		short wi = Layers.getFrame((byte) 10);
		int loadedStreams = Resources.loaded;
		int total = Resources.total;
		// Progress frame example: 3 of 8 streams is 37%. With 11 frames, maxIdx 10 gives frame 370
		// / 100 = 3.
		int pct = (loadedStreams * 100) / total;
		if (progressFull) pct = 100;
		int maxIdx = Resources.getFrameCount(10) - 1;
		int newIdx = (pct * maxIdx) / 100;

		if (newIdx != wi) {
			// The bar moves only on a timer tick, so it advances at most one frame every 100 ms.
			if (!pressed) {
				Thread.yield();
				return;
			}
			Layers.setFrame((byte) 10, newIdx);
		}

		// Show the percentage
		Counter lct = Display.getLabel(Layers.findSlot((byte) 10), 0);
		lct.setText((new StringBuffer()).append(pct).append(" %").toString().getBytes());

		// Start the dismiss delay once loading has finished
		if (!progressFull && !Resources.isLoading()) {
			progressFull = true;
			Resources.unlock(2);
			Sound.play(0, (byte) 1);
			Timers.cancel(State.bestTime);
			Timers.pause(State.bestTime = Timers.schedule(1000, 37, false));
		}

	}

	public final void enterSoundPrompt() {
		Layers.add((byte) 29);
		Display.setSoftKeys(25, 18);
		Display.softKeyBar.setVisible(true);
	}

	public final void updateSoundPrompt() {
		if (Input.isTriggered(17) || Input.isTriggered(18)) {
			Sound.enabled = (Input.isTriggered(17) ? (byte) 1 : (byte) 0);
			Display.softKeyBar.setVisible(false);
			changeScreen((short) 9, (short) 3);
		}
	}

	public final void enterSplash() {
		int slot = Layers.add((byte) 36);
		Display.clearSoftKeys();
		Timers.pause(State.bestTime = Timers.schedule(Layers.getDuration(slot, 0), 37, false));
	}

	public final void updateSplash() {
		if (Input.isTriggered(37)) {
			Timers.cancel(State.bestTime);
			State.bestTime = -1;
			changeScreen((short) 10, (short) 3);
		}
	}

	public final void enterTitle() {
		Layers.add((byte) 16);
		Layers.add((byte) 13);
		Layers.add((byte) 30);
		Sound.play(0, (byte) 1, -1);
		Timers.pause(State.bestTime = Timers.schedule(7000, 37, false));
	}

	public final void updateTitle() {
		if (Input.isTriggered(37) || Input.isTriggered(0)) {
			Timers.cancel(State.bestTime);
			State.bestTime = -1;
			Display.softKeyBar.setVisible(true);
			changeScreen((short) 11, (short) 3);
		}
	}

	public final void enterMainMenu() {
		if (!Display.softKeyBar.visible) {
			Display.softKeyBar.setVisible(true);
		}

		Layers.add((byte) 16);

		Menu.open(0);
		Display.setSoftKeys(21, -1);
	}

	public final void updateMainMenu() {
		if (Input.hasEvent(0, -1)) {
			Menu.selectPrevious();
		} else if (Input.hasEvent(0, -2)) {
			Menu.selectNext();
		} else if (Input.isTriggered(17)) {
			Counter la = Display.getLabel(Layers.findSlot((byte) 11), Menu.selected);
			switch (la.textId) {
				case 4:
					if (!Story.hasSaveData()) {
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
					pushFrameWithMenu(Sound.enabled == 0 ? 2 : 3);
					selectDefaultSlot();
					break;
				case 7:
					changeScreen((short) 61, (short) 3);
					break;
				case 8:
					changeScreen((short) 62, (short) 3);
					break;
				case 9:
					pushFrameWithMenu(10);
					selectDefaultSlot();
					break;
			}
		} else if (Input.isTriggered(29)) {
			// startY 17 means the dialog was confirmed. dialogId selects the action: 10 exits, 2
			// turns sound on, 3 turns it off.
			if (State.startY == 17) {
				if (State.dialogId == 10) {
					CMIDlet.state = 2;
				} else if (State.dialogId == 2) {
					Sound.enabled = 1;
					Sound.play(0, (byte) 1, -1);
				} else if (State.dialogId == 3) {
					Sound.enabled = 0;
					Sound.stop();
				}
			}
		}
	}

	public final void enterInfoPage() {
		Layers.add((byte) 16);
		int widgetIdx = Layers.add((byte) 35);
		Display.getLabel(widgetIdx, 0).setText(53);
		Display.getLabel(widgetIdx, 1).setText(7);
		Display.setSoftKeys(-1, 12);
	}

	public final void updateInfoPage() {
		if (Input.isTriggered(18)) {
			changeScreen((short) 11, (short) 3);
		}
	}

	public final void enterCreditsPage() {
		Layers.add((byte) 16);
		int widgetIdx = Layers.add((byte) 35);
		Display.getLabel(widgetIdx, 0).setText(54);
		Display.getLabel(widgetIdx, 1).setText(8);
		Display.setSoftKeys(-1, 12);
	}

	public final void updateCreditsPage() {
		if (Input.isTriggered(18)) {
			changeScreen((short) 11, (short) 3);
		}
	}

	public final void enterPlayMenu() {
		Layers.add((byte) 16);
		Layers.add((byte) 13);

		// Disable the second entry when there is no saved game
		Menu.open(1);
		if (!Story.hasSaveData()) {
			Menu.setEnabled(1, false);
		}

		Display.setSoftKeys(21, 12);
	}

	public final void updatePlayMenu() {
		if (Input.hasEvent(0, -1)) {
			Menu.selectPrevious();
		} else if (Input.hasEvent(0, -2)) {
			Menu.selectNext();
		} else if (Input.isTriggered(17)) {
			switch (Menu.selected) {
				case 0:
					// With no free slot, slot select opens in mode 2 (overwrite).
					State.speedLevel = (Story.hasFreeSlot() ? (byte) 0 : (byte) 2);
					break;
				case 1:
					State.speedLevel = 1;
					break;
			}

			changeScreen((short) 12, (short) 3);
		} else if (Input.isTriggered(18)) {
			Menu.saved[Menu.current] = 0;
			changeScreen((short) 11, (short) 3);
		}
	}

	public final void enterSlotSelect() {
		Layers.add((byte) 16);
		Layers.add((byte) 13);

		Menu.open(2);
		if (State.speedLevel < 0) {
			State.speedLevel = 1;
		}

		setOption(State.speedLevel);

		if (!Menu.isEnabled(Menu.saved[Menu.current])) {
			Menu.selectFirst();
		}

		// No free slot: show the overwrite prompt right away
		if (State.speedLevel == 2) {
			// A 1 ms timer opens the overwrite prompt on the next event instead of inside this
			// enter handler.
			Timers.pause(State.bestTime = Timers.schedule(1, 37, false));
			Display.clearSoftKeys();
		} else {
			Display.setSoftKeys(21, 12);
		}
	}

	public final void updateSlotSelect() {
		if (Input.isTriggered(37)) {
			Timers.cancel(State.bestTime);
			State.bestTime = -1;
			pushFrame((byte) 0, 26);
			return;
		}
		if (Input.hasEvent(0, -1)) {
			Menu.selectPrevious();
		} else if (Input.hasEvent(0, -2)) {
			Menu.selectNext();
		} else if (Input.isTriggered(17)) {
			switch (subState) {
				case 0:
					Story.loadSlot(Menu.selected);
					changeScreen((short) 13, (short) 3);
					break;
				case 1:
					Story.selectSlot(Menu.selected);
					Menu.saved[3] = 0;
					changeScreen((short) 44, (short) 3);
					break;
				case 2:
					pushFrameWithMenu(27);
					selectDefaultSlot();
					break;
			}
		} else if (Input.isTriggered(18)) {
			changeScreen((short) 15, (short) 3);
		}
		if (Input.isTriggered(29)) {
			// Only a confirmed overwrite prompt starts the game. Any other dialog closing restores
			// the menu soft keys.
			if (State.dialogId == 27) {
				if (State.startY == 17) {
					// Clear the slot and start a new game in it
					Story.clearSlot(Menu.selected);
					Story.loadSlot(Menu.selected);
					changeScreen((short) 13, (short) 3);
					return;
				}
			} else {
				Display.setSoftKeys(21, 12);
			}
		}
	}

	public final void enterChapterMenu() {
		Layers.add((byte) 16);
		Layers.add((byte) 13);

		Menu.open(3);

		// When both entries are disabled, the second check runs last, so selection ends on 0.
		if (Story.isSlotComplete(Story.slot)) {
			Menu.setEnabled(0, false);
			Menu.select(1);
		}
		if (!Story.hasReplay(Story.slot)) {
			Menu.setEnabled(1, false);
			Menu.select(0);
		}

		Display.setSoftKeys(21, 12);
	}

	public final void updateChapterMenu() {
		if (Input.hasEvent(0, -1)) {
			Menu.selectPrevious();
		} else if (Input.hasEvent(0, -2)) {
			Menu.selectNext();
		} else if (Input.isTriggered(17)) {
			switch (Menu.selected) {
				case 0:
					changeScreen((short) 13, (short) 3);
					return;
				case 1:
					Menu.saved[4] = 0;
					changeScreen((short) 45, (short) 3);
					break;
			}
		} else if (Input.isTriggered(18)) {
			if (Story.hasSaveData()) {
				if (Story.isSlotUsed(Story.slot)) {
					State.speedLevel = 1;
				} else {
					State.speedLevel = 0;
				}
				Menu.saved[2] = Story.slot;
				changeScreen((short) 12, (short) 3);
			} else {
				changeScreen((short) 11, (short) 3);
			}
		}
	}

	public final void enterSceneSelect() {
		State.helpShown = true;

		Layers.add((byte) 16);
		// Disable scenes that are not available yet
		Menu.open(4);
		int i = 0;
		while (i < 9) {
			if (!Story.isSceneAvailable(Story.slot, i)) {
				Menu.setEnabled(i, false);
			}
			++i;
		}

		if (!Menu.isEnabled(Menu.saved[Menu.current])) {
			Menu.selectFirst();
		}

		Display.setSoftKeys(21, 12);
	}

	public final void updateSceneSelect() {
		if (Input.hasEvent(0, -1)) {
			Menu.selectPrevious();
		} else if (Input.hasEvent(0, -2)) {
			Menu.selectNext();
		} else if (Input.isTriggered(17)) {
			changeScreen(Story.getSceneScreen(Menu.selected), (short) 3);
		} else if (Input.isTriggered(18)) {
			Menu.saved[Menu.current] = 0;
			changeScreen((short) 44, (short) 3);
		}
	}

	public final void enterStory() {
		State.helpShown = false;
		Layers.add((byte) 16);
		Layers.add((byte) 13);

		Menu.open(5);

		Display.clearSoftKeys();
	}

	public final void updateStory() {
		if (Input.hasEvent(45, 0)) {
			Menu.advanceStep();
		} else if (Input.hasEvent(45, 1)) {
			// Skip the rest of the story
			Story.sceneCount = 0;
			Story.stepIndex = 0;
			Display.resetView();
			Timers.cancelAll();
			if (Story.isSlotComplete(Story.slot)) {
				changeScreen((short) 44, (short) 3);
			} else {
				short key = Story.skipToScene();
				if (key >= 0) {
					changeScreen(key, (short) 3);
				}
				Story.onSceneChanged();
			}
		}
	}

	public final void enterShopIntro() {
		if (!Layers.isLoaded(16)) Layers.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.setIcon(54);
		Story.showMessage(0, 57);
		Story.setMode(0);
	}

	public final void updateShopIntro() { handleNavigation(); }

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

		Layers.add((byte) 2, 0, 0);
	}

	public final void updateShopQuery() { handleNavigation(); }

	public final void exitShopQuery() { Layers.remove((byte) 2); }

	public final void enterClinic() {
		if (previousScreen == 22) setOption((byte) 6);
		else setOption((byte) 0);
	}

	public final void updateClinic() {
		switch (subState) {
			case 0:
				if (Input.isTriggered(17)) {
					setOption((byte) 1);
					Story.showMessage(1, 61);
					int wi = Timers.schedule(500, 37, false);
					Timers.pause(State.bestTime = wi);
				} else if (Input.isTriggered(18)) {
					retreatCursor();
				}
				break;
			case 1:
				if (Input.isTriggered(37)) {
					Timers.cancel(State.bestTime);
					State.bestTime = -1;
					Story.restoreSelection();
					Layers.add((byte) 3);
					setOption((byte) 2);
					return;
				}
				break;
			case 2:
				if (Input.isTriggered(37)) {
					Story.storeSelection();

					setOption((byte) 3);

					Story.resetGrid();
					// Both entries start hidden. Sub-step 3 reveals them one per 100 ms tick.
					for (int fi = 0; fi < 2; ++fi) {
						Display.getWidgetById((byte) 3, fi).setVisible(false);
					}

					int wi = Timers.schedule(100, 37, false);
					Timers.pause(State.bestTime = wi);
					Story.cursor = 0;
					return;
				}
				break;
			case 3:
				// Reveal the entries one by one
				if (Input.isTriggered(37)) {
					if (Story.cursor == 2) {
						Story.cursor = 0;
						setOption((byte) 4);
						return;
					} else {
						int wi = Timers.schedule(100, 37, false);
						Timers.pause(State.bestTime = wi);
						Display.getWidgetById((byte) 3, Story.cursor).setVisible(true);
						++Story.cursor;
					}
				}
				break;
			case 4:
				if (Input.isTriggered(17)) {
					setOption((byte) 5);
					Layers.setSuspended(Layers.findSlot((byte) 4), false);
					return;
				} else if (Input.isTriggered(18)) {
					Story.resetCursor();
					setOption((byte) 0);
					return;
				} else if (Input.hasEvent(0, -3)) {
					// cursor is a row-major index into the grid. Example: 3 columns and cursor 4
					// means row 1, column 1, so left is allowed.
					if (Story.cursor % Story.columns > 0) {
						Story.moveCursor(Story.cursor - 1);
					}
				} else if (Input.hasEvent(0, -4)) {
					if (Story.cursor % Story.columns < Story.columns - 1) {
						Story.moveCursor(Story.cursor + 1);
					}
				} else if (Input.hasEvent(0, -1)) {
					if (Story.cursor >= Story.columns) {
						Story.moveCursor(Story.cursor - Story.columns);
					}
				} else if (Input.hasEvent(0, -2)) {
					if (Story.cursor / Story.columns < Story.rows - 1) {
						Story.moveCursor(Story.cursor + Story.columns);
					}
				}
				break;
			case 5:
				if (Input.isTriggered(16)) {
					Story.resetCursor();
					setOption((byte) 6);
					return;
				}
				break;
			case 6:
				if (Input.isTriggered(17)) {
					Story.settings[2] = Story.cursor;
					advanceCursor();
				} else if (Input.isTriggered(18)) {
					Story.storeSelection();
					Story.restoreSelection();
					setOption((byte) 4);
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
		if (!Layers.isLoaded(16)) Layers.add((byte) 16);
		Story.initCustomize();
		Story.showMessage(0, 66);

		Story.setForm(1);
		Story.setFormField(0);

		// Show the name if already set
		if (Story.customName != null) {
			InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
			dme.setText(Story.customName);
		}

		refreshLayout();
	}

	public final void updateCustomName() {
		if (!handleNavigation()) {
			refreshLayout();
		}
		if (Input.isTriggered(17)) {
			InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.customName = TextUtil.copy(dme.getText());
		}
	}

	public final void enterCustomAlias() {
		Story.initCustomize();
		Story.showMessage(0, 67);

		Story.setForm(0);
		Story.setFormField(1);

		Display.getLabel(Layers.findSlot((byte) 27), 0).setText(80);
		InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
		dme.minValue = 16;
		dme.maxValue = 99;

		if (Story.settings[3] != 0) {
			dme.setText(TextUtil.toDigits(Story.settings[3], 0));
		}
		refreshLayout();
	}

	public final void updateCustomAlias() {
		if (!handleNavigation()) {
			refreshLayout();
		}
		if (Input.isTriggered(17)) {
			InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.settings[3] = dme.getValue();
		}
	}

	public final void enterCustomTitle() {
		Display.setSoftKeys(17, 12);
		Story.initCustomize();
		Story.showMessage(0, 68);

		Story.setForm(0);
		Story.setFormField(2);

		Display.getLabel(Layers.findSlot((byte) 27), 0).setText(Story.getTitleText(Story.settings[4]));
	}

	public final void updateCustomTitle() {
		if (!handleNavigation()) {
			if (Input.hasEvent(0, -3)) {
				Display.getLabel(Layers.findSlot((byte) 27), 0).setText(Story.getTitleText(Story.previousTitle()));
			} else if (Input.hasEvent(0, -4)) {
				Display.getLabel(Layers.findSlot((byte) 27), 0).setText(Story.getTitleText(Story.nextTitle()));
			}
		}
	}

	// Builds the option list shown in layer 34
	private static list buildList(int[] options) {
		int c1 = Layers.findSlot((byte) 34);
		Region region = Display.getWidget(c1, 0).region;
		list laj = new list(region, options, (byte) 3, 1, true);
		laj.color = 16711935;
		int a2 = Resources.getValue(69, 0, 0);
		int a3 = Resources.getValue(69, 1, 0);
		laj.leftIcon = a2;
		laj.rightIcon = a3;
		laj.iconGap = 9;
		laj.padding += Math.max(Resources.getWidth(a2), Resources.getWidth(a3));
		laj.itemHeight = Resources.getValue(69, 2, 0);
		laj.upArrow = Display.findSprite(c1, 196642);
		laj.downArrow = Display.findSprite(c1, 262178);
		laj.layout();
		return laj;
	}

	public final void enterCustomMove() {
		Display.setSoftKeys(21, 12);
		Story.loadCustomize();
		Story.initCustomize();
		Story.showMessage(3, 69);

		Display.replaceWidget(Layers.findSlot((byte) 34), buildList(Story.getMoveOptions()), true);
		Display.getLabel(Layers.findSlot((byte) 34), 0).setAlign((byte) 1);
		Story.setForm(1);
	}

	public final void updateCustomMove() { handleNavigation(); }

	public final void exitCustomMove() {
		list laj = (list) Display.findWidgetOfType(Layers.findSlot((byte) 34), 7);
		Story.settings[5] = laj.selectedIndex;
		laj.setRegion(laj.region);
		Display.detach(laj);
		laj.release();
	}

	public final void enterCustomAttack() {
		Story.loadCustomize();
		Display.setSoftKeys(21, 12);
		Story.initCustomize();
		Story.showMessage(3, 70);

		Display.replaceWidget(Layers.findSlot((byte) 34), buildList(Story.getAttackOptions()), true);
		Display.getLabel(Layers.findSlot((byte) 34), 0).setAlign((byte) 1);
		Story.setForm(0);
	}

	public final void updateCustomAttack() { handleNavigation(); }

	public final void exitCustomAttack() {
		list laj = (list) Display.findWidgetOfType(Layers.findSlot((byte) 34), 7);
		Story.settings[6] = laj.selectedIndex;
		laj.setRegion(laj.region);
		Display.detach(laj);
		laj.release();
	}

	public final void enterCustomAttackName() {
		Story.initCustomize();
		Story.showMessage(0, 71);

		Story.setForm(1);
		Story.setFormField(0);

		if (Story.attackName != null) {
			InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
			dme.setText(Story.attackName);
		}
		refreshLayout();
	}

	public final void updateCustomAttackName() {
		if (!handleNavigation()) {
			refreshLayout();
		}
		if (Input.isTriggered(17)) {
			InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.attackName = TextUtil.copy(dme.getText());
		}
	}

	public final void enterCustomButtons() {
		Story.loadCustomize();
		Display.setSoftKeys(21, 12);

		Story.initCustomize();
		Story.showMessage(0, 72);

		Display.getLabel(Layers.findSlot((byte) 34), 0).setAlign((byte) 1);

		Story.setForm(1);
		Story.initButtonGrid();
		Story.moveButtonCursor(0);
	}

	public final void updateCustomButtons() {
		if (!handleNavigation()) {
			if (Input.hasEvent(0, -3)) {
				if (Story.cursor % Story.columns > 0) {
					Story.moveButtonCursor(Story.cursor - 1);
				}
			} else if (Input.hasEvent(0, -4)) {
				if (Story.cursor % Story.columns < Story.columns - 1) {
					Story.moveButtonCursor(Story.cursor + 1);
				}
			} else if (Input.hasEvent(0, -1)) {
				if (Story.cursor >= Story.columns) {
					Story.moveButtonCursor(Story.cursor - Story.columns);
				}
			} else if (Input.hasEvent(0, -2)) {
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

		Display.getLabel(Layers.findSlot((byte) 27), 0).setText(81);
		InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);

		dme.minValue = 1;
		dme.maxValue = 99;

		if (Story.settings[8] > 0) {
			dme.setText(TextUtil.toDigits(Story.settings[8], 0));
		}
		refreshLayout();
	}

	public final void updateCustomButtonCount() {
		if (!handleNavigation()) {
			refreshLayout();
		}
		if (Input.isTriggered(17)) {
			InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.settings[8] = dme.getValue();
		}
	}

	public final void enterCustomCommand() {
		Story.initCustomize();
		Story.showMessage(0, 74);

		Story.setForm(0);
		Story.setFormField(3);

		InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
		dme.minValue = 25;
		dme.maxValue = 2500;

		if (Story.settings[9] > 0) {
			dme.setText(TextUtil.toDigits(Story.settings[9], dme.getDigits()));
		}
		refreshLayout();
	}

	public final void updateCustomCommand() {
		if (!handleNavigation()) {
			refreshLayout();
		}
		if (Input.isTriggered(17)) {
			InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.settings[9] = dme.getValue();
		}
	}

	public final void enterCustomSoloAttack() {
		Story.initCustomize();
		Story.showMessage(0, 75);

		Story.setForm(2);
		Story.setFormField(1);

		Display.getLabel(Layers.findSlot((byte) 27), 0).setText(82);
		InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
		dme.minValue = 1;
		// The upper limit comes from the value entered on the alias screen.
		dme.maxValue = Story.settings[3];

		if (Story.settings[10] > 0) {
			dme.setText(TextUtil.toDigits(Story.convertLevel(Story.settings[10]), 0));
		}
		refreshLayout();
	}

	public final void updateCustomSoloAttack() {
		if (!handleNavigation()) {
			refreshLayout();
		}
		if (Input.isTriggered(17)) {
			InputField dme = (InputField) Display.getWidgetById((byte) 27, 0);
			Story.settings[10] = Story.convertLevel(dme.getValue());
		}
	}

	public final void enterChangeGuild() {
		Story.loadCustomize();
		Story.resetMembers();
		Story.commit();
		Story.initCustomize();
		if (previousScreen == 33) setOption((byte) 1);
		else setOption((byte) 0);
	}

	public final void updateChangeGuild() {
		switch (subState) {
			case 0:
				if (Input.isTriggered(17)) {
					setOption((byte) 1);
				} else if (Input.isTriggered(18)) {
					retreatCursor();
				}
				break;
			case 1:
				if (Input.isTriggered(17)) {
					advanceCursor();
				} else if (Input.isTriggered(18)) {
					setOption((byte) 0);
				}
				break;
		}
	}

	public final void exitChangeGuild() {
		if (Layers.isLoaded(28)) {
			Layers.remove((byte) 28);
		}
		if (Layers.isLoaded(26)) {
			Layers.remove((byte) 26);
		}
	}

	public final void enterChangeMember() {
		Display.setSoftKeys(17, 12);
		Story.initCustomize();
		if (previousScreen == 56) setOption((byte) 1);
		else setOption((byte) 0);
	}

	public final void updateChangeMember() {
		switch (subState) {
			case 0:
				if (Input.isTriggered(17)) {
					setOption((byte) 1);
				} else if (Input.isTriggered(18)) {
					retreatCursor();
				}
				break;
			case 1:
				if (Input.isTriggered(17)) {
					Story.resetMembers();
					advanceCursor();
					return;
				} else if (Input.isTriggered(18)) {
					setOption((byte) 0);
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
		Layers.add((byte) 16);
		int members = Story.getMemberCount();
		// The layer position grows with the member count, at 2 pixels per member on both axes.
		Layers.add((byte) 7, members << 1, members << 1);
		Display.clearSoftKeys();
		int ti = Timers.schedule(500, 37, false);
		Timers.pause(State.bestTime = ti);
	}

	public final void updateMemberAnimation() {
		if (Input.isTriggered(37)) {
			Timers.cancel(State.bestTime);
			State.bestTime = -1;
			pushFrame((byte) 4, 46);
		}
		if (Input.isTriggered(29)) {
			if (State.helpShown) {
				changeScreen((short) 45, (short) 3);
			} else {
				advanceCursor();
			}
		}
	}

	public final void enterTutorial() {
		if (!Layers.isLoaded(16)) Layers.add((byte) 16);
		Display.setSoftKeys(17, 12);
		if (previousScreen == 13) setOption((byte) 0);
		else setOption((byte) 4);
	}

	public final void updateTutorial() {
		if (Input.isTriggered(37)) {
			Story.skipAnimation();
		} else if (Input.isTriggered(17)) {
			if (subState == 4) {
				advanceCursor();
			} else {
				++Story.stepIndex;
				setOption((byte) (subState + 1));
			}
			return;
		} else if (Input.isTriggered(18)) {
			if (subState == 0) {
				retreatCursor();
			} else {
				--Story.stepIndex;
				setOption((byte) (subState - 1));
			}
		}
	}

	public final void exitTutorial() { Layers.remove((byte) 14); }

	public final void enterWorkshopDelete() {
		Display.setSoftKeys(17, 12);
		Story.initWorkshop();
		setOption((byte) 0);
	}

	public final void updateWorkshopDelete() {
		switch (subState) {
			case 0:
				if (Input.isTriggered(17)) {
					Layers.remove((byte) 15);
					setOption((byte) 1);
				} else if (Input.isTriggered(18)) {
					retreatCursor();
				}
				break;
			case 1:
				if (Input.isTriggered(17)) {
					advanceCursor();
				} else if (Input.isTriggered(18)) {
					setOption((byte) 0);
				}
				break;
		}
	}

	public final void exitWorkshopDelete() {
		if (Layers.isLoaded(15)) {
			Layers.remove((byte) 15);
		}
	}

	public final void enterWorkshopNotice() {
		if (!Layers.isLoaded(16)) Layers.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initWorkshop();
		Story.showMessage(1, 141);
	}

	public final void updateWorkshopNotice() {
		handleNavigation();
		if (Input.isTriggered(17)) {
			Display.resetView();
		}
	}

	public final void enterWorkshopSummary() {
		Display.setSoftKeys(17, 12);
		Layers.add((byte) 16);
		Story.initWorkshop();
		Story.showMessage(1, Story.getSummaryMessage());
	}

	public final void updateWorkshopSummary() { handleNavigation(); }

	public final void enterWorkshopDetail() {
		Display.setSoftKeys(17, 12);
		Story.prepareList();
		Layers.add((byte) 16);
		Story.initWorkshop();
		Story.showMessage(1, Story.getDetailMessage(Story.currentIndex));
	}

	public final void updateWorkshopDetail() { handleNavigation(); }

	public final void enterWorkshopResult() {
		Layers.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initWorkshop();
		Story.showMessage(1, Story.getResultMessage());
	}

	public final void updateWorkshopResult() { handleNavigation(); }

	public final void enterWorkshopPages() {
		Layers.add((byte) 16);

		Display.setSoftKeys(21, 12);
		Story.initWorkshop();
		Story.showMessage(0, Story.getDetailTitle());

		Layers.add((byte) 1, 1);
	}

	public final void updateWorkshopPages() { handleSideKeys(); }

	public final void enterBeginnerEvent() { enterStage(0); }

	public final void updateBeginnerEvent() { handleConfirm(); }

	public final void enterBasicEvent() { enterStage(1); }

	public final void updateBasicEvent() { handleConfirm(); }

	public final void enterAdvancedEvent() { enterStage(2); }

	public final void updateAdvancedEvent() { handleConfirm(); }

	public final void enterSpecialEventList() {
		Layers.add((byte) 16);
		Story.initBattle();
		Story.showMessage(1, 42);
		Display.setSoftKeys(17, 12);
	}

	public final void updateSpecialEventList() { handleNavigation(); }

	public final void enterBattleSummary() {
		Layers.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, Story.getSummaryMessage());
	}

	public final void updateBattleSummary() { handleNavigation(); }

	public final void enterBattleDetail() {
		Story.prepareList();

		Layers.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, Story.getDetailMessage(Story.currentIndex));
	}

	public final void updateBattleDetail() { handleNavigation(); }

	public final void enterBattleResult() {
		Layers.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, Story.getResultMessage());
	}

	public final void updateBattleResult() { handleNavigation(); }

	public final void enterBattleReward() {
		Layers.add((byte) 16);
		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, Story.getRewardMessage());
	}

	public final void updateBattleReward() { handleNavigation(); }

	public final void enterBattlePages() {
		Layers.add((byte) 16);

		Display.setSoftKeys(21, 12);
		Story.initBattle();
		Story.showMessage(0, Story.getDetailTitle());

		Layers.add((byte) 1, 1);
	}

	public final void updateBattlePages() { handleSideKeys(); }

	public final void enterExtraEvent() { enterStage(3); }

	public final void updateExtraEvent() { handleConfirm(); }

	public final void enterBossChallengeResult() {
		Layers.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.setHeader(3);
		Story.showStory(1, 1, 43);
	}

	public final void updateBossChallengeResult() { handleNavigation(); }

	public final void enterBossChallengeCancel() {
		Layers.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.setHeader(3);
		Story.showStory(1, 1, 225);
	}

	public final void updateBossChallengeCancel() { handleNavigation(); }

	public final void enterBossChallengeSuspended() {
		Layers.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.setHeader(3);
		Story.showStory(1, 1, 334);
	}

	public final void updateBossChallengeSuspended() { handleNavigation(); }

	public final void enterFinalEvent() { enterStage(8); }

	public final void updateFinalEvent() { handleConfirm(); }

	public final void enterChallengeEvent() { enterStage(4); }

	public final void updateChallengeEvent() { handleConfirm(); }

	public final void enterSpecialEvent() { enterStage(5); }

	public final void updateSpecialEvent() { handleConfirm(); }

	public final void enterPerfectEvent() { enterStage(7); }

	public final void updatePerfectEvent() { handleConfirm(); }

	public final void enterPerfectSuspended() {
		Layers.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.setHeader(3);
		Story.showStory(1, 1, 233);
	}

	public final void updatePerfectSuspended() { handleNavigation(); }

	public final void enterBonusEvent() { enterStage(6); }

	public final void updateBonusEvent() { handleConfirm(); }

	public final void enterBattleSuspended() {
		Layers.add((byte) 16);

		Display.setSoftKeys(17, 12);
		Story.initBattle();
		Story.showMessage(1, 336);
	}

	public final void updateBattleSuspended() { handleNavigation(); }

	public final void enterQuestionPages() {
		Display.setSoftKeys(-1, -1);

		Layers.add((byte) 107);
		Layers.add((byte) 16);
		Layers.add((byte) 104);
		Layers.add((byte) 106);
		// Picks the frame for the current page: pageBase + page * pageStep + 1.
		Layers.add((byte) 106, State.pageBase + Story.getPage() * State.pageStep + 1, 0, true);
	}

	public final void updateQuestionPages() {
		if (Input.hasEvent(16, 106)) {
			// Before the last page, a 1000 ms timer moves on. On the last page the page layer is
			// popped and layer 105 plays, and its end event advances.
			if (Story.getPage() < Story.getPageCount(2) - 1) {
				int wi = Timers.schedule(1000, 27, false);
				Timers.pause(State.bestTime = wi);
			} else {
				Layers.popLayers(1);
				Layers.add((byte) 105);
			}
		}
		if (Input.hasEvent(16, 105)) {
			advanceCursor();
		}

		if (Input.isTriggered(27)) {
			advanceCursor();
		}
	}

	public final void enterSkipSelect() {
		Sound.stop();
		State.cursor = 0;
		State.topIndex = 0;
		for (int i = 0; i < State.checked.length; ++i) State.checked[i] = false;

		Display.setSoftKeys(17, 12);

		Layers.add((byte) 108, 0, 13);
		Layers.add((byte) 109);
	}

	public final void updateSkipSelect() {
		int wi = Layers.findSlot((byte) 109);
		if (Input.isTriggered(18)) {
			Sound.play(0, (byte) 1, -1);
			retreatCursor();
			return;
		}
		if (Input.isTriggered(17)) {
			// Collect the unchecked entries into the skip queue
			int[] skipped = new int[11];
			int bcount = 0;
			for (int i = 0; i < State.checked.length; ++i) {
				if (!State.checked[i]) {
					skipped[bcount++] = i;
				}
			}

			Sound.play(0, (byte) 1, -1);
			if (bcount == 0) {
				Story.skipQueue = null;
				advanceCursor();
				return;
			}
			Story.skipQueue = new int[bcount];
			System.arraycopy(skipped, 0, Story.skipQueue, 0, bcount);
			Story.skipIndex = 0;
			advanceCursor();
			return;
		}

		// Two entries are visible; the cursor moves between them and scrolls at the edges
		boolean paged = false;
		if (Input.hasEvent(0, -1) && State.cursor > 0) {
			if (State.cursor != State.topIndex) {
				Display.findWidget(wi, 131143, 0).setVisible(true);
				Display.findWidget(wi, 131143, 1).setVisible(false);
				Display.findWidget(wi, 16842786, 0).setVisible(true);
				Display.findWidget(wi, 16908322, 0).setVisible(true);
				Display.findWidget(wi, 16842786, 1).setVisible(false);
				Display.findWidget(wi, 16908322, 1).setVisible(false);
			} else {
				State.topIndex--;
			}
			State.cursor--;
			paged = true;
		}
		if (Input.hasEvent(0, -2) && State.cursor < State.checked.length - 1) {
			if (State.cursor == State.topIndex) {
				Display.findWidget(wi, 131143, 0).setVisible(false);
				Display.findWidget(wi, 131143, 1).setVisible(true);
				Display.findWidget(wi, 16842786, 0).setVisible(false);
				Display.findWidget(wi, 16908322, 0).setVisible(false);
				Display.findWidget(wi, 16842786, 1).setVisible(true);
				Display.findWidget(wi, 16908322, 1).setVisible(true);
			} else {
				State.topIndex++;
			}
			State.cursor++;
			paged = true;
		}

		if (paged) {
			if (State.cursor > 0) {
				Display.findWidget(wi, 196642, 0).setVisible(true);
			} else {
				Display.findWidget(wi, 196642, 0).setVisible(false);
			}

			if (State.cursor < State.checked.length - 1) {
				Display.findWidget(wi, 262178, 0).setVisible(true);
			} else {
				Display.findWidget(wi, 262178, 0).setVisible(false);
			}

			Counter la = Display.getLabel(wi, 0);
			la.setText(State.labels[State.topIndex]);
			la.setAlign((byte) 0);

			la = Display.getLabel(wi, 1);
			la.setText(State.labels[State.topIndex + 1]);
			la.setAlign((byte) 0);

			la = Display.getLabel(wi, 2);
			la.setText(State.descriptions[State.cursor]);
			la.setAlign((byte) 1);

			((AnimatedSprite) Display.getWidgetById((byte) 109, 0)).setAnimation(State.checked[State.topIndex] ? 65721 : 16842937, false);
			((AnimatedSprite) Display.getWidgetById((byte) 109, 1)).setAnimation(State.checked[State.topIndex + 1] ? 65721 : 16842937, false);

			Display.findWidget(wi, 65722, 0).setVisible(State.checked[State.topIndex]);
			Display.findWidget(wi, 65722, 1).setVisible(State.checked[State.topIndex + 1]);
		}

		// The toggle animation is replaced only after layer 108 reaches frame 13, so a running
		// animation finishes first.
		if (Layers.getFrame((byte) 108) >= 13 && State.pendingFrame != -1) {
			Layers.replaceAt((byte) 108, (byte) 108, State.pendingFrame, 13);
			State.pendingFrame = -1;
		}

		if (Input.hasEvent(0, -3) || Input.hasEvent(0, -4)) {
			State.checked[State.cursor] = !State.checked[State.cursor];

			((AnimatedSprite) Display.getWidgetById((byte) 109, State.cursor - State.topIndex)).setAnimation(State.checked[State.cursor] ? 65721 : 16842937, false);

			Display.findWidget(wi, 65722, State.cursor - State.topIndex).setVisible(State.checked[State.cursor]);

			// The next animation frame for layer 108 is 4 for checked and 0 for unchecked.
			State.pendingFrame = (State.checked[State.cursor] ? 4 : 0);
		}
	}

	public final void enterShortGuide() {
		Display.setSoftKeys(17, 12);
		Layers.add((byte) 16);
		if (previousScreen == 13) setOption((byte) 0);
		else setOption((byte) 3);
	}

	public final void updateShortGuide() {
		if (Input.isTriggered(17)) {
			if (subState == 3) {
				advanceCursor();
			} else {
				++Story.stepIndex;
				setOption((byte) (subState + 1));
			}
			return;
		} else if (Input.isTriggered(18)) {
			if (subState == 0) {
				retreatCursor();
			} else {
				--Story.stepIndex;
				setOption((byte) (subState - 1));
			}
		}
	}

	public final void enterAnimationDemo() {
		Layers.add((byte) 16);
		Layers.setSuspended(Layers.add((byte) 9), true);
		Display.setSoftKeys(21, 12);
	}

	public final void updateAnimationDemo() {
		if (Input.isTriggered(17)) {
			Layers.setSuspended(Layers.findSlot((byte) 9), false);
			Layers.enableLoop((byte) 9);
			return;
		} else if (Input.isTriggered(18)) {
			retreatCursor();
			return;
		}

		if (Input.hasEvent(16, 9)) {
			advanceCursor();
		}
	}

	public final void enterCutscene() {
		Display.clearSoftKeys();
		Layers.add((byte) 6);
	}

	public final void updateCutscene() {
		if (Input.hasEvent(16, 6)) {
			advanceCursor();
		}
	}

	public final void enterLongGuide() {
		Display.setSoftKeys(17, 12);
		Layers.add((byte) 16);
		if (previousScreen == 13) setOption((byte) 0);
		else setOption((byte) 5);
	}

	public final void updateLongGuide() {
		if (Input.isTriggered(17)) {
			if (subState == 5) {
				advanceCursor();
			} else {
				++Story.stepIndex;
				setOption((byte) (subState + 1));
			}
			return;
		} else if (Input.isTriggered(18)) {
			if (subState == 0) {
				retreatCursor();
			} else {
				--Story.stepIndex;
				setOption((byte) (subState - 1));
			}
		}
	}

	/**
	 * Uses pushState mode 5 (shade and blocked input) and pauses sound. The bar's previous
	 * visibility is stored so exitInterruption can hide it again.
	 */
	public final void enterInterruption() {
		pushState(5);
		Sound.pause();
		int slot = Layers.add((byte) 22);
		Display.getWidget(slot, 2).setVisible(false);
		Display.getLabel(slot, 0).setText(52);
		Display.setSoftKeys(20, -1);
		// Remember whether the soft key bar was shown
		State.keyBarVisible = Display.softKeyBar.visible;
		Display.softKeyBar.setVisible(true);
	}

	public final void updateInterruption() {
		if (Input.isTriggered(17)) {
			// canvasWidth holds the screen that was active when the popup opened (see run()).
			goToScreen(State.canvasWidth);
		}
	}

	public final void exitInterruption() {
		Layers.popLayers(1);
		popFrame();
		Sound.resume();
		if (!State.keyBarVisible) {
			Display.softKeyBar.setVisible(false);
		}
	}

	/**
	 * Offers retry only while Story.retryAvailable is set, so the list has three or two entries.
	 * Battle screens or a longer list start on the list. A one-entry list on a non-battle screen
	 * goes straight to sub-step 3.
	 */
	public final void enterPauseMenu() {
		pushState(5);
		Sound.pause();
		int slot = Layers.add((byte) 22);
		Widget lac = Display.getWidget(slot, 2);
		int[] opts = (Story.retryAvailable ? new int[]{49, 6, 50} : new int[]{6, 50});
		Display.replaceWidget(lac, new list(lac.region, opts), true);

		if (opts.length > 1 || Story.isBattleScreen(mapScreen(State.canvasHeight))) {
			setOption((byte) 0);
		} else {
			setOption((byte) 3);
		}
	}

	public final void updatePauseMenu() {
		// State.maxSteps is the sub-step set by setOption for screen 5.
		switch (State.maxSteps) {
			case 0:
				if (Input.isTriggered(17)) {
					list laj = (list) Display.findWidgetOfType(Layers.findSlot((byte) 22), 7);

					int targetSlot = laj.selectedIndex;
					// Without the first option the list starts one entry later
					if (!Story.retryAvailable) {
						++targetSlot;
					}

					switch (targetSlot) {
						case 0: setOption((byte) 2); break;
						case 1: setOption((byte) 1); break;
						case 2: setOption((byte) 3); break;
					}
					return;

				} else if (Input.isTriggered(18)) {
					if (Story.isBattleScreen(mapScreen(State.canvasHeight)) && Story.event != null) {
						Story.event.stop();
					}

					goToScreen(State.canvasHeight);
				}
				return;
			case 1:
				if (Input.isTriggered(17)) {
					Counter la = Display.getLabel(Layers.findSlot((byte) 22), 0);

					// The label shows text 2 or 3 depending on the current sound state (see
					// setOption case 1). Confirming switches to the other state.
					int sfx_voice = la.textId;

					if (sfx_voice == 2) {
						Sound.enabled = 1;
					} else if (sfx_voice == 3) {
						Sound.enabled = 0;
					}

					setOption((byte) 0);
					return;

				} else if (Input.isTriggered(18)) {
					setOption((byte) 0);
				}
				return;
			case 2:
				if (Input.isTriggered(17)) {
					if (Story.event != null) {
						Story.event.stop();
					}
					// The main loop turns this flag into event 40 on a later frame.
					Story.quitRequested = true;
				} else {
					return;
				}
				goToScreen(State.canvasHeight);
				return;
			case 3:
				if (Input.isTriggered(17)) {

					// Quitting to the chapter menu unwinds every stacked overlay. canvasHeight is
					// set to 44 so the exit handler treats the target as screen 44.
					State.unwindAll = true;
					if (Story.isBattleScreen(mapScreen(State.canvasHeight))) {
						Story.closeEvent();
					}
					if (Story.skipQueue != null) {
						Story.skipQueue = null;
						Story.skipTarget = -1;
					}
					Display.resetView();

					State.canvasHeight = 44;
					changeScreen((short) 44, (short) 3);
					return;

				} else if (Input.isTriggered(18)) {
					// The same test as in enterPauseMenu decides whether back returns to the list
					// or leaves the menu.
					if (((list) Display.findWidgetOfType(Layers.findSlot((byte) 22), 7)).items.length > 1 || Story.isBattleScreen(mapScreen(State.canvasHeight))) {
						setOption((byte) 0);
						return;
					}

					if (Story.isBattleScreen(mapScreen(State.canvasHeight)) && Story.event != null) {
						Story.event.stop();
					}

					goToScreen(State.canvasHeight);
				}
				return;
		}
	}

	/**
	 * Pops the pause menu's layer and its own pushState level first. If "quit to menu" set
	 * unwindAll, it then pops the levels of any dialogs under it.
	 */
	public final void exitPauseMenu() {
		Layers.popLayers(1);

		popFrame();

		// Unwind the full state stack
		while (State.unwindAll && stackDepth > 0) {
			popFrame();
			// The dialog frames are dropped together with their state levels, so no stale dialog
			// is restored later.
			frameIndex = -1;
		}
		if (State.unwindAll) {
			Layers.clearFocus();
		}

		State.unwindAll = false;

		// canvasHeight holds the screen that was paused. Music stays off on battle screens and
		// screen 48, or when sound is disabled. Otherwise paused music resumes, or the track
		// restarts if no player is paused.
		short screen = mapScreen(State.canvasHeight);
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
	 * new top frame is read. startY stays -1 until a soft key answers the dialog.
	 */
	public final void enterDialog() {
		++frameIndex;
		State.startY = -1;

		restoreFrame();

		// Flags 2 and 1 select pushState modes 1 and 0: shade with its own layers, or own layers
		// only. Any other value uses mode 2, which keeps the layers and suspends the timers.
		if (State.dialogFlags == 2) {
			pushState(1);
		} else if (State.dialogFlags == 1) {
			pushState(0);
		} else {
			pushState(2);
		}

		// Maps the dialog type to its layer. Type 4 uses layer 18, which is not in sequence with
		// the other types. An unknown type leaves dialogLayer unchanged.
		switch (State.dialogType) {
			case 0:
				State.dialogLayer = 17;
				break;
			case 1:
				State.dialogLayer = 19;
				break;
			case 2:
				State.dialogLayer = 20;
				break;
			case 3:
				State.dialogLayer = 21;
				break;
			case 4:
				State.dialogLayer = 18;
				break;
		}
		if (State.dialogLayer >= 0) {
			Layers.add(State.dialogLayer);
			Layers.enableLoop(State.dialogLayer);
		}

		Display.setSoftKeys(State.dialogLeftKey, State.dialogRightKey);

		// Auto-close dialogs post event 20 after 3000 ms. updateDialog handles event 20 the same
		// way as a key press.
		if (State.dialogAutoClose) {
			int delay = Timers.schedule(3000, 20, false);
			Timers.pause(State.dialogTimer = delay);
		}
	}

	public final void updateDialog() {
		// Events 20, 17 and 18 replay the dialog layer's closing animation. The screen returns
		// only after event 16 arrives and the layer is no longer playing, so the animation is
		// never cut short.
		if (Input.isTriggered(20)) {
			if (State.dialogTimer != -1) {
				Timers.cancel(State.dialogTimer);
				State.dialogTimer = -1;
			}

			Layers.restart(Layers.findSlot(State.dialogLayer));
			Layers.setSuspended(Layers.findSlot(State.dialogLayer), false);

		} else if (Input.isTriggered(17) || Input.isTriggered(18)) {
			if (Input.isTriggered(17)) {
				// Records which soft key answered. Callers read startY == 17 as yes once event 29
				// arrives.
				State.startY = 17;
			} else {
				State.startY = 18;
			}
			Layers.restart(Layers.findSlot(State.dialogLayer));
			Layers.setSuspended(Layers.findSlot(State.dialogLayer), false);
		} else if (Input.isTriggered(16) && !Layers.isPlaying(State.dialogLayer)) {
			goToScreen(State.dialogReturn);
		}
	}

	/**
	 * Removes the layer, pops the pushState level, then reactivates the outer dialog if one
	 * remains.
	 */
	public final void exitDialog() {
		if (State.dialogLayer >= 0) {
			Layers.remove(State.dialogLayer);
			State.dialogLayer = -1;
		}

		popFrame();

		if (State.unwindAll) {
			frameIndex = -1;
		} else {
			--frameIndex;
			if (frameIndex >= 0) {
				restoreFrame();
			}
			// Compact the frames array: shift live entries down
			for (int fi = frameIndex + 1; fi < 2 && frames[fi + 1] != null; ++fi) {
				for (int fj = 0; fj < 3; ++fj) {
					frames[fi][fj] = frames[fi + 1][fj];
				}
			}
		}

		// A full unwind pops every pushState level, not just this dialog's level.
		while (State.unwindAll && stackDepth > 0) {
			popFrame();
		}
		State.unwindAll = false;

		// The main loop sees paused, posts 29 on the next frame and refreshes the soft keys. Event
		// 29 tells the screen underneath that the dialog has closed.
		State.paused = true;
	}

	public final void enterExitPrompt() {
		Layers.add((byte) 0);
		Display.setSoftKeyCommands(-1, 17, -1, 18);
		Display.softKeyBar.setVisible(false);
	}

	public final void updateExitPrompt() {
		if (Input.isTriggered(31)) {
			Display.resetView();
			Display.softKeyBar.setVisible(true);
			Sound.play(0, (byte) 1, -1);
			changeScreen((short) 11, (short) 3);
		} else if (Input.isTriggered(30)) {
			CMIDlet.state = 2;
		}
	}

	// Saves input, layer, timer and soft key state before an overlay screen.
	// Flag 1 adds a shaded overlay, flag 2 keeps the layer mask, flag 4 blocks input.
	private static void pushState(int flags) {
		// The arrays are created on first use with room for three levels, the same depth as the
		// dialog frames. stackDepth points at the next free level.
		if (savedMasks == null) {
			savedMasks = new int[3];
			savedActive = new boolean[3];
			savedCounts = new int[3];
			savedTotals = new int[3];
			savedTimers = new int[3];
			savedStates = new int[3];
			savedModes = new int[3];
			stackDepth = 0;
		}

		// Keeps a copy of the soft key labels and commands, so popFrame can put back the keys of
		// the screen underneath. A fourth nested push is not recorded, and popFrame then restores
		// only three.
		SoftKeyBar eq = Display.softKeyBar;
		if (eq.savedStates == null) {
			eq.savedStates = new int[3][];
			eq.savedCount = 0;
		}
		if (eq.savedCount < 3) {
			eq.savedStates[eq.savedCount] = new int[6];
			eq.savedStates[eq.savedCount][0] = eq.leftLabel;
			eq.savedStates[eq.savedCount][1] = eq.leftCommand;
			eq.savedStates[eq.savedCount][2] = eq.centerLabel;
			eq.savedStates[eq.savedCount][3] = eq.centerCommand;
			eq.savedStates[eq.savedCount][4] = eq.rightLabel;
			eq.savedStates[eq.savedCount][5] = eq.rightCommand;
			++eq.savedCount;
		}

		// Flag 4 selects blocking input. Either way the queued input is reset, so a key pressed
		// before the push cannot act on the overlay.
		if ((flags & 4) != 0) {
			Input.setBlocking(true);
		} else {
			Input.setBlocking(false);
		}
		Input.reset();
		Input.clearEvents();

		savedStates[stackDepth] = Layers.nextFree;

		// Without flag 2 the overlay takes over all layers. The old masks and pending count are
		// saved and then zeroed. Example: layerCount 5 gives an active mask of (1 << 5) - 1 = 31.
		if ((flags & 2) == 0) {
			savedActive[stackDepth] = true;
			savedMasks[stackDepth] = Layers.activeMask;
			Layers.activeMask = (1 << Layers.layerCount) - 1;
			savedTotals[stackDepth] = Layers.handleMask;
			Layers.handleMask = 0;
			savedCounts[stackDepth] = Layers.pendingCount;
			Layers.pendingCount = 0;
			Layers.updateAutoFlag();
		} else {
			savedActive[stackDepth] = false;
		}
		savedModes[stackDepth] = Layers.updateMode;
		Layers.clearFocus();

		// Only one shade may exist at a time. The level that creates it is recorded in
		// overlayIndex, and only popping that level removes it. The shade is a full 176 by 220
		// rectangle at layer 110.
		if ((flags & 1) != 0 && overlayIndex < 0) {
			StyledShape laf = new StyledShape(0, 0, 176, 220, 0);
			laf.setStyle((byte) 4);
			Widget[] widgets = {laf};
			if (widgets.length > 0) {
				int slot = Layers.add((byte) 110);
				for (int j = 0; j < widgets.length; ++j) {
					widgets[j].order = (byte) j;
					Display.addWidget(slot, widgets[j]);
				}
				overlayIndex = stackDepth;
			}
		}

		// The timer mask is saved before it changes. Without flag 2 the timers keep running from
		// -1000; with flag 2 they are all suspended.
		savedTimers[stackDepth] = Timers.getMask();

		if ((flags & 2) == 0) {
			Timers.resume(-1000);
		} else {
			Timers.suspendAll();
		}

		// The depth is raised last, so every savedX[stackDepth] above belongs to this level.
		++stackDepth;
	}

	/**
	 * Undoes one pushState level in reverse order. It does nothing at depth 0, so extra calls from
	 * the unwind loops are harmless.
	 */
	private static void popFrame() {
		if (stackDepth <= 0) return;
		--stackDepth;

		// Remove the overlay if this level added it
		if (stackDepth == overlayIndex) {
			Layers.remove((byte) 110);
			overlayIndex = -1;
		}

		// Clears the input and held keys, so the key that closed the overlay does not also act on
		// the screen underneath.
		Input.reset();
		Input.clearEvents();
		Input.releaseKeys();
		Timers.restoreMask(savedTimers[stackDepth]);

		// Restore layer state
		Layers.nextFree = (short) savedStates[stackDepth];
		Layers.updateMode = savedModes[stackDepth];

		// Only restore the mask if this level changed it
		if (savedActive[stackDepth]) {
			Layers.activeMask = savedMasks[stackDepth];
			Layers.handleMask = savedTotals[stackDepth];
			Layers.pendingCount = savedCounts[stackDepth];
		}

		// Restore the soft key bar
		SoftKeyBar eq = Display.softKeyBar;
		// Pops the soft key copy made by pushState and refreshes the bar so the restored labels
		// are drawn.
		if (eq.savedStates != null && eq.savedCount - 1 >= 0) {
			--eq.savedCount;
			eq.leftLabel = eq.savedStates[eq.savedCount][0];
			eq.leftCommand = eq.savedStates[eq.savedCount][1];
			eq.centerLabel = eq.savedStates[eq.savedCount][2];
			eq.centerCommand = eq.savedStates[eq.savedCount][3];
			eq.rightLabel = eq.savedStates[eq.savedCount][4];
			eq.rightCommand = eq.savedStates[eq.savedCount][5];
			eq.savedStates[eq.savedCount] = null;
			eq.refresh();
		}
	}

	private void pushFrameWithMenu(int screen) {
		pushFrameFull((byte) 0, screen, currentScreen, false, 0);
	}

	private void pushFrame(byte type, int returnScreen) {
		pushFrameFull(type, returnScreen, currentScreen, true, 0);
	}

	/**
	 * Saves the open dialog's state into its frame, writes the new dialog into the next frame,
	 * then switches to screen 4, which shows it. Each frame is three ints. Slot 0 is the dialog
	 * id. Slot 1 packs the caller screen into the high 16 bits and the return screen into the low
	 * 16 bits. Slot 2 packs the type in bits 8 and up, the auto-close flag in bit 7 and the flags
	 * in bits 0 to 5.
	 */
	private void pushFrameFull(byte type, int returnScreen, short returnTo, boolean zds, int focusState) {
		// Save the current dialog's state
		if (frameIndex >= 0) {
			frames[frameIndex] = new int[3];
			frames[frameIndex][0] = State.dialogId;

			int itemV8 = 0;
			// Each half is masked to 16 bits so a negative screen number cannot spill into the
			// other half. Example: caller 13 and return 12 pack as (13 << 16) | 12 = 851980.
			int temp = ((State.dialogCaller & 0xFFFF) << 16) | (State.dialogReturn & 0xFFFF);
			itemV8 |= temp;

			frames[frameIndex][1] = itemV8;

			int itemV9 = 0;
			// Flags keep only their low 6 bits, so a value above 63 is cut down when the frame is
			// restored. Example: type 2, auto-close on and flags 1 pack as 512 | 128 | 1 = 641.
			temp = ((State.dialogType & 0xFF) << 8) | ((State.dialogAutoClose ? 1 : 0) << 7) | (State.dialogFlags & 0x3F);
			itemV9 |= temp;

			frames[frameIndex][2] = itemV9;
		}

		// Push the new dialog
		frames[frameIndex + 1] = new int[3];
		frames[frameIndex + 1][0] = returnScreen;

		int itemV10 = 0;
		// The caller is always the screen active at push time. The returnTo argument only fills
		// the low half.
		int temp = ((currentScreen & 0xFFFF) << 16) | (returnTo & 0xFFFF);
		itemV10 |= temp;

		frames[frameIndex + 1][1] = itemV10;

		int itemV11 = 0;
		temp = ((type & 0xFF) << 8) | ((zds ? 1 : 0) << 7) | (focusState & 0x3F);
		itemV11 |= temp;

		frames[frameIndex + 1][2] = itemV11;

		State.dialogLeftKey = -1;
		State.dialogRightKey = -1;

		// Mode 1 is the overlay transition that the pause menu and popup also use. The dialog
		// opens on top of the current screen instead of replacing it.
		changeScreen((short) 4, (short) 1);

		// Leaves exitOnTransition on only when a dialog is already showing and a new one replaces
		// it. Otherwise the screen underneath would run its exit handler.
		if (currentScreen != 4) {
			exitOnTransition = false;
		}
	}

	private static void selectDefaultSlot() {
		State.dialogLeftKey = 25;
		State.dialogRightKey = 18;
	}

	/**
	 * Reverses the packing done in pushFrameFull. The short casts restore signed 16-bit halves, so
	 * a stored -1 reads back as -1. The & 1 and & 0x3F masks drop the bits of the other fields.
	 */
	private void restoreFrame() {
		State.dialogId = frames[frameIndex][0];

		int itemV10 = frames[frameIndex][1];
		State.dialogCaller = (short) (itemV10 >> 16);
		State.dialogReturn = (short) itemV10;

		int itemV11 = frames[frameIndex][2];
		State.dialogType = (byte) (itemV11 >> 8);
		State.dialogAutoClose = ((itemV11 >> 7) & 1) == 1;
		State.dialogFlags = itemV11 & 0x3F;
	}

	// Resolves the placeholder screens 3 (last screen) and 4 (dialog caller)
	public final short mapScreen(short scene) {
		// During a transition the target screen is the real destination. Dialog target 4 is
		// excluded because it is itself a placeholder.
		if (Input.isTriggered(6) && targetScreen != 4) {
			scene = targetScreen;
		}
		// Screen 3 stands for the last screen and screen 4 for the caller of the current dialog.
		// They are resolved in this order, so a last screen of 4 still resolves to the caller.
		if (scene == 3) {
			scene = lastScreen;
		}
		if (scene == 4) {
			scene = State.dialogCaller;
		}

		return scene;
	}

	// -1: no pause possible, 1: popup, 0: pause menu
	private int computeSoftKeyState() {
		// The result selects the branch in run(): 0 opens the pause menu, 1 opens the popup and -1
		// opens nothing. The pause screens and the loading screen return -1, so a pause cannot
		// open on top of them.
		short screen = mapScreen(currentScreen);
		if (screen == 5 || screen == 6
				|| screen == 2
				|| screen == 14) {
			return -1;
		}

		switch (screen) {
			// Menu, title and navigation screens get the popup instead of the full pause menu.
			case 7: case 8: case 9: case 10: case 11: case 12: case 13:
			case 15: case 44: case 45: case 61: case 62:
				return 1;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Rewrites the whole 171-byte record (3 slots of 57 bytes) from the in-memory state. The
	 * screen argument is not used. Write failures are dropped, so the game keeps running without
	 * saving.
	 */
	public static void saveGame(short screen) {
		try {
			byte[] init = new byte[171];
			SaveStore.write(init);
			SaveStore.store.setRecord(1, init, 0, 171);
		} catch (Exception ignored) {
		}
	}

	/**
	 * These screens must not be left through the pause path. The list overlaps the set that run()
	 * skips on key 42, and also includes 42 and 46.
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
	 * Failure to open the link is ignored. Nothing is returned and nothing is reported to the
	 * caller.
	 */
	public static void openUrl(String url) {
		try {
			((MIDlet) CMIDlet.instance).platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		} catch (Throwable t) {
		}
	}
}
