/*
 * Story: save slots, story position, skip queue, events and the helpers of the scene screens.
 *
 * Screen id -> GameController handler (the ScreenManager dispatch must use the same map):
 *   2 Loading            4 Dialog             5 PauseMenu          6 Interruption
 *   7 ExitPrompt         8 SoundPrompt        9 Splash            10 Title
 *  11 MainMenu          12 SlotSelect        13 Story             14 QuestionPages
 *  15 PlayMenu          16 ShopIntro         17 ShopNew           18 CustomName
 *  19 ShopSales         20 ShopQuery         21 Clinic            22 Gallery
 *  23 CustomAlias       24 CustomTitle       25 CustomMove        26 CustomAttack
 *  27 CustomAttackName  28 CustomButtons     29 CustomButtonCount 30 CustomCommand
 *  31 CustomSoloAttack  32 ChangeGuild       33 ChangeMember      34 Tutorial
 *  35 WorkshopDelete    36 WorkshopNotice    37 WorkshopSummary   38 WorkshopDetail
 *  39 WorkshopResult    40 WorkshopPages     41 BeginnerEvent     42 BasicEvent
 *  43 AdvancedEvent     44 ChapterMenu       45 SceneSelect       46 ExtraEvent
 *  47 SpecialEventList  48 SkipSelect        49 BattleSummary     50 BattleResult
 *  51 BattleDetail      52 BattleReward      53 BattlePages       54 BossChallengeResult
 *  55 BossChallengeCancel 56 TeamEdit        57 BossChallengeSuspended 58 ChallengeEvent
 *  59 SpecialEvent      60 PerfectEvent      61 InfoPage          62 CreditsPage
 *  63 PerfectSuspended  64 ShortGuide        65 AnimationDemo     66 Cutscene
 *  67 LongGuide         68 BonusEvent        69 BattleSuspended   70 MemberAnimation
 *  73 FinalEvent
 *
 * The nine event screens (isBattleScreen) are 41, 42, 43, 46, 58, 59, 60, 68, 73 for
 * startStage(0..8) = Beginner, Basic, Advanced, Extra, Challenge, Special, Bonus, Perfect, Final.
 */
public final class Story {

    // ------------------------------------------------------------------ save slots

    /** Slot names (at most 8 bytes, no zero byte); null for an empty slot. */
    public static byte[][] names = new byte[3][];
    /** Per slot: [0] chapter, [1] page, [2..8] byte values, [9], [10] short values. */
    public static int[][] progress = new int[3][11];
    /** Per slot: best result of each of the nine events (0 = never completed). */
    public static int[][] records = new int[3][9];
    /** Index of the current slot. */
    public static int slot;
    /** The current slot's progress row (the customisation values live in [2..10]). */
    public static int[] settings = progress[0];

    // ------------------------------------------------------------------ story position

    /** Index of the current scene within the page. */
    public static int sceneCount;
    /** Running count of scenes with sub-steps and of their sub-steps within the page. */
    public static int stepIndex;

    /** Queued chapter-2 pages to review (null = not skipping), next position, page now played. */
    public static int[] skipQueue;
    public static int skipIndex;
    public static int skipTarget = -1;

    // ------------------------------------------------------------------ events

    public static ViewComponent event;
    /**
     * Event index 0-8, the startStage argument. prepareList also uses it as the selected detail
     * entry.
     */
    public static int currentIndex;
    /**
     * Follows the view's playable phase while a step runs (see isWaiting). It is false outside a
     * step.
     */
    public static boolean retryAvailable;
    /**
     * When set, the next isWaiting restarts the step, the same as event 40.
     */
    public static boolean quitRequested;

    // ------------------------------------------------------------------ customise and grids

    public static byte[] customName;
    public static byte[] attackName;
    /**
     * Grid cursor index: 0-1 on the clinic grid (2 x 1) and 0-8 on the button grid (3 x 3).
     */
    public static int cursor;
    public static int columns = 1;
    public static int rows = 1;
    /** Icon frame shown by layer 25 and item index of the clinic grid (layer 4). */
    public static int frameBase;

    // ================================================================== story table
    //
    // No story data came with the code, so these tables are the plainest set that takes a slot
    // from its first page to complete and reaches every scene screen. Text ids not named by the
    // callers are picked from ids no caller uses.

    private static final int CHAPTERS = 4;

    /** Scene screens of each page of each chapter. */
    private static final short[][][] SCENES = {
        { // chapter 0: introduction and set-up
            {34},
            {64, 18, 23, 24},
            {25, 26, 27, 28, 29, 30, 31},
            {32, 33, 56, 70, 65},
        },
        { // chapter 1: shop, clinic, workshop
            {16, 17, 19, 20},
            {21, 22, 66},
            {36, 35, 37, 38, 39, 40},
            {41},
        },
        { // chapter 2: eleven question pages; the skip select and the final event close it
            {14, 42},
            {14, 43},
            {14, 47, 59},
            {14, 46},
            {14, 58},
            {14, 68},
            {14, 49, 51},
            {14, 52, 53},
            {14, 69},
            {14, 60, 63},
            {14, 48, 73},
        },
        { // chapter 3: the boss challenge
            {67, 54},
            {57, 55},
            {50},
        },
    };

