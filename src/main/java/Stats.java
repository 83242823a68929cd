public final class Stats {
    private static Stats instance;

    public static final Stats getInstance() {
        if (instance == null) {
            instance = new Stats();
        }
        return instance;
    }

    public final void recordBrick(int level, int subType, int type, int colorIndex, int kind) {
        throw new RuntimeException("not yet");
    }
}
