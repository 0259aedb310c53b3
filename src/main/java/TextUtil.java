/**
 * Helpers for the Latin-1 byte texts that BitmapFont draws: decimal numbers, single characters,
 * joining and copying.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Decimal digits of value, left-padded with '0' to minDigits (0 = no padding); a negative
     * value gets a leading '-'. Example: (5, 2) gives "05", (350, 0) gives "350".
     */
    public static byte[] toDigits(int value, int minDigits) {
        boolean negative = value < 0;
        // long so that Integer.MIN_VALUE can be negated
        long v = negative ? -(long) value : value;
        // Twenty bytes cover the at most ten digits of any int plus the sign, and minDigits adds
        // room for padding zeros beyond that.
        byte[] buf = new byte[20 + (minDigits > 0 ? minDigits : 0)];
        int pos = buf.length;
        // do-while so that zero still writes one digit, "0".
        do {
            buf[--pos] = (byte) ('0' + (int) (v % 10));
            v /= 10;
        } while (v != 0);
        // Padding counts digits only and the sign goes in front afterwards, so (-5, 3) gives
        // "-005".
        while (buf.length - pos < minDigits) {
            buf[--pos] = (byte) '0';
        }
        if (negative) {
            buf[--pos] = (byte) '-';
        }
        byte[] out = new byte[buf.length - pos];
        System.arraycopy(buf, pos, out, 0, out.length);
        return out;
    }

    /** One-byte text holding c (Latin-1). */
    public static byte[] fromChar(char c) {
        // The cast keeps only the low eight bits, so a char above 255 loses its high byte.
        return new byte[] {(byte) c};
    }

    /** a followed by b, in a new array. */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** A fresh copy of text. */
    public static byte[] copy(byte[] text) {
        byte[] out = new byte[text.length];
        System.arraycopy(text, 0, out, 0, text.length);
        return out;
    }

    /**
     * Parses a decimal text: leading spaces and an optional '-' are allowed, and parsing stops at
     * the first non-digit. A text without digits gives 0.
     */
    public static int toInt(byte[] text) {
        int pos = 0;
        while (pos < text.length && text[pos] == ' ') {
            pos++;
        }
        boolean negative = false;
        if (pos < text.length && text[pos] == '-') {
            negative = true;
            pos++;
        }
        int value = 0;
        while (pos < text.length && text[pos] >= '0' && text[pos] <= '9') {
            value = value * 10 + (text[pos] - '0');
            pos++;
        }
        // A lone "-" or "- 5" has no digits here and gives 0.
        return negative ? -value : value;
    }
}
