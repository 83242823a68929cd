/**
 * Pairs integer key times with values, room for eight, starting empty and enabled.
 */
final class TrackState {
    int[] keyTimes;
    int[] keyValues;

    int count;
    boolean enabled;

    TrackState() {
        this.keyTimes = new int[8];
        this.keyValues = new int[8];
        this.count = 0;
        this.enabled = true;
    }
}
