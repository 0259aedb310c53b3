/*
 * Runs the title page and the link page against application properties the test controls, and
 * checks which entries they list and which link OK picks. Before each test the running emulator is
 * wrapped once in Properties, the shared property table is emptied and GameScene's initialized
 * flag is reset. Each test then fills props, calls TitleScene.loadOptions or GameScene.initialize,
 * and builds a page on a 176-pixel-wide rectangle. It feeds events through handleEvent and waits
 * with settle, then reads the chosen link from a static field, disposing the page in a finally
 * block. The last test instead drives the whole emulator by key presses and screen numbers.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * The link page (screen 7) reads the MIDlet's application properties. The test puts its own
 * property set in front of MicroEmulator (MIDlet.getAppProperty asks MIDletBridge's emulator)
 * and records the links handed to platformRequest.
 */
public class LinkPageTest {

    /**
     * Shared by every test and read only through Properties.getAppProperty; a key never put here
     * answers null, as Hashtable.get does for an absent key.
     */
    private static final Hashtable props = new Hashtable();

    /** Answers the application properties from props and records platformRequest. */
    private static final class Properties implements MicroEmulator {
        /**
         * Every call except getAppProperty and platformRequest is passed on to this emulator, so
         * record stores, resources, the launcher, permissions and MIDlet teardown behave as
         * without the wrapper.
         */
        final MicroEmulator host;
        /**
         * Overwritten by each platformRequest call with its URL.
         */
        String requested;

        Properties(MicroEmulator host) {
            this.host = host;
        }

        public String getAppProperty(String key) {
            return (String) props.get(key);
        }

        public boolean platformRequest(String url) {
            requested = url;
            // By MIDP's platformRequest contract, false tells the MIDlet it need not exit for the
            // request to be served.
            return false;
        }

        public RecordStoreManager getRecordStoreManager() {
            return host.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return host.getLauncher();
        }

        public InputStream getResourceAsStream(String name) {
            return host.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            host.notifyDestroyed(context);
        }

        public void destroyMIDletContext(MIDletContext context) {
            host.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return host.checkPermission(permission);
        }
    }

    @Before
    public void startWithNoProperties() throws Exception {
        Emulator.start();
        // The instanceof check under the class lock installs the wrapper only once; without it
        // each test's setup would wrap the previous wrapper around the emulator.
        synchronized (LinkPageTest.class) {
            if (!(MIDletBridge.getMicroEmulator() instanceof Properties)) {
                MIDletBridge.setMicroEmulator(new Properties(MIDletBridge.getMicroEmulator()));
            }
        }
        // Emptied before each test, so a property put by one test is never seen by the next.
        props.clear();
        // GameScene.initialize keeps its first answer; each test reads its own property set.
        Field f = GameScene.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    /** Waits until no widget listens on layer 28, i.e. the widget's pending step is done. */
    private static void settle() throws InterruptedException {
        // Polls the condition for up to 5000 ms and fails the test if layer 28 still has listeners
        // then.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return EventBus.counts[28] == 0;
            }
        }, 5000));
    }

    @Test
    public void withoutPropertiesNeitherHasAnythingToShow() {
        assertFalse(TitleScene.loadOptions());
        assertFalse(GameScene.initialize());
    }

    @Test
    public void extraOptionFollowsTheSetLinksAndIsPickedWithItsOwnLink() throws Exception {
        props.put("Link-2-URL", "http://localhost/link/2");
        props.put("Link-3-URL", "http://localhost/link/3");
        props.put("Link-Extra", " B ");
        props.put("Link-Extra-URL", "http://localhost/link/extra");
        assertTrue(TitleScene.loadOptions());
        TitleScene page = new TitleScene(new Rect(0, 0, 176, Display.getScreenHeight()));
        try {
            // Left from the first entry wraps to the last one, the extra option.
            page.handleEvent(0, -3);
            settle();
            page.handleEvent(17, 0);
            page.handleEvent(17, 0);
            // The extra option answers with its own Link-Extra-URL, not with either of the
            // numbered links set beside it.
            assertEquals("http://localhost/link/extra", TitleScene.selectedOption);
        } finally {
            page.dispose();
        }
    }

    @Test
    public void steppingThroughTheOptionsKeepsTheIconImageHeld() throws Exception {
        props.put("Link-1-URL", "http://localhost/link/1");
        props.put("Link-2-URL", "http://localhost/link/2");
        props.put("Link-3-URL", "http://localhost/link/3");
        assertTrue(TitleScene.loadOptions());
        Field f = Assets.class.getDeclaredField("refs");
        f.setAccessible(true);
        // Held as the static array itself, so refs[7] read after the steps shows the current count
        // rather than a copy.
        int[] refs = (int[]) f.get(null);
        TitleScene page = new TitleScene(new Rect(0, 0, 176, Display.getScreenHeight()));
        try {
            // The three option icons share image file 7.
            int held = refs[7];
            // Two right steps, each waited out, so the icon changes twice before the count is
            // compared.
            page.handleEvent(0, -4);
            settle();
            page.handleEvent(0, -4);
            settle();
            assertEquals(held, refs[7]);
        } finally {
            page.dispose();
        }
    }

    @Test
    public void anItemSwitchedOffIsNotListed() throws Exception {
        // With C1 set to NO it is not listed, so the first entry, the one OK picks, is C2 with its
        // URL.
        props.put("Link-C1", "NO");
        props.put("Link-C2", "http://localhost/link/c2");
        assertTrue(GameScene.initialize());
        GameScene page = new GameScene(new Rect(0, 0, 176, Display.getScreenHeight()));
        try {
            settle();
            page.handleEvent(17, 0);
            assertEquals("http://localhost/link/c2", GameScene.selectedLink);
        } finally {
            page.dispose();
        }
    }

    @Test
    public void firstScreenIsTheFirstActiveOne() throws Exception {
        // Choices and warnings are on, so the screens are {1 choices, 2 warnings}.
        props.put("Link-Version", "http://localhost/link/%");
        props.put("Link-Options", "BS=more;WN=on");
        props.put("Link-Choices", "B1=; B2=b2");
        props.put("Link-Warnings", "W1=w1");
        assertTrue(GameScene.initialize());
        GameScene page = new GameScene(new Rect(0, 0, 176, Display.getScreenHeight()));
        try {
            settle();
            page.handleEvent(17, 0);
            assertEquals("http://localhost/link/b2", GameScene.selectedLink);
        } finally {
            page.dispose();
        }
    }

    @Test
    public void backLeavesTheEmptyLinkPage() throws Exception {
        // When not already on the main menu (11), goes there through the sound prompt (8) and the
        // title (10).
        if (Emulator.screen() != 11) {
            assertTrue(Emulator.reach(8, 15000));
            Emulator.press(-6);
            assertTrue(Emulator.reach(10, 15000));
            Emulator.press(-5);
            assertTrue(Emulator.reach(11, 5000));
        }
        // The link page is opened directly, and with props cleared it has nothing to list.
        GameController.getInstance().changeScreen((short) 7, (short) 3);
        assertTrue("link page, at " + Emulator.screen(), Emulator.reach(7, 5000));
        Emulator.press(-7);
        assertTrue("back to the main menu", Emulator.reach(11, 5000));
    }
}