    /** The screen that follows the skip select on the last chapter-2 page. */
    private static final short AFTER_REVIEW = 73;

    /** Replay list (screen 45): eight events and the member animation. */
    private static final short[] REPLAY_SCREENS = {41, 42, 43, 46, 58, 59, 68, 60, 70};
    /** Label text ids of the replay entries (Menu 4). */
    private static final int[] REPLAY_LABELS = {160, 161, 162, 163, 164, 165, 166, 167, 168};
    /** Chapter label text ids (Menu 5 rows). */
    private static final int[] CHAPTER_LABELS = {354, 355, 356, 357};

    // ================================================================== event table

    /** Screen of each event (index = startStage argument). */
    private static final short[] EVENT_SCREENS = {41, 42, 43, 46, 58, 59, 68, 60, 73};
    /** View kind of each event: see createView. */
    private static final int[] EVENT_VIEWS = {0, 1, 2, 3, 4, 5, 6, 7, 0};
    /** Steps of each event; step s runs the view at level s. */
    private static final int[] EVENT_STEPS = {1, 2, 2, 2, 1, 3, 1, 3, 3};
    /** Seconds per step of each event. */
    private static final int[] EVENT_SECONDS = {120, 90, 90, 60, 90, 60, 60, 90, 90};
    /** Intro dialog text ids. */
    private static final int[] EVENT_INTROS = {146, 147, 148, 149, 153, 154, 156, 157, 150};
    /** Title / instruction text ids (pause menu retry prompt). */
    private static final int[] EVENT_TITLES = {169, 170, 171, 172, 173, 174, 175, 176, 177};

    // ================================================================== customise tables

    private static final int[] TITLE_TEXTS = {85, 86, 87, 88, 89, 90};
    private static final int[] MOVE_OPTIONS = {91, 92, 93, 94, 95};
    private static final int[] ATTACK_OPTIONS = {96, 97, 98, 99, 100};
    /** Icon frame of each clinic item. */
    private static final int[] CLINIC_ICONS = {55, 56};
    /** Message of each clinic item. */
    private static final int[] CLINIC_MESSAGES = {63, 64};

    // ================================================================== private state

    private static final int CONTEXT_NONE = 0;
    private static final int CONTEXT_WORKSHOP = 1;
    private static final int CONTEXT_BATTLE = 2;
    private static final int CONTEXT_MENU = 3;
    private static final int CONTEXT_CUSTOMIZE = 4;
    /**
     * Picks the texts of the summary, detail and result getters. Every scene change resets it to
     * none.
     */
    private static int context = CONTEXT_NONE;

    /** Set when the last queued review page ended; the next skipToScene goes on after the review. */
    private static boolean reviewDone;
    /**
     * Clinic selection kept while the scan and the reveal reuse cursor.
     */
    private static int savedCursor;
    /**
     * Team size, always 1-5 (see resetMembers).
     */
    private static int memberCount = 1;
    /**
     * Timer slot of the pending tutorial highlight, or -1 when none is pending.
     */
    private static int statTimer = -1;
    private static int pendingStat;
    /**
     * Seconds counted on the running step's clock.
     */
    private static int clockTicks;
    /** Score of the last finished step and total of the running event. */
    private static int lastScore;
    private static int eventScore;

    private Story() {
    }

    // ================================================================== slots

    public static boolean isSlotUsed(int i) {
        // An empty name array counts as an empty slot.
        return names[i] != null && names[i].length > 0;
    }

    public static boolean hasSaveData() {
        for (int i = 0; i < 3; i++) {
            if (isSlotUsed(i)) return true;
        }
        return false;
    }

    public static boolean hasFreeSlot() {
        for (int i = 0; i < 3; i++) {
            if (!isSlotUsed(i)) return true;
        }
        return false;
    }

    /** Starts a new game in slot i: chapter 0, page 0, zeroed values and records, fresh play state. */
    public static void loadSlot(int i) {
        slot = i;
        settings = progress[i];
        // The row is cleared in place because settings refers to it.
        for (int k = 0; k < settings.length; k++) settings[k] = 0;
        for (int k = 0; k < records[i].length; k++) records[i][k] = 0;
        // A used slot needs a non-empty name; the entered name replaces it later.
        names[i] = defaultName(i);
        customName = null;
        attackName = null;
        resetPlayState();
    }

