/**
 * Screen switching, the base class of GameController.
 *
 * A switch is requested with changeScreen/goToScreen/restartScreen, which set the target and post
 * event 6; GameController.run() performs it in the same frame (exit the old screen, make the
 * target current, enter it). The transition modes:
 * 1 direct (overlays, returns), 2 through loading screen 2 (boot), 3 through placeholder 3 while
 * the target's resources load.
 *
 * enterScreen/updateScreen/exitScreen dispatch the current screen id to the handlers of
 * GameController. Ids without a handler do nothing, except that leaving any screen other than an
 * overlay (4 dialog, 5 pause menu, 6 popup) drops all layers.
 */
public abstract class ScreenManager {

    /** Screen shown by run(); the start value has no handler. */
    public short currentScreen = -1;
    /** Screen before the current one (placeholder 3 is never recorded). */
    public short previousScreen = -1;
    /** Destination of the requested switch. */
    public short targetScreen = -1;
    /** Real destination while loading screen 2 or placeholder 3 is current. */
    public short lastScreen = -1;
    /** Mode of the requested switch: 1, 2 or 3. */
    public short transitionMode = 1;
    /** When set, updateScreen() runs also on frames without events. */
    public boolean needsRefresh;
    /** The switch calls exitScreen() on the old screen. */
    public boolean exitOnTransition;
    /** The switch loads the new screen's resources and calls enterScreen(). */
    public boolean enterOnTransition;

    /**
     * Protected, so only a subclass such as GameController creates the manager; the field start
     * values (current -1, mode 1, both flags false) hold until the first request.
     */
    protected ScreenManager() {
    }

    /** Requests a switch to screen with the given mode; the old screen is exited. */
    public void changeScreen(short screen, short mode) {
        // The fields hold a single request, so a second call before run() handles event 6
        // overwrites the first call's target, mode and flags.
        targetScreen = screen;
        transitionMode = mode;
        // Both flags true make this the full switch: the old screen's exit handler and display
        // reset run, and the new screen is loaded and entered.
        exitOnTransition = true;
        enterOnTransition = true;
        // Nothing changes until event 6 is handled; currentScreen keeps its old value for the rest
        // of the caller's code in this frame.
        EventBus.post(6);
    }

    /**
     * Returns from an overlay to the screen underneath: the overlay is exited, the screen
     * underneath is neither entered again nor reloaded.
     */
    public void goToScreen(short screen) {
        // The target should be a screen that was already entered and still lies under the overlay,
        // since with enterOnTransition false it gets neither loading nor enterScreen().
        targetScreen = screen;
        // Mode 1, because routing through 2 or 3 would load the resources of the screen underneath
        // again.
        transitionMode = 1;
        // The overlay's exit handler still runs; for ids 4 to 6 exitScreen skips
        // Display.resetView, so the layers of the screen underneath stay on the display.
        exitOnTransition = true;
        enterOnTransition = false;
        EventBus.post(6);
    }

    /** Moves on from loading screen 2 or placeholder 3 to lastScreen; elsewhere it does nothing. */
    public void restartScreen() {
        // Elsewhere the call is ignored, so a restart from a normal screen cannot replace it with
        // lastScreen.
        if (currentScreen == 2 || currentScreen == 3) {
            // Mode 1 goes straight to lastScreen; passing 2 or 3 would route through 2 or 3 again
            // and end up back here. The cast is needed because Java does not narrow an int literal
            // to a short parameter.
            changeScreen(lastScreen, (short) 1);
        }
    }

    /** Resolves the placeholder screens 3 and 4 for game logic (defined by GameController). */
    public abstract short mapScreen(short screen);

