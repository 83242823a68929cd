public final class EventLog {
    private static EventLog instance;

    public static final void init() {
        instance = new EventLog();
    }

    public static final EventLog getInstance() {
        return instance;
    }

    public final void reset() {
        throw new RuntimeException("not yet");
    }

    public final int pickSet() {
        throw new RuntimeException("not yet");
    }

    public final int placeItem(int slot, int position, int set, boolean correct) {
        throw new RuntimeException("not yet");
    }

    public final void spawnWave(int size, int kind, int interval, boolean flag) {
        throw new RuntimeException("not yet");
    }

    public final void notifyHit() {
        throw new RuntimeException("not yet");
    }
}
