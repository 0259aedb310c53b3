import java.io.IOException;

/**
 * Loads what the screens need from the jar, step by step while the loading screen (2) shows
 * its bar: the fonts at boot, then the image files one per isLoading call, so that loaded/total
 * runs from 0 to 100 %. Every screen may show any tile, so a screen needs every image file.
 */
public final class Resources {
    /** Image files loaded by the current load. */
    public static int loaded;
    /** Image files the current load has to do; above 0 once a load was started. */
    public static int total;
    /** Bit per lock id; while any is held no image is let go. */
    private static int locks;

    private Resources() {
    }

    /** Resets the loader and hands the two font tables to BitmapFont (fonts 0-2 and 3-4). */
    public static void init() {
        loaded = 0;
        total = 0;
        locks = 0;
        try {
            byte[] font = Assets.readData("/font0.dat");
            BitmapFont.loadFont(font, 0, font.length);
            font = Assets.readData("/font1.dat");
            BitmapFont.loadFont(font, 3, font.length);
        } catch (IOException e) {
            // Boot cannot go on without fonts, so the checked exception is rethrown unchecked and
            // only its message is kept.
            throw new RuntimeException("fonts: " + e.getMessage());
        }
    }

    /**
     * Starts loading the resources of a screen behind loading screen mode. Only the loading screen
     * (mode 2) shows progress; for any other mode this returns false, and the switch then loads
     * synchronously through loadFor.
     */
    public static boolean load(short screen, short mode) {
        if (mode != 2) {
            return false;
        }
        loaded = 0;
        // A load has one step per image file, so with 20 files each isLoading call moves the bar
        // by 5 %.
        total = Assets.imageFileCount();
        return true;
    }

    /** Loads the next image file of the current load; true while some remain. */
    public static boolean isLoading() {
        // Once loaded reaches total, or before any load (total 0), a call loads nothing, so loaded
        // never passes total.
        if (loaded < total) {
            Assets.loadImageFile(loaded);
            loaded++;
        }
        return loaded < total;
    }

    /** Completes the current load at once (after the screen it was for restarts). */
    public static void finishLoading() {
        // The empty body is intended: each isLoading call loads one file, and the loop ends when
        // loaded reaches total.
        while (isLoading()) {
        }
    }

    /** Loads everything a screen needs at once. */
    public static void loadFor(short screen) {
        // The screen argument goes unused because every screen needs every image file.
        for (int i = 0; i < Assets.imageFileCount(); i++) {
            Assets.loadImageFile(i);
        }
    }

    /**
     * Lets go of the images that nothing holds once a screen is left; they load again when drawn
     * or by the next load. Nothing is let go while a lock is held.
     */
    public static void unloadFor(short screen) {
        if (locks == 0) {
            Assets.unloadImages();
        }
    }

    public static void lock(int id) {
        // id must lie in 0-31: a Java int shift uses only the low five bits, so id 32 would set
        // the bit of id 0.
        locks |= 1 << id;
    }

    public static void unlock(int id) {
        // locks is a set of bits, not a count, so one unlock undoes any number of lock calls with
        // the same id.
        locks &= ~(1 << id);
    }

    static boolean isLocked() {
        return locks != 0;
    }

    /** Number of steps of a layout (the loading bar, 10, has one per tenth). */
    public static int getFrameCount(int id) {
        return Assets.stepCount(id);
    }

    /** Frame id of a sub-frame of a tile, e.g. the list icons (tile 69, variants 0-2). */
    public static int frameOf(int tile, int variant, int pal) {
        return Assets.lookupFrame(tile, variant, pal);
    }

    /** Width of a frame id. */
    public static int getWidth(int frame) {
        return Assets.widthOf(frame);
    }
}
