/**
 * Static helpers that read bit fields and 16- or 32-bit integers out of arrays, and pack ints and
 * shorts into big-endian bytes. Bit positions count from the most significant bit of element 0,
 * and no state is kept between calls.
 */
public final class BitReader
{
    /**
    Extracts "nbits" bits starting at bit position "start" of "bits" (most significant bit of each element first)
    and returns them as an int. If "signed" is set, the top extracted bit is taken as a sign flag.
    */

    public static int readBits(final int nbits, final byte[] bits, final int start, final boolean signed)
    {
        int result = 0;

        // Bit k of the range lands at result bit nbits-1-k, so the first bit read becomes the top
        // bit.
        for(int bitOffset = start; bitOffset < start + nbits; bitOffset++)
            if((bits[bitOffset >> 3] & (1 << (7 - (bitOffset & 7)))) != 0)
                result |= (1 << ((nbits - 1) - (bitOffset - start)));

        // Sign-magnitude: nbits 4 with bits 1011 gives 11, the top bit is set, so the result is
        // -3.
        if(signed)

            if((result & (1 << (nbits - 1))) != 0)
                result = -(result & ~(1 << (nbits - 1)));

            return result;
    }

    public static int readBits(final int nbits, final short[] bits, final int start, final boolean signed)
    {
        int result = 0;
        // Only the low eight bits of each element are tested, with bitOffset >> 3 picking the
        // element as if it were a byte.
        for(int bitOffset = start; bitOffset < start + nbits; bitOffset++)
            if((bits[bitOffset >> 3] & (1 << (7 - (bitOffset & 7)))) != 0)
                result |= (1 << ((nbits - 1) - (bitOffset - start)));

        if(signed)

            if((result & (1 << (nbits - 1))) != 0)
                result = -(result & ~(1 << (nbits - 1)));

            return result;
    }

    public static int readInt(final byte[] buf, final int pos, final boolean bigendian)
    {
        int re = 0;
        for(int i = pos; i < pos + 4; i++)
            re += (buf[i] & 0xFF) << 8 * (bigendian ? ((pos + 4 - 1) - i) : (i - pos));

        return re;
    }

    public static byte[] intToBytes(int v)
    {
        byte[] re = new byte[4];

        for(int i = 3; i >= 0; i--)
        {
            re[i] = (byte)(0xFF & v);
            v >>= 8;
        }

        return re;
    }

    public static byte[] shortToBytes(final short v)
    {
        final byte[] re = new byte[2];
        re[0] = (byte)(v >> 8);
        re[1] = (byte)v;
return re;
    }

    public static short readShort(final byte[] src, final int pos)
	{
		return (short) (((src[pos] & 0xFF) << 8) | (src[pos+1] & 0xFF));
	}

    public static short readShortLE(final byte[] src, final int pos)
	{
		return  (short)((short) (0xFF & src[pos]) | ((short) src[pos + 1] << 8));
	}
}
