// The generator of the boards of modes 1 and 3 (despite its name): each board gets a slot of cells, a pattern,
// normal, armoured and indestructible bricks, one key brick (type 1) and, on the chosen board, the bonus door (type 6)
public final class EventLog {
    private static EventLog instance;
    // cells a board may take; slot g of a round starts at STRIDE * g (addClimbBoard's slot 4 at 480 lies past them)
    static final int STRIDE = 80;
    private int misses;

    public static final void init() {
        instance = new EventLog();
    }

    public static final EventLog getInstance() {
        return instance;
    }

    public final void reset() {
        misses = 0;
    }

    // the pattern family of a round
    public final int pickPattern() {
        return AchievementMenu.randomPositive() % 8;
    }

    // board slot of a round, its cells from position; the later boards are fuller, the balls lost thin them out
    public final int addRoundBoard(int slot, int position, int set, boolean correct) {
        // Density is per mille and clamped to 250..950: slot 2, difficulty 1 and no misses give
        // 450 + 160 + 60 = 670.
        int density = Math.max(250, Math.min(950, 450 + 80 * slot + 60 * AchievementMenu.difficulty - 60 * misses));
        build(slot, position, (set + slot) % 8, density, correct);
        // The caller advances position by this for the next board.
        return STRIDE;
    }

    // a new board for the endless climb of mode 3; size is its fullness in 1/100000
    public final void addClimbBoard(int size, int slot, int position, boolean correct) {
        // A size of 70000 gives density 700.
        build(slot, position, AchievementMenu.randomPositive() % 8, size / 100, correct);
    }

    // a ball was lost on a generated board
    public final void countLostBall() {
        // Capped at 5, so lost balls lower density by at most 300.
        misses = Math.min(misses + 1, 5);
    }

    private boolean fills(int pattern, int x, int y, int rows) {
        switch (pattern) {
            case 0:
                return true;
            case 1:
                return (x + y) % 2 == 0;
            case 2:
                return x >= y - 1;
            case 3:
                return x % 3 != 2;
            case 4:
                return Math.abs(9 - x) + Math.abs(rows / 2 - y) <= rows / 2 + 4;
            case 5:
                return y == 1 || y == rows || x < 3 || x >= 8;
            case 6:
                return y % 2 == 1;
            default:
                return (x / 2 + y) % 3 != 0;
        }
    }

    private void build(int slot, int position, int pattern, int density, boolean door) {
        // 4 to 8 rows: density 250 gives 5, 950 gives 8. Rows 0 and rows + 1 start empty; the
        // bottom one may take the key or the door.
        int rows = 4 + density / 200;
        int difficulty = AchievementMenu.difficulty;
        // 20 columns: the left ten are generated and mirrored onto the right at 20 - x - width.
        boolean[][] used = new boolean[rows + 2][20];
        int count = 0;
        int breakables = 0;
        for (int y = 1; y <= rows; y++) {
            for (int x = 0; x < 10; x++) {
                if (used[y][x] || !fills(pattern, x, y, rows) || AchievementMenu.randomPositive() % 1000 >= density) {
                    continue;
                }
                // Size 2 is two columns wide and size 3 two by two, taken only where those
                // neighbours are free.
                int size = x < 9 && !used[y][x + 1] && AchievementMenu.randomPositive() % 4 == 0 ? 2 : 1;
                if (size == 2 && y < rows && !used[y + 1][x] && !used[y + 1][x + 1] && AchievementMenu.randomPositive() % 4 == 0) {
                    size = 3;
                }
                int roll = AchievementMenu.randomPositive() % 1000;
                int type = 3;
                int variant = y % 3;
                // Thresholds on a 0..999 roll. Difficulty 1 gives no indestructible (type 2) and
                // 4% type 4; difficulty 3 gives 6% type 2, 12% type 4 and 4% type 5. Type 2 is not
                // counted as breakable.
                if (roll < 30 * (difficulty - 1)) {
                    type = 2;
                    variant = 5;
                } else if (roll < 30 * (difficulty - 1) + 40 * difficulty) {
                    type = 4;
                    variant = 3;
                } else if (roll < 30 * (difficulty - 1) + 40 * difficulty + 20 * (difficulty - 1)) {
                    type = 5;
                    variant = 4;
                }
                int width = size == 1 ? 1 : 2;
                // Stopping at STRIDE - 2 leaves room for the key and the door, so a board never
                // passes its slot.
                for (int side = 0; side < 2 && count < STRIDE - 2; side++) {
                    int column = side == 0 ? x : 20 - x - width;
                    if (side == 1 && column == x) {
                        break;
                    }
                    for (int dy = 0; dy < (size == 3 ? 2 : 1); dy++) {
                        for (int dx = 0; dx < width; dx++) {
                            used[y + dy][column + dx] = true;
                        }
                    }
                    Object[] cell = new Object[2];
                    AchievementMenu.allocCell(cell);
                    AchievementMenu.configure(cell, size, type, variant, 0, column, y);
                    AchievementMenu.cells[position + count++] = cell;
                    if (type != 2) {
                        breakables++;
                    }
                }
            }
        }
        // the key brick and the door take the places of normal bricks (or come in the bottom row)
        for (int special = door ? 2 : 1; special > 0; special--) {
            int type = special == 2 ? 6 : 1;
            int pick = -1;
            // Up to 40 random tries for a normal brick (type 3); otherwise the special goes in the
            // bottom row, the door in column 10 and the key in column 9.
            for (int tries = 0; tries < 40 && count > 0; tries++) {
                int candidate = AchievementMenu.randomPositive() % count;
                if (AchievementMenu.getType(AchievementMenu.cells[position + candidate]) == 3) {
                    pick = candidate;
                    break;
                }
            }
            if (pick >= 0) {
                Object[] cell = AchievementMenu.cells[position + pick];
                AchievementMenu.configure(cell, AchievementMenu.getShape(cell), type, type == 1 ? 0 : 1, 0,
                        AchievementMenu.getColumn(cell), AchievementMenu.getRow(cell));
            } else {
                Object[] cell = new Object[2];
                AchievementMenu.allocCell(cell);
                AchievementMenu.configure(cell, 1, type, type == 1 ? 0 : 1, 0, 8 + special, rows + 1);
                AchievementMenu.cells[position + count++] = cell;
                breakables++;
            }
        }
        int[] board = AchievementMenu.boards[slot];
        board[0] = 0;
        board[1] = count;
        board[2] = breakables;
        // Columns in the high byte, rows with the two margin rows in the low: 6 rows give 20 << 8
        // | 8.
        board[3] = 20 << 8 | rows + 2;
        board[4] = 0;
        board[5] = AchievementMenu.careerLevel + slot;
        board[6] = 0;
        board[7] = position;
    }
}
