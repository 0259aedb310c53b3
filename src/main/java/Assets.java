import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The jar data: tile images and their sub-frames, the layouts (slot data) that SpriteSlots
 * builds its widgets from, and the texts.
 *
 * A frame id packs a tile, a sub-frame (variant) and a palette:
 * {@code (palette << 24) | ((variant + 1) << 16) | tile}; variant -1 is the whole tile image, and
 * a palette above 0 selects the recoloured copy {@code variantTable[tile][palette]}.
 *
 * Data files (all read through ChunkedResourceReader as one chunk, big-endian numbers, each file
 * starting with a u32 byte count of what follows):
 * <ul>
 * <li>{@code /frames.dat}: u16 tile count; per tile u16 image file, u16 width, u16 height, u8
 * palette count and that many u16 tile ids (row of variantTable), u8 variant count and that many
 * sub-frame rects of four u16 (x, y, w, h) inside the image.</li>
 * <li>{@code /layouts.dat}: u16 layout count; per layout u8 step count; per step u16 byte count
 * and the step bytes: u16 duration in ms (little-endian), u8 entry count, then per entry u8 field
 * count and that many s32 fields (see {@link #slotEntry}).</li>
 * <li>{@code /texts.dat}: u16 text count; per text u16 length and the Latin-1 bytes.</li>
 * <li>{@code /img<n>.png}: image file n.</li>
 * </ul>
 */
public final class Assets {
    /** Entry type codes of the layouts (field 0 of an entry). */
    private static final int SPRITE = 0;
    private static final int BOX = 1;
    private static final int TEXT = 2;
    private static final int INPUT = 3;

    /** Widget.type of the widget built for each entry type code. */
    private static final int[] TYPE_ORDER = {3, 4, 5, 6};

    /** Image file, width and height of each tile. */
    private static short[] tileImage;
    private static short[] tileWidth;
    private static short[] tileHeight;

    /** [tile][palette]: tile id of the recoloured copy; column 0 is the tile itself. */
    static int[][] variantTable;

    /** [tile][variant]: sub-frame rect {x, y, w, h} inside the tile image. */
    static int[][][] drawOffsets;

    /** [layout][step]: the step bytes; bytes 0..1 are the step duration in ms, little-endian. */
    static byte[][][] slotData;

    private static byte[][] texts;

    /** Loaded images per image file, null when not loaded. */
    private static Image[] images;

    /** acquire/release and private loadImage references per image file. */
    private static int[] refs;

    static {
        try {
            // The order matters: readFrames sizes images and refs, and every image method indexes
            // those arrays.
            readFrames(readData("/frames.dat"));
            readLayouts(readData("/layouts.dat"));
            readTexts(readData("/texts.dat"));
        } catch (IOException e) {
            // When any data file fails, the class cannot be initialised, so every later use of
            // Assets fails as well.
            throw new RuntimeException("resource data: " + e.getMessage());
        }
    }

    private Assets() {
    }

    // ------------------------------------------------------------------ data files

    /** Reads a data file: a u32 byte count, then that many bytes, which are returned. */
    static byte[] readData(String name) throws IOException {
        ChunkedResourceReader reader = new ChunkedResourceReader(name, 0L, 0L, 1);
        // The 4-byte head is read first, and then exactly the byte count it gives, so the returned
        // array holds the file body without the count. reset runs on failure too.
        try {
            byte[] head = new byte[4];
            reader.readAt(-1L, head);
            byte[] data = new byte[readInt(head, 0)];
            reader.readAt(-1L, data);
            return data;
        } finally {
            reader.reset();
        }
    }

    private static int readU16(byte[] b, int pos) {
        // The mask is needed because Java bytes are signed: without it, 0xFF would read as -1 and
        // spread into the high bits. For example, bytes 0x01 0x2C give 300.
        return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
    }

    private static int readInt(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8)
                | (b[pos + 3] & 0xFF);
    }

    private static void readFrames(byte[] b) {
        int count = readU16(b, 0);
        int pos = 2;
        tileImage = new short[count];
        tileWidth = new short[count];
        tileHeight = new short[count];
        variantTable = new int[count][];
        drawOffsets = new int[count][][];
        int imageCount = 0;
        for (int t = 0; t < count; t++) {
            tileImage[t] = (short) readU16(b, pos);
            tileWidth[t] = (short) readU16(b, pos + 2);
            tileHeight[t] = (short) readU16(b, pos + 4);
            pos += 6;
            // imageCount ends as the highest file index named by any tile plus one. If the tiles
            // use files 0 and 4, images and refs get 5 entries.
            if (tileImage[t] >= imageCount) {
                imageCount = tileImage[t] + 1;
            }
            int pals = b[pos++] & 0xFF;
            variantTable[t] = new int[pals];
            for (int p = 0; p < pals; p++, pos += 2) {
                variantTable[t][p] = readU16(b, pos);
            }
            int vars = b[pos++] & 0xFF;
            // Each rect takes 8 bytes (four u16), in the order x, y, w, h.
            drawOffsets[t] = new int[vars][4];
            for (int v = 0; v < vars; v++) {
                for (int k = 0; k < 4; k++, pos += 2) {
                    drawOffsets[t][v][k] = readU16(b, pos);
                }
            }
        }
        images = new Image[imageCount];
        refs = new int[imageCount];
    }

    private static void readLayouts(byte[] b) {
        int count = readU16(b, 0);
        int pos = 2;
        slotData = new byte[count][][];
        for (int id = 0; id < count; id++) {
            // The step count is a single byte, so a layout has at most 255 steps. Each step is
            // copied into its own array.
            int steps = b[pos++] & 0xFF;
            slotData[id] = new byte[steps][];
            for (int s = 0; s < steps; s++) {
                int len = readU16(b, pos);
                pos += 2;
                slotData[id][s] = new byte[len];
                System.arraycopy(b, pos, slotData[id][s], 0, len);
                pos += len;
            }
        }
    }

    private static void readTexts(byte[] b) {
        int count = readU16(b, 0);
        int pos = 2;
        texts = new byte[count][];
        for (int i = 0; i < count; i++) {
            int len = readU16(b, pos);
            pos += 2;
            texts[i] = new byte[len];
            System.arraycopy(b, pos, texts[i], 0, len);
            pos += len;
        }
    }

    // ------------------------------------------------------------------ frame ids

    public static int tileOf(int frame) {
        return frame & 0xFFFF;
    }

    /** Sub-frame of a frame id; -1 is the whole tile. */
    public static int variantOf(int frame) {
        // The stored byte is variant + 1, so a 0 there means the whole tile (-1). Frame 0x00030005
        // is tile 5, variant 2, palette 0.
        return ((frame >>> 16) & 0xFF) - 1;
    }

    /** Palette of a frame id. */
    public static int paletteOf(int frame) {
        // The unsigned shift keeps palettes 128..255 from coming out negative.
        return frame >>> 24;
    }

    /** Packs a frame id; only the low 16 bits of tile are used. */
    public static int lookupFrame(int tile, int variant, int pal) {
        // Variant -1 packs as 0. The palette is expected in 0..255, since higher bits shift out.
        // lookupFrame(5, 2, 1) = 0x01030005.
        return (pal << 24) | (((variant + 1) & 0xFF) << 16) | (tile & 0xFFFF);
    }

    /**
     * The base tile whose palette copy pal is tile (the inverse of variantTable); a tile that is
     * no palette copy is its own base.
     */
    public static int resolveFrame(int tile, int pal) {
        // This scans every tile, and the first base whose column pal holds tile wins.
        for (int t = 0; t < variantTable.length; t++) {
            if (pal < variantTable[t].length && variantTable[t][pal] == tile) {
                return t;
            }
        }
        return tile;
    }

    /** The frame id for an item image id; the ids used are frame ids already. */
    public static int getFrame(int id) {
        return id;
    }

    /** Number of palettes of a tile. */
    public static int paletteCount(int tile) {
        return variantTable[tile].length;
    }

    /** The tile that is drawn for a frame id, after the palette. */
    private static int paletteTile(int frame) {
        int tile = tileOf(frame);
        int pal = paletteOf(frame);
        // Palette 0 skips the table, so palette 0 of a tile still resolves even when its row is
        // empty.
        return pal > 0 ? variantTable[tile][pal] : tile;
    }

    // ------------------------------------------------------------------ sizes

    public static int widthOfTile(int tile) {
        return tileWidth[tile];
    }

    public static int heightOfTile(int tile) {
        return tileHeight[tile];
    }

    /** Width of a sub-frame; variant -1 is the whole tile. */
    public static int widthOf(int tile, int variant) {
        // The rect is indexed by the tile passed in; for a frame id that is the palette copy, so
        // each copy carries its own rects.
        return variant < 0 ? tileWidth[tile] : drawOffsets[tile][variant][2];
    }

    public static int heightOf(int tile, int variant) {
        return variant < 0 ? tileHeight[tile] : drawOffsets[tile][variant][3];
    }

    /** Width of a frame id. */
    public static int widthOf(int frame) {
        return widthOf(paletteTile(frame), variantOf(frame));
    }

    public static int heightOf(int frame) {
        return heightOf(paletteTile(frame), variantOf(frame));
    }

    // ------------------------------------------------------------------ images

    /** The whole image of a tile, loaded once and shared; null when it cannot be loaded. */
    public static Image loadTileImage(int tile) {
        // An out-of-range tile gives null instead of throwing.
        if (tile < 0 || tile >= tileImage.length) {
            return null;
        }
        int file = tileImage[tile];
        // The result is ignored. On failure images[file] stays null, and so null is returned.
        loadImageFile(file);
        return images[file];
    }

    /**
     * Image for a sprite. flag 0 draws nothing (null), -1 is the shared image, any other flag
     * holds a reference until releaseFrame(tile, flag).
     */
    public static Image loadImage(int tile, byte flag) {
        if (flag == 0) {
            return null;
        }
        Image img = loadTileImage(tile);
        // A reference is counted only when the image loaded. dropRef stops at 0, so a release
        // without a matching count is harmless.
        if (flag != -1 && img != null) {
            refs[tileImage[tile]]++;
        }
        return img;
    }

    /** Drops the reference taken by loadImage with a flag other than 0 and -1. */
    public static void releaseFrame(int tile, int flag) {
        if (flag != 0 && flag != -1 && tile >= 0 && tile < tileImage.length) {
            dropRef(tileImage[tile]);
        }
    }

    /** Atlas image of a packed id (BitmapFont.imageIds). */
    public static Image getImage(int packedId) {
        return loadTileImage(paletteTile(packedId));
    }

    /** Loads the image of a frame id and keeps it loaded until the matching release. */
    public static void acquire(int frame) {
        int tile = knownTile(frame);
        if (tile >= 0 && loadTileImage(tile) != null) {
            refs[tileImage[tile]]++;
        }
    }

    /** Drops one reference taken by acquire; extra releases and unknown ids are ignored. */
    public static void release(int frame) {
        int tile = knownTile(frame);
        if (tile >= 0) {
            dropRef(tileImage[tile]);
        }
    }

    /** The drawn tile of a frame id, or -1 when the id names no tile or palette of the table. */
    private static int knownTile(int frame) {
        int tile = tileOf(frame);
        // tileOf is never negative, so only the upper bounds need checking.
        if (tile >= variantTable.length || paletteOf(frame) >= variantTable[tile].length) {
            return -1;
        }
        return paletteTile(frame);
    }

    /** The last reference gone, the shared copy is let go unless Resources holds it. */
    private static void dropRef(int file) {
        // The decrement happens only while the count is above 0, so repeated releases never go
        // negative. While Resources is locked the image stays loaded at count 0, and a later
        // unloadImages frees it.
        if (refs[file] > 0 && --refs[file] == 0 && !Resources.isLocked()) {
            images[file] = null;
        }
    }

    /** Number of image files (Resources loads them one by one). */
    static int imageFileCount() {
        return images.length;
    }

    /**
     * Loads image file n if needed; false when it is missing. The stream is opened here, so the
     * load does not depend on the platform finding the resource for a MIDlet.
     */
    static boolean loadImageFile(int file) {
        if (images[file] == null) {
            InputStream in = Assets.class.getResourceAsStream("/img" + file + ".png");
            if (in == null) {
                return false;
            }
            try {
                // On IOException the slot stays null, so the next call tries the load again.
                images[file] = Image.createImage(in);
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return true;
    }

    /** Lets go of every image that nothing has acquired (they load again when drawn). */
    static void unloadImages() {
        for (int i = 0; i < images.length; i++) {
            // This also drops images shown only through the shared path (flag -1 or
            // loadTileImage), because those take no reference.
            if (refs[i] == 0) {
                images[i] = null;
            }
        }
    }

    // ------------------------------------------------------------------ drawing

    /** Draws the sub-rect {x, y, w, h} of img with its top-left at x, y. */
    public static void drawRegion(Graphics g, Image img, int[] rect, int x, int y) {
        if (img != null) {
            // Transform 0 is the untransformed region.
            g.drawRegion(img, rect[0], rect[1], rect[2], rect[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a frame id with its top-left at x, y. */
    public static void drawSprite(Graphics g, int frame, int x, int y) {
        int tile = paletteTile(frame);
        int variant = variantOf(frame);
        Image img = loadTileImage(tile);
        if (img == null) {
            return;
        }
        if (variant < 0) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawRegion(g, img, drawOffsets[tile][variant], x, y);
        }
    }

    // ------------------------------------------------------------------ layouts

    /** Number of steps of a layout. */
    public static int stepCount(int id) {
        return slotData[id].length;
    }

    /** Number of entries (widgets) in a step of a layout. */
    public static int entryCount(int id, int step) {
        // Byte 2 follows the 2-byte duration.
        return slotData[id][step][2] & 0xFF;
    }

    /**
     * Entry i of a step: [0] type code, [1] x, [2] y, then by type: sprite (0) [3] tile,
     * [4] variant, [5] palette; box (1) [3] w, [4] h, [5] colour; text (2) [3] w, [4] h,
     * [5] text id, [6] font, [7] align; input field (3) [3] w, [4] h, [5] style, [6] max chars.
     */
    public static int[] slotEntry(int id, int step, int i) {
        byte[] b = slotData[id][step];
        int pos = 3;
        for (int k = 0; k < i; k++) {
            // Skipping an entry takes one count byte plus 4 per field, so an entry with 6 fields
            // takes 25 bytes. An entry is found by walking all entries before it.
            pos += 1 + 4 * (b[pos] & 0xFF);
        }
        // The field count comes from the data. buildWidget reads up to index 5, 6 or 7 depending
        // on the type code.
        int[] entry = new int[b[pos] & 0xFF];
        pos++;
        for (int k = 0; k < entry.length; k++, pos += 4) {
            entry[k] = readInt(b, pos);
        }
        return entry;
    }

    /** Widget.type of the widget that an entry type code builds. */
    public static int typeOf(int code) {
        // Code 2 (text) gives type 5, the type Counter sets.
        return TYPE_ORDER[code];
    }

    /** A new widget for an entry. */
    public static Widget buildWidget(int[] e) {
        switch (e[0]) {
            case SPRITE:
                return new AnimatedSprite(e[1], e[2], lookupFrame(e[3], e[4], e[5]));
            case BOX:
                return new StyledShape(e[1], e[2], e[3], e[4], e[5]);
            case TEXT:
                return new Counter(e[1], e[2], e[3], e[4], e[5], (byte) e[6], (byte) e[7]);
            case INPUT:
                return new DotRow(new Rect(e[1], e[2], e[3], e[4]), e[5], e[6]);
            default:
                throw new IllegalArgumentException("entry type " + e[0]);
        }
    }

    /**
     * Applies an entry to an existing widget of the same type and tells whether anything changed.
     * A sprite takes position and frame, a box position, size and colour, a text position and
     * size (so a text that the screen wrote stays), an input field its position.
     */
    public static boolean matches(Widget w, int[] e) {
        switch (e[0]) {
            case SPRITE:
                return ((AnimatedSprite) w).setFrame(e[1], e[2], lookupFrame(e[3], e[4], e[5]), (byte) -1);
            case BOX: {
                StyledShape s = (StyledShape) w;
                // The colour is read before setBounds is given the new one, so a colour change is
                // reported whatever setBounds returns.
                boolean recoloured = s.color1 != e[5];
                // setBounds comes first in the expression, so it always runs rather than being
                // skipped by the short-circuit.
                return s.setBounds(e[1], e[2], e[3], e[4], e[5]) || recoloured;
            }
            case INPUT: {
                // an input field sizes itself from its font and cells, so only the position counts
                Rect r = w.bounds;
                if (r.x == e[1] && r.y == e[2]) {
                    return false;
                }
                r.setPosition(e[1], e[2]);
                return true;
            }
            default: {
                Rect r = w.bounds;
                if (r.x == e[1] && r.y == e[2] && r.width == e[3] && r.height == e[4]) {
                    return false;
                }
                r.setBounds(e[1], e[2], e[3], e[4]);
                return true;
            }
        }
    }

    // ------------------------------------------------------------------ texts

    /** Latin-1 bytes of a text (a copy); an unknown id gives an empty text. bank is always 3. */
    public static byte[] loadResource(byte bank, int id) {
        // Callers never get null: an id outside the table gives a zero-length array.
        if (id < 0 || id >= texts.length) {
            return new byte[0];
        }
        return TextUtil.copy(texts[id]);
    }

    /** A text as a String; never null. */
    public static String getString(int id) {
        byte[] b = loadResource((byte) 3, id);
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            // The mask maps each byte to a char in 0..255, its Latin-1 code point. Without it,
            // bytes from 0x80 up would become chars near 0xFFFF.
            c[i] = (char) (b[i] & 0xFF);
        }
        return new String(c);
    }
}