    /** Continues the game in slot i. */
    public static void selectSlot(int i) {
        slot = i;
        settings = progress[i];
        resetPlayState();
        customName = isSlotUsed(i) ? TextUtil.copy(names[i]) : null;
        // A slot that still carries its default name counts as having no entered name.
        if (isDefaultName(i)) customName = null;
        attackName = null;
        // The team size is recomputed from this slot's settings[8].
        resetMembers();
    }

    /** Empties slot i (its arrays are cleared in place so settings stays valid). */
    public static void clearSlot(int i) {
        names[i] = null;
        for (int k = 0; k < progress[i].length; k++) progress[i][k] = 0;
        for (int k = 0; k < records[i].length; k++) records[i][k] = 0;
    }

    public static boolean isSlotComplete(int i) {
        // Chapters run 0-3, so a slot is complete once its chapter reaches 4.
        return isSlotUsed(i) && progress[i][0] >= CHAPTERS;
    }

    public static boolean hasReplay(int i) {
        for (int k = 0; k < REPLAY_SCREENS.length; k++) {
            if (isSceneAvailable(i, k)) return true;
        }
        return false;
    }

    /**
     * A replay entry is available once the slot's story has gone past the page that holds its
     * screen, or (for events) once the event has a record.
     */
    public static boolean isSceneAvailable(int s, int i) {
        if (!isSlotUsed(s) || i < 0 || i >= REPLAY_SCREENS.length) return false;
        // The first eight entries are events, and all of them appear in EVENT_SCREENS. Entry 8,
        // the member animation, has no record, so only the story position counts for it.
        if (i < 8 && records[s][eventOfScreen(REPLAY_SCREENS[i])] != 0) return true;
        int[] pos = findScreen(REPLAY_SCREENS[i]);
        if (pos == null) return false;
        int ch = progress[s][0];
        int pg = progress[s][1];
        // For example, screen 43 sits on chapter 2, page 1. It becomes available from chapter 2,
        // page 2, or anywhere in chapter 3.
        return ch > pos[0] || (ch == pos[0] && pg > pos[1]);
    }

    public static short getSceneScreen(int i) {
        return REPLAY_SCREENS[i];
    }

    // ================================================================== position

    public static int getChapter() {
        return progress[slot][0];
    }

    /** Current page, or the page being reviewed while skipping. */
    public static int getPage() {
        // While a page is under review, the position comes from skipTarget, not from the saved
        // page.
        if (skipTarget >= 0) return skipTarget;
        return progress[slot][1];
    }

    public static int getPageCount(int chapter) {
        if (chapter < 0 || chapter >= CHAPTERS) return 0;
        return SCENES[chapter].length;
    }

    /** Screen of the scene after the current one, or -1 at the end of the page. */
    public static short nextScene() {
        syncName();
        // Replay mode: every scene screen returns to the replay list.
        if (GameConfig.replayMode) return 45;
        short[] page = currentPage();
        int next = sceneCount + 1;
        // At the end of the page this returns -1 and the caller goes back to hub 13.
        if (page == null || next >= page.length) {
            // The last queued review page ends: after the return to 13 the story goes on behind
            // the skip select.
            if (skipQueue != null && skipIndex >= skipQueue.length) reviewDone = true;
            return -1;
        }
        return page[next];
    }

    /** Screen of the scene before the current one, or -1 on the first scene. */
    public static short previousScene() {
        syncName();
        if (GameConfig.replayMode) return 45;
        short[] page = currentPage();
        int prev = sceneCount - 1;
        // sceneCount may point past a shorter page, so that case also counts as having no previous
        // scene.
        if (page == null || prev < 0 || prev >= page.length) return -1;
        return page[prev];
    }

    /** First scene to play when the hub (13) hands over: the review page, or the current page. */
    public static short skipToScene() {
        syncName();
        short[] page = currentPage();
        if (page == null || page.length == 0) return -1;
        // Once the review is done, play resumes at the final event on the current page. On chapter
        // 2, page 10 {14, 48, 73} this returns 73 and sets sceneCount to 2. If 73 is not on the
        // page, play starts at page[0].
        if (skipTarget < 0 && reviewDone) {
            reviewDone = false;
            for (int k = 0; k < page.length; k++) {
                if (page[k] == AFTER_REVIEW) {
                    sceneCount = k;
                    return page[k];
                }
            }
        }
        // Any other entry clears the flag, so it cannot carry over to a later hub visit.
        reviewDone = false;
        return page[0];
    }

    public static int getStepCount(short screen) {
        switch (screen) {
            // Sub-steps of the guide screens. Any other screen returns 0, meaning no sub-steps.
            case 34: return 5;
            case 64: return 4;
            case 67: return 6;
        }
        return 0;
    }

    /** Per-scene state update after every scene switch. */
    public static void onSceneChanged() {
        syncName();
        context = CONTEXT_NONE;
        // The pending tutorial highlight is cancelled so it cannot fire in the next scene.
        if (statTimer != -1) {
            TimerSlots.cancel(statTimer);
            statTimer = -1;
        }
    }