    /**
     * Runs after the switch has made the target current; case order does not matter to the switch,
     * and ids without a case (the start value -1, 0, 1, 71 and 72) do nothing.
     */
    public void enterScreen() {
        switch (currentScreen) {
            case 2: enterLoading(); break;
            case 3: break; // placeholder: shows nothing new while the target loads
            case 4: enterDialog(); break;
            case 5: enterPauseMenu(); break;
            case 6: enterInterruption(); break;
            case 7: enterExitPrompt(); break;
            case 8: enterSoundPrompt(); break;
            case 9: enterSplash(); break;
            case 10: enterTitle(); break;
            case 11: enterMainMenu(); break;
            case 12: enterSlotSelect(); break;
            case 13: enterStory(); break;
            case 15: enterPlayMenu(); break;
            case 16: enterShopIntro(); break;
            case 17: enterShopNew(); break;
            case 18: enterCustomName(); break;
            case 19: enterShopSales(); break;
            case 20: enterShopQuery(); break;
            case 21: enterClinic(); break;
            case 22: enterGallery(); break;
            case 23: enterCustomAlias(); break;
            case 24: enterCustomTitle(); break;
            case 25: enterCustomMove(); break;
            case 26: enterCustomAttack(); break;
            case 27: enterCustomAttackName(); break;
            case 28: enterCustomButtons(); break;
            case 29: enterCustomButtonCount(); break;
            case 30: enterCustomCommand(); break;
            case 31: enterCustomSoloAttack(); break;
            case 32: enterChangeGuild(); break;
            case 33: enterChangeMember(); break;
            case 34: enterTutorial(); break;
            case 35: enterWorkshopDelete(); break;
            case 44: enterChapterMenu(); break;
            case 45: enterSceneSelect(); break;
            case 61: enterInfoPage(); break;
            case 62: enterCreditsPage(); break;
            case 64: enterShortGuide(); break;
            case 65: enterAnimationDemo(); break;
            case 66: enterCutscene(); break;
            case 67: enterLongGuide(); break;
            // From here the ids follow Story's scene-screen group, so they are out of numeric
            // order; a new id needs a case in each switch it has a handler for.
            case 14: enterQuestionPages(); break;
            case 36: enterWorkshopNotice(); break;
            case 37: enterWorkshopSummary(); break;
            case 38: enterWorkshopDetail(); break;
            case 39: enterWorkshopResult(); break;
            case 40: enterWorkshopPages(); break;
            case 41: enterBeginnerEvent(); break;
            case 42: enterBasicEvent(); break;
            case 43: enterAdvancedEvent(); break;
            case 46: enterExtraEvent(); break;
            case 47: enterSpecialEventList(); break;
            case 48: enterSkipSelect(); break;
            case 49: enterBattleSummary(); break;
            case 50: enterBattleResult(); break;
            case 51: enterBattleDetail(); break;
            case 52: enterBattleReward(); break;
            case 53: enterBattlePages(); break;
            case 54: enterBossChallengeResult(); break;
            case 55: enterBossChallengeCancel(); break;
            case 56: enterTeamEdit(); break;
            case 57: enterBossChallengeSuspended(); break;
            case 58: enterChallengeEvent(); break;
            case 59: enterSpecialEvent(); break;
            case 60: enterPerfectEvent(); break;
            case 63: enterPerfectSuspended(); break;
            case 68: enterBonusEvent(); break;
            case 69: enterBattleSuspended(); break;
            case 70: enterMemberAnimation(); break;
            case 73: enterFinalEvent(); break;
            default: break;
        }
    }

