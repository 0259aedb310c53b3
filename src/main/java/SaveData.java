/*
 * Serialises the three story slots into one flat byte buffer at fixed 57-byte strides, so the
 * buffer needs at least 171 bytes. A used slot stores its name, nine progress bytes, two shorts
 * and nine record ints.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {
    static RecordStore recordStore;

    static void packSlots(byte[] buffer) {
        int i = 0;
        for (int j = 0; j < 3; j++) {
            if (!Story.isSlotUsed(j)) {
                buffer[i] = 0;
                // An unused slot still advances the full 57 bytes so later slots keep their
                // offsets, but only its first byte is written.
                i += 57;
            } else {
                System.arraycopy(Story.names[j], 0, buffer, i, Story.names[j].length);
                i += Story.names[j].length;
                // Names are zero-padded to 8 bytes; with 9 progress bytes, two 2-byte shorts and
                // nine 4-byte ints a slot fills 8 + 9 + 4 + 36 = 57.
                for (int k = Story.names[j].length; k < 8; k++) {
                    buffer[i++] = 0;
                }
                int[] values = Story.progress[j];
                // Progress values 0 to 8 keep only their low 8 bits, while 9 and 10 keep 16 bits.
                buffer[i++] = (byte) values[0];
                buffer[i++] = (byte) values[1];
                buffer[i++] = (byte) values[2];
                buffer[i++] = (byte) values[3];
                buffer[i++] = (byte) values[4];
                buffer[i++] = (byte) values[5];
                buffer[i++] = (byte) values[6];
                buffer[i++] = (byte) values[7];
                buffer[i++] = (byte) values[8];
                System.arraycopy(BitReader.shortToBytes((short) values[9]), 0, buffer, i, 2);
                i += 2;
                System.arraycopy(BitReader.shortToBytes((short) values[10]), 0, buffer, i, 2);
                i += 2;
                int[] slotHighScores = Story.records[j];
                for (int l = 0; l < 9; l++) {
                    System.arraycopy(BitReader.intToBytes(slotHighScores[l]), 0, buffer, i, 4);
                    i += 4;
                }
            }
        }
    }
}
