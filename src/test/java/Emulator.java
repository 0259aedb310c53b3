import org.microemu.app.Headless;

/**
 * Starts CMIDlet once per test JVM in MicroEmulator's headless host (memory record store,
 * system class loader, so tests see the same classes as the game) and drives it by keys.
 */
final class Emulator {
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        // Only the first call starts the host; later calls just wait, so every test class can call
        // this.
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "CMIDlet"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                // Ready once the canvas exists and the controller has moved past screen 0.
                return CMIDlet.canvas != null && GameController.getInstance().currentScreen > 0;
            }
        }, 10000);
    }

    interface Condition {
        boolean holds();
    }

    /** Polls the condition every 20 ms; false when it did not hold within the time. */
    static boolean waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still counts.
        return c.holds();
    }

    static short screen() {
        return GameController.getInstance().currentScreen;
    }

    /** Presses and releases a key on the game canvas, as the phone's key handler does. */
    static void press(int keyCode) throws InterruptedException {
        CMIDlet.canvas.keyPressed(keyCode);
        // The gaps give the game loop time to handle the press before the release, and the release
        // before the next key.
        Thread.sleep(60);
        CMIDlet.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Waits until the given screen is current and its transition is over. */
    static boolean reach(final int id, long ms) throws InterruptedException {
        boolean reached = waitFor(new Condition() {
            public boolean holds() {
                return screen() == id;
            }
        }, ms);
        // The screen is set inside the switching frame; its first frame sets its soft keys.
        if (reached) {
            passFrames(2);
        }
        return reached;
    }

    /** Waits until the game loop has begun n more passes. */
    static void passFrames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            final long seen = frameStamp();
            waitFor(new Condition() {
                public boolean holds() {
                    // A pass that does not begin within 5 s is not reported; the loop just moves
                    // on.
                    return frameStamp() != seen;
                }
            }, 5000);
        }
    }

    /** The start time that each pass of the loop stamps before it looks at Display.frozen. */
    private static long frameStamp() {
        try {
            // The field is private and static, so it is read by reflection with a null target.
            return FrozenGameTest.field(GameController.class, "frameStartTime").getLong(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