    /**
     * Case 3 is the only entry here without a GameController handler: its update is
     * updatePlaceholder below.
     */
    public void updateScreen() {
        switch (currentScreen) {
            case 2: updateLoading(); break;
            // Each call loads one image file, so the placeholder advances only on frames where
            // updateScreen runs; without needsRefresh those are only frames with events.
            case 3: updatePlaceholder(); break;
            case 4: updateDialog(); break;
            case 5: updatePauseMenu(); break;
            case 6: updateInterruption(); break;
            case 7: updateExitPrompt(); break;
            case 8: updateSoundPrompt(); break;
            case 9: updateSplash(); break;
            case 10: updateTitle(); break;
            case 11: updateMainMenu(); break;
            case 12: updateSlotSelect(); break;
            case 13: updateStory(); break;
            case 15: updatePlayMenu(); break;
            case 16: updateShopIntro(); break;
            case 17: updateShopNew(); break;
            case 18: updateCustomName(); break;
            case 19: updateShopSales(); break;
            case 20: updateShopQuery(); break;
            case 21: updateClinic(); break;
            case 22: updateGallery(); break;
            case 23: updateCustomAlias(); break;
            case 24: updateCustomTitle(); break;
            case 25: updateCustomMove(); break;
            case 26: updateCustomAttack(); break;
            case 27: updateCustomAttackName(); break;
            case 28: updateCustomButtons(); break;
            case 29: updateCustomButtonCount(); break;
            case 30: updateCustomCommand(); break;
            case 31: updateCustomSoloAttack(); break;
            case 32: updateChangeGuild(); break;
            case 33: updateChangeMember(); break;
            case 34: updateTutorial(); break;
            case 35: updateWorkshopDelete(); break;
            case 44: updateChapterMenu(); break;
            case 45: updateSceneSelect(); break;
            case 61: updateInfoPage(); break;
            case 62: updateCreditsPage(); break;
            case 64: updateShortGuide(); break;
            case 65: updateAnimationDemo(); break;
            case 66: updateCutscene(); break;
            case 67: updateLongGuide(); break;
            case 14: updateQuestionPages(); break;
            case 36: updateWorkshopNotice(); break;
            case 37: updateWorkshopSummary(); break;
            case 38: updateWorkshopDetail(); break;
            case 39: updateWorkshopResult(); break;
            case 40: updateWorkshopPages(); break;
            case 41: updateBeginnerEvent(); break;
            case 42: updateBasicEvent(); break;
            case 43: updateAdvancedEvent(); break;
            case 46: updateExtraEvent(); break;
            case 47: updateSpecialEventList(); break;
            case 48: updateSkipSelect(); break;
            case 49: updateBattleSummary(); break;
            case 50: updateBattleResult(); break;
            case 51: updateBattleDetail(); break;
            case 52: updateBattleReward(); break;
            case 53: updateBattlePages(); break;
            case 54: updateBossChallengeResult(); break;
            case 55: updateBossChallengeCancel(); break;
            case 56: updateTeamEdit(); break;
            case 57: updateBossChallengeSuspended(); break;
            case 58: updateChallengeEvent(); break;
            case 59: updateSpecialEvent(); break;
            case 60: updatePerfectEvent(); break;
            case 63: updatePerfectSuspended(); break;
            case 68: updateBonusEvent(); break;
            case 69: updateBattleSuspended(); break;
            case 70: updateMemberAnimation(); break;
            case 73: updateFinalEvent(); break;
            default: break;
        }
    }

    /**
     * Only twelve screens have exit handlers; every other id goes straight to the layer reset
     * below.
     */
    public void exitScreen() {
        switch (currentScreen) {
            // The handler runs before Display.resetView, so it still finds its own screen's
            // layers.
            case 4: exitDialog(); break;
            case 5: exitPauseMenu(); break;
            case 6: exitInterruption(); break;
            case 16: exitShopIntro(); break;
            case 19: exitShopSales(); break;
            case 20: exitShopQuery(); break;
            case 25: exitCustomMove(); break;
            case 26: exitCustomAttack(); break;
            case 28: exitCustomButtons(); break;
            case 32: exitChangeGuild(); break;
            case 34: exitTutorial(); break;
            case 35: exitWorkshopDelete(); break;
            default: break;
        }
        // A full screen that is left takes its layers along, so the next screen starts on an
        // empty display. The overlays 4-6 remove their own layers and keep the screen underneath.
        if (currentScreen < 4 || currentScreen > 6) {
            // The condition also holds for loading screen 2, placeholder 3 and the start value -1,
            // so even the first switch starts from an empty display.
            Display.resetView();
        }
    }