    /** Chapter 0 (set-up) is done: the entered values become the slot's team. */
    public static void advanceChapter() {
        syncName();
        // commit comes first because the team size is derived from the clamped settings[8].
        commit();
        resetMembers();
    }

    // ================================================================== texts and panels

    public static byte[] getText(int id) {
        return Assets.loadResource((byte) 3, id);
    }

    public static int getTitleId(int i) {
        // An index out of range falls back to the first title instead of throwing.
        if (i < 0 || i >= EVENT_TITLES.length) return EVENT_TITLES[0];
        return EVENT_TITLES[i];
    }

    /** Shows the message panel (layer 34) in variant kind with label 0 set to textId. */
    public static void showMessage(int kind, int textId) {
        int s = showLayer((byte) 34, kind);
        // s < 0 means the layer could not be added, and then no label is set.
        if (s >= 0) Display.getLabel(s, 0).setText(textId);
    }

    /** Message panel with the header set by setHeader. */
    public static void showStory(int kind, int label, int textId) {
        showMessage(kind, textId);
    }

    /** Header banner (layer 32) in variant v. */
    public static void setHeader(int v) {
        showLayer((byte) 32, v);
    }

    /** Icon next to the message (layer 25 draws frameBase). */
    public static void setIcon(int frame) {
        frameBase = frame;
        if (SpriteSlots.containsId(25)) SpriteSlots.remove((byte) 25);
        SpriteSlots.add((byte) 25);
    }

    /** Value panel (layer 8) at step mode. */
    public static void setMode(int mode) {
        showLayer((byte) 8, mode);
    }

    /**
     * Tutorial: stat i (of 4) gets highlighted. The highlight (layer 14 at step i) appears when
     * the timer 37 scheduled here fires and GameController calls skipAnimation.
     */
    public static void selectStat(int i) {
        pendingStat = i;
        // The old highlight disappears at once, and the new one appears after 400 ms.
        if (SpriteSlots.containsId(14)) SpriteSlots.remove((byte) 14);
        // Only one highlight timer exists at a time, so the last selection made is the one shown.
        if (statTimer != -1) TimerSlots.cancel(statTimer);
        statTimer = TimerSlots.schedule(400, 37, false);
        TimerSlots.start(statTimer);
    }

    /** Tutorial timer 37: the pending stat highlight is shown. */
    public static void skipAnimation() {
        if (statTimer != -1) {
            TimerSlots.cancel(statTimer);
            statTimer = -1;
        }
        int s = showLayer((byte) 14, pendingStat);
        if (s >= 0) SpriteSlots.setSuspended(s, true);
    }

    public static void initMenu() {
        context = CONTEXT_MENU;
        // The layer is added only when absent, so entering the screen again does not add it twice.
        if (!SpriteSlots.containsId(16)) SpriteSlots.add((byte) 16);
    }

    public static void initWorkshop() {
        context = CONTEXT_WORKSHOP;
        if (!SpriteSlots.containsId(16)) SpriteSlots.add((byte) 16);
    }

    public static void initBattle() {
        context = CONTEXT_BATTLE;
        if (!SpriteSlots.containsId(16)) SpriteSlots.add((byte) 16);
    }

    /** Detail entry: the clinic choice in the workshop, the best event in the battle report. */
    public static void prepareList() {
        if (context == CONTEXT_BATTLE) {
            int best = 0;
            // Starting the search at 1 with best = 0 means ties keep the lower index, and an
            // all-zero record picks event 0.
            for (int k = 1; k < 9; k++) {
                if (records[slot][k] > records[slot][best]) best = k;
            }
            currentIndex = best;
        } else {
            // settings[2] is the slot's clinic choice.
            currentIndex = settings[2];
        }
    }

    public static int getSummaryMessage() {
        return context == CONTEXT_BATTLE ? 337 : 142;
    }

    public static int getDetailMessage(int i) {
        // Battle detail ids run 178-186, one per event; workshop ids run 143-144. An index out of
        // range maps to the nearer end.
        if (context == CONTEXT_BATTLE) return 178 + clamp(i, 0, 8);
        return 143 + clamp(i, 0, 1);
    }

    public static int getResultMessage() {
        if (context == CONTEXT_BATTLE) return eventScore > 0 ? 338 : 339;
        return 145;
    }

    public static int getRewardMessage() {
        return 340;
    }

    public static int getDetailTitle() {
        return context == CONTEXT_BATTLE ? 341 : 139;
    }

    public static int getGalleryIcon() {
        return frameFor(settings[2]);
    }

    // ------------------------------------------------------------------ clinic grid

    public static void resetGrid() {
        columns = 2;
        rows = 1;
        // The cursor is kept while it fits the 2 cells, otherwise it goes back to 0.
        if (cursor < 0 || cursor >= columns * rows) cursor = 0;
    }

