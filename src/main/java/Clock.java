/**
 * Static helpers: a branch-free absolute value, the wall-clock millisecond count cut to int, and a
 * linear congruential generator that steps the shared seed under mask and feeds bounded-int and
 * coin-flip draws.
 */
public final class Clock {
    static long seed;
    static long mask;

    // branch-free absolute value
    public static int abs(int i) {
        return (i ^ ~((i >> 31) & 1) + 1) + ((i >> 31) & 1);
    }

    public static int now() {
        return (int) System.currentTimeMillis();
    }

    public static int nextRandom() {
        return (int) ((seed = (seed * 0x5DEECE66DL + 0xBL) & mask) >>> 16);
    }

    public static int nextInt(int bound) {
        return (nextRandom() & 0x7FFFFFFF) % bound;
    }

    public static boolean nextBoolean() {
        if ((nextRandom() & 1) == 0) return true;
        else return false;
    }
}
