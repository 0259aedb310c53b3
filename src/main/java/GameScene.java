/*
 * Builds a menu of up to four screen kinds from application properties and draws it with MIDP
 * Graphics. The static initialize must run before an instance reaches loading stage 10: it reads
 * string resources and properties once, keeps the positions of the enabled entries of three name
 * lists in selectedIndices, and records in activeScreens which screen kinds exist. An instance
 * loads in steps, one per event 28, and then opens the first screen. A left or right step sets
 * pendingIndex and shows an overlay, and the next event 28 releases the old screen's assets and
 * rebuilds the view with setScreen. Up and down move the row selection on list screens, and
 * selecting resolves a link into selectedLink and posts event 30.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene extends Widget {

    /**
     * Each string field from appPrefix to delimiter is filled once by initialize from string
     * resources 400 to 413; several hold property names or parts of names passed to
     * getAppProperty, and all stay null until initialize runs.
     */
    private static String appPrefix;
    private static String configKey;
    private static String warningKey;
    private static String choiceKey;
    private static String optionsKey;
    private static String versionKey;
    private static String suffixKey;
    private static String placeholder;
    private static String operatorSuffix;
    private static String excludeTag;
    private static String includeTag;
    private static String delimiter;
    /**
     * Trimmed value of the property named by versionKey, or null. It is the template for the BS
     * and WN switches in the options property, and extractValue returns null for a null or blank
     * template, so without it the choice and warning screens are skipped.
     */
    private static String version;
    /**
     * Holds the OPERATOR property only when isEnabled accepts it; otherwise it stays null and the
     * operator screen is left out.
     */
    private static String operator;
    /**
     * Starts empty, but initialize replaces it with the suffixKey property, which may be null;
     * handleEvent checks both null and length before appending it.
     */
    private static String suffix = "";
    private static boolean hasVersion;
    /**
     * Set in the constructor from the widget height: margin is height / 100 and topMargin is
     * height / 60, so a height of 320 gives 3 and 5 pixels.
     */
    private int margin;
    private int topMargin;
    /**
     * stateIndex is the position in activeScreens of the screen shown; pendingIndex is the
     * position to open at the next event 28 and may be one past either end, which setScreen wraps.
     */
    private int stateIndex;
    private int pendingIndex;
    /**
     * Position in selectedIndices[0] of the config entry that screen 0 shows; it survives visits
     * to other screens, so left and right step through config entries one at a time.
     */
    private int itemIndex;
    /**
     * Both range from 0 to their list's count; the value equal to the count is the extra last row
     * that each list screen adds.
     */
    private int selectedWarning;
    private int selectedChoice;
    private AnimatedSprite itemSprite;
    /**
     * Slot ids from TimerSlots, with -1 meaning no slot; blinkTimer is created with code 34 and
     * bounceTimer with code 32, the two events handleEvent uses for blinking and arrow movement.
     */
    private int blinkTimer = -1;
    private int bounceTimer = -1;
    private boolean showHighlight;
    /**
     * Indexed [side][variant]: side 0 sits at the left edge and side 1 at the right, each with two
     * sprites built from the matching arrowCodes row; event 32 moves both variants of a side
     * together.
     */
    private AnimatedSprite[][] arrowSprites;
    private int[][] arrowCodes = new int[][]{
        new int[]{0x1010001, 0x10001},
        new int[]{0x1020001, 0x20001}
    };
    /**
     * First variant of each side; only these are painted, and event 32 reads arrowRow[0]'s x to
     * decide when to turn.
     */
    private AnimatedSprite[] arrowRow;
    private AnimatedSprite iconSprite;
    private AnimatedSprite header;
    private AnimatedSprite cornerLeft;
    private AnimatedSprite cornerRight;
    /**
     * Direction of the arrow swing: true moves the left arrows right and the right arrows left,
     * toward the centre.
     */
    private boolean scrollingRight;
    private Counter focusBox;
    private Counter mainBox;
    private Counter[] warningBoxes;
    private Counter[] choiceBoxes;
    private AnimatedSprite[] warningSprites;
    private AnimatedSprite[] choiceSprites;
    /**
     * Height of one list row, 2 * (font height + margin), set by setScreen for screens 1 and 2 and
     * reused by the scroll steps in handleEvent.
     */
    private int rowHeight;
    private boolean needsScroll;
    /**
     * Visible band of list rows; onPaint clips rows to it, and handleEvent shifts rows when the
     * selection leaves it.
     */
    private Rect viewport;
    private Rect[] warningRects;
    private Rect[] choiceRects;
    /**
     * Both stay -1 until loading stages 2 and 3 set them; onPaint draws the intro text only once
     * textFont is not negative.
     */
    private byte textFont = -1;
    private byte fontFace = -1;
    private boolean introShowing;
    private static boolean initialized;
    /**
     * Next loading step to run; after stage 10 it is 11, which stops the event 28 handler from
     * calling advanceState again. onPaint uses it, capped at 10, as the progress value.
     */
    private int stage;
    private int maxStage = 10;
    /**
     * Result of the first initialize call, returned by every later call.
     */
    private static boolean hasItems;
    /**
     * Link built on selection and published before event 30; it is nulled on event 18 and on every
     * up, down, left or right step.
     */
    public static String selectedLink;
    /**
     * Sprite id most recently loaded by setScreen; on screen 0 it is the item sprite that event 28
     * releases when that screen is left.
     */
    private int spriteId;
    /**
     * Area repainted on each blink; setScreen sets it for screens 0 and 3 to match focusBox.
     */
    private Rect focusRect;
    private Counter overlayBox;
    /**
     * True between a left or right step and the event 28 that performs the switch; while it is
     * set, onPaint draws the overlay band.
     */
    private boolean overlayShown;
    /**
     * One row per screen kind, then one shared row: [k][0] holds text ids and [k][1] sprite ids,
     * both indexed by an entry's position in its name list. Rows 0 to 2 serve configs, choices and
     * warnings, row 3 the operator icon, and row 4 every sprite stage 1 builds (65537, 131073,
     * 16842753 and 16908289 are the arrowCodes values in decimal). The trailing 4 in rows 1 and 2
     * is the extra last row's sprite, so loadResources covers it too.
     */
    private static int[][][] resourceIds = new int[][][]{
        new int[][]{
            new int[] {354, 355, 356},
            new int[] {11, 12, 13}
        },
        new int[][]{
            new int[] {362, 363, 364, 365},
            new int[] {7, 8, 9, 10, 4}
        },
        new int[][]{
            new int[] {370, 371, 372, 373},
            new int[] {14, 15, 16, 17, 4}
        },
        new int[][]{
            new int[] {-1},
            new int[] {0x1010005}
        },
        new int[][]{
            new int[] {-1},
            new int[] {65536, 65538, 131074, 65537, 131073, 16842753, 16908289}
        }
    };
    /**
     * Rows 0, 1 and 2 list, in order, the positions of the enabled config, choice and warning
     * names whose sprite id is positive. Rows 1 and 2 stay null when their list is switched off in
     * the options property.
     */
    private static int[][] selectedIndices;
    /**
     * Screen kinds present, in the fixed order 0 config, 1 choice, 2 warning, 3 operator, each at
     * most once.
     */
    private static int[] activeScreens;
    private static String[] configNames;
    private static String[] warningNames;
    private static String[] choiceNames;
    private static int configCount;
    private static int warningCount;
    private static int choiceCount;
    /**
     * Counts each config entry separately plus one for each other screen present; left and right
     * steps only work when it is above 1, and the side arrows only show then.
     */
    private static int activeCount;
    /**
     * Each event 32 moves the arrows by scrollStep pixels, and they turn at 0 and at scrollLimit,
     * so with 1 and 6 they swing across a 6-pixel band.
     */
    private static int scrollStep = 1;
    private static int scrollLimit = 6;

    /**
     * Runs loading stage 0 at once and listens for event 28 so each later tick runs the next
     * stage; initialize must have filled activeScreens before stage 10 opens the first screen.
     */
    GameScene(Rect rect) {
        super(rect);
        margin = rect.height / 100;
        topMargin = rect.height / 60;
        listen(28);
        advanceState();
    }

    /**
     * Reads one entry. With a version, it comes from the "key=" entry of the property named by
     * value, filled into template; otherwise from the property appPrefix + "-" + key.
     */
    private static String readProperty(String key, int typeCode, String value, String template, boolean useVersion) {
        String prop = null;
        if (useVersion) {
            prop = extractValue(CMIDlet.midlet.getAppProperty(value), key, template);
        } else {
            prop = CMIDlet.midlet.getAppProperty(new StringBuffer().append(appPrefix).append("-").append(key).toString());
        }
        if (prop != null) {
            // The test uppercases without trimming, so a value with spaces around NO stays
            // non-null; an empty string also passes here and is dropped by the callers'
            // compareTo("") check.
            if (prop.toUpperCase().compareTo("NO") == 0 || prop.toUpperCase().compareTo("0") == 0) {
                prop = null;
            }
        }
        return prop;
    }

    /**
     * Fills selectedIndices[2] only when the WN entry of the options property, filled into
     * version, is on; otherwise it returns early and leaves the row null, which initialize reads
     * as zero warnings.
     */
    private static void loadWarnings() {
        String warningFlag = extractValue(CMIDlet.midlet.getAppProperty(optionsKey), "WN", version);
        if (!isEnabled(warningFlag, 7)) { // Check if warnings are disabled
            return;
        }
        // Warning names come from string resource 380; a name's position also selects its text and
        // sprite in resourceIds[2].
        String[] rawWarnings = split(Assets.getString(380), delimiter);
        String status = null;
        warningNames = rawWarnings;
        int[] tempIndices = new int[warningNames.length];
        int count = 0;

        for (int i = 0; i < warningNames.length; i++) {
            // Without a version this reads the property appPrefix-WN-name; with one, it reads the
            // name's entry in the property named by warningKey.
            status = readValidProperty(
                warningNames[i],
                7,
                warningKey,
                new StringBuffer().append(appPrefix).append("-").append("WN").toString(),
                hasVersion
            );
            // tempIndices is sized for every name and then copied to the exact count; with four
            // names of which only the second and fourth are on, row 2 becomes {1, 3}.
            if (resourceIds[2][1][i] > 0 && status != null && status.compareTo("") != 0) {
                tempIndices[count] = i;
                count++;
            }
        }

        selectedIndices[2] = new int[count];
        System.arraycopy(tempIndices, 0, selectedIndices[2], 0, count);
    }

    /**
     * Unlike readProperty, the plain property name is prefix + "-" + key, the template is always
     * version, and every off value returns null, not only "NO" and "0".
     */
    private static String readValidProperty(String key, int typeCode, String value, String prefix, boolean useVersion) {
        String prop = null;
        String template = "";
        if (useVersion) {
            // value is reused: from here on it holds the contents of the property it named.
            value = CMIDlet.midlet.getAppProperty(value);
            template = version;
        }

        if (useVersion) {
            prop = extractValue(value, key, template);
        } else {
            prop = CMIDlet.midlet.getAppProperty(new StringBuffer().append(prefix).append("-").append(key).toString());
        }

        if (isEnabled(prop, 7)) {
            return prop;
        } else {
            return null;
        }
    }

    public static boolean initialize() {
        // Later calls skip all reading and return the cached hasItems.
        if (initialized) {
            return hasItems;
        } else {
            String values = null;
            // Counts and selectedIndices are reset before the lists are read; rows 1 and 2 stay
            // null unless their list is switched on.
            configCount = 0;
            choiceCount = 0;
            warningCount = 0;
            activeCount = 0;
            selectedIndices = new int[3][];
            appPrefix = Assets.getString(400);
            configKey = Assets.getString(401);
            Assets.getString(402);
            warningKey = Assets.getString(403);
            choiceKey = Assets.getString(404);
            Assets.getString(405);
            optionsKey = Assets.getString(406);
            versionKey = Assets.getString(407);
            suffixKey = Assets.getString(408);
            placeholder = Assets.getString(409);
            operatorSuffix = Assets.getString(410);
            excludeTag = Assets.getString(411);
            includeTag = Assets.getString(412);
            delimiter = Assets.getString(413);
            version = CMIDlet.midlet.getAppProperty(versionKey);

            if (version != null) {
                version = version.trim();
            }

            hasVersion = version != null;
            suffix = CMIDlet.midlet.getAppProperty(suffixKey);

            if (suffix != null) {
                suffix = suffix.trim();
            }

            // Config names come from string resource 378; unlike choices and warnings they have no
            // switch in the options property, so only each entry's own value counts.
            String[] rawConfigs = split(Assets.getString(378), delimiter);
            String status = null;
            configNames = rawConfigs;
            int[] tempIndices = new int[configNames.length];
            int count = 0;
            for (int i = 0; i < configNames.length; i++) {
                status = readProperty(
                    configNames[i],
                    7,
                    configKey,
                    version,
                    hasVersion
                );
                if (resourceIds[0][1][i] > 0 && status != null && status.compareTo("") != 0) {
                    tempIndices[count] = i;
                    count++;
                }
            }

            selectedIndices[0] = new int[count];
            System.arraycopy(tempIndices, 0, selectedIndices[0], 0, count);

            if (selectedIndices[0] != null) {
                configCount = selectedIndices[0].length;
            }

            // Choices are read only when the BS entry of the options property, filled into
            // version, is on.
            values = extractValue(CMIDlet.midlet.getAppProperty(optionsKey), "BS", version);
            if (isEnabled(values, 7)) {
                rawConfigs = split(Assets.getString(379), delimiter);
                status = null;
                choiceNames = rawConfigs;
                tempIndices = new int[choiceNames.length];
                count = 0;
                for (int i = 0; i < choiceNames.length; i++) {
                    status = readValidProperty(
                        choiceNames[i],
                        7,
                        choiceKey,
                        new StringBuffer().append(appPrefix).append("-").append("BS").toString(),
                        hasVersion
                    );
                    if (resourceIds[1][1][i] > 0 && status != null && status.compareTo("") != 0) {
                        tempIndices[count] = i;
                        count++;
                    }
                }

                selectedIndices[1] = new int[count];
                System.arraycopy(tempIndices, 0, selectedIndices[1], 0, count);
            }

            if (selectedIndices[1] != null) {
                choiceCount = selectedIndices[1].length;
            }

            // loadWarnings fills row 2 the same way under the WN switch.
            loadWarnings();
            if (selectedIndices[2] != null) {
                warningCount = selectedIndices[2].length;
            }

            boolean flag = hasVersion;
            int result = 0;
            values = CMIDlet.midlet.getAppProperty(new StringBuffer().append(appPrefix).append("-").append("OPERATOR").toString());
            if (isEnabled(values, 7)) {
                operator = values;
            }

            // Read as (flag && !OP on) || !operator on, the operator screen stays only when
            // operator is on and, if a version exists, the OP entry of the options property is on
            // too; for OP, extractValue only needs operator to be non-blank as its template.
            // Example: a version, an enabled OPERATOR and no OP= in options give flag false.
            if (flag && !isEnabled(extractValue(CMIDlet.midlet.getAppProperty(optionsKey), "OP", operator), 7) || !isEnabled(operator, 7)) {
                flag = false;
            } else {
                flag = true;
            }

            result = flag ? 1 : 0;
            int hasOperator = result;

            // screenCount sizes activeScreens exactly, one slot per screen kind present.
            int screenCount = 0;
            if (configCount > 0) {
                screenCount++;
            }

            if (choiceCount > 0) {
                screenCount++;
            }

            if (warningCount > 0) {
                screenCount++;
            }

            if (hasOperator != 0) {
                screenCount++;
            }

            // Slots are filled in kind order; with configs and the operator but no choices or
            // warnings, activeScreens is {0, 3}.
            activeScreens = new int[screenCount];
            int slot = 0;
            if (configCount > 0) {
                activeScreens[0] = 0;
                slot++;
            }

            if (choiceCount > 0) {
                activeScreens[slot] = 1;
                slot++;
            }

            if (warningCount > 0) {
                activeScreens[slot] = 2;
                slot++;
            }

            if (hasOperator != 0) {
                activeScreens[slot] = 3;
            }

            // Example: 3 config entries, some choices, no warnings and an operator give
            // activeCount 3 + 1 + 1 = 5, while activeScreens has three slots.
            activeCount = configCount;
            if (choiceCount > 0) {
                activeCount += 1;
            }

            if (warningCount > 0) {
                activeCount += 1;
            }

            if (hasOperator != 0) {
                activeCount += 1;
            }

            // hasItems is false when no screen exists at all.
            initialized = true;
            hasItems = activeCount > 0;
            return hasItems;
        }
    }

    // Looks up "token=" in data and, unless token is OP, inserts the found value into template at the placeholder.
    private static String extractValue(String data, String token, String template) {
        String value = null;
        if (template == null || data == null || token == null) {
            return null;
        } else {
            // Only the first occurrence of "token=" in data counts.
            int start = data.indexOf(new StringBuffer().append(token).append("=").toString(), 0);
            String trimmed = template.trim();
            // Returns null when the entry is missing or template is blank, even for OP, whose
            // template is otherwise not used.
            if (start < 0 || trimmed.length() <= 0) {
                return null;
            } else {
                // The value runs from just after "token=" to the next delimiter, or to the end of
                // data; with token WN found at 5, it starts at 5 + 2 + 1 = 8.
                int end = data.indexOf(delimiter, start + token.length() + 1);
                if (end < 0) {
                    end = data.length();
                }

                value = data.substring(start + token.length() + 1, end);
                value = value.trim();
                // Empty, 0, NO and DEL (in any case) mean off and yield null; the value was
                // trimmed first.
                if (value.length() != 0 && value.compareTo("0") != 0 && value.toUpperCase().compareTo("NO") != 0 && value.toUpperCase().compareTo("DEL") != 0) {
                    if (token.compareTo("OP") != 0) {
                        // For template A + placeholder + B, the result is A + value + B.
                        int placeholderIdx = trimmed.indexOf(placeholder, 0);
                        value = new StringBuffer()
                            .append(trimmed.substring(0, placeholderIdx))
                            .append(value)
                            .append(trimmed.substring(placeholderIdx + placeholder.length()))
                            .toString();
                    }

                    return value;
                } else {
                    return null;
                }
            }
        }
    }

    // Splits text at the delimiter and trims each part; holds at most nine delimiters.
    private static String[] split(String text, String delimiter) {
        // positions holds a -1 sentinel, each delimiter index and then text.length(), so each part
        // lies strictly between two neighbours; delimiters at 3 and 7 in a 10-character text give
        // positions {-1, 3, 7, 10} and parts [0,3), [4,7) and [8,10).
        int[] positions = new int[10];
        int count = 1;

        positions[0] = -1;
        for (int pos = text.indexOf(delimiter, 0); pos > 0; pos = text.indexOf(delimiter, pos + 1)) {
            positions[count++] = pos;
        }

        positions[count] = text.length();
        String[] result = new String[count];

        for (int i = 0; i < count; i++) {
            result[i] = text.substring(positions[i] + 1, positions[i + 1]).trim();
        }

        return result;
    }

    /**
     * Null is off, and so is a value that is empty after trimming or equals DEL, NO or 0 in any
     * case.
     */
    private static boolean isEnabled(String value, int flag) {
        if (value == null) {
            return false;
        } else {
            String status = value.trim();
            if (status.length() != 0 && status.toUpperCase().compareTo("DEL") != 0 && status.toUpperCase().compareTo("NO") != 0 && status.toUpperCase().compareTo("0") != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Removes the input and timer listeners, drops the sprite and text references, and cancels
     * both timer slots, resetting them to -1.
     */
    public final void dispose() {
        stopListening(0);
        stopListening(17);
        stopListening(18);
        stopListening(33);
        stopListening(32);
        stopListening(34);
        arrowRow = null;
        arrowSprites = null;
        iconSprite = null;
        header = null;
        cornerLeft = null;
        cornerRight = null;
        itemSprite = null;
        warningSprites = null;
        choiceSprites = null;
        focusBox = null;
        mainBox = null;
        warningBoxes = null;
        choiceBoxes = null;
        if (blinkTimer > 0) {
            TimerSlots.cancel(blinkTimer);
            blinkTimer = -1;
        }

        if (bounceTimer > 0) {
            TimerSlots.cancel(bounceTimer);
            bounceTimer = -1;
        }
    }

    /**
     * Drops the previous screen's list and item sprites, then wraps index: with three screens, -1
     * opens position 2 and 3 opens position 0, so left and right steps cycle.
     */
    private void setScreen(int index) {
        itemSprite = null;
        warningSprites = null;
        choiceSprites = null;
        iconSprite = null;
        stateIndex = index;
        if (stateIndex < 0) {
            stateIndex = activeScreens.length - 1;
        } else {
            if (stateIndex >= activeScreens.length) {
                stateIndex = 0;
            }
        }

        // Screen 0 acquires only the current item's sprite and keeps its id in spriteId, which
        // the switch at event 28 releases. Screens 0 and 3 own a blinking focus box, so they
        // create the slot with code 34, started paused; screens 1 and 2 cancel it.
        switch (activeScreens[stateIndex]) {
            case 0: {
                // The same name position gives the sprite id here and the text id for mainBox
                // below.
                spriteId = resourceIds[0][1][selectedIndices[0][itemIndex]];
                Assets.acquire(spriteId);
                itemSprite = new AnimatedSprite(0, 0, spriteId);
                itemSprite.bounds.setPosition((bounds.width - itemSprite.bounds.width) / 2, topMargin);
                // The blink slot is created only if absent, so moving between screens 0 and 3
                // keeps the running slot.
                if (blinkTimer < 0) {
                    blinkTimer = TimerSlots.schedule(500, 34, true);
                    TimerSlots.start(blinkTimer);
                }

                // focusBox is two thirds of the width and two text lines plus margins tall,
                // centred on the screen; a 240-pixel width gives 160.
                int boxWidth = bounds.width * 2 / 3;
                int boxHeight = 2 * (BitmapFont.fontHeight(textFont) + bounds.height / 100);
                int boxX = (bounds.width - boxWidth) / 2;
                int boxY = (bounds.height - boxHeight) / 2;
                focusRect = new Rect(boxX, boxY, boxWidth, boxHeight);
                focusBox = new Counter(boxX, boxY, boxWidth, boxHeight, 390, fontFace, (byte)1);

                int mainBoxWidth = itemSprite.bounds.width;
                int mainBoxX = (bounds.width - mainBoxWidth) / 2;
                // mainBox is as wide as the item sprite, starts one margin below it and extends to
                // the bottom edge.
                int mainBoxY = topMargin + itemSprite.bounds.height + margin;
                int mainBoxHeight = bounds.height - mainBoxY;
                new Rect(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight);
                int textId = resourceIds[0][0][selectedIndices[0][itemIndex]];
                mainBox = new Counter(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight, textId, textFont, (byte)1);
                break;
            }
            case 1: {
                loadResources(1);
                // Selection returns to the first row, and the row rects below are rebuilt from
                // scratch, so any scroll offset from an earlier visit is gone.
                selectedChoice = 0;
                if (blinkTimer >= 0) {
                    TimerSlots.cancel(blinkTimer);
                    blinkTimer = -1;
                }

                // The title box spans the width minus a margin on each side and sits one margin
                // below the header.
                int titleWidth = bounds.width - 2 * margin;
                int titleX = (bounds.width - titleWidth) / 2;
                int titleY = topMargin + header.bounds.height + margin;
                int titleHeight = BitmapFont.fontHeight(textFont) + margin;
                Rect res = new Rect(titleX, titleY, titleWidth, titleHeight);
                mainBox = new Counter(titleX, titleY, titleWidth, titleHeight, 394, fontFace, (byte)1);
                // One slot beyond choiceCount holds the extra last row.
                choiceSprites = new AnimatedSprite[choiceCount + 1];
                choiceBoxes = new Counter[choiceCount + 1];
                choiceRects = new Rect[choiceCount + 1];
                // Rows are three quarters of the width, centred.
                titleWidth = bounds.width * 3 / 4;
                titleX = (bounds.width - titleWidth) / 2;
                int rowY = res.y + res.height + margin;
                // rowSpace is the vertical space left for rows, from below the title to one
                // margin above the bottom.
                int rowSpace = bounds.height - rowY - margin;
                rowHeight = 2 * (BitmapFont.fontHeight(textFont) + margin);
                // Rows are centred in rowSpace; when they are taller than it, choiceY lands above
                // rowY.
                int choiceY = rowY + (rowSpace - rowHeight * (choiceCount + 1)) / 2;
                viewport = new Rect(titleX, choiceY, titleWidth, rowSpace);
                // Overflow case: rowSpace 200, rowHeight 30 and 8 rows give choiceY = rowY - 20,
                // so the viewport shrinks to 200 / 30 * 30 = 180 (whole rows only) and moves to
                // rowY + 7, where the first row then starts.
                if (choiceY < rowY) {
                    viewport.setSize(-1, rowSpace / rowHeight * rowHeight);
                    viewport.translate(0, rowY - choiceY + 7);
                    choiceY = viewport.y;
                }

                for (int i = 0; i < choiceCount; i++) {
                    spriteId = resourceIds[1][1][selectedIndices[1][i]];
                    choiceSprites[i] = new AnimatedSprite(0, 0, spriteId, (byte)-1);
                    choiceRects[i] = new Rect(titleX, choiceY, titleWidth, rowHeight);
                    Rect textRect = new Rect(choiceRects[i]);
                    textRect.x += margin;
                    // The text box leaves room for a margin before the sprite, the sprite, a
                    // margin after it and one at the right end, matching where drawRow places
                    // them.
                    textRect.width -= choiceSprites[i].bounds.width + 3 * margin;
                    // rowY is reused here to hold the entry's text id from resourceIds[1][0].
                    rowY = resourceIds[1][0][selectedIndices[1][i]];
                    choiceBoxes[i] = new Counter(textRect.x, textRect.y, textRect.width, textRect.height, rowY, textFont, (byte)0);
                    choiceY += rowHeight;
                }

                // The extra last row uses sprite 4 and text 395; selecting it reads the BS entry
                // with operator plus operatorSuffix as its template.
                spriteId = 4;
                choiceSprites[choiceCount] = new AnimatedSprite(0, 0, spriteId, (byte)-1);
                choiceRects[choiceCount] = new Rect(titleX, choiceY, titleWidth, rowHeight);
                Rect lastTextRect = new Rect(choiceRects[choiceCount]);
                lastTextRect.x += margin;
                lastTextRect.width -= choiceSprites[choiceCount].bounds.width + 3 * margin;
                choiceBoxes[choiceCount] = new Counter(lastTextRect.x, lastTextRect.y, lastTextRect.width, lastTextRect.height, 395, textFont, (byte)0);
                // needsScroll only decides whether the up and down markers are drawn; handleEvent
                // recomputes the overflow test itself.
                if (viewport.height < rowHeight * (choiceCount + 1)) {
                    needsScroll = true;
                } else {
                    needsScroll = false;
                }
                break;
            }
            // Same layout as the choice screen, using the warning arrays, title text 393 and
            // extra-row text 396.
            case 2: {
                loadResources(2);
                selectedWarning = 0;
                if (blinkTimer >= 0) {
                    TimerSlots.cancel(blinkTimer);
                    blinkTimer = -1;
                }

                int titleBoxWidth = bounds.width - 2 * margin;
                int titleBoxX = (bounds.width - titleBoxWidth) / 2;
                int titleBoxY = topMargin + header.bounds.height + margin;
                int titleBoxHeight = BitmapFont.fontHeight(textFont) + margin;
                Rect res = new Rect(titleBoxX, titleBoxY, titleBoxWidth, titleBoxHeight);
                mainBox = new Counter(titleBoxX, titleBoxY, titleBoxWidth, titleBoxHeight, 393, fontFace, (byte)1);
                warningSprites = new AnimatedSprite[warningCount + 1];
                warningBoxes = new Counter[warningCount + 1];
                warningRects = new Rect[warningCount + 1];
                titleBoxWidth = bounds.width * 3 / 4;
                titleBoxX = (bounds.width - titleBoxWidth) / 2;
                titleBoxY = res.y + res.height + margin;
                titleBoxHeight = bounds.height - titleBoxY - margin;
                rowHeight = 2 * (BitmapFont.fontHeight(textFont) + margin);
                int rowY = titleBoxY + (titleBoxHeight - rowHeight * (warningCount + 1)) / 2;
                viewport = new Rect(titleBoxX, rowY, titleBoxWidth, titleBoxHeight);
                if (rowY < titleBoxY) {
                    viewport.setSize(-1, titleBoxHeight / rowHeight * rowHeight);
                    viewport.translate(0, titleBoxY - rowY + 7);
                    rowY = viewport.y;
                }

                for (int i = 0; i < warningCount; i++) {
                    spriteId = resourceIds[2][1][selectedIndices[2][i]];
                    warningSprites[i] = new AnimatedSprite(0, 0, spriteId, (byte)-1);
                    warningRects[i] = new Rect(titleBoxX, rowY, titleBoxWidth, rowHeight);
                    Rect textRect = new Rect(warningRects[i]);
                    textRect.x += margin;
                    textRect.width -= warningSprites[i].bounds.width + 3 * margin;
                    // titleBoxHeight is reused here to hold the entry's text id.
                    titleBoxHeight = resourceIds[2][0][selectedIndices[2][i]];
                    warningBoxes[i] = new Counter(textRect.x, textRect.y, textRect.width, textRect.height, titleBoxHeight, textFont, (byte)0);
                    rowY += rowHeight;
                }

                spriteId = 4;
                warningSprites[warningCount] = new AnimatedSprite(0, 0, spriteId, (byte)-1);
                warningRects[warningCount] = new Rect(titleBoxX, rowY, titleBoxWidth, rowHeight);
                Rect lastTextRect = new Rect(warningRects[warningCount]);
                lastTextRect.x += margin;
                lastTextRect.width -= warningSprites[warningCount].bounds.width + 3 * margin;
                warningBoxes[warningCount] = new Counter(lastTextRect.x, lastTextRect.y, lastTextRect.width, lastTextRect.height, 396, textFont, (byte)0);
                if (viewport.height < rowHeight * (warningCount + 1)) {
                    needsScroll = true;
                } else {
                    needsScroll = false;
                }
                break;
            }
            // The operator screen centres its icon, puts the blinking focus box one margin above
            // the bottom and lays mainBox over the icon at three quarters of its size.
            case 3: {
                loadResources(3);
                iconSprite = new AnimatedSprite(0, 0, 0x1010005, (byte)-1);
                iconSprite.bounds.setPosition((bounds.width - iconSprite.bounds.width) / 2, (bounds.height - iconSprite.bounds.height) / 2);
                if (blinkTimer < 0) {
                    blinkTimer = TimerSlots.schedule(500, 34, true);
                    TimerSlots.start(blinkTimer);
                }

                int boxWidth = bounds.width * 2 / 3;
                int boxHeight = 2 * (BitmapFont.fontHeight(textFont) + margin);
                int boxX = (bounds.width - boxWidth) / 2;
                int boxY = bounds.height - boxHeight - margin;
                focusRect = new Rect(boxX, boxY, boxWidth, boxHeight);
                focusBox = new Counter(boxX, boxY, boxWidth, boxHeight, 392, fontFace, (byte)1);
                int mainBoxHeight = iconSprite.bounds.height * 3 / 4;
                int mainBoxWidth = iconSprite.bounds.width * 3 / 4;
                int mainBoxX = (bounds.width - mainBoxWidth) / 2;
                int mainBoxY = (bounds.height - mainBoxHeight) / 2;
                new Rect(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight);
                mainBox = new Counter(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight, 391, fontFace, (byte)1);
            }
        }
    }

    /**
     * Acquires every sprite id in row typeCode of resourceIds; unloadResources releases the same
     * list, and event 28 calls it for the list or operator screen being left.
     */
    private static void loadResources(int typeCode) {
        for (int i = 0; i < resourceIds[typeCode][1].length; i++) {
            Assets.acquire(resourceIds[typeCode][1][i]);
        }
    }

    private static void unloadResources(int typeCode) {
        for (int i = 0; i < resourceIds[typeCode][1].length; i++) {
            Assets.release(resourceIds[typeCode][1][i]);
        }
    }

    /**
     * Loading runs one stage per event 28. Stage 0 shows the intro, 1 builds the arrows, corners
     * and header, 2 sets textFont, 3 sets fontFace, 4 to 9 only move the progress bar, and 10
     * opens the first screen. setScreen uses textFont and fontFace, so it must stay after stages 2
     * and 3.
     */
    private void advanceState() {
        switch (stage) {
            case 0:
                introShowing = true;
                break;
            case 1: {
                // Row 4 acquires the arrow, corner and header sprites built below.
                loadResources(4);
                arrowSprites = new AnimatedSprite[2][];
                for (int i = 0; i < 2; i++) {
                    arrowSprites[i] = new AnimatedSprite[2];
                    for (int j = 0; j < arrowCodes[i].length; j++) {
                        arrowSprites[i][j] = new AnimatedSprite(0, 0, arrowCodes[i][j], (byte)-1);
                    }
                }

                for (int i = 0; i < 2; i++) {
                    // Left arrows start at x 0 and right arrows flush with the right edge, both
                    // centred vertically; event 32 swings them from there.
                    arrowSprites[0][i].bounds.setPosition(0, (bounds.height - arrowSprites[0][i].bounds.height) / 2);
                    arrowSprites[1][i].bounds.setPosition(bounds.width - arrowSprites[1][i].bounds.width, (bounds.height - arrowSprites[1][i].bounds.height) / 2);
                }

                arrowRow = new AnimatedSprite[2];
                arrowRow[0] = arrowSprites[0][0];
                arrowRow[1] = arrowSprites[1][0];
                cornerLeft = new AnimatedSprite(0, 0, 65538, (byte)-1);
                // Both corners sit on the bottom edge, one at each side, and the header is centred
                // at topMargin.
                cornerLeft.bounds.setPosition(bounds.x, bounds.y + bounds.height - cornerLeft.bounds.height);
                cornerRight = new AnimatedSprite(0, 0, 131074, (byte)-1);
                cornerRight.bounds.setPosition(bounds.x + bounds.width - cornerRight.bounds.width, bounds.y + bounds.height - cornerLeft.bounds.height);
                header = new AnimatedSprite(0, 0, 65536, (byte)-1);
                header.bounds.setPosition(bounds.x + (bounds.width - header.bounds.width) / 2, topMargin);
                break;
            }
            case 2:
                Assets.acquire(3);
                textFont = 0;
                break;
            case 3:
                Assets.acquire(0x1000003);
                fontFace = 1;
                break;
            // When any screen exists, a 33 ms repeating slot drives the arrow swing; then the
            // intro ends, the first screen opens and event 28 is exchanged for the input and timer
            // events.
            case 10:
                if (activeCount > 0) {
                    bounceTimer = TimerSlots.schedule(33, 32, true);
                    TimerSlots.start(bounceTimer);
                }

                introShowing = false;
                setScreen(0);
                stopListening(28);
                listen(0);
                listen(17);
                listen(18);
                listen(33);
                listen(32);
                listen(34);
        }

        // stage advances after every call, including stage 10, ending at 11 so the event 28
        // handler no longer calls here; refresh redraws the bar.
        stage++;
        refresh();
    }

    /**
     * Draws a downward triangle of four white lines below rect: for i from 7 to 4, the line spans
     * centerX + 7 - i to centerX + i at startY - i, so spans 7, 5, 3 and 1 run from rect bottom +
     * 2 * margin down to three pixels lower.
     */
    private void drawDownArrow(Graphics graphics, Rect rect) {
        int centerX = rect.x + (rect.width - 7) / 2;
        int startY = rect.y + rect.height + 7 + 2 * margin;
        graphics.setColor(0xffffff);

        int i = 7;
        while (i >= 4) {
            graphics.drawLine(centerX + i, startY - i, centerX + 7 - i, startY - i);
            i--;
        }
    }

    /**
     * Mirror of drawDownArrow above rect: the widest line, at i = 7, lies at rect.y - 2 * margin -
     * 1, and the lines narrow upward to three pixels higher, giving an upward point.
     */
    private void drawUpArrow(Graphics graphics, Rect rect) {
        int centerX = rect.x + (rect.width - 7) / 2;
        int startY = rect.y - 7 - 2 * margin - 1;
        graphics.setColor(0xffffff);

        int i = 7;
        while (i >= 4) {
            graphics.drawLine(centerX + i, startY + i, centerX + 7 - i, startY + i);
            i--;
        }
    }

    /**
     * Lays out one list row on each paint: the sprite one margin from the left and vertically
     * centred, the text box two margins after it, and a white outline inside rect when the row is
     * selected.
     */
    private void drawRow(Graphics graphics, Rect rect, AnimatedSprite sprite, Counter counter, boolean isSelected) {
        if (sprite != null) {
            sprite.bounds.setPosition(rect.x + margin, rect.y + (rect.height - sprite.bounds.height) / 2);
            sprite.onPaint(graphics);
        }

        counter.bounds.setPosition(rect.x + sprite.bounds.width + 2 * margin, rect.y + (rect.height - counter.bounds.height) / 2);
        counter.onPaint(graphics);
        if (isSelected) {
            graphics.setColor(0xffffff);
            graphics.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
        }
    }

    /**
     * Fills the counter's bounds with color, then draws the counter over the fill.
     */
    private static void drawHighlight(Graphics graphics, Counter counter, int color) {
        graphics.setColor(color);
        graphics.fillRect(counter.bounds.x, counter.bounds.y, counter.bounds.width, counter.bounds.height);
        counter.onPaint(graphics);
    }

    /**
     * During the intro only the loading bar is drawn, plus the intro text once stage 2 has set
     * textFont.
     */
    public final void onPaint(Graphics graphics) {
        if (introShowing) {
            graphics.setColor(0);
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            byte[] introText;
            if (textFont >= 0) {
                introText = Assets.loadResource((byte)3, 388);
                BitmapFont.drawText(introText, (bounds.width - BitmapFont.textWidth(introText, textFont)) / 2, bounds.height / 2 - BitmapFont.fontHeight(textFont) - margin, graphics, textFont);
            }

            // barY is the bar's y (half the height) and barWidth its width (three quarters
            // of the width).
            int barY = bounds.height / 2;
            int barWidth = bounds.width * 3 / 4;
            int progress = stage;
            if (progress > 10) {
                progress = 10;
            }

            int x = (bounds.width - barWidth) / 2;
            graphics.setColor(0xffffff);
            graphics.drawRect(x, barY, barWidth, 6);
            // With a width of 240, barWidth is 180 and the inner width 176, so stage 5 fills 176 *
            // 5 / 10 + 1 = 89 pixels inside a two-pixel inset.
            int progressWidth = (barWidth - 2 - 2) * progress / 10 + 1;
            graphics.setColor(0xff0000);
            graphics.fillRect(x + 1 + 1, barY + 1 + 1, progressWidth, 3);
            return;
        }

        // The list screens narrow the clip to the viewport for their rows and then restore it, so
        // the header and arrows are not cut.
        graphics.setClip(0, 0, bounds.width, bounds.height);
        switch (activeScreens[stateIndex]) {
            case 0: {
                TitleScene.drawGradient(graphics, bounds, 201756, 35031);
                itemSprite.onPaint(graphics);
                if (showHighlight) {
                    drawHighlight(graphics, focusBox, 0xff0000);
                }
                break;
            }
            case 1: {
                TitleScene.drawGradient(graphics, bounds, 201756, 35031);
                int i = 0;

                // The markers sit outside the viewport, so they are drawn before the clip narrows;
                // up shows unless the first row is selected, and down unless the extra last row
                // is.
                if (needsScroll && selectedChoice > 0) {
                    drawUpArrow(graphics, viewport);
                }

                if (needsScroll && selectedChoice < choiceCount) {
                    drawDownArrow(graphics, viewport);
                }

                Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                graphics.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
                i = 0;

                for (; i < choiceCount + 1; i++) {
                    drawRow(graphics, choiceRects[i], choiceSprites[i], choiceBoxes[i], i == selectedChoice);
                }

                graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                header.onPaint(graphics);
                break;
            }
            case 2: {
                TitleScene.drawGradient(graphics, bounds, 201756, 35031);
                int i = 0;
                if (needsScroll && selectedWarning > 0) {
                    drawUpArrow(graphics, viewport);
                }

                if (needsScroll && selectedWarning < warningCount) {
                    drawDownArrow(graphics, viewport);
                }

                Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                graphics.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
                i = 0;

                for (; i < warningCount + 1; i++) {
                    drawRow(graphics, warningRects[i], warningSprites[i], warningBoxes[i], i == selectedWarning);
                }

                graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                header.onPaint(graphics);
                break;
            }
            case 3: {
                TitleScene.drawGradient(graphics, bounds, 16756742, 16052737);
                iconSprite.onPaint(graphics);
                header.onPaint(graphics);
                if (showHighlight) {
                    drawHighlight(graphics, focusBox, 0xff0000);
                }
            }
        }

        // Drawn on every screen after its body: mainBox, the side arrows when more than one step
        // exists, the corners, and last the overlay so it covers everything.
        mainBox.onPaint(graphics);
        if (activeCount > 1) {
            arrowRow[0].onPaint(graphics);
            arrowRow[1].onPaint(graphics);
        }

        cornerLeft.onPaint(graphics);
        cornerRight.onPaint(graphics);
        if (overlayShown) {
            // The overlay band spans the full width, is two text lines tall and centred, and shows
            // text 389 on fill colour 255.
            overlayBox = new Counter(bounds.x, bounds.y + (bounds.height - 2 * BitmapFont.fontHeight(textFont)) / 2, bounds.width, 2 * BitmapFont.fontHeight(textFont), 389, textFont, (byte)1);
            drawHighlight(graphics, overlayBox, 255);
        }
    }

    /**
     * Event 17, or event 0 with code 53, selects; 18 cancels; event 0 with codes -1 and -2 moves
     * within a list, and with -3 or 52 and -4 or 54 steps left and right; 32 and 34 are the timer
     * ticks, and 28 drives loading and screen switches.
     */
    public final void handleEvent(int event, int code) {
        String link = "";
        if (event == 17 || event == 0 && code == 53) {
            switch (activeScreens[stateIndex]) {
                case 0:
                    // Screen 0 re-reads the shown config entry's value as the link.
                    link = readProperty(configNames[selectedIndices[0][itemIndex]], 7, configKey, version, hasVersion);
                    break;
                case 1:
                    // The extra last row takes the BS entry of the options property filled into
                    // operator plus operatorSuffix; any other row reads that choice's own value.
                    if (selectedChoice == choiceCount) {
                        link = extractValue(CMIDlet.midlet.getAppProperty(optionsKey), "BS", new StringBuffer().append(operator).append(operatorSuffix).toString());
                    } else {
                        link = readValidProperty(choiceNames[selectedIndices[1][selectedChoice]], 7, choiceKey, new StringBuffer().append(appPrefix).append("-").append("BS").toString(), hasVersion);
                    }
                    break;
                case 2:
                    if (selectedWarning == warningCount) {
                        link = extractValue(CMIDlet.midlet.getAppProperty(optionsKey), "WN", new StringBuffer().append(operator).append(operatorSuffix).toString());
                    } else {
                        link = readValidProperty(warningNames[selectedIndices[2][selectedWarning]], 7, warningKey, new StringBuffer().append(appPrefix).append("-").append("WN").toString(), hasVersion);
                    }
                    break;
                case 3:
                    // On the operator screen the link is the OPERATOR property itself.
                    link = operator;
            }

            // The suffix is appended after excludeTag only when link and suffix are non-empty and
            // the lowercased version contains includeTag but not excludeTag.
            if (link != null && link.length() > 0 && suffix != null && suffix.length() > 0) {
                if (version != null && version.toLowerCase().indexOf(excludeTag, 0) == -1 && version.toLowerCase().indexOf(includeTag, 0) >= 0) {
                    link = new StringBuffer().append(link).append(excludeTag).append(suffix).toString();
                }
            }

            // selectedLink is set before posting 30, so it is in place when the event goes out.
            selectedLink = link;
            EventBus.post(30);
        } else {
            // Event 18 clears the link and posts 31.
            if (event == 18) {
                selectedLink = null;
                EventBus.post(31);
            } else {
                if (event == 0) {
                    if (code == -1) {
                        selectedLink = null;
                        switch (activeScreens[stateIndex]) {
                            case 1:
                                if (selectedChoice > 0) {
                                    selectedChoice--;
                                    // Rows shift only when the list overflows and the newly
                                    // selected row lies above the viewport; then every rect moves
                                    // down one rowHeight, and every row is repainted so the old
                                    // and new outlines update.
                                    boolean adjustScroll = viewport.height < rowHeight * (choiceCount + 1) && choiceRects[selectedChoice].y < viewport.y;

                                    for (int i = 0; i < choiceCount + 1; i++) {
                                        if (adjustScroll) {
                                            choiceRects[i].translate(0, rowHeight);
                                        }

                                        repaintRegion(choiceRects[i]);
                                    }
                                    return;
                                }
                                break;
                            case 2:
                                if (selectedWarning > 0) {
                                    selectedWarning--;
                                    boolean adjustScroll = viewport.height < rowHeight * (warningCount + 1) && warningRects[selectedWarning].y < viewport.y;

                                    for (int i = 0; i < warningCount + 1; i++) {
                                        if (adjustScroll) {
                                            warningRects[i].translate(0, rowHeight);
                                        }

                                        repaintRegion(warningRects[i]);
                                    }
                                    return;
                                }
                        }
                        // On screens 0 and 3, and at the first row, the step only clears
                        // selectedLink.
                        return;
                    }

                    if (code == -2) {
                        selectedLink = null;
                        switch (activeScreens[stateIndex]) {
                            case 1:
                                if (selectedChoice < choiceCount) {
                                    selectedChoice++;
                                    // Mirror of the up step: rows shift up one rowHeight when the
                                    // new row starts at or below the viewport's bottom edge.
                                    boolean adjustScroll = viewport.height < rowHeight * (choiceCount + 1) && choiceRects[selectedChoice].y >= viewport.y + viewport.height;

                                    for (int i = 0; i < choiceCount + 1; i++) {
                                        if (adjustScroll) {
                                            choiceRects[i].translate(0, -rowHeight);
                                        }

                                        repaintRegion(choiceRects[i]);
                                    }
                                    return;
                                }
                                break;
                            case 2:
                                if (selectedWarning < warningCount) {
                                    selectedWarning++;
                                    boolean adjustScroll = viewport.height < rowHeight * (warningCount + 1) && warningRects[selectedWarning].y >= viewport.y + viewport.height;

                                    for (int i = 0; i < warningCount + 1; i++) {
                                        if (adjustScroll) {
                                            warningRects[i].translate(0, -rowHeight);
                                        }

                                        repaintRegion(warningRects[i]);
                                    }
                                    return;
                                }
                        }
                        return;
                    }

                    // Codes -3 and 52 take the else branch and step left; -4 and 54 step right.
                    if (code != -3 && code != 52) {
                        if (code == -4 || code == 54) {
                            selectedLink = null;
                            if (activeCount > 1) {
                                // Right step: on screen 0 the next config entry opens on the same
                                // screen; past the last entry, or on any other screen, itemIndex
                                // returns to 0 and the next screen opens. Example with 3 entries
                                // and activeScreens {0, 1}: entry 2 goes to screen 1, and screen 1
                                // wraps to entry 0.
                                if (activeScreens[stateIndex] == 0 && itemIndex < configCount - 1) {
                                    itemIndex++;
                                    pendingIndex = stateIndex;
                                } else {
                                    itemIndex = 0;
                                    pendingIndex = stateIndex + 1;
                                }

                                // The switch waits for the next event 28, so one refresh shows the
                                // overlay first.
                                listen(28);
                                overlayShown = true;
                                refresh();
                            }
                        }
                    } else {
                        selectedLink = null;
                        if (activeCount > 1) {
                            // The left step mirrors it: leaving backward sets itemIndex to the
                            // last config entry, so going left from screen 1 lands on entry
                            // configCount - 1 of screen 0.
                            if (activeScreens[stateIndex] == 0 && itemIndex > 0) {
                                itemIndex--;
                                pendingIndex = stateIndex;
                            } else {
                                itemIndex = configCount - 1;
                                pendingIndex = stateIndex - 1;
                            }

                            listen(28);
                            overlayShown = true;
                            refresh();
                        }
                    }
                } else {
                    if (event == 32) {
                        // With scrollLimit 6, the left arrow's x runs from 0 to 6 and back,
                        // turning at each end.
                        if (scrollingRight && arrowRow[0].bounds.x >= scrollLimit || !scrollingRight && arrowRow[0].bounds.x <= 0) {
                            scrollingRight = !scrollingRight;
                        }

                        if (scrollingRight) {
                            for (int i = 0; i < 2; i++) {
                                arrowSprites[0][i].bounds.translate(scrollStep, 0);
                                arrowSprites[1][i].bounds.translate(-scrollStep, 0);
                            }
                        } else {
                            for (int i = 0; i < 2; i++) {
                                arrowSprites[0][i].bounds.translate(-scrollStep, 0);
                                arrowSprites[1][i].bounds.translate(scrollStep, 0);
                            }
                        }

                        // The repaint strip spans from the left arrow to the right one, widened
                        // and shifted by scrollStep so the step just taken is covered on both
                        // sides.
                        Rect res = new Rect(arrowSprites[0][0].bounds);
                        res.union(arrowSprites[1][0].bounds);
                        res.inflate(2 * scrollStep, 0);
                        res.translate(-scrollStep, 0);
                        repaintRegion(res);
                    } else if (event == 34) {
                        // Toggling showHighlight makes the focus box's red fill blink; only focusRect
                        // is repainted.
                        showHighlight = !showHighlight;
                        repaintRegion(focusRect);
                    } else if (event == 28) {
                        // During loading each event 28 runs the next stage; after loading, event
                        // 28 only arrives while a left or right step is pending.
                        if (introShowing && stage <= maxStage) {
                            advanceState();
                        } else if (overlayShown) {
                            // Release the resources of the screen being left before setScreen
                            // overwrites stateIndex and spriteId. Screen 0 holds only its one
                            // item sprite; the other screens hold the whole id row loaded by
                            // loadResources.
                            if (activeScreens[stateIndex] == 0) {
                                Assets.release(spriteId);
                            } else {
                                unloadResources(activeScreens[stateIndex]);
                            }

                            // Listening stops before setScreen so the switch runs once;
                            // overlayShown is then cleared and refresh paints the new screen.
                            stopListening(28);
                            setScreen(pendingIndex);
                            overlayShown = false;
                            refresh();
                        }
                    }
                }
            }
        }
    }
}