    /** Clinic grid cursor: layer 4 is rebuilt (suspended) with the item's icon. */
    public static void moveCursor(int i) {
        cursor = i;
        frameBase = i;
        if (SpriteSlots.containsId(4)) SpriteSlots.remove((byte) 4);
        int s = SpriteSlots.add((byte) 4);
        if (s >= 0) SpriteSlots.setSuspended(s, true);
    }

    /** Hides the grid selection; going back to the start also drops the scan (layer 3). */
    public static void resetCursor() {
        // This is read before the removal. If layer 4 is present but no longer running, the reveal
        // has played out, and the scan and the kept selection stay.
        boolean finished = SpriteSlots.containsId(4) && !SpriteSlots.isRunning((byte) 4);
        if (SpriteSlots.containsId(4)) SpriteSlots.remove((byte) 4);
        if (!finished) {
            if (SpriteSlots.containsId(3)) SpriteSlots.remove((byte) 3);
            savedCursor = 0;
        }
    }

    /** Clinic: keeps the grid selection while the scan and reveal reuse cursor. */
    public static void storeSelection() {
        savedCursor = cursor;
    }

    /** Clinic: the selection kept by storeSelection comes back (the scan restarts from it). */
    public static void restoreSelection() {
        cursor = savedCursor;
        // frameBase follows the cursor, so layer 4 shows the restored item's icon.
        frameBase = cursor;
    }

    public static int getIconFor(int i) {
        // An index out of range gives the first or the last item.
        return CLINIC_ICONS[clamp(i, 0, CLINIC_ICONS.length - 1)];
    }

    public static int getMessageFor(int i) {
        return CLINIC_MESSAGES[clamp(i, 0, CLINIC_MESSAGES.length - 1)];
    }

    /** Icon frame of grid item i (layer 4). */
    public static int frameFor(int i) {
        return getIconFor(i);
    }

    // ------------------------------------------------------------------ StageController labels

    /** Text id of the label of a chapter row (Menu 5). */
    public static int chapterLabel(int chapter) {
        return CHAPTER_LABELS[clamp(chapter, 0, CHAPTER_LABELS.length - 1)];
    }

    /** Text id of the label of a replay entry (Menu 4). */
    public static int replayLabel(int entry) {
        return REPLAY_LABELS[clamp(entry, 0, REPLAY_LABELS.length - 1)];
    }

    /** Fills the three labels of the step-result dialog (44) or the member dialog (46). */
    public static void configureBox(Counter title, Counter body, Counter value, boolean stepResult) {
        if (stepResult) {
            if (title != null) title.setText(getTitleId(currentIndex));
            if (body != null) body.setText(lastScore > 0 ? 151 : 152);
            if (value != null) value.setText(TextUtil.toDigits(lastScore, 0));
        } else {
            // The name falls back in order: entered name, then slot name, then text 83.
            if (title != null) title.setText(customName != null ? customName : names[slot] != null ? names[slot] : getText(83));
            if (body != null) body.setText(getTitleText(settings[4]));
            if (value != null) value.setText(TextUtil.toDigits(getMemberCount(), 0));
        }
    }

    // ================================================================== customise

    public static void initCustomize() {
        context = CONTEXT_CUSTOMIZE;
        syncName();
        // The message panel the customize sub-steps write into, also when a screen is re-entered.
        if (!SpriteSlots.containsId(34)) showLayer((byte) 34, 0);
    }

    public static void loadCustomize() {
        // This keeps the stored indices inside the option tables: title 0-5, move 0-4, attack 0-4.
        settings[4] = clamp(settings[4], 0, TITLE_TEXTS.length - 1);
        settings[5] = clamp(settings[5], 0, MOVE_OPTIONS.length - 1);
        settings[6] = clamp(settings[6], 0, ATTACK_OPTIONS.length - 1);
    }

    /** Applies pending entries to the slot state (clamped to what the save record holds). */
    public static void commit() {
        syncName();
        // 0 means not entered and stays 0. Any other value is held to 16-99. settings[9] follows
        // the same rule with 25-2500, and settings[10] is capped at 32767 so it fits its short
        // field.
        if (settings[3] != 0) settings[3] = clamp(settings[3], 16, 99);
        settings[8] = clamp(settings[8], 0, 99);
        if (settings[9] != 0) settings[9] = clamp(settings[9], 25, 2500);
        settings[10] = clamp(settings[10], 0, 32767);
    }

    /** Presentation variant of the customise view (layer 23). */
    public static void setForm(int v) {
        showLayer((byte) 23, v);
    }

