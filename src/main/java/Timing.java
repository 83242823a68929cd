public final class Timing {
    static int markIndex;

    static float getTime(boolean marked) {
        throw new RuntimeException("not yet");
    }
}
