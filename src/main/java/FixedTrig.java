/**
 * Computes fixed-point sine and cosine from a 256-entry table covering one turn, built on first
 * call, linearly interpolating between neighbouring entries with the angle's low 8 bits.
 */
public final class FixedTrig {
    private static int[] sineTable;

    // 65536 angle units per turn; result scaled by 32768
    public static final int sin(int x) {
        if (sineTable == null) {
            sineTable = new int[256];
            int sinValue = 0;
            int cosValue = 32768;
            int i;
            for (i = 0; i < 64; i++) {
                sineTable[i] = sinValue;
                // The cosine is updated before the sine, and each entry steps 804/32768 radian,
                // about one 256th of a turn.
                cosValue -= sinValue * 804 >> 15;
                sinValue += cosValue * 804 >> 15;
            }
            sineTable[i++] = 32768;
            for (; i <= 128; i++) {
                sineTable[i] = sineTable[64 - (i - 64)];
            }
            for (; i < 256; i++) {
                sineTable[i] = -sineTable[i - 128];
            }
        }
        int frac = x & 255;
        x >>= 8;
        return (sineTable[x + 1 & 255] * frac + sineTable[x & 255] * (256 - frac)) >> 8;
    }

    public static final int cos(int x) {
        return sin(x + 16384);
    }
}
