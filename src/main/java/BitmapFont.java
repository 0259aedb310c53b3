/*
 * Loads packed glyph tables and uses them to measure, wrap and draw one-byte text with glyph
 * pieces cut from a font image. loadFont must run first for a font's table, because it fills the
 * per-table height, character-to-glyph map and glyph byte arrays that every other method reads.
 * Font indexes pass through tableIndexes, so several font indexes share one table but keep their
 * own image and spacing. wrapText finds break positions with measureText, and drawTextAt walks the
 * same advances while calling drawChar, which copies each glyph's parts from the image with
 * Graphics.drawRegion.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Image id per font index, passed to Assets.getImage when drawing; there are five font
     * indexes, 0 to 4.
     */
    public static final int[] imageIds = {3, 16777219, 33554435, 29, 16777245};
    /**
     * Maps a font index to its table slot: indexes 0 to 2 share slot 0 and indexes 3 and 4 share
     * slot 1, so loading any one of them fills the table for the rest of its group.
     */
    private static byte[] tableIndexes = {0, 0, 0, 1, 1};
    /**
     * Extra pixels added after every known glyph, per font index; measureText and drawTextAt both
     * add it.
     */
    static final byte[] spacing = {0, 0, 0, 1, 1};
    /**
     * Per-slot line height, read from the second byte of the font data.
     */
    private static int[] heights = new int[2];
    /**
     * Per-slot map from Character to glyph index; a null entry means the slot is not loaded yet.
     */
    private static Hashtable[] charMaps = new Hashtable[2];
    /**
     * Per-slot glyph records, indexed by the glyph index stored in charMaps.
     */
    private static byte[][][] glyphs = new byte[2][][];

    /**
     * Parses font data into the slot for fontIndex and returns true, returning at once if the slot
     * is already filled. The layout is an unsigned glyph count, a signed height byte, then for
     * each glyph a 2- or 3-byte bit header, a 2-byte character code and partCount*5 bytes of
     * parts.
     */
    static boolean loadFont(byte[] data, int fontIndex, int length) {
        // Check if font already loaded
        if (charMaps[tableIndexes[fontIndex]] != null) return true;

        // Read number of characters (first byte, unsigned)
        int pos = 0;
        // The count is read unsigned, so a byte of -56 counts as 200 glyphs.
        int charCount = data[pos++] < 0 ? data[pos - 1] + 256 : data[pos - 1];

        // Allocate character map and glyph storage
        charMaps[tableIndexes[fontIndex]] = new Hashtable(charCount);
        glyphs[tableIndexes[fontIndex]] = new byte[charCount][];

        // Read font height (second byte)
        heights[tableIndexes[fontIndex]] = data[pos++];
        new StringBuffer().append("font: ").append(fontIndex)
                .append(" height: ").append(heights[tableIndexes[fontIndex]]).toString();

        // Parse each glyph
        for (int i = 0; i < charCount; i++) {
            int advance;
            int xOffset;
            int yOffset;
            int partCount;

            // Bit-level parsing: read first bit to determine format
            int bitPos = pos << 3;
            byte[] src = data;
            int bitIndex = 0;

            if (BitReader.readBits(1, src, bitPos, false) > 0) {
                // Extended format: 7-bit advance, signed 5-bit x and y offsets, 6-bit partCount
                src = data;
                bitIndex = (pos << 3) + 1;
                advance = BitReader.readBits(7, src, bitIndex, false);

                src = data;
                bitIndex = (pos << 3) + 8;
                xOffset = BitReader.readBits(5, src, bitIndex, false);
                // This is 5-bit two's complement: raw values 16 to 31 become -16 to -1, so 30
                // gives -2.
                if (xOffset > 15) xOffset -= 32;

                src = data;
                bitIndex = (pos << 3) + 13;
                yOffset = BitReader.readBits(5, src, bitIndex, false);
                if (yOffset > 15) yOffset -= 32;

                src = data;
                bitIndex = (pos << 3) + 18;
                partCount = BitReader.readBits(6, src, bitIndex, false);
                // The 24 header bits take 3 bytes: 1 flag, 7 advance, 5 x, 5 y and 6 part-count
                // bits.
                pos += 3;
            } else {
                // Short format: 9-bit advance, 6-bit partCount
                src = data;
                bitIndex = (pos << 3) + 1;
                advance = BitReader.readBits(9, src, bitIndex, false);

                xOffset = 0; yOffset = 0; // defaults for short format

                src = data;
                bitIndex = (pos << 3) + 10;
                partCount = BitReader.readBits(6, src, bitIndex, false);
                // The 16 header bits take 2 bytes: 1 flag, 9 advance and 6 part-count bits.
                pos += 2;
            }

            // Read 16-bit character code (big-endian)
            int charCode = data[pos] > 0 ? data[pos] << 8 : data[pos] + 256 << 8;
            charCode += data[pos + 1] >= 0 ? data[pos + 1] : data[pos + 1] + 256;
            pos += 2;

            // Register character in map
            charMaps[tableIndexes[fontIndex]].put(new Character((char) charCode), new Integer(i));

            // Store glyph: 4 metadata bytes + 5 bytes per image part
            int rowDataLen = partCount * 5;
            // Record layout: byte 0 part count, 1 advance, 2 x offset, 3 y offset, then the raw
            // part bytes copied unchanged at 5 bytes (40 bits) per part. drawChar decodes the
            // parts when drawing.
            glyphs[tableIndexes[fontIndex]][i] = new byte[4 + rowDataLen];
            glyphs[tableIndexes[fontIndex]][i][0] = (byte) partCount;
            glyphs[tableIndexes[fontIndex]][i][1] = (byte) advance;
            glyphs[tableIndexes[fontIndex]][i][2] = (byte) xOffset;
            glyphs[tableIndexes[fontIndex]][i][3] = (byte) yOffset;

            // Copy raw part data
            System.arraycopy(data, pos, glyphs[tableIndexes[fontIndex]][i], 4, rowDataLen);
            pos += partCount * 5;
        }
        return true;
    }

    /**
     * Returns the glyph index for c, or -1 if the font's table has no such character; the table
     * must be loaded first, because a null map throws.
     */
    private static int indexOf(char c, int fontIndex) {
        Integer idx;
        if ((idx = (Integer) charMaps[tableIndexes[fontIndex]].get(new Character(c))) == null) {
            return -1;
        }
        return idx.intValue();
    }

    /**
     * Returns byte 1, the advance the loader read from the glyph header; unknown characters
     * count as 5 pixels.
     */
    static int charWidth(char c, int fontIndex) {
        int idx;
        if ((idx = indexOf(c, fontIndex)) == -1) {
            return 5;
        }
        return glyphs[tableIndexes[fontIndex]][idx][1];
    }

    static int textWidth(byte[] text, int fontIndex) {
        return measureText(text, 0, text.length, fontIndex);
    }

    /** Measure pixel width of text in range [start, end) */
    static int measureText(byte[] text, int start, int end, int fontIndex) {
        int width = 0;
        int idx;
        for (int i = start - 1; ++i < end; ) {
            char c;
            // A newline adds nothing, and an unknown character adds 5 with no spacing. A known
            // glyph adds its advance, any negative x or y offset, and the font spacing: advance 6,
            // x offset -1 and y offset 0 in font 3 give 6 - 1 + 1 = 6.
            if ((idx = indexOf(c = charAt(text, i), fontIndex)) == -1) {
                if (c != '\n') {
                    width += 5; // default width for unknown chars
                }
            } else {
                width += glyphs[tableIndexes[fontIndex]][idx][1];
                int xOffset = glyphs[tableIndexes[fontIndex]][idx][2];
                if (xOffset < 0) {
                    width += xOffset;
                }
                int yOffset = glyphs[tableIndexes[fontIndex]][idx][3];
                if (yOffset < 0) {
                    width += yOffset;
                }
                width += spacing[fontIndex];
            }
        }
        return width;
    }

    static int fontHeight(int fontIndex) {
        return heights[tableIndexes[fontIndex]];
    }

    /** Wrap text into lines fitting maxWidth. Returns line break positions. */
    public static int[] wrapText(byte[] text, int maxWidth, int fontIndex) {
        int len = text.length;
        // Entry 0 of the result is 0, and each later entry ends one line and starts the next, so
        // line k covers [result[k], result[k+1]); the scratch array holds at least 3 entries.
        int[] breaks = new int[len < 3 ? 3 : len];
        int lineCount = 0;
        int lastSpace = 0;
        breaks[lineCount++] = 0;

        // Widths are checked only at a space or newline and at the last character; empty text
        // skips the loop and returns {0}.
        for (int i = -1; ++i < len; ) {
            char c;
            if ((c = charAt(text, i)) == '\n' || c == ' ') {
                if (measureText(text, breaks[lineCount - 1], i, fontIndex) > maxWidth) {
                    // Line too wide: break at last space or force break
                    if (lastSpace > breaks[lineCount - 1]) {
                        // Breaks at the last space seen after the current line start; setting i to
                        // lastSpace - 1 makes the loop resume at that space.
                        breaks[lineCount++] = lastSpace;
                        i = lastSpace - 1;
                    } else {
                        // No space found: forced character break
                        for (i = breaks[lineCount - 1] + 1;
                             measureText(text, breaks[lineCount - 1], i, fontIndex) < maxWidth; i++) {}
                        // The loop above stopped at the first end index whose width reached
                        // maxWidth; the break goes one character earlier, and the following i--
                        // makes the loop resume at the break.
                        breaks[lineCount++] = --i;
                        i--;
                    }
                } else if (c == '\n') {
                    // A newline that fits ends the line at its own position.
                    breaks[lineCount++] = i;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
            }
            // End of text: check wrapping for final segment
            if (i == len - 1) {
                // The final segment runs to len, so it is measured even without a trailing space;
                // if it fits, len closes the last line.
                if (measureText(text, breaks[lineCount - 1], len, fontIndex) > maxWidth) {
                    if (lastSpace > breaks[lineCount - 1]) {
                        breaks[lineCount++] = lastSpace;
                        i = lastSpace - 1;
                    } else {
                        for (i = breaks[lineCount - 1] + 1;
                             measureText(text, breaks[lineCount - 1], i, fontIndex) < maxWidth; i++) {}
                        breaks[lineCount++] = --i;
                        i--;
                    }
                } else {
                    breaks[lineCount++] = len;
                }
            }
        }
        int[] result = new int[lineCount];
        System.arraycopy(breaks, 0, result, 0, lineCount);
        return result;
    }

    /**
     * Bytes are taken unsigned, so each byte is one character code from 0 to 255.
     */
    private static char charAt(byte[] text, int pos) {
        return (char) (text[pos] < 0 ? text[pos] + 256 : text[pos]);
    }

    /** Render a single character at pixel position (x, y) */
    public static void drawChar(char c, int x, int y, Graphics g, int fontIndex) {
        int idx;
        if ((idx = indexOf(c, fontIndex)) < 0) {
            // Missing glyph: draw a placeholder rectangle
            g.setColor(0xff0000);
            g.fillRect(x, y, 4, fontHeight(fontIndex));
        } else {
            Image img = Assets.getImage(imageIds[fontIndex]);
            for (int j = -1; ++j < glyphs[tableIndexes[fontIndex]][idx][0]; ) {
                // Parts start after the 4 metadata bytes (bit 32) and take 40 bits each, so part 1
                // starts at bit 72. The fields are a 10-bit source x, a 10-bit source y, 5-bit
                // width and height stored minus 1 (1 to 32 pixels), and unsigned 5-bit x and y
                // offsets from the pen position.
                int bitPos = j * 40 + 32;
                int srcX = BitReader.readBits(10, glyphs[tableIndexes[fontIndex]][idx], bitPos, false);
                int srcY = BitReader.readBits(10, glyphs[tableIndexes[fontIndex]][idx], bitPos + 10, false);
                int width = BitReader.readBits(5, glyphs[tableIndexes[fontIndex]][idx], bitPos + 20, false) + 1;
                int height = BitReader.readBits(5, glyphs[tableIndexes[fontIndex]][idx], bitPos + 25, false) + 1;
                int xOffset = BitReader.readBits(5, glyphs[tableIndexes[fontIndex]][idx], bitPos + 30, false);
                int yOffset = BitReader.readBits(5, glyphs[tableIndexes[fontIndex]][idx], bitPos + 35, false);
                // Transform 0 copies the region unrotated, anchored at its top-left corner.
                g.drawRegion(img, srcX, srcY, width, height, 0, x + xOffset, y + yOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    static void drawText(byte[] text, int x, int y, Graphics g, int fontIndex) {
        drawTextAt(text, 0, text.length, x, y, g, fontIndex);
    }

    /** Render text characters from index start to end at position (x, y) */
    static void drawTextAt(byte[] text, int start, int end, int x, int y, Graphics g, int fontIndex) {
        Image img;
        // Without a font image, the literal text "null" is drawn in place of the glyphs.
        if ((img = Assets.getImage(imageIds[fontIndex])) == null) {
            g.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // dx is the pen position relative to x; newlines are skipped and do not move it, so
            // each call draws a single line.
            int dx = 0; // cumulative x offset
            for (int i = start - 1; ++i < end; ) {
                char c;
                if ((c = charAt(text, i)) != '\n') {
                    int idx;
                    if ((idx = indexOf(c, fontIndex)) == -1) {
                        drawChar(c, x + dx, y, g, fontIndex);
                        dx += 5; // default advance for unknown
                    } else {
                        // A negative x offset pulls the pen back before drawing, except on the
                        // first character of the range.
                        if (glyphs[tableIndexes[fontIndex]][idx][2] < 0 && i != start) {
                            dx += glyphs[tableIndexes[fontIndex]][idx][2];
                        }
                        drawChar(c, x + dx, y, g, fontIndex);
                        dx += glyphs[tableIndexes[fontIndex]][idx][1];
                        // After the advance, a negative y offset also pulls the pen back, as it
                        // does in measureText.
                        if (glyphs[tableIndexes[fontIndex]][idx][3] < 0) {
                            dx += glyphs[tableIndexes[fontIndex]][idx][3];
                        }
                        dx += spacing[fontIndex];
                    }
                }
            }
        }
    }
}
