import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp shows the game canvas and starts the game loop
 * (GameController.run) on its own thread; the loop runs until state becomes 2 and then calls
 * destroyApp, which leaves through notifyDestroyed.
 */
public class CMIDlet extends MIDlet {

    /** The running MIDlet; midlet is the same object under the name other classes use. */
    public static CMIDlet instance;
    public static CMIDlet midlet;
    /** The game canvas, created by the first startApp. */
    public static Display canvas;
    /** 0 not started, 1 running, 2 exit requested: the game loop ends and the MIDlet is destroyed. */
    public static volatile int state;

    private boolean destroyed;

    public CMIDlet() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        // canvas is null only on the first start; a later startApp after pauseApp only resumes.
        if (canvas == null) {
            canvas = new Display();
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
            // Seed the generator of Clock (48-bit linear congruential).
            Clock.mask = (1L << 48) - 1;
            Clock.seed = System.currentTimeMillis();
            // state is set before the loop thread starts, so the loop sees the game running from
            // its first pass.
            state = 1;
            new Thread(GameController.getInstance()).start();
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.suspend();
        }
    }

    /** Stops the game loop and the music, then tells the host the MIDlet is gone. */
    public void destroyApp(boolean unconditional) {
        // state is set before the guard, so every call requests the exit, while sound is stopped
        // and notifyDestroyed is called only once.
        state = 2;
        if (destroyed) {
            return;
        }
        destroyed = true;
        Sound.stop();
        notifyDestroyed();
    }
}
