// The play clock and its marks: getTime(true) - getTime(false) > 0 while the current mark (the end of a slow-motion
// spell) is still ahead; markIndex -1 = no mark
public final class Timing {
    static int markIndex = -1;
    static int clock;
    static int[] marks = new int[1];

    static float getTime(boolean marked) {
        if (marked) {
            return markIndex < 0 ? 0.0F : marks[markIndex] / 1000.0F;
        }
        return clock / 1000.0F;
    }
}
