// Counts the destroyed bricks into the statistics AchievementMenu keeps (the statistics screen reads them)
public final class Stats {
    private static Stats instance;

    public static final Stats getInstance() {
        if (instance == null) {
            instance = new Stats();
        }
        return instance;
    }

    /**
     * Every call counts one brick; type 1 also counts as a key brick and kind 3 as a large one.
     * The other arguments go unread.
     */
    public final void recordBrick(int level, int subType, int type, int colorIndex, int kind) {
        AchievementMenu.bricksDestroyed++;
        if (type == 1) {
            AchievementMenu.keyBricksDestroyed++;
        }
        if (kind == 3) {
            AchievementMenu.largeBricksDestroyed++;
        }
    }
}
