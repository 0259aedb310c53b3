/**
 * Holds program-wide state in public static fields and has no methods, so any class may read or
 * change these values at any time. The values written here are only starting values, set when the
 * class is initialized.
 */
public final class GameConfig {
    public static byte slotSelectMode = -1;
    public static boolean suspended = false;
    public static short dialogCaller;
    public static short dialogReturn;
    public static byte dialogLayer = -1;
    public static boolean dialogAutoClose;
    public static int dialogId;
    public static int dialogTimer = -1;
    public static int dialogFlags;
    public static int dialogAnswer;
    public static int dialogLeftLabel;
    public static int dialogRightLabel;
    public static byte dialogType;
    public static boolean dialogClosed;
    public static short popupReturn;
    public static boolean barWasVisible;
    public static short pauseReturn;
    public static boolean overlayRequested = false;
    public static int overlayKind;
    public static int pauseMenuStep;
    public static boolean unwindAll;
    public static int screenTimer = -1;
    public static int trackLoopEnd = -1;
    public static boolean replayMode = false;
    public static int cursorX;
    public static int cursorY;
    public static int pageMarkerX;
    public static int pageMarkerStep;
    public static int pageMarkerY;
    public static int columnCount;
    public static int selectedRow;
    /**
     * Text ids for each menu entry; pageChecked has one flag per entry, so both arrays must keep
     * the same length.
     */
    public static int[] menuTextIds = {318, 319, 320, 321, 322, 323, 324, 325, 326, 327};
    /**
     * Ten text ids, as many as menuTextIds holds.
     */
    public static int[] helpTextIds = {306, 307, 308, 309, 310, 311, 312, 313, 314, 315};
    /**
     * Sized from menuTextIds once at class initialization; assigning a new menuTextIds array later
     * leaves this length unchanged.
     */
    public static boolean[] pageChecked = new boolean[menuTextIds.length];
    public static int toggleFrame = -1;
    public static int pageCursor;
    public static int topPage;
    public static boolean needsRedraw = true;
}