    /**
     * Input form (layer 27): 0 text, 1 number with label, 2 selector, 3 number with digits. The
     * layer is built afresh at that step, so each screen gets a new, empty field of its own kind
     * (a step change alone keeps the old field with its text and entry mode).
     */
    public static void setFormField(int kind) {
        if (SpriteSlots.containsId(27)) SpriteSlots.remove((byte) 27);
        // The kind is clamped to the number of steps of layer 27.
        SpriteSlots.add((byte) 27, clamp(kind, 0, Assets.stepCount(27) - 1));
        // The selector (title) changes with left/right only: its field takes no keypad entry.
        if (kind == 2) ((InputField) Display.getWidgetById((byte) 27, 0)).dispose();
    }

    public static int getTitleText(int i) {
        return TITLE_TEXTS[clamp(i, 0, TITLE_TEXTS.length - 1)];
    }

    public static int previousTitle() {
        int n = TITLE_TEXTS.length;
        // Steps back with wrap-around: 0 goes to 5.
        settings[4] = (clamp(settings[4], 0, n - 1) + n - 1) % n;
        return settings[4];
    }

    public static int nextTitle() {
        int n = TITLE_TEXTS.length;
        // Steps forward with wrap-around: 5 goes to 0.
        settings[4] = (clamp(settings[4], 0, n - 1) + 1) % n;
        return settings[4];
    }

    public static int[] getMoveOptions() {
        return MOVE_OPTIONS;
    }

    public static int[] getAttackOptions() {
        return ATTACK_OPTIONS;
    }

    public static void initButtonGrid() {
        columns = 3;
        rows = 3;
        cursor = 0;
    }

    /** Button grid cursor: layer 24 shows the highlighted cell as its step. */
    public static void moveButtonCursor(int i) {
        cursor = i;
        showLayer((byte) 24, i);
    }

    public static void applyButtonCursor() {
        settings[7] = cursor;
    }

    /** Stored form of the solo-attack level; its own inverse (100 - x). */
    public static int convertLevel(int x) {
        // For example, 30 becomes 70 and 70 becomes 30.
        return 100 - x;
    }

    public static int getPrimaryValue() {
        return getMemberCount();
    }

    public static int getSecondaryValue() {
        return settings[3];
    }

    /** Team size from the entered values: one leader plus one member per 25 buttons (max 5). */
    public static void resetMembers() {
        // For example, settings[8] = 0 gives 1, 60 gives 3 and 99 gives 4.
        memberCount = clamp(1 + settings[8] / 25, 1, 5);
    }

    public static int getMemberCount() {
        return memberCount;
    }

    // ================================================================== events

    /** Builds the given event's view at step 0 and makes it the current event. */
    public static void startStage(int eventIndex) {
        // An event still open is closed first, so its view and clock do not stay live.
        if (event != null) closeEvent();
        currentIndex = eventIndex;
        lastScore = 0;
        eventScore = 0;
        // Layer 12 is the event HUD the views look up in initialize (banner, cursors, sizes).
        if (!SpriteSlots.containsId(12)) SpriteSlots.add((byte) 12);
        newView(0);
        retryAvailable = false;
    }

    /** Builds the current event's view at the given step and makes it the event's view. */
    private static void newView(int step) {
        ViewComponent v = createView(EVENT_VIEWS[currentIndex]);
        // The view plays the step as its level, of levelCount steps in all.
        v.level = step;
        v.levelCount = EVENT_STEPS[currentIndex];
        // Seconds become milliseconds, so event 0 gets 120 s = 120000 ms.
        v.timeLimit = EVENT_SECONDS[currentIndex] * 1000;
        event = v;
        // The view's own timers (39) and the shared 80 ms tick (28) reach it until its dispose().
        v.listen(39);
        v.listen(28);
        v.initialize();
    }

    /** Prepares the current step: level, time limit, runtime values, keys. */
    public static void prepareEvent() {
        if (event == null) return;
        // Steps run 0-2, since the largest EVENT_STEPS value is 3.
        event.level = clamp(event.level, 0, 2);
        event.score = 0;
        event.timeLimit = EVENT_SECONDS[currentIndex] * 1000;
        startClock();
        Settings.inputEnabled = false;
        Settings.layoutPlayable = false;
        Settings.matchPlayable = true;
        Settings.autoScroll = true;
        // The step's dialog keeps these keys for the view, so none of the last step's is left.
        Display.setSoftKeys(-1, 12);
        // The clock scheduled by startClock is held until showEventChoices starts the playable
        // phase, so dialogs shown before it take no time off.
        if (Settings.timerSlot != -1) TimerSlots.pause(Settings.timerSlot);
    }

    public static int getIntroDialog(int i) {
        return EVENT_INTROS[clamp(i, 0, EVENT_INTROS.length - 1)];
    }

