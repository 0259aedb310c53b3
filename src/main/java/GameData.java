/**
 * State of the piece board (GameBoardCanvas): the selection-hint flag and the deal of the cells.
 */
public final class GameData {
    /** True while the board's selection hint may show. */
    public static boolean showHint;

    /**
     * Deals the cells: shuffles the array in place (Fisher-Yates with Clock), so the caller finds
     * the empty cell and the holes by value afterwards.
     */
    public static void shuffle(int[] cells) {
        // The loop runs from the last index down. Arrays of length 0 or 1 stay unchanged.
        for (int i = cells.length - 1; i > 0; i--) {
            int j = Clock.nextInt(i + 1);
            int t = cells[i];
            cells[i] = cells[j];
            cells[j] = t;
        }
    }
}