    /** Placeholder 3 waits until the resources of lastScreen are loaded, then moves on. */
    private void updatePlaceholder() {
        // isLoading loads one file and reports whether more remain: with total 3, the first two
        // calls return true and the third loads file 2 and returns false. With no load pending
        // (loaded equal to total, as after init with both 0), the first call returns false and the
        // placeholder moves on at once.
        if (!Resources.isLoading()) {
            // restartScreen only records the switch to lastScreen; currentScreen is still 3 here,
            // so the next line runs before the switch happens.
            restartScreen();
            Resources.finishLoading();
        }
    }

    // Handlers of GameController, by screen id (see the switches above).
    abstract void enterLoading();
    /**
     * Loading screen 2 has no exit handler, so leaving it only resets the display. The handlers
     * are package-private and abstract, so GameController implements them from the same, default
     * package.
     */
    abstract void updateLoading();
    abstract void enterDialog();
    abstract void updateDialog();
    /**
     * exitDialog, exitPauseMenu and exitInterruption are the only cleanup of overlay layers, since
     * exitScreen skips the display reset for ids 4 to 6.
     */
    abstract void exitDialog();
    abstract void enterPauseMenu();
    abstract void updatePauseMenu();
    abstract void exitPauseMenu();
    abstract void enterInterruption();
    abstract void updateInterruption();
    abstract void exitInterruption();
    /**
     * Screens 7 to 15 have enter and update handlers only; leaving them just resets the display.
     */
    abstract void enterExitPrompt();
    abstract void updateExitPrompt();
    abstract void enterSoundPrompt();
    abstract void updateSoundPrompt();
    abstract void enterSplash();
    abstract void updateSplash();
    abstract void enterTitle();
    abstract void updateTitle();
    abstract void enterMainMenu();
    abstract void updateMainMenu();
    abstract void enterSlotSelect();
    abstract void updateSlotSelect();
    abstract void enterStory();
    abstract void updateStory();
    abstract void enterPlayMenu();
    abstract void updatePlayMenu();
    /**
     * In the shop group, screens 16, 19 and 20 have exit handlers; 17 and 18 do not.
     */
    abstract void enterShopIntro();
    abstract void updateShopIntro();
    abstract void exitShopIntro();
    abstract void enterShopNew();
    abstract void updateShopNew();
    abstract void enterCustomName();
    abstract void updateCustomName();
    abstract void enterShopSales();
    abstract void updateShopSales();
    abstract void exitShopSales();
    abstract void enterShopQuery();
    abstract void updateShopQuery();
    abstract void exitShopQuery();
    abstract void enterClinic();
    abstract void updateClinic();
    abstract void enterGallery();
    abstract void updateGallery();
    /**
     * Among the customise screens 23 to 31, only 25, 26 and 28 have exit handlers.
     */
    abstract void enterCustomAlias();
    abstract void updateCustomAlias();
    abstract void enterCustomTitle();
    abstract void updateCustomTitle();
    abstract void enterCustomMove();
    abstract void updateCustomMove();
    abstract void exitCustomMove();
    abstract void enterCustomAttack();
    abstract void updateCustomAttack();
    abstract void exitCustomAttack();
    abstract void enterCustomAttackName();
    abstract void updateCustomAttackName();
    abstract void enterCustomButtons();
    abstract void updateCustomButtons();
    abstract void exitCustomButtons();
    abstract void enterCustomButtonCount();
    abstract void updateCustomButtonCount();
    abstract void enterCustomCommand();
    abstract void updateCustomCommand();
    abstract void enterCustomSoloAttack();
    abstract void updateCustomSoloAttack();
    /**
     * Screens 32, 34 and 35 have exit handlers; 33 does not.
     */
    abstract void enterChangeGuild();
    abstract void updateChangeGuild();
    abstract void exitChangeGuild();
    abstract void enterChangeMember();
    abstract void updateChangeMember();
    abstract void enterTutorial();
    abstract void updateTutorial();
    abstract void exitTutorial();
    abstract void enterWorkshopDelete();
    abstract void updateWorkshopDelete();
    abstract void exitWorkshopDelete();
    /**
     * Screens 44, 45 and 61 to 67 have enter and update handlers only.
     */
    abstract void enterChapterMenu();
    abstract void updateChapterMenu();
    abstract void enterSceneSelect();
    abstract void updateSceneSelect();
    abstract void enterInfoPage();
    abstract void updateInfoPage();
    abstract void enterCreditsPage();
    abstract void updateCreditsPage();
    abstract void enterShortGuide();
    abstract void updateShortGuide();
    abstract void enterAnimationDemo();
    abstract void updateAnimationDemo();
    abstract void enterCutscene();
    abstract void updateCutscene();
    abstract void enterLongGuide();
    abstract void updateLongGuide();