    /**
     * The playable phase of the step begins: bindKeys gives the view its keys and sets up the
     * step, then the view starts. Before this and after the step the view takes no keys, so the
     * event's dialogs keep them.
     */
    public static void showEventChoices() {
        if (event == null) return;
        retryAvailable = true;
        // Maze's start() hides the start key that its bindKeys shows, so it starts first.
        boolean maze = event instanceof MazeScreen;
        if (maze) event.start();
        event.bindKeys(event.level);
        // MatchGame's start() would end its match after the computer's turn; the match plays on
        // until a halt (38) or the time limit (isWaiting).
        if (!(maze || event instanceof MatchGame)) event.start();
        // The clock runs from here (TimerSlots.start lets a slot run).
        if (Settings.timerSlot != -1) TimerSlots.start(Settings.timerSlot);
    }

    /**
     * The pause menu's back stopped the view (GameController.updatePauseMenu): the step goes on
     * where it was, for the time left. Mastermind's and Maze's start() hide what their bindKeys
     * shows (the memorise animation that lets the guesses in, the start key), so these two begin
     * their phase again as at the step's start.
     */
    private static void resumeStep() {
        // The seconds left become the new limit: 35 s left gives 35000 ms.
        event.timeLimit = Settings.secondsLeft * 1000;
        if (event instanceof MastermindScreen || event instanceof MazeScreen) {
            showEventChoices();
            return;
        }
        event.start();
        if (Settings.timerSlot != -1) TimerSlots.start(Settings.timerSlot);
    }

    /** True while the step still runs; also restarts the step after the pause menu's retry (40). */
    public static boolean isWaiting() {
        if (event == null) return false;
        // A retry or quit request restarts the step. Returning true keeps the step running.
        if (quitRequested || EventBus.isTriggered(40)) {
            // The flag is cleared first, so one request restarts the step only once.
            quitRequested = false;
            restartStep();
            return true;
        }
        boolean match = event instanceof MatchGame;
        if (EventBus.isTriggered(44)) {
            // Event 44 comes once a second from the clock scheduled in startClock.
            clockTicks++;
            updateClock();
            // MatchGame has no time-out of its own: its step ends with the clock.
            if (match && Settings.secondsLeft == 0) event.stop();
        }
        // Event 38: the view is done (halt, or the end of its result animation); 41: it stopped
        // in this frame (its time-out or its own stop).
        if (EventBus.isTriggered(38) || EventBus.isTriggered(41)) {
            // Only an active view is stopped, so a view that stopped itself is not stopped twice.
            if (event.active) event.stop();
            return false;
        }
        // A view stopped in another screen's frame was stopped by the pause menu's back.
        if (!event.active && !match) resumeStep();
        retryAvailable = playable();
        return true;
    }

    /** The step ended: its score is the view's score. */
    public static void finishEventStep() {
        stopClock();
        if (event == null) return;
        // eventScore adds up the steps: scores of 30 and 45 give 75.
        lastScore = event.score;
        eventScore += lastScore;
        // The keys go back to the event's dialogs.
        event.unbindKeys();
    }

    /** Tears down the finished step before the next one or its retry. */
    public static void endEventStep() {
        if (event == null) return;
        // Views other than MatchGame carry over to the retry or the next step, so only their keys
        // are released.
        if (!(event instanceof MatchGame)) {
            event.unbindKeys();
            return;
        }
        // MatchGame keeps its board, turn and scores in the view, so each step plays on a new
        // one; the board layers of the old one (88, 90) go with it.
        event.dispose();
        SpriteSlots.remove((byte) 88);
        SpriteSlots.remove((byte) 90);
        // The new view plays the same step as the old one.
        newView(event.level);
    }

    /** Stores the event's result, keeping the best. */
    public static void completeEvent() {
        if (event == null) return;
        // One is added so that a completed event with a score of 0 still differs from 0, which
        // means never completed.
        int result = eventScore + 1;
        if (result > records[slot][currentIndex]) records[slot][currentIndex] = result;
    }

    /** Ends the event: view, clock and flags. */
    public static void closeEvent() {
        stopClock();
        if (event != null) {
            ViewComponent v = event;
            // event is cleared before stop and dispose, so anything that reaches Story while they
            // run sees no running event.
            event = null;
            if (v.active) v.stop();
            v.dispose();
        }
        if (SpriteSlots.containsId(12)) SpriteSlots.remove((byte) 12);
        retryAvailable = false;
        Settings.inputEnabled = false;
    }

    public static boolean isBattleScreen(short screen) {
        return eventOfScreen(screen) >= 0;
    }

    // ================================================================== helpers

    private static short[] currentPage() {
        int ch = getChapter();
        // Returns null outside chapters 0-3, for example on a complete slot at chapter 4.
        if (ch < 0 || ch >= CHAPTERS) return null;
        int pg = getPage();
        if (pg < 0 || pg >= SCENES[ch].length) return null;
        return SCENES[ch][pg];
    }

