/*
 * Loads jar resources through the game's loaders on a bare MicroEmulator device, with no game loop
 * running. A one-time setup builds the device, its display and its context, then calls
 * Resources.init. The tests then build and remove layout slots and check their colours and label
 * text. Others count a boot load from zero to its total, seek in a chunked resource reader, order
 * new slots around a focus, and drive a ScrollList's arrows and confirm blink with raw events.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Jar resources through the loaders: layouts built by SpriteSlots, fonts, the loading count. */
public class LayoutLoadTest {

    /** A MicroEmulator device with no MIDlet running, so nothing else touches the slots. */
    @BeforeClass
    public static void device() throws Exception {
        final FontManager fonts = new J2SEFontManager();
        // A one-element array lets the context hand out a display that is built after the context,
        // because the display's constructor takes that context.
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        final EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resource names resolve on the test class path, so the game reads the same jar
                // files it ships with.
                return LayoutLoadTest.class.getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        display[0].setIsColor(true);
        display[0].setNumColors(65536);
        display[0].setBackgroundColor(new org.microemu.device.impl.Color(0xFFFFFF));
        display[0].setForegroundColor(new org.microemu.device.impl.Color(0));
        // The device's own display getter is overridden to return the display set up above.
        DeviceFactory.setDevice(new J2SEDevice() {
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
        });
        // DeviceImpl keeps its context in a private field set with a null target, so the field is
        // static and holds for every device.
        java.lang.reflect.Field f = DeviceImpl.class.getDeclaredField("context");
        f.setAccessible(true);
        f.set(null, context);
        // Runs last, once the device and its context can serve resources.
        Resources.init();
    }

    @Test
    public void dialogLayoutBuildsTheWidgetsItsSetupLooksUp() {
        SpriteSlots.init();
        // refreshSlot copies this id into the dialog's first label, which the test checks below as
        // textId 7.
        GameConfig.dialogId = 7;
        int slot = SpriteSlots.add((byte) 17);
        assertTrue(slot >= 0);
        // refreshSlot case 17 colours two boxes and puts the dialog text id in the first label.
        assertEquals(8422021, Display.getShape(slot, 0).color1);
        assertEquals(16767600, Display.getShape(slot, 1).color1);
        assertEquals(7, Display.getLabel(slot, 0).textId);
        // The label measures its text through BitmapFont.
        assertTrue(BitmapFont.textWidth(Assets.loadResource((byte) 3, 7), 0) > 0);
        SpriteSlots.remove((byte) 17);
        // After removal, findSlot answers -10 for an id that no slot holds.
        assertEquals(-10, SpriteSlots.findSlot((byte) 17));
    }

    @Test
    public void bootLoadCountsFromZeroToTotal() {
        // The load is made under lock 2, the same number passed to load as its second argument,
        // and is unlocked once loading ends.
        Resources.lock(2);
        assertTrue(Resources.load((short) 8, (short) 2));
        assertEquals(0, Resources.loaded);
        assertTrue(Resources.total > 0);
        int steps = 0;
        // Each isLoading call advances the count by one step, which must never pass total, until
        // the call returns false.
        while (Resources.isLoading()) {
            assertTrue(Resources.loaded <= Resources.total);
            steps++;
        }
        assertEquals(Resources.total, Resources.loaded);
        assertTrue(steps > 0);
        Resources.unlock(2);
        Image tile = Assets.loadTileImage(3);
        assertNotNull(tile);
    }

    @Test
    public void readerSkipsToAFarOffsetAndReadsAgainAfterReset() throws Exception {
        ChunkedResourceReader reader = new ChunkedResourceReader("/layouts.dat", 0L, 0L, 1);
        byte[] head = new byte[4];
        byte[] far = new byte[4];
        // Offset -1 reads from where the reader stands, here the start of the file.
        reader.readAt(-1L, head);
        // The resource stream buffers what it read, so one skip stops at the buffer's end.
        reader.readAt(20000L, far);
        // The expected bytes are 19996 to 19999 of the whole file, four short of the requested
        // offset.
        assertArrayEquals(java.util.Arrays.copyOfRange(Assets.readData("/layouts.dat"), 19996, 20000), far);
        reader.reset();
        byte[] again = new byte[4];
        reader.readAt(-1L, again);
        // After reset, a -1 read again returns the file's first four bytes.
        assertArrayEquals(head, again);
    }

    @Test
    public void newSlotsGoBehindTheFocusedOneUntilReset() {
        SpriteSlots.init();
        SpriteSlots.add((byte) 17);
        SpriteSlots.add((byte) 12);
        // Once slot 0 has the focus, new ids are placed after it in the drawing order rather than
        // first.
        SpriteSlots.setFocus((byte) 0);
        SpriteSlots.add((byte) 18);
        assertEquals(1, SpriteSlots.orderPosition((byte) 18));
        // Removing a slot behind the focus keeps the focus where it is.
        SpriteSlots.remove((byte) 18);
        SpriteSlots.add((byte) 19);
        assertEquals(0, SpriteSlots.orderPosition((byte) 12));
        // reset drops the slots and the focus, so the next add goes back to position 0.
        SpriteSlots.reset();
        SpriteSlots.add((byte) 17);
        assertEquals(0, SpriteSlots.orderPosition((byte) 17));
        SpriteSlots.reset();
    }

    @Test
    public void replacingAnIdThatIsNotThereAddsTheNewOne() {
        SpriteSlots.init();
        // Replacing 18, which is not present, adds 17 and returns its slot.
        assertTrue(SpriteSlots.replaceWith((byte) 18, (byte) 17) >= 0);
        assertTrue(SpriteSlots.containsId(17));
        SpriteSlots.reset();
    }

    @Test
    public void scrollingListShowsTheArrowOfEachWayItCanMove() {
        // Three rows in a 20-pixel list, so it can scroll.
        ScrollList list = new ScrollList(new Rect(0, 0, 100, 20), new int[] {7, 7, 7}, (byte) 3, 1, true);
        list.upArrow = new AnimatedSprite(0, 0, 196642);
        list.downArrow = new AnimatedSprite(0, 0, 262178);
        // On the first row only the down arrow shows.
        list.updateArrows();
        assertFalse(list.upArrow.visible);
        assertTrue(list.downArrow.visible);
        // Up from the first row wraps to the last.
        list.handleEvent(0, -1);
        assertTrue(list.upArrow.visible);
        assertFalse(list.downArrow.visible);
    }

    @Test
    public void confirmedListBlinksAgainOnTheNextConfirm() throws Exception {
        ScrollList list = new ScrollList(new Rect(0, 0, 100, 100), new int[] {7}, (byte) 3, 1, true);
        // A confirm (17) blinks for five timer ticks (46), then ends.
        for (int n = 0; n < 2; n++) {
            list.handleEvent(17, 0);
            list.handleEvent(46, 0);
            assertTrue(FrozenGameTest.field(ScrollList.class, "blinkTimer").getInt(list) >= 0);
            for (int i = 0; i < 4; i++) list.handleEvent(46, 0);
        }
        // After the fifth tick the timer is back at -1, which means no blink is running.
        assertEquals(-1, FrozenGameTest.field(ScrollList.class, "blinkTimer").getInt(list));
    }
}