    // Scene screens whose ids are given by Story's screen table.
    abstract void enterQuestionPages();
    /**
     * None of the scene screens in this group has an exit handler, so leaving one of them only
     * runs Display.resetView.
     */
    abstract void updateQuestionPages();
    abstract void enterWorkshopNotice();
    abstract void updateWorkshopNotice();
    abstract void enterWorkshopSummary();
    abstract void updateWorkshopSummary();
    abstract void enterWorkshopDetail();
    abstract void updateWorkshopDetail();
    abstract void enterWorkshopResult();
    abstract void updateWorkshopResult();
    abstract void enterWorkshopPages();
    abstract void updateWorkshopPages();
    /**
     * All nine event screens (41, 42, 43, 46, 58, 59, 60, 68, 73) have handlers in this group;
     * Story.isBattleScreen picks them out by the same ids.
     */
    abstract void enterBeginnerEvent();
    abstract void updateBeginnerEvent();
    abstract void enterBasicEvent();
    abstract void updateBasicEvent();
    abstract void enterAdvancedEvent();
    abstract void updateAdvancedEvent();
    abstract void enterExtraEvent();
    abstract void updateExtraEvent();
    abstract void enterSpecialEventList();
    abstract void updateSpecialEventList();
    abstract void enterSkipSelect();
    abstract void updateSkipSelect();
    abstract void enterBattleSummary();
    abstract void updateBattleSummary();
    abstract void enterBattleResult();
    abstract void updateBattleResult();
    abstract void enterBattleDetail();
    abstract void updateBattleDetail();
    abstract void enterBattleReward();
    abstract void updateBattleReward();
    abstract void enterBattlePages();
    abstract void updateBattlePages();
    abstract void enterBossChallengeResult();
    abstract void updateBossChallengeResult();
    abstract void enterBossChallengeCancel();
    abstract void updateBossChallengeCancel();
    abstract void enterTeamEdit();
    abstract void updateTeamEdit();
    abstract void enterBossChallengeSuspended();
    abstract void updateBossChallengeSuspended();
    abstract void enterChallengeEvent();
    abstract void updateChallengeEvent();
    abstract void enterSpecialEvent();
    abstract void updateSpecialEvent();
    abstract void enterPerfectEvent();
    abstract void updatePerfectEvent();
    abstract void enterPerfectSuspended();
    abstract void updatePerfectSuspended();
    abstract void enterBonusEvent();
    abstract void updateBonusEvent();
    abstract void enterBattleSuspended();
    abstract void updateBattleSuspended();
    abstract void enterMemberAnimation();
    abstract void updateMemberAnimation();
    /**
     * Screen 73 is the highest id with handlers; the switches have no cases for 71 and 72.
     */
    abstract void enterFinalEvent();
    abstract void updateFinalEvent();
}
