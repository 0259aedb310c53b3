/**
 * Runtime values of the running event that the mini-game views read and write. Story sets them
 * when an event step starts (prepareEvent / showEventChoices) and keeps the clock values current
 * while the step runs (isWaiting).
 */
public final class Settings {
    /** True while the view takes the player's input (its playable phase). */
    public static boolean inputEnabled;
    /** Handle of the event clock (one tick per second); -1 when no event runs. */
    public static int timerSlot = -1;
    /** True while the layout board is in its playable phase; false while its animation holds. */
    public static boolean layoutPlayable;
    /** Seconds left on the event clock (the views' time bonus, event 43, a resumed step's limit). */
    public static int secondsLeft;
    /** True while the scrolling map moves on its own; the view clears it on a collision. */
    public static boolean autoScroll;
    /** True while the match plays; cleared when the player's win plays out. */
    public static boolean matchPlayable;
}