    /** Chapter and page of the first page that holds screen s, or null. */
    private static int[] findScreen(short s) {
        for (int c = 0; c < CHAPTERS; c++) {
            for (int p = 0; p < SCENES[c].length; p++) {
                for (int k = 0; k < SCENES[c][p].length; k++) {
                    // The first match wins, so screen 14, which is on every chapter-2 page, gives
                    // {2, 0}.
                    if (SCENES[c][p][k] == s) return new int[] {c, p};
                }
            }
        }
        return null;
    }

    private static int eventOfScreen(short s) {
        for (int k = 0; k < EVENT_SCREENS.length; k++) {
            if (EVENT_SCREENS[k] == s) return k;
        }
        return -1;
    }

    private static void resetPlayState() {
        sceneCount = 0;
        stepIndex = 0;
        skipQueue = null;
        skipIndex = 0;
        skipTarget = -1;
        reviewDone = false;
        cursor = 0;
        savedCursor = 0;
        context = CONTEXT_NONE;
        currentIndex = 0;
        retryAvailable = false;
        quitRequested = false;
        resetMembers();
    }

    private static byte[] defaultName(int i) {
        // The default name is the slot number after "PLAYER": slot 0 gets PLAYER1.
        byte[] n = {'P', 'L', 'A', 'Y', 'E', 'R', (byte) ('1' + i)};
        return n;
    }

    private static boolean isDefaultName(int i) {
        byte[] d = defaultName(i);
        byte[] n = names[i];
        if (n == null || n.length != d.length) return false;
        for (int k = 0; k < d.length; k++) {
            if (n[k] != d[k]) return false;
        }
        return true;
    }

    /** The entered name becomes the slot name (at most 8 bytes, cut at the first zero). */
    private static void syncName() {
        if (customName == null || !isSlotUsed(slot)) return;
        int len = 0;
        while (len < customName.length && len < 8 && customName[len] != 0) len++;
        // An empty entry keeps the old name, so the slot stays used.
        if (len == 0) return;
        byte[] n = new byte[len];
        System.arraycopy(customName, 0, n, 0, len);
        names[slot] = n;
    }

    /** Adds layer id at the given step, or moves it there; the step is clamped to its count. */
    private static int showLayer(byte id, int step) {
        int s = SpriteSlots.findSlot(id);
        if (s < 0) {
            s = SpriteSlots.add(id);
            // If the layer cannot be added, the negative slot is passed back to the caller.
            if (s < 0) return s;
        }
        int max = SpriteSlots.maxSteps[s];
        // A layer with 3 steps asked for step 5 shows step 2. A layer with no step count shows
        // step 0.
        int st = clamp(step, 0, max > 0 ? max - 1 : 0);
        if (SpriteSlots.steps[s] != st) SpriteSlots.setStep(s, st);
        return s;
    }

    private static ViewComponent createView(int kind) {
        switch (kind) {
            case 1: return new MatchGame();
            case 2: return new LayoutGame();
            case 3: return new MiniGameScreen();
            case 4: return new MazeScreen();
            case 5: return new RhythmScreen();
            case 6: return new ScrollingMap();
            case 7: return new GameBoardCanvas();
        }
        // Kind 0, used by events 0 and 8, and any unlisted kind build MastermindScreen.
        return new MastermindScreen();
    }

    /** True while the running view is in its input phase (its own flag in Settings). */
    private static boolean playable() {
        if (event instanceof MazeScreen || event instanceof MastermindScreen) return Settings.inputEnabled;
        if (event instanceof LayoutGame) return Settings.layoutPlayable;
        if (event instanceof MatchGame) return Settings.matchPlayable;
        if (event instanceof ScrollingMap) return Settings.autoScroll;
        // Every other view always counts as playable.
        return true;
    }

    private static void restartStep() {
        // The order matters: the clock stops, the old step is torn down, then the fresh step is
        // prepared and its playable phase begins at once.
        stopClock();
        endEventStep();
        prepareEvent();
        showEventChoices();
    }

    private static void startClock() {
        // Any earlier clock is cancelled, so only one event-44 timer ever runs.
        stopClock();
        clockTicks = 0;
        // secondsLeft shows the full limit before the first tick arrives.
        updateClock();
        Settings.timerSlot = TimerSlots.schedule(1000, 44, true);
    }

    private static void stopClock() {
        if (Settings.timerSlot != -1) {
            TimerSlots.cancel(Settings.timerSlot);
            Settings.timerSlot = -1;
        }
    }

    /** Seconds left on the clock, given to the views' bonus and HUD values. */
    private static void updateClock() {
        // Event 1 (90 s) after 30 ticks leaves 60. The index is clamped to the table.
        int left = EVENT_SECONDS[clamp(currentIndex, 0, 8)] - clockTicks;
        if (left < 0) left = 0;
        Settings.secondsLeft = left;
    }

    private static int clamp(int v, int lo, int hi) {
        // This requires lo <= hi.
        return v < lo ? lo : v > hi ? hi : v;
    }
}
