// The play clock and its mark: getTime(true) - getTime(false) > 0 while the mark (the end of a slow-motion spell)
// is still ahead; markIndex -1 = no mark
public final class Timing {
    static int markIndex = -1;
    static int clock;
    static int mark;

    static float getTime(boolean marked) {
        if (marked) {
            return markIndex < 0 ? 0.0F : mark / 1000.0F;
        }
        return clock / 1000.0F;
    }
}
