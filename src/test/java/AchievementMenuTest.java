import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AchievementMenuTest {
    @BeforeClass
    public static void emulator() {
        Emulator.start();
        Device.initialize();
        AchievementMenu.init();
        AchievementMenu.initAchievementPopup();
        AchievementMenu.initTables();
        GameView.init(Device.getScreenWidth(), Device.getScreenHeight());
        GameView.loadStrings();
        // Loads stages 0 to 13 once for the whole class, before any test runs.
        for (int step = 0; step < 14; step++) {
            GameView.loadStage(step);
        }
    }

    // the program's 25 ms steps, until the condition holds or at most ticks steps
    private static void run(int ticks, Cond until) {
        // The condition is checked before each step, so one that already holds runs no step. A
        // null condition runs all ticks.
        for (int i = 0; i < ticks && (until == null || !until.holds()); i++) {
            AchievementMenu.update(25);
        }
    }

    interface Cond {
        boolean holds();
    }

    private static final Cond PLAYING = new Cond() {
        public boolean holds() {
            return AchievementMenu.gameState == 4;
        }
    };

    // a new game of mode (menu command 16), run through the board's intro; the game's random numbers start from one
    // seed, so each test meets the same boards and pickups on every run
    private static void start(int mode) {
        AchievementMenu.random = new java.util.Random(0);
        AchievementMenu.gameMode = mode;
        AchievementMenu.difficulty = 1;
        AchievementMenu.onMenuCommand(16);
        // This allows at most 200 steps, 5 s of game time, for the intro; state 4 is play.
        run(200, PLAYING);
        assertEquals(4, AchievementMenu.gameState);
    }

    // steps on (closing the popups that open) until update asks the start class for something
    private static int finish() {
        int code = 0;
        // This stops at the first non-zero code, or after 300 steps (7.5 s) with 0.
        for (int i = 0; i < 300 && code == 0; i++) {
            if (AchievementMenu.popupOpen) {
                // Soft key 1 with type 3 closes an open popup, as the popup tests show.
                key(1, 3);
            }
            code = AchievementMenu.update(25);
        }
        return code;
    }

    private static int[] paddle() {
        return AchievementMenu.paddleStates[0];
    }

    private static int[] ball() {
        return AchievementMenu.ballStates[0];
    }

    private static void key(int key, int type) {
        AchievementMenu.onKeyEvent(key, type);
    }

    // in each mode a board is loaded, the paddle moves while '6'/'4' is held and stops at the wall, carrying the
    // waiting ball; fire launches it, it bounces and breaks a brick: the score rises and the view gets the hit
    @Test
    public void playInEachMode() {
        for (int mode = 1; mode <= 3; mode++) {
            start(mode);
            int board = AchievementMenu.currentBoard;
            assertTrue(AchievementMenu.boards[board][1] > 0);
            int bricks = AchievementMenu.boards[board][2];
            int x = paddle()[4];
            key('6', 0);
            run(4, null);
            assertTrue(paddle()[4] > x);
            run(200, null);
            // The paddle stops with its right edge on the wall: x = 20 * cellWidth - width, where
            // [14] is its width and [4] its x.
            assertEquals(20 * AchievementMenu.cellWidth - paddle()[14], paddle()[4]);
            key('6', 1);
            key('4', 0);
            run(400, null);
            assertEquals(0, paddle()[4]);
            key('4', 1);
            run(4, null);
            assertEquals(0, paddle()[4]);
            // With the paddle at x 0, the waiting ball (state 18) sits at the paddle's middle,
            // width / 2.
            assertEquals(paddle()[14] / 2, ball()[4]);
            assertEquals(18, ball()[1]);
            key('5', 0);
            run(1, null);
            // Fire turns the ball to state 1 and sends it up: a negative [7].
            assertEquals(1, ball()[1]);
            assertTrue(ball()[7] < 0);
            final int score = AchievementMenu.currentScore;
            final boolean[] bounced = new boolean[2];
            run(1200, new Cond() {
                public boolean holds() {
                    bounced[0] |= ball()[7] > 0;
                    bounced[1] |= GameView.hitGlowTimer > 0;
                    // A ball that has come back to the paddle is fired again, so the loop never
                    // stalls on a waiting ball.
                    if (ball()[1] == 18) {
                        key('5', 0);
                    }
                    return bounced[0] && AchievementMenu.currentScore > score;
                }
            });
            assertTrue("bounced", bounced[0]);
            assertTrue(AchievementMenu.currentScore > score);
            assertTrue(AchievementMenu.boards[board][2] < bricks);
            assertTrue("the view got the hit", bounced[1]);
        }
    }

    // a pickup of kind falling onto the paddle's line at x
    private static int[] drop(int kind, int x) {
        int[] pickup = AchievementMenu.pickups[0];
        pickup[1] = 1;
        pickup[2] = kind;
        pickup[4] = x;
        // The pickup starts 3000 above the paddle's line and falls with [7] = 3000.
        pickup[5] = paddle()[5] - 3000;
        pickup[7] = 3000;
        pickup[14] = 165;
        pickup[15] = 330;
        return pickup;
    }

    // a caught pickup starts its effect: the bomb (10) breaks the bricks around the ball; the wide paddle (5) ends when
    // its time is up; a pickup the paddle misses falls out
    @Test
    public void pickupEffects() {
        start(1);
        int board = AchievementMenu.currentBoard;
        Object[] brick = null;
        // This loop has no upper bound: the board must hold a visible type 3 cell at or after its
        // first cell.
        for (int i = AchievementMenu.boards[board][7]; brick == null; i++) {
            Object[] cell = AchievementMenu.cells[i];
            if (AchievementMenu.getType(cell) == 3 && AchievementMenu.isVisible(cell)) {
                brick = cell;
            }
        }
        int[] ball = ball();
        ball[1] = 1;
        ball[4] = ((int[]) brick[1])[1] + AchievementMenu.cellWidth / 2;
        // The ball is still, one and a half cells below the brick's top, so it sits next to the
        // brick when the bomb goes off.
        ball[5] = ((int[]) brick[1])[2] + 3 * AchievementMenu.cellHeight / 2;
        ball[6] = 0;
        ball[7] = 0;
        drop(10, paddle()[4] + paddle()[14] / 2);
        run(100, new Cond() {
            public boolean holds() {
                // This waits until the blast has started and its timer is at or below 800.
                return AchievementMenu.blastTimer > 0 && AchievementMenu.blastTimer <= 800;
            }
        });
        assertFalse(AchievementMenu.isVisible(brick));

        int width = paddle()[14];
        int[] pickup = drop(5, paddle()[4] + width / 2);
        run(60, new Cond() {
            public boolean holds() {
                return AchievementMenu.isEffectActive(5);
            }
        });
        assertEquals(0, pickup[1]);
        assertTrue(paddle()[14] > width);
        // The wide paddle lasts 15000 ms: 15000 / 25 = 600 steps, plus one so the timer runs past
        // its end.
        run(15000 / 25 + 1, null);
        assertFalse(AchievementMenu.isEffectActive(5));
        assertEquals(width, paddle()[14]);

        // The pickup is dropped 200 short of the right wall, 20 cells from the left.
        final int[] missed = drop(9, 20 * AchievementMenu.cellWidth - 200);
        run(100, new Cond() {
            public boolean holds() {
                return missed[1] == 0;
            }
        });
        assertEquals(0, missed[1]);
        assertFalse(AchievementMenu.isEffectActive(9));
    }

    // drops the launched ball into the floor, away from the paddle
    private static void loseBall() {
        // The paddle is first held against the right wall, so the ball falling at x 400 misses it.
        key('6', 0);
        run(200, null);
        key('6', 1);
        int[] ball = ball();
        ball[1] = 1;
        ball[4] = 400;
        ball[5] = 8000;
        ball[6] = 0;
        ball[7] = 4000;
        // This stops at the first step that leaves play: 7 after a lost ball, 9 when the game is
        // over.
        run(30, new Cond() {
            public boolean holds() {
                return AchievementMenu.gameState != 4;
            }
        });
    }

    // losing the last ball costs a life; the ball comes back on the paddle; no life left ends the game (code 5)
    @Test
    public void livesRunOut() {
        start(2);
        // With 2 lives, the first loss leaves 1 and state 7, and the second ends the game in state
        // 9.
        AchievementMenu.livesLeft = 2;
        loseBall();
        assertEquals(7, AchievementMenu.gameState);
        assertEquals(1, AchievementMenu.livesLeft);
        run(60, PLAYING);
        assertEquals(18, ball()[1]);
        loseBall();
        assertEquals(9, AchievementMenu.gameState);
        assertEquals(0, AchievementMenu.livesLeft);
        assertEquals(5, finish());
        assertTrue(AchievementMenu.gameFinished);
    }

    // mode 3: the clock loses a quarter second every 250 ms of play; at 0 the game is over with no ball lost; an
    // achievement the game over reaches (the 100th brick) pops up first, and only once it is closed is the game over
    // (code 5)
    @Test
    public void timeRunsOut() {
        start(3);
        int lost = AchievementMenu.ballsLost;
        // With pickupsCaught at 100 and achievement 9 reset, the game over unlocks that
        // achievement again.
        AchievementMenu.pickupsCaught = 100;
        AchievementMenu.achievementProgress[9] = 0;
        AchievementMenu.achievementShown[9] = false;
        // 8 quarters last 2 s. 40 steps of 25 ms are 1000 ms, or 4 quarters; the next 41 steps
        // take the last second plus one step.
        AchievementMenu.quartersLeft = 8;
        run(40, null);
        assertEquals(4, AchievementMenu.quartersLeft);
        run(41, null);
        assertEquals(9, AchievementMenu.gameState);
        assertEquals(lost, AchievementMenu.ballsLost);
        assertTrue(AchievementMenu.popupOpen);
        assertTrue(AchievementMenu.achievementPending);
        // While the popup is open, update keeps returning 0, so the game over waits for it.
        for (int i = 0; i < 200; i++) {
            assertEquals(0, AchievementMenu.update(25));
        }
        key(1, 3);
        assertFalse(AchievementMenu.popupOpen);
        assertEquals(5, finish());
        assertTrue(AchievementMenu.gameFinished);
        assertEquals(lost, AchievementMenu.ballsLost);
    }

    // leaves one brick of the board in play and shoots the ball straight at it
    private static void lastBrick(int type) {
        int board = AchievementMenu.currentBoard;
        Object[] last = null;
        int first = AchievementMenu.boards[board][7];
        for (int i = first; i < first + AchievementMenu.boards[board][1]; i++) {
            Object[] cell = AchievementMenu.cells[i];
            if (last == null && AchievementMenu.getType(cell) == type) {
                last = cell;
            } else {
                ((int[]) cell[1])[0] |= 0x80000000;
            }
        }
        // The count of bricks left is set to match the single brick left visible.
        AchievementMenu.boards[board][2] = 1;
        AchievementMenu.startBoardPlay();
        int[] ball = ball();
        ball[1] = 1;
        ball[4] = ((int[]) last[1])[1] + AchievementMenu.cellWidth / 2;
        // The ball starts three cells below the brick and flies straight up.
        ball[5] = ((int[]) last[1])[2] + 3 * AchievementMenu.cellHeight;
        ball[6] = 0;
        ball[7] = -4000;
    }

    // mode 2: the last brick broken, the next wall is loaded and played
    @Test
    public void nextWallInMode2() {
        start(2);
        int wall = AchievementMenu.marathonWall;
        lastBrick(3);
        run(600, new Cond() {
            public boolean holds() {
                return AchievementMenu.marathonWall != 0 && AchievementMenu.gameState == 4;
            }
        });
        assertEquals(wall + 1, AchievementMenu.marathonWall);
        assertEquals(4, AchievementMenu.gameState);
        // The new wall has every brick in place: bricks left equals bricks total.
        assertEquals(AchievementMenu.boards[0][1], AchievementMenu.boards[0][2]);
        assertTrue(AchievementMenu.boards[0][1] > 0);
    }

    // modes 1 and 3: the key brick opens the exits; the ball leaving through the top brings the next board; in mode 3
    // the boards move down and a new one is made, so the climb never ends
    @Test
    public void nextBoardInModes1And3() {
        for (int mode = 1; mode <= 3; mode += 2) {
            start(mode);
            for (int board = 1; board <= 2; board++) {
                int clock = AchievementMenu.quartersLeft;
                lastBrick(1);
                run(100, new Cond() {
                    public boolean holds() {
                        return AchievementMenu.exitMode == 2 && AchievementMenu.gameState == 4;
                    }
                });
                assertEquals(2, AchievementMenu.exitMode);
                assertEquals(1, AchievementMenu.paddleStates[1][1]);
                // mode 3: the cleared board adds its time (10 s) to the clock
                run(1, null);
                assertTrue(mode == 1 || AchievementMenu.quartersLeft > clock + 20);
                int[] ball = ball();
                ball[1] = 1;
                ball[4] = 200;
                ball[5] = 3000;
                ball[6] = 0;
                ball[7] = -4000;
                final int from = AchievementMenu.currentBoard;
                run(300, new Cond() {
                    public boolean holds() {
                        return AchievementMenu.gameState == 4 && AchievementMenu.currentBoard != from;
                    }
                });
                // In mode 3 the boards move down, so play always goes on at board 1.
                assertEquals(mode == 3 ? 1 : board, AchievementMenu.currentBoard);
                assertEquals(1, AchievementMenu.exitMode);
                assertTrue(AchievementMenu.boards[AchievementMenu.currentBoard][2] > 1);
            }
            if (mode == 3) {
                assertEquals(480, AchievementMenu.boards[4][7]);
            }
        }
    }

    // whether the brick is broken; if not, the ball is aimed at it from below again whenever it comes back down
    private static boolean broken(Object[] brick) {
        int[] ball = ball();
        // The ball is aimed again only when it is not in flight or not moving up.
        if (AchievementMenu.isVisible(brick) && (ball[1] != 1 || ball[7] >= 0)) {
            ball[1] = 1;
            ball[4] = ((int[]) brick[1])[1] + AchievementMenu.cellWidth / 2;
            ball[5] = ((int[]) brick[1])[2] + 3 * AchievementMenu.cellHeight;
            ball[6] = 0;
            ball[7] = -4000;
        }
        return !AchievementMenu.isVisible(brick);
    }

    // the boss board of mode 1: when its guard bricks are broken the round is over (code 5, progress kept)
    @Test
    public void bossEndsRound() {
        start(1);
        AchievementMenu.currentBoard = 4;
        AchievementMenu.startBoardPlay();
        assertEquals(1, AchievementMenu.levelKind);
        for (int i = 0; i < AchievementMenu.boards[4][1]; i++) {
            final Object[] cell = AchievementMenu.cells[i];
            if (AchievementMenu.getSubType(cell) == 2 && AchievementMenu.isVisible(cell)) {
                run(200, new Cond() {
                    public boolean holds() {
                        return broken(cell);
                    }
                });
                assertFalse(AchievementMenu.isVisible(cell));
            }
        }
        assertEquals(11, AchievementMenu.gameState);
        assertEquals(5, finish());
        assertTrue(AchievementMenu.roundFinished);
        // The career level reached is kept after the round ends.
        assertEquals(5, AchievementMenu.careerLevel);
        // Menu command 18 starts play again at board 0 and clears roundFinished.
        AchievementMenu.onMenuCommand(18);
        run(200, PLAYING);
        assertEquals(0, AchievementMenu.currentBoard);
        assertFalse(AchievementMenu.roundFinished);
    }

    // the boss board of moving groups (layout 1, the round's random tip 1): the last brick of a group broken, one of
    // the guard bricks goes with it, here picked by a negative random number
    @Test
    public void wipedGroupTakesAGuard() throws Exception {
        set("nextLayoutType", 1);
        start(1);
        AchievementMenu.currentBoard = 4;
        AchievementMenu.startBoardPlay();
        // groupStart and groupSize are private, so they are read by reflection.
        int groupStart = ((Integer) ResourcesTest.field(AchievementMenu.class, "groupStart")).intValue();
        int groupSize = ((Integer) ResourcesTest.field(AchievementMenu.class, "groupSize")).intValue();
        int guards = guards(groupStart);
        Object[] last = null;
        for (int i = groupStart; i < groupStart + groupSize; i++) {
            Object[] cell = AchievementMenu.cells[i];
            if (last == null && AchievementMenu.getSubType(cell) != 2 && AchievementMenu.isVisible(cell)) {
                last = cell;
            } else {
                ((int[]) cell[1])[0] |= 0x80000000;
            }
        }
        final Object[] brick = last;
        run(200, new Cond() {
            public boolean holds() {
                // The seed is set back to 0 before every step, so the guard is picked from the
                // same seed whichever step breaks the brick.
                try {
                    set("randomSeed", 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return broken(brick);
            }
        });
        set("nextLayoutType", 0);
        assertFalse(AchievementMenu.isVisible(brick));
        assertEquals(guards - 1, guards(groupStart));
    }

    private static int guards(int groupStart) {
        int count = 0;
        for (int i = 0; i < groupStart; i++) {
            Object[] cell = AchievementMenu.cells[i];
            // A guard is a visible cell of subtype 2 placed before the group.
            count += AchievementMenu.isVisible(cell) && AchievementMenu.getSubType(cell) == 2 ? 1 : 0;
        }
        return count;
    }

    private static void set(String name, int value) throws Exception {
        java.lang.reflect.Field field = AchievementMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        // Only static int fields can be set here, since setInt is given a null object.
        field.setInt(null, value);
    }

    // an achievement (the 50th ball lost) unlocks once: saved, counted, its popup shown and closed with soft key 1
    @Test
    public void achievementOnce() {
        start(1);
        int unlocked = AchievementMenu.countUnlocked();
        // One more lost ball after 49 is the 50th.
        AchievementMenu.ballsLost = 49;
        loseBall();
        run(2, null);
        assertEquals(1, AchievementMenu.achievementProgress[30]);
        assertTrue(AchievementMenu.achievementShown[30]);
        assertEquals(unlocked + 1, AchievementMenu.countUnlocked());
        assertTrue(AchievementMenu.popupOpen);
        key(1, 3);
        assertFalse(AchievementMenu.popupOpen);
        // Checking again must neither unlock it a second time nor reopen the popup.
        AchievementMenu.checkAchievements(-1);
        run(60, PLAYING);
        assertEquals(unlocked + 1, AchievementMenu.countUnlocked());
        assertFalse(AchievementMenu.popupOpen);
    }

    // the first wall of the shipped levels (/2/2) loads into board 0 as the file holds it: 20 x 5 cells, 64 bricks,
    // all normal, 16 of them two cells wide, the first at column 0 of row 1 in colour 1
    @Test
    public void levelLoads() {
        AchievementMenu.loadLevel(0);
        int[] board = AchievementMenu.boards[0];
        assertEquals(0, board[7]);
        assertEquals(64, board[1]);
        assertEquals(64, board[2]);
        // Columns and rows are packed as columns << 8 | rows: 20 << 8 | 5 = 5125.
        assertEquals(20 << 8 | 5, board[3]);
        int wide = 0;
        for (int i = 0; i < 64; i++) {
            Object[] cell = AchievementMenu.cells[i];
            assertTrue(AchievementMenu.isVisible(cell));
            assertEquals(3, AchievementMenu.getType(cell));
            wide += AchievementMenu.getShape(cell) == 2 ? 1 : 0;
        }
        assertEquals(16, wide);
        assertEquals(0, AchievementMenu.getColumn(AchievementMenu.cells[0]));
        assertEquals(1, AchievementMenu.getRow(AchievementMenu.cells[0]));
        assertEquals(1, AchievementMenu.getSubType(AchievementMenu.cells[0]));
    }
}
